package com.sonyericsson.dlna.common.stub;

/**
 * The class is a stub.
 */
public interface WifiManagerEx {

    /**
     * Gets WIFI information.
     * 
     * @return WIFI information
     */
    WifiInfoEx getConnectionInfo();

    /**
     * Gets WIFI state.
     * 
     * @return WIFI state
     */
    int getWifiState();

    /**
     * Checks if wifi is enabled.
     * 
     * @return true if wifi is enabled, false otherwise
     */
    boolean isWifiEnabled();

}
