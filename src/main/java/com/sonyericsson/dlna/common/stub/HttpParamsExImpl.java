/*
 * Supplies a new, empty BasicHttpParams, which HttpStubFactory.createHttpClientEx(HttpParamsEx)
 * unwraps to configure a client.
 */
package com.sonyericsson.dlna.common.stub;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * The class is a stub.
 */
class HttpParamsExImpl implements HttpParamsEx {
    HttpParams mParams = null;

    /**
     * Constructor.
     */
    public HttpParamsExImpl() {
        mParams = new BasicHttpParams();
    }

    @Override
    public HttpParams getHttpParams() {
        return mParams;
    }

}
