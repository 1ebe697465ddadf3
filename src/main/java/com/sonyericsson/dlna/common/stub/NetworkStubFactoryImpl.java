/*
 * Default network factory, named by NetworkStubFactory.DEFAULT_CLASS_NAME and created reflectively
 * by getFactory. It fetches the Wi-Fi and connectivity system services from a Context and wraps
 * them in their Ex adapters.
 */
package com.sonyericsson.dlna.common.stub;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

/**
 * The class is a stub.
 */
class NetworkStubFactoryImpl extends NetworkStubFactory {

    @Override
    public WifiManagerEx getWifiManagerEx(Context context) {
        WifiManagerEx objEx = null;
        // A null context returns null here; getConnectivityManagerEx has no such check and needs a
        // non-null context.
        if (context == null) {
            return null;
        }
        WifiManager obj = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (obj != null) {
            objEx = new WifiManagerExImpl(obj);
        }
        return objEx;
    }

    @Override
    public ConnectivityManagerEx getConnectivityManagerEx(Context context) {
        ConnectivityManagerEx objEx = null;
        ConnectivityManager obj = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // If the system service is unavailable, null is returned rather than a wrapper.
        if (obj != null) {
            objEx = new ConnectivityManagerExImpl(obj);
        }
        return objEx;
    }

    @Override
    public NetworkInterfaceEx getNetworkInterfaceEx() {
        // getNetworkInterfaces() of the wrapper does not use the wrapped interface.
        return new NetworkInterfaceExImpl(null);
    }
}
