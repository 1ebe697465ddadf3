package com.sonyericsson.dlna.common.stub;

/**
 * The class is a stub.
 */
public interface WifiInfoEx {

    /**
     * Gets network id.
     * 
     * @return network id
     */
    int getNetworkId();

    /**
     * Gets SSID.
     * 
     * @return SSID
     */
    String getSSID();

    /**
     * Gets MAC address.
     * 
     * @return MAC address
     */
    String getMacAddress();

}
