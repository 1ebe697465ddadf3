/*
 * Callback receiving one device access event as the strings unpacked by DeviceAccessNotification.
 */
package com.sonyericsson.dlna.server;

public interface DeviceAccessNotificationListener {
    void onClientDeviceAchieved(String layer, String status, String clientInfo, String physicalUnitInfo, String clientMacAddress, String clientIpAddress);
}
