/*
 * Lists network interfaces and an interface's addresses as wrapper types, mirroring
 * java.net.NetworkInterface without exposing it.
 */
package com.sonyericsson.dlna.common.stub;

import java.net.SocketException;
import java.util.Enumeration;

public interface NetworkInterfaceEx {
    public Enumeration<NetworkInterfaceEx> getNetworkInterfaces()
            throws SocketException;

    public Enumeration<InetAddressEx> getInetAddresses();

    public String getName();
}
