package com.draratro.huey.dlna;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
