/*
 * Declares the native entry points of the DMR middleware. Their bodies live in the native library
 * that DlnaDmrApi loads before it constructs this class. DlnaDmrApi checks arguments before it
 * forwards any call here.
 */
package com.draratro.huey.dlna;

/**
 *  The JNI interface portion of implementation for the interface between DLNA DMR native code and Java.
 */
class DlnaDmrJni {

    
    //---------------------------------------------------------------------
    // declare dlnadmr Native Method
    //---------------------------------------------------------------------
    
    
    public native int dlandmrNotifyErrorOccurred(       int systemID, int errorcode, String dword);
    public native int dlnadmrAccessCheckSync(           Object context, Object callback);
    public native int dlnadmrAddCallback(               Object obj);
    public native int dlnadmrAddClient(                 ClientInfo clientInfo);
    /**
     * DlnaDmrApi.finalize ignores this result code.
     */
    public native int dlnadmrFinalize();
    /**
     * The state argument carries the client mode, which DlnaDmrApi has already limited to 0, 1, 2
     * or 100.
     */
    public native int dlnadmrGetClientCount(            int state);
    public native ClientInfo dlnadmrGetClientInfo(      int state, int index);
    public native String dlnadmrGetFN();
    public native HueyNacAccessNotifyInfo dlnadmrGetLastAccessControlPoint(); 
    public native String dlnadmrGetNwIf();
    public native int dlnadmrGetPluginInfo();
    public native int dlnadmrGetRegMode();
    /**
     * DlnaDmrApi forwards only serviceID 0 or 1; for any other value it returns null without
     * calling here.
     */
    public native StateVar[] dlnadmrGetStateVariables(  int serviceID, int instanceID);
    public native int dlnadmrGetStatus();
    public native String dlnadmrGetUDN();
    /**
     * DlnaDmrApi passes its cache directory path as mappingConfig.
     */
    public native int dlnadmrInitialize(                String pluginPath, String mappingConfig, String udnFormat);
    public native int dlnadmrNotifyContentChanged(      int systemID, String mediaInfo);
    public native int dlnadmrNotifyPlaybackCompleted(   int systemID, String mediaInfo);
    /**
     * playbackState arrives already checked to lie within 0 to 6.
     */
    public native int dlnadmrNotifyStateChanged(        int systemID, int playbackState);
    public native int dlnadmrRemoveCallback();
    public native int dlnadmrRemoveClient(              ClientInfo clientInfo);
    public native int dlnadmrSetFN(                     String name);
    public native int dlnadmrSetNwIf(                   String name);
    public native int dlnadmrSetRegMode(                int mode);
    public native int dlnadmrSetUDN(                    String udn);
    public native int dlnadmrStart();
    public native int dlnadmrStop();
    public native int dlnadmrUpdateClient(              ClientInfo clientInfo);
    /**
     * The context may be null here, since DlnaDmrApi checks only the callback.
     */
    public native int dlnadmrUpdateStatus(              Object context, Object callback);
}
