/*
 * Starts the media server service when Wi-Fi reports a connected state or the media scanner
 * finishes, in each case only if DmsUtil.canStartServer allows it.
 */
package com.sonyericsson.dlna.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.sonyericsson.dlna.common.stub.NetworkStubFactory;

public class ServerBroadcastReceiver extends BroadcastReceiver {
    private static final String SUB_TAG = "ServerBroadcastReceiver: ";
    private static final String TAG = "SemcDlnaMediaServer";
    private DmsUtil mDmsUtil = new DmsUtil();
    /**
     * The network stub implementation is looked up by class name once per receiver instance, when
     * the field is initialised.
     */
    private NetworkStubFactory mNetworkStubFactory = NetworkStubFactory.getFactory("com.sonyericsson.dlna.common.stub.NetworkStubFactoryImpl");

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        // The application context, not the receiver's own, is the one handed to the checks and to
        // startService.
        Context ctx = context.getApplicationContext();
        if (intent == null) {
            return;
        }
        String intentAction = intent.getAction();
        if (intentAction != null && intentAction.equals("android.net.wifi.STATE_CHANGE")) {
            NetworkInfo netInfo = this.mDmsUtil.getNetworkInfo(intent);
            // Only the CONNECTED detailed state counts; every other Wi-Fi state falls through
            // without starting anything.
            if (netInfo != null && netInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED && DmsUtil.canStartServer(ctx, this.mNetworkStubFactory.getWifiManagerEx(ctx), this.mNetworkStubFactory.getConnectivityManagerEx(ctx))) {
                DmsUtil.startServerService(ctx);
            }
        }
        // Checked independently of the Wi-Fi branch, so a finished media scan can start the server
        // once network and storage allow it.
        if (intentAction != null && intentAction.equals("android.intent.action.MEDIA_SCANNER_FINISHED") && DmsUtil.canStartServer(ctx, this.mNetworkStubFactory.getWifiManagerEx(ctx), this.mNetworkStubFactory.getConnectivityManagerEx(ctx))) {
            DmsUtil.startServerService(ctx);
        }
    }
}
