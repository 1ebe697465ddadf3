/*
 * Checks two effects of DlnaApplication.onCreate under Robolectric: the display density it stores
 * for getDensityDpi, and whether DMSMainActivity stays enabled. Robolectric runs onCreate before
 * each test, so the second test sets the system property and then calls onCreate again itself.
 */
package com.sonyericsson.dlna;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.sonyericsson.dlna.server.DMSMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

/** What DlnaApplication.onCreate sets up for the process. */
@RunWith(RobolectricTestRunner.class)
public class DlnaApplicationTest {

    /**
     * Reads the enabled state recorded for DMSMainActivity. DEFAULT means no setting was written,
     * and DISABLED means onCreate turned the screen off.
     */
    private static int dmsState(DlnaApplication app) {
        return app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(app, DMSMainActivity.class));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void cachesDensityAndKeepsTheMediaServerScreenByDefault() {
        DlnaApplication app = (DlnaApplication) RuntimeEnvironment.getApplication();
        assertEquals(DisplayMetrics.DENSITY_XHIGH, DlnaApplication.getDensityDpi());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, dmsState(app));
    }

    @Test
    public void disablesTheMediaServerScreenWhenThePropertyTurnsTheServerOff() {
        DlnaApplication app = (DlnaApplication) RuntimeEnvironment.getApplication();
        ShadowSystemProperties.override("ro.sony.dlna_dms.enabled", "false");
        app.onCreate();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, dmsState(app));
    }
}
