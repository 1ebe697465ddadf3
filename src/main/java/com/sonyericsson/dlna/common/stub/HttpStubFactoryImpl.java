/*
 * Concrete HTTP factory that HttpStubFactory.getFactory can instantiate by class name, because it
 * is public with an implicit no-argument constructor; it creates the Apache-backed client, GET and
 * parameter wrappers.
 */
package com.sonyericsson.dlna.common.stub;

import org.apache.http.params.HttpParams;

public class HttpStubFactoryImpl extends HttpStubFactory {

    @Override
    public HttpClientEx createHttpClientEx(HttpParams httpParams) {
        HttpClientEx clientEx = null;
        // Each create method catches any construction exception and returns null, so callers must
        // null-check; for example, a malformed URL passed to createHttpGetEx gives null.
        try {
            clientEx = new HttpClientExImpl(httpParams);
        } catch (Exception e) {
        }
        return clientEx;
    }

    @Override
    public HttpGetEx createHttpGetEx(String url) {
        HttpGetEx getEx = null;
        try {
            getEx = new HttpGetExImpl(url);
        } catch (Exception e) {
        }
        return getEx;
    }

    @Override
    public HttpParamsEx createHttpParamsEx() {
        HttpParamsEx paramsEx = null;
        try {
            paramsEx = new HttpParamsExImpl();
        } catch (Exception e) {
        }
        return paramsEx;
    }
}
