/*
 * Wraps a java.net.NetworkInterface and converts the platform enumerations it hands out into
 * enumerations of this package's wrapper types. Each listing is copied into an ArrayList before it
 * is returned, so later changes on the system do not show up in an enumeration already handed out.
 */
package com.sonyericsson.dlna.common.stub;

import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

class NetworkInterfaceExImpl implements NetworkInterfaceEx {
    private static final String TAG = "SemcDlna: NetworkInterfaceExImpl: ";
    private NetworkInterface mObj;

    NetworkInterfaceExImpl(NetworkInterface obj) {
        mObj = obj;
    }

    @Override
    public Enumeration<NetworkInterfaceEx> getNetworkInterfaces() throws SocketException {
        Enumeration<NetworkInterfaceEx> nicEx = null;
        try {
            Enumeration<NetworkInterface> nic = NetworkInterface.getNetworkInterfaces();
            ArrayList<NetworkInterfaceEx> arrEx = new ArrayList<NetworkInterfaceEx>();

            if (nic != null) {
                while (nic.hasMoreElements()) {
                    arrEx.add(new NetworkInterfaceExImpl(nic.nextElement()));
                }
                nicEx = Collections.enumeration(arrEx);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException.");
        }
        return nicEx;
    }

    @Override
    public Enumeration<InetAddressEx> getInetAddresses() {
        // Assumes the wrapped interface is non-null; each address is wrapped in InetAddressExImpl,
        // keeping the order the platform reports.
        Enumeration<InetAddress> inet = this.mObj.getInetAddresses();
        ArrayList<InetAddressEx> arrInetEx = new ArrayList<InetAddressEx>();

        while (inet.hasMoreElements()) {
            arrInetEx.add(new InetAddressExImpl(inet.nextElement()));
        }
        return Collections.enumeration(arrInetEx);
    }

    @Override
    public String getName() {
        return this.mObj.getName();
    }

}
