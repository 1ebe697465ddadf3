/*
 * Checks how NetworkUtil picks interface names, SSIDs and a server address. Its inputs are a fixed
 * interface list (lo, p2p-wlan0-0, wlan0), an access point SSID set on the WifiManager shadow, and
 * Wi-Fi Direct state held in the static WifiP2pState. Each test sets Wi-Fi on or off through
 * AppServices and reads NetworkUtil's comma-joined interface and SSID strings. WifiP2pState is
 * static and outlives a test, so tearDown clears it.
 */
package com.sonyericsson.dlna.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;

import org.robolectric.RuntimeEnvironment;

import com.sonyericsson.dlna.AppServices;
import com.sonyericsson.dlna.common.stub.ConnectivityManagerEx;
import com.sonyericsson.dlna.common.stub.InetAddressEx;
import com.sonyericsson.dlna.common.stub.NetworkInterfaceEx;
import com.sonyericsson.dlna.common.stub.NetworkStubFactory;
import com.sonyericsson.dlna.common.stub.WifiManagerEx;
import com.sonyericsson.dlna.rendererpicker.RendererInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

    private Context mContext;
    private NetworkStubFactory mFactory;

    /** The phone's interfaces as the interface enumerator lists them. */
    private final NetworkInterfaceEx mInterfaces = new NamedInterface(null) {
        @Override
        public Enumeration<NetworkInterfaceEx> getNetworkInterfaces() {
            List<NetworkInterfaceEx> list = new ArrayList<NetworkInterfaceEx>();
            list.add(new NamedInterface("lo"));
            list.add(new NamedInterface("p2p-wlan0-0"));
            list.add(new NamedInterface("wlan0"));
            return Collections.enumeration(list);
        }
    };

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The factory comes from the default class name, giving the same ConnectivityManagerEx and
        // WifiManagerEx wrappers the app uses.
        mFactory = NetworkStubFactory.getFactory(NetworkStubFactory.DEFAULT_CLASS_NAME);
        // The connection info carries SSID HomeAP, which allSsids must report whenever Wi-Fi is
        // on.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeAP");
        shadowOf((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @After
    public void tearDown() {
        // All three static settings are cleared so a Wi-Fi Direct connection made in one test
        // cannot show up in the next.
        WifiP2pState.setWifiP2pGroup(null);
        WifiP2pState.setWifiP2pConnected(false);
        WifiP2pState.setWifiP2pEnbaled(false);
    }

    /**
     * All three are set: enabled, connected, and a group with interface and network name; the test
     * at the end of this group shows that connected without a group does not count.
     */
    private void connectWifiDirect() {
        WifiP2pGroup group = new WifiP2pGroup();
        group.setInterface("p2p-wlan0-0");
        group.setNetworkName("DIRECT-ab-Phone");
        WifiP2pState.setWifiP2pEnbaled(true);
        WifiP2pState.setWifiP2pConnected(true);
        WifiP2pState.setWifiP2pGroup(group);
    }

    /**
     * Returns the comma-joined names of the connected interfaces, or null when there are none, as
     * the tests below assert.
     */
    private String connectedInterfaces() {
        ConnectivityManagerEx cm = NetworkUtil.getConnectivityManagerEx(mFactory, mContext);
        return NetworkUtil.getConnectedInterfaces(cm, mInterfaces);
    }

    private String allSsids() {
        WifiManagerEx wm = NetworkUtil.getWifiManagerEx(mFactory, mContext);
        return NetworkUtil.getAllSsids(wm);
    }

    @Test
    public void wifiOn_usesAccessPointInterfaceAndSsid() {
        AppServices.setWifi(mContext, true);

        // The enumerator also lists lo and p2p-wlan0-0, but with Wi-Fi Direct off only the access
        // point interface is reported.
        assertEquals("wlan0", connectedInterfaces());
        assertTrue(allSsids().contains("HomeAP"));
        // No comma means a single SSID, the access point's.
        assertFalse(allSsids().contains(","));
        assertFalse(NetworkUtil.isWifiDirectConnected());
    }

    @Test
    public void wifiOff_hasNoInterface() {
        AppServices.setWifi(mContext, false);

        assertNull(connectedInterfaces());
        assertNull(NetworkUtil.getWifiDirectInterfaceName());
        // Null arguments yield null instead of an exception.
        assertNull(NetworkUtil.getConnectedInterfaces(null, null));
        assertNull(NetworkUtil.getAllSsids(null));
    }

    @Test
    public void wifiDirectConnected_addsGroupInterfaceAndNetworkName() {
        AppServices.setWifi(mContext, true);
        String ssidBefore = allSsids();
        connectWifiDirect();

        assertTrue(NetworkUtil.isWifiDirectConnected());
        assertTrue(NetworkUtil.isWifiDirectEnabled());
        // The order is the access point interface first, then the group interface, e.g.
        // "wlan0,p2p-wlan0-0".
        assertEquals("wlan0,p2p-wlan0-0", connectedInterfaces());
        // The AP's SSID stays part of the combined name, so a stored AP SSID still matches.
        assertEquals(ssidBefore + ",DIRECT-ab-Phone", allSsids());

        AppServices.setWifi(mContext, false);
        // With Wi-Fi off but the group still up, only the group interface remains.
        assertEquals("p2p-wlan0-0", connectedInterfaces());
    }

    @Test
    public void wifiDirectConnectedWithoutGroup_isNotConnected() {
        // Connected is set but no group is given, so there is no group interface to report.
        WifiP2pState.setWifiP2pConnected(true);

        assertFalse(NetworkUtil.isWifiDirectConnected());
        assertNull(NetworkUtil.getWifiDirectInterfaceName());
    }

    @Test
    public void interfaceName_isFirstWlanOrEthOfTheEnumerator() {
        // p2p-wlan0-0 comes before wlan0 in the enumerator yet is not chosen, so a name that only
        // contains wlan does not match.
        assertEquals("wlan0", NetworkUtil.getNetworkInterfaceName(mInterfaces));
        assertNull(NetworkUtil.getNetworkInterfaceName((NetworkInterfaceEx) null));
    }

    @Test
    public void serverIpAddress_isTheLocalAddressOnTheRenderersSubnet() {
        RendererInfo renderer = new RendererInfo();
        renderer.setMac("00:11:22:33:44:55");
        renderer.setIp("127.0.0.5:8080");

        assertEquals("127.0.0.1", NetworkUtil.selectServerIpAddress(renderer));
    }

    /**
     * A minimal interface with a fixed name: it lists no sub-interfaces (null) and has an empty
     * address list.
     */
    private static class NamedInterface implements NetworkInterfaceEx {
        private final String mName;

        NamedInterface(String name) {
            mName = name;
        }

        @Override
        public Enumeration<NetworkInterfaceEx> getNetworkInterfaces() {
            return null;
        }

        @Override
        public Enumeration<InetAddressEx> getInetAddresses() {
            return Collections.enumeration(new ArrayList<InetAddressEx>());
        }

        @Override
        public String getName() {
            return mName;
        }
    }
}
