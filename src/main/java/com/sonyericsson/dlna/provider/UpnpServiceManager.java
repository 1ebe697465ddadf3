/*
 * Keeps one process-wide binding to the UPnP control-point service and holds it only while a Wi-Fi
 * access point or a Wi-Fi Direct link is up. Wi-Fi broadcasts and Wi-Fi P2P status callbacks
 * update two connection flags and call addNetwork or removeNetwork. Those methods bind the
 * service, hand it the current interface list, or unbind it. While the service is bound, a content
 * observer on its device table re-counts media servers and renderers and notifies the DMS and DMR
 * device URIs when a count changes. getInstance builds the singleton, registers the listeners and
 * waits up to ten seconds for the service to connect.
 */
package com.sonyericsson.dlna.provider;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.draratro.huey.dlna.IUpnpServiceCp;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.PrefUtil;
import com.sonyericsson.dlna.common.NetworkUtil;
import com.sonyericsson.dlna.common.UpnpServiceCpUtil2;
import com.sonyericsson.dlna.common.WifiP2pState;
import com.sonyericsson.dlna.common.stub.ConnectivityManagerEx;
import com.sonyericsson.dlna.common.stub.ContextWrapperStubFactory;
import com.sonyericsson.dlna.common.stub.NetworkInterfaceEx;
import com.sonyericsson.dlna.common.stub.NetworkStubFactory;
import com.sonyericsson.dlna.common.stub.WifiManagerEx;
import com.sonyericsson.dlna.playanywhere.DmrDevices;
import com.velnenor.mediacontent.ContentPlugin;

/**
 * UpnpServiceManager class implements processes about UpnpServiceCp.aidl
 */
public class UpnpServiceManager implements WifiP2pState.WifiP2pStatusListener {

    private static final boolean DEBUG = true;

    private static final String TAG = "SemcDlna: UpnpServiceManager: ";

    private static final boolean FUNCTION = true;

    /**
     * Set in onServiceConnected and cleared on disconnect or unbind; bindToUpnpServiceCp skips a
     * new bind while it is true.
     */
    private boolean mIsUpnpServiceCpConnected = false;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so every caller checks
     * it before making a remote call.
     */
    private IUpnpServiceCp mUpnpServiceCp;

    private WifiBroadcastReceiver mWifiBroadcastReceiver = null;

    /**
     * Zero-length array used only as a monitor: init waits on it and onServiceConnected notifies
     * it.
     */
    private byte[] mLock = new byte[0];

    private static UpnpServiceManager sInstance = null;

    private ContextWrapper mContextWrapper;

    private boolean mInitialized = false;

    /**
     * Together with mIsWifiDirectConnnected, decides whether addNetwork binds or only
     * reconfigures, and whether removeNetwork reconfigures or unbinds.
     */
    private boolean mIsAccessPointConnected = false;

    /**
     * Read in onServiceConnected together with the two newly-connected flags to choose a full
     * clear-and-refresh over a plain refresh.
     */
    private boolean mWifiChanged = false;

    /**
     * Set on every Wi-Fi broadcast that reports a connected access point and cleared on every
     * broadcast that does not.
     */
    private boolean mAccessPointNewlyConnected = false;

    private UpnpServiceCpContentObserver mUpnpServiceCpContentObserver = null;

    /**
     * Starts at -1 so the first count always differs, even zero. Example: the first query returns
     * 0 rows, 0 != -1, so a notification is sent and the stored count becomes 0.
     */
    private int mPreDmsCount = -1;

    private int mCurDmsCount = 0;

    private int mPreDmrCount = -1;

    private int mCurDmrCount = 0;

    private NetworkStubFactory mNetworkStubFactory;

    private boolean mIsWifiDirectConnnected = false;

    private boolean mWifiDirectNewlyConnected = false;

    /**
     * True only while bindToUpnpServiceCp runs; addNetwork will not start a second bind during
     * that time.
     */
    private boolean mBindingService = false;

    /**
     * True from the bind call until the next unbind, whether or not the service has connected.
     */
    private boolean mBindRequested = false;

    /**
     * Passed as the first argument of every refresh call made on the service.
     */
    private static final int REFRESH_TIME_SEC = 2;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (DEBUG) {
                Log.d(TAG, "onServiceConnected/in");
            }
            mIsUpnpServiceCpConnected = true;
            mUpnpServiceCp = IUpnpServiceCp.Stub.asInterface(service);

            try {
                if (DEBUG) {
                    Log.d(TAG, "mWifiChanged : " + mWifiChanged
                            + " mAccessPointNewlyConnected : " + mAccessPointNewlyConnected
                            + " mWifiDirectNewlyConnected : " + mWifiDirectNewlyConnected);
                }

                // When any of these flags is set, the stored SSIDs and the service's interface are
                // brought up to date and its server list is cleared before refreshing. Otherwise
                // the list is only refreshed.
                if (mWifiChanged || mAccessPointNewlyConnected || mWifiDirectNewlyConnected) {
                    ConnectivityManagerEx cm = NetworkUtil.getConnectivityManagerEx(
                            mNetworkStubFactory, mContextWrapper);
                    NetworkInterfaceEx ne = NetworkUtil.getNetworkInterface(mNetworkStubFactory);
                    WifiManagerEx wifiMgr = NetworkUtil.getWifiManagerEx(mNetworkStubFactory,
                            mContextWrapper);

                    PrefUtil.saveSsid(mContextWrapper, NetworkUtil.getAllSsids(wifiMgr));
                    String networkInterface = NetworkUtil.getConnectedInterfaces(cm, ne);
                    mUpnpServiceCp.clearAndRefreshDmsList(REFRESH_TIME_SEC, null);
                    // An empty or null interface string is never sent, so the service keeps its
                    // previous interface.
                    if (networkInterface != null && networkInterface.length() > 0) {
                        mUpnpServiceCp.setNwInterface(networkInterface);
                    }
                } else {
                    if (FUNCTION) {
                        mUpnpServiceCp.refreshDmsList(REFRESH_TIME_SEC, null);
                    }
                }

                // Wakes init, which may be waiting on mLock for this connection.
                synchronized (mLock) {
                    mLock.notify();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mIsUpnpServiceCpConnected = false;
            mUpnpServiceCp = null;
        }
    };

    /**
     * Both factories are looked up by class name, and everything below reaches the system through
     * mContextWrapper and mNetworkStubFactory.
     */
    private UpnpServiceManager(Context context) {
        ContextWrapperStubFactory factory = ContextWrapperStubFactory
                .getFactory(ContextWrapperStubFactory.DEFAULT_CLASS_NAME);
        mContextWrapper = factory.getContextWrapper(context);
        mNetworkStubFactory = NetworkStubFactory.getFactory("com.sonyericsson.dlna.common.stub"
                + ".NetworkStubFactoryImpl");
    }

    /**
     * Callers run this before clearing their own flag, so both flags still show the state before
     * the drop. If both links were up, one remains, so the service stays bound and gets the
     * remaining interfaces. If only one was up, the last link is gone and the service is unbound.
     * If neither was up, nothing happens.
     */
    private void removeNetwork() {
        if (DEBUG) {
            Log.d(TAG, "Channel Reduced in.");
        }

        if (mIsAccessPointConnected && mIsWifiDirectConnnected) {
            try {
                if (mUpnpServiceCp != null) {
                    ConnectivityManagerEx cm = NetworkUtil.getConnectivityManagerEx(
                            mNetworkStubFactory, mContextWrapper);
                    NetworkInterfaceEx ne = NetworkUtil.getNetworkInterface(mNetworkStubFactory);
                    WifiManagerEx wifiMgr = NetworkUtil.getWifiManagerEx(mNetworkStubFactory,
                            mContextWrapper);
                    String networkInterface = NetworkUtil.getConnectedInterfaces(cm, ne);
                    if (networkInterface != null && networkInterface.length() > 0) {
                        mUpnpServiceCp.setNwInterface(networkInterface);
                    }
                    PrefUtil.saveSsid(mContextWrapper, NetworkUtil.getAllSsids(wifiMgr));
                }
            } catch (RemoteException e) {
                Log.e(TAG, "error in setNwInterface.");
            }
        } else if (mIsAccessPointConnected || mIsWifiDirectConnnected) {
            unbindAndStopUpnpServiceCp();
        }
    }

    /**
     * Callers run this before setting their own flag and store the result in that flag. If no link
     * was up, the service is bound and both notifications are forced. If a link was already up,
     * the bound service only gets the updated interface list. The result is false only when a bind
     * found no interface; it stays true if a bind is already in progress.
     */
    private boolean addNetwork() {

        if (DEBUG) {
            Log.d(TAG, "Channel Added in.");
        }

        boolean isBound = true;
        if (!mIsAccessPointConnected && !mIsWifiDirectConnnected) {

            if (!mBindingService) {
                // bindToUpnpServiceCp may set both connection flags itself, from the current
                // connectivity.
                isBound = bindToUpnpServiceCp();
                if (isBound) {
                    notifyDMSStateChange(true);
                    notifyDmrStateChange(true);
                }
            }
        } else if (mUpnpServiceCp != null) {
            ConnectivityManagerEx cm = NetworkUtil.getConnectivityManagerEx(mNetworkStubFactory,
                    mContextWrapper);
            NetworkInterfaceEx ne = NetworkUtil.getNetworkInterface(mNetworkStubFactory);
            WifiManagerEx wifiMgr = NetworkUtil.getWifiManagerEx(mNetworkStubFactory,
                    mContextWrapper);
            try {
                String networkInterface = NetworkUtil.getConnectedInterfaces(cm, ne);
                if (networkInterface != null && networkInterface.length() > 0) {
                    mUpnpServiceCp.setNwInterface(networkInterface);
                }
                PrefUtil.saveSsid(mContextWrapper, NetworkUtil.getAllSsids(wifiMgr));
            } catch (RemoteException e) {
                Log.e(TAG, "error in setNwInterface.");
            }
        }
        return isBound;
    }

    /**
     * Synchronized, so only one instance is ever built; the context matters only on the first
     * call, and that call blocks inside init.
     */
    public static synchronized UpnpServiceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UpnpServiceManager(context);
            sInstance.init();
        }
        return sInstance;
    }

    public boolean isConditionReady() {
        if (DEBUG) {
            Log.d(TAG, "isConditionReady " + mIsAccessPointConnected + mIsWifiDirectConnnected);
        }
        // True when at least one of the two links is up.
        return mIsAccessPointConnected || mIsWifiDirectConnnected;
    }

    private void init() {
        if (!mInitialized) {
            if (DEBUG) {
                Log.d(TAG, "Initialize the UpnpServiceManager.");
            }
            // Check SSID
            String currSsid = NetworkUtil.getAllSsids(mNetworkStubFactory
                    .getWifiManagerEx(mContextWrapper));
            String prevSsid = PrefUtil.getSsid(mContextWrapper);
            // Only a non-null SSID string that equals the stored one counts as unchanged.
            if (currSsid != null && prevSsid != null && currSsid.equals(prevSsid)) {
                mWifiChanged = false;
            }

            // Register Broadcast Receiver
            registerBroadcastReceiver();

            // Waiting for ServiceConnected
            try {
                synchronized (mLock) {
                    // Waits at most ten seconds. On timeout or interrupt, init still marks itself
                    // initialized and returns, even if the service has not connected.
                    mLock.wait(10000L);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mInitialized = true;
        }
    }

    /**
     * Does nothing when the service is not bound; a RemoteException is only logged.
     */
    public void refreshDmsList() {
        try {
            if (FUNCTION) {
                if (mUpnpServiceCp != null) {
                    mUpnpServiceCp.refreshDmsList(REFRESH_TIME_SEC, null);
                }
            }
        } catch (RemoteException e) {
            if (DEBUG) {
                Log.d(TAG, "mUpnpServiceCp.refreshDmsList RemoteException: " + e.getMessage());
            }
        }
    }

    /**
     * Does nothing when the service is not bound; a RemoteException is only logged.
     */
    public void refreshDmrList() {
        try {
            if (FUNCTION) {
                if (mUpnpServiceCp != null) {
                    mUpnpServiceCp.refreshDmrList(REFRESH_TIME_SEC, null);
                }
            }
        } catch (RemoteException e) {
            if (DEBUG) {
                Log.d(TAG, "mUpnpServiceCp.refreshDmsList RemoteException: " + e.getMessage());
            }
        }
    }

    /**
     * Rebuilds both connection flags from current connectivity, but can only set them, never clear
     * them. It binds only when a link is up and the service is not yet connected. It returns true,
     * and registers the observer, whenever a non-empty interface string exists, even if neither
     * flag ended up set.
     */
    private boolean bindToUpnpServiceCp() {
        mBindingService = true;
        boolean isBound = false;
        ConnectivityManagerEx cm = NetworkUtil.getConnectivityManagerEx(mNetworkStubFactory,
                mContextWrapper);
        NetworkInterfaceEx ne = NetworkUtil.getNetworkInterface(mNetworkStubFactory);
        String networkInterface = NetworkUtil.getConnectedInterfaces(cm, ne);

        if (networkInterface != null && networkInterface.length() > 0) {
            if (NetworkUtil.isAccessPointConnected(cm)) {
                mIsAccessPointConnected = true;
            }
            if (NetworkUtil.isWifiDirectConnected()) {
                mIsWifiDirectConnnected = true;
            }
            if (mIsAccessPointConnected || mIsWifiDirectConnnected) {
                Bundle bundle = new Bundle();
                bundle.putString(UpnpServiceCp.NETWORK_INTERFACE, networkInterface);
                // Makes the connected check and the bind call one step on this object's monitor.
                synchronized (this) {
                    if (!mIsUpnpServiceCpConnected) {
                        UpnpServiceCpUtil2.bindToService(mContextWrapper, mServiceConnection,
                                bundle);
                        mBindRequested = true;
                    }
                }
            }

            isBound = true;
            registerUpnpServiceCpContentObserver();
        }
        // Cleared on every path, so a bind that found no interface does not block later attempts.
        mBindingService = false;
        return isBound;
    }

    private void unbindAndStopUpnpServiceCp() {
        if (DEBUG) {
            Log.d(TAG, "unbindAndStopUpnpServiceCp" + mIsUpnpServiceCpConnected);
        }
        // Does nothing unless the service is connected or a bind was requested. Once unbound,
        // both lists are force-notified and the observer is removed.
        if (mIsUpnpServiceCpConnected || mBindRequested) {
            UpnpServiceCpUtil2.unbindAndStopService(mContextWrapper, false);
            mIsUpnpServiceCpConnected = false;
            mBindRequested = false;
            notifyDMSStateChange(true);
            notifyDmrStateChange(true);
            unregisterUpnpServiceCpContentObserver();
        }
    }

    private void registerBroadcastReceiver() {
        mWifiBroadcastReceiver = new WifiBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContextWrapper.registerReceiver(mWifiBroadcastReceiver, intentFilter);
        // The P2P listener is added only if Wi-Fi Direct is enabled at registration time;
        // otherwise onStatusChange never runs.
        if (NetworkUtil.isWifiDirectEnabled()) {
            WifiP2pState.addStatusListener(this);
        }
    }

    private void registerUpnpServiceCpContentObserver() {
        // The null check keeps repeated binds from registering a second observer.
        if (mUpnpServiceCpContentObserver == null) {
            mUpnpServiceCpContentObserver = new UpnpServiceCpContentObserver(null);
            // True lets changes to any URI under CONTENT_URI reach this observer.
            mContextWrapper.getContentResolver().registerContentObserver(
                    UpnpServiceCp.CONTENT_URI, true, mUpnpServiceCpContentObserver);

            if (DEBUG) {
                Log.d(TAG, "register ContentObserver");
            }
        }
    }

    private void unregisterUpnpServiceCpContentObserver() {
        if (mUpnpServiceCpContentObserver != null) {
            mContextWrapper.getContentResolver().unregisterContentObserver(
                    mUpnpServiceCpContentObserver);
            // Reset to null so that a later bind can register a fresh observer.
            mUpnpServiceCpContentObserver = null;
            if (DEBUG) {
                Log.d(TAG, "unregister ContentObserver");
            }
        }
    }

    private class UpnpServiceCpContentObserver extends ContentObserver {
        public UpnpServiceCpContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {

            /**
             * URI listener of UpnpService. This URI listener will be called by
             * UpnpServiceCp in order to update the list of DMS.
             */

            if (DEBUG) {
                Log.d(TAG, "UpnpServiceCpContentObserver.onChange/in");
            }

            // Not forced: each list is notified only if its row count differs from the last count.
            notifyDMSStateChange(false);
            notifyDmrStateChange(false);
            if (DEBUG) {
                Log.d(TAG, "UpnpServiceCpContentObserver.onChange/out");
            }
        }
    }

    private class WifiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (DEBUG) {
                Log.d(TAG, "onReceive/in, mIsAccessPointConnected : " + mIsAccessPointConnected);
            }

            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)
                    || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {

                ConnectivityManagerEx cm = NetworkUtil.getConnectivityManagerEx(mNetworkStubFactory,
                        mContextWrapper);
                NetworkInterfaceEx ne = NetworkUtil.getNetworkInterface(mNetworkStubFactory);

                String networkInterface = NetworkUtil.getConnectedInterfaces(cm, ne);

                // Treated as disconnected when there is no interface or no connected access point,
                // for example when Wi-Fi is off.
                if (networkInterface == null
                        || networkInterface.length() == 0
                        || !NetworkUtil.isAccessPointConnected(mNetworkStubFactory
                                .getConnectivityManagerEx(mContextWrapper))) {
                    /*
                     * in case of that WiFi is off network interface is null
                     */

                    mAccessPointNewlyConnected = false;
                    if (DEBUG) {
                        Log.d(TAG, "wifi DISCONNECT");
                    }

                    // Must run before the flag is cleared, because removeNetwork decides between
                    // unbinding and reconfiguring from the old flag values.
                    if (mIsAccessPointConnected) {
                        removeNetwork();
                    }
                    mIsAccessPointConnected = false;
                } else {
                    mAccessPointNewlyConnected = true;
                    if (DEBUG) {
                        Log.d(TAG, "wifi CONNECT");
                    }

                    // Reacts only to the transition from disconnected; repeated connected
                    // broadcasts only set mAccessPointNewlyConnected.
                    if (!mIsAccessPointConnected) {
                        mIsAccessPointConnected = addNetwork();
                    }
                }
            }
        }
    }

    public void notifyDMSStateChange(Boolean forceFlg) {
        // isDatasetChanged is evaluated before forceFlg, so the stored count is updated even on a
        // forced notification.
        if (isDatasetChanged() || forceFlg) {
            mContextWrapper.getContentResolver().notifyChange(
                    ContentPlugin.Devices.getUri("com.velnenor.dlna.provider.cds"), null,
                    true);
            if (DEBUG) {
                Log.d(TAG, "DeviceStateChange has been notified");
            }
        } else {
            if (DEBUG) {
                Log.d(TAG, "DeviceStateChange no need notified");
            }
        }
    }

    public void notifyDmrStateChange(Boolean forceFlg) {
        // isDmrDatasetChanged runs first, so the stored renderer count is refreshed even when
        // forceFlg is true.
        if (isDmrDatasetChanged() || forceFlg) {
            mContextWrapper.getContentResolver().notifyChange(DmrDevices.Factory.getUri(), null,
                    true);
            if (DEBUG) {
                Log.d(TAG, "DmrStateChange has been notified");
            }
        } else {
            if (DEBUG) {
                Log.d(TAG, "DmrStateChange no need notified");
            }
        }
    }

    /**
     * Compares row counts only. Example: the previous count is 3 and the query returns 4, so the
     * result is true and 4 is stored. Swapping one server for another keeps the count the same, so
     * no notification is sent. A null cursor returns false and leaves both counts as they were.
     */
    public boolean isDatasetChanged() {
        boolean isNeedNotify = false;
        Cursor cursor = queryDmsList();
        if (cursor != null) {
            mCurDmsCount = cursor.getCount();
            cursor.close();
            if (mCurDmsCount != mPreDmsCount) {
                isNeedNotify = true;
            }
            if (DEBUG) {
                Log.d(TAG, "mCurDmsCount: " + mCurDmsCount + " mPreDmsCount: " + mPreDmsCount
                        + " mIsNeedNotify: " + isNeedNotify);
            }
            mPreDmsCount = mCurDmsCount;
        }
        return isNeedNotify;
    }

    /**
     * Same count comparison as isDatasetChanged, applied to the renderer rows and counters.
     */
    public boolean isDmrDatasetChanged() {
        boolean isNeedNotify = false;
        Cursor cursor = queryDmrList();
        if (cursor != null) {
            mCurDmrCount = cursor.getCount();
            cursor.close();
            if (mCurDmrCount != mPreDmrCount) {
                isNeedNotify = true;
            }
            if (DEBUG) {
                Log.d(TAG, "mCurDmrCount: " + mCurDmrCount + " mPreDmrCount: " + mPreDmrCount
                        + " mIsNeedNotify: " + isNeedNotify);
            }
            mPreDmrCount = mCurDmrCount;
        }
        return isNeedNotify;
    }

    /**
     * Selects rows whose device type contains MEDIA_SERVER between colons. It then passes an
     * integer code to the cursor under RESPOND_IOCTL_CONTROL_POINT. The caller owns the returned
     * cursor and must close it.
     */
    private Cursor queryDmsList() {
        StringBuffer selectionBuf = new StringBuffer();
        selectionBuf.append(UpnpServiceCp.DEVICE_TYPE + " like '%:" + UpnpServiceCp.MEDIA_SERVER
                + ":%'");
        Cursor serverCursor = mContextWrapper.getContentResolver().query(
                UpnpServiceCp.CONTENT_URI, UpnpServiceCp.PROJECTION, selectionBuf.toString(), null,
                null);
        if (serverCursor != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT, 16385);
            serverCursor.respond(bundle);
        }
        return serverCursor;
    }

    /**
     * Same query as queryDmsList, but matches MEDIA_RENDERER and passes a different integer code
     * through respond.
     */
    private Cursor queryDmrList() {
        StringBuffer selectionBuf = new StringBuffer();
        selectionBuf.append(UpnpServiceCp.DEVICE_TYPE + " like '%:" + UpnpServiceCp.MEDIA_RENDERER
                + ":%'");
        Cursor serverCursor = mContextWrapper.getContentResolver().query(
                UpnpServiceCp.CONTENT_URI, UpnpServiceCp.PROJECTION, selectionBuf.toString(), null,
                null);
        if (serverCursor != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT, 16386);
            serverCursor.respond(bundle);
        }
        return serverCursor;
    }

    /**
     * The Wi-Fi Direct counterpart of WifiBroadcastReceiver, following the same order of calls
     * around addNetwork and removeNetwork.
     */
    @Override
    public void onStatusChange(WifiP2pState.WifiP2pStatus status) {

        switch (status) {
            case CONNECTED:
                if (DEBUG) {
                    Log.d(TAG, "wifiDirect CONNECT");
                }
                mWifiDirectNewlyConnected = true;
                // Binds or reconfigures only on the transition into connected; the result of
                // addNetwork becomes the flag.
                if (!mIsWifiDirectConnnected) {
                    mIsWifiDirectConnnected = addNetwork();
                }
                break;
            case DISCONNECTED:
            case DISABLED:
                if (DEBUG) {
                    Log.d(TAG, "wifiDirect DISCONNECT");
                }
                mWifiDirectNewlyConnected = false;
                // Runs before the flag is cleared, so removeNetwork still sees whether the access
                // point link remains.
                if (mIsWifiDirectConnnected) {
                    removeNetwork();
                }
                mIsWifiDirectConnnected = false;
                break;
            default:
                break;
        }

    }
}
