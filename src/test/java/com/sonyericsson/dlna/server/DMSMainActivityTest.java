package com.sonyericsson.dlna.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.TextView;

import com.draratro.huey.dlna.HueyNetwork;
import com.sonyericsson.dlna.AppServices;
import com.sonyericsson.dlna.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The media server screen: its switch runs the phone's server (issue: DMS and its clients). */
@RunWith(RobolectricTestRunner.class)
public class DMSMainActivityTest {
    private Application mApp;
    private AppServices mServices;

    @Before
    public void setUp() {
        HueyNetwork.reset();
        mApp = RuntimeEnvironment.getApplication();
        ((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mApp.getSharedPreferences(PreferenceDef.PREF_DEFAULT, 0).edit()
                .putBoolean(PreferenceDef.PREF_FIRST_TIME, false).commit();
        mServices = AppServices.install(mApp);
    }

    @After
    public void tearDown() {
        mServices.shutdown();
        HueyNetwork.reset();
    }

    @Test
    public void switchStartsAndStopsTheServerWithItsNotification() throws Exception {
        DMSMainActivity activity = Robolectric.buildActivity(DMSMainActivity.class).setup().get();
        TextView summary = activity.findViewById(R.id.summary);
        CheckBox checkBox = activity.findViewById(R.id.checkbox);
        String off = activity.getString(R.string.mdms_strings_main_dms_menu_status_desc_turned_off_txt);
        mServices.settle(2000, () -> off.contentEquals(summary.getText()));
        assertEquals(off, summary.getText().toString());
        assertFalse(checkBox.isChecked());

        activity.findViewById(R.id.checkbox_view).performClick();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        mServices.settle(5000, () -> shadowOf(nm).getNotification(4660) != null
                && activity.findViewById(R.id.checkbox_view).isEnabled());

        assertTrue(checkBox.isChecked());
        assertTrue(DmsUtil.getCheckBox(mApp));
        assertNotNull(shadowOf(nm).getNotification(4660));
        String on = activity.getString(R.string.mdms_strings_main_dms_menu_status_desc_turned_on_txt);
        assertTrue(summary.getText().toString().startsWith(on.substring(0, on.indexOf('%'))));

        activity.findViewById(R.id.checkbox_view).performClick();
        mServices.settle(5000, () -> shadowOf(nm).getNotification(4660) == null
                && off.contentEquals(summary.getText()));

        assertFalse(checkBox.isChecked());
        assertNull(shadowOf(nm).getNotification(4660));
        assertEquals(off, summary.getText().toString());
    }
}
