/*
 * Filters and ranks DLNA resources for downloading. isSupported admits only http-get resources
 * whose profile is not excluded and whose MIME field fits the item class. compare orders two
 * resources by the difference of their table priorities. getMimeType maps known DLNA.ORG_PN
 * profile names to a MIME type. Thumbnails are never offered, and DLNA flags never filter
 * anything.
 */
package com.sonyericsson.dlna.downloader;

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

public class DownloaderPriorityComparator implements Serializable, PriorityComparator {

    private static final String TAG = "DownloaderPriorityComparator";

    private static final long serialVersionUID = 1L;

    /**
     * Priority for a resource whose MIME field names no image, audio or video type, or that
     * matches no table entry.
     */
    private static final int DEFAULT_PRIORITY = 1;

    @SuppressWarnings("serial")
    private static final Map<String, Integer> sImageDownloadableMap = new LinkedHashMap<String, Integer>(){
        {
            put("JPEG_SM" , 101);
            put("JPEG_MED", 152);
            put("JPEG_LRG", 153);

            put("image/bmp"     , 111);
            put("image/x-ms-bmp", 112);
            put("image/gif"     , 113);
            put("image/png"     , 114);
            put("image/jpeg"    , 115);
        }
    };

    @SuppressWarnings("serial")
    private static final Map<String, Integer> sAudioDownloadableMap = new LinkedHashMap<String, Integer>(){
        {
            put("MP3"          , 300);
            put("AAC_ISO_320"  , 250);

            put("audio/mpeg"       , 299);
            put("audio/mp4"        , 251);
            put("audio/3gpp"       , 252);
            put("application/ogg"  , 253);
            put("audio/x-wav"      , 254);
        }
    };

    @SuppressWarnings("serial")
    private static final Map<String, Integer> sVideoDownloadableMap = new LinkedHashMap<String, Integer>(){
        {
            put("AVC_MP4_BL_CIF15_AAC_520"  , 51);

            put("video/3gpp" , 20);
            put("video/mp4"  , 31);
            put("video/x-ms-wmv", 11);
            put("video/avi"  , 10);
        }
    };

    /**
     * Profile name to MIME type, used by getMimeType when a resource carries one of these
     * DLNA.ORG_PN values.
     */
    private static final Map<String, String> sDownloadableMimeTypeMap = new HashMap<String, String>(){
        {
            put("JPEG_SM" , "image/jpeg");
            put("JPEG_MED", "image/jpeg");
            put("JPEG_LRG", "image/jpeg");


            put("AVC_MP4_BL_CIF15_AAC_520", "video/mp4");

            put("AAC_ISO_320", "audio/mp4");
            put("MP3"        , "audio/mpeg");
        }
    };

    /**
     * Profile names that isSupported rejects outright.
     */
    private static final List<String> sExcludedList = new ArrayList<String>(){
        {
            add("JPEG_TN");
            add("PNG_TN");
        }
    };

    /**
     * Gives the MIME type listed in sDownloadableMimeTypeMap for the DLNA.ORG_PN profile, for
     * example MP3 gives audio/mpeg; otherwise protocol-info field 2 is returned unchanged.
     */
    @Override
    public String getMimeType(Pinfo pinfo) {
        String mimeType = pinfo.getFieldValue(2);

        if (sImageDownloadableMap.containsKey(mimeType) &&
                sAudioDownloadableMap.containsKey(mimeType) &&
                sVideoDownloadableMap.containsKey(mimeType)) {
            return mimeType;
        } else if (sDownloadableMimeTypeMap.containsKey(pinfo.get4thFieldParamValue("DLNA.ORG_PN"))) {
            mimeType = sDownloadableMimeTypeMap.get(pinfo.get4thFieldParamValue("DLNA.ORG_PN"));
        }

        return mimeType;
    }

    /**
     * Returns the difference of the two priorities, counting a DUMMY_PINFO right side as 0.
     * Example: an audio resource with profile MP3 (300) against one with MIME audio/mp4 and no
     * profile (251) gives 49.
     */
    @Override
    public int compare(Pinfo lhs, Pinfo rhs) {
        int rhsPriority = 0;

        if (!Pinfo.DUMMY_PINFO.equals(rhs)) {
            rhsPriority = getPriority(rhs);
        }

        return getPriority(lhs) - rhsPriority;
    }

    @Override
    public boolean isSupported(Pinfo pinfo, String classType) {

        // Field 0 holds the protocol; an empty or missing one is logged and rejected.
        String protocol = pinfo.getFieldValue(0);
        if (protocol != null && protocol.length() != 0) {
            // currently only http-get is supported
            if ((protocol.compareToIgnoreCase("http-get") == 0)) {
                String profileName = pinfo.get4thFieldParamValue(
                        "DLNA.ORG_PN");
                if ((profileName == null)
                        || (!sExcludedList.contains(profileName)))
                {
                    // With no class type or no MIME field the resource is accepted; otherwise the
                    // MIME field must contain the class type or start with "fake". Example:
                    // audio/mpeg with class audio is accepted, while with class video it is logged
                    // and rejected.
                    String mediaType = pinfo.getFieldValue(2);
                    if ( (classType == null) || (mediaType == null)
                            || mediaType.contains(classType) || mediaType.startsWith("fake") ) {
                        return true;
                    } else {
                        debugPrint("classType: " + classType + " mediaType: " + mediaType);
                    }
                }
            }
        } else {
            Log.e(TAG, "no protocol specified in protocol info");
        }

        return false;
    }

    @Override
    public boolean isSupportedThumbnail(Pinfo pinfo) {
        return false;
    }

    /**
     * Chooses a table by whether the MIME field contains image, audio or video, then returns the
     * value of the first entry matching the profile name or the MIME type, else DEFAULT_PRIORITY.
     * Example: image/jpeg with profile JPEG_LRG passes JPEG_SM and JPEG_MED and yields 153;
     * image/jpeg with no profile reaches the image/jpeg entry and yields 115.
     */
    private int getPriority(Pinfo pinfo) {
        int priority = DEFAULT_PRIORITY;

        String profileName = pinfo.get4thFieldParamValue("DLNA.ORG_PN");

        String mimeType = pinfo.getFieldValue(2);
        Iterator<Map.Entry<String, Integer>> ite = null;

        if (mimeType != null) {
            if (mimeType.contains("image")) {
                ite = sImageDownloadableMap.entrySet().iterator();
                debugPrint("sImageDownloadableMap");
            } else if (mimeType.contains("audio")) {
                ite = sAudioDownloadableMap.entrySet().iterator();
                debugPrint("sAudioDownloadableMap");
            } else if (mimeType.contains("video")) {
                ite = sVideoDownloadableMap.entrySet().iterator();
                debugPrint("sVideoDownloadableMap");
            }
        }

        if (ite != null) {
            while (ite.hasNext()) {
                Map.Entry<String, Integer> key = ite.next();
                if (profileName != null && profileName.equals(key.getKey())) {
                    priority = key.getValue();
                    break;
                }
                if (mimeType != null && mimeType.equals(key.getKey())) {
                    priority = key.getValue();
                    break;
                }
            }
        }

        return priority;
    }

    /**
     * Print the debug information.
     * @param string Message string.
     */
    private void debugPrint(String string){
        Log.d(TAG, string);
    }

    @Override
    public boolean isAvailbleInFlags(Pinfo pinfo) {
        // No need to check DLNA.ORG_FLAGS.
        return true;
    }
}
