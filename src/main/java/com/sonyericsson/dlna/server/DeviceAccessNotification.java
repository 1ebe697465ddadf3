/*
 * Receives the access broadcast built by DeviceAccessHueyDmsPlugin.deviceNotify and hands its six
 * string extras to the DeviceAccessNotificationListener given to createInstance, reading each
 * extra under the same key constant the sender used.
 */
package com.sonyericsson.dlna.server;

import android.content.Intent;

class DeviceAccessNotification {
    private static final String TAG = "SemcDlnaMediaServer";
    private static final String SUB_TAG = "DeviceNotificationFileObserver: ";
    private DeviceAccessNotificationListener DevAccessNotiflistener;

    public static DeviceAccessNotification createInstance(DeviceAccessNotificationListener _listener) {
        DeviceAccessNotification res = new DeviceAccessNotification();
        res.DevAccessNotiflistener = _listener;
        return res;
    }

    /**
     * Does nothing when no listener was set or the intent is null. An extra absent from the intent
     * reaches the listener as null, since getStringExtra returns null for missing keys.
     */
    public void notifyDeviceAccessNotification(Intent _intentRec) {
        if (DevAccessNotiflistener != null && _intentRec != null) {
            String layer = _intentRec.getStringExtra(DeviceAccessHueyDmsPlugin.BROADCAST_LAYER);
            String status = _intentRec.getStringExtra(DeviceAccessHueyDmsPlugin.BROADCAST_ESTATUS);
            String clientInfo = _intentRec.getStringExtra(DeviceAccessHueyDmsPlugin.BROADCAST_AV_CLIENT_INFO);
            String physicalUnitInfo = _intentRec.getStringExtra(DeviceAccessHueyDmsPlugin.BROADCAST_PHISICAL_UNIT_INFO);
            String clientMacAddress = _intentRec.getStringExtra(DeviceAccessHueyDmsPlugin.BROADCAST_CLIANT_MAC_ADDRESS);
            String clientIpAddress = _intentRec.getStringExtra(DeviceAccessHueyDmsPlugin.BROADCAST_CLIANT_IP_ADDRESS);

            DevAccessNotiflistener.onClientDeviceAchieved(layer, status, clientInfo, physicalUnitInfo, clientMacAddress, clientIpAddress);
        }
    }
}
