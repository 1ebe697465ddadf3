/*
 * Exposes the player service's remote interface to client processes and forwards every call to one
 * shared handler. Query calls such as state, duration or volume take the handler's monitor and
 * raise the matching lock flag. They then run the handler's message code directly on the calling
 * binder thread and read the value it cached. That code clears the flag before returning, so the
 * wait loop normally exits at once. Command calls such as play, open or seek pack their arguments
 * into an Object array and post the message to the handler's looper, so they return before the
 * player acts.
 */
package com.sonyericsson.dlna.pushplayer2.service;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.sonyericsson.mediaproxy.playerservice.IPlayerService;

import java.util.List;

/**
 * Service Binder for the push player.
 *
 */
class PushServiceBinder extends IPlayerService.Stub {

    /**
     * Debug flag.
     */
    private static final boolean DEBUG = true;

    /**
     * Flag if you want to only have function.
     */
    private static final boolean FUNCTION = true;

    /**
     * The log tag.
     */
    private static final String LOGTAG = "SemcDlna: " + PushServiceBinder.class.getSimpleName();

    /**
     * Time out 200ms.
     */
    private static final int TIME_OUT = 200;

    /**
     * Default string.
     */
    private static final String DEFAULT_STRING = "";

    /**
     * The service binder handler.
     */
    private final PushServiceBinderHandler mServiceBinderHandler;

    /**
     * The constructor.
     *
     * @param serviceBinderHandler The service binder handler
     */
    PushServiceBinder(PushServiceBinderHandler serviceBinderHandler) {
        // Stores the handler shared by every call. When it is null, each method skips all work and
        // returns its default value.
        mServiceBinderHandler = serviceBinderHandler;
    }

    /**
     * Wait for the child lock.
     *
     * @param waitForRelease The lock to wait for release
     *
     * @throws RemoteException If failure
     */
    private void waitForLock(int waitForRelease) throws RemoteException {
        // Loops until the handler has cleared the flag at index waitForRelease. The caller must
        // already hold mServiceBinderHandler.mLock, because Object.wait releases and reacquires
        // that monitor and throws IllegalMonitorStateException otherwise.
        while (mServiceBinderHandler.isLocked(waitForRelease)) {
            try {
                if (FUNCTION) {
                    // Each wait lasts at most TIME_OUT, 200 ms, before the flag is checked again,
                    // so a notifyAll that came earlier delays the caller by at most that long. An
                    // interrupt is swallowed and the loop simply re-checks the flag.
                    mServiceBinderHandler.mLock.wait(TIME_OUT);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Nothing happens on init; the handler and service are ready once the constructor has run.
     */
    @Override
    public void init() throws RemoteException {
        // Not used
    }

    @Override
    public void setPlayerId(String playerId) throws RemoteException {
        Log.v(LOGTAG, "setPlayerId/in : " + playerId);
        // With FUNCTION false, every method in this class falls through to its default without
        // touching the handler.
        if (FUNCTION && mServiceBinderHandler != null) {
            synchronized (mServiceBinderHandler.mLock) {
                // Runs on the binder thread instead of through the handler queue, so the id
                // reaches the service before this call returns. The calling process id ties the id
                // to that client.
                mServiceBinderHandler.setPlayerId(playerId, Binder.getCallingPid());
            }
        }
    }

    @Override
    public String getPlayerId() throws RemoteException {
        Log.v(LOGTAG, "getPlayerId/in");
        String playerId = null;
        if (FUNCTION && mServiceBinderHandler != null) {
            synchronized (mServiceBinderHandler.mLock) {
                Message msg = mServiceBinderHandler.obtainMessage();
                msg.what = PushServiceBinderHandler.MSG_GET_PLAYER_ID;
                // Wraps the caller's pid in a one-element Object array, the layout the handler's
                // MSG_GET_PLAYER_ID case unpacks to look up this client's own id.
                msg.obj = new Object[] { Binder.getCallingPid() };
                // handleMessage runs synchronously inside this call and clears the flag, so the
                // wait below normally returns at once. The id read afterwards is the one just
                // cached. Holding mLock for the whole sequence keeps two clients from mixing their
                // cached results.
                mServiceBinderHandler.sendMessageAndLock(msg, PushServiceBinderHandler.LOCK_GET_PLAYER_ID);
                waitForLock(PushServiceBinderHandler.LOCK_GET_PLAYER_ID);
                playerId = mServiceBinderHandler.getPlayerId();
                Log.d(LOGTAG, "getPlayerId : " + playerId);
            }
        } else {
            playerId = null;
        }
        return playerId;
    }

    /**
     * Returns -1 when the handler is absent. Otherwise it follows the same lock, query and read
     * steps as getPlayerId, using the overload that builds a bare message because no argument is
     * needed.
     */
    public int getCapabilities() throws RemoteException {
        Log.v(LOGTAG, "getCapabilities/in");
        int capabilities = -1;
        if (FUNCTION && mServiceBinderHandler != null) {
            synchronized (mServiceBinderHandler.mLock) {
                mServiceBinderHandler.sendMessageAndLock(PushServiceBinderHandler.MSG_GET_CAPABILITIES,
                        PushServiceBinderHandler.LOCK_GET_CAPABILITIES);
                waitForLock(PushServiceBinderHandler.LOCK_GET_CAPABILITIES);
                capabilities = mServiceBinderHandler.getCapabilities();
                Log.d(LOGTAG, "getCapabilities : " + capabilities);
            }
        }
        return capabilities;
    }

    @Override
    public void release() throws RemoteException {
        Log.v(LOGTAG, "release/in");
        if (FUNCTION && mServiceBinderHandler != null) {
            synchronized (mServiceBinderHandler.mLock) {
                Message msg = mServiceBinderHandler.obtainMessage();
                msg.what = PushServiceBinderHandler.MSG_RELEASE;
                // The pid lets the service release only what belongs to the calling client.
                msg.obj = new Object[] { Binder.getCallingPid() };
                // Posted, not run inline, so release returns before the service has freed
                // anything, and no lock flag is raised.
                mServiceBinderHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void startWinding(boolean forward) throws RemoteException {
        // Winding has no effect here; the call is only logged.
        Log.v(LOGTAG, "startWinding/in : " + forward);
    }

    @Override
    public void stopWinding() throws RemoteException {
        Log.v(LOGTAG, "stopWinding/in");
    }

    @Override
    public void setRepeatMode(int mode) throws RemoteException {
        // The requested mode is ignored; only the call is logged.
        Log.v(LOGTAG, "setRepeatMode/in");
    }

    @Override
    public int getRepeatMode() throws RemoteException {
        Log.v(LOGTAG, "getRepeatMode/in");
        // Always reports 1, whatever setRepeatMode was given.
        return 1;
    }

    @Override
    public void open(Uri uri, int playlistPosition, int playbackPosition,
            boolean autoPlay, Bundle currentRenderer) throws RemoteException {
        Log.v(LOGTAG, "open/in");
        if (FUNCTION && mServiceBinderHandler != null) {
            synchronized (mServiceBinderHandler.mLock) {
                Message msg = mServiceBinderHandler.obtainMessage();
                msg.what = PushServiceBinderHandler.MSG_OPEN;
                // The slot order is uri, playlist position, playback position, autoPlay, renderer,
                // and it must match the casts in the handler's MSG_OPEN case. The int and boolean
                // values are boxed into Integer and Boolean.
                msg.obj = new Object[] {
                        uri, playlistPosition, playbackPosition, autoPlay, currentRenderer
                };
                // Posted to the handler's looper, so open returns before the player has loaded
                // anything.
                mServiceBinderHandler.sendMessage(msg);
            }
        }
    }

    public void openUriList(List<Uri> uriList, int playlistPosition, int playbackPosition,
                            boolean autoPlay, Bundle currentRenderer) throws RemoteException {
        Log.v(LOGTAG, "openUriList/in");
        if (FUNCTION && mServiceBinderHandler != null) {
            synchronized (mServiceBinderHandler.mLock) {
                Message msg = mServiceBinderHandler.obtainMessage();
                msg.what = PushServiceBinderHandler.MSG_OPEN_URI_LIST;
                // Same layout as open but with the list in slot 0, which the MSG_OPEN_URI_LIST
                // case casts back to List<Uri>.
                msg.obj = new Object[] {
                        uriList, playlistPosition, playbackPosition, autoPlay, currentRenderer
                };
                mServiceBinderHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public int getState() throws RemoteException {
        Log.v(LOGTAG, "getState/in");
        // -1 is returned when the handler is absent.
        int state = -1;
        if (FUNCTION && mServiceBinderHandler != null) {
            synchronized (mServiceBinderHandler.mLock) {
                mServiceBinderHandler.sendMessageAndLock(PushServiceBinderHandler.MSG_GET_STATE,
                        PushServiceBinderHandler.LOCK_GET_STATE);
                // The flag was cleared by the inline handleMessage call, so this wait normally
                // returns at once and mState holds the service's answer.
                waitForLock(PushServiceBinderHandler.LOCK_GET_STATE);
                state = mServiceBinderHandler.getState();
                Log.d(LOGTAG, "getState : " + state);
            }
        }
        return state;
    }

    @Override
    public void play() throws RemoteException {
        Log.v(LOGTAG, "play/in");
        if (FUNCTION && mServiceBinderHandler != null) {
            synchronized (mServiceBinderHandler.mLock) {
                // sendEmptyMessage queues only the code. A getter called right after can run
                // before this command takes effect, because getters bypass the queue and run on
                // the binder thread.
                mServiceBinderHandler.sendEmptyMessage(PushServiceBinderHandler.MSG_PLAY);
            }
        }
    }

    @Override
    public void pause() throws RemoteException {
        Log.v(LOGTAG, "pause/in");
        if (FUNCTION && mServiceBinderHandler != null) {
            synchronized (mServiceBinderHandler.mLock) {
                mServiceBinderHandler.sendEmptyMessage(PushServiceBinderHandler.MSG_PAUSE);
            }
        }
    }

    @Override
    public void next() throws RemoteException {
        Log.v(LOGTAG, "next/in");
        if (FUNCTION && mServiceBinderHandler != null) {
            synchronized (mServiceBinderHandler.mLock) {
                mServiceBinderHandler.sendEmptyMessage(PushServiceBinderHandler.MSG_NEXT);
            }
        }
    }

    @Override
    public void previous() throws RemoteException {
        Log.v(LOGTAG, "previous/in");
        if (FUNCTION && mServiceBinderHandler != null) {
            synchronized (mServiceBinderHandler.mLock) {
                mServiceBinderHandler.sendEmptyMessage(PushServiceBinderHandler.MSG_PREVIOUS);
            }
        }
    }

    @Override
    public Uri getTrackUri() throws RemoteException {
        Log.v(LOGTAG, "getTrackUri/in");
        // Stays null when the handler is absent.
        Uri trackUri = null;
        if (FUNCTION && mServiceBinderHandler != null) {
            synchronized (mServiceBinderHandler.mLock) {
                mServiceBinderHandler.sendMessageAndLock(PushServiceBinderHandler.MSG_GET_TRACK_URI,
                        PushServiceBinderHandler.LOCK_GET_TRACK_URI);
                // Same inline query steps; the cached value is the service's content uri.
                waitForLock(PushServiceBinderHandler.LOCK_GET_TRACK_URI);
                trackUri = mServiceBinderHandler.getTrackUri();
                Log.d(LOGTAG, "getTrackUri : " + trackUri);
            }
        }
        return trackUri;
    }

    @Override
    public int getDuration() throws RemoteException {
        Log.v(LOGTAG, "getDuration/in");
        // Defaults to 0 here, while the handler's own cached duration starts at -1.
        int duration = 0;
        if (FUNCTION && mServiceBinderHandler != null) {
            synchronized (mServiceBinderHandler.mLock) {
                mServiceBinderHandler.sendMessageAndLock(PushServiceBinderHandler.MSG_GET_DURATION,
                        PushServiceBinderHandler.LOCK_GET_DURATION);
                waitForLock(PushServiceBinderHandler.LOCK_GET_DURATION);
                duration = mServiceBinderHandler.getDuration();
                Log.d(LOGTAG, "getDuration : " + duration);
            }
        }
        return duration;
    }

    @Override
    public void setPlaybackPosition(int position) throws RemoteException {
        Log.v(LOGTAG, "setPlaybackPosition/in : " + position);
        if (FUNCTION && mServiceBinderHandler != null) {
            synchronized (mServiceBinderHandler.mLock) {
                Message msg = mServiceBinderHandler.obtainMessage();
                msg.what = PushServiceBinderHandler.MSG_SET_PLAYBACK_POSITION;
                // The position is boxed into a one-element array, which MSG_SET_PLAYBACK_POSITION
                // reads back as an Integer.
                msg.obj = new Object[] { position };
                mServiceBinderHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public int getPlaybackPosition() throws RemoteException {
        Log.d(LOGTAG, "getPlaybackPosition/in");
        // 0 is returned when the handler is absent.
        int playbackPosition = 0;
        if (FUNCTION && mServiceBinderHandler != null) {
            synchronized (mServiceBinderHandler.mLock) {
                mServiceBinderHandler.sendMessageAndLock(PushServiceBinderHandler.MSG_GET_PLAYBACK_POSITION,
                        PushServiceBinderHandler.LOCK_GET_PLAYBACK_POSITION);
                waitForLock(PushServiceBinderHandler.LOCK_GET_PLAYBACK_POSITION);
                playbackPosition = mServiceBinderHandler.getPlaybackPosition();
                Log.d(LOGTAG, "getPlaybackPosition : " + playbackPosition);
            }
        }
        return playbackPosition;
    }

    @Override
    public void setPlayQueuePosition(int playQueuePosition, boolean startPlay) throws RemoteException {
        Log.v(LOGTAG, "setPlayQueuePosition/in : " + playQueuePosition);
        if (FUNCTION && mServiceBinderHandler != null) {
            synchronized (mServiceBinderHandler.mLock) {
                Message msg = mServiceBinderHandler.obtainMessage();
                msg.what = PushServiceBinderHandler.MSG_SET_PLAYLIST_POSITION;
                // Slot 0 is the queue position and slot 1 the startPlay flag. The handler passes
                // them to the service's setPlaylistPosition.
                msg.obj = new Object[] { playQueuePosition, startPlay };
                mServiceBinderHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public int getPlayQueuePosition() throws RemoteException {
        Log.d(LOGTAG, "getPlayQueuePosition/in");
        // 0 is returned when the handler is absent. The handler's cached playlist position also
        // starts at 0.
        int playlistPosition = 0;
        if (FUNCTION && mServiceBinderHandler != null) {
            synchronized (mServiceBinderHandler.mLock) {
                mServiceBinderHandler.sendMessageAndLock(PushServiceBinderHandler.MSG_GET_PLAYLIST_POSITION,
                        PushServiceBinderHandler.LOCK_GET_PLAYLIST_POSITION);
                waitForLock(PushServiceBinderHandler.LOCK_GET_PLAYLIST_POSITION);
                playlistPosition = mServiceBinderHandler.getPlaylistPosition();
                Log.d(LOGTAG, "getPlayQueuePosition : " + playlistPosition);
            }
        }
        return playlistPosition;
    }

    /**
     * Queued like the other setters, so the new volume may not yet be applied when getVolume is
     * called.
     */
    public void setVolume(int volume) throws RemoteException {
        Log.v(LOGTAG, "setVolume/in : " + volume);
        if (FUNCTION && mServiceBinderHandler != null) {
            synchronized (mServiceBinderHandler.mLock) {
                Message msg = mServiceBinderHandler.obtainMessage();
                msg.what = PushServiceBinderHandler.MSG_SET_VOLUME;
                msg.obj = new Object[] { volume };
                mServiceBinderHandler.sendMessage(msg);
            }
        }
    }

    public int getVolume() throws RemoteException {
        Log.d(LOGTAG, "getVolume/in");
        // -1 is returned when the handler is absent.
        int volume = -1;
        if (FUNCTION && mServiceBinderHandler != null) {
            synchronized (mServiceBinderHandler.mLock) {
                mServiceBinderHandler.sendMessageAndLock(PushServiceBinderHandler.MSG_GET_VOLUME,
                        PushServiceBinderHandler.LOCK_GET_VOLUME);
                waitForLock(PushServiceBinderHandler.LOCK_GET_VOLUME);
                volume = mServiceBinderHandler.getVolume();
                Log.d(LOGTAG, "getVolume : " + volume);
            }
        }
        return volume;
    }

    @Override
    public void playQueueUpdated(int currentPlayQueuePosition) throws RemoteException {
        Log.v(LOGTAG, "playQueueUpdated/in : " + currentPlayQueuePosition);
        if (FUNCTION && mServiceBinderHandler != null) {
            synchronized (mServiceBinderHandler.mLock) {
                Message msg = mServiceBinderHandler.obtainMessage();
                msg.what = PushServiceBinderHandler.MSG_PLAY_QUEUE_UPDATED;
                // The current queue position is boxed into slot 0 and forwarded through the queue
                // to the service's playQueueUpdated.
                msg.obj = new Object[] { currentPlayQueuePosition };
                mServiceBinderHandler.sendMessage(msg);
            }
        }
    }
}
