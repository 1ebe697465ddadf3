/*
 * Plays media on a remote DLNA renderer and holds the player state, using three message handlers
 * that each run on their own Looper. OpenHandler takes an open request and waits for the target
 * renderer to appear in the UPnP control-point database. It then resolves the renderer's MAC and
 * IP address, starts the local server, classifies the renderer and calls openUri or
 * openUriArrayList by mode. PlayerHandler applies open results and fills mDataSourceList; requests
 * whose open ID is not mLatestOpenId are dropped. OperationHandler runs play, pause, seek, skip,
 * volume and release one message at a time, so they never overlap.
 */
package com.sonyericsson.dlna.pushplayer2.service;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import com.draratro.huey.dlna.DlnaDmcPlayer;
import com.draratro.huey.dlna.IUpnpServiceCp;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.common.ContentQueryUtil;
import com.sonyericsson.dlna.common.NetworkUtil;
import com.sonyericsson.dlna.common.PlaybackStatusIntents;
import com.sonyericsson.dlna.common.stub.NetworkInterfaceEx;
import com.sonyericsson.dlna.common.stub.NetworkStubFactory;
import com.sonyericsson.dlna.datasource.DataSource2;
import com.sonyericsson.dlna.datasource.DataSourceList;
import com.sonyericsson.dlna.datasource.DlnaResUtil;
import com.sonyericsson.dlna.rendererpicker.RendererInfo;
import java.util.ArrayList;
import java.util.Date;

/**
 * Service implementation for DLNA push playback. This class holds the internal
 * state of the player.
 */
public class PushServiceImpl extends Service
    implements DlnaDmcPlayer.OnCompletionListener,
               DlnaDmcPlayer.OnErrorListener,
               PlaybackStatusIntents,
               ServiceConnection {
    /**
     * Number of extra MAC lookups allowed before the open fails; with the 500 ms interval below
     * this is about 5000 ms of waiting in all.
     */
    private static int GET_MAC_ADDRESS_RETRY_NUM = 10;
    private static int GET_MAC_ADDRESS_RETRY_INTERVAL = 500;
    private DataSourceList mDataSourceList;
    private NetworkStubFactory mNetworkStubFactory;
    private OpenHandler mOpenHandler;
    /**
     * Volatile because OpenHandler writes it under the service lock on its own looper thread while
     * other threads may read it.
     */
    private volatile RendererInfo mRendererInfo;
    private boolean mStartPlayingOnPrepared;
    /**
     * Open requests and results carry an ID, and PlayerHandler drops any whose ID differs from
     * this one.
     */
    private int mLatestOpenId = 0;
    private IUpnpServiceCp mUpnpServiceCp = null;
    /**
     * 0 is the default; OpenHandler sets 1 or 2 for two matched manufacturer names and 3 for
     * renderers whose model does not support pause.
     */
    private int mRendererType = 0;
    /**
     * Cleared by PlayerHandler once the result for the latest open ID has been handled, whether
     * the open succeeded or not.
     */
    private boolean mOpening = false;
    /**
     * Holds the data source already opened for the start position; the list-filling code takes it
     * once and nulls it so it is not added twice.
     */
    private DataSource2 mFirstDataSource = null;
    /**
     * Loaded from the stored playback position when an open succeeds.
     */
    private int mCurrentTrackTimeToSet = -1;
    private int mCurrentTimeForPause = 0;
    private PersistencyPreferences mPersistencyPreferences = null;
    private ContextWrapper mContextWrapper = null;
    /**
     * UDN of the renderer used by the last open; comparing with it tells whether the player must
     * be released and volume control set up again.
     */
    private String mLastRendererUdn = null;
    /**
     * The list-filling loops stop as soon as this reads false, so clearing it ends a fill that is
     * still in progress.
     */
    private boolean mInitializedFirstContent = false;
    /**
     * When true, the next open first waits for the renderer to show up in the database; it is
     * cleared once the renderer is found or the wait times out.
     */
    private boolean mNeedUpdateDatabase = false;
    private boolean mSeekUnsupported = false;

    /**
     * Lifecycle states of the DMC player; OperationHandler sets RELEASED as the last step of a
     * release.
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
                        mOpenHandler.removeMessages(100);
                        Message msg = mOpenHandler.obtainMessage(100, info);
                        mOpenHandler.sendMessageDelayed(msg, INTERVAL_SCAN_RENDERER);
                    }
                    result = FLAG_WAIT_UPDATE_DB_NEED_LOOP;
                } else {
                    // Counter and flag are reset here, so a later open starts a fresh wait of up
                    // to three reposts.
                    mScanDmrCounter = 0;
                    Log.d("SemcDlna: PushServiceImpl: ", "max scanning time:" + (INTERVAL_SCAN_RENDERER * MAX_COUNT_SCAN_RENDERER));
                    Log.d("SemcDlna: PushServiceImpl: ", "last time to scanning DMR:" + new Date());
                    handleError(140);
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
            } else if (msg.what == 100) {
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
                                        handleError(140);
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
                            handleError(140);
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

                            case 30:
                                openUri(mContext,
                                        info.getOpenId(),
                                        info.getPersistencyPreferences(),
                                        info.isStartPlaying(),
                                        info.isOpenDefaultIfFailure());
                                break;
                            case 40:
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
                        handleError(140);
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

                    case 0: {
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

                    case 1: {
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
                    case 2: {
                        Object[] objs = (Object[]) msg.obj;

                        if(objs == null) {
                            Log.e("SemcDlna: PushServiceImpl: ", "PlayerHandler#handleMessage(MSG_PLAYER_HANDLER_EVENT_OPEN_URI_LIST) objs is null");
                            break;
                        }

                        ArrayList<Uri> uriList = (ArrayList<Uri>)objs[0];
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

}
