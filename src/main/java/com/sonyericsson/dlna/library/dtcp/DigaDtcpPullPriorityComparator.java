/*
 * Accepts every protocol info for DTCP pulls: compare always returns 1, isSupported and
 * isAvailbleInFlags always return true, and getMimeType reads field 2 unchanged. Thumbnails are
 * never offered.
 */
package com.sonyericsson.dlna.library.dtcp;

import com.sonyericsson.dlna.common.Pinfo;
import com.sonyericsson.dlna.common.PriorityComparator;

import java.io.Serializable;

public class DigaDtcpPullPriorityComparator implements PriorityComparator, Serializable {

    @Override
    public int compare(Pinfo header, Pinfo storedHeader) {
        // Always true in DIGA server.
        return 1;
    }

    @Override
    public String getMimeType(Pinfo header) {
        // field 2 of protocol info is the MIME type.
        return header.getFieldValue(2);
    }

    @Override
    public boolean isSupported(Pinfo header, String classType) {
        // Always true in DIGA server.
        return true;
    }

    @Override
    public boolean isSupportedThumbnail(Pinfo header) {
        // Thumbnail is not pulled from DIGA in DTCP-IP.
        return false;
    }

    @Override
    public boolean isAvailbleInFlags(Pinfo header) {
        return true;
    }

}
