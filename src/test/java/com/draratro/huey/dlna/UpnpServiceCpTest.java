/*
 * Runs UpnpServiceCp without any control point and drives discovery through cursors from
 * DmsProvider. Each respond call sends a command Bundle keyed by a RESPOND_ constant and reads the
 * answer from the returned Bundle. HueyNetwork supplies the devices, and its leave and join make
 * one disappear and return, which the next query shows. HueyNetwork is reset around every test,
 * and mService always holds the live service so that tearDown destroys it.
 */
package com.draratro.huey.dlna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Finding servers and renderers through UpnpServiceCp and its DmsProvider. */
@RunWith(RobolectricTestRunner.class)
public class UpnpServiceCpTest {
    private static final String TV = "uuid:5c9a3f00-0102-1010-8000-0011a0000102";
    private static final String SPEAKERS = "uuid:5c9a3f00-0101-1010-8000-0011a0000101";

    private ServiceController<UpnpServiceCp> mService;

    @Before
    public void setUp() {
        HueyNetwork.reset();
        // Registering DmsProvider under AUTHORITY lets content resolver queries on CONTENT_URI
        // reach it; this happens before the service starts.
        Robolectric.setupContentProvider(DmsProvider.class, UpnpServiceCp.AUTHORITY);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpnpServiceCp.class)
                .putExtra(UpnpServiceCp.CONTROL_POINT_TYPE, UpnpServiceCp.NOT_START_ANY_CP);
        mService = Robolectric.buildService(UpnpServiceCp.class, intent).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        mService.destroy();
        HueyNetwork.reset();
    }

    /**
     * Queries every device row with no projection, selection or sort order.
     */
    private static Cursor query() {
        return RuntimeEnvironment.getApplication().getContentResolver()
                .query(UpnpServiceCp.CONTENT_URI, null, null, null, null);
    }

    private static List<String> names(Cursor c) {
        List<String> l = new ArrayList<String>();
        // moveToPosition(-1) rewinds first, so all rows are listed wherever the cursor stood.
        for (c.moveToPosition(-1); c.moveToNext();) {
            l.add(c.getString(c.getColumnIndex(UpnpServiceCp.FRIENDLY_NAME)) + " / "
                    + c.getString(c.getColumnIndex(UpnpServiceCp.DEVICE_TYPE)));
        }
        return l;
    }

    @Test
    public void controlPointsFindServersAndRenderersAndLoseOneThatLeaves() throws Exception {
        Cursor c = query();
        // Before any control point is started, the device list is empty.
        assertEquals(0, c.getCount());

        // Both control point codes must answer 0 on the same cursor before the status is read.
        for (int ioctl : new int[] { 16385, 16386 }) {
            Bundle b = new Bundle();
            b.putInt(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT, ioctl);
            assertEquals(0, c.respond(b).getInt(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT, -1));
        }
        Bundle status = new Bundle();
        status.putInt(UpnpServiceCp.RESPOND_IOCTL_GET_CONTROL_POINT_STATUS, 0);
        assertEquals(3, c.respond(status).getInt(UpnpServiceCp.RESPOND_IOCTL_GET_CONTROL_POINT_STATUS));
        c.close();

        c = query();
        // Servers are listed before renderers, two of each, in this fixed order.
        assertEquals(Arrays.asList(
                "Living Room Media Server / urn:schemas-upnp-org:device:MediaServer:1",
                "Study Recorder / urn:schemas-upnp-org:device:MediaServer:1",
                "Living Room Speakers / urn:schemas-upnp-org:device:MediaRenderer:1",
                "Bedroom TV / urn:schemas-upnp-org:device:MediaRenderer:1"), names(c));

        // the icon is a real image on the loopback server
        c.moveToFirst();
        // The first row's ICONLIST blob decodes to one icon 48 pixels wide, and its URL is fetched
        // for real below.
        IconList icons = IconList.blob2IconList(c.getBlob(c.getColumnIndex(UpnpServiceCp.ICONLIST)));
        assertEquals(1, icons.getCount());
        assertEquals(48, icons.getWidth(0));
        try (InputStream in = new URL(icons.getUrl(0)).openStream()) {
            byte[] head = new byte[4];
            assertEquals(4, in.read(head));
            // The first four bytes must match the PNG signature: 0x89 followed by P, N and G.
            assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, head);
        }
        // capabilities: the first renderer has the Party service, the second does not
        c.moveToPosition(2);
        Bundle services = new Bundle();
        // The int picks the row: in the list above, 2 is Living Room Speakers and 3 is Bedroom TV.
        services.putInt(UpnpServiceCp.RESPOND_GET_SERVICES, 2);
        assertTrue(Arrays.asList(c.respond(services).getStringArray(UpnpServiceCp.RESPOND_GET_SERVICES))
                .contains("urn:schemas-sony-com:service:Party:1"));
        services.putInt(UpnpServiceCp.RESPOND_GET_SERVICES, 3);
        assertTrue(!Arrays.asList(c.respond(services).getStringArray(UpnpServiceCp.RESPOND_GET_SERVICES))
                .contains("urn:schemas-sony-com:service:Party:1"));
        Bundle pi = new Bundle();
        // Protocol info is requested by UDN, here the TV's.
        pi.putString(UpnpServiceCp.RESPOND_GET_PROTOCOL_INFO, TV);
        Bundle ret = c.respond(pi);
        // The returned Bundle needs ProtocolInfo's class loader set before getParcelable.
        ret.setClassLoader(ProtocolInfo.class.getClassLoader());
        assertTrue(Arrays.asList(((ProtocolInfo) ret.getParcelable(UpnpServiceCp.RESPOND_GET_PROTOCOL_INFO))
                .getSink()).contains("http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BP_VGA_30_AAC"));
        c.close();

        // After the TV leaves, a new query shows the other three devices; after it joins again,
        // all four are back.
        HueyNetwork.leave(TV);
        c = query();
        assertEquals(3, c.getCount());
        assertTrue(!names(c).toString().contains("Bedroom TV"));
        c.close();

        HueyNetwork.join(TV);
        c = query();
        assertEquals(4, c.getCount());
        c.close();
    }

    /** A UDN search on a renderer cursor ends as soon as the renderer is listed, not at the timeout. */
    @Test
    public void udnSearchOnRenderersFindsAListedRenderer() throws Exception {
        Cursor c = query();
        Bundle b = new Bundle();
        // Only code 16386 is sent, and the selection below matches the renderer device type, so
        // two renderers are listed.
        b.putInt(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT, 16386);
        c.respond(b);
        c.close();
        Cursor renderers = RuntimeEnvironment.getApplication().getContentResolver().query(UpnpServiceCp.CONTENT_URI,
                null, UpnpServiceCp.DEVICE_TYPE + " like '%:" + UpnpServiceCp.MEDIA_RENDERER + ":%'", null, null);
        assertEquals(2, renderers.getCount());

        // the search polls until the device is listed (the timeout runs on the looper's clock)
        Bundle search = new Bundle();
        search.putString(UpnpServiceCp.RESPOND_MSEARCH_UDN, TV);
        // respond runs on its own thread because it blocks until the UDN is found or its timeout
        // passes. That timeout advances only with the looper clock, which nothing here idles.
        FutureTask<Bundle> respond = new FutureTask<>(() -> renderers.respond(search));
        new Thread(respond).start();
        try {
            // get throws TimeoutException after 2 s of real time, which fails the test if the
            // search waits instead of finding the listed TV.
            respond.get(2, TimeUnit.SECONDS);
        } finally {
            // The finally block cancels a search that is still running and closes the cursor, even
            // when get fails.
            respond.cancel(true);
            renderers.close();
        }
    }

    /** Started as UpnpServiceCpUtil does (UNMASK_OFFLINE_DEVICE), a device that left stays, offline. */
    @Test
    public void unmaskedOfflineDeviceStaysListedAsOffline() {
        // The service from setUp is destroyed and replaced, and assigning the new one to mService
        // lets tearDown destroy the live one.
        mService.destroy();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpnpServiceCp.class)
                .putExtra(UpnpServiceCp.CONTROL_POINT_TYPE, UpnpServiceCp.NOT_START_ANY_CP)
                .putExtra(UpnpServiceCp.DEVICE_LISTUP_MODE, UpnpServiceCp.UNMASK_OFFLINE_DEVICE);
        mService = Robolectric.buildService(UpnpServiceCp.class, intent).create().startCommand(0, 1);
        Cursor c = query();
        Bundle b = new Bundle();
        b.putInt(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT, 16386);
        c.respond(b);
        c.close();

        HueyNetwork.leave(TV);
        c = query();
        // With offline devices unmasked, the TV stays listed after leaving. There are still two
        // rows: the TV at position 1 is marked DEVICE_STATE_OFFLINE, and row 0 stays online.
        assertEquals(2, c.getCount());
        c.moveToPosition(1);
        assertEquals(TV, c.getString(c.getColumnIndex(UpnpServiceCp.UDN)));
        assertEquals(UpnpServiceCp.DEVICE_STATE_OFFLINE, c.getInt(c.getColumnIndex(UpnpServiceCp.DEVICE_STATE)));
        c.moveToPosition(0);
        assertEquals(UpnpServiceCp.DEVICE_STATE_ONLINE, c.getInt(c.getColumnIndex(UpnpServiceCp.DEVICE_STATE)));
        c.close();
    }
}
