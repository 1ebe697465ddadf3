/*
 * Holds one Apache HttpGet built from a URL string, which HttpClientExImpl.execute takes through
 * getHttpGet.
 */
package com.sonyericsson.dlna.common.stub;

import org.apache.http.client.methods.HttpGet;

class HttpGetExImpl implements HttpGetEx {

    HttpGet mGet = null;

    public HttpGetExImpl(String url) {
        mGet = new HttpGet(url);
    }

    @Override
    public HttpGet getHttpGet() {
        return mGet;
    }

}
