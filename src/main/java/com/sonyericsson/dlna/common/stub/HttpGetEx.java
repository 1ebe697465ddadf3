package com.sonyericsson.dlna.common.stub;

import org.apache.http.client.methods.HttpGet;

/**
 * The class is a stub.
 */
public interface HttpGetEx {
    /**
     * Gets http get.
     * 
     * @return HTTP GET
     */
    HttpGet getHttpGet();
}
