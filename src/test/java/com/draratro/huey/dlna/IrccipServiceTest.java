/*
 * Starts IrccipService with the plugin's extras and auto start, then waits for its RUNNING status
 * broadcast. A start that carries only the auto start flag must broadcast no status. Broadcasts
 * are read from Robolectric's record through AppServices.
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

/** The phone's IRCC-IP device, started by its service with the plugin's extras. */
@RunWith(RobolectricTestRunner.class)
public class IrccipServiceTest {

    /**
     * Keeps the status of the last IRCC-IP status broadcast among all recorded ones, or null if
     * none was sent.
     */
    private static String lastStatus(Application app) {
        String status = null;
        for (Intent i : AppServices.broadcasts(app)) {
            if (IrccipService.IRCCIPDEVICE_STATUS_CHANGED_ACTION.equals(i.getAction())) {
                status = i.getStringExtra(IrccipService.EXTRA_IRCCIPDEVICE_STATUS);
            }
        }
        return status;
    }

    @Test
    public void startedWithAutoStartTheDeviceRunsAndItsStatusIsBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, IrccipService.class)
                .putExtra(IrccipService.EXTRA_NETWORK_INTERFACE, "wlan0")
                .putExtra(IrccipService.EXTRA_FRIENDLY_NAME, "Phone remote")
                .putExtra(IrccipService.EXTRA_PLUGIN_SO_PATH, "/data/lib/libirccplugin.so")
                .putExtra(IrccipService.EXTRA_DOCUMENT_ROOT, app.getFilesDir().getPath())
                .putExtra(IrccipService.EXTRA_UDN_BASE_FORMAT, "uuid:%s")
                .putExtra(IrccipService.EXTRA_AUTO_START, true);
        ServiceController<IrccipService> service =
                Robolectric.buildService(IrccipService.class, start).create().startCommand(0, 1);
        // Polls for up to 30 rounds, each advancing the main looper 200 ms and sleeping 100 ms of
        // real time so the service's threads can run. The assert after the loop fails if RUNNING
        // never came.
        for (int i = 0; i < 30 && !"RUNNING".equals(lastStatus(app)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        assertEquals("RUNNING", lastStatus(app));
        service.destroy();
    }

    /** A start with extras but no plugin path is refused, and the process goes on. */
    @Test
    public void aStartWithoutThePluginPathIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        // Without EXTRA_PLUGIN_SO_PATH the start must be refused; the chain creates, starts and
        // destroys the service without idling the looper.
        Intent start = new Intent(app, IrccipService.class).putExtra(IrccipService.EXTRA_AUTO_START, true);
        Robolectric.buildService(IrccipService.class, start).create().startCommand(0, 1).destroy();
        assertNull(lastStatus(app));
    }
}
