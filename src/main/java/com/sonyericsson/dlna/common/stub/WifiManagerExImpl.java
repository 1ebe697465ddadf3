/*
 * Adapts a platform WifiManager to WifiManagerEx, wrapping connection info in WifiInfoExImpl and
 * normalising the reported Wi-Fi state.
 */
package com.sonyericsson.dlna.common.stub;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The class is a stub.
 */
class WifiManagerExImpl implements WifiManagerEx {

    private WifiManager mObj;

    /**
     * The constructor.
     * 
     * @param obj WIFI manager instance
     */
    WifiManagerExImpl(WifiManager obj) {
        mObj = obj;
    }

    @Override
    public WifiInfoEx getConnectionInfo() {
        WifiInfoEx wifiInfoEx = null;
        // A null WifiInfo is passed on as null rather than wrapped.
        WifiInfo wifiInfo = mObj.getConnectionInfo();
        if (wifiInfo != null) {
            wifiInfoEx = new WifiInfoExImpl(wifiInfo);
        }
        return wifiInfoEx;
    }

    @Override
    public int getWifiState() {
        // Any negative state is reported as WIFI_STATE_UNKNOWN; non-negative values such as
        // WIFI_STATE_ENABLED pass through unchanged.
        return mObj.getWifiState() < 0 ? WifiManager.WIFI_STATE_UNKNOWN :
            mObj.getWifiState();
    }

    @Override
    public boolean isWifiEnabled() {
        return mObj.isWifiEnabled();
    }

}
