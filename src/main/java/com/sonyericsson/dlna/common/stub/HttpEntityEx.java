package com.sonyericsson.dlna.common.stub;

import java.io.InputStream;

/**
 * The class is a stub.
 */
public interface HttpEntityEx {

    /**
     * Returns the contents of the http entity.
     */
    InputStream getContent();

    /**
     * Gets content length of HTTP.
     */
    long getContentLength();

    /**
     * Gets content type of HTTP.
     */
    String getContentType();

}
