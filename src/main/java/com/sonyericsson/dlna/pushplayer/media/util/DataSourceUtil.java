/*
 * Maps file extensions to MIME types and classifies media locators for playback. It holds fixed
 * lookup tables: extension-to-MIME maps for audio, video and image, and extension lists for two
 * DRM kinds. The static methods consult these tables and text checks. The MIME lookups take the
 * extension from the locator with getFileExtensionFromUrl, lowercase it and search the table for
 * the chosen media type. The one-argument lookup tries video, then image, then audio. The DRM
 * checks use the platform MimeTypeMap instead to get the extension.
 */
package com.sonyericsson.dlna.pushplayer.media.util;

import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.draratro.huey.dlna.util.ResUtil;
import com.sonyericsson.dlna.datasource.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataSourceUtil {
    private static final String TAG = "dlna-mediaDataSourceUtil";

    /**
     * Media type selectors passed as the mediaType argument of getMimeTypeFromUrl; any other value
     * matches no switch case and yields null.
     */
    public static final int AUDIO = 0;
    public static final int VIDEO = 1;
    public static final int IMAGE = 2;
    /**
     * These DRM kind values reuse 1 and 2, the same numbers as VIDEO and IMAGE, so a bare int
     * cannot tell the two groups apart.
     */
    public static final int DRM_OMA_V1 = 1;
    public static final int DRM_MARLIN = 2;
    
    /**
     * The extensions are lowercased with the default locale, the same locale isDrmOmaV1 uses on
     * the locator's extension, so both sides of contains() are cased alike.
     */
    private static final List<String> DRM_OMA_V1_FILEEXT_LIST = new ArrayList<String>();
    private static final List<String> DRM_MARLIN_FILEEXT_LIST;
    private static final Map<String, String> AUDIO_FILEEXT_MIMETYPE_MAP;
    private static final Map<String, String> VIDEO_FILEEXT_MIMETYPE_MAP;
    private static final Map<String, String> IMAGE_FILEEXT_MIMETYPE_MAP;
    
    static {
        DRM_OMA_V1_FILEEXT_LIST.add("DCF".toLowerCase(Locale.getDefault()));
        DRM_OMA_V1_FILEEXT_LIST.add("O4A".toLowerCase(Locale.getDefault()));
        DRM_OMA_V1_FILEEXT_LIST.add("O4V".toLowerCase(Locale.getDefault()));
        DRM_OMA_V1_FILEEXT_LIST.add("ODF".toLowerCase(Locale.getDefault()));
        
        DRM_MARLIN_FILEEXT_LIST = new ArrayList<String>();
        DRM_MARLIN_FILEEXT_LIST.add("mnv");
        
        // Keys must be lowercase because getMimeTypeFromUrl lowercases the extension with
        // Locale.ROOT before get().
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
        // A second put on the same key replaces the first value, so "ogg" ends up mapped to
        // application/ogg.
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
        // Same replacement: "3g2" here overrides the audio/3gpp put earlier, leaving audio/3gpp2.
        AUDIO_FILEEXT_MIMETYPE_MAP.put("3g2", "audio/3gpp2");
        
        VIDEO_FILEEXT_MIMETYPE_MAP = new HashMap<String, String>();
        VIDEO_FILEEXT_MIMETYPE_MAP.put("3gp", "video/3gpp");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("3gpp", "video/3gpp");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("3g2", "video/3gpp");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("3gpp2", "video/3gpp");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("mp4", "video/mp4");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("m4v", "video/mp4");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("wmv", "video/x-ms-wmv");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("asf", "video/x-ms-wmv");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("mnv", "video/vnd.sony.mnv");
        // Overrides the earlier "3g2" entry, so the video map returns video/3gpp2 for it.
        VIDEO_FILEEXT_MIMETYPE_MAP.put("3g2", "video/3gpp2");

        IMAGE_FILEEXT_MIMETYPE_MAP = new HashMap<String, String>();
        IMAGE_FILEEXT_MIMETYPE_MAP.put("jpg", "image/jpeg");
        IMAGE_FILEEXT_MIMETYPE_MAP.put("jpeg", "image/jpeg");
        IMAGE_FILEEXT_MIMETYPE_MAP.put("png", "image/png");
        IMAGE_FILEEXT_MIMETYPE_MAP.put("gif", "image/gif");
        IMAGE_FILEEXT_MIMETYPE_MAP.put("bmp", "image/x-ms-bmp");
        IMAGE_FILEEXT_MIMETYPE_MAP.put("wbmp", "image/vnd.wap.wbmp");
    }

    /**
     * A null source gives false without calling ResUtil; otherwise the answer depends only on the
     * source's content type.
     */
    public static final boolean isSupportedAudio(final DataSource source) {
        return (source != null && ResUtil.isSupportedAudio(source.getContentType()));
    }
    
    public static final boolean isSupportedVideo(final DataSource source) {
        return (source != null && ResUtil.isSupportedVideo(source.getContentType()));
    }
    
    public static final boolean isSupportedImage(final DataSource source) {
        return (source != null && ResUtil.isSupportedImage(source.getContentType()));
    }
    
    /**
     * Unlike the MIME lookups, this takes the extension from MimeTypeMap.getFileExtensionFromUrl,
     * so a locator whose extension the platform extracts as "O4A" matches the lowercased "o4a"
     * entry.
     */
    public static final boolean isDrmOmaV1(final String locator) {
        return DRM_OMA_V1_FILEEXT_LIST.contains(MimeTypeMap.getFileExtensionFromUrl(locator).toLowerCase(Locale.getDefault()));
    }
    
    public static final boolean isDrmMarlin(final String locator) {
        return DRM_MARLIN_FILEEXT_LIST.contains(MimeTypeMap.getFileExtensionFromUrl(locator).toLowerCase(Locale.getDefault()));
    }
    
    /**
     * Only an absolute filesystem path counts as local, so a relative path or a "file:" URI
     * returns false.
     */
    public static final boolean isLocalUrl(final String locator) {
        return (locator != null && locator.startsWith("/"));
    }
    
    /**
     * Accepts either scheme, so http and https locators are both treated as network sources.
     */
    public static final boolean isHttpUrl(final String locator) {
        return (locator != null && (URLUtil.isHttpUrl(locator) || URLUtil.isHttpsUrl(locator)));
    }
    
    /**
     * Returns the first match in the order video, image, audio, so an extension in two tables gets
     * the earlier one. For "clip.mp4" this gives video/mp4, not audio/mp4, while "song.mp3" misses
     * video and image and reaches audio/mpeg. It returns null when no table knows the extension.
     */
    public static final String getMimeTypeFromUrl(final String locator) {
        Log.v(TAG, "getMimeTypeFromUri(locator = [" + locator + "]");
        String mimeType = getMimeTypeFromUrl(locator, VIDEO);
        if(mimeType == null) {
            mimeType = getMimeTypeFromUrl(locator, IMAGE);
            if(mimeType == null) {
                mimeType = getMimeTypeFromUrl(locator, AUDIO);
            }
        }
        Log.v(TAG, "getMimeTypeFromUri() exit - mimeType = [" + mimeType + "]");
        return mimeType;
    }
    
    /**
     * The result is null when the extension is absent from the selected table or mediaType is not
     * AUDIO, VIDEO or IMAGE.
     */
    public static final String getMimeTypeFromUrl(final String locator, final int mediaType) {
        Log.v(TAG, "getMimeTypeFromUri(locator = [" + locator + "], mediaType = [" + mediaType + "]");
        String mimeType = null;
        // getFileExtensionFromUrl returns "" rather than null, so this branch always runs, and an
        // empty extension simply finds no entry.
        String fileExt = getFileExtensionFromUrl(locator);
        if(fileExt != null) {
            switch (mediaType) {
            case AUDIO:
                mimeType = AUDIO_FILEEXT_MIMETYPE_MAP.get(fileExt.toLowerCase(Locale.ROOT));
                break;
            case VIDEO:
                mimeType = VIDEO_FILEEXT_MIMETYPE_MAP.get(fileExt.toLowerCase(Locale.ROOT));
                break;
            case IMAGE:
                mimeType = IMAGE_FILEEXT_MIMETYPE_MAP.get(fileExt.toLowerCase(Locale.ROOT));
                break;
            }
        }        
        Log.v(TAG, "getMimeTypeFromUri() exit - mimeType = [" + mimeType + "]");
        return mimeType;
    }
    
    public static final String getFileNameFromUrl(final String locator) {
        String fileName = "";
        if(locator != null && locator.length() > 0) {
            // split takes a regex, so the "?" is escaped; params[0] is everything before the first
            // "?".
            String[] params = locator.split("\\?");
            if(params != null && params.length > 0) {
                // With no "/" lastIndexOf is -1, so substring(0) keeps the whole text.
                int lastIndexOf = params[0].lastIndexOf("/");
                fileName = params[0].substring(lastIndexOf+1);
            }
        }
        Log.d(TAG, "getFileNameFromUrl() exit - [" + fileName + "]");
        return fileName;
    }
    
    public static final String getFileExtensionFromUrl(String locator) {
        String fileExt = "";
        if(locator != null && locator.length() > 0) {
            int lastIndex = locator.lastIndexOf('.');
            // A '.' at index 0, as in ".mp3", or no '.' at all, leaves the result "".
            if(lastIndex > 0) {
                fileExt = locator.substring(lastIndex+1);
            }            
        }
        return fileExt;
    }
}
