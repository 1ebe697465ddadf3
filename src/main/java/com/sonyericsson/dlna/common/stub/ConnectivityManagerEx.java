package com.sonyericsson.dlna.common.stub;

/**
 * The class is a stub.
 */
public interface ConnectivityManagerEx {

    /**
     * Gets Network Information. The return value is NetworkInfoEx when the real.
     * return value is NetworkInfo.
     * 
     * @param networkType
     * @return Network Information
     */
    NetworkInfoEx getNetworkInfo(int networkType);
}
