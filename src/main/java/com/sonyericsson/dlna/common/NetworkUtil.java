package com.sonyericsson.dlna.common;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.sonyericsson.dlna.common.stub.ConnectivityManagerEx;
import com.sonyericsson.dlna.common.stub.NetworkInfoEx;
import com.sonyericsson.dlna.common.stub.WifiInfoEx;
import com.sonyericsson.dlna.common.stub.WifiManagerEx;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * Network utility class to retrieve WIFI/DHCP states.
 */
public class NetworkUtil {
    private static final String LOGTAG = "SemcDlna: NetworkUtil";

    private static final boolean DEBUG = false;

    /** Network interface name of WiFi. */
    public static final String NETWORK_INTERFACE_NAME_WLAN0 = "wlan0";

    /**
     * Check if the connection with the access point is established.
     * @param manager ConnectivityManagerEx object
     * @return true if the connection with the access point is established
     */
    public static boolean isAccessPointConnected(final ConnectivityManagerEx manager) {
        boolean isConnected = false;
        if (manager != null) {
            NetworkInfoEx networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                // Only the CONNECTED state counts. CONNECTING and every other state return false.
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    isConnected = true;
                }
            }
        }
        return isConnected;
    }

    /**
     * Check if WiFi is enabled.
     * @param manager WifiManagerEx object
     * @return true if WiFi is enabled
     */
    public static boolean isWifiConnected(final WifiManagerEx manager) {
        boolean wifiEnabled = false;
        if (manager != null) {
            // Reports only whether Wi-Fi is enabled, not whether the device is associated with an
            // access point.
            wifiEnabled = manager.isWifiEnabled();
        }
        return wifiEnabled;
    }

    /**
     * Get the network interface name of active wireless network interface of
     * the device in the network.
     * @return The found wlan/eth interface name or null if not found.
     */
    public static String getNetworkInterfaceName() {
        String name = null;
        try {
            Enumeration<NetworkInterface> nets = NetworkInterface
                    .getNetworkInterfaces();
            if (nets != null) {
                while (nets.hasMoreElements()) {
                    NetworkInterface net = nets.nextElement();
                    // The first interface in enumeration order whose name starts with "wlan" or
                    // "eth" wins. For example, "eth0" listed before "wlan0" is chosen.
                    if (net.getName().startsWith("wlan")
                            || net.getName().startsWith("eth")) {
                        name = net.getName();
                        break;
                    }
                }
            }
        } catch (SocketException e) {
        }
        // Returns null when no interface matches or when enumeration throws SocketException.
        return name;
    }

    /**
     * Get the current IP address of the network interface of the device in the
     * network.
     * @return The IP address or null if problems to find IP address.
     */
    public static String getIpAddress() {
        String ip = null;
        try {
            Enumeration<NetworkInterface> nets = NetworkInterface
                    .getNetworkInterfaces();
            if (nets != null) {
                while (nets.hasMoreElements()) {
                    NetworkInterface net = nets.nextElement();
                    if (net.getName().startsWith("wlan")
                            || net.getName().startsWith("eth")) {
                        Enumeration<InetAddress> inetAddrs = net
                                .getInetAddresses();
                        if (inetAddrs != null) {
                            // Only the last address of the first matching interface is kept, and
                            // it may be IPv4 or IPv6 depending on list order.
                            while (inetAddrs.hasMoreElements()) {
                                InetAddress inet = inetAddrs.nextElement();
                                ip = inet.toString();
                                if (ip.startsWith("/")) {
                                    ip = ip.substring(1);
                                }
                            }
                        }
                        // The loop stops at the first matching interface even when it has no
                        // addresses. Later interfaces are not tried, and null is returned.
                        break;
                    }
                }
            }
        } catch (SocketException e) {
        }
        return ip;
    }

    /**
     * Get the current IP address of the network interface indicated by the name
     * of the device in the network.
     * @param name the name to translate
     * @return The IP address or null if problems to find IP address.
     */
    public static String getIpAddressByName(final String name) {
        String ip = null;
        try {
            // A literal IP string is parsed without a lookup. A hostname may trigger a DNS query.
            InetAddress inet = InetAddress.getByName(name);
            ip = inet.getHostAddress();
        } catch (UnknownHostException e) {
        }
        return ip;
    }

    /**
     * Get Mac address.
     * @param manager WifiManagerEx object
     * @return MAC address
     */
    public static String getMacAddress(final WifiManagerEx manager) {
        String macAdr;
        // Returns an empty string, not null, when the manager or the connection info is missing.
        if (manager == null) {
            macAdr = "";
        } else {
            WifiInfoEx info = manager.getConnectionInfo();
            if (info == null) {
                macAdr = "";
            } else {
                macAdr = info.getMacAddress();
            }
        }
        return macAdr;
    }

    /**
     * Get SSID.
     * @param manager WifiManagerEx object
     * @return SSID
     */
    public static String getSsid(final WifiManagerEx manager) {
        String ssid;
        // Returns an empty string, not null, when the manager or the connection info is missing.
        if (manager == null) {
            ssid = "";
        } else {
            WifiInfoEx info = manager.getConnectionInfo();
            if (info == null) {
                ssid = "";
            } else {
                ssid = info.getSSID();
            }
        }
        return ssid;
    }

    /**
     * Is Wi-Fi connected.
     * @param connectivityManager ConnectivityManagerEx object
     * @param wifiManager WifiManagerEx object
     * @return true if connected.
     */
    public static boolean isNetworkConnected(final ConnectivityManagerEx connectivityManager,
            final WifiManagerEx wifiManager) {
        boolean connected = false;

        if (connectivityManager != null) {
            NetworkInfoEx networkInfoEx = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfoEx != null) {
                // The type name is compared case-sensitively against "WIFI".
                String type = networkInfoEx.getTypeName();
                NetworkInfo.DetailedState state = networkInfoEx.getDetailedState();

                // Is wi-fi connected.
                if (type.equals("WIFI") && NetworkInfo.DetailedState.CONNECTED == state) {
                    // System is connected to access point.
                    // Is Wi-Fi already enabled.
                    if (wifiManager != null) {
                        // True requires both a CONNECTED detailed state and WIFI_STATE_ENABLED. A
                        // null wifiManager always yields false.
                        int wifiState = wifiManager.getWifiState();
                        // Is Wi-fi already connected?
                        if (WifiManager.WIFI_STATE_ENABLED == wifiState) {
                            connected = true;
                        }
                    }
                }
            }
        }

        return connected;
    }

    /**
     * Return Wi-Fi State.
     * @param wifiManager WifiManagerEx object
     * @return WIFI_STATE_XXX
     */
    public static int getWifiState(final WifiManagerEx wifiManager) {
        WifiManagerEx wm = wifiManager;
        // Returns WIFI_STATE_UNKNOWN when no manager is given.
        int state = WifiManager.WIFI_STATE_UNKNOWN;
        if (wm != null) {
            state = wm.getWifiState();
        }
        return state;
    }
}
