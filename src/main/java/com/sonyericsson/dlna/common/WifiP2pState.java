/*
 * Holds process-wide Wi-Fi P2P state in static fields and pushes status changes to registered
 * listeners synchronously, from inside the setters. CONNECTED is reported only once both the
 * connected flag and a group are set, in either order of calls. New listeners are immediately
 * primed with the current connection status.
 */
package com.sonyericsson.dlna.common;

import android.net.wifi.p2p.WifiP2pGroup;

import java.util.ArrayList;

public class WifiP2pState {

    public enum WifiP2pStatus {
        DISABLED, ENABLED, DISCONNECTED, CONNECTED
    };

    public interface WifiP2pStatusListener {
        void onStatusChange(WifiP2pStatus status);
    }

    private static boolean wifiP2pEnbaled = false;

    private static boolean wifiP2pConnected = false;

    private static WifiP2pGroup wifiP2pGroup;

    private static String wifiP2pMacAddress;

    private static ArrayList<WifiP2pStatusListener> mStatusListeners =
            new ArrayList<WifiP2pStatusListener>();

    public static boolean isWifiP2pEnbaled() {
        return wifiP2pEnbaled;
    }

    public static void setWifiP2pEnbaled(boolean wifiP2pEnbaled) {
        WifiP2pState.wifiP2pEnbaled = wifiP2pEnbaled;
        if (wifiP2pEnbaled) {
            notifyStatusChanged(WifiP2pStatus.ENABLED);
        } else {
            notifyStatusChanged(WifiP2pStatus.DISABLED);
        }
    }

    public static boolean isWifiP2pConnected() {
        return wifiP2pConnected;
    }

    /**
     * Setting true notifies CONNECTED if a non-null group is already set; otherwise CONNECTED
     * follows once a non-null group is set.
     */
    public static void setWifiP2pConnected(boolean wifiP2pConnected) {
        WifiP2pState.wifiP2pConnected = wifiP2pConnected;
        if (!wifiP2pConnected) {
            notifyStatusChanged(WifiP2pStatus.DISCONNECTED);
        } else if (wifiP2pGroup != null) {
            notifyStatusChanged(WifiP2pStatus.CONNECTED);
        }
    }

    public static WifiP2pGroup getWifiP2pGroup() {
        return wifiP2pGroup;
    }

    /**
     * Fires CONNECTED again on each non-null group update while connected.
     */
    public static void setWifiP2pGroup(WifiP2pGroup wifiP2pGroup) {
        WifiP2pState.wifiP2pGroup = wifiP2pGroup;
        if (wifiP2pConnected && (wifiP2pGroup != null)) {
            notifyStatusChanged(WifiP2pStatus.CONNECTED);
        }
    }

    public static String getWifiP2pMacAddress() {
        return wifiP2pMacAddress;
    }

    public static void setWifiP2pMacAddress(String wifiP2pMacAddress) {
        WifiP2pState.wifiP2pMacAddress = wifiP2pMacAddress;
    }

    private static void notifyStatusChanged(WifiP2pStatus status) {
        for (WifiP2pStatusListener listener : mStatusListeners) {
            listener.onStatusChange(status);
        }
    }

    /**
     * Priming only reports connection state: a listener added while connected with no group yet
     * gets nothing, and enabled/disabled is never replayed. Adding the same listener twice makes
     * it notified twice.
     */
    public static void addStatusListener(WifiP2pStatusListener listener) {
        mStatusListeners.add(listener);

        // Initialize the listener.
        if (wifiP2pConnected && (wifiP2pGroup != null)) {
            listener.onStatusChange(WifiP2pStatus.CONNECTED);
        } else if (!wifiP2pConnected) {
            listener.onStatusChange(WifiP2pStatus.DISCONNECTED);
        }
    }

    public static void removeStatusListener(WifiP2pStatusListener listener) {
        // Removes a single occurrence of the listener.
        mStatusListeners.remove(listener);
    }
}
