/*
 * Stand-in part: one renderer of the huey stand-in's network (HueyNetwork) as the DMC calls of
 * DlnaDmcJni see it. AVTransport (URI, next URI, transport state, a play position that advances
 * with the clock while PLAYING, the switch to the next URI or STOPPED at the end of the track),
 * RenderingControl (volume, volume in dB, mute) and the Party service: X_Start makes this renderer
 * the singer of a new session and the renderers it names its listeners (LISTENING, with the
 * singer's UDN and session in their X_GetState), up to its singer capability; X_Entry and X_Leave
 * add and drop listeners, X_Abort ends the session and sets every member back to IDLE. Track
 * durations come from the network's items (res URL) or the DIDL-Lite metadata.
 * Every method is called with the network's lock held.
 */
package com.draratro.huey.dlna;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
final class HueyRenderer {
    static final int ERROR_INVALID_ACTION = 401;
    static final int ERROR_INVALID_ARGS = 402;
    static final int ERROR_TRANSITION_NOT_AVAILABLE = 701;
    static final int ERROR_NO_CONTENTS = 702;
    static final int ERROR_ILLEGAL_SEEK_TARGET = 711;
    static final int ERROR_PLAY_SPEED_NOT_SUPPORTED = 717;
    static final int ERROR_INVALID_INSTANCE_ID = 718;

    private static final Pattern DURATION = Pattern.compile("duration=\"([0-9:.]+)\"");

    private final HueyNetwork mNet;
    private final String mUdn;
    private int mState = TransportInfo.TRANSPORT_STATE_NO_MEDIA_PRESENT;
    private String mUri = "";
    private String mMeta = "";
    private String mNextUri = "";
    private String mNextMeta = "";
    private long mDurationMs;
    private long mPositionMs;
    private long mPlayingSince;
    private String mSpeed = "1";
    private String mPlayMode = "NORMAL";
    private int mVolume;
    private int mVolumeDb;
    private boolean mMute;

    // Party
    private String mPartyState = "IDLE";
    private String mPartyMode = "IDLE";
    private String mPartySong = "PUBLIC";
    private String mSessionId = "";
    private final List<String> mListeners = new ArrayList<String>();
    private String mSingerUdn = "";
    private String mSingerSessionId = "";
    private final int mSingerCapability;
    private int mSessionCount;

    HueyRenderer(HueyNetwork net, String udn, int volume, int singerCapability) {
        mNet = net;
        mUdn = udn;
        mSingerCapability = singerCapability;
        mVolume = volume;
        mVolumeDb = volumeToDb(volume);
    }

    private static int volumeToDb(int v) {
        // 0..100 mapped on -80..0 dB, in 1/256 dB units as RenderingControl counts them
        return (v - 100) * 80 * 256 / 100;
    }

    /** Moves the clock: the position while PLAYING, the end of the track. */
    private void advance() {
        if (mState != TransportInfo.TRANSPORT_STATE_PLAYING) {
            return;
        }
        long now = System.currentTimeMillis();
        mPositionMs += now - mPlayingSince;
        mPlayingSince = now;
        if (mDurationMs > 0 && mPositionMs >= mDurationMs) {
            if (mNextUri.length() > 0) {
                mUri = mNextUri;
                mMeta = mNextMeta;
                mNextUri = "";
                mNextMeta = "";
                mDurationMs = durationOf(mUri, mMeta);
                mPositionMs = 0;
            } else {
                mState = TransportInfo.TRANSPORT_STATE_STOPPED;
                mPositionMs = 0;
            }
        }
    }

    int transportState() {
        advance();
        return mState;
    }

    private long durationOf(String uri, String meta) {
        for (HueyNetwork.Device d : mNet.mDevices) {
            if (d.server) {
                String dur = durationIn(d.root, uri);
                if (dur != null) {
                    return parseTime(dur);
                }
            }
        }
        Matcher m = DURATION.matcher(meta == null ? "" : meta);
        return m.find() ? parseTime(m.group(1)) : 0;
    }

    private static String durationIn(HueyCds.Node n, String uri) {
        if (!n.isContainer()) {
            return uri.equals(n.get("res")) ? n.get("res@duration") : null;
        }
        for (HueyCds.Node c : n.children) {
            String d = durationIn(c, uri);
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    /** "H+:MM:SS[.fff]" to ms; -1 if malformed. */
    static long parseTime(String t) {
        try {
            String[] p = t.trim().split(":");
            double s = 0;
            for (String x : p) {
                s = s * 60 + Double.parseDouble(x);
            }
            return (long) (s * 1000);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static String formatTime(long ms) {
        long s = ms / 1000;
        return String.format("%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    private int fail(int code, String msg) {
        mNet.setError(code, msg);
        return code;
    }

    private int ok() {
        mNet.clearError();
        return 0;
    }

    int setUri(int iid, String uri, String meta, boolean next) {
        if (iid != 0) {
            return fail(ERROR_INVALID_INSTANCE_ID, "Invalid InstanceID");
        }
        if (uri == null) {
            return fail(ERROR_INVALID_ARGS, "Invalid Args");
        }
        if (next) {
            mNextUri = uri;
            mNextMeta = meta == null ? "" : meta;
            return ok();
        }
        advance();
        boolean wasPlaying = mState == TransportInfo.TRANSPORT_STATE_PLAYING;
        mUri = uri;
        mMeta = meta == null ? "" : meta;
        mDurationMs = durationOf(mUri, mMeta);
        mPositionMs = 0;
        mPlayingSince = System.currentTimeMillis();
        // a renderer keeps playing the new URI if it was playing
        mState = uri.length() == 0 ? TransportInfo.TRANSPORT_STATE_NO_MEDIA_PRESENT
                : wasPlaying ? TransportInfo.TRANSPORT_STATE_PLAYING : TransportInfo.TRANSPORT_STATE_STOPPED;
        return ok();
    }

    MediaInfo mediaInfo() {
        advance();
        return new MediaInfo(mUri.length() == 0 ? 0 : 1, formatTime(mDurationMs), mUri, mMeta,
                mNextUri, mNextMeta, mUri.length() == 0 ? "NONE" : "NETWORK", "NOT_IMPLEMENTED",
                "NOT_IMPLEMENTED");
    }

    TransportInfo transportInfo() {
        advance();
        return new TransportInfo(mState, TransportInfo.TRANSPORT_STATUS_OK, mSpeed);
    }

    PositionInfo positionInfo() {
        advance();
        String rel = mUri.length() == 0 ? "0:00:00" : formatTime(mPositionMs);
        return new PositionInfo(mUri.length() == 0 ? 0 : 1,
                mDurationMs > 0 ? formatTime(mDurationMs) : "0:00:00", mMeta, mUri, rel, rel,
                Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    int stop(int iid) {
        if (iid != 0) {
            return fail(ERROR_INVALID_INSTANCE_ID, "Invalid InstanceID");
        }
        advance();
        if (mState == TransportInfo.TRANSPORT_STATE_NO_MEDIA_PRESENT) {
            return fail(ERROR_TRANSITION_NOT_AVAILABLE, "Transition not available");
        }
        mState = TransportInfo.TRANSPORT_STATE_STOPPED;
        mPositionMs = 0;
        return ok();
    }

    int play(int iid, String speed) {
        if (iid != 0) {
            return fail(ERROR_INVALID_INSTANCE_ID, "Invalid InstanceID");
        }
        if (speed != null && speed.length() > 0 && !speed.equals("1")) {
            return fail(ERROR_PLAY_SPEED_NOT_SUPPORTED, "Play speed not supported");
        }
        advance();
        if (mUri.length() == 0) {
            return fail(ERROR_NO_CONTENTS, "No contents");
        }
        if (mState != TransportInfo.TRANSPORT_STATE_PLAYING) {
            mState = TransportInfo.TRANSPORT_STATE_PLAYING;
            mPlayingSince = System.currentTimeMillis();
        }
        return ok();
    }

    int pause(int iid) {
        if (iid != 0) {
            return fail(ERROR_INVALID_INSTANCE_ID, "Invalid InstanceID");
        }
        advance();
        if (mState != TransportInfo.TRANSPORT_STATE_PLAYING) {
            return fail(ERROR_TRANSITION_NOT_AVAILABLE, "Transition not available");
        }
        mState = TransportInfo.TRANSPORT_STATE_PAUSED_PLAYBACK;
        return ok();
    }

    int seek(int iid, int unit, String target) {
        if (iid != 0) {
            return fail(ERROR_INVALID_INSTANCE_ID, "Invalid InstanceID");
        }
        advance();
        if (mUri.length() == 0) {
            return fail(ERROR_TRANSITION_NOT_AVAILABLE, "Transition not available");
        }
        long ms;
        if (unit == DlnaDmcJni.SEEK_UNIT_REL_TIME || unit == DlnaDmcJni.SEEK_UNIT_ABS_TIME) {
            ms = target == null ? -1 : parseTime(target);
        } else if (unit == DlnaDmcJni.SEEK_UNIT_TRACK_NR) {
            ms = "1".equals(target) ? 0 : -1;
        } else {
            return fail(ERROR_ILLEGAL_SEEK_TARGET, "Seek mode not supported");
        }
        if (ms < 0 || (mDurationMs > 0 && ms > mDurationMs)) {
            return fail(ERROR_ILLEGAL_SEEK_TARGET, "Illegal seek target");
        }
        mPositionMs = ms;
        mPlayingSince = System.currentTimeMillis();
        return ok();
    }

    int nextOrPrevious(int iid, boolean next) {
        if (iid != 0) {
            return fail(ERROR_INVALID_INSTANCE_ID, "Invalid InstanceID");
        }
        advance();
        if (!next || mNextUri.length() == 0) {
            return fail(ERROR_ILLEGAL_SEEK_TARGET, "Illegal seek target");
        }
        mUri = mNextUri;
        mMeta = mNextMeta;
        mNextUri = "";
        mNextMeta = "";
        mDurationMs = durationOf(mUri, mMeta);
        mPositionMs = 0;
        mPlayingSince = System.currentTimeMillis();
        return ok();
    }

    int setPlayMode(int iid, String mode) {
        if (iid != 0) {
            return fail(ERROR_INVALID_INSTANCE_ID, "Invalid InstanceID");
        }
        if (!"NORMAL".equals(mode) && !"REPEAT_ONE".equals(mode) && !"REPEAT_ALL".equals(mode)) {
            return fail(712, "Play mode not supported");
        }
        // The mode is only stored and reported back by playMode(); advance() never reads it, so in
        // this stub REPEAT_ONE and REPEAT_ALL still go to the next URI or STOPPED at the end of
        // the track, unlike a UPnP AVTransport renderer, which repeats the track or the list.
        mPlayMode = mode;
        return ok();
    }

    String playMode() {
        return mPlayMode;
    }

    int selectPreset(String preset) {
        if (!"FactoryDefaults".equals(preset)) {
            return fail(ERROR_INVALID_ARGS, "Invalid Name");
        }
        mMute = false;
        return setVolume(50);
    }

    String[] currentTransportActions() {
        advance();
        switch (mState) {
        case TransportInfo.TRANSPORT_STATE_PLAYING:
            return new String[] { "Stop", "Pause", "Seek" };
        case TransportInfo.TRANSPORT_STATE_PAUSED_PLAYBACK:
            return new String[] { "Play", "Stop", "Seek" };
        case TransportInfo.TRANSPORT_STATE_STOPPED:
            return new String[] { "Play", "Seek" };
        default:
            return new String[0];
        }
    }

    // RenderingControl: get* return the value, set* a status
    int getVolume() {
        mNet.clearError();
        return mVolume;
    }

    int setVolume(int v) {
        if (v < 0 || v > 100) {
            return fail(ERROR_INVALID_ARGS, "Invalid Args");
        }
        mVolume = v;
        mVolumeDb = volumeToDb(v);
        return ok();
    }

    int getVolumeDb() {
        mNet.clearError();
        return mVolumeDb;
    }

    int setVolumeDb(int db) {
        if (db < -80 * 256 || db > 0) {
            return fail(ERROR_INVALID_ARGS, "Invalid Args");
        }
        mVolumeDb = db;
        mVolume = 100 + db * 100 / (80 * 256);
        return ok();
    }

    int getMute() {
        mNet.clearError();
        return mMute ? 1 : 0;
    }

    int setMute(boolean mute) {
        mMute = mute;
        return ok();
    }

    /** The Party service's actions; out is filled in place. */
    int party(String action, String[] in, String[] out) {
        if ("X_GetDeviceInfo".equals(action)) {
            put(out, String.valueOf(mSingerCapability), String.valueOf(mNet.mPort));
        } else if ("X_GetState".equals(action)) {
            put(out, mPartyState, mPartyMode, mPartySong, mSessionId,
                    String.valueOf(mListeners.size()), String.join(",", mListeners),
                    mSingerUdn, mSingerSessionId);
        } else if ("X_Start".equals(action)) {
            if (in == null || in.length < 1 || in[0] == null
                    || !Arrays.asList("IDLE", "PARTY", "LINK").contains(in[0])) {
                return fail(ERROR_INVALID_ARGS, "Invalid Args");
            }
            if (!"IDLE".equals(mPartyState)) {
                return fail(ERROR_TRANSITION_NOT_AVAILABLE, "Not idle: " + mPartyState);
            }
            List<HueyRenderer> listeners = listeners(in.length > 1 ? in[1] : null, true);
            if (listeners == null) {
                return mNet.mLastError;
            }
            mSessionId = mUdn + "-" + (++mSessionCount);
            mPartyMode = in[0];
            mPartyState = "SINGING";
            mSingerUdn = mUdn;
            mSingerSessionId = mSessionId;
            mListeners.clear();
            enter(listeners);
            put(out, mSessionId);
        } else if ("X_Entry".equals(action) || "X_Leave".equals(action)) {
            if (in == null || in.length < 2 || mSessionId.length() == 0 || !mSessionId.equals(in[0])) {
                return fail(ERROR_INVALID_ARGS, "Invalid session");
            }
            boolean entry = "X_Entry".equals(action);
            List<HueyRenderer> listeners = listeners(in[1], entry);
            if (listeners == null) {
                return mNet.mLastError;
            }
            if (entry) {
                enter(listeners);
            } else {
                for (HueyRenderer l : listeners) {
                    if (mListeners.remove(l.mUdn)) {
                        l.idle();
                    }
                }
            }
        } else if ("X_Abort".equals(action)) {
            if (in == null || in.length < 1 || mSessionId.length() == 0 || !mSessionId.equals(in[0])) {
                return fail(ERROR_INVALID_ARGS, "Invalid session");
            }
            for (HueyRenderer l : listeners(String.join(",", mListeners), false)) {
                l.idle();
            }
            mListeners.clear();
            idle();
        } else {
            return fail(ERROR_INVALID_ACTION, "Invalid Action: " + action);
        }
        return ok();
    }

    /**
     * The renderers a comma-joined UDN list names; null (with the error set) when one is unknown
     * or, for joining, has no Party service, is off the network, is not idle, or the session would
     * hold more listeners than this singer's capability.
     */
    private List<HueyRenderer> listeners(String csv, boolean joining) {
        List<HueyRenderer> l = new ArrayList<HueyRenderer>();
        for (String udn : csv == null ? new String[0] : csv.split(",")) {
            HueyNetwork.Device d = mNet.find(udn, false);
            if (udn.length() == 0 || udn.equalsIgnoreCase(mUdn)
                    || (d != null && (l.contains(d.renderer) || (joining && mListeners.contains(d.udn))))) {
                continue;
            }
            if (d == null || (joining && (!d.party || !d.present || !"IDLE".equals(d.renderer.mPartyState)))) {
                fail(ERROR_INVALID_ARGS, "Cannot be a listener: " + udn);
                return null;
            }
            l.add(d.renderer);
        }
        if (joining && mListeners.size() + l.size() > mSingerCapability) {
            fail(ERROR_INVALID_ARGS, "Too many listeners");
            return null;
        }
        return l;
    }

    private void enter(List<HueyRenderer> listeners) {
        for (HueyRenderer l : listeners) {
            mListeners.add(l.mUdn);
            l.mPartyState = "LISTENING";
            l.mPartyMode = mPartyMode;
            l.mSingerUdn = mUdn;
            l.mSingerSessionId = mSessionId;
        }
    }

    private void idle() {
        mPartyState = "IDLE";
        mPartyMode = "IDLE";
        mSessionId = "";
        mSingerUdn = "";
        mSingerSessionId = "";
    }

    private static void put(String[] out, String... values) {
        for (int i = 0; out != null && i < out.length && i < values.length; i++) {
            out[i] = values[i];
        }
    }
}
