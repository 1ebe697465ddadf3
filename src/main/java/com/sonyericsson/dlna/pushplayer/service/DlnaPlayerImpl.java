/*
 * Adapts a DLNA renderer player to the DlnaPlayer API. setup() turns the intent data in a Bundle
 * into a playlist held by MediaContentsManager, then creates the player (retrying) and realizes
 * it. The player's asynchronous events arrive in playerUpdate(), where 'deviceAvailable' sets the
 * shared mIsAvailable flag and loads the current item. The control calls (start, stop, seek, skip,
 * getCurrentTime) check that flag before touching mPlayer. Failures go to the one registered
 * DlnaPlayerListener through errorNotice, mostly with the media framework code offset by 700000,
 * so addListener must be called before setup or any control call.
 */
package com.sonyericsson.dlna.pushplayer.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.sonyericsson.dlna.datasource.DataSource;
import com.sonyericsson.dlna.datasource.DataSourceFactory;
import com.sonyericsson.dlna.pushplayer.gateway.activity.StatusFeedBackActivity;
import com.sonyericsson.dlna.pushplayer.media.DlnaMediaPlayer;
import com.sonyericsson.dlna.pushplayer.media.Manager;
import com.sonyericsson.dlna.pushplayer.media.MediaException;
import com.sonyericsson.dlna.pushplayer.media.PlayerListener;

import java.io.File;
import java.util.ArrayList;

/**
 * Concrete implementation of DlnaPlayer interface.
 */
public class DlnaPlayerImpl extends DlnaPlayer implements PlayerListener {

    private static final String TAG = "SemcDlnaPlayer";

    /**
     * Prefixed to each log message after TAG so lines from this class can be told apart.
     */
    private static final String SUB_TAG = "DlnaPlayerImpl: ";

    /**
     * Wait used when the framework returns code 20004; with a retry count of 10, setup can wait up
     * to 10 × 2000 ms = 20 s before giving up.
     */
    private static final int PLAYER_CREATION_RETRY_INTERVAL = 2000; // msec

    private static final int PLAYER_CREATION_RETRY_COUNT = 10;

    /**
     * Only used to reach the application context passed to Manager.createPlayer.
     */
    private Context mContext;

    /**
     * Null until setup creates it; the control methods use it only after mIsAvailable is true,
     * which happens once the player reports 'deviceAvailable'.
     */
    private DlnaMediaPlayer mPlayer;

    /**
     * Single listener slot: addListener replaces any earlier one, and all methods except
     * playerUpdate call it without a null check.
     */
    private DlnaPlayerListener mListener;

    /**
     * Source of the current contents index, used when loading the first item and when tagging
     * error notices with a list number.
     */
    private MediaService mService;

    /**
     * Holds the playlist built in setup; items are read back by index in convertToDataSource, and
     * its size bounds setNextDataSource.
     */
    private MediaContentsManager mMediaContentsManager;

    // Whether or not playing, this flag is true if DLNA player is available.
    private boolean mIsAvailable;

    /**
     * True from the start of setup until setup fails or 'deviceAvailable' arrives; while it is
     * set, start() returns silently instead of reporting that the player is unavailable.
     */
    private boolean mIsPreparing = false;

    /**
     * Constructor.
     * 
     * @param context The context.
     * @param service The instance of media service.
     * @param manager The instance of MediaContentsManager.
     */
    public DlnaPlayerImpl(Context context, 
            MediaService service, MediaContentsManager manager) {
        this.mContext = context;
        this.mService = service;
        this.mMediaContentsManager = manager;
        mIsAvailable = false;
        // No initialization is done for MediaPlayer. See initialize().
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize() {
        // Do nothing. MediaPlayer is NOT necessary for remote playing.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void terminate() {
        // The listener is removed before close, so playerUpdate is no longer registered with the
        // player being closed.
        if (mPlayer != null) {
            try {
                mPlayer.removePlayerListener(this);
                mPlayer.close();
            } catch (MediaException e) {
                int err = e.getErrorCode();
                // Code 20004 only adds a 2000 ms wait here; the code then falls through to the
                // general path below and is reported as 720004 without another attempt.
                if (err == 20004) {
                    try {
                        Thread.sleep(PLAYER_CREATION_RETRY_INTERVAL);
                    } catch (InterruptedException ex) {
                        mIsAvailable = false;
                        mListener.errorNotice(90003, 1, -1);
                        return;
                    }
                } else if (err == 20002) {
                    // Code 20002 is only logged: the method returns without a notice and without
                    // clearing mIsAvailable.
                    Log.e(TAG, SUB_TAG + "Illegal state error");
                    return;
                }
                // Framework codes are shifted into the 700000 range before reaching the listener,
                // e.g. 20004 becomes 720004; a framework level of 0 is mapped to 1.
                err += 700000;
                int level = e.getErrorLevel();
                mListener.errorNotice(err, DlnaPlayerImpl.convertErrorLevel(level), -1);
                return;
            } catch (Exception e) {
                mListener.errorNotice(90003, 1, -1);
            }
        } else {
            Log.w(TAG, SUB_TAG + "DlnaPlayerImpl$terminate: mPlayer is null");
        }
        // Reached when there was no player, when close succeeded, or after a non-media exception
        // was reported; the MediaException paths return before this.
        mIsAvailable = false;
    }

    /**
     * Create DLNA media player.
     * 
     * @param context The context.
     * @param rendererId The ID of renderer.
     * @return DlnaMediaPlayer the instance of DLNA media player.
     * @throws IllegalArgumentException an illegal argument is passed to the method.
     * @throws InstantiationException an object could not be instantiated yet.
     * @throws MediaException the exception of the media framework error.
     */
    protected DlnaMediaPlayer createPlayer(Context context, String rendererId)
        throws IllegalArgumentException, InstantiationException, MediaException {
        Context appContext = context.getApplicationContext();
        // A null return is handled by setup as a creation failure.
        DlnaMediaPlayer player = Manager.createPlayer(rendererId, appContext);
        return player;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addListener(DlnaPlayerListener listener) {
        this.mListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setup(Bundle data) {
        // Prepare initialization of MediaPlayer, call createPlayer() to make DlnaMediaPlayer.
        mIsPreparing = true;

        // Get Renderer's UDN
        String rendererUdn = data.getString("com.sonyericsson.dlna.pushplayer.extra.SETUP_DATA_RENDERER_UDN");
        // A missing renderer UDN fails before any playlist or player work; mIsPreparing is reset
        // on this and every other early return, so start() will report errors again.
        if (rendererUdn == null) {
            Log.e(TAG, SUB_TAG + "Not found Renderer UDN");
            mIsPreparing = false;
            mListener.errorNotice(90002, 1, -1);
            return;
        }

        //  Check the data is valid or not
        String type = data.getString("com.sonyericsson.dlna.pushplayer.extra.SETUP_DATA_ACTION");
        if (type == null) {
            Log.e(TAG, SUB_TAG + "Invalid Action");
            mIsPreparing = false;
            mListener.errorNotice(90002, 1, -1);
            return;
        }

        // create contents list
        if (type.equals(Intent.ACTION_SEND)) {
            // if ACTION_SEND
            Uri uri = data.getParcelable("com.sonyericsson.dlna.pushplayer.extra.SETUP_DATA_URI");

            /*
             * ACTION_SEND means the data is only one item,
             * so convert to Uri list
             */
            ArrayList<Uri> uris = new ArrayList<Uri>(1);
            // A single ACTION_SEND item is wrapped in a one-element list so both actions share
            // createContentsList.
            uris.add(uri);

            // Set uri list to mMediaContentsManager
            mMediaContentsManager.createContentsList(uris);
        } else if (type.equals(Intent.ACTION_SEND_MULTIPLE)) {
            // if ACTION_SEND_MULTIPLE
            ArrayList<Uri> uris = data
            .getParcelableArrayList("com.sonyericsson.dlna.pushplayer.extra.SETUP_DATA_URI");

            // Set uri list to mMediaContentsManager
            mMediaContentsManager.createContentsList(uris);
        }
        // Checked whatever the action was: for an action other than the two above no list is built
        // here, so the manager's existing size decides.
        if (mMediaContentsManager.getContentsSize() == 0) {
            Log.w(TAG, SUB_TAG + "empty playlist");
            mIsPreparing = false;
            mListener.errorNotice(790904, 2, -1);
            return;
        }
        // Only MediaException code 20004 leads to another pass, after a 2000 ms sleep; a
        // successful realize, a null player or any other exception ends the loop with a return.
        for (int i = 0; i < PLAYER_CREATION_RETRY_COUNT; i++) {
            try {
                // Create media player
                mPlayer = createPlayer(mContext, rendererUdn);
                if (mPlayer == null) {
                    Log.e(TAG, SUB_TAG + "Player creation failed");
                    mIsPreparing = false;
                    mListener.errorNotice(90003, 1, -1);
                    return;
                }
                // Set listener to MediaPlayer. Events and errors arrive via 'playerUpdate'.
                mPlayer.addPlayerListener(this);
    
                // Realize media player. 'deviceAvailable' is reported later via 'playerUpdate'.
                mPlayer.realize();
                
                // Success leaves mIsPreparing true; it is cleared when the 'deviceAvailable' event
                // reaches playerUpdate.
                return;
            } catch (MediaException e) {
                int err = e.getErrorCode();
                if (err == 20004) {
                    try {
                        Thread.sleep(PLAYER_CREATION_RETRY_INTERVAL);
                    } catch (InterruptedException ex) {
                        // An interrupted wait abandons the remaining attempts and reports a
                        // generic failure.
                        mIsPreparing = false;
                        mListener.errorNotice(90003, 1, -1);
                        return;
                    }
                } else if (err == 20002) {
                    Log.e(TAG, SUB_TAG + "Illegal state error");
                    mIsPreparing = false;
                    // Unlike the other paths, this code is passed to the listener without the
                    // 700000 offset.
                    mListener.errorNotice(err, 1, -1);
                    return;
                } else {
                    // e.g. framework code 15 with level 0 is reported as 700015 with level 1.
                    err += 700000;
                    int level = e.getErrorLevel();
                    mIsPreparing = false;
                    mListener.errorNotice(err, DlnaPlayerImpl.convertErrorLevel(level), -1);
                    return;
                }
            } catch (Exception e) {
                mIsPreparing = false;
                mListener.errorNotice(90003, 1, -1);
                return;
            }
        }

        // All retries failed: report 'service disconnection'.
        mIsPreparing = false;
        // Reached only after ten consecutive 20004 failures; the code is sent without the 700000
        // offset.
        mListener.errorNotice(20004, 1, -1);
        return;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start() {
        // mIsAvailable is false before 'deviceAvailable', after terminate and after a level 0
        // error event, so in all these states the player is not touched.
        if (!mIsAvailable) {
            Log.w(TAG, SUB_TAG + "DlnaPlayer not available");

            // Note: There is a case that 'start' is called during preparing.
            if (!mIsPreparing) {
                // Only reached when no setup is pending, so a start issued while preparing is
                // dropped without a notice.
                Log
                .w(TAG, SUB_TAG + "DlnaPlayer isPreparing=" + mIsPreparing);
                mListener.errorNotice(90906, 1, -1);
            }
            return;
        }
        try {
            mPlayer.start();
        } catch (MediaException e) {
            Log.e(TAG, SUB_TAG + "start: " + e.toString());
            int err = e.getErrorCode();
            if (err == 20002) {
                Log.e(TAG, SUB_TAG + "Illegal state error");
                mListener.errorNotice(790906, 2, -1);
                return;
            }
    
            err += 700000;
            int level = e.getErrorLevel();
            // The service's current contents index is attached so the listener can relate the
            // error to an item.
            int listNo = mService.getCurrentContentsNo();
            mListener.errorNotice(err, DlnaPlayerImpl.convertErrorLevel(level), listNo);
        } catch (Exception e) {
            Log.e(TAG, SUB_TAG + "start: " + e.toString());
            mListener.errorNotice(90003, 1, -1);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        // Unlike start, stop reports unavailability even while setup is still preparing.
        if (!mIsAvailable) {
            Log.w(TAG, SUB_TAG + "DlnaPlayer not available");
            mListener.errorNotice(90906, 1, -1);
            return;
        }
        try {
            // stop() is carried out as pause on the renderer; the listener learns of it through
            // the 'paused' event, which playerUpdate maps to stopped().
            mPlayer.pause();
        } catch (MediaException e) {
            Log.e(TAG, SUB_TAG + "stop: " + e.toString());
            int err = e.getErrorCode();
            if (err == 20002) {
                Log.e(TAG, SUB_TAG + "Illegal state error");
                mListener.errorNotice(790906, 2, -1);
                return;
            }
            err += 700000;
            int level = e.getErrorLevel();
            int listNo = mService.getCurrentContentsNo();
            mListener.errorNotice(err, DlnaPlayerImpl.convertErrorLevel(level), listNo);
        } catch (Exception e) {
            Log.e(TAG, SUB_TAG + "stop: " + e.toString());
            mListener.errorNotice(90003, 1, -1);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCurrentTime() {
        // -1 is returned when the player is unavailable or the call throws; only the throwing case
        // also notifies the listener.
        int result = -1;
        if (!mIsAvailable) {
            Log.w(TAG, SUB_TAG + "DlnaPlayer not available");
            return result;
        }
        try {
            result = mPlayer.getCurrentTime();
        } catch (MediaException e) {
            Log.e(TAG, SUB_TAG + "getCurrentTime: " + e.toString());
            int err = e.getErrorCode();
            if (err == 20002) {
                Log.e(TAG, SUB_TAG + "Illegal state error");
                mListener.errorNotice(790906, 2, -1);
                return result;
            }
            err += 700000;
            int level = e.getErrorLevel();
            int listNo = mService.getCurrentContentsNo();
            mListener.errorNotice(err, DlnaPlayerImpl.convertErrorLevel(level), listNo);
        } catch (Exception e) {
            Log.e(TAG, SUB_TAG + "getCurrentTime" + e.toString());
            mListener.errorNotice(90003, 1, -1);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void skip(int listNo) {
        // Unlike start, stop and seek, unavailability here is reported as 790906 at level 2.
        if (!mIsAvailable) {
            Log.w(TAG, SUB_TAG + "DlnaPlayer not available");
            mListener.errorNotice(790906, 2, -1);
            return;
        }
        // The branch depends on the raw player state: 0 is refused, 200 and 300 load the item
        // directly and start it, and any other state queues it as the next source and calls
        // next(). getState is queried again for each comparison.
        if (mPlayer.getState() == 0) {
            // this command always fails in this state
            mListener.errorNotice(790906, 2, -1);
        } else if (mPlayer.getState() == 200) {
            // A false result has already been reported by setDataSource or convertToDataSource, so
            // only a log line is added here.
            if (setDataSource(listNo)) {
                start();
            } else {
                Log.e(TAG, SUB_TAG + "setDataSource error");
            }
        } else if (mPlayer.getState() == 300) {
            if (setDataSource(listNo)) {
                start();
            } else {
                Log.e(TAG, SUB_TAG + "setDataSource error");
            }
        } else {
            // Queue the next contents, then skip to it
            if (setNextDataSource(listNo)) {
                try {
                    // Reached only once setNextDataSource has queued the item; it rejects an index
                    // at or beyond the playlist size before anything is queued.
                    mPlayer.next();
                } catch (MediaException e) {
                    Log.e(TAG, SUB_TAG + "skip: " + e.toString());
                    e.printStackTrace();
                    int err = e.getErrorCode();
                    if (err == 20002) {
                        Log.e(TAG, SUB_TAG + "Illegal state error");
                        mListener.errorNotice(790906, 2, -1);
                        return;
                    }
                    err += 700000;
                    int level = e.getErrorLevel();
                    int no = mService.getCurrentContentsNo();
                    mListener.errorNotice(err, DlnaPlayerImpl.convertErrorLevel(level), no);
                } catch (Exception e) {
                    Log.e(TAG, SUB_TAG + "skip: " + e.toString());
                    mListener.errorNotice(90003, 1, -1);
                }
            } else {
                Log.e(TAG, SUB_TAG + "setNextDataSource error");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void seek(int seekPosition) {
        if (!mIsAvailable) {
            Log.w(TAG, SUB_TAG + "DlnaPlayer not available");
            mListener.errorNotice(90906, 1, -1);
            return;
        }
        try {
            // seekPosition is passed to the player without any range check here.
            mPlayer.seekTo(seekPosition);
        } catch (MediaException e) {
            Log.e(TAG, SUB_TAG + "seek: " + e.toString());
            int err = e.getErrorCode();
            if (err == 20002) {
                Log.e(TAG, SUB_TAG + "Illegal state error");
                mListener.errorNotice(790906, 2, -1);
                return;
            }
            err += 700000;
            int level = e.getErrorLevel();
            int no = mService.getCurrentContentsNo();
            mListener.errorNotice(err, DlnaPlayerImpl.convertErrorLevel(level), no);
        } catch (Exception e) {
            Log.e(TAG, SUB_TAG + "seek: " + e.toString());
            mListener.errorNotice(90003, 1, -1);
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void playerUpdate(
            DlnaMediaPlayer player, 
            String event,
            Object eventData) {
        // Events arriving before addListener are dropped, including 'deviceAvailable', so
        // mIsAvailable then stays false.
        if (this.mListener == null) {
            Log.w(TAG, SUB_TAG + "Listener Not Regist");
            return;
        }
        if (event.equals("started")) {
            // started
            if (eventData == null) {
                Log.e(TAG, SUB_TAG + "eventData is null");
                mListener.errorNotice(790906, 2, -1);
                return;
            } else {
                // Callback started
                int no = Integer.parseInt((String) eventData);
                // eventData carries the contents index as a decimal String, e.g. "3" gives
                // started(3); 'trackChanged' below uses the same form.
                mListener.started(no);
            }
        } else if (event.equals("paused")) {
            // stopped
            mListener.stopped();
        } else if (event.equals("deviceAvailable")) {
            // deviceAvailable
            mIsPreparing = false;
            // The flag is set before the current item is loaded, so the true or false passed below
            // only reflects whether that item could be loaded; the player counts as available
            // either way.
            mIsAvailable = true;
            // set data source of the current contents
            if (setCurrentDataSource()) {
                mListener.deviceAvailable(true);
            } else {
                mListener.deviceAvailable(false);
            }
        } else if (event.equals("trackChanged")) {
            // trackChanged
            if (eventData == null) {
                Log.e(TAG, SUB_TAG + "eventData is null");
                mListener.errorNotice(790906, 2, -1);
                return;
            } else {
                // Callback trackChanged
                int no = Integer.parseInt((String) eventData);
                mListener.trackChanged(no);
            }
        } else if (event.equals("transitionComplete")) {
            // transitionComplete
            Object[] obj = (Object[]) eventData;
            // 'transitionComplete' data is an Object array of an Integer state followed by the
            // index as a String.
            int state = (Integer) obj[0];
            int mediaNo = Integer.parseInt((String) obj[1]);
            mListener.transitionComplete(state, mediaNo);
        } else if (event.equals("endOfMedia")) {
            // endOfMedia
            mListener.endOfMedia();
        } else if (event.equals("sizeChanged")) {
            // sizeChanged is ignored
        } else if (event.equals("error")) {
            // error
            int err = 0, level = 0;
            // Error data is an Object array whose first element is the exception.
            Object[] obj = (Object[]) eventData;
            Exception e = (Exception) obj[0];
            if (e instanceof MediaException) {
                err = ((MediaException) e).getErrorCode();
                level = ((MediaException) e).getErrorLevel();
                
                // Only a MediaException with level 0 disables the player and detaches the
                // listener; a non-media exception is reported with code 0 and mapped level 1 but
                // leaves mIsAvailable as it was.
                if (level == 0) {
                    mIsAvailable = false;
                    try {
                        mPlayer.removePlayerListener(this);
                    } catch (MediaException e1) {
                        Log.e(TAG, SUB_TAG + "playerUpdate: MediaException occurred");
                    }
                }
            }
            mListener.errorNotice(err, DlnaPlayerImpl.convertErrorLevel(level), -1);
        }
    }

    /**
     * Set current data source.
     * 
     * @return success or failure.
     */
    private boolean setCurrentDataSource() {
        boolean result = false;
        // Loads the item the service considers current; this is used once the device becomes
        // available.
        int no = mService.getCurrentContentsNo();
        DataSource ds = convertToDataSource(no);
        if (ds == null) {
            return result;
        }
        try {
            mPlayer.setDataSource(ds);
            result = true;
        } catch (MediaException e) {
            int err = e.getErrorCode();
            // For code 20002 this reports 790906, where setDataSource and setNextDataSource report
            // 790904.
            if (err == 20002) {
                Log.e(TAG, SUB_TAG + "Illegal state error");
                mListener.errorNotice(790906, 2, -1);
            } else {
                    err += 700000;
                    int level = e.getErrorLevel();
                    mListener.errorNotice(err, DlnaPlayerImpl.convertErrorLevel(level), no);
            }
        } catch (Exception e) {
            mListener.errorNotice(90003, 1, -1);
        }
        return result;
    }

    /**
     * Set data source.
     * 
     * @param listNo The index of contents.
     * @return success or failure.
     */
    private boolean setDataSource(int listNo) {
        boolean result = false;
        // The index is not range-checked here; any index for which the manager returns no contents
        // is reported in convertToDataSource.
        DataSource ds = convertToDataSource(listNo);
        if (ds == null) {
            return result;
        }
        try {
            mPlayer.setDataSource(ds);
            result = true;
        } catch (MediaException e) {
            Log.e(TAG, SUB_TAG + "setDataSource: MediaException occurred");
            int err = e.getErrorCode();
            if (err == 20002) {
                Log.e(TAG, SUB_TAG + "Illegal state error");
                mListener.errorNotice(790904, 2, -1);
            } else {
                err += 700000;
                int level = e.getErrorLevel();
                mListener.errorNotice(err, DlnaPlayerImpl.convertErrorLevel(level), listNo);
            }
        } catch (Exception e) {
            mListener.errorNotice(90003, 1, -1);
        }
        return result;
    }

    /**
     * Set next data source.
     * 
     * @param listNo The index of contents.
     * @return success or failure.
     */
    private boolean setNextDataSource(int listNo) {
        boolean result = false;
        // e.g. with 5 items, index 5 is refused with 790904 and false is returned; negative
        // indexes are not checked here.
        if (listNo >= mMediaContentsManager.getContentsSize()) {
            mListener.errorNotice(790904, 2, -1);
        } else {
            DataSource ds = convertToDataSource(listNo);
            if (ds == null) {
                return result;
            }
            try {
                mPlayer.setNextDataSource(ds);
                result = true;
            } catch (MediaException e) {
                int err = e.getErrorCode();
                if (err == 20002) {
                    Log.e(TAG, SUB_TAG + "Illegal state error");
                    mListener.errorNotice(790904, 2, -1);
                } else {
                    err += 700000;
                    int level = e.getErrorLevel();
                    mListener.errorNotice(err, DlnaPlayerImpl.convertErrorLevel(level), listNo);
                }
            } catch (Exception e) {
                mListener.errorNotice(90003, 1, -1);
            }
        }
        return result;
    }

    /**
     * Convert contents to DataSource.
     * 
     * @param listNo The index of contents.
     * @return The instance of DataSource.
     */
    private DataSource convertToDataSource(int listNo) {
        DataSource ds = null;
        // Get {resource, mime-type}
        Bundle content = mMediaContentsManager.getContents(listNo);
        // Each failure below notifies the listener itself and returns null, so callers only need
        // to check for null.
        if (content == null) {
            mListener.errorNotice(790904, 2, listNo);
            return ds;
        }
        // Get resource from item
        String res = content.getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_DATA");
        if (res == null) {
            mListener.errorNotice(790904, 2, listNo);
            return ds;
        }
        // The resource is treated as a local file path and must exist before a DataSource is made.
        File file = new File(res);
        boolean isExist = file.exists();
        if (isExist == false) {
            // The notice sent depends on whether StatusFeedBackActivity reports the SD card as
            // read by the application.
            if (StatusFeedBackActivity.isSdCardReadByApplication() == false) {
                mListener.errorNotice(90907, 90003, listNo);
            } else {
                mListener.errorNotice(790907, 2,
                        listNo);
            }
            return ds;
        }
        // Get mime type from item
        String mimeType = content.getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_MIME_TYPE");
        if (mimeType == null) {
            mListener.errorNotice(790904, 2, listNo);
            return ds;
        }
        // create DataSource
        ds = DataSourceFactory.createDataSource(res, mimeType);
        // set each key-value pair
        ds.setKeyValue("_id", String.valueOf(content
                .getInt("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_UID")));
        // The _id set above comes from Bundle.getInt, which yields 0 when the key is missing.
        ds.setKeyValue("title", content.getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_TITLE"));
        // Extra metadata depends on the MIME prefix: images get none, video gets duration, and
        // audio gets duration, artist, album and album art; other types get only the common keys.
        if (mimeType.startsWith("image/")) {
            // time data shall not be set for image type
        } else if (mimeType.startsWith("video/")) {
            ds.setKeyValue("duration", content.getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_DURATION"));
            
        } else if (mimeType.startsWith("audio/")) {
            ds.setKeyValue("duration", content.getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_DURATION"));
            ds.setKeyValue("artist", content.getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_ARTIST"));
            ds.setKeyValue("album", content.getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_ALBUM"));
            ds.setKeyValue("album_art", content.getString(
                    "com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_ALBUM_ART"));
        }
        // The playlist number stored with the item is written for every type.
        ds.setKeyValue("playlistId", String.valueOf(content
                .getInt("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_LIST_NO")));
        return ds;
    }

    // Maps the media framework error level to the listener's level (1 or 2).
    private static int convertErrorLevel(int level) {
        // e.g. 0 becomes 1, while 1, 2 or any other value becomes 2.
        switch (level) {
        case 0:
            return 1;
        default:
            return 2;
        }
        
    }
}
