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
import android.content.ComponentName;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Looper;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.MediaStore;
import com.draratro.huey.dlna.StateVar;
import com.draratro.huey.dlna.TransportInfo;
import com.sonyericsson.dlna.DlnaApi;
import com.sonyericsson.dlna.PlayqueueStore;
import com.sonyericsson.dlna.common.ContentQueryUtil;
import com.sonyericsson.dlna.common.DisplayUtil;
import com.sonyericsson.dlna.common.FileUtil;
import com.sonyericsson.dlna.common.stub.ConnectivityManagerEx;
import com.sonyericsson.dlna.common.stub.PositionInfoEx;
import com.sonyericsson.dlna.common.stub.TransportInfoEx;
import com.sonyericsson.dlna.datasource.DataSourceUtil;
import com.sonyericsson.dlna.datasource.DlnaResControl;
import com.sonyericsson.dlna.datasource.DlnaResUtil;
import com.sonyericsson.dlna.datasource.LocalDataSourceImpl;
import com.sonyericsson.dlna.datasource.MetaDataControl;
import com.sonyericsson.dlna.hueyplugin.SemcResUtil;
import com.sonyericsson.dlna.provider.common.ProviderUtil;
import com.sonyericsson.dlna.server.DlnaDmsServerConnectionService;
import com.sonyericsson.mediaproxy.content.ContentResolverWrapper;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;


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
    private volatile DlnaDmcPlayerState mDlnaDmcPlayerState = DlnaDmcPlayerState.END;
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
                mDmcEventHandler.removeMessages(DmcEventHandler.MSG_EVENT_CHECK_RENDERER);
                mDmcEventHandler.sendEmptyMessage(DmcEventHandler.MSG_EVENT_CHECK_RENDERER);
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
                handleError(ERROR_CODE_LOW_MEMORY);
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
                handleError(ERROR_CODE_SDCARD_UNAVAILABLE);
            }
        }
    }

    private ServerStateReceiver mServerStateReceiver;

    private class PlaybackBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // On shutdown the player is stopped and released first, then release and cleanUp run
            // in that order, all on the thread that delivers the broadcast.
            if (Intent.ACTION_SHUTDOWN.equals(action)) {
                Log.d(TAG, "PlaybackBroadcastReceiver onReceive ACTION_SHUTDOWN in");

                releasePlayer(true);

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
                        handleError(ERROR_CODE_WIFI_DISCONNECTED);
                    }
                }
            } else if (status == WifiP2pState.WifiP2pStatus.DISCONNECTED) {
                    // Only an error when no access point is connected either.
                    if (!NetworkUtil.isAccessPointConnected(mNetworkStubFactory.getConnectivityManagerEx(mContextWrapper))) {
                        handleError(ERROR_CODE_WIFI_DISCONNECTED);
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

    /*
     * Runs a bound Android service that takes open requests for one URI or a list, checks them, and
     * passes them to sendOpenCommand as PersistencyPreferences for a DLNA renderer identified by its
     * UDN. It binds to two remote services, the UPnP control point and the DMS server connection
     * service. Their binders and connected flags are guarded by the object's monitor, and when the
     * server service arrives, streaming is enabled and startServer runs. Work is spread over five
     * HandlerThreads, whose queues cleanUp drains and whose loopers it quits. A client count kept by
     * onBind, onRebind and onUnbind drives finishService, which releases, stops the server or stops
     * the service depending on mReleased, mHueyServerStopped and mStartingServer.
     */

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("SemcDlna: PushServiceImpl: ", "onDestory/in");

        // Unbinds whether or not the service has connected yet; a second pass through this
        // block does nothing, since the binding is no longer tracked.
        synchronized (this) {
            mIsUpnpServiceCpConnected = false;
            UpnpServiceCpUtil2.unbindAndStopService(mContextWrapper, false);
        }

        // Disables streaming, then clears the flag and binder before unbinding; with the flag
        // cleared, the later stopServer call only resets mIsServerEnabled and returns false.
        // initService always binds, so the unbind runs whether or not the service connected.
        synchronized (this) {
            if (mIsServerServiceConnected && mServerService != null) {
                try {
                    // A RemoteException is ignored so that the unbind below still happens.
                    mServerService.setStreamingServerEnabled(false);
                } catch (RemoteException e) {
                    // Ignore
                }
            }
            if (mInitiated) {
                mIsServerServiceConnected = false;
                mServerService = null;
                DmsUtil.unbindServerService(mContextWrapper, this);
            }
        }

        mDlnaDmcRc = null;

        if (mDlnaDmcPlayer != null) {
            if (mDlnaDmcPlayerState != DlnaDmcPlayerState.END
                    || mDlnaDmcPlayerState != DlnaDmcPlayerState.RELEASED) {
                mDlnaDmcPlayer.release();
            }
        }

        // Server stop comes before cleanUp, which quits the worker threads and unregisters the
        // receivers.
        stopServer();
        cleanUp();

        if (mDrmManagerClient != null) {
            // unloadPlugIns() is looked up by reflection as it may not exist
            try{
                // Null parameter types select the no-argument method; every reflection failure is
                // swallowed, and the reference is cleared below either way.
                Method method = mDrmManagerClient.getClass().getMethod("unloadPlugIns", (Class<?>[]) null);
                method.invoke(mDrmManagerClient, (Object[]) null);
            }catch (SecurityException e) {
            }catch (NoSuchMethodException e) {
            }catch (IllegalArgumentException e) {
            }catch (IllegalAccessException e) {
            }catch (InvocationTargetException e) {
            }
            try {
                Method releaseMethod = mDrmManagerClient.getClass().getMethod("release", (Class<?>[]) null);
                releaseMethod.invoke(mDrmManagerClient, (Object[]) null);
            } catch (Exception e) {
            }
        }
        mDrmManagerClient = null;
    }

    /**
     * Tears down everything created for playback: the data source list, the five worker threads,
     * the service handler, the registered receivers, the Wi-Fi P2P listener and the control-point
     * content observer; each step checks for null, so the method can run when parts were never
     * created.
     */
    private void cleanUp() {
        Log.v("SemcDlna: PushServiceImpl: ", "cleanUp/in");

        // Locks on the DataSourceList class object, so code holding the same lock never sees the
        // list between release and nulling.
        synchronized (DataSourceList.class) {
            if (mDataSourceList != null) {
                mDataSourceList.release();
                mDataSourceList = null;
            }
        }

        // Queued DMC events are dropped before the looper quits; nulling the handler turns later
        // requestReleasePlayer calls into no-ops.
        if (mDmcEventHandler != null) {
            mDmcEventHandler.removeMessages(DmcEventHandler.MSG_DELAY_EVENT_RELEASE);
            mDmcEventHandler.removeMessages(DmcEventHandler.MSG_DELAY_EVENT_PREPARE);
            mDmcEventHandler.removeMessages(DmcEventHandler.MSG_DELAY_EVENT_PREPARE_TIMER);
            mDmcEventHandler.removeMessages(DmcEventHandler.MSG_DELAY_EVENT_SINCE_LAST_PREPARE);
            mDmcEventHandler.removeMessages(DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING);
            mDmcEventHandler.removeMessages(DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PAUSED_PLAYBACK);
            mDmcEventHandler.removeMessages(DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_STOPPED);
            mDmcEventHandler.removeMessages(DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_STARTING_SERVER);
            mDmcEventHandler.removeMessages(DmcEventHandler.MSG_DELAY_EVENT_TIMEOUT_WAIT_FOR_PLAYING);
            mDmcEventHandler.removeMessages(DmcEventHandler.MSG_EVENT_RELEASE_PLAYER);
            mDmcEventHandler.removeMessages(DmcEventHandler.MSG_DELAY_EVENT_NOTIFY_STARTING);
            mDmcEventHandler.removeMessages(DmcEventHandler.MSG_EVENT_STOP_PLAYER);
            mDmcEventHandler = null;
        }

        // getLooper returns null once the thread is no longer alive; join is bounded to 500 ms so
        // a busy handler can't stall teardown, and an interrupt only ends the wait.
        if (mDmcEventHandlerThread != null) {
            Looper looper = mDmcEventHandlerThread.getLooper();
            if (looper != null) {
                looper.quit();
            }
            try {
                mDmcEventHandlerThread.join(500L);
            } catch (InterruptedException e) {
            }
        }
        mDmcEventHandlerThread = null;

        // Same drain-quit-join order for the operation thread; its handler is nulled only after
        // the thread has been joined.
        if (mOperationHandler != null) {
            mOperationHandler.removeMessages(OperationHandler.MSG_OPERATION_PLAY);
            mOperationHandler.removeMessages(OperationHandler.MSG_OPERATION_PAUSE);
            mOperationHandler.removeMessages(OperationHandler.MSG_OPERATION_SET_PLAYBACK_POSITION);
            mOperationHandler.removeMessages(OperationHandler.MSG_OPERATION_PREVIOUS);
            mOperationHandler.removeMessages(OperationHandler.MSG_OPERATION_NEXT);
            mOperationHandler.removeMessages(OperationHandler.MSG_OPERATION_SET_PLAYLIST_POSITION);
            mOperationHandler.removeMessages(OperationHandler.MSG_OPERATION_SET_VOLUME);
            mOperationHandler.removeMessages(OperationHandler.MSG_OPERATION_RELEASE);
        }

        if (mOperationHandlerThread != null) {
            Looper looper = mOperationHandlerThread.getLooper();
            if (looper != null) {
                looper.quit();
            }
            try {
                mOperationHandlerThread.join(500L);
            } catch (InterruptedException e) {
            }
        }
        mOperationHandlerThread = null;
        mOperationHandler = null;

        // Only message 100 is ever queued for removal on the open handler.
        if (mOpenHandler != null) {
            mOpenHandler.removeMessages(MSG_OPEN_HANDLER_OPEN_TRACKS);
        }

        if (mOpenHandlerThread != null) {
            Looper looper = mOpenHandlerThread.getLooper();
            if (looper != null) {
                looper.quit();
            }
            try {
                mOpenHandlerThread.join(500L);
            } catch (InterruptedException e) {
            }
        }
        mOpenHandlerThread = null;
        mOpenHandler = null;

        if (mPlayerHandler != null) {
            mPlayerHandler.removeMessages(MSG_PLAYER_HANDLER_EVENT_OPEN_TRACKS);
            mPlayerHandler.removeMessages(MSG_PLAYER_HANDLER_EVENT_OPEN_PLAYLIST_URI);
            mPlayerHandler.removeMessages(MSG_PLAYER_HANDLER_EVENT_OPEN_URI_LIST);
        }

        if (mPlayerHandlerThread != null) {
            Looper looper = mPlayerHandlerThread.getLooper();
            if (looper != null) {
                looper.quit();
            }
            try {
                mPlayerHandlerThread.join(500L);
            } catch (InterruptedException e) {
            }
        }
        mPlayerHandlerThread = null;
        mPlayerHandler = null;

        // After this handler is nulled, startPollingTransportState does nothing.
        if (mPollingHandler != null) {
            mPollingHandler.removeMessages(PollingHandler.MSG_CHECK_TRANSPORT_STATE);
        }

        if (mPollingHandlerThread != null) {
            Looper looper = mPollingHandlerThread.getLooper();
            if (looper != null) {
                looper.quit();
            }
            try {
                mPollingHandlerThread.join(500L);
            } catch (InterruptedException e) {
            }
        }
        mPollingHandlerThread = null;
        mPollingHandler = null;

        if (mServiceHandler != null) {
            mServiceHandler.removeMessages(ServiceHandler.MSG_DELAY_STOP_SERVICE);
            mServiceHandler = null;
        }
        // Receivers are unregistered only when registration was recorded, since unregistering one
        // that was never registered would throw.
        if (mIsBroadcastReceiverRegistered) {
            if (mServerStateReceiver != null) {
                unregisterReceiver(mServerStateReceiver);
                mServerStateReceiver = null;
            }
            if (mBroadcastReceiver != null) {
                unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }
            if (mWifiStateChangedReceiver != null) {
                unregisterReceiver(mWifiStateChangedReceiver);
                mWifiStateChangedReceiver = null;
            }
            if (mLowMemoryConditionReceiver != null) {
                unregisterReceiver(mLowMemoryConditionReceiver);
                mLowMemoryConditionReceiver = null;
            }
            if (mExternalMediaStateReceiver != null) {
                unregisterReceiver(mExternalMediaStateReceiver);
                mExternalMediaStateReceiver = null;
            }
            mIsBroadcastReceiverRegistered = false;
        }

        // Runs whether or not the receivers were registered.
        WifiP2pState.removeStatusListener(mWifiP2pStatusListener);
        unregisterUpnpServiceCpContentObserver();
    }


    /**
     * Called after each unbind; it does nothing while mClientCount is non-zero or a server start
     * is pending. Otherwise, while mReleased is false, it calls release(). Once released, it calls
     * stopSelf if the Huey server is stopped and stopServer if not. Example: the last client
     * unbinds with mReleased false, so release() runs; a later call with mReleased true and
     * mHueyServerStopped true stops the service.
     */
    private void finishService() {
        Log.d("SemcDlna: PushServiceImpl: ", "finishService/in");
        Log.d("SemcDlna: PushServiceImpl: ", "  mClientCount : " + mClientCount);
        Log.d("SemcDlna: PushServiceImpl: ", "  mHueyServerStopped : " + mHueyServerStopped);
        Log.d("SemcDlna: PushServiceImpl: ", "  mReleased : " + mReleased);
        Log.d("SemcDlna: PushServiceImpl: ", "  mStartingServer : " + mStartingServer);
        if (mClientCount == 0 && !mStartingServer) {
            if (!mReleased) {
                release();
            } else {
                // already released: stop the service once the server is stopped
                if (mHueyServerStopped) {
                    stopSelf();
                } else {
                    stopServer();
                }
            }
        }
    }

    /**
     * Counts every bind, including refused ones; the shared binder is returned only when
     * DlnaApi.getService() gives an intent with a non-null action equal to this intent's action,
     * otherwise null.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        mClientCount++;
        Log.d("SemcDlna: PushServiceImpl: ", "onBind(intent = [" + intent.toString() + "]");
        Log.d("SemcDlna: PushServiceImpl: ", "mClientCount : " + mClientCount);
        String action = intent.getAction();
        Intent pushService = DlnaApi.getService();
        if (pushService != null && pushService.getAction() != null && pushService.getAction().equals(action)) {
            return mExternalBinder;
        }
        return null;
    }

    @Override
    public void onRebind(final Intent intent) {
        // Counts rebinds the same way as binds, so the count stays balanced against onUnbind.
        mClientCount++;
        Log.d("SemcDlna: PushServiceImpl: ", "onRebind(intent = [" + intent.toString() + "]");
        Log.d("SemcDlna: PushServiceImpl: ", "mClientCount : " + mClientCount);
    }

    /**
     * Decrements the count and lets finishService decide on shutdown; returning true asks the
     * system to call onRebind on a later bind with the same intent.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        mClientCount--;
        Log.d("SemcDlna: PushServiceImpl: ", "onUnbind(intent = [" + intent.toString() + "]");
        Log.d("SemcDlna: PushServiceImpl: ", "mClientCount : " + mClientCount);
        finishService();
        return true;
    }

    /**
     * Tells the two services apart by the binder's interface type; for the server service,
     * streaming is enabled and startServer runs while the lock is still held, which is allowed
     * because Java monitors are reentrant.
     */
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        Log.v("SemcDlna: PushServiceImpl: ", "onServiceConnected(name = [" + name.toShortString() + "])");

        if (service instanceof IUpnpServiceCp) {
            synchronized (this) {
                mUpnpServiceCp = IUpnpServiceCp.Stub.asInterface(service);
                mIsUpnpServiceCpConnected = true;
            }
        } else if (service instanceof IDlnaDmsServerConnectionService) {
            synchronized (this) {
                mServerService = IDlnaDmsServerConnectionService.Stub.asInterface(service);
                mIsServerServiceConnected = true;
                if (mServerService != null) {
                    try {
                        mServerService.setStreamingServerEnabled(true);
                    } catch (RemoteException e) {
                        // Ignore
                    }
                }

                startServer();
            }
        }
    }

    /**
     * Requests the release of the player through the DMC event handler.
     */
    private void requestReleasePlayer() {
        // Removing any queued copy of the same message first leaves at most one release request
        // pending; it does nothing once cleanUp has nulled the handler.
        Log.v("SemcDlna: PushServiceImpl: ", "requestReleasePlayer/in");
        if (mDmcEventHandler == null) return;
        mDmcEventHandler.removeMessages(DmcEventHandler.MSG_EVENT_RELEASE_PLAYER);
        mDmcEventHandler.sendEmptyMessage(DmcEventHandler.MSG_EVENT_RELEASE_PLAYER);
    }

    /**
     * Matches by component class name and clears only the connected flag; the binder fields stay
     * set, and the shown users check the flag before touching them.
     */
    @Override
    public void onServiceDisconnected(final ComponentName name) {
        Log.v("SemcDlna: PushServiceImpl: ", "onServiceDisconnected(name = [" + name.toShortString() + "])");
        if (UpnpServiceCp.class.getName().equals(name.getClassName())) {
            synchronized (this) {
                mIsUpnpServiceCpConnected = false;
            }
        } else if (DlnaDmsServerConnectionService.class.getName().equals(name.getClassName())) {
            synchronized (this) {
                mIsServerServiceConnected = false;
            }
        }
    }

    /**
     * Starts the DMS server for a push only when the service is not released, the content is not
     * from a CDS provider, and Wi-Fi or Wi-Fi Direct is connected. Under the lock it passes the
     * renderer's MAC to the server service, marks the DMS as started for push, and calls start
     * unless the state is already 10.
     */
    private void startServer() {
        Log.v("SemcDlna: PushServiceImpl: ", "startServer/in");
        if (mReleased || mThreeBoxPush) {
            return;
        }

        boolean isWifiConnected = NetworkUtil.isAccessPointConnected(
                mNetworkStubFactory.getConnectivityManagerEx(mContextWrapper));
        boolean isDirectConnected = NetworkUtil.isWifiDirectConnected();

        if (!(isWifiConnected || isDirectConnected )) {
            return;
        }

        synchronized (this) {
            if (mIsServerServiceConnected && mServerService != null) {
                try {
                    if (mRendererInfo != null) {
                        Log.d("SemcDlna: PushServiceImpl: ", "Renderer's MacAddress : " + mRendererInfo.getMac());
                        mServerService.setMacAddress(mRendererInfo.getMac());
                    }
                    DmsUtil.setStartDmsForPush(true);
                    // 10: server already started
                    if (getServerState() != DlnaDmsServerConnectionService.SERVER_STATE_RUNNING) {
                        mServerService.start();

                        // Set only when the Huey server was stopped, so finishService stays idle
                        // during this start.
                        if (mHueyServerStopped) {
                            mStartingServer = true;
                        }
                    }
                } catch (RemoteException e) {
                    // Ignore
                }

            }
        }
    }

    /**
     * Returns the remote stop result, or false when the service is disconnected or the call
     * throws; the MAC address and the push flag are cleared before stop is called.
     */
    private boolean stopServer() {
        Log.v("SemcDlna: PushServiceImpl: ", "stopServer/in");
        synchronized (this) {
            if (mIsServerServiceConnected && mServerService != null) {
                boolean res = false;
                try {
                    mIsServerEnabled = false;
                    mServerService.setMacAddress(null);
                    DmsUtil.setStartDmsForPush(false);
                    res = mServerService.stop();
                } catch (RemoteException e) {
                    res = false;
                }
                return res;
            }
            mIsServerEnabled = false;
            return false;
        }
    }

    /**
     * Returns -1 when the server service is not connected or the remote call fails, so callers
     * comparing with 10 treat both cases as not started.
     */
    private int getServerState() {
        int state = -1;

        synchronized (this) {
            if (mIsServerServiceConnected && mServerService != null) {
                try {
                    state = mServerService.getServerState();
                } catch (RemoteException e) {
                    state = -1;
                }
            }
        }
        Log.d("SemcDlna: PushServiceImpl: ", "getServerState : " + state);
        return state;
    }

    private ContentResolverWrapper getContentResolverWrapper() {
        return ContentQueryUtil.getContentResolverWrapper(mContextWrapper);
    }

    /**
     * Re-queuing message 10 leaves exactly one pending poll start after repeated calls; it does
     * nothing once cleanUp has nulled the handler.
     */
    private void startPollingTransportState() {
        Log.v("SemcDlna: PushServiceImpl: ", "startPollingTransportState/in");

        if (mPollingHandler != null) {
            mPollingHandler.removeMessages(PollingHandler.MSG_CHECK_TRANSPORT_STATE);
            mPollingHandler.sendEmptyMessage(PollingHandler.MSG_CHECK_TRANSPORT_STATE);
        }
    }

    /**
     * Checks a single-URI request and queues it as mode-30 preferences through sendOpenCommand.
     * The first open after creation is dropped when a finishing error code is already recorded,
     * and later calls reset the code and continue. Example: first call with mFinishingErrorCode 5
     * returns at once; the next call sets it to -1 and proceeds.
     */
    public void open(final Uri uri, final int playlistPosition, final int playbackPosition,
            final boolean autoStart, final Bundle rendererInfo) {
        Log.v("SemcDlna: PushServiceImpl: ", "open(single)/in");
        mInitializedFirstContent = false;
        if (mIsFirstOpen) {
            mIsFirstOpen = false;
            if (mFinishingErrorCode != -1) {
                return;
            }
        }
        mFinishingErrorCode = -1;

        // A null or empty URI, or a missing renderer bundle, is reported through handleError and
        // nothing is queued.
        if (uri == null || uri.toString() == null || uri.toString().length() <= 0) {
            handleError(ERROR_CODE_NO_CONTENTS);
            return;
        }
        if (rendererInfo == null) {
            handleError(ERROR_CODE_RENDERER_NOT_FOUND);
            return;
        }

        // Either CDS authority sets mThreeBoxPush, and startServer returns early for such content,
        // so no local server is started for it.
        String authority = uri.getAuthority();
        if (!"com.velnenor.dlna.provider.cds".equals(authority)
                && !"com.draratro.huey.dlna.cds".equals(authority)) {
            mThreeBoxPush = false;
        } else {
            mThreeBoxPush = true;
        }

        String rendererUdn = rendererInfo.getString("com.sonyericsson.dlna.intent.extra.DEVICE_UDN");
        // Pick way defaults to 1 when absent; with pick way 2 and no previous UDN or a different
        // one, the database update flag is set. This method never assigns mLastRendererUdn.
        if (rendererInfo.getInt("com.sonyericsson.dlna.pushservice.RENDERER_PICK_WAY", 1) == 2
                && (mLastRendererUdn == null || !mLastRendererUdn.equals(rendererUdn))) {
            mNeedUpdateDatabase = true;
        }
        mRendererName = rendererInfo.getString("com.sonyericsson.dlna.intent.extra.DEVICE_FRIENDLY_NAME");

        // The open goes ahead only with a non-empty UDN; otherwise the same handleError code as a
        // missing bundle is reported.
        if (rendererUdn != null && rendererUdn.length() > 0) {
            Log.d("SemcDlna: PushServiceImpl: ", "  uri: " + uri.toString());
            Log.d("SemcDlna: PushServiceImpl: ", "  playlistPosition: " + playlistPosition);
            Log.d("SemcDlna: PushServiceImpl: ", "  playbackPosition: " + playbackPosition);
            Log.d("SemcDlna: PushServiceImpl: ", "  autoStart: " + autoStart);
            Log.d("SemcDlna: PushServiceImpl: ", "  Renderer name: " + mRendererName);
            Log.d("SemcDlna: PushServiceImpl: ", "  rendererUdn: " + rendererUdn);
            PersistencyPreferences prefs = new PersistencyPreferences();
            prefs.setMode(OPEN_MODE_URI);
            prefs.setRendererUdn(rendererUdn);
            prefs.setUri(uri);
            prefs.setPlaylistPosition(playlistPosition);
            // 0 means no playback position
            prefs.setPlaybackPosition(playbackPosition == 0 ? -1 : playbackPosition);
            // The last argument is false in both open variants, and autoStart is passed through
            // unchanged.
            sendOpenCommand(prefs, autoStart, false);
        } else {
            Log.e("SemcDlna: PushServiceImpl: ", "rendererUdn is invalid.");
            handleError(ERROR_CODE_RENDERER_NOT_FOUND);
        }
    }

    /**
     * Same flow as the single-URI open, but uses mode 40 and a URI list; it reads neither the
     * authority nor the pick way, so mThreeBoxPush and mNeedUpdateDatabase keep the values from
     * the previous single-URI open.
     */
    public void open(final List<Uri> uriList, final int playlistPosition, final int playbackPosition,
            final boolean autoStart, final Bundle rendererInfo) {
        Log.v("SemcDlna: PushServiceImpl: ", "open(multiple)/in");
        mInitializedFirstContent = false;
        if (mIsFirstOpen) {
            mIsFirstOpen = false;
            if (mFinishingErrorCode != -1) {
                return;
            }
        }
        mFinishingErrorCode = -1;

        // A null or empty list is reported through the same handleError code as an empty URI.
        if (uriList == null || uriList.size() == 0) {
            handleError(ERROR_CODE_NO_CONTENTS);
            return;
        }
        if (rendererInfo == null) {
            handleError(ERROR_CODE_RENDERER_NOT_FOUND);
            return;
        }

        String rendererUdn = rendererInfo.getString("com.sonyericsson.dlna.intent.extra.DEVICE_UDN");
        mRendererName = rendererInfo.getString("com.sonyericsson.dlna.intent.extra.DEVICE_FRIENDLY_NAME");

        if (rendererUdn != null && rendererUdn.length() > 0) {
            Log.d("SemcDlna: PushServiceImpl: ", "  playlistPosition: " + playlistPosition);
            Log.d("SemcDlna: PushServiceImpl: ", "  playbackPosition: " + playbackPosition);
            Log.d("SemcDlna: PushServiceImpl: ", "  autoStart: " + autoStart);
            Log.d("SemcDlna: PushServiceImpl: ", "  Renderer name: " + mRendererName);
            Log.d("SemcDlna: PushServiceImpl: ", "  Renderer UDN: " + rendererUdn);
            PersistencyPreferences prefs = new PersistencyPreferences();
            prefs.setMode(OPEN_MODE_URI_ARRAY_LIST);
            prefs.setRendererUdn(rendererUdn);
            prefs.setUriList(uriList);
            prefs.setPlaylistPosition(playlistPosition);
            // 0 means no playback position
            prefs.setPlaybackPosition(playbackPosition == 0 ? -1 : playbackPosition);
            sendOpenCommand(prefs, autoStart, false);
        } else {
            Log.e("SemcDlna: PushServiceImpl: ", "rendererUdn is invalid.");
            handleError(ERROR_CODE_RENDERER_NOT_FOUND);
        }
    }

    /**
     * Looks up the renderer row by UDN and replaces its MAC with the form that convertMacAddress
     * returns; the lookup result is used without a null check, so an unknown UDN must not reach
     * this method.
     */
    private RendererInfo getRendererInfo(final String udn) {
        RendererInfo rendererInfo = ContentQueryUtil.getRendererInfoFromUdn(
                mContextWrapper.getContentResolver(), udn);
        rendererInfo.setMac(ContentQueryUtil.convertMacAddress(rendererInfo.getMac()));
        Log.d("SemcDlna: PushServiceImpl: ", "getRendererInfo : " + rendererInfo.getMac());
        return rendererInfo;
    }

    /*
     * Turns a push request held in PersistencyPreferences into playable data sources and hands them to
     * two handlers. sendOpenCommand queues an open request with a fresh id on mOpenHandler. openUri
     * handles a single uri, a local file or the playqueue, and openUriArrayList handles a uri list;
     * each resolves the item to play into a LocalDataSourceImpl using MediaStore metadata or DLNA CDS
     * provider metadata. sendOpenMessage then posts that result as an OpenInfo to mPlayerHandler, and
     * for lists the cursor or uri list follows in a second message. mFirstDataSource, mNumOfContent,
     * mOpening and mReleased carry state between these steps.
     */

    /**
     * Validates that external media is available, then queues one open request; the actual
     * resolving happens later, when mOpenHandler handles message 100.
     */
    private void sendOpenCommand(PersistencyPreferences prefs, boolean startPlaying,
            boolean openDefaultIfFailure) {
        Log.v("SemcDlna: PushServiceImpl: ", "sendOpenCommand/in");
        // Without external media no handler is touched and only the error is reported.
        if (!FileUtil.isExternalMediaEnabled()) {
            handleError(ERROR_CODE_SDCARD_UNAVAILABLE);
        } else {
            // mOpenHandler may still be null after this call, in which case the request is
            // silently dropped.
            prepareHandlerThread();
            if (mOpenHandler != null) {
                // Resets the per-request flags before queuing, so a new open starts with volume
                // not yet initialised and is flagged as opening.
                mReleased = false;
                mVolumeInitialized = false;
                mOpening = true;
                mLatestOpenId++;
                OpenHandlerInfo info = new OpenHandlerInfo(
                        mLatestOpenId, prefs, startPlaying, openDefaultIfFailure);
                // Drops any open request still waiting in the queue, so rapid repeated calls leave
                // only the newest one to run.
                mOpenHandler.removeMessages(MSG_OPEN_HANDLER_OPEN_TRACKS);
                Message msg = mOpenHandler.obtainMessage(MSG_OPEN_HANDLER_OPEN_TRACKS, info);
                msg.sendToTarget();
            }
        }
    }

    /**
     * Chooses a path by uri: file uris are looked up in MediaStore and rewritten to content uris,
     * the playqueue uri is read row by row, and other content uris are matched by path or
     * authority. A successful open sends an OpenInfo to the player handler. A failure ends in
     * handleError.
     */
    private void openUri(final Context context, final int openId,
            final PersistencyPreferences prefs, final boolean startPlaying,
            final boolean openDefaultIfFailure) {
        Log.v("SemcDlna: PushServiceImpl: ", "openUri(private)/in");
        boolean succeeded = false;
        boolean playlist = false;
        // The renderer UDN must be non-empty and a uri must be set; otherwise only an error is
        // logged and no error handler runs.
        if ((prefs == null) ||
                (prefs.getRendererUdn() == null) ||
                (prefs.getRendererUdn().length() == 0) ||
                (prefs.getUri() == null)) {
            Log.e("SemcDlna: PushServiceImpl: ", "openUri(private) PersistencyPreferences is not enough");
        } else {
            DataSourceList dsList = null;

            Uri uri = prefs.getUri();
            String uriString = uri.toString();
            Log.d("SemcDlna: PushServiceImpl: ", "uriString: " + uriString);
            Cursor c = null;
            // Local file: the MediaStore row with the same data path supplies the content uri used
            // from here on.
            if ("file".equals(uri.getScheme()) /* local file */) {
                String filePath = uri.getPath();
                // The path is encoded only to derive the mime type from its extension; the raw
                // path is what the data column lookup uses.
                String filePathEncode = Uri.encode(filePath);
                String mimeType = DataSourceUtil.getMimeTypeFromUrl(filePathEncode);
                dsList = new DataSourceList(0);
                Uri contentUri = null;
                int idColumn = -1;
                // The mime type decides both the table queried and the base content uri; any other
                // type leaves c null, which leads to handleError(200) below.
                if (SemcResUtil.isImage(mimeType)) {
                    c = ContentQueryUtil.getImageCursorByData(
                            getContentResolverWrapper(), filePath);
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    if (c != null) {
                        idColumn = c.getColumnIndex("_id");
                    }
                } else if (SemcResUtil.isAudio(mimeType)) {
                    c = ContentQueryUtil.getAudioCursorByData(
                            getContentResolverWrapper(), filePath);
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    if (c != null) {
                        idColumn = c.getColumnIndex("_id");
                    }
                } else if (SemcResUtil.isVideo(mimeType)) {
                    c = ContentQueryUtil.getVideoCursorByData(
                            getContentResolverWrapper(), filePath);
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    if (c != null) {
                        idColumn = c.getColumnIndex("_id");
                    }
                }
                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        String id = c.getString(idColumn);
                        uri = Uri.withAppendedPath(contentUri, id);
                        uriString = uri.toString();
                        Log.d("SemcDlna: PushServiceImpl: ", "uriString: " + uriString);
                        prefs.setUri(uri);
                        DataSource2 ds = null;
                        if (SemcResUtil.isImage(mimeType)) {
                            ds = openImageSingleUri(uri);
                        } else if (SemcResUtil.isAudio(mimeType)) {
                            ds = openAudioSingleUri(uri);
                        } else if (SemcResUtil.isVideo(mimeType)) {
                            ds = openVideoSingleUri(uri);
                        }
                        if (ds != null) {
                            dsList.add(ds);
                        }
                        // Success is reported once the row exists, even if the data source could
                        // not be built and dsList stays empty.
                        succeeded = true;

                        OpenInfo openInfo
                                = new OpenInfo(openId, dsList, prefs, startPlaying,
                                succeeded);
                        sendOpenMessage(openInfo);
                    } else {
                        // couldn't find content in MediaStore.
                        handleError(ERROR_CODE_NO_CONTENTS);
                    }
                    // Closing and nulling here keeps the later close check from closing the cursor
                    // a second time.
                    c.close();
                    c = null;
                } else {
                    handleError(ERROR_CODE_UNSUPPORTED_FUNCTION);
                }

                if (c != null) {
                    c.close();
                }
            } else {
                DataSource2 ds = null;
                dsList = new DataSourceList(0);
                // The playqueue is matched by exact uri equality, while other uris are matched by
                // substring or prefix below.
                if (uri.equals(PlayqueueStore.Playqueue.getContentUri())) {
                    // playqueue
                    c = ContentQueryUtil.getAudioCursorByPlayqueueUri(
                            getContentResolverWrapper(), uri);
                    if (c != null) {
                        if (c.getCount() > 0) {
                            // The playlist position is clamped into range and saved back. For
                            // example, with 4 rows a stored position of 7 or -1 becomes 0.
                            int numCurserSize = c.getCount();
                            mNumOfContent = numCurserSize;
                            int position = prefs.getPlaylistPosition();
                            if ((position < 0)
                                    || (position >= numCurserSize)) {
                                position = 0;
                                prefs.setPlaylistPosition(position);
                            }
                            // Only the row at the position is resolved now; the cursor is rewound
                            // to the first row because it is handed on whole to the player
                            // handler.
                            c.moveToPosition(position);
                            mFirstDataSource = openSingleAudioInPlayqueueUri(c);
                            c.moveToFirst();
                        } else {
                            // couldn't find content in PlayqueueProvider.
                            c.close();
                            c = null;
                        }
                    }
                    // Set even when the cursor is null or empty, so the handoff below also checks
                    // c.
                    playlist = true;
                } else {
                    // MediaStore uris are recognised by their path segment, and CDS provider uris
                    // by their prefix; any other uri leaves ds null and ends in handleError(200).
                    if (uriString.contains("media/external/images/media/")
                            || uriString.startsWith(
                                    "content://com.velnenor.dlna.provider.cds")
                            /* 3BOX IMAGE */) {
                        ds = openImageSingleUri(uri);
                    } else if (uriString.contains("media/external/audio/media/")) {
                        ds = openAudioSingleUri(uri);
                    } else if (uriString.contains("media/external/video/media/")
                            || uriString.startsWith(
                            "content://com.draratro.huey.dlna.cds")/* 3BOX VIDEO */) {
                        ds = openVideoSingleUri(uri);
                    }
                }

                if (ds != null) {
                    dsList.add(ds);
                }

                // Success needs either a resolved first playqueue item or a single data source in
                // the list.
                if ((dsList != null)
                        && ((mFirstDataSource != null) || (dsList.size() > 0))) {
                    succeeded = true;

                    OpenInfo openInfo
                            = new OpenInfo(openId, dsList, prefs, startPlaying, succeeded);
                    sendOpenMessage(openInfo);

                    mInitializedFirstContent = true;

                    // The playqueue cursor and the clamped position travel as an Object array in
                    // message 1; the cursor is not closed here because the handler receives it.
                    if (playlist && (mPlayerHandler != null) && (c != null)) {
                        mPlayerHandler.removeMessages(MSG_PLAYER_HANDLER_EVENT_OPEN_PLAYLIST_URI);
                        Message msg = mPlayerHandler.obtainMessage(MSG_PLAYER_HANDLER_EVENT_OPEN_PLAYLIST_URI);
                        Object[] objs = new Object[2];
                        objs[0] = c;
                        objs[1] = prefs.getPlaylistPosition();
                        msg.obj = objs;
                        msg.sendToTarget();
                    } else {
                        // Without a handler, or for a single uri, the cursor is no longer needed
                        // and is closed.
                        if (c != null) {
                            c.close();
                        }
                    }

                    Log.v("SemcDlna: PushServiceImpl: ", "openUri(private)/out");
                    return;
                } else {
                    if (c != null) {
                        c.close();
                        c = null;
                    }

                    handleError(ERROR_CODE_UNSUPPORTED_FUNCTION);
                }

                if (c != null) {
                    c.close();
                }
            }
        } // PersistencyPreferences is ok.
    }

    /**
     * Expects c to be positioned on a playqueue row. The row's track_uri authority picks the
     * metadata source: MediaStore ids go through openAudioSingleUri, and CDS provider items go
     * through getThreeBoxPushCursor. Any other authority, or a null track uri, returns null.
     */
    private DataSource2 openSingleAudioInPlayqueueUri(Cursor c) {
        Log.v("SemcDlna: PushServiceImpl: ", "openSingleAudioInPlayqueueUri(private)/in");

        Cursor cursor = null;
        DataSource2 ds = null;
        int columnIndex = c.getColumnIndex("track_uri");
        String uriPlay = c.getString(columnIndex);

        if (uriPlay != null) {
            Uri uri = Uri.parse(uriPlay);
            // Recorded before resolving, so it holds the track uri even when no data source can be
            // built.
            mCurrentPushUri = uri;
            String authority = uri.getAuthority();
            // The metadata source is chosen by the authority of the track uri.
            if (MediaStore.AUTHORITY.equals(authority)) {
                ds = openAudioSingleUri(uri);
            } else {
                if ("com.velnenor.dlna.provider.cds".equals(authority)) {
                    Log.d("SemcDlna: PushServiceImpl: ", "3box push music.");
                    cursor = getThreeBoxPushCursor(uri);
                } else {
                    Log.e("SemcDlna: PushServiceImpl: ", "Unknown content, " + uri);
                }
                // The cursor from getThreeBoxPushCursor is already on its first row, because its
                // emptiness check moved it there.
                if ((cursor != null) && (cursor.getCount() > 0)) {
                    Map<String, String> metadataMap = new HashMap<String, String>();
                    ContentQueryUtil.getRemoteAudioMetadata(cursor, metadataMap);
                    cursor.close();
                    ds = new LocalDataSourceImpl(metadataMap, mRendererType, mRendererInfo);
                } else {
                    Log.d("SemcDlna: PushServiceImpl: ", "Query failed!");
                }
            }
        }
        return ds;
    }

    /**
     * Builds the CDS object uri and an ID selection from the parsed item uri and returns a cursor
     * on the item's first row, or null. A cache-enabled query is tried first, then the plain
     * object uri, then repeated plain queries. Callers must close the cursor they get back.
     */
    private Cursor getThreeBoxPushCursor(Uri uri) {
        Log.v("SemcDlna: PushServiceImpl: ", "getThreeBoxPushCursor : " + uri.toString());
        Cursor cursor = null;
        String selection = null;
        // Element 1 is used as the server UDN and, together with element 3, builds the object uri;
        // element 4 is the ID value matched by the selection.
        String[] parseItems = ProviderUtil.parseItemUri(uri);
        Uri objectUri = DlnaCdsStore.getObjectUri(parseItems[1],
                parseItems[3]);
        StringBuilder stringBuilder = new StringBuilder();
        mServerUdn = parseItems[1];
        stringBuilder.append(DlnaCdsStore.ID)
                .append(" = ?");
        selection = stringBuilder.toString();
        String[] selectionArgs = new String[]{parseItems[4]};
        Log.v("SemcDlna: PushServiceImpl: ", "Uri : " + objectUri);
        Log.v("SemcDlna: PushServiceImpl: ", "selection : " + selection);
        Uri autoCacheEnable = ProviderUtil.appendUriWithCacheEnabled(objectUri);

        // The cache-enabled uri may be null, in which case the first query is skipped and the
        // plain uri is queried directly.
        if (autoCacheEnable != null) {
            cursor = mContextWrapper.getContentResolver().query(autoCacheEnable,
                    DLNA_CDS_OBJECT_PROJECTION,
                    selection, selectionArgs, null);
        }

        // isCursorEmpty also moves a non-empty cursor to its first row, so a cursor returned from
        // any branch is already positioned.
        if (isCursorEmpty(cursor)) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = mContextWrapper.getContentResolver().query(
                    objectUri,
                    DLNA_CDS_OBJECT_PROJECTION,
                    selection,
                    selectionArgs, null);

            // Retry until the item shows up or about five seconds have passed.
            if (isCursorEmpty(cursor)) {
                // The loop sleeps sleepTime ms per pass and stops once totalTimes reaches
                // totalTime. totalTimes is 20 after pass 1 and 5000 after pass 250, so the calling
                // thread can block for about five seconds plus query time.
                int sleepTime = 20;
                int times = 1;
                int totalTimes = 0;
                int totalTime = 1000 * 5;
                while (isCursorEmpty(cursor)
                        && (totalTimes < totalTime)) {
                    // Each empty cursor is closed before it is replaced, so at most one cursor is
                    // open at a time.
                    if (cursor != null) {
                        cursor.close();
                    }
                    totalTimes = times * sleepTime;
                    times++;
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        // An interrupt does not end the loop; the next query still runs and the
                        // time budget still counts down.
                        e.printStackTrace();
                    }
                    Log.d("SemcDlna: PushServiceImpl: ", "sleeptime;" + "totalTime=" + totalTimes);
                    cursor = mContextWrapper.getContentResolver().query(
                            objectUri,
                            DLNA_CDS_OBJECT_PROJECTION,
                            selection,
                            selectionArgs, null);
                }
            }

            // An empty cursor after all retries is closed and null is returned, so callers only
            // ever see null or a positioned, non-empty cursor.
            if (isCursorEmpty(cursor) && cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return cursor;
    }

    /**
     * Has a side effect: a non-empty cursor is left on its first row.
     */
    private boolean isCursorEmpty(Cursor cursor) {
        return cursor == null || !cursor.moveToFirst();
    }

    /**
     * Reads the MediaStore audio id from the last path segment. For example, .../audio/media/37
     * gives 37, while a non-numeric segment leaves -1, skips the query and returns null.
     */
    private DataSource2 openAudioSingleUri(Uri uri) {
        Log.v("SemcDlna: PushServiceImpl: ", "openAudioSingleUri(private)/in");
        Map<String, String> metadataMap = null;
        DataSource2 ds = null;
        long id = -1L;
        if (uri != null) {
            String lastPathSegment = uri.getLastPathSegment();
            if (lastPathSegment != null) {
                try {
                    id = Long.parseLong(lastPathSegment);
                } catch (NumberFormatException e) {
                    // ignored
                }
            }
        }
        if (id >= 0L) {
            metadataMap = ContentQueryUtil.getAudioMetadata(getContentResolverWrapper(), id);
        }

        Log.d("SemcDlna: PushServiceImpl: ", "metadata : " + metadataMap);
        if (metadataMap != null) {
            ds = new LocalDataSourceImpl(metadataMap, mRendererType, mRendererInfo);
        }
        return ds;
    }

    /**
     * Resolves an image uri from the CDS provider or from MediaStore; returns null when the uri is
     * null or no metadata was found.
     */
    private DataSource2 openImageSingleUri(Uri uri) {
        Log.v("SemcDlna: PushServiceImpl: ", "openImageSingleUri(private)/in");
        LocalDataSourceImpl dataSource = null;
        if (uri == null) {
            return dataSource;
        }
        Map<String, String> metadataMap = null;
        final String authority = Uri.parse(uri.toString()).getAuthority();
        // CDS provider items go through the retrying cursor lookup; any other authority is treated
        // as a MediaStore id in the last path segment.
        if ("com.velnenor.dlna.provider.cds".equals(authority)) {
            // 3 box push
            Log.d("SemcDlna: PushServiceImpl: ", "3 box image push.");
            Cursor cursor = getThreeBoxPushCursor(uri);
            // A null cursor leaves metadataMap null, so no data source is built.
            if (cursor != null) {
                metadataMap = new HashMap<String, String>();
                ContentQueryUtil.getRemoteImageMetadata(cursor, metadataMap);
                cursor.close();
            }
        } else {
            long id = -1L;
            String lastPathSegment = uri.getLastPathSegment();
            if (lastPathSegment != null) {
                try {
                    id = Long.parseLong(lastPathSegment);
                } catch (NumberFormatException e) {
                    // ignored
                }
            }
            if (id >= 0L) {
                metadataMap = ContentQueryUtil.getImageMetadata(getContentResolverWrapper(), id);
            }
        }

        // Clearing this makes openUri's success check depend only on the returned source.
        // openUriArrayList assigns the return value to mFirstDataSource right after this call, so
        // there the reset is overwritten.
        mFirstDataSource = null;

        Log.d("SemcDlna: PushServiceImpl: ", "metadata : " + metadataMap);
        if (metadataMap != null) {
            dataSource = new LocalDataSourceImpl(metadataMap, mRendererType, mRendererInfo);
        }
        return dataSource;
    }

    /**
     * Resolves a video uri either from the huey CDS authority, which embeds the item id after a
     * {&} separator, or from a MediaStore id in the last path segment. Returns null for a null uri
     * or when no metadata was found.
     */
    private DataSource2 openVideoSingleUri(Uri uri) {
        Log.v("SemcDlna: PushServiceImpl: ", "openVideoSingleUri(private)/in");
        DataSource2 ds = null;
        Map<String, String> metadataMap = null;
        if (uri != null) {
            String uriString = uri.toString();
            // Decoding first turns an encoded separator into the literal {&} that the split below
            // searches for; the authority is still read from the undecoded uri.
            uriString = Uri.decode(uriString);
            String authority = uri.getAuthority();
            Log.v("SemcDlna: PushServiceImpl: ", "openVideoSingleUri authority: " + authority
                    + " Uri: " + uriString);
            if ("com.draratro.huey.dlna.cds".equals(authority)) {
                // 3box push video: "<object uri>{&}<item id>"
                Log.d("SemcDlna: PushServiceImpl: ", "3 box video push.");
                // The part before the separator becomes the query uri and the part after it
                // becomes the ID selection argument.
                String parseUri = uriString.substring(0,
                        uriString.indexOf("{&}"));
                String id = uriString.substring(uriString.indexOf("{&}") + "{&}".length());
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(DlnaCdsStore.ID)
                        .append(" = ?");
                Log.v("SemcDlna: PushServiceImpl: ", "openVideoSingleUri movieUri: " + parseUri);
                Log.v("SemcDlna: PushServiceImpl: ", "openVideoSingleUri id: " + id);
                Log.v("SemcDlna: PushServiceImpl: ", "openVideoSingleUri where: " + stringBuilder.toString());

                Cursor cursor = mContextWrapper.getContentResolver().query(Uri.parse(parseUri),
                        DLNA_CDS_OBJECT_PROJECTION,
                        stringBuilder.toString(),
                        new String[]{id}, null);

                if (cursor != null) {
                    // The cursor is moved to its first row before the remote video metadata is
                    // read from it.
                    if (cursor.moveToFirst()) {
                        metadataMap = new HashMap<String, String>();
                        ContentQueryUtil.getRemoteVideoMetadata(cursor, metadataMap);
                    }
                    cursor.close();
                }
            } else {
                long id = -1L;
                String lastPathSegment = uri.getLastPathSegment();
                if (lastPathSegment != null) {
                    try {
                        id = Long.parseLong(lastPathSegment);
                    } catch (NumberFormatException e) {
                        // ignored
                    }
                }
                if (id >= 0L) {
                    metadataMap = ContentQueryUtil.getVideoMetadata(
                            getContentResolverWrapper(), id);
                }
            }

            Log.d("SemcDlna: PushServiceImpl: ", "metadata : " + metadataMap);
            if (metadataMap != null) {
                ds = new LocalDataSourceImpl(metadataMap, mRendererType, mRendererInfo);
            }
            // Cleared only when a uri was given; with a null uri this method returns at once and
            // leaves mFirstDataSource untouched.
            mFirstDataSource = null;
        }
        return ds;
    }

    /**
     * Opens a list of uris. Only the entry at the clamped playlist position is resolved now, into
     * mFirstDataSource. The whole list, that position and the open id are then posted to the
     * player handler as message 2. Invalid prefs only log an error, with no handleError call.
     */
    private void openUriArrayList(final Context context, final int openId,
            final PersistencyPreferences prefs, final boolean startPlaying,
            boolean openDefaultIfFailure) {
        Log.v("SemcDlna: PushServiceImpl: ", "openUriArrayList(private)/in");
        if ((prefs != null)
                && (prefs.getRendererUdn() != null)
                && (prefs.getRendererUdn().length() != 0)
                && (prefs.getUriList() != null)
                && (prefs.getUriList().size() > 0)) {
            DataSourceList dsList = null;

            int numPlaylistSize = prefs.getUriList().size();
            int position = prefs.getPlaylistPosition();
            // Example: a 3-entry list with a stored position of 5 starts at 0, and 0 is written
            // back to prefs.
            if ((position < 0)
                    || (position >= numPlaylistSize)) {
                position = 0;
                prefs.setPlaylistPosition(position);
            }
            mNumOfContent = numPlaylistSize;

            dsList = new DataSourceList(0);

            // Only MediaStore image, audio and video paths are recognised here; any other uri
            // leaves mFirstDataSource with its previous value.
            Uri uri = (Uri) prefs.getUriList().get(position);
            if (uri != null) {
                String uriString = uri.toString();
                if (uriString.contains("media/external/images/media/")) {
                    mFirstDataSource = openImageSingleUri(uri);

                } else if (uriString.contains("media/external/audio/media/")) {
                    mFirstDataSource = openAudioSingleUri(uri);

                } else if (uriString.contains("media/external/video/media/")) {
                    mFirstDataSource = openVideoSingleUri(uri);
                }
            }

            // The OpenInfo carries an empty dsList; the first source travels through
            // mFirstDataSource instead.
            if (mFirstDataSource != null) {
                boolean succeeded = true;

                OpenInfo openInfo
                        = new OpenInfo(openId, dsList, prefs, startPlaying, succeeded);
                sendOpenMessage(openInfo);
            }

            mInitializedFirstContent = true;

            // The list message is posted even when the first item did not resolve, so the handler
            // still receives the full list.
            if (mPlayerHandler != null) {
                mPlayerHandler.removeMessages(MSG_PLAYER_HANDLER_EVENT_OPEN_URI_LIST);
                Message msg = mPlayerHandler.obtainMessage(MSG_PLAYER_HANDLER_EVENT_OPEN_URI_LIST);
                Object[] objs = new Object[3];
                // Uri list
                objs[0] = prefs.getUriList();
                // Initial position of the Uri list
                objs[1] = prefs.getPlaylistPosition();
                // Open id
                objs[2] = openId;
                msg.obj = objs;
                msg.sendToTarget();
            }

            Log.v("SemcDlna: PushServiceImpl: ", "openUriArrayList(private)/out");
            return;

        } // prefs for openUriArrayList is ok.

        Log.e("SemcDlna: PushServiceImpl: ", "openUriArrayList(private)/out" + " - fail");
    }

    /**
     * Posts the resolved OpenInfo as message 0, replacing any earlier one still queued. Nothing is
     * sent once mReleased is set or while no player handler exists, and in that case mOpening is
     * not touched.
     */
    private void sendOpenMessage(OpenInfo openInfo) {
        Log.v("SemcDlna: PushServiceImpl: ", "sendOpenMessage/in");
        if (!mReleased && (mPlayerHandler != null)) {
            mPlayerHandler.removeMessages(MSG_PLAYER_HANDLER_EVENT_OPEN_TRACKS);
            Message enginemsg = mPlayerHandler.obtainMessage(MSG_PLAYER_HANDLER_EVENT_OPEN_TRACKS, openInfo);
            mOpening = true;
            enginemsg.sendToTarget();
        }
    }

    /*
     * Runs an Android Service that pushes media to a DLNA renderer through a DlnaDmcPlayerEx player
     * and controls renderer volume through a DlnaDmcRcEx stub. It keeps its own copy of the player
     * life-cycle state, and the public getters use it to choose between asking the player for live
     * values and falling back to cached fields, track metadata or persisted preferences. Tracks come
     * from a DataSourceList that open() and playQueueUpdated() replace under a shared lock on
     * DataSourceList.class. Pause, volume and release requests are posted as message codes to
     * mOperationHandler instead of being run directly. Volume calls depend on initiateVolumeControl()
     * having found a valid renderer range first.
     */

    /**
     * Creates the player if the state is END or no player exists, and reports error 190 if
     * creation still left it null. Only mode 1 replaces the data source list and picks the current
     * track. Preparation then runs only when both a list and a current source exist.
     */
    private void open(OpenInfo options, int playlistPosition, boolean shuffle) {
        Log.d("SemcDlna: PushServiceImpl: " , "open(private)/in");
        if (mReleased) {
            return;
        }
        if (mReleasedToSavePower) {
            mCurrentTrackTimeToSet = -1;
            mCurrentTrackHashCode = -1;
        }
        // Creation is tried before the null check below, so a player that fails to be created is
        // reported as an error rather than used.
        if (mDlnaDmcPlayerState == DlnaDmcPlayerState.END || mDlnaDmcPlayer == null) {
            createMediaPlayer();
        }
        if (mDlnaDmcPlayer == null) {
            handleError(ERROR_CODE_RENDERER_ACCESS_DENIED);
            return;
        }

        if (options.getMode() == OpenInfo.DS_MODE) {
            mPlayActivePressed = true;
            DataSourceList dataSourceList = options.getDataSourceList();
            // Same lock as playQueueUpdated, so swapping lists never interleaves with a queue
            // rebuild. The old list is cleared only when a different list object is passed;
            // passing the same list keeps its contents.
            synchronized(DataSourceList.class) {
                if (mDataSourceList != null && mDataSourceList != dataSourceList) {
                    mDataSourceList.clear();
                    mDataSourceList = null;
                    mCurrDataSource = null;
                }
                mDataSourceList = dataSourceList;
            }

            // A first data source, when set, takes precedence over the playlist position.
            if (mFirstDataSource != null) {
                mCurrDataSource = mFirstDataSource;
            } else if (mDataSourceList != null) {
                mCurrDataSource = mDataSourceList.get(playlistPosition);
            }
        }

        // When the mode is not 1 and no earlier list or current source exists, nothing is prepared
        // and the call has no effect beyond player creation.
        if (mDataSourceList != null && mCurrDataSource != null) {
            resetAndPreparePlayer();
        }
    }

    /**
     * Queries the renderer only in STARTED or PAUSING while not skipping. The rel-time string is
     * parsed with DlnaDmcPlayer.parseTime. An empty string, a parse failure or an
     * IllegalStateException leaves the result at 0. In any other state the cached pause time is
     * returned.
     */
    public int getPlaybackPosition() {
        Log.v("SemcDlna: PushServiceImpl: ", "getPlaybackPosition/in DlnaDmcPlayerState[" + mDlnaDmcPlayerState.toString() + "]");

        int currTime = 0;
        if ((mDlnaDmcPlayerState == DlnaDmcPlayerState.STARTED
            || mDlnaDmcPlayerState == DlnaDmcPlayerState.PAUSING)
            && !mSkippingTrack && mDlnaDmcPlayer != null) {
            try {
                PositionInfoEx pos = mDlnaDmcPlayer.getCurrentPosition();
                if (pos != null) {
                    String currTimeString = pos.getRelTime();
                    if (currTimeString != null && currTimeString.length() > 0) {
                        currTime = DlnaDmcPlayer.parseTime(currTimeString);
                    }
                }
            } catch (NumberFormatException e) {
                // do nothing
            } catch (IllegalStateException e) {
                Log.e("SemcDlna: PushServiceImpl: ", "IllegalState in getting current position.");
            }
        } else {
            currTime = mCurrentTimeForPause;
        }

        // The value is divided by 1000 before formatting, so it is treated as milliseconds. For
        // example, 83000 is formatted as 83 seconds.
        Log.d("SemcDlna: PushServiceImpl: ", "getPlaybackPosition [" + currTime
                + "][" + DisplayUtil.formatDuration((currTime/1000)) + "]");

        return currTime;
    }

    /**
     * Asks the player only in STARTED, PAUSING or PAUSED. Any other state, or a negative result
     * from the player, falls back to the "duration" metadata of the current track.
     */
    public int getDuration() {
        int duration = -1;
        if ((mDlnaDmcPlayerState == DlnaDmcPlayerState.STARTED
                || mDlnaDmcPlayerState == DlnaDmcPlayerState.PAUSING
                || mDlnaDmcPlayerState == DlnaDmcPlayerState.PAUSED)
                && mDlnaDmcPlayer != null) {
            duration = mDlnaDmcPlayer.getDuration();
        }
        if (duration < 0) {
            duration = getDurationFromMetaData();
        }
        Log.d("SemcDlna: PushServiceImpl: ", "getDuration: " + DisplayUtil.formatDuration((duration/1000)));
        return duration;
    }

    /**
     * Reads the current data source, or the first list entry when none is current. It parses the
     * "duration" metadata key as an int. A missing, empty or non-numeric value such as "abc"
     * yields -1.
     */
    private int getDurationFromMetaData() {
        int duration = -1;
        DataSource2 currDs = null;
        if (mCurrDataSource != null) {
            currDs = mCurrDataSource;
        } else if (mDataSourceList != null) {
            currDs = mDataSourceList.get(0);
        }
        if (currDs != null) {
            MetaDataControl metaDataControl = (MetaDataControl) currDs
                    .getControl("MetaDataControl");
            if (metaDataControl != null) {
                String durationString = metaDataControl.getKeyValue("duration");
                if (durationString != null && durationString.length() > 0) {
                    try {
                        duration = Integer.parseInt(durationString);
                    } catch (NumberFormatException e) {
                        // do nothing
                    }
                }
            }
        }
        Log.d("SemcDlna: PushServiceImpl: ", "getDurationFromMetaData: " + DisplayUtil.formatDuration((duration/1000)));
        return duration;
    }

    /**
     * Returns the index of the current source in the list. If the source is absent (indexOf gives
     * -1) or there is no list, the persisted position is used, and the result is -1 when neither
     * is available.
     */
    public int getPlaylistPosition() {
        int playlistPosition = -1;
        if (mDataSourceList != null && mCurrDataSource != null) {
            playlistPosition = mDataSourceList.indexOf(mCurrDataSource);
        }
        if (playlistPosition < 0 && mPersistencyPreferences != null) {
            playlistPosition = mPersistencyPreferences.getPlaylistPosition();
        }
        Log.d("SemcDlna: PushServiceImpl: ", "getPlaylistPosition: " + playlistPosition);
        return playlistPosition;
    }

    /**
     * Builds a MediaStore external content URI from the "id" metadata and the MIME type prefix.
     * For example, id "42" with type "audio/mpeg" gives the audio media URI ending in "/42". A
     * valid id with another prefix such as "text/" gives null. No metadata control also gives
     * null.
     */
    public Uri getContentUri() {
        Uri uri = null;
        DataSource2 currDs = null;
        if (mCurrDataSource != null) {
            currDs = mCurrDataSource;
        } else if (mDataSourceList != null) {
            currDs = mDataSourceList.get(0);
        }
        if (currDs == null) {
            uri = null;
        } else{
            MetaDataControl metaDataControl = (MetaDataControl) currDs
                    .getControl("MetaDataControl");
            if (metaDataControl != null) {
                long id = -1;
                String idString = metaDataControl.getKeyValue("id");
                // A null or non-numeric id leaves id at -1, which selects the persisted URI below.
                try {
                    id = Long.parseLong(idString);
                } catch (NumberFormatException e) {
                    // do nothing
                }
                String mimeType = currDs.getContentType();
                if (id >= 0 && mimeType != null) {
                    if (mimeType.startsWith("audio")) {
                        uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                String.valueOf(id));
                    } else if (mimeType.startsWith("video")) {
                        uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                String.valueOf(id));
                    } else if (mimeType.startsWith("image")) {
                        uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                String.valueOf(id));
                    }
                } else {
                    uri = mPersistencyPreferences.getUri();
                }
            }
            Log.d("SemcDlna: PushServiceImpl: ", "getContentUri: " + uri);
        }

        return uri;
    }

    /**
     * Uses the same source choice as the other getters: the current track, otherwise the list's
     * first entry, otherwise null.
     */
    public String getMimeType() {

        String mimeType = null;
        DataSource2 currDs = null;
        if (mCurrDataSource != null) {
            currDs = mCurrDataSource;
        } else if (mDataSourceList != null) {
            currDs = mDataSourceList.get(0);
        }
        if (currDs != null) {
            mimeType = currDs.getContentType();
        }
        Log.d("SemcDlna: PushServiceImpl: ", "getMimeType: " + mimeType);
        return mimeType;
    }

    /**
     * Maps the local state to codes: STARTED/PAUSING give 6, STARTING/PAUSED/END give 7, SKIPPED
     * gives 5, ERROR gives 3, PREPARED gives 4, and every other state gives 1. internalPause()
     * relies on code 6 meaning pausable.
     */
    public int getState() {
          int state = 1;
          if (mDlnaDmcPlayerState == DlnaDmcPlayerState.STARTED
                  || mDlnaDmcPlayerState == DlnaDmcPlayerState.PAUSING) {
              state = 6;
          } else if (mDlnaDmcPlayerState == DlnaDmcPlayerState.STARTING
                  || mDlnaDmcPlayerState == DlnaDmcPlayerState.PAUSED
                  || mDlnaDmcPlayerState == DlnaDmcPlayerState.END) {
              state = 7;
          } else if (mDlnaDmcPlayerState == DlnaDmcPlayerState.SKIPPED) {
              state = 5;
          } else if (mDlnaDmcPlayerState == DlnaDmcPlayerState.ERROR) {
              state = 3;
          } else if (mDlnaDmcPlayerState == DlnaDmcPlayerState.PREPARED) {
              state = 4;
          }
          Log.d("SemcDlna: PushServiceImpl: ", "getState: " + state);
         return state;
    }

    /**
     * Removes any queued code-6 message first, so a burst of calls leaves only the latest volume
     * pending. Calls are dropped when volume cannot be controlled.
     */
    public void setVolume(int volume) {
        Log.v("SemcDlna: PushServiceImpl: " , "setVolume/in : "+volume);

        if (canControlVolume() && mOperationHandler != null) {
            mOperationHandler.removeMessages(OperationHandler.MSG_OPERATION_SET_VOLUME);
            Message msg = mOperationHandler.obtainMessage(OperationHandler.MSG_OPERATION_SET_VOLUME, Integer.valueOf(volume));
            msg.sendToTarget();
        }
    }

    /**
     * Reads the renderer's "Master" volume and converts it to the service scale using the
     * discovered min and max. Returns -1 when volume control is unavailable.
     */
    public int getVolume() {
        Log.v("SemcDlna: PushServiceImpl: " , "getVolume/in");
        int volume = -1;
        if (canControlVolume() && mDlnaDmcRc != null) {
            int rendererVolume = mDlnaDmcRc.getVolume("Master");
            volume = PushServiceUtil.convertRendererVolume(rendererVolume, mMaxVolume, mMinVolume);
            Log.d("SemcDlna: PushServiceImpl: " , "rendererVolume = " + rendererVolume + " volume = " + volume);
        }
        return volume;
    }

    private void internalSetVolume(int volume) {
        Log.v("SemcDlna: PushServiceImpl: " , "internalSetVolume/in");
        if (canControlVolume() && mDlnaDmcRc != null) {
            // Converts from the service scale back to the renderer range, also using the step
            // size, before sending it to the "Master" channel.
            int rendererVolume = PushServiceUtil.convertServiceVolume(volume, mMaxVolume, mMinVolume, mStepVolume);
            mDlnaDmcRc.setVolume("Master", rendererVolume);
            Log.d("SemcDlna: PushServiceImpl: " , "volume = " + volume + " rendererVolume = " + rendererVolume);
        }
    }

    public boolean canControlVolume(){
        Log.v("SemcDlna: PushServiceImpl: ", "canControlVolume/in : "+mCanControlVolume);
        return mCanControlVolume;
    }

    /**
     * Creates the rendering-control stub, then reads the renderer's volume state variable to get
     * its allowed range. For example, min 0, max 100, step 1 enables control, while min 0, max 0
     * disables it and resets all three to -1. mVolumeInitialized becomes true whatever the
     * outcome.
     */
    private void initiateVolumeControl(String deviceUDN) {
        Log.v("SemcDlna: PushServiceImpl: ", "initiateVolumeControl/in");
        mDlnaDmcRc = mStubFactory.getDlnaDmcRc(mContextWrapper, mUpnpServiceCp, deviceUDN);
        Log.d("SemcDlna: PushServiceImpl: " , "CanControlVolume : "+mCanControlVolume);
        Map<String, Integer> stateVar = getVolumeCapabilities(deviceUDN);
        if (stateVar != null && !stateVar.isEmpty()) {
            // getVolumeCapabilities puts all three keys together, so a non-empty map always holds
            // each one.
            mMinVolume = stateVar.get("allowd_range_min");
            mMaxVolume = stateVar.get("allowd_range_max");
            mStepVolume = stateVar.get("allowd_range_step");
        } else {
            mMinVolume = -1;
            mMaxVolume = -1;
            mStepVolume = -1;
        }
        if (mMinVolume >= 0 && mMaxVolume > 0 && mStepVolume > 0 && mMaxVolume != mMinVolume) {
            mCanControlVolume = true;
        } else {
            mCanControlVolume = false;
            mMinVolume = -1;
            mMaxVolume = -1;
            mStepVolume = -1;
        }
        Log.d("SemcDlna: PushServiceImpl: " , "min volume  : "+mMinVolume);
        Log.d("SemcDlna: PushServiceImpl: " , "max volume  : "+mMaxVolume);
        Log.d("SemcDlna: PushServiceImpl: " , "step volume : "+mStepVolume);
        mVolumeInitialized = true;
        Log.v("SemcDlna: PushServiceImpl: ", "initiateVolumeControl/out");
    }

    /**
     * Stores the new position and replaces the list with an empty DataSourceList(0) under the
     * shared lock. It then queries the play queue cursor from the persisted URI. When a handler
     * and a cursor exist, the current track becomes mFirstDataSource, which open() prefers over
     * the position. The cursor is then posted, so the handler owns it; otherwise the cursor is
     * closed here.
     */
    public void playQueueUpdated(int currentPosition) {
        Log.v("SemcDlna: PushServiceImpl: ", "playQueueUpdated/in : " + currentPosition);
        if (mPersistencyPreferences != null) {
                mInitializedFirstContent = false;
                mPersistencyPreferences.setPlaylistPosition(currentPosition);
                synchronized(DataSourceList.class) {
                    if (mDataSourceList != null) {
                        mDataSourceList.clear();
                        mDataSourceList = null;
                    }
                    mDataSourceList = new DataSourceList(0);
                }
                Uri uri = mPersistencyPreferences.getUri();
                Cursor c = ContentQueryUtil
                        .getAudioCursorByPlayqueueUri(getContentResolverWrapper(), uri);

                if (mPlayerHandler != null && c != null) {
                    mFirstDataSource = mCurrDataSource;
                    // Drops any pending rebuild, so only the latest queue update is processed.
                    // mInitializedFirstContent is true only when a message was actually posted.
                    mPlayerHandler.removeMessages(MSG_PLAYER_HANDLER_EVENT_OPEN_PLAYLIST_URI);
                    Message msg = mPlayerHandler
                            .obtainMessage(MSG_PLAYER_HANDLER_EVENT_OPEN_PLAYLIST_URI);
                    Object[] objs = { c, Integer.valueOf(currentPosition) };
                    msg.obj = objs;
                    mInitializedFirstContent = true;
                    msg.sendToTarget();
                } else {
                    if (c != null) {
                        c.close();
                    }
                }
           
        }
    }

    /**
     * Scans the control-point provider for a row whose UDN matches case-insensitively. On a match,
     * it asks that row's cursor, through Cursor.respond, for its state variables. It returns null
     * when no row matches. The cursor is closed on both paths.
     */
    private Parcelable[] getStateVariables(String deviceUdn) {
        Parcelable[] result = null;
        ContentResolver resolver = mContextWrapper.getContentResolver();
        Cursor c = resolver.query(UpnpServiceCp.CONTENT_URI, UpnpServiceCp.PROJECTION, null, null,
                null);
        int pos = -1;
        // An empty cursor makes moveToFirst false, so pos stays -1 and null is returned.
        if (c.moveToFirst()) {
            int idx = c.getColumnIndex(UpnpServiceCp.UDN);
            do {
                if (deviceUdn.equalsIgnoreCase(c.getString(idx))) {
                    pos = c.getPosition();
                    break;
                }
            } while (c.moveToNext());
        }
        if (pos == -1) {
            c.close();
        } else {
            Bundle b = new Bundle();
            b.putInt(UpnpServiceCp.RESPOND_GET_SERVICE_STATE_VARIABLES,
                    3);
            Bundle ret = c.respond(b);
            // A Bundle needs a class loader that knows StateVar to unparcel the returned array.
            // Without it, reading the array could fail to find the class.
            ret.setClassLoader(StateVar.class.getClassLoader());
            result = ret.getParcelableArray(UpnpServiceCp.RESPOND_GET_SERVICE_STATE_VARIABLES);
            c.close();
        }
        return result;
    }

    /**
     * Uses any state variable whose name contains "volume" in any case. Each match builds a new
     * map, so with several matches the last one's range wins. Returns null when nothing matches.
     */
    private Map<String, Integer> getVolumeCapabilities(String deviceUdn) {
        Map<String, Integer> capabilities = null;
        Parcelable[] stateVars = getStateVariables(deviceUdn);
        if (stateVars == null) {
            return capabilities;
        }
        for(Parcelable p : stateVars) {
            StateVar state = (StateVar)p;
            if (state.getName().toLowerCase().contains("volume")) {
                capabilities = new HashMap<String, Integer>();
                capabilities.put("allowd_range_min", state.getAllowedRangeMin());
                capabilities.put("allowd_range_max", state.getAllowedRangeMax());
                capabilities.put("allowd_range_step", state.getAllowedRangeStep());
            }
        }
        return capabilities;
    }

    public int getCapabilities() {
        Log.v("SemcDlna: PushServiceImpl: ", "getCapabilities/in");
        return -1;
    }

    /**
     * If a player id is already set and differs from the id recorded for this pid,
     * notifyNewPlayerError is called before the new id replaces it. For example, pid 100 sets "A"
     * with no notice. Then pid 200 setting "B" finds null for 200, differs from "A", and notifies.
     */
    public void setPlayerId(String id, int callingPid) {
        Log.v("SemcDlna: PushServiceImpl: ", "setPlayerId/in");

        String playerId = mPlayerMap.get(callingPid);
        if (mPlayerId != null && !mPlayerId.equals(playerId)) {
            notifyNewPlayerError();
        }

        mPlayerId = id;
        mPlayerMap.put(callingPid, mPlayerId);
    }

    public String getPlayerIdByPid(int callingPid) {
        Log.v("SemcDlna: PushServiceImpl: ", "getPlayerIdByPid/in : " + callingPid);
        return mPlayerMap.get(callingPid);
    }

    public String getPlayerId() {
        Log.v("SemcDlna: PushServiceImpl: ", "getPlayerId/in : " + mPlayerId);
        return mPlayerId;
    }

    /**
     * Posts code 7 only while at most one client is counted, replacing any pending one. mReleased
     * is set only when the handler exists.
     */
    public void release() {
        Log.v("SemcDlna: PushServiceImpl: ", "release/in mClientCount = " + mClientCount);
        if (mClientCount <= 1) {
            if (mOperationHandler != null) {
                mReleased = true;
                mOperationHandler.removeMessages(OperationHandler.MSG_OPERATION_RELEASE);
                mOperationHandler.sendEmptyMessage(OperationHandler.MSG_OPERATION_RELEASE);
            }
        }
    }

    /**
     * An unknown pid (null id) or the pid owning the current player id triggers a full release.
     * Any other caller only gets a released notification for its own id.
     */
    public void releaseByPid(int callingPid) {
        Log.v("SemcDlna: PushServiceImpl: ", "releaseByPid/in mClientCount = " + mClientCount);
        String callingPlayerId = getPlayerIdByPid(callingPid);
        if (callingPlayerId == null || callingPlayerId.equals(getPlayerId())) {
            release();
        } else {
            notifyReleasedByPlayerId(callingPlayerId);
        }
    }

    /**
     * A persisted URI takes precedence over the URI list. That URI is used only when it equals the
     * play queue content URI; any other URI yields null. An index past the end falls back to 0, so
     * count 3 with index 5 opens position 0.
     */
    private DataSource2 getDataSource(int index) {
        Log.v("SemcDlna: PushServiceImpl: ", "getDataSource/in index{" + index + "]");
        DataSource2 dataSource = null;
        Uri uri = null;
        List<Uri> uriList = null;

        if (mPersistencyPreferences != null) {
            uri = mPersistencyPreferences.getUri();
            uriList = mPersistencyPreferences.getUriList();
        }

        if (uri != null) {
            if (uri.equals(PlayqueueStore.Playqueue.getContentUri())) {
                Cursor c = ContentQueryUtil.getAudioCursorByPlayqueueUri(getContentResolverWrapper(), uri);
                if (c != null) {
                    int pos = ((c.getCount() <= index)) ? 0 : index;
                    c.moveToPosition(pos);
                    dataSource = openSingleAudioInPlayqueueUri(c);
                    c.close();
                }
            }
        } else if (uriList != null) {
            int pos = ((uriList.size() <= index)) ? 0 : index;
            Uri singleUri = uriList.get(pos);
            if (singleUri != null) {
                String strUri = singleUri.toString();
                if (strUri != null) {
                    // List entries are classified by path substring. A URI outside the external
                    // images, audio or video media paths yields null.
                    if (strUri.contains("media/external/images/media/")) {
                        dataSource = openImageSingleUri(singleUri);
                    } else if (strUri.contains("media/external/audio/media/")) {
                        dataSource = openAudioSingleUri(singleUri);
                    } else if (strUri.contains("media/external/video/media/")) {
                        dataSource = openVideoSingleUri(singleUri);
                    }
                }
            }
        }

        return dataSource;
    }

    /**
     * Posts code 1 after removing any pending one, so repeated pause calls queue a single request.
     */
    public void pause() {

        Log.v("SemcDlna: PushServiceImpl: ", "pause/in");

        if (mOperationHandler != null) {
            mOperationHandler.removeMessages(OperationHandler.MSG_OPERATION_PAUSE);
            mOperationHandler.sendEmptyMessage(OperationHandler.MSG_OPERATION_PAUSE);
        }
    }

   /**
    * During PREPARING or IDLE, this cancels automatic start. The pause is sent only when
    * getState() is 6, which includes PAUSING, so a repeat call pauses again. Success moves the
    * state to PAUSING and asks the event handler to sleep. Any other state, or an
    * IllegalStateException, reports error 130 and leaves the state unchanged.
    */
   private void internalPause(boolean releasePlayer) {
        Log.d("SemcDlna: PushServiceImpl: ", "internalPause/in");

        boolean processed = false;
        if (mDlnaDmcPlayerState == DlnaDmcPlayerState.PREPARING
              || mDlnaDmcPlayerState == DlnaDmcPlayerState.IDLE) {
            mStartPlayingOnPrepared = false;
        }
        if (getState() == 6 && mDlnaDmcPlayer != null) {
            try {
                mDlnaDmcPlayer.pause();
                processed = true;
            } catch (IllegalStateException e) {
                handleError(ERROR_CODE_OPETATION_FAILURE);
                processed = false;
            }

            if (processed) {
                setDlnaDmcPlayerState(DlnaDmcPlayerState.PAUSING);
                mStartPlayingOnPrepared = false;

                if (mDmcEventHandler != null) {
                    mDmcEventHandler.sleep(DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PAUSED_PLAYBACK);
                }
            }
        } else {
            handleError(ERROR_CODE_OPETATION_FAILURE);
            processed = false;
        }

        // Recorded whether or not the pause succeeded.
        mPauseActivePressed = true;

    }

    /*
     * Controls a DLNA renderer through a DlnaDmcPlayerEx for play, seek and track changes over a play
     * queue. The public methods only set flags and post what codes 0, 2, 3, 4 and 5 to
     * mOperationHandler. The private internal* methods do the work: they read the data source list and
     * the persisted queue position, move mCurrDataSource, and update a locally tracked
     * DlnaDmcPlayerState. A track change either hands the new track to the running player through
     * setNextDataSource and nextDataSource, or falls back to resetAndPreparePlayer. The many boolean
     * fields below are shared by these paths, and each path sets or clears them in a fixed order.
     */

    /**
     * Request play.
     */
    public void play() {
        Log.v("SemcDlna: PushServiceImpl: ", "play/in");

        // Marks a user play request; internalPlay clears it again when nothing could be prepared
        // or started.
        mPlayActivePressed = true;

        // While the player is preparing or idle, start is not issued directly, so the request is
        // recorded in mStartPlayingOnPrepared instead.
        if (mDlnaDmcPlayerState == DlnaDmcPlayerState.PREPARING ||
                mDlnaDmcPlayerState == DlnaDmcPlayerState.IDLE) {
            mStartPlayingOnPrepared = true;
        }

        // Any pending what 0 is removed before posting, so rapid presses leave one message. With
        // no handler the request is dropped, but the flags set above remain.
        if (mOperationHandler != null) {
            mOperationHandler.removeMessages(OperationHandler.MSG_OPERATION_PLAY);
            mOperationHandler.sendEmptyMessage(OperationHandler.MSG_OPERATION_PLAY);
        }
    }

    /**
     * After a power-saving release it rebuilds the server and player first. It re-prepares with
     * auto-start from IDLE, ERROR or COMPLETED, or when mNextPrevErrorInPause is set. It calls
     * start() directly when the player is PREPARED, STARTED or PAUSED and getState() is not 6.
     */
    private void internalPlay() {
        Log.v("SemcDlna: PushServiceImpl: ", "internalPlay/in");

        boolean succeeded = false;

        // Only rebuilds when there is a track to play; without a list or current track, the null
        // check below raises error 130 instead.
        if (mReleasedToSavePower && mDataSourceList != null && mCurrDataSource != null) {
            startServer();
            createMediaPlayer();
        }

        // Any missing piece aborts: both pending-play flags are cleared so no stale request
        // survives, then error 130 is raised.
        if (mDlnaDmcPlayer == null || mDataSourceList == null || mCurrDataSource == null) {
            mPlayActivePressed = false;
            mStartPlayingOnPrepared = false;

            handleError(ERROR_CODE_OPETATION_FAILURE);

            return;
        }

        Log.d("SemcDlna: PushServiceImpl: ", "mediaPlayerState: " + mDlnaDmcPlayerState.toString());

        // Here the start is deferred: mStartPlayingOnPrepared is set and the player is reset and
        // prepared rather than started now.
        if (mDlnaDmcPlayerState == DlnaDmcPlayerState.IDLE ||
                mDlnaDmcPlayerState == DlnaDmcPlayerState.ERROR ||
                mDlnaDmcPlayerState == DlnaDmcPlayerState.COMPLETED ||
                mNextPrevErrorInPause == true) {
            mNextPrevErrorInPause = false;
            mStartPlayingOnPrepared = true;
            resetAndPreparePlayer();

            succeeded = true;
        } else if (getState() != 6 &&
                mCurrDataSource != null &&
                (mDlnaDmcPlayerState == DlnaDmcPlayerState.PREPARED ||
                        mDlnaDmcPlayerState == DlnaDmcPlayerState.STARTED ||
                        mDlnaDmcPlayerState == DlnaDmcPlayerState.PAUSED)) {
            resetReleaseTimer();

            try {
                // An IllegalStateException from start() becomes error 130 and leaves succeeded
                // false, which clears the press flags below.
                mDlnaDmcPlayer.start();

                succeeded = true;
            } catch (IllegalStateException e) {
                handleError(ERROR_CODE_OPETATION_FAILURE);
            }
            if (succeeded) {
                // STARTING records that start() was issued; nothing here sets STARTED.
                setDlnaDmcPlayerState(DlnaDmcPlayerState.STARTING);

                if (mDmcEventHandler != null) {
                    mDmcEventHandler.removeMessages(DmcEventHandler.MSG_DELAY_EVENT_TIMEOUT_WAIT_FOR_PLAYING);
                    // Arms what 8 with a 120000 ms (two-minute) delay, removing any earlier one so
                    // only one is pending, then calls sleep(4) on the event handler.
                    mDmcEventHandler.sendEmptyMessageDelayed(DmcEventHandler.MSG_DELAY_EVENT_TIMEOUT_WAIT_FOR_PLAYING, DmcEventHandler.DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING_TIMEOUT);
                    mDmcEventHandler.sleep(DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING);
                }

            }
        }

        // Reached by every path that neither prepared nor started, including unmatched states such
        // as END or STARTING.
        if (!succeeded) {
            mPlayActivePressed = false;
            mStartPlayingOnPrepared = false;
        }

        // The pause press flag is cleared on every outcome.
        mPauseActivePressed = false;
        Log.d("SemcDlna: PushServiceImpl: ", "internalPlay/out");
    }

    /**
     * Request previous.
     */
    public void previous() {
        Log.v("SemcDlna: PushServiceImpl: ", "previous/in");

        // Posts what 3 after dropping any pending one, so repeated presses collapse into one
        // message.
        if (mOperationHandler != null) {
            mOperationHandler.removeMessages(OperationHandler.MSG_OPERATION_PREVIOUS);
            mOperationHandler.sendEmptyMessage(OperationHandler.MSG_OPERATION_PREVIOUS);
        }
    }

    /**
     * Either restarts the current track or steps the queue backwards. The restart branch also
     * needs mCurrentTrackTimeToSet to be non-zero. That field is -1 after any skip, so right after
     * a skip only the 5000 ms test decides.
     */
    private void internalPrevious() {
        Log.v("SemcDlna: PushServiceImpl: ", "internalPrevious/in");

        /**
         * Rule1: skip to previous track if track time < 5 seconds else start
         * current track from the beginning.
         */
        if (getPlaybackPosition() > SEEK_TO_BEGINNING_LIMIT && mCurrentTrackTimeToSet != 0) {
            if (!mSeekUnsupported) {
                // This flag lets internalSetPlaybackPosition replay the track through
                // setPlaylistPosition if the seek below fails.
                mCalledFromPrevious = true;
                // seek to the start of current track
                setPlaybackPosition(0);
            } else {
                // seek unsupported
                int playlistPosition = -1;
                // When seeking is known not to work, the track is restarted by re-selecting its
                // own index with start=true.
                if (mDataSourceList != null) {
                    playlistPosition = mDataSourceList.indexOf(mCurrDataSource);
                }

                // fallback to the stored position
                if (playlistPosition < 0 && mPersistencyPreferences != null) {
                    playlistPosition = mPersistencyPreferences.getPlaylistPosition();
                }

                setPlaylistPosition(playlistPosition, true);
            }
        } else if (mDataSourceList != null) {

            int currentPlaylistPosition = -1;

            if (mCurrDataSource != null) {
                currentPlaylistPosition = mDataSourceList.indexOf(mCurrDataSource);
            }

            if (currentPlaylistPosition < 0 && mPersistencyPreferences != null) {
                currentPlaylistPosition = mPersistencyPreferences.getPlaylistPosition();
            }

            boolean useNextDataSource = true;

            // A rebuilt player is always prepared from scratch rather than given a next source.
            if (mReleasedToSavePower) {
                startServer();
                createMediaPlayer();

                useNextDataSource = false;
            }

            // One-shot flag: it forces the reset path for this skip and is cleared at once.
            if (mUseSetDataSource) {
                useNextDataSource = false;

                mUseSetDataSource = false;
            }

            mIsNextOrPrev = true;
            mSkippingTrack = true;

            // While playing, up to one attempt per list entry is made, so entries that return null
            // are passed over; when stopped, only one step is taken. Each attempt steps the
            // persisted position back once. With mNumOfContent 4 and position 1, a null entry 0
            // leads to trying 3 next.
            int count = mDataSourceList.size();

            // When not playing rewind one track and prepare, otherwise
            // loop through list
            if (!mPlayingState) {
                count = 1;
            }

            // getState() is captured before skipping; that value drives both auto-continue and the
            // state set after nextDataSource.
            int state = getState();
            int i = 0;
            boolean updateSucceeded = false;

            while (i < count) {
                if (updateSucceeded) {
                    break;
                }
                updateSucceeded = updatePlayQueueWithPreviousTrack();
                i++;
            }

            // Every attempt returned null: playback is marked stopped and the release timer armed,
            // and the player is not touched.
            if (!updateSucceeded && i >= count) {
                mPlayingState = false;
                triggerReleaseTimer();
            } else {
                int newPlaylistPosition = mDataSourceList.indexOf(mCurrDataSource);
                if (newPlaylistPosition < 0 && mPersistencyPreferences != null) {
                    newPlaylistPosition = mPersistencyPreferences.getPlaylistPosition();
                }

                // Wrapping around a one-track queue lands on the same index (0 stays 0), so the
                // track is re-prepared instead of chained.
                if (currentPlaylistPosition == newPlaylistPosition) {
                    useNextDataSource = false;
                }

                // Clears any stored resume time so the new track begins at position 0.
                mCurrentTrackTimeToSet = -1;
                mCurrentTimeForPause = 0;
                mPlayingState = false;

                // When previous was pressed during playback, continue playing
                // the new track.
                if (state == 6
                        || state == 3 && mStartPlayingOnPrepared) {

                    // A skip while the captured state is 6, or while it is 3 with a start already
                    // requested, keeps playing: both flags are raised for the new track.
                    mStartPlayingOnPrepared = true;
                    mPlayingState = true;
                }

                // nextDataSource is only tried when getTransportState() is 1; any other transport
                // state goes through reset and prepare.
                if (getTransportState() != TransportInfo.TRANSPORT_STATE_PLAYING) {
                    useNextDataSource = false;
                }

                boolean succeeded = false;

                // Chaining path: setNextDataSource and nextDataSource must both return true before
                // mSkippingTrack is cleared.
                if (useNextDataSource) {
                    if (setNextDataSource()) {
                        if (mDlnaDmcPlayer != null && mDlnaDmcPlayer.nextDataSource()) {
                            succeeded = true;
                            mSkippingTrack = false;
                            // The state written afterwards follows the captured state. 6 gives
                            // STARTING with the delayed what 8. 3 gives PAUSED and then
                            // internalPlay if a start was requested. Anything else gives PAUSED.
                            if (state == 6) {
                                setDlnaDmcPlayerState(DlnaDmcPlayerState.STARTING);

                                if (mDmcEventHandler != null) {
                                    mNextPlayback = true;
                                    mDmcEventHandler
                                            .removeMessages(DmcEventHandler.MSG_DELAY_EVENT_TIMEOUT_WAIT_FOR_PLAYING);
                                    mDmcEventHandler
                                            .sendEmptyMessageDelayed(
                                                    DmcEventHandler.MSG_DELAY_EVENT_TIMEOUT_WAIT_FOR_PLAYING,
                                                    DmcEventHandler.DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING_TIMEOUT);
                                    mDmcEventHandler.sleep(DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING);
                                }

                            } else if (state == 3) {
                                setDlnaDmcPlayerState(DlnaDmcPlayerState.PAUSED);
                                if (mStartPlayingOnPrepared) {
                                    internalPlay();
                                }
                            } else {
                                setDlnaDmcPlayerState(DlnaDmcPlayerState.PAUSED);
                            }
                        }
                    }
                }
                // Any case that did not chain, or whose chaining failed, falls back to a full
                // reset and prepare.
                if (!useNextDataSource || !succeeded) {
                    resetAndPreparePlayer();
                }
            }
        }
    }

    /**
     * Steps the persisted position back with wrap-around; for ten items, 0 becomes 9. The new
     * value is saved before the lookup, so a failed lookup still moves the position and the next
     * loop attempt steps back from there. On success it makes the entry current, sets SKIPPED and
     * notifies.
     */
    private boolean updatePlayQueueWithPreviousTrack() {
        boolean succeeded = false;
        DataSource2 ds = null;

        if (mDataSourceList != null && mPersistencyPreferences != null) {
            mPlayActivePressed = false;
            mSkippingTrack = true;
            mIsNext = false;

            int currentQueuePos = mPersistencyPreferences.getPlaylistPosition();
            if (currentQueuePos == 0) {
                currentQueuePos = mNumOfContent - 1;
            } else {
                currentQueuePos--;
            }
            mPersistencyPreferences.setPlaylistPosition(currentQueuePos);

            // Positions past the loaded list go through getDataSource; a null result counts as
            // failure.
            if (currentQueuePos < mDataSourceList.size()) {
                ds = mDataSourceList.get(currentQueuePos);
            } else {
                ds = getDataSource(currentQueuePos);
            }

            if (ds != null) {
                succeeded = true;
            }

            if (succeeded) {
                mCurrDataSource = ds;

                setDlnaDmcPlayerState(DlnaDmcPlayerState.SKIPPED);
                notifySkipped(mCurrDataSource);
            }
        }
        return succeeded;
    }

    /**
     * Skip to next track.
     */
    public void next() {
        Log.v("SemcDlna: PushServiceImpl: ", "next/in");

        // Posts what 4 after dropping any pending one, so quick repeated presses collapse into one
        // message.
        if (mOperationHandler != null) {
            mOperationHandler.removeMessages(OperationHandler.MSG_OPERATION_NEXT);
            mOperationHandler.sendEmptyMessage(OperationHandler.MSG_OPERATION_NEXT);
        }
    }

    /**
     * Forward counterpart of internalPrevious without the restart rule. The skip flags are raised
     * before the list check, so they are set even when there is no list.
     */
    private void internalNext() {
        Log.v("SemcDlna: PushServiceImpl: ", "internalNext/in");

        mIsNextOrPrev = true;
        mSkippingTrack = true;

        boolean useNextDataSource = true;

        if (mDataSourceList != null) {
            int currentPlaylistPosition = -1;

            if (mCurrDataSource != null) {
                currentPlaylistPosition = mDataSourceList.indexOf(mCurrDataSource);
            }

            if (currentPlaylistPosition < 0 && mPersistencyPreferences != null) {
                currentPlaylistPosition = mPersistencyPreferences.getPlaylistPosition();
            }

            // As in the other skip paths, a rebuilt player forces reset and prepare.
            if (mReleasedToSavePower) {
                startServer();
                createMediaPlayer();

                useNextDataSource = false;
            }

            if (mUseSetDataSource) {
                useNextDataSource = false;

                mUseSetDataSource = false;
            }

            // While playing, each list entry may be tried once to find a next track that is not
            // null; when stopped, one step only.
            int count = mDataSourceList.size();

            // When not playing advance one track and prepare, otherwise
            // loop through list
            if (!mPlayingState) {
                count = 1;
            }

            // Captured before the skip; decides auto-continue and the state written after
            // chaining.
            int state = getState();
            int i = 0;
            boolean updateSucceeded = false;

            while (i < count) {
                if (updateSucceeded) {
                    break;
                }
                updateSucceeded = updatePlayQueueWithNextTrack();
                i++;
            }

            // No entry could be loaded: stop and arm the release timer.
            if (!updateSucceeded && i >= count) {
                mPlayingState = false;
                triggerReleaseTimer();
            } else {
                int newPlaylistPosition = mDataSourceList.indexOf(mCurrDataSource);
                if (newPlaylistPosition < 0 && mPersistencyPreferences != null) {
                    newPlaylistPosition = mPersistencyPreferences.getPlaylistPosition();
                }

                // The same index after wrap-around, as in a single-track queue, cannot be chained
                // and is re-prepared.
                if (currentPlaylistPosition == newPlaylistPosition) {
                    useNextDataSource = false;
                }

                mCurrentTrackTimeToSet = -1;
                mCurrentTimeForPause = 0;
                mPlayingState = false;

                // When next was pressed during playback, continue playing next
                // track.
                if (state == 6
                        || state == 3 && mStartPlayingOnPrepared) {
                    mStartPlayingOnPrepared = true;
                    mPlayingState = true;
                }

                if (getTransportState() != TransportInfo.TRANSPORT_STATE_PLAYING) {
                    useNextDataSource = false;
                }

                boolean succeeded = false;

                // Here the player null check comes before setNextDataSource, so without a player
                // nothing is staged before the reset.
                if (useNextDataSource && mDlnaDmcPlayer != null && setNextDataSource()) {
                    if (mDlnaDmcPlayer.nextDataSource()) {
                        succeeded = true;
                        mSkippingTrack = false;
                        if (state == 6) {
                            setDlnaDmcPlayerState(DlnaDmcPlayerState.STARTING);

                            if (mDmcEventHandler != null) {
                                mNextPlayback = true;
                                mDmcEventHandler
                                        .removeMessages(DmcEventHandler.MSG_DELAY_EVENT_TIMEOUT_WAIT_FOR_PLAYING);
                                mDmcEventHandler
                                        .sendEmptyMessageDelayed(
                                                DmcEventHandler.MSG_DELAY_EVENT_TIMEOUT_WAIT_FOR_PLAYING,
                                                DmcEventHandler.DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING_TIMEOUT);
                                mDmcEventHandler.sleep(DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING);
                            }

                        } else if (state == 3) {
                            setDlnaDmcPlayerState(DlnaDmcPlayerState.PAUSED);
                            if (mStartPlayingOnPrepared) {
                                internalPlay();
                            }
                        } else {
                            setDlnaDmcPlayerState(DlnaDmcPlayerState.PAUSED);
                        }
                    }
                }
                if (!useNextDataSource || !succeeded) {
                    resetAndPreparePlayer();
                }
            }
        }
    }

    /**
     * Advances the persisted position with wrap-around: any value at or beyond mNumOfContent - 1
     * returns to 0. For ten items, both 9 and an out-of-range 12 become 0. The position is saved
     * before the lookup, and mIsNext records the direction.
     */
    private boolean updatePlayQueueWithNextTrack() {
        boolean succeeded = false;
        DataSource2 ds = null;

        if (mDataSourceList != null && mPersistencyPreferences != null) {
            mIsNext = true;
            mPlayActivePressed = false;
            mSkippingTrack = true;

            int currentQueuePos = mPersistencyPreferences.getPlaylistPosition();
            if (currentQueuePos >= mNumOfContent - 1) {
                currentQueuePos = 0;
            } else {
                currentQueuePos += 1;
            }
            mPersistencyPreferences.setPlaylistPosition(currentQueuePos);

            // Positions beyond the loaded list are fetched through getDataSource; null means
            // failure.
            if (currentQueuePos < mDataSourceList.size()) {
                ds = mDataSourceList.get(currentQueuePos);
            } else {
                ds = getDataSource(currentQueuePos);
            }

            if (ds != null) {
                succeeded = true;
            }

            if (succeeded) {
                mCurrDataSource = ds;

                setDlnaDmcPlayerState(DlnaDmcPlayerState.SKIPPED);
                notifySkipped(ds);
            }
        }
        return succeeded;
    }

    /**
     * Sets the playback position.
     *
     * @param position
     *            desired playback position in milliseconds
     */
    public void setPlaybackPosition(int position) {
        Log.v("SemcDlna: PushServiceImpl: ", "setPlaybackPosition/in");
        // The position travels as an Integer in msg.obj under what 2; a newer seek replaces a
        // pending one, so only the latest request is queued.
        if (mOperationHandler != null) {
            mOperationHandler.removeMessages(OperationHandler.MSG_OPERATION_SET_PLAYBACK_POSITION);
            Message msg = mOperationHandler.obtainMessage(
                    OperationHandler.MSG_OPERATION_SET_PLAYBACK_POSITION, Integer.valueOf(position));
            msg.sendToTarget();
        }
    }

    /**
     * Sends seekTo only when the local state is STARTED. Otherwise the position is stored in
     * mCurrentTrackTimeToSet and mCurrentTimeForPause, with the current track's hashCode, and not
     * sent to the player.
     */
    private void internalSetPlaybackPosition(int position) {
        Log.v("SemcDlna: PushServiceImpl: ", "internalSetPlaybackPosition/in (pos = [" + position + "][" +
                DisplayUtil.formatDuration(position / 1000) + "])");

        boolean isSeekError = false;
        String rendererUdn = null;

        // The model is looked up from the persisted renderer UDN. For one specific model playing
        // audio/mp4, seeking is treated as an error without calling seekTo.
        if (mPersistencyPreferences != null) {
            rendererUdn = mPersistencyPreferences.getRendererUdn();
        }

        if (rendererUdn != null && rendererUdn.length() > 0) {
            String modelName =  ContentQueryUtil.getModelNameFromUdn(
                    mContextWrapper.getContentResolver(), rendererUdn);
            String mimeType = getMimeType();

            if (modelName != null && modelName.equals("AV-LS700") &&
                    mimeType != null && mimeType.equals("audio/mp4")) {
                isSeekError = true;
            }
        }

        if (mDataSourceList != null && mCurrDataSource != null) {
            // After a power-saving release the position is only recorded.
            if (mReleasedToSavePower) {
                mCurrentTrackTimeToSet = position;
                mCurrentTrackHashCode = mCurrDataSource.hashCode();
                mCurrentTimeForPause = position;
            } else if (mDlnaDmcPlayerState == DlnaDmcPlayerState.STARTED) {
                // mSeekFailed is reset for each attempt; every failure path raises error 120 and
                // sets it.
                mSeekFailed = false;
                if (isSeekError) {
                    handleError(ERROR_CODE_SEEK_OPETATION_UNAVAILABLE);
                    mSeekFailed = true;
                } else {
                    if (mDlnaDmcPlayer != null) {
                        try {
                            // mSeekPosition and mCurrentTimeForPlaying change only when seekTo
                            // returns without an exception.
                            mDlnaDmcPlayer.seekTo(position);
                            mSeekPosition = position;
                            mCurrentTimeForPlaying = position;
                        } catch (IllegalStateException e) {
                            Log.e("SemcDlna: PushServiceImpl: ", e.toString());

                            handleError(ERROR_CODE_SEEK_OPETATION_UNAVAILABLE);
                            mSeekFailed = true;
                            // A thrown seek also marks seeking as unsupported, which makes later
                            // internalPrevious calls restart the track through setPlaylistPosition
                            // instead of seeking.
                            mSeekUnsupported = true;
                        } catch (IOException e) {
                            Log.e("SemcDlna: PushServiceImpl: ", e.toString());

                            handleError(ERROR_CODE_SEEK_OPETATION_UNAVAILABLE);
                            mSeekFailed = true;
                            mSeekUnsupported = true;
                        }
                    } else {
                        handleError(ERROR_CODE_SEEK_OPETATION_UNAVAILABLE);
                        mSeekFailed = true;
                    }

                    // A failed ordinary seek re-reports the position from getPlaybackPosition(). A
                    // failed seek started by internalPrevious instead replays the track from its
                    // queue index with start=true.
                    if (!mCalledFromPrevious && mSeekFailed) {
                        notifyPositionChanged(getPlaybackPosition());
                    }

                    if (mCalledFromPrevious && mSeekFailed) {
                        int playlistPosition = -1;

                        if (mDataSourceList != null) {
                            playlistPosition = mDataSourceList.indexOf(mCurrDataSource);
                        }

                        if (playlistPosition < 0 && mPersistencyPreferences != null) {
                            playlistPosition = mPersistencyPreferences.getPlaylistPosition();
                        }

                        setPlaylistPosition(playlistPosition, true); // StartPlay
                    }

                    mCalledFromPrevious = false;
                }
            } else if (mDlnaDmcPlayer != null) {
                // Not STARTED but a player exists: the position is recorded as in the power-saving
                // case. With no player and no release, the request is ignored.
                mCurrentTrackTimeToSet = position;
                mCurrentTrackHashCode = mCurrDataSource.hashCode();
                mCurrentTimeForPause = position;
            }
        }
    }

    /**
     * Sets next track to play on the playlist.
     *
     * @param index
     *            index of the track to play
     * @param start
     *            if playback should start after device is ready
     */
    public void setPlaylistPosition(int index, boolean start) {
        Log.d("SemcDlna: PushServiceImpl: ", "setPlaylistPosition(index = [" + index + "] " +
                "start = [" + start + "])");
        // Index and start are boxed into an Object[] in msg.obj under what 5; a pending selection
        // is replaced by the newer one.
        if (mOperationHandler != null) {
            mOperationHandler.removeMessages(OperationHandler.MSG_OPERATION_SET_PLAYLIST_POSITION);
            Message msg = mOperationHandler
                    .obtainMessage(OperationHandler.MSG_OPERATION_SET_PLAYLIST_POSITION);
            Object objs[] = {
                    index, start
            };
            msg.obj = objs;
            msg.sendToTarget();
        }
    }

    /**
     * Selects a track by index, persists it, sets SKIPPED and notifies. It chains through
     * nextDataSource only when transport state is 1, start is true, the index changed and the
     * player was not rebuilt; otherwise it resets and prepares.
     */
    private void internalSetPlaylistPosition(int index, boolean start) {
        Log.v("SemcDlna: PushServiceImpl: ", "internalSetPlaylistPosition/in");

        boolean useNextDataSource = true;

        if (mDataSourceList != null) {
            int currentPlaylistPosition = -1;

            if (mCurrDataSource != null) {
                currentPlaylistPosition = mDataSourceList.indexOf(mCurrDataSource);
            }

            if (currentPlaylistPosition < 0 && mPersistencyPreferences != null) {
                currentPlaylistPosition = mPersistencyPreferences.getPlaylistPosition();
            }

            if (mReleasedToSavePower) {
                startServer();
                createMediaPlayer();

                useNextDataSource = false;
            }

            if (mUseSetDataSource) {
                useNextDataSource = false;

                mUseSetDataSource = false;
            }

            // With start false, getState() is read only for logging.
            if (!start) {
                int state = getState();
                Log.e("SemcDlna: PushServiceImpl: ", "internalSetPlaylistPosition " +
                        "state = " + state + ", " +
                        "start = " + start);
            }

            mPlayActivePressed = true;

            // Indexes inside the loaded list are taken directly, and larger ones go through
            // getDataSource. An index at or past mNumOfContent becomes 0: 15 with mNumOfContent 10
            // selects 0, and that adjusted index is what gets persisted.
            if (index < mDataSourceList.size()) {
                mCurrDataSource = mDataSourceList.get(index);
            } else {
                if (mNumOfContent <= index) {
                    index = 0;
                }
                mCurrDataSource = getDataSource(index);
            }
            if (mPersistencyPreferences != null) {
                mPersistencyPreferences.setPlaylistPosition(index);
            }

            if (mCurrDataSource != null) {
                int newPlaylistPosition = mDataSourceList.indexOf(mCurrDataSource);
                if (newPlaylistPosition < 0 && mPersistencyPreferences != null) {
                    newPlaylistPosition = mPersistencyPreferences.getPlaylistPosition();
                }

                if (currentPlaylistPosition == newPlaylistPosition) {
                    useNextDataSource = false;
                }

                setDlnaDmcPlayerState(DlnaDmcPlayerState.SKIPPED);
                notifySkipped(mCurrDataSource);

                // mIsNextOrPrev is set to the opposite of start, so a selection without start is
                // flagged like a skip.
                mStartPlayingOnPrepared = start;
                mIsNextOrPrev = !start;
                mSkippingTrack = true;

                mCurrentTrackTimeToSet = -1;
                mCurrentTimeForPause = 0;

                int transportState = getTransportState();
                Log.d("SemcDlna: PushServiceImpl: ", "internalSetPlaylistPosition " +
                        "transportState = " + transportState + ", " +
                        "state = " + getState() + ", " +
                        "mDlnaDmcPlayerState = " + mDlnaDmcPlayerState);

                // Chaining needs transport state 1 and start=true; a selection without start
                // always re-prepares.
                if (transportState != TransportInfo.TRANSPORT_STATE_PLAYING) {
                    useNextDataSource = false;
                } else {
                    if (!start) {
                        useNextDataSource = false;
                    }
                }

                boolean succeeded = false;

                if (useNextDataSource && setNextDataSource() && mDlnaDmcPlayer != null &&
                        mDlnaDmcPlayer.nextDataSource()) {
                    succeeded = true;
                    mSkippingTrack = false;

                    // Unlike the skip paths, getState() is read after switching here. Any value
                    // other than 6 gives PAUSED, followed by internalPlay when start was
                    // requested.
                    if (getState() == 6) {
                        setDlnaDmcPlayerState(DlnaDmcPlayerState.STARTING);

                        if (mDmcEventHandler != null) {
                            mNextPlayback = true;
                            mDmcEventHandler
                                    .removeMessages(DmcEventHandler.MSG_DELAY_EVENT_TIMEOUT_WAIT_FOR_PLAYING);
                            mDmcEventHandler
                                    .sendEmptyMessageDelayed(
                                            DmcEventHandler.MSG_DELAY_EVENT_TIMEOUT_WAIT_FOR_PLAYING,
                                            DmcEventHandler.DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING_TIMEOUT);
                            mDmcEventHandler.sleep(DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING);
                        }

                    } else {
                        setDlnaDmcPlayerState(DlnaDmcPlayerState.PAUSED);
                        if (mStartPlayingOnPrepared) {
                            internalPlay();
                        }
                    }
                }

                if (!useNextDataSource || !succeeded) {
                    resetAndPreparePlayer();
                }

                // Cleared once a track was found, whichever path ran.
                mPlayingState = false;
            }
        }
    }

    /*
     * Turns player events into broadcast intents that report a player's state, and also builds an
     * index order that walks outward from a starting offset. Every notify method follows the same
     * steps: it builds an ACTION_PLAYER_STATE (or ACTION_PLAYBACK_INFO) intent and stamps it with
     * getPlayerId(). It then adds the track URI from getUri and a playlist position, and sends the
     * intent with sendBroadcast. The position is the data source's index in mDataSourceList, or the
     * value stored in mPersistencyPreferences when no index is found. Error reports also read
     * mReleased, mServerUdn, mRendererName and mContextWrapper to decide whether to send and to fill
     * in the message text.
     */

  /**
   * Sends STATE_IDLE with the completed flag always included. The track URI and playlist position
   * are attached only when completed is true, although the position is still worked out and logged
   * either way.
   */
  private void notifyIdle(final DataSource2 ds, final boolean completed) {
    final Intent archIntent =
        new Intent("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE");
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID", getPlayerId());
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE",
        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_IDLE");

    Uri uri = null;
    int playlistPosition = -1;

    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_TRACK_COMPLETED", completed);

    // With a null ds no URI is added, and the position can only come from the stored preferences.
    if (ds != null) {
      if (completed) {
        uri = getUri(ds);
        if (uri != null) {
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_TRACK_URI",
              uri.toString());
        }
      }
      if (mDataSourceList != null) {
        playlistPosition = mDataSourceList.indexOf(ds);
      }
    }

    // A negative index means the source was not found in the list (or the list is null), so the
    // stored position is used instead. For example, an index of -1 with a stored value of 3
    // reports 3.
    if ((playlistPosition < 0) && (mPersistencyPreferences != null)) {
      playlistPosition = mPersistencyPreferences.getPlaylistPosition();
    }

    if (completed) {
      archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYLIST_POSITION",
          playlistPosition);
    }
    sendBroadcast(archIntent);

    Log.d("SemcDlna: PushServiceImpl: ", "[notifyIdle]");
    Log.d("SemcDlna: PushServiceImpl: ", "  isCompleted:" + completed);
    Log.d("SemcDlna: PushServiceImpl: ", "  uri: " + uri);
    Log.d("SemcDlna: PushServiceImpl: ", "  playlistPosition: " + playlistPosition);
  }

  /**
   * Sends STATE_OPENED with the URI, the playlist position and, when the source carries metadata,
   * its title. It resolves the position the same way as notifyIdle, but always attaches it.
   */
  private void notifyOpened(final DataSource2 ds) {
    final Intent archIntent =
        new Intent("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE");
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID", getPlayerId());
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE",
        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_OPENED");

    Uri uri = null;
    int playlistPosition = -1;
    if (ds != null) {
      uri = getUri(ds);
      if (uri != null) {
        archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_TRACK_URI",
            uri.toString());
      }
      if (mDataSourceList != null) {
        playlistPosition = mDataSourceList.indexOf(ds);
      }

      // Metadata is looked up by the control name "MetaDataControl"; sources without that control
      // simply send no title.
      MetaDataControl metaDataControl =
          (MetaDataControl) ds.getControl("MetaDataControl");
      if (metaDataControl != null) {
        // The title goes under the plain key "TITLE", not under the namespaced playercallbacks
        // keys used for the other extras.
        archIntent.putExtra("TITLE", metaDataControl.getKeyValue("title"));
        archIntent.putExtra("TITLE", metaDataControl.getKeyValue("title"));
      }
    }

    if ((playlistPosition < 0) && (mPersistencyPreferences != null)) {
      playlistPosition = mPersistencyPreferences.getPlaylistPosition();
    }
    // Always attached, so receivers can get -1 when neither the list nor the preferences give a
    // position.
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYLIST_POSITION",
        playlistPosition);
    sendBroadcast(archIntent);

    Log.d("SemcDlna: PushServiceImpl: ", "[notifyOpened]");
    Log.d("SemcDlna: PushServiceImpl: ", "  uri: " + uri);
    Log.d("SemcDlna: PushServiceImpl: ", "  playlistPosition: " + playlistPosition);
  }

  /**
   * Sends STATE_SKIPPED with the same URI, position and title fields as notifyOpened.
   */
  private void notifySkipped(final DataSource2 ds) {
    final Intent archIntent =
        new Intent("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE");

    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID", getPlayerId());
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE",
        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_SKIPPED");

    Uri uri = null;
    int playlistPosition = -1;
    // A null ds skips the URI, the list lookup and the title, leaving only the stored position.
    if (ds != null) {
      uri = getUri(ds);
      if (uri != null) {
        archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_TRACK_URI",
            uri.toString());
      }

      if (mDataSourceList != null) {
        playlistPosition = mDataSourceList.indexOf(ds);
      }

      MetaDataControl metaDataControl =
          (MetaDataControl) ds.getControl("MetaDataControl");
      if (metaDataControl != null) {
        archIntent.putExtra("TITLE", metaDataControl.getKeyValue("title"));
      }
    }

    if ((playlistPosition < 0) && (mPersistencyPreferences != null)) {
      playlistPosition = mPersistencyPreferences.getPlaylistPosition();
    }
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYLIST_POSITION",
        playlistPosition);
    sendBroadcast(archIntent);

    Log.d("SemcDlna: PushServiceImpl: ", "[notifySkipped]");
    Log.d("SemcDlna: PushServiceImpl: ", "  uri: " + uri);
    Log.d("SemcDlna: PushServiceImpl: ", "  playlistPosition: " + playlistPosition);

  }

  /**
   * Sends STATE_PLAYING with the URI and the playlist position but no title.
   */
  private void notifyPlaying(final DataSource2 ds) {
    final Intent archIntent =
        new Intent("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE");
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID", getPlayerId());
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE",
        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PLAYING");

    Uri uri = null;
    int playlistPosition = -1;
    if (ds != null) {
      uri = getUri(ds);
      if (uri != null) {
        archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_TRACK_URI",
            uri.toString());
      }
      if (mDataSourceList != null) {
        playlistPosition = mDataSourceList.indexOf(ds);
      }
    }

    if ((playlistPosition < 0) && (mPersistencyPreferences != null)) {
      playlistPosition = mPersistencyPreferences.getPlaylistPosition();
    }
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYLIST_POSITION",
        playlistPosition);
    sendBroadcast(archIntent);

    Log.d("SemcDlna: PushServiceImpl: ", "[notifyPlaying]");
    Log.d("SemcDlna: PushServiceImpl: ", "  uri: " + uri);
    Log.d("SemcDlna: PushServiceImpl: ", "  playlistPosition: " + playlistPosition);
  }

  /**
   * Sends STATE_PAUSED with the URI and playlist position, built the same way as notifyPlaying.
   */
  private void notifyPaused(final DataSource2 ds) {
    final Intent archIntent =
        new Intent("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE");
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID", getPlayerId());
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE",
        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PAUSED");

    Uri uri = null;
    int playlistPosition = -1;
    if (ds != null) {
      uri = getUri(ds);
      if (uri != null) {
        archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_TRACK_URI",
            uri.toString());
      }

      if (mDataSourceList != null) {
        playlistPosition = mDataSourceList.indexOf(ds);
      }
    }

    if ((playlistPosition < 0) && (mPersistencyPreferences != null)) {
      playlistPosition = mPersistencyPreferences.getPlaylistPosition();
    }
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYLIST_POSITION",
        playlistPosition);
    sendBroadcast(archIntent);

    Log.d("SemcDlna: PushServiceImpl: ", "[notifyPaused]");
    Log.d("SemcDlna: PushServiceImpl: ", "  uri: " + uri);
    Log.d("SemcDlna: PushServiceImpl: ", "  playlistPosition: " + playlistPosition);
  }

  /**
   * Sends STATE_ERROR for a numeric error code. Unlike the other notify methods, it uses the
   * caller's playlistPosition as given and does not look it up in the list or the preferences.
   */
  private void notifyError(final DataSource2 ds, final int playlistPosition, int errorWhat,
      final boolean isPlayTo) {

      Log.d("SemcDlna: PushServiceImpl: ", "notifyError/in errorCode = " + errorWhat);
      // Checked before anything is built, so a released player sends no error broadcast at all.
      if (mReleased) {
        return;  // player is stopped
      }

      final Intent archIntent =
          new Intent("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE");
      archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID", getPlayerId());
      archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE",
          "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_ERROR");
      archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYLIST_POSITION",
          playlistPosition);

      // The URI is added only when ds is non-null and getUri returns a value; the position was
      // already added from the parameter.
      if (ds != null) {
        Uri uri = getUri(ds);
        if (uri != null) {
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_TRACK_URI",
              uri.toString());
        }
      }

      // Sorts codes into EXTRA_ERROR_CODE 0, which has no text, and EXTRA_ERROR_CODE 1, which has
      // a title and message. The text comes from resource ids that PushServiceUtil picks for the
      // same code.
      switch (errorWhat) {
        // Code 10, and 50/150/180 below, send code 0 with no title or message.
        case ERROR_CODE_UNKNOWN:
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_CODE", 0);
          break;

        case ERROR_CODE_UNSUPPORTED_FORMAT:
        case ERROR_CODE_PLAYBACK_ERROR:
        case ERROR_CODE_TIME_OUT:
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_CODE", 0);
          break;

        case ERROR_CODE_SERVER_DISCONNECTED:
        case ERROR_CODE_LOW_MEMORY:
        case ERROR_CODE_SDCARD_UNAVAILABLE:
        case ERROR_CODE_NO_CONTENTS:
        case ERROR_CODE_UNSUPPORTED_FUNCTION:
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_CODE", 1);
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_TITLE",
              getString(PushServiceUtil.getErrorTitleId(errorWhat)));
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_MESSAGE",
              getString(PushServiceUtil.getErrorMessageId(errorWhat)));
          break;

        case ERROR_CODE_WIFI_DISCONNECTED:
        case ERROR_CODE_RENDERER_DISCONNECTED:
        case ERROR_CODE_RENDERER_NOT_FOUND:
        case ERROR_CODE_RENDERER_ACCESS_DENIED:
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_CODE", 1);
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_TITLE",
              getString(PushServiceUtil.getErrorTitleId(errorWhat)));
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_MESSAGE",
              getString(PushServiceUtil.getErrorMessageId(errorWhat)));
          break;

        // These codes leave the method before sendBroadcast, so no intent is sent for them.
        case ERROR_CODE_SEEK_OPETATION_UNAVAILABLE:
        case ERROR_CODE_OPETATION_FAILURE:
          // No error state is sent for these codes
          return;

        // Looks up the media server's friendly name by mServerUdn. The message string is then
        // formatted with the renderer name first and the server name second.
        case ERROR_CODE_DEVICES_NOT_CONNECTED: {
            String serverName = ContentQueryUtil.getFriendlyNameByUdn(mContextWrapper.getContentResolver(),
                mServerUdn, UpnpServiceCp.MEDIA_SERVER);
            Log.d("SemcDlna: PushServiceImpl: ", "notifyError, serverName: " + serverName);
            archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_CODE", 1);
            archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_TITLE",
                getString(PushServiceUtil.getErrorTitleId(errorWhat)));
            archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_MESSAGE",
                getString(PushServiceUtil.getErrorMessageId(errorWhat), this.mRendererName, serverName));
          break;
        }
        // Same lookup as code 210, but the server name is passed as both the second and the third
        // format argument.
        case ERROR_CODE_DMR_NOT_GRANTING: {
          String serverNameBA = ContentQueryUtil.getFriendlyNameByUdn(mContextWrapper.getContentResolver(),
              mServerUdn, UpnpServiceCp.MEDIA_SERVER);
          Log.d("SemcDlna: PushServiceImpl: ", "notifyError, serverName: " + serverNameBA);
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_CODE", 1);
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_TITLE",
                  getString(PushServiceUtil.getErrorTitleId(errorWhat)));
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_MESSAGE",
              getString(PushServiceUtil.getErrorMessageId(errorWhat), this.mRendererName, serverNameBA,
              serverNameBA));
          break;
        }

        // Any other code is still broadcast as STATE_ERROR, but with no EXTRA_ERROR_CODE, title or
        // message.
        default:
          break;
      }
      sendBroadcast(archIntent);

      Log.d("SemcDlna: PushServiceImpl: ", "[notifyError]");
  }

  /**
   * Reports release for the current player id by delegating to notifyReleasedByPlayerId.
   */
  private void notifyReleased() {
    final String playerId = getPlayerId();
    notifyReleasedByPlayerId(playerId);

    Log.d("SemcDlna: PushServiceImpl: ", "[notifyReleased]");
  }

  /**
   * Takes the id as a parameter instead of calling getPlayerId. The intent carries only the id and
   * STATE_RELEASED, with no URI or position.
   */
  private void notifyReleasedByPlayerId(String playerId) {
    final Intent archIntent =
        new Intent("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE");
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID", playerId);
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE",
        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_RELEASED");
    sendBroadcast(archIntent);

    Log.d("SemcDlna: PushServiceImpl: ", "[notifyReleasedByPlayerId]");
  }

  /**
   * Uses the player-state action, but its state value comes from a different namespace than the
   * other STATE_ constants.
   */
  private void notifyQueueUpdated() {
    final Intent archIntent =
        new Intent("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE");
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID", getPlayerId());
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE",
        "com.sonyericsson.dlna.intent.state.STATE_QUEUE_UPDATED");
    sendBroadcast(archIntent);

    Log.d("SemcDlna: PushServiceImpl: ", "[notifyQueueUpdated]");
  }

  /**
   * Sent as ACTION_PLAYBACK_INFO rather than ACTION_PLAYER_STATE, with the new position as its
   * only payload.
   */
  private void notifyPositionChanged(int position) {
    final Intent archIntent =
        new Intent("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYBACK_INFO");
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID", getPlayerId());
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYBACK_POSITION_CHANGED",
        position);
    sendBroadcast(archIntent);

    Log.d("SemcDlna: PushServiceImpl: ", "[notifyPositionChanged]");
    Log.d("SemcDlna: PushServiceImpl: ", " position : " + position);
  }

  /**
   * Sends STATE_ERROR with a fixed code of 170, its title and message, and no URI or playlist
   * position. It does not check mReleased, so it is sent even after release.
   */
  private void notifyNewPlayerError() {
    Log.v("SemcDlna: PushServiceImpl: ", "notifyNewPlayerError/in ");

    int errorWhat = ERROR_CODE_CREATE_NEW_PLAYER;
    final Intent archIntent =
        new Intent("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE");

    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID",
        getPlayerId());
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE",
        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_ERROR");

    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_CODE", 1);
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_TITLE",
        getString(PushServiceUtil.getErrorTitleId(errorWhat)));
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_MESSAGE",
        getString(PushServiceUtil.getErrorMessageId(errorWhat)));
    sendBroadcast(archIntent);
  }

  // Visits indices around offset, alternating forward and backward
  // (offset, offset + 1, offset - 1, ...) while staying within [0, count).
  private int[] generateOffsetSequence(final int offset, final int count) {
    // Gives null instead of an empty array when count is zero or negative.
    if (count <= 0) {
      return null;
    }
    final int[] ret = new int[count];
    // The sequence always starts at offset itself; offset is not range-checked here.
    ret[0] = offset;
    // nextOffsetAlt is the forward cursor and nextOffsetNal the backward one; each holds the last
    // index it gave out.
    int nextOffsetAlt = offset;
    int nextOffsetNal = offset;
    // useAlt picks which side moves next, and the two Available flags mark a side that has run off
    // its end and must not be used again.
    boolean useAlt = true;
    boolean useAltAvailable = true;
    boolean useNalAvailable = true;
    // Example, offset 2 and count 5: i=1 goes forward to 3, i=2 back to 1, i=3 forward to 4, i=4
    // back to 0, giving [2, 3, 1, 4, 0].
    for (int i = 1; i < count; ++i) {
      int next;
      if (useAlt && useAltAvailable) {
        nextOffsetAlt++;
        next = nextOffsetAlt;
        // The forward side has passed count - 1, so this step is taken backward instead, and the
        // forward side is marked unusable. Example, offset 4 and count 5: forward gives 5, so 3 is
        // used and the result is [4, 3, 2, 1, 0].
        if (next >= count) {
          useAltAvailable = false;

          nextOffsetNal--;
          next = nextOffsetNal;
        }
        // When the backward side is already used up, stay on the forward side; otherwise let the
        // next step go backward.
        if (!useNalAvailable) {
          useAlt = true;
        } else {
          useAlt = false;
        }
      } else {
        nextOffsetNal--;
        next = nextOffsetNal;
        // The backward side has passed 0, so this step is taken forward instead. Example, offset 0
        // and count 3: the backward step would give -1, so 2 is used and the result is [0, 1, 2].
        if (next < 0) {
          useNalAvailable = false;

          nextOffsetAlt++;
          next = nextOffsetAlt;
        }
        // Go forward next only while the forward side still has room; once it is used up, every
        // later step goes backward.
        useAlt = useAltAvailable;
      }
      ret[i] = next;
    }
    return ret;
  }

    /*
     * Drives a DLNA media-controller player through push playback by posting messages on a Handler,
     * polling the renderer's transport state until it reaches an expected value, and then advancing a
     * local player-state field. The handler reads and writes fields of the enclosing service: the
     * player, its current state, the current data source, the pending seek position and several flags.
     * Each step therefore depends on what earlier steps left in those fields. A prepare request waits
     * for the server, sets the data source, then polls until state 0 (to prepare) or state 1 (to mark
     * playback started). Pause and idle release use the same delayed-message pattern, and any failed
     * wait ends by calling handleError with a code.
     */

    /**
     * Every delayed step is a message on this handler; sleep removes pending copies before
     * reposting, so at most one message of each polled kind is queued.
     */
    private class DmcEventHandler extends Handler {
      public static final int MSG_DELAY_EVENT_PREPARE = 0;
      private static final int MSG_DELAY_EVENT_PREPARE_TIMER = 1;
      public static final int MSG_DELAY_EVENT_RELEASE = 2;
      private static final int MSG_DELAY_EVENT_SINCE_LAST_PREPARE = 3;
      public static final int MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING = 4;
      public static final int MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PAUSED_PLAYBACK = 5;
      public static final int MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_STOPPED = 6;
      public static final int MSG_DELAY_EVENT_WAIT_FOR_STARTING_SERVER = 7;
      public static final int MSG_DELAY_EVENT_TIMEOUT_WAIT_FOR_PLAYING = 8;
      public static final int MSG_DELAY_EVENT_NOTIFY_STARTING = 10;

      /**
       * Delay before a prepare that is still PREPARING is reported as error 10.
       */
      private static final int DELAY_EVENT_PREPARE_TIMEOUT = 3 * 1000;
      /**
       * Delay used by sleep for the idle-release message.
       */
      private static final int DELAY_EVENT_RELEASE_TIMEOUT = 30 * 1000;
      private static final int DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING_TIMEOUT = 120 * 1000;

      public static final int MSG_EVENT_RELEASE_PLAYER = 9;

      public static final int MSG_EVENT_CHECK_RENDERER = 11;

      public static final int MSG_EVENT_STOP_PLAYER = 12;

      private static final String ERROR_HUEY_PREFERRED_RES_NOT_FOUND = "Preferred res not found";
      /**
       * Used both for retrying a prepare that arrived during PREPARING and for repeating the
       * notify-starting check.
       */
      private static final int TIMER_DELAY = 800;
      private static final int TIMER_DELAY_FOR_STARTING_SERVER = 700;
      private static final int TIMER_DELAY_FOR_TRANSPORT_STATE = 300;
      /**
       * Compared with each new poll to detect a renderer that has not moved; set to -1 on reaching
       * playing, so the next wait does not see a false match on its first poll.
       */
      private int mLastTransportState = 6;
      /**
       * Counts state-0 polls across the whole playing wait, not only consecutive ones; reset only
       * when playing is reached or when the count passes 5.
       */
      private int mStoppedCount = 0;
      private int mPlayingCount = 0;

      private ContextWrapper mContextWrapper;

      public DmcEventHandler(Looper looper, ContextWrapper contextWrapper) {
          super(looper);
          mContextWrapper = contextWrapper;
      }

      @Override
      public void handleMessage(Message msg) {
          Log.d("SemcDlna: PushServiceImpl: ", "DmcEventHandler#handleMessage : " + msg.what);

          // A null handler field means the service has dropped this handler, so messages still in
          // the queue are ignored.
          if (mDmcEventHandler == null) {
              return;
          }

          if (msg.what == MSG_DELAY_EVENT_WAIT_FOR_STARTING_SERVER) {
              // The message object must carry an Integer attempt count, because unboxing null
              // would throw.
              int count = (Integer)msg.obj;

              // Server state 10 ends the wait and posts the prepare step immediately. If the first
              // message carries 0, counts 0 to 6 repost every 700 ms, and the check at count 7
              // reports error 70, giving eight checks in about 4.9 s.
              if (getServerState() == DlnaDmsServerConnectionService.SERVER_STATE_RUNNING) {
                  removeMessages(MSG_DELAY_EVENT_WAIT_FOR_STARTING_SERVER);
                  sendEmptyMessage(MSG_DELAY_EVENT_PREPARE);
              } else if (mDmcEventHandler != null && count < 7) {
                  removeMessages(MSG_DELAY_EVENT_WAIT_FOR_STARTING_SERVER);

                  Message tmpMsg = obtainMessage();
                  tmpMsg.what = MSG_DELAY_EVENT_WAIT_FOR_STARTING_SERVER;
                  tmpMsg.obj = count + 1;
                  sendMessageDelayed(tmpMsg, TIMER_DELAY_FOR_STARTING_SERVER);
              } else {
                  handleError(ERROR_CODE_SERVER_DISCONNECTED);
              }
              return;
          }

          // When this fires, a transport state other than 0 or 1 stops the playing poll and
          // reports 180; states 0 and 1 leave the poll running.
          if (msg.what == MSG_DELAY_EVENT_TIMEOUT_WAIT_FOR_PLAYING) {
              int currentTransportState = getTransportState();
              if (currentTransportState != TransportInfo.TRANSPORT_STATE_STOPPED
                      && currentTransportState != TransportInfo.TRANSPORT_STATE_PLAYING) {
                  if (mDmcEventHandler != null) {
                      mDmcEventHandler
                              .removeMessages(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING);
                  }
                  handleError(ERROR_CODE_TIME_OUT);
              }
              return;
          }

          // The two waits above run before this check because neither needs the player.
          if (mDlnaDmcPlayer == null) {
              Log.e("SemcDlna: PushServiceImpl: ", "mDlnaDmcPlayer is null");
              return;
          }

          switch (msg.what) {
              // Armed by sleep with a 3 s delay; it reports error 10 only if the state is still
              // PREPARING when it fires.
              case (MSG_DELAY_EVENT_PREPARE_TIMER):
                  if (mDlnaDmcPlayerState == DlnaDmcPlayerState.PREPARING) {
                      handleError(ERROR_CODE_UNKNOWN);
                  }
                  break;

              case (MSG_DELAY_EVENT_PREPARE):
                  // A prepare that arrives while one is in progress is retried every 800 ms
                  // instead of being dropped.
                  if (mDlnaDmcPlayerState == DlnaDmcPlayerState.PREPARING) {
                      mNewPrepareExists = true;
                      sleep(MSG_DELAY_EVENT_PREPARE);
                  } else {
                      // The player is stopped first unless it is IDLE, INITIALIZED, PREPARING,
                      // STARTED or END. Leaving STARTED alone lets setDataSource switch tracks
                      // without a stop and move to STARTING.
                      if (mDlnaDmcPlayerState != DlnaDmcPlayerState.IDLE
                              && mDlnaDmcPlayerState != DlnaDmcPlayerState.INITIALIZED
                              && mDlnaDmcPlayerState != DlnaDmcPlayerState.PREPARING
                              && mDlnaDmcPlayerState != DlnaDmcPlayerState.STARTED
                              && mDlnaDmcPlayerState != DlnaDmcPlayerState.END
                              && mDlnaDmcPlayer != null) {
                          try {
                              mDlnaDmcPlayer.stop();
                              setDlnaDmcPlayerState(DlnaDmcPlayerState.STOPPED);
                          } catch (IllegalStateException e) {
                              // NOP.
                          }
                      }

                      mSkippingTrack = setDataSource();
                  }
                  break;

              case (MSG_DELAY_EVENT_RELEASE):
                  // Release only happens from states where nothing is in transit: not while
                  // starting, playing or pausing.
                  if (mDlnaDmcPlayerState == DlnaDmcPlayerState.IDLE
                          || mDlnaDmcPlayerState == DlnaDmcPlayerState.INITIALIZED
                          || mDlnaDmcPlayerState == DlnaDmcPlayerState.PREPARED
                          || mDlnaDmcPlayerState == DlnaDmcPlayerState.COMPLETED
                          || (mDlnaDmcPlayerState == DlnaDmcPlayerState.STOPPED)
                          || mDlnaDmcPlayerState == DlnaDmcPlayerState.PAUSED) {

                      // Saves the position so it can be restored later, unless playback completed
                      // or a position is already pending (value 0 or more).
                      if ((mDlnaDmcPlayerState != DlnaDmcPlayerState.COMPLETED)
                              && (mCurrentTrackTimeToSet < 0)) {
                          mCurrentTrackTimeToSet = getPlaybackPosition();
                      }
                      mReleasedToSavePower = true;
                      stopServer();
                      releasePlayer(false);
                  }
                  break;

              case (MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING):
                  // Polling continues only in STARTING or PAUSED; any other state lets the loop
                  // lapse without reposting.
                  if (mDlnaDmcPlayerState == DlnaDmcPlayerState.STARTING
                          || mDlnaDmcPlayerState == DlnaDmcPlayerState.PAUSED) {
                      int currentTransportState = getTransportState();
                      // The player's last error is checked only when the transport state has not
                      // changed since the previous poll; 501 ends the wait with error 150.
                      if (mLastTransportState == currentTransportState) {
                          if (mDlnaDmcPlayer != null) {
                              int error = mDlnaDmcPlayer.getLastError();
                              switch (error) {
                                  case 501:
                                      removeMessages(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING);
                                      handleError(ERROR_CODE_PLAYBACK_ERROR);
                                      return;
                                  default: // do nothing.
                              }
                          }
                      }

                      Log.d("SemcDlna: PushServiceImpl: ", "Waiting for playing[1] - TransportState: "
                              + currentTransportState);

                      if (currentTransportState == TransportInfo.TRANSPORT_STATE_STOPPED) {
                          mStoppedCount += 1;
                          // The sixth state-0 poll ends the wait. The timeout message is cancelled
                          // first, so it cannot report a second error.
                          if (mStoppedCount > 5) {
                              mStoppedCount = 0;
                              if (mDmcEventHandler != null) {
                                  mDmcEventHandler
                                          .removeMessages(MSG_DELAY_EVENT_TIMEOUT_WAIT_FOR_PLAYING);
                              }
                              if (mIsCompletion) {
                                  mIsCompletion = false;
                                  return;
                              }
                              if (mThreeBoxPush) {
                                    handleError(ERROR_CODE_DMR_NOT_GRANTING);
                                    return;
                              }

                              handleError(ERROR_CODE_PLAYBACK_ERROR);
                              return;
                          }
                      }

                      if (currentTransportState == TransportInfo.TRANSPORT_STATE_TRANSITIONING) {
                          mNextPlayback = false;
                      }
                      // With mNextPlayback set, polls 1 to 3 that see state 1 keep waiting. The
                      // fourth clears the flag, and the check below accepts playing on that same
                      // poll.
                      if (mNextPlayback
                              && currentTransportState == TransportInfo.TRANSPORT_STATE_PLAYING) {
                          mPlayingCount += 1;
                          if (mPlayingCount > 3) {
                              mNextPlayback = false;
                          }
                      }
                      if (!mNextPlayback
                              && currentTransportState == TransportInfo.TRANSPORT_STATE_PLAYING) {
                          mLastTransportState = -1;
                          mStoppedCount = 0;
                          mPlayingCount = 0;
                          setDlnaDmcPlayerState(DlnaDmcPlayerState.STARTED);
                          startPollingTransportState();
                          mPlayingState = true;
                          // A pending position is applied once the renderer is playing, then
                          // passed to the notify-starting check.
                          if (mCurrentTrackTimeToSet >= 0) {
                              setPlaybackPosition(mCurrentTrackTimeToSet);
                          }

                          if (mDmcEventHandler != null) {
                              mDmcEventHandler
                                      .removeMessages(MSG_DELAY_EVENT_TIMEOUT_WAIT_FOR_PLAYING);
                              mDmcEventHandler.removeMessages(MSG_DELAY_EVENT_NOTIFY_STARTING);
                              // The pending position is captured here before it is reset to -1
                              // below; swapping these steps would always send -1.
                              mDmcEventHandler.obtainMessage(MSG_DELAY_EVENT_NOTIFY_STARTING,
                                      Integer.valueOf(mCurrentTrackTimeToSet)).sendToTarget();
                          }
                          mCurrentTrackTimeToSet = -1;
                      } else {
                          // Stores the state for the stall check on the next poll, 300 ms later.
                          mLastTransportState = currentTransportState;
                          sleep(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING);
                      }
                  }
                  break;

              case (MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PAUSED_PLAYBACK):
                  int currentTransportState = getTransportState();
                  Log.d("SemcDlna: PushServiceImpl: ", "Waiting for paused[3] - TransportState: " + currentTransportState);

                  // Nothing is done if the state is already PAUSED, which also ends the poll.
                  if (mDlnaDmcPlayerState != DlnaDmcPlayerState.PAUSED)
                  {
                      if (currentTransportState == TransportInfo.TRANSPORT_STATE_PAUSED_PLAYBACK) {
                          // Records the position at the moment state 3 is first seen, then arms
                          // the release timer, since a paused player may later be released.
                          mCurrentTimeForPause = getPlaybackPosition();
                          setDlnaDmcPlayerState(DlnaDmcPlayerState.PAUSED);
                          notifyPaused(mCurrDataSource);

                          mPlayingState = false;
                          triggerReleaseTimer();
                      } else {
                          sleep(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PAUSED_PLAYBACK);
                      }
                  }
                  break;

              case (MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_STOPPED):
                  currentTransportState = getTransportState();
                  Log.d("SemcDlna: PushServiceImpl: ", "Waiting for stopped[0] - TransportState: " + currentTransportState);

                  // State 0 with a player present triggers a synchronous prepare; until then the
                  // poll repeats every 300 ms.
                  if (currentTransportState == TransportInfo.TRANSPORT_STATE_STOPPED
                          && mDlnaDmcPlayer != null) {

                      // INITIALIZED is set before prepare, and PREPARED only after it returns; any
                      // exception from prepare reports error 10.
                      setDlnaDmcPlayerState(DlnaDmcPlayerState.INITIALIZED);
                      try {
                          mDlnaDmcPlayer.prepare();
                          setDlnaDmcPlayerState(DlnaDmcPlayerState.PREPARED);
                          notifyOpened(mCurrDataSource);
                          mSkippingTrack = false;
                          if (mStartPlayingOnPrepared) {
                            internalPlay();
                          } else {
                              triggerReleaseTimer();
                          }
                      } catch (Exception e) {
                          handleError(ERROR_CODE_UNKNOWN);
                      }
                  } else {
                      sleep(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_STOPPED);
                  }

                  break;

              case (MSG_EVENT_RELEASE_PLAYER):
                  releasePlayer(true);
                  break;

             // Skipped entirely while mNextPlayback is set. Otherwise it repeats every 800 ms
             // until the reported position reaches the target. With target 30000 and position
             // 12000 it reposts; once the position reads 30200 it notifies. A target of -1 is met
             // by any position of 0 or more.
             case (MSG_DELAY_EVENT_NOTIFY_STARTING):
                  if (!mNextPlayback) {
                      int position = (Integer) msg.obj;
                      int currentPosition = getPlaybackPosition();
                      if (!(currentPosition >= position) && !mSeekFailed) {
                          if (mDmcEventHandler != null) {
                              mDmcEventHandler
                                  .removeMessages(MSG_DELAY_EVENT_NOTIFY_STARTING);
                              Message notify = mDmcEventHandler.obtainMessage(
                                  MSG_DELAY_EVENT_NOTIFY_STARTING, position);
                              mDmcEventHandler.sendMessageDelayed(notify, TIMER_DELAY);
                          }
                      } else {
                          notifyPlaying(mCurrDataSource);
                      }
                  }
                  break;
             case (MSG_EVENT_CHECK_RENDERER):
                  // With no preferences the check does nothing. An empty or null renderer UDN
                  // gives error 140, and a UDN that is not connected gives 110.
                  if (mPersistencyPreferences != null) {
                      String rendererUdn = mPersistencyPreferences.getRendererUdn();
                      if (rendererUdn == null || rendererUdn.length() <= 0) {
                          handleError(ERROR_CODE_RENDERER_NOT_FOUND);
                      } else {
                         if (!ContentQueryUtil.isRendererConnected(
                                 mContextWrapper.getContentResolver(), rendererUdn)) {
                             handleError(ERROR_CODE_RENDERER_DISCONNECTED);
                         }
                      }
                  }
                  break;
            case (MSG_EVENT_STOP_PLAYER):
                  // Stop failures are ignored so that reset always runs; the local state field is
                  // not changed here.
                  if (mDlnaDmcPlayer != null) {
                      try {
                         mDlnaDmcPlayer.stop();
                      } catch (IllegalStateException e) {
                          // NOP.
                      }
                  }
                  if (mDlnaDmcPlayer != null) {
                      mDlnaDmcPlayer.reset();
                  }
                  break;
          }
      }

      /**
       * Returns true only when the transport URI was accepted (result 0). It picks the current
       * data source, or else the first entry of the list, and queues the first poll itself.
       */
      private boolean setDataSource() {
          Log.v("SemcDlna: PushServiceImpl: ", "setDataSource/in");

          boolean ret = false;
          // The URI and DRM checks run before any data source is chosen; an
          // IllegalArgumentException from the DRM check is treated like a bad URI (150).
          if (!checkUri()) {
              handleError(ERROR_CODE_PLAYBACK_ERROR);
              return ret;
          }

          try {
              if (checkDrm()) {
                  handleError(ERROR_CODE_UNSUPPORTED_FORMAT);
                  return ret;
              }
          } catch (IllegalArgumentException e) {
              handleError(ERROR_CODE_PLAYBACK_ERROR);
              return ret;
          }

          Map<String, String> tmpResMap = null;
          String tmpMetadataUri = null;
          DataSource2 ds  = null;
          if (mCurrDataSource != null) {
              ds = mCurrDataSource;
          } else if (mDataSourceList != null) {
              ds = mDataSourceList.get(0);
          }
          if (ds != null) {

              // A disconnected device returns false without calling handleError here.
              if (!devicesConnected(ds.getLocator())) {
                  return ret;
              }

              DlnaResControl resControl = (DlnaResControl)ds
                      .getControl("DlnaResControl");
              if (resControl != null) {
                  tmpResMap = resControl.getResMap();
                  tmpMetadataUri = resControl.getMetadataUri(null);
              }
          } else {
              Log.d("SemcDlna: PushServiceImpl: ", "DataSource is null");
          }

          // Both the res map and the metadata URI are required; without either the result is error
          // 150.
          if (tmpResMap != null && tmpMetadataUri != null) {

              Log.d("SemcDlna: PushServiceImpl: ", "resMap:" + tmpResMap.keySet().iterator().next());
              Log.d("SemcDlna: PushServiceImpl: ", "metadataUri:" + tmpMetadataUri);

              // Stays true only if the first call, with the extra argument, returned 0. With
              // mStartPlayingOnPrepared false, setResult stays -1, so the fallback runs and this
              // becomes false.
              boolean fromStopped = true;
              int setResult = -1;
              try {

                  if (mDlnaDmcPlayer != null) {
                      if (mStartPlayingOnPrepared) {
                          Log.i("SemcDlna: PushServiceImpl: ", "invoking AVT#SetAVT without AVT#Stop...");
                          setResult = mDlnaDmcPlayer.setDataSource(mContextWrapper, tmpResMap,
                                  tmpMetadataUri, true);
                      }
                      // On any non-zero result, or when no first attempt was made, the state is
                      // set to STOPPED and the call is retried without the extra argument.
                      if (setResult != 0) {
                          Log.i("SemcDlna: PushServiceImpl: ", "error in AVT#SetAVT: " + setResult
                                  + ", So trying AVT#Stop and AVT#SetAVT action...");
                          setDlnaDmcPlayerState(DlnaDmcPlayerState.STOPPED);
                          setResult = mDlnaDmcPlayer.setDataSource(mContextWrapper, tmpResMap,
                                  tmpMetadataUri);
                          fromStopped = false;
                      }
                  }
                  Log.d("SemcDlna: PushServiceImpl: ", "result in AVT:SetAVTransportURI - " + setResult);

                  switch (setResult) {
                      case 0: {
                          // A track accepted while STARTED goes straight to STARTING and the
                          // playing poll. Otherwise it goes to INITIALIZING, and the stopped poll
                          // prepares it.
                          if (mDlnaDmcPlayerState == DlnaDmcPlayerState.STARTED
                                  && fromStopped) {
                              setDlnaDmcPlayerState(DlnaDmcPlayerState.STARTING);
                          } else {
                              setDlnaDmcPlayerState(DlnaDmcPlayerState.INITIALIZING);
                          }
                          ret = true;
                          break;
                      }

                      case 704:
                      case 716: {
                          // Error 50 is reported only when the data source in use is the current
                          // one; a list entry rejected with these codes just returns false.
                          if (ds == mCurrDataSource) {
                              handleError(ERROR_CODE_UNSUPPORTED_FORMAT);
                          }
                          break;
                      }

                      default: {
                          handleError(ERROR_CODE_PLAYBACK_ERROR);
                          break;
                      }
                  }
              } catch (IllegalArgumentException e) {
                  // The exception text decides between error 50 and error 150.
                  if (ERROR_HUEY_PREFERRED_RES_NOT_FOUND.equals(e.getMessage())) {
                      handleError(ERROR_CODE_UNSUPPORTED_FORMAT);
                  } else {
                      handleError(ERROR_CODE_PLAYBACK_ERROR);
                  }
              }

              if (ret) {
                  if (mDmcEventHandler != null) {
                      // Mirrors the choice above: STARTING from the first call polls for state 1,
                      // and everything else polls for state 0.
                      if (mDlnaDmcPlayerState == DlnaDmcPlayerState.STARTING && fromStopped) {
                          mDmcEventHandler
                                  .sendEmptyMessage(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING);
                      } else {
                          mDmcEventHandler
                                  .sendEmptyMessage(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_STOPPED);
                      }
                  }

                  mNewPrepareExists = false;
              }

          } else {
              handleError(ERROR_CODE_PLAYBACK_ERROR);
          }
          return ret;
      }

      /**
       * Reposts one polled message after removing queued copies, using 800 ms, 3 s, 300 ms or 30 s
       * by kind; unknown ids are ignored.
       */
      public void sleep(int msgId) {
          Log.d("SemcDlna: PushServiceImpl: ", "DmcEventHandler#sleep : " + msgId);

          if (mDmcEventHandler == null) {
              return;
          }

          switch (msgId) {
              case (MSG_DELAY_EVENT_PREPARE):
                  removeMessages(MSG_DELAY_EVENT_PREPARE);
                  sendEmptyMessageDelayed(MSG_DELAY_EVENT_PREPARE, TIMER_DELAY);
                  break;
              case (MSG_DELAY_EVENT_PREPARE_TIMER):
                  removeMessages(MSG_DELAY_EVENT_PREPARE_TIMER);
                  sendEmptyMessageDelayed(MSG_DELAY_EVENT_PREPARE_TIMER, DELAY_EVENT_PREPARE_TIMEOUT);
                  break;
              case (MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING):
                  removeMessages(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING);
                  sendEmptyMessageDelayed(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING,
                          TIMER_DELAY_FOR_TRANSPORT_STATE);
                  break;
              case (MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PAUSED_PLAYBACK):
                  removeMessages(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PAUSED_PLAYBACK);
                  sendEmptyMessageDelayed(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PAUSED_PLAYBACK,
                          TIMER_DELAY_FOR_TRANSPORT_STATE);
                  break;
              case (MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_STOPPED):
                  removeMessages(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_STOPPED);
                  sendEmptyMessageDelayed(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_STOPPED,
                          TIMER_DELAY_FOR_TRANSPORT_STATE);
                  break;
              case (MSG_DELAY_EVENT_RELEASE):
                  removeMessages(MSG_DELAY_EVENT_RELEASE);
                  sendEmptyMessageDelayed(MSG_DELAY_EVENT_RELEASE, DELAY_EVENT_RELEASE_TIMEOUT);
                  break;
              default:
                  break;
          }
      }
    }

    /*
     * Plays media on a remote DLNA renderer and holds the player state, using three message handlers
     * that each run on their own Looper. OpenHandler takes an open request and waits for the target
     * renderer to appear in the UPnP control-point database. It then resolves the renderer's MAC and
     * IP address, starts the local server, classifies the renderer and calls openUri or
     * openUriArrayList by mode. PlayerHandler applies open results and fills mDataSourceList; requests
     * whose open ID is not mLatestOpenId are dropped. OperationHandler runs play, pause, seek, skip,
     * volume and release one message at a time, so they never overlap.
     */

    /**
     * Runs on the Looper given to it, so the slow steps of an open (database scans, sleeping MAC
     * retries, content queries) never block the caller that posted the request.
     */
    private class OpenHandler extends Handler {
        /**
         * With the 4000 ms interval, a renderer that never appears fails after 3 delayed reposts,
         * about 12000 ms after the first try.
         */
        private static final int MAX_COUNT_SCAN_RENDERER = 3;
        private static final int INTERVAL_SCAN_RENDERER = 4000;
        /**
         * Counts delayed reposts for the current wait; it goes back to 0 when the renderer is
         * found or the wait times out.
         */
        private int mScanDmrCounter = 0;
        /**
         * Once set, later waits skip the database refresh and only poll, so the refresh is
         * requested at most once while this stays true.
         */
        private boolean mIsDbUpdated = false;

        Context mContext = null;

        /**
         * Constructor with a looper and context.
         *
         * @param looper The looper.
         * @param context The context.
         */
        public OpenHandler(Looper looper, Context context) {
            super(looper);
            mContext = context;
        }

        /**
         * Updates the database
         */
        private void updateDatabase() {
            // Points the control point at the current network interface, then queries the
            // media-renderer rows and sends them a respond bundle. A RemoteException from
            // setNwInterface ends the method before the query. When mUpnpServiceCp is null the
            // interface step is skipped but the query still runs.
            Log.v("SemcDlna: PushServiceImpl: ", "updateDatabase/in");
            if (null != mUpnpServiceCp) {
                try {
                    NetworkInterfaceEx nwInterface = NetworkUtil.getNetworkInterface(mNetworkStubFactory);
                    String networkInterfaceName = NetworkUtil.getNetworkInterfaceName(nwInterface);
                    // An empty or null interface name leaves the control point's interface
                    // unchanged.
                    if (null != networkInterfaceName && 0 < networkInterfaceName.length()) {
                        mUpnpServiceCp.setNwInterface(NetworkUtil.getNetworkInterfaceName(nwInterface));
                    }
                } catch (RemoteException e) {
                    Log.e("SemcDlna: PushServiceImpl: ", "mUpnpServiceCp.setNwInterface error when updateDatabase ");
                    return;
                }
            }
            StringBuffer sb = new StringBuffer();
            // The LIKE pattern matches any device type that contains the media-renderer segment
            // between colons.
            sb.append(UpnpServiceCp.DEVICE_TYPE + " like '%:" + UpnpServiceCp.MEDIA_RENDERER + ":%'");
            Cursor rendererCursor = mContextWrapper.getContentResolver().query(UpnpServiceCp.CONTENT_URI,
                                                                               UpnpServiceCp.PROJECTION,
                                                                               sb.toString(),
                                                                               null,
                                                                               null);
            Bundle bundle = new Bundle();
            // The control value is sent to the renderer cursor through Cursor.respond; the cursor
            // is closed right after, and nothing happens if the query gave null.
            bundle.putInt(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT, 0x4002);
            if (null != rendererCursor) {
                rendererCursor.respond(bundle);
                rendererCursor.close();
            }
            Log.v("SemcDlna: PushServiceImpl: ", "updateDatabase/out");
        }

        /**
         * Results of waitToUpdateDb; handleMessage goes on only for NORMAL and returns for all
         * other values.
         */
        private static final int FLAG_WAIT_UPDATE_DB_NORMAL = 0;
        private static final int FLAG_WAIT_UPDATE_DB_NEED_LOOP = 1;
        private static final int FLAG_WAIT_UPDATE_DB_TIMEOUT = 2;
        private static final int FLAG_WAIT_UPDATE_DB_OTHER_REASON = 3;

        /**
         * To scan DMR to get the information of DMR
         * @param info Need it to call openUri() to continue when DMR has been in DB.
         * @return int 0: update DB succesfully, 1: need loop scan, 2: timeout, 3: other reason
         */
        private int waitToUpdateDb(OpenHandlerInfo info) {
            // Returns NORMAL when the renderer is already connected. If it is not, the method
            // reposts the same request as message 100 after 4000 ms and returns NEED_LOOP, so the
            // check runs again later on the looper without blocking it. Trace: counter 0, 1 and 2
            // each repost; on the fourth call the counter is 3, so handleError(140) is raised and
            // TIMEOUT is returned.
            int result = FLAG_WAIT_UPDATE_DB_NORMAL;
            Log.v("SemcDlna: PushServiceImpl: ", "waitToUpdateDb/in");
            String udn = null;
            if (null != info) {
                if (null != info.getPersistencyPreferences()) {
                    udn = info.getPersistencyPreferences().getRendererUdn();
                }
            }
            // A request with no stored renderer UDN can't be matched against the database, so it
            // returns OTHER_REASON.
            if (null != udn && 1 <= udn.length()) {
                if (0 == mScanDmrCounter) {
                    Log.d("SemcDlna: PushServiceImpl: ", "first time to scanning DMR:" + new Date());
                }
                ContentResolver cr = mContextWrapper.getContentResolver();
                // The database is polled first, and a refresh is requested only when the renderer
                // is missing.
                boolean isDmrConnected = ContentQueryUtil.isRendererConnected(cr, udn);
                // After the refresh the connection is checked again at once, so a renderer that
                // appears quickly is found on this same call.
                if (!mIsDbUpdated && null != mUpnpServiceCp && !isDmrConnected) {
                    mIsDbUpdated = true;
                    updateDatabase();
                    Log.d("SemcDlna: PushServiceImpl: ", mScanDmrCounter + "times to wait to connect to upnpServiceCp");
                    isDmrConnected = ContentQueryUtil.isRendererConnected(cr, udn);
                }
                if (null != mUpnpServiceCp && isDmrConnected) {
                    mScanDmrCounter = 0;
                    mNeedUpdateDatabase = false;
                } else if (mScanDmrCounter < MAX_COUNT_SCAN_RENDERER) {
                    // removeMessages drops any delayed repost still pending, so only one retry is
                    // queued at a time.
                    mScanDmrCounter++;
                    Log.d("SemcDlna: PushServiceImpl: ", mScanDmrCounter + " times sanning");
                    if (null != mOpenHandler) {
                        mOpenHandler.removeMessages(MSG_OPEN_HANDLER_OPEN_TRACKS);
                        Message msg = mOpenHandler.obtainMessage(MSG_OPEN_HANDLER_OPEN_TRACKS, info);
                        mOpenHandler.sendMessageDelayed(msg, INTERVAL_SCAN_RENDERER);
                    }
                    result = FLAG_WAIT_UPDATE_DB_NEED_LOOP;
                } else {
                    // Counter and flag are reset here, so a later open starts a fresh wait of up
                    // to three reposts.
                    mScanDmrCounter = 0;
                    Log.d("SemcDlna: PushServiceImpl: ", "max scanning time:" + (INTERVAL_SCAN_RENDERER * MAX_COUNT_SCAN_RENDERER));
                    Log.d("SemcDlna: PushServiceImpl: ", "last time to scanning DMR:" + new Date());
                    handleError(ERROR_CODE_RENDERER_NOT_FOUND);
                    mNeedUpdateDatabase = false;
                    result = FLAG_WAIT_UPDATE_DB_TIMEOUT;
                }
            } else {
                // With no UDN no repost is queued and handleMessage returns without raising an
                // error.
                result = FLAG_WAIT_UPDATE_DB_OTHER_REASON;
            }
            return result;
        }

        /*
           * (non-Javadoc)
           *
           * @see android.os.Handler#handleMessage(android.os.Message)
           */
        @Override
        public void handleMessage(Message msg) {
            // Only message 100 is handled; it carries an OpenHandlerInfo. Each step either moves
            // the open forward or ends it, often through handleError(140).
            if (msg == null) {
                Log.e("SemcDlna: PushServiceImpl: ", "OpenHandler#handleMessage msg is null");
            } else if (msg.what == MSG_OPEN_HANDLER_OPEN_TRACKS) {
                Log.v("SemcDlna: PushServiceImpl: ", "OpenHandler#handleMessage(MSG_OPEN_HANDLER_OPEN_TRACKS)/in");
                OpenHandlerInfo info = (OpenHandlerInfo)msg.obj;
                if (info != null) {
                    PersistencyPreferences persistencyPreferences = info.getPersistencyPreferences();
                    String rendererUdn = null;
                    if (persistencyPreferences != null) {
                        rendererUdn = persistencyPreferences.getRendererUdn();
                    }
                    // A missing UDN goes straight to handleError(140) in the else branch at the
                    // end.
                    if (rendererUdn != null) {
                        /**
                         * Need to check if there is a DMR in DB
                         */
                        if (PushServiceImpl.this.mNeedUpdateDatabase) {
                            // NEED_LOOP returns here because the repost already queued will run
                            // this whole method again with the same info.
                            int flag = waitToUpdateDb(info);
                            switch (flag) {
                                case FLAG_WAIT_UPDATE_DB_NORMAL:
                                    Log.d("SemcDlna: PushServiceImpl: ", "update DB succesfully, find udn:" + rendererUdn);
                                    break;
                                case FLAG_WAIT_UPDATE_DB_NEED_LOOP:
                                    Log.d("SemcDlna: PushServiceImpl: ", "need loop to scan udn:" + rendererUdn);
                                    return;
                                case FLAG_WAIT_UPDATE_DB_TIMEOUT:
                                    Log.e("SemcDlna: PushServiceImpl: ", "timeout when wait to update the DB");
                                    return;
                                default:
                                    Log.e("SemcDlna: PushServiceImpl: ", "excepiton happend when update the DB");
                                    return;
                            }
                        }
                        /**
                         * To open audio, only check renderer UDN
                         */
                        int mode = info.getPersistencyPreferences().getMode();

                        // Release the player if the renderer has changed
                        if (mLastRendererUdn != null && !(mLastRendererUdn.equals(rendererUdn))) {
                            // Release comes before the new renderer is recorded; an open for the
                            // same renderer keeps the current player.
                            releasePlayer(false);
                        }

                        if (mLastRendererUdn == null || !mLastRendererUdn.equals(rendererUdn)) {
                            // Set up volume control only for a new renderer
                            initiateVolumeControl(rendererUdn);
                        }
                        // Recorded before the MAC lookup, so a later failure in this method still
                        // leaves this renderer as the last one.
                        mLastRendererUdn = rendererUdn;
                        // Trace: a MAC first seen on the third lookup ends the loop with
                        // retryCounter at 2, after two sleeps of 500 ms; 11 empty lookups in a row
                        // raise handleError(140).
                        int retryCounter = 0;
                        while (true) {

                            // Each lookup and MAC check holds the service lock, but the sleep
                            // below is outside it, so the lock is not held while waiting.
                            synchronized (PushServiceImpl.this) {
                                mRendererInfo = getRendererInfo(rendererUdn);
                                String macAddress = mRendererInfo.getMac();

                                if (macAddress == null || macAddress.length() == 0) {

                                    // Too many reties. The connection to renderer will be aborted.
                                    if (retryCounter >= GET_MAC_ADDRESS_RETRY_NUM) {
                                        // The error fires only after the counter reaches the
                                        // limit, so the first lookup plus ten retries are tried
                                        // before giving up.
                                        handleError(ERROR_CODE_RENDERER_NOT_FOUND);
                                        return;
                                    }
                                } else {
                                    break;
                                }
                            }

                            // This sleep blocks the OpenHandler looper, so other open requests
                            // wait until the loop ends.
                            try {
                                Thread.sleep(GET_MAC_ADDRESS_RETRY_INTERVAL);
                            } catch (InterruptedException ie) {
                                // Unexpected interruption of sleep. Ignore
                            }

                            // Increase the counter to check if it is too many retries.
                            retryCounter++;
                        }

                        // The IP is read from the same RendererInfo whose MAC passed the check; an
                        // empty IP ends the open with no retry.
                        String ipAddress = mRendererInfo.getIp();
                        if (ipAddress == null || ipAddress.length() == 0) {
                            handleError(ERROR_CODE_RENDERER_NOT_FOUND);
                            return;
                        }

                        /**
                         * Start the server
                         */
                        startServer();

                        /**
                         * DMRs whose manufacturer is "Samsung Electronics" or "LG Electronics",
                         * or that do not support pause, must be controlled especially
                         */
                        mSeekUnsupported = false;
                        // Both flags are reset before each open, so a renderer's type does not
                        // carry over to the next renderer.
                        mRendererType = 0;
                        String manufactureName = ContentQueryUtil.getManufacturerFromUdn(mContextWrapper.getContentResolver(), rendererUdn);
                        String modelName = ContentQueryUtil.getModelNameFromUdn(mContextWrapper.getContentResolver(), rendererUdn);
                        boolean isPauseUnsupported = DlnaResUtil.isPauseUnsupported(modelName);
                        // The manufacturer checks come first, so a matched manufacturer gets type
                        // 1 or 2 even when the model also lacks pause support; type 3 is only set
                        // when neither name matches.
                        if (null != manufactureName && manufactureName.equals("Samsung Electronics")) {
                            mRendererType = 1;
                        } else if (null != manufactureName && manufactureName.equals("LG Electronics")) {
                            mRendererType = 2;
                        } else if (isPauseUnsupported) {
                            mRendererType = 3;
                        }

                        // Mode 30 opens through openUri and mode 40 through openUriArrayList; any
                        // other mode is logged and nothing is opened, after the server was already
                        // started.
                        switch (mode) {

                            case OPEN_MODE_URI:
                                openUri(mContext,
                                        info.getOpenId(),
                                        info.getPersistencyPreferences(),
                                        info.isStartPlaying(),
                                        info.isOpenDefaultIfFailure());
                                break;
                            case OPEN_MODE_URI_ARRAY_LIST:
                                openUriArrayList(mContext,
                                                 info.getOpenId(),
                                                 info.getPersistencyPreferences(),
                                                 info.isStartPlaying(),
                                                 info.isOpenDefaultIfFailure());
                                break;
                            default:
                                Log.e("SemcDlna: PushServiceImpl: ", "Got unsupported open mode " + mode);
                                break;

                        }
                    } else { // No available device, error
                        // Also reached when the stored preferences are null, since the UDN then
                        // stays null.
                        handleError(ERROR_CODE_RENDERER_NOT_FOUND);
                    }
                }

            }
        }
    }

    /**
     * Applies open results and fills mDataSourceList on its own Looper, so a long fill runs off
     * the thread that posted it.
     */
    private class PlayerHandler extends Handler {

        public PlayerHandler(Looper looper) {
            super(looper);
        }

        /*
           * (non-Javadoc)
           *
           * @see android.os.Handler#handleMessage(android.os.Message)
           */
        @Override
        public void handleMessage(Message msg) {
            // what 0 applies an open result (OpenInfo); 1 fills the list from a play-queue cursor;
            // 2 fills it from a list of media URIs.
            if (msg == null) {
                Log.e("SemcDlna: PushServiceImpl: ", "PlayerHandler#handleMessage msg is null");
            }
            else {
                Log.v("SemcDlna: PushServiceImpl: ", "PlayerHandler#handleMessage msg : " + msg.what);
                switch (msg.what) {

                    case MSG_PLAYER_HANDLER_EVENT_OPEN_TRACKS: {
                        OpenInfo openInfo = (OpenInfo) msg.obj;
                        if (openInfo != null) {
                            PersistencyPreferences prefs = openInfo.getPersistencyPreferences();
                            if (prefs != null) {
                                // A result for an older open ID is ignored and mOpening is left as
                                // it is, so only the newest request changes player state.
                                if (openInfo.getOpenId() == mLatestOpenId) {
                                    if (openInfo.getOpenSuccess()) {
                                        mPersistencyPreferences = prefs;
                                        mStartPlayingOnPrepared = openInfo.getStartPlayingOnPrepared();
                                        // One stored position fills both fields: the position to
                                        // set on the track and the time kept for pause.
                                        mCurrentTrackTimeToSet = mPersistencyPreferences.getPlaybackPosition();
                                        mCurrentTimeForPause = mPersistencyPreferences.getPlaybackPosition();
                                        open(openInfo, mPersistencyPreferences.getPlaylistPosition(), false /* do not shuffle */);
                                    }
                                    // Cleared for the latest ID whether or not the open succeeded,
                                    // so a failed open does not leave the service stuck opening.
                                    mOpening = false;
                                }
                            }
                        }
                        break;
                    }

                    case MSG_PLAYER_HANDLER_EVENT_OPEN_PLAYLIST_URI: {
                        Object[] objs = (Object[]) msg.obj;
                        if(objs == null) {
                            Log.e("SemcDlna: PushServiceImpl: ", "PlayerHandler#handleMessage(MSG_PLAYER_HANDLER_EVENT_OPEN_PLAYLIST_URI) objs is null");
                            break;
                        }

                        // objs[0] must be a Cursor and objs[1] an Integer start position; the
                        // cursor is closed on every exit path of this case.
                        Cursor c = (Cursor)objs[0];
                        int position = (Integer)objs[1];

                        // Rows are opened in cursor order; e.g. with 4 rows and position 2, rows
                        // 0, 1 and 3 are opened here and slot 2 takes mFirstDataSource.
                        for (int i = 0; i < c.getCount(); i++) {
                            if (!mInitializedFirstContent) {
                                c.close();
                                return;
                            }

                            DataSource2 ds = null;
                            // The row at the start position was already opened, so its data source
                            // is reused and not opened again.
                            if (position == i) {
                                /**
                                 * pick up the first one
                                 */
                                ds = mFirstDataSource;
                                mFirstDataSource = null;
                            } else {
                                c.moveToPosition(i);
                                ds = openSingleAudioInPlayqueueUri(c);
                            }

                            // Checked again after the open, because the flag may be cleared or the
                            // list dropped while a row is being opened; the fill then stops
                            // without adding.
                            if (!mInitializedFirstContent || null == mDataSourceList) {
                                c.close();
                                return;
                            }

                            // The result is added even if the open gave null, so the list keeps
                            // one entry per cursor row.
                            mDataSourceList.add(ds);
                        }
                        c.close();
                        break;
                    }

                    // objs holds the URI list, the start position and the open ID. A fill for an
                    // open ID that is not mLatestOpenId is skipped before the list is touched.
                    case MSG_PLAYER_HANDLER_EVENT_OPEN_URI_LIST: {
                        Object[] objs = (Object[]) msg.obj;

                        if(objs == null) {
                            Log.e("SemcDlna: PushServiceImpl: ", "PlayerHandler#handleMessage(MSG_PLAYER_HANDLER_EVENT_OPEN_URI_LIST) objs is null");
                            break;
                        }

                        List<Uri> uriList = (List<Uri>)objs[0];
                        int position = (Integer)objs[1];
                        // Listeners are told of queue changes every ten items and once at the end.
                        // With 25 URIs that is at i = 10, i = 20 and after the loop.
                        final int NOTIFY_GAP = 10;
                        int notifyPoint = NOTIFY_GAP;

                         int openId = (Integer)(objs[2]);
                         if (openId != mLatestOpenId) {
                             Log.e("SemcDlna: PushServiceImpl: ", "PlayerHandler#handleMessage(MSG_PLAYER_HANDLER_EVENT_OPEN_URI_LIST) not the latest open one, ignore...");
                             break;
                         }
                        int uriListSize = uriList.size();

                        /**
                         * Generate the order in which the list positions are filled
                         */
                        int[] updateSequence = generateOffsetSequence(position, uriListSize);

                        // Every slot is first filled with null under the DataSourceList class
                        // lock, so set() below can write to any position in the fill order.
                        synchronized (DataSourceList.class) {
                            if (null != mDataSourceList) {
                                for (int i = 0; i < uriListSize; i++) {
                                    mDataSourceList.add(null);
                                }
                            }
                        }
                        // An empty or null sequence skips the fill, leaving the null slots in
                        // place.
                        if(null != updateSequence && 0 < updateSequence.length) {
                            for (int i = 0; i < uriListSize; i++) {
                                // Stops with no final notify when the first-content flag is
                                // cleared partway through.
                                if (!mInitializedFirstContent) {
                                    return;
                                }

                                DataSource2 ds = null;
                                // Slots are filled in the order given by generateOffsetSequence
                                // for the start position, not in list order.
                                int listPosition = updateSequence[i];
                                if (position == listPosition) {
                                    /**
                                     * pick up the first one
                                     */
                                    ds = mFirstDataSource;
                                    // Reuses the source already opened for the start position and
                                    // clears the field so it is not reused.
                                    mFirstDataSource = null;
                                } else {
                                    String uriString = uriList.get(listPosition).toString();
                                    Log.d("SemcDlna: PushServiceImpl: ", "uriString: " + uriString);
                                    // The type is chosen by the media-store path in the URI; a URI
                                    // matching none of the three paths leaves its slot null.
                                    if (uriString.contains("media/external/images/media/")) {
                                        ds = openImageSingleUri(uriList.get(listPosition));
                                    } else if (uriString.contains("media/external/audio/media/")) {
                                        ds = openAudioSingleUri(uriList.get(listPosition));
                                    } else if (uriString.contains("media/external/video/media/")) {
                                        ds = openVideoSingleUri(uriList.get(listPosition));
                                    }
                                }

                                // Takes the same lock as the placeholder step; if the list was
                                // dropped meanwhile, the fill ends with no notify.
                                synchronized (DataSourceList.class) {
                                    if (null == mDataSourceList) {
                                        return;
                                    }
                                    mDataSourceList.set(listPosition, ds);
                                }
                                // i counts items filled in fill order, not list positions, so a
                                // notify comes after every ten items whatever slots they went to.
                                if (i == notifyPoint) {
                                    notifyQueueUpdated();
                                    notifyPoint += NOTIFY_GAP;
                                }
                            }
                            // Always sent once after a full pass, so the final items are reported
                            // even when the count is not a multiple of ten.
                            notifyQueueUpdated();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs player operations one message at a time on its Looper, so a play, seek or release never
     * runs at the same time as another operation.
     */
    private class OperationHandler extends Handler {
        public static final int MSG_OPERATION_PLAY = 0;
        public static final int MSG_OPERATION_PAUSE = 1;
        public static final int MSG_OPERATION_SET_PLAYBACK_POSITION = 2;
        public static final int MSG_OPERATION_PREVIOUS = 3;
        public static final int MSG_OPERATION_NEXT = 4;
        public static final int MSG_OPERATION_SET_PLAYLIST_POSITION = 5;
        public static final int MSG_OPERATION_SET_VOLUME = 6;
        public static final int MSG_OPERATION_RELEASE = 7;

        public OperationHandler(Looper looper) {
            super(looper);
        }

        /*
           * (non-Javadoc)
           *
           * @see android.os.Handler#handleMessage(android.os.Message)
           */
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                Log.e("SemcDlna: PushServiceImpl: ", "OperationHandler#handleMessage msg is null");
            }
            else {
                Log.d("SemcDlna: PushServiceImpl: ", "OperationHandler#handleMessage : " + msg.what);
                switch (msg.what) {
                case MSG_OPERATION_PLAY:
                    internalPlay();
                    break;
                case MSG_OPERATION_PAUSE:
                    internalPause(true);
                    break;
                // msg.obj must be an Integer position; a null obj throws on unboxing.
                case MSG_OPERATION_SET_PLAYBACK_POSITION: {
                    Integer position = (Integer) msg.obj;
                    internalSetPlaybackPosition(position.intValue());
                    break;
                }
                case MSG_OPERATION_PREVIOUS:
                    internalPrevious();
                    break;
                case MSG_OPERATION_NEXT:
                    internalNext();
                    break;
                case MSG_OPERATION_SET_PLAYLIST_POSITION: {
                    // objs[0] is the Integer playlist index and objs[1] a Boolean that tells
                    // whether to start playback.
                    Object[] objs = (Object[]) msg.obj;
                    int index = ((Integer) objs[0]).intValue();
                    boolean start = ((Boolean) objs[1]).booleanValue();
                    internalSetPlaylistPosition(index, start);
                    break;
                }
                case MSG_OPERATION_SET_VOLUME: {
                    Integer volume = (Integer) msg.obj;
                    internalSetVolume(volume.intValue());
                    break;
                }
                case MSG_OPERATION_RELEASE: {
                    // The server is stopped before the player is released, and its return value
                    // decides whether notifyReleased is called here.
                    boolean stoppingHueyDms = stopServer();
                    releasePlayer(true);
                    // notifyReleased is called only when stopServer returned false.
                    if (!stoppingHueyDms) {
                        notifyReleased();
                    }
                    // RELEASED is set last, after the server stop and player release, whichever
                    // notify path was taken.
                    setDlnaDmcPlayerState(DlnaDmcPlayerState.RELEASED);
                    break;
                }
                default:
                    break;
                }
            }

        }
    }

    /*
     * Wraps a DlnaDmcPlayerEx in an Android service and reacts to the events around it. Broadcast
     * receivers for shutdown, server state, storage removal, low storage and Wi-Fi turn system events
     * into handleError codes, pause or release calls. A content observer and the server-state receiver
     * post numbered messages to the shared DmcEventHandler. PollingHandler re-posts itself every
     * second to read the transport state, report position jumps and signal changes between states 1
     * and 3. The flags mReleased, mHueyServerStopped and mStartingServer are shared by the receivers
     * so that server shutdown and the release notice follow a release in the right order.
     */

    private class ServerStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null) {
                if ("com.sonyericsson.dlna.server.intent.action.STATE_CHANGED".equals(intent.getAction())) {
                    // A missing STATE extra defaults to -1 and is logged as SERVER_STATE_UNKNOWN;
                    // codes not listed are logged as null.
                    final int serverState = intent.getIntExtra("STATE", -1);
                    String state = null;
                    switch (serverState) {
                        case DlnaDmsServerConnectionService.SERVER_STATE_RUNNING:
                            state = "SERVER_STATE_RUNNING";
                            break;
                        case DlnaDmsServerConnectionService.SERVER_STATE_STOPPED:
                            state = "SERVER_STATE_STOPPED";
                            break;
                        case DlnaDmsServerConnectionService.SERVER_STATE_STOPPED_NETWORK_NOT_CONNECTED:
                            state = "SERVER_STATE_STOPPED_NETWORK_NOT_CONNECTED";
                            break;
                        case DlnaDmsServerConnectionService.SERVER_STATE_STOPPED_SDCARD_NOT_MOUNTED:
                            state = "SERVER_STATE_STOPPED_SDCARD_NOT_MOUNTED";
                            break;
                        case DlnaDmsServerConnectionService.SERVER_STATE_TURNING_ON:
                            state = "SERVER_STATE_TURNING_ON";
                            break;
                        case DlnaDmsServerConnectionService.SERVER_STATE_TURNING_OFF:
                            state = "SERVER_STATE_TURNING_OFF";
                            break;
                        case DlnaDmsServerConnectionService.SERVER_STATE_UNKNOWN:
                            state = "SERVER_STATE_UNKNOWN";
                            break;
                        default:
                            break;
                    }
                    Log.i("SemcDlna: PushServiceImpl: ", "Server state : " + state);
                    switch (serverState) {
                        case DlnaDmsServerConnectionService.SERVER_STATE_RUNNING:
                            // If message 7 is already queued, it is removed and replaced by one
                            // sent at once with obj 0, so the waiting work runs now. This happens
                            // only when both the player and the event handler exist.
                            mIsServerEnabled = true;
                            if (mDlnaDmcPlayer != null && mDmcEventHandler != null
                                    && mDmcEventHandler.hasMessages(DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_STARTING_SERVER)) {
                                mDmcEventHandler.removeMessages(DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_STARTING_SERVER);
                                final Message msg = mDmcEventHandler
                                        .obtainMessage(DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_STARTING_SERVER);
                                msg.obj = 0;
                                msg.sendToTarget();
                            }
                            break;
                        case DlnaDmsServerConnectionService.SERVER_STATE_STOPPED:
                            // A running server that stops reports error 70 unless the stop happens
                            // while mStartingServer is set.
                            if (mIsServerEnabled && !mStartingServer) {
                                handleError(ERROR_CODE_SERVER_DISCONNECTED);
                            }
                            mIsServerEnabled = false;
                            break;
                        case DlnaDmsServerConnectionService.SERVER_STATE_TURNING_OFF:
                            // Turning off reports error 70 whenever the server had been enabled,
                            // whatever mStartingServer says.
                            if (mIsServerEnabled) {
                                handleError(ERROR_CODE_SERVER_DISCONNECTED);
                            }
                            mIsServerEnabled = false;
                            break;
                        default:
                            // Turning on, network or SD card stops, unknown and unlisted codes all
                            // count as disabled without raising an error.
                            mIsServerEnabled = false;
                            break;
                    }
                } else if ("com.draratro.huey.dlna.DMS_STATUS_CHANGED".equals(intent.getAction())) {
                    final String status = intent.getStringExtra("dms_status");
                    Log.d("SemcDlna: PushServiceImpl: ", "Huey state  : " + status);
                    if (status != null) {
                        if (status.equals("RUNNING")) {
                            mHueyServerStopped = false;
                            mStartingServer = false;
                            // If the player was released while the server was still starting, the
                            // server is stopped as soon as it reports RUNNING.
                            if (mReleased) {
                                stopServer();
                            }
                        } else if (status.equals("STOPPED")) {
                            mHueyServerStopped = true;
                            // The release notice is sent only after a release, while finishService
                            // runs on every STOPPED status.
                            if (mReleased) {
                                notifyReleased();
                            }
                            finishService();
                        }
                    }
                }
            }
        }
    }

    private class WifiStateChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("android.net.wifi.WIFI_STATE_CHANGED".equals(action)
                    || "android.net.wifi.STATE_CHANGE".equals(action)) {
                final ConnectivityManagerEx connectManagerEx = NetworkUtil.getConnectivityManagerEx(
                        mNetworkStubFactory, mContextWrapper);
                final NetworkInterfaceEx networkInterfaceEx = NetworkUtil
                        .getNetworkInterface(mNetworkStubFactory);
                final String networkInterfaceName = NetworkUtil
                        .getNetworkInterfaceName(networkInterfaceEx);

                // Error 80 is raised only when there is no interface name or no access point, and
                // Wi-Fi Direct is not connected either.
                if (networkInterfaceName == null || networkInterfaceName.length() == 0
                        || !NetworkUtil.isAccessPointConnected(connectManagerEx)) {
                    // A Wifi Direct connection keeps the session alive
                    if (!NetworkUtil.isWifiDirectConnected()) {
                        handleError(ERROR_CODE_WIFI_DISCONNECTED);
                    }
                }
            }
        }
    }

    private class PollingHandler extends Handler {

        private static final int MSG_CHECK_TRANSPORT_STATE = 10;
        private static final int TIME_DELAY = 1000;

        /**
         * Starts at 6, which is neither 1 nor 3, so the first poll cannot post message 4 or 5.
         */
        private int mLastTransportState = 6;

        public PollingHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Once mDlnaDmcPlayer is null, the handler does not re-post, so polling ends until a
            // new message 10 is sent.
            if (msg != null && msg.what == MSG_CHECK_TRANSPORT_STATE && mDlnaDmcPlayer != null) {

                final int transportState = getTransportState();

                switch (transportState) {
                    case TransportInfo.TRANSPORT_STATE_PLAYING:
                        final int oldTime = mCurrentTimeForPlaying;
                        mCurrentTimeForPlaying = getPlaybackPosition();
                        boolean isChanged = false;

                        // Example: mSeekPosition 30000 and a reading of 30500 differ by 500, so
                        // nothing is reported and the seek stays pending. A reading of 33000
                        // differs by 3000, so it is reported and the seek is cleared. While a seek
                        // is pending and the reading is near it, the comparison with oldTime is
                        // skipped. Without a seek, a change of at most 2*1000 from the previous
                        // poll is not reported.
                        if (mSeekPosition >= 0
                                && Math.abs(mCurrentTimeForPlaying - mSeekPosition) > 2 * 1000) {
                            isChanged = true;
                            mSeekPosition = -1;
                        } else if (Math.abs(mCurrentTimeForPlaying - oldTime) > 2 * 1000) {
                            isChanged = true;
                        }
                        if (isChanged) {
                            notifyPositionChanged(mCurrentTimeForPlaying);
                        }
                        // Moving from state 3 to state 1 posts message 4; any older copy is
                        // removed first so only one is pending.
                        if (mLastTransportState == TransportInfo.TRANSPORT_STATE_PAUSED_PLAYBACK
                                && mDmcEventHandler != null) {
                            mDmcEventHandler.removeMessages(DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING);
                            mDmcEventHandler.sendEmptyMessage(DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING);
                        }
                        break;
                    case TransportInfo.TRANSPORT_STATE_PAUSED_PLAYBACK:
                        // Moving from state 1 to state 3 posts message 5, with any older copy
                        // removed first.
                        if (mLastTransportState == TransportInfo.TRANSPORT_STATE_PLAYING
                                && mDmcEventHandler != null) {
                            mDmcEventHandler.removeMessages(DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PAUSED_PLAYBACK);
                            mDmcEventHandler.sendEmptyMessage(DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PAUSED_PLAYBACK);
                        }
                        break;
                    default:
                        break;
                }

                // State 2 does not replace the last remembered state
                if (transportState != TransportInfo.TRANSPORT_STATE_TRANSITIONING) {
                    // Because state 2 is never stored, the sequence 1, 2, 3 still counts as a move
                    // from 1 to 3 and posts message 5.
                    mLastTransportState = transportState;
                }

                if (mPollingHandler != null) {
                    // Removing before the delayed re-post keeps exactly one pending poll, spaced
                    // TIME_DELAY (1000 ms) apart.
                    mPollingHandler.removeMessages(MSG_CHECK_TRANSPORT_STATE);
                    mPollingHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSPORT_STATE, TIME_DELAY);
                }
            }
        }
    }

    /*
     * Player life cycle and error handling used by every part above: the state setter, player
     * creation, preparation and release, the idle-release timer, the checks run before a track is
     * handed to the renderer, and the listener callbacks of the DMC player.
     */

    private void setDlnaDmcPlayerState(DlnaDmcPlayerState state) {
        Log.d("SemcDlna: PushServiceImpl: ", "setDlnaDmcPlayerState: " + mDlnaDmcPlayerState
                + " -> " + state);
        mDlnaDmcPlayerState = state;
    }

    /**
     * Reports an error to the client. Every code is recorded as the finishing code. Apart from
     * 120 (seek refused) and 130 (operation refused), which leave playback as it is, the pending
     * waits and the polling stop, the player goes to ERROR, and the next skip re-prepares instead
     * of chaining.
     */
    private synchronized void handleError(int errorCode) {
        Log.e("SemcDlna: PushServiceImpl: ", "handleError: " + errorCode);
        mFinishingErrorCode = errorCode;
        DataSource2 ds = mCurrDataSource;
        int playlistPosition = -1;
        if (ds != null && mDataSourceList != null) {
            playlistPosition = mDataSourceList.indexOf(ds);
        }
        if (playlistPosition < 0 && mPersistencyPreferences != null) {
            playlistPosition = mPersistencyPreferences.getPlaylistPosition();
        }
        if (errorCode != ERROR_CODE_SEEK_OPETATION_UNAVAILABLE && errorCode != ERROR_CODE_OPETATION_FAILURE) {
            if (mDmcEventHandler != null) {
                for (int what : new int[] {DmcEventHandler.MSG_DELAY_EVENT_PREPARE,
                        DmcEventHandler.MSG_DELAY_EVENT_PREPARE_TIMER,
                        DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING,
                        DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PAUSED_PLAYBACK,
                        DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_STOPPED,
                        DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_STARTING_SERVER,
                        DmcEventHandler.MSG_DELAY_EVENT_TIMEOUT_WAIT_FOR_PLAYING,
                        DmcEventHandler.MSG_DELAY_EVENT_NOTIFY_STARTING}) {
                    mDmcEventHandler.removeMessages(what);
                }
            }
            if (mPollingHandler != null) {
                mPollingHandler.removeMessages(PollingHandler.MSG_CHECK_TRANSPORT_STATE);
            }
            mSkippingTrack = false;
            mStartPlayingOnPrepared = false;
            mPlayingState = false;
            mUseSetDataSource = true;
            if (mDlnaDmcPlayerState != DlnaDmcPlayerState.END
                    && mDlnaDmcPlayerState != DlnaDmcPlayerState.RELEASED) {
                setDlnaDmcPlayerState(DlnaDmcPlayerState.ERROR);
            }
        }
        notifyError(ds, playlistPosition, errorCode, false);
    }

    /**
     * Creates the DMC player for the current renderer and listens to it. Leaves the player null
     * when the renderer is unknown or creation fails; open reports that as 190.
     */
    private void createMediaPlayer() {
        String rendererUdn = mLastRendererUdn;
        if (rendererUdn == null && mPersistencyPreferences != null) {
            rendererUdn = mPersistencyPreferences.getRendererUdn();
        }
        IUpnpServiceCp upnpServiceCp;
        synchronized (this) {
            upnpServiceCp = mUpnpServiceCp;
        }
        Log.v("SemcDlna: PushServiceImpl: ", "createMediaPlayer/in udn: " + rendererUdn);
        if (mDlnaDmcPlayer != null) {
            mDlnaDmcPlayer.release();
            mDlnaDmcPlayer = null;
        }
        if (mStubFactory == null || rendererUdn == null) {
            return;
        }
        mDlnaDmcPlayer = mStubFactory.getDlnaDmcPlayer(mContextWrapper, upnpServiceCp, rendererUdn);
        if (mDlnaDmcPlayer != null) {
            mDlnaDmcPlayer.setOnCompletionListener(this);
            mDlnaDmcPlayer.setOnErrorListener(this);
            setDlnaDmcPlayerState(DlnaDmcPlayerState.IDLE);
            mReleasedToSavePower = false;
        }
    }

    /**
     * Has the event handler prepare the current data source: at once when the local server runs
     * or the content is not a local file, otherwise after waiting for the server (what 7, count
     * 0). Pending waits and the release timer are dropped first.
     */
    private void resetAndPreparePlayer() {
        Log.v("SemcDlna: PushServiceImpl: ", "resetAndPreparePlayer/in");
        if (mDmcEventHandler == null) {
            return;
        }
        for (int what : new int[] {DmcEventHandler.MSG_DELAY_EVENT_PREPARE,
                DmcEventHandler.MSG_DELAY_EVENT_RELEASE,
                DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING,
                DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PAUSED_PLAYBACK,
                DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_STOPPED,
                DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_STARTING_SERVER,
                DmcEventHandler.MSG_DELAY_EVENT_TIMEOUT_WAIT_FOR_PLAYING,
                DmcEventHandler.MSG_DELAY_EVENT_NOTIFY_STARTING}) {
            mDmcEventHandler.removeMessages(what);
        }
        DataSource2 ds = getPreparingDataSource();
        if (mThreeBoxPush || ds == null || !DataSourceUtil.isLocalUrl(ds.getLocator())
                || getServerState() == DlnaDmsServerConnectionService.SERVER_STATE_RUNNING) {
            mDmcEventHandler.sendEmptyMessage(DmcEventHandler.MSG_DELAY_EVENT_PREPARE);
        } else {
            mDmcEventHandler.obtainMessage(DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_STARTING_SERVER, Integer.valueOf(0)).sendToTarget();
        }
    }

    /**
     * Stops polling and the pending waits, releases the player (stopping the renderer first when
     * asked) and leaves the state at END, so the next open or play creates a new player.
     */
    private void releasePlayer(boolean stopRenderer) {
        Log.v("SemcDlna: PushServiceImpl: ", "releasePlayer/in stop: " + stopRenderer);
        if (mPollingHandler != null) {
            mPollingHandler.removeMessages(PollingHandler.MSG_CHECK_TRANSPORT_STATE);
        }
        if (mDmcEventHandler != null) {
            for (int what : new int[] {DmcEventHandler.MSG_DELAY_EVENT_PREPARE,
                        DmcEventHandler.MSG_DELAY_EVENT_PREPARE_TIMER,
                        DmcEventHandler.MSG_DELAY_EVENT_RELEASE,
                        DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING,
                        DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PAUSED_PLAYBACK,
                        DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_STOPPED,
                        DmcEventHandler.MSG_DELAY_EVENT_WAIT_FOR_STARTING_SERVER,
                        DmcEventHandler.MSG_DELAY_EVENT_TIMEOUT_WAIT_FOR_PLAYING,
                        DmcEventHandler.MSG_DELAY_EVENT_NOTIFY_STARTING}) {
                mDmcEventHandler.removeMessages(what);
            }
        }
        if (mDlnaDmcPlayer != null) {
            if (stopRenderer) {
                try {
                    mDlnaDmcPlayer.stop();
                } catch (IllegalStateException e) {
                    // NOP.
                }
            }
            mDlnaDmcPlayer.release();
            mDlnaDmcPlayer = null;
        }
        mPlayingState = false;
        setDlnaDmcPlayerState(DlnaDmcPlayerState.END);
    }

    /**
     * Arms the 30 s idle release.
     */
    private void triggerReleaseTimer() {
        if (mDmcEventHandler != null) {
            mDmcEventHandler.sleep(DmcEventHandler.MSG_DELAY_EVENT_RELEASE);
        }
    }

    private void resetReleaseTimer() {
        if (mDmcEventHandler != null) {
            mDmcEventHandler.removeMessages(DmcEventHandler.MSG_DELAY_EVENT_RELEASE);
        }
    }

    /**
     * Renderer transport state: 0 stopped, 1 playing, 2 transitioning, 3 paused, 6 no media (also
     * when there is no player).
     */
    private int getTransportState() {
        int state = TransportInfo.TRANSPORT_STATE_NO_MEDIA_PRESENT;
        DlnaDmcPlayerEx player = mDlnaDmcPlayer;
        if (player != null) {
            TransportInfoEx info = player.getTransportInfo();
            if (info != null) {
                state = info.getState();
            }
        }
        return state;
    }

    /**
     * Hands the current data source to the renderer as the next track; true when accepted.
     */
    private boolean setNextDataSource() {
        if (mDlnaDmcPlayer == null || mCurrDataSource == null) {
            return false;
        }
        DlnaResControl resControl = (DlnaResControl) mCurrDataSource.getControl("DlnaResControl");
        if (resControl == null) {
            return false;
        }
        Map<String, String> resMap = resControl.getResMap();
        String metadataUri = resControl.getMetadataUri(null);
        if (resMap == null || metadataUri == null) {
            return false;
        }
        try {
            return mDlnaDmcPlayer.setNextDataSource(mContextWrapper, resMap, metadataUri) == 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The data source about to be prepared: the current one, else the first of the list.
     */
    private DataSource2 getPreparingDataSource() {
        if (mCurrDataSource != null) {
            return mCurrDataSource;
        }
        return (mDataSourceList != null) ? mDataSourceList.get(0) : null;
    }

    /**
     * False when there is no data source to prepare, its locator is empty, or a local file is
     * missing.
     */
    private boolean checkUri() {
        DataSource2 ds = getPreparingDataSource();
        String locator = (ds != null) ? ds.getLocator() : null;
        if (locator == null || locator.length() == 0) {
            return false;
        }
        return !DataSourceUtil.isLocalUrl(locator) || new File(locator).exists();
    }

    /**
     * True when the local content is DRM protected, which cannot be pushed. Throws
     * IllegalArgumentException when the DRM framework cannot judge the path or type.
     */
    private boolean checkDrm() {
        DataSource2 ds = getPreparingDataSource();
        if (ds == null || !DataSourceUtil.isLocalUrl(ds.getLocator())) {
            return false;
        }
        String locator = ds.getLocator();
        if (DataSourceUtil.isDrmOmaV1(locator) || DataSourceUtil.isDrmMarlin(locator)) {
            return true;
        }
        return mDrmManagerClient != null && mDrmManagerClient.canHandle(locator, ds.getContentType());
    }

    /**
     * Checks that the renderer (110 otherwise) and, for content on a media server, that server
     * (210 otherwise) are still on the network.
     */
    private boolean devicesConnected(String locator) {
        String rendererUdn = mLastRendererUdn;
        if (rendererUdn == null && mPersistencyPreferences != null) {
            rendererUdn = mPersistencyPreferences.getRendererUdn();
        }
        ContentResolver cr = mContextWrapper.getContentResolver();
        if (!ContentQueryUtil.isRendererConnected(cr, rendererUdn)) {
            handleError(ERROR_CODE_RENDERER_DISCONNECTED);
            return false;
        }
        if (mThreeBoxPush && mServerUdn != null && !DataSourceUtil.isLocalUrl(locator)
                && !ContentQueryUtil.isServerConnected(cr, mServerUdn)) {
            handleError(ERROR_CODE_DEVICES_NOT_CONNECTED);
            return false;
        }
        return true;
    }

    /**
     * Content URI of the given data source, built as in getContentUri.
     */
    private Uri getUri(DataSource2 ds) {
        Uri uri = null;
        MetaDataControl metaDataControl = (MetaDataControl) ds.getControl("MetaDataControl");
        if (metaDataControl != null) {
            long id = -1;
            try {
                id = Long.parseLong(metaDataControl.getKeyValue("id"));
            } catch (NumberFormatException e) {
                // do nothing
            }
            String mimeType = ds.getContentType();
            if (id >= 0 && mimeType != null) {
                Uri base = null;
                if (mimeType.startsWith("audio")) {
                    base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else if (mimeType.startsWith("video")) {
                    base = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if (mimeType.startsWith("image")) {
                    base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                if (base != null) {
                    uri = Uri.withAppendedPath(base, String.valueOf(id));
                }
            } else if (mPersistencyPreferences != null) {
                uri = mPersistencyPreferences.getUri();
            }
        }
        return uri;
    }

    /**
     * End of a track: reports it as completed idle, then goes on to the next track when the
     * track ran to (near) its end and the queue has one, else stays COMPLETED and arms the idle
     * release.
     */
    @Override
    public void onCompletion(DlnaDmcPlayer player) {
        Log.v("SemcDlna: PushServiceImpl: ", "onCompletion/in");
        mIsCompletion = true;
        int duration = getDuration();
        notifyIdle(mCurrDataSource, true);
        int position = -1;
        if (mDataSourceList != null && mCurrDataSource != null) {
            position = mDataSourceList.indexOf(mCurrDataSource);
        }
        boolean nearEnd = duration <= 0 || duration - mCurrentTimeForPlaying <= TIME_RANGE_FOR_AUTO_NEXT;
        if (nearEnd && position >= 0 && position < mNumOfContent - 1) {
            next();
        } else {
            mPlayingState = false;
            setDlnaDmcPlayerState(DlnaDmcPlayerState.COMPLETED);
            triggerReleaseTimer();
        }
    }

    @Override
    public void onError(DlnaDmcPlayer player, int what, int extra) {
        Log.e("SemcDlna: PushServiceImpl: ", "onError: " + what + ", " + extra);
        handleError(ERROR_CODE_PLAYBACK_ERROR);
    }
}
