/*
 * Shows the media servers found on the local network and keeps that list in step with Wi-Fi and
 * Wi-Fi Direct connectivity. On creation it picks stub factories named in the launching intent and
 * binds to the UPnP control-point service when a network interface is up. Once connected it asks
 * the service to refresh, or clear and refresh, its server list, then queries the service's
 * content provider for media-server rows. The cursor's content and data-set observers rebuild the
 * inner adapter's item list, which shows one row per server or swaps in a full-screen error view,
 * while a 10-second timer ends the progress indicator. Connectivity broadcasts and Wi-Fi Direct
 * status callbacks update two connection flags and rebind, retarget or unbind the service. Server
 * icons are fetched on a private handler thread and cached by URL, and tapping a server opens the
 * content browser.
 */
package com.sonyericsson.dlna;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.huey.dlna.IUpnpServiceCp;
import com.draratro.huey.dlna.IconList;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.common.DeviceCategory;
import com.sonyericsson.dlna.common.DialogUtil;
import com.sonyericsson.dlna.common.DisplayUtil;
import com.sonyericsson.dlna.common.ImageUtil;
import com.sonyericsson.dlna.common.MagicPacket;
import com.sonyericsson.dlna.common.NetworkUtil;
import com.sonyericsson.dlna.common.TabletStorageProperty;
import com.sonyericsson.dlna.common.UpnpServiceCpUtil2;
import com.sonyericsson.dlna.common.WifiP2pState;
import com.sonyericsson.dlna.common.stub.ConnectivityManagerEx;
import com.sonyericsson.dlna.common.stub.ContextWrapperStubFactory;
import com.sonyericsson.dlna.common.stub.HttpStubFactory;
import com.sonyericsson.dlna.common.stub.NetworkInterfaceEx;
import com.sonyericsson.dlna.common.stub.NetworkStubFactory;
import com.sonyericsson.dlna.common.stub.WifiManagerEx;
import com.sonyericsson.dlna.library.CdsActivity;
import com.sonyericsson.dlna.library.LibraryUtil;
import com.sonyericsson.dlna.server.DMSMainActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main activity listing the media servers on the network.
 */
public class HomeActivity extends Activity implements
        OnThumbRequest,
        ServiceConnection,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        WifiP2pState.WifiP2pStatusListener {

    /**
     * Delay after which the progress timer clears the adapter's progress state; each call to
     * setProgressOnSeparator restarts this countdown.
     */
    private static final int PROGRESS_TIMEOUT_MSEC = 10000;
    private static final String TAG = "SemcDlna: HomeActivity: ";
    private static final boolean DEBUG = true;
    private static final boolean FUNCTION = true;
    /**
     * Only message handled by EventHandler; its obj is the icon URL string to load.
     */
    private static final int MSG_EVENT_HANDLER_UPDATE_THUMB = 100;
    private ContextWrapper mContextWrapper;
    private ItemListAdapter mAdapter = null;
    /**
     * Icon cache keyed by icon URL, written on the event thread under its own lock and read by
     * requestThumb on the UI thread; onDestroy recycles every bitmap and sets the field to null,
     * which tells late loads to discard their result.
     */
    private Map<String, Bitmap> mImageMap = new HashMap<String, Bitmap>();
    private ListView mListView = null;
    private View mErrorView;
    /**
     * Read and written only inside synchronized(this), so a bind is not started twice while a
     * connection is pending or up.
     */
    private boolean mIsUpnpServiceCpConnected = false;
    private EventHandler mEventHandler;
    private HandlerThread mEventHandlerThread;
    private WifiBroadcastReceiver mWifiBroadcastReceiver = null;
    /**
     * Set by bindToUpnpServiceCp or the Wi-Fi receiver and cleared only by the receiver; together
     * with mIsWifiDirectConnnected it decides whether a server query runs or the no-network error
     * shows.
     */
    private boolean mIsAccessPointConnected = false;
    private Bundle mExtras = null;
    /**
     * A cancelled Timer cannot be reused, so a fresh one is created each time progress starts and
     * this reference is nulled on cancel.
     */
    private Timer mProgressTimeoutTimer = null;
    /**
     * Last error type shown, kept so onConfigurationChanged can rebuild the re-inflated error view
     * with the same content and button.
     */
    private int mErrorType;
    /**
     * True from a service refresh request until an observer reports new data or the timer finds an
     * empty list; while true, createItemList shows error type 4 instead of rows.
     */
    private boolean mIsClearingDmsList = false;
    /**
     * Becomes true on the first access-point CONNECTED event and false on disconnect; a second
     * CONNECTED while it is still true makes the receiver unbind and rebind the service.
     */
    private boolean mAccessPointNewlyConnected = false;
    /**
     * Starts true and is cleared in onCreate only when the current SSID string equals the saved
     * one, so a first run or a different network makes onServiceConnected clear the server list
     * rather than just refresh it.
     */
    private boolean mWifiChanged = true;
    private boolean mIsWifiDirectConnnected = false;
    private boolean mWifiDirectNewlyConnected = false;
    private HttpStubFactory mHttpStubFactory;
    private NetworkStubFactory mNetworkStubFactory;
    private IUpnpServiceCp mUpnpServiceCp;
    /**
     * Only tested for null: any value under the MOVIE_APP extra makes a tap open the server's
     * video root and forward the flag.
     */
    private Object mStartFromMovie;
    /**
     * Passed unchanged to both the refresh and the clear-and-refresh service calls.
     */
    private static final int REFRESH_TIME_SEC = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate/in");
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setTitle(R.string.dlna_strings_new_app_name_txt);
        }

        String contextWrapperFactoryClassName = null;
        String httpStubFactoryClassName = null;
        String networkStubFactoryClassName = null;
        // Extras are optional; without them every factory below falls back to its default
        // implementation and mExtras is later created by bindToUpnpServiceCp.
        mExtras = getIntent().getExtras();
        if (mExtras != null) {
            contextWrapperFactoryClassName = mExtras.getString(
                    "CONTEXT_WRAPPER_STUB_FACTORY");
            httpStubFactoryClassName = mExtras.getString(
                    "HTTP_STUB_FACTORY");
            networkStubFactoryClassName = mExtras.getString(
                    "NETWORK_STUB_FACTORY");
            mStartFromMovie = mExtras.get("MOVIE_APP");
        }
        ContextWrapperStubFactory contextWrapperStubFactory = null;
        if (null != contextWrapperFactoryClassName) {
            contextWrapperStubFactory = ContextWrapperStubFactory
                    .getFactory(contextWrapperFactoryClassName);
        }
        // Covers both a missing class name and a name getFactory could not resolve to a factory.
        if (contextWrapperStubFactory == null) {
            contextWrapperStubFactory = ContextWrapperStubFactory
                    .getFactory(ContextWrapperStubFactory.DEFAULT_CLASS_NAME);
        }
        mContextWrapper = contextWrapperStubFactory.getContextWrapper(this);

        HttpStubFactory httpStubFactory = null;
        if (null != httpStubFactoryClassName) {
            httpStubFactory = HttpStubFactory.getFactory(httpStubFactoryClassName);
        }
        // Same fallback rule as the context-wrapper factory, using the named default HTTP
        // implementation.
        if (null == httpStubFactory) {
            httpStubFactory = HttpStubFactory
                    .getFactory("com.sonyericsson.dlna.common.stub.HttpStubFactoryImpl");
        }
        mHttpStubFactory = httpStubFactory;

        // The thread must be started before getLooper is called, otherwise the looper would not
        // yet exist; its handler runs only the thumbnail loads.
        mEventHandlerThread = new HandlerThread(HomeActivity.class.getSimpleName()
                + "$EventHandler");
        mEventHandlerThread.start();
        mEventHandler = new EventHandler(mEventHandlerThread.getLooper());
        NetworkStubFactory newWorkStubFactory = null;
        if (null != networkStubFactoryClassName) {
            newWorkStubFactory = NetworkStubFactory.getFactory(networkStubFactoryClassName);
        }
        if (null == newWorkStubFactory) {
            newWorkStubFactory = NetworkStubFactory
                    .getFactory("com.sonyericsson.dlna.common.stub.NetworkStubFactoryImpl");
        }
        mNetworkStubFactory = newWorkStubFactory;

        // The current SSID string is compared with the one saved by PrefUtil; if either is null or
        // they differ, mWifiChanged stays true.
        WifiManagerEx wifiManagerEx = NetworkUtil
                .getWifiManagerEx(mNetworkStubFactory, mContextWrapper);
        String ssid = NetworkUtil.getAllSsids(wifiManagerEx);
        String lastSsid = PrefUtil.getSsid(mContextWrapper);
        if (ssid != null && lastSsid != null && ssid.equals(lastSsid)) {
            mWifiChanged = false;
        }

        // Views come first because refreshViews, called just below on the failure path and later
        // from onServiceConnected, needs the adapter, list and error view.
        initiateViews();
        // With no connected interface the bind returns false and refreshViews runs at once, so
        // createItemList shows error type 1; on success the first query waits for
        // onServiceConnected.
        if (!bindToUpnpServiceCp()) {
            refreshViews();
        }
        registerBroadcastReceiver();
        // The listener is added only when Wi-Fi Direct is enabled, and onDestroy checks the same
        // condition before removing it.
        if (NetworkUtil.isWifiDirectEnabled()) {
            WifiP2pState.addStatusListener(this);
        }

        Log.v(TAG, "onCreate/out");
        // The first-run flag is set right after the guide is launched, so the guide opens
        // automatically only once; the help menu reopens it without the first-display extra.
        if (PrefUtil.isFirstTime(mContextWrapper)) {
            Intent intent = new Intent(mContextWrapper, WelcomeGuideActivity.class);
            intent.putExtra("WELCOME_PAGE_ID", 0);
            intent.putExtra("WELCOME_FIRST_DISP", 1/* true */);
            intent.putExtra("IS_BDR_SUPPORTED", LibraryUtil.isDtcpPlayerInstalled(mContextWrapper));
            mContextWrapper.startActivity(intent);
            PrefUtil.setFirstTimeFlag(mContextWrapper);
        }

        // On the tablet, explicitly set the orientation to landscape
        if (DeviceCategory.getDeviceCategory() == DeviceCategory.Category.TABLET_DUAL) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Binds to UPnP service.
     *
     * @return true or false indicates whether the bind is successful or not.
     */
    private boolean bindToUpnpServiceCp() {
        boolean succeeded = false;
        ConnectivityManagerEx connectManagerEx = NetworkUtil
                .getConnectivityManagerEx(mNetworkStubFactory, mContextWrapper);
        NetworkInterfaceEx networkInterfaceEx = NetworkUtil
                .getNetworkInterface(mNetworkStubFactory);
        final String networkInterfaceName;
        networkInterfaceName = NetworkUtil.getConnectedInterfaces(connectManagerEx,
                networkInterfaceEx);
        // The flags are only raised here, never cleared; an empty or null interface name leaves
        // them as they were, so a flag already set by an earlier event still counts.
        if (networkInterfaceName != null && networkInterfaceName.length() > 0) {
            if (NetworkUtil.isAccessPointConnected(connectManagerEx)) {
                mIsAccessPointConnected = true;
            }
            if (NetworkUtil.isWifiDirectConnected()) {
                mIsWifiDirectConnnected = true;
            }
        }

        // With neither link up nothing is sent or bound and false is returned.
        if (mIsAccessPointConnected ||
                mIsWifiDirectConnnected) {
            // The packet is built from the device MAC address and sent on an AsyncTask, so network
            // I/O stays off the UI thread; a null address skips it.
            String strMacAddr = LibraryUtil.getMacAddress(mContextWrapper);

            if (strMacAddr != null) {
                new PacketSendAsyncTask().execute(strMacAddr);
            }

            // The interface name travels to the service inside the bind extras, so mExtras is
            // created if the activity was started without any.
            if (mExtras == null) {
                mExtras = new Bundle();
            }
            mExtras.putString(UpnpServiceCp.NETWORK_INTERFACE, networkInterfaceName);

            // bind service in a synchronized way
            synchronized(this) {
                // An existing connection skips the bind but still reports success, so callers that
                // store the return value in a connection flag keep it true.
                if (!mIsUpnpServiceCpConnected) {
                    UpnpServiceCpUtil2.bindToService(mContextWrapper, this, mExtras);
                }
                succeeded = true;
            }
        }

        return succeeded;
    }

    /**
     * Unbinds the UPnP service.
     */
    private void unbindAndStopUpnpServiceCp() {
        // unbind service in a synchronized way
        synchronized(this) {
            // The connected flag is cleared under the same lock used by bind, so the next
            // bindToUpnpServiceCp call binds again; mUpnpServiceCp itself is left unchanged here.
            UpnpServiceCpUtil2.unbindAndStopService(mContextWrapper,
                    false /* won't keep service running */);
            mIsUpnpServiceCpConnected = false;
        }
    }

    private void initiateViews() {
        // The adapter starts with a null cursor, so its count is 0 until refreshViews attaches
        // one.
        setContentView(R.layout.home);
        // create ListView
        mListView = (ListView) findViewById(R.id.server_list);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        // create ListAdapter
        mAdapter = new ItemListAdapter(mContextWrapper, null, this,
                mNetworkStubFactory);
        mListView.setAdapter(mAdapter);

        // The error view is added hidden to home_body and is toggled against the list by
        // showErrorMessage and dismissErrorMessage.
        mErrorView = View.inflate(this, R.layout.error_fullscr, null);
        mErrorView.setVisibility(View.GONE);
        ((ViewGroup) findViewById(R.id.home_body)).addView(mErrorView);
    }

    /**
     * Called when a network is lost: moves the service to the remaining
     * interface, or unbinds it.
     */
    private void addNetwork() {
        if (FUNCTION) {
            if (DEBUG) {
                Log.d(TAG, "Channel Reduced.");
            }
            // Callers clear the lost link's flag only after this returns, so both flags still true
            // means one of two links dropped; the service is pointed at whatever interfaces remain
            // and the current SSID is saved for later comparisons.
            if (mIsAccessPointConnected && mIsWifiDirectConnnected) {
                ConnectivityManagerEx connectManagerEx = NetworkUtil.
                        getConnectivityManagerEx(mNetworkStubFactory, mContextWrapper);
                NetworkInterfaceEx networkInterfaceEx = NetworkUtil.getNetworkInterface(
                        mNetworkStubFactory);
                WifiManagerEx wifiManagerEx = NetworkUtil.getWifiManagerEx(mNetworkStubFactory,
                        mContextWrapper);
                try {
                    String networkInterfaceName = NetworkUtil.getConnectedInterfaces(
                            connectManagerEx, networkInterfaceEx);
                    if (networkInterfaceName != null && networkInterfaceName.length() > 0
                            && mUpnpServiceCp != null) {
                        mUpnpServiceCp.setNwInterface(networkInterfaceName);
                    }
                    PrefUtil.saveSsid(mContextWrapper, NetworkUtil.getAllSsids(wifiManagerEx));
                } catch (RemoteException e) {
                    Log.e(TAG, "error in setNwInterface.");
                }
            } else if (mIsAccessPointConnected || mIsWifiDirectConnnected) {
                unbindAndStopUpnpServiceCp();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Called when a second network connects: updates the service interface
     * if the SSID has changed.
     */
    private void removeNetwork() {
        if (FUNCTION) {
            // Runs only while a service interface is held; a null mUpnpServiceCp makes the whole
            // call a no-op.
            if (mUpnpServiceCp != null) {
                ConnectivityManagerEx connectManagerEx = NetworkUtil
                        .getConnectivityManagerEx(mNetworkStubFactory, mContextWrapper);
                NetworkInterfaceEx networkInterfaceEx = NetworkUtil
                        .getNetworkInterface(mNetworkStubFactory);
                WifiManagerEx wifiManagerEx = NetworkUtil
                        .getWifiManagerEx(mNetworkStubFactory, mContextWrapper);
                String ssid = NetworkUtil.getAllSsids(wifiManagerEx);
                String lastSsid = PrefUtil.getSsid(mContextWrapper);
                // Example: saved SSID "A" and now "B", or either unknown, retargets the service to
                // the connected interfaces and saves "B"; an unchanged SSID leaves the service as
                // it is.
                if (ssid == null || lastSsid == null || !ssid.equals(lastSsid)) {
                    try {
                        String networkInterfaceName = NetworkUtil.getConnectedInterfaces(
                                connectManagerEx, networkInterfaceEx);
                        if (networkInterfaceName != null && networkInterfaceName.length() > 0
                                && mUpnpServiceCp != null) {
                            mUpnpServiceCp.setNwInterface(networkInterfaceName);
                        }
                        PrefUtil.saveSsid(mContextWrapper,
                                NetworkUtil.getAllSsids(wifiManagerEx));
                    } catch (RemoteException e) {
                        Log.e(TAG, "error in setNwInterface.");
                    }
                }
            }
        }
    }

    private void refreshViews() {
        Log.d(TAG, "Do refresh Views. accessPointConnected : " + mIsAccessPointConnected);
        // get ServerListCursor
        if (mIsAccessPointConnected || mIsWifiDirectConnnected) {
            // Progress starts before the query so the timer's 10-second countdown covers the
            // service's discovery.
            setProgressOnSeparator();
            StringBuffer selectionBuf = new StringBuffer();
            // The selection keeps only rows whose device type contains the MEDIA_SERVER constant
            // between colons, written as a SQL LIKE pattern.
            selectionBuf.append(UpnpServiceCp.DEVICE_TYPE
                    + " like '%:" + UpnpServiceCp.MEDIA_SERVER + ":%'");
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // The TEST_PARAM1 extra is appended raw after a space, so it must itself be valid
                // SQL continuing the selection.
                String selectionStub = extras.getString("TEST_PARAM1");
                if (selectionStub != null) {
                    selectionBuf.append(' ');
                    selectionBuf.append(selectionStub);
                }
            }
            Cursor serverCursor = null;
            if (mContextWrapper != null && mContextWrapper.getContentResolver() != null) {
                serverCursor = mContextWrapper.getContentResolver().query(
                        UpnpServiceCp.CONTENT_URI, UpnpServiceCp.PROJECTION,
                        selectionBuf.toString(), null, null);
            }
            if (serverCursor != null) {
                // respond to all servers
                Bundle bundle = new Bundle();
                bundle.putInt(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT, 16385);
                serverCursor.respond(bundle);

                if (mAdapter != null) {
                    // The old cursor is detached, its observers removed and closed before the new
                    // one is wired up, so only one cursor ever drives the list and observer
                    // callbacks.
                    Cursor oldCursor = mAdapter.getServerCursor();
                    if (oldCursor != null) {
                        oldCursor.unregisterContentObserver(mContentObserver);
                        oldCursor.unregisterDataSetObserver(mDataSetObserver);
                        stopManagingCursor(oldCursor);
                        oldCursor.close();
                    }
                    serverCursor.registerContentObserver(mContentObserver);
                    serverCursor.registerDataSetObserver(mDataSetObserver);
                    // attach ServerListCursor to ListAdapter
                    if (null != mAdapter) {
                        mAdapter.changeServerCursor(serverCursor);
                    }
                    // Managed cursors follow the activity lifecycle; the same cursor is also
                    // stored in LibraryUtil's cache.
                    startManagingCursor(serverCursor);
                    LibraryUtil.setCachedServerListCursor(serverCursor);
                } else {
                    // With no adapter to take the cursor it is closed at once so it is not left
                    // open.
                    serverCursor.close();
                }
            }
        }
        // show all items in ListView
        if (mAdapter != null) {
            // Rebuilt even when no query ran, so the list or the right error view always reflects
            // the current flags.
            mAdapter.createItemList();
        }
        notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.v(TAG, "onStart");
    }

    @Override
    public void onRestart() {
        super.onRestart();

        Log.v(TAG, "onRestart");
    }

    private void registerBroadcastReceiver() {
        if (FUNCTION) {
            mWifiBroadcastReceiver = new WifiBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            // Platform action strings for the Wi-Fi enabled-state change and the network-state
            // change; WifiBroadcastReceiver handles exactly these two.
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            filter.addAction("android.net.wifi.STATE_CHANGE");
            registerReceiver(mWifiBroadcastReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(TAG, "onStop/in");
        if (mAdapter != null) {
            // Clearing progress and cancelling the timer here means no timeout callback fires
            // while stopped; progress starts again on the next refreshViews or content change.
            mAdapter.setProgress(false);
        }
        cancelProgressTimeoutTimer();
        Log.v(TAG, "onStop/out");
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.v(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.v(TAG, "onDestroy/in");
        // The receiver goes first so no broadcast can reach the teardown below.
        if (mWifiBroadcastReceiver != null) {
            unregisterReceiver(mWifiBroadcastReceiver);
        }
        if (NetworkUtil.isWifiDirectEnabled()) {
            WifiP2pState.removeStatusListener(this);
        }

        // Pending icon loads are dropped before the looper quits; the join waits at most 500 ms
        // and an interrupt is ignored.
        if (mEventHandler != null) {
            mEventHandler.removeMessages(MSG_EVENT_HANDLER_UPDATE_THUMB);
        }
        if (mEventHandlerThread != null) {
            Looper looper = mEventHandlerThread.getLooper();
            looper.quit();
            try {
                mEventHandlerThread.join(500L);
            } catch (InterruptedException e) {
                // NOP
            }
        }
        mEventHandlerThread = null;
        // Bitmaps are recycled under the map lock, the same lock EventHandler takes to insert,
        // then the field is nulled so any load still finishing sees null and discards its result.
        if (mEventHandler != null) {
            if (mImageMap != null) {
                synchronized (mImageMap) {
                    Collection<Bitmap> col = mImageMap.values();
                    Iterator<Bitmap> ite = col.iterator();
                    while (ite.hasNext()) {
                        Bitmap bm = ite.next();
                        if (bm != null) {
                            bm.recycle();
                        }
                    }
                    // clears ImageMap
                    mImageMap.clear();
                }
                mImageMap = null;
            }
            mEventHandler = null;
        }
        // The adapter's cursor is unhooked from both observers before closing so no callback
        // reaches the nulled fields below.
        if (mAdapter != null) {
            // close ServerListCursor
            Cursor c = mAdapter.getServerCursor();
            if (c != null) {
                c.unregisterContentObserver(mContentObserver);
                c.unregisterDataSetObserver(mDataSetObserver);
                c.close();
            }
            mAdapter = null;
        }
        cancelProgressTimeoutTimer();

        mWifiBroadcastReceiver = null;
        mNetworkStubFactory = null;
        mHttpStubFactory = null;
        // Stop and unbind service before clearing mContextWrapper
        mUpnpServiceCp = null;
        unbindAndStopUpnpServiceCp();
        mListView = null;
        mContentObserver = null;
        mDataSetObserver = null;
        mExtras = null;
        mContextWrapper = null;

        Log.v(TAG, "onDestroy/out");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The error view is re-inflated for the new configuration; mErrorType rebuilds its text
        // and button, and the saved visibility decides whether it is shown again.
        boolean wasErrorShown = mErrorView.getVisibility() == View.VISIBLE;

        ((ViewGroup) findViewById(R.id.home_body)).removeView(mErrorView);
        mErrorView = View.inflate(this, R.layout.error_fullscr, null);
        mErrorView.setVisibility(View.GONE);
        ((ViewGroup) findViewById(R.id.home_body)).addView(mErrorView);
        DisplayUtil.modifyErrorMessageView(mErrorType, mErrorView,
                getButtonListener(mErrorType));
        // restore error message visibility
        if (wasErrorShown) {
            showErrorMessage();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(TAG, "onServiceConnected(name = [" + name.toShortString() + "],...)");
        synchronized (this) {
            // Set under the same lock bind and unbind use, so a later bindToUpnpServiceCp skips
            // binding.
            mIsUpnpServiceCpConnected = true;
        }
        // Cache a reference to the service
        mUpnpServiceCp = IUpnpServiceCp.Stub.asInterface(service);

        ConnectivityManagerEx connectManagerEx = NetworkUtil
                .getConnectivityManagerEx(mNetworkStubFactory, mContextWrapper);
        NetworkInterfaceEx networkInterfaceEx = NetworkUtil
                .getNetworkInterface(mNetworkStubFactory);
        WifiManagerEx wifiManagerEx = NetworkUtil
                .getWifiManagerEx(mNetworkStubFactory, mContextWrapper);
        if (mUpnpServiceCp != null) {
            try {
                // A changed SSID at creation or a link that just connected clears the service's
                // list, saves the SSID and points it at the current interfaces; otherwise the
                // existing list is only refreshed.
                if (mWifiChanged || mAccessPointNewlyConnected ||
                        mWifiDirectNewlyConnected) {
                    PrefUtil.saveSsid(mContextWrapper, NetworkUtil.getAllSsids(wifiManagerEx));
                    mUpnpServiceCp.clearAndRefreshDmsList(REFRESH_TIME_SEC, null);
                    String networkInterfaceName = NetworkUtil.getConnectedInterfaces(
                            connectManagerEx, networkInterfaceEx);
                    if (networkInterfaceName != null && networkInterfaceName.length() > 0) {
                        mUpnpServiceCp.setNwInterface(networkInterfaceName);
                    }
                } else {
                    mUpnpServiceCp.refreshDmsList(REFRESH_TIME_SEC, null);
                }
                // Set only when the request succeeded, since a RemoteException skips it;
                // createItemList then shows error type 4 until an observer reports new data.
                mIsClearingDmsList = true;
            } catch (RemoteException e) {
                // NOP
            }
        }
        // Queries the provider and attaches the cursor now that the service is running.
        refreshViews();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(TAG, "onServiceDisconnected(name = [" + name.toShortString() + "],...)");
        synchronized (this) {
            // Clearing the flag lets the next bind call rebind; the interface reference is dropped
            // so setNwInterface calls are skipped.
            mIsUpnpServiceCpConnected = false;
        }
        mUpnpServiceCp = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        // On tablets the media-server entry is hidden, so that case in onOptionsItemSelected is
        // unreachable there.
        if (LibraryUtil.isCurrentDeviceTablet()) {
            menu.findItem(R.id.menu_media_server).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // The home button simply finishes this activity unless it is already finishing.
            case android.R.id.home:
                if (!HomeActivity.this.isFinishing()) {
                    finish();
                }
                ret = true;
                break;
            case R.id.menu_wifi_settings:
                mContextWrapper.startActivity(
                        new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                ret = true;
                break;
            case R.id.menu_media_server:
                mContextWrapper.startActivity(
                        new Intent(mContextWrapper, DMSMainActivity.class));
                ret = true;
                break;
            case R.id.menu_help:
                Intent welcomeIntent = new Intent(mContextWrapper, WelcomeGuideActivity.class);
                welcomeIntent.putExtra("WELCOME_PAGE_ID", 0);
                welcomeIntent.putExtra("IS_BDR_SUPPORTED",
                        LibraryUtil.isDtcpPlayerInstalled(mContextWrapper));
                mContextWrapper.startActivity(welcomeIntent);
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemClick");
        Intent intent = null;
        String movieObjId = null;
        // Only server rows are handled; any other view type falls through without an intent.
        ItemListAdapter adapter = (ItemListAdapter) parent.getAdapter();
        if (adapter != null) {
            int viewType = adapter.getItemViewType(position);
            switch (viewType) {
            case ItemListAdapter.ITEM_TYPE_SERVER:
                // getItemAtPosition returns the adapter's shared cursor moved to this row, so all
                // columns are read from it before anything moves it again.
                Cursor c = (Cursor) parent.getItemAtPosition(position);
                if (c != null) {
                    String serverUdn =
                            c.getString(c.getColumnIndex(UpnpServiceCp.UDN));
                    // Open the video root when started from the movie app
                    // or when a DTCP player is installed.
                    if (mStartFromMovie != null
                            || LibraryUtil.isDtcpPlayerInstalled(mContextWrapper)) {
                        movieObjId = c.getString(c.getColumnIndex(UpnpServiceCp.VIDEO_ROOT));
                    }
                    String serverFn = c.getString(c.getColumnIndex(UpnpServiceCp.FRIENDLY_NAME));
                    // The icon-list blob is decoded and the first element of the returned URL and
                    // MIME-type pair is used as the icon URI; any missing step leaves the URI
                    // null.
                    byte[] blob = c.getBlob(c.getColumnIndex(UpnpServiceCp.ICONLIST));
                    String serverIconUri = null;
                    if (blob != null) {
                        IconList iconList = IconList.blob2IconList(blob);
                        if (iconList != null) {
                            String[] deviceIconUrlAndMimeType = LibraryUtil
                                    .getDeviceIconUrl(iconList);
                            if (deviceIconUrlAndMimeType != null
                                    && deviceIconUrlAndMimeType.length > 0) {
                                serverIconUri = deviceIconUrlAndMimeType[0];
                            }
                        }
                    }
                    intent = new Intent(mContextWrapper, CdsActivity.class);

                    if (null != movieObjId) {
                        intent.putExtra("OBJECT_ID", movieObjId);
                    }

                    if (mStartFromMovie != null) {
                        intent.putExtra("MOVIE_APP", true);
                    }

                    // A storage property object is added only when the framework that would supply
                    // it is unavailable.
                    if (!TabletStorageProperty.isSemcFrameworkAvailable()) {
                        intent.putExtra("StorageProperty",
                                new TabletStorageProperty());
                    }

                    intent.putExtra("SERVER_UDN", serverUdn);
                    intent.putExtra("SERVER_FRIENDLY_NAME", serverFn);
                    intent.putExtra("SERVER_ICON_URI", serverIconUri);
                    // Caching the row fills the manufacturer, model name and IP address read by
                    // the check below.
                    LibraryUtil.cacheDeviceInfo(c);
                    // For one specific manufacturer and model string, when no history has been
                    // saved and an IP is known, the popup replaces the content browser and the
                    // method returns without launching it.
                    if (LibraryUtil.getManufacture() != null && LibraryUtil.getManufacture()
                            .equals("Sony Computer Entertainment Inc.") &&
                            LibraryUtil.getModelName() != null &&
                            LibraryUtil.getModelName().equals("nasne") &&
                            LibraryUtil.getNasneHistory(mContextWrapper) == null &&
                            LibraryUtil.getIpAddress() != null) {
                        showPopupForNasneHome();
                        return;
                    }
                }
                break;
            default:
                break;
            }
            // intent stays null for non-server rows or a null cursor, so nothing launches.
            if (null != intent) {
                // launch CDS app
                mContextWrapper.startActivity(intent);
            }
        }
    }

    private void showPopupForNasneHome() {
        Dialog mCurrentDlg = DialogUtil.setupNasneHomeDialog(mContextWrapper,
                String.format(getString(R.string.dlna_home_string_nasne_home_txt)),
                String.format(getString(R.string.dlna_home_string_nasne_confirm_body_txt))
                + "\n\n" +
                String.format(getString(
                        R.string.dlna_home_string_nasne_description1_body_txt)),
                new Runnable() {

                    @Override
                public void run() {
                        // Confirming opens the device's web page at its cached IP and saves
                        // history, so later taps on that server go straight to the content
                        // browser.
                        Uri uri = Uri.parse("http://" + LibraryUtil.getIpAddress() + "/");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        mContextWrapper.startActivity(intent);
                        LibraryUtil.saveNasneHistory(mContextWrapper);
                }
            }, true, true);
        // The dialog object is local, so nothing here dismisses it when the activity goes away.
        mCurrentDlg.show();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ItemListAdapter adapter = (ItemListAdapter) parent.getAdapter();
        if (adapter != null) {
            int viewType = adapter.getItemViewType(position);
            switch (viewType) {
            case ItemListAdapter.ITEM_TYPE_SERVER:
                Cursor c = (Cursor) parent.getItemAtPosition(position);
                if (c != null) {
                    LibraryUtil.cacheDeviceInfo(c);
                    // Same device check as onItemClick but without the history condition: a long
                    // press always opens the device page and consumes the event; any other server
                    // returns false.
                    if (LibraryUtil.getManufacture() != null && LibraryUtil.getManufacture()
                            .equals("Sony Computer Entertainment Inc.")
                            && LibraryUtil.getModelName() != null &&
                            LibraryUtil.getModelName().equals("nasne") &&
                            LibraryUtil.getIpAddress() != null) {
                        Uri uri = Uri.parse("http://" + LibraryUtil.getIpAddress() + "/");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        mContextWrapper.startActivity(intent);
                        return true;
                    }
                }
                break;
            default:
                break;
            }
        }
        return false;
    }

    private void setProgressOnSeparator() {
        // Only one timer exists at a time, so each call restarts the countdown; for example a
        // content change 3 s after a query moves the timeout from 10 s to 13 s.
        cancelProgressTimeoutTimer();
        mProgressTimeoutTimer = new Timer();
        if (mAdapter != null) {
            mAdapter.setProgress(true);
            final View progressBar = findViewById(R.id.progress);
            // The bar shows only while progress is set and a link is up.
            progressBar.setVisibility(mAdapter.mIsProgress
                    && (mIsAccessPointConnected || mIsWifiDirectConnnected) ?
                    View.VISIBLE : View.INVISIBLE);
            notifyDataSetChanged();
            mProgressTimeoutTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so all adapter and view changes
                    // are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mAdapter != null) {
                                mAdapter.setProgress(false);
                                int progressVisibility =
                                        mAdapter.mIsProgress
                                        && (mIsAccessPointConnected ||
                                        mIsWifiDirectConnnected) ?
                                        View.VISIBLE : View.INVISIBLE;
                                progressBar.setVisibility(progressVisibility);
                                // An empty list after the timeout clears the clearing flag and
                                // rebuilds, which with progress now false shows error type 3
                                // instead of 4.
                                if (mAdapter.getCount() <= 0) {
                                    mIsClearingDmsList = false;
                                    mAdapter.createItemList();
                                }
                            }
                            notifyDataSetChanged();
                        }
                    });
                }
            }, PROGRESS_TIMEOUT_MSEC);
        }
    }

    private void cancelProgressTimeoutTimer() {
        if (mProgressTimeoutTimer != null) {
            // purge drops the cancelled task from the queue and the reference is nulled, since a
            // cancelled Timer cannot schedule again.
            mProgressTimeoutTimer.cancel();
            mProgressTimeoutTimer.purge();
            mProgressTimeoutTimer = null;
        }
    }

    @Override
    public Bitmap requestThumb(String thumbData) {
        Bitmap thumb = null;
        if (mImageMap.containsKey(thumbData)) {
            thumb = mImageMap.get(thumbData);
        } else {
            getThumb(thumbData);
        }
        return thumb;
    }

    private void getThumb(String thumbData) {
        if (mEventHandler != null) {
            try {
                // Repeated misses for one URL queue duplicate messages; EventHandler checks the
                // cache again before loading, so the later ones do nothing.
                Message msg = mEventHandler.obtainMessage(MSG_EVENT_HANDLER_UPDATE_THUMB,
                        thumbData);
                msg.sendToTarget();
            } catch (RuntimeException e) {
                Log.e(TAG, "error in sending message to EventHandler.");
            }
        }
    }

    /**
     * Both runnables are created once and reused, and they only touch the adapter on the UI
     * thread, skipping it when onDestroy has nulled it.
     */
    private Runnable mNotifyDataSetInvalidatedTask = new Runnable() {

        @Override
        public void run() {
            if (mAdapter != null) {
                mAdapter.notifyDataSetInvalidated();
            }
        }
    };

    private Runnable mNotifyDataSetChangedTask = new Runnable() {
        @Override
        public void run() {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Callable from any thread (timer, event thread, binder callbacks) because the work is always
     * posted with runOnUiThread.
     */
    private void notifyDataSetInvalidated() {
        runOnUiThread(mNotifyDataSetInvalidatedTask);
    }

    private void notifyDataSetChanged() {
        runOnUiThread(mNotifyDataSetChangedTask);
    }

    // show error message with given view type
    private void showErrorMessage(int viewType) {
        // The type is stored before the view is built so a configuration change can rebuild the
        // same message.
        mErrorType = viewType;
        DisplayUtil.modifyErrorMessageView(viewType, mErrorView, getButtonListener(viewType));
        showErrorMessage();
    }

    private View.OnClickListener getButtonListener(int viewType) {
        View.OnClickListener listener = null;
        // Only type 1, the no-network case, gets a button action, which opens Wi-Fi settings;
        // every other type gets a null listener.
        switch (viewType) {
        case 1:
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContextWrapper.startActivity(new Intent(
                            android.provider.Settings.ACTION_WIFI_SETTINGS));
                }
            };
            break;

        default:
            break;
        }
        return listener;
    }

    /**
     * Error view and list are mutually exclusive; only one is visible at a time.
     */
    private void showErrorMessage() {
        mListView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
    }

    private void dismissErrorMessage() {
        mErrorView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    /**
     * ServerListAdapter
     */
    class ItemListAdapter extends BaseAdapter {
        /**
         * Adapter whose rows are a list of view types, one ITEM_TYPE_SERVER per cursor row, so an
         * adapter position is also the cursor position.
         */
        static final int ITEM_TYPE_SERVER = 2;
        private static final String TAG = "ItemListAdapter";
        private ContextWrapper mContextWrapper;
        private OnThumbRequest mOnThumbRequest;
        private Cursor mServerCursor;
        private ArrayList<Integer> mItemList = new ArrayList<Integer>();
        /**
         * Read directly by the outer activity to decide the progress bar's visibility.
         */
        private boolean mIsProgress = false;

        public ItemListAdapter(ContextWrapper contextWrapper,
                Cursor serverCursor, OnThumbRequest onThumbRequest,
                NetworkStubFactory networkStubFactory) {
            mContextWrapper = contextWrapper;
            mServerCursor = serverCursor;
            mOnThumbRequest = onThumbRequest;
            mNetworkStubFactory = networkStubFactory;
        }

        public void setProgress(boolean isProgress) {
            mIsProgress = isProgress;
        }

        public void changeServerCursor(Cursor serverCursor) {
            // Only the reference changes; closing the old cursor and moving observers stay with
            // the caller in refreshViews.
            if (serverCursor != mServerCursor) {
                mServerCursor = serverCursor;
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        public Cursor getServerCursor() {
            return mServerCursor;
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so callers identify servers from cursor columns rather than
            // ids.
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the shared cursor itself moved to the row, or null when it is missing,
            // closed or the move fails.
            int cursorPosition = position;
            return (mServerCursor != null && !mServerCursor.isClosed() &&
                    mServerCursor.moveToPosition(cursorPosition)) ? mServerCursor : null;
        }

        @Override
        public int getItemViewType(int position) {
            // Negative stored values are reported as -1; the list built here holds only
            // ITEM_TYPE_SERVER.
            int viewType = mItemList.get(position);
            if (viewType < 0) {
                viewType = -1;
            }
            return viewType;
        }

        public void createItemList() {
            // Order of checks: no link shows type 1; clearing shows 4; rows fill the list; no rows
            // shows 4 while progress runs, else 3. Example: a link up, three rows and no clearing
            // give a count of 3 and the error view hidden.
            mItemList.clear();
            if (mIsAccessPointConnected || mIsWifiDirectConnnected) {
                dismissErrorMessage();
                if(mIsClearingDmsList) {
                    showErrorMessage(4);
                }
                else if (mServerCursor != null && !mServerCursor.isClosed() &&
                        mServerCursor.getCount() != 0) {
                    // One entry per row, walking the cursor from first to last, so the count
                    // equals the cursor's row count.
                    if (mServerCursor.moveToFirst()) {
                        do {
                            mItemList.add(ITEM_TYPE_SERVER);
                        } while (mServerCursor.moveToNext());
                    }
                    Log.v(TAG, "createItemList/out : " + mItemList.size());
                } else {
                    if (mIsProgress) {
                        showErrorMessage(4);
                    } else {
                        showErrorMessage(3);
                    }
                }
            } else {
                // With no link the timer is cancelled and the progress bar hidden here, since no
                // timeout should run.
                showErrorMessage(1);
                cancelProgressTimeoutTimer();
                findViewById(R.id.progress).setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = mItemList.get(position);
            View view = null;
            // Unknown view types return null.
            switch (viewType) {
            case ITEM_TYPE_SERVER:
                view = getServerItemView(position, convertView, parent);
                break;
            default:
                break;
            }
            return view;
        }

        private View getServerItemView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // A recycled view is reused only if it was inflated for this same position, since its
            // id is set to the position at inflation; otherwise a new view and holder are created.
            if (convertView == null ||
                    convertView.getId() != position || convertView.getTag() == null) {
                /* create new view */
                view = View.inflate(mContextWrapper, R.layout.listitem_image_one_textlines, null);
                TextView textView = (TextView) view.findViewById(R.id.text1);
                ImageView imageView = (ImageView) view.findViewById(R.id.image);
                ViewHolder viewHolder = new ViewHolder(textView, imageView);
                view.setTag(viewHolder);
                view.setId(position);
            } else {
                view = convertView;
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            int cursorPosition = position;
            // If the cursor cannot reach this row the view is returned with whatever the holder
            // last showed.
            if (mServerCursor != null && !mServerCursor.isClosed() &&
                    mServerCursor.moveToPosition(cursorPosition)) {
                int index = mServerCursor.getColumnIndex(UpnpServiceCp.FRIENDLY_NAME);
                String name = mServerCursor.getString(index);
                holder.textView.setText(name);
                Bitmap thumb = null;
                byte[] blob = mServerCursor
                        .getBlob(mServerCursor.getColumnIndex(UpnpServiceCp.ICONLIST));
                if (blob != null) {
                    IconList iconList = IconList.blob2IconList(blob);
                    if (iconList != null) {
                        String[] deviceIconUrlAndMimeType =
                                LibraryUtil.getDeviceIconUrl(iconList);
                        if (deviceIconUrlAndMimeType != null &&
                                deviceIconUrlAndMimeType.length > 0) {
                            // The thumb comes through the callback, which returns null while the
                            // icon is still loading.
                            if (mOnThumbRequest != null) {
                                thumb = mOnThumbRequest.requestThumb(deviceIconUrlAndMimeType[0]);
                            }
                        }
                    }
                }
                if (thumb != null) {
                    holder.imageView.setImageBitmap(thumb);
                } else {
                    // The default icon covers no icon list, no URL and a load not yet finished
                    // alike.
                    holder.imageView.setImageResource(R.drawable.dlna_default_server_icn);
                }
            }
            return view;
        }
    }

    /**
     * Holds the row's text and image views in the view's tag so getServerItemView does not look
     * them up again.
     */
    static final class ViewHolder {
        ViewHolder(TextView textView, ImageView imageView) {
            this.textView = textView;
            this.imageView = imageView;
        }

        TextView textView;
        ImageView imageView;
    }

    /**
     * Runs on mEventHandlerThread, so the network fetch and decode of icons stay off the UI
     * thread.
     */
    private class EventHandler extends Handler {

        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while the activity is finishing are ignored.
            if (!isFinishing()) {
                switch (msg.what) {
                case MSG_EVENT_HANDLER_UPDATE_THUMB:
                    String thumbData = (String) msg.obj;
                    if (mImageMap != null) {
                        // Rechecked here because several requests for one URL may be queued before
                        // the first load completes.
                        if (!mImageMap.containsKey(thumbData)) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // The image size is read into the options first; if that fails nothing
                            // is cached and the next getView for the row requests the icon again.
                            boolean success = ImageUtil.getImageSize(mHttpStubFactory,
                                    thumbData, options);
                            if (success) {
                                Bitmap b = null;
                                try {
                                    // Decodes with the size options and the constants 100 and
                                    // 10000 passed as they stand.
                                    b = ImageUtil.getBitmap(mHttpStubFactory,
                                            thumbData, options, 100, 10000);
                                    if (b != null) {
                                        // Copied to a local because onDestroy may null the field
                                        // during the decode; if the activity is finishing or the
                                        // map is gone the new bitmap is recycled instead of
                                        // cached.
                                        Map<String, Bitmap> imageMap = mImageMap;
                                        if (!isFinishing()
                                                && imageMap != null) {
                                            synchronized(imageMap) {
                                                imageMap.put(thumbData, b);
                                            }
                                            // Triggers a redraw so requestThumb now finds the
                                            // cached bitmap.
                                            notifyDataSetChanged();
                                        } else {
                                            // recycle bitmap if activity is finishing
                                            b.recycle();
                                        }
                                    }
                                } catch (OutOfMemoryError e) {
                                    // An OutOfMemoryError leaves the entry uncached and recycles
                                    // any bitmap already made.
                                    Log.e(TAG, "OutOfMemoryError.");
                                    if (b != null) {
                                        b.recycle();
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    private class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "onReceive/in. accessPointConnected : " + mIsAccessPointConnected);
            // Broadcasts are ignored once finishing, so no bind starts during teardown.
            if (HomeActivity.this.isFinishing()) {
                Log.d(TAG, "Activity is finishing, ignore all registered broadcasts!");
            } else {
                String action = intent.getAction();
                if("android.net.wifi.WIFI_STATE_CHANGED".equals(action)) {
                    // 0 and 1 are the platform's disabling and disabled Wi-Fi states; a missing
                    // extra defaults to 4, the unknown state, which the switch ignores.
                    int wifiState = intent.getIntExtra("wifi_state", 4);
                    switch(wifiState) {
                        case 0:
                        case 1:
                            Log.d(TAG, "Wifi disabled.");
                            // addNetwork runs before the flags are cleared because it reads them
                            // to tell whether a second link remains.
                            addNetwork();
                            mAccessPointNewlyConnected = false;
                            mIsAccessPointConnected = false;
                            break;
                        default:
                            break;
                    }
                } else if ("android.net.wifi.STATE_CHANGE".equals(action)) {
                    NetworkInfo info = intent.getParcelableExtra("networkInfo");
                    if (info != null) {
                        Log.d(TAG, "Wifi status : " + info.getDetailedState());
                        switch (info.getDetailedState()) {
                            case CONNECTED:
                                // With Wi-Fi Direct already up the access point is a second link,
                                // so the service is only retargeted if the SSID changed, and the
                                // flag is set.
                                if (mIsWifiDirectConnnected) {
                                    removeNetwork();
                                    mIsAccessPointConnected = true;
                                } else {
                                    // Example: a first CONNECTED sets the newly-connected flag and
                                    // binds; a second CONNECTED with no DISCONNECTED between finds
                                    // the flag set, unbinds and clears the connected flag, so the
                                    // bind below runs again with the current interface.
                                    if (mAccessPointNewlyConnected) {
                                        unbindAndStopUpnpServiceCp();
                                        notifyDataSetChanged();
                                        mIsAccessPointConnected = false;
                                    }
                                    mAccessPointNewlyConnected = true;
                                    if (!mIsAccessPointConnected) {
                                        // The return value becomes the connected flag, so a failed
                                        // bind leaves it false.
                                        mIsAccessPointConnected = bindToUpnpServiceCp();
                                    }
                                }
                                break;
                            case DISCONNECTED:
                                // Same order as the disabled case: addNetwork first, then both
                                // access-point flags are cleared.
                                addNetwork();
                                mAccessPointNewlyConnected = false;
                                mIsAccessPointConnected = false;
                                break;
                            default:
                                break;
                        }
                    }
                }
                Log.v(TAG, "onReceive/out. accessPointConnected : " + mIsAccessPointConnected);
            }
        }
    }

    @Override
    public void onStatusChange(WifiP2pState.WifiP2pStatus status) {
        // Status changes during finishing are ignored like the Wi-Fi broadcasts.
        if (HomeActivity.this.isFinishing()) {
            Log.d(TAG, "Activity is finishing, ignore all registered broadcasts!");
        } else {
            switch (status) {
            case DISCONNECTED:
            case DISABLED:
                // addNetwork reads the flags before the Wi-Fi Direct ones are cleared, so it can
                // tell whether the access point remains.
                addNetwork();
                mWifiDirectNewlyConnected = false;
                mIsWifiDirectConnnected = false;
                Log.d(TAG, "wifiDirect status: disconnected");
                break;
            case CONNECTED:
                Log.d(TAG, "wifiDirect status: connected");
                // Mirrors the Wi-Fi receiver with the roles swapped: with the access point up,
                // Wi-Fi Direct is a second link and only the SSID check runs; otherwise a repeated
                // CONNECTED unbinds and rebinds.
                if (mIsAccessPointConnected) {
                    removeNetwork();
                    mIsWifiDirectConnnected = true;
                } else {
                    if (mWifiDirectNewlyConnected) {
                        unbindAndStopUpnpServiceCp();
                        notifyDataSetChanged();
                        mIsWifiDirectConnnected = false;
                    }
                    mWifiDirectNewlyConnected = true;
                    if (!mIsWifiDirectConnnected) {
                        mIsWifiDirectConnnected = bindToUpnpServiceCp();
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * The Handler is created while the activity's fields are initialised, on the main thread, so
     * onChange runs on the UI thread.
     */
    private ContentObserver mContentObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications() {
            // Returning true means changes reported by this observer itself are delivered too.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // update view
            if (!isFinishing()) {
                // New provider data ends the clearing state and restarts the progress timeout
                // before the list is rebuilt.
                mIsClearingDmsList = false;
                // set progress for Separator
                setProgressOnSeparator();
                if (mAdapter != null) {
                    mAdapter.createItemList();
                }
                notifyDataSetChanged();
            }
        }
    };

    private DataSetObserver mDataSetObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            // Also ends the clearing state, but unlike the content observer leaves the progress
            // timer as it is.
            mIsClearingDmsList = false;
            if (mAdapter != null) {
                mAdapter.createItemList();
            }
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            // Invalidation is only forwarded to the adapter on the UI thread; the item list is not
            // rebuilt here.
            notifyDataSetInvalidated();
        }
    };

    public class PacketSendAsyncTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // Exactly one argument, the MAC address, is expected; any other count does nothing,
            // and send failures are only logged.
            if (params.length == 1) {
                try {
                    MagicPacket.sendMagicPacket(params[0]);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
            return null;
        }
    }
}
