package com.draratro.huey.dlna;

import android.content.Context;

/**
 * This class defines the callback method to Invoke when the access check to the DMR is executed. The check is delegated to the loaded plug-in.
 */
class DmrAccessCheckCallback {
    private static final String TAG = "Huey";

    private static final String ACCESS_CHECK_SYNC = "accessCheckSync";

    private static Class<?> sPluginClass = null;

    /**
     * Returns -1 without calling the plug-in when no plug-in class can be loaded. Otherwise it
     * returns whatever HueyDLL.invokeMethod1 yields for the plug-in's accessCheckSync, with the
     * access check fields passed in this fixed order.
     */
    int accessCheckByJavaSyncMethod(Context context, HueyNacAccessCheckInfo accessCheckInfo) {
        Class<?> pluginClass = checkClass(context);
        if (pluginClass == null) {
            return -1;
        }

        return HueyDLL.invokeMethod1(context, pluginClass,
                ACCESS_CHECK_SYNC, accessCheckInfo.getClientMacAddress(),
                accessCheckInfo.getClientIpAddress(), accessCheckInfo.getClientPort(),
                accessCheckInfo.getMethod(), accessCheckInfo.getURI(),
                accessCheckInfo.getLocalIpAddress(), accessCheckInfo.getLocalPort(),
                accessCheckInfo.isAccessFromLocal());
    }

    /**
     * The loaded class is cached in a static field shared by all instances, so it is loaded at
     * most once per process. A failed load is not cached, so every later call retries it.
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
