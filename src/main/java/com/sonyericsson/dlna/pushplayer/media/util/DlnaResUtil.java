package com.sonyericsson.dlna.pushplayer.media.util;

import android.util.Log;

import com.draratro.huey.dlna.util.ResAttrs;
import com.draratro.huey.dlna.util.ResUtil;
import com.sonyericsson.dlna.common.NetworkUtil;
import com.sonyericsson.dlna.hueyplugin.SemcResAttrs;
import com.sonyericsson.dlna.hueyplugin.SemcResUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for DLNA protocol information.
 */
public class DlnaResUtil {

    // Debug
    private static final String TAG = "dlna-media";
    private static final String SUB_TAG = "DlnaResUtil :";

    //MimeTypes and Profiles:
    public static final String CI_PARAM = "DLNA.ORG_CI=";
    public static final String CI_PARAM_DELIM = ";";
    public static final String OP_PARAM = "DLNA.ORG_OP=";
    public static final String OP_PARAM_DELIM = ";";
    public static final String PN_PARAM = "DLNA.ORG_PN=";
    public static final String MM_PN_PARAM = "DLNA.ORG_PN";
    public static final String HTTP_GET = "http-get";
    private static final String PROTOCOL_INFO = "@protocolInfo";
    /** placeholder mime type used for unsupported mime types. */
    private static final String MIME_TYPE_INVALID = "INVALID_MIMETYPE";

    private static final String AUDIO = "audio";
    private static final String VIDEO = "video";
    private static final String IMAGE = "image";

    /**
     * Keys must be exact-case mime types, because convertMimeTypeToPn uses a plain get.
     */
    private static final HashMap<String, String> MIMETYPE_PN_MAP = new HashMap<String, String>();
    private static final HashMap<String, String> AUDIO_FILEEXT_MIMETYPE_MAP = new HashMap<String, String>();
    private static final HashMap<String, String> VIDEO_FILEEXT_MIMETYPE_MAP = new HashMap<String, String>();
    private static final HashMap<String, String> IMAGE_FILEEXT_MIMETYPE_MAP = new HashMap<String, String>();
    private static final HashMap<String, String> MIMETYPE_PN_THUMBNAIL_MAP = new HashMap<String, String>();
    private static Set<String> sSupportedMimeTypesImage = new HashSet<String>();
    private static Set<String> sSupportedMimeTypesAudio = new HashSet<String>();
    private static Set<String> sSupportedMimeTypesVideo = new HashSet<String>();
    private static Map<String, Integer> sSupportedMediaProfilesImageThumbnail = new HashMap<String, Integer>();
    private static final HashMap<String, String> PROTOCOL_MIMETYPE_MAP;
    private static final HashMap<PrioritySet, Integer> PRIORITY_MAP;

    private static final String PATH_DELIM = "/";
    private static final String HUEY_QUERY_DELIM = "!";
    private static final String HUEY_QUERY_DUMMY_DATA = "";

    /**
     * Every local res URL and thumbnail URL built here points at this port.
     */
    public static final String PORT_NUMBER = "49250";

    public static final int TARGET_RENDERER_OTHERS = 0;
    public static final int TARGET_RENDERER_SAMSUNG = 1;

    static {
        MIMETYPE_PN_MAP.put("audio/L16","LPCM");
        MIMETYPE_PN_MAP.put("audio/mpeg","MP3");
        MIMETYPE_PN_MAP.put("audio/x-ms-wma","WMABASE");
        MIMETYPE_PN_MAP.put("video/x-ms-wmv","WMVSPML_BASE");
        MIMETYPE_PN_MAP.put("image/jpeg","JPEG_SM");
        MIMETYPE_PN_MAP.put("image/png","PNG_LRG");

        AUDIO_FILEEXT_MIMETYPE_MAP.put("mp4a", "audio/mp4");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("mp3", "audio/mpeg");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("wav", "audio/wav");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("wma", "audio/x-ms-wma");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("mid", "audio/midi");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("m4a", "audio/mp4");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("amr", "audio/amr");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("awb", "audio/amr-wb");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("oga", "application/ogg");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("ogg", "application/ogg");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("aac", "audio/aac");
        AUDIO_FILEEXT_MIMETYPE_MAP.put("m4b", "audio/mp4");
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
        AUDIO_FILEEXT_MIMETYPE_MAP.put("3g2", "audio/3gpp2");

        VIDEO_FILEEXT_MIMETYPE_MAP.put("mp4", "video/mp4");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("mpeg", "video/mpeg");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("3gpp", "video/3gpp");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("3gpp2", "video/3gpp2");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("wmv", "video/x-ms-wmv");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("3gpp2", "video/3gpp2");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("mv4", "video/mp4");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("3gp", "video/3gpp");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("3g2", "video/3gpp2");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("wpl", "application/vnd.ms-wpl");
        VIDEO_FILEEXT_MIMETYPE_MAP.put("asf", "video/x-ms-asf");

        IMAGE_FILEEXT_MIMETYPE_MAP.put("jpg", "image/jpeg");
        IMAGE_FILEEXT_MIMETYPE_MAP.put("gif", "image/gif");
        IMAGE_FILEEXT_MIMETYPE_MAP.put("png", "image/png");
        IMAGE_FILEEXT_MIMETYPE_MAP.put("bmp", "image/x-ms-bmp");
        IMAGE_FILEEXT_MIMETYPE_MAP.put("jpeg", "image/jpeg");
        IMAGE_FILEEXT_MIMETYPE_MAP.put("wbmp", "image/vnd.wap.wbmp");

        // These are the only types that get a thumbnail PN. Their values must also be keys of
        // sSupportedMediaProfilesImageThumbnail for isMediaFormatProfileThumnail to accept them.
        MIMETYPE_PN_THUMBNAIL_MAP.put("image/jpeg","JPEG_TN");
        MIMETYPE_PN_THUMBNAIL_MAP.put("image/png","PNG_TN");

        sSupportedMediaProfilesImageThumbnail.put("JPEG_TN", FORMAT_PROFILE_PRIORITY.HIGH);
        sSupportedMediaProfilesImageThumbnail.put("JPEG_SM_ICO", FORMAT_PROFILE_PRIORITY.HIGH);
        sSupportedMediaProfilesImageThumbnail.put("JPEG_LRG_ICO", FORMAT_PROFILE_PRIORITY.HIGHEST);
        sSupportedMediaProfilesImageThumbnail.put("PNG_TN", FORMAT_PROFILE_PRIORITY.HIGH);
        sSupportedMediaProfilesImageThumbnail.put("PNG_SM_ICO", FORMAT_PROFILE_PRIORITY.HIGH);
        sSupportedMediaProfilesImageThumbnail.put("PNG_LRG_ICO", FORMAT_PROFILE_PRIORITY.HIGHEST);

        sSupportedMimeTypesAudio.add("audio/mpeg");
        sSupportedMimeTypesAudio.add("audio/mp4");
        sSupportedMimeTypesAudio.add("audio/3gpp");
        sSupportedMimeTypesAudio.add("audio/x-ms-wma");
        sSupportedMimeTypesVideo.add("video/mp4");
        sSupportedMimeTypesVideo.add("video/3gpp");
        sSupportedMimeTypesVideo.add("video/x-ms-wmv");
        sSupportedMimeTypesImage.add("image/jpeg");
        sSupportedMimeTypesImage.add("image/png");
        sSupportedMimeTypesImage.add("image/gif");

        PROTOCOL_MIMETYPE_MAP = new HashMap<String, String>();
        PROTOCOL_MIMETYPE_MAP.put("AMR_3GPP", "audio/3gpp");
        PROTOCOL_MIMETYPE_MAP.put("AMR_WBplus", "audio/3gpp");
        PROTOCOL_MIMETYPE_MAP.put("MP3", "audio/mpeg");
        PROTOCOL_MIMETYPE_MAP.put("MP3X", "audio/mpeg");
        PROTOCOL_MIMETYPE_MAP.put("AAC_ISO_320", "audio/mp4");
        PROTOCOL_MIMETYPE_MAP.put("HEAAC_L2_ISO_320", "audio/mp4");
        PROTOCOL_MIMETYPE_MAP.put("HEAAC_L3_ISO_320", "audio/mp4");
        PROTOCOL_MIMETYPE_MAP.put("HEAACv2_L2_ISO_320", "audio/mp4");
        PROTOCOL_MIMETYPE_MAP.put("WMABASE", "audio/x-ms-wma");
        PROTOCOL_MIMETYPE_MAP.put("MPEG4_P2_3GPP_SP_L0B_AAC", "video/3gpp");
        PROTOCOL_MIMETYPE_MAP.put("MPEG4_P2_3GPP_SP_L0B_AMR", "video/3gpp");
        PROTOCOL_MIMETYPE_MAP.put("MPEG4_P2_MP4_SP_L2_AAC", "video/mp4");
        PROTOCOL_MIMETYPE_MAP.put("MPEG4_P2_MP4_SP_L2_AMR", "video/mp4");
        PROTOCOL_MIMETYPE_MAP.put("MPEG4_P2_MP4_SP_AAC", "video/mp4");
        PROTOCOL_MIMETYPE_MAP.put("MPEG4_P2_MP4_SP_HEAAC", "video/mp4");
        PROTOCOL_MIMETYPE_MAP.put("MPEG4_P2_MP4_SP_VGA_AAC", "video/mp4");
        PROTOCOL_MIMETYPE_MAP.put("MPEG4_P2_MP4_SP_VGA_HEAAC", "video/mp4");
        //profile used for TARGET_RENDERER_SAMSUNG
        PROTOCOL_MIMETYPE_MAP.put("AVC_MP4_BL_CIF15_AAC_520", "video/mp4");
        PROTOCOL_MIMETYPE_MAP.put("WMVSPML_BASE", "video/x-ms-wmv");
        PROTOCOL_MIMETYPE_MAP.put("JPEG_SM", "image/jpeg");
        PROTOCOL_MIMETYPE_MAP.put("JPEG_MED", "image/jpeg");
        PROTOCOL_MIMETYPE_MAP.put("JPEG_LRG", "image/jpeg");
        PROTOCOL_MIMETYPE_MAP.put("PNG_LRG", "image/png");
        PROTOCOL_MIMETYPE_MAP.put("GIF_LRG", "image/gif");

        // Every profile appears twice. It is listed once under its proper mime type at HIGH, and
        // once under MIME_TYPE_INVALID at MIDDLE. So a known profile with an unlisted mime type
        // still outranks an unknown profile. A profile added to the map needs both entries to
        // behave the same way.
        PRIORITY_MAP = new HashMap<PrioritySet, Integer>();
        PRIORITY_MAP.put(new PrioritySet("audio/3gpp", "AMR_3GPP"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("audio/3gpp","AMR_WBplus"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("audio/3gpp","AAC_ISO_320"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("audio/mpeg","MP3"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("audio/mpeg","MP3X"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("audio/mp4","AAC_ISO_320"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("audio/mp4","HEAAC_L2_ISO_320"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("audio/mp4","HEAAC_L3_ISO_320"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("audio/mp4","HEAACv2_L2_ISO_320"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("audio/x-ms-wma","WMABASE"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "AMR_3GPP"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID,"AMR_WBplus"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID,"MP3"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID,"MP3X"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID,"AAC_ISO_320"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID,"HEAAC_L2_ISO_320"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID,"HEAAC_L3_ISO_320"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID,"HEAACv2_L2_ISO_320"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID,"WMABASE"), PRIORITY.MIDDLE);

        //video
        PRIORITY_MAP.put(new PrioritySet("video/3gpp", "MPEG4_P2_3GPP_SP_L0B_AAC"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("video/3gpp", "MPEG4_P2_3GPP_SP_L0B_AMR"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("video/mp4", "MPEG4_P2_MP4_SP_L2_AAC"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("video/mp4", "MPEG4_P2_MP4_SP_L2_AMR"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("video/mp4", "MPEG4_P2_MP4_SP_AAC"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("video/mp4", "MPEG4_P2_MP4_SP_HEAAC"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("video/mp4", "MPEG4_P2_MP4_SP_VGA_AAC"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("video/mp4", "MPEG4_P2_MP4_SP_VGA_HEAAC"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("video/mp4", "AVC_MP4_BL_CIF15_AAC_520"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("video/x-ms-wmv", "WMVSPML_BASE"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "MPEG4_P2_3GPP_SP_L0B_AAC"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "MPEG4_P2_3GPP_SP_L0B_AMR"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "MPEG4_P2_MP4_SP_L2_AAC"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "MPEG4_P2_MP4_SP_L2_AMR"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "MPEG4_P2_MP4_SP_AAC"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "MPEG4_P2_MP4_SP_HEAAC"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "MPEG4_P2_MP4_SP_VGA_AAC"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "MPEG4_P2_MP4_SP_VGA_HEAAC"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "AVC_MP4_BL_CIF15_AAC_520"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "WMVSPML_BASE"), PRIORITY.MIDDLE);

        //image
        PRIORITY_MAP.put(new PrioritySet("image/jpeg", "JPEG_LRG"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("image/jpeg", "JPEG_MED"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("image/jpeg", "JPEG_SM"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("image/png", "PNG_LRG"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("image/gif", "GIF_LRG"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "JPEG_LRG"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "JPEG_MED"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "JPEG_SM"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "PNG_LRG"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "GIF_LRG"), PRIORITY.MIDDLE);
    }

    /**
     * PRIORITY wise.
     */
    private interface PRIORITY {
        /**
         * getPrimaryRes treats LOW as "never chosen", so LOW must stay the lowest value.
         */
        public static final Integer LOW = 0;
        public static final Integer MIDDLE = 1;
        public static final Integer HIGH = 2;
    }
    /**
     * JPEG_TN, JPEG_SM_ICO, PNG_TN, PNG_SM_ICO HIGH,
     * JPEG_LRG_ICO, PNG_LRG_ICO HIGHEST
     */
    private interface FORMAT_PROFILE_PRIORITY {
        /**
         * Higher numbers mean higher preference, but the shown checks only test whether a profile
         * is present.
         */
        public static final Integer INVALID = 0;
        public static final Integer LEAST = 1;
        public static final Integer LOW = 2;
        public static final Integer MIDDLE = 3;
        public static final Integer HIGH = 4;
        public static final Integer HIGHEST = 5;
    }

    private static class PrioritySet {
        public String mMimeType;
        public String mProfileID;
        public PrioritySet(String mimeType, String profileID) {
            mMimeType = mimeType;
            mProfileID = profileID;
        }
    }

    /**
     * generates res url for thumbnail and returns generated url and profile name as pair.
     */
    public static String[] generateThumbnailUrlAndPn(String locator, String mimeType) {
        StringBuffer uri = new StringBuffer();
        String profileID = null;

        // For a null or empty locator, the returned pair is an empty URL with a null profile.
        if(locator == null || locator.length() <= 0){
            //do nothing
        } else {
            //decide media mime type.
            if(mimeType == null || mimeType.length() <= 0){
                //mime type is unknown so get it from URI.
                mimeType = DataSourceUtil.getMimeTypeFromUrl(locator);
            }

            //use MIME = "image/jpeg" unless the mime type is empty.
            if(mimeType == null || mimeType.length() > 0){
                mimeType = "image/jpeg";
            }

            // Only image/jpeg and image/png have a thumbnail profile, so any other mime type
            // yields a null profileID.
            profileID = convertMimeTypeToPnThumbnail(mimeType);

            //generate protocolInfo string
            String protocolInfo = generateProtocolInfo(mimeType, true);

            //get my ip
            String ipAddress = NetworkUtil.getIpAddress();

            uri.append("http://");
            uri.append(ipAddress).append(":").append(PORT_NUMBER);

            //path
            String encodedParam = generateEncodedPath(locator);
            uri.append(encodedParam);

            //query
            encodedParam = generateEncodedQueryParamForHuey(protocolInfo);
            if(encodedParam != null){
                uri.append("?").append(encodedParam);
            }
        }

        Log.v(TAG, "generateThumbnailUrl() exit - [" + uri.toString() + "]");
        return (new String[]{uri.toString(), profileID});
    }

    /**
     * @return returns Map of key:value as [res url]:[protocolInfo].
     */
    public static Map<String,String> generateRes(String locator, String mimeType) {
        return generateRes(locator, mimeType, TARGET_RENDERER_OTHERS);
    }

    /**
     * @return returns Map of key:value as [res url]:[protocolInfo].
     */
    public static Map<String,String> generateRes(String locator, String mimeType, int target) {
        Map<String,String> resMap = null;
        if(locator == null || locator.length() <= 0){
            Log.e(TAG, "given locator is null.");
        } else {
            // A null or empty locator returns null, while an unsupported locator returns an empty
            // map. A LinkedHashMap keeps generation order, which getPrimaryRes uses to break ties.
            resMap = new LinkedHashMap<String,String>();

            //decide media mime type.
            if(mimeType == null || mimeType.length() <= 0){
                //mime type is unknown so get it from URI.
                mimeType = DataSourceUtil.getMimeTypeFromUrl(locator);
            }

            // For local MP4, the res list comes from SemcResUtil rather than ResUtil. Entries
            // carrying the AVC_MP4_BL_CIF15_AAC_350 profile are left out of the map.
            if(DataSourceUtil.isLocalUrl(locator) && mimeType.equalsIgnoreCase("video/mp4")) {
                //proprietary resources, if media is MP4 and locator is local
                List<SemcResAttrs> resAttrsList = SemcResUtil.generateResAttrsList(locator, mimeType);
                Iterator<SemcResAttrs> ite = resAttrsList.iterator();
                String protocolInfo;
                String encodedParam;
                while(ite.hasNext()) {
                    SemcResAttrs resAttrs = ite.next();
                    if(!resAttrs.mProtocolInfo.contains("DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_350")) {
                        String ipAddress = NetworkUtil.getIpAddress();
                        StringBuffer uri = new StringBuffer();
                        uri.append("http://");
                        uri.append(ipAddress).append(":").append(PORT_NUMBER);
                        encodedParam = generateEncodedPath(locator);
                        uri.append(encodedParam);
                        protocolInfo = resAttrs.mProtocolInfo;
                        encodedParam = generateEncodedQueryParamForHuey(protocolInfo);
                        if(encodedParam != null){
                            uri.append("?").append(encodedParam);
                        }
                        // Every entry shares the same host, port and path, so keys differ only by
                        // their protocol info. Two entries with the same protocol info would
                        // collapse into one.
                        resMap.put(uri.toString(), protocolInfo);
                    }
                }
            } else if(DataSourceUtil.isLocalUrl(locator)) {
                //general. Dlna compliant implementation.
                List<ResAttrs> resAttrsList = ResUtil.generateResAttrsList(locator, mimeType);
                Iterator<ResAttrs> ite = resAttrsList.iterator();
                String protocolInfo;
                String encodedParam;
                while(ite.hasNext()) {
                    ResAttrs resAttrs = ite.next();

                    //common part.
                    //get my ip
                    String ipAddress = NetworkUtil.getIpAddress();

                    StringBuffer uri = new StringBuffer();
                    uri.append("http://");
                    uri.append(ipAddress).append(":").append(PORT_NUMBER);

                    //path
                    encodedParam = generateEncodedPath(locator);
                    uri.append(encodedParam);

                    //query
                    protocolInfo = resAttrs.mProtocolInfo;
                    encodedParam = generateEncodedQueryParamForHuey(protocolInfo);
                    if(encodedParam != null){
                        uri.append("?").append(encodedParam);
                    }

                    //add result
                    resMap.put(uri.toString(), protocolInfo);
                }
            } else if(DataSourceUtil.isHttpUrl(locator)) {
                // A remote HTTP locator is kept unchanged as the only key. Only its protocol info
                // is generated, and it may be replaced for the target renderer.
                String originPi = ResUtil.generateProtocolInfo(mimeType, null, null);
                String protocolInfo = overrideProtocolInfo(originPi, mimeType, target);
                resMap.put(locator, protocolInfo);
            } else {
                Log.w(TAG, "unsupported locator.");
            }
        }
        return resMap;

    }

    /**
     * replaces the protocol info with the AVC_MP4_BL_CIF15_AAC_520 profile
     * for MP4 media sent to TARGET_RENDERER_SAMSUNG.
     * @return the original protocol info, or the replaced one.
     */
    private static String overrideProtocolInfo(String original, String mimeType, int target) {
        String ret = original;
        // The replacement happens only when both conditions hold: the mime type is MP4, ignoring
        // case, and the target is TARGET_RENDERER_SAMSUNG. The original protocol info is then
        // discarded entirely, not edited.
        if(mimeType != null
                && mimeType.equalsIgnoreCase("video/mp4") && target == TARGET_RENDERER_SAMSUNG) {
            ret = ResUtil.generateProtocolInfo(mimeType, "AVC_MP4_BL_CIF15_AAC_520", null);
        }
        return ret;
    }

    /**
     * url-encodes each non-empty segment of given path.
     * @param path the path to be encoded.
     * @return the encoded path.
     */
    private static final String generateEncodedPath(String path){
        StringBuffer pathBuffer = new StringBuffer();
        String[] params = path.split(PATH_DELIM);
        String param;
        String encodedParam;
        for(String tmp : params){
            param = tmp;
            // Empty segments are dropped. Leading, trailing and doubled slashes therefore
            // collapse, so "//a//b/" encodes to "/a/b". A path made only of slashes gives "".
            if(param == null || param.length() <= 0){
                // do nothing.
            } else {
                try {
                    encodedParam = URLEncoder.encode(param, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    encodedParam = param;
                }
                pathBuffer.append(PATH_DELIM).append(encodedParam);
            }
        }
        // urlencoder makes whitespace to '+' so that replace to %20
        return pathBuffer.toString().replaceAll("\\+", "%20");
    }

    /**
     * builds the url-encoded query for the huey server carrying given protocol info.
     * @param protocolInfo the protocol info to be put into the query.
     * @return the encoded query.
     */
    private static final String generateEncodedQueryParamForHuey(String protocolInfo){
        String encodedParam;
        StringBuffer queryParam = new StringBuffer();

        // The query is six "!"-led fields, and the protocol info is always the second one. For
        // example, "http-get:*:image/jpeg:X" yields "!!http-get:*:image/jpeg:X!!!!". The whole
        // string is then URL-encoded, so "!" and ":" travel percent-escaped. This method never
        // returns null, and a null protocolInfo is appended as the text "null".
        queryParam.append(HUEY_QUERY_DELIM).append(HUEY_QUERY_DUMMY_DATA);
        queryParam.append(HUEY_QUERY_DELIM).append(protocolInfo);
        queryParam.append(HUEY_QUERY_DELIM).append(HUEY_QUERY_DUMMY_DATA);
        queryParam.append(HUEY_QUERY_DELIM).append(HUEY_QUERY_DUMMY_DATA);
        queryParam.append(HUEY_QUERY_DELIM).append(HUEY_QUERY_DUMMY_DATA);
        queryParam.append(HUEY_QUERY_DELIM).append(HUEY_QUERY_DUMMY_DATA);

        try {
            // UTF-8 is a charset every Java runtime must support, so the unencoded fallback below
            // is not reached in practice.
            encodedParam = URLEncoder.encode(queryParam.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedParam = queryParam.toString();
        }
        return encodedParam;
    }

    /**
     * generates protocol info with given mime type.
     * @param mimeType the mime type for which this method generates protocol info.
     * @param isThumbnail boolean flag indicating the protocol info is for thumbnail or not.
     * @return generated protocol info.
     */
    private static String generateProtocolInfo(String mimeType, boolean isThumbnail) {
        String pn;
        if(isThumbnail){
            //return thumbnail profile.
            pn = convertMimeTypeToPnThumbnail(mimeType);
        } else {
            pn = convertMimeTypeToPn(mimeType);
        }
        return ResUtil.generateProtocolInfo(mimeType, pn, null);
    }

    /**
     * converts given mime type string to PN parameter of protocolInfo.
     * @param mimeType the mime type string to be converted.
     * @return converted PN string. null for unknown mime type.
     */
    private static String convertMimeTypeToPn(String mimeType) {
        // This lookup is case-sensitive, unlike the mime comparisons elsewhere in this class.
        // "IMAGE/JPEG" gives null.
        return MIMETYPE_PN_MAP.get(mimeType);
    }

    /**
     * converts given mime type string to thumbnail PN parameter of protocolInfo.
     * @param mimeType the mime type string to be converted.
     * @return converted PN string. null for unknown mime type.
     */
    private static String convertMimeTypeToPnThumbnail(String mimeType) {
        return MIMETYPE_PN_THUMBNAIL_MAP.get(mimeType);
    }

    /**
     * Returns transport protocol from given string.
     * consider from following ordered parts,
     * ProtocolInfoString = <protocol>:<network>:<contentFormat>:<additionalInfo>.
     * @param protocolInfo the string to be parsed.
     * @return the transport protocol.
     */
    private static String getTransportProtocol(String protocolInfo) {
        // String.split drops trailing empty strings, so a value made only of colons, such as
        // ":::", gives zero parts and returns null. An empty string gives one empty part and
        // returns "".
        String[] parts = protocolInfo.split(":");
        if(parts.length < 1){
            return null;
        } else {
            return parts[0];
        }
    }

    /**
     * Returns mime type from given string.
     * consider from following ordered parts,
     * ProtocolInfoString = <protocol>:<network>:<contentFormat>:<additionalInfo>.
     * @param protocolInfo the string to be parsed.
     * @return the mime type.
     */
    public static String getMimeType(String protocolInfo) {
        // A protocol info has the form protocol:network:contentFormat:additionalInfo. For
        // "http-get:*:video/mp4:DLNA.ORG_PN=MP3" the result is "video/mp4". With fewer than three
        // fields, the result is null.
        String[] parts = protocolInfo.split(":");
        if(parts.length < 3){
            return null;
        } else {
            return parts[2];
        }
    }

    /**
     * Returns media format profile from given string.
     * consider from following ordered parts,
     * ProtocolInfoString = <protocol>:<network>:<contentFormat>:<additionalInfo>.
     * @param protocolInfo the string to be parsed.
     * @return the media format profile.
     */
    private static String getMediaFormatProfile(String protocolInfo) {
        // This returns only the text between the third colon and the next colon, or the end. With
        // fewer than four fields, the result is null.
        String[] parts = protocolInfo.split(":");
        if(parts.length < 4){
            return null;
        } else {
            return parts[3];
        }
    }

    /**
     * Returns DLNA.ORG_PN value from given string.
     * consider from following ordered parts,
     * ProtocolInfoString = <protocol>:<network>:<contentFormat>:<additionalInfo>.
     * @param protocolInfo the string to be parsed.
     * @return the PN value, or null.
     */
    public static String getPn(String protocolInfo) {
        // For example, "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01" gives "MP3". The
        // result is null when there is no fourth field or no PN.
        String profile = getMediaFormatProfile(protocolInfo);
        if(profile != null) {
            return getMediaFormatProfileId(profile);
        } else {
            return null;
        }
    }

    /**
     * split Media format profile by ; then return which has correspond to DLNA.ORG_PN.
     * Multiple Additional Information fields in the ProtocolInfo string shall be delimited by a semicolon (; ).
     * Accordingto IETF [RFC 2045], a string that contains a semicolon is allowed if the string is enclosed in double quotes.
     * @param profile the additional info part of protocol info.
     * @return the DLNA.ORG_PN value, or null.
     */
    private static String getMediaFormatProfileId(String profile) {
        String[] parts;
        String tmpPart;
        String[] tmpPnParts;

        if(profile == null) {
            return null;
        } else {
            // Each ";"-separated field must split into exactly two pieces on "=". A field such as
            // "A=B=C" is skipped. The name match ignores case, and the first DLNA.ORG_PN wins. For
            // example, "DLNA.ORG_OP=01;DLNA.ORG_PN=JPEG_SM" gives "JPEG_SM".
            parts = profile.split(";");

            for(int i=0; i<parts.length; i++) {
                tmpPart = parts[i];
                tmpPnParts = tmpPart.split("=");
                if(tmpPnParts.length == 2) {
                    if(tmpPnParts[0].equalsIgnoreCase(MM_PN_PARAM)) {
                        return tmpPnParts[1];
                    }
                }

            }
            return null;
        }
    }

    /**
     * checks whether given protocol is supported or not.
     * @param protocol the protocol string to be checked.
     * @return true if supported, false otherwise.
     */
    private static boolean isSupportedTransportProtocol(String protocol) {
        // Only http-get is accepted, ignoring case. The protocol must not be null.
        return protocol.equalsIgnoreCase(HTTP_GET);
    }

    /**
     * checks whether given profile is supported or not.
     * @param supportedMediaProfiles the supported profiles.
     * @param profile the profile to be checked.
     * @return the matching supported profile, null otherwise.
     */
    private static String isSupportedProfile(Map<String, Integer> supportedMediaProfiles, String profile) {
        Iterator<String> iterator = supportedMediaProfiles.keySet().iterator();
        String supportedProfile;
        while (iterator.hasNext()) {
            supportedProfile = iterator.next();
            if (profile != null) {
                // The match ignores case, and the key is returned in its stored spelling. A null
                // profile never matches. Only membership is used here, not the priority value.
                if (profile.equalsIgnoreCase(supportedProfile)) {
                    return supportedProfile;
                }
            }
        }
        return null;
    }

    /**
     * checks whether given mime type is supported or not.
     */
    private static boolean isSupportedMimeType(String mimeType) {
        boolean ret = false;
        if(mimeType == null || mimeType.length() == 0) {
            ret = false;
        } else {
            // This splits on either "/" or ";", so parameters are ignored. For example,
            // "video/mp4;codecs=x" checks the subtype "mp4" against the video set. A value with no
            // "/" is unsupported.
            String[] parts = mimeType.split("/|;");
            if(parts.length < 2) {
                ret = false;
            } else {
                if(parts[0].equalsIgnoreCase(IMAGE)) {
                    ret = isSupported(sSupportedMimeTypesImage, parts[1]);
                } else if(parts[0].equalsIgnoreCase(AUDIO)) {
                    ret = isSupported(sSupportedMimeTypesAudio, parts[1]);
                } else if(parts[0].equalsIgnoreCase(VIDEO)) {
                    ret = isSupported(sSupportedMimeTypesVideo, parts[1]);
                }
            }
        }
        return ret;
    }

    /**
     * @param set the supported mime types.
     * @param mediaType the subtype to be checked.
     * @return true if a supported mime type has given subtype or a wildcard.
     */
    private static boolean isSupported(Set<String>set, String mediaType) {
        boolean ret = false;
        Iterator<String> iterator = set.iterator();
        while(iterator.hasNext()){
            String[] parts = iterator.next().split("/|;");
            // A set entry whose subtype is "*" accepts every subtype of that top-level type. Each
            // entry must contain "/" or ";", or parts[1] does not exist.
            if((parts[1].equalsIgnoreCase(mediaType)) || (parts[1].equals("*"))) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * sort protocol info and return the primary locator.
     * @param resMap a map containing <res url>:<protocolInfo>.
     * @return the res url to be set as current.
     */
    public static String getPrimaryRes(Map<String,String> resMap){
        String retKey = null;
        String currentPinfo = null;
        String key = null;
        String pinfo = null;
        String transportProtocol = null;
        int comp = 0;

        // Entries with a null or empty protocol info, or a transport other than http-get, are
        // never candidates. An empty map returns null.
        Iterator<Map.Entry<String, String>> it = resMap.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, String> entry = it.next();
            key = entry.getKey();
            pinfo = entry.getValue();

            if(pinfo == null || pinfo.length() == 0) {
                //skip further process. go next
                continue;
            } else {

                transportProtocol = getTransportProtocol(pinfo);
                if(transportProtocol != null) {
                    if(isSupportedTransportProtocol(transportProtocol)){
                        //check priority
                        comp = comparePriority(pinfo, currentPinfo);

                        // The comparison is strict, and currentPinfo starts as null, which scores
                        // LOW. So an entry is picked only if it scores above LOW. If every entry
                        // is LOW, the result is null. On a tie, the first entry in iteration order
                        // wins, and the LinkedHashMap from generateRes keeps the order in which
                        // entries were generated.
                        if(comp > 0){
                            currentPinfo = pinfo;
                            retKey = key;
                        }
                    }
                } else {
                    Log.w(TAG, "transportProtocol is null.");
                }
            }
        }
        return retKey;
    }

    /**
     * @param pinfo the protocol info to be checked.
     * @return true if its media format profile is a supported thumbnail profile.
     */
    public static boolean isMediaFormatProfileThumnail(String pinfo) {
        boolean isThumbnail = false;

        if(pinfo != null) {
            // A null profile field, or one without DLNA.ORG_PN, gives false. The profile match
            // ignores case.
            String mediaFormatProfile = getMediaFormatProfile(pinfo);
            String mediaFormatProfileId = getMediaFormatProfileId(mediaFormatProfile);
            if(isSupportedProfile(sSupportedMediaProfilesImageThumbnail, mediaFormatProfileId) != null) {
                isThumbnail = true;
            } else {
                isThumbnail = false;
            }
        }
        Log.v(TAG, "isMediaFormatProfileThumbnail(pinfo = [" + pinfo + "]) exit - [" + isThumbnail + "]");
        return isThumbnail;
    }

    /**
     * @param pinfo the protocol info to be checked.
     * @return true if its transport protocol is http-get.
     */
    public static boolean isTransportProtocolHttpGet(String pinfo) {
        // A null protocol info, or one made only of colons, gives false. The comparison ignores
        // case.
        boolean isHttpGet = false;

        if(pinfo != null){
            String transportProtocol = getTransportProtocol(pinfo);
            if(transportProtocol != null) {
                if(transportProtocol.equalsIgnoreCase(HTTP_GET)) {
                    isHttpGet = true;
                }
            } else {
                Log.w(TAG, "transportProtocol is null.");
            }
        }
        return isHttpGet;
    }

    /**
     * returns difference of the priorities of two protocol infos.
     * @param pinfo1 the 1st compare target.
     * @param pinfo2 the 2nd compare target.
     * @return priority of pinfo1 has higher value then returns positive value.
     * priority of pinfo2 has higher value then returns nagative value.
     * if both have the same priority then returns 0.
     */
    public static int comparePriority(String pinfo1, String pinfo2){
        int priority1 = getPriority(pinfo1);
        int priority2 = getPriority(pinfo2);

        // The priorities are small non-negative values, so the subtraction cannot overflow. A null
        // pinfo counts as LOW.
        return priority1 - priority2;
    }

    public static String createMimeType(String pinfo){
        String ret = null;
        String mediaFormatProfile = getMediaFormatProfile(pinfo);
        if(mediaFormatProfile != null) {
            String id = getMediaFormatProfileId(mediaFormatProfile);
            if(id != null) {
                // The id is matched against the map keys ignoring case. An id with no entry, or a
                // protocol info without a PN, returns null.
                for(Map.Entry<String, String> entry : PROTOCOL_MIMETYPE_MAP.entrySet()) {
                    if(entry.getKey().equalsIgnoreCase(id)) {
                        ret = entry.getValue();
                        break;
                    }
                }
            }
        }
        return ret;
    }


    /**
     *
     * @param pinfo
     * @return PRIORITY value.
     */
    public static int getPriority(String pinfo) {
        int ret = PRIORITY.LOW;
        if(pinfo != null){
            //get mime type
            String mimeType = getMimeType(pinfo);
            // get mediaFormatProfile
            String mediaFormatProfile = getMediaFormatProfileId(getMediaFormatProfile(pinfo));

            Iterator<PrioritySet> iterator = PRIORITY_MAP.keySet().iterator();
            PrioritySet prioritySet;
            while(iterator.hasNext()){
                prioritySet = iterator.next();
                //mime type check
                if(!isSupportedMimeType(mimeType)) {
                    mimeType = MIME_TYPE_INVALID;
                }
                if (prioritySet.mMimeType.equalsIgnoreCase(mimeType)) {
                    //profile check
                    if (prioritySet.mProfileID.equalsIgnoreCase(mediaFormatProfile)) {
                        // The PrioritySet keys have no equals or hashCode of their own, so this
                        // lookup only succeeds because it uses the very instance taken from
                        // keySet(). A newly built PrioritySet with the same strings would not be
                        // found in PRIORITY_MAP.
                        ret = PRIORITY_MAP.get(prioritySet);
                        break;
                    }
                }
            }
            Log.v(TAG, "getPriority(pinfo = [" + pinfo + "]) exit - [" + ret + "]");
            return ret;
        } else {
            //do nothing returns PRIORITY.LOW
        }
        return ret;
    }
}
