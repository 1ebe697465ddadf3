/*
 * Runs a client access check through a class loaded at runtime from a plugin APK, whose path and
 * class name come from IrccipService. checkClass loads that class through HueyDLL once and caches
 * it in the static sPluginClass. The access check then invokes the class's accessCheckSync method
 * with the fields of a HueyNacAccessCheckInfo.
 */
package com.draratro.huey.dlna;

import android.content.Context;

class IrccipAccessCheckCallback  {
    private static final String TAG = "Huey";
    private static final String ACCESS_CHECK_SYNC = "accessCheckSync";
    
    private static Class<?> sPluginClass = null;
    
    private static Class<?> checkClass(Context context) {
        Class<?> ret = null;
        
        if (sPluginClass != null) {
            ret = sPluginClass;
        } else {
            String path = IrccipService.getPluginApkPath();
            // A missing path, class name or load result returns null and leaves the cache empty,
            // so the next call tries again.
            if (path != null) {
                String className = IrccipService.getPluginClassName();
                if (className != null) {
                    Class<?> accessCheckClass = HueyDLL.loadClass(
                            context, path, className);
                    if (accessCheckClass != null){
                        sPluginClass = accessCheckClass;
                        ret = sPluginClass;
                    }
                }
            }
        }
        return ret;
    }
    
    // Delegates the access check to the plugin class loaded from the plugin APK.
    int accessCheckByJavaSyncMethod(
            Context context,
            HueyNacAccessCheckInfo info) {
        // Returns -1 when no plugin class is available; otherwise the invoked method's result is
        // passed through.
        int ret = -1;
        
        Class<?> accessCheckClass = checkClass(context);
        if (accessCheckClass != null) {
            int result = HueyDLL.invokeMethod1(context, 
                    accessCheckClass, ACCESS_CHECK_SYNC,
                    info.getClientMacAddress(),
                    info.getClientIpAddress(),
                    info.getClientPort(),
                    info.getMethod(),
                    info.getURI(),
                    info.getLocalIpAddress(),
                    info.getLocalPort(),
                    info.isAccessFromLocal());
            ret = result;
        }
        
        return ret;
    }
}
