package com.sonyericsson.dlna.common.stub;

import android.net.NetworkInfo;

/**
 * The class is a stub.
 */
public interface NetworkInfoEx {

    /**
     * Gets the State of Communication.
     * 
     * @return State
     */
    NetworkInfo.State getState();

    /**
     * Gets the Detailed State of Communication.
     * 
     * @return Detailed State
     */
    NetworkInfo.DetailedState getDetailedState();

    /**
     * Gets the type of NetworkInfo.
     * 
     * @return type of network information
     */
    String getTypeName();
}
