/*
 * Robolectric tests for StatusFeedBackActivity, each opening it through `open()` with the View
 * action and an ERROR_LEVEL of 0. The first test checks the screen before any renderer is chosen:
 * a welcome dialog, the not-selected renderer title, a disabled Play button and the result code
 * left by the back key. The second test stores a renderer UDN and a false first_time flag, so no
 * dialog appears. It then runs PlayerMasterResetReceiver and checks that the UDN is gone and that
 * the next open shows a dialog and the not-selected title again.
 */
package com.sonyericsson.dlna.pushplayer.gateway.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.sonyericsson.dlna.AppServices;
import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.library.devicemanager.util.DeviceInfoUtil;
import com.sonyericsson.dlna.pushplayer.PlayerMasterResetReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The status feedback screen before the gallery plays: Wi-Fi, renderer, storage, Play. */
@RunWith(RobolectricTestRunner.class)
public class StatusFeedBackActivityTest {
    /**
     * UDN written through DeviceInfoUtil as the chosen renderer in the reset test.
     */
    private static final String TV = "uuid:5c9a3f00-0102-1010-8000-0011a0000102";

    private Application mApp;

    @Before
    public void setUp() {
        // Runs before every test, so each `open()` starts from an application with StubHost
        // installed and Wi-Fi reported on.
        mApp = RuntimeEnvironment.getApplication();
        stubhost.StubHost.install(mApp);
        AppServices.setWifi(mApp, true);
    }

    /**
     * Nothing else needs to be seeded for a plain open; the renderer and the first-run flag come
     * from whatever the test stored beforehand.
     */
    private StatusFeedBackActivity open() {
        Intent i = new Intent("com.sonyericsson.dlna.pushplayer.action.StatusFeedBack.View")
                .putExtra("com.sonyericsson.dlna.pushplayer.extra.ERROR_LEVEL", 0);
        // `setup()` drives create, start and resume, so any dialog shown during those steps is
        // already visible to ShadowDialog when this returns.
        return Robolectric.buildActivity(StatusFeedBackActivity.class, i).setup().get();
    }

    @Test
    public void welcomesAndOffersNoPlayWithoutRenderer() {
        StatusFeedBackActivity first = open();
        // The latest shown dialog is cast to AlertDialog so its title can be read through the
        // shadow.
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.push_strings_welcome_dialog_title_txt),
                shadowOf(welcome).getTitle().toString());
        // no renderer picked yet
        assertEquals(mApp.getString(R.string.push_strings_feedback_renderer_status_not_selected_txt),
                ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertFalse(((Button) first.findViewById(R.id.play_button)).isEnabled());
        // Close gives 1281 to the gallery
        first.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key leaves this raw result code on the activity; it is compared as the number
        // the calling app receives.
        assertEquals(1281, shadowOf(first).getResultCode());

    }

    @Test
    public void masterResetForgetsRendererAndWelcome() {
        // what the renderer list and the shown gallery player store
        DeviceInfoUtil.set(mApp, DeviceInfoUtil.UDN_KEY, TV);
        // Writing first_time as false to the package's preferences file is what keeps the welcome
        // dialog away, as the null check after `open()` shows.
        mApp.getSharedPreferences("com.sonyericsson.dlna.pushplayer", Context.MODE_PRIVATE).edit()
                .putBoolean("first_time", false).commit();
        open();
        assertEquals(null, ShadowDialog.getLatestDialog());

        // The receiver is called directly with the reset action instead of through a broadcast, so
        // the reset has finished before the asserts run.
        new PlayerMasterResetReceiver().onReceive(mApp, new Intent("com.sonyericsson.settings.MASTERRESET"));

        assertEquals("", DeviceInfoUtil.get(mApp, DeviceInfoUtil.UDN_KEY));
        // A fresh activity is built after the reset so it reads the cleared state, not the state
        // it started with.
        StatusFeedBackActivity after = open();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(mApp.getString(R.string.push_strings_feedback_renderer_status_not_selected_txt),
                ((TextView) after.findViewById(R.id.title)).getText().toString());
    }
}
