/*
 * Records the status or access data that each update call hands in, then reacts. A status change
 * becomes a DMR_STATUS_CHANGED broadcast that carries the status as text. Access checks and
 * notifications are forwarded by reflection to a plug-in class. That class is loaded through
 * HueyDLL from the APK path and class name that DlnaDmrService reports, and it is cached in a
 * static field shared by every instance. When the plug-in cannot be loaded, both forwarding
 * methods return -1 instead of a plug-in result.
 */
package com.draratro.huey.dlna;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * This class defines the callback methods to Invoke when the DMR status value is changed or an access check / notification arrives. Status changes are broadcast so the application can detect them.
 */
class DmrStatusCallback {
    private static final String TAG = "Huey";

    static final int DMR_STATUS = 0x00000000;

    static final int ACCESS_CHECK = 0x00000001;

    static final int ACCESS_NOTIFY = 0x00000002;

    /**
     * Shared by every instance of this class. It stays null until a load succeeds, so a failed
     * load is tried again on the next access call.
     */
    private static Class<?> sPluginClass = null;
    private int mStatus;
    private HueyNacAccessCheckInfo mAccessCheckInfo;
    private HueyNacAccessNotifyInfo mAccessNotifyInfo;

    /**
     * mStatus must be set first because getStatusString reads it to fill the broadcast extra. The
     * method returns the given status unchanged, not a delivery result.
     */
    public int updateStatus(Context context, int status) {
        mStatus = status;

        Intent inPlugin = new Intent("com.draratro.huey.dlna.DMR_STATUS_CHANGED");
        inPlugin.putExtra("dmr_status", getStatusString());
        context.sendBroadcast(inPlugin);

        return status;
    }

    /**
     * The info is stored before the plug-in lookup, so getAccessCheckInfo reflects the last
     * request even when this returns -1. Otherwise the result is whatever invokeMethod1 gets back
     * from the plug-in's accessCheck method.
     */
    public int updateAccessCheckInfo(Context context, HueyNacAccessCheckInfo accessCheckInfo) {
        mAccessCheckInfo = accessCheckInfo;

        Class<?> pluginClass = checkClass(context);
        if (pluginClass == null) {
            return -1;
        }

        return HueyDLL.invokeMethod1(context, pluginClass, "accessCheck",
                accessCheckInfo.getClientMacAddress(), accessCheckInfo.getClientIpAddress(),
                accessCheckInfo.getClientPort(), accessCheckInfo.getMethod(),
                accessCheckInfo.getURI(), accessCheckInfo.getLocalIpAddress(),
                accessCheckInfo.getLocalPort(), accessCheckInfo.isAccessFromLocal());
    }

    /**
     * Works like updateAccessCheckInfo but calls the plug-in's deviceNotify through invokeMethod2,
     * passing six notify fields in the order shown.
     */
    public int updateAccessNotifyInfo(Context context, HueyNacAccessNotifyInfo accessNotifyInfo) {
        mAccessNotifyInfo = accessNotifyInfo;

        Class<?> pluginClass = checkClass(context);
        if (pluginClass == null) {
            return -1;
        }

        return HueyDLL.invokeMethod2(context, pluginClass, "deviceNotify",
                accessNotifyInfo.getAccessLayer(), accessNotifyInfo.getAccessStatus(),
                accessNotifyInfo.getAvClientInfo(), accessNotifyInfo.getPhysicalUnitInfo(),
                accessNotifyInfo.getClientMacAddress(), accessNotifyInfo.getClientIpAddress());
    }

    /**
     * Maps -1 to ERROR, 1 to STOPPED and 2 to RUNNING. Any other value, including 0 before
     * updateStatus has ever run, falls through and keeps the initial STOPPED. Every call also
     * writes a debug log line.
     */
    public String getStatusString() {
        String statusMsg = "STOPPED";

        switch (mStatus) {
        case -1:
            statusMsg = "ERROR";
            break;
        case 1:
            statusMsg = "STOPPED";
            break;
        case 2:
            statusMsg = "RUNNING";
            break;
        default:
            break;
        }
        Log.d(TAG, "DMR Status: " + statusMsg);

        return statusMsg;
    }

    public int getStatus() {
        return mStatus;
    }

    public HueyNacAccessCheckInfo getAccessCheckInfo() {
        return mAccessCheckInfo;
    }

    public HueyNacAccessNotifyInfo getAccessNotifyInfo() {
        return mAccessNotifyInfo;
    }

    /**
     * Returns the cached class at once when one is present. Otherwise it needs both the path and
     * the class name from DlnaDmrService to be non-null, and it caches the class only when
     * HueyDLL.loadClass succeeds.
     */
    private static Class<?> checkClass(Context context) {
        Class<?> pluginClass = null;

        // First, check if plug-in has been loaded.
        if (sPluginClass != null) {
            return sPluginClass;
        }

        String pluginApkPath = DlnaDmrService.getPluginApkPath();
        if (pluginApkPath == null) {
            return null;
        }

        String pluginClassName = DlnaDmrService.getPluginClassName();
        if (pluginClassName == null) {
            return null;
        }

        // load plug-in
        pluginClass = HueyDLL.loadClass(context, pluginApkPath, pluginClassName);
        if (pluginClass == null) {
            return null;
        }

        // save loaded plug-in
        sPluginClass = pluginClass;

        return sPluginClass;
    }

}
