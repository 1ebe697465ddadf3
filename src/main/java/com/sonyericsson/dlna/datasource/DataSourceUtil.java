/*
 * Static helpers that classify media locators and map between file extensions and MIME types.
 * Three fixed extension-to-MIME tables, for audio, video and image, back two lookups:
 * getMimeTypeFromUrl tries video, then image, then audio, and getFileExtensionFromMimeType
 * searches the same tables in reverse. The isSupported* checks defer to ResUtil on a data source's
 * content type. Separate extension lists decide the OMA v1 and Marlin DRM checks, and simple
 * prefix tests tell local paths from http or https URLs.
 */
package com.sonyericsson.dlna.datasource;

import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.draratro.huey.dlna.util.ResUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Dlna data source utility class.
 */
public class DataSourceUtil {

    private static final String TAG = "SemcDlna: DataSourceUtil";
    private static final boolean DEBUG = true;

    /**
     * Entries are lowercased once at class load, so isDrmOmaV1 can compare them against a
     * lowercased extension.
     */
    private static final List<String> DRM_OMA_V1_FILEEXT_LIST = new ArrayList<String>();
    static {
        DRM_OMA_V1_FILEEXT_LIST.add("DCF".toLowerCase(Locale.getDefault()));
        DRM_OMA_V1_FILEEXT_LIST.add("O4A".toLowerCase(Locale.getDefault()));
        DRM_OMA_V1_FILEEXT_LIST.add("O4V".toLowerCase(Locale.getDefault()));
        DRM_OMA_V1_FILEEXT_LIST.add("ODF".toLowerCase(Locale.getDefault()));
    }

    private static final List<String> DRM_MARLIN_FILEEXT_LIST = new ArrayList<String>();
    static {
        DRM_MARLIN_FILEEXT_LIST.add("mnv");
    }

    /**
     * Media type: Audio.
     */
    public static final int AUDIO = 0;
    /**
     * Media type: Video.
     */
    public static final int VIDEO = 1;
    /**
     * Media type: Image.
     */
    public static final int IMAGE = 2;

    /**
     * Distinct single-bit values, so they can be OR-ed together without clashing.
     */
    public static final int DRM_OMA_V1 = 0x01;
    public static final int DRM_MARLIN = 0x02;

    /**
     * Keys are lowercase extensions without the dot; lookups lowercase the extension first, so
     * matching is case-insensitive.
     */
    private static final Map<String, String> AUDIO_FILEEXT_MIMETYPE_MAP;
    private static final Map<String, String> VIDEO_FILEEXT_MIMETYPE_MAP;
    private static final Map<String, String> IMAGE_FILEEXT_MIMETYPE_MAP;

    static  {
        AUDIO_FILEEXT_MIMETYPE_MAP = new HashMap<String, String>();
        AUDIO_FILEEXT_MIMETYPE_MAP.put("mp3", "audio/mpeg");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("m4a", "audio/mp4");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("wav", "audio/wav");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("wma", "audio/x-ms-wma");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("amr", "audio/amr");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("awb", "audio/amr-wb");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("ogg", "audio/ogg");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("3gp", "audio/3gpp");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("3gpp", "audio/3gpp");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("3g2", "audio/3gpp");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("3gpp2", "audio/3gpp");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("mp4", "audio/mp4");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("asf", "audio/x-ms-wma");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("oga", "application/ogg");
        // A later put replaces an earlier one for the same key, so ogg ends up mapped to
        // application/ogg, not audio/ogg.
        AUDIO_FILEEXT_MIMETYPE_MAP.put("ogg", "application/ogg");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("aac", "audio/aac");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("m4b", "audio/mp4");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("mid", "audio/midi");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("midi", "audio/midi");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("xmf", "audio/midi");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("rtttl", "audio/midi");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("smf", "audio/sp-midi");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("imy", "audio/imelody");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("rtx", "audio/midi");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("ota", "audio/midi");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("m3u", "audio/x-mpegurl");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("pls", "audio/x-scpls");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("wpl", "application/vnd.ms-wpl");
        // This replaces the audio/3gpp entry made above, so 3g2 resolves to audio/3gpp2.
        AUDIO_FILEEXT_MIMETYPE_MAP.put("3g2", "audio/3gpp2");

        VIDEO_FILEEXT_MIMETYPE_MAP = new HashMap<String, String>();
        VIDEO_FILEEXT_MIMETYPE_MAP.put("3gp",   "video/3gpp");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("3gpp",  "video/3gpp");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("3g2",   "video/3gpp");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("3gpp2", "video/3gpp");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("mp4",   "video/mp4");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("m4v",   "video/mp4");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("wmv",   "video/x-ms-wmv");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("asf",   "video/x-ms-wmv");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("mnv", "video/vnd.sony.mnv");
        // Likewise overrides the earlier 3g2 entry. Several extensions share video/3gpp and
        // video/mp4, which matters for the reverse lookup in getFileExtensionFromMimeType.
        VIDEO_FILEEXT_MIMETYPE_MAP.put("3g2",   "video/3gpp2");

        IMAGE_FILEEXT_MIMETYPE_MAP = new HashMap<String, String>();
        IMAGE_FILEEXT_MIMETYPE_MAP.put("jpg",  "image/jpeg");
        IMAGE_FILEEXT_MIMETYPE_MAP.put("jpeg", "image/jpeg");
        IMAGE_FILEEXT_MIMETYPE_MAP.put("png",  "image/png");
        IMAGE_FILEEXT_MIMETYPE_MAP.put("gif",  "image/gif");
        IMAGE_FILEEXT_MIMETYPE_MAP.put("bmp",  "image/x-ms-bmp");
        IMAGE_FILEEXT_MIMETYPE_MAP.put("wbmp", "image/vnd.wap.wbmp");
    }

    /**
     * @param dataSource The data source checking whether it is supported audio format.
     * @return true if it is supported audio file format to play.
     */
    public static final boolean isSupportedAudio(DataSource dataSource) {
        // A null data source short-circuits to false before getContentType is called; whether the
        // type is supported is decided by ResUtil.
        return dataSource != null && ResUtil.isSupportedAudio(dataSource.getContentType());
    }

    /**
     * @param dataSource The data source checking whether it is supported video format.
     * @return true if it is supported video file format to play.
     */
    public static final boolean isSupportedVideo(DataSource dataSource) {
        return dataSource != null && ResUtil.isSupportedVideo(dataSource.getContentType());
    }

    /**
     * @param dataSource The data source checking whether it is supported image format.
     * @return true if it is supported image file format to play.
     */
    public static final boolean isSupportedImage(DataSource dataSource) {
        return dataSource != null && ResUtil.isSupportedImage(dataSource.getContentType());
    }

    /**
     * @param locator locator url.
     * @return true if locator url is OMA DRM.
     */
    public static final boolean isDrmOmaV1(String locator) {
        // Only the extension in the URL is checked, not the content, so a file is classified by
        // its name alone. Example: .../clip.O4A gives o4a, which is in the list.
        final String fileExt = MimeTypeMap.getFileExtensionFromUrl(locator)
                .toLowerCase(Locale.getDefault());
        return DRM_OMA_V1_FILEEXT_LIST.contains(fileExt);
    }

    /**
     * @param locator locator url.
     * @return true if locator url is Marlin DRM.
     */
    public static final boolean isDrmMarlin(String locator) {
        final String fileExt = MimeTypeMap.getFileExtensionFromUrl(locator)
                .toLowerCase(Locale.getDefault());
        return DRM_MARLIN_FILEEXT_LIST.contains(fileExt);
    }

    /**
     * @param locator locator url.
     * @return true if locator is a local file path.
     */
    public static final boolean isLocalUrl(String locator) {
        // Only a leading '/' counts, so file: URIs and relative paths are not treated as local.
        if (locator != null && locator.startsWith("/")) {
            return true;
        }
        return false;
    }

    /**
     * @param locator locator url.
     * @return true if locator url is an http or https url.
     */
    public static final boolean isHttpUrl(String locator) {
        // Tests the scheme only, through URLUtil; the rest of the URL is not validated.
        if (locator != null && (URLUtil.isHttpUrl(locator) || URLUtil.isHttpsUrl(locator))) {
            return true;
        }
        return false;
    }

    /**
     * @param locator The url of the file.
     * @return the MIME media type if media MIME type is in the range of Audio, Video or Image.
     */
    public static final String getMimeTypeFromUrl(String locator) {
        if (DEBUG) {
            Log.v(TAG, "getMimeTypeFromUri(locator = [" + locator + "]");
        }

        String mimeType = null;

        // Video is tried first, so an extension present in both the video and audio tables
        // resolves to video: song.mp4 gives video/mp4, and 3gp gives video/3gpp. Null means no
        // table knows the extension.
        mimeType = getMimeTypeFromUrl(locator, VIDEO);
        if (mimeType == null) {
            mimeType = getMimeTypeFromUrl(locator, IMAGE);
            if (mimeType == null) {
                mimeType = getMimeTypeFromUrl(locator, AUDIO);
            }
        }

        if (DEBUG) {
            Log.v(TAG, "getMimeTypeFromUri() exit - mimeType = [" + mimeType + "]");
        }
        return mimeType;
    }

    /**
     * @param locator The url of the file.
     * @param mediaType The mediatype of the file.
     * @return the MIME media type if media MIME type is in the range of Audio, Video or Image.
     */
    private static final String getMimeTypeFromUrl(String locator, int mediaType) {
        if (DEBUG) {
            Log.v(TAG, "getMimeTypeFromUri(locator = [" + locator + "]," +
                    " mediaType = [" + mediaType + "]");
        }

        String encoded = null;
        try {
            if (locator != null) {
                encoded = URLEncoder.encode(locator, "UTF-8").replace("+", "%20");
                if (DEBUG) {
                    Log.v(TAG, "getMimeTypeFromUri : encoded = " + encoded);
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not expected to run; if it
            // did, the raw locator would be parsed instead.
            encoded = locator;
        }
        final String fileExt = MimeTypeMap.getFileExtensionFromUrl(encoded);
        if (DEBUG) {
            Log.v(TAG, "getMimeTypeFromUri() - fileExt = [" + fileExt + "]");
        }

        String mimeType = null;

        if (fileExt != null) {

            String newFileExt = null;
            int preFileExtLength = -1;

            // cut off the encoded query part that follows the extension
            preFileExtLength = fileExt.indexOf('%');
            // Cutting at the first '%' recovers the plain extension, so mp3%3Fx%3D1 becomes mp3. A
            // '%' at index 0 leaves the string whole, and since no table key contains '%', its
            // lookup finds nothing.
            if (preFileExtLength > 0) {
                newFileExt = fileExt.substring(0, preFileExtLength);
                if (DEBUG) {
                    Log.v(TAG, "getMimeTypeFromUri() - new fileExt = [" + newFileExt + "]");
                }
            } else {
                newFileExt = fileExt;
            }
            // Unknown media types fall to default and return null.
            switch (mediaType) {
                case AUDIO:
                    mimeType = AUDIO_FILEEXT_MIMETYPE_MAP.get(
                            newFileExt.toLowerCase(Locale.ROOT));
                    break;
                case VIDEO:
                    mimeType = VIDEO_FILEEXT_MIMETYPE_MAP.get(
                            newFileExt.toLowerCase(Locale.ROOT));
                    break;
                case IMAGE:
                    mimeType = IMAGE_FILEEXT_MIMETYPE_MAP.get(
                            newFileExt.toLowerCase(Locale.ROOT));
                    break;
                default:
                    break;
            }
        }
        if (DEBUG) {
            Log.v(TAG, "getMimeTypeFromUri() exit - mimeType = [" + mimeType + "]");
        }
        return mimeType;
    }

    /**
     * @param url the url where you want to extract the file name.
     * @return the file name extracted.
     */
    public static final String getFileNameFromUrl(String url) {
        String fname = "";
        int strlen;
        String[] arrVal = null;

        if (url != null && url.length() > 0) {
            // Splitting on '?' drops the query. A string made only of '?' characters splits into
            // an empty array, which the length check turns into an empty name.
            arrVal = url.split("\\?");

            if (arrVal != null && arrVal.length > 0) {

                strlen = arrVal[0].lastIndexOf("/");

                fname = arrVal[0].substring(strlen + 1);
            }
        }
        if (DEBUG) {
            Log.d(TAG, "getFileNameFromUrl() exit - [" + fname + "]");
        }
        return fname;
    }

    /**
     * Reverse lookup: ResUtil picks which table to search, and the first entry whose value equals
     * mimeType exactly supplies the key. HashMap iteration order is unspecified, so when several
     * extensions share a type, such as image/jpeg (jpg, jpeg) or video/mp4 (mp4, m4v), which one
     * comes back is not fixed. Null means no match, and the comparison is case-sensitive.
     */
    public static final String getFileExtensionFromMimeType(String mimeType) {
        String fileExt = null;

        if (ResUtil.isSupportedAudio(mimeType)) {
            iterator:
            for (Map.Entry<String, String> entry
                    : AUDIO_FILEEXT_MIMETYPE_MAP.entrySet()) {
                if (mimeType.equals(entry.getValue())) {
                    fileExt = entry.getKey();
                    // Breaking at the first match means later entries with the same value are
                    // never seen.
                    break iterator;
                }
            }
        } else if (ResUtil.isSupportedVideo(mimeType)) {
            iterator:
            for (Map.Entry<String, String> entry
                    : VIDEO_FILEEXT_MIMETYPE_MAP.entrySet()) {
                if (mimeType.equals(entry.getValue())) {
                    fileExt = entry.getKey();
                    break iterator;
                }
            }
        } else if (ResUtil.isSupportedImage(mimeType)) {
            iterator:
            for (Map.Entry<String, String> entry
                    : IMAGE_FILEEXT_MIMETYPE_MAP.entrySet()) {
                if (mimeType.equals(entry.getValue())) {
                    fileExt = entry.getKey();
                    break iterator;
                }
            }
        }
        // Only the miss is logged, and it is logged regardless of DEBUG.
        if (fileExt == null) {
            Log.v(TAG, "file extension not found for mimeType[" + mimeType + "]");
        }
        return fileExt;
    }

    private static int isSupportedForBgm(String contentType) {
        int res = 0;

        if (contentType.equalsIgnoreCase("audio/mpeg")) {
            res = 2;
        } else if (contentType.equalsIgnoreCase("audio/l16")) {
            res = 1;
        }
        return res;
    }
}
