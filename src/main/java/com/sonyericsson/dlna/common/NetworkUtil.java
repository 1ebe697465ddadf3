package com.sonyericsson.dlna.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;

import com.sonyericsson.dlna.common.stub.ConnectivityManagerEx;
import com.sonyericsson.dlna.common.stub.NetworkInfoEx;
import com.sonyericsson.dlna.common.stub.NetworkInterfaceEx;
import com.sonyericsson.dlna.common.stub.NetworkStubFactory;
import com.sonyericsson.dlna.common.stub.WifiInfoEx;
import com.sonyericsson.dlna.common.stub.WifiManagerEx;
import com.sonyericsson.dlna.rendererpicker.RendererInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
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

    /** Separator of the names when more than one interface or SSID is in use. */
    private static final String SEPARATOR = ",";

    /**
     * Get the interface enumerator of the factory.
     * @param factory NetworkStubFactory object
     * @return NetworkInterfaceEx or null
     */
    public static NetworkInterfaceEx getNetworkInterface(final NetworkStubFactory factory) {
        return factory == null ? null : factory.getNetworkInterfaceEx();
    }

    /**
     * Get the ConnectivityManagerEx of the factory.
     * @param factory NetworkStubFactory object
     * @param context Context
     * @return ConnectivityManagerEx or null
     */
    public static ConnectivityManagerEx getConnectivityManagerEx(final NetworkStubFactory factory,
            final Context context) {
        return (factory == null || context == null) ? null : factory.getConnectivityManagerEx(context);
    }

    /**
     * Get the WifiManagerEx of the factory.
     * @param factory NetworkStubFactory object
     * @param context Context
     * @return WifiManagerEx or null
     */
    public static WifiManagerEx getWifiManagerEx(final NetworkStubFactory factory,
            final Context context) {
        return (factory == null || context == null) ? null : factory.getWifiManagerEx(context);
    }

    /**
     * Check if a Wi-Fi Direct group is connected.
     * @return true if connected
     */
    public static boolean isWifiDirectConnected() {
        return WifiP2pState.isWifiP2pConnected() && WifiP2pState.getWifiP2pGroup() != null;
    }

    /**
     * Check if Wi-Fi Direct is enabled.
     * @return true if enabled
     */
    public static boolean isWifiDirectEnabled() {
        return WifiP2pState.isWifiP2pEnbaled();
    }

    /**
     * Get the interface name of the connected Wi-Fi Direct group.
     * @return the name, or null when no group is connected
     */
    public static String getWifiDirectInterfaceName() {
        WifiP2pGroup group = WifiP2pState.getWifiP2pGroup();
        return (isWifiDirectConnected() && group != null) ? group.getInterface() : null;
    }

    /**
     * Get the names of the connected interfaces: the access point's wlan/eth interface and the
     * Wi-Fi Direct group's interface, separated by "," when both are connected.
     * @param manager ConnectivityManagerEx object
     * @param networkInterface NetworkInterfaceEx object
     * @return the names, or null when nothing is connected
     */
    public static String getConnectedInterfaces(final ConnectivityManagerEx manager,
            final NetworkInterfaceEx networkInterface) {
        String names = null;
        if (isAccessPointConnected(manager)) {
            names = getNetworkInterfaceName(networkInterface);
        }
        return join(names, getWifiDirectInterfaceName());
    }

    /**
     * Get the SSID of the access point and the network name of the connected Wi-Fi Direct
     * group, separated by "," when both exist.
     * @param manager WifiManagerEx object
     * @return the SSIDs, or null when there is none
     */
    public static String getAllSsids(final WifiManagerEx manager) {
        String ssids = manager == null ? null : getSsid(manager);
        WifiP2pGroup group = WifiP2pState.getWifiP2pGroup();
        if (isWifiDirectConnected() && group != null) {
            ssids = join(ssids, group.getNetworkName());
        }
        return ssids;
    }

    private static String join(final String first, final String second) {
        if (first == null || first.length() == 0) {
            return second;
        }
        if (second == null || second.length() == 0) {
            return first;
        }
        return first + SEPARATOR + second;
    }

    /**
     * Get the network interface name of active wireless network interface
     * among the interfaces the given enumerator lists.
     * @param networkInterface NetworkInterfaceEx object
     * @return The found wlan/eth interface name or null if not found.
     */
    public static String getNetworkInterfaceName(final NetworkInterfaceEx networkInterface) {
        String name = null;
        if (networkInterface != null) {
            try {
                Enumeration<NetworkInterfaceEx> nets = networkInterface.getNetworkInterfaces();
                while (nets != null && nets.hasMoreElements()) {
                    String netName = nets.nextElement().getName();
                    if (netName != null && (netName.startsWith("wlan") || netName.startsWith("eth"))) {
                        name = netName;
                        break;
                    }
                }
            } catch (SocketException e) {
            }
        }
        return name;
    }

    /**
     * Select the IP address of this device that the renderer can reach: the IPv4 address of
     * the interface whose subnet holds the renderer's address.
     * @param rendererInfo the renderer, with its IP ("ip" or "ip:port")
     * @return The IP address, or getIpAddress() when no interface shares the subnet.
     */
    public static String selectServerIpAddress(final RendererInfo rendererInfo) {
        String host = rendererInfo == null ? null : rendererInfo.getIp();
        if (host != null && host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        try {
            byte[] target = host == null ? null : InetAddress.getByName(host).getAddress();
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            while (target != null && target.length == 4 && nets != null && nets.hasMoreElements()) {
                for (InterfaceAddress address : nets.nextElement().getInterfaceAddresses()) {
                    InetAddress local = address.getAddress();
                    if (local instanceof Inet4Address
                            && sameSubnet(local.getAddress(), target, address.getNetworkPrefixLength())) {
                        return local.getHostAddress();
                    }
                }
            }
        } catch (UnknownHostException e) {
        } catch (SocketException e) {
        }
        return getIpAddress();
    }

    private static boolean sameSubnet(final byte[] a, final byte[] b, final int prefixLength) {
        for (int bit = 0; bit < prefixLength && bit < 32; bit++) {
            int mask = 0x80 >> (bit % 8);
            if ((a[bit / 8] & mask) != (b[bit / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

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
