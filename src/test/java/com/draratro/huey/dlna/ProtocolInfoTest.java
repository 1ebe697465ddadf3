/*
 * Sends ProtocolInfo source and sink lists through a Bundle written to a Parcel, and through its
 * byte blob, and checks that both lists come back.
 */
package com.draratro.huey.dlna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolInfoTest {

    private static final String[] SOURCE = { "http-get:*:application/x-dtcp1;CONTENTFORMAT=video/mpeg:*" };
    private static final String[] SINK = { "http-get:*:audio/mpeg:*", "http-get:*:image/jpeg:*" };

    /** As DmsCursor answers RESPOND_GET_PROTOCOL_INFO and LibraryUtil reads it back. */
    @Test
    public void travelsInABundleThroughAParcel() {
        Bundle out = new Bundle();
        out.putParcelable(UpnpServiceCp.RESPOND_GET_PROTOCOL_INFO, new ProtocolInfo(SOURCE, SINK));
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(out);
        // Rewinds the parcel so readBundle starts at the written bundle.
        parcel.setDataPosition(0);
        Bundle in = parcel.readBundle();
        parcel.recycle();
        // The read bundle needs ProtocolInfo's class loader before getParcelable can rebuild the
        // object.
        in.setClassLoader(ProtocolInfo.class.getClassLoader());
        ProtocolInfo pi = in.getParcelable(UpnpServiceCp.RESPOND_GET_PROTOCOL_INFO);
        assertArrayEquals(SOURCE, pi.getSource());
        assertArrayEquals(SINK, pi.getSink());
    }

    /** As UpnpServiceCp's binder hands it over. */
    @Test
    public void travelsAsABlob() {
        ProtocolInfo pi = ProtocolInfo.blob2ProtocolInfo(new ProtocolInfo(null, SINK).toByteArray());
        // A null source list comes back as an empty array of length 0, the sink keeps its order,
        // and a null blob gives null.
        assertEquals(0, pi.getSource().length);
        assertArrayEquals(SINK, pi.getSink());
        assertNull(ProtocolInfo.blob2ProtocolInfo(null));
    }
}
