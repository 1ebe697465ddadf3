/*
 * Ranks and filters DLNA protocol-info entries (Pinfo) for pulling audio over HTTP. isSupported
 * admits an entry only when its first field is "http-get" and either its DLNA.ORG_PN parameter or
 * its MIME field is a key of sPullableMap. compare and getPriority turn that same table into
 * numeric priorities, and getMimeType picks the MIME type to use for a supported entry. All
 * lookups share the two static tables, which are filled once in the static block and only read
 * afterwards.
 */
package com.sonyericsson.dlna.provider.cds;

import android.util.Log;

import com.sonyericsson.dlna.common.Pinfo;
import com.sonyericsson.dlna.common.PriorityComparator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * PriorityComparator for pulling music content
 */
public class MusicPullPriorityComparator implements PriorityComparator, Serializable {
    private static final String TAG = "SemcDlna: MusicPullPriorityComparator: ";

    private static final boolean DEBUG = true;

    public static final String AUDIO_FORMAT_AAC_ADTS_320 = "AAC_ADTS_320";

    /**
     * Keys are DLNA.ORG_PN names and MIME types mixed in one table, and values are priorities. The
     * LinkedHashMap keeps insertion order, which decides the result in getPriority when the PN and
     * MIME fields match different keys.
     */
    private static final Map<String, Integer> sPullableMap;

    /**
     * MimeType which map to DLNA.ORG_PN if not exist in sPullableMap Key:
     * DLNA.ORG_PN, Value: MIME Type
     */
    private static final Map<String, String> sPullableMimeTypeMap;

    static {
        sPullableMap = new LinkedHashMap<String, Integer>();
        sPullableMap.put("AAC_ISO_320", 11);
        sPullableMap.put(AUDIO_FORMAT_AAC_ADTS_320, 12);
        sPullableMap.put("MP3", 100);
        sPullableMap.put("audio/mpeg", 99);
        sPullableMap.put("audio/mp4", 1);
        sPullableMap.put("audio/3gpp", 2);
        sPullableMap.put("application/ogg", 3);
        sPullableMap.put("audio/x-wav", 4);

        sPullableMimeTypeMap = new HashMap<String, String>();
        sPullableMimeTypeMap.put("AAC_ISO_320", "audio/mp4");
        sPullableMimeTypeMap.put(AUDIO_FORMAT_AAC_ADTS_320, "audio/vnd.dlna.adts");
        sPullableMimeTypeMap.put("MP3", "audio/mpeg");
    }

    @Override
    public int compare(Pinfo next, Pinfo curr) {
        // An entry that is not supported always yields -1, whatever curr is.
        int retVal = -1;
        if (isSupported(next, null)) {
            int p2 = 0;
            // the dummy entry has no priority of its own
            if (!Pinfo.DUMMY_PINFO.equals(curr)) {
                p2 = getPriority(curr);
            }
            // Example: a next with PN "MP3" (100) against a curr with only MIME "audio/mpeg" (99)
            // gives 1, and against the dummy it gives 100. An unsupported curr scores -1, so next
            // scores its own priority plus one.
            retVal = getPriority(next) - p2;
        }
        return retVal;
    }

    @Override
    public boolean isAvailbleInFlags(Pinfo pinfo) {
        return true;
    }

    @Override
    public String getMimeType(Pinfo pinfo) {
        String mimeType = null;
        if (isSupported(pinfo, null)) {
            // Field 2 is the MIME field.
            mimeType = pinfo.getFieldValue(2);
            // check protocol info mimetype-field first
            boolean isMimeTypePullable = false;
            // If the MIME field itself is a key in sPullableMap, it is returned unchanged.
            Iterator<String> ite = sPullableMap.keySet().iterator();
            while (ite.hasNext()) {
                String next = ite.next();
                if (mimeType != null && mimeType.equals(next)) {
                    isMimeTypePullable = true;
                    break;
                }
            }
            if (!isMimeTypePullable) {
                // Otherwise the MIME type is looked up from the PN. For example, PN "AAC_ADTS_320"
                // with an unlisted MIME field gives "audio/vnd.dlna.adts". A PN absent from
                // sPullableMimeTypeMap yields null.
                mimeType = sPullableMimeTypeMap.get(pinfo.get4thFieldParamValue("DLNA.ORG_PN"));
            }
        }
        return mimeType;
    }

    @Override
    public boolean isSupported(Pinfo pinfo, String classType) {
        // classType is not used; only the scheme and the PN or MIME field decide.
        boolean isSupported = false;
        String schemeValue = pinfo.getFieldValue(0);
        if (schemeValue != null && schemeValue.equals("http-get")) {
            String pnValue = pinfo.get4thFieldParamValue("DLNA.ORG_PN");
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
        return isSupported;
    }

    @Override
    public boolean isSupportedThumbnail(Pinfo pinfo) {
        // No need to pull thumbnails
        return false;
    }

    /**
     * Returns the value of the first entry, in insertion order, whose key equals either the PN or
     * the MIME field, or -1 if none does. For example, PN "AAC_ISO_320" with MIME "audio/mp4"
     * gives 11, because that key comes before "audio/mp4".
     */
    private int getPriority(Pinfo pinfo) {
        int priority = -1;
        String pnValue = pinfo.get4thFieldParamValue("DLNA.ORG_PN");
        String mimeType = pinfo.getFieldValue(2);
        Iterator<Map.Entry<String, Integer>> ite = sPullableMap.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, Integer> next = ite.next();
            if (pnValue != null && pnValue.equals(next.getKey())) {
                priority = next.getValue();
                break;
            } else if (mimeType != null && mimeType.equals(next.getKey())) {
                priority = next.getValue();
                break;
            }
        }
        // DEBUG is a constant true, so every priority lookup is logged.
        if (DEBUG) {
            Log.d(TAG, "getPririty: " + priority);
        }
        return priority;
    }
}
