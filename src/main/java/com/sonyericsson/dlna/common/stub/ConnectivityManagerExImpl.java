/*
 * Adapts a platform ConnectivityManager to the ConnectivityManagerEx interface, wrapping each
 * NetworkInfo it returns in a NetworkInfoExImpl.
 */
package com.sonyericsson.dlna.common.stub;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The class is a stub.
 */
class ConnectivityManagerExImpl implements ConnectivityManagerEx {

    private ConnectivityManager mObj;

    /**
     * The constructor.
     * 
     * @param obj
     */
    ConnectivityManagerExImpl(ConnectivityManager obj) {
        mObj = obj;
    }

    @Override
    public NetworkInfoEx getNetworkInfo(int networkType) {
        NetworkInfoEx objEx = null;
        // When the manager returns null, null is returned instead of a wrapper, so callers must
        // check for it.
        NetworkInfo obj = mObj.getNetworkInfo(networkType);
        if (obj != null) {
            objEx = new NetworkInfoExImpl(obj);
        }
        return objEx;
    }
}
