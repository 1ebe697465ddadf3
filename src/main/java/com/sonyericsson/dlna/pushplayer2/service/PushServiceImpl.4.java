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
package com.sonyericsson.dlna.pushplayer2.service;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import com.draratro.huey.dlna.DlnaDmcPlayer;
import com.draratro.huey.dlna.IUpnpServiceCp;
import com.draratro.huey.dlna.StateVar;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.PlayqueueStore;
import com.sonyericsson.dlna.common.ContentQueryUtil;
import com.sonyericsson.dlna.common.DisplayUtil;
import com.sonyericsson.dlna.common.PlaybackStatusIntents;
import com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx;
import com.sonyericsson.dlna.common.stub.DlnaDmcRcEx;
import com.sonyericsson.dlna.common.stub.PositionInfoEx;
import com.sonyericsson.dlna.datasource.DataSource2;
import com.sonyericsson.dlna.datasource.DataSourceList;
import com.sonyericsson.dlna.datasource.MetaDataControl;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushServiceImpl extends Service implements DlnaDmcPlayer.OnCompletionListener,
                                                        DlnaDmcPlayer.OnErrorListener,
                                                        PlaybackStatusIntents,ServiceConnection {

    /**
     * Local mirror of the player life cycle. getState() collapses groups of these values into
     * integer codes, and several getters only query the player in STARTED, PAUSING or PAUSED.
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
    };

    /**
     * Starts at END so that the first open() call always creates a media player.
     */
    private DlnaDmcPlayerState mDlnaDmcPlayerState = DlnaDmcPlayerState.END;
    private OperationHandler mOperationHandler;
    private DlnaDmcPlayerEx mDlnaDmcPlayer = null;
    private DlnaDmcRcEx mDlnaDmcRc = null;

    private DataSourceList mDataSourceList;

    private IUpnpServiceCp mUpnpServiceCp = null;
    private DataSource2 mCurrDataSource = null;
    private DataSource2 mFirstDataSource = null;

    /**
     * -1 means unset. open() resets this and mCurrentTrackHashCode to -1 after the player was
     * released to save power.
     */
    private int mCurrentTrackTimeToSet = -1;
    private int mCurrentTrackHashCode = -1;
    /**
     * Returned by getPlaybackPosition() whenever the live position is not queried, for example in
     * PAUSED or while a track is being skipped.
     */
    private int mCurrentTimeForPause = 0;

    /**
     * While true, getPlaybackPosition() does not ask the renderer and returns mCurrentTimeForPause
     * instead.
     */
    private boolean mSkippingTrack;
    private PersistencyPreferences mPersistencyPreferences = null;

    private PlayerHandler mPlayerHandler;
    private DmcEventHandler mDmcEventHandler;
    /**
     * Cleared by internalPause(), both when pausing during PREPARING or IDLE and after a
     * successful pause.
     */
    private boolean mStartPlayingOnPrepared;
    private boolean mReleasedToSavePower = false;
    private boolean mPlayActivePressed = false;
    private boolean mPauseActivePressed = false;
    private ContextWrapper mContextWrapper = null;
    private PushServiceStubFactory mStubFactory = null;


    /**
     * The range fields stay at -1 unless initiateVolumeControl() finds a usable min/max/step
     * range. In that case this flag is true.
     */
    private boolean mCanControlVolume = false;
    private int mMinVolume = -1;
    private int mMaxVolume = -1;
    private int mStepVolume = -1;
    private boolean mVolumeInitialized = false;
    private String mPlayerId = null;
    /**
     * Maps a calling process id to the player id it registered. setPlayerId writes it, and
     * getPlayerIdByPid and releaseByPid read it.
     */
    private HashMap<Integer, String> mPlayerMap = new HashMap<Integer, String>();
    /**
     * Set by release(). After that, open() returns at once and does nothing.
     */
    private boolean mReleased = false;
    /**
     * release() only posts its message while this count is at most 1.
     */
    private int mClientCount = 0;
    private boolean mInitializedFirstContent = false;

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
            handleError(190);
            return;
        }

        if (options.getMode() == 1) {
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
            mOperationHandler.removeMessages(6);
            Message msg = mOperationHandler.obtainMessage(6, Integer.valueOf(volume));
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
                    mPlayerHandler.removeMessages(1);
                    Message msg = mPlayerHandler
                            .obtainMessage(1);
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
        String id = mPlayerMap.get(callingPid);
        return id;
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
                mOperationHandler.removeMessages(7);
                mOperationHandler.sendEmptyMessage(7);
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
            mOperationHandler.removeMessages(1);
            mOperationHandler.sendEmptyMessage(1);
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
                handleError(130);
                processed = false;
            }

            if (processed) {
                setDlnaDmcPlayerState(DlnaDmcPlayerState.PAUSING);
                mStartPlayingOnPrepared = false;

                if (mDmcEventHandler != null) {
                    mDmcEventHandler.sleep(5);
                }
            }
        } else {
            handleError(130);
            processed = false;
        }

        // Recorded whether or not the pause succeeded.
        mPauseActivePressed = true;

    }

}
