package com.sonyericsson.dlna.common.stub;

import android.net.NetworkInfo;

/**
 * The class is a stub.
 */
class NetworkInfoExImpl implements NetworkInfoEx {

    private NetworkInfo mObj;

    /**
     * The constructor.
     * 
     * @param obj The NetworkInfo instance.
     */
    public NetworkInfoExImpl(NetworkInfo obj) {
        // Plain delegate. obj must be non-null, which ConnectivityManagerExImpl ensures before
        // constructing.
        mObj = obj;
    }

    @Override
    public NetworkInfo.State getState() {
        return mObj.getState();
    }

    @Override
    public NetworkInfo.DetailedState getDetailedState() {
        return mObj.getDetailedState();
    }

    @Override
    public String getTypeName() {
        return mObj.getTypeName();
    }

}
