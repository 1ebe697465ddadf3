/*
 * Controls a DLNA renderer through a DlnaDmcPlayerEx for play, seek and track changes over a play
 * queue. The public methods only set flags and post what codes 0, 2, 3, 4 and 5 to
 * mOperationHandler. The private internal* methods do the work: they read the data source list and
 * the persisted queue position, move mCurrDataSource, and update a locally tracked
 * DlnaDmcPlayerState. A track change either hands the new track to the running player through
 * setNextDataSource and nextDataSource, or falls back to resetAndPreparePlayer. The many boolean
 * fields below are shared by these paths, and each path sets or clears them in a fixed order.
 */
package com.sonyericsson.dlna.pushplayer2.service;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.ServiceConnection;
import android.os.Message;
import android.util.Log;
import com.draratro.huey.dlna.DlnaDmcPlayer;
import com.sonyericsson.dlna.common.ContentQueryUtil;
import com.sonyericsson.dlna.common.DisplayUtil;
import com.sonyericsson.dlna.common.PlaybackStatusIntents;
import com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx;
import com.sonyericsson.dlna.datasource.DataSource2;
import com.sonyericsson.dlna.datasource.DataSourceList;

import java.io.IOException;

/**
 * Implements the player's completion and error listener interfaces and ServiceConnection, so this
 * one instance receives those callbacks and also holds every playback field.
 */
public class PushServiceImpl extends Service implements
        DlnaDmcPlayer.OnCompletionListener, DlnaDmcPlayer.OnErrorListener,
        PlaybackStatusIntents, ServiceConnection {

    /**
     * Local mirror of the player lifecycle, written through setDlnaDmcPlayerState. The code here
     * branches on IDLE, PREPARING, ERROR, COMPLETED, PREPARED, STARTED and PAUSED, and writes
     * STARTING, SKIPPED and PAUSED.
     */
    enum DlnaDmcPlayerState {
        IDLE, INITIALIZING, INITIALIZED, PREPARING, PREPARED, STARTING,
        STARTED, STOPPED, PAUSING, PAUSED, SKIPPED, COMPLETED, ERROR, END, RELEASED
    }

    /**
     * Starts at END. A play request before any preparation then matches neither branch in
     * internalPlay, so it only clears the press flags.
     */
    private DlnaDmcPlayerState mDlnaDmcPlayerState = DlnaDmcPlayerState.END;

    /**
     * Null until createMediaPlayer runs. internalPlay reports a null player as error 130, and the
     * skip paths fall back to resetAndPreparePlayer.
     */
    private DlnaDmcPlayerEx mDlnaDmcPlayer = null;

    /**
     * Play queue that may hold fewer entries than mNumOfContent; positions past its size are
     * resolved through getDataSource.
     */
    private DataSourceList mDataSourceList;

    /**
     * Currently selected track; indexOf on it tells whether a skip actually changed the queue
     * position.
     */
    private DataSource2 mCurrDataSource = null;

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
            mOperationHandler.removeMessages(0);
            mOperationHandler.sendEmptyMessage(0);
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

            handleError(130);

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
                handleError(130);
            }
            if (succeeded) {
                // STARTING records that start() was issued; nothing here sets STARTED.
                setDlnaDmcPlayerState(DlnaDmcPlayerState.STARTING);

                if (mDmcEventHandler != null) {
                    mDmcEventHandler.removeMessages(8);
                    // Arms what 8 with a 120000 ms (two-minute) delay, removing any earlier one so
                    // only one is pending, then calls sleep(4) on the event handler.
                    mDmcEventHandler.sendEmptyMessageDelayed(8, 120000L);
                    mDmcEventHandler.sleep(4);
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
            mOperationHandler.removeMessages(3);
            mOperationHandler.sendEmptyMessage(3);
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
        if (getPlaybackPosition() > 5000 && mCurrentTrackTimeToSet != 0) {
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
                if (getTransportState() != 1) {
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
                                            .removeMessages(8);
                                    mDmcEventHandler
                                            .sendEmptyMessageDelayed(
                                                    8,
                                                    120000L);
                                    mDmcEventHandler.sleep(4);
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
            mOperationHandler.removeMessages(4);
            mOperationHandler.sendEmptyMessage(4);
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

                if (getTransportState() != 1) {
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
                                        .removeMessages(8);
                                mDmcEventHandler
                                        .sendEmptyMessageDelayed(
                                                8,
                                                120000L);
                                mDmcEventHandler.sleep(4);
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
            mOperationHandler.removeMessages(2);
            Message msg = mOperationHandler.obtainMessage(
                    2, Integer.valueOf(position));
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
                    handleError(120);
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

                            handleError(120);
                            mSeekFailed = true;
                            // A thrown seek also marks seeking as unsupported, which makes later
                            // internalPrevious calls restart the track through setPlaylistPosition
                            // instead of seeking.
                            mSeekUnsupported = true;
                        } catch (IOException e) {
                            Log.e("SemcDlna: PushServiceImpl: ", e.toString());

                            handleError(120);
                            mSeekFailed = true;
                            mSeekUnsupported = true;
                        }
                    } else {
                        handleError(120);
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
            mOperationHandler.removeMessages(5);
            Message msg = mOperationHandler
                    .obtainMessage(5);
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
                if (transportState != 1) {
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
                                    .removeMessages(8);
                            mDmcEventHandler
                                    .sendEmptyMessageDelayed(
                                            8,
                                            120000L);
                            mDmcEventHandler.sleep(4);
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

    /**
     * Logical queue length used for wrap-around in both skip directions and to bound
     * setPlaylistPosition.
     */
    private int mNumOfContent = 0;

    /**
     * When set, internalPlay re-prepares regardless of the local state and clears it.
     */
    private boolean mNextPrevErrorInPause = false;

    /**
     * Set by every skip, and by setPlaylistPosition when start is false.
     */
    private boolean mIsNextOrPrev = false;

    /**
     * Whether a skip keeps playing the new track; when false, skip loops make one attempt only.
     */
    private boolean mPlayingState = false;

    /**
     * When true, play, skip and selection paths call startServer and createMediaPlayer first, and
     * seek requests are only recorded.
     */
    private boolean mReleasedToSavePower = false;

    /**
     * -1 until a seekTo succeeds, then the last position sent.
     */
    private int mSeekPosition = -1;

    private boolean mPlayActivePressed = false;

    private boolean mPauseActivePressed = false;

    private DmcEventHandler mDmcEventHandler;

    private OperationHandler mOperationHandler;

    private PersistencyPreferences mPersistencyPreferences = null;

    /**
     * -1 after any skip or selection; holds a seek position that was not sent to the player.
     * internalPrevious restarts the current track only while it is non-zero.
     */
    private int mCurrentTrackTimeToSet = -1;

    /**
     * hashCode of the track that mCurrentTrackTimeToSet was recorded for.
     */
    private int mCurrentTrackHashCode = -1;

    private int mCurrentTimeForPause = 0;

    private int mCurrentTimeForPlaying = 0;

    /**
     * Set by every skip and selection; cleared only when nextDataSource succeeds.
     */
    private boolean mSkippingTrack;

    /**
     * Set when a play request must wait for preparation; cleared when play fails, and overwritten
     * by setPlaylistPosition's start argument.
     */
    private boolean mStartPlayingOnPrepared;

    /**
     * Set just before the delayed what 8 is armed after a chained skip in state 6.
     */
    private boolean mNextPlayback = false;

    /**
     * Direction of the last queue step: true forward, false backward.
     */
    private boolean mIsNext = true;

    private ContextWrapper mContextWrapper = null;

    /**
     * One-shot flag that forces the next skip or selection to reset and prepare.
     */
    private boolean mUseSetDataSource = false;

    /**
     * Result of the latest seek attempt made in the STARTED state.
     */
    private boolean mSeekFailed = false;

    /**
     * Once set after a thrown seek, internalPrevious restarts tracks by re-selection; nothing here
     * clears it.
     */
    private boolean mSeekUnsupported = false;

    /**
     * Set by internalPrevious before its seek; cleared after the seekTo attempt or its failure
     * handling.
     */
    private boolean mCalledFromPrevious = false;
}
