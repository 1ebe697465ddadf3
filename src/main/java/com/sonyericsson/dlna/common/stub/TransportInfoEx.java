/*
 * Exposes a transport state as an integer code.
 */
package com.sonyericsson.dlna.common.stub;

public interface TransportInfoEx {
    /**
     * Gets the current transport state.
     */
    public int getState();
}
