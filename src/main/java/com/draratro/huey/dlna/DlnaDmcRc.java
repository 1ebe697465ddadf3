/*
 * Per-renderer RenderingControl handle. create stores the remote IUpnpServiceCp service and the
 * renderer UDN, and each method forwards to that service with the UDN and instance ID 0. A
 * RemoteException is logged and turned into -1 for the int methods and null for listPreset.
 * listPreset also decodes the byte blob the service returns into a PresetNameList. The service
 * reference is static, so each successful create replaces it for every existing handle.
 */
package com.draratro.huey.dlna;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

public class DlnaDmcRc {

    private static IUpnpServiceCp mService;

    private String mDmrUDN;

    /**
     * Never changed in this class, so every forwarded call uses instance 0.
     */
    private int mInstanceID = 0;

    private static final String TAG = "Huey";

    /**
     * A null service returns null without touching the stored one; otherwise the service is stored
     * first and dmrDevName becomes the UDN sent on every call of the new handle.
     */
    public static DlnaDmcRc create(Context context, IUpnpServiceCp UpnpService,
            String dmrDevName) {
        DlnaDmcRc ret = null;

        if (UpnpService == null) {
            Log.e(TAG, "UpnpServiceCp == null");
        } else {
            mService = UpnpService;

            try {
                ret = new DlnaDmcRc();
                ret.mDmrUDN = dmrDevName;
            } catch (IllegalArgumentException ex) {
                Log.d(TAG, "create failed:", ex);
                ret = null;
            } catch (SecurityException ex) {
                Log.d(TAG, "create failed:", ex);
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Both a null blob and a RemoteException give null; only a non-null blob reaches
     * blob2PresetNameList.
     */
    public final PresetNameList listPreset() {
        PresetNameList ret = null;
        try {
            byte[] blob = mService.listPreset(mDmrUDN, mInstanceID);
            if (blob == null) {
                Log.e(TAG, "listPreset returns null");
            } else {
                ret = PresetNameList.blob2PresetNameList(blob);
            }
        } catch (RemoteException ex) {
            Log.e(TAG, "Error occured in listPreset: ", ex);
        }
        return ret;
    }

    public final int selectPreset(String presetname) {
        int ret;
        try {
            ret = mService.selectPreset(mDmrUDN, mInstanceID, presetname);
        } catch (RemoteException ex) {
            Log.e(TAG, "Error occured in selectPreset: ", ex);
            // -1 is the failure result shared by every int method in this class.
            ret = -1;
        }
        return ret;
    }

    public final int getVolume(String channel) {
        int ret;
        try {
            ret = mService.getVolume(mDmrUDN, mInstanceID, channel);
        } catch (RemoteException ex) {
            Log.e(TAG, "Error occured in getVolume: ", ex);
            ret = -1;
        }
        return ret;
    }

    public final int setVolume(String channel, int value) {
        int ret;
        try {
            ret = mService.setVolume(mDmrUDN, mInstanceID, channel, value);
        } catch (RemoteException ex) {
            Log.e(TAG, "Error occured in setVolume: ", ex);
            ret = -1;
        }
        return ret;
    }

    public final int getVolumeDB(String channel) {
        int ret;
        try {
            ret = mService.getVolumeDB(mDmrUDN, mInstanceID, channel);
        } catch (RemoteException ex) {
            Log.e(TAG, "Error occured in getVolumeDB: ", ex);
            ret = -1;
        }
        return ret;
    }

    public final int setVolumeDB(String channel, int value) {
        int ret;
        try {
            ret = mService.setVolumeDB(mDmrUDN, mInstanceID, channel, value);
        } catch (RemoteException ex) {
            Log.e(TAG, "Error occured in setVolumeDB: ", ex);
            ret = -1;
        }
        return ret;
    }

    public final int getMute(String channel) {
        int ret;
        try {
            ret = mService.getMute(mDmrUDN, mInstanceID, channel);
        } catch (RemoteException ex) {
            Log.e(TAG, "Error occured in getMute: ", ex);
            ret = -1;
        }
        return ret;
    }

    public final int setMute(String channel, boolean mute) {
        int ret;
        try {
            ret = mService.setMute(mDmrUDN, mInstanceID, channel, mute);
        } catch (RemoteException ex) {
            Log.e(TAG, "Error occured in setMute: ", ex);
            ret = -1;
        }
        return ret;
    }

}
