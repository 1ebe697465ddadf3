package com.sonyericsson.dlna.pushplayer.gallery.activity;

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
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Another app shares images and a video; the gallery controller shows them on a renderer. */
@RunWith(RobolectricTestRunner.class)
public class GalleryControllerActivityTest {
    private static final String TV = "uuid:5c9a3f00-0102-1010-8000-0011a0000102";

    private Application mApp;
    private ServiceController<UpnpServiceCp> mCp;
    private ServiceController<MediaService> mMedia;

    @Before
    public void setUp() throws Exception {
        HueyNetwork.reset();
        mApp = RuntimeEnvironment.getApplication();
        stubhost.StubHost.install(mApp);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        ((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);

        Robolectric.setupContentProvider(DmsProvider.class, UpnpServiceCp.AUTHORITY);
        mCp = Robolectric.buildService(UpnpServiceCp.class, new Intent(mApp, UpnpServiceCp.class))
                .create().startCommand(0, 1);
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(mApp, UpnpServiceCp.class),
                new ComponentName(mApp, UpnpServiceCp.class), mCp.get().onBind(new Intent()));
        mMedia = Robolectric.buildService(MediaService.class).create();
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(mApp, MediaService.class),
                new ComponentName(mApp, MediaService.class), mMedia.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        mMedia.destroy();
        mCp.destroy();
        HueyNetwork.reset();
    }

    private static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return condition.getAsBoolean();
    }

    private static Uri media(String name) {
        return Uri.fromFile(new File("stubs/data/media", name).getAbsoluteFile());
    }

    /** Shares the files to the app, picks the TV on the status screen and taps Play. */
    private GalleryControllerActivity shareAndPlay(String... names) throws Exception {
        ArrayList<Uri> shared = new ArrayList<>();
        for (String n : names) {
            shared.add(media(n));
        }
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
        Robolectric.buildActivity(GatewayActivity.class, send).setup();
        Intent gallery = shadowOf(mApp).getNextStartedActivity();
        assertEquals(GalleryControllerActivity.class.getName(), gallery.getComponent().getClassName());

        ActivityController<GalleryControllerActivity> c =
                Robolectric.buildActivity(GalleryControllerActivity.class, gallery).setup();
        GalleryControllerActivity activity = c.get();
        Intent feedback = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.sonyericsson.dlna.pushplayer.action.StatusFeedBack.View", feedback.getAction());
        // the status feedback screen: Wi-Fi on, the renderer found, Play
        ActivityController<StatusFeedBackActivity> sc =
                Robolectric.buildActivity(StatusFeedBackActivity.class, new Intent(feedback)).setup();
        StatusFeedBackActivity status = sc.get();
        assertTrue(waitFor(() -> ServiceStarter.isRegisterUdn(TV), 30));
        Button play = status.findViewById(R.id.play_button);
        assertFalse(play.isEnabled());
        // the renderer button opens the renderer list, where the TV is picked (the list stores it)
        status.findViewById(R.id.renderer_view).performClick();
        Intent list = shadowOf(status).getNextStartedActivityForResult().intent;
        assertEquals("com.sonyericsson.dlna.pushplayer.action.DlnaDeviceList.View", list.getAction());
        sc.pause().stop();
        DeviceInfoUtil.set(mApp, DeviceInfoUtil.UDN_KEY, TV);
        shadowOf(status).receiveResult(list, Activity.RESULT_OK, new Intent());
        sc.restart().resume();
        assertTrue(play.isEnabled());
        play.performClick();
        assertTrue(status.isFinishing());
        shadowOf(activity).receiveResult(feedback, shadowOf(status).getResultCode(),
                shadowOf(status).getResultIntent());

        return activity;
    }

    @Test
    public void showsSharedImagesAndVideoOnRenderer() throws Exception {
        GalleryControllerActivity activity = shareAndPlay("garden.mp4", "sunset.jpg", "harbour.png");
        assertTrue(waitFor(() -> transition(1, 0), 30));
        assertEquals(1, HueyNetwork.transportState(TV));
        assertEquals(mApp.getString(R.string.push_strings_player_playing_renderer_txt, "Bedroom TV"),
                ((TextView) activity.findViewById(R.id.renderer_text)).getText().toString());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.renderer_layout).getVisibility());

        // the TV leaves the network: it stops answering, which the player reports as a timeout
        HueyNetwork.leave(TV);
        String timeout = mApp.getString(R.string.push_strings_notification_summary_timeout_occurred_txt);
        assertTrue(waitFor(() -> notified(timeout), 30));

        // the memory card goes away: an error notification says so
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///storage/emulated/0")));
        String unavailable = mApp.getString(R.string.push_strings_notification_summary_memory_card_unavailable_txt);
        assertTrue(waitFor(() -> notified(unavailable), 20));
    }

    private boolean notified(String text) {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return true;
            }
        }
        return false;
    }

    /** The renderer reached the transport state while showing the shared item listNo. */
    private boolean transition(int state, int listNo) {
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            if ("com.sonyericsson.dlna.pushplayer.action.TRANSITION_COMPLETE".equals(i.getAction())
                    && i.getIntExtra("com.sonyericsson.dlna.pushplayer.extra.TRANSPORT_STATE", -1) == state
                    && i.getIntExtra("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_LIST_NO", -1) == listNo) {
                return true;
            }
        }
        return false;
    }
}
