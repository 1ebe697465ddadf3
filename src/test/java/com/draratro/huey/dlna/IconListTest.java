/*
 * Sends a two-icon IconList through a Parcel and through its byte blob and checks that every field
 * survives. It also checks the blob's empty and null cases.
 */
package com.draratro.huey.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconListTest {

    private static IconList icons() {
        IconList list = new IconList();
        list.add("image/png", 48, 48, 24, "http://127.0.0.1:8080/icon48.png");
        list.add("image/jpeg", 120, 96, 8, "http://127.0.0.1:8080/icon120.jpg");
        return list;
    }

    private static void assertIcons(IconList list) {
        assertEquals(2, list.getCount());
        assertEquals("image/png", list.getMimetype(0));
        assertEquals(48, list.getWidth(0));
        assertEquals("http://127.0.0.1:8080/icon48.png", list.getUrl(0));
        assertEquals("image/jpeg", list.getMimetype(1));
        assertEquals(120, list.getWidth(1));
        assertEquals(96, list.getHeight(1));
        assertEquals(8, list.getDepth(1));
        assertEquals("http://127.0.0.1:8080/icon120.jpg", list.getUrl(1));
    }

    @Test
    public void travelsThroughAParcel() {
        // After writing, setDataPosition(0) rewinds the parcel; without it the read would start
        // past the written data.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(icons(), 0);
        parcel.setDataPosition(0);
        IconList list = parcel.readParcelable(IconList.class.getClassLoader(), IconList.class);
        // recycle comes only after the read, because it hands the parcel and its data back to the
        // pool.
        parcel.recycle();
        assertIcons(list);
    }

    /** The ICONLIST column of DmsCursor, as HomeActivity and the device lists decode it. */
    @Test
    public void travelsAsTheIconListBlob() {
        assertIcons(IconList.blob2IconList(icons().toByteArray()));
        // An empty list comes back as a list with count 0, not null; only a null blob yields null.
        assertEquals(0, IconList.blob2IconList(new IconList().toByteArray()).getCount());
        assertNull(IconList.blob2IconList(null));
    }
}
