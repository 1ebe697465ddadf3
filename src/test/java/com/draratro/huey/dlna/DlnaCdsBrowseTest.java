/*
 * Robolectric tests that browse a media server through the DlnaCds provider, read an object's
 * metadata and search it, then check the rows and cursor extras returned. setUp resets
 * HueyNetwork, registers the DmsProvider and DlnaCds providers, and starts UpnpServiceCp with no
 * control point. It then sends a control point request through the bundle of a query cursor's
 * respond call. tearDown destroys the service and resets the network again, so each test starts
 * from the same server contents. The column helper turns one column into a list, so a whole column
 * is compared at once.
 */
package com.draratro.huey.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.sonyericsson.dlna.common.ContentQueryUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The DlnaCds provider browsing a media server of the huey stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DlnaCdsBrowseTest {
    /**
     * UDN of the server every test queries; its root holds the folders Music, Video and Photos
     * with ids 1, 2 and 3, as browsesRootFolderAndItemMetadata asserts.
     */
    private static final String SERVER = "uuid:5c9a3f00-0001-1010-8000-0011a0000001";

    private ServiceController<UpnpServiceCp> mService;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        HueyNetwork.reset();
        // Both providers must be registered under their authorities before the resolver can route
        // queries to them.
        Robolectric.setupContentProvider(DmsProvider.class, UpnpServiceCp.AUTHORITY);
        Robolectric.setupContentProvider(DlnaCds.class, DlnaCdsStore.AUTHORITY);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The service is started with NOT_START_ANY_CP; the control point request is sent
        // separately through the cursor below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpnpServiceCp.class)
                .putExtra(UpnpServiceCp.CONTROL_POINT_TYPE, UpnpServiceCp.NOT_START_ANY_CP);
        mService = Robolectric.buildService(UpnpServiceCp.class, intent).create().startCommand(0, 1);
        // This cursor only carries the request: respond hands it the bundle, and the cursor is
        // closed right after because only that side effect is needed.
        Cursor c = mResolver.query(UpnpServiceCp.CONTENT_URI, null, null, null, null);
        Bundle b = new Bundle();
        b.putInt(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT, 16385);
        c.respond(b);
        c.close();
    }

    @After
    public void tearDown() {
        // The service is destroyed before the network is reset.
        mService.destroy();
        HueyNetwork.reset();
    }

    /**
     * Collects one column's strings in row order. moveToPosition(-1) rewinds first, so the loop
     * covers every row even if the cursor was already moved; an empty cursor gives an empty list.
     */
    private static List<String> column(Cursor c, String name) {
        List<String> l = new ArrayList<String>();
        int i = c.getColumnIndex(name);
        for (c.moveToPosition(-1); c.moveToNext();) {
            l.add(c.getString(i));
        }
        return l;
    }

    /** A selection as a person types it, with a doubled space, filters the folder's rows. */
    @Test
    public void aSelectionWithADoubledSpaceFiltersTheRows() {
        // Two spaces between the column and "=" must still parse as an equality filter: of Sunset
        // and Harbour in folder 3, only Sunset is left.
        Cursor photos = mResolver.query(DlnaCdsStore.getObjectUri(SERVER, "3"), null,
                DlnaCdsStore.TITLE + "  = 'Sunset'", null, null);
        assertEquals(Arrays.asList("Sunset"), column(photos, DlnaCdsStore.TITLE));
        photos.close();
    }

    @Test
    public void browsesRootFolderAndItemMetadata() throws Exception {
        Cursor root = mResolver.query(DlnaCdsStore.getObjectUri(SERVER, "0"), null, null, null, null);
        assertEquals(Arrays.asList("Music", "Video", "Photos"), column(root, DlnaCdsStore.TITLE));
        assertEquals(Arrays.asList("1", "2", "3"), column(root, DlnaCdsStore.ID));
        // EXTRA_TOTAL_MATCHES equals the row count of 3, and an error number of 0 marks a
        // successful browse.
        assertEquals(3, root.getExtras().getInt(DlnaCdsStore.Cursor.EXTRA_TOTAL_MATCHES));
        assertEquals(0, root.getExtras().getInt(DlnaCdsStore.Cursor.EXTRA_ERROR_NUMBER));
        root.close();

        Cursor photos = mResolver.query(DlnaCdsStore.getObjectUri(SERVER, "3"), null, null, null, null);
        assertEquals(Arrays.asList("Sunset", "Harbour"), column(photos, DlnaCdsStore.TITLE));
        // protocolInfo and class come one value per row, in the same order as the titles above.
        assertEquals(Arrays.asList("http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM;DLNA.ORG_CI=0",
                "http-get:*:image/png:DLNA.ORG_PN=PNG_LRG;DLNA.ORG_CI=0"),
                column(photos, DlnaCdsStore.PROTOCOLINFO));
        assertEquals(Arrays.asList("object.item.imageItem.photo", "object.item.imageItem.photo"),
                column(photos, DlnaCdsStore.CLASS));
        photos.close();

        // A metadata URI returns object 31 itself as a single row, not its children, so its parent
        // id is 3.
        Cursor item = mResolver.query(DlnaCdsStore.getMetadataUri(SERVER, "31"), null, null, null, null);
        assertEquals(1, item.getCount());
        item.moveToFirst();
        assertEquals("Sunset", item.getString(item.getColumnIndex(DlnaCdsStore.TITLE)));
        assertEquals("3", item.getString(item.getColumnIndex(DlnaCdsStore.PARENT_ID)));
        assertEquals("64x48", item.getString(item.getColumnIndex(DlnaCdsStore.RESOLUTION)));
        String res = item.getString(item.getColumnIndex(DlnaCdsStore.RES));
        // SIZE is read as text and parsed, then compared with the number of bytes actually served
        // at the RES URL. The item cursor is closed first because only these two values are
        // needed.
        long size = Long.parseLong(item.getString(item.getColumnIndex(DlnaCdsStore.SIZE)));
        item.close();
        try (InputStream in = new URL(res).openStream()) {
            byte[] bytes = in.readAllBytes();
            assertEquals(size, bytes.length);
            assertEquals((byte) 0xFF, bytes[0]);
            assertEquals((byte) 0xD8, bytes[1]);
        }
    }

    /**
     * Photo 31's second res (res-1, res-1@protocolInfo) as the cds handlers read it, from a browse
     * and from a search hit, which leaves no extra copy for the cached metadata; a server missing
     * from the device list (no HOST) still gets its cached children refreshed when they change.
     */
    @Test
    public void extraResIsReadByBrowseAndSearchAndCacheOfUnlistedServerRefreshes() {
        // protocolInfo of Sunset's second res. getResMap maps each protocolInfo to its URL, so
        // this is the key in both lookups below.
        String thumb = "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN;DLNA.ORG_CI=0";
        Cursor photos = mResolver.query(DlnaCdsStore.getObjectUri(SERVER, "3"), null, null, null, null);
        photos.moveToFirst();
        assertEquals(HueyNetwork.baseUrl() + "/media/sunset_tn.jpg",
                ContentQueryUtil.getResMap(photos).get(thumb));
        photos.close();

        // Reading the metadata first gives a cached copy of object 31 before the search hit reads
        // the same object.
        Cursor item = mResolver.query(DlnaCdsStore.getMetadataUri(SERVER, "31"), null, null, null, null);
        item.close();
        // The quoted ? is bound to Sunset from selectionArgs.
        Cursor hits = mResolver.query(DlnaCdsStore.getSearchUri(SERVER, "3"), null,
                DlnaCdsStore.TITLE + " = \"?\"", new String[] { "Sunset" }, null);
        hits.moveToFirst();
        assertTrue(ContentQueryUtil.getResMap(hits).containsKey(thumb));
        hits.close();
        item = mResolver.query(DlnaCdsStore.getMetadataUri(SERVER, "31"), null, null, null, null);
        item.moveToFirst();
        // With res and res-1 as the photo's two res, a res-2 column in the cached metadata would
        // mean the search hit added a copy.
        assertFalse(Arrays.asList(item.getColumnNames()).contains("res-2"));
        item.close();

        Cursor c = mResolver.query(UpnpServiceCp.CONTENT_URI, null, null, null, null);
        Bundle b = new Bundle();
        // Sent the same way as in setUp; afterwards the server is the unlisted case named in the
        // test's doc.
        b.putInt(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT, UpnpServiceCp.IOCTL_STOP_CONTROL_POINT | 1);
        c.respond(b);
        c.close();
        HueyNetwork net = HueyNetwork.get();
        // The change happens under the network's lock: Harbour, child 1 of folder 3, is removed,
        // and systemUpdateId is raised so the change can be seen.
        synchronized (net) {
            HueyNetwork.Device server = net.find(SERVER, true);
            HueyCds.find(server.root, "3").children.remove(1);
            server.systemUpdateId++;
        }
        // The browse must return the changed children rather than the two cached rows.
        photos = mResolver.query(DlnaCdsStore.getObjectUri(SERVER, "3"), null, null, null, null);
        assertEquals(Arrays.asList("Sunset"), column(photos, DlnaCdsStore.TITLE));
        photos.close();
    }

    @Test
    public void browseOfAnUnknownObjectReportsNoSuchObject() {
        // An unknown id gives an empty cursor rather than null, with the error in its extras: 701
        // as error number and as browse error, a status string built from that code, and the
        // message text.
        Cursor c = mResolver.query(DlnaCdsStore.getObjectUri(SERVER, "no-such-id"), null, null, null, null);
        assertEquals(0, c.getCount());
        Bundle extras = c.getExtras();
        assertEquals(701, extras.getInt(DlnaCdsStore.Cursor.EXTRA_ERROR_NUMBER));
        assertEquals(701, extras.getInt(DlnaCdsStore.Cursor.EXTRA_BROWSE_ERROR));
        assertEquals("ERROR: Browse result code: 701", extras.getString(DlnaCdsStore.Cursor.EXTRA_BROWSE_STATUS));
        assertTrue(extras.getString(DlnaCdsStore.Cursor.EXTRA_ERROR_MESSAGE).startsWith("No such object"));
        c.close();
    }
}
