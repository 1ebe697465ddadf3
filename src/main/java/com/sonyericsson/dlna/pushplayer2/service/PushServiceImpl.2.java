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
package com.sonyericsson.dlna.pushplayer2.service;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.drm.DrmManagerClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import com.draratro.huey.dlna.DlnaDmcPlayer;
import com.draratro.huey.dlna.IUpnpServiceCp;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.DlnaApi;
import com.sonyericsson.dlna.common.ContentQueryUtil;
import com.sonyericsson.dlna.common.NetworkUtil;
import com.sonyericsson.dlna.common.PlaybackStatusIntents;
import com.sonyericsson.dlna.common.UpnpServiceCpUtil2;
import com.sonyericsson.dlna.common.WifiP2pState;
import com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx;
import com.sonyericsson.dlna.common.stub.DlnaDmcRcEx;
import com.sonyericsson.dlna.common.stub.NetworkStubFactory;
import com.sonyericsson.dlna.datasource.DataSourceList;
import com.sonyericsson.dlna.rendererpicker.RendererInfo;
import com.sonyericsson.dlna.server.DlnaDmsServerConnectionService;
import com.sonyericsson.dlna.server.DmsUtil;
import com.sonyericsson.dlna.server.IDlnaDmsServerConnectionService;
import com.sonyericsson.mediaproxy.content.ContentResolverWrapper;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Service that pushes content to a DLNA renderer.
 */
public class PushServiceImpl extends Service implements DlnaDmcPlayer.OnCompletionListener,
DlnaDmcPlayer.OnErrorListener, PlaybackStatusIntents, ServiceConnection {

    /**
     * States tracked for the DMC player; the field below starts at END, and onDestroy compares it
     * with END and RELEASED before releasing the player.
     */
    enum DlnaDmcPlayerState {
        IDLE,
        INITIALIZING,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTING,
        STARTED,
        STOPPED,
        PAUSING,
        PAUSED,
        SKIPPED,
        COMPLETED,
        ERROR,
        END,
        RELEASED
    }

    private DlnaDmcPlayerState mDlnaDmcPlayerState = DlnaDmcPlayerState.END;

    private DlnaDmcPlayerEx mDlnaDmcPlayer = null;

    private DlnaDmcRcEx mDlnaDmcRc = null;

    /**
     * Each handler is paired with the HandlerThread whose looper it runs on; cleanUp removes the
     * handler's pending messages, quits that looper and waits at most 500 ms for the thread.
     */
    private OpenHandler mOpenHandler;
    private HandlerThread mOpenHandlerThread;

    private OperationHandler mOperationHandler;
    private HandlerThread mOperationHandlerThread;

    private DmcEventHandler mDmcEventHandler;
    private HandlerThread mDmcEventHandlerThread;

    private PlayerHandler mPlayerHandler;
    private HandlerThread mPlayerHandlerThread;

    private PollingHandler mPollingHandler;
    private HandlerThread mPollingHandlerThread;

    /**
     * One binder instance is shared by every client whose bind intent passes the action check in
     * onBind; the handler wrapper holds a reference back to this service.
     */
    private IBinder mExternalBinder = new PushServiceBinder(new PushServiceBinderHandler(this));

    // mIsUpnpServiceCpConnected and mUpnpServiceCp are accessed under synchronized (this)
    private boolean mIsUpnpServiceCpConnected = false;
    private IUpnpServiceCp mUpnpServiceCp = null;

    // mIsServerServiceConnected and mServerService are accessed under synchronized (this)
    private boolean mIsServerServiceConnected = false;
    private IDlnaDmsServerConnectionService mServerService = null;

    /**
     * Used for binding, the connectivity check in startServer and content queries; getRendererInfo
     * dereferences it directly, so it has to be set before that method runs.
     */
    private ContextWrapper mContextWrapper = null;

    /**
     * -1 means no recorded error; the first open call returns early when it holds anything else,
     * and every call that gets past that point resets it to -1.
     */
    private int mFinishingErrorCode = -1;

    /**
     * Cleared by stopServer on every path, whether or not the server service is connected.
     */
    private boolean mIsServerEnabled = false;

    private DataSourceList mDataSourceList;

    // Capture the latest renderer's name
    private String mRendererName = null;
    // UDN of the renderer of the last open
    private String mLastRendererUdn = null;
    // Info of the current renderer
    private volatile RendererInfo mRendererInfo;

    /**
     * These receivers are unregistered in cleanUp only while mIsBroadcastReceiverRegistered is
     * true.
     */
    private PlaybackBroadcastReceiver mBroadcastReceiver;

    private ServerStateReceiver mServerStateReceiver;
    private ServiceHandler mServiceHandler;
    private WifiStateChangedReceiver mWifiStateChangedReceiver;

    /**
     * Lets cleanUp unregister the receivers once; it is reset to false afterwards, so a second
     * cleanUp skips them.
     */
    private boolean mIsBroadcastReceiverRegistered = false;

    // Released state, checked in finishService() and startServer()
    private boolean mReleased = false;

    // Number of bound clients; finishService() acts only when it is 0
    private int mClientCount = 0;

    // Whether the Huey server is stopped
    private boolean mHueyServerStopped = true;
    // Set when startServer() starts a stopped server;
    // finishService() does nothing while it is set
    private boolean mStartingServer = false;

    /**
     * onDestroy tries to unload this client's plug-ins and then drops the reference.
     */
    private DrmManagerClient mDrmManagerClient = null;

    // Reset on each call to open*()
    private boolean mInitializedFirstContent = false;

    private ExternalMediaStateReceiver mExternalMediaStateReceiver;
    private LowMemoryConditionReceiver mLowMemoryConditionReceiver;

    /**
     * This member keeps track of the first call to open*()
     */
    private boolean mIsFirstOpen = true;
    // Set when a renderer other than the last one was picked (pick way 2)
    private boolean mNeedUpdateDatabase = false;

    // Whether the content comes from a DLNA CDS provider
    private boolean mThreeBoxPush = false;

    /**
     * Supplies the connectivity manager that startServer uses to check for an access-point
     * connection.
     */
    private NetworkStubFactory mNetworkStubFactory;

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("SemcDlna: PushServiceImpl: ", "onDestory/in");

        // Clearing the flag inside the lock before unbinding means a second pass through this
        // block does nothing.
        synchronized (this) {
            if (mIsUpnpServiceCpConnected) {
                mIsUpnpServiceCpConnected = false;
                UpnpServiceCpUtil2.unbindAndStopService(mContextWrapper, false);
            }
        }

        // Disables streaming, then clears the flag and binder before unbinding; with the flag
        // cleared, the later stopServer call only resets mIsServerEnabled and returns false.
        synchronized (this) {
            if (mIsServerServiceConnected && mServerService != null) {
                mIsServerServiceConnected = false;
                try {
                    // A RemoteException is ignored so that the unbind below still happens.
                    mServerService.setStreamingServerEnabled(false);
                } catch (RemoteException e) {
                    // Ignore
                }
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
            mDmcEventHandler.removeMessages(2);
            mDmcEventHandler.removeMessages(0);
            mDmcEventHandler.removeMessages(1);
            mDmcEventHandler.removeMessages(3);
            mDmcEventHandler.removeMessages(4);
            mDmcEventHandler.removeMessages(5);
            mDmcEventHandler.removeMessages(6);
            mDmcEventHandler.removeMessages(7);
            mDmcEventHandler.removeMessages(8);
            mDmcEventHandler.removeMessages(9);
            mDmcEventHandler.removeMessages(10);
            mDmcEventHandler.removeMessages(12);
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
            mOperationHandler.removeMessages(0);
            mOperationHandler.removeMessages(1);
            mOperationHandler.removeMessages(2);
            mOperationHandler.removeMessages(3);
            mOperationHandler.removeMessages(4);
            mOperationHandler.removeMessages(5);
            mOperationHandler.removeMessages(6);
            mOperationHandler.removeMessages(7);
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
            mOpenHandler.removeMessages(100);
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
            mPlayerHandler.removeMessages(0);
            mPlayerHandler.removeMessages(1);
            mPlayerHandler.removeMessages(2);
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
            mPollingHandler.removeMessages(10);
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
            mServiceHandler.removeMessages(1);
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
        mDmcEventHandler.removeMessages(9);
        mDmcEventHandler.sendEmptyMessage(9);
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
                    if (getServerState() != 10) {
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
            mPollingHandler.removeMessages(10);
            mPollingHandler.sendEmptyMessage(10);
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
            handleError(160);
            return;
        }
        if (rendererInfo == null) {
            handleError(140);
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
            prefs.setMode(30);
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
            handleError(140);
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
            handleError(160);
            return;
        }
        if (rendererInfo == null) {
            handleError(140);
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
            prefs.setMode(40);
            prefs.setRendererUdn(rendererUdn);
            prefs.setUriList(uriList);
            prefs.setPlaylistPosition(playlistPosition);
            // 0 means no playback position
            prefs.setPlaybackPosition(playbackPosition == 0 ? -1 : playbackPosition);
            sendOpenCommand(prefs, autoStart, false);
        } else {
            Log.e("SemcDlna: PushServiceImpl: ", "rendererUdn is invalid.");
            handleError(140);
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
}
