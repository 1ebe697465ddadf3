/*
 * Decides which DLNA protocol info entries can be downloaded under DTCP and what MIME type they
 * are saved with. An entry is supported only when its protocol is http-get, its PN is not an
 * excluded image profile, and it matches one of the five PN keys in sDownloadableMimeTypeMap.
 * getMimeType then replaces an application/x-dtcp1 type with the plain type mapped from the PN.
 * compare ranks a supported candidate with 1 and any other with -1. isAvailbleInFlags separately
 * requires both flag parameters at fixed lengths with specific bits set.
 */
package com.sonyericsson.dlna.library.dtcp;

import android.util.Log;

import com.sonyericsson.dlna.common.Pinfo;
import com.sonyericsson.dlna.common.PriorityComparator;
import com.sonyericsson.dlna.library.LibraryUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DtcpDownloaderPriorityComparator implements PriorityComparator, Serializable {

    public static final String SONY_PN_AVC_MP4_BP_VGA_30_AAC = "DTCP_AVC_MP4_BP_VGA_30_AAC";

    public static final String SONY_PN_AVC_MP4_MP_VGA_30_AAC = "DTCP_AVC_MP4_MP_VGA_30_AAC";

    public static final String SONY_PN_AVC_TS_SD_30_JP_AAC_T = "DTCP_AVC_TS_SD_30_JP_AAC_T";

    public static final String NON_SECURE_SONY_PN_AVC_MP4_BP_VGA_30_AAC = "AVC_MP4_BP_VGA_30_AAC";

    public static final String NON_SECURE_SONY_PN_AVC_MP4_MP_VGA_30_AAC = "AVC_MP4_MP_VGA_30_AAC";

    private static final String DTCP_COM_PARAM = "DTCP.COM_FLAGS";

    private static final String LOGTAG = "SemcDlna: : DtcpDownloaderPriorityComparator";

    private static final Map<String, String> sDownloadableMimeTypeMap;
    static {
        sDownloadableMimeTypeMap = new HashMap<String, String>();
        sDownloadableMimeTypeMap.put(SONY_PN_AVC_MP4_BP_VGA_30_AAC, "video/mp4");
        sDownloadableMimeTypeMap.put(SONY_PN_AVC_MP4_MP_VGA_30_AAC, "video/mp4");
        sDownloadableMimeTypeMap.put(SONY_PN_AVC_TS_SD_30_JP_AAC_T, "video/vnd.dlna.mpeg-tts");
        sDownloadableMimeTypeMap.put(NON_SECURE_SONY_PN_AVC_MP4_BP_VGA_30_AAC, "video/mp4");
        sDownloadableMimeTypeMap.put(NON_SECURE_SONY_PN_AVC_MP4_MP_VGA_30_AAC, "video/mp4");
    }

    // excluded media profile list
    private static final List<String> sExcludedList;
    static {
        // PNs rejected before the protocol is even looked at.
        sExcludedList = new ArrayList<String>();
        sExcludedList.add("JPEG_TN");
        sExcludedList.add("PNG_TN");
        sExcludedList.add("JPEG_LRG_ICO");
        sExcludedList.add("PNG_LRG_ICO");
        sExcludedList.add("JPEG_SM");
        sExcludedList.add("JPEG_LRG");
        sExcludedList.add("JPEG_MED");
    }

    private static final Map<String, String> securedMap;
    static {
        // Only the DTCP_-prefixed PNs; used by isSecuredPN.
        securedMap = new HashMap<String, String>();
        securedMap.put(SONY_PN_AVC_MP4_BP_VGA_30_AAC, "video/mp4");
        securedMap.put(SONY_PN_AVC_MP4_MP_VGA_30_AAC, "video/mp4");
        securedMap.put(SONY_PN_AVC_TS_SD_30_JP_AAC_T, "video/vnd.dlna.mpeg-tts");
    }

    private static final Map<String, String> noSecuredMap;
    static {
        // The same profiles without the DTCP_ prefix; used by isNoSecuredPN.
        noSecuredMap = new HashMap<String, String>();
        noSecuredMap.put(NON_SECURE_SONY_PN_AVC_MP4_BP_VGA_30_AAC, "video/mp4");
        noSecuredMap.put(NON_SECURE_SONY_PN_AVC_MP4_MP_VGA_30_AAC, "video/mp4");
    }

    @Override
    public int compare(Pinfo next, Pinfo curr) {
        // Only next is examined; curr has no effect on the result.
        if (isSupported(next)) {
            return 1;
        }
        return -1;
    }

    @Override
    public String getMimeType(final Pinfo pinfo) {
        String mimeType = null;
        if (pinfo != null && isSupported(pinfo)) {
            // field 2 of protocol info is the MIME type.
            mimeType = pinfo.getFieldValue(2);
            boolean isMimeTypePullable = false;
            // For example, a PN of DTCP_AVC_TS_SD_30_JP_AAC_T yields "video/vnd.dlna.mpeg-tts";
            // MIME types without application/x-dtcp1 are returned as read.
            if (!isMimeTypePullable && mimeType.contains("application/x-dtcp1")) {
                String pnValue = LibraryUtil.getPnValue(pinfo);
                // With no PN, the wrapped DTCP MIME type is returned unchanged.
                if (pnValue != null) {
                    mimeType = sDownloadableMimeTypeMap.get(pnValue.toUpperCase(Locale.US));
                }
            }
        }
        return mimeType;
    }

    public boolean isSupported(final Pinfo pinfo) {
        boolean supported = false;
        if (pinfo != null) {
            // A null PN passes the exclusion check but matches no key below, so it ends up
            // unsupported.
            String pnValue = LibraryUtil.getPnValue(pinfo);
            if (!isExcluded(pnValue)) {
                // field 0 of protocol info is the protocol.
                String protValue = pinfo.getFieldValue(0);
                if (protValue == null || protValue.length() == 0) {
                    Log.e(LOGTAG, "no protocol specified in protocol info");
                } else {
                    if (protValue.compareToIgnoreCase("http-get") == 0) {
                        // Both the protocol and the PN are compared ignoring case, so
                        // "dtcp_avc_mp4_bp_vga_30_aac" qualifies.
                        for (String pn : sDownloadableMimeTypeMap.keySet()) {
                            if (pnValue != null && pnValue.equalsIgnoreCase(pn)) {
                                supported = true;
                                break;
                            } else {
                                // not supported protcol info.
                            }
                        }
                    } else {
                        // not supported protcol info.
                    }
                }
            } else {
                // excluded mimetype
            }
        } else {
            // protocol info is null.
        }
        return supported;
    }

    @Override
    public boolean isSupportedThumbnail(Pinfo header) {
        return false;
    }

    /**
     * Determine if the given pn/mimetype is one of the excluded list.
     * @param pn PN or MIME type
     * @return if the given pn/mimetype is one of the excluded list
     */
    private boolean isExcluded(String pn) {
        // A null PN is never counted as excluded.
        return ((pn != null) && sExcludedList.contains(pn));
    }

    @Override
    public boolean isAvailbleInFlags(Pinfo pinfo) {
        boolean retval = true;
        String dlna4flags = pinfo.get4thFieldParamValue("DLNA.ORG_FLAGS");
        String dtcp4flags = pinfo.get4thFieldParamValue(DTCP_COM_PARAM);
        // Either parameter missing, or DLNA.ORG_FLAGS not 32 characters, or DTCP.COM_FLAGS not 8,
        // rejects the entry.
        if (dlna4flags == null || dtcp4flags == null || dlna4flags.length() != 32
                || dtcp4flags.length() != 8) {
            retval = false;
        } else {
            char devntDlnaflags[] = dlna4flags.toLowerCase().toCharArray();
            char devntDtcp4flags[] = dtcp4flags.toLowerCase().toCharArray();

            // Converts one lowercased hex digit to its value, e.g. 'c' to 12 and '7' to 7.
            int devntDlnaFlag = (devntDlnaflags[4] >= 'a') ? (devntDlnaflags[4] - 'a' + 10)
                    : (devntDlnaflags[4] - '0');
            int devntDtcpFlag = (devntDtcp4flags[0] >= 'a') ? (devntDtcp4flags[0] - 'a' + 10)
                    : (devntDtcp4flags[0] - '0');
            // Example: a first DTCP digit 'c' gives 12 & 0xC == 12 and passes; '8' gives 8 and
            // fails.
            if ((devntDtcpFlag & 0x00C) != 0x00C) { // check the two upper bits of
                // the first DTCP.COM_FLAGS digit
                retval = false;
            } else {
                // Example: a fifth DLNA digit of '1' or 'd' has the low bit set and passes; '0' or
                // 'c' fails.
                if ((devntDlnaFlag & 0x001) != 0x001) { // check lowest bit of the fifth DLNA.ORG_FLAGS digit
                    retval = false;
                }
            }
        }
        return retval;
    }

    public static boolean isSecuredPN(final String pn) {
        // Exact, case-sensitive lookup, unlike the case-insensitive match in isSupported.
        return securedMap.containsKey(pn);
    }

    public static boolean isNoSecuredPN(final String pn) {
        return noSecuredMap.containsKey(pn);
    }

    @Override
    public boolean isSupported(Pinfo pinfo, String classType) {
        return true;
    }
}
