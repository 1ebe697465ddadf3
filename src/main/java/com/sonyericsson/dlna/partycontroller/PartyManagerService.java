/*
 * Discovers networked renderers that expose a party service, tracks each one's party state, and
 * groups them into parties keyed by session ID plus a list of idle devices, for one bound client
 * listener. A start command resolves the stub factories, starts two handler threads and binds the
 * UPnP control point. The connection callback then queues a device search on the monitor thread,
 * which rebuilds the renderer list and repeats a refresh pass every 3000 ms. Client requests
 * (start, enter, leave, abort, volume) are queued on a separate operation thread. Each request
 * also adds a WatchItem that later refresh passes check until the device reports the requested
 * state or five checks have run. The service stops itself on Wi-Fi loss, on losing a singer or
 * renderer access, or ten seconds after the last client leaves while it owns no party.
 */
package com.sonyericsson.dlna.partycontroller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.draratro.huey.dlna.DlnaDmcParty.PartySong;
import com.draratro.huey.dlna.DlnaDmcParty.PartyState;
import com.draratro.huey.dlna.IUpnpServiceCp;
import com.draratro.huey.dlna.IconList;
import com.draratro.huey.dlna.StateVar;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.PrefUtil;
import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.NetworkUtil;
import com.sonyericsson.dlna.common.UpnpServiceCpUtil2;
import com.sonyericsson.dlna.common.stub.ContextWrapperStubFactory;
import com.sonyericsson.dlna.common.stub.NetworkStubFactory;
import com.sonyericsson.dlna.common.stub.PartyDeviceInfoEx;
import com.sonyericsson.dlna.common.stub.PartyDeviceStateEx;
import com.sonyericsson.dlna.library.LibraryUtil;
import com.sonyericsson.dlna.partycontroller.PartyControllerConstants.DmrType;
import com.sonyericsson.dlna.partycontroller.PartyControllerConstants.PartyRole;
import com.sonyericsson.dlna.pushplayer2.service.PushServiceStubFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves clients in-process through PartyManagerServiceBinder.getService and acts as the
 * ServiceConnection for the control point binding. Party and device state is written on the two
 * handler threads and read by client calls on the caller's thread.
 */
public class PartyManagerService extends Service implements IPartyController, ServiceConnection {

    private static final String TAG = "SemcDlna: PartyManagerService: ";

    //To enable and disable debug log output
    private static final boolean DEBUG = true;

    //To enable and disable functions
    private static final boolean FUNCTION = true;

    //refresh frequency: the unit is sec
    private static final int REFRESH_TIME_SEC = 2;

    //Max retry time when failed to get party device state
    private static final int MAX_TIME_FAILED_GET_DEVICE_STATE = 5;

    /**
     * Remote control point proxy set in onServiceConnected. It is passed to the stub factory to
     * build each device's party and rendering-control objects, and is asked for the last error
     * when starting a party fails.
     */
    private IUpnpServiceCp mUpnpServiceCp = null;

    /**
     * Read and written only inside synchronized(this), so the bind in initService, the connection
     * callbacks and the unbind in onDestroy and cleanUp see one value and never bind or unbind
     * twice.
     */
    private boolean mIsUpnpServiceCpConnected = false;

    /**
     * Context from the context-wrapper stub factory. Content queries, preferences, toasts and
     * binding use it instead of the service itself.
     */
    private ContextWrapper mContextWrapper = null;

    /**
     * Builds the per-device party and rendering-control objects. It is chosen by class name from
     * the start intent's extras, or the default class when the extra is absent or the lookup
     * returns null.
     */
    private PushServiceStubFactory mStubFactory = null;

    private NetworkStubFactory mNetworkStubFactory;

    //podList: Contains all pod: including own party and other parties
    //key: session ID
    private Map<String, PartyEntity> mPartyMap = null;

    //idle list
    private List<DmrEntity> mIdleDeviceList = null;

    //DMR list shot
    private CopyOnWriteArrayList<DmrEntity> mPartyDmrList = null;

    //Current prepared party singer. If a party is handled successfully, this value become null
    private DmrEntity mPreparedSinger;

    //For handler thread
    private PartyStateMonitorHandler mPartyStateMonitorHandler = null;

    /**
     * Its looper runs PartyStateMonitorHandler: the device search, the periodic refresh and the
     * delayed self-stop all execute here, one message at a time.
     */
    private HandlerThread mPartyStateMonitorThread = null;

    /**
     * Runs client requests one at a time off the caller's thread, so IPartyController methods
     * return at once. It is null before initService and after cleanUp, and every request method
     * checks it first.
     */
    private PartyOperationHandler mPartyOperationHandler = null;

    private HandlerThread mPartyOperationThread = null;

    /**
     * One binder instance is returned to every client. Its getService gives direct access to this
     * object.
     */
    private PartyManagerServiceBinder mBinder = new PartyManagerServiceBinder();

    /**
     * Set after the first start command with a non-null intent has run initService. Later start
     * commands only replace mStartIntent.
     */
    private boolean mInitiated = false;

    /**
     * Latest start intent. Its optional "TEST_PARAM1" extra is appended to the renderer selection
     * in searchPartyDmr and used as the whole selection in getStateVariables, so both methods need
     * it to be set.
     */
    private Intent mStartIntent = null;

    /**
     * Only one listener is kept. When it is null, state changes are not pushed, and aborted-party
     * errors become a status-bar notification instead of a broadcast plus toast.
     */
    private IPartyController.StateListener mListener = null;

    /**
     * Renderer cursor from the control point provider. The observer registered on it reports
     * device-set changes, and searchPartyDmr replaces the cursor on every search.
     */
    private Cursor mCursor = null;

    //Whether this party in party map belong to us
    private boolean isMyParty = true;

    /**
     * Created once and re-registered on each new cursor.
     */
    private UpnpServiceCpContentObserver mUpnpServiceCpContentObserver = null;

    /**
     * Pending checks of requested role or volume changes. The operation handler appends to it, and
     * updateWatchList on the monitor thread scans it and prunes entries each refresh.
     */
    private List<WatchItem> mWatchList = new CopyOnWriteArrayList<WatchItem>();

    /**
     * Number of bound clients. onBind and onRebind add one and onUnbind subtracts one; at zero
     * with no own party, checkIfStopService allows the delayed stop.
     */
    private int mClientCount = 0;

    private WifiBroadcastReceiver mWifiBroadcastReceiver = null;

    /**
     * Receives player state broadcasts that trigger the party-song check.
     */
    private IPlayerServiceBroadcastReceiver mIPlayerBroadcastReceiver = null;

    /**
     * Session ID of the party this service started. It keeps checkIfStopService false while the
     * party map is non-empty. It is cleared when this service aborts that party or when
     * refreshPartyList finds the map empty.
     */
    private String mMyParty = null;

    //Only used to check if an abort operation is triggered from UA.
    //When an abort operation is triggered from UA, we should NOT trigger a notification.
    private String mAbortSessionId = null;

    /**
     * Title of a protected or private song, taken from the player broadcast. It is reset to null
     * once notification 5's text has been built from it.
     */
    private String mAudioTitleNonPublic = null;

    /**
     * One ID for every notification, so each new one replaces the last and
     * clearStatusBarNotification removes whichever is shown.
     */
    private static final int PARTY_STREAMING_NOTIFICATION_ID = 1004;

    /**
     * Dirty flag set by any change to devices, parties or idle list. notifyListener calls
     * onStateChange only while it is set and then clears it. It starts true so the first
     * notification is delivered, and it is volatile because both handler threads write it.
     */
    private volatile boolean mIsChanged = true;
    /**
     * Cached copy of the party-streaming preference, loaded in initService, so
     * updatePartyStatusToPreference writes the preference only when the value flips.
     */
    private volatile boolean mIsPartyStreamingOn = false;

    private Object mListenerLock = new Object();

    /**
     * Consecutive refresh passes in which every renderer returned a null state. At
     * MAX_TIME_FAILED_GET_DEVICE_STATE (5), error 907 is raised and the service stops.
     */
    private int mFailedToGetStateTime = 0;

    /**
     * Toast currently shown. It is cancelled before the next one is made so messages replace each
     * other instead of queueing.
     */
    private Toast mToast = null;
    /**
     * Created with the service object, on the looper of the thread that constructs it.
     * showToastMessage posts here from the handler threads. cleanUp sets it to null, which drops
     * any later toast request.
     */
    private Handler mHandler = new Handler();

    //user stop party
    private static final String ACTION_STOP_PARTY = "com.sonyericsson.dlna.intent.action.ACTION_STOP_PARTY";

    @Override
    public void onCreate() {
        super.onCreate();
        if (DEBUG) {
            Log.d(TAG, "onCreate");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action aborts every known party through the operation thread. Any other command
        // becomes the start intent and initialises the service on first use.
        super.onStartCommand(intent, flags, startId);
        Log.v(TAG, "onStartCommand/in");

        if (intent != null && ACTION_STOP_PARTY.equals(intent.getAction())) {
            if (null != mPartyMap && !mPartyMap.isEmpty()) {
                Collection<PartyEntity> entityList = mPartyMap.values();
                if (null != entityList) {
                    for (PartyEntity entity : entityList) {
                        PartyInfo partyInfo = entity.getPartyInfo();
                        if (null != partyInfo) {
                            // Each abort is queued on the operation handler. If the service was
                            // never initialised, that handler is null and abortParty does nothing.
                            abortParty(partyInfo.mSessionId);
                        }
                    }
                }
            }
        } else {
            // Stored even when null or already initialised, so later searches read the newest
            // intent's extras.
            mStartIntent = intent;
            if (!mInitiated) {
                if (intent != null) {
                    // initService needs the intent's extras, so a null intent leaves mInitiated
                    // false and a later start can still initialise.
                    initService(intent);
                    mInitiated = true;
                }
            }
        }

        // The system will not recreate the service with a null intent after killing it; a new
        // start command is needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy/in");
        // Unbinds whether or not the service has connected yet; the same block in cleanUp then
        // does nothing, since the binding is no longer tracked.
        synchronized (this) {
            mIsUpnpServiceCpConnected = false;
            UpnpServiceCpUtil2.unbindAndStopService(mContextWrapper, false);
        }

        if (mCursor != null) {
            // The observer is removed before the cursor closes, so no further change callback
            // posts to the monitor handler that cleanUp is about to stop.
            mCursor.unregisterContentObserver(mUpnpServiceCpContentObserver);
            mCursor.close();
            mCursor = null;
        }

        // cleanUp quits both handler threads, clears all party and device state, and resets the
        // streaming preference.
        cleanUp();

        clearStatusBarNotification();
        unregisterBroadcastReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true below makes later bindings arrive through onRebind, which increments this
        // count again.
        mClientCount--;
        if (DEBUG) {
            Log.d(TAG, "onUnbind. client count:" + mClientCount);
        }

        if (checkIfStopService()) {
            // The stop is only scheduled; the handler re-runs checkIfStopService when the message
            // arrives, so a rebind or a new party within the delay keeps the service alive.
            triggerDestroyTimmer();
        }

        return true;
    }

    private void triggerDestroyTimmer() {
        if (null != mPartyStateMonitorHandler) {
            // The delay is PARTY_STATE_DESTROY_TIMER, 2 * 5 * 1000 = 10000 ms.
            mPartyStateMonitorHandler.sendEmptyMessageDelayed(PartyStateMonitorHandler.PARTY_STATE_HANDLER_DESTROY_SERVICE,
                    PartyStateMonitorHandler.PARTY_STATE_DESTROY_TIMER);
        }
    }

    private void resetDestroyTimmer() {
        if (null != mPartyStateMonitorHandler) {
            // Cancels a pending self-stop. setListener calls this, and so does refreshPartyList
            // whenever parties exist.
            mPartyStateMonitorHandler.removeMessages(PartyStateMonitorHandler.PARTY_STATE_HANDLER_DESTROY_SERVICE);
        }
    }

    private boolean checkIfStopService() {
        boolean shouldSotp = false;
        // Stop only with no bound client and either no own party or no parties at all. Example:
        // count 0, mMyParty "s1" and a map holding s1 gives false; if refreshPartyList later
        // empties the map, it gives true.
        if (mClientCount <= 0 && (null == mMyParty || null == mPartyMap || mPartyMap.isEmpty())) {
            shouldSotp = true;
        }

        return shouldSotp;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        mClientCount++;
        if (DEBUG) {
            Log.d(TAG, "onRebind(intent = [" + intent.toString() + "]");
            Log.d(TAG, "mClientCount : " + mClientCount);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind is counted so onUnbind can tell when the last client has gone.
        mClientCount++;
        if (DEBUG) {
            Log.d(TAG, "onBind. client count:" + mClientCount);
        }

        return mBinder;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only a binder that implements IUpnpServiceCp is accepted. The proxy, flag, refresh
        // request and search request are set under one lock so onDestroy cannot unbind halfway
        // through.
        if (service instanceof IUpnpServiceCp) {
            synchronized (this) {
                mUpnpServiceCp = IUpnpServiceCp.Stub.asInterface(service);
                mIsUpnpServiceCpConnected = true;
                try {
                    // Asks the control point to refresh its renderer list every REFRESH_TIME_SEC
                    // (2) seconds. A RemoteException is logged and the search is still queued.
                    mUpnpServiceCp.refreshDmrList(REFRESH_TIME_SEC, null);
                } catch (RemoteException re) {
                    Log.e(TAG, re.toString());
                }

                // The search runs on the monitor thread, so the monitor handler must already
                // exist; initService creates it before binding.
                requestPartyDeviceSearch();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Matched by class name; the flag is cleared so onDestroy and cleanUp do not unbind a lost
        // connection.
        if (UpnpServiceCp.class.getName().equals(name.getClassName())) {
            synchronized (this) {
                mIsUpnpServiceCpConnected = false;
            }
        }
    }

    private void requestPartyDeviceSearch() {
        if (null != mPartyStateMonitorHandler) {
            // Any queued search is dropped first, so repeated connections cause a single search.
            mPartyStateMonitorHandler.removeMessages(PartyStateMonitorHandler.PARTY_STATE_HANDLER_REQUEST_SEARCH);
            mPartyStateMonitorHandler.sendEmptyMessage(PartyStateMonitorHandler.PARTY_STATE_HANDLER_REQUEST_SEARCH);
        }
    }

    /**
     * Order matters: resolve the stub factories, create the handler threads, bind the control
     * point, then register receivers. Binding first could deliver onServiceConnected while the
     * monitor handler is still null, and the search request would be lost.
     */
    private void initService(Intent intent) {
        Log.v(TAG, "initService/in");
        String CONTEXT_WRAPPER_STUB_FACTORY_CLASS_NAME = null;
        String NETWORK_STUB_FACTORY_CLASS_NAME = null;
        String STUB_FACTORY_CLASS_NAME = null;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            CONTEXT_WRAPPER_STUB_FACTORY_CLASS_NAME = bundle
                    .getString("CONTEXT_WRAPPER_STUB_FACTORY");
            NETWORK_STUB_FACTORY_CLASS_NAME = bundle
                    .getString("NETWORK_STUB_FACTORY");
            STUB_FACTORY_CLASS_NAME = bundle.getString("STUB_FACTORY_CLASS_NAME");
        }

        ContextWrapperStubFactory contextWrapperStubFactory = null;
        if (CONTEXT_WRAPPER_STUB_FACTORY_CLASS_NAME != null) {
            // A class-name extra that yields no factory falls through to the default class below.
            contextWrapperStubFactory = ContextWrapperStubFactory.getFactory(CONTEXT_WRAPPER_STUB_FACTORY_CLASS_NAME);
        }

        if (null == contextWrapperStubFactory) {
            contextWrapperStubFactory = ContextWrapperStubFactory.getFactory(ContextWrapperStubFactory.DEFAULT_CLASS_NAME);
        }

        if (DEBUG) {
            Log.d(TAG, "contextWrapperStubFactory: " + contextWrapperStubFactory);
        }

        mContextWrapper = contextWrapperStubFactory.getContextWrapper(this);
        // Needs mContextWrapper, so it must follow the line above.
        mIsPartyStreamingOn = PrefUtil.isPartyStreaming(mContextWrapper);

        NetworkStubFactory networkStubFactory = null;
        if (NETWORK_STUB_FACTORY_CLASS_NAME != null) {
            networkStubFactory = NetworkStubFactory.getFactory(NETWORK_STUB_FACTORY_CLASS_NAME);
        }
        if (networkStubFactory == null) {
            // Fallback network factory when the extra is missing or unresolvable.
            networkStubFactory = NetworkStubFactory
                    .getFactory("com.sonyericsson.dlna.common.stub.NetworkStubFactoryImpl");
        }
        mNetworkStubFactory = networkStubFactory;

        if (STUB_FACTORY_CLASS_NAME != null) {
            mStubFactory = PushServiceStubFactory.getFactory(STUB_FACTORY_CLASS_NAME);
        }

        if (null == mStubFactory) {
            mStubFactory = PushServiceStubFactory.getFactory(PushServiceStubFactory.DEFAULT_CLASS_NAME);
        }
        if (DEBUG) {
            Log.d(TAG, "stubFactory: " + mStubFactory);
        }

        prepareHandlerThread();

        // A fresh bundle is used when the intent had no extras, so the network interface name can
        // still be passed to the bind.
        if (null == bundle) {
            bundle = new Bundle();
        }
        // The control point bind bundle names the network interface obtained from the network
        // stub.
        bundle.putString(UpnpServiceCp.NETWORK_INTERFACE,
                NetworkUtil.getNetworkInterfaceName(mNetworkStubFactory.getNetworkInterfaceEx()));

        synchronized (this) {
            // Skips the bind if a connection already exists.
            if (!mIsUpnpServiceCpConnected) {
                UpnpServiceCpUtil2.bindToService(mContextWrapper, this, bundle);
            }
        }

        registerBroadcastReceiver();

        Log.v(TAG, "initService/out");
    }

    private void prepareHandlerThread() {
        // Idempotent: each thread and handler is created only if missing. HandlerThread.getLooper
        // waits until the started thread has prepared its looper, so the handler constructors get
        // a live looper.
        if (null == mPartyStateMonitorThread) {
            mPartyStateMonitorThread = new HandlerThread(PartyManagerService.class.getSimpleName() + "$PartyStateMonitorThread");
            mPartyStateMonitorThread.start();
        }
        if (null == mPartyStateMonitorHandler) {
            mPartyStateMonitorHandler = new PartyStateMonitorHandler(mPartyStateMonitorThread.getLooper());
        }

        if (null == mPartyOperationThread) {
            mPartyOperationThread = new HandlerThread(
                    PartyManagerService.class.getSimpleName() + "$mPartyOperationThread");
            mPartyOperationThread.start();
        }

        if (null == mPartyOperationHandler) {
            mPartyOperationHandler = new PartyOperationHandler(
                    mPartyOperationThread.getLooper());
        }
    }

    /**
     * Both Wi-Fi actions can lead to error 905, which ends the service. Player state broadcasts
     * start the party-song check.
     */
    private void registerBroadcastReceiver() {
        // Wi-fi
        mWifiBroadcastReceiver = new WifiBroadcastReceiver();
        IntentFilter filterWifi = new IntentFilter();
        filterWifi.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filterWifi.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mWifiBroadcastReceiver, filterWifi);

        // IPlayerService
        mIPlayerBroadcastReceiver = new IPlayerServiceBroadcastReceiver();
        IntentFilter filterIPlayer = new IntentFilter(
                "com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE");
        registerReceiver(mIPlayerBroadcastReceiver, filterIPlayer);
    }

    private void unregisterBroadcastReceiver() {
        // Each receiver is unregistered only if it was registered, so onDestroy also works when
        // initService never ran.
        if (null != mWifiBroadcastReceiver) {
            unregisterReceiver(mWifiBroadcastReceiver);
            mWifiBroadcastReceiver = null;
        }

        if (null != mIPlayerBroadcastReceiver) {
            unregisterReceiver(mIPlayerBroadcastReceiver);
        }
    }

    //Search party DMR: include refresh function
    private void searchPartyDmr() {
        // Closes the previous cursor with its observer, queries renderers whose device type
        // contains ":" + MEDIA_RENDERER + ":", sends the control point request through the cursor,
        // and attaches the observer. Callers then build or diff mPartyDmrList from the new cursor.
        if (DEBUG) {
            Log.d(TAG, "searchPartyDmr/in");
        }

        if (mCursor != null) {
            mCursor.unregisterContentObserver(mUpnpServiceCpContentObserver);
            mCursor.close();
            mCursor = null;
        }

        // The colons on both sides make the LIKE pattern match the renderer segment of the device
        // type, not any substring.
        String selectStr = UpnpServiceCp.DEVICE_TYPE + " like '%" + ":" + UpnpServiceCp.MEDIA_RENDERER + ":%'";
        StringBuilder selectBuilder = new StringBuilder(selectStr);
        // Reads mStartIntent, so this runs only after onStartCommand has stored an intent.
        Bundle bundle = mStartIntent.getExtras();
        if (bundle != null) {
            String selection = bundle.getString("TEST_PARAM1");
            if (selection != null && selection.length() > 0) {
                // The extra text is appended after a space to the base selection, so it must
                // itself be valid selection syntax.
                selectBuilder.append(' ');
                selectBuilder.append(selection);
            }
        }

        if (null != mContextWrapper) {
            mCursor = mContextWrapper.getContentResolver().query(
                    UpnpServiceCp.CONTENT_URI,
                    UpnpServiceCp.PROJECTION,
                    selectBuilder.toString(), null, null);

            if (mCursor != null) {
                Bundle registerBundle = new Bundle();
                // Passes the control point request through the cursor's respond hook with the
                // value given here, before the observer is attached.
                registerBundle.putInt(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT, 16386);
                mCursor.respond(registerBundle);

                if (null == mUpnpServiceCpContentObserver) {
                    mUpnpServiceCpContentObserver = new UpnpServiceCpContentObserver();
                }
                mCursor.registerContentObserver(mUpnpServiceCpContentObserver);
            }
        }
    }

    //Create party DMR List. Should be called when we don't know DMR list at all
    //In that case, all DMRs in cursor need to be scanned.
    private void createPartyDmrList() {
        if (mCursor != null) {
            // Full rescan, used after a search when no device list can be reused. Each cursor row
            // goes through createDmrEntity, and rows without the party service yield null and are
            // skipped.
            Cursor cursor = mCursor;

            if (null != mPartyDmrList) {
                mPartyDmrList.clear();
            }

            // A new copy-on-write list replaces the old one, so loops already iterating an earlier
            // list are not disturbed by later changes; the old list is cleared first.
            mPartyDmrList = new CopyOnWriteArrayList<DmrEntity>();

            for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                DmrEntity dmr = createDmrEntity(cursor);
                if (null != dmr) {
                    mPartyDmrList.add(dmr);
                }
            }

            if (DEBUG) {
                Log.d(TAG, "createPartyDmrList/ mPartyDmrList size:" + mPartyDmrList.size());
            }
        }
    }

    //Update party DMR List.
    //- Observer has been triggered, so some devices may have bee added/removed.
    //- Need to create and remove DMR device items but not all devices
    private void updatePartyDmrList() {
        // Incremental diff by UDN after the cursor changed, keeping existing entities with their
        // roles, targets and volumes. Example: list [A, B], cursor rows B and C: B is marked
        // alive, C is created, A is deleted, giving [B, C] and mIsChanged true.
        int dmrCount = mPartyDmrList.size();
        boolean[] isAlive = new boolean[dmrCount];
        // One flag per existing entry. An entry already marked is not matched again, so a second
        // row with the same UDN is treated as a new device.
        Arrays.fill(isAlive, false);

        int idx_udn = (mCursor != null) ? mCursor.getColumnIndex(UpnpServiceCp.UDN) : -1;
        List<DmrEntity> newDmrList = new ArrayList<DmrEntity>();

        for (boolean hasRow = mCursor != null && mCursor.moveToFirst(); hasRow; hasRow = mCursor.moveToNext()) {
            String udn = mCursor.getString(idx_udn);
            if (udn == null || udn.length() <= 0) {
                // In this loop, continue jumps to the update, so moveToNext still runs and
                // rows without a UDN are skipped, not looped on.
                continue;
            }

            boolean foundDmr = false;
            for (int i = 0; i < dmrCount; i++) {
                if (!isAlive[i] && udn.equals(mPartyDmrList.get(i).mUdn)) {
                    isAlive[i] = true;
                    foundDmr = true;
                    break;
                }
            }

            if (!foundDmr) {
                DmrEntity newDmr = createDmrEntity(mCursor);
                if (null != newDmr) {
                    newDmrList.add(newDmr);
                    Log.i(TAG, "add new DMR: " + newDmr.mFriendlyName);
                }
            }
        }

        //Check dead DMRs
        List<DmrEntity> deleteList = new ArrayList<DmrEntity>();
        for (int i = 0; i < dmrCount; i++) {
            if (!isAlive[i]) {
                Log.i(TAG, "remove DMR: " + mPartyDmrList.get(i).mUdn);
                deleteList.add(mPartyDmrList.get(i));
            }
        }

        //Remove deleted devices
        if (!deleteList.isEmpty()) {
            // Removal and addition happen after the scan so the indexes used by isAlive stay valid
            // during it.
            mPartyDmrList.removeAll(deleteList);
            mIsChanged = true;
        }

        //Add new devices
        if (!newDmrList.isEmpty()) {
            mPartyDmrList.addAll(newDmrList);
            mIsChanged = true;
        }
    }

    //update DMR state and fill party lists
    private void updatePartyDmrState() {
        // One pass over all renderers: poll volume, read party state, set the role and file the
        // device into the party map or idle list. This only adds entries; refreshPartyList and
        // refreshIdleList remove stale ones.
        if (!(null == mPartyDmrList || mPartyDmrList.size() <= 0)) {
            if (DEBUG) {
                Log.d(TAG, "updatePartyDmrState size:" + mPartyDmrList.size());
            }

            int failCounter = 0; //count the failed or null state DMR

            //Get party state of every DMR
            for (DmrEntity dmr : mPartyDmrList) {
                if (null == dmr) {
                    continue;
                }

                //Update volume
                if (dmr.mCanControlVolume) {
                    int currentVolume;
                    // A muted device is recorded as volume 0, so a pending volume watch compares
                    // its target with 0 while muted.
                    if (dmr.isMute()) {
                        currentVolume = 0;
                    } else {
                        // Reads the "Master" channel through the device's rendering-control
                        // object, which exists only when mCanControlVolume is true.
                        currentVolume = dmr.mDlnaDmcRc.getVolume("Master");
                    }

                    if (currentVolume != dmr.mVolume) {
                        dmr.mVolume = currentVolume;
                        mIsChanged = true;
                    }
                }

                PartyDeviceStateEx state = dmr.mPartyCp.getState();
                // A null state counts as a failure for this pass, and the device keeps its
                // previous state and role.
                if (null == state) { //may exists when UPnP result is failed
                    ++failCounter;
                    continue;
                }

                //Update PartyState
                PartyState partyState = state.getPartyState();
                if (null == partyState) {
                    // A missing party state is treated as NOT_READY, which clears the role below.
                    partyState = PartyState.NOT_READY;
                }

                //Update state if changed
                if (dmr.mPartyState != partyState) {
                    dmr.mPartyState = partyState;
                    mIsChanged = true;
                }

                //Update party/idle list according to the party role
                switch (dmr.mPartyState) {
                    case START_SINGING:
                    case SINGING:
                        dmr.mRoleInParty = PartyRole.SINGER;
                        // A singer is filed under its own session ID and a listener under its
                        // singer's session ID, so both land in the same PartyEntity.
                        updateToPartyList(state.getSessionId(), dmr);
                        break;

                    case LISTENING:
                        dmr.mRoleInParty = PartyRole.LISTENER;
                        dmr.mSingerSessionId = state.getSingerSessionId();
                        updateToPartyList(state.getSingerSessionId(), dmr);
                        break;

                    //for idle devices, need create and update idle list
                    case IDLE:
                        dmr.mRoleInParty = PartyRole.IDLE;
                        updateToIdleList(dmr);
                        break;

                    case NOT_READY:
                        // A not-ready device gets no role and is neither added to a party nor to
                        // the idle list.
                        dmr.mRoleInParty = null;
                        break;

                    default:
                        break;
                }
            }

            // Counts only passes where every renderer failed. Example: three renderers all
            // returning null add one; the fifth such pass in a row raises 907, while any pass with
            // at least one state resets the count to 0.
            if (failCounter > 0 && mPartyDmrList != null && failCounter == mPartyDmrList.size()) {
                ++mFailedToGetStateTime;
                if (mFailedToGetStateTime >= MAX_TIME_FAILED_GET_DEVICE_STATE) {
                    handleError(907);
                }
            } else {
                mFailedToGetStateTime = 0;
            }
        }
    }

    //Update information to party map
    private void updateToPartyList(String sessionId, DmrEntity dmr) {
        if (mPartyMap == null) {
            // The map is a ConcurrentHashMap, so client calls may read it while the handler
            // threads write it.
            mPartyMap = new ConcurrentHashMap<String, PartyEntity>();
        }

        // An empty session ID still creates the map but records nothing.
        if (sessionId == null || sessionId.length() == 0) {
            return;
        }
        PartyEntity party = mPartyMap.get(sessionId);

        //add new party
        if (party == null) {
            party = new PartyEntity();
            party.mSessionId = sessionId;
            mPartyMap.put(sessionId, party);
            mIsChanged = true;
        }

        party.mSessionId = sessionId;

        //update singer/listener/listener count
        switch (dmr.mRoleInParty) {
            case SINGER:
                // mIsChanged is set only when the singer first appears; re-assigning the same
                // singer each pass is not a change.
                if (party.mSinger == null) {
                    mIsChanged = true;
                }
                party.mSinger = dmr;
                // The singer's capability becomes the party's maximum listener count.
                party.mMaximumListenerCount = dmr.mSingerCapability;
                break;

            case LISTENER:
                if (party.mListenerList == null) {
                    party.mListenerList = new ArrayList<DmrEntity>();
                }

                // Uses addListener's boolean result to decide whether the listener set changed.
                if (party.addListener(dmr)) {
                    mIsChanged = true;
                }
                break;

            default:
                break;
        }
    }

    //Update DMR info to idle list
    private void updateToIdleList(DmrEntity dmr) {
        if (null == mIdleDeviceList) {
            mIdleDeviceList = new CopyOnWriteArrayList<DmrEntity>();
        }

        // Each entity is added once; later passes leave it in place.
        if (!mIdleDeviceList.contains(dmr)) {
            mIdleDeviceList.add(dmr);
            mIsChanged = true;
        }
    }

    //update watch list
    private void updateWatchList() {
        if (FUNCTION) {
            // Each watch item is checked once per refresh. Finished items are dropped, and failed
            // items are dropped and raise 901, which shows toast message 2.
            if (null != mWatchList && mWatchList.size() > 0) {
                List<WatchItem> deleteList = new ArrayList<WatchItem>();
                for (WatchItem item : mWatchList) {
                    int result = item.watchState();
                    if (result == WatchItem.WATCH_STATE_DONE) {
                        deleteList.add(item);
                    } else if (result == WatchItem.WATCH_STATE_FAILED) {
                        deleteList.add(item);
                        handleError(901);
                    }
                }

                if (deleteList.size() > 0) {
                    mWatchList.removeAll(deleteList);
                }
            }
        }
    }

    /**
     * Prunes parties and listeners using the states from the pass just run. An empty map clears
     * mMyParty and the preference and returns without cancelling the stop timer. Otherwise the
     * timer is cancelled, each party is checked, and deleted parties are removed after the loop.
     */
    private void refreshPartyList() {
        /**
         * 1. Scan pod list
         * Pod should be removed when:
         * - Singer is missing
         * - Singer lost party role
         *
         * Listener should be removed when:
         * - Not in party list
         * - Party role is not listener
         * - Still in party but change to another party(Session ID is changed)
         */

        if (mPartyMap == null || mPartyMap.isEmpty()) {
            mMyParty = null;
            updatePartyStatusToPreference(false);
            return;
        }

        resetDestroyTimmer();
        Set<String> keySet = mPartyMap.keySet();
        List<String> deletePartyList = new ArrayList<String>(); //parties to be deleted
        if (!(null == keySet || mPartyDmrList == null)) {
            boolean foundMyParty = false;
            for (String sessionId : keySet) {
                PartyEntity party = mPartyMap.get(sessionId);

                //should not happen
                if (party == null || party.mSessionId == null) {
                    return;
                }

                //triggered when user start party
                if (party.mSessionId.equals(mMyParty)) {
                    foundMyParty = true;
                    updatePartyStatusToPreference(true);
                }

                DmrEntity singer = party.mSinger;
                // A singer that has left mPartyDmrList has disappeared from the network. Error 904
                // broadcasts the loss and stops the service.
                boolean isAlive = mPartyDmrList.contains(singer); //check if live
                if (null == singer || !isAlive) {//Singer is not alive, delete pod
                    deletePartyList.add(party.mSessionId);
                    handleError(904);
                    continue;
                }

                // A party survives while its singer either sings or has a pending SINGER target.
                // This keeps a just-started party whose singer is not yet reported as singing.
                if (singer.mRoleInParty != PartyRole.SINGER && singer.mTargetRole != PartyRole.SINGER) {
                    deletePartyList.add(party.mSessionId);
                    //Check if the party has been aborted by UA.
                    if (party.mSessionId.equals(mAbortSessionId)) {
                        //Notification will NOT be triggered.
                    } else if (party.mSessionId.equals(mMyParty)) {
                        // Losing this service's own party raises 906, which also sends the
                        // my-party-aborted broadcast. Another party raises 902, and a party
                        // aborted here raises nothing.
                        handleError(906);
                    } else {
                        handleError(902);
                    }
                    continue;
                }

                //Singer is alive, check listeners
                if (null != party.mListenerList) {
                    List<DmrEntity> deleteList = new ArrayList<DmrEntity>();
                    for (DmrEntity dmr : party.mListenerList) {
                        //Check1: Not in party list
                        //Check2: Party state/role is changed
                        //Check3: Still in party but in another party (Session ID update)
                        if (!mPartyDmrList.contains(dmr)) { //check 1
                            deleteList.add(dmr);
                        } else if (dmr.mPartyState != PartyState.LISTENING && dmr.mTargetRole != PartyRole.LISTENER) { //check2
                            deleteList.add(dmr);
                        } else if (dmr.mPartyState == PartyState.LISTENING && !sessionId.equals(dmr.mSingerSessionId)) {
                            deleteList.add(dmr); //check 3
                        }
                    }

                    if (!deleteList.isEmpty()) {
                        party.mListenerList.removeAll(deleteList);
                        // The listener count is recomputed from the pruned list. Error 903 shows a
                        // listener-lost toast.
                        party.mListenerCount = party.mListenerList.size();
                        handleError(903);
                        mIsChanged = true;
                    }
                }
            }

            // If none of the parties belongs to this service, the streaming preference is cleared.
            if (!foundMyParty) {
                updatePartyStatusToPreference(false);
            }

            //Remove deleted parties
            if (!deletePartyList.isEmpty()) {
                // Deletions wait until the key iteration ends. A listener notification is sent per
                // removed party, so the first one clears mIsChanged and the next removal sets it
                // again.
                for (String sId : deletePartyList) {
                    mPartyMap.remove(sId);
                    mIsChanged = true;

                    notifyListener();
                }
            }
        }
    }

    private void notifyPartyError(String action, Bundle data) {
        Intent intent = new Intent();
        intent.setAction(action);
        // A null payload is sent as an empty bundle.
        intent.putExtras(data == null ? Bundle.EMPTY : data);
        sendBroadcast(intent);
    }

    private void updatePartyStatusToPreference(boolean isPartyOn) {
        // Writes the preference only on a transition, keeping repeated refresh calls cheap.
        if (mIsPartyStreamingOn != isPartyOn) {
            PrefUtil.setIsPartyStreaming(mContextWrapper, isPartyOn);
            mIsPartyStreamingOn = isPartyOn;
        }
    }

    private void refreshIdleList() {
        // Drops idle devices that vanished, that left the IDLE state, or that have a pending
        // non-idle target role. A device just asked to become a listener therefore leaves the idle
        // list on the next refresh.
        if (null == mIdleDeviceList || mPartyDmrList == null) {
            return;
        }

        List<DmrEntity> deleteList = new ArrayList<DmrEntity>();
        for (DmrEntity dmr : mIdleDeviceList) {
            if (!mPartyDmrList.contains(dmr)) {
                deleteList.add(dmr);
            } else if (dmr.mPartyState != PartyState.IDLE || !(null == dmr.mTargetRole || dmr.mTargetRole == PartyRole.IDLE)) {
                deleteList.add(dmr);
            }
        }

        if (deleteList.isEmpty()) {
            return;
        }

        mIdleDeviceList.removeAll(deleteList);
        mIsChanged = true;
    }

    //Create DMR entity according to info from cursor
    private DmrEntity createDmrEntity(Cursor cursor) {
        if (DEBUG) {
            Log.d(TAG, "createDmrEntity/in");
        }

        if (null == cursor) {
            return null;
        }

        Bundle bundle = new Bundle();
        // The current row position is sent under both keys the provider reads.
        bundle.putInt(UpnpServiceCp.RESPOND_GET_SERVICES, cursor.getPosition());
        bundle.putInt("cursorPosition", cursor.getPosition());
        bundle = cursor.respond(bundle);

        // A null or empty reply means the service list is unavailable, and the row is skipped.
        if (null == bundle || bundle.isEmpty()) {
            return null;
        }

        DmrEntity entity = null;
        String[] services = bundle.getStringArray(UpnpServiceCp.RESPOND_GET_SERVICES);
        if (services != null && services.length > 0) {
            for (String s : services) {
                // Compares each advertised service type with the party service URN; the first
                // match makes the device a party renderer.
                if ("urn:schemas-sony-com:service:Party:1".equals(s)) {
                    entity = new DmrEntity();
                    entity.mDmrType = DmrType.PARTY;
                    break;
                }
            }
        }

        if (null == entity) {
            return null;
        }

        //Get info regarding to the DMR
        int idx_udn = cursor.getColumnIndex(UpnpServiceCp.UDN);
        int idx_icon = cursor.getColumnIndex(UpnpServiceCp.ICONLIST);
        int idx_fn = cursor.getColumnIndex(UpnpServiceCp.FRIENDLY_NAME);
        int idx_mn = cursor.getColumnIndex(UpnpServiceCp.MODEL_NAME);
        entity.mUdn = cursor.getString(idx_udn);
        entity.mFriendlyName = cursor.getString(idx_fn);
        entity.mModelName = cursor.getString(idx_mn);
        byte[] blob = cursor.getBlob(idx_icon);
        if (blob != null) {
            IconList iconList = IconList.blob2IconList(blob);
            if (iconList != null) {
                // The library call returns a URL and MIME type; only the first element, the URL,
                // is kept.
                String[] iconUrlAndMimeType = LibraryUtil.getDeviceIconUrl(iconList);
                if (iconUrlAndMimeType != null && iconUrlAndMimeType.length > 0) {
                    entity.mIconUrl = iconUrlAndMimeType[0];
                }
            }
        }

        // Needs mUpnpServiceCp, which onServiceConnected sets before it queues the first search.
        entity.mPartyCp = mStubFactory.getDlnaDmcParty(mContextWrapper, mUpnpServiceCp, entity.mUdn);
        //get capability
        if (null != entity.mPartyCp) {
            PartyDeviceInfoEx deviceInfo = entity.mPartyCp.getDeviceInfo();
            if (null != deviceInfo) {
                entity.mSingerCapability = deviceInfo.getSingerCapability();
            }
        }

        //get volume control
        initVolumeControl(entity);

        return entity;
    }

    //Init volume control for a DMR
    private void initVolumeControl(DmrEntity entity) {
        // Volume is controllable only when min, max and step are all at least 0 and max exceeds
        // min. Example: 0, 100, 1 enables control; 0, 0, 1 fails and all three become -1.
        if (null == entity || null == entity.mUdn) {
            return;
        }
        //Get volume capability
        Map<String, Integer> volumeCapabilities = getVolumeCapabilities(entity.mUdn);
        if (volumeCapabilities != null && !volumeCapabilities.isEmpty()) {
            entity.mMinVolume = volumeCapabilities.get("allowd_range_min");
            entity.mMaxVolume = volumeCapabilities.get("allowd_range_max");
            entity.mStepVolume = volumeCapabilities.get("allowd_range_step");
        }

        //check if volume infor is valid
        if (entity.mMinVolume >= 0 && entity.mMaxVolume >= 0 && entity.mStepVolume >= 0 && entity.mMaxVolume > entity.mMinVolume) {
            entity.mCanControlVolume = true;
            // The rendering-control object is created only for controllable devices;
            // updatePartyDmrState reads it only behind mCanControlVolume.
            entity.mDlnaDmcRc = mStubFactory.getDlnaDmcRc(mContextWrapper, mUpnpServiceCp, entity.mUdn);
        } else {
            entity.mCanControlVolume = false;
            entity.mMinVolume = -1;
            entity.mMaxVolume = -1;
            entity.mStepVolume = -1;
        }

        if (DEBUG) {
            Log.d(TAG, entity.mUdn + " min volume  : " + entity.mMinVolume);
            Log.d(TAG, entity.mUdn + " max volume  : " + entity.mMaxVolume);
            Log.d(TAG, entity.mUdn + " step volume : " + entity.mStepVolume);
        }
    }

    private void notifyListener() {
        if (DEBUG) {
            Log.d(TAG, "notifyListener/ mIsChanged:[" + mIsChanged + "] mListener:" + mListener);
        }

        // Pushes a change only when something changed. With no listener at all, a self-stop is
        // scheduled if checkIfStopService allows it.
        if (null != mListener && mIsChanged) {
            mListener.onStateChange();
            mIsChanged = false;
        } else if (null == mListener && checkIfStopService()) {
            triggerDestroyTimmer();
        }
    }

    private void finishExistingParty() {
        // Aborts every known party and clears the map before a new party starts. mMyParty is left
        // for the start path to overwrite.
        if (!(null == mPartyMap || mPartyMap.isEmpty())) {
            for (PartyEntity party : mPartyMap.values()) {
                if (party != null) {
                    party.abort();
                }
            }
            mPartyMap.clear();
        }
    }

    /**
     * Uses mPreparedSinger, which startParty sets on the caller's thread, as singer. The listeners
     * are the given UDNs found in the idle list; UDNs not idle are dropped. Returns null for an
     * empty list or no prepared singer.
     */
    private PartyEntity prepareParty(List<String> udnList) {
        PartyEntity party = null;
        if (udnList != null && !udnList.isEmpty()) {
            //singer and listener will be null and pod will not be created and return when the DMR is not in idle list
            DmrEntity singer = null;
            if (null != mPreparedSinger) {
                singer = mPreparedSinger;
            }

            if (singer != null) {
                party = new PartyEntity();
                party.mSinger = singer;
                List<DmrEntity> listeners = new ArrayList<DmrEntity>();
                for (String udn : udnList) {
                    DmrEntity tmpDmr = findDmrEntity(udn, mIdleDeviceList);
                    if (tmpDmr != null) {
                        listeners.add(tmpDmr);
                    }
                }
                party.setListenerList(listeners);
            }
        }

        return party;
    }

    /**
     * The first idle device whose singer capability covers all other chosen devices becomes singer
     * and is removed from the caller's list, leaving only listener UDNs. Example: [A, B, C], A
     * capability 1, B capability 2: B is chosen (2 >= 3 - 1) and the list becomes [A, C].
     */
    private DmrEntity prepareSinger(List<String> udnList) {
        String selectedUdn = null;
        DmrEntity singer = null;

        if (null != udnList) {
            int deviceCount = udnList.size();

            //Select singer: pick up the device who has enough singer capability
            for (String udn : udnList) {
                DmrEntity tmpDmr = findDmrEntity(udn, mIdleDeviceList);
                // deviceCount includes the candidate itself, hence the minus one.
                if (tmpDmr != null && tmpDmr.mSingerCapability >= deviceCount - 1) {
                    singer = tmpDmr;
                    selectedUdn = udn;
                    break;
                }
            }

            if (null != selectedUdn) {
                // Mutates the caller's list; startParty later passes this same list to the
                // operation thread as the listener UDNs.
                udnList.remove(selectedUdn);
            }
        }

        return singer;
    }

    private DmrEntity findDmrEntity(String udn, List<DmrEntity> dmrList) {
        DmrEntity dmrEntity = null;

        // Exact, case-sensitive UDN match; the first match wins, and a null UDN or list gives
        // null.
        if (null != udn && dmrList != null) {
            for (DmrEntity dmr : dmrList) {
                if (udn.equals(dmr.mUdn)) {
                    dmrEntity = dmr;
                    break;
                }
            }
        }

        return dmrEntity;
    }

    /**
     * Returns true when the code was recognised and handled. It returns false for -1 and unknown
     * codes, and the operation handler treats false as success.
     */
    private boolean handleError(int errorCode) {
        Log.d(TAG, "handleError/in errorCode:" + errorCode);
        if (errorCode == -1) {
            return false;
        }

        switch (errorCode) {

            //Wifi status event
            case 905:
                notifyPartyError("com.sonyericsson.dlna.intent.action.ACTION_PARTY_CONTROLLER_WIFI_DISCONNECTED", null);
                // Wi-Fi loss broadcasts and then stops the service.
                stopSelf();
                break;

            //Party aborted by another device
            case 902:
                // With a listener present, the abort is broadcast and shown as toast 3; otherwise
                // it goes to the status bar as notification 4.
                if (mListener != null) {
                    notifyPartyError("com.sonyericsson.dlna.intent.action.ACTION_PARTY_CONTROLLER_PARTY_ABORTED", null);
                    showToastMessage(3);
                } else {
                    sendNotification(4);
                }
                break;

            case 906:
                if (mListener != null) {
                    notifyPartyError("com.sonyericsson.dlna.intent.action.ACTION_PARTY_CONTROLLER_PARTY_ABORTED", null);
                    showToastMessage(3);
                } else {
                    sendNotification(4);
                }
                notifyPartyError("com.sonyericsson.dlna.intent.action.ACTION_PARTY_CONTROLLER_MY_PARTY_ABORTED", null);
                break;

            case 402:
            case 801:
            case 803:
            case 810:
            case 811:
            case 812:
            case 815:
            case 816:
            case 821:
            case 901:
                // All of these codes share toast message 2.
                showToastMessage(2);
                break;

            //Listener lost
            case 903:
                showToastMessage(1);
                break;

            case 904:
                notifyPartyError("com.sonyericsson.dlna.intent.action.ACTION_PARTY_CONTROLLER_SINGER_LOST", null);
                // Losing a singer stops the service right after the broadcast.
                stopSelf();
                break;

            case 907:
                notifyPartyError("com.sonyericsson.dlna.intent.action.ACTION_PARTY_CONTROLLER_NO_RENDERER_ACCESS", null);
                stopSelf();
                break;

            default:
                return false;
        }

        return true;
    }

    private void cleanUp() {
        // Tear-down order: unbind the control point, purge queued messages, quit both loopers and
        // wait up to 500 ms each, then clear shared state and the preference. Handlers are set to
        // null so later requests, which all check for null, do nothing.
        synchronized (this) {
            mIsUpnpServiceCpConnected = false;
            UpnpServiceCpUtil2.unbindAndStopService(mContextWrapper, false);
        }

        //Handler thread clear
        if (null != mPartyStateMonitorHandler) {
            mPartyStateMonitorHandler.removeMessages(PartyStateMonitorHandler.PARTY_STATE_HANDLER_REFRESH);
            mPartyStateMonitorHandler.removeMessages(PartyStateMonitorHandler.PARTY_STATE_HANDLER_DB_CONTENT_CHANGE);
            mPartyStateMonitorHandler.removeMessages(PartyStateMonitorHandler.PARTY_STATE_HANDLER_REQUEST_SEARCH);
            mPartyStateMonitorHandler.removeMessages(PartyStateMonitorHandler.PARTY_STATE_HANDLER_DESTROY_SERVICE);
        }
        if (null != mPartyStateMonitorThread) {
            Looper looper = mPartyStateMonitorThread.getLooper();
            if (null != looper) {
                looper.quit();
            }

            try {
                // The join is bounded, so a message still running after 500 ms may finish after
                // the fields below are cleared.
                mPartyStateMonitorThread.join(500);
            } catch (InterruptedException e) {
                //skip
            }
        }
        mPartyStateMonitorThread = null;
        mPartyStateMonitorHandler = null;

        if (null != mPartyOperationHandler) {
            mPartyOperationHandler.removeMessages(PartyOperationHandler.PARTY_OPERATION_HANDLER_ABORT);
            mPartyOperationHandler.removeMessages(PartyOperationHandler.PARTY_OPERATION_HANDLER_ENTER);
            mPartyOperationHandler.removeMessages(PartyOperationHandler.PARTY_OPERATION_HANDLER_LEAVE);
            mPartyOperationHandler.removeMessages(PartyOperationHandler.PARTY_OPERATION_HANDLER_SET_INDIVIDUAL_VOLUME);
            mPartyOperationHandler.removeMessages(PartyOperationHandler.PARTY_OPERATION_HANDLER_SET_MASTER_VOLUME);
            mPartyOperationHandler.removeMessages(PartyOperationHandler.PARTY_OPERATION_HANDLER_CHECK_PARTY_SONG);
            mPartyOperationHandler.removeMessages(PartyOperationHandler.PARTY_OPERATION_HANDLER_START);
        }

        if (null != mPartyOperationThread) {
            Looper looper = mPartyOperationThread.getLooper();
            if (null != looper) {
                looper.quit();
            }

            try {
                mPartyOperationThread.join(500);
            } catch (InterruptedException e) {
                //skip
            }
        }
        mPartyOperationThread = null;
        mPartyOperationHandler = null;
        // With mHandler null, showToastMessage drops later toast requests.
        mHandler = null;

        if (null != mPartyMap) {
            mPartyMap.clear();
            mPartyMap = null;
        }

        if (null != mPartyDmrList) {
            mPartyDmrList.clear();
            mPartyDmrList = null;
        }

        // Clears the streaming preference, since no party is tracked after shutdown.
        updatePartyStatusToPreference(false);

        if (null != mToast) {
            mToast.cancel();
            mToast = null;
        }
    }

    private void showToastMessage(int message) {
        // A resource ID of 0 means the code has no message, and nothing is shown.
        final int resId = PartyControllerConstants.getToastMessageId(message);
        if (resId != 0) {
            if (null != mHandler) {
                // Posted to mHandler, so creating and cancelling mToast happen on that one thread
                // even though callers run on the handler threads.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mToast) {
                            mToast.cancel();
                            mToast = null;
                        }

                        if (null != mContextWrapper) {
                            mToast = Toast.makeText(mContextWrapper, resId, Toast.LENGTH_SHORT);
                            mToast.show();
                        }
                    }
                });
            }
        }
    }

    private void sendNotification(int notificaion) {
        NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String[] notifiTxtArray = getNotificationTextArray(notificaion);
        // Nothing is posted unless the ID yields exactly a title and a text.
        if (null != notifiTxtArray && notifiTxtArray.length == 2) {
            String title = notifiTxtArray[0];
            String text = notifiTxtArray[1];

            Intent intent = PartyControllerConstants.getNotificationIntent(notificaion);

            RemoteViews rv = new RemoteViews(mContextWrapper.getPackageName(), R.layout.notification_two_lines);
            rv.setImageViewResource(R.id.icon, R.drawable.party_streaming_list_icn);

            // The layout's time view is set to now through the setTime method.
            rv.setLong(R.id.time, "setTime", System.currentTimeMillis());
            rv.setTextViewText(R.id.title, title);
            rv.setTextViewText(R.id.text, text);

            Notification notification = new Notification();
            notification.icon = R.drawable.party_streaming_list_icn;

            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            // Ongoing and auto-cancel together: the notification stays until it is tapped or
            // clearStatusBarNotification removes it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.contentIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            notification.contentView = rv;
            notificationMgr.notify(PARTY_STREAMING_NOTIFICATION_ID, notification);
        }
    }

    /**
     * @param notifiId the notification ID
     * @return array which save the text for notification, array[0] is title and array[1] is text
     */
    public String[] getNotificationTextArray(int notifiId) {
        String[] notificationText = null;
        // Code 4 gives the aborted-party texts. Code 5 formats the stored song title into its
        // second row. Any other code returns null, which sendNotification skips.
        switch (notifiId) {

            //party aborted
            case 4:
                notificationText = new String[] {
                        getString(R.string.dlna_strings_party_notification_party_aborted_row1_txt),
                        getString(R.string.dlna_strings_party_notification_party_aborted_row2_txt)
                };
                break;

            //music cannot be played
            case 5:
                notificationText = new String[] {
                        getString(R.string.dlna_strings_party_music_cannot_play1_txt),
                        String.format(getString(R.string.dlna_strings_party_music_cannot_play2_txt), mAudioTitleNonPublic)
                };
                // The title is used once and then cleared.
                mAudioTitleNonPublic = null;
                break;

            default:
                break;
        }

        return notificationText;
    }

    private void clearStatusBarNotification() {
        Log.v(TAG, "clearStatusBarNotification/in");
        NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationMgr.cancel(PARTY_STREAMING_NOTIFICATION_ID);
    }

    private void checkPartySong(Intent intent) {
        // Runs on the operation thread after the player opened or skipped a track. If this
        // service's own party's singer reports a PROTECTED or PRIVATE song, notification 5 names
        // the track using the intent's "TITLE" extra.
        if (null != mMyParty && mMyParty.length() > 0) {
            if (null != mPartyMap && mPartyMap.containsKey(mMyParty)) {
                PartyEntity party = mPartyMap.get(mMyParty);
                if (null != party) {
                    DmrEntity singer = party.getSinger();
                    if (null != singer) {
                        // Queries the singer's current party state directly, not the cached state
                        // from the last refresh.
                        PartyDeviceStateEx state = singer.mPartyCp.getState();
                        if (null != state) {
                            PartySong partySong = state.getPartySong();
                            switch (partySong) {
                                case PROTECTED:
                                case PRIVATE:
                                    mAudioTitleNonPublic = intent.getStringExtra("TITLE");
                                    sendNotification(5);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs its own query over all devices, using only the optional "TEST_PARAM1" selection, and
     * finds the row whose UDN matches ignoring case. The reply of respond on that row holds the
     * state variables. Returns null when the device is absent or the reply is null, and closes the
     * cursor on every path.
     */
    private Parcelable[] getStateVariables(String deviceUdn) {
        Parcelable[] stateVars = null;

        String selection = null;
        String selectionStub = mStartIntent.getStringExtra("TEST_PARAM1");
        if (selectionStub != null && selectionStub.length() > 0) {
            selection = selectionStub;
        }

        Cursor allDevs = mContextWrapper.getContentResolver().query(UpnpServiceCp.CONTENT_URI,
                UpnpServiceCp.PROJECTION, selection, null, null);
        int foundPos = -1;
        if (allDevs.moveToFirst()) {
            int idx_udn = allDevs.getColumnIndex(UpnpServiceCp.UDN);
            do {
                if (deviceUdn.equalsIgnoreCase(allDevs.getString(idx_udn))) {
                    foundPos = allDevs.getPosition();
                    break;
                }
            } while (allDevs.moveToNext());
        }

        if (foundPos == -1) {
            allDevs.close();
        } else {
            Bundle bundle = new Bundle();
            // The request value is passed as given under the state-variable key.
            bundle.putInt(UpnpServiceCp.RESPOND_GET_SERVICE_STATE_VARIABLES, 3);
            bundle = allDevs.respond(bundle);
            if (bundle == null) {
                allDevs.close();
            } else {
                // The reply's class loader must be set before the StateVar parcelables can be read
                // from it.
                bundle.setClassLoader(StateVar.class.getClassLoader());
                stateVars = bundle
                        .getParcelableArray(UpnpServiceCp.RESPOND_GET_SERVICE_STATE_VARIABLES);
                allDevs.close();
            }
        }

        return stateVars;
    }

    private Map<String, Integer> getVolumeCapabilities(String deviceUdn) {
        Map<String, Integer> ret = null;
        // Null state variables mean no capabilities, and initVolumeControl then marks volume as
        // uncontrollable.
        Parcelable[] stateVars = getStateVariables(deviceUdn);
        if (stateVars == null) {
            return ret;
        }

        for (Parcelable parcelable : stateVars) {
            StateVar stateVar = (StateVar) parcelable;
            // Any state variable whose name contains "volume", ignoring case, supplies the range;
            // if several match, the last one wins.
            if (stateVar.getName().toLowerCase().contains("volume")) {
                ret = new HashMap<String, Integer>();
                ret.put("allowd_range_min", stateVar.getAllowedRangeMin());
                ret.put("allowd_range_max", stateVar.getAllowedRangeMax());
                ret.put("allowd_range_step", stateVar.getAllowedRangeStep());
            }
        }
        return ret;
    }

    /**
     * IPartyContoller Interfaces Implementation
     */

    @Override
    public void setListener(StateListener listener) {
        if (DEBUG) {
            Log.d(TAG, "setListener/in listener:" + listener);
        }

        // A null listener only detaches; no stop check runs here, and the next notifyListener call
        // schedules one.
        mListener = listener;

        if (null != mListener) {
            resetDestroyTimmer();
            // Forced true so a new listener gets the full state on the next notify, even when
            // nothing changed.
            mIsChanged = true;

            if (!(null == mPartyMap || mPartyMap.isEmpty())) {
                notifyListener();
            }
        }
    }

    //return the prepare singer info
    @Override
    public DmrInfo startParty(List<String> listenerUdn) {
        // Chooses the singer synchronously so its info can be returned at once. The actual start
        // runs on the operation thread, and null is returned when no idle device can sing for the
        // group.
        DmrInfo singerInfo = null;

        if (null != mPartyOperationHandler) {
            mPreparedSinger = prepareSinger(listenerUdn);

            if (mPreparedSinger != null) {
                singerInfo = mPreparedSinger.getDmrInfo();

                Message msg = mPartyOperationHandler.obtainMessage(PartyOperationHandler.PARTY_OPERATION_HANDLER_START);
                // The list sent on has already lost the singer's UDN in prepareSinger, so the
                // handler sees only listener UDNs.
                msg.obj = listenerUdn;
                mPartyOperationHandler.sendMessage(msg);
            }
        }

        return singerInfo;
    }

    @Override
    public void enterParty(String sessionId, List<String> listenerUdn) {
        if (null != mPartyOperationHandler) {
            Message msg = mPartyOperationHandler.obtainMessage(PartyOperationHandler.PARTY_OPERATION_HANDLER_ENTER);
            // The handler unpacks this array by position: index 0 session ID, index 1 UDN list.
            msg.obj = new Object[] {sessionId, listenerUdn};
            mPartyOperationHandler.sendMessage(msg);
        }
    }

    @Override
    public void enterParty(String sessionId, String udn) {
        // Wraps one UDN so both overloads share the list path.
        List<String> udnList = new ArrayList<String>();
        udnList.add(udn);

        enterParty(sessionId, udnList);
    }

    @Override
    public void leaveParty(String sessionId, List<String> listenerUdn) {
        if (null != mPartyOperationHandler) {
            Message msg = mPartyOperationHandler.obtainMessage(PartyOperationHandler.PARTY_OPERATION_HANDLER_LEAVE);
            msg.obj = new Object[] {sessionId, listenerUdn};
            mPartyOperationHandler.sendMessage(msg);
        }
    }

    @Override
    public void leaveParty(String sessionId, String udn) {
        // Same single-UDN wrapping as enterParty.
        List<String> udnList = new ArrayList<String>();
        udnList.add(udn);
        leaveParty(sessionId, udnList);
    }

    @Override
    public void abortParty(String sessionId) {
        if (null != mPartyOperationHandler) {
            Message msg = mPartyOperationHandler.obtainMessage(PartyOperationHandler.PARTY_OPERATION_HANDLER_ABORT);
            // The handler ignores null or empty session IDs.
            msg.obj = sessionId;
            mPartyOperationHandler.sendMessage(msg);
        }
    }

    //If we are in a party, return pod, if no,return the idle device list
    @Override
    public List<PartyInfo> getPartyList() {
        // Returns every party's info. With no parties, it returns one placeholder party whose
        // listener list holds the idle devices, so the client still sees the available renderers.
        List<PartyInfo> partyInfoList = new ArrayList<PartyInfo>();
        if (mPartyMap == null || mPartyMap.isEmpty()) {
            //no party list
            if (mIdleDeviceList != null && !mIdleDeviceList.isEmpty()) {
                PartyEntity dummy = new PartyEntity();
                dummy.mListenerList.addAll(mIdleDeviceList);
                partyInfoList.add(dummy.getPartyInfo());
            }
        } else {
            Collection<PartyEntity> entityList = mPartyMap.values();
            if (null != entityList) {
                for (PartyEntity entity : entityList) {
                    partyInfoList.add(entity.getPartyInfo());
                }
            }
        }

        return partyInfoList;
    }

    @Override
    public PartyInfo getParty(String sessionId) {
        // Null when the map does not exist or holds no such session.
        if (mPartyMap != null) {
            PartyEntity party = mPartyMap.get(sessionId);
            if (party != null) {
                return party.getPartyInfo();
            }
        }

        return null;
    }

    @Override
    public List<DmrInfo> getIdlePartyDevices() {
        // Builds a new list of info objects, so the caller cannot change mIdleDeviceList.
        List<DmrInfo> dmrList = new ArrayList<DmrInfo>();
        if (mIdleDeviceList != null) {
            for (DmrEntity dmr : mIdleDeviceList) {
                dmrList.add(dmr.getDmrInfo());
            }
        }
        return dmrList;
    }

    @Override
    public void setMasterVolume(String sessionId, int volume) {
        if (null != mPartyOperationHandler) {
            Message msg = mPartyOperationHandler.obtainMessage(PartyOperationHandler.PARTY_OPERATION_HANDLER_SET_MASTER_VOLUME);
            // The volume is boxed into the array and unboxed by position in the handler.
            msg.obj = new Object[] {sessionId, volume};
            mPartyOperationHandler.sendMessage(msg);
        }
    }

    @Override
    public int getMasterVolume(String sessionId) {
        // -1 means the party is unknown.
        if (mPartyMap == null) {
            return -1;
        }
        PartyEntity party = mPartyMap.get(sessionId);
        return party != null ? party.mMasterVolume : (-1);
    }

    @Override
    public void setIndividualVolume(String sessionId, String deviceUdn, int volume) {
        if (null != mPartyOperationHandler) {
            Message msg = mPartyOperationHandler.obtainMessage(PartyOperationHandler.PARTY_OPERATION_HANDLER_SET_INDIVIDUAL_VOLUME);
            msg.obj = new Object[] {sessionId, deviceUdn, volume};
            mPartyOperationHandler.sendMessage(msg);
        }
    }

    //handler definitions
    private class PartyStateMonitorHandler extends Handler {
        /**
         * Message codes: full search, periodic refresh, incremental update after a cursor change,
         * and delayed self-stop.
         */
        private static final int PARTY_STATE_HANDLER_REQUEST_SEARCH = 1;
        private static final int PARTY_STATE_HANDLER_REFRESH = 2;
        private static final int PARTY_STATE_HANDLER_DB_CONTENT_CHANGE = 3;
        private static final int PARTY_STATE_HANDLER_DESTROY_SERVICE = 4;

        /**
         * Refresh period while the service runs.
         */
        private static final int PARTY_STATE_REFRESH_DELAY_NORMAL = 3000;
        /**
         * Self-stop delay: 2 * 5 * 1000 = 10000 ms.
         */
        private static final int PARTY_STATE_DESTROY_TIMER = REFRESH_TIME_SEC * 5 * 1000;

        public PartyStateMonitorHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (DEBUG) {
                Log.d(TAG, "PartyStateMonitorHandler#handleMessage/in " + msg.what);
            }

            switch (msg.what) {
                // Initial search: new cursor, full list rebuild, one state pass, listener update,
                // then the refresh loop starts at once.
                case PARTY_STATE_HANDLER_REQUEST_SEARCH:
                    searchPartyDmr();
                    createPartyDmrList();
                    updatePartyDmrState();

                    notifyListener();

                    //Start refresh timer
                    if (mPartyStateMonitorHandler != null) {
                        mPartyStateMonitorHandler.sendEmptyMessage(PARTY_STATE_HANDLER_REFRESH);
                    }
                    break;

                // Order matters: states are read first so the party, idle and watch checks all
                // judge the fresh values, and the listener hears the result last. The message then
                // re-posts itself, so the loop runs until cleanUp removes it.
                case PARTY_STATE_HANDLER_REFRESH: {
                    //Scan party list
                    //Step1: Update device state/party role
                    updatePartyDmrState();
                    //Step2: Update party list
                    refreshPartyList();
                    //Step3: Update idle list:
                    refreshIdleList();
                    //Step4: Update watch list
                    updateWatchList();
                    //Step5: send result to UI
                    notifyListener();

                    //Re-issue refresh after a period of time
                    sendEmptyMessageDelayed(PARTY_STATE_HANDLER_REFRESH, PARTY_STATE_REFRESH_DELAY_NORMAL);
                }
                break;

                // After a device-set change, a new cursor is queried and diffed against the
                // current list, keeping existing entities. The observer removed the pending
                // refresh before posting this, and the refresh is restarted here.
                case PARTY_STATE_HANDLER_DB_CONTENT_CHANGE:
                    searchPartyDmr();
                    updatePartyDmrList();

                    notifyListener();

                    //Start refresh timer
                    if (mPartyStateMonitorHandler != null) {
                        mPartyStateMonitorHandler.sendEmptyMessage(PARTY_STATE_HANDLER_REFRESH);
                    }
                    break;

                case PARTY_STATE_HANDLER_DESTROY_SERVICE:
                    // Re-checked at delivery time, so a client or party that appeared during the
                    // delay cancels the stop.
                    if (checkIfStopService()) {
                        stopSelf();
                    }
                    break;
            }
        }
    }

    private class PartyOperationHandler extends Handler {
        /**
         * Each request type is a message code; the payload layout in obj differs per code.
         */
        private static final int PARTY_OPERATION_HANDLER_START = 1;
        private static final int PARTY_OPERATION_HANDLER_ENTER = 2;
        private static final int PARTY_OPERATION_HANDLER_LEAVE = 3;
        private static final int PARTY_OPERATION_HANDLER_ABORT = 4;
        private static final int PARTY_OPERATION_HANDLER_SET_MASTER_VOLUME = 5;
        private static final int PARTY_OPERATION_HANDLER_SET_INDIVIDUAL_VOLUME = 6;
        private static final int PARTY_OPERATION_HANDLER_CHECK_PARTY_SONG = 7;

        public PartyOperationHandler(Looper looper) {
            super(looper);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (DEBUG) {
                Log.d(TAG, "PartyOperationHandler#handleMessage: " + msg.what);
            }

            switch (msg.what) {
                case PARTY_OPERATION_HANDLER_START: {

                    // The listener UDNs left after prepareSinger removed the singer's UDN.
                    List<String> listenerUdnList = (List<String>) msg.obj;

                    if (null == listenerUdnList || listenerUdnList.isEmpty()) {
                        break;
                    }

                    // Any current parties are aborted and forgotten before the new one is built.
                    finishExistingParty(); //end the existed party

                    PartyEntity party = prepareParty(listenerUdnList);
                    if (null == party) {
                        // No prepared singer gives error 901 and toast message 2.
                        handleError(901);
                        break;
                    }

                    if (listenerUdnList != null && party != null) {
                        //start party
                        String partySessionId = party.start(listenerUdnList);
                        // An empty session ID means the start failed. The singer's last control
                        // point error is shown; if that call fails, -1 is passed and nothing is
                        // shown.
                        if (null == partySessionId || partySessionId.length() <= 0) {
                            int lastError = -1;
                            try {
                                lastError = mUpnpServiceCp.getLastError(party.getSinger().mUdn);
                            } catch (RemoteException e) {
                                Log.e(TAG, e.getMessage());
                            }
                            handleError(lastError);
                            break;
                        }

                        //Set the party info to update party map and mPartyDmrList
                        if (mPartyMap == null) {
                            mPartyMap = new ConcurrentHashMap<String, PartyEntity>();
                        }

                        // The new party is stored right away, before any refresh has seen it, so
                        // its singer's pending SINGER target keeps refreshPartyList from deleting
                        // it.
                        mPartyMap.put(partySessionId, party);

                        party.mSessionId = partySessionId;
                        mIsChanged = true;

                        //update party flag
                        mMyParty = partySessionId;
                        // Marks this party as the service's own, which also keeps the service from
                        // stopping itself.
                        updatePartyStatusToPreference(true);

                        // The singer is watched until it reports SINGING, which also clears
                        // mPreparedSinger.
                        mWatchList.add(
                                new WatchItem(WatchItem.WATCH_ACTION_START_PARTY, party.getSinger()));

                        //Enter watch list
                        for (String udn : listenerUdnList) {
                            // Listeners are found in the idle list and given a LISTENER target.
                            // refreshIdleList then drops them from the idle list, and watch items
                            // track them until they are listening.
                            DmrEntity listener = findDmrEntity(udn, mIdleDeviceList);
                            if (null != listener) {
                                listener.setPartyRoleToSet(PartyRole.LISTENER);
                                mWatchList.add(new WatchItem(WatchItem.WATCH_ACTION_ENTER_PARTY, listener));
                            }
                        }
                    }
                }
                break;

                case PARTY_OPERATION_HANDLER_ENTER: {

                    Object[] objArray = (Object[]) msg.obj;
                    String sessionId = (String) objArray[0];
                    List<String> listenerUdn = (List<String>) objArray[1];
                    DmrEntity listener = null;

                    if (mPartyMap != null) {
                        PartyEntity party = mPartyMap.get(sessionId);

                        if (party != null) {
                            // handleError returning false, for -1 or an unknown code, is taken as
                            // success, and each listener is given a target role, a watch item and
                            // a place in the party.
                            int ret = party.enter(listenerUdn);
                            //Process result
                            if (!handleError(ret)) {
                                for (String udn : listenerUdn) {
                                    listener = findDmrEntity(udn, mIdleDeviceList);
                                    if (null == listener) {
                                        continue;
                                    }
                                    listener.setPartyRoleToSet(PartyRole.LISTENER);

                                    //Update watch list
                                    if (null != listener) {
                                        mWatchList.add(new WatchItem(WatchItem.WATCH_ACTION_ENTER_PARTY, listener));

                                        //put successfully added listener to party map
                                        if (party.addListener(listener)) {
                                            mIsChanged = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;

                case PARTY_OPERATION_HANDLER_LEAVE: {
                    Object[] objArray = (Object[]) msg.obj;
                    String sessionId = (String) objArray[0];
                    List<String> listenerUdn = (List<String>) objArray[1];
                    DmrEntity listener = null;

                    if (mPartyMap != null) {
                        PartyEntity party = mPartyMap.get(sessionId);
                        if (null != party) {
                            // Listeners are looked up in the party's own list and given an IDLE
                            // target; they leave the party at once instead of waiting for the next
                            // refresh.
                            int ret = party.leave(listenerUdn);
                            if (!handleError(ret)) {
                                for (String udn : listenerUdn) {
                                    listener = findDmrEntity(udn, party.mListenerList);
                                    if (null == listener) {
                                        continue;
                                    }
                                    listener.setPartyRoleToSet(PartyRole.IDLE);
                                    //need check party state
                                    mWatchList.add(new WatchItem(WatchItem.WATCH_ACTION_LEAVE_PARTY, listener));
                                    if (party.removeListener(listener)) {
                                        mIsChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
                break;

                case PARTY_OPERATION_HANDLER_SET_MASTER_VOLUME: {
                    Object[] objArray = (Object[]) msg.obj;
                    String sessionId = (String) objArray[0];
                    int value = (Integer) objArray[1];

                    // Ignored without a map or with a null or empty session ID.
                    if (null != mPartyMap && null != sessionId && sessionId.length() > 0) {
                        PartyEntity party = mPartyMap.get(sessionId);
                        if (party != null) {
                            party.setMasterVolume(value);
                            mIsChanged = true;
                        }
                    }
                }
                break;

                case PARTY_OPERATION_HANDLER_SET_INDIVIDUAL_VOLUME: {
                    Object[] objArray = (Object[]) msg.obj;
                    String sessionId = (String) objArray[0];
                    String udn = (String) objArray[1];
                    int value = (Integer) objArray[2];

                    if (!(null == mPartyMap || udn == null)) {
                        PartyEntity party = mPartyMap.get(sessionId);
                        if (party != null) {
                            DmrEntity dmr = null;

                            // The UDN is matched against the singer first, then the party's
                            // listeners.
                            if (null != party.mSinger && udn.equals(party.mSinger.mUdn)) {
                                dmr = party.mSinger;
                            } else {
                                dmr = findDmrEntity(udn, party.mListenerList);
                            }

                            if (null != dmr) {
                                // The watch item below completes when the polled mVolume equals
                                // mTargetVolume, or fails after five checks.
                                dmr.setVolume(value);
                                //Need check individual volume
                                if (null != mWatchList) {
                                    mWatchList.add(new WatchItem(WatchItem.WATCH_ACTION_SET_VOLUME, dmr));
                                }
                            }
                        }

                    }
                }
                break;

                case PARTY_OPERATION_HANDLER_ABORT: {

                    String sessionId = (String) msg.obj;
                    if (mPartyMap == null || sessionId == null || sessionId.length() <= 0) {
                        break;
                    }

                    PartyEntity party = mPartyMap.get(sessionId);
                    if (null != party) {
                        // Stored before the abort so refreshPartyList raises no error when this
                        // singer stops singing. It is reset if the abort reports an error.
                        mAbortSessionId = sessionId; //save the aborted session ID
                        int ret = party.abort(); //abort party
                        if (!handleError(ret)) {
                            // A target of IDLE makes refreshPartyList keep expecting the singer to
                            // stop, and the watch item waits until it is neither singing nor
                            // listening.
                            party.getSinger().setPartyRoleToSet(PartyRole.IDLE);

                            if (sessionId.equals(mMyParty)) {
                                mMyParty = null;
                                updatePartyStatusToPreference(false);
                            }

                            //Need check party state
                            mWatchList.add(new WatchItem(WatchItem.WATCH_ACTION_ABORT_PARTY, party.getSinger()));

                            notifyPartyError("com.sonyericsson.dlna.intent.action.ACTION_PARTY_CONTROLLER_PARTY_ABORTED", null);

                        } else {
                            //This party is not aborted due to some errors, reset it.
                            mAbortSessionId = null;
                        }
                    }
                }
                break;

                case PARTY_OPERATION_HANDLER_CHECK_PARTY_SONG:
                    // The player intent carries the title read by checkPartySong.
                    Intent intent = (Intent) msg.obj;
                    checkPartySong(intent);
                    break;

                default:
                    break;
            }
        }
    }

    //inner class, watch adjusted info
    private class WatchItem {

        /**
         * Results of watchState, read by updateWatchList.
         */
        static final int WATCH_STATE_DONE = 1;
        static final int WATCH_STATE_WATCHING = 2;
        static final int WATCH_STATE_FAILED = 3;

        private static final int WATCH_ACTION_ENTER_PARTY = 1;
        private static final int WATCH_ACTION_LEAVE_PARTY = 2;
        private static final int WATCH_ACTION_START_PARTY = 3;
        private static final int WATCH_ACTION_ABORT_PARTY = 4;
        private static final int WATCH_ACTION_SET_VOLUME = 5;

        /**
         * Checks allowed before failing; at one check per 3000 ms refresh this is about 15
         * seconds.
         */
        private static final int MAX_WATCH_TIME = 5;

        //Action will be used to check DMR product status
        private int mAction = -1;
        private DmrEntity mDmr = null;
        /**
         * Number of unsuccessful checks so far.
         */
        private int timeWatched = 0; //initialize the watched time

        WatchItem(int action, DmrEntity item) {
            this(action, item, -1);
        }

        WatchItem(int action, DmrEntity item, int targetVolume) {
            mAction = action;
            mDmr = item;
        }

        /**
         * Each call checks whether the device reached the requested state. If it did, the target
         * is cleared and DONE is returned; if not, the counter rises. Example: an enter request
         * whose device never reports LISTENING returns WATCHING four times and FAILED on the fifth
         * check, clearing its target role. A null device fails at once.
         */
        public int watchState() {
            if (null != mDmr) {
                if (DEBUG) {
                    Log.d(TAG,
                            "wtchState/in Action:" + mAction + "  current state:" + mDmr.mPartyState + " timeWatched:" + timeWatched);
                }

                switch (mAction) {
                    case WATCH_ACTION_ENTER_PARTY:
                        if (mDmr.mPartyState == PartyState.LISTENING) {
                            mDmr.mTargetRole = null;
                            return WATCH_STATE_DONE;
                        }
                        break;

                    case WATCH_ACTION_LEAVE_PARTY:
                        if (mDmr.mPartyState != PartyState.LISTENING) {
                            mDmr.mTargetRole = null;
                            return WATCH_STATE_DONE;
                        }
                        break;

                    case WATCH_ACTION_START_PARTY:
                        if (mDmr.mPartyState == PartyState.SINGING) {
                            mDmr.mTargetRole = null;

                            //clear prepared singer
                            if (null != mPreparedSinger
                                    && mPreparedSinger.mUdn.equals(mDmr.mUdn)) {
                                mPreparedSinger = null;
                            }
                            return WATCH_STATE_DONE;
                        }
                        break;

                    case WATCH_ACTION_ABORT_PARTY:
                        // Abort is done once the former singer neither sings nor listens.
                        if (mDmr.mPartyState != PartyState.LISTENING && mDmr.mPartyState != PartyState.SINGING) {
                            mDmr.mTargetRole = null;
                            return WATCH_STATE_DONE;
                        }

                        break;

                    case WATCH_ACTION_SET_VOLUME:
                        if (mDmr.mVolume == mDmr.mTargetVolume) {
                            mDmr.mTargetVolume = -1;
                            return WATCH_STATE_DONE;
                        }

                        break;

                    default:
                        break;
                }

                ++timeWatched;
                if (timeWatched >= MAX_WATCH_TIME) {
                    Log.d(TAG, "watchState Fail action:" + mAction + " current state:");

                    // On failure, the pending target is cleared so the idle and party checks stop
                    // waiting for it.
                    switch (mAction) {
                        case WATCH_ACTION_ENTER_PARTY:
                        case WATCH_ACTION_LEAVE_PARTY:
                        case WATCH_ACTION_START_PARTY:
                        case WATCH_ACTION_ABORT_PARTY:
                            mDmr.mTargetRole = null;
                            break;

                        case WATCH_ACTION_SET_VOLUME:
                            mDmr.mTargetVolume = -1;
                            break;

                        default:
                            break;
                    }

                    return WATCH_STATE_FAILED;

                } else {
                    return WATCH_STATE_WATCHING;
                }
            }

            return WATCH_STATE_FAILED;

        }
    }

    private class UpnpServiceCpContentObserver extends ContentObserver {

        public UpnpServiceCpContentObserver(Handler handler) {
            super(handler);
        }

        public UpnpServiceCpContentObserver() {
            // With a null handler, onChange runs on the thread that dispatches the change, and it
            // only posts to the monitor handler.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (mPartyStateMonitorHandler != null) {
                // A queued refresh is dropped because the change handler re-posts one right after
                // updating the list.
                mPartyStateMonitorHandler.removeMessages(PartyStateMonitorHandler.PARTY_STATE_HANDLER_REFRESH);
                mPartyStateMonitorHandler.sendEmptyMessage(PartyStateMonitorHandler.PARTY_STATE_HANDLER_DB_CONTENT_CHANGE);
            }
        }
    }

    private class WifiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "onReceive/in");
            String action = intent.getAction();

            // Disabling, disabled, or a DISCONNECTED network state all raise 905, which broadcasts
            // and stops the service.
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLING:
                    case WifiManager.WIFI_STATE_DISABLED:
                        if (DEBUG) {
                            Log.d(TAG, "Wifi disabled.");
                        }
                        handleError(905);
                        break;

                    default:
                        break;
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = (NetworkInfo) intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null) {
                    if (DEBUG) {
                        Log.d(TAG, "Wifi status : " + networkInfo.getDetailedState());
                    }
                    switch (networkInfo.getDetailedState()) {
                        case DISCONNECTED:
                            handleError(905);
                            break;

                        default:
                            break;
                    }
                }
            }

            Log.v(TAG, "onReceive/out");
        }

    }

    private class IPlayerServiceBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE".equals(action)) {
                String state = intent.getStringExtra(
                        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE");

                if (state != null && state.length() > 0) {
                    // Only opened or skipped tracks trigger a check, and it runs on the operation
                    // thread; nothing is queued once cleanUp has set the handler to null.
                    if (("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_OPENED".equals(state)
                            || "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_SKIPPED".equals(state))
                            && null != mPartyOperationHandler) {
                        Message msg = mPartyOperationHandler.obtainMessage(PartyOperationHandler.PARTY_OPERATION_HANDLER_CHECK_PARTY_SONG);
                        msg.obj = intent;
                        mPartyOperationHandler.sendMessage(msg);
                    }

                }
            }
        }

    }

    public class PartyManagerServiceBinder extends Binder {

        /**
         * Gives bound clients in the same process direct access to this service.
         */
        public PartyManagerService getService() {
            return PartyManagerService.this;
        }

    }
}
