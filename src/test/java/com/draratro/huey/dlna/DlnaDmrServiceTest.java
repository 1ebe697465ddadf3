/*
 * Starts DlnaDmrService as another app would and checks three things: it broadcasts RUNNING, a
 * start without the plugin path broadcasts no status, and control point actions sent through
 * HueyNetwork drive the player app and the AV transport state. Broadcasts are read from
 * Robolectric's record through AppServices. The helpers keep the main looper moving while the
 * service works on other threads.
 */
package com.draratro.huey.dlna;

import com.sonyericsson.dlna.AppServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.concurrent.Future;

import stubhost.DmrPlayerStandIn;
import stubhost.StubHost;

/** The phone's renderer (DMR), started by its service with the plugin's extras. */
@RunWith(RobolectricTestRunner.class)
public class DlnaDmrServiceTest {

    /**
     * Scans every recorded broadcast and keeps the status of the last DMR status change, so a
     * later RUNNING overrides an earlier status; null means none was sent.
     */
    private static String lastStatus(Application app) {
        String status = null;
        for (Intent i : AppServices.broadcasts(app)) {
            if (DlnaDmrService.DMR_STATUS_CHANGED_ACTION.equals(i.getAction())) {
                status = i.getStringExtra(DlnaDmrService.EXTRA_DMR_STATUS);
            }
        }
        return status;
    }

    /** Starts the service as another app does, with the plugin's extras and auto start. */
    private static ServiceController<DlnaDmrService> start(Application app) throws Exception {
        Intent start = new Intent(app, DlnaDmrService.class)
                .putExtra(DlnaDmrService.EXTRA_NETWORK_INTERFACE, "wlan0")
                .putExtra(DlnaDmrService.EXTRA_FRIENDLY_NAME, "Phone renderer")
                .putExtra(DlnaDmrService.EXTRA_PLUGIN_SO_PATH, "/data/lib/libdmrplugin.so")
                .putExtra(DlnaDmrService.EXTRA_DOCUMENT_ROOT, app.getFilesDir().getPath())
                .putExtra(DlnaDmrService.EXTRA_UDN_BASE_FORMAT, "uuid:%s")
                .putExtra(DlnaDmrService.EXTRA_AUTO_START, true);
        ServiceController<DlnaDmrService> service =
                Robolectric.buildService(DlnaDmrService.class, start).create().startCommand(0, 1);
        // Waits up to 30 rounds until RUNNING is seen, each round idling the main looper by 200 ms
        // of its clock and sleeping 100 ms of real time. It does not fail by itself, so callers
        // assert the status.
        for (int i = 0; i < 30 && !"RUNNING".equals(lastStatus(app)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        return service;
    }

    @Test
    public void startedWithAutoStartTheDeviceRunsAndItsStatusIsBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<DlnaDmrService> service = start(app);
        assertEquals("RUNNING", lastStatus(app));
        service.destroy();
    }

    /** A start with extras but no plugin path is refused, and the process goes on. */
    @Test
    public void aStartWithoutThePluginPathIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        // Only the auto start extra is set, so the plugin path and every other extra are missing.
        Intent start = new Intent(app, DlnaDmrService.class).putExtra(DlnaDmrService.EXTRA_AUTO_START, true);
        Robolectric.buildService(DlnaDmrService.class, start).create().startCommand(0, 1).destroy();
        // Null shows that no status change of this action was broadcast at all.
        assertNull(lastStatus(app));
    }

    /** A control point's action on the renderer, answered while the main looper runs. */
    private static int answer(String action, String... args) throws Exception {
        // The future completes only as the main looper runs, so the loop idles it by 100 ms and
        // sleeps 20 ms between checks until the answer is ready.
        Future<Integer> answer = HueyNetwork.controlRenderer(action, args);
        while (!answer.isDone()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return answer.get();
    }

    private static String transportState(DlnaDmrService service) throws Exception {
        // Reads the AV transport's state variables through the service's own binder, as a bound
        // client would; returns null if TransportState is not among them.
        StateVar[] vars = IDlnaDmrService.Stub.asInterface(service.onBind(new Intent()))
                .getStateVariables(DlnaDmrService.SERVICE_ID_AV_TRANSPORT, 0);
        for (StateVar v : vars) {
            if (v.getName().equals("TransportState")) {
                return v.getValue();
            }
        }
        return null;
    }

    @Test
    public void aControlPointPlaysLoopbackMediaThroughThePlayerApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubHost.install(app);
        ServiceController<DlnaDmrService> service = start(app);
        DmrPlayerStandIn.Controller player = DmrPlayerStandIn.controller(0);
        // Two files in a row check that a second SetAVTransportURI replaces the first and that
        // each file plays from the loopback server's media path.
        for (String file : new String[] { "tone.wav", "garden.mp4" }) {
            String url = HueyNetwork.baseUrl() + "/media/" + file;
            assertEquals(0, answer("SetAVTransportURI", url));
            assertEquals(0, answer("Play"));
            assertEquals(url, player.uri());
            // As the asserts pair them, player state 1 goes with TransportState PLAYING, 3 with
            // PAUSED_PLAYBACK and 0 with STOPPED.
            assertEquals(1, player.state());
            assertEquals("PLAYING", transportState(service.get()));
        }
        assertEquals(0, answer("Pause"));
        assertEquals(3, player.state());
        assertEquals("PAUSED_PLAYBACK", transportState(service.get()));
        assertEquals(0, answer("Stop"));
        assertEquals(0, player.state());
        assertEquals("STOPPED", transportState(service.get()));
        service.destroy();
    }
}
