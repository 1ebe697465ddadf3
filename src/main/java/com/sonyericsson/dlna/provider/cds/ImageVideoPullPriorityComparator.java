/*
 * Ranks and filters DLNA protocol-info entries for image and video pulling. An entry is supported
 * when its DLNA.ORG_PN is not on the excluded list, field 0 is "http-get", and either its PN or
 * its field 2 is a key of the pullable map. compare and getPriority use the integer from the first
 * map entry, in insertion order, whose key equals either the PN or field 2. getMimeType reports
 * field 2 when it is a pullable key; otherwise it maps the PN to a MIME type. Thumbnails are a
 * separate check that accepts only JPEG_TN.
 */
package com.sonyericsson.dlna.provider.cds;

import android.util.Log;

import com.sonyericsson.dlna.common.Pinfo;
import com.sonyericsson.dlna.common.PriorityComparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImageVideoPullPriorityComparator implements PriorityComparator, Serializable {
    private static final String TAG = "SemcDlna: ImageVideoPullPriorityComparator: ";
    private static final boolean DEBUG = true;
    /**
     * Insertion order matters because getPriority stops at the first key matching either the PN or
     * field 2. With PN JPEG_LRG and field 2 image/jpeg, JPEG_LRG is reached before image/jpeg,
     * giving 152 rather than 100.
     */
    private static final Map<String, Integer> sPullableMap =
            new LinkedHashMap<String, Integer>();

    static {
        sPullableMap.put("AVC_MP4_BL_CIF15_AAC_520", 251);
        sPullableMap.put("video/3gpp", 201);
        sPullableMap.put("video/mp4", 211);
        sPullableMap.put("JPEG_SM", 104);
        sPullableMap.put("JPEG_LRG", 152);
        sPullableMap.put("JPEG_MED", 153);
        sPullableMap.put("image/bmp", 101);
        sPullableMap.put("image/x-ms-bmp", 102);
        sPullableMap.put("image/gif", 103);
        sPullableMap.put("image/png", 105);
        sPullableMap.put("image/jpeg", 100);
    }

    /**
     * Used only by getMimeType, when field 2 is not a pullable key; a PN outside this map gives a
     * null MIME type.
     */
    private static final Map<String, String> sPullableMimeTypeMap =
            new HashMap<String, String>();

    static {
        sPullableMimeTypeMap.put("JPEG_SM", "image/jpeg");
        sPullableMimeTypeMap.put("JPEG_MED", "image/jpeg");
        sPullableMimeTypeMap.put("JPEG_LRG", "image/jpeg");
        sPullableMimeTypeMap.put("AVC_MP4_BL_CIF15_AAC_520", "video/mp4");
    }

    /**
     * Excluded PN values make isSupported false, and isSupportedThumbnail accepts only JPEG_TN
     * from this list.
     */
    private static final List<String> sExcludedList = new ArrayList<String>();

    static {
        sExcludedList.add("JPEG_TN");
        sExcludedList.add("PNG_TN");
        sExcludedList.add("JPEG_LRG_ICO");
        sExcludedList.add("PNG_LRG_ICO");
    }

    /**
     * An unsupported next always gives -1; otherwise the result is the priority of next minus that
     * of curr, with a DUMMY_PINFO curr counting as 0. For example, next video/mp4 (211) against
     * curr image/jpeg (100) gives 111.
     */
    @Override
    public int compare(Pinfo next, Pinfo curr) {
        int retVal = -1;
        if (isSupported(next, null)) {
            int currPrio = 0;
            if (!Pinfo.DUMMY_PINFO.equals(curr)) {
                currPrio = getPriority(curr);
            }
            retVal = getPriority(next) - currPrio;
        }
        return retVal;
    }

    @Override
    public boolean isAvailbleInFlags(Pinfo pinfo) {
        // Always true, so no flag value ever rules an entry out.
        return true;
    }

    /**
     * Returns null for unsupported entries. With field 2 not a pullable key but PN JPEG_MED, the
     * result is image/jpeg.
     */
    @Override
    public String getMimeType(Pinfo pinfo)  {
        String mimeType = null;

        if (isSupported(pinfo, null)) {

            mimeType = pinfo.getFieldValue(2);
            boolean isMimeTypePullable = false;
            Iterator<String> ite = sPullableMap.keySet().iterator();
            while (ite.hasNext()) {
                String next = ite.next();
                if (mimeType != null && mimeType.equals(next)) {
                    isMimeTypePullable = true;
                    break;
                }
            }

            if (!isMimeTypePullable) {
                mimeType = sPullableMimeTypeMap.get(
                        pinfo.get4thFieldParamValue("DLNA.ORG_PN"));
            }
        }
        return mimeType;
    }

    @Override
    public boolean isSupported(Pinfo pinfo, String classType) {
        boolean isSupported = false;

        final String pnValue = pinfo.get4thFieldParamValue("DLNA.ORG_PN");

        if (!isExcluded(pnValue)) {
            String schemeValue = pinfo.getFieldValue(0);
            // Field 0 must be exactly "http-get"; any other value, or null, leaves the entry
            // unsupported.
            if (schemeValue != null && schemeValue.equals("http-get")) {
                String mimeType = pinfo.getFieldValue(2);
                Iterator<String> ite = sPullableMap.keySet().iterator();
                while (ite.hasNext()) {
                    String next = ite.next();
                    if (pnValue != null && pnValue.equals(next)) {
                        isSupported = true;
                        break;
                    } else if (mimeType != null && mimeType.equals(next)) {
                        isSupported = true;
                        break;
                    }
                }
            }
        }

        return isSupported;
    }

    @Override
    public boolean isSupportedThumbnail(Pinfo pinfo) {
        // Both the excluded check and the JPEG_TN equality must hold; PNG_TN or the icon profiles
        // return false.
        boolean isSupported = false;

        final String pnValue = pinfo.get4thFieldParamValue("DLNA.ORG_PN");
        if (isExcluded(pnValue)) {
            if ("JPEG_TN".equals(pnValue)) {
                isSupported = true;
            }
        }

        return isSupported;
    }

    /**
     * Returns -1 when neither the PN nor field 2 matches any key. compare then treats such a curr
     * as lower than any listed entry.
     */
    private int getPriority(Pinfo pinfo) {
        int priority = -1;

        final String pnValue = pinfo.get4thFieldParamValue("DLNA.ORG_PN");

        String mimeType = pinfo.getFieldValue(2);
        // Each entry is checked for a PN match first, then a field-2 match, before moving on. An
        // earlier entry matching only by MIME type therefore wins over a later entry matching the
        // PN.
        Iterator<Map.Entry<String, Integer>> ite = sPullableMap.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, Integer> next = ite.next();
            if (pnValue != null && pnValue.equals(next.getKey())) {
                priority = next.getValue();
                if (DEBUG) Log.d(TAG, "getPririty(pn=" + pnValue + "): " + priority);
                break;
            } else if (mimeType != null && mimeType.equals(next.getKey())) {
                priority = next.getValue();
                if (DEBUG) Log.d(TAG, "getPririty(mime=" + mimeType + "): " + priority);
                break;
            }
        }

        return priority;
    }

    private boolean isExcluded(String dlnaPnOrMimeTypeStr) {
        boolean excluded = false;

        // A null PN is never excluded, so entries without DLNA.ORG_PN can still be supported
        // through their MIME type.
        if (dlnaPnOrMimeTypeStr != null) {
            excluded = sExcludedList.contains(dlnaPnOrMimeTypeStr);
        }

        return excluded;
    }
}
