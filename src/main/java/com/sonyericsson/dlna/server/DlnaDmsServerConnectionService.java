/*
 * Runs as an Android service that manages a DLNA media server. It binds to a separate server
 * service through DlnaDmsServiceUtilEx, starts and stops it as Wi-Fi, external storage and locale
 * change, and reports each state change as a STATE_CHANGED broadcast. Receivers registered in
 * onCreate drive most transitions, and the server service's status broadcast leads to
 * onHueyDmsRunning, which takes the Wi-Fi locks and pushes stored client rules into the server
 * when it runs, and releases them when it stops. Client access events become pending entries and a
 * tray notification, and bound clients read, approve or remove them through the binder stub.
 * mIsDlnaDmsServiceConnected gates every call into the server service, and mRestartMode makes a
 * restart go through stop, unbind and bind again.
 */
package com.sonyericsson.dlna.server;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.draratro.huey.dlna.ClientInfo;
import com.draratro.huey.dlna.DlnaDmsService;
import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.NetworkUtil;
import com.sonyericsson.dlna.common.stub.NetworkStubFactory;
import com.sonyericsson.dlna.server.config.DlnaServerConfig;
import com.sonyericsson.dlna.server.wrapper.DlnaDmsServiceUtilEx;
import com.sonyericsson.dlna.server.wrapper.DlnaServerFactory;
import com.sonyericsson.dlna.server.wrapper.IDlnaDmsServiceEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service implementation for DLNA server
 */
public class DlnaDmsServerConnectionService extends Service implements
        ServiceConnection, DeviceAccessNotificationListener {

    /**
     * Also used as the tag of the wake lock, the Wi-Fi lock and the multicast lock created below.
     */
    private static final String TAG = "SemcDlnaMediaServer";
    private static final String SUB_TAG = "DlnaDmsServerConnectionService: ";
    /**
     * 30 * 1000 ms is 30 seconds, computed in long. Each access notification keeps the CPU awake
     * for up to this long after the latest one.
     */
    private static final long WAKELOCK_KEEPING_TIME = (long)30 * 1000;
    /**
     * Asset folder whose files bindToDmsService copies into the app files directory before
     * binding. That directory's path is passed to the server service.
     */
    private static final String ASSETS_CONNECTION_SERVICE_FOLDER = "data";
    /**
     * Chunk size for copyFile. A 2500-byte asset is copied in three reads of 1024, 1024 and 452
     * bytes.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024;

    // DLNA server state
    /** State is unknown */
    public static final int SERVER_STATE_UNKNOWN = -1;
    /** State is stopped */
    public static final int SERVER_STATE_STOPPED = 0;
    /** Network is not connected */
    public static final int SERVER_STATE_STOPPED_NETWORK_NOT_CONNECTED = 1;
    /** SD card is not mounted */
    public static final int SERVER_STATE_STOPPED_SDCARD_NOT_MOUNTED = 2;
    /** State is running */
    public static final int SERVER_STATE_RUNNING = 10;
    /** Intermediate state before the server gets started */
    public static final int SERVER_STATE_TURNING_ON = 5;
    /** Intermediate state before the server quits */
    public static final int SERVER_STATE_TURNING_OFF = 20;

    /*
     * Wake lock, kept while client access notifications are handled
     */
    private boolean mIsWakeLocked = false;
    /**
     * Runs the single task that releases the wake lock. keepWakeLock replaces it with a new Timer
     * when it extends a lock that is already held, because a cancelled java.util.Timer cannot
     * accept new tasks.
     */
    private Timer mWakeLockTimer = new Timer();
    /**
     * Partial wake lock, created lazily by keepWakeLock. It is set back to null on each release,
     * so the next access notification creates a fresh one.
     */
    private PowerManager.WakeLock mWakeLock;
    /*
     * Wifi lock
     */
    private WifiManager.MulticastLock mWiFiMultiCastLock;
    /**
     * Full-mode Wi-Fi lock, acquired while the server runs and released and nulled when it stops
     * or the service is destroyed. The multicast lock above follows the same cycle, so multicast
     * packets keep arriving while the server runs.
     */
    private WifiManager.WifiLock mWifiLock;
    /*
     * If the process of Service is finishing
     */
    private boolean mIsDestroying = false;
    /**
     * True from the moment bindToDmsService starts binding until unbindFromDmsService. start,
     * stop, getStatus and every client query check it first, and getStatus returns -1 while it is
     * false.
     */
    private boolean mIsDlnaDmsServiceConnected = false;
    /**
     * Base context set in onCreate. The capability checks and the settings reads use it.
     */
    private Context mContext;
    private DlnaServerFactory mFactory;
    /**
     * Comes from the factory and is used to bind, unbind, start, stop and query the server
     * service. setFactory replaces it on create, bind and rebind.
     */
    private DlnaDmsServiceUtilEx mDmsServiceUtil;
    /**
     * Remote server interface. It is created only when the server reports running and is cleared
     * when it stops or the service unbinds, so every client query checks it for null.
     */
    private IDlnaDmsServiceEx mService;
    /**
     * Next notification id to hand out. Each new client MAC seen by setDeviceNotification takes
     * the current value and increments it, so the first MAC gets 100 and the next gets 101.
     */
    private int mNotificationId = 100;
    /**
     * Status-bar notification helper. The Wi-Fi and media receivers recreate it when it is null,
     * for example after onDestroy has cleared it.
     */
    private ServerNotification mNotification;
    /**
     * Created with this service as its DeviceAccessNotificationListener. Access-event intents are
     * handed to it in the order the receiver gets them.
     */
    private DeviceAccessNotification devAccessNotif;
    private NetworkStubFactory mNetworkStubFactory;
    /**
     * Set by restart. While it is true, a STOPPED status makes mStatusReceiver unbind instead of
     * starting again. unbindFromDmsService then clears it and binds again, so the server returns
     * with a freshly built string bundle and friendly name.
     */
    private boolean mRestartMode = false;
    /*
     * Record device notification Ids
     */
    private Map<String, Integer> mShownIds = new HashMap<String, Integer>();
    /*
     * Record the clients that a displayed on notification tray to check before showing
     * notification again
     */
    private Map<String, ClientInfoHolder> mShownClientInfoHolderMap = new HashMap<String, ClientInfoHolder>();

    /**
     * Handles DMS_ACCESS_NOTIFICATION broadcasts and ignores a null context, intent or action. It
     * takes or extends the wake lock before forwarding the intent, so the device stays awake while
     * client details are gathered.
     */
    private BroadcastReceiver mClientDeviceAccessNotifBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == context || null == intent) {
                return;
            }
            final String action = intent.getAction();
            if (null == action) {
                return;
            }

            if (action.equals("com.sonyericsson.dlna.server.DMS_ACCESS_NOTIFICATION")) {
                // keep wake lock for receiving client access notification before the getting client infomation
                keepWakeLock();

                // keep sequence of receiving client access event
                devAccessNotif.notifyDeviceAccessNotification(intent);
            }

        }
    };

    /**
     * Reacts to Wi-Fi radio and network changes. Of the radio states, only DISABLING is handled:
     * it stops a running server when the setting checkbox is on, and broadcasts the state either
     * way. A network DISCONNECTED stops the server, CONNECTED starts it when canStartServer
     * allows, and other detailed states are ignored.
     */
    private BroadcastReceiver mWiFiBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (null == context) {
                return;
            }
            // Recreates the notification helper if it was cleared, so later calls that touch the
            // notification have one.
            if (null == mNotification) {
                mNotification = new ServerNotification(
                        getApplicationContext());
            }
            if (null != intent) {
                String action = intent.getAction();
                if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    // A missing extra defaults to WIFI_STATE_UNKNOWN, which matches no case and so
                    // does nothing.
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                            WifiManager.WIFI_STATE_UNKNOWN);
                    switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLING:
                        // Broadcast is sent also in airplane mode, so check if checkbox is marked to stop the server
                        if (DmsUtil.getCheckBox(mContext) && mIsDlnaDmsServiceConnected) {
                            DmsUtil.stopServerService(getApplicationContext());
                            stop();
                        }
                        notifyServerStateChanged();
                        break;
                    }
                } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    // A NETWORK_STATE_CHANGED intent without the NetworkInfo extra is ignored.
                    NetworkInfo nwInfo = (NetworkInfo)intent
                            .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                    if (null != nwInfo) {
                        NetworkInfo.DetailedState state = nwInfo.getDetailedState();
                        switch (state) {
                        // The state computed from the current network is broadcast first. stop()
                        // then broadcasts again with TURNING_OFF or the current state.
                        case DISCONNECTED:
                            // network disconnected
                            notifyServerStateChanged();
                            DmsUtil.stopServerService(getApplicationContext());
                            stop();
                            break;
                        case CONNECTED:
                            // network connected
                            if (DmsUtil.canStartServer(mContext, mNetworkStubFactory
                                    .getWifiManagerEx(mContext), mNetworkStubFactory
                                    .getConnectivityManagerEx(mContext))) {
                                // start() binds first if the server service is not connected yet.
                                // The actual start then happens after the connection is made.
                                start();
                            } else {
                                notifyServerStateChanged();
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        }

    };

    /**
     * Handles the server service's DMS_STATUS_CHANGED broadcasts, keyed by the dms_status extra.
     * RUNNING, when start is allowed, takes the locks and loads client rules through
     * onHueyDmsRunning(true); when start is not allowed, it stops the server. STOPPED, a null
     * status and any other value release everything through onHueyDmsRunning(false). STOPPED also
     * starts the server again when allowed and not restarting, or else unbinds.
     */
    private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (null == intent) {
                return;
            }

            String status = intent.getStringExtra("dms_status");

            if (status == null) {
                notifyServerStateChanged();
                onHueyDmsRunning(false);
            } else if (status.equals("STOPPED")) {
                notifyServerStateChanged();
                onHueyDmsRunning(false);
                // Restart trace: restart sets mRestartMode and stops the server, and the STOPPED
                // status arrives here. The second operand is then false, so unbindFromDmsService
                // runs, clears the flag and binds again.
                if (DmsUtil.canStartServer(mContext, mNetworkStubFactory
                        .getWifiManagerEx(mContext), mNetworkStubFactory
                        .getConnectivityManagerEx(mContext)) && !mRestartMode) {
                    start();
                } else {
                    unbindFromDmsService();
                }
            } else if (status.equals("RUNNING")) {
                if (DmsUtil.canStartServer(mContext, mNetworkStubFactory
                        .getWifiManagerEx(mContext), mNetworkStubFactory
                        .getConnectivityManagerEx(mContext))) {
                    notifyServerStateChanged();
                    onHueyDmsRunning(true);
                } else {
                    // The server runs while the conditions no longer allow it, for example after
                    // Wi-Fi was lost, so it is asked to stop.
                    stop();
                }
            } else {
                notifyServerStateChanged();
                onHueyDmsRunning(false);
            }

        }

    };

    /**
     * A locale change restarts the server. The rebind rebuilds the content-directory folder names
     * from string resources in setCdsString, so they follow the new locale.
     */
    private BroadcastReceiver mLanguageChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == context || null == intent) {
                return;
            }

            String action = intent.getAction();
            if (null == action) {
                return;
            }

            if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                // restart Dms
                restart();
            }
        }
    };

    /**
     * Stops the server when external storage is ejected or shared over USB, and starts it when the
     * media scanner finishes. The filter needs the file data scheme because these media broadcasts
     * carry a file URI, and a filter without a scheme would not match them.
     */
    private BroadcastReceiver mExternalMediaBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (null == context) {
                return;
            }

            if (null == mNotification) {
                mNotification = new ServerNotification(getApplicationContext());
            }
            if (null != intent) {
                String action = intent.getAction();
                // The SD-not-mounted state is broadcast even when nothing was running, so bound
                // clients see why the server is down.
                if (action.equals(Intent.ACTION_MEDIA_EJECT) ||
                        action.equals(Intent.ACTION_MEDIA_SHARED)) {
                    // Check if the server is running
                    if (DmsUtil.getCheckBox(mContext) && mIsDlnaDmsServiceConnected) {
                        DmsUtil.stopServerService(getApplicationContext());
                        stop();

                        // External SD card has been mounted to USB.
                        DmsUtil.showToast(context,
                                getString(R.string.mdms_strings_toast_sd_disabled_txt));
                    }
                    notifyServerStateChanged(SERVER_STATE_STOPPED_SDCARD_NOT_MOUNTED);
                } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                    if (DmsUtil.canStartServer(mContext, mNetworkStubFactory
                            .getWifiManagerEx(mContext), mNetworkStubFactory
                            .getConnectivityManagerEx(mContext))) {
                        start();
                    } else {
                        notifyServerStateChanged();
                    }
                }
            }
        }

    };

    /**
     * Binder interface returned to every bound client. Each method forwards to the service method
     * of the same name, and calls arrive on binder threads rather than the main thread.
     */
    private IDlnaDmsServerConnectionService.Stub mBinder = new IDlnaDmsServerConnectionService.Stub() {

        public void start() {
            DlnaDmsServerConnectionService.this.start();
        }

        public void restart() {
            DlnaDmsServerConnectionService.this.restart();
        }

        // Returns true only when a running server was asked to stop without an exception.
        public boolean stop() {
            return DlnaDmsServerConnectionService.this
                    .stop();
        }

        public int getServerState() throws RemoteException {
            return DlnaDmsServerConnectionService.this.getServerState();
        }

        public void setFriendlyName(String friendlyName) {
            DlnaDmsServerConnectionService.this
                    .setFriendlyName(friendlyName);
        }

        public List getDlnaClientList(int accessMode) {
            return DlnaDmsServerConnectionService.this.getDlnaClientList(accessMode);
        }

        public void cancelNotification(String macAddress) {
            DlnaDmsServerConnectionService.this.cancelNotification(macAddress);
        }

        public List<ClientInfoHolder> getClientInfoHolderList() {
            return DlnaDmsServerConnectionService.this.getClientInfoHolderList();
        }

        public List<ClientInfoHolder> getPendingClientInfoHolderList() {
            return DlnaDmsServerConnectionService.this.getPendingClientInfoHolderList();
        }

        public void removeClientInfoHolder(ClientInfoHolder clientInfoHolder) {
            DlnaDmsServerConnectionService.this.removeClientInfoHolder(clientInfoHolder);
        }

        public boolean updateClientInfoHolder(ClientInfoHolder clientInfoHolder, boolean forceSave) {
            return DlnaDmsServerConnectionService.this.updateClientInfoHolder(clientInfoHolder, forceSave);
        }

        public boolean canUpdateClientInfoHolder(ClientInfoHolder clientInfoHolder) {
            return DlnaDmsServerConnectionService.this.canUpdateClientInfoHolder(clientInfoHolder);
        }

        public void setStreamingServerEnabled(boolean enabled) {
            // The push service lets the server run while it streams, even with the switch off
            DmsUtil.setStartDmsForPush(enabled);
        }

        // Stores the address statically in the plugin class whose name bindToDmsService passes to
        // the server service.
        public void setMacAddress(String macAddress) {
            DeviceAccessHueyDmsPlugin.setDmpMacAddress(macAddress);
        }
    };

    /**
     * Maps a Wi-Fi state constant to its name; for example WIFI_STATE_ENABLED gives "ENABLED". Any
     * value without a case, such as WIFI_STATE_UNKNOWN, gives "UNKNOWN".
     */
    private String wifiStateToString(int wifiState) {
        String wifiStateString = "UNKNOWN";
        switch (wifiState) {
        case WifiManager.WIFI_STATE_DISABLED:
            wifiStateString = "DISABLED";
            break;
        case WifiManager.WIFI_STATE_DISABLING:
            wifiStateString = "DISABLING";
            break;
        case WifiManager.WIFI_STATE_ENABLED:
            wifiStateString = "ENABLED";
            break;
        case WifiManager.WIFI_STATE_ENABLING:
            wifiStateString = "ENABLING";
            break;
        }
        return wifiStateString;
    }

    /**
     * Creates the network stub factory and the server factory before registering receivers,
     * because the receivers use both right away. The two Wi-Fi actions are sticky broadcasts, so
     * mWiFiBroadcastReceiver can be delivered the last one as soon as it is registered.
     */
    @Override
    public void onCreate() {

        Log.i(TAG,
                SUB_TAG + "creating the dlna server service...");
        mIsDestroying = false;
        mNetworkStubFactory = NetworkStubFactory
                .getFactory("com.sonyericsson.dlna.common.stub.NetworkStubFactoryImpl");
        mContext = getBaseContext();
        // Must run before start, stop or getStatus can be called, since they all use
        // mDmsServiceUtil.
        setFactory();

        // Register receivers
        IntentFilter wiFiIntentFilter = new IntentFilter();
        wiFiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wiFiIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mWiFiBroadcastReceiver, wiFiIntentFilter);

        IntentFilter clientNotifIntentFilter = new IntentFilter();
        clientNotifIntentFilter
                .addAction("com.sonyericsson.dlna.server.DMS_ACCESS_NOTIFICATION");
        registerReceiver(mClientDeviceAccessNotifBroadcastReceiver,
                clientNotifIntentFilter);

        IntentFilter statusReceiverIntentFilter = new IntentFilter();
        statusReceiverIntentFilter.addAction("com.draratro.huey.dlna.DMS_STATUS_CHANGED");
        registerReceiver(mStatusReceiver, statusReceiverIntentFilter);

        IntentFilter languageChangedIntentFilter = new IntentFilter();
        languageChangedIntentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(mLanguageChangedReceiver, languageChangedIntentFilter);

        /*
         * Register media mounted states, so that we can stop the server of removing the external SD
         * card is requested, and restart when SD card is mounted again
         */
        IntentFilter externalMediaIntentFilter = new IntentFilter();
        externalMediaIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        externalMediaIntentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        externalMediaIntentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        externalMediaIntentFilter.addDataScheme("file");
        registerReceiver(mExternalMediaBroadcastReceiver, externalMediaIntentFilter);

        mNotification = new ServerNotification(getApplicationContext());
        devAccessNotif = DeviceAccessNotification.createInstance(this);
    }

    /**
     * Binds when start is allowed and no connection exists yet; the server itself is started later
     * from onServiceConnected. The running notification is shown only when getStatus reports 2 and
     * start is still allowed, and is cleared otherwise.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        if (DmsUtil.canStartServer(mContext, mNetworkStubFactory
                .getWifiManagerEx(mContext), mNetworkStubFactory
                .getConnectivityManagerEx(mContext))) {
            // Bind to service if already not connected
            if (!mIsDlnaDmsServiceConnected) {
                bindToDmsService();
            }
        }

        if (getStatus() == 2 &&
                DmsUtil.canStartServer(mContext, mNetworkStubFactory
                .getWifiManagerEx(mContext), mNetworkStubFactory
                .getConnectivityManagerEx(mContext))) {
            mNotification.setServerRunning(true);
        } else {
            // Make sure when SD card is disabled through USB plugin, we still clear
            // the running server notification
            mNotification.setServerRunning(false);
        }
    }

    /**
     * mIsDestroying is set first, so a late access notification cannot take a new wake lock during
     * teardown. Pending clients and notification ids are dropped and announced, then the server
     * service is unbound, all five receivers are unregistered and each lock is released.
     */
    @Override
    public void onDestroy() {
        mIsDestroying = true;
        if (null != mNotification) {
            mNotification.setServerRunning(false);
            mNotification = null;
        }
        mShownClientInfoHolderMap.clear();
        notifyPendingClientInfoHolderListChanged();
        mShownIds.clear();

        if (true == mIsDlnaDmsServiceConnected) {
            unbindFromDmsService();
        }

        unregisterReceiver(mLanguageChangedReceiver);
        unregisterReceiver(mStatusReceiver);
        unregisterReceiver(mClientDeviceAccessNotifBroadcastReceiver);
        unregisterReceiver(mWiFiBroadcastReceiver);
        unregisterReceiver(mExternalMediaBroadcastReceiver);

        if (null != mWifiLock) {
            mWifiLock.release();
            mWifiLock = null;
        }
        releaseWakeLock();
        // Once the lock is released the pending release task has nothing left to do. Cancelling
        // also ends the Timer's thread.
        cancelWakeLockTimer();
        if (null != mWiFiMultiCastLock) {
            mWiFiMultiCastLock.release();
            mWiFiMultiCastLock = null;
        }

        Log.i(TAG, SUB_TAG + "destroying the dlna server service...");
    }

    /**
     * Refreshes the factory and returns the same binder stub for every client.
     */
    @Override
    public IBinder onBind(Intent intent) {
        setFactory();
        return mBinder;
    }

    /**
     * Reached when a client binds again, because onUnbind returns true. It starts the server when
     * allowed and then syncs the running notification with the server status.
     */
    @Override
    public void onRebind(Intent intent) {
        setFactory();
        if (DmsUtil.canStartServer(mContext, mNetworkStubFactory
                .getWifiManagerEx(mContext), mNetworkStubFactory
                .getConnectivityManagerEx(mContext))) {
            start();
        }

        if (getStatus() == 2 &&
                DmsUtil.canStartServer(mContext, mNetworkStubFactory
                .getWifiManagerEx(mContext), mNetworkStubFactory
                .getConnectivityManagerEx(mContext))) {
            mNotification.setServerRunning(true);
        } else {
            // Make sure when SD card is disabled through USB plugin, we still clear
            // the running server notification
            mNotification.setServerRunning(false);
        }
    }

    /**
     * Returning true asks Android to call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Stops a running server, then stops this service through an explicit intent built from a
     * package context for its own package. If that context cannot be created, the error is logged
     * and a NullPointerException is thrown.
     */
    @Override
    public boolean stopService(Intent intent) {
        // Stop server if it is running
        if (getStatus() == 2) {
            stop();
        }
        Context serviceContext = null;
        try {
            serviceContext = mContext.createPackageContext(getPackageName(),
                    Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, SUB_TAG + e.toString());
        }

        if (serviceContext == null) {
            throw new NullPointerException("serviceContext is null");
        }

        Intent service = new Intent(serviceContext,
                DlnaDmsServerConnectionService.class);
        return super.stopService(service);
    }

    /**
     * Called when the bind to the server service succeeds. A status of 2 means the server already
     * runs, so the running setup happens now and updateID is called on the new mService. A status
     * of 1 starts the server if allowed, and any other value, including -1, does nothing.
     */
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Success in connecting with DlnaDmsService
        mIsDlnaDmsServiceConnected = true;

        switch (getStatus()) {
        //Server already running
        case 2:
            onHueyDmsRunning(true);
            // Update ID
            updateID();
        break;
        // If server not running, when the net connection is available
        case 1:
            if (DmsUtil.canStartServer(mContext, mNetworkStubFactory
                    .getWifiManagerEx(mContext), mNetworkStubFactory
                    .getConnectivityManagerEx(mContext))) {
                    start();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Nothing is reset here. The flag and mService keep their values until unbindFromDmsService.
     */
    public void onServiceDisconnected(ComponentName className) {
    }

    /**
     * Turns one access event into a pending client entry. Only the SOAP and STREAMIN layers with a
     * non-empty MAC and status are accepted. A status of BLOCKED gives mode flag 2 and any other
     * status gives mode flag 1. Example: layer SOAP, status ALLOWED and AV info without the mn key
     * give mode 1 and an empty friendly name.
     */
    public void onClientDeviceAchieved(String layer, String status,
            String avClientInfo, String physicalUnitInfo, String clientMacAddress,
            String clientIpAddress) {
        if (layer == null || (!layer.equals("SOAP") && !layer.equals("STREAMIN"))) {
            return;
        }
        if (clientMacAddress == null || clientMacAddress.length() == 0) {
            return;
        }
        // Holder for client information
        ClientInfo cinfo = new ClientInfo();
        if (status == null || status.length() == 0) {
            return;
        }

        if (status.equals("BLOCKED")) {
            cinfo.setModeFlag(2);
        } else {
            cinfo.setModeFlag(1);
        }
        // Set mac node address
        cinfo.setMacAddress(clientMacAddress);
        // Set ip address
        cinfo.setIpAddress(clientIpAddress);
        if (null != avClientInfo && avClientInfo.length() > 0) {
            // Set device friendly name
            String name = getAvClietntInfoValue(avClientInfo, "mn");
            cinfo.setFriendlyName(name);
        }

        // Set AV client information is common for CDS and dlna event service
        cinfo.setAvClientInfo(avClientInfo);
        //Holder for client forwarding
        final ClientInfoHolder cinfoHolder = new ClientInfoHolder(cinfo);

        //send notification
        setDeviceNotification(cinfoHolder);
    }

    /**
     * Ignores a client whose MAC is already stored. Otherwise the MAC gets a notification id once,
     * the holder's last-notified date is updated, and the holder replaces any earlier pending
     * entry for that MAC. The tray notification is redrawn with the pending count only on a MAC's
     * first sighting: events from A, B, then A again give counts 1 and 2, and the second A only
     * refreshes its entry.
     */
    private void setDeviceNotification(ClientInfoHolder clientInfo) {
        final List<ClientInfoHolder> list =
                DmsUtil.getStoredClientInfo(mContext.getApplicationContext());
        boolean hasStored = false;
        for (int i = 0; i < list.size(); i++) {
            ClientInfoHolder tempClient = list.get(i);
            // Matching is by MAC string equality, so one device maps to one entry whatever its IP
            // or name.
            if (tempClient != null &&
                    tempClient.getMacAddress().equals(clientInfo.getMacAddress())) {
                hasStored = true;
                break;
            }
        }

        if (!hasStored) {
            if (!mShownIds.containsKey(clientInfo.getMacAddress())) {
                mShownIds.put(clientInfo.getMacAddress(), Integer.valueOf(mNotificationId++));
            }

            clientInfo.updateLastNotifiedDate();
            boolean isFirstNotify = true;
            if (mShownClientInfoHolderMap.containsKey(clientInfo.getMacAddress())) {
                isFirstNotify = false;
            }
            // put replaces the earlier holder, so the pending entry carries the newest IP, mode
            // flag and date.
            mShownClientInfoHolderMap.put(clientInfo.getMacAddress(), clientInfo);
            if (isFirstNotify) {
                mNotification.setClientFoundNotification(mShownClientInfoHolderMap.size());
            }

            notifyPendingClientInfoHolderListChanged();
        }
    }

    /**
     * Throws a NullPointerException when the configured factory cannot be obtained, so the service
     * fails at once instead of running with a null mDmsServiceUtil.
     */
    private void setFactory() {
        // Create factory
        mFactory = DlnaServerFactory.getFactory(
                mContext.getApplicationContext(),
                DlnaServerConfig.DLNA_MEDIA_STUB_FACTORY_CLASSNAME);
        if (mFactory == null) {
            throw new NullPointerException("mFactory is null");
        }
        mDmsServiceUtil = mFactory.createDlnaDmsServiceUtilEx();
    }

    /**
     * Applies the running or stopped side effects. When running, mService is created first because
     * updateDmsServerByStoredClientInfos sends each stored client through it; then the
     * notification is shown and the Wi-Fi and multicast locks are created if needed and acquired.
     * When stopped, mService is cleared, pending and temporarily allowed clients are dropped, both
     * lists are announced as changed, the notification is cleared and the locks are released.
     */
    private void onHueyDmsRunning(boolean isRunning) {
        if (isRunning) {
            mService = mFactory.createIDlnaDmsServiceEx();

            updateDmsServerByStoredClientInfos();

            if (null != mNotification) {
                // Set status bar
                mNotification.setServerRunning(true);
            }
            // Keep wifi lock
            WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            if (null != wm) {
                if (null == mWifiLock) {
                    mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
                }
                if (null != mWifiLock) {
                    mWifiLock.acquire();
                }
                if (null == mWiFiMultiCastLock) {
                    mWiFiMultiCastLock = wm.createMulticastLock(TAG);
                }
                if (null != mWiFiMultiCastLock) {
                    mWiFiMultiCastLock.acquire();
                }
            }
        } else {
            // Clearing mService makes every later client query return its empty or -1 default.
            mService = null;
            mShownClientInfoHolderMap.clear();
            // Remove temorary client allowed.
            DmsUtil.clearTempAllowClientInfos(getApplicationContext());
            notifyPendingClientInfoHolderListChanged();
            notifyClientInfoHolderListChanged();
            if (null != mNotification) {
                mNotification.setServerRunning(false);
            }
            if (null != mWifiLock) {
                mWifiLock.release();
                mWifiLock = null;
            }
            releaseWakeLock();
            if (null != mWiFiMultiCastLock) {
                mWiFiMultiCastLock.release();
                mWiFiMultiCastLock = null;
            }
        }
    }

    /**
     * Set WakeLock. The lock is released after WAKELOCK_KEEPING_TIME.
     */
    private synchronized void keepWakeLock() {
        // Does nothing once onDestroy has started. Each call moves the release to 30 s after that
        // call: with events at 0 s and 20 s, the lock is released at about 50 s. If no
        // PowerManager or wake lock can be obtained, only the release task is scheduled.
        if (mIsDestroying == false) {
            // Already lock?
            if (mIsWakeLocked) {
                // Defer lock release timer.
                cancelWakeLockTimer();
                // The previous Timer was cancelled just above, and a cancelled Timer rejects
                // schedule, so a new one is needed.
                mWakeLockTimer = new Timer();
            } else {
                PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
                if (null != pm) {
                    if (null == mWakeLock) {
                        mWakeLock = pm.newWakeLock(
                                PowerManager.PARTIAL_WAKE_LOCK,
                                TAG);
                    }

                    if (null != mWakeLock) {
                        mWakeLock.acquire();
                        mIsWakeLocked = true;
                    }
                }
            }
            // Do not keep the device awake for a long time.
            mWakeLockTimer.schedule(new TimerTask() {
                // Runs on the Timer's thread. releaseWakeLock is synchronized with keepWakeLock,
                // so a release cannot interleave with an extension.
                @Override
                public void run() {
                    DlnaDmsServerConnectionService.this.releaseWakeLock();
                }
            }, WAKELOCK_KEEPING_TIME);
        }
    }

    /**
     * Cancel WakeLock Timer
     */
    private synchronized void cancelWakeLockTimer() {
        // cancel drops the scheduled release and stops the timer, and purge removes cancelled
        // tasks from its queue.
        if (null != mWakeLockTimer) {
            mWakeLockTimer.cancel();
            mWakeLockTimer.purge();
        }
    }

    /**
     * Release WakeLock.
     */
    private synchronized void releaseWakeLock() {

        // Nulling the lock lets keepWakeLock's not-locked branch create and acquire a new one. A
        // second call finds null and does nothing.
        if (null != mWakeLock) {
            mWakeLock.release();
            mIsWakeLocked = false;
            mWakeLock = null;
        }
    }

    /**
     * Pushes every stored client rule into the running server. updateClientInfo skips the call
     * unless the connection, mService and status 2 all hold, and its result is not checked here.
     */
    private void updateDmsServerByStoredClientInfos() {
        List<ClientInfoHolder> list = DmsUtil.getStoredClientInfo(getApplicationContext());
        for (int i = 0; i < list.size(); i++) {
            ClientInfoHolder clientInfo = list.get(i);
            if (clientInfo != null) {
                updateClientInfo(clientInfo.getClientInfo().toByteArray());
            }
        }
    }

    /**
     * Asks the server to update its ID when mService exists; a remote failure is only logged.
     */
    private void updateID() {
        try {
            if (mService != null) {
                mService.updateID();
            }
        } catch (RemoteException e) {
            Log.e(TAG, SUB_TAG + "Error occured in updateID: ", e);
        }
    }

    /**
     * Changes the friendly name for DLNA Server.
     *
     * @param friendlyName The new name
     */
    private void setFriendlyName(String friendlyName) {
        // An empty or null name, or a missing mService, makes this a no-op. Clients flagged as
        // pending are removed from the server and the store before the new name is sent.
        try {
            if (!TextUtils.isEmpty(friendlyName) && (mService != null)) {
                removeTempAllowClientInfos();
                mService.setFN(friendlyName);
            }
        } catch (RemoteException e) {
            Log.e(TAG, SUB_TAG + "Error occured in setFriendlyName: ", e);
        }
    }

    /**
     * Retrieves the status of the DLNA Server.
     * The status is retrieved from the DLNA Server Service.
     *
     * @return -1 when failed to retrieve the state of the DLNA Server,
     *         otherwise the status of the service (2 while running)
     */
    private int getStatus() {
        // The result stays -1 when not connected, when there is no util, and on a RemoteException
        // or IllegalStateException. Callers treat only 2 as running.
        int ret = -1;
        try {
            // Get status from service
            if (mIsDlnaDmsServiceConnected && null != mDmsServiceUtil) {
                ret = mDmsServiceUtil.getStatus();
            }
        } catch (RemoteException e) {
            Log.e(TAG, SUB_TAG + e.toString());
        } catch (IllegalStateException e) {
            Log.e(TAG, SUB_TAG + "getStatus : DmsServer is not active");
        }
        return ret;
    }

    /**
     * Retrieves the DLNA Server state as one of the SERVER_STATE_ constants.
     *
     * @return the state of the DLNA Server
     */
    private int getServerState() {
        // Examples: no SD card gives SDCARD_NOT_MOUNTED whatever the network is. With storage and
        // Wi-Fi present, the checkbox off and push not enabled, it gives STOPPED even if the
        // server still reports 2. With the checkbox on and status 2, it gives RUNNING.
        int state;
        // Sequence is important: First check if SD card is inserted, then if network is connected,
        // then if server is running or in toggled "off" mode
        if (!DmsUtil.isExternalMediaEnabled()) {
            state = SERVER_STATE_STOPPED_SDCARD_NOT_MOUNTED;
        } else if (NetworkUtil.isAccessPointConnected
                (mNetworkStubFactory.getConnectivityManagerEx(mContext)) &&
                NetworkUtil.isWifiConnected
                (mNetworkStubFactory.getWifiManagerEx(mContext))) {
            if (!DmsUtil.getCheckBox(mContext) && !DmsUtil.isStartDmsForPush()) {
                state = SERVER_STATE_STOPPED;
             } else {
                 if (getStatus() == 2) {
                     state = SERVER_STATE_RUNNING;
                 } else {
                     state = SERVER_STATE_STOPPED;
                 }
            }
        } else {
            state = SERVER_STATE_STOPPED_NETWORK_NOT_CONNECTED;
        }
        return state;
    }

    /**
     * Starts The DLNA Server. must bind DLNA service and request to start.
     */
    private void start() {
        // Three cases. When connected and not running, it broadcasts TURNING_ON, starts the server
        // service, then sends the start request, if start is allowed. When connected and running,
        // it only rebroadcasts the state. When not connected, it binds, and onServiceConnected can
        // call start again when the status is 1. Failures are logged and the current state is
        // broadcast.
        try {
            // Check if server is bound and not running
            if (mIsDlnaDmsServiceConnected &&
                    getStatus() != 2) {
                if (DmsUtil.canStartServer(mContext, mNetworkStubFactory
                        .getWifiManagerEx(mContext), mNetworkStubFactory
                        .getConnectivityManagerEx(mContext))) {
                    notifyServerStateChanged(SERVER_STATE_TURNING_ON);
                    // Start DMS service
                    DmsUtil.startServerService(getApplicationContext());
                    mDmsServiceUtil.start();
                } else {
                    notifyServerStateChanged();
                }
            } else if (mIsDlnaDmsServiceConnected) { // Server is already running
                notifyServerStateChanged();
            } else { // Service not bound
                bindToDmsService();
            }
        } catch (RemoteException e) {
            Log.e(TAG, SUB_TAG + e.toString());
            notifyServerStateChanged();
        } catch (IllegalStateException e) {
            Log.e(TAG, SUB_TAG + "Start : DmsServer is not active" + e);
            notifyServerStateChanged();
        }
    }

    /**
     * Acts only when connected, running and allowed to start. updateID runs first, and
     * mRestartMode is set before the stop request, so the STOPPED status that follows leads to
     * unbind and rebind instead of a plain start. Otherwise the current state is broadcast.
     */
    private void restart() {
        try {
            // Check if server is bound and running
            if (mIsDlnaDmsServiceConnected &&
                    getStatus() == 2 &&
                    DmsUtil.canStartServer(mContext, mNetworkStubFactory
                            .getWifiManagerEx(mContext), mNetworkStubFactory
                            .getConnectivityManagerEx(mContext))) {
                updateID();
                mRestartMode = true;
                
                notifyServerStateChanged(SERVER_STATE_TURNING_OFF);
                mDmsServiceUtil.stop();
            } else {
                notifyServerStateChanged();
            }
        } catch (RemoteException e) {
            Log.e(TAG, SUB_TAG + e.toString());
            notifyServerStateChanged();
        } catch (IllegalStateException e) {
            Log.e(TAG, SUB_TAG + "Restart : DmsServer is not active" + e);
            notifyServerStateChanged();
        }
    }

    /**
     * DLNA Server stop
     *
     * @return true when the running server was asked to stop
     */
    private boolean stop() {
        // Sends a stop request only when connected and running. Whether or not anything was
        // running or the call failed, pending clients and notification ids are cleared, the
        // pending list is announced and the running notification is removed.
        boolean requested = false;
        try {
            if (mIsDlnaDmsServiceConnected &&
                    getStatus() == 2) {
                // Stop service
                notifyServerStateChanged(SERVER_STATE_TURNING_OFF);
                mDmsServiceUtil.stop();
                requested = true;
            } else {
                notifyServerStateChanged();
            }
        } catch (RemoteException e) {
            Log.e(TAG, SUB_TAG + e.toString());
            notifyServerStateChanged();
        } catch (IllegalStateException e) {
            Log.e(TAG, SUB_TAG + "Stop : DmsServer is not active" + e);
            notifyServerStateChanged();
        }
        mShownClientInfoHolderMap.clear();
        mShownIds.clear();
        notifyPendingClientInfoHolderListChanged();

        // Check the null when possible
        if (null != mNotification) {
            mNotification.setServerRunning(false);
        }
        return requested;
    }

    /**
     * Returns an empty list unless mService, the connection and status 2 all hold. The count comes
     * from getClientCount(100), and each index is fetched with getClientInfo, which yields null
     * for an index whose check or remote call fails, so the list can hold nulls. An exception
     * midway keeps the entries already added.
     */
    private List<ClientInfoHolder> getDlnaClientList(int accessMode) {
        List<ClientInfoHolder> clientInfoList = new ArrayList<ClientInfoHolder>();
        try {
            // Get clients from dms service
            if ((mService != null) && mIsDlnaDmsServiceConnected &&
                    getStatus() == 2) {
                int accessControlledNum = mService.getClientCount(100);

                for (int i = 0; i < accessControlledNum; i++) {
                    final ClientInfoHolder clientInfoHolder =
                        getClientInfo(accessMode, i);
                    //Add client info
                    clientInfoList.add(clientInfoHolder);
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, SUB_TAG + e.toString());
        } catch (IllegalStateException e) {
            Log.e(TAG, SUB_TAG + "getDlnaClientList : DmsServer is not active");
        }

        return clientInfoList;
    }

    /**
     * Decodes the byte blob returned by the server into a ClientInfo and wraps it. It returns null
     * when the guard fails or the call throws.
     */
    private ClientInfoHolder getClientInfo(int accessMode, int no) {
        ClientInfoHolder clientInfo = null;
        try {
            // Get client info from dms service
            if ((mService != null) && mIsDlnaDmsServiceConnected &&
                    getStatus() == 2) {
                byte[] b = mService.getClientInfo(accessMode, no);
                clientInfo = new ClientInfoHolder(ClientInfo.blob2ClientInfo(b));
            }
        } catch (RemoteException e) {
            Log.e(TAG, SUB_TAG + e.toString());
        } catch (IllegalStateException e) {
            Log.e(TAG, SUB_TAG + "getClientInfo : DmsServer is not active");
        }
        return clientInfo;
    }

    /**
     * Returns the server's result, or -1 when the server is not connected, not running or the call
     * fails. updateClientInfoHolder treats 0 as success.
     */
    private int updateClientInfo(byte[] clientInfo) {
        int ret = -1;
        try {
            // Update client info to dms service
            if ((mService != null) && mIsDlnaDmsServiceConnected &&
                    getStatus() == 2) {
                ret = mService.updateClient(clientInfo);
            }
        } catch (RemoteException e) {
            Log.e(TAG, SUB_TAG + e.toString());
        } catch (IllegalStateException e) {
            Log.e(TAG, SUB_TAG + "updateClientInfo : DmsServer is not active");
        }
        return ret;
    }

    /**
     * Uses the same guard and -1 default as updateClientInfo.
     */
    private int removeClientInfo(byte[] clientInfoByteArray) {
        int ret = -1;
        try {
            // Remove client info from dms service
            if ((mService != null) && mIsDlnaDmsServiceConnected &&
                    getStatus() == 2) {
                ret = mService.removeClient(clientInfoByteArray);
            }
        } catch (RemoteException e) {
            Log.e(TAG, SUB_TAG + e.toString());
        }

        return ret;
    }

    /**
     * Cancel the notification id.
     *
     * @param macAddress Device mac address
     */
    private void cancelNotification(String macAddress) {
        // Acts only for a MAC that was given a notification id. It drops the pending entry and
        // redraws the notification with the smaller count, so 3 pending become 2. The id itself is
        // kept, so a later event for the same MAC reuses it.
        if (mShownIds.containsKey(macAddress)) {
            mShownClientInfoHolderMap.remove(macAddress);
            mNotification.updateNotification(mShownClientInfoHolderMap.size());
            notifyPendingClientInfoHolderListChanged();
        }
    }

    /**
     * Binds to DlnaDmsService and starts it.
     */
    private void bindToDmsService() {
        // Skipped, with a state broadcast, when already connected or when start is not allowed.
        // The flag is set before binding, so a second call during the bind skips this block.
        // Assets are copied, then the bind passes the files directory, the localized folder names,
        // the stored friendly name, the plugin class name and the package path.
        if ((false == mIsDlnaDmsServiceConnected) && DmsUtil.canStartServer(mContext, mNetworkStubFactory
                .getWifiManagerEx(mContext), mNetworkStubFactory
                .getConnectivityManagerEx(mContext))) {
            mIsDlnaDmsServiceConnected = true;

            // Get files dir
            String dir = getFilesDir().getAbsolutePath();
            // Copy Files if not exist
            try {
                AssetManager as = getResources().getAssets();
                String[] files = as.list(ASSETS_CONNECTION_SERVICE_FOLDER);
                for (int i = 0; i < files.length; i++) {
                    File copiedFile = new File(dir + "/" + files[i]);
                    InputStream is = as.open(ASSETS_CONNECTION_SERVICE_FOLDER +
                            "/" + files[i]);
                    // available() serves as the asset's size. A size of 0 or -1 disables the size
                    // comparison, so such a file is copied only when it is missing.
                    int originalSize = -1;
                    if (is != null) {
                        try {
                            originalSize = is.available();
                        } finally {
                            is.close();
                        }
                    }
                    /*
                     * If file is not existing or wrong size, copy new file
                     */
                    if ((copiedFile != null && !copiedFile.exists()) ||
                            (copiedFile != null && copiedFile.exists() &&
                                    originalSize > 0 &&
                                    copiedFile.length() != originalSize)) {
                        // Example: an asset of 4096 bytes and an existing copy of 1000 bytes lead
                        // to a fresh copy, while an existing copy of 4096 bytes is kept. Any
                        // failure while listing or copying ends in a RuntimeException.
                        copyFile(as, ASSETS_CONNECTION_SERVICE_FOLDER + "/" +
                                files[i], files[i]);
                    }

                }
            } catch (Exception e) {
                // The configuration files could not be copied.
                throw new RuntimeException(
                        "could not copy configuration files");
            }

            // The bundle and friendly name are read at each bind, so the rebind after a restart
            // picks up the current locale's strings and the saved name.
            Bundle bundle = setCdsString();
            String friendlyName = DmsUtil.getFriendlyName(mContext);
            // Bind to service(plugin class name is passed)
            mDmsServiceUtil.bindToService(getApplicationContext(),
                    this,
                    dir, bundle, friendlyName,
                    DeviceAccessHueyDmsPlugin.class.getName(),
                    getPackageCodePath());
        } else {
            notifyServerStateChanged();
        }
    }

    /**
     * Maps each DlnaDmsService folder key to a localized label. Several keys share one resource;
     * for example, every "all" entry uses mdms_strings_cds_all_txt.
     */
    private Bundle setCdsString() {
        Bundle bundle = new Bundle();

        // Video strings
        bundle.putString(DlnaDmsService.VIDEO_ROOT, getString(R.string.mdms_strings_cds_video_root_txt));
        bundle.putString(DlnaDmsService.VIDEO_GENRES, getString(R.string.mdms_strings_cds_genres_txt));
        bundle.putString(DlnaDmsService.VIDEO_CALENDARS, getString(R.string.mdms_strings_cds_dates_txt));
        bundle.putString(DlnaDmsService.ALL_VIDEOS, getString(R.string.mdms_strings_cds_all_txt));

        // Music strings
        bundle.putString(DlnaDmsService.MUSIC_ROOT, getString(R.string.mdms_strings_cds_music_root_txt));
        bundle.putString(DlnaDmsService.MUSIC_ARTISTS, getString(R.string.mdms_strings_cds_music_artists_txt));
        bundle.putString(DlnaDmsService.MUSIC_ARTIST_ALL, getString(R.string.mdms_strings_cds_all_txt));
        bundle.putString(DlnaDmsService.MUSIC_GENRE_ALL_ARTIST, getString(R.string.mdms_strings_cds_music_all_artists_txt));
        bundle.putString(DlnaDmsService.MUSIC_GENRE_ALL, getString(R.string.mdms_strings_cds_music_all_tracks_txt));
        bundle.putString(DlnaDmsService.MUSIC_GENRE_ARTIST_ALL, getString(R.string.mdms_strings_cds_all_txt));
        bundle.putString(DlnaDmsService.MUSIC_ALBUMS, getString(R.string.mdms_strings_cds_music_albums_txt));
        bundle.putString(DlnaDmsService.MUSIC_GENRES, getString(R.string.mdms_strings_cds_genres_txt));
        bundle.putString(DlnaDmsService.MUSIC_UNCATEGORIZED_GENRE, getString(R.string.mdms_strings_cds_no_music_genre_txt));
        bundle.putString(DlnaDmsService.ALL_MUSIC_TRACKS, getString(R.string.mdms_strings_cds_music_all_tracks_txt));

        // Photo Strings
        bundle.putString(DlnaDmsService.PHOTO_ROOT, getString(R.string.mdms_strings_cds_photo_root_txt));
        bundle.putString(DlnaDmsService.PHOTO_CALENDARS, getString(R.string.mdms_strings_cds_dates_txt));
        bundle.putString(DlnaDmsService.ALL_PHOTOS, getString(R.string.mdms_strings_cds_all_txt));

        return bundle;
    }

    /**
     * Copy file to file dir.
     *
     * @param as AssetMaanager
     * @param from Source file name
     * @param to Destination file name
     */
    private void copyFile(AssetManager as, String from, String to) throws IOException {

        // Copies an asset into the app files directory under the given name, replacing any
        // existing file. The file is opened world-readable, and both streams are closed even when
        // a read or write throws.
        InputStream is = as.open(from);
        try {
            FileOutputStream os = openFileOutput(to, Context.MODE_WORLD_READABLE);
            try {
                byte[] buf = new byte[DEFAULT_BUFFER_SIZE];

                // Reads until read returns -1, writing only the n bytes of each chunk.
                for (;;) {
                    int n = is.read(buf);
                    if (n == -1)
                        break;
                    os.write(buf, 0, n);
                }
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }

    /**
     * Unbinds and stops the server service, then clears the connected flag and mService. The flag
     * must be false before bindToDmsService, which skips binding while it is true. mRestartMode is
     * cleared first, so the next STOPPED status is handled normally.
     */
    private void unbindFromDmsService() {
        if (mIsDlnaDmsServiceConnected) {
            mDmsServiceUtil.unbindAndStopFromService(getApplicationContext());
            mIsDlnaDmsServiceConnected = false;
            mService = null;
            if (mRestartMode) {
                mRestartMode = false;
                bindToDmsService();
            }
        }
    }

    /**
     * Looks the key up in the map parsed from the AV client info. An absent key or a null value
     * becomes an empty string.
     */
    private String getAvClietntInfoValue(String avClientInfo, String key) {
        Map<String, String> avClientInfoMap = DmsUtil.parseAvClietntInfo(avClientInfo);
        String value = null;
        if (avClientInfoMap.containsKey(key)) {
            value = avClientInfoMap.get(key);
        }
        if (null == value) {
            value = "";
        }

        return value;
    }

    /**
     * Sends a broadcast intent for current DMS state.
     */
    private void notifyServerStateChanged() {
        notifyServerStateChanged(getServerState());
    }

    /**
     * Sends a broadcast intent for new DMS state.
     *
     * @param state the new state of DMS
     */
    private void notifyServerStateChanged(int state) {
        // The STATE extra holds one of the SERVER_STATE_ constants. TURNING_ON and TURNING_OFF are
        // only sent as explicit values, because getServerState never returns them.
        Intent intent = new Intent("com.sonyericsson.dlna.server.intent.action.STATE_CHANGED");
        intent.putExtra("STATE", state);
        sendBroadcast(intent);
    }

    /**
     * Returns the stored clients sorted by ClientInfoHolder's natural order.
     */
    private List<ClientInfoHolder> getClientInfoHolderList() {
        // Get all stored clients
        List<ClientInfoHolder> registeredDeviceList = DmsUtil
                .getStoredClientInfo(getApplicationContext());
        Collections.sort(registeredDeviceList);
        return registeredDeviceList;
    }

    /**
     * Copies the pending entries into a new list before sorting, so the map's values view is never
     * handed out.
     */
    private List<ClientInfoHolder> getPendingClientInfoHolderList() {
        List<ClientInfoHolder> pendingDeviceList = null;
        if (null != mShownClientInfoHolderMap) {
            pendingDeviceList = new ArrayList<ClientInfoHolder>();
            Collection<ClientInfoHolder> collection =
                mShownClientInfoHolderMap.values();
            pendingDeviceList.addAll(collection);
            Collections.sort(pendingDeviceList);
        }

        return pendingDeviceList;
    }

    /**
     * Resets the mode flag to 1 and pushes that to the server before removing the client there.
     * Both server calls return -1 and do nothing when it is not running. The stored list is then
     * saved without this MAC, and bound clients are told the list changed.
     */
    private void removeClientInfoHolder(ClientInfoHolder clientInfoHolder) {
        if (null != clientInfoHolder) {
            // Reset the mode flag
            clientInfoHolder.setModeFlag(1);
            // Save data
            updateClientInfo(clientInfoHolder.toByteArray());
            // Remove from dms server
            removeClientInfo(clientInfoHolder.toByteArray());
            // Remove from stored clients
            final List<ClientInfoHolder> list =
                DmsUtil.getStoredClientInfo(getApplicationContext());
            for (int i = 0; i < list.size(); i++) {
                ClientInfoHolder clientInfo = list.get(i);
                if (clientInfo != null &&
                        clientInfoHolder.getMacAddress().equals(clientInfo.getMacAddress())) {
                    list.remove(i);
                }
            }
            DmsUtil.saveClientInfoList(getApplicationContext(), list);
            // Notify changed
            notifyClientInfoHolderListChanged();
        }
    }

    /**
     * Removes each stored client flagged as pending through removeClientInfoHolder, which rewrites
     * the store each time. The loop walks the list loaded here.
     */
    private void removeTempAllowClientInfos() {
        // Get all clients
        List<ClientInfoHolder> list = DmsUtil.
                getStoredClientInfo(getApplicationContext());
        for (int i = 0; i < list.size(); i++) {
            ClientInfoHolder client = list.get(i);
            if (client.isPending()) {
                removeClientInfoHolder(client);
            }
        }
    }

    /**
     * Force save clientInfoHolder
     *
     * @param clientInfoHolder The holder that will be saved
     * @param forceSave Is forced to save without return value
     * @return True if the client was updated
     */
    public boolean updateClientInfoHolder(ClientInfoHolder clientInfoHolder, boolean forceSave) {
        if (null == clientInfoHolder) {
            return false;
        }
        // Save data
        int ret = updateClientInfo(clientInfoHolder.toByteArray());
        // forceSave lets the holder be stored even when the server update failed or was skipped.
        boolean succeeded = forceSave || ret == 0;

        // Check if updated successfully
        if (succeeded) {
            boolean saved = false;
            final List<ClientInfoHolder> list =
                DmsUtil.getStoredClientInfo(getApplicationContext());
            // Example with the server stopped: updateClientInfo returns -1. With forceSave false,
            // nothing is stored and false is returned. With forceSave true, the holder is still
            // stored and true is returned. An entry with the same MAC is replaced in place.
            for (int i = 0; i < list.size(); i++) {
                ClientInfoHolder clientInfo = list.get(i);
                if (clientInfo != null &&
                        clientInfo.getMacAddress().equals(clientInfoHolder.getMacAddress())) {
                    //replace the old stored client with the updated
                    DmsUtil.setStoredClientInfo(getApplicationContext(),
                            clientInfoHolder, i);
                    saved = true;
                    break;
                }
            }

            // Otherwise the holder is written at index count and the counter is raised: 3 stored
            // clients become 4, with the new one at index 3.
            if (!saved) {
                //save client to end of list
                int count = list.size();
                DmsUtil.setStoredClientInfo(getApplicationContext(),
                        clientInfoHolder, count);
                DmsUtil.setStoredClientCount(getApplicationContext(),
                        count + 1);
            }
            // Notify changed
            notifyClientInfoHolderListChanged();
        }

       return succeeded;
    }

    /**
     * Check if clientInfoHolder can be updated
     *
     * @param clientInfoHolder The holder that will be checked
     * @return True if the client can be updated
     */
    private boolean canUpdateClientInfoHolder(ClientInfoHolder clientInfoHolder) {
        // A null holder gives false. Otherwise it is true for a MAC already stored or when fewer
        // than 16 clients are stored. Example: with 16 stored, a new MAC gives false, and one of
        // those 16 MACs gives true.
        boolean canUpdate = false;
        if (null != clientInfoHolder) {
            // Check if device already stored
            boolean stored = false;
            List<ClientInfoHolder> list = DmsUtil
                    .getStoredClientInfo(getApplicationContext());
            for (int i = 0; i < list.size(); i++) {
                ClientInfoHolder clientInfo = list.get(i);
                if (clientInfo != null &&
                        clientInfo.getMacAddress()
                            .equals(clientInfoHolder.getMacAddress())) {
                    stored = true;
                    break;
                }
            }
            // The limit uses the stored counter, not the size of the list loaded above.
            int clientCount = DmsUtil.getStoredClientCount(getApplicationContext());
            canUpdate = stored ||
                    16 > clientCount;
         }
        return canUpdate;
    }

    /**
     * Carries no extras, so the new stored list has to be fetched through getClientInfoHolderList.
     */
    private void notifyClientInfoHolderListChanged() {
        Intent intent = new Intent(
                "com.sonyericsson.dlna.server.intent.action.CLIENT_INFO_LIST_CHANGED");
        sendBroadcast(intent);
    }

    /**
     * Carries no extras, so the new pending list has to be fetched through
     * getPendingClientInfoHolderList.
     */
    private void notifyPendingClientInfoHolderListChanged() {
        Intent intent = new Intent(
                "com.sonyericsson.dlna.server.intent.action.PENDING_CLIENT_INFO_LIST_CHANGED");
        sendBroadcast(intent);
    }

}
