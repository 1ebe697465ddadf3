/*
 * Turns device access events, reported as integer codes, into a broadcast intent that
 * DeviceAccessNotification later unpacks for its listener, and holds the MAC address set through
 * setDmpMacAddress. deviceNotify maps the layer code to an ACCESS_LAYER_* string and the status
 * code to BLOCKED or ACCEPTED. It stores these with the client details under the BROADCAST_* extra
 * keys and sends the intent with action INTENT_FILTER_NAME. The BROADCAST_* names are the contract
 * between sender and receiver, so renaming one here breaks the unpacking side.
 */
package com.sonyericsson.dlna.server;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashSet;

public class DeviceAccessHueyDmsPlugin {
    public static final String ACCESS_LAYER_DD_SCPD_GET = "DD_SCPD_GET";
    public static final String ACCESS_LAYER_ERROR = "Not handled layer";
    public static final String ACCESS_LAYER_SOAP = "SOAP";
    public static final String ACCESS_LAYER_SSDP = "SSDP";
    public static final String ACCESS_LAYER_STREAMIN = "STREAMIN";
    public static final String ACCESS_LAYER_UNKNOWN = "UNKNOWN";
    public static final String BROADCAST_AV_CLIENT_INFO = "dms_access_notif_av_client_info";
    public static final String BROADCAST_CLIANT_IP_ADDRESS = "dms_access_notif_cliant_ip_address";
    public static final String BROADCAST_CLIANT_MAC_ADDRESS = "dms_access_notif_cliant_mac_address";
    public static final String BROADCAST_ESTATUS = "dms_access_notif_status";
    public static final String BROADCAST_LAYER = "dms_access_notif_layer";
    public static final String BROADCAST_MSG = "huey_dms_message";
    public static final String BROADCAST_PHISICAL_UNIT_INFO = "dms_access_notif_phisical_unit_info";
    public static final String INTENT_FILTER_NAME = "com.sonyericsson.dlna.server.DMS_ACCESS_NOTIFICATION";
    private static final String SUB_TAG = "HueyDmsPlugin# ";
    private static final String TAG = "SemcDlnaMediaServer";
    /**
     * Guarded by its own monitor in setDmpMacAddress. After each call it holds at most one
     * address, because the set is cleared before the add.
     */
    private static HashSet<String> sAccessCheckList = new HashSet<>();

    /**
     * Keeps the MAC address of the player that the NFC handover or the push service paired with
     * (the pin code); null clears it.
     */
    public static void setDmpMacAddress(String macAddress) {
        synchronized (sAccessCheckList) {
            sAccessCheckList.clear();
            if (macAddress != null) {
                sAccessCheckList.add(macAddress);
            }
        }
    }

    public static int setProperty(Context context, String _strName, String _strValue) {
        return 0;
    }

    public int accessCheck(Context context, String _strClientMacAddress, String _strClientIpAddress, int _nClientPort, String _strMethod, String _strUri, String _strLocalIpAddress, int _nLocalPort, boolean _bAccessFromLocal) {
        return 0;
    }

    public int accessCheckSync(Context context, String _strClientMacAddress, String _strClientIpAddress, int _nClientPort, String _strMethod, String _strUri, String _strLocalIpAddress, int _nLocalPort, boolean _bAccessFromLocal) {
        return 2;
    }

    /**
     * Returns 0 once the broadcast is sent, and the context must be non-null. Example: _eLayer 2
     * with _eStatus 1 yields layer "SOAP" and status "ACCEPTED". _eLayer 7 falls to the default
     * branch, yielding "Not handled layer" plus a warning log.
     */
    public int deviceNotify(Context context, int _eLayer, int _eStatus, String _strAvClientInfo, String _strPhisicalUnitInfo, String _strClientMacAddress, String _strClientIpAddress) {
        String strLayerValue;
        String strStatusValue;
       Intent intentSend = new Intent(INTENT_FILTER_NAME);
        switch (_eLayer) {
            case 0:
                strLayerValue = ACCESS_LAYER_SSDP;
                break;
            case 1:
                strLayerValue = ACCESS_LAYER_DD_SCPD_GET;
                break;
            case 2:
                strLayerValue = ACCESS_LAYER_SOAP;
                break;
            case 3:
                strLayerValue = ACCESS_LAYER_STREAMIN;
                break;
            case 4:
                strLayerValue = ACCESS_LAYER_UNKNOWN;
                break;
            default:
                strLayerValue = ACCESS_LAYER_ERROR;
                Log.w("SemcDlnaMediaServer", "HueyDmsPlugin# " + strLayerValue);
                break;
        }
        intentSend.putExtra(BROADCAST_LAYER, strLayerValue);
        // Only 0 counts as blocked; every other status, negative values included, is reported as
        // ACCEPTED.
        if (_eStatus == 0) {
            strStatusValue = "BLOCKED";
        } else {
            strStatusValue = "ACCEPTED";
        }
        intentSend.putExtra(BROADCAST_ESTATUS, strStatusValue);
        // Null arguments are still put as extras and come back as null from getStringExtra on the
        // receiving side.
        intentSend.putExtra(BROADCAST_PHISICAL_UNIT_INFO, _strPhisicalUnitInfo);
        intentSend.putExtra(BROADCAST_AV_CLIENT_INFO, _strAvClientInfo);
        intentSend.putExtra(BROADCAST_CLIANT_MAC_ADDRESS, _strClientMacAddress);
        intentSend.putExtra(BROADCAST_CLIANT_IP_ADDRESS, _strClientIpAddress);
        context.sendBroadcast(intentSend);
        return 0;
    }
}
