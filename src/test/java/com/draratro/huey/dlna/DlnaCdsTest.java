package com.draratro.huey.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DlnaCdsTest {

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

    /** A server's object ids may hold any text: the id read back from the URI is the one given. */
    @Test
    public void anIdWithPlusOrPercentComesBackFromItsUri() {
        String udn = "uuid:00000000-0000-1010-8000-0123456789ab";
        assertEquals("a+b c", DlnaCdsStore.getIdFromUri(DlnaCdsStore.getObjectUri(udn, "a+b c")));
        assertEquals("50%", DlnaCdsStore.getIdFromUri(DlnaCdsStore.getSearchUri(udn, "50%")));
    }

    /** As the music listing asks for an artist's tracks: the ? takes the value, quotes and all. */
    @Test
    public void searchBindsTheValuesAndReadsTheHits() {
        // The control point gives the native side the cache database first.
        Robolectric.buildService(UpnpServiceCp.class).create();
        Robolectric.setupContentProvider(DlnaCds.class, DlnaCdsStore.AUTHORITY);
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                DlnaCdsStore.getSearchUri("uuid:5c9a3f00-0001-1010-8000-0011a0000001", "0"),
                new String[] { DlnaCdsStore.RES, DlnaCdsStore.DURATION },
                DlnaCdsStore.ARTIST + " = \"?\"", new String[] { "The Sine Waves" },
                "+" + DlnaCdsStore.TITLE);
        // The album and its three tracks, by title.
        assertEquals(4, c.getCount());
        c.moveToLast();
        assertEquals("Third Tone", c.getString(c.getColumnIndex(DlnaCdsStore.TITLE)));
        assertEquals(0, c.getExtras().getInt(DlnaCdsStore.Cursor.EXTRA_ERROR_NUMBER));
        c.close();

        c = RuntimeEnvironment.getApplication().getContentResolver().query(
                DlnaCdsStore.getSearchUri("uuid:5c9a3f00-0001-1010-8000-0011a0000001", "0"),
                null, DlnaCdsStore.ARTIST + " = \"?\"",
                new String[] { "x\" or upnp:artist exists \"true" }, null);
        assertEquals(0, c.getCount());
        assertEquals(0, c.getExtras().getInt(DlnaCdsStore.Cursor.EXTRA_ERROR_NUMBER));
        c.close();
    }
}
