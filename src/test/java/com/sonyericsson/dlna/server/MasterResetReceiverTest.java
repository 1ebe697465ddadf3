package com.sonyericsson.dlna.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MasterResetReceiverTest {
    @Test
    public void masterResetBroadcastClearsPreferencesAndFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("k", "v").commit();
        context.getSharedPreferences(PreferenceDef.PREF_DEFAULT, 0).edit().putInt("n", 1).commit();
        File kept = new File(new File(context.getFilesDir(), "sub"), "f.bin");
        kept.getParentFile().mkdirs();
        new FileOutputStream(kept).close();

        context.sendBroadcast(new Intent("com.sonyericsson.settings.MASTERRESET")
                .setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();

        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("k"));
        assertFalse(context.getSharedPreferences(PreferenceDef.PREF_DEFAULT, 0).contains("n"));
        assertFalse(kept.exists());
        assertTrue(context.getFilesDir().list() == null || context.getFilesDir().list().length == 0);
    }
}
