/*
 * Tests drive PushServiceImpl the way a client app does, through the IPlayerService binder it
 * returns. `setUp` starts the UpnpServiceCp control point with its content provider and routes
 * bindService for it to that running instance. It then installs AppServices, builds and binds the
 * push service, and waits until both renderers appear in the provider. Each test calls `open` or
 * `openUriList` with a renderer Bundle. It then polls the broadcast log kept by
 * `AppServices.broadcasts` for player-state intents and checks `HueyNetwork.transportState` and
 * `getState`. The polling helpers sleep for real time so other threads can progress, and advance
 * the paused main looper's clock so posted work runs.
 */
package com.sonyericsson.dlna.pushplayer2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import com.draratro.huey.dlna.DmsProvider;
import com.draratro.huey.dlna.HueyNetwork;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.AppServices;
import com.sonyericsson.dlna.DlnaApi;
import com.sonyericsson.dlna.PlayqueueStore;
import com.sonyericsson.mediaproxy.playerservice.IPlayerService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** Other apps bind the push service and throw media to a renderer through IPlayerService. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceImplTest {
    /**
     * TV and SPEAKERS are renderers that setUp waits to see listed; SERVER is the media server
     * whose UDN is built into the content URIs of the items pushed.
     */
    private static final String TV = "uuid:5c9a3f00-0102-1010-8000-0011a0000102";
    private static final String SPEAKERS = "uuid:5c9a3f00-0101-1010-8000-0011a0000101";
    private static final String SERVER = "uuid:5c9a3f00-0001-1010-8000-0011a0000001";
    /**
     * Prefix for every callback action, extra name and state value; because it ends in a dot,
     * `states()` can cut a state back to its bare name.
     */
    private static final String CB = "com.sonyericsson.mediaproxy.playerservice.playercallbacks.";

    private Application mApp;
    private ServiceController<UpnpServiceCp> mCp;
    private ServiceController<PushServiceImpl> mPush;
    private AppServices mServices;
    private IPlayerService mPlayer;

    @Before
    public void setUp() throws Exception {
        // Reset first so renderers a previous test made leave or join are back to the starting
        // network before anything queries it.
        HueyNetwork.reset();
        mApp = RuntimeEnvironment.getApplication();
        stubhost.StubHost.install(mApp);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppServices.setWifi(mApp, true);

        // Registering DmsProvider under the control point's authority is what lets `listed()`
        // query CONTENT_URI and see discovered devices.
        Robolectric.setupContentProvider(DmsProvider.class, UpnpServiceCp.AUTHORITY);
        mCp = Robolectric.buildService(UpnpServiceCp.class, new Intent(mApp, UpnpServiceCp.class))
                .create().startCommand(0, 1);

        // the phone's media server side as Android runs it (huey's service started, then bound)
        mServices = AppServices.install(mApp);
        // Any later bindService with this intent receives mCp's binder, so the push service talks
        // to the same control point instance the test started.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(mApp, UpnpServiceCp.class),
                new ComponentName(mApp, UpnpServiceCp.class), mCp.get().onBind(new Intent()));
        // The client's action from DlnaApi plus an explicit class, so Robolectric builds this
        // service for it.
        Intent bind = new Intent(DlnaApi.getService()).setClass(mApp, PushServiceImpl.class);
        mPush = Robolectric.buildService(PushServiceImpl.class, bind).create().startCommand(0, 1);
        // `onBind` is called directly and its binder is wrapped as IPlayerService, so the tests
        // call the service as a bound client would.
        IBinder binder = mPush.get().onBind(bind);
        mPlayer = IPlayerService.Stub.asInterface(binder);
        // Two settle seconds are 8 rounds, giving 400 ms of real sleep and 2 s of main-looper time
        // for the service to start its work.
        settle(2);
        // the renderers are listed, as in the renderer picker the client app took the UDN from
        assertTrue(waitFor(() -> listed(TV) && listed(SPEAKERS), 20));
    }

    @After
    public void tearDown() {
        // The push service is destroyed before AppServices and the control point it uses are shut
        // down.
        mPush.destroy();
        mServices.shutdown();
        mCp.destroy();
        HueyNetwork.reset();
    }

    /**
     * Scans every row of the control point's device provider for a matching UDN column. A null
     * cursor counts as no rows, and try-with-resources closes the cursor even on the early return.
     */
    private boolean listed(String udn) {
        try (android.database.Cursor c = mApp.getContentResolver().query(UpnpServiceCp.CONTENT_URI,
                null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                if (udn.equals(c.getString(c.getColumnIndex(UpnpServiceCp.UDN)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A RemoteException maps to -1, so `waitFor(volume() == 40)` keeps polling instead of
     * throwing.
     */
    private int volume() {
        try {
            return mPlayer.getVolume();
        } catch (android.os.RemoteException e) {
            return -1;
        }
    }

    /**
     * Runs seconds × 4 rounds, each sleeping 50 ms and then advancing the main looper 250 ms; for
     * example, 2 gives 8 rounds, 0.4 s real time and 2 s of looper time.
     */
    private static void settle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 4; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    /**
     * Checks the condition before each round and stops early once it holds. Each round sleeps 100
     * ms and advances the looper 200 ms, up to seconds × 10 rounds, so 20 allows 200 rounds, about
     * 20 s real and 40 s looper time. The result is a final check made after the last idle.
     */
    private static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return condition.getAsBoolean();
    }

    /**
     * Keeps only ACTION_PLAYER_STATE broadcasts, in send order, and maps each state to the text
     * after its last dot, so CB + "STATE_PLAYING" becomes "STATE_PLAYING".
     */
    private List<String> states() {
        List<String> l = new ArrayList<>();
        for (Intent i : AppServices.broadcasts(mApp)) {
            if ((CB + "ACTION_PLAYER_STATE").equals(i.getAction())) {
                String s = i.getStringExtra(CB + "EXTRA_STATE");
                l.add(s.substring(s.lastIndexOf('.') + 1));
            }
        }
        return l;
    }

    /**
     * The two extras a client passes to name the target renderer: its UDN and its display name.
     */
    private static Bundle renderer(String udn, String name) {
        Bundle b = new Bundle();
        b.putString("com.sonyericsson.dlna.intent.extra.DEVICE_UDN", udn);
        b.putString("com.sonyericsson.dlna.intent.extra.DEVICE_FRIENDLY_NAME", name);
        return b;
    }

    /**
     * Returns the most recent matching state broadcast, or null when none has arrived yet; several
     * tests use null as "not yet".
     */
    private Intent last(String state) {
        Intent found = null;
        for (Intent i : AppServices.broadcasts(mApp)) {
            if ((CB + "ACTION_PLAYER_STATE").equals(i.getAction())
                    && (CB + state).equals(i.getStringExtra(CB + "EXTRA_STATE"))) {
                found = i;
            }
        }
        return found;
    }

    /**
     * Counts over the whole broadcast history, so a count of 2 means a second PLAYING arrived
     * after an earlier one, not two at once.
     */
    private int count(String state) {
        return java.util.Collections.frequency(states(), state);
    }

    /**
     * Inserts one play-queue row per id with PLAY_ORDER 0, 1, …; for example, `queue("111",
     * "112")` gives order 0 → ".../tracks/11{&}111" and order 1 → ".../tracks/11{&}112", both
     * under SERVER.
     */
    private void queue(String... itemIds) {
        for (int n = 0; n < itemIds.length; n++) {
            ContentValues v = new ContentValues();
            v.put(PlayqueueStore.Playqueue.Columns.PLAY_ORDER, n);
            v.put(PlayqueueStore.Playqueue.Columns.TRACK_URI, "content://com.velnenor.dlna.provider.cds/music/"
                    + SERVER + "/tracks/11{&}" + itemIds[n]);
            mApp.getContentResolver().insert(PlayqueueStore.Playqueue.getContentUri(), v);
        }
    }

    /** Another app declares the push service's action too: a client's bind intent finds this app's service alone. */
    @Test
    public void theBindIntentReachesThisAppsServiceOnly() throws Exception {
        // A second package's service is registered with the same action filter the client intent
        // uses, and the lookup must still return PushServiceImpl as its single entry.
        ComponentName other = new ComponentName("com.example.other", "com.example.other.PushService");
        shadowOf(mApp.getPackageManager()).addServiceIfNotPresent(other);
        shadowOf(mApp.getPackageManager()).addIntentFilterForService(other,
                new IntentFilter(DlnaApi.getService().getAction()));
        List<ResolveInfo> services = mApp.getPackageManager().queryIntentServices(DlnaApi.getService(), 0);
        assertEquals(1, services.size());
        assertEquals(PushServiceImpl.class.getName(), services.get(0).serviceInfo.name);
    }

    @Test
    public void pushesMediaServerPhotoToRendererAndControlsIt() throws Exception {
        // The id set here is echoed back in EXTRA_PLAYER_ID on the state broadcasts.
        mPlayer.setPlayerId("gallery-app");
        Uri item = Uri.parse("content://com.velnenor.dlna.provider.cds/image/" + SERVER + "/photos/3{&}31");
        mPlayer.open(item, 0, 0, true, renderer(TV, "Bedroom TV"));

        // The transport state from HueyNetwork and `getState()` are compared as the raw codes each
        // side reports at every step.
        assertTrue(waitFor(() -> states().contains("STATE_PLAYING"), 20));
        assertEquals(1, HueyNetwork.transportState(TV));
        assertEquals(6, mPlayer.getState());
        assertEquals("gallery-app", last("STATE_PLAYING").getStringExtra(CB + "EXTRA_PLAYER_ID"));

        mPlayer.pause();
        assertTrue(waitFor(() -> states().contains("STATE_PAUSED"), 10));
        assertEquals(3, HueyNetwork.transportState(TV));
        assertEquals(7, mPlayer.getState());

        mPlayer.play();
        // The first PLAYING stays in the log, so resuming is detected as the count reaching 2.
        assertTrue(waitFor(() -> count("STATE_PLAYING") == 2, 10));
        assertEquals(1, HueyNetwork.transportState(TV));

        mPlayer.setVolume(40);
        assertTrue(waitFor(() -> volume() == 40, 10));

        // Release ends the session; the renderer's transport state is checked after the RELEASED
        // broadcast.
        mPlayer.release();
        assertTrue(waitFor(() -> states().contains("STATE_RELEASED"), 10));
        assertEquals(0, HueyNetwork.transportState(TV));
    }

    @Test
    public void playsMusicPlayQueueOnRendererToTheEnd() throws Exception {
        queue("111", "112");
        mPlayer.setPlayerId("music-app");
        // Opening the play-queue URI plays the queued rows; the second argument is the start
        // index, as `openUriList` with 1 later starts at the second photo.
        mPlayer.open(PlayqueueStore.Playqueue.getContentUri(), 0, 0, true, renderer(TV, "Bedroom TV"));

        assertTrue(waitFor(() -> states().contains("STATE_PLAYING"), 20));
        assertEquals(1, HueyNetwork.transportState(TV));
        assertEquals(6, mPlayer.getState());
        assertEquals(0, mPlayer.getPlayQueuePosition());

        mPlayer.pause();
        assertTrue(waitFor(() -> states().contains("STATE_PAUSED"), 10));
        assertEquals(3, HueyNetwork.transportState(TV));
        assertEquals(7, mPlayer.getState());

        mPlayer.play();
        assertTrue(waitFor(() -> count("STATE_PLAYING") == 2, 10));

        // Skipping sends STATE_SKIPPED with the new position 1, then a third PLAYING once the
        // second track starts.
        mPlayer.next();
        assertTrue(waitFor(() -> count("STATE_PLAYING") == 3, 20));
        assertEquals(1, last("STATE_SKIPPED").getIntExtra(CB + "EXTRA_PLAYLIST_POSITION", -1));
        assertEquals(1, mPlayer.getPlayQueuePosition());
        assertEquals(1, HueyNetwork.transportState(TV));

        // the second track is the last: seek near its end and let it finish
        mPlayer.setPlaybackPosition(9000);
        // On the last queue track, reaching the end yields IDLE marked completed at position 1
        // instead of a skip.
        assertTrue(waitFor(() -> last("STATE_IDLE") != null, 20));
        Intent idle = last("STATE_IDLE");
        assertTrue(idle.getBooleanExtra(CB + "EXTRA_TRACK_COMPLETED", false));
        assertEquals(1, idle.getIntExtra(CB + "EXTRA_PLAYLIST_POSITION", -1));
        assertEquals(0, HueyNetwork.transportState(TV));
        assertEquals(1, mPlayer.getState());
    }

    @Test
    public void mediaServerVideoPlaysToItsEnd() throws Exception {
        mPlayer.setPlayerId("video-app");
        Uri video = Uri.parse("content://com.draratro.huey.dlna.cds/" + SERVER + "/2{&}21");
        mPlayer.open(video, 0, 0, true, renderer(TV, "Bedroom TV"));
        assertTrue(waitFor(() -> states().contains("STATE_PLAYING"), 20));
        assertEquals(video.toString(), last("STATE_PLAYING").getStringExtra(CB + "EXTRA_TRACK_URI"));

        // near the end of the 30 s video: it finishes, and the player waits idle
        mPlayer.setPlaybackPosition(29000);
        assertTrue(waitFor(() -> last("STATE_IDLE") != null, 20));
        assertTrue(last("STATE_IDLE").getBooleanExtra(CB + "EXTRA_TRACK_COMPLETED", false));
        assertEquals(0, HueyNetwork.transportState(TV));
        assertEquals(1, mPlayer.getState());
        assertEquals(null, last("STATE_SKIPPED"));
    }

    @Test
    public void playQueueMovesOnWhenATrackEnds() throws Exception {
        queue("111", "112");
        mPlayer.open(PlayqueueStore.Playqueue.getContentUri(), 0, 0, true, renderer(TV, "Bedroom TV"));
        assertTrue(waitFor(() -> states().contains("STATE_PLAYING"), 20));

        // The same seek on the first of two tracks produces SKIPPED to position 1 and a second
        // PLAYING, the opposite of the last-track case above.
        mPlayer.setPlaybackPosition(9000);
        assertTrue(waitFor(() -> last("STATE_SKIPPED") != null, 20));
        assertEquals(1, last("STATE_SKIPPED").getIntExtra(CB + "EXTRA_PLAYLIST_POSITION", -1));
        assertTrue(waitFor(() -> count("STATE_PLAYING") == 2, 20));
        assertEquals(1, mPlayer.getPlayQueuePosition());
        assertEquals(1, HueyNetwork.transportState(TV));
    }

    @Test
    public void rendererLeavingWhilePlayingIsAnError() throws Exception {
        queue("111");
        mPlayer.open(PlayqueueStore.Playqueue.getContentUri(), 0, 0, true, renderer(TV, "Bedroom TV"));
        assertTrue(waitFor(() -> states().contains("STATE_PLAYING"), 20));

        // The renderer drops off the network mid-playback; the error title is compared with the
        // string PushServiceUtil maps for code 110.
        HueyNetwork.leave(TV);
        assertTrue(waitFor(() -> states().contains("STATE_ERROR"), 20));
        assertEquals(mApp.getString(PushServiceUtil.getErrorTitleId(110)),
                last("STATE_ERROR").getStringExtra(CB + "EXTRA_ERROR_TITLE"));
        assertEquals(3, mPlayer.getState());
    }

    /** A file of stubs/data/media as the media scanner would list it. */
    private Uri scanned(Uri table, String name, String mime) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, new File("stubs/data/media", name).getAbsolutePath());
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        v.put(MediaStore.MediaColumns.TITLE, name.substring(0, name.indexOf('.')));
        v.put(MediaStore.MediaColumns.SIZE, new File("stubs/data/media", name).length());
        return mApp.getContentResolver().insert(table, v);
    }

    @Test
    public void pushesLocalFilesThroughThePhonesMediaServer() throws Exception {
        // the user's media server switch stays off: the push service starts the server itself
        scanned(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "garden.mp4", "video/mp4");
        Uri sunset = scanned(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "sunset.jpg", "image/jpeg");
        Uri harbour = scanned(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "harbour.png", "image/png");

        mPlayer.setPlayerId("files-app");
        mPlayer.open(Uri.fromFile(new File("stubs/data/media/garden.mp4").getAbsoluteFile()), 0, 0, true,
                renderer(TV, "Bedroom TV"));
        assertTrue(waitFor(() -> states().contains("STATE_PLAYING"), 30));
        assertEquals(1, HueyNetwork.transportState(TV));

        List<Uri> photos = new ArrayList<>();
        photos.add(sunset);
        photos.add(harbour);
        // Starts the two-photo list at index 1, so harbour is the item reported as playing and the
        // queue position reads 1.
        mPlayer.openUriList(photos, 1, 0, true, renderer(TV, "Bedroom TV"));
        assertTrue(waitFor(() -> count("STATE_PLAYING") == 2, 30));
        assertEquals(harbour.toString(), last("STATE_PLAYING").getStringExtra(CB + "EXTRA_TRACK_URI"));
        assertEquals(1, mPlayer.getPlayQueuePosition());
    }

    @Test
    public void mediaServerVideoInAFormatTheRendererLacksIsAnError() throws Exception {
        mPlayer.setPlayerId("video-app");
        Uri item = Uri.parse("content://com.draratro.huey.dlna.cds/" + SERVER + "/2{&}21");
        // The same video that plays on TV is sent to SPEAKERS; the error state and SPEAKERS'
        // transport code are checked.
        mPlayer.open(item, 0, 0, true, renderer(SPEAKERS, "Living Room Speakers"));

        assertTrue(waitFor(() -> states().contains("STATE_ERROR"), 20));
        assertEquals(3, mPlayer.getState());
        assertEquals(6, HueyNetwork.transportState(SPEAKERS));
    }

    @Test
    public void rendererThatIsNotOnTheNetworkIsAnError() throws Exception {
        mPlayer.setPlayerId("video-app");
        Uri item = Uri.parse("content://com.draratro.huey.dlna.cds/" + SERVER + "/2{&}21");
        // This UDN is never listed by the control point; the error carries code 1 and the title
        // mapped from 140.
        mPlayer.open(item, 0, 0, true, renderer("uuid:not-on-this-network", "Old TV"));

        assertTrue(waitFor(() -> states().contains("STATE_ERROR"), 20));
        Intent error = last("STATE_ERROR");
        assertEquals(1, error.getIntExtra(CB + "EXTRA_ERROR_CODE", -1));
        assertEquals(mApp.getString(PushServiceUtil.getErrorTitleId(140)),
                error.getStringExtra(CB + "EXTRA_ERROR_TITLE"));
    }


    @Test
    public void stopsItselfAfterTheScheduledTime() throws Exception {
        // The MAIN action with SCHEDULE_TO_STOP of 180000 ms is a separate service instance from
        // mPush. 179 s of looper time leaves it running and 2 s more (181 s in total) passes the
        // deadline, with no real sleeping needed.
        Intent start = new Intent("android.intent.action.MAIN").setClass(mApp, PushServiceImpl.class)
                .putExtra("SCHEDULE_TO_STOP", 180000);
        ServiceController<PushServiceImpl> picked = Robolectric.buildService(PushServiceImpl.class, start)
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179));
        assertFalse(shadowOf(picked.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(picked.get()).isStoppedBySelf());
        picked.destroy();
    }
}
