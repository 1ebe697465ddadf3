package com.draratro.huey.dlna;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/**
 * MediaPlayer-like client of one renderer (AVTransport instance 0) over IUpnpServiceCp.
 *
 * setDataSource picks, from a map of res URL to protocolInfo, the res that the renderer's sink
 * protocolInfo accepts and whose DLNA.ORG_PN ranks highest in the profile priorities of its media
 * class (a higher number wins, a profile not listed ranks 0), then sends SetAVTransportURI.
 * Actions return 0 or the UPnP error code, which (with the service's message) also becomes the
 * last error shared by all players.
 *
 * A polling thread watches the renderer while a data source is set: the renderer moving to the
 * next data source fires OnChangeListener, a started track reaching STOPPED fires
 * OnCompletionListener, and a renderer that fails while playing fires OnErrorListener with what
 * MEDIA_ERROR_UNKNOWN and one of the ERROR_* codes as extra. Listeners run on the looper of the
 * thread that created the player (the main looper if it has none).
 */
public class DlnaDmcPlayer {
    private static final String TAG = "DlnaDmcPlayer";

    public static final String ERROR_PREFERRED_RES_NOT_FOUND = "Preferred res not found";

    public static final int MEDIA_ERROR_UNKNOWN = 1;
    /** Extra of onError: the renderer reported TransportStatus ERROR_OCCURRED while playing. */
    public static final int ERROR_TRANSPORT_STATUS = 10002;
    /** Extra of onError: the renderer dropped the media (NO_MEDIA_PRESENT) while playing. */
    public static final int ERROR_NO_MEDIA_PRESENT = 10003;
    /** Extra of onError: GetTransportInfo failed POLL_MAX_FAILURES times in a row while playing. */
    public static final int ERROR_RENDERER_NOT_RESPONDING = 10004;

    private static final int INSTANCE_ID = 0;
    private static final String PLAY_SPEED = "1";
    private static final long POLL_INTERVAL_MS = 1000L;
    private static final int POLL_MAX_FAILURES = 3;

    private static int sLastError = 0;
    private static String sLastErrorMsg = "";

    public interface OnCompletionListener {
        void onCompletion(DlnaDmcPlayer player);
    }

    /**
     * Called when the renderer has moved on to the data source given to setNextDataSource.
     */
    public interface OnChangeListener {
        void onChange(DlnaDmcPlayer player);
    }

    public interface OnErrorListener {
        void onError(DlnaDmcPlayer player, int what, int extra);
    }

    private final IUpnpServiceCp mService;
    private final String mUdn;
    private final Handler mHandler;
    private String[] mSink;

    private Map<String, Integer> mProfilePriorityImage;
    private Map<String, Integer> mProfilePriorityVideo;
    private Map<String, Integer> mProfilePriorityAudio;
    private int mDefaultTrackDuration = -1;

    private volatile OnCompletionListener mOnCompletionListener;
    private volatile OnChangeListener mOnChangeListener;
    private volatile OnErrorListener mOnErrorListener;

    /** URI and metadata sent by SetAVTransportURI, null when no data source is set. */
    private String mCurrentUri;
    private String mCurrentMetadata;
    /** URI sent by SetNextAVTransportURI and not yet reached by the renderer. */
    private String mNextUri;
    private String mNextMetadata;
    /** start() was called and neither stop, pause, completion nor an error followed. */
    private boolean mPlaying;
    /** Since start(), the renderer was seen playing; only then does STOPPED mean completion. */
    private boolean mSeenActive;
    private int mPollFailures;
    private volatile Thread mPollThread;

    private DlnaDmcPlayer(IUpnpServiceCp service, String udn) {
        mService = service;
        mUdn = udn;
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * Returns null when there is no service or no renderer UDN.
     */
    public static DlnaDmcPlayer create(Context context, IUpnpServiceCp service, String udn) {
        if (service == null || udn == null) {
            Log.e(TAG, "create failed: service=" + service + " udn=" + udn);
            return null;
        }
        DlnaDmcPlayer player = new DlnaDmcPlayer(service, udn);
        player.mPollThread = new Thread(player.mPollTask, "DlnaDmcPlayer");
        player.mPollThread.setDaemon(true);
        player.mPollThread.start();
        return player;
    }

    /**
     * Milliseconds of a UPnP time "H+:MM:SS[.F+]" or "H+:MM:SS[.F0/F1]"; "MM:SS" and "SS" are
     * read the same way. NOT_IMPLEMENTED and null give -1; other text that is not a time throws
     * NumberFormatException.
     */
    public static int parseTime(String time) {
        if (time == null || time.trim().equalsIgnoreCase("NOT_IMPLEMENTED")) {
            return -1;
        }
        String s = time.trim();
        int fraction = 0;
        int dot = s.indexOf('.');
        if (dot >= 0) {
            String f = s.substring(dot + 1);
            s = s.substring(0, dot);
            int slash = f.indexOf('/');
            if (slash >= 0) {
                fraction = (int) (Long.parseLong(f.substring(0, slash)) * 1000
                        / Long.parseLong(f.substring(slash + 1)));
            } else if (f.length() > 0) {
                fraction = (int) (Double.parseDouble("0." + f) * 1000);
            }
        }
        String[] fields = s.split(":");
        if (fields.length > 3) {
            throw new NumberFormatException("Not a time: " + time);
        }
        int seconds = 0;
        for (String field : fields) {
            seconds = seconds * 60 + Integer.parseInt(field.trim());
        }
        return seconds * 1000 + fraction;
    }

    /** "H:MM:SS" of a position in milliseconds, as Seek REL_TIME takes it. */
    private static String formatTime(int msec) {
        int sec = Math.max(msec, 0) / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", sec / 3600, (sec / 60) % 60, sec % 60);
    }

    public static int getLastError() {
        return sLastError;
    }

    public static String getLastErrorMsg() {
        return sLastErrorMsg;
    }

    /**
     * Records a failed action (ret != 0) as the last error and returns ret.
     */
    private int result(int ret) {
        if (ret != 0) {
            String msg = null;
            try {
                msg = mService.getLastErrorMsg();
            } catch (RemoteException e) {
                Log.e(TAG, "getLastErrorMsg: ", e);
            }
            synchronized (DlnaDmcPlayer.class) {
                sLastError = ret;
                sLastErrorMsg = (msg == null) ? "" : msg;
            }
        }
        return ret;
    }

    private int remoteFailure(RemoteException e) {
        Log.e(TAG, "remote call failed: ", e);
        synchronized (DlnaDmcPlayer.class) {
            sLastError = -1;
            sLastErrorMsg = String.valueOf(e.getMessage());
        }
        return -1;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        mOnChangeListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setProfilePriorityImage(Map<String, Integer> profilePriority) {
        mProfilePriorityImage = profilePriority;
    }

    public void setProfilePriorityVideo(Map<String, Integer> profilePriority) {
        mProfilePriorityVideo = profilePriority;
    }

    public void setProfilePriorityAudio(Map<String, Integer> profilePriority) {
        mProfilePriorityAudio = profilePriority;
    }

    /**
     * What getDuration gives when the renderer reports no track duration.
     */
    public void setDefaultTrackDuration(int duration) {
        mDefaultTrackDuration = duration;
    }

    /**
     * The renderer's sink protocolInfo entries, asked once; empty when the renderer gave none.
     */
    private String[] getSink() {
        if (mSink == null) {
            try {
                ProtocolInfo pi = ProtocolInfo.blob2ProtocolInfo(mService.getProtocolInfo(mUdn));
                if (pi == null) {
                    result(mService.getLastError());
                    return new String[0];
                }
                mSink = pi.getSink();
            } catch (RemoteException e) {
                remoteFailure(e);
                return new String[0];
            }
        }
        return mSink;
    }

    private static String pn(String additionalInfo) {
        for (String param : additionalInfo.split(";")) {
            if (param.startsWith("DLNA.ORG_PN=")) {
                return param.substring("DLNA.ORG_PN=".length());
            }
        }
        return null;
    }

    /**
     * A sink entry accepts a res protocolInfo when protocol, network and MIME type are equal or
     * "*" in the sink, and the sink's DLNA.ORG_PN, if it names one, is the res's.
     */
    private static boolean accepts(String sink, String[] res) {
        String[] s = sink.trim().split(":", 4);
        if (s.length < 4) {
            return false;
        }
        for (int i = 0; i < 3; i++) {
            if (!s[i].equals("*") && !s[i].equalsIgnoreCase(res[i])) {
                return false;
            }
        }
        String sinkPn = s[3].equals("*") ? null : pn(s[3]);
        return sinkPn == null || sinkPn.equals(pn(res[3]));
    }

    private Map<String, Integer> priorities(String mimeType) {
        String type = mimeType.toLowerCase(Locale.US);
        if (type.startsWith("image/")) {
            return mProfilePriorityImage;
        } else if (type.startsWith("video/")) {
            return mProfilePriorityVideo;
        } else if (type.startsWith("audio/")) {
            return mProfilePriorityAudio;
        }
        return null;
    }

    /**
     * The res URL to send: among the res that the sink accepts, the one whose profile has the
     * highest priority (the first one on a tie).
     */
    private String selectRes(Map<String, String> resList) {
        String[] sink = getSink();
        String best = null;
        int bestPriority = 0;
        if (resList != null) {
            for (Map.Entry<String, String> entry : resList.entrySet()) {
                String uri = entry.getKey();
                String pi = entry.getValue();
                // Maps of local files from datasource.DlnaResUtil.generateRes are keyed by
                // protocolInfo; every other caller keys them by res URL.
                if (uri != null && !uri.contains("://") && pi != null && pi.contains("://")) {
                    uri = pi;
                    pi = entry.getKey();
                }
                String[] res = (pi == null) ? null : pi.trim().split(":", 4);
                if (uri == null || res == null || res.length < 4) {
                    continue;
                }
                boolean accepted = false;
                for (String s : sink) {
                    if (s != null && accepts(s, res)) {
                        accepted = true;
                        break;
                    }
                }
                if (!accepted) {
                    continue;
                }
                Map<String, Integer> priorities = priorities(res[2]);
                String profile = pn(res[3]);
                Integer p = (priorities == null || profile == null) ? null
                        : priorities.get(profile);
                int priority = (p == null) ? 0 : p;
                if (best == null || priority > bestPriority) {
                    best = uri;
                    bestPriority = priority;
                }
            }
        }
        if (best == null) {
            throw new IllegalArgumentException(ERROR_PREFERRED_RES_NOT_FOUND);
        }
        return best;
    }

    /**
     * Stop, then SetAVTransportURI with the preferred res and the DIDL-Lite metadata.
     */
    public int setDataSource(Context context, Map<String, String> resList, String metadata)
            throws IllegalArgumentException {
        return setDataSource(context, resList, metadata, false);
    }

    /**
     * As setDataSource; skipPreparing true sends SetAVTransportURI without the Stop before it, so
     * a playing renderer switches tracks directly.
     */
    public int setDataSource(Context context, Map<String, String> resList, String metadata,
            boolean skipPreparing) throws IllegalArgumentException {
        String uri = selectRes(resList);
        try {
            if (!skipPreparing) {
                // A renderer with no media answers Stop with an error; SetAVTransportURI decides.
                mService.stop(mUdn, INSTANCE_ID);
            }
            int ret = result(mService.setAVTransportURI(mUdn, INSTANCE_ID, uri, metadata));
            synchronized (this) {
                if (ret == 0) {
                    mCurrentUri = uri;
                    mCurrentMetadata = metadata;
                    mNextUri = null;
                    mNextMetadata = null;
                }
                if (!skipPreparing) {
                    mPlaying = false;
                }
            }
            return ret;
        } catch (RemoteException e) {
            return remoteFailure(e);
        }
    }

    /**
     * SetNextAVTransportURI with the preferred res: the renderer plays it when the current one
     * ends (or on nextDataSource), and OnChangeListener then fires.
     */
    public int setNextDataSource(Context context, Map<String, String> resList, String metadata)
            throws IllegalArgumentException {
        String uri = selectRes(resList);
        try {
            int ret = result(mService.setNextAVTransportURI(mUdn, INSTANCE_ID, uri, metadata));
            if (ret == 0) {
                synchronized (this) {
                    mNextUri = uri;
                    mNextMetadata = metadata;
                }
            }
            return ret;
        } catch (RemoteException e) {
            return remoteFailure(e);
        }
    }

    /**
     * Moves the renderer on to the next data source now (AVTransport Next). False when none is
     * set or the renderer refused.
     */
    public boolean nextDataSource() {
        synchronized (this) {
            if (mNextUri == null) {
                return false;
            }
        }
        try {
            return result(mService.next(mUdn, INSTANCE_ID)) == 0;
        } catch (RemoteException e) {
            remoteFailure(e);
            return false;
        }
    }

    /**
     * Gets a stopped renderer ready to play the current data source again: when it no longer
     * holds it (the current URI differs), SetAVTransportURI is sent again.
     */
    public void prepare() {
        String uri;
        String metadata;
        synchronized (this) {
            uri = mCurrentUri;
            metadata = mCurrentMetadata;
        }
        if (uri == null) {
            return;
        }
        MediaInfo info = getMediaInfo();
        if (info == null || !uri.equals(info.getCurrentUri())) {
            try {
                result(mService.setAVTransportURI(mUdn, INSTANCE_ID, uri, metadata));
            } catch (RemoteException e) {
                remoteFailure(e);
            }
        }
    }

    /**
     * Play. A refusal is reported to OnErrorListener with the error code as extra.
     */
    public void start() {
        synchronized (this) {
            if (mCurrentUri == null) {
                throw new IllegalStateException("No data source");
            }
        }
        int ret;
        try {
            ret = result(mService.play(mUdn, INSTANCE_ID, PLAY_SPEED));
        } catch (RemoteException e) {
            ret = remoteFailure(e);
        }
        if (ret == 0) {
            synchronized (this) {
                mPlaying = true;
                mSeenActive = false;
                mPollFailures = 0;
            }
        } else {
            fireError(ret > 0 ? ret : 0);
        }
    }

    public void pause() throws IllegalStateException {
        synchronized (this) {
            mPlaying = false;
        }
        try {
            result(mService.pause(mUdn, INSTANCE_ID));
        } catch (RemoteException e) {
            remoteFailure(e);
        }
    }

    public void stop() throws IllegalStateException {
        synchronized (this) {
            mPlaying = false;
        }
        try {
            result(mService.stop(mUdn, INSTANCE_ID));
        } catch (RemoteException e) {
            remoteFailure(e);
        }
    }

    /**
     * Seek REL_TIME. IllegalStateException without a data source, IOException when the renderer
     * refuses (the code is the last error, e.g. 710 seek mode not supported).
     */
    public void seekTo(int msec) throws IllegalStateException, IOException {
        synchronized (this) {
            if (mCurrentUri == null) {
                throw new IllegalStateException("No data source");
            }
        }
        int ret;
        try {
            ret = result(mService.seek(mUdn, INSTANCE_ID, DlnaDmcJni.SEEK_UNIT_REL_TIME,
                    formatTime(msec)));
        } catch (RemoteException e) {
            ret = remoteFailure(e);
        }
        if (ret != 0) {
            throw new IOException("Seek failed: " + ret);
        }
    }

    /**
     * Forgets the data sources; the renderer is left as it is.
     */
    public synchronized void reset() {
        mCurrentUri = null;
        mCurrentMetadata = null;
        mNextUri = null;
        mNextMetadata = null;
        mPlaying = false;
    }

    /**
     * Ends the polling thread and drops the listeners; the player is not used afterwards.
     */
    public void release() {
        reset();
        mOnCompletionListener = null;
        mOnChangeListener = null;
        mOnErrorListener = null;
        Thread t = mPollThread;
        mPollThread = null;
        if (t != null) {
            t.interrupt();
        }
    }

    public synchronized boolean isPlaying() {
        return mPlaying;
    }

    /**
     * The track duration the renderer reports, in milliseconds; the default track duration when
     * it reports none.
     */
    public int getDuration() {
        PositionInfo info = getCurrentPosition();
        int duration = -1;
        if (info != null && info.getTrackDuration() != null
                && info.getTrackDuration().length() > 0) {
            try {
                duration = parseTime(info.getTrackDuration());
            } catch (NumberFormatException e) {
                Log.w(TAG, "TrackDuration: " + info.getTrackDuration());
            }
        }
        return (duration > 0) ? duration : mDefaultTrackDuration;
    }

    public TransportInfo getTransportInfo() {
        try {
            byte[] blob = mService.getTransportInfo(mUdn, INSTANCE_ID);
            if (blob == null) {
                result(mService.getLastError());
            }
            return TransportInfo.blob2TransportInfo(blob);
        } catch (RemoteException e) {
            remoteFailure(e);
            return null;
        }
    }

    public PositionInfo getCurrentPosition() {
        try {
            byte[] blob = mService.getPositionInfo(mUdn, INSTANCE_ID);
            if (blob == null) {
                result(mService.getLastError());
            }
            return PositionInfo.blob2PositionInfo(blob);
        } catch (RemoteException e) {
            remoteFailure(e);
            return null;
        }
    }

    public MediaInfo getMediaInfo() {
        try {
            byte[] blob = mService.getMediaInfo(mUdn, INSTANCE_ID);
            if (blob == null) {
                result(mService.getLastError());
            }
            return MediaInfo.blob2MediaInfo(blob);
        } catch (RemoteException e) {
            remoteFailure(e);
            return null;
        }
    }

    /**
     * The MAX_BGMCOUNT column of this renderer in the control point's device list; 0 when the
     * renderer is not listed or gives no number.
     */
    public int getMaxBgmCount(Context context) {
        Cursor c = context.getContentResolver().query(UpnpServiceCp.CONTENT_URI,
                new String[] { UpnpServiceCp.UDN, UpnpServiceCp.MAX_BGMCOUNT },
                UpnpServiceCp.MEDIA_RENDERER, null, null);
        if (c == null) {
            return 0;
        }
        try {
            int udnIndex = c.getColumnIndex(UpnpServiceCp.UDN);
            int countIndex = c.getColumnIndex(UpnpServiceCp.MAX_BGMCOUNT);
            while (c.moveToNext()) {
                if (mUdn.equalsIgnoreCase(c.getString(udnIndex))) {
                    String count = (countIndex < 0) ? null : c.getString(countIndex);
                    return (count == null) ? 0 : Integer.parseInt(count.trim());
                }
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, "MAX_BGMCOUNT: " + e.getMessage());
        } finally {
            c.close();
        }
        return 0;
    }

    private void fireError(final int extra) {
        mHandler.post(new Runnable() {
            public void run() {
                OnErrorListener l = mOnErrorListener;
                if (l != null) {
                    l.onError(DlnaDmcPlayer.this, MEDIA_ERROR_UNKNOWN, extra);
                }
            }
        });
    }

    private void fireCompletion() {
        mHandler.post(new Runnable() {
            public void run() {
                OnCompletionListener l = mOnCompletionListener;
                if (l != null) {
                    l.onCompletion(DlnaDmcPlayer.this);
                }
            }
        });
    }

    private void fireChange() {
        mHandler.post(new Runnable() {
            public void run() {
                OnChangeListener l = mOnChangeListener;
                if (l != null) {
                    l.onChange(DlnaDmcPlayer.this);
                }
            }
        });
    }

    /**
     * One look at the renderer while a data source is set.
     */
    private void poll() {
        String next;
        synchronized (this) {
            if (mCurrentUri == null) {
                return;
            }
            next = mNextUri;
        }
        if (next != null) {
            MediaInfo media = getMediaInfo();
            if (media != null && next.equals(media.getCurrentUri())) {
                synchronized (this) {
                    mCurrentUri = mNextUri;
                    mCurrentMetadata = mNextMetadata;
                    mNextUri = null;
                    mNextMetadata = null;
                }
                fireChange();
            }
        }

        TransportInfo info = getTransportInfo();
        int error = 0;
        boolean completed = false;
        synchronized (this) {
            if (!mPlaying) {
                return;
            }
            if (info == null) {
                if (++mPollFailures >= POLL_MAX_FAILURES) {
                    error = ERROR_RENDERER_NOT_RESPONDING;
                }
            } else {
                mPollFailures = 0;
                int state = info.getState();
                if (TransportInfo.TRANSPORT_STATUS_ERROR_OCCURRED.equals(info.getStatus())) {
                    error = ERROR_TRANSPORT_STATUS;
                } else if (state == TransportInfo.TRANSPORT_STATE_NO_MEDIA_PRESENT) {
                    error = ERROR_NO_MEDIA_PRESENT;
                } else if (state == TransportInfo.TRANSPORT_STATE_STOPPED) {
                    completed = mSeenActive;
                } else {
                    mSeenActive = true;
                }
            }
            if (error != 0 || completed) {
                mPlaying = false;
            }
        }
        if (error != 0) {
            fireError(error);
        } else if (completed) {
            fireCompletion();
        }
    }

    private final Runnable mPollTask = new Runnable() {
        public void run() {
            while (mPollThread == Thread.currentThread()) {
                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    break;
                }
                if (mPollThread == Thread.currentThread()) {
                    poll();
                }
            }
        }
    };
}
