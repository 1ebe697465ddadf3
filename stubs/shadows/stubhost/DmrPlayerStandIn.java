/*
 * Stand-in for an outside player app built on huey's renderer player classes
 * (com.draratro.huey.dlna.dmr.player): its DmrPlayerService, which the phone's renderer
 * (HueyRendererHandler) binds with the action com.draratro.huey.dlna.dmr.player and the audio,
 * video or photo category, and its DmrController, the player's back end. The controller keeps the
 * URI it is handed (and the next one), its transport state, position, volume and mute, and reports
 * state changes, a new URI and the end of a medium (after the duration of the metadata's res, when
 * it gives one) through DmrPlayerService's state, change and completion. It decodes and plays
 * nothing: the position runs with the clock while it plays. register() puts it into the
 * Robolectric host.
 */
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.draratro.huey.dlna.dmr.player.DmrController;
import com.draratro.huey.dlna.dmr.player.DmrPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.HashMap;
import java.util.Map;

public class DmrPlayerStandIn extends DmrPlayerService {

    public static final String PACKAGE = "stubhost.dmrplayer";

    private static final int STOPPED = 0;
    private static final int PLAYING = 1;
    private static final int PAUSED_PLAYBACK = 3;
    private static final int NO_MEDIA_PRESENT = 6;

    private static final Map<Integer, Controller> sControllers = new HashMap<Integer, Controller>();

    /** Installs the player service with its intent filter and answers binds of its three intents. */
    public static void register(Application app) {
        ComponentName name = new ComponentName(PACKAGE, DmrPlayerStandIn.class.getName());
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addServiceIfNotPresent(name);
        IntentFilter filter = new IntentFilter(DmrController.ACTION_DMR_PLAYER);
        IBinder binder = Robolectric.buildService(DmrPlayerStandIn.class).create().get().onBind(null);
        for (String category : new String[] { DmrController.CATEGORY_PLAYER_AUDIO,
                DmrController.CATEGORY_PLAYER_VIDEO, DmrController.CATEGORY_PLAYER_PHOTO }) {
            filter.addCategory(category);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(DmrController.ACTION_DMR_PLAYER).addCategory(category).setComponent(name),
                    name, binder);
        }
        pm.addIntentFilterForService(name, filter);
    }

    /** The back end of one renderer instance. */
    public static Controller controller(int iid) {
        synchronized (sControllers) {
            Controller c = sControllers.get(iid);
            if (c == null) {
                c = new Controller(iid);
                sControllers.put(iid, c);
            }
            return c;
        }
    }

    @Override
    protected DmrController getController(int iid) {
        return controller(iid);
    }

    /** The player's back end: what it was handed and where it stands. */
    public static class Controller extends DmrController {
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final Runnable mEnd = new Runnable() {
            @Override
            public void run() {
                end();
            }
        };
        private String mUri = "";
        private String mNextUri = "";
        private String mNextMetadata = "";
        private long mDuration = -1;
        /** The position when play last began or the player last stood still. */
        private long mPosition;
        private long mPlayingSince;
        private float mLeftVolume = 1.0f;
        private float mRightVolume = 1.0f;
        private boolean mMute;

        Controller(int iid) {
            mInstanceId = iid;
        }

        public synchronized String uri() {
            return mUri;
        }

        public synchronized int state() {
            return mState;
        }

        @Override
        public synchronized void setDataSource(String uri, String metadata) {
            hold(0);
            mUri = uri == null ? "" : uri;
            if (mUri.length() == 0) {
                mDuration = -1;
                setState(NO_MEDIA_PRESENT);
                return;
            }
            mDuration = duration(metadata);
            setState(STOPPED);
            change(mUri);
        }

        @Override
        public synchronized void setNextDataSource(String uri, String metadata) {
            mNextUri = uri == null ? "" : uri;
            mNextMetadata = metadata;
        }

        @Override
        public synchronized void play() {
            if (mUri.length() > 0 && mState != PLAYING) {
                mPlayingSince = SystemClock.uptimeMillis();
                setState(PLAYING);
                scheduleEnd();
            }
        }

        @Override
        public synchronized void pause() {
            if (mState == PLAYING) {
                hold(getCurrentPosition());
                setState(PAUSED_PLAYBACK);
            }
        }

        @Override
        public synchronized void stop() {
            hold(0);
            if (mUri.length() > 0) {
                setState(STOPPED);
            }
        }

        @Override
        public synchronized void seekTo(int msec) {
            mPosition = Math.max(0, mDuration < 0 ? msec : Math.min(msec, mDuration));
            mPlayingSince = SystemClock.uptimeMillis();
            if (mState == PLAYING) {
                scheduleEnd();
            }
        }

        @Override
        public synchronized int getCurrentPosition() {
            long p = mPosition;
            if (mState == PLAYING) {
                p += SystemClock.uptimeMillis() - mPlayingSince;
            }
            return (int) (mDuration < 0 ? p : Math.min(p, mDuration));
        }

        @Override
        public synchronized float getVolume(int which) {
            return which == WHICH_RIGHT_VOLUME ? mRightVolume : mLeftVolume;
        }

        @Override
        public synchronized void setVolume(float leftVolume, float rightVolume) {
            mLeftVolume = leftVolume;
            mRightVolume = rightVolume;
        }

        @Override
        public synchronized boolean getMute() {
            return mMute;
        }

        @Override
        public synchronized void setMute(boolean mute) {
            mMute = mute;
        }

        @Override
        public int getPlayerCapabilities() {
            return SUPPORT_ALL;
        }

        /** The player stands still at that position, its end no longer due. */
        private void hold(long position) {
            mHandler.removeCallbacks(mEnd);
            mPosition = position;
        }

        private void scheduleEnd() {
            mHandler.removeCallbacks(mEnd);
            if (mDuration >= 0) {
                mHandler.postDelayed(mEnd, Math.max(0, mDuration - getCurrentPosition()));
            }
        }

        /** The medium played to its end: on to the next one, if handed one, or stopped. */
        private synchronized void end() {
            if (mState != PLAYING) {
                return;
            }
            String done = mUri;
            hold(0);
            completion(done);
            if (mNextUri.length() > 0) {
                setDataSource(mNextUri, mNextMetadata);
                mNextUri = "";
                play();
            } else {
                setState(STOPPED);
            }
        }

        /** The res duration ("H:MM:SS.mmm") of DIDL-Lite metadata in milliseconds, or -1. */
        private long duration(String metadata) {
            if (metadata == null || metadata.length() == 0) {
                return -1;
            }
            Document doc = parseDidlLiteXml(metadata);
            if (doc == null || doc.getElementsByTagName("res").getLength() == 0) {
                return -1;
            }
            String d = ((Element) doc.getElementsByTagName("res").item(0)).getAttribute("duration");
            if (d.length() == 0) {
                return -1;
            }
            String[] hms = d.split(":");
            double seconds = 0;
            for (String part : hms) {
                seconds = seconds * 60 + Double.parseDouble(part);
            }
            return (long) (seconds * 1000);
        }
    }
}
