/*
 * Seeds the push player's stored state: a UDN, a default-preferences entry, the player's own
 * preferences file and an unrelated file in shared_prefs. It then delivers the master-reset
 * broadcast straight to the receiver, runs the main looper so posted work finishes, and expects
 * all of it gone.
 */
package com.sonyericsson.dlna.pushplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.sonyericsson.dlna.library.devicemanager.util.DeviceInfoUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayerMasterResetReceiverTest {

    @Test
    public void masterResetClearsThePlayersSettingsAndPreferenceFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceInfoUtil.set(app, DeviceInfoUtil.UDN_KEY, "uuid:5c9a3f00-0102-1010-8000-0011a0000102");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("shown", true).commit();
        app.getSharedPreferences("com.sonyericsson.dlna.pushplayer", Context.MODE_PRIVATE).edit()
                .putInt("volume", 3).commit();
        // A one-byte file in shared_prefs that no preferences object wrote; the reset is expected
        // to delete it too, not just the preferences it opened.
        File other = new File(app.getApplicationInfo().dataDir, "shared_prefs/gallery_state.xml");
        try (FileOutputStream out = new FileOutputStream(other)) {
            out.write('<');
        }

        new PlayerMasterResetReceiver().onReceive(app, new Intent("com.sonyericsson.settings.MASTERRESET"));
        // Without this the checks would run before work the receiver posted to the main looper.
        ShadowLooper.idleMainLooper();

        assertEquals("", DeviceInfoUtil.get(app, DeviceInfoUtil.UDN_KEY));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
        assertTrue(app.getSharedPreferences("com.sonyericsson.dlna.pushplayer", Context.MODE_PRIVATE)
                .getAll().isEmpty());
        assertFalse(other.exists());
    }
}
