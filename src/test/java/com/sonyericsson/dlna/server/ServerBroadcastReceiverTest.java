/*
 * Checks how ServerBroadcastReceiver answers a Wi-Fi connect broadcast. While PREF_ENABLED_VALUE
 * is unset, no start of DlnaDmsServerConnectionService may be recorded. Once it is set, the
 * receiver must start that service with ACTION_MAIN. The receiver component is enabled first, and
 * started services are read from Robolectric's record of them.
 */
package com.sonyericsson.dlna.server;

import com.sonyericsson.dlna.AppServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The phone's server comes back by itself when Wi-Fi connects, if the user turned it on. */
@RunWith(RobolectricTestRunner.class)
public class ServerBroadcastReceiverTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Marks Wi-Fi as connected through AppServices.setWifi, then sends
     * NETWORK_STATE_CHANGED_ACTION carrying the NetworkInfo that setWifi returns.
     */
    private void wifiConnects() {
        NetworkInfo wifi = AppServices.setWifi(mApp, true);
        mApp.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
    }

    @Test
    public void wifiConnectingStartsTheServerOnlyWhenTheSwitchIsOn() {
        mApp.getPackageManager().setComponentEnabledSetting(new ComponentName(mApp, ServerBroadcastReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        wifiConnects();
        // Idling the main looper delivers the broadcast before the started services are read.
        shadowOf(Looper.getMainLooper()).idle();
        // When nextServerStart gives null it has drained the whole record, so the second round
        // below sees only the starts made after this point.
        assertNull(nextServerStart());

        mApp.getSharedPreferences(PreferenceDef.PREF_DEFAULT, 0).edit()
                .putBoolean(PreferenceDef.PREF_ENABLED_VALUE, true).commit();
        wifiConnects();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = nextServerStart();
        assertEquals(Intent.ACTION_MAIN, start.getAction());
    }

    /** The next start of the server service; other services (the control point) may start too. */
    private Intent nextServerStart() {
        // getNextStartedService removes each intent it returns, so the other services skipped here
        // are gone from the record, and null means none is left.
        Intent start;
        while ((start = shadowOf(mApp).getNextStartedService()) != null) {
            if (DlnaDmsServerConnectionService.class.getName().equals(start.getComponent().getClassName())) {
                return start;
            }
        }
        return null;
    }
}
