/*
 * Does process-wide setup when the application starts. onCreate registers a receiver for Wi-Fi P2P
 * connection, state and this-device changes, and caches the default display's density in a static
 * field that getDensityDpi serves to other classes. It then initialises DeviceCategory and
 * disables the DMS main activity when a read-only system property turns the DMS off. getDensityDpi
 * returns 0 until onCreate has run.
 */
package com.sonyericsson.dlna;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.sonyericsson.dlna.common.DeviceCategory;
import com.sonyericsson.dlna.common.WifiP2pStateReceiver;
import com.sonyericsson.dlna.server.DMSMainActivity;

/**
 * Semc DLNA application.
 */
public class DlnaApplication extends Application {

    private static final String TAG = "SemcDlna: DlnaApplication: ";
    /**
     * Hardware screen density dpi.
     */
    private static int densityDpi = 0;
    /**
     * Build type of user builds.
     */
    private static final String APPLICATION_BUILD_TYPE = "user";

    /**
     * Property name for DMS enabled. Boolean type.
     */
    private static final String DLNA_DMS_ENABLED_PROPERTY_NAME = "ro.sony.dlna_dms.enabled";

    /**
     * Get screen density dpi information.
     *
     * @return
     *      the current screen density dpi one of the following values.
     *      {@link DisplayMetrics#DENSITY_LOW}, {@link DisplayMetrics#DENSITY_MEDIUM},
     *      {@link DisplayMetrics#DENSITY_HIGH}, {@link DisplayMetrics#DENSITY_XHIGH},
     *      {@link DisplayMetrics#DENSITY_TVDPI}
     */
    public static int getDensityDpi() {
        return densityDpi;
    }

    /**
     * Set Screen density dpi.
     *
     * @param dm
     *            Display metrics.
     */
    private static void setDensityDpi(final DisplayMetrics dm) {
        // Only the int densityDpi is kept, not the DisplayMetrics object, and it is set only from
        // onCreate, so later display changes are not picked up here.
        densityDpi = dm.densityDpi;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        WifiP2pStateReceiver wifiP2pStateReceiver = new WifiP2pStateReceiver(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        // The receiver is registered on the Application itself and nothing in this class
        // unregisters it, so it stays active for the life of the process.
        registerReceiver(wifiP2pStateReceiver, filter);

        // Get screen density dpi.
        final DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        DlnaApplication.setDensityDpi(dm);

        PackageManager pm = getPackageManager();

        // initialize device category
        DeviceCategory.initDeviceCategory(getApplicationContext());

        // Defaults to true, so the DMS stays enabled unless the property exists and reads false.
        boolean dmsEnabled = SystemProperties.getBoolean(
                DLNA_DMS_ENABLED_PROPERTY_NAME, true);

        if (!dmsEnabled) {
            ComponentName component = new ComponentName(this, DMSMainActivity.class);
            // DONT_KILL_APP keeps the running process alive during the change, and PackageManager
            // persists the disabled state, so the activity stays disabled across restarts until
            // something re-enables it.
            pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            Log.d(TAG, "DMS function disabled.");
        } else {
            Log.d(TAG, "DMS function enabled.");
        }

        // build type
        if (APPLICATION_BUILD_TYPE.equals(Build.TYPE)) {
            // Only builds whose Build.TYPE equals "user" log here; other build types take no
            // action.
            Log.d(TAG, "Build type: " + Build.TYPE);

        }

    }
}
