/*
 * Wraps the native IrccipJni methods behind a single, eagerly created instance. Creating INSTANCE
 * loads the "huey" native library and then builds the IrccipJni object in the static sIrcc, so the
 * library is loaded before any native method is reached. A load failure surfaces when the class is
 * first initialized. Most setters and client methods check their arguments first and, when a check
 * fails, return -1 (or null for getClientInfo) without calling native code. The remaining methods
 * forward directly and return the native result.
 */
package com.draratro.huey.dlna;

import android.util.Log;

final class IrccipApi {
    private static final String TAG = "Huey";
    
    /** The library name to load. */
    private static final  String LIB_HUEY = "huey";
    
    /**
     * Set only by the private constructor; every public method reads it.
     */
    private static IrccipJni sIrcc;
    
    /** Singleton instance */
    private static final IrccipApi INSTANCE = new IrccipApi();

    /**
     * Private constructor.<br />
     * Load libhuey and instantiate IrccipJni.
     */
    private IrccipApi() {
        System.loadLibrary(LIB_HUEY);
        sIrcc = new IrccipJni();
    }
    
    /**
     * Return the object of this class.
     * 
     * @return instance object
     */
    public static IrccipApi getInstance() {
        return INSTANCE;
    }
    
    // -------------------------------------------------------------------------
    // Public methods
    // -------------------------------------------------------------------------
    
    /**
     * Call JNI method to return module informations of this service.
     * 
     * @return result code of the JNI call
     */
    public int getPluginInfo() {
        Log.d(TAG, "IrccpApi#getPluginInfo() called");
        return sIrcc.irccipGetPluginInfo();
    }
    
    public int init(String path, String baseDir, String desc) {
        // A null, empty or whitespace-only path is rejected; baseDir and desc are passed on
        // unchecked.
        if (path == null || path.trim().length() == 0) {
            return -1;
        }
        
        return sIrcc.irccipInitialize(path, baseDir, desc);
    }
    
    public int fin() {
        Log.d(TAG, "IrccpApi#fin() called");
        return sIrcc.irccipFinalize(); 
    }
    
    public int start() {
        Log.d(TAG, "IrccpApi#start() called");
        return sIrcc.irccipStart();
    }
    
    public int stop() {
        Log.d(TAG, "IrccpApi#stop() called");
        return sIrcc.irccipStop();
    }
    
    public int getStatus() {
        return sIrcc.irccipGetStatus();
    }

    public String getUDN() {
        return sIrcc.irccipGetUDN();
    }

    public int setUDN(String udn) {
        // Same blank-string check as init; setFN and setNwIf use it too.
        if (udn == null || udn.trim().length() == 0) {
            return -1;
        }
        
        return sIrcc.irccipSetUDN(udn);
    }

    public String getFN() {
        return sIrcc.irccipGetFN();
    }

    public int setFN(String fn) {
        if (fn == null || fn.trim().length() == 0) {
            return -1;
        }
        
        return sIrcc.irccipSetFN(fn);
    }

    public String getNwIf() {
        return sIrcc.irccipGetNwIf();
    }

    public int setNwIf(String nwIf) {
        if (nwIf == null || nwIf.trim().length() == 0) {
            return -1;
        }
        
        return sIrcc.irccipSetNwIf(nwIf);
    }

    public int getRegMode() {
        return sIrcc.irccipGetRegMode();
    }

    public int setRegMode(int mode) {
        // Only register modes 0 and 1 are accepted; for example, 2 returns -1 without reaching
        // native code.
        if (mode != 0 && mode != 1) {
            return -1;
        }
        
        return sIrcc.irccipSetRegMode(mode);
    }

    public int getClientCount(int listType) {
        // isAllowedMode limits list types to 0, 1, 2 and 100.
        if (!isAllowedMode(listType)) {
            return -1;
        }
        
        return sIrcc.irccipGetClientCount(listType);
    }

    public ClientInfo getClientInfo(int clType, int nth) {
        if (!isAllowedMode(clType)) {
            return null;
        }
        
        // nth is passed to native code without a range check.
        return  sIrcc.irccipGetClientInfo(clType, nth);
    }

    public int addClient(ClientInfo client) {
        if (client == null) {
            return -1;
        }
        
        return sIrcc.irccipAddClient(client);
    }
    
    public int removeClient(ClientInfo client) {
        if (client == null) {
            return -1;
        }
        
        return sIrcc.irccipRemoveClient(client); 
    }

    public int updateClient(ClientInfo client) {
        if (client == null) {
            return -1;
        }
        
        return sIrcc.irccipUpdateClient(client);
    }

    public int updateStatus(Object callback) {
        if (callback == null) {
            return -1;
        }
        
        return sIrcc.irccipUpdateStatus(callback);
    }

    public int accessCheckSync(Object context, Object callback) {
        // Both arguments must be non-null; if either is null, the method returns -1.
        if (context == null || callback == null) {
            return -1;
        }
        
        return sIrcc.irccipAccessCheckSync(context, callback);
    }

    /**
     * destId and irccCode are forwarded without checks.
     */
    public int sendIrcc(String destId, String irccCode) {
        Log.d(TAG, "IrccpApi#sendIrcc() called");
        return sIrcc.irccipSendIrcc(destId, irccCode);
    }
    
    // -------------------------------------------------------------------------
    // Private methods
    // -------------------------------------------------------------------------
    
    private boolean isAllowedMode(int mode) {
        // Accepted values are 0, 1, 2 and 100; anything else, such as 3, returns false.
        switch (mode) {
        case 0:
        case 1:
        case 2:
        case 100:
            return true;          
        }
        return false;
    }
}
