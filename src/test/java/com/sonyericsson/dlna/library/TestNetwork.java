package com.sonyericsson.dlna.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.AppServices;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

/** Puts the phone on the stand-in network for the library and provider tests. */
public final class TestNetwork {
    private TestNetwork() {
    }

    /**
     * Creates the app's control-point service, gives it the start the app sends before it binds,
     * and hands its binder to every bind of it, as the system would for UpnpServiceCpUtil2's bind.
     */
    public static ServiceController<UpnpServiceCp> startControlPoint(Application app) {
        Intent bind = new Intent(app, UpnpServiceCp.class);
        ServiceController<UpnpServiceCp> cp = Robolectric.buildService(UpnpServiceCp.class,
                new Intent(bind).putExtra(UpnpServiceCp.CONTROL_POINT_TYPE, 0)
                        .putExtra(UpnpServiceCp.NETWORK_INTERFACE, "wlan0"))
                .create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, UpnpServiceCp.class), cp.get().onBind(bind));
        return cp;
    }

    /** Sets the Wi-Fi state; with broadcast, the system's network-state broadcast follows. */
    public static void setWifi(Application app, boolean on, boolean broadcast) {
        NetworkInfo ni = AppServices.setWifi(app, on);
        if (broadcast) {
            app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
        }
    }

    /** Connects Wi-Fi to a configured network that is secured (WPA-PSK) or open. */
    public static void setWifiSecurity(Application app, boolean secured) {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"home\"";
        config.allowedKeyManagement.set(secured ? WifiConfiguration.KeyMgmt.WPA_PSK
                : WifiConfiguration.KeyMgmt.NONE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(wm.addNetwork(config));
        shadowOf(wm).setConnectionInfo(info);
    }
}
