/*
 * Tracks Wi-Fi Direct (P2P) broadcasts and copies what they report into the static WifiP2pState
 * holder, so other code can read the enabled flag, the connected flag, the local MAC address and
 * the group info without registering a receiver of its own. The constructor gets the
 * WifiP2pManager, opens a channel on the main looper and asks for group info straight away, so a
 * group is recorded even before any broadcast arrives. onReceive branches on the intent action. A
 * connection change also asks for group info again, and the answer comes back later through
 * onGroupInfoAvailable. The caller must register this receiver for these actions.
 */
package com.sonyericsson.dlna.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

/**
 * Changes the state of local P2P devices
 */
public class WifiP2pStateReceiver extends BroadcastReceiver implements WifiP2pManager.GroupInfoListener {

    private static final String TAG = "SemcDlna: " + WifiP2pStateReceiver.class.getSimpleName();

    private static final boolean DEBUG = true;

    private WifiP2pManager mManager;

    private WifiP2pManager.Channel mChannel;

    /**
     * Constructor
     *
     * @param appContext Context for BroadcastReceiver
     */
    public WifiP2pStateReceiver(ContextWrapper appContext) {
        mContextWrapper = appContext;
        mManager = (WifiP2pManager)appContext.getSystemService(Context.WIFI_P2P_SERVICE);
        // The channel runs on the main looper, so the group-info callbacks run on the main thread;
        // the null listener means loss of the channel is not reported.
        mChannel = mManager.initialize(appContext, appContext.getMainLooper(), null);
        // This first request fills in WifiP2pState's group before any connection broadcast
        // arrives.
        mManager.requestGroupInfo(mChannel, this);
    }

    private ContextWrapper mContextWrapper = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (DEBUG) {
            Log.d(TAG, "onReceive/in context:" + context + " intent: " + intent);
        }

        // The platform does not deliver null here, but a direct call with null just returns and
        // leaves all state unchanged.
        if (context == null || intent == null) {
            return;
        }

        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // When the extra is missing, -1 is returned; it never equals WIFI_P2P_STATE_ENABLED,
            // so a missing extra counts as disabled.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                WifiP2pState.setWifiP2pEnbaled(true);
            } else {
                WifiP2pState.setWifiP2pEnbaled(false);
            }
            if (DEBUG) {
                boolean enabled = NetworkUtil.isWifiDirectEnabled();
                Log.d(TAG, "Wifi Direct Enable is " + String.valueOf(enabled));
            }
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            if (mManager != null) {
                // Group membership can change with the connection, so the group info is fetched
                // again; the result arrives later through onGroupInfoAvailable, not inside this
                // call.
                mManager.requestGroupInfo(mChannel, this);
            }
            NetworkInfo networkInfo = (NetworkInfo)intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // When the NetworkInfo extra is missing, the state is recorded as not connected.
            if (networkInfo != null && networkInfo.isConnected()) {
                WifiP2pState.setWifiP2pConnected(true);
            } else {
                WifiP2pState.setWifiP2pConnected(false);
            }
            if (DEBUG) {

                final boolean connected = NetworkUtil.isWifiDirectConnected();
                Log.d(TAG, "Wifi Direct Connected is " + String.valueOf(connected));

            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            WifiP2pDevice dev = (WifiP2pDevice)intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            // When the device extra is missing, the MAC address stored earlier is kept as it was.
            if (dev != null) {
                WifiP2pState.setWifiP2pMacAddress(dev.deviceAddress);
                if (DEBUG) {
                    Log.d(TAG, "Wifi Direct mac address is " + dev.deviceAddress);
                }
            }
        }
    }

    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        // The group is stored exactly as given, null included, and replaces whatever was stored
        // before.
        WifiP2pState.setWifiP2pGroup(group);
        if (DEBUG) {
            Log.d(TAG, "Wifi Direct group info is changed, group=" + group);
        }
    }
}
