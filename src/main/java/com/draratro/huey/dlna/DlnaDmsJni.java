/*
 * Declares the native entry points of the DMS side of the DLNA library. DlnaDmsApi loads the
 * "huey" library in its constructor before creating its single instance of this class, then
 * forwards each of its calls to the matching method here. Results pass back through that wrapper
 * unchanged.
 */
package com.draratro.huey.dlna;

/**
 * Jni class of Native DLNA function of DMS, which directly uses JNI
 */
class DlnaDmsJni {
    public native int dlnadmsGetStatus();
    public native String dlnadmsGetNwIf();
    public native String dlnadmsGetUDN();
    public native int dlnadmsSetNwIf(String value);
    public native int dlnadmsSetUDN(String value);
    public native void dlnadmsUpdateID();
    public native int dlnadmsGetRegMode();
    public native int dlnadmsStart();
    public native int dlnadmsStop();
    public native void dlnadmsSetRegMode(int value);
    public native int dlnadmsGetClientCount(int id);
    public native ClientInfo dlnadmsGetClientInfo(int id, int no);
    public native int dlnadmsAddClient(ClientInfo value);
    /**
     * DlnaDmsApi.finalize calls this but drops the int it returns.
     */
    public native int dlnadmsFinalize();
    public native int dlnadmsInitialize(String rootDir, String format);
    public native int dlnadmsRemoveClient(ClientInfo value);
    public native int dlnadmsUpdateClient(ClientInfo value);
    public native int dlnadmsSetXAvServerInfo(String av, String hn, String cn,
        String mn, String mv);
    /**
     * Context and callback are typed as Object, so the compiler checks nothing about what the
     * wrapper passes through.
     */
    public native int dlnadmsUpdateDmsStatus(Object context, Object callback);
    public native int dlnadmsAccessCheckSync(Object context, Object callback);
    public native int dlnadmsAddDmsCallback(Object callback);
    /**
     * The int result is discarded by DlnaDmsApi's void wrapper, and the same holds for the two
     * other remove methods below.
     */
    public native int dlnadmsRemoveDmsCallback();
    public native int dlnadmsAddDmsSearchCallback(Object callback);
    public native int dlnadmsRemoveDmsSearchCallback();
    public native int dlnadmsAddDmsContentHandlerCallback(Object callback);
    public native int dlnadmsRemoveDmsContentHandlerCallback();
    public native int dlnadmsSetCDSObject(Object cdsInfo);
    public native int dlnadmsSetFN(String value);
    public native int dlnadmsSetFixedContainerName(String type, String name);
    public native String dlnadmsGetFN();
}
