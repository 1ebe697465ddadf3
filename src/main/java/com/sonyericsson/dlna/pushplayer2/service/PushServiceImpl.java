/*
 * Hosts a DLNA push-playback service that sets itself up once, on the first start command that
 * carries an intent. That first start chooses a context wrapper and stub factories, either by
 * class names in the intent extras or by defaults. It then binds the UPnP control point and server
 * services, loads DRM plug-ins where it can, registers a content observer and several broadcast
 * receivers, and starts five handler threads. The context wrapper has to exist before the
 * observer, the binds and the handlers are set up, because each of them is given it. Broadcasts
 * and Wi-Fi Direct status changes end in handleError, pause or a full release. A main-thread
 * handler can stop the service after a delay that a start command asks for.
 */
package com.sonyericsson.dlna.pushplayer2.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.drm.DrmManagerClient;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.draratro.huey.dlna.DlnaCdsStore;
import com.draratro.huey.dlna.DlnaDmcPlayer;
import com.draratro.huey.dlna.IUpnpServiceCp;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.common.NetworkUtil;
import com.sonyericsson.dlna.common.PlaybackStatusIntents;
import com.sonyericsson.dlna.common.UpnpServiceCpUtil2;
import com.sonyericsson.dlna.common.WifiP2pState;
import com.sonyericsson.dlna.common.stub.ContextWrapperStubFactory;
import com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx;
import com.sonyericsson.dlna.common.stub.DlnaDmcRcEx;
import com.sonyericsson.dlna.common.stub.NetworkInterfaceEx;
import com.sonyericsson.dlna.common.stub.NetworkStubFactory;
import com.sonyericsson.dlna.datasource.DataSource2;
import com.sonyericsson.dlna.datasource.DataSourceList;
import com.sonyericsson.dlna.rendererpicker.RendererInfo;
import com.sonyericsson.dlna.server.DmsUtil;
import com.sonyericsson.dlna.server.IDlnaDmsServerConnectionService;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * This instance is passed as the ServiceConnection to both bind calls in initService, so it
 * receives the callbacks for the UPnP control point binding and for the server binding alike.
 */
public class PushServiceImpl extends Service implements DlnaDmcPlayer.OnCompletionListener, DlnaDmcPlayer.OnErrorListener, PlaybackStatusIntents, ServiceConnection {

    private static final String TAG = "SemcDlna: PushServiceImpl: ";

    private static final boolean DEBUG = true;
    private static final boolean FUNCTION = true;


    private int mLatestOpenId = 0;
    /**
     * The player state starts at END, not IDLE, until a player is set up.
     */
    private DlnaDmcPlayerState mDlnaDmcPlayerState = DlnaDmcPlayerState.END;
    private DlnaDmcPlayerEx mDlnaDmcPlayer = null;
    private DlnaDmcRcEx mDlnaDmcRc = null;

    /**
     * Declared volatile so that other threads see the newest reference without taking a lock.
     */
    private volatile RendererInfo mRendererInfo;

    /**
     * The binder exists from construction, before onCreate or initService run, and its handler
     * holds a reference to this service.
     */
    private IBinder mExternalBinder = new PushServiceBinder(new PushServiceBinderHandler(this));

    // Bind <-> unbind info
    private boolean mIsUpnpServiceCpConnected = false;
    /**
     * Together with its flag, this is read under synchronized(this) in initService, so the service
     * is bound only while the flag is still false.
     */
    private IUpnpServiceCp mUpnpServiceCp = null;

    private boolean mIsServerServiceConnected = false;
    private IDlnaDmsServerConnectionService mServerService = null;

    private String mIpAddress = null;
    private int mRendererType = 0;

    private boolean mOpening = false;

    // private resources
    private DataSource2 mCurrDataSource = null;
    private DataSource2 mFirstDataSource = null;

    private int mCurrentTrackTimeToSet = -1;
    private int mCurrentTrackHashCode = -1;

    private int mCurrentTimeForPause = 0;
    private int mCurrentTimeForPlaying = 0;

    private PersistencyPreferences mPersistencyPreferences = null;

    private boolean mNewPrepareExists = false;

    private boolean mPlayingState = false;
    private boolean mReleasedToSavePower = false;

    private boolean mPlayActivePressed = false;
    private boolean mPauseActivePressed = false;

    private ContextWrapper mContextWrapper = null;

    private boolean mInitiated = false;
    private PushServiceStubFactory mStubFactory = null;

    private boolean mTesting = false;

    private boolean mIsUpnpServiceCpContentObserverRegistered = false;


    private NetworkStubFactory mNetworkStubFactory;


    /**
     * Created in onCreate with the no-argument Handler constructor, so it runs on the main thread.
     * Its only action is stopSelf.
     */
    private class ServiceHandler extends Handler {

        /**
         * Stops the service.
         */
        private static final int MSG_DELAY_STOP_SERVICE = 1;

        @Override
        public void handleMessage(Message msg) {
            // A null message leaves msgwhat at 0, which is only logged and never stops the
            // service.
            int msgwhat = 0;

            if (msg != null) {
                msgwhat = msg.what;
            }
            Log.d(TAG, "ServiceHandler#handleMessage : " + msgwhat);
            if (msgwhat == MSG_DELAY_STOP_SERVICE) {
                stopSelf();
            }
        }
    }
    private ServiceHandler mServiceHandler;

    private DmcEventHandler mDmcEventHandler;
    private HandlerThread mDmcEventHandlerThread;

    private OpenHandler mOpenHandler;
    private HandlerThread mOpenHandlerThread;

    private PlayerHandler mPlayerHandler;
    private HandlerThread mPlayerHandlerThread;

    private OperationHandler mOperationHandler;
    private HandlerThread mOperationHandlerThread;

    private PollingHandler mPollingHandler;
    private HandlerThread mPollingHandlerThread;

    /**
     * Each change first removes any queued message with the same code and then queues a new one,
     * so a burst of notifications leaves at most one pending message on the DmcEventHandler
     * thread.
     */
    private class UpnpServiceCpContentObserver extends ContentObserver {
        public UpnpServiceCpContentObserver(final Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(final boolean selfChange) {
            // initService registers this observer before it calls prepareHandlerThread, so a
            // change that arrives between those two steps finds the handler null and is dropped.
            if (mDmcEventHandler != null) {
                mDmcEventHandler.removeMessages(11);
                mDmcEventHandler.sendEmptyMessage(11);
            }
        }
    }
    private UpnpServiceCpContentObserver mUpnpServiceCpContentObserver;
    private Handler mUpnpServiceCpContentObserverHandler;


    @Override
    public void onCreate() {
        super.onCreate();
        // onStartCommand returns early while this is null, so initialisation depends on onCreate
        // having run first.
        mServiceHandler = new ServiceHandler();
        Log.v(TAG, "onCreate");
    }

    /**
     * Each thread and each handler is created only while its field is null, which makes repeated
     * calls reuse what already exists. Every thread is started before getLooper is called, and
     * HandlerThread.getLooper waits until the looper is ready. DmcEventHandler and OpenHandler are
     * given mContextWrapper, so initService must set that field before this runs.
     */
    private void prepareHandlerThread() {
        Log.v(TAG, "prepareHandlerThread/in");
        if (mDmcEventHandlerThread == null) {
            mDmcEventHandlerThread = new HandlerThread(PushServiceImpl.class.getSimpleName() + "$DmcEventHandler");
            mDmcEventHandlerThread.start();
        }
        if (mDmcEventHandler == null) {
            mDmcEventHandler = new DmcEventHandler(mDmcEventHandlerThread.getLooper(), mContextWrapper);
        }
        if (mOpenHandlerThread == null) {
            mOpenHandlerThread = new HandlerThread(PushServiceImpl.class.getSimpleName() + "$OpenHandler");
            mOpenHandlerThread.start();
        }
        if (mOpenHandler == null) {
            mOpenHandler = new OpenHandler(mOpenHandlerThread.getLooper(), mContextWrapper);
        }
        if (mPlayerHandlerThread == null) {
            mPlayerHandlerThread = new HandlerThread(PushServiceImpl.class.getSimpleName() + "$PlayerHandler");
            mPlayerHandlerThread.start();
        }
        if (mPlayerHandler == null) {
            mPlayerHandler = new PlayerHandler(mPlayerHandlerThread.getLooper());
        }
        if (mOperationHandlerThread == null) {
            mOperationHandlerThread = new HandlerThread(PushServiceImpl.class.getSimpleName() + "$OperationHandler");
            mOperationHandlerThread.start();
        }
        if (mOperationHandler == null) {
            mOperationHandler = new OperationHandler(mOperationHandlerThread.getLooper());
        }
        if (mPollingHandlerThread == null) {
            mPollingHandlerThread = new HandlerThread(PushServiceImpl.class.getSimpleName() + "$PollingHandler");
            mPollingHandlerThread.start();
        }
        if (mPollingHandler == null) {
            mPollingHandler = new PollingHandler(mPollingHandlerThread.getLooper());
        }
    }

    private class LowMemoryConditionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Only the low-storage action reaches handleError; the error code is passed through
            // unchanged.
            if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)) {
                handleError(90);
            }
        }
    }

    private class ExternalMediaStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Any of these four removal or unmount actions leads to the same handleError call.
            if (Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)
                    || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
                    || Intent.ACTION_MEDIA_EJECT.equals(action)
                    || Intent.ACTION_MEDIA_REMOVED.equals(action)) {
                handleError(100);
            }
        }
    }

    private ServerStateReceiver mServerStateReceiver;

    private class PlaybackBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // On shutdown the player release is requested first, then release and cleanUp run in
            // that order, all on the thread that delivers the broadcast.
            if (Intent.ACTION_SHUTDOWN.equals(action)) {
                Log.d(TAG, "PlaybackBroadcastReceiver onReceive ACTION_SHUTDOWN in");

                requestReleasePlayer();

                release();
                cleanUp();


            } else if ("com.sonyericsson.dlna.intent.action.ACTION_PARTY_CONTROLLER_MY_PARTY_ABORTED".equals(intent.getAction())) {
                // The party-aborted action pauses playback instead of releasing it.
                pause();
            }
        }
    }
    private PlaybackBroadcastReceiver mBroadcastReceiver;
    private WifiStateChangedReceiver mWifiStateChangedReceiver;
    private LowMemoryConditionReceiver mLowMemoryConditionReceiver;
    private ExternalMediaStateReceiver mExternalMediaStateReceiver;

    private boolean mSkippingTrack = false;

    private Uri mCurrentPushUri;
    private boolean mStartPlayingOnPrepared = false;

    private int mFinishingErrorCode = -1;

    private boolean mIsServerEnabled = false;
    private boolean mCanControlVolume = false;

    private int mMinVolume = -1;
    private int mMaxVolume = -1;
    private int mStepVolume = -1;

    private boolean mVolumeInitialized = false;

    private String mPlayerId = null;

    private HashMap<Integer, String> mPlayerMap = new HashMap<Integer, String>();

    private String mRendererName = null;

    private DataSourceList mDataSourceList;

    private boolean mUseSetDataSource = false;

    private String mLastRendererUdn = null;

    private boolean mSeekFailed = false;

    private int mNumOfContent = 0;

    private boolean mIsBroadcastReceiverRegistered = false;

    private boolean mNextPrevErrorInPause = false;

    private boolean mIsNextOrPrev = false;
    private boolean mIsNext = true;

    private boolean mNextPlayback = false;

    private boolean mReleased = false;

    private int mClientCount = 0;

    private boolean mHueyServerStopped = true;
    private boolean mStartingServer = false;

    enum DlnaDmcPlayerState {
        IDLE, INITIALIZING, INITIALIZED, PREPARING, PREPARED, STARTING, STARTED, STOPPED, PAUSING, PAUSED, SKIPPED, COMPLETED, ERROR, END, RELEASED
    }

    private int mSeekPosition = -1;
    private boolean mIsCompletion = false;

    private DrmManagerClient mDrmManagerClient = null;

    private boolean mInitializedFirstContent = false;
    private static final String MANUFACTURER_LG = "LG Electronics";
    private static final String MANUFACTURER_SAMSUNG = "Samsung Electronics";
    private static final String MANUFACTURER_AVEL_LINK_PLAYER = "I-O DATA DEVICE,INC";
    private static final String MODEL_NAME_AVEL_LINK_PLAYER = "AV-LS700";

    private boolean mIsFirstOpen = true;

    private boolean mNeedUpdateDatabase = false;

    private boolean mSeekUnsupported = false;
    private boolean mCalledFromPrevious = false;

    private static final String[] DLNA_CDS_OBJECT_PROJECTION = { DlnaCdsStore.RES, DlnaCdsStore.ALBUM_ART, DlnaCdsStore.DURATION, DlnaCdsStore.ARTIST, DlnaCdsStore.ALBUM, };

    private boolean mThreeBoxPush = false;

    private String mServerUdn = null;

    private static int TIME_RANGE_FOR_AUTO_NEXT = 15000; // 15 seconds.

    private static int GET_MAC_ADDRESS_RETRY_NUM = 10;
    private static int GET_MAC_ADDRESS_RETRY_INTERVAL = 500; // ms

    private static final int SEEK_TO_BEGINNING_LIMIT = 5000; // ms

    private static final int MSG_PLAYER_HANDLER_EVENT_OPEN_TRACKS = 0;
    private static final int MSG_PLAYER_HANDLER_EVENT_OPEN_PLAYLIST_URI = 1;
    private static final int MSG_PLAYER_HANDLER_EVENT_OPEN_URI_LIST = 2;
    private static final int MSG_OPEN_HANDLER_OPEN_TRACKS = 100;

    private static final int OPEN_MODE_URI = 30;
    private static final int OPEN_MODE_URI_ARRAY_LIST = 40;

    /**
     * The error path is taken only when no route to the network is left. A connection with no
     * Wi-Fi Direct interface name and no access point counts, and so does a disconnect with no
     * access point.
     */
    private WifiP2pState.WifiP2pStatusListener mWifiP2pStatusListener = new WifiP2pState.WifiP2pStatusListener() {
        @Override
        public void onStatusChange(final WifiP2pState.WifiP2pStatus status) {
            if (status == WifiP2pState.WifiP2pStatus.CONNECTED) {
                final String wifiDirectInterfaceName = NetworkUtil.getWifiDirectInterfaceName();
                // A null name and an empty name are both treated as having no Wi-Fi Direct
                // interface.
                if (wifiDirectInterfaceName == null || wifiDirectInterfaceName.length() == 0) {
                    if (!NetworkUtil.isAccessPointConnected(mNetworkStubFactory.getConnectivityManagerEx(mContextWrapper))) {
                        handleError(80);
                    }
                }
            } else if (status == WifiP2pState.WifiP2pStatus.DISCONNECTED) {
                    // Only an error when no access point is connected either.
                    if (!NetworkUtil.isAccessPointConnected(mNetworkStubFactory.getConnectivityManagerEx(mContextWrapper))) {
                        handleError(80);
                    }
            }
        }
    };

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);

        // A null intent or a missing handler means no setup, and mInitiated stays false, so a
        // later start can still set things up.
        if (intent == null || mServiceHandler == null) {
            return START_NOT_STICKY;
        }

        final int scheduleToStop = intent.getIntExtra("SCHEDULE_TO_STOP", -1);
        if (scheduleToStop == -1) {
            mServiceHandler.removeMessages(ServiceHandler.MSG_DELAY_STOP_SERVICE);
        }

        if (!mInitiated) {
            if (scheduleToStop != -1) {
                mServiceHandler.removeMessages(ServiceHandler.MSG_DELAY_STOP_SERVICE);
                mServiceHandler.sendEmptyMessageDelayed(ServiceHandler.MSG_DELAY_STOP_SERVICE, scheduleToStop);
            }

            initService(intent);
            // The flag is set only after initService returns. Both run on the main thread inside
            // onStartCommand, so a second start cannot begin setup again.
            mInitiated = true;
        }

        return START_NOT_STICKY;
    }

    /**
     * Chooses the factories and context wrapper first, then sets up the bindings, DRM, observer,
     * receivers, listener and handler threads, in that order. It runs at most once, from the first
     * start command that has an intent.
     */
    private void initService(final Intent intent) {
        Log.v(TAG, "initService/in");
        String contextWrapperStubFactoryClassName = null;
        String stubFactoryClassName = null;
        String networkStubFactoryClassName = null;

        final Bundle extras = intent.getExtras();
        if (extras != null) {
            contextWrapperStubFactoryClassName = extras.getString("CONTEXT_WRAPPER_STUB_FACTORY");
            stubFactoryClassName = extras.getString("STUB_FACTORY_CLASS_NAME");
            networkStubFactoryClassName = extras.getString("NETWORK_STUB_FACTORY");
        }

        ContextWrapperStubFactory contextWrapperStubFactory = null;
        // mTesting becomes true only when a context-wrapper factory is named and also resolves. A
        // name that does not resolve silently falls back to the default.
        if (contextWrapperStubFactoryClassName != null) {
            contextWrapperStubFactory = ContextWrapperStubFactory.getFactory(contextWrapperStubFactoryClassName);
            if (contextWrapperStubFactory != null) {
                mTesting = true;
            }
        }
        if (contextWrapperStubFactory == null) {
            contextWrapperStubFactory = ContextWrapperStubFactory.getFactory(ContextWrapperStubFactory.DEFAULT_CLASS_NAME);
        }
        Log.d(TAG, "contextWrapperStubFactory: " + contextWrapperStubFactory);

        mContextWrapper = contextWrapperStubFactory.getContextWrapper(this);

        // mStubFactory is still null at this point because initService runs only once, so an
        // unresolved name falls through to the default below.
        if (stubFactoryClassName != null) {
            mStubFactory = PushServiceStubFactory.getFactory(stubFactoryClassName);
        }
        if (mStubFactory == null) {
            mStubFactory = PushServiceStubFactory.getFactory(PushServiceStubFactory.DEFAULT_CLASS_NAME);
        }
        Log.d(TAG, "stubFactory: " + mStubFactory);

        NetworkStubFactory networkStubFactory = null;
        if (networkStubFactoryClassName != null) {
            networkStubFactory = NetworkStubFactory.getFactory(networkStubFactoryClassName);
        }
        if (networkStubFactory == null) {
            // The default network factory is chosen by a literal class name, not by a constant on
            // the factory class.
            networkStubFactory = NetworkStubFactory.getFactory("com.sonyericsson.dlna.common.stub.NetworkStubFactoryImpl");
        }
        mNetworkStubFactory = networkStubFactory;

        final NetworkInterfaceEx networkInterfaceEx = NetworkUtil.getNetworkInterface(mNetworkStubFactory);

        // The intent's own extras are reused, so every extra the caller sent travels to the
        // control point bind along with the network interface name. A new Bundle is used only when
        // the intent has no extras.
        Bundle bundle = extras;
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString(UpnpServiceCp.NETWORK_INTERFACE, NetworkUtil.getNetworkInterfaceName(networkInterfaceEx));

        // bind UpnpServiceCp
        synchronized (this) {
            if (!mIsUpnpServiceCpConnected) {
                // The service is bound only while the connected flag is still false, and the flag
                // is read while holding this object's lock.
                UpnpServiceCpUtil2.bindToService(mContextWrapper, this, bundle);
            }
        }
        // start and bind the server service
        synchronized (this) {
            if (!mIsServerServiceConnected) {
                // Guarded the same way by its own flag, under a separate lock block.
                DmsUtil.startAndBindServerService(mContextWrapper, this);
            }
        }

        // load the DRM plug-ins where the method is available
        mDrmManagerClient = new DrmManagerClient(mContextWrapper);
        try {
            // A null parameter-type array looks up a no-argument method. Every reflection failure,
            // including an exception thrown inside the method, is caught and ignored, so loading
            // the plug-ins is best effort and never stops setup.
            final Method plugin = mDrmManagerClient.getClass().getMethod("loadPlugIns", (Class<?>[]) null);
            plugin.invoke(mDrmManagerClient, (Object[]) null);
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }

        // The observer is registered before prepareHandlerThread, and the receivers and the Wi-Fi
        // Direct listener may call handleError before the handler threads exist.
        registerUpnpServiceCpContentObserver();
        registerBroadcastReceiver();

        WifiP2pState.addStatusListener(mWifiP2pStatusListener);

        prepareHandlerThread();
        Log.v(TAG, "initService/out");
    }

    /**
     * The flag makes this register the receivers only once. Unlike the content observer, the
     * receivers are registered on the service itself, not on mContextWrapper.
     */
    private void registerBroadcastReceiver() {
        if (!mIsBroadcastReceiverRegistered) {
            // registerBroadcastReceiver
            mServerStateReceiver = new ServerStateReceiver();
            IntentFilter inFilter = new IntentFilter();
            inFilter.addAction("com.sonyericsson.dlna.server.intent.action.STATE_CHANGED");
            inFilter.addAction("com.draratro.huey.dlna.DMS_STATUS_CHANGED");
            // Handles both the local server's state action and the DMS status action with one
            // receiver.
            registerReceiver(mServerStateReceiver, inFilter);

            mBroadcastReceiver = new PlaybackBroadcastReceiver();
            IntentFilter ifilter = new IntentFilter();
            ifilter.addAction(Intent.ACTION_SHUTDOWN);
            ifilter.addAction("com.sonyericsson.dlna.intent.action.ACTION_PARTY_CONTROLLER_MY_PARTY_ABORTED");
            registerReceiver(mBroadcastReceiver, ifilter);

            mWifiStateChangedReceiver = new WifiStateChangedReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(mWifiStateChangedReceiver, intentFilter);

            mLowMemoryConditionReceiver = new LowMemoryConditionReceiver();
            IntentFilter intentFilter2 = new IntentFilter();
            intentFilter2.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
            registerReceiver(mLowMemoryConditionReceiver, intentFilter2);

            mExternalMediaStateReceiver = new ExternalMediaStateReceiver();
            IntentFilter extMediaIntentFilter = new IntentFilter();
            extMediaIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            extMediaIntentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            extMediaIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            extMediaIntentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            extMediaIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            // Media mount and removal broadcasts carry a file URI. An IntentFilter that declares a
            // data scheme matches only intents whose data uses that scheme, so this line lets
            // those broadcasts through.
            extMediaIntentFilter.addDataScheme("file");
            registerReceiver(mExternalMediaStateReceiver, extMediaIntentFilter);

            mIsBroadcastReceiverRegistered = true;
        }
    }

    /**
     * The Handler is created on the calling thread, which is the main thread when called from
     * initService, so onChange runs there and only forwards work to the DmcEventHandler thread.
     * Changes under descendant URIs of UpnpServiceCp.CONTENT_URI are also reported.
     */
    private void registerUpnpServiceCpContentObserver() {
        if (!mIsUpnpServiceCpContentObserverRegistered) {
            mUpnpServiceCpContentObserverHandler = new Handler();
            mUpnpServiceCpContentObserver = new UpnpServiceCpContentObserver(mUpnpServiceCpContentObserverHandler);
            mContextWrapper.getContentResolver().registerContentObserver(UpnpServiceCp.CONTENT_URI, true, mUpnpServiceCpContentObserver);

            mIsUpnpServiceCpContentObserverRegistered = true;
        }
    }

    /**
     * Unregisters through mContextWrapper, the same resolver used to register, and clears the flag
     * so that a later register call adds the observer again.
     */
    private void unregisterUpnpServiceCpContentObserver() {
        if (mIsUpnpServiceCpContentObserverRegistered) {
            if (mUpnpServiceCpContentObserver != null) {
                mContextWrapper.getContentResolver().unregisterContentObserver(mUpnpServiceCpContentObserver);
                mUpnpServiceCpContentObserver = null;
            }
            if (mUpnpServiceCpContentObserverHandler != null) {
                mUpnpServiceCpContentObserverHandler = null;
            }

            mIsUpnpServiceCpContentObserverRegistered = false;
        }
    }

}
