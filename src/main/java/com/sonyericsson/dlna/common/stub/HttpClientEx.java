package com.sonyericsson.dlna.common.stub;

import java.io.IOException;

/**
 * The class is a stub.
 */
public interface HttpClientEx {

    /**
     * The execute method.
     * 
     * @param method
     * @return
     */
    HttpResponseEx execute(HttpGetEx method) throws IOException;

    /**
     * Shuts down the connections of the client.
     */
    void close();

}
