package com.sonyericsson.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher: the home screen's panes and what it starts. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static HomeActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), HomeActivity.class.getName());
        return Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
    }

    @Test
    public void withoutWifiShowsTheWifiPaneWhoseButtonOpensWifiSettings() {
        RuntimeEnvironment.getApplication().getSharedPreferences("welcomeguide", 0).edit()
                .putBoolean("first_time", false).commit();
        HomeActivity home = launch();

        TextView title = home.findViewById(R.id.error_title);
        assertEquals(home.getString(R.string.dlna_strings_home_wifi_status_not_connected_txt),
                title.getText().toString());
        assertNull(shadowOf(home).getNextStartedActivity());

        home.findViewById(R.id.error_handle_btn_long).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }
}
