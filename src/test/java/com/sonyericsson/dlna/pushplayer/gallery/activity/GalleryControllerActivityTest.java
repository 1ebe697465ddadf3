package com.sonyericsson.dlna.pushplayer.gallery.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.draratro.huey.dlna.DmsProvider;
import com.draratro.huey.dlna.HueyNetwork;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.library.devicemanager.util.DeviceInfoUtil;
import com.sonyericsson.dlna.pushplayer.gateway.activity.GatewayActivity;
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

/** Another app shares images and a video; the gallery controller shows them on a renderer. */
@RunWith(RobolectricTestRunner.class)
public class GalleryControllerActivityTest {
    private static final String TV = "uuid:5c9a3f00-0102-1010-8000-0011a0000102";

    private Application mApp;
    private ServiceController<UpnpServiceCp> mCp;
    private ServiceController<MediaService> mMedia;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        stubhost.StubHost.install(mApp);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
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
        // the renderer picked earlier in the renderer list
        DeviceInfoUtil.set(mApp, DeviceInfoUtil.UDN_KEY, TV);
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

    @Test
    public void showsSharedImagesAndVideoOnRenderer() throws Exception {
        ArrayList<Uri> shared = new ArrayList<>();
        shared.add(media("sunset.jpg"));
        shared.add(media("harbour.png"));
        shared.add(media("garden.mp4"));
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
        // Play on the status feedback screen
        shadowOf(activity).receiveResult(feedback, 1280, new Intent());

        assertTrue(waitFor(() -> HueyNetwork.transportState(TV) == 1, 30));
        TextView renderer = activity.findViewById(R.id.renderer_text);
        assertNotNull(renderer.getText());
    }
}
