package com.sonyericsson.dlna.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.TabletStorageProperty;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Browsing one media server of the stand-in network, as the home list starts it. */
@RunWith(RobolectricTestRunner.class)
public class CdsActivityTest {

    private static final String SERVER = "uuid:5c9a3f00-0001-1010-8000-0011a0000001";

    private Application mApp;
    private ActivityController<CdsActivity> mController;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        stubhost.StubHost.install(mApp);
        TestNetwork.startControlPoint(mApp);
    }

    /** Starts the browser the way HomeActivity does for a tapped server. */
    private CdsActivity start() {
        Intent intent = new Intent(mApp, CdsActivity.class)
                .putExtra("StorageProperty", new TabletStorageProperty())
                .putExtra("SERVER_UDN", SERVER)
                .putExtra("SERVER_FRIENDLY_NAME", "Living Room Media Server");
        mController = Robolectric.buildActivity(CdsActivity.class, intent).setup();
        return mController.get();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static AbsListView list(CdsActivity a) {
        ViewGroup body = a.findViewById(R.id.lib_body);
        for (int i = 0; i < body.getChildCount(); i++) {
            if (body.getChildAt(i) instanceof AbsListView
                    && body.getChildAt(i).getVisibility() == View.VISIBLE) {
                return (AbsListView) body.getChildAt(i);
            }
        }
        return null;
    }

    private static List<String> titles(CdsActivity a) {
        List<String> l = new ArrayList<>();
        AbsListView list = list(a);
        if (list != null) {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(R.id.text1);
                l.add(t.getText().toString());
            }
        }
        return l;
    }

    private static void click(CdsActivity a, String title) {
        AbsListView list = list(a);
        int pos = titles(a).indexOf(title);
        list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
    }

    private static String subTitle(CdsActivity a) {
        return ((TextView) a.findViewById(R.id.lib_head_sub_title)).getText().toString();
    }

    @Test
    public void rootShowsTheServerNameAndItsFolders() throws Exception {
        TestNetwork.setWifi(mApp, true, false);
        CdsActivity a = start();
        waitFor("root listed", () -> titles(a).size() == 3);
        assertEquals("Living Room Media Server", a.getActionBar().getTitle().toString());
        assertEquals(List.of("Music", "Video", "Photos"), titles(a));
    }

    @Test
    public void tappingAFolderDescendsAndBackClimbs() throws Exception {
        TestNetwork.setWifi(mApp, true, false);
        CdsActivity a = start();
        waitFor("root listed", () -> titles(a).size() == 3);
        click(a, "Music");
        waitFor("music listed", () -> titles(a).contains("Evening Tones"));
        assertEquals("Music", subTitle(a));
        click(a, "Evening Tones");
        waitFor("album listed", () -> titles(a).equals(List.of("First Tone", "Second Tone")));

        a.onBackPressed();
        waitFor("back in music", () -> titles(a).contains("Evening Tones"));
        a.onBackPressed();
        waitFor("back at root", () -> titles(a).equals(List.of("Music", "Video", "Photos")));
    }

    @Test
    public void tappingATrackOpensTheMusicViewerOnItsFolder() throws Exception {
        TestNetwork.setWifi(mApp, true, false);
        CdsActivity a = start();
        waitFor("root listed", () -> titles(a).size() == 3);
        click(a, "Music");
        waitFor("music listed", () -> titles(a).contains("Evening Tones"));
        click(a, "Evening Tones");
        waitFor("tracks listed", () -> titles(a).contains("Second Tone"));
        click(a, "Second Tone");
        Intent audio = shadowOf(a).getNextStartedActivity();
        if (audio == null) {
            audio = shadowOf(mApp).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, audio.getAction());
        assertEquals(SERVER, audio.getStringExtra("SERVER_UDN"));
        assertEquals(1, audio.getIntExtra("POSITION", -1));
        assertEquals("vnd.android.cursor.dir/object.item.audioItem", audio.getType());
    }

    @Test
    public void losingWifiShowsTheWifiErrorView() throws Exception {
        TestNetwork.setWifi(mApp, true, false);
        CdsActivity a = start();
        waitFor("root listed", () -> titles(a).size() == 3);
        TestNetwork.setWifi(mApp, false, true);
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = a.findViewById(R.id.error_title);
        assertNotNull(title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(a.getString(R.string.dlna_strings_home_wifi_status_not_connected_txt),
                title.getText().toString());
    }
}
