package com.sonyericsson.dlna.common.stub;

/**
 * The class is a stub.
 */
public interface HttpResponseEx {

    /**
     * Obtain a reference to the message entity.
     */
    HttpEntityEx getEntity();

    /**
     * Gets date of HTTP.
     */
    long getDate();
}
