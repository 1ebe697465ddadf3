package com.sonyericsson.dlna.common.stub;

import org.apache.http.params.HttpParams;

/**
 * The class is a stub.
 */
public interface HttpParamsEx {

    /**
     * Obtain a reference to the HttpParams.
     */
    HttpParams getHttpParams();
}
