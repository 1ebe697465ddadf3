package com.sonyericsson.dlna.common.stub;

import org.apache.http.StatusLine;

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

    /**
     * Gets the status line of the response.
     */
    StatusLine getStatusLine();
}
