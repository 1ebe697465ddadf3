/*
 * Bridges the binder methods to the push service implementation, either as a normal message
 * handler on its looper or through direct calls to its message code. Command messages carry their
 * arguments in an Object array and simply call the matching service method. Query messages store
 * the service's answer in a cached field, clear the matching entry of mLockValues and notify
 * waiters on mLock, all while holding mLock. The binder then reads the cached field through a
 * getter. The flag array, the shared monitor and the cached fields are the state both sides share.
 */
package com.sonyericsson.dlna.pushplayer2.service;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.List;

/**
 * Handler to calls service binder function.
 *
 */
public class PushServiceBinderHandler extends Handler {

    /**
     * Log tag.
     */
    private static final String LOGTAG = "SemcDlna: " + PushServiceBinderHandler.class.getSimpleName();

    /**
     * Debug flag.
     */
    private static final boolean DEBUG = true;

    /**
     * The traffic controller lock.
     */
    final Object mLock = new Object();

    /**
     * Locks values.
     */
    private final boolean[] mLockValues;

    /**
     * Size of locks values array.
     */
    private static final int LOCKS_VALUES = 8;

    /**
     * Lock for getPlayerId.
     */
    static final int LOCK_GET_PLAYER_ID = 0;

    /**
     * Lock for getCapabilities.
     */
    static final int LOCK_GET_CAPABILITIES = 1;

    /**
     * Lock for getState.
     */
    static final int LOCK_GET_STATE = 2;

    /**
     * Lock for getTrackUri.
     */
    static final int LOCK_GET_TRACK_URI = 3;

    /**
     * Lock for getDuration.
     */
    static final int LOCK_GET_DURATION = 4;

    /**
     * Lock for getPlaybackPosition.
     */
    static final int LOCK_GET_PLAYBACK_POSITION = 5;

    /**
     * Lock for getPlaylistPosition.
     */
    static final int LOCK_GET_PLAYLIST_POSITION = 6;

    /**
     * Lock for getVolume.
     */
    static final int LOCK_GET_VOLUME = 7;

    /**
     * Message get player id.
     */
    static final int MSG_GET_PLAYER_ID = 110;

    /**
     * Message get capabilities.
     */
    static final int MSG_GET_CAPABILITIES = 120;

    /**
     * Message release.
     */
    static final int MSG_RELEASE = 130;

    /**
     * Message open.
     */
    static final int MSG_OPEN = 140;

    /**
     * Message get state.
     */
    static final int MSG_GET_STATE = 150;

    /**
     * Message play.
     */
    static final int MSG_PLAY = 160;

    /**
     * Message Pause.
     */
    static final int MSG_PAUSE = 170;

    /**
     * Message Next.
     */
    static final int MSG_NEXT = 180;

    /**
     * Message Previous.
     */
    static final int MSG_PREVIOUS = 190;

    /**
     * Message get track uri.
     */
    static final int MSG_GET_TRACK_URI = 200;

    /**
     * Message get duration.
     */
    static final int MSG_GET_DURATION = 210;

    /**
     * Message set playback position.
     */
    static final int MSG_SET_PLAYBACK_POSITION = 220;

    /**
     * Message get playback position.
     */
    static final int MSG_GET_PLAYBACK_POSITION = 230;

    /**
     * Message set play queue position.
     */
    static final int MSG_SET_PLAYLIST_POSITION = 240;

    /**
     * Message get play queue position.
     */
    static final int MSG_GET_PLAYLIST_POSITION = 250;

    /**
     * Message set volume.
     */
    static final int MSG_SET_VOLUME = 260;

    /**
     * Message get volume.
     */
    static final int MSG_GET_VOLUME = 270;

    /**
     * Message play queue updated.
     */
    static final int MSG_PLAY_QUEUE_UPDATED = 280;

    /**
     * Message open uri list.
     */
    static final int MSG_OPEN_URI_LIST = 290;

    /**
     * The PushServiceImpl to call.
     */
    private PushServiceImpl mServiceImpl;

    /**
     * Current player id.
     */
    private String mPlayerId;

    /**
     * Current capabilities.
     */
    private int mCapabilities;

    /**
     * Current state.
     */
    private int mState;

    /**
     * The track uri.
     */
    private Uri mUri;

    /**
     * Current duration.
     */
    private int mDuration;

    /**
     * Current play back position.
     */
    private int mPlaybackPosition;

    /**
     * Current play queue position.
     */
    private int mPlaylistPosition;

    /**
     * Volume level.
     */
    private int mVolume;

    /**
     * The constructor.
     *
     * @param looper The looper
     * @param serviceImpl The service impl
     */
    PushServiceBinderHandler(Looper looper, PushServiceImpl serviceImpl) {
        // Binds the handler to the given looper, so posted commands run on that looper's thread.
        // Cached values start at -1 or null, except the playlist position, which starts at 0. All
        // eight lock flags start false.
        super(looper);
        // One flag per LOCK_ constant. LOCKS_VALUES must stay above the highest index, which is 7,
        // or adding a query throws ArrayIndexOutOfBoundsException.
        mLockValues = new boolean[LOCKS_VALUES];
        mPlayerId = null;
        mUri = null;
        mServiceImpl = serviceImpl;
        mCapabilities = -1;
        mVolume = -1;
        mState = -1;
        mDuration = -1;
        mPlaybackPosition = -1;
        mPlaylistPosition = 0;
    }

    /**
     * The constructor.
     *
     * @param serviceImpl the service impl
     */
    PushServiceBinderHandler(PushServiceImpl serviceImpl) {
        // Uses the default Handler constructor, which binds to the looper of the thread that
        // creates the object and throws if that thread has none. The starting state is the same as
        // in the other constructor.
        super();
        mLockValues = new boolean[LOCKS_VALUES];
        mPlayerId = null;
        mUri = null;
        mServiceImpl = serviceImpl;
        mCapabilities = -1;
        mVolume = -1;
        mState = -1;
        mDuration = -1;
        mPlaybackPosition = -1;
        mPlaylistPosition = 0;
    }

    /**
     * Return true if a lock has been set.
     *
     * @param lock The lock number
     *
     * @return True if the lock is set.
     */
    boolean isLocked(int lock) {
        // Reads the flag without taking mLock itself; the binder's waitForLock calls it while
        // already holding the monitor. An index outside 0 to 7 throws
        // ArrayIndexOutOfBoundsException.
        return mLockValues[lock];
    }

    /**
     * Set locked.
     *
     * @param lock The lock number
     */
    void setLocked(int lock) {
        // Only marks the flag; no message runs. The sendMessageAndLock methods set the flag
        // themselves.
        mLockValues[lock] = true;
    }

    /**
     * Send handler message and locks.
     *
     * @param msg Message to send
     * @param lock Lock value
     */
    void sendMessageAndLock(int msg, int lock) {
        // The flag is raised before the query runs, so the matching case can clear it. The message
        // is handed straight to handleMessage on the caller's thread instead of being queued, so
        // the cached value is fresh when this returns.
        mLockValues[lock] = true;
        // A fresh Message with only its code set. The query cases reached through this overload
        // never read msg.obj.
        Message message = new Message();
        message.what = msg;
        handleMessage(message);
    }

    /**
     * Send handler message and locks.
     *
     * @param message Message to send
     * @param lock Lock value
     */
    void sendMessageAndLock(Message message, int lock) {
        // Used when a query needs an argument, such as the caller's pid for MSG_GET_PLAYER_ID. The
        // message runs inline here instead of going to the queue.
        mLockValues[lock] = true;
        handleMessage(message);
    }

    @Override
    public void handleMessage(Message msg) {
        // Without a service implementation every message is ignored, and the cached values and
        // flags stay as they were.
        if (mServiceImpl != null) {
            switch (msg.what) {

                /**
                 * Get player id.
                 */
                case MSG_GET_PLAYER_ID:
                    // Writing the cached value and clearing the flag under mLock means the binder
                    // can never see a cleared flag before the value is stored. notifyAll wakes any
                    // thread waiting in waitForLock. The caller already holds mLock, and Java
                    // monitors are reentrant, so this does not block.
                    synchronized (mLock) {
                        Object[] param = (Object[])msg.obj;
                        // Slot 0 holds the Integer pid packed by the binder's getPlayerId.
                        mPlayerId = mServiceImpl.getPlayerIdByPid((Integer)param[0]);
                        mLockValues[LOCK_GET_PLAYER_ID] = false;
                        mLock.notifyAll();
                    }
                    break;

                /**
                 * Get capabilities.
                 */
                case MSG_GET_CAPABILITIES:
                    synchronized (mLock) {
                        // Same store, clear and notify pattern as the player id, with no argument.
                        mCapabilities = mServiceImpl.getCapabilities();
                        mLockValues[LOCK_GET_CAPABILITIES] = false;
                        mLock.notifyAll();
                    }
                    break;

                /**
                 * Release.
                 */
                case MSG_RELEASE:
                    // Slot 0 is the pid of the releasing client. No flag is touched because the
                    // binder does not wait for release.
                    Object[] paramRelease = (Object[])msg.obj;
                    mServiceImpl.releaseByPid((Integer)paramRelease[0]);
                    break;

                /**
                 * Open.
                 */
                case MSG_OPEN:
                    Object[] paramOpen = (Object[])msg.obj;
                    // The casts follow the binder's packing order: Uri, playlist position,
                    // playback position, autoPlay, renderer. A different order throws
                    // ClassCastException on whatever thread runs this case.
                    mServiceImpl.open((Uri)paramOpen[0], (Integer)paramOpen[1], (Integer)paramOpen[2],
                                      (Boolean)paramOpen[3], (Bundle)paramOpen[4]);
                    break;

                /**
                 * Open uri list.
                 */
                case MSG_OPEN_URI_LIST:
                    Object[] paramOpenList = (Object[])msg.obj;
                    // The unchecked cast to List<Uri> selects the list overload of the service's
                    // open.
                    mServiceImpl.open((List<Uri>)paramOpenList[0], (Integer)paramOpenList[1],
                                      (Integer)paramOpenList[2], (Boolean)paramOpenList[3], (Bundle)paramOpenList[4]);
                    break;

                /**
                 * Get State.
                 */
                case MSG_GET_STATE:
                    synchronized (mLock) {
                        // Stored under mLock before the flag is cleared, like the other query
                        // cases.
                        mState = mServiceImpl.getState();
                        mLockValues[LOCK_GET_STATE] = false;
                        mLock.notifyAll();
                    }
                    break;

                /**
                 * Play.
                 */
                case MSG_PLAY:
                    // Play, pause, next and previous carry no arguments and leave no cached value.
                    mServiceImpl.play();
                    break;

                /**
                 * Pause.
                 */
                case MSG_PAUSE:
                    mServiceImpl.pause();
                    break;

                /**
                 * Next.
                 */
                case MSG_NEXT:
                    mServiceImpl.next();
                    break;

                /**
                 * Previous.
                 */
                case MSG_PREVIOUS:
                    mServiceImpl.previous();
                    break;

                /**
                 * Get content uri.
                 */
                case MSG_GET_TRACK_URI:
                    synchronized (mLock) {
                        // The service's content uri is cached as the track uri the binder returns.
                        mUri = mServiceImpl.getContentUri();
                        mLockValues[LOCK_GET_TRACK_URI] = false;
                        mLock.notifyAll();
                    }
                    break;

                /**
                 * Get duration.
                 */
                case MSG_GET_DURATION:
                    synchronized (mLock) {
                        mDuration = mServiceImpl.getDuration();
                        mLockValues[LOCK_GET_DURATION] = false;
                        mLock.notifyAll();
                    }
                    break;

                /**
                 * Set playback position.
                 */
                case MSG_SET_PLAYBACK_POSITION:
                    Object[] paramPlaybackPosition = (Object[])msg.obj;
                    // Unboxes the single Integer that setPlaybackPosition packed.
                    mServiceImpl.setPlaybackPosition((Integer)paramPlaybackPosition[0]);
                    break;

                /**
                 * Get playback position.
                 */
                case MSG_GET_PLAYBACK_POSITION:
                    synchronized (mLock) {
                        mPlaybackPosition = mServiceImpl.getPlaybackPosition();
                        mLockValues[LOCK_GET_PLAYBACK_POSITION] = false;
                        mLock.notifyAll();
                    }
                    break;

                /**
                 * Set playlist position.
                 */
                case MSG_SET_PLAYLIST_POSITION:
                    Object[] paramPlaylistPosition = (Object[])msg.obj;
                    // Slot 0 is the Integer position and slot 1 the Boolean startPlay flag.
                    mServiceImpl.setPlaylistPosition((Integer)paramPlaylistPosition[0], (Boolean)paramPlaylistPosition[1]);
                    break;

                /**
                 * Get playlist position.
                 */
                case MSG_GET_PLAYLIST_POSITION:
                    synchronized (mLock) {
                        // Cached as the playlist position that the binder's getPlayQueuePosition
                        // returns.
                        mPlaylistPosition = mServiceImpl.getPlaylistPosition();
                        mLockValues[LOCK_GET_PLAYLIST_POSITION] = false;
                        mLock.notifyAll();
                    }
                    break;

                /**
                 * Set volume.
                 */
                case MSG_SET_VOLUME:
                    Object[] paramVolume = (Object[])msg.obj;
                    mServiceImpl.setVolume((Integer)paramVolume[0]);
                    break;

                /**
                 * Get volume.
                 */
                case MSG_GET_VOLUME:
                    // Sets the flag even though sendMessageAndLock has already done so. It is
                    // cleared again before this case ends.
                    mLockValues[LOCK_GET_VOLUME] = true;
                    synchronized (mLock) {
                        mVolume = mServiceImpl.getVolume();
                        mLockValues[LOCK_GET_VOLUME] = false;
                        mLock.notifyAll();
                    }
                    break;

                /**
                 * Play queue update.
                 */
                case MSG_PLAY_QUEUE_UPDATED:
                    Object[] paramPlayQueue = (Object[])msg.obj;
                    // Unboxes the queue position packed by playQueueUpdated.
                    mServiceImpl.playQueueUpdated((Integer)paramPlayQueue[0]);
                    break;

                // Unknown codes are ignored.
                default:
                    break;
            }
        }
    }

    /**
     * Set the player id.
     *
     * @param playerId Player id
     * @param pid the pid of client.
     */
    void setPlayerId(String playerId, int pid) {
        // Passed straight to the service on the caller's thread. Unlike the query methods, it uses
        // no message and no lock flag.
        mServiceImpl.setPlayerId(playerId, pid);
    }

    /**
     * Return player id.
     *
     * @return Player id.
     */
    String getPlayerId() {
        // Returns the id cached by the last MSG_GET_PLAYER_ID; it stays null until one has run.
        return mPlayerId;
    }

    /**
     * Return the capabilities.
     *
     * @return Capability
     */
    int getCapabilities() {
        // -1 until a MSG_GET_CAPABILITIES has been handled.
        return mCapabilities;
    }

    /**
     * Get state.
     *
     * @return Current state
     */
    int getState() {
        if (DEBUG) {
            Log.d(LOGTAG, "getState : " + mState);
        }
        // The value stored by the last MSG_GET_STATE, or -1 before any.
        return mState;
    }

    /**
     * Get track uri.
     *
     * @return Track uri
     */
    Uri getTrackUri() {
        if (DEBUG) {
            Log.d(LOGTAG, "getTrackUri : " + mUri);
        }
        // Null until MSG_GET_TRACK_URI has been handled once.
        return mUri;
    }

    /**
     * Get duration.
     *
     * @return Duration
     */
    int getDuration() {
        if (DEBUG) {
            Log.d(LOGTAG, "getDuration : " + mDuration);
        }
        // -1 until MSG_GET_DURATION has run. The binder turns a missing handler into 0 instead.
        return mDuration;
    }

    /**
     * Get playback position.
     *
     * @return Playback position
     */
    int getPlaybackPosition() {
        if (DEBUG) {
            Log.d(LOGTAG, "getPlaybackPosition : " + mPlaybackPosition);
        }
        // -1 until MSG_GET_PLAYBACK_POSITION has run.
        return mPlaybackPosition;
    }

    /**
     * Get playlist position.
     *
     * @return Playlist position
     */
    int getPlaylistPosition() {
        if (DEBUG) {
            Log.d(LOGTAG, "getPlaylistPosition : " + mPlaylistPosition);
        }
        // Starts at 0, not -1, so a query before any MSG_GET_PLAYLIST_POSITION reads the first
        // queue position.
        return mPlaylistPosition;
    }

    /**
     * Get volume value.
     *
     * @return Current volume value
     */
    int getVolume() {
        if (DEBUG) {
            Log.d(LOGTAG, "getVolume : " + mVolume);
        }
        // -1 until MSG_GET_VOLUME has run.
        return mVolume;

    }
}
