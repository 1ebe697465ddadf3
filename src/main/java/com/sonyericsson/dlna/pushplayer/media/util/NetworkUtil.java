/*
 * Finds the device's local network interface name and address through java.net. The chosen
 * interface is the first one in enumeration order whose name is not exactly "lo". Both static
 * methods walk the interface list independently. Each returns null when there is no such interface
 * or when enumeration throws SocketException.
 */
package com.sonyericsson.dlna.pushplayer.media.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtil {

    public static final String NETWORK_INTERFACE_NAME_WLAN0 = "wlan0";

    private static final String TAG = "dlna-media";

    private static final String SUB_TAG = "NetworkUtil :";

    /**
     * For an enumeration order of lo then wlan0, this skips lo and returns "wlan0". It returns
     * null if only "lo" exists.
     */
    public static String getNetworkInterfaceName() {
        String name = null;
        try {
            for (Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
                nics != null && nics.hasMoreElements(); ) {
                NetworkInterface ni = nics.nextElement();
                if (ni.getName().compareTo("lo") != 0) {
                    name = ni.getName();
                    break;
                }
            }
        } catch (SocketException e) {
        }
        return name;
    }

    /**
     * Examines only the first non-"lo" interface. Each address overwrites the previous one, so the
     * last address enumerated on that interface wins.
     */
    public static String getIpAddress() {
        String ipAddress = null;
        try {
            for (Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
                    nics != null && nics.hasMoreElements(); ) {
                NetworkInterface ni = nics.nextElement();
                if (ni.getName().compareTo("lo") != 0) {
                    Enumeration<InetAddress> ipAddresses = ni.getInetAddresses();
                    if (ipAddresses != null) {
                        while (ipAddresses.hasMoreElements()) {
                            InetAddress inet = ipAddresses.nextElement();
                            ipAddress = inet.toString();
                            if (ipAddress.startsWith("/")) {
                                ipAddress = ipAddress.substring(1);
                            }
                        }
                    }
                    // Stops after the first non-"lo" interface even if it had no addresses,
                    // leaving the result null.
                    break;
                }
            }
        } catch (SocketException e) {
        }
        return ipAddress;
    }
}
