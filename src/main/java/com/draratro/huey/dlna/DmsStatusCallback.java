/*
 * Keeps the latest media-server status and access data and passes each on. A status update is sent
 * as a DMS_STATUS_CHANGED broadcast with a text extra. Access checks and device notifications are
 * handed by reflection to a plug-in class, which is loaded once via HueyDLL from the location that
 * DlnaDmsService reports. The loaded class is kept in a static field common to all instances. If
 * no plug-in class can be obtained, the forwarding methods answer -1.
 */
package com.draratro.huey.dlna;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * This class defines the callback methods to Invoke when the DMS status value is changed or an access check / notification arrives. Status changes are broadcast so the application can detect them.
 */
class DmsStatusCallback {
    private static final String TAG = "Huey";

    static final int DMS_STATUS = 0x00000000;

    static final int ACCESS_CHECK = 0x00000001;

    static final int ACCESS_NOTIFY = 0x00000002;

    /**
     * A single class reference for all instances; it remains null after a failed load, so the next
     * access call retries the load.
     */
    private static Class<?> sPluginClass = null;
    private int mStatus;
    private HueyNacAccessCheckInfo mAccessCheckInfo;
    private HueyNacAccessNotifyInfo mAccessNotifyInfo;

    /**
     * Assigns mStatus before the intent is built, since getStatusString depends on it for the
     * dms_status extra. The caller gets its own status value back.
     */
    public int updateStatus(Context context, int status) {
        mStatus = status;

        Intent inPlugin = new Intent("com.draratro.huey.dlna.DMS_STATUS_CHANGED");
        inPlugin.putExtra("dms_status", getStatusString());
        context.sendBroadcast(inPlugin);

        return status;
    }

    /**
     * The check info is recorded even if the plug-in is missing, in which case -1 is returned.
     * Otherwise the plug-in's accessCheck result is passed back from invokeMethod1.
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
     * Same flow as the access check, but it targets deviceNotify via invokeMethod2 with six fields
     * taken from the notify info.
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
     * The text is ERROR for -1, STOPPED for 1 and RUNNING for 2. Every other value, including the
     * default 0, stays STOPPED. The result is logged at debug level.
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
        Log.d(TAG, "DMS Status: " + statusMsg);

        return statusMsg;
    }

    /**
     * Lazy loader: a cached class short-circuits. A null path or null class name from
     * DlnaDmsService, or a failed HueyDLL.loadClass, yields null without caching.
     */
    private static Class<?> checkClass(Context context) {
        Class<?> pluginClass = null;

        // First, check if plug-in has been loaded.
        if (sPluginClass != null) {
            return sPluginClass;
        }

        String pluginApkPath = DlnaDmsService.getPluginApkPath();
        if (pluginApkPath == null) {
            return null;
        }

        String pluginClassName = DlnaDmsService.getPluginClassName();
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
