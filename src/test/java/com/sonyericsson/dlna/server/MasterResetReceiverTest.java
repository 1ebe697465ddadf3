/*
 * Fills the app's stores with data, sends the com.sonyericsson.settings.MASTERRESET broadcast, and
 * checks that all of it was wiped. The stores are the default preference file, the
 * PreferenceManager defaults, a file in the files folder and the welcomeguide preference file.
 */
package com.sonyericsson.dlna.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MasterResetReceiverTest {

    @Test
    public void masterResetBroadcastClearsPreferencesAndFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(PreferenceDef.PREF_DEFAULT, 0).edit()
                .putBoolean(PreferenceDef.PREF_ENABLED_VALUE, true)
                .putString(PreferenceDef.PREF_FRIENDLY_NAME, "Kitchen phone").commit();
        // The key is KEY_CLIENT_PREF_PREFIX with 0 appended.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PreferenceDef.KEY_CLIENT_PREF_PREFIX + 0, "client").commit();
        app.getSharedPreferences("welcomeguide", 0).edit().putBoolean("first_time", false).commit();
        File stored = new File(app.getFilesDir(), "config.xml");
        try (FileOutputStream out = new FileOutputStream(stored)) {
            out.write(1);
        }

        app.sendBroadcast(new Intent("com.sonyericsson.settings.MASTERRESET"));
        // Robolectric delivers the broadcast only when the main looper is idled, so the asserts
        // must come after this line.
        ShadowLooper.idleMainLooper();

        assertTrue(app.getSharedPreferences(PreferenceDef.PREF_DEFAULT, 0).getAll().isEmpty());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
        assertFalse(stored.exists());
        // welcomeguide is checked through its file under dataDir/shared_prefs, so the file itself
        // must be deleted, not only emptied.
        assertFalse(new File(app.getApplicationInfo().dataDir, "shared_prefs/welcomeguide.xml").exists());
    }
}
