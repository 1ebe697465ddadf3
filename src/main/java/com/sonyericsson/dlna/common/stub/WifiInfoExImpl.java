package com.sonyericsson.dlna.common.stub;

import android.net.wifi.WifiInfo;

/**
 * The class is a stub.
 */
class WifiInfoExImpl implements WifiInfoEx {

    private WifiInfo mObj;

    /**
     * The constructor.
     * 
     * @param obj WIFI information instance
     */
    WifiInfoExImpl(WifiInfo obj) {
        // Plain delegate. obj is never null when created by WifiManagerExImpl.
        mObj = obj;
    }

    @Override
    public int getNetworkId() {
        return mObj.getNetworkId();
    }

    @Override
    public String getSSID() {
        return mObj.getSSID();
    }

    @Override
    public String getMacAddress() {
        return mObj.getMacAddress();
    }

}
