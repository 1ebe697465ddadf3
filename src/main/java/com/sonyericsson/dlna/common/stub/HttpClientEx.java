package com.sonyericsson.dlna.common.stub;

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
    HttpResponseEx execute(HttpGetEx method);

}
