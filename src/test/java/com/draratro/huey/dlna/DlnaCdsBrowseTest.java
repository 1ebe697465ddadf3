package com.draratro.huey.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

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

/** The DlnaCds provider: its URI types, browsing a media server of the huey stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DlnaCdsBrowseTest {
    private static final String SERVER = "uuid:5c9a3f00-0001-1010-8000-0011a0000001";

    private ServiceController<UpnpServiceCp> mService;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        HueyNetwork.reset();
        Robolectric.setupContentProvider(DmsProvider.class, UpnpServiceCp.AUTHORITY);
        Robolectric.setupContentProvider(DlnaCds.class, DlnaCdsStore.AUTHORITY);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpnpServiceCp.class)
                .putExtra(UpnpServiceCp.CONTROL_POINT_TYPE, UpnpServiceCp.NOT_START_ANY_CP);
        mService = Robolectric.buildService(UpnpServiceCp.class, intent).create().startCommand(0, 1);
        Cursor c = mResolver.query(UpnpServiceCp.CONTENT_URI, null, null, null, null);
        Bundle b = new Bundle();
        b.putInt(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT, 16385);
        c.respond(b);
        c.close();
    }

    @After
    public void tearDown() {
        mService.destroy();
        HueyNetwork.reset();
    }

    private static List<String> column(Cursor c, String name) {
        List<String> l = new ArrayList<String>();
        int i = c.getColumnIndex(name);
        for (c.moveToPosition(-1); c.moveToNext();) {
            l.add(c.getString(i));
        }
        return l;
    }

    /** CdsCursor compares the type by identity to pick the metadata table. */
    @Test
    public void getTypeGivesTheStoreTypeOfEachUri() {
        DlnaCds cds = Robolectric.setupContentProvider(DlnaCds.class, DlnaCdsStore.AUTHORITY);
        String udn = "uuid:00000000-0000-1010-8000-0123456789ab";
        assertSame(DlnaCdsStore.TYPE_OBJECT, cds.getType(DlnaCdsStore.getObjectUri(udn, "0")));
        assertSame(DlnaCdsStore.TYPE_METADATA, cds.getType(DlnaCdsStore.getMetadataUri(udn, "0/1")));
        assertSame(DlnaCdsStore.TYPE_SEARCH, cds.getType(DlnaCdsStore.getSearchUri(udn, "0")));
        // An object whose id is "search" or "a/metadata" is still browsed.
        assertSame(DlnaCdsStore.TYPE_OBJECT, cds.getType(DlnaCdsStore.getObjectUri(udn, "search")));
        assertSame(DlnaCdsStore.TYPE_OBJECT,
                cds.getType(DlnaCdsStore.getObjectUri(udn, "a/metadata")));
    }

    @Test
    public void browsesRootFolderAndItemMetadata() throws Exception {
        Cursor root = mResolver.query(DlnaCdsStore.getObjectUri(SERVER, "0"), null, null, null, null);
        assertEquals(Arrays.asList("Music", "Video", "Photos"), column(root, DlnaCdsStore.TITLE));
        assertEquals(Arrays.asList("1", "2", "3"), column(root, DlnaCdsStore.ID));
        assertEquals(3, root.getExtras().getInt(DlnaCdsStore.Cursor.EXTRA_TOTAL_MATCHES));
        assertEquals(0, root.getExtras().getInt(DlnaCdsStore.Cursor.EXTRA_ERROR_NUMBER));
        root.close();

        Cursor photos = mResolver.query(DlnaCdsStore.getObjectUri(SERVER, "3"), null, null, null, null);
        assertEquals(Arrays.asList("Sunset", "Harbour"), column(photos, DlnaCdsStore.TITLE));
        assertEquals(Arrays.asList("http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM;DLNA.ORG_CI=0",
                "http-get:*:image/png:DLNA.ORG_PN=PNG_LRG;DLNA.ORG_CI=0"),
                column(photos, DlnaCdsStore.PROTOCOLINFO));
        assertEquals(Arrays.asList("object.item.imageItem.photo", "object.item.imageItem.photo"),
                column(photos, DlnaCdsStore.CLASS));
        photos.close();

        Cursor item = mResolver.query(DlnaCdsStore.getMetadataUri(SERVER, "31"), null, null, null, null);
        assertEquals(1, item.getCount());
        item.moveToFirst();
        assertEquals("Sunset", item.getString(item.getColumnIndex(DlnaCdsStore.TITLE)));
        assertEquals("3", item.getString(item.getColumnIndex(DlnaCdsStore.PARENT_ID)));
        assertEquals("64x48", item.getString(item.getColumnIndex(DlnaCdsStore.RESOLUTION)));
        String res = item.getString(item.getColumnIndex(DlnaCdsStore.RES));
        long size = Long.parseLong(item.getString(item.getColumnIndex(DlnaCdsStore.SIZE)));
        item.close();
        try (InputStream in = new URL(res).openStream()) {
            byte[] bytes = in.readAllBytes();
            assertEquals(size, bytes.length);
            assertEquals((byte) 0xFF, bytes[0]);
            assertEquals((byte) 0xD8, bytes[1]);
        }
    }

    @Test
    public void browseOfAnUnknownObjectReportsNoSuchObject() {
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
