/*
 * Keeps the device category in a static field that callers read through getDeviceCategory once
 * initDeviceCategory(Context) has run, and which stays null until then. Initialization starts from
 * PHONE and switches to the Pollux tablet when a boolean resource is set. A scan of the system
 * shared library names can then override that with a dual or single screen tablet.
 */
package com.sonyericsson.dlna.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.sonyericsson.dlna.R;

/**
 * Util class to check the device type
 */
public class DeviceCategory {

    private static final String TAG = "SemcDlna: DeviceCategory: ";

    /**
     * Written only by the initializers and never reset, so a second initialization recomputes it
     * from PHONE.
     */
    private static Category mCategory;

    /**
     * Get the current device type
     *
     * @return Type of the device
     */
    public static Category getDeviceCategory() {
        return mCategory;
    }

    /**
     * The first library name with a dual or single prefix decides the result, and the loop stops
     * there. Names starting with com.draratro.tablet but with neither sub-prefix leave the category
     * unchanged.
     */
    private static void initDeviceCategory(final PackageManager pm) {
        String[] mSystemSharedLibs = pm.getSystemSharedLibraryNames();
        if (mSystemSharedLibs != null) {
            for (String s : mSystemSharedLibs) {
                if (s != null && s.startsWith("com.draratro.tablet")) {
                    if (s.startsWith("com.draratro.tablet.dual")) { // Dual
                        mCategory = Category.TABLET_DUAL;
                        break;
                    } else if (s.startsWith("com.draratro.tablet.single")) { // Single
                        mCategory = Category.TABLET_SINGLE;
                        break;
                    }
                }
            }
        }
        // Relies on the caller having set a default category first, which the public initializer
        // does before calling this method.
        Log.d(TAG, "Device Type: " + mCategory.getType());
    }

    /**
     * Subsidiary funct to initialize DeviceCategory
     *
     * @param context context of caller
     */
    public static void initDeviceCategory(final Context context) {
        mCategory = Category.PHONE; // Default
        if (context.getResources().getBoolean(R.bool.tablet_mode)) {
            mCategory = Category.TABLET_POLLUX;
        }
        initDeviceCategory(context.getPackageManager());
    }

    /**
     * Enum representing the Device Category where this application runs. The
     * category identifies the device type: Phone / Pollux Tablet /
     * Dual Screen Tablet / Single Screen Tablet.
     */
    public enum Category {
        PHONE("Phone"),
        TABLET_DUAL("Dual Screen Tablet"),
        TABLET_SINGLE("Single Screen Tablet"),
        TABLET_POLLUX("Pollux Tablet");

        /**
         * Human-readable label, used only in the initialization log line.
         */
        String mType = null;

        Category(final String type) {
            mType = type;
        }

        /**
         * Get Type
         *
         * @return Device Category Type
         */
        public String getType() {
            return mType;
        }
    }

}
