package com.sonyericsson.dlna.datasource;

import android.util.Log;
import android.webkit.URLUtil;

import com.draratro.huey.dlna.util.ResAttrs;
import com.draratro.huey.dlna.util.ResUtil;
import com.sonyericsson.dlna.common.NetworkUtil;
import com.sonyericsson.dlna.hueyplugin.SemcResAttrs;
import com.sonyericsson.dlna.hueyplugin.SemcResUtil;
import com.sonyericsson.dlna.rendererpicker.RendererInfo;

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
 * DlnaResUtil
 *
 * Utilities for generating DLNA res element.
 */
public class DlnaResUtil {

    /**
     * When true, which it always is here, the methods below write verbose Log.v traces of their
     * inputs and outputs.
     */
    private static final boolean DEBUG = true;
    private static final boolean FUNCTION = true;
    private static final String TAG = "SemcDlna: DlnaResUtil: ";

    private static final String AUDIO = "audio";
    private static final String VIDEO = "video";
    private static final String IMAGE = "image";

    private static final String PATH_DELIM = "/";
    public static final String HTTP_GET = "http-get";

    /**
     * Every URL built for a local file points at this port on the chosen server address.
     */
    public static final String PORT_NUMBER = "60151";

    /**
     * MM_PN_PARAM
     */
    public static final String MM_PN_PARAM = "DLNA.ORG_PN";
    /**
     * OP_PARAM
     */
    public static final String OP_PARAM = "DLNA.ORG_OP=";
    /**
     * OP_PARAM_DELIM
     */
    public static final String OP_PARAM_DELIM = ";";
    /**
     * CI_PARAM
     */
    public static final String CI_PARAM = "DLNA.ORG_CI=";
    /**
     * CI_PARAM_DELIM
     */
    public static final String CI_PARAM_DELIM = ";";
    /**
     * PN_PARAM
     */
    public static final String PN_PARAM = "DLNA.ORG_PN=";

    private static final int MIDEA_TYPE_AUDIO = 0;
    private static final int MIDEA_TYPE_VIDEO = 1;
    private static final int MIDEA_TYPE_IMAGE = 2;
    private static final String PROTOCOL_INFO = "@protocolInfo";
    /**
     * Sentinel mime type used as a PRIORITY_MAP key when a protocolInfo's own mime type is not
     * supported. It contains no '/', so isSupportedMimeType rejects it, and a value once replaced
     * by it stays replaced.
     */
    private static final String MIME_TYPE_INVALID = "INVALID_MIMETYPE";
    /**
     * Starts with ';', so appending it to a protocolInfo adds one more parameter to the fourth,
     * DLNA-parameter field instead of starting a new ':' field.
     */
    private static final String DLNA_ORG_FLAGS_FOR_AUDIO = ";DLNA.ORG_FLAGS="
            + "01700000000000000000000000000000";

    /**
     * Keys are exact, case-sensitive mime strings, so a lookup for "image/JPEG" finds nothing and
     * yields a null PN.
     */
    private static final HashMap<String, String> MIMETYPE_PN_MAP =
            new HashMap<String, String>();

    private static final HashMap<String, String> AUDIO_FILEEXT_MIMETYPE_MAP =
            new HashMap<String, String>();

    private static final HashMap<String, String> VIDEO_FILEEXT_MIMETYPE_MAP =
            new HashMap<String, String>();

    private static final HashMap<String, String> IMAGE_FILEEXT_MIMETYPE_MAP =
            new HashMap<String, String>();

    /**
     * Same shape as MIMETYPE_PN_MAP but gives the thumbnail PN; it is the table behind both the
     * returned profile ID and the PN placed in thumbnail URLs.
     */
    private static final HashMap<String, String> MIMETYPE_PN_THUMBNAIL_MAP =
            new HashMap<String, String>();

    /**
     * Separator of the fields in the query string built by generateEncodedQueryParamForHuey; it is
     * percent-encoded as %21 along with the rest of that string.
     */
    private static final String HUEY_QUERY_DELIM = "!";
    private static final String HUEY_QUERY_DUMMY_DATA = "";

    static {

        MIMETYPE_PN_MAP.put("audio/L16", "LPCM");
        MIMETYPE_PN_MAP.put("audio/mpeg", "MP3");
        MIMETYPE_PN_MAP.put("audio/x-ms-wma", "WMABASE");
        MIMETYPE_PN_MAP.put("video/x-ms-wmv", "WMVSPML_BASE");

        // Image
        MIMETYPE_PN_MAP.put("image/jpeg", "JPEG_SM");
        MIMETYPE_PN_MAP.put("image/png", "PNG_LRG");

        // Audio mime type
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

        // Video mime type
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

        // Image mime type
        IMAGE_FILEEXT_MIMETYPE_MAP.put("jpg", "image/jpeg");
        IMAGE_FILEEXT_MIMETYPE_MAP.put("gif", "image/gif");
        IMAGE_FILEEXT_MIMETYPE_MAP.put("png", "image/png");
        IMAGE_FILEEXT_MIMETYPE_MAP.put("bmp", "image/x-ms-bmp");
        IMAGE_FILEEXT_MIMETYPE_MAP.put("jpeg", "image/jpeg");
        IMAGE_FILEEXT_MIMETYPE_MAP.put("wbmp", "image/vnd.wap.wbmp");

        // Only JPEG and PNG have thumbnail profiles, so for any other mime type
        // generateThumbnailUrlAndPn returns a null profile ID.
        MIMETYPE_PN_THUMBNAIL_MAP.put("image/jpeg", "JPEG_TN");
        MIMETYPE_PN_THUMBNAIL_MAP.put("image/png", "PNG_TN");
    }

    /**
     * These sets hold full "type/subtype" strings, but isSupported compares only the subtype
     * within the set chosen by the top-level type. The static block filling them must stay below
     * these declarations, because static initializers run in textual order.
     */
    private static Set<String> sSupportedMimeTypesImage = new HashSet<String>();
    private static Set<String> sSupportedMimeTypesAudio = new HashSet<String>();
    private static Set<String> sSupportedMimeTypesVideo = new HashSet<String>();
    /**
     * Its keys form the set of profile IDs that isMediaFormatProfileThumnail treats as thumbnails;
     * matching is case-insensitive.
     */
    private static Map<String, Integer> sSupportedMediaProfilesImageThumbnail =
            new HashMap<String, Integer>();

    /**
     * Ranks from INVALID (0) up to HIGHEST (5); larger means preferred.
     */
    private interface FORMAT_PROFILE_PRIORITY {
        public static final Integer INVALID = 0; // format is invalid.
        public static final Integer LEAST = 1; // it is least one.
        public static final Integer LOW = 2; // it is lower priority than any
                                             // others.
        public static final Integer MIDDLE = 3; // it is middle priority.
        public static final Integer HIGH = 4; // it is high priority
        public static final Integer HIGHEST = 5; // it is highest to display
    }

    /**
     * Compared case-insensitively and as whole strings by isPauseUnsupported, so a model name with
     * extra text does not match.
     */
    private static final String[] UNSUPPORTED_PAUSE_MODEL_NAMES = {
            "SA-NS300", "SA-NS310", "AVR-A100", "AVR-1912", "SA-NS400", "SA-NS500",
            "SA-NS410", "SA-NS510", "CMT-MX700Ni/MX750Ni", "CMT-G2NiP/G2BNiP",
            "STR-DN1020", "STR-DN1030", "STR-DA1800ES"
    };

    static {

        sSupportedMediaProfilesImageThumbnail.put("JPEG_TN",
                FORMAT_PROFILE_PRIORITY.HIGH);
        sSupportedMediaProfilesImageThumbnail.put("JPEG_SM_ICO",
                FORMAT_PROFILE_PRIORITY.HIGH);
        sSupportedMediaProfilesImageThumbnail.put("JPEG_LRG_ICO",
                FORMAT_PROFILE_PRIORITY.HIGHEST);
        sSupportedMediaProfilesImageThumbnail.put("PNG_TN",
                FORMAT_PROFILE_PRIORITY.HIGH);
        sSupportedMediaProfilesImageThumbnail.put("PNG_SM_ICO",
                FORMAT_PROFILE_PRIORITY.HIGH);
        sSupportedMediaProfilesImageThumbnail.put("PNG_LRG_ICO",
                FORMAT_PROFILE_PRIORITY.HIGHEST);

        sSupportedMimeTypesAudio.add("audio/mpeg");
        sSupportedMimeTypesAudio.add("audio/mp4");
        sSupportedMimeTypesAudio.add("audio/3gpp");
        sSupportedMimeTypesAudio.add("audio/x-ms-wma");

        // Video mime type
        sSupportedMimeTypesVideo.add("video/mp4");
        sSupportedMimeTypesVideo.add("video/3gpp");
        sSupportedMimeTypesVideo.add("video/x-ms-wmv");

        // Image mime type
        sSupportedMimeTypesImage.add("image/jpeg");
        sSupportedMimeTypesImage.add("image/png");
        sSupportedMimeTypesImage.add("image/gif");
    }

    // -----------------------------------------------------------
    // [mimetype, pn] -> priority.
    // -----------------------------------------------------------
    private interface PRIORITY {
        /**
         * Values returned by getPriority: LOW when no table entry matches, MIDDLE for a known
         * profile whose mime type is unsupported, HIGH for a supported mime type paired with a
         * known profile. comparePriority differences therefore range from -2 to 2.
         */
        public static final Integer LOW = 0;
        public static final Integer MIDDLE = 1;
        public static final Integer HIGH = 2;
    }
    /**
     * Does not override equals or hashCode, so two instances with the same fields are different
     * keys. PRIORITY_MAP entries can only be reached by iterating its key set and comparing
     * fields, which is what getPriority does.
     */
    private static class PrioritySet {
        public PrioritySet(String mimeType, String profileID) {
            this.mMimeType = mimeType;
            this.mProfileID = profileID;
        }

        public String mMimeType;
        public String mProfileID;
    }
    /**
     * DLNA profile ID to mime type, read by createMimeType after it has upper-cased the PN from a
     * protocolInfo.
     */
    private static final HashMap<String, String> PROTOCOL_MIMETYPE_MAP =
            new HashMap<String, String>();

    static {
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
        PROTOCOL_MIMETYPE_MAP.put("AVC_MP4_BL_CIF15_AAC_520", "video/mp4");
        PROTOCOL_MIMETYPE_MAP.put("WMVSPML_BASE", "video/x-ms-wmv");

        PROTOCOL_MIMETYPE_MAP.put("JPEG_SM", "image/jpeg");
        PROTOCOL_MIMETYPE_MAP.put("JPEG_MED", "image/jpeg");
        PROTOCOL_MIMETYPE_MAP.put("JPEG_LRG", "image/jpeg");
        PROTOCOL_MIMETYPE_MAP.put("PNG_LRG", "image/png");
        PROTOCOL_MIMETYPE_MAP.put("GIF_LRG", "image/gif");
    }

    /**
     * (mime type, profile ID) pairs to a PRIORITY value. Each pair is listed once, so the first
     * match found while iterating is also the only one, even though HashMap iteration order is
     * unspecified.
     */
    private static final HashMap<PrioritySet, Integer> PRIORITY_MAP =
        new HashMap<PrioritySet, Integer>();

    static {
        // HIGH entries: the declared mime type agrees with the profile, e.g. audio/mpeg with MP3.
        PRIORITY_MAP.put(new PrioritySet("audio/3gpp", "AMR_3GPP"),
                PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("audio/3gpp", "AMR_WBplus"),
                PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("audio/3gpp", "AAC_ISO_320"),
                PRIORITY.HIGH);

        PRIORITY_MAP.put(new PrioritySet("audio/mpeg", "MP3"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("audio/mpeg", "MP3X"), PRIORITY.HIGH);

        PRIORITY_MAP.put(new PrioritySet("audio/mp4", "AAC_ISO_320"),
                PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("audio/mp4", "HEAAC_L2_ISO_320"),
                PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("audio/mp4", "HEAAC_L3_ISO_320"),
                PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("audio/mp4", "HEAACv2_L2_ISO_320"),
                PRIORITY.HIGH);

        PRIORITY_MAP.put(new PrioritySet("audio/x-ms-wma", "WMABASE"),
                PRIORITY.HIGH);

        // MIDDLE entries repeat each known profile under the sentinel mime type, so a protocolInfo
        // whose mime type is unsupported still ranks above one with no known profile.
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "AMR_3GPP"),
                PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "AMR_WBplus"),
                PRIORITY.MIDDLE);

        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "MP3"),
                PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "MP3X"),
                PRIORITY.MIDDLE);

        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "AAC_ISO_320"),
                PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID,
                "HEAAC_L2_ISO_320"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID,
                "HEAAC_L3_ISO_320"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID,
                "HEAACv2_L2_ISO_320"), PRIORITY.MIDDLE);

        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "WMABASE"),
                PRIORITY.MIDDLE);

        PRIORITY_MAP.put(new PrioritySet("video/3gpp",
                "MPEG4_P2_3GPP_SP_L0B_AAC"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("video/3gpp",
                "MPEG4_P2_3GPP_SP_L0B_AMR"), PRIORITY.HIGH);

        PRIORITY_MAP.put(new PrioritySet("video/mp4",
                "MPEG4_P2_MP4_SP_L2_AAC"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("video/mp4",
                "MPEG4_P2_MP4_SP_L2_AMR"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("video/mp4", "MPEG4_P2_MP4_SP_AAC"),
                PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("video/mp4", "MPEG4_P2_MP4_SP_HEAAC"),
                PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("video/mp4",
                "MPEG4_P2_MP4_SP_VGA_AAC"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("video/mp4",
                "MPEG4_P2_MP4_SP_VGA_HEAAC"), PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("video/mp4",
                "AVC_MP4_BL_CIF15_AAC_520"), PRIORITY.HIGH);

        PRIORITY_MAP.put(new PrioritySet("video/x-ms-wmv", "WMVSPML_BASE"),
                PRIORITY.HIGH);

        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID,
                "MPEG4_P2_3GPP_SP_L0B_AAC"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID,
                "MPEG4_P2_3GPP_SP_L0B_AMR"), PRIORITY.MIDDLE);

        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID,
                "MPEG4_P2_MP4_SP_L2_AAC"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID,
                "MPEG4_P2_MP4_SP_L2_AMR"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID,
                "MPEG4_P2_MP4_SP_AAC"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID,
                "MPEG4_P2_MP4_SP_HEAAC"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID,
                "MPEG4_P2_MP4_SP_VGA_AAC"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID,
                "MPEG4_P2_MP4_SP_VGA_HEAAC"), PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID,
                "AVC_MP4_BL_CIF15_AAC_520"), PRIORITY.MIDDLE);

        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "WMVSPML_BASE"),
                PRIORITY.MIDDLE);

        PRIORITY_MAP.put(new PrioritySet("image/jpeg", "JPEG_LRG"),
                PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("image/jpeg", "JPEG_MED"),
                PRIORITY.HIGH);
        PRIORITY_MAP.put(new PrioritySet("image/jpeg", "JPEG_SM"),
                PRIORITY.HIGH);

        PRIORITY_MAP.put(new PrioritySet("image/png", "PNG_LRG"),
                PRIORITY.HIGH);

        PRIORITY_MAP.put(new PrioritySet("image/gif", "GIF_LRG"),
                PRIORITY.HIGH);

        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "JPEG_LRG"),
                PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "JPEG_MED"),
                PRIORITY.MIDDLE);
        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "JPEG_SM"),
                PRIORITY.MIDDLE);

        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "PNG_LRG"),
                PRIORITY.MIDDLE);

        PRIORITY_MAP.put(new PrioritySet(MIME_TYPE_INVALID, "GIF_LRG"),
                PRIORITY.MIDDLE);
    }

    /**
     *  Make thumbnail Url and PN
     *
     *  @param locator path of media file
     *  @param mimeType mime type of locator
     *  @param rendererInfo information of renderer
     *  @see {@link RendererInfo}
     *  @return thumbnail URL and profile ID
     */
    public static String[] generateThumbnailUrlAndPn(String locator, String mimeType,
            RendererInfo rendererInfo) {

        // Returns {url, profileID}. For a null or empty locator no work is done and the result is
        // {"", null}, because the buffer stays empty.
        StringBuffer uri = new StringBuffer();
        String profileID = null;

        if (locator != null && locator.length() > 0) {
            // A missing mime type is first derived from the locator, and "image/jpeg" is used only
            // if that also fails.
            if (mimeType == null || mimeType.length() <= 0) {
                mimeType = DataSourceUtil.getMimeTypeFromUrl(locator);
            }

            // Fall back to JPEG when the mime type is unknown.
            if (mimeType == null || mimeType.length() <= 0) {
                mimeType = "image/jpeg";
            }

            // For thumbnail, specify profile as convert mime type to pn.
            profileID = convertMimeTypeToPnThumbnail(mimeType);

            // Carries the same thumbnail PN as profileID, and is only embedded in the URL query
            // here.
            String protocolInfo = generateProtocolInfo(mimeType,
                    /* isThumbnail = */true);

            String ipAddress;
            // A renderer with both IP and MAC lets NetworkUtil choose the local address the
            // renderer can reach; otherwise the device's default address is used.
            if (rendererInfo != null && rendererInfo.getIp() != null && rendererInfo.getMac() != null) {
                ipAddress = NetworkUtil.selectServerIpAddress(rendererInfo);
            } else {
                ipAddress = NetworkUtil.getIpAddress();
            }

            uri.append("http://");
            uri.append(ipAddress).append(":").append(PORT_NUMBER);

            // The locator is expected to be a filesystem path; each segment is percent-encoded and
            // appended after the port.
            String encodedParam = generateEncodedPath(locator);
            uri.append(encodedParam);

            encodedParam = generateEncodedQueryParamForHuey(protocolInfo);
            if (encodedParam != null) {
                uri.append("?").append(encodedParam);
            }
        }

        if (DEBUG) {
            Log.v(TAG, "generateThumbnailUrl/out - [" + uri.toString() + "]");
        }
        // Index 0 is the URL and index 1 the thumbnail PN, which can be null for mime types other
        // than JPEG and PNG.
        return new String[] {uri.toString(), profileID};
    }

    /**
     * Make Map of protocolInfo and res URL.
     *
     * @param locator path of media file
     * @param mimeType mime type of locator
     * @return Map for protocolInfo(key) and res URL(value)
     */
    public static Map<String, String> generateRes(String locator, String mimeType) {
        // Uses the default target and no renderer info, so local URLs use
        // NetworkUtil.getIpAddress() and no protocolInfo is rewritten.
        return generateRes(locator, mimeType, TARGET_RENDERER_OTHERS, null);
    }

    // Target renderer types for generateRes.
    public final static int TARGET_RENDERER_OTHERS            = 0;
    /**
     * Only value 1 (http video/mp4, via overrideProtocolInfo) and TARGET_RENDERER_UNSUPPORT_PAUSE
     * (local audio flags) change the output; every other value behaves like
     * TARGET_RENDERER_OTHERS.
     */
    public final static int TARGET_RENDERER_SAMSUNG           = 1;
    public final static int TARGET_RENDERER_LG                = 2;
    public final static int TARGET_RENDERER_UNSUPPORT_PAUSE   = 3;

    /**
     * Make Map of protocolInfo and res URL.
     *
     * For the Samsung target, an http mp4 locator gets
     * AVC_MP4_BL_CIF15_AAC_520 as PN.
     *
     * @param locator path of media file
     * @param mimeType mime type of locator
     * @param target target renderer type.
     * @param rendererInfo information of renderer
     * @see {@link RendererInfo}
     * @return Map for protocolInfo(key) and res URL(value)
     */
    public static Map<String, String> generateRes(String locator, String mimeType,
            int target, RendererInfo rendererInfo) {
        // Stays null when the locator is null or empty, so callers get null both for that and for
        // an underivable mime type.
        Map<String, String> resMap = null;

        if (locator != null && locator.length() > 0) {
            if (mimeType == null || mimeType.length() <= 0) {
                // Unlike the thumbnail path there is no default mime type; if the URL yields none,
                // the method returns null.
                mimeType = DataSourceUtil.getMimeTypeFromUrl(locator);

                if (mimeType == null || mimeType.length() <= 0) {
                    Log.e(TAG, "given mime type is null.");
                    return null;
                }
            }

            // LinkedHashMap keeps entries in the order the ResAttrs lists produced them. A
            // repeated protocolInfo overwrites the earlier URL but keeps its original position.
            resMap = new LinkedHashMap<String, String>();

            // Generate Res for mp4(AVC) video
            if (mimeType != null && isLocalUrl(locator) && mimeType.equalsIgnoreCase("video/mp4")) {
                // This branch is taken only for a local path (leading '/') with video/mp4,
                // compared ignoring case; http mp4 locators fall through to the passthrough branch
                // below.
                String ipAddress;
                if (rendererInfo != null && rendererInfo.getIp() != null && rendererInfo.getMac() != null) {
                    ipAddress = NetworkUtil.selectServerIpAddress(rendererInfo);
                } else {
                    ipAddress = NetworkUtil.getIpAddress();
                }

                // SemcResUtil supplies the protocolInfo candidates for local mp4. Each becomes its
                // own entry, and all of them share the same path and differ only in the query.
                List<SemcResAttrs> resAttrsList = SemcResUtil
                        .generateResAttrsList(locator, mimeType);

                Iterator<SemcResAttrs> ite = resAttrsList.iterator();
                while (ite.hasNext()) {
                    SemcResAttrs resAttrs = ite.next();

                    // skip specified protocolinfo.
                    if (resAttrs.mProtocolInfo
                            .contains("DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_350")) {
                        // The test is a substring match on the whole protocolInfo, so any
                        // candidate carrying that PN is left out of the map.
                        continue;
                    }

                    StringBuffer uri = new StringBuffer();

                    uri.append("http://");
                    uri.append(ipAddress).append(":").append(PORT_NUMBER);

                    // The path depends only on the locator, so it is the same in every iteration.
                    String encodedParam = generateEncodedPath(locator);
                    uri.append(encodedParam);

                    String protocolInfo = resAttrs.mProtocolInfo;

                    encodedParam = generateEncodedQueryParamForHuey(protocolInfo);

                    if (encodedParam != null) {
                        uri.append("?").append(encodedParam);
                    }

                    Log.d(TAG, "URI:" + uri.toString());

                    // The key is the protocolInfo exactly as SemcResUtil produced it, and the same
                    // string is encoded inside the URL query.
                    resMap.put(protocolInfo, uri.toString());
                }
            } else {
                // All other local paths use ResUtil's candidate list in the same way.
                if (isLocalUrl(locator)) {
                    List<ResAttrs> resAttrsList = ResUtil.generateResAttrsList(
                            locator, mimeType);

                    String ipAddress;
                    if (rendererInfo != null && rendererInfo.getIp() != null && rendererInfo.getMac() != null) {
                        ipAddress = NetworkUtil.selectServerIpAddress(rendererInfo);
                    } else {
                        ipAddress = NetworkUtil.getIpAddress();
                    }

                    Iterator<ResAttrs> ite = resAttrsList.iterator();

                    while (ite.hasNext()) {
                        ResAttrs resAttrs = ite.next();

                        StringBuffer uri = new StringBuffer();

                        uri.append("http://");
                        uri.append(ipAddress).append(":").append(PORT_NUMBER);

                        String encodedParam = generateEncodedPath(locator);
                        uri.append(encodedParam);

                        String protocolInfo = resAttrs.mProtocolInfo;

                        // The flags are added only for audio (as ResUtil.isAudio reports) going to
                        // a renderer in the pause-unsupported category; video and images are left
                        // unchanged.
                        if (ResUtil.isAudio(mimeType)
                                && target == TARGET_RENDERER_UNSUPPORT_PAUSE) {
                            protocolInfo += DLNA_ORG_FLAGS_FOR_AUDIO;
                            Log.d(TAG, "protocolInfo need add DLNA_ORG_FLAGS_FOR_AUDIO");
                        }

                        encodedParam = generateEncodedQueryParamForHuey(protocolInfo);

                        if (encodedParam != null) {
                            uri.append("?").append(encodedParam);
                        }

                        Log.d(TAG, "URI:" + uri.toString());
                        // Because the flags were appended before encoding, the map key and the
                        // protocolInfo inside the URL query stay identical.
                        resMap.put(protocolInfo, uri.toString());
                    }
                } else if (isHttpUrl(locator)) {
                    // Remote URLs get a single entry. ResUtil builds the protocolInfo from the
                    // mime type alone, and overrideProtocolInfo may replace it for the target.
                    String originPi = ResUtil.generateProtocolInfo(mimeType, null, null);
                    String protocolInfo = overrideProtocolInfo(originPi, mimeType, target);
                    // The remote locator is used as the res URL unchanged; no local server URL is
                    // built for it.
                    resMap.put(protocolInfo, locator);
                } else {
                    // An unrecognised locator leaves an empty map, not null, so callers see an
                    // empty result here.
                    Log.w(TAG, "unsupported locator.");
                }
            }
        } else {
            Log.e(TAG, "given locator is null.");
        }

        // Null for a bad locator or mime type, empty for an unsupported scheme, otherwise
        // protocolInfo keys in insertion order mapped to URLs.
        return resMap;
    }

    private static String overrideProtocolInfo(String original, String mimeType, int target) {
        // Returns the input unchanged unless the mime type is video/mp4 (ignoring case) and the
        // target matches a case in the switch.
        String ret = original;
        if (mimeType != null && mimeType.equalsIgnoreCase("video/mp4")) {
            switch (target) {
                // Samsung: use AVC_MP4_BL_CIF15_AAC_520 as PN.
                case TARGET_RENDERER_SAMSUNG:
                    final String pn = "AVC_MP4_BL_CIF15_AAC_520";
                    ret = ResUtil.generateProtocolInfo(mimeType, pn, null);
                    Log.d(TAG, "set AVC_MP4_BL_CIF15_AAC_520 to PN param : " + ret);
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    // URL-encodes each path segment; spaces become %20.
    private static final String generateEncodedPath(String path) {
        // Example: "/sdcard/My Music/a+b.mp3" becomes "/sdcard/My%20Music/a%2Bb.mp3". A path of ""
        // or "/" yields "", and any non-empty result starts with '/'.
        StringBuffer pathBuffer = new StringBuffer();

        if (DEBUG) {
            Log.v(TAG, "generateEncodedPath/in - [" + path + "]");
        }
        // A leading '/' produces an empty first segment, and so do doubled slashes; the length
        // check below drops them all, so "//a//b/" becomes "/a/b".
        String[] params = path.split(PATH_DELIM);

        for (String param : params) {
            if (param != null && param.length() > 0) {
                String encoded;
                try {
                    // URLEncoder does form encoding: spaces become '+' and a literal '+' becomes
                    // %2B. If the charset is rejected, the raw segment is kept.
                    encoded = URLEncoder.encode(param, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    encoded = param;
                }
                pathBuffer.append("/").append(encoded);
            }
        }

        // Only the '+' characters URLEncoder produced for spaces remain at this point, so turning
        // them into %20 does not touch real '+' characters from the path.
        String buffer = pathBuffer.toString().replaceAll("\\+", "%20");
        if (DEBUG) {
            Log.v(TAG, "generateEncodedPath/out- [" + buffer + "]");
        }

        return buffer;
    }

    // Builds the "!"-delimited Huey query with the protocol info and URL-encodes it.
    private static final String generateEncodedQueryParamForHuey(
            String protocolInfo) {
        // Six fields, each preceded by '!'. The protocolInfo must stay in the second position,
        // with the placeholder value in the other five.
        StringBuffer queryParam = new StringBuffer();

        queryParam.append(HUEY_QUERY_DELIM).append(HUEY_QUERY_DUMMY_DATA);
        queryParam.append(HUEY_QUERY_DELIM).append(protocolInfo);
        queryParam.append(HUEY_QUERY_DELIM).append(HUEY_QUERY_DUMMY_DATA);
        queryParam.append(HUEY_QUERY_DELIM).append(HUEY_QUERY_DUMMY_DATA);
        queryParam.append(HUEY_QUERY_DELIM).append(HUEY_QUERY_DUMMY_DATA);
        queryParam.append(HUEY_QUERY_DELIM).append(HUEY_QUERY_DUMMY_DATA);

        if (DEBUG) {
            Log.v(TAG, "generateEncodedQueryParamForHuey/in - ["
                    + queryParam.toString() + "]");
        }
        String encoded;
        try {
            // The whole string is encoded as one value, so '!' becomes %21, ':' %3A, '/' %2F and
            // ';' %3B. The return value is therefore never null.
            encoded = URLEncoder.encode(queryParam.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encoded = queryParam.toString();
        }

        if (DEBUG) {
            Log.v(TAG, "generateEncodedQueryParamForHuey/out- [" + encoded
                    + "]");
        }
        return encoded;
    }

    private static String generateProtocolInfo(String mimeType, boolean isThumbnail) {

        String pn;
        if (isThumbnail) {
            // The PN comes from the exact, case-sensitive lookup tables and can be null for
            // unlisted mime types; it is passed to ResUtil as it stands.
            pn = convertMimeTypeToPnThumbnail(mimeType);
        } else {
            pn = convertMimeTypeToPn(mimeType);
        }

        return ResUtil.generateProtocolInfo(mimeType, pn, null);
    }

    private static String convertMimeTypeToPn(String mimeType) {
        // Exact-match lookup; returns null for mime types not listed in MIMETYPE_PN_MAP.
        return MIMETYPE_PN_MAP.get(mimeType);
    }

    private static String convertMimeTypeToPnThumbnail(String mimeType) {
        return MIMETYPE_PN_THUMBNAIL_MAP.get(mimeType);
    }

    private static String getTransportProtocol(String protocolInfo) {
        // Field 0 of the ':' split, e.g. "http-get" in "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3". It
        // is null only when the string holds nothing but colons, such as ":::", which split into
        // an empty array.
        String[] parts = protocolInfo.split(":");
        return parts.length < 1 ? null : parts[0];
    }

    /**
     * getMimeType
     *
     * @param protocolInfo protocolInfo
     * @return mime type from protocol info. Return null if protocolInfo
     *         format is invalid.
     */
    public static String getMimeType(String protocolInfo) {
        // Field 2 of the ':' split, e.g. "audio/mpeg" in "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3".
        // protocolInfo must be non-null.
        String[] parts = protocolInfo.split(":");
        return parts.length < 3 ? null : parts[2];
    }

    private static String getMediaFormatProfile(String protocolInfo) {
        // Field 3, the ';'-separated DLNA parameters, e.g. "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01". Null
        // if there are fewer than four fields.
        String[] parts = protocolInfo.split(":");
        return parts.length < 4 ? null : parts[3];
    }

    /**
     * Get profile id for the given protocol info text.
     *
     * @param pinfo protoclolInfo
     * @return profole id
     */
    public static String getPn(String pinfo) {
        // Example: "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM;DLNA.ORG_OP=01" gives "JPEG_SM". A
        // protocolInfo with fewer than four fields, or no PN parameter, gives null.
        String profile = getMediaFormatProfile(pinfo);
        return profile != null ? getMediaFormatProfileId(profile) : null;
    }

    private static String getMediaFormatProfileId(String profile) {
        if (profile != null) {
            // Each ';' piece must split into exactly a name and a value. A piece with a second '='
            // or none is skipped, and the first DLNA.ORG_PN found, matched ignoring case, wins.
            String[] parts = profile.split(";");
            String[] profileArgPairs;
            for (int i = 0; i < parts.length; i++) {
                profileArgPairs = parts[i].split("=");

                if (profileArgPairs.length == 2
                        && profileArgPairs[0]
                                .equalsIgnoreCase(MM_PN_PARAM)) {
                    return profileArgPairs[1];
                }
            }
        }
        return null;
    }

    private static boolean isSupportedTransportProtocol(String protocol) {
        // Matches "http-get" ignoring case; a null protocol gives false.
        return HTTP_GET.equalsIgnoreCase(protocol);
    }

    private static String isSupportedProfile(
            Map<String, Integer> supportedMediaProfiles, String profile) {
        // Linear case-insensitive scan of the keys. It returns the map's own spelling of the
        // matched key, or null when nothing matches or the profile is null.
        Iterator<String> it = supportedMediaProfiles.keySet().iterator();
        String profileId;
        while (it.hasNext()) {
            profileId = it.next();
            if (profile != null && profile.equalsIgnoreCase(profileId)) {
                return profileId;
            }
        }
        return null;
    }

    private static boolean isSupportedMimeType(String mimeType) {

        // Null or empty mime types are unsupported.
        if (mimeType == null || mimeType.length() == 0) {
            return false;
        }

        // Splitting on '/' or ';' gives [type, subtype, params...]; "audio/mp4;codecs=x" gives
        // ["audio", "mp4", "codecs=x"].
        String[] mimeSplit = mimeType.split("/|;");

        if (mimeSplit.length < 2) {
            return false;
        }

        // The top-level type chooses which set to check, and only the subtype is compared, so
        // "audio/mp4" is supported but "video/mpeg" is not.
        if (IMAGE.equalsIgnoreCase(mimeSplit[0])) {
            return isSupported(sSupportedMimeTypesImage, mimeSplit[1]);
        }
        if (AUDIO.equalsIgnoreCase(mimeSplit[0])) {
            return isSupported(sSupportedMimeTypesAudio, mimeSplit[1]);
        }
        if (VIDEO.equalsIgnoreCase(mimeSplit[0])) {
            return isSupported(sSupportedMimeTypesVideo, mimeSplit[1]);
        }

        return false;
    }

    private static boolean isSupported(Set<String> supportedMimeTypes,
            String mediaType) {

        String[] mimeSplit;

        // compare to found MIME type.
        Iterator<String> ite = supportedMimeTypes.iterator();
        while (ite.hasNext()) {
            // split mime type to media type, sub type, and parameter.
            mimeSplit = ite.next().split("/|;");

            // A set entry with subtype "*" would accept any subtype of its type; none of the
            // current entries use it.
            if (mimeSplit[1].equalsIgnoreCase(mediaType)
                    || mimeSplit[1].equals("*")) {
                return true;
            }
        }

        return false;

    }

    /**
     * getPrimaryRes
     *
     * @param resMap res and protocolInfo map to choose
     * @return get primary res from resMap. Return null if resMap has no matched to playing.
     */
    public static String getPrimaryRes(Map<String, String> resMap) {
        // resMap must be non-null. Each entry's value is read as the protocolInfo and its key is
        // what is returned.
        String key = null;
        String pinfo = null;

        Iterator<Map.Entry<String, String>> it = resMap.entrySet().iterator();

        String tempKey, tempPinfo;
        String transportProtocol;

        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();

            tempKey = entry.getKey();
            tempPinfo = entry.getValue();

            // Entries with a null or empty value are ignored, and so are those whose transport is
            // not http-get.
            if (tempPinfo == null || tempPinfo.length() == 0) {
                continue;
            }

            transportProtocol = getTransportProtocol(tempPinfo);
            if (transportProtocol != null) {
                if (isSupportedTransportProtocol(transportProtocol)) {
                    // pinfo starts as null, and getPriority(null) is LOW (0), so the first
                    // candidate is taken only if it ranks MIDDLE or HIGH. Later ones must be
                    // strictly higher, so ties keep the earliest. With priorities [0, 1, 2, 2],
                    // the third entry wins; with all 0, the method returns null.
                    if (comparePriority(tempPinfo, pinfo) > 0) {
                        key = tempKey;
                        pinfo = tempPinfo;
                    }
                }
            } else {
                Log.w(TAG, "transportProtocol is null.");
            }
        }

        return key;
    }

    /**
     * isMediaFormatProfileThumnail
     *
     * @param pinfo protocol info
     * @return true if the given protocol info has thumbnail profile. false if the given proc. info does not have thumbnail profile.
     */
    public static boolean isMediaFormatProfileThumnail(String pinfo) {

        // False for a null pinfo, for one with fewer than four fields, and for one without a PN
        // parameter.
        boolean isThumbnail = false;

        if (pinfo != null) {
            String mediaFormatProfile = getMediaFormatProfile(pinfo);
            mediaFormatProfile = getMediaFormatProfileId(mediaFormatProfile);

            // True for JPEG_TN, PNG_TN and the *_SM_ICO and *_LRG_ICO profiles, compared ignoring
            // case.
            if (isSupportedProfile(sSupportedMediaProfilesImageThumbnail,
                    mediaFormatProfile) != null) {
                isThumbnail = true;
            }
        }

        if (DEBUG) {
            Log.v(TAG, "isMediaFormatProfileThumbnail(pinfo = [" + pinfo + "]) exit - [" + isThumbnail + "]");
        }
        return isThumbnail;
    }

    /**
     * isTransportProtocolHttpGet
     *
     * @param pinfo protocol info
     * @return true if the given protocol info has http-get protocol. false if the given proc. info does not have http-get protocol.
     */
    public static boolean isTransportProtocolHttpGet(String pinfo) {
        // False for null input or a transport other than http-get; the comparison ignores case.
        boolean isHttpGet = false;

        if (pinfo != null) {
            String transportProtocol = getTransportProtocol(pinfo);
            if (transportProtocol != null) {
                isHttpGet = transportProtocol.equalsIgnoreCase(HTTP_GET);
            } else {
                Log.w(TAG, "transportProtocol is null.");
            }
        }

        return isHttpGet;
    }

    /**
     * comparePriority
     *
     * @param protocolInfo1 protocolInfo1
     * @param protocolInfo2 protocolInfo2
     * @return priority of protocolInfo1 minus priority of protocolInfo2;
     *         positive if protocolInfo1 has higher priority.
     */
    public static int comparePriority(String protocolInfo1, String protocolInfo2) {
        // Either argument may be null, which counts as LOW. Example: an audio/mpeg MP3 entry (2)
        // against an unsupported-mime MP3 entry (1) gives 1.
        int priority1 = getPriority(protocolInfo1);
        int priority2 = getPriority(protocolInfo2);
        return (priority1 - priority2);
    }

    public static String createMimeType(String protocolInfo) {
        String mimeType = null;
        // Reads the PN and looks it up ignoring case, so "mp3" finds "audio/mpeg". Null is
        // returned when there is no PN or the profile is not in PROTOCOL_MIMETYPE_MAP.
        String profile = getMediaFormatProfile(protocolInfo);
        if (profile != null) {
            profile = getMediaFormatProfileId(profile);
            if (profile != null) {
                for (Map.Entry<String, String> entry : PROTOCOL_MIMETYPE_MAP.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(profile)) {
                        mimeType = entry.getValue();
                        break;
                    }
                }
            }
        }
        if (DEBUG) {
            Log.d(TAG, "Mime Type created is: " + mimeType);
        }
        return mimeType;
    }

    /**
     * getPriority
     *
     * @param protocolInfo protocolInfo
     * @return this method return priority.
     *         LOW(0), MIDDLE(1), HIGH(2)
     */
    public static int getPriority(String protocolInfo) {
        // Null protocolInfo stays LOW without consulting the table.
        int ret = PRIORITY.LOW;

        if (protocolInfo != null) {
            String mimeType = getMimeType(protocolInfo);
            String mediaFormatProfile = getMediaFormatProfile(protocolInfo);
            // May be null when the fourth field or its PN is missing, and then no entry can match,
            // so the result is LOW.
            mediaFormatProfile = getMediaFormatProfileId(mediaFormatProfile);

            Iterator<PrioritySet> it = PRIORITY_MAP.keySet().iterator();
            PrioritySet prioritySet;
            while (it.hasNext()) {
                prioritySet = it.next();

                // An unsupported mime type is swapped for the sentinel on the first iteration and
                // stays swapped, since the sentinel itself fails this check. For example,
                // "audio/x-foo" with MP3 is looked up as (sentinel, MP3) and gives MIDDLE.
                if (!isSupportedMimeType(mimeType)) {
                    mimeType = MIME_TYPE_INVALID;
                }
                // Both fields must match ignoring case. A supported mime type with a mismatched
                // profile, such as audio/mpeg with WMABASE, keeps its real mime type, finds no
                // entry and stays LOW.
                if (prioritySet.mMimeType.equalsIgnoreCase(mimeType)
                        && prioritySet.mProfileID
                                .equalsIgnoreCase(mediaFormatProfile)) {
                    // Uses the key object taken from the key set, which is the only way to find it
                    // because PrioritySet compares by identity.
                    ret = PRIORITY_MAP.get(prioritySet);
                    break;
                }
            }
            if (DEBUG) {
                Log.v(TAG, "getPriority(pinfo = [" + protocolInfo + "]) exit - [" + ret + "]");
            }
        }

        return ret;
    }

   /**
     * isLocalUrl
     *
     * @param locator locator
     * @return true if locator is local url, else false.
     */
    private static final boolean isLocalUrl(String locator) {
       // Only absolute filesystem paths, those starting with '/', count as local; relative paths
       // and URIs with schemes do not.
       return (locator != null && locator.startsWith(PATH_DELIM)) ? true
                : false;
    }

    /**
     * isHttpUrl
     *
     * @param locator locator
     * @return true if locator is "http://", "https://" url, else false.
     */
    private static final boolean isHttpUrl(String locator) {
        // Uses Android's URLUtil prefix checks for http and https; a null locator is rejected
        // first.
        return (locator != null && (URLUtil.isHttpUrl(locator) || URLUtil
                .isHttpsUrl(locator))) ? true : false;
    }

    /**
     * @param modelName remote device name
     * @return true if the model is known not to support pause, else false.
     */
    public static boolean isPauseUnsupported(String modelName) {
        // A null model name is never treated as pause-unsupported.
        if (modelName != null) {
            for (String unsupportedModelName : UNSUPPORTED_PAUSE_MODEL_NAMES) {
                if (modelName.equalsIgnoreCase(unsupportedModelName)) {
                    Log.d(TAG, "Pause unsupported, model name: " + modelName);
                    return true;
                }
            }
        }
        return false;
    }
}
