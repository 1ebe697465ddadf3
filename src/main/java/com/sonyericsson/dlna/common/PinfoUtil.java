/*
 * Picks the best resource of a DLNA item and reports its details, and trims a resource map down to
 * what the device can use. A resource map pairs a protocol-info string (the key, turned into a
 * Pinfo by Pinfo.getPinfo) with a URL (the value). The caller's PriorityComparator decides
 * everything device-specific: the ranking, flag availability, the mime type, and class and
 * thumbnail support. filterOut edits the caller's map in place, so calling it before
 * getMimeTypeAndUrl limits the choice to supported entries.
 */
package com.sonyericsson.dlna.common;

import android.util.Log;

import com.sonyericsson.dlna.library.LibraryUtil;

import java.util.Iterator;
import java.util.Map;

/**
 * Provides protocol info manipulation and operations.
 *
 */
public class PinfoUtil {

    /**
     * Index for mime type.
     */
    public static final int INDEX_MIME_TYPE = 0;

    /**
     * Index for URI.
     */
    public static final int INDEX_URL = 1;

    /**
     * Index for DLNA flags
     */
    public static final int INDEX_DLNA_FLAGS = 2;

    /**
     * Index for profile name
     */
    public static final int INDEX_PROFLIE_NAME = 3;

    /**
     * The total number of information in the array in which information about one file is
     * expressed.
     */
    public static final int LENGTH = 4;

    /**
     * When true, the mime type and URL that getMimeTypeAndUrl picks are written to the debug log.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = "SemcDlna: PinfoUtil: ";
    /**
     * Second profile-name parameter, read only when the protocol info has no DLNA.ORG_PN value.
     */
    private static final String PN_PARAM_2 = "SONY.COM_PN";

    /**
     * This method determines the mimeType and url that will be used for a given resource
     * list and a given priority comparator.<br>
     * The following steps will be performed before returning mimeType and url:<br>
     * 1) Find protocolInfo with highest priority.<br>
     * 2) Check profile whether it is available or not, and if it is available, choose
     * its url. If profile is not available, even if the url for it is not null, the
     * url will not be chosen.
     *
     * @param resMap A map of resources.
     * @param prioComparator @see PriorityComparator
     * @return Array with mime type on position @INDEX_MIME_TYPE and the url on position
     *         @INDEX_URL. The position @INDEX_DLNA_FLAGS represents the dlna org flags and
     *         the position @INDEX_PROFLIE_NAME the profile name.
     */
    public static String[] getMimeTypeAndUrl(Map<String, String> resMap,
                                             PriorityComparator prioComparator) {
        // Stays null, and is returned as null, when no entry is chosen or no chosen entry passes
        // the flags check.
        String[] mimeTypeAndUrl = null;

        Iterator<Map.Entry<String, String>> ite = resMap.entrySet().iterator();
        // DUMMY_PINFO is the starting floor, so the first parsable entry the comparator ranks
        // above it becomes the candidate.
        Pinfo curr = Pinfo.DUMMY_PINFO;
        Pinfo chosen = Pinfo.DUMMY_PINFO;
        String url = null;

        while (ite.hasNext()) {
            Map.Entry<String, String> entry = ite.next();
            // A null result means the key could not be parsed; that entry is skipped.
            Pinfo next = Pinfo.getPinfo(entry.getKey());

            // The test is strictly greater than, so among entries of equal priority the first in
            // the map's iteration order is kept.
            if (next != null && prioComparator.compare(next, curr) > 0) {
                curr = next;

                // The URL is replaced only when the newly chosen entry passes the flags check;
                // otherwise the URL held before stays as it is.
                if (curr != Pinfo.DUMMY_PINFO && prioComparator.isAvailbleInFlags(curr)) {
                    url = entry.getValue();
                    chosen = curr;
                }
            }
        }

        // A result is built only when both a real Pinfo was chosen and some URL was kept.
        if (!chosen.equals(Pinfo.DUMMY_PINFO) && url != null) {
            mimeTypeAndUrl = new String[LENGTH];
            mimeTypeAndUrl[INDEX_MIME_TYPE] = prioComparator.getMimeType(chosen);
            mimeTypeAndUrl[INDEX_URL] = url;
            mimeTypeAndUrl[INDEX_DLNA_FLAGS] = chosen.get4thFieldParamValue("DLNA.ORG_FLAGS");
            mimeTypeAndUrl[INDEX_PROFLIE_NAME] = chosen.get4thFieldParamValue("DLNA.ORG_PN");
            // Protocol info without DLNA.ORG_PN falls back to the PN_PARAM_2 parameter; if that is
            // missing too, the slot stays null.
            if (mimeTypeAndUrl[INDEX_PROFLIE_NAME] == null) {
                mimeTypeAndUrl[INDEX_PROFLIE_NAME] = chosen.get4thFieldParamValue(PN_PARAM_2);
            }

            if (DEBUG) {
                Log.d(TAG, "mime-type: " + mimeTypeAndUrl[INDEX_MIME_TYPE]);
                Log.d(TAG, "url: " + mimeTypeAndUrl[INDEX_URL]);
            }
        }

        return mimeTypeAndUrl;
    }

    /**
     * This method determines the additional parameters for DTCP-IP that will be used for a given
     * resource list and a given priority comparator.<br>
     *
     * @param resMap A map of resources.
     * @param prioComparator @see PriorityComparator
     * @return Array with additional parameters for DTCP-IP on respective position.
     *         @see LibraryUtil#parseDtcpAdditionalParameters(String).
     */
    public static String[] getAdditionalParameters(Map<String, String> resMap,
                                             PriorityComparator prioComparator) {
        // Uses the same highest-priority search as getMimeTypeAndUrl but without the flags check,
        // so the chosen entry may differ from the one that method picks.
        Iterator<Map.Entry<String, String>> ite = resMap.entrySet().iterator();
        Pinfo curr = Pinfo.DUMMY_PINFO;

        while (ite.hasNext()) {
            Map.Entry<String, String> entry = ite.next();
            Pinfo next = Pinfo.getPinfo(entry.getKey());

            if (next != null && prioComparator.compare(next, curr) > 0) {
                curr = next;
            }
        }

        // If no entry beats the floor, field 2 is read from DUMMY_PINFO itself.
        String additionalParametersString = curr.getFieldValue(2);
        return LibraryUtil.parseDtcpAdditionalParameters(additionalParametersString);
    }

    /**
     * Filters out incompatible resources.<br>
     * A resource is removed unless its protocol info is supported for the class type or
     * supported as thumbnail.
     *
     * @param resMap A list of resources.
     * @param classType Target classType.
     * @param prioComparator @see PriorityComparator
     */
    public static void filterOut(Map<String, String> resMap, String classType
            , PriorityComparator prioComparator) {
        // Removal goes through the iterator, so the map's entry-set iterator must support remove
        // and the caller's map is changed in place.
        Iterator<Map.Entry<String, String>> ite = resMap.entrySet().iterator();

        while (ite.hasNext()) {
            Map.Entry<String, String> next = ite.next();
            Pinfo pinfo = Pinfo.getPinfo(next.getKey());

            // An entry survives if it is usable for the class type or as a thumbnail; keys that do
            // not parse are always removed.
            if (pinfo != null && (prioComparator.isSupported(pinfo, classType)
                    || prioComparator.isSupportedThumbnail(pinfo))) {
                /* Do not remove */
            } else {
                ite.remove();
            }
        }
    }
}
