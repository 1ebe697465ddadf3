/*
 * Builds DLNA resource attributes for a local media file from its MIME type, and classifies MIME
 * types as audio, video or image and as supported or not. generateResAttrsList sorts a type into
 * audio, video or image with the isX predicates. It then calls generateProtocolInfo once per
 * advertised variant, and for JPEG it first reads the image size through getImageInfo to pick a
 * size profile. The only shared state is the three supported-type lists, filled once in the static
 * initializer and read by the isSupportedX methods.
 */
package com.draratro.huey.dlna.util;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ResUtil {
    private static final String TAG = "Huey";
    private static final String HTTP_GET = "http-get";

    private static final String PN_PARAM = "DLNA.ORG_PN=";
    private static final String CI_PARAM = "DLNA.ORG_CI=";
    private static final String OP_PARAM = "DLNA.ORG_OP=";
    private static final String FLAGS_PARAM = "DLNA.ORG_FLAGS=";
    private static final String FLAGS_PARAM_DELIM = ";";
    private static final String FLAGS_PARAM_RESERVED_DATA = "000000000000000000000000";
    private static final String OP_PARAM_DELIM = ";";
    private static final String CI_PARAM_DELIM = ";";

    /**
     * Each list holds lowercase MIME strings, because the isSupportedX lookups lowercase their
     * input before calling contains; an entry added with capitals would never match.
     */
    private static final List<String> AUDIO_PLAYABLE_MIME_TYPE_LIST =
            new ArrayList<String>();
    private static final List<String> VIDEO_PLAYABLE_MIME_TYPE_LIST =
            new ArrayList<String>();
    private static final List<String> IMAGE_PLAYABLE_MIME_TYPE_LIST =
            new ArrayList<String>();

    /**
     * Values passed as the DLNA.ORG_CI field: "0" for the file as stored, "1" for a variant the
     * device would have to produce by conversion.
     */
    public static final String BOOLEAN_FALSE = "0";
    public static final String BOOLEAN_TRUE = "1";

    static {
        // Only the three lists are filled here; no code in this file changes them afterwards.
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add(MIME_TYPE.AUDIO_MP3);
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add(MIME_TYPE.AUDIO_MP4);
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add(MIME_TYPE.AUDIO_3GPP);
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("audio/wav");
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add(MIME_TYPE.AUDIO_MSWMA);
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("audio/amr");
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("audio/amr-wb");
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("application/ogg");
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("audio/aac");
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("audio/midi");
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("audio/sp_midi");
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("audio/imelody");
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("audio/x-mpegurl");
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("audio/x-scpls");
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("application/vnd.ms-wpl");

        VIDEO_PLAYABLE_MIME_TYPE_LIST.add(MIME_TYPE.VIDEO_MP4);
        VIDEO_PLAYABLE_MIME_TYPE_LIST.add(MIME_TYPE.VIDEO_3GPP);
        VIDEO_PLAYABLE_MIME_TYPE_LIST.add(MIME_TYPE.VIDEO_MSWMV);
        VIDEO_PLAYABLE_MIME_TYPE_LIST.add("video/vnd.sony.mnv");
        VIDEO_PLAYABLE_MIME_TYPE_LIST.add("video/3gpp2");
        VIDEO_PLAYABLE_MIME_TYPE_LIST.add("video/x-ms-asf");
        VIDEO_PLAYABLE_MIME_TYPE_LIST.add("application/vnd.ms-wpl");

        IMAGE_PLAYABLE_MIME_TYPE_LIST.add(MIME_TYPE.IMAGE_JPEG);
        IMAGE_PLAYABLE_MIME_TYPE_LIST.add(MIME_TYPE.IMAGE_PNG);
        IMAGE_PLAYABLE_MIME_TYPE_LIST.add(MIME_TYPE.IMAGE_GIF);
        IMAGE_PLAYABLE_MIME_TYPE_LIST.add(MIME_TYPE.IMAGE_MSBMP);
        IMAGE_PLAYABLE_MIME_TYPE_LIST.add("image/vnd.wap.wbmp");
    }

    /**
     * Exact-case MIME strings; the comparisons below use equalsIgnoreCase, so input case does not
     * matter.
     */
    public static class MIME_TYPE {
        public static final String AUDIO_MP3 = "audio/mpeg";
        public static final String AUDIO_MP4 = "audio/mp4";
        public static final String AUDIO_3GPP = "audio/3gpp";
        public static final String AUDIO_L16 = "audio/L16";
        public static final String AUDIO_MSWMA = "audio/x-ms-wma";
        public static final String VIDEO_MP4 = "video/mp4";
        public static final String VIDEO_3GPP = "video/3gpp";
        public static final String VIDEO_MSWMV = "video/x-ms-wmv";
        public static final String IMAGE_JPEG = "image/jpeg";
        public static final String IMAGE_PNG = "image/png";
        public static final String IMAGE_GIF = "image/gif";
        public static final String IMAGE_MSBMP = "image/x-ms-bmp";
        public static final String IMAGE_BMP = "image/bmp";
    }

    public interface IMAGE_FORMAT_PROFILE {
        String INVALID = "";
        String JPEG_TN = "JPEG_TN";
        String JPEG_SM = "JPEG_SM";
        String JPEG_MED = "JPEG_MED";
        String JPEG_LRG = "JPEG_LRG";
        String PNG_TN = "PNG_TN";
        String PNG_LRG = "PNG_LRG";
        String GIF_LRG = "GIF_LRG";
        String JPEG_SM_ICO = "JPEG_SM_ICO";
        String JPEG_LRG_ICO = "JPEG_LRG_ICO";
        String PNG_SM_ICO = "PNG_SM_ICO";
        String PNG_LRG_ICO = "PNG_LRG_ICO";
    }

    public interface AUDIO_FORMAT_PROFILE {
        String MP3 = "MP3";
        String MP3X = "MP3X";
        String AAC_ISO_320 = "AAC_ISO_320";
        String HEAAC_L2_ISO_320 = "HEAAC_L2_ISO_320";
        String HEAAC_L3_ISO_320 = "HEAAC_L3_ISO_320";
        String HEAACv2_L2_ISO_320 = "HEAACv2_L2_ISO_320";
        String AMR_3GPP = "AMR_3GPP";
        String WMABASE = "WMABASE";
        String LPCM = "LPCM";
        String AMR_WBplus = "AMR_WBplus";
    }

    public interface AV_FORMAT_PROFILE {
        String MPEG4_P2_3GPP_SP_L0B_AAC = "MPEG4_P2_3GPP_SP_L0B_AAC";
        String MPEG4_P2_3GPP_SP_L0B_AMR = "MPEG4_P2_3GPP_SP_L0B_AMR";
        String MPEG4_P2_MP4_SP_AAC = "MPEG4_P2_MP4_SP_AAC";
        String MPEG4_P2_MP4_SP_L2_AMR = "MPEG4_P2_MP4_SP_L2_AMR";
        String MPEG4_P2_MP4_SP_L2_AAC = "MPEG4_P2_MP4_SP_L2_AAC";
        String AVC_MP4_BL_CIF15_AAC_520 = "AVC_MP4_BL_CIF15_AAC_520";
        String WMVSPML_BASE = "WMVSPML_BASE";
        String MPEG4_P2_MP4_SP_VGA_AAC = "MPEG4_P2_MP4_SP_VGA_AAC";
        String MPEG4_P2_MP4_SP_HEAAC = "MPEG4_P2_MP4_SP_HEAAC";
        String MPEG4_P2_MP4_SP_VGA_HEAAC = "MPEG4_P2_MP4_SP_VGA_HEAAC";
    }

    /**
     * Builds "http-get:*:<mime>:<fourth field>", where the fourth field is up to three parameters
     * joined by ";", in the order PN, OP, CI. For example ("audio/mpeg", "MP3", "0") gives
     * "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0", and ("image/jpeg",
     * "JPEG_SM", "1") gives "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM;DLNA.ORG_CI=1". mimeType
     * must be non-null for a non-image type, or equalsIgnoreCase throws NullPointerException.
     */
    public static String generateProtocolInfo(String mimeType, String pnValue, String ciValue) {
        StringBuffer protocolInfo = new StringBuffer();

        protocolInfo.append(HTTP_GET).append(":");
        protocolInfo.append("*").append(":");
        protocolInfo.append(mimeType).append(":");

        // A null or empty profile omits the PN parameter entirely; the trailing ";" is written
        // only with it, so no empty segment appears.
        if (pnValue != null && pnValue.length() > 0) {
            protocolInfo.append(PN_PARAM).append(pnValue);
            protocolInfo.append(FLAGS_PARAM_DELIM);
        }

        // Images get no OP parameter; L16 audio gets "00" and every other non-image type gets
        // "01".
        if (!isImage(mimeType)) {
            if (mimeType.equalsIgnoreCase(MIME_TYPE.AUDIO_L16)) {
                protocolInfo.append(OP_PARAM).append("00");
            } else {
                protocolInfo.append(OP_PARAM).append("01");
            }
            protocolInfo.append(OP_PARAM_DELIM);
        }

        // CI is always the last parameter and is never omitted; a null or empty value falls back
        // to "0".
        if (ciValue != null && ciValue.length() > 0) {
            protocolInfo.append(CI_PARAM).append(ciValue);
        } else {
            protocolInfo.append(CI_PARAM).append("0");
        }

        return protocolInfo.toString();
    }

    /**
     * For example 800 and 600 give "800x600"; negative sizes pass through unchanged, so -1 and -1
     * give "-1x-1".
     */
    private static String generateResolution(int width, int height) {
        return Integer.toString(width) + "x"+Integer.toString(height);
    }

    /**
     * Returns the options object itself so callers read outWidth and outHeight from it; nothing
     * else in it is used.
     */
    private static BitmapFactory.Options getImageInfo(String locator) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding makes BitmapFactory read the header and fill outWidth/outHeight
        // without allocating pixel memory.
        options.inJustDecodeBounds = true;
        // Presetting -1 lets callers detect that no size was read, either because locator is null
        // or because decoding did not set the fields.
        options.outWidth = -1;
        options.outHeight = -1;

        if (locator != null) {
            BitmapFactory.decodeFile(locator, options);
        }

        return options;
    }

    /**
     * Returns every variant to advertise for one file, with the native-format entry first and any
     * converted smaller variants (CI "1") after it. Only a JPEG's first entry carries a
     * resolution. A null or unrecognized MIME type, such as "text/plain", yields an empty list.
     * locator is read only for image/jpeg.
     */
    public static List<ResAttrs> generateResAttrsList(String locator, String mimeType) {
        List<ResAttrs> resAttrsList = new ArrayList<ResAttrs>();
     
        // isAudio also accepts "application/ogg" and "application/vnd.ms-wpl", so those arrive
        // here and take the no-profile branch.
        if (isAudio(mimeType)) {
            ResAttrs resAttrs = null;
            // MP3 maps to the MP3 profile, and both audio/mp4 and audio/3gpp map to AAC_ISO_320.
            // Any other audio type, such as audio/wav, gets no PN parameter.
            if (mimeType.equalsIgnoreCase(MIME_TYPE.AUDIO_MP3)) {
                resAttrs = new ResAttrs(
                        ResUtil.generateProtocolInfo(mimeType, AUDIO_FORMAT_PROFILE.MP3,
                                BOOLEAN_FALSE),
                        null);
            } else if (mimeType.equalsIgnoreCase(MIME_TYPE.AUDIO_MP4)) {
                resAttrs = new ResAttrs(
                        ResUtil.generateProtocolInfo(mimeType, AUDIO_FORMAT_PROFILE.AAC_ISO_320,
                                BOOLEAN_FALSE),
                        null);
            } else if (mimeType.equalsIgnoreCase(MIME_TYPE.AUDIO_3GPP)) {
                resAttrs = new ResAttrs(
                        ResUtil.generateProtocolInfo(mimeType, AUDIO_FORMAT_PROFILE.AAC_ISO_320,
                                BOOLEAN_FALSE),
                        null);
            } else {
                resAttrs = new ResAttrs(
                        ResUtil.generateProtocolInfo(mimeType, null, BOOLEAN_FALSE),
                        null);
            }
            resAttrsList.add(resAttrs);
        } else if (isVideo(mimeType)) {
            // Video always gets exactly one entry with no profile and CI "0".
            ResAttrs resAttrs = new ResAttrs(
                    ResUtil.generateProtocolInfo(mimeType, null, BOOLEAN_FALSE),
                    null);
            resAttrsList.add(resAttrs);
        } else if (isImage(mimeType)) {
            // JPEG is the only type whose size is read; the tiers below compare width and height
            // together against each limit.
            if (mimeType.equalsIgnoreCase(MIME_TYPE.IMAGE_JPEG)) {
                BitmapFactory.Options options = getImageInfo(locator);
                // Taken only when both sizes are still the -1 preset. One entry without a profile
                // is added, with resolution "-1x-1", and a warning is logged. If only one side is
                // negative, the size tiers below decide instead.
                if (options.outWidth < 0 && options.outHeight < 0) {
                    ResAttrs resAttrs = new ResAttrs(
                            ResUtil.generateProtocolInfo(mimeType, null, BOOLEAN_FALSE),
                            ResUtil.generateResolution(options.outWidth, options.outHeight));
                    resAttrsList.add(resAttrs);
                    Log.w(TAG, "outWidth and outHeight are negative values...");
                } else if (options.outWidth <= 640 && options.outHeight <= 480) {
                    // Up to 640x480 the original is JPEG_SM and there is nothing smaller to offer,
                    // so a single entry is added.
                    ResAttrs resAttrs = new ResAttrs(
                            ResUtil.generateProtocolInfo(mimeType, IMAGE_FORMAT_PROFILE.JPEG_SM,
                                    BOOLEAN_FALSE),
                            ResUtil.generateResolution(options.outWidth, options.outHeight));
                    resAttrsList.add(resAttrs);
                } else if (options.outWidth <= 1024 && options.outHeight <= 768) {
                    // For example, 800x600 fails 640x480 because 800 > 640 but fits 1024x768. It
                    // yields JPEG_MED with "800x600" plus a converted JPEG_SM entry.
                    ResAttrs resAttrs = new ResAttrs(
                            ResUtil.generateProtocolInfo(mimeType, IMAGE_FORMAT_PROFILE.JPEG_MED,
                                    BOOLEAN_FALSE),
                            ResUtil.generateResolution(options.outWidth, options.outHeight));
                    resAttrsList.add(resAttrs);
                    // Converted variants carry CI "1" and a null resolution, since their size is
                    // not computed here.
                    ResAttrs resAttrs2 = new ResAttrs(
                            ResUtil.generateProtocolInfo(mimeType, IMAGE_FORMAT_PROFILE.JPEG_SM,
                                    BOOLEAN_TRUE),
                            null);
                    resAttrsList.add(resAttrs2);
                } else if (options.outWidth <= 4096 && options.outHeight <= 4096) {
                    // Up to 4096x4096 the original is JPEG_LRG, followed by converted MED and SM
                    // entries in descending size.
                    ResAttrs resAttrs = new ResAttrs(
                            ResUtil.generateProtocolInfo(mimeType, IMAGE_FORMAT_PROFILE.JPEG_LRG,
                                    BOOLEAN_FALSE),
                            ResUtil.generateResolution(options.outWidth, options.outHeight));
                    resAttrsList.add(resAttrs);
                    ResAttrs resAttrs2 = new ResAttrs(
                            ResUtil.generateProtocolInfo(mimeType, IMAGE_FORMAT_PROFILE.JPEG_MED,
                                    BOOLEAN_TRUE),
                            null);
                    resAttrsList.add(resAttrs2);
                    ResAttrs resAttrs3 = new ResAttrs(
                            ResUtil.generateProtocolInfo(mimeType, IMAGE_FORMAT_PROFILE.JPEG_SM,
                                    BOOLEAN_TRUE),
                            null);
                    resAttrsList.add(resAttrs3);
                } else {
                    // Above 4096 on either side the original fits no profile, so it is listed
                    // without PN. Converted LRG, MED and SM entries follow, making four entries in
                    // all.
                    ResAttrs resAttrs = new ResAttrs(
                            ResUtil.generateProtocolInfo(mimeType, null, BOOLEAN_FALSE),
                            ResUtil.generateResolution(options.outWidth, options.outHeight));
                    resAttrsList.add(resAttrs);
                    ResAttrs resAttrs2 = new ResAttrs(
                            ResUtil.generateProtocolInfo(mimeType, IMAGE_FORMAT_PROFILE.JPEG_LRG,
                                    BOOLEAN_TRUE),
                            null);
                    resAttrsList.add(resAttrs2);
                    ResAttrs resAttrs3 = new ResAttrs(
                            ResUtil.generateProtocolInfo(mimeType, IMAGE_FORMAT_PROFILE.JPEG_MED,
                                    BOOLEAN_TRUE),
                            null);
                    resAttrsList.add(resAttrs3);
                    ResAttrs resAttrs4 = new ResAttrs(
                            ResUtil.generateProtocolInfo(mimeType, IMAGE_FORMAT_PROFILE.JPEG_SM,
                                    BOOLEAN_TRUE),
                            null);
                    resAttrsList.add(resAttrs4);
                }
            } else {
                // Non-JPEG images always get the native entry without a profile; for example
                // image/tiff ends with just this one entry.
                ResAttrs resAttrs = new ResAttrs(
                        ResUtil.generateProtocolInfo(mimeType, null, BOOLEAN_FALSE),
                        null);
                resAttrsList.add(resAttrs);
                // A Windows bitmap is also listed under the generic image/bmp type, so
                // image/x-ms-bmp ends with three entries once the JPEG variant below is added.
                if (mimeType.equalsIgnoreCase(MIME_TYPE.IMAGE_MSBMP)) {
                    ResAttrs resAttrs2 = new ResAttrs(
                            ResUtil.generateProtocolInfo(MIME_TYPE.IMAGE_BMP, null, BOOLEAN_FALSE),
                            null);
                    resAttrsList.add(resAttrs2);
                }
                // Supported non-JPEG images, such as image/png, also offer a converted JPEG_SM
                // under image/jpeg; for PNG the list is then two entries.
                if (isSupportedImage(mimeType)) {
                    ResAttrs resAttrs2 = new ResAttrs(
                            ResUtil.generateProtocolInfo(MIME_TYPE.IMAGE_JPEG,
                                    IMAGE_FORMAT_PROFILE.JPEG_SM, BOOLEAN_TRUE),
                            null);
                    resAttrsList.add(resAttrs2);
                }
            }
        }
        return resAttrsList;
    }

    /**
     * Null returns false, and matching is case-insensitive because the input is lowercased first.
     * Any string starting with "audio" counts, and so do the two listed application types.
     */
    public static final boolean isAudio(String mimeType) {
        if (mimeType != null) {
            return (mimeType.toLowerCase(Locale.getDefault()).startsWith("audio")
                    || mimeType.toLowerCase(Locale.getDefault()).equalsIgnoreCase("application/ogg")
                    || mimeType.toLowerCase(Locale.getDefault()).equalsIgnoreCase("application/vnd.ms-wpl"));
        }
        return false;
    }

    /**
     * Only the "video" prefix is checked, so "video" followed by anything, even without a slash,
     * matches.
     */
    public static final boolean isVideo(String mimeType) {
        if (mimeType != null) {
            return mimeType.toLowerCase(Locale.getDefault()).startsWith("video");
        }
        return false;
    }

    /**
     * Prefix test like isVideo; generateProtocolInfo and generateResAttrsList both depend on it to
     * decide whether to omit OP and whether to size JPEGs.
     */
    public static final boolean isImage(String mimeType) {
        if (mimeType != null) {
            return mimeType.toLowerCase(Locale.getDefault()).startsWith("image");
        }
        return false;
    }

    /**
     * Requires both the image prefix and exact membership in the lowercase list; for example
     * "IMAGE/PNG" is lowercased and matches, while "image/bmp" does not.
     */
    public static final boolean isSupportedImage(String mimeType) {
        if (isImage(mimeType)) {
            return IMAGE_PLAYABLE_MIME_TYPE_LIST.contains(mimeType.toLowerCase(Locale.getDefault()));
        }
        return false;
    }

    /**
     * Membership is checked only after isVideo passes, so a list entry without the video prefix is
     * never reported as supported here.
     */
    public static final boolean isSupportedVideo(String mimeType) {
        if (isVideo(mimeType)) {
            return VIDEO_PLAYABLE_MIME_TYPE_LIST.contains(mimeType.toLowerCase(Locale.getDefault()));
        }
        return false;
    }

    /**
     * isAudio must pass first, then the lowercased type must be in the audio list; "audio/L16"
     * passes isAudio but is not listed, so it returns false.
     */
    public static final boolean isSupportedAudio(String mimeType) {
        if (isAudio(mimeType)) {
            return AUDIO_PLAYABLE_MIME_TYPE_LIST.contains(mimeType.toLowerCase(Locale.getDefault()));
        }
        return false;
    }
}
