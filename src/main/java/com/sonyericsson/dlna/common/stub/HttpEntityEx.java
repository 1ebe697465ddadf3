package com.sonyericsson.dlna.common.stub;

import java.io.IOException;
import java.io.InputStream;

/**
 * The class is a stub.
 */
public interface HttpEntityEx {

    /**
     * Returns the contents of the http entity.
     */
    InputStream getContent() throws IllegalStateException, IOException;

    /**
     * Gets content length of HTTP.
     */
    long getContentLength();

    /**
     * Gets content type of HTTP.
     */
    String getContentType();

}
