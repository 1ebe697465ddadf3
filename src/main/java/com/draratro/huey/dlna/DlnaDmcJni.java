/*
 * Declares the native renderer control entry points implemented in the huey library, which DlnaApi
 * loads before creating the single DlnaDmcJni instance it uses. Each method takes the renderer's
 * UDN, most also take an instance ID, and each returns either an int status or a result object
 * built by native code. DlnaApi wraps every one of these calls in its static lock. The SEEK_UNIT_*
 * codes are the values for dlnadmcSeek's unit argument.
 */
package com.draratro.huey.dlna;

class DlnaDmcJni {

    /**
     * SEEK_UNIT_* (0 to 8) name the UPnP AVTransport seek modes. Only the number reaches native
     * code, so these values must stay in step with what the library expects.
     */
    public static final int SEEK_UNIT_TRACK_NR = 0;

    public static final int SEEK_UNIT_ABS_TIME = 1;

    public static final int SEEK_UNIT_REL_TIME = 2;

    public static final int SEEK_UNIT_ABS_COUNT = 3;

    public static final int SEEK_UNIT_REL_COUNT = 4;

    public static final int SEEK_UNIT_CHANNEL_FREQ = 5;

    public static final int SEEK_UNIT_TAPE_INDEX = 6;

    public static final int SEEK_UNIT_FRAM = 7;

    public static final int SEEK_UNIT_X_DLNA_REL_BYTE = 8;

    /**
     * Native calls block the calling thread until the renderer responds or native code gives up.
     */
    public native int dlnadmcSetAVTransportURI(String udn, int instanceID,
            String currentURI, String currentURIMetaData);

    public native int dlnadmcSetNextAVTransportURI(String udn, int instanceID,
            String nextURI, String nextURIMetaData);

    public native MediaInfo dlnadmcGetMediaInfo(String udn, int instanceID);

    public native TransportInfo dlnadmcGetTransportInfo(String udn,
            int instanceID);

    public native PositionInfo dlnadmcGetPositionInfo(String udn, int instanceID);

    public native DmrDeviceCapabilities dlnadmcGetDeviceCapabilities(
            String udn, int instanceID);

    public native TransportSettings dlnadmcGetTransportSettings(String udn,
            int instanceID);

    public native int dlnadmcStop(String udn, int instanceID);

    /**
     * speed is the AVTransport Play speed string, for example "1" for normal playback.
     */
    public native int dlnadmcPlay(String udn, int instanceID, String speed);

    public native int dlnadmcPause(String udn, int instanceID);

    public native int dlnadmcSeek(String udn, int instanceID, int unit,
            String target);

    public native int dlnadmcNext(String udn, int instanceID);

    public native int dlnadmcPrevious(String udn, int instanceID);

    public native int dlnadmcSetPlayMode(String udn, int instanceID,
            String newPlayMode);

    public native String[] dlnadmcGetCurrentTransportActions(String udn,
            int instanceID);

    // ConnectionManager
    public native ProtocolInfo dlnadmcGetProtocolInfo(String udn);

    // RenderingControl
    public native PresetNameList dlnadmcRcListPreset(String udn, int instanceID);

    public native int dlnadmcRcSelectPreset(String udn, int instanceID,
            String presetName);

    public native int dlnadmcRcGetVolume(String udn, int instanceID,
            String channel);

    public native int dlnadmcRcSetVolume(String udn, int instanceID,
            String channel, int desiredVolume);

    public native int dlnadmcRcGetVolumeDB(String udn, int instanceID,
            String channel);

    public native int dlnadmcRcSetVolumeDB(String udn, int instanceID,
            String channel, int desiredVolume);

    public native int dlnadmcRcGetMute(String udn, int instanceID, String channel);

    public native int dlnadmcRcSetMute(String udn, int instanceID,
            String channel, boolean mute);

    /**
     * inArgumentNames[i] pairs with inArgumentValues[i]; the int status is the only result
     * returned to Java.
     */
    public native int dlnadmcCallSoapAction(boolean isDMS, String udn,
            String serviceType, String action, String[] inArgumentNames,
            String[] inArgumentValues);
}
