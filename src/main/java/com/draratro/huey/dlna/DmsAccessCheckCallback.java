package com.draratro.huey.dlna;

import android.content.Context;

/**
 * This class defines the callback method to Invoke when the access check to the DMS is executed. The check is delegated to the loaded plug-in.
 */
class DmsAccessCheckCallback {
    private static final String TAG = "Huey";

    private static Class<?> sPluginClass = null;

    /**
     * Returns -1 when no plug-in class is available. Otherwise it forwards the access check
     * fields, in this fixed order, to the plug-in's "accessCheckSync".
     */
    public int accessCheckByJavaSyncMethod(Context context, HueyNacAccessCheckInfo accessCheckInfo) {
        Class<?> pluginClass = checkClass(context);
        if (pluginClass == null) {
            return -1;
        }

        return HueyDLL.invokeMethod1(context, pluginClass, "accessCheckSync",
                accessCheckInfo.getClientMacAddress(), accessCheckInfo.getClientIpAddress(),
                accessCheckInfo.getClientPort(), accessCheckInfo.getMethod(),
                accessCheckInfo.getURI(), accessCheckInfo.getLocalIpAddress(),
                accessCheckInfo.getLocalPort(), accessCheckInfo.isAccessFromLocal());
    }

    /**
     * The class is cached statically and only on success, so a failed load is retried on the next
     * call. The APK path and class name come from DlnaDmsService, not DlnaDmrService.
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
