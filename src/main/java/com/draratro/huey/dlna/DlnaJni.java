/*
 * Declares the Java side of a native interface: every method is marked native, so each call goes
 * straight into native code and returns whatever status int, string, array or result object that
 * code produces. The class holds no state and runs no Java logic of its own. Calling any of these
 * methods before the matching native library has been loaded into the process throws
 * UnsatisfiedLinkError.
 */
package com.draratro.huey.dlna;

/**
 * This class defines wrappers to call JNI calls.
 * Application does not call these functions directly.
 */
class DlnaJni {
    /**
     * The Object argument is passed to native code as is; nothing on the Java side checks its
     * type.
     */
    public native int dlnaStart(Object obj, int threadpri);
    
    public native int dlnaStop();
    
    public native String dlnaGetLastErrorMsg();
    
    public native int dlnaGetLastError();
    
    public native int dlnaSetSoapNum(int soapNum);

    public native DeviceMetadata dlnaGetDeviceMetadata(boolean flag, int devHandle);

    public native String[] dlnaGetServices(boolean flag, int devHandle);

    public native StateVariables dlnaGetStateVariables(boolean flag, int devHandle, int svcHandle);

    public native String[] dlnaGetActions(boolean flag, int devHandle, int svcHandle);

    public native int dlnaSetXAvClientInfo(String macAddress, String ipAddress,
            String deviceType, String manufacturerId, String manufacturerOui);

    public native int dlnadmpAddDbAccessCallback(Object obj);

    public native int dlnadmpRemoveDbAccessCallback();

    public native int dlnaRefreshDmrList(Object obj, int contid, String context);

    public native int dlnaRefreshDmsList(Object obj, int contid, String context);

    public native int dlnaClearAndRefreshDmrList(Object obj, int contid, String context);

    public native int dlnaClearAndRefreshDmsList(Object obj, int contid, String context);

    public native int dlnaUpdateDmrList(Object obj);

    public native int dlnaUpdateDmsList(Object obj);

    public native int dlnaSetEventPort(int ev_port, int singlecast_flg);

    public native int dlnaSetProperty(String propName, String propVal);

    public native int dlnaSelectServer(String udn);

    public native String[] dlnaGetSearchCapabilities(String udn);

    public native String[] dlnaGetSortCapabilities(String udn);

    public native int dlnaGetSystemUpdateID(String udn);

    /**
     * The argument order differs from dlnaSearch: here the total_matches int comes second, just
     * after the container id, while dlnaSearch takes it fourth, after the filter. A caller that
     * moves between the two must reorder its arguments to match.
     */
    public native BrowseResult dlnaBrowse(String container_id, int total_matches,
            String filter, int sort_num, int sort_id, String udn);

    public native BrowseResult dlnaSearch(String container_id, String search_property,
            String filter, int total_matches, int search_num, String udn);

    public native int dlnaIoctl(int cmd, int value);

    public native int dlnaSetNwInterface(String ifName);

    public native int dlnaSetDbPath(String path);

    public native int dlnaBeginTransaction();

    public native int dlnaEndTransaction();

}
