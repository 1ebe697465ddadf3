/*
 * Lets the user browse one UPnP server's content, identified by the SERVER_UDN extra, starting at
 * the OBJECT_ID extra or at root "0" when that extra is missing. onCreate reads the intent extras,
 * picks stub factories for context, HTTP and network access, and builds the view manager. It then
 * registers its receivers and a content observer, and binds to the UPnP control-point service only
 * when a network interface name is found. Once the service connects, the first sub view starts
 * either at once or, when LibraryUtil.isDtcpPlayerInstalled is true, after a check on a background
 * handler thread whose result comes back to the UI thread. Errors appear either as a full-screen
 * view inside the body frame or as numbered dialogs that wait until the activity is in the
 * foreground. The view manager drives the content shown and calls back through the
 * IActivityCallback methods here.
 */
package com.sonyericsson.dlna.library;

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
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.huey.dlna.IUpnpServiceCp;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.PrefUtil;
import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.WelcomeGuideActivity;
import com.sonyericsson.dlna.common.ContentQueryUtil;
import com.sonyericsson.dlna.common.DeviceCategory;
import com.sonyericsson.dlna.common.DialogUtil;
import com.sonyericsson.dlna.common.DisplayUtil;
import com.sonyericsson.dlna.common.IStorageProperty;
import com.sonyericsson.dlna.common.NetworkUtil;
import com.sonyericsson.dlna.common.StorageProperty;
import com.sonyericsson.dlna.common.UpnpServiceCpUtil2;
import com.sonyericsson.dlna.common.WifiP2pState;
import com.sonyericsson.dlna.common.stub.ContextWrapperStubFactory;
import com.sonyericsson.dlna.common.stub.HttpStubFactory;
import com.sonyericsson.dlna.common.stub.NetworkStubFactory;
import com.sonyericsson.dlna.library.view.IActivityCallback;
import com.sonyericsson.dlna.library.view.IViewManager;
import com.sonyericsson.dlna.library.view.ViewManagerImp;

import java.text.DateFormat;

/**
 * Acts as the ServiceConnection that receives the UPnP binder and as the IActivityCallback the
 * view manager uses to reach views, menus and dialogs. As a Wi-Fi P2P listener, it sends P2P drops
 * into the same network check that Wi-Fi broadcasts use.
 */
public class CdsActivity extends Activity implements ServiceConnection, IActivityCallback,
        WifiP2pState.WifiP2pStatusListener {

    private static final String TAG = "SemcDlna: CdsActivity";

    private static final boolean DEBUG = true;

    /**
     * The only message BDRHandler acts on. It is sent from onServiceConnected and from the button
     * of error type 6.
     */
    private static final int MSG_BDR_IDENTIFY_ASYNC = 0;

    /**
     * Object id used when the intent carries no OBJECT_ID or an empty one.
     */
    private static final String CDS_ROOT = "0";

    /**
     * Dialog id saved by showErrorDialog while in the background, where 0 means none. Only one id
     * is held, so a second call before onResume replaces the first.
     */
    private int mPendingErrorDlgId = 0;

    /**
     * Set in onCreateDialog for every id it is asked for, including ids it has no case for, where
     * the dialog is null.
     */
    private int mCurrentErrorDlgId = 0;

    private Dialog mCurrentErrorDialog = null;

    private String mServerUdn = null;

    private String mServerFn = null;

    private IViewManager mViewManager = null;

    private View mErrorView;

    private FrameLayout mSubFrameLayout = null;

    private RelativeLayout mProgressLayout = null;

    /**
     * Last error type passed to showErrorMessage, and -1 before any. onConfigurationChanged uses
     * it to rebuild the error view.
     */
    private int mErrorType = -1;

    private HttpStubFactory mHttpStubFactory;

    private ContextWrapper mContextWrapper = null;

    /**
     * Read and written only inside synchronized(this) blocks. onCreate checks it before binding.
     */
    private boolean mIsUpnpServiceCpConnected = false;

    /**
     * Set when onCreate binds to the service. onDestroy checks it before unbinding.
     */
    private boolean mIsUpnpServiceCpBound = false;

    /**
     * This flag and the next three make registering and unregistering run at most once each, so
     * onDestroy only unregisters what was registered.
     */
    private boolean mWifiStateChangedReceiverRegistered = false;

    private boolean mScreenStateChangedReceiverRegistered = false;

    private boolean mLowMemoryConditionReceiverRegistered = false;

    private boolean mIsUpnpServiceCpContentObserverRegistered = false;

    /**
     * True between onResume and onPause. It decides whether showErrorDialog shows a dialog at once
     * or defers it.
     */
    private boolean mForeground = false;

    private ActionBar mActionBar = null;

    /**
     * Created only when LibraryUtil.isDtcpPlayerInstalled is true and a network interface was
     * found. Its looper backs mBDRHandler.
     */
    private HandlerThread mBDRHandlerThread = null;

    private UpnpServiceCpContentObserver mUpnpServiceCpContentObserver;

    private Handler mUpnpServiceCpContentObserverHandler;

    /**
     * Milliseconds onDestroy waits for the handler thread to end after quitting its looper.
     */
    private static final int SERVER_ICON_HANDLER_JOIN_WAITING_TIME = 500;

    private static final int MSG_EVENT_HANDLER_GET_SERVER_ICON = 100;

    private ActionMode mCurrentActionMode = null;

    /** Instance of the UPnP-service */
    private IUpnpServiceCp mUpnpServiceCp;

    private BDRHandler mBDRHandler = null;

    /**
     * True from sending MSG_BDR_IDENTIFY_ASYNC until StartSubViewTask runs. While it is true, back
     * presses and the view switch item do nothing.
     */
    private boolean mIsCheckingBDR = false;

    private NetworkStubFactory mNetworkStubFactory;

    /**
     * Captured in onPrepareOptionsMenu. It stays null until the menu is first prepared, so
     * setSwitchOptionMenuStatus has no effect before then.
     */
    private MenuItem mSwitchViewMenuItem = null;

    private static final boolean FUNCTION = true;

    private IStorageProperty mStorageProperty;

    /**
     * Taken from the MOVIE_APP extra, and false when the extra is missing.
     */
    private boolean mIsMovieMode = false;

    /**
     * Reacts only to the storage-low broadcast, showing dialog 10, which onCreateDialog builds
     * with setupFinishingErrorAlertDialog.
     */
    private BroadcastReceiver mLowMemoryConditionReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (FUNCTION) {
                // Broadcasts can still arrive between finish() and the unregistering in onDestroy.
                // This check keeps them from showing dialogs on a closing activity.
                if (isFinishing()) {
                    Log.d(TAG, "Activity is finishing, ignore all registered broadcasts!");
                    return;
                }
                // A broadcast with no action is dropped before the string compare.
                if (null == context || null == intent || null == intent.getAction()) {
                    return;
                }

                String action = intent.getAction();
                if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)) {

                    // Popup warning dialog
                    showErrorDialog(10);
                }
            }
        }
    };

    /**
     * Both the Wi-Fi state and network state actions lead to netwokChanged. That method only
     * reports loss of the network and never restores the browsing view.
     */
    private BroadcastReceiver mWifiStateChangedBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (FUNCTION) {
                if (isFinishing()) {
                    Log.d(TAG, "Activity is finishing, ignore all registered broadcasts!");
                    return;
                }

                if (null == context || null == intent) {
                    return;
                }
                final String action = intent.getAction();
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)
                        || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    netwokChanged();
                }
            }
        }
    };

    /**
     * When the screen turns off while the view manager is still querying, the progress overlay is
     * forced visible.
     */
    private BroadcastReceiver mScreenStateChangedBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (FUNCTION) {
                if (isFinishing()) {
                    Log.d(TAG, "Activity is finishing, ignore all registered broadcasts!");
                    return;
                }

                if (null == context || null == intent) {
                    return;
                }
                final String action = intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    if (mViewManager.isQuerying()) {
                        setVisivilityForProgressBar(true);
                    }
                }
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG) {
            Log.v(TAG, "onCreate/in");
        }
        // Dual-pane tablets are locked to landscape before the layout is set.
        if (DeviceCategory.getDeviceCategory() == DeviceCategory.Category.TABLET_DUAL) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.library);

        // Get values from bundle
        int viewMode = 0;
        String objectId = null;
        String contextWrapperStubFactoryClassName = null;
        String httpStubFactoryClassName = null;
        String networkStubFactoryClassName = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mServerUdn = extras.getString("SERVER_UDN");
            mIsMovieMode = extras.getBoolean("MOVIE_APP");
            mServerFn = extras.getString("SERVER_FRIENDLY_NAME");
            objectId = extras.getString("OBJECT_ID");
            contextWrapperStubFactoryClassName = extras.getString("CONTEXT_WRAPPER_STUB_FACTORY");
            httpStubFactoryClassName = extras.getString("HTTP_STUB_FACTORY");
            networkStubFactoryClassName = extras.getString("NETWORK_STUB_FACTORY");
            // Falls back to view mode 0 when the extra is absent.
            viewMode = extras.getInt("VIEW_CONTROLLER_MODE", 0);
            // A missing or null StorageProperty extra is replaced by a StorageProperty built on
            // this activity, so mStorageProperty is never null after onCreate.
            mStorageProperty = (IStorageProperty) extras.getSerializable("StorageProperty");

            if (mStorageProperty == null) {
                mStorageProperty = new StorageProperty(this);
            }
        } else {
            mStorageProperty = new StorageProperty(this);
        }

        // Log parameters
        if (DEBUG) {
            Log.d(TAG, "Udn: " + mServerUdn);
            Log.d(TAG, "Fn: " + mServerFn);
            Log.d(TAG, "contextWrapperStubFactory: " + contextWrapperStubFactoryClassName);
            Log.d(TAG, "httpStubFactory: " + httpStubFactoryClassName);
            Log.d(TAG, "networkStubFactory: " + networkStubFactoryClassName);
        }

        // Initialize stubs
        ContextWrapperStubFactory contextWrapperStubFactory = null;
        // A named factory is tried first. If no name was given, or the lookup returns null, the
        // default class name is used instead. The HTTP and network factories below follow the same
        // fallback with fixed class names.
        if (contextWrapperStubFactoryClassName != null) {
            contextWrapperStubFactory = ContextWrapperStubFactory.getFactory(contextWrapperStubFactoryClassName);
        }
        if (contextWrapperStubFactory == null) {
            contextWrapperStubFactory = ContextWrapperStubFactory
                    .getFactory(ContextWrapperStubFactory.DEFAULT_CLASS_NAME);
        }
        mContextWrapper = contextWrapperStubFactory.getContextWrapper(this);

        if (httpStubFactoryClassName != null) {
            mHttpStubFactory = HttpStubFactory.getFactory(httpStubFactoryClassName);
        }
        if (mHttpStubFactory == null) {
            mHttpStubFactory = HttpStubFactory.getFactory("com.sonyericsson.dlna.common.stub.HttpStubFactoryImpl");
        }

        if (networkStubFactoryClassName != null) {
            mNetworkStubFactory = NetworkStubFactory.getFactory(networkStubFactoryClassName);
        }
        if (mNetworkStubFactory == null) {
            mNetworkStubFactory = NetworkStubFactory
                    .getFactory("com.sonyericsson.dlna.common.stub.NetworkStubFactoryImpl");
        }

        // Views must exist before anything below can call setVisivilityForProgressBar or add sub
        // views to the body frame.
        initiateViews();

        // Registration happens before the network check, so an early return still leaves the
        // receivers registered and onDestroy still releases them through their flags.
        registerWifiChangedBroadcastReceiver();
        registerLowMemoryConditionReceiver();
        registerScreenChangedBroadcastReceiver();
        registerUpnpServiceCpContentObserver();

        if (objectId == null || objectId.isEmpty()) {
            objectId = CDS_ROOT;
        }

        // Built before the network check because the no-interface path calls
        // mViewManager.useSubView and setSwitchMenuItemEnable.
        mViewManager = new ViewManagerImp(mContextWrapper, mServerUdn, mServerFn, objectId, this, mHttpStubFactory,
                viewMode);

        // onDestroy removes the listener under the same condition, so add and remove stay paired.
        if (NetworkUtil.isWifiDirectEnabled()) {
            WifiP2pState.addStatusListener(this);
        }

        // The value returned by getNetworkInterfaceName is what the service later receives under
        // UpnpServiceCp.NETWORK_INTERFACE.
        String IPAddress = NetworkUtil.getNetworkInterfaceName(mNetworkStubFactory.getNetworkInterfaceEx());
        // With no interface, error type 1 is shown with the Wi-Fi flag and onCreate returns early.
        // The service is never bound, no handler thread starts, and onServiceConnected never runs.
        if (IPAddress == null || IPAddress.length() == 0) {
            // Wi-Fi is not active that means Network interface
            // is not available, no need to proceed UPnP service
            showErrorMessage(1, true);
            mViewManager.setSwitchMenuItemEnable(false);
            return;
        }
        setSystemTimeFormat();

        // The handler thread exists only when LibraryUtil.isDtcpPlayerInstalled is true.
        // onServiceConnected and the type 6 button check the same condition before posting to it.
        if (LibraryUtil.isDtcpPlayerInstalled(mContextWrapper)) {
            mBDRHandlerThread = new HandlerThread(CdsActivity.class.getSimpleName() + "$BDRHandler");
            mBDRHandlerThread.start();
            mBDRHandler = new BDRHandler(mBDRHandlerThread.getLooper());
        }
        synchronized (this) {
            if (!mIsUpnpServiceCpConnected) {
                // The launch extras, or a new Bundle when there were none, are passed to
                // bindToService with the interface added.
                if (extras == null) {
                    extras = new Bundle();
                }
                // Add NetworkInterface to param
                extras.putString(UpnpServiceCp.NETWORK_INTERFACE, IPAddress);
                UpnpServiceCpUtil2.bindToService(mContextWrapper, this, extras);
                mIsUpnpServiceCpBound = true;
            }
        }

        paddingSubTitle();

        if (DEBUG) {
            Log.v(TAG, "onCreate/out");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (DEBUG) {
            Log.v(TAG, "onResume/in");
        }

        // Storage mode is reloaded from preferences on each resume, so changes made elsewhere
        // apply here.
        StorageProperty.setCurrentStorageMode(PrefUtil.getCurrentDataStorage(mContextWrapper));

        // Date and time formats are read again because the user may change the system format while
        // this activity is in the background.
        setSystemTimeFormat();

        mForeground = true;

        // The progress overlay made visible in onStop is hidden again, but only if no query is
        // still running.
        if (!mViewManager.isQuerying()) {
            setVisivilityForProgressBar(false);
        }

        mSubFrameLayout.requestFocus();

        // Show pending popup
        if (mPendingErrorDlgId != 0) {
            showDialog(mPendingErrorDlgId);
            mPendingErrorDlgId = 0;
        }

        if (DEBUG) {
            Log.v(TAG, "onResume/out");
        }
    }

    /**
     * showDialog calls onCreateDialog only the first time an id is used and reuses that dialog
     * afterwards.
     */
    @Override
    public void showErrorDialog(int errorDialogId) {
        // Show dialog now if in foreground.
        // Otherwise show it when the activity resumes
        if (!mForeground) {
            mPendingErrorDlgId = errorDialogId;
        } else {
            showDialog(errorDialogId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (DEBUG) {
            Log.v(TAG, "onPause/in");
        }

        mForeground = false;

        if (DEBUG) {
            Log.v(TAG, "onPause/out");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (DEBUG) {
            Log.v(TAG, "onStop/in");
        }

        // Leaves the progress overlay showing while stopped. onResume decides whether to hide it.
        setVisivilityForProgressBar(true);
        if (DEBUG) {
            Log.v(TAG, "onStop/out");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (DEBUG) {
            Log.v(TAG, "onDestroy/in");
        }

        // The view manager is released first, before the service it may use is unbound.
        mViewManager.onDestroy();

        synchronized (this) {
            // Unbinds whenever onCreate bound, whether or not the service is connected now.
            if (mIsUpnpServiceCpBound) {
                UpnpServiceCpUtil2.unbindAndStopService(mContextWrapper, false, getIntent().getExtras());
                mIsUpnpServiceCpBound = false;
            }
        }

        if (LibraryUtil.isDtcpPlayerInstalled(mContextWrapper)) {
            if (mBDRHandlerThread != null) {
                // Quitting the looper ends the thread's loop. The join then waits up to 500 ms,
                // and an interrupt is only logged.
                mBDRHandlerThread.getLooper().quit();
                try {
                    mBDRHandlerThread.join(SERVER_ICON_HANDLER_JOIN_WAITING_TIME);
                } catch (InterruptedException e) {
                    Log.e(TAG, "InterruptedException when call mBDRHandlerThread.join() in onDestory");
                }
            }
            mBDRHandlerThread = null;
            mBDRHandler = null;
        }

        if (mWifiStateChangedReceiverRegistered) {
            mContextWrapper.unregisterReceiver(mWifiStateChangedBroadcastReceiver);
            mWifiStateChangedReceiverRegistered = false;
        }

        if (NetworkUtil.isWifiDirectEnabled()) {
            WifiP2pState.removeStatusListener(this);
        }

        if (mLowMemoryConditionReceiverRegistered) {
            mContextWrapper.unregisterReceiver(mLowMemoryConditionReciever);
            mLowMemoryConditionReceiverRegistered = false;
        }

        if (mScreenStateChangedReceiverRegistered) {
            mContextWrapper.unregisterReceiver(mScreenStateChangedBroadcastReceiver);
            mScreenStateChangedReceiverRegistered = false;
        }

        unregisterUpnpServiceCpContentObserver();

        if (DEBUG) {
            Log.v(TAG, "onDestroy/out");
        }
    }

    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
        if (DEBUG) {
            Log.v(TAG, "onServiceConnected: " + className.getShortClassName());
        }

        synchronized (this) {
            mIsUpnpServiceCpConnected = true;
        }
        // Once the binder is set, getUpnpServiceError can query the service. Until then it returns
        // 0.
        mUpnpServiceCp = IUpnpServiceCp.Stub.asInterface(service);
        setVisivilityForProgressBar(true);
        // When LibraryUtil.isDtcpPlayerInstalled is true, the first view waits for the background
        // check and mIsCheckingBDR blocks navigation meanwhile. Otherwise the current view mode is
        // started directly on this thread.
        if (LibraryUtil.isDtcpPlayerInstalled(mContextWrapper)) {
            if (mBDRHandler != null) {
                mIsCheckingBDR = true;
                mBDRHandler.sendEmptyMessage(MSG_BDR_IDENTIFY_ASYNC);
            }
        } else {
            mViewManager.setCurrentViewGone();
            mViewManager.setViewMode(mViewManager.getCurrentViewMode(), true);
            mViewManager.startSubView();
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName className) {
        if (DEBUG) {
            Log.v(TAG, "onServiceDisconnected: " + className.getShortClassName());
        }

        synchronized (this) {
            mIsUpnpServiceCpConnected = false;
        }
        // Clearing the interface makes getUpnpServiceError return 0 after a disconnect.
        mUpnpServiceCp = null;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        if (DEBUG) {
            Log.v(TAG, "onConfigurationChanged/in");
        }

        super.onConfigurationChanged(newConfig);

        // Rebuild the error view for the new configuration if it was visible.
        boolean isErrorViewVisible = mErrorView != null && mErrorView.getVisibility() == View.VISIBLE;

        if (mSubFrameLayout != null) {
            // Listeners are detached and the old view dropped, so getErrorView inflates a fresh
            // view from resources for the new configuration.
            if (mErrorView != null) {
                Button buttonLong = (Button) mErrorView.findViewById(R.id.error_handle_btn_long);
                buttonLong.setOnClickListener(null);
                Button buttonShort = (Button) mErrorView.findViewById(R.id.error_handle_btn_short);
                buttonShort.setOnClickListener(null);

                mSubFrameLayout.removeView(mErrorView);
                mErrorView = null;
            }
            // The new view is filled with the stored mErrorType and handed back to the view
            // manager with the same subtitle rule as showErrorMessage.
            if (isErrorViewVisible) {
                DisplayUtil.modifyErrorMessageView(mErrorType, getErrorView(), getButtonListener(mErrorType));
                mViewManager.useSubView(getErrorView());
                setSubTitle(mErrorType);
            }
        }

        mViewManager.onConfigurationChanged(newConfig, isErrorViewVisible);

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.library_cds, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(final int featureId, final Menu menu) {
        // Menu items are refreshed from the view manager every time the menu opens. The method
        // returns true whether or not a menu was given.
        if (null != menu) {
            super.onMenuOpened(featureId, menu);

            mViewManager.changeMenuItemInfo(menu);
        }
        return true;
    }

    @Override
    public void updateDownloadInfo(final int totalFile) {
        // The selected-file count only shows while an action mode started through
        // startCdsActionMode is active.
        if (null != mCurrentActionMode) {
            mCurrentActionMode.setTitle(String.format(
                    getString(R.string.downloader_strings_selected_total_file_info_txt), totalFile));
        }
    }

    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The switch item is cached here so the view manager can later show, hide or disable it
        // through setSwitchOptionMenuStatus.
        mSwitchViewMenuItem = menu.findItem(R.id.menu_switch_view);

        mViewManager.changeMenuItemInfo(menu);

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);

        boolean result = true;
        switch (item.getItemId()) {

        // Back to home
            case android.R.id.home:
                // Routed through onBackPressed, so the view manager can step back within the tree
                // before the activity finishes.
                onBackPressed();
                break;

            // Enter welcome page
            case R.id.menu_help: {
                // Add Intent to start help activity
                Intent intent = new Intent(mContextWrapper, WelcomeGuideActivity.class);
                intent.putExtra("WELCOME_PAGE_ID", 0);
                intent.putExtra("IS_BDR_SUPPORTED",
                        LibraryUtil.isDtcpPlayerInstalled(mContextWrapper));
                mContextWrapper.startActivity(intent);
                break;
            }

            case R.id.menu_option_home:
                finish();
                break;

            case R.id.menu_switch_view:
                // Switching is ignored while the background check is running, because
                // StartSubViewTask will set the view mode itself.
                if (mIsCheckingBDR) {
                    return true;
                }
                // changeListGridMode returns the icon resource for the new state. The title is
                // chosen to match that icon, and startSubView then redraws in the new mode.
                int icon = mViewManager.changeListGridMode();
                item.setIcon(icon);
                if (icon == R.drawable.dlnalib_cds_view_switch_list_icn) {
                    item.setTitle(R.string.dlna_action_button_title_tip_listview_txt);
                } else if (icon == R.drawable.dlnalib_cds_view_switch_grid_icn) {
                    item.setTitle(R.string.dlna_action_button_title_tip_gridview_txt);
                }
                mViewManager.startSubView();
                break;

            default:
                // Any other item is passed to the view manager, whose return value becomes the
                // result.
                result = mViewManager.onOptionsItemSelected(item);
        }
        return result;
    }

    private void paddingSubTitle() {
        final View subTitleView = findViewById(R.id.lib_head_sub_title_container);
        final int padding = mContextWrapper.getResources()
                .getDimensionPixelSize(R.dimen.lib_dimens_content_padding);
        subTitleView.setPadding(padding, 0, padding, 0);
    }

    private void initiateViews() {
        // lib_body is the frame that receives every sub view and the error view through addView,
        // removeView and getErrorView.
        mSubFrameLayout = (FrameLayout) findViewById(R.id.lib_body);

        mProgressLayout = (RelativeLayout) findViewById(R.id.lib_progress_layout);
        if (DeviceCategory.getDeviceCategory() == DeviceCategory.Category.TABLET_DUAL) {
            int bottomPadding = mContextWrapper.getResources().getDimensionPixelSize(
                    R.dimen.lib_cds_progress_margin_bottom);
            mProgressLayout.setPadding(0, 0, 0, bottomPadding);
        }

        mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            // The title is the SERVER_FRIENDLY_NAME extra, which is null when that extra was not
            // given.
            mActionBar.setTitle(mServerFn);
        }

    }

    @Override
    public void onBackPressed() {
        if (DEBUG) {
            Log.v(TAG, "onBackPressed/in");
        }
        // During the background check the press is ignored. Otherwise the view manager handles it
        // first, and the activity finishes only when the view manager returns false.
        if (!mIsCheckingBDR && !mViewManager.onBackPressed()) {
            finish();
        }
        if (DEBUG) {
            Log.v(TAG, "onBackPressed/out");
        }
    }

    @Override
    public void setVisivilityForProgressBar(final boolean isVisible) {
        mProgressLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores the user's system date and time formats in LibraryUtil.
     */
    private void setSystemTimeFormat() {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);

        LibraryUtil.setDateAndTimeFormat(dateFormat, timeFormat);
    }

    private void registerLowMemoryConditionReceiver() {
        if (FUNCTION) {
            IntentFilter mfilter = new IntentFilter();
            mfilter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
            if (!mLowMemoryConditionReceiverRegistered) {
                mContextWrapper.registerReceiver(mLowMemoryConditionReciever, mfilter);
                mLowMemoryConditionReceiverRegistered = true;
            }
        }
    }

    private void netwokChanged() {
        // Both tests must pass. A non-empty interface string is not enough if neither an access
        // point nor a Wi-Fi Direct link is reported connected, and either failure shows error type
        // 1 and disables the switch item.
        String IPAddress = NetworkUtil.getConnectedInterfaces(
                mNetworkStubFactory.getConnectivityManagerEx(mContextWrapper),
                mNetworkStubFactory.getNetworkInterfaceEx());

        boolean isConnectionOK = NetworkUtil.isAccessPointConnected(
                mNetworkStubFactory.getConnectivityManagerEx(mContextWrapper))
                || NetworkUtil.isWifiDirectConnected();

        if (IPAddress == null || IPAddress.length() == 0 || isConnectionOK == false) {
            Log.d(TAG, "onReceive $ wifi disconnected!");
            showErrorMessage(1, true);
            mViewManager.setSwitchMenuItemEnable(false);
        }
    }

    private void registerWifiChangedBroadcastReceiver() {
        if (FUNCTION) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            if (!mWifiStateChangedReceiverRegistered) {
                mContextWrapper.registerReceiver(mWifiStateChangedBroadcastReceiver, filter);
                mWifiStateChangedReceiverRegistered = true;
            }
        }
    }

    private void registerScreenChangedBroadcastReceiver() {
        if (FUNCTION) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            if (!mScreenStateChangedReceiverRegistered) {
                mContextWrapper.registerReceiver(mScreenStateChangedBroadcastReceiver, filter);
                mScreenStateChangedReceiverRegistered = true;
            }
        }
    }

    private void registerUpnpServiceCpContentObserver() {
        if (FUNCTION) {
            if (!mIsUpnpServiceCpContentObserverRegistered) {
                // The Handler binds to the looper of the thread calling onCreate, so onChange runs
                // on the UI thread and can show dialogs.
                mUpnpServiceCpContentObserverHandler = new Handler();
                mUpnpServiceCpContentObserver = new UpnpServiceCpContentObserver(
                        mUpnpServiceCpContentObserverHandler);
                // Passing true also delivers changes to URIs below UpnpServiceCp.CONTENT_URI.
                mContextWrapper.getContentResolver().registerContentObserver(UpnpServiceCp.CONTENT_URI, true,
                        mUpnpServiceCpContentObserver);
                mIsUpnpServiceCpContentObserverRegistered = true;
            }
        }
    }

    private void unregisterUpnpServiceCpContentObserver() {
        if (FUNCTION) {
            // References are dropped after unregistering, and the flag reset allows a later
            // register to start clean.
            if (mIsUpnpServiceCpContentObserverRegistered) {
                if (mUpnpServiceCpContentObserver != null) {
                    mContextWrapper.getContentResolver().unregisterContentObserver(
                            mUpnpServiceCpContentObserver);
                    mUpnpServiceCpContentObserver = null;
                }
                if (mUpnpServiceCpContentObserverHandler != null) {
                    mUpnpServiceCpContentObserverHandler = null;
                }
                mIsUpnpServiceCpContentObserverRegistered = false;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {

            // Ids 10 and 11 use setupFinishingErrorAlertDialog, id 12 uses setupErrorAlertDialog
            // with a null last argument, and ids 13 to 20 are plain OK dialogs differing only in
            // message.
            case 10: {
                dialog = DialogUtil.setupFinishingErrorAlertDialog(this, R.string.bdr_popup_title_note_txt,
                        R.string.dlnalib_strings_cds_err_dialog_low_memory_msg_txt, false,
                        0);
                break;
            }

            case 11: {
                dialog = DialogUtil.setupFinishingErrorAlertDialog(this, R.string.bdr_popup_title_note_txt,
                        R.string.dlnalib_strings_cds_err_dialog_server_error_message_txt, false,
                        0);
                break;
            }
            case 12: {
                dialog = DialogUtil.setupErrorAlertDialog(
                        this,
                        R.string.bdr_popup_title_note_txt,
                        R.string.pushplayer_gallery_strings_err_dialog_unsupported_format_msg_txt,
                        null);
                break;
            }
            case 13: {
                dialog = DialogUtil.buildupInfoDialogWithOkButton(this, R.string.bdr_popup_title_note_txt,
                        R.string.bdr_pull_player_popup_unsecured_net_txt);
                break;
            }
            case 14: {
                dialog = DialogUtil.buildupInfoDialogWithOkButton(this, R.string.bdr_popup_title_note_txt,
                        R.string.bdr_move_toast_memory_full_error_txt);
                break;
            }
            case 15: {
                dialog = DialogUtil.buildupInfoDialogWithOkButton(
                        this,
                        R.string.bdr_popup_title_note_txt,
                        (LibraryUtil.isCurrentDeviceTablet() ? R.string.bdr_move__tbl_dialog_large_file_error_txt
                         : R.string.bdr_move_dialog_large_file_error_txt));
                break;
            }
            case 16: {
                dialog = DialogUtil.buildupInfoDialogWithOkButton(this, R.string.bdr_popup_title_note_txt,
                        R.string.bdr_move_toast_sdcard_unavailable_error_txt);
                break;
            }
            case 17: {
                dialog = DialogUtil.buildupInfoDialogWithOkButton(this, R.string.bdr_popup_title_note_txt,
                        R.string.bdr_move_download_stream_error_txt);
                break;
            }
            case 18: {
                dialog = DialogUtil.buildupInfoDialogWithOkButton(this, R.string.bdr_popup_title_note_txt,
                        R.string.bdr_move_dialog_nonsecured_wifi_error_txt);
                break;
            }
            case 19: {
                dialog = DialogUtil.buildupInfoDialogWithOkButton(this, R.string.bdr_popup_title_note_txt,
                        R.string.bdr_move_dialog_already_waiting_error_txt);
                break;
            }
            case 20: {
                dialog = DialogUtil.buildupInfoDialogWithOkButton(this, R.string.bdr_popup_title_note_txt,
                        R.string.bdr_move_dialog_protected_error_txt);
                break;
            }
        }
        // Recorded for every id, so an id with no case leaves both fields reflecting a null
        // dialog.
        mCurrentErrorDlgId = id;
        mCurrentErrorDialog = dialog;
        return dialog;
    }

    private View getErrorView() {
        // The view is inflated lazily, starts INVISIBLE and is added to the body frame once. Later
        // calls return the same instance until onConfigurationChanged clears it.
        if (mErrorView == null) {
            mErrorView = LayoutInflater.from(this).inflate(R.layout.error_fullscr, null);
            mErrorView.setVisibility(View.INVISIBLE);
            if (null != mSubFrameLayout) {
                mSubFrameLayout.addView(mErrorView);
            }

        }
        return mErrorView;
    }

    @Override
    public void showErrorMessage(final int errorType) {
        // mErrorType is set first so a later configuration change can rebuild the same error.
        mErrorType = errorType;
        DisplayUtil.modifyErrorMessageView(errorType, getErrorView(), getButtonListener(errorType));
        setSubTitle(errorType);

        mViewManager.useSubView(getErrorView());
    }

    public void showErrorMessage(final int errorType, boolean isWifiErrorMessage) {
        mErrorType = errorType;
        DisplayUtil.modifyErrorMessageView(errorType, getErrorView(), getButtonListener(errorType));
        setSubTitle(errorType);

        // Same as the one-argument form, but passes the Wi-Fi flag on to useSubView. The
        // no-network paths use this form.
        mViewManager.useSubView(getErrorView(), isWifiErrorMessage);
    }

    private void setSubTitle(final int errorType) {
        // Types 7 and 1 leave the subtitle as it is. Any other type, for example 9, sets the
        // unknown-divider string.
        if (errorType != 7 && errorType != 1) {
            setSubTitle(getString(R.string.dlna_server_error_divider_unknown_txt));
        }
    }

    /**
     * Returns null for types without a button action, and that null is passed on to
     * DisplayUtil.modifyErrorMessageView.
     */
    private View.OnClickListener getButtonListener(final int errorType) {
        View.OnClickListener listener = null;

        switch (errorType) {
            // Opens the system Wi-Fi settings screen.
            case 1: // no wifi
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        mContextWrapper.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                };
                break;
            case 6:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Repeats the start sequence of onServiceConnected, including blocking
                        // navigation during the background check.
                        if (LibraryUtil.isDtcpPlayerInstalled(mContextWrapper)) {
                            if (mBDRHandler != null) {
                                mIsCheckingBDR = true;
                                mBDRHandler.sendEmptyMessage(MSG_BDR_IDENTIFY_ASYNC);
                            }
                        } else {
                            mViewManager.setCurrentViewGone();
                            mViewManager.setViewMode(mViewManager.getCurrentViewMode(), true);
                            mViewManager.startSubView();
                        }
                    }
                };
                break;
            case 9:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Asks the view manager to reload the current sub view.
                        mViewManager.refreshSubView();
                    }
                };
                break;
            default:
                break;
        }

        return listener;
    }

    @Override
    public void addView(final View view) {
        if (mSubFrameLayout != null) {
            mSubFrameLayout.addView(view);
        }
    }

    @Override
    public void removeView(final View view) {
        if (mSubFrameLayout != null) {
            mSubFrameLayout.removeView(view);
        }
    }

    @Override
    public void setSubTitle(final String text) {
        final TextView subTitle = (TextView) findViewById(R.id.lib_head_sub_title);
        subTitle.setText(text);
    }

    @Override
    public void setSubTitleVisibility(final int visibility) {
        final TextView subTitle = (TextView) findViewById(R.id.lib_head_sub_title);
        subTitle.setVisibility(visibility);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setActionBarVisibility(final int visibility) {
        if (mActionBar != null) {
            // INVISIBLE and GONE both hide the action bar. Any other value is ignored.
            switch (visibility) {
                case View.VISIBLE:
                    mActionBar.show();
                    break;
                case View.INVISIBLE:
                case View.GONE:
                    mActionBar.hide();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void requestFocusFromSubFrameLayout() {
        if (mSubFrameLayout != null) {
            mSubFrameLayout.requestFocus();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void bringChildToFrontFromSubFrameLayout(final View child) {
        if (mSubFrameLayout != null) {
            mSubFrameLayout.bringChildToFront(child);
        }
    }

    @Override
    public void optionmenuChanged() {
        // Makes the system call onPrepareOptionsMenu again, which re-caches the switch item and
        // refreshes item states.
        invalidateOptionsMenu();
    }

    @Override
    public boolean isForeground() {
        return mForeground;
    }

    @Override
    public void inflateMenu(final int menuRes, final Menu menu) {
        getMenuInflater().inflate(menuRes, menu);
    }

    @Override
    public ActionMode startCdsActionMode(final ActionMode.Callback callback) {
        // The mode is stored so updateDownloadInfo can set its title.
        mCurrentActionMode = super.startActionMode(callback);
        return mCurrentActionMode;
    }

    @Override
    public void setSwitchOptionMenuStatus(final boolean isShown, final boolean isEnable) {
        if (mSwitchViewMenuItem != null) {
            mSwitchViewMenuItem.setVisible(isShown);
            mSwitchViewMenuItem.setEnabled(isEnable);
        }
    }

    /**
     * Show the server error view if the UPnP service reports a known error.
     * 
     * @return true if error handled false if no error occurs
     */
    private boolean handleUpnpServiceError() {
        int error = getUpnpServiceError();
        boolean resultHandled = false;
        // Only service error codes 2006, 2103 and 2104 are handled, by hiding progress, disabling
        // the switch item and showing error type 7. Every other value, including 0, returns false.
        switch (error) {
            case 2006:
            case 2103:
            case 2104:
                resultHandled = true;
                setVisivilityForProgressBar(false);
                mViewManager.setSwitchMenuItemEnable(false);
                showErrorMessage(7);
                break;

            default:
                break;
        }
        return resultHandled;
    }

    /**
     * Get UPnP service error code.
     * 
     * @return UPnP service error code
     */
    private int getUpnpServiceError() {
        // Returns 0 when no service is bound or the remote call fails, which
        // handleUpnpServiceError treats as no error.
        int error = 0;
        if (mUpnpServiceCp != null) {
            try {
                error = mUpnpServiceCp.getLastError(mServerUdn);
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException when call getUpnpServiceError()");
            }
        }

        return error;
    }

    @Override
    public IStorageProperty getStorageProperty() {
        return mStorageProperty;
    }

    @Override
    public boolean isInMovieMode() {
        return mIsMovieMode;
    }

    @Override
    public void onStatusChange(final WifiP2pState.WifiP2pStatus status) {
        if (isFinishing()) {
            Log.d(TAG, "Activity is finishing, ignore all registered broadcasts!");
            return;
        }

        // Only losing or disabling the P2P link triggers the connection check. Other states are
        // ignored.
        switch (status) {
            case DISCONNECTED: // WiFi P2P disconnected
            case DISABLED: // WiFi P2P disabled
                netwokChanged();
                break;
            default:
                break;
        }
    }

    private class UpnpServiceCpContentObserver extends ContentObserver {

        public UpnpServiceCpContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (isFinishing()) {
                Log.d(TAG, "Activity is finishing, ignore all registered broadcasts!");
                return;
            }

            // The connection state is queried again on every change notification, whatever changed
            // under the URI.
            if (!ContentQueryUtil.isServerConnected(mContextWrapper.getContentResolver(), mServerUdn)) {
                // show dialog to tell user that UPnP server disconnected
                // from network, and dismiss current activity when
                // dialog disappeared
                showErrorDialog(11);
            }
        }
    }

    /**
     * Runs on the background HandlerThread, so needChangeToDtcpMode does not block the UI thread.
     * Its result is posted back with runOnUiThread because the views may only be changed there.
     */
    public class BDRHandler extends Handler {

        public BDRHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BDR_IDENTIFY_ASYNC:
                    int changeToDtcpMode = mViewManager.needChangeToDtcpMode();
                    StartSubViewTask startSubView = new StartSubViewTask(changeToDtcpMode);
                    runOnUiThread(startSubView);
                    break;
                default:
                    break;
            }
            // Calls the base handler after the switch for every message.
            super.handleMessage(msg);
        }
    }

    /**
     * Runs on the UI thread with the value needChangeToDtcpMode returned. That value is -1 for a
     * failed check, 1 to force view mode 1, and anything else to keep the current mode.
     */
    private class StartSubViewTask implements Runnable {

        private int changeToDtcpMode = 0;

        public StartSubViewTask(int changeToDtcpMode) {
            this.changeToDtcpMode = changeToDtcpMode;
        }

        @Override
        public void run() {
            // The flag is cleared before any branch, so navigation is unlocked even when an error
            // view is shown instead of content.
            mIsCheckingBDR = false;
            // -1 means the DTCP check failed; then look for a UPnP service error
            if (changeToDtcpMode != -1 || !handleUpnpServiceError()) {
                // Trace: if the value is -1 and the service reports 2103, the error view stays and
                // nothing below runs. If the value is -1 and the service reports no error, the
                // current mode starts. A value of 1 starts mode 1, and 0 starts the current mode.
                mViewManager.setCurrentViewGone();
                if (changeToDtcpMode == 1) {
                    mViewManager.setViewMode(1, true);
                } else {
                    mViewManager.setViewMode(mViewManager.getCurrentViewMode(), true);
                }
                mViewManager.startSubView();
            }

        }
    }

}
