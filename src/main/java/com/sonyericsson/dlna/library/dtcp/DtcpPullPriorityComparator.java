/*
 * Filters and ranks DLNA protocol-info entries for HTTP GET pulls, favouring DTCP-protected AVC
 * transport-stream profiles. isSupported admits only http-get entries whose PN value matches a key
 * of the priority table and is not an image thumbnail or icon profile. compare subtracts the table
 * priorities of two entries, and getMimeType turns a DTCP-wrapped MIME type into the plain stream
 * type. All state sits in static tables filled once by static initializers and only read
 * afterwards, so every instance shares them.
 */
package com.sonyericsson.dlna.library.dtcp;

import android.util.Log;

import com.sonyericsson.dlna.common.Pinfo;
import com.sonyericsson.dlna.common.PriorityComparator;
import com.sonyericsson.dlna.library.LibraryUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of Comparator For HTTP/GET from DTCP. Applies policy for url string priority. -
 * supported formats from DTCP( IP ) - supported formats from DCP (DLNA)
 */
public class DtcpPullPriorityComparator implements PriorityComparator, Serializable {

    public static final String SONY_PN_AVC_TS_BP_VGA_30_AAC_T = "DTCP_AVC_TS_BP_VGA_30_AAC_T";
    public static final String SONY_PN_AVC_TS_SD_30_JP_AAC_T = "DTCP_AVC_TS_SD_30_JP_AAC_T";
    public static final String SONY_PN_AVC_TS_BP_720P_30_AAC_T = "DTCP_AVC_TS_BP_720P_30_AAC_T";
    public static final String SONY_PN_AVC_TS_BP_720p_30_AAC_T = "DTCP_AVC_TS_BP_720p_30_AAC_T";
    public static final String DLNA_PN_AVC_TS_JP_AAC_T = "DTCP_AVC_TS_JP_AAC_T";

    public static final String NON_SECURE_SONY_PN_AVC_TS_BP_720p_30_AAC_T = "AVC_TS_BP_720p_30_AAC_T";
    public static final String NON_SECURE_SONY_PN_AVC_TS_BP_VGA_30_AAC_T = "AVC_TS_BP_VGA_30_AAC_T";
    private static final boolean DEBUG = true;

    /**
     * Keys map to priorities, and a higher value wins. Insertion order matters: getPriority takes
     * the first case-insensitive match, so the two 720P/720p keys that differ only in case both
     * resolve to 326, the earlier entry.
     */
    private static final Map<String, Integer> sPullableMap = new LinkedHashMap<String, Integer>();

    /**
     * Gives the MIME type reported for DTCP-wrapped entries, keyed by exact PN; every listed PN
     * maps to the same transport-stream type.
     */
    private static final Map<String, String> sPullableMimeTypeMap = new HashMap<String, String>();

    static {
        ///// DLNA_PN_AVC_TS_JP_AAC_T
        sPullableMap.put(DLNA_PN_AVC_TS_JP_AAC_T, 261);
        ///// SONY_PN_AVC_TS_SD_30_JP_AAC_T
        sPullableMap.put(SONY_PN_AVC_TS_SD_30_JP_AAC_T, 311);
        ///// SONY_PN_AVC_TS_BP_VGA_30_AAC_T
        sPullableMap.put(SONY_PN_AVC_TS_BP_VGA_30_AAC_T, 321);
        ///// SONY_PN_AVC_TS_BP_720P_30_AAC_T
        sPullableMap.put(SONY_PN_AVC_TS_BP_720P_30_AAC_T, 326);
        ///// SONY_PN_AVC_TS_BP_720p_30_AAC_T
        sPullableMap.put(SONY_PN_AVC_TS_BP_720p_30_AAC_T, 331);
        ///// video/vnd.dlna.mpeg-tts
        sPullableMap.put("video/vnd.dlna.mpeg-tts", 221);
        ///// NON_SECURE_SONY_PN_AVC_TS_BP_720p_30_AAC_T
        sPullableMap.put(NON_SECURE_SONY_PN_AVC_TS_BP_720p_30_AAC_T, 30);
        ///// NON_SECURE_SONY_PN_AVC_TS_BP_VGA_30_AAC_T
        sPullableMap.put(NON_SECURE_SONY_PN_AVC_TS_BP_VGA_30_AAC_T, 20);
    }

    static {
        sPullableMimeTypeMap.put(SONY_PN_AVC_TS_BP_720P_30_AAC_T, "video/vnd.dlna.mpeg-tts");
        sPullableMimeTypeMap.put(SONY_PN_AVC_TS_BP_VGA_30_AAC_T, "video/vnd.dlna.mpeg-tts");
        sPullableMimeTypeMap.put(SONY_PN_AVC_TS_SD_30_JP_AAC_T, "video/vnd.dlna.mpeg-tts");
        sPullableMimeTypeMap.put(DLNA_PN_AVC_TS_JP_AAC_T, "video/vnd.dlna.mpeg-tts");//DLNA_PN_AVC_TS_JP_AAC_T
        sPullableMimeTypeMap.put(SONY_PN_AVC_TS_BP_720p_30_AAC_T, "video/vnd.dlna.mpeg-tts");
        sPullableMimeTypeMap.put(NON_SECURE_SONY_PN_AVC_TS_BP_720p_30_AAC_T, "video/vnd.dlna.mpeg-tts");
        sPullableMimeTypeMap.put(NON_SECURE_SONY_PN_AVC_TS_BP_VGA_30_AAC_T, "video/vnd.dlna.mpeg-tts");
    }

    /**
     * exluded list(in case both pn/mime)
     */
    private static final List<String> sExcludedList = new ArrayList<String>();

    static {
        // isSupported rejects these profiles before any other check; the match is exact and
        // case-sensitive, unlike the priority lookup.
        sExcludedList.add("JPEG_TN");
        sExcludedList.add("PNG_TN");
        sExcludedList.add("JPEG_LRG_ICO");
        sExcludedList.add("PNG_LRG_ICO");
        sExcludedList.add("JPEG_SM");
        sExcludedList.add("JPEG_LRG");
        sExcludedList.add("JPEG_MED");
    }

    private static String LOGTAG = "SemcDlna: ";
    static {
        // DEBUG is a final true, so the tag always carries the class name and debug logging in
        // getPriority always runs.
        if (DEBUG) {
            LOGTAG = "SemcDlna: : DtcpPullPriorityComparator";
        }
    }

    /**
     * Read only by isSecuredPullPN, which matches PN values exactly and case-sensitively.
     */
    private static final List<String> mSecuredList = new ArrayList<String>();
    static {
        mSecuredList.add(SONY_PN_AVC_TS_BP_VGA_30_AAC_T);
        mSecuredList.add(SONY_PN_AVC_TS_SD_30_JP_AAC_T);
        mSecuredList.add(SONY_PN_AVC_TS_BP_720P_30_AAC_T);
        mSecuredList.add(SONY_PN_AVC_TS_BP_720p_30_AAC_T);
        mSecuredList.add(DLNA_PN_AVC_TS_JP_AAC_T);
    }

    /**
     * Read only by isNoSecuredPullPN, with the same exact matching.
     */
    private static final List<String> mNonSecuredList = new ArrayList<String>();
    static {
        mNonSecuredList.add(NON_SECURE_SONY_PN_AVC_TS_BP_720p_30_AAC_T);
        mNonSecuredList.add(NON_SECURE_SONY_PN_AVC_TS_BP_VGA_30_AAC_T);
    }

    @Override
    public int compare(Pinfo next, Pinfo curr) {
        // Stays -1 when next is null or unsupported, whatever curr is; curr must not be null
        // because equals is called on it.
        int retVal = -1;
        if (next != null && isSupported(next, null)) {
            int currPrio = 0;
            // A DUMMY_PINFO current counts as priority 0, so any supported next beats it.
            if (!curr.equals(Pinfo.DUMMY_PINFO)) {
                currPrio = getPriority(curr);
            }
            // Positive means next is preferred. Example: next DTCP_AVC_TS_JP_AAC_T (261) against
            // curr non-secure VGA (20) gives 241; an unsupported curr scores -1, so next at 261
            // gives 262.
            retVal = getPriority(next) - currPrio;
        }
        return retVal;
    }

    @Override
    public String getMimeType(Pinfo pinfo) {
        String mimeType = null;
        if (pinfo != null && isSupported(pinfo, null)) {
            // Takes the third protocol-info field as the MIME type; a non-DTCP value passes
            // through unchanged.
            mimeType = pinfo.getFieldValue(2);
            boolean isMimeTypePullable = false;

            // A DTCP MIME that already contains a table key, in practice the mpeg-tts type, is
            // kept as it is.
            Iterator<String> ite = sPullableMap.keySet().iterator();
            while (ite.hasNext()) {
                String next = ite.next();
                if (checkMimeType(mimeType, next)) {
                    isMimeTypePullable = true;
                    break;
                }
            }

            if (!isMimeTypePullable && mimeType.contains("application/x-dtcp1")) {
                String pnValue = LibraryUtil.getPnValue(pinfo);
                if (pnValue != null) {
                    // Null when the PN is not in sPullableMimeTypeMap. The PN is matched ignoring
                    // case, as isSupported matches it.
                    mimeType = null;
                    for (Map.Entry<String, String> entry : sPullableMimeTypeMap.entrySet()) {
                        if (entry.getKey().equalsIgnoreCase(pnValue)) {
                            mimeType = entry.getValue();
                            break;
                        }
                    }
                    return mimeType;
                }
            }
        }
        return mimeType;
    }

    @Override
    public boolean isSupported(Pinfo pinfo, String classType) {
        boolean isSupported = false;
        if (pinfo != null) {
            String pnValue = LibraryUtil.getPnValue(pinfo);
            // The exclusion test runs before the scheme check, so an excluded profile is rejected
            // on any transport.
            if (isExcluded(pnValue)) {
                return isSupported;
            }

            final String schemeValue = pinfo.getFieldValue(0);
            if (schemeValue == null || schemeValue.length() == 0) {
                Log.e(LOGTAG, "no protocol specified in protocol info");
                return isSupported;
            }
            // The case-insensitive compare also accepts "HTTP-GET"; every other transport is
            // rejected.
            if (0 != schemeValue.compareToIgnoreCase("http-get")) {
                return isSupported;
            }

            // classType is ignored, and a null PN never matches, so entries without a PN are
            // unsupported.
            Iterator<String> ite = sPullableMap.keySet().iterator();
            while (ite.hasNext()) {
                String next = ite.next();

                if (pnValue != null && pnValue.equalsIgnoreCase(next)) {

                    isSupported = true;
                    break;
                }
            }
        }
        return isSupported;
    }

    @Override
    public boolean isSupportedThumbnail(Pinfo pinfo) {
        return false;
    }

    private int getPriority(Pinfo pinfo) {
        // -1 for an unknown PN, below every table priority, so unmatched entries always rank last.
        int priority = -1;
        String pnValue = LibraryUtil.getPnValue(pinfo);
        Iterator<Map.Entry<String, Integer>> ite = sPullableMap
                .entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, Integer> next = ite.next();
            if (pnValue != null && pnValue.equalsIgnoreCase(next.getKey())) {
                priority = next.getValue();
                if (DEBUG) {
                    Log.d(LOGTAG, "getPririty(pn=" + pnValue + "): "
                            + priority);
                }
                break;
            }

        }
        return priority;
    }

    private boolean checkMimeType(String mimeType, String pullableType) {
        boolean isContained = false;
        // Both substrings must be present: the DTCP marker and the pullable key.
        if (mimeType != null && pullableType != null &&
                mimeType.contains("application/x-dtcp1") &&
                mimeType.contains(pullableType)) {
            isContained = true;
        }
        return isContained;
    }

    /**
     * iexclued pn list
     *
     * @param pnOrMimeType is pn
     * @return true if in list
     */
    private boolean isExcluded(String pnOrMimeType) {
        return pnOrMimeType != null && sExcludedList.contains(pnOrMimeType);
    }

    @Override
    public boolean isAvailbleInFlags(Pinfo pinfo) {
        return true;
    }

    public static boolean isSecuredPullPN(String pnValue) {
        // The null check on mSecuredList always passes because the list is final and initialised
        // statically.
        if (pnValue != null && mSecuredList != null && mSecuredList.contains(pnValue)) {
            return true;
        }
        return false;
    }

    public static boolean isNoSecuredPullPN(String pnValue) {
        if (pnValue != null && mNonSecuredList != null && mNonSecuredList.contains(pnValue)) {
            return true;
        }
        return false;
    }

}
