/*
 * Drives the push player end to end: another app shares media, the gateway screen opens the
 * gallery controller, the status screen picks the TV renderer, and Play sends the first item to
 * it. setUp registers the control point and media service binders so that binding their intents
 * reaches them, and tearDown waits until the player allows a new one before the next test starts.
 * Progress is read from TRANSITION_COMPLETE and other broadcasts listed by AppServices and from
 * notifications, polled with waitFor. The tests cover playback, a pause from another package,
 * renderer loss, card removal, pause and resume, seeking to the end and moving to the next item.
 */
package com.sonyericsson.dlna.pushplayer.gallery.activity;

import com.sonyericsson.dlna.AppServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.draratro.huey.dlna.DmsProvider;
import com.draratro.huey.dlna.HueyNetwork;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.library.devicemanager.ServiceStarter;
import com.sonyericsson.dlna.library.devicemanager.util.DeviceInfoUtil;
import com.sonyericsson.dlna.pushplayer.gateway.activity.GatewayActivity;
import com.sonyericsson.dlna.pushplayer.gateway.activity.StatusFeedBackActivity;
import com.sonyericsson.dlna.pushplayer.service.MediaService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Another app shares images and a video; the gallery controller shows them on a renderer. */
@RunWith(RobolectricTestRunner.class)
public class GalleryControllerActivityTest {
    /**
     * UDN of the TV renderer the shared items are played on.
     */
    private static final String TV = "uuid:5c9a3f00-0102-1010-8000-0011a0000102";

    private Application mApp;
    private ServiceController<UpnpServiceCp> mCp;
    private ServiceController<MediaService> mMedia;

    @Before
    public void setUp() throws Exception {
        HueyNetwork.reset();
        mApp = RuntimeEnvironment.getApplication();
        stubhost.StubHost.install(mApp);
        // Storage starts mounted, so the card-removal step later has a change to report.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppServices.setWifi(mApp, true);

        Robolectric.setupContentProvider(DmsProvider.class, UpnpServiceCp.AUTHORITY);
        mCp = Robolectric.buildService(UpnpServiceCp.class, new Intent(mApp, UpnpServiceCp.class))
                .create().startCommand(0, 1);
        // Binding either intent hands back the binder of the service built here, so activities and
        // the player talk to these instances.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(mApp, UpnpServiceCp.class),
                new ComponentName(mApp, UpnpServiceCp.class), mCp.get().onBind(new Intent()));
        mMedia = Robolectric.buildService(MediaService.class).create();
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(mApp, MediaService.class),
                new ComponentName(mApp, MediaService.class), mMedia.get().onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        mMedia.destroy();
        // The player closes on a thread of its own that waits for the streaming server's STOPPED
        // broadcast on the main looper; until then no new player can be made (a later test's).
        Class<?> player = Class.forName("com.sonyericsson.dlna.pushplayer.media.impl.PlayerBase");
        // Reads PlayerBase's static sIsCreateAllowed by reflection, for up to 20 s.
        waitFor(() -> (Boolean) ReflectionHelpers.getStaticField(player, "sIsCreateAllowed"), 20);
        mCp.destroy();
        HueyNetwork.reset();
    }

    private static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Up to seconds × 10 rounds of 100 ms sleep plus 200 ms looper time, stopping early once
        // the condition holds; for 30 that is 300 rounds, about 30 s of sleep and 60 s of looper
        // time. It returns the final check so callers can assert either outcome.
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return condition.getAsBoolean();
    }

    private static Uri media(String name) {
        // Resolved against the working directory, so the media files must be present on that
        // relative path.
        return Uri.fromFile(new File("stubs/data/media", name).getAbsoluteFile());
    }

    /** Shares the files to the app, picks the TV on the status screen and taps Play. */
    private GalleryControllerActivity shareAndPlay(Uri... uris) throws Exception {
        ArrayList<Uri> shared = new ArrayList<>(Arrays.asList(uris));
        // A multi-item share of any type; GatewayActivity must hand it on to
        // GalleryControllerActivity.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
        Robolectric.buildActivity(GatewayActivity.class, send).setup();
        Intent gallery = shadowOf(mApp).getNextStartedActivity();
        assertEquals(GalleryControllerActivity.class.getName(), gallery.getComponent().getClassName());

        ActivityController<GalleryControllerActivity> c =
                Robolectric.buildActivity(GalleryControllerActivity.class, gallery).setup();
        GalleryControllerActivity activity = c.get();
        // The gallery first asks the status feedback screen for a result, and playback starts only
        // once that result comes back below.
        Intent feedback = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.sonyericsson.dlna.pushplayer.action.StatusFeedBack.View", feedback.getAction());
        // the status feedback screen: Wi-Fi on, the renderer found, Play
        ActivityController<StatusFeedBackActivity> sc =
                Robolectric.buildActivity(StatusFeedBackActivity.class, new Intent(feedback)).setup();
        StatusFeedBackActivity status = sc.get();
        // Waits up to 30 s for the TV's UDN to be registered; Play stays disabled while no
        // renderer is chosen.
        assertTrue(waitFor(() -> ServiceStarter.isRegisterUdn(TV), 30));
        Button play = status.findViewById(R.id.play_button);
        assertFalse(play.isEnabled());
        // the renderer button opens the renderer list, where the TV is picked (the list stores it)
        status.findViewById(R.id.renderer_view).performClick();
        Intent list = shadowOf(status).getNextStartedActivityForResult().intent;
        assertEquals("com.sonyericsson.dlna.pushplayer.action.DlnaDeviceList.View", list.getAction());
        // The list activity isn't run: the status screen is stopped, the TV's UDN is stored where
        // the list would store it, the OK result is delivered, and restart and resume let the
        // screen read the choice back, enabling Play.
        sc.pause().stop();
        DeviceInfoUtil.set(mApp, DeviceInfoUtil.UDN_KEY, TV);
        shadowOf(status).receiveResult(list, Activity.RESULT_OK, new Intent());
        sc.restart().resume();
        assertTrue(play.isEnabled());
        play.performClick();
        // Tapping Play finishes the status screen; its result code and data are forwarded to the
        // gallery as its activity result.
        assertTrue(status.isFinishing());
        shadowOf(activity).receiveResult(feedback, shadowOf(status).getResultCode(),
                shadowOf(status).getResultIntent());

        return activity;
    }

    @Test
    public void showsSharedImagesAndVideoOnRenderer() throws Exception {
        GalleryControllerActivity activity = shareAndPlay(media("garden.mp4"), media("sunset.jpg"),
                media("harbour.png"));
        // Waits for the first shared item, list number 0, to reach transport state 1, which the TV
        // itself must also report.
        assertTrue(waitFor(() -> transitions(1, 0) > 0, 30));
        assertEquals(1, HueyNetwork.transportState(TV));
        assertEquals(mApp.getString(R.string.push_strings_player_playing_renderer_txt, "Bedroom TV"),
                ((TextView) activity.findViewById(R.id.renderer_text)).getText().toString());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.renderer_layout).getVisibility());

        // another app broadcasts the player's pause: the TV plays on
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(mApp.getPackageManager()).installPackage(other);
        // The pause comes from a different package's context; no state-3 transition may follow
        // within 6 s, and the TV must still be in state 1.
        mApp.createPackageContext(other.packageName, 0)
                .sendBroadcast(new Intent("com.sonyericsson.dlna.pushplayer.action.PAUSE"));
        assertFalse(waitFor(() -> transitions(3, 0) > 0, 6));
        assertEquals(1, HueyNetwork.transportState(TV));

        // the TV leaves the network: it stops answering, which the player reports as a timeout
        HueyNetwork.leave(TV);
        // After the TV leaves, a notification with this timeout text is expected within 30 s.
        String timeout = mApp.getString(R.string.push_strings_notification_summary_timeout_occurred_txt);
        assertTrue(waitFor(() -> notified(timeout), 30));

        // the memory card goes away: an error notification says so
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The storage state changes first so that, when the eject broadcast arrives, storage
        // already reads as removed.
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///storage/emulated/0")));
        String unavailable = mApp.getString(R.string.push_strings_notification_summary_memory_card_unavailable_txt);
        assertTrue(waitFor(() -> notified(unavailable), 20));
    }

    @Test
    public void pausesSeeksToTheEndOfTheVideoAndMovesOnToThePhoto() throws Exception {
        // the gallery app shares what the media scanner listed
        ContentValues v = new ContentValues();
        // Rows inserted into MediaStore give the share content URIs instead of file URIs, as a
        // gallery app would send.
        v.put(MediaStore.MediaColumns.DATA, new File("stubs/data/media/garden.mp4").getAbsolutePath());
        v.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        v.put(MediaStore.MediaColumns.TITLE, "garden");
        v.put(MediaStore.Video.VideoColumns.DURATION, 30000);
        Uri video = mApp.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        // The same ContentValues are reused for the photo: DATA, MIME type and title are
        // overwritten and the video-only DURATION removed.
        v.put(MediaStore.MediaColumns.DATA, new File("stubs/data/media/sunset.jpg").getAbsolutePath());
        v.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        v.put(MediaStore.MediaColumns.TITLE, "sunset");
        v.remove(MediaStore.Video.VideoColumns.DURATION);
        Uri photo = mApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        GalleryControllerActivity activity = shareAndPlay(video, photo);
        // Exactly one state-1 transition for item 0 confirms that playback started once before the
        // icon is toggled.
        assertTrue(waitFor(() -> transitions(1, 0) == 1, 30));
        ImageView playIcon = activity.findViewById(R.id.play_icon);
        assertTrue(waitFor(() -> playIcon.getVisibility() == View.VISIBLE && playIcon.isEnabled(), 10));

        // The play icon toggles the TV between states 3 and 1; after each tap the test waits for
        // that state to be counted once more.
        playIcon.performClick();
        assertTrue(waitFor(() -> transitions(3, 0) == 1, 20));
        assertEquals(3, HueyNetwork.transportState(TV));
        // Waits for the icon to be enabled again before tapping it a second time.
        assertTrue(waitFor(playIcon::isEnabled, 10));
        playIcon.performClick();
        assertTrue(waitFor(() -> transitions(1, 0) == 2, 20));
        assertEquals(1, HueyNetwork.transportState(TV));

        // drag the bar to 95% of the 30 s video: the TV seeks there and soon reaches the end
        SeekBar bar = activity.findViewById(R.id.seekBar);
        assertTrue(waitFor(bar::isEnabled, 10));
        // setProgress alone doesn't report the start and end of a drag, so the listener is called
        // around it the way a touch would.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // Multiplying before dividing keeps the result nonzero: with a max of 1000 this gives 950,
        // while max * (95 / 100) would be 0.
        bar.setProgress(bar.getMax() * 95 / 100);
        drag.onStopTrackingTouch(bar);
        // The END_OF_MEDIA broadcast comes first, then a state-0 transition for item 0, with the
        // play icon hidden afterwards.
        assertTrue(waitFor(() -> sent("com.sonyericsson.dlna.pushplayer.action.END_OF_MEDIA"), 30));
        assertTrue(waitFor(() -> transitions(0, 0) > 0, 10));
        assertEquals(View.GONE, playIcon.getVisibility());

        // next: the photo's thumbnail in the carousel
        Gallery carousel = activity.findViewById(R.id.thumbnail_gallery);
        // Position and id 1 select the second shared item, the photo, which must then reach state
        // 1 as list number 1.
        carousel.performItemClick(null, 1, 1);
        assertTrue(waitFor(() -> transitions(1, 1) > 0, 30));
        assertEquals(1, HueyNetwork.transportState(TV));
    }

    private boolean sent(String action) {
        // True if any recorded broadcast carries the action.
        for (Intent i : AppServices.broadcasts(mApp)) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** How often the renderer reached the transport state while showing the shared item listNo. */
    private int transitions(int state, int listNo) {
        int n = 0;
        for (Intent i : AppServices.broadcasts(mApp)) {
            // The -1 defaults never equal the state and list numbers the tests ask for, so intents
            // missing either extra are not counted.
            if ("com.sonyericsson.dlna.pushplayer.action.TRANSITION_COMPLETE".equals(i.getAction())
                    && i.getIntExtra("com.sonyericsson.dlna.pushplayer.extra.TRANSPORT_STATE", -1) == state
                    && i.getIntExtra("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_LIST_NO", -1) == listNo) {
                n++;
            }
        }
        return n;
    }

    private boolean notified(String text) {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // String.valueOf turns a missing text into "null" instead of throwing, so
            // notifications without text simply don't match.
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return true;
            }
        }
        return false;
    }
}
