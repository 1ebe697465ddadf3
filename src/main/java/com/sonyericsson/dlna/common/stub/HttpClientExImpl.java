/*
 * Wraps an Apache DefaultHttpClient built from caller-supplied parameters. It runs the HttpGet
 * taken from an HttpGetEx and returns the result as an HttpResponseEx wrapper, and close shuts
 * down the client's connection manager.
 */
package com.sonyericsson.dlna.common.stub;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * The class is a stub.
 */
class HttpClientExImpl implements HttpClientEx {

    HttpClient mClient = null;

    /**
     * Constructor.
     */
    public HttpClientExImpl(HttpParams httpParams) {
        mClient = new DefaultHttpClient(httpParams);
    }

    @Override
    public HttpResponseEx execute(HttpGetEx method) {
        HttpGet getMethod = method.getHttpGet();
        HttpResponse response = null;
        HttpResponseEx responseEx = null;
        try {
            // Any exception from the request is swallowed, so callers get null and cannot tell a
            // failed request from an absent response.
            response = mClient.execute(getMethod);
            if (response != null) {
                responseEx = new HttpResponseExImpl(response);
            }
        } catch (Exception e) {
        }
        return responseEx;
    }

    @Override
    public void close() {
        mClient.getConnectionManager().shutdown();
    }

}
