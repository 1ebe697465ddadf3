/*
 * Answers Wi-Fi status questions for an Android Context by looking up the ConnectivityManager and
 * WifiManager system services fresh on each call. No connection state is kept between calls, so
 * the methods are independent and can be called in any order. The two connection checks differ in
 * strictness, so callers should choose the one whose conditions they need.
 */
package com.sonyericsson.dlna.pushplayer.gateway.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {

    private static final String TAG = "SemcDlnaPlayer";

    private static final String SUB_TAG = "NetworkUtil :";

    /**
     * Returns true only when three things hold: the Wi-Fi NetworkInfo reports type name "WIFI",
     * its detailed state is CONNECTED, and WifiManager reports WIFI_STATE_ENABLED. A missing
     * connectivity service or Wi-Fi info yields false.
     */
    public boolean isNetworkConnected(Context context) {
        boolean connect = false;
        ConnectivityManager cm = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null) {
                String typeName = info.getTypeName();
                NetworkInfo.DetailedState detailedState = info.getDetailedState();
                if (typeName.equals("WIFI") && NetworkInfo.DetailedState.CONNECTED 
                        == detailedState) {
                    WifiManager wm = (WifiManager)context
                            .getSystemService(Context.WIFI_SERVICE);
                    int wifiState = wm.getWifiState();
                    if (WifiManager.WIFI_STATE_ENABLED == wifiState) {
                        connect = true;
                    }
                }
            }
        }
        return connect;
    }

    /**
     * Looser than isNetworkConnected: it requires both the coarse State and the DetailedState to
     * be CONNECTED. It does not check the type name or whether the Wi-Fi radio is enabled. A
     * missing service or info yields false.
     */
    public boolean isAccessPointConnected(Context context) {
        boolean isAccessPointConnected = false;

        ConnectivityManager connectivityManager = 
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (info != null) {
                NetworkInfo.State state = info.getState();
                NetworkInfo.DetailedState detailedState = info.getDetailedState();

                //If current state is CONNECTED, access point is connected
                if (state.equals(NetworkInfo.State.CONNECTED) && 
                        (detailedState.equals(NetworkInfo.DetailedState.CONNECTED))) {
                    isAccessPointConnected = true;
                }
            }
        }

        return isAccessPointConnected;
    }

    /**
     * Falls back to WIFI_STATE_UNKNOWN when the Wi-Fi service is unavailable. Otherwise it passes
     * through the manager's current radio state constant.
     */
    public int getWifiState(Context context) {
        int state = WifiManager.WIFI_STATE_UNKNOWN;
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            state = wm.getWifiState();
        }
        return state;
    }

    /**
     * Has no null checks, so the caller must ensure the Wi-Fi service and its connection info are
     * available before calling.
     */
    public String getSsid(Context context) {
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        String ssid = info.getSSID();
        return ssid;
    }

}
