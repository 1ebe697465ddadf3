/*
 * Tracks how many media renderers are visible on the Wi-Fi network and broadcasts that count while
 * clients are bound. The first bind loads stub factories from the intent extras and registers for
 * Wi-Fi broadcasts. If an access point is connected, it also binds to the UPnP control point
 * service. Once that service connects, the renderer list is refreshed and a cursor over renderer
 * devices is opened; observers on the cursor rebroadcast the count on every change. Wi-Fi loss
 * broadcasts zero and tears down the binding and cursor, and the last unbind tears them down and
 * clears the saved state.
 */
package com.sonyericsson.dlna.library;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.NetworkInfo;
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
import com.sonyericsson.dlna.common.stub.ContextWrapperStubFactory;
import com.sonyericsson.dlna.common.stub.NetworkInterfaceEx;
import com.sonyericsson.dlna.common.stub.NetworkStubFactory;
import com.sonyericsson.dlna.common.stub.WifiManagerEx;

public class DlnaDmrService extends Service {

    private static final String LOGTAG = "SemcDlna: DlnaDmrService";
    private static final boolean DEBUG = true;
    private static final boolean FUNCTION = DEBUG ? true : false;
    private static final String ACTION_RENDERER_COUNT_UPDATED =
            "com.sonyericsson.dlna.intent.action.RENDERER_COUNT_UPDATED";
    private static final String EXTRA_NUM_OF_RENDERER =
            "com.sonyericsson.dlna.intent.extra.NUM_OF_RENDERER";
    /**
     * Seconds passed to the control point's refresh calls.
     */
    private static final int REFRESH_TIME_SEC = 2;
    /**
     * Incremented on each onBind and decremented on each onUnbind. The Wi-Fi receiver ignores
     * events while this is zero, and reaching zero triggers teardown.
     */
    private int mClientCount = 0;
    private ContextWrapper mContextWrapper;
    private IUpnpServiceCp mUpnpServiceCp;
    private boolean mIsInitialized = false;
    private boolean mIsRegisterWifiState = false;
    private Intent mIntent = null;
    private Bundle mExtras = null;
    private NetworkStubFactory mNetworkStubFactory;
    /**
     * Set true as soon as a bind is requested, before the connection arrives, so repeated
     * network-up events do not bind twice. It is cleared by Wi-Fi loss or the last unbind.
     */
    private boolean mIsAccessPointConnected = false;
    /**
     * Connected follows the connect and disconnect callbacks, while bound records a bind request
     * not yet undone. Both flags are written under the DlnaDmrService class lock.
     */
    private boolean mIsUpnpServiceCpConnected = false;
    private boolean mIsUpnpServiceCpBound = false;
    private Cursor mRendererCursor = null;
    private RendererContentObserver mContentObserver = null;
    private RendererDataSetObserver mDataSetObserver = null;
    /**
     * Acts only on disabling or disabled adapter states and on connected or disconnected network
     * states, and only while a client is bound. A CONNECTED network state starts the bind, and
     * enabling or enabled needs nothing here.
     */
    private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_ENABLING:
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                    case WifiManager.WIFI_STATE_DISABLED:
                        Log.d(LOGTAG, "Wifi disabled.");
                        if (mClientCount > 0) {
                            wifiNetworkDown();
                        }
                        break;
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                // A missing NetworkInfo extra makes the event a no-op.
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(
                        WifiManager.EXTRA_NETWORK_INFO);
                if (null != networkInfo) {
                    Log.d(LOGTAG, "Wifi status : " + networkInfo.getDetailedState());
                    switch (networkInfo.getDetailedState()) {
                        case CONNECTED:
                            if (mClientCount > 0) {
                                wifiNetworkUp(intent);
                            }
                            break;
                        case DISCONNECTED:
                            if (mClientCount > 0) {
                                wifiNetworkDown();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(LOGTAG, "onServiceConnected(name = [" + name.toShortString() + "],...)");
            // Callbacks that arrive after the last unbind are ignored, because onUnbind sets
            // mIsInitialized to false before releasing state.
            if (mIsInitialized) {
                synchronized (DlnaDmrService.class) {
                    mIsUpnpServiceCpConnected = true;
                }
                mUpnpServiceCp = IUpnpServiceCp.Stub.asInterface(service);
                if(mUpnpServiceCp != null) {
                    NetworkInterfaceEx nwInterface = NetworkUtil.getNetworkInterface(mNetworkStubFactory);
                    WifiManagerEx wifiManager = NetworkUtil.getWifiManagerEx(mNetworkStubFactory, mContextWrapper);
                    try {
                        String connectedSSID = NetworkUtil.getSsid(wifiManager);
                        String prevSSID = PrefUtil.getSsid(mContextWrapper);
                        String nwInterfaceName = NetworkUtil.getNetworkInterfaceName(nwInterface);
                        // When the stored SSID matches the current one, the list is only
                        // refreshed. For example, stored "A" and connected "A" gives
                        // refreshDmrList, while "B", or a null on either side, clears and
                        // refreshes and then sets a non-empty interface name.
                        if(connectedSSID != null && prevSSID != null && connectedSSID.equals(prevSSID)) {
                            mUpnpServiceCp.refreshDmrList(REFRESH_TIME_SEC, null);
                        } else {
                            mUpnpServiceCp.clearAndRefreshDmrList(REFRESH_TIME_SEC, null);
                            if (null != nwInterfaceName && nwInterfaceName.length() > 0) {
                                mUpnpServiceCp.setNwInterface(nwInterfaceName);
                            }
                        }
                    } catch (RemoteException e) {
                        // A remote failure returns before the cursor is opened, so this connection
                        // broadcasts no count.
                        Log.e(LOGTAG, "mUpnpServiceCp.setNwInterface error!!!");
                        return;
                    }
                }
                // The cursor is opened only after the refresh calls. The count is then broadcast
                // once at once instead of waiting for a change notification.
                initiateCursor();
                checkAndSendoutRendererCount();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the connection flag is cleared. mIsUpnpServiceCpBound stays true so a later
            // teardown still unbinds, and the cursor stays open until it is released.
            Log.d(LOGTAG, "onServiceDisconnected(name = [" + name.toShortString() + "],...)");
            synchronized (DlnaDmrService.class) {
                mIsUpnpServiceCpConnected = false;
            }
            mUpnpServiceCp = null;
        }
    };

    /**
     * Returns no binder, so clients use binding only to keep the service running. Initialization
     * must run first because startBroadcastRendererCount reads mNetworkStubFactory.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (FUNCTION) Log.v(LOGTAG, "onBind/in mClientCount = " + mClientCount);
        mClientCount++;
        if (!mIsInitialized) {
            mIsInitialized = true;
            initialization(intent, getApplicationContext());
        }
        if (false == mIsRegisterWifiState) {
            mIsRegisterWifiState = true;
            registerWifiState();
        }
        startBroadcastRendererCount(getApplicationContext());
        return (null);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Teardown runs in this order because stopping the broadcast and unregistering the
        // receiver both use mContextWrapper, which releaseState clears last.
        mClientCount--;
        if (mClientCount == 0) {
            stopBroadcastRendererCount();
            if (true == mIsRegisterWifiState) {
                mIsRegisterWifiState = false;
                unregisterWifiState();
            }
            if (mIsInitialized) {
                mIsInitialized = false;
                releaseState();
            }
        }
        return (true);
    }

    /**
     * Binds only if no bind has already been requested for the current access point.
     */
    private void wifiNetworkUp(Intent intent) {
        if (FUNCTION) Log.v(LOGTAG, "wifiNetworkUp/in mIsAccessPointConnected" + mIsAccessPointConnected);
        if (false == mIsAccessPointConnected) {
            bindToUpnpServiceCp();
        }
    }

    private void wifiNetworkDown() {
        if (FUNCTION) Log.v(LOGTAG, "wifiNetworkDown/in");
        // Zero is sent before releasing, while mContextWrapper is still set, so listeners see no
        // renderers once Wi-Fi is gone.
        if (true == mIsAccessPointConnected) {
            mIsAccessPointConnected = false;
            sendRendererCountBroadcast(0);
            releaseWifiResource();
        }
    }

    /**
     * Observers are detached before the cursor is closed. The observer objects are then dropped,
     * so the next initiateCursor creates new ones.
     */
    private void releaseWifiResource() {
        if (FUNCTION) Log.v(LOGTAG, "releaseWifiResource/in");
        unbindAndStopUpnpServiceCp();
        mUpnpServiceCp = null;
        if (null != mRendererCursor) {
            mRendererCursor.unregisterContentObserver(mContentObserver);
            mRendererCursor.unregisterDataSetObserver(mDataSetObserver);
            mRendererCursor.close();
            mRendererCursor = null;
        }
        mContentObserver = null;
        mDataSetObserver = null;
    }

    private void unbindAndStopUpnpServiceCp() {
        if (FUNCTION) Log.v(LOGTAG, "unbindAndStopUpnpServiceCp/in");
        // Unbinds only if a bind was recorded, clearing both flags under the same lock that
        // bindToUpnpServiceCp uses.
        synchronized (DlnaDmrService.class) {
            if (mIsUpnpServiceCpBound) {
                mIsUpnpServiceCpConnected = false;
                mIsUpnpServiceCpBound = false;
                UpnpServiceCpUtil2.unbindAndStopService(mContextWrapper, true);
            }
        }
    }

    private void registerWifiState() {
        if (FUNCTION) Log.v(LOGTAG, "registerWifiState/in");
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContextWrapper.registerReceiver(mWifiReceiver, filter);
    }

    private void unregisterWifiState() {
        if (FUNCTION) Log.v(LOGTAG, "unregisterWifiState/in");
        if (null != mContextWrapper) {
            mContextWrapper.unregisterReceiver(mWifiReceiver);
        }
    }

    /**
     * Stub factory class names come from the CONTEXT_WRAPPER_STUB_FACTORY and NETWORK_STUB_FACTORY
     * extras. A missing extra, or a name for which getFactory returns null, falls back to the
     * default class, so an intent with no extras gets both defaults.
     */
    private void initialization(Intent intent, Context context) {
        if (FUNCTION) Log.v(LOGTAG, "initialization/in");
        mIntent = intent;
        String stubContextWrapperFactoryClassName = null;
        String stubNetworkFactoryClassName = null;
        // Kept so that bindToUpnpServiceCp can add the network interface name to the same bundle.
        mExtras = mIntent.getExtras();
        if (null != mExtras) {
            stubContextWrapperFactoryClassName = mExtras.getString("CONTEXT_WRAPPER_STUB_FACTORY");
            stubNetworkFactoryClassName = mExtras.getString("NETWORK_STUB_FACTORY");
        }
        ContextWrapperStubFactory stubContextWrapperFactory = null;
        if (null != stubContextWrapperFactoryClassName) {
            stubContextWrapperFactory = ContextWrapperStubFactory.getFactory(
                    stubContextWrapperFactoryClassName);
        }
        if (null == stubContextWrapperFactory) {
            stubContextWrapperFactory = ContextWrapperStubFactory.getFactory(
                    ContextWrapperStubFactory.DEFAULT_CLASS_NAME);
        }
        mContextWrapper = stubContextWrapperFactory.getContextWrapper(context);
        NetworkStubFactory stubNetworkFactory = null;
        if (null != stubNetworkFactoryClassName) {
            stubNetworkFactory = NetworkStubFactory.getFactory(stubNetworkFactoryClassName);
        }
        if (null == stubNetworkFactory) {
            stubNetworkFactory = NetworkStubFactory.getFactory(
                    "com.sonyericsson.dlna.common.stub.NetworkStubFactoryImpl");
        }
        mNetworkStubFactory = stubNetworkFactory;
    }

    /**
     * After this runs, sendRendererCountBroadcast and unregisterWifiState skip their work through
     * their null checks on mContextWrapper.
     */
    private void releaseState() {
        if (FUNCTION) Log.v(LOGTAG, "releaseState/in");
        mNetworkStubFactory = null;
        mContextWrapper = null;
        mExtras = null;
        mIntent = null;
    }

    /**
     * Has three outcomes: start the bind on a newly seen access point, rebroadcast the current
     * count when already connected, or broadcast zero when no access point is connected.
     */
    private void startBroadcastRendererCount(Context context) {
        if (NetworkUtil.isAccessPointConnected(mNetworkStubFactory.getConnectivityManagerEx(
                context))) {
            if (false == mIsAccessPointConnected) {
                bindToUpnpServiceCp();
            } else {
                checkAndSendoutRendererCount();
            }
        } else {
            sendRendererCountBroadcast(0);
        }
    }

    /**
     * The interface name is put into the extras passed to the bind. mIsAccessPointConnected is set
     * even when the bind is skipped because the service is already connected.
     */
    private void bindToUpnpServiceCp() {
        if (FUNCTION) Log.v(LOGTAG, "bindToUpnpServiceCp/in");
        NetworkInterfaceEx nwInterface = NetworkUtil.getNetworkInterface(mNetworkStubFactory);
        String nwInterfaceName = NetworkUtil.getNetworkInterfaceName(nwInterface);
        mIsAccessPointConnected = true;
        if (null == mExtras) {
            mExtras = new Bundle();
        }
        mExtras.putString(UpnpServiceCp.NETWORK_INTERFACE, nwInterfaceName);
        synchronized (DlnaDmrService.class) {
            if (!mIsUpnpServiceCpConnected) {
                UpnpServiceCpUtil2.bindToService(mContextWrapper, mServiceConnection, mExtras);
                mIsUpnpServiceCpBound = true;
            }
        }
    }

    private void checkAndSendoutRendererCount() {
        if (FUNCTION) Log.v(LOGTAG, "checkAndSendoutRendererCount/in");
        int num = 0;
        // The count is nonzero only when all three conditions hold. For example, with a connected
        // access point, a connected service and a cursor of 3 rows, it broadcasts 3; if any
        // condition fails, it broadcasts 0.
        if ((true == mIsAccessPointConnected) && (true == mIsUpnpServiceCpConnected) && (null != mRendererCursor)) {
            num = mRendererCursor.getCount();
        }
        sendRendererCountBroadcast(num);
        if (FUNCTION) Log.v(LOGTAG, "checkAndSendoutRendererCount/out (num = " + num + ")");
    }

    private void sendRendererCountBroadcast(int cnt) {
        if (FUNCTION) Log.v(LOGTAG, "sendRendererCountBroadcast/in cnt = " + cnt);
        Intent intent = new Intent(ACTION_RENDERER_COUNT_UPDATED);
        intent.putExtra(EXTRA_NUM_OF_RENDERER, cnt);
        if (null != mContextWrapper) {
            mContextWrapper.sendBroadcast(intent);
        }
        if (FUNCTION) Log.v(LOGTAG, "sendRendererCountBroadcast/out");
    }

    private void initiateCursor() {
        if (FUNCTION) Log.v(LOGTAG, "initiateCursor/in");
        // Does nothing unless an access point is marked connected.
        if (true == mIsAccessPointConnected) {
            StringBuffer selectionBuf = new StringBuffer();
            // Matches rows whose device type contains the renderer type between colons.
            selectionBuf.append(UpnpServiceCp.DEVICE_TYPE + " like '%:" + UpnpServiceCp.MEDIA_RENDERER + ":%'");
            // Optional extra selection passed in through the intent extras.
            {
                Bundle extras = mIntent.getExtras();
                if (null != extras) {
                    String selection1 = extras.getString("TEST_PARAM1");
                    if (null != selection1) {
                        // A TEST_PARAM1 value of "AND x" makes the selection end in "...:%' AND
                        // x", so the extra must be valid SQL that follows the first clause.
                        selectionBuf.append(' ');
                        selectionBuf.append(selection1);
                    }
                }
            }
            // A cursor left from an earlier connection is detached and closed before the query, so
            // only one cursor holds the observers.
            if (null != mRendererCursor) {
                mRendererCursor.unregisterContentObserver(mContentObserver);
                mRendererCursor.unregisterDataSetObserver(mDataSetObserver);
                mRendererCursor.close();
                mRendererCursor = null;
            }
            mRendererCursor = mContextWrapper.getContentResolver().query(UpnpServiceCp.CONTENT_URI, UpnpServiceCp.PROJECTION, selectionBuf.toString(), null, null);
            Bundle bundle = new Bundle();
            // Hands the control point a fixed control code under RESPOND_IOCTL_CONTROL_POINT
            // before the observers are attached.
            bundle.putInt(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT, 16386);
            mRendererCursor.respond(bundle);
            // Existing observers are reused; after releaseWifiResource they are null and get
            // recreated here.
            if (null == mContentObserver) {
                mContentObserver = new RendererContentObserver(new Handler());
            }
            if (null == mDataSetObserver) {
                mDataSetObserver = new RendererDataSetObserver();
            }
            mRendererCursor.registerContentObserver(mContentObserver);
            mRendererCursor.registerDataSetObserver(mDataSetObserver);
        }
    }

    /**
     * Unlike wifiNetworkDown, this sends no zero count before releasing.
     */
    private void stopBroadcastRendererCount() {
        if (FUNCTION) Log.v(LOGTAG, "stopBroadcastRendererCount/in mIsAccessPointConnected = " + mIsAccessPointConnected);
        if (true == mIsAccessPointConnected) {
            mIsAccessPointConnected = false;
            releaseWifiResource();
        }
    }

    /**
     * Also receives self notifications, and every change recomputes and rebroadcasts the count
     * through the Handler created in initiateCursor.
     */
    private class RendererContentObserver extends ContentObserver {
        RendererContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            checkAndSendoutRendererCount();
        }
    }

    /**
     * Changes and invalidation both rebroadcast the count, so listeners get an update in either
     * case.
     */
    private class RendererDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            checkAndSendoutRendererCount();
        }

        @Override
        public void onInvalidated() {
            checkAndSendoutRendererCount();
        }
    }
}
