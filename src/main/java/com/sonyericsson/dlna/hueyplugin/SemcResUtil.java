/*
 * Builds DLNA resource descriptions for media files served over HTTP. generateResAttrsList sorts a
 * MIME type into audio, video or image and returns pairs of a protocolInfo string and an optional
 * resolution. Every protocolInfo string is produced by generateProtocolInfo. For MP4 video the
 * profile name comes from generatePnValue, which reads metadata from the native getMetaData and
 * tests it with isCIF15, isCIF30, isSD and isHD, all built on getFrameRate. JPEG sizes are read
 * from the file header through BitmapFactory, and the static MIME lists filled during class
 * initialization back the isSupported checks.
 */
package com.sonyericsson.dlna.hueyplugin;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class provides utility functions to generate the proper protocolInfo attribute value, resolution attribute
 * value and also the list of resource attributes in which these values, according to DLNA's interoperability rules, are
 * listed altogether as a pair with each other.
 */
public class SemcResUtil {
    /**
     * Log tag, used for the warning written when a JPEG's size cannot be read.
     */
    private static final String TAG = "SemcResUtil";

    /**
     * Transport field that opens every protocolInfo string; it is followed by a "*" network field
     * and the MIME type, each ended by a colon.
     */
    private static final String HTTP_GET = "http-get";
    private static final String OP_PARAM_DELIM = ";";
    private static final String CI_PARAM_DELIM = ";";
    private static final String PN_PARAM = "DLNA.ORG_PN=";
    private static final String OP_PARAM = "DLNA.ORG_OP=";
    /**
     * The PN, OP and CI prefixes are joined with OP_PARAM_DELIM in that order; PN is present only
     * when a profile name is given, and OP only for non-image types.
     */
    private static final String CI_PARAM = "DLNA.ORG_CI=";

    /**
     * String values passed as the CI parameter; in generateResAttrsList "1" is passed only for the
     * extra JPEG profile entries of images, none of which carry a resolution.
     */
    public static final String BOOLEAN_TRUE = "1";
    public static final String BOOLEAN_FALSE = "0";

    /**
     * Audio profile names placed after DLNA.ORG_PN=; generateResAttrsList uses only MP3, for
     * audio/mpeg.
     */
    public static class AUDIO_FORMAT_PROFILE {
        public static final String LPCM = "LPCM";
        public static final String MP3X = "MP3X";
        public static final String MP3 = "MP3";
        public static final String AMR_3GPP = "AMR_3GPP";
        public static final String AMR_WBplus = "AMR_WBplus";
        public static final String AAC_ISO_320 = "AAC_ISO_320";
        public static final String HEAAC_L2_ISO_320 = "HEAAC_L2_ISO_320";
        public static final String HEAAC_L3_ISO_320 = "HEAAC_L3_ISO_320";
        public static final String HEAACv2_L2_ISO_320 = "HEAACv2_L2_ISO_320";
        public static final String WMABASE = "WMABASE";
    }

    /**
     * Audio-video profile names that generatePnValue can return for MP4 video, plus the 520
     * variant that is listed again beside a 350 match.
     */
    public static class AV_FORMAT_PROFILE {
        public static final String MPEG4_P2_MP4_SP_AAC = "MPEG4_P2_MP4_SP_AAC";
        public static final String MPEG4_P2_MP4_SP_VGA_AAC = "MPEG4_P2_MP4_SP_VGA_AAC";
        public static final String MPEG4_P2_3GPP_SP_L0B_AAC = "MPEG4_P2_3GPP_SP_L0B_AAC";
        public static final String MPEG4_P2_3GPP_SP_L0B_AMR = "MPEG4_P2_3GPP_SP_L0B_AMR";
        public static final String MPEG4_P2_MP4_SP_HEAAC = "MPEG4_P2_MP4_SP_HEAAC";
        public static final String MPEG4_P2_MP4_SP_VGA_HEAAC = "MPEG4_P2_MP4_SP_VGA_HEAAC";
        public static final String MPEG4_P2_MP4_SP_L2_AMR = "MPEG4_P2_MP4_SP_L2_AMR";
        public static final String MPEG4_P2_MP4_SP_L2_AAC = "MPEG4_P2_MP4_SP_L2_AAC";
        public static final String AVC_MP4_BL_CIF15_AAC = "AVC_MP4_BL_CIF15_AAC";
        public static final String AVC_MP4_BL_CIF15_AAC_350 = "AVC_MP4_BL_CIF15_AAC_350";
        public static final String AVC_MP4_BL_CIF15_AAC_520 = "AVC_MP4_BL_CIF15_AAC_520";
        public static final String AVC_MP4_BL_CIF15_AMR = "AVC_MP4_BL_CIF15_AMR";
        public static final String AVC_MP4_BL_L2_CIF30_AAC = "AVC_MP4_BL_L2_CIF30_AAC";
        public static final String AVC_MP4_BL_L31_HD_AAC = "AVC_MP4_BL_L31_HD_AAC";
        public static final String AVC_MP4_BL_L32_HD_AAC = "AVC_MP4_BL_L32_HD_AAC";
        public static final String AVC_MP4_BL_L3L_SD_AAC = "AVC_MP4_BL_L3L_SD_AAC";
        public static final String AVC_MP4_BL_L3_SD_AAC = "AVC_MP4_BL_L3_SD_AAC";
        public static final String AVC_MP4_HP_HD_AAC = "AVC_MP4_HP_HD_AAC";
        public static final String AVC_MP4_MP_HD_720p_AAC = "AVC_MP4_MP_HD_720p_AAC";
        public static final String AVC_MP4_MP_HD_1080i_AAC = "AVC_MP4_MP_HD_1080i_AAC";
        public static final String AVC_MP4_MP_SD_AAC_LC = "AVC_MP4_MP_SD_AAC_LC";
        public static final String WMVSPML_BASE = "WMVSPML_BASE";
    }

    /**
     * Image profile names; JPEG_SM, JPEG_MED and JPEG_LRG are picked from the decoded JPEG size in
     * generateResAttrsList.
     */
    public static class IMAGE_FORMAT_PROFILE {
        public static final String JPEG_SM = "JPEG_SM";
        public static final String JPEG_MED = "JPEG_MED";
        public static final String JPEG_LRG = "JPEG_LRG";
        public static final String JPEG_TN = "JPEG_TN";
        public static final String JPEG_SM_ICO = "JPEG_SM_ICO";
        public static final String JPEG_LRG_ICO = "JPEG_LRG_ICO";
        public static final String PNG_TN = "PNG_TN";
        public static final String PNG_SM_ICO = "PNG_SM_ICO";
        public static final String PNG_LRG_ICO = "PNG_LRG_ICO";
        public static final String PNG_LRG = "PNG_LRG";
        public static final String GIF_LRG = "GIF_LRG";

        public static final String INVALID = "";
    }

    /**
     * MIME strings compared case-insensitively in generateResAttrsList and exactly in
     * generatePnValue.
     */
    public static class MIME_TYPE {
        public static final String AUDIO_MP3 = "audio/mpeg";
        public static final String AUDIO_MP4 = "audio/mp4";
        public static final String AUDIO_MSWMA = "audio/x-ms-wma";
        public static final String AUDIO_3GPP = "audio/3gpp";
        /**
         * AUDIO_AMR holds the same string as AUDIO_3GPP, so generatePnValue's check against
         * AUDIO_3GPP is the one that matches AMR audio tracks.
         */
        public static final String AUDIO_AMR = "audio/3gpp";
        public static final String AUDIO_AAC = "audio/mp4a-latm";
        public static final String AUDIO_AMR_WB = "audio/amr-wb";
        public static final String AUDIO_L16 = "audio/L16";

        public static final String VIDEO_3GPP = "video/3gpp";
        public static final String VIDEO_MP4 = "video/mp4";
        public static final String VIDEO_MSWMV = "video/x-ms-wmv";
        public static final String VIDEO_AVC = "video/avc";

        public static final String IMAGE_MSBMP = "image/x-ms-bmp";
        public static final String IMAGE_JPEG = "image/jpeg";
        public static final String IMAGE_PNG = "image/png";
        public static final String IMAGE_BMP = "image/bmp";
        public static final String IMAGE_GIF = "image/gif";

    }

    /**
     * Audio object type id for AAC main profile.
     */
    private static final int AUDIO_OBJECT_TYPE_AAC_BASE = 1;

    /**
     * Audio object type id for AAC LC.
     */
    private static final int AUDIO_OBJECT_TYPE_AAC_LC = 2;

    /**
     * Video profile id for baseline profile.
     */
    private static final int VIDEO_PROFILE_BASELINE = 66;

    /**
     * Video profile id for main profile.
     */
    private static final int VIDEO_PROFILE_MAIN = 77;

    /**
     * Video profile id for high profile.
     */
    private static final int VIDEO_PROFILE_HIGH = 100;

    /**
     * Levels are stored as ten times their dotted name, so VIDEO_LEVEL_3_1 is 31; generatePnValue
     * compares them against meta.getLevel().
     */
    private static final int VIDEO_LEVEL_1_0 = 10;

    private static final int VIDEO_LEVEL_1_3 = 13;

    private static final int VIDEO_LEVEL_2_0 = 20;

    private static final int VIDEO_LEVEL_3_0 = 30;

    private static final int VIDEO_LEVEL_3_1 = 31;

    private static final int VIDEO_LEVEL_3_2 = 32;

    private static final int VIDEO_LEVEL_4_0 = 40;

    /**
     * Frame-rate ceilings, compared inclusively against the value from getFrameRate by the size
     * tests below.
     */
    private static final float FRAME_RATE_15P = 15.0f;

    private static final float FRAME_RATE_18P = 18.0f;

    private static final float FRAME_RATE_20P = 20.0f;

    private static final float FRAME_RATE_25P = 25.0f;

    private static final float FRAME_RATE_26P = 26.0f;

    private static final float FRAME_RATE_30P = 30.0f;

    private static final float FRAME_RATE_60P = 60.0f;

    private static final float FRAME_RATE_60I = 59.94006f;

    private static final float FRAME_RATE_2997P = 29.97003f;

    /**
     * Lists of MIME types accepted by isSupportedAudio, isSupportedVideo and isSupportedImage; all
     * entries are lowercase because the checks lowercase the input before calling contains.
     */
    public static final List<String> AUDIO_PLAYABLE_MIME_TYPE_LIST = new ArrayList<>();

    public static final List<String> VIDEO_PLAYABLE_MIME_TYPE_LIST;

    public static final List<String> IMAGE_PLAYABLE_MIME_TYPE_LIST;

    static {
        // Entries are added once, in this static block, before any method can read the lists.
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("audio/mpeg");
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("audio/mp4");
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("audio/3gpp");
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("audio/wav");
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("audio/x-ms-wma");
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

        VIDEO_PLAYABLE_MIME_TYPE_LIST = new ArrayList<>();
        VIDEO_PLAYABLE_MIME_TYPE_LIST.add("video/mp4");
        VIDEO_PLAYABLE_MIME_TYPE_LIST.add("video/3gpp");
        VIDEO_PLAYABLE_MIME_TYPE_LIST.add("video/x-ms-wmv");
        VIDEO_PLAYABLE_MIME_TYPE_LIST.add("video/vnd.sony.mnv");
        VIDEO_PLAYABLE_MIME_TYPE_LIST.add("video/3gpp2");
        VIDEO_PLAYABLE_MIME_TYPE_LIST.add("video/x-ms-asf");
        VIDEO_PLAYABLE_MIME_TYPE_LIST.add("application/vnd.ms-wpl");

        IMAGE_PLAYABLE_MIME_TYPE_LIST = new ArrayList<>();
        IMAGE_PLAYABLE_MIME_TYPE_LIST.add("image/jpeg");
        IMAGE_PLAYABLE_MIME_TYPE_LIST.add("image/png");
        IMAGE_PLAYABLE_MIME_TYPE_LIST.add("image/gif");
        IMAGE_PLAYABLE_MIME_TYPE_LIST.add("image/x-ms-bmp");
        IMAGE_PLAYABLE_MIME_TYPE_LIST.add("image/vnd.wap.wbmp");
    }

    /**
     * Native lookup of codec, size, bitrate and timing data for a file; generateResAttrsList calls
     * it only for video/mp4, and generatePnValue accepts a null result.
     */
    public static native MetaData getMetaData(String uri, String mediaType);

    /**
     * Creates a protocolInfo header string for the specified format.
     * The header is formated according to ContentDirectory spec.
     */
    public static String generateProtocolInfo(String mimeType, String pnProfileName, String ciParm) {
        // Result has the shape protocol:network:mime:extras; for example ("audio/mpeg", "MP3",
        // "0") gives http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0.
        StringBuffer protocol = new StringBuffer();

        //Protocol
        protocol.append(HTTP_GET);
        protocol.append(":");

        //Network
        protocol.append("*").append(":");

        //mime-type
        protocol.append(mimeType).append(":");

        //Extended
        if (pnProfileName != null && pnProfileName.length() > 0) {
            // A null or empty profile name omits the PN field entirely rather than writing an
            // empty value.
            protocol.append(PN_PARAM).append(pnProfileName);
            protocol.append(OP_PARAM_DELIM);
        }

        // Image entries carry no OP field, so ("image/jpeg", "JPEG_SM", "1") gives
        // http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM;DLNA.ORG_CI=1; mimeType must be non-null
        // because the L16 comparison below dereferences it.
        if (!isImage(mimeType)) {
            if (mimeType.equalsIgnoreCase(MIME_TYPE.AUDIO_L16)) {
                protocol.append(OP_PARAM).append("00");
            } else {
                protocol.append(OP_PARAM).append("01");
            }
            protocol.append(OP_PARAM_DELIM);
        }

        // The CI field is always written last with no trailing delimiter; a null or empty ciParm
        // is written as 0.
        if (ciParm != null && ciParm.length() > 0) {
            protocol.append(CI_PARAM).append(ciParm);
        } else {
            protocol.append(CI_PARAM).append("0");
        }

        return protocol.toString();
    }

    /**
     * Formats as WIDTHxHEIGHT, for example 800 and 600 give "800x600"; negative values are written
     * as they are.
     */
    private static String generateResolution(int width, int height) {
        return width + "x" + height;
    }

    private static BitmapFactory.Options getImageInfo(String uri) {
        // inJustDecodeBounds makes decodeFile read only the image header and fill outWidth and
        // outHeight without decoding pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Presetting -1 means a null uri leaves both sizes negative, which generateResAttrsList
        // treats as an unreadable size.
        options.outWidth = -1;
        options.outHeight = -1;
        if (uri != null) {
            BitmapFactory.decodeFile(uri, options);
        }
        return options;
    }

    /**
     * Creates a resource, i.e. protocolInfo header and resolution attributes and lists them as pairs in a List.
     *
     * The list will CONTAIN returned transcoded resources (if the server has such resources as well
     * to offers to the clients)
     */
    public static List<SemcResAttrs> generateResAttrsList(String uri, String mimeType) {
        // A MIME type that is null or not audio, video or image falls through every branch and
        // yields an empty list.
        List<SemcResAttrs> list = new ArrayList<>();
        if (isAudio(mimeType)) {
            SemcResAttrs last;
            // Audio always yields exactly one entry with no resolution; only audio/mpeg gets a
            // profile name, and audio/L16 gets OP 00 inside generateProtocolInfo.
            if (mimeType.equalsIgnoreCase(MIME_TYPE.AUDIO_MP3)) {
                //MP3
                last = new SemcResAttrs(generateProtocolInfo(mimeType, AUDIO_FORMAT_PROFILE.MP3, BOOLEAN_FALSE), null);
            } else {
                last = new SemcResAttrs(generateProtocolInfo(mimeType, null, BOOLEAN_FALSE), null);
            }
            list.add(last);
        } else if (isVideo(mimeType)) {
            if (mimeType.equalsIgnoreCase(MIME_TYPE.VIDEO_MP4)) {
                // Metadata is fetched only for video/mp4; other video types skip straight to the
                // profile-less entry below.
                MetaData meta = getMetaData(uri, mimeType);
                // pn can be null when no profile rule matches, in which case this entry's
                // protocolInfo has no PN field.
                String pn = generatePnValue(meta);
                String resolution = null;
                int width = -1;
                int height = -1;
                if (meta != null) {
                    width = meta.getWidth();
                    height = meta.getHeight();
                }
                // The resolution is attached only when both sides are positive, so a null or
                // incomplete metadata object leaves it null.
                if (width > 0 && height > 0) {
                    resolution = generateResolution(width, height);
                }

                // First MP4 entry carries the detected profile and the resolution.
                SemcResAttrs last = new SemcResAttrs(generateProtocolInfo(mimeType, pn, BOOLEAN_FALSE), resolution);
                list.add(last);

                //Also list the resource as AVC_MP4_BL_CIF15_AAC_520 when AVC_MP4_BL_CIF15_AAC_350 is detected.
                if (pn != null && pn.equals(AV_FORMAT_PROFILE.AVC_MP4_BL_CIF15_AAC_350)) {
                    // A stream matched as the 350 profile also fits under the 520 limit, so it is
                    // listed a second time under that name with the same resolution.
                    last = new SemcResAttrs(generateProtocolInfo(mimeType, AV_FORMAT_PROFILE
                            .AVC_MP4_BL_CIF15_AAC_520, BOOLEAN_FALSE), resolution);
                    list.add(last);
                }
            }
            //Resource without a profile name
            SemcResAttrs last = new SemcResAttrs(generateProtocolInfo(mimeType, null, BOOLEAN_FALSE), null);
            // Every video, MP4 or not, ends with a profile-less entry without resolution, so MP4
            // lists have two or three entries and other video types one.
            list.add(last);
        } else if (isImage(mimeType)) {
            // JPEG gets profile names chosen by size; the bounds are checked from smallest to
            // largest and each larger class also lists the smaller profiles with CI 1.
            if (mimeType.equalsIgnoreCase(MIME_TYPE.IMAGE_JPEG)) {
                // Reads only the JPEG header; both sizes stay -1 when uri is null.
                BitmapFactory.Options info = getImageInfo(uri);
                if (info.outWidth < 0 && info.outHeight < 0) {
                    // Both sizes negative means the header could not be read; the entry has no
                    // profile and its resolution reads "-1x-1".
                    SemcResAttrs last = new SemcResAttrs(generateProtocolInfo(mimeType, null, BOOLEAN_FALSE),
                            generateResolution(info.outWidth, info.outHeight));
                    list.add(last);
                    Log.w(TAG, "outWidth and outHeight are negative values...");
                } else if (info.outWidth <= 640 && info.outHeight <= 480) {
                    //SM
                    SemcResAttrs last = new SemcResAttrs(generateProtocolInfo(mimeType, IMAGE_FORMAT_PROFILE
                            .JPEG_SM, BOOLEAN_FALSE), generateResolution(info.outWidth, info.outHeight));
                    // Up to 640x480 on both sides, e.g. 640x480 itself, the image is listed only
                    // as JPEG_SM.
                    list.add(last);
                } else if (info.outWidth <= 1024 && info.outHeight <= 768) {
                    //MED
                    SemcResAttrs last = new SemcResAttrs(generateProtocolInfo(mimeType, IMAGE_FORMAT_PROFILE
                            .JPEG_MED, BOOLEAN_FALSE), generateResolution(info.outWidth, info.outHeight));
                    // An 800x600 image fails the SM bound and lands here: JPEG_MED with its
                    // resolution, then JPEG_SM with CI 1 and no resolution.
                    list.add(last);
                    //SM
                    last = new SemcResAttrs(generateProtocolInfo(mimeType, IMAGE_FORMAT_PROFILE
                            .JPEG_SM, BOOLEAN_TRUE), null);
                    list.add(last);
                } else if (info.outWidth <= 4096 && info.outHeight <= 4096) {
                    //LRG
                    SemcResAttrs last = new SemcResAttrs(generateProtocolInfo(mimeType, IMAGE_FORMAT_PROFILE
                            .JPEG_LRG, BOOLEAN_FALSE), generateResolution(info.outWidth, info.outHeight));
                    // Up to 4096 on each side the image is JPEG_LRG, followed by MED and SM
                    // entries with CI 1.
                    list.add(last);
                    //MED
                    last = new SemcResAttrs(generateProtocolInfo(mimeType, IMAGE_FORMAT_PROFILE
                            .JPEG_MED, BOOLEAN_TRUE), null);
                    list.add(last);
                    //SM
                    last = new SemcResAttrs(generateProtocolInfo(mimeType, IMAGE_FORMAT_PROFILE
                            .JPEG_SM, BOOLEAN_TRUE), null);
                    list.add(last);
                } else {
                    // Larger than 4096 on a side, e.g. 5000x3000, the served entry has no profile
                    // but keeps its resolution, and LRG, MED and SM entries follow with CI 1.
                    SemcResAttrs last = new SemcResAttrs(generateProtocolInfo(mimeType, null, BOOLEAN_FALSE),
                            generateResolution(info.outWidth, info.outHeight));
                    list.add(last);
                    //LRG
                    last = new SemcResAttrs(generateProtocolInfo(mimeType, IMAGE_FORMAT_PROFILE
                            .JPEG_LRG, BOOLEAN_TRUE), null);
                    list.add(last);
                    //MED
                    last = new SemcResAttrs(generateProtocolInfo(mimeType, IMAGE_FORMAT_PROFILE
                            .JPEG_MED, BOOLEAN_TRUE), null);
                    list.add(last);
                    //SM
                    last = new SemcResAttrs(generateProtocolInfo(mimeType, IMAGE_FORMAT_PROFILE
                            .JPEG_SM, BOOLEAN_TRUE), null);
                    list.add(last);
                }
            } else {
                //Generate resource element for the actually served image
                SemcResAttrs last = new SemcResAttrs(generateProtocolInfo(mimeType, null, BOOLEAN_FALSE), null);
                // Non-JPEG images are listed under their own MIME type with no profile and no
                // resolution.
                list.add(last);

                //Create image/bmp for MS formatted bitmaps
                if (mimeType.equalsIgnoreCase(MIME_TYPE.IMAGE_MSBMP)) {
                    // image/x-ms-bmp also gets a second entry under image/bmp.
                    last = new SemcResAttrs(generateProtocolInfo(MIME_TYPE.IMAGE_BMP, null,
                                    BOOLEAN_FALSE), null);
                    list.add(last);
                }

                //Generate jpeg thumbnail element for other supported image resources
                if (isSupportedImage(mimeType)) {
                    // Types in IMAGE_PLAYABLE_MIME_TYPE_LIST also get a JPEG_SM entry with CI 1,
                    // so image/png yields two entries and image/x-ms-bmp three.
                    last = new SemcResAttrs(generateProtocolInfo(MIME_TYPE.IMAGE_JPEG, IMAGE_FORMAT_PROFILE
                            .JPEG_SM, BOOLEAN_TRUE), null);
                    list.add(last);
                }
            }
        }
        // Entries keep insertion order, with the entry for the served file always first.
        return list;
    }

    /**
     * Generate the correct DLNA Profile name for MP4 video resources.
     *
     * @param meta metadata of the video, may be null
     * @return Correct PN value for video resource
     */
    static String generatePnValue(MetaData meta) {
        // Stays null unless one rule below matches, which makes generateProtocolInfo omit the PN
        // field.
        String pn = null;

        if (meta != null) {
            // MIME types are compared with equals, so they must match the MIME_TYPE constants
            // exactly in case.
            String aMime = meta.getAudioMimeType();
            String vMime = meta.getVideoMimeType();

            //MP4 containers
            if (vMime != null && vMime.equals(MIME_TYPE.VIDEO_AVC) && aMime != null
                    && aMime.equals(MIME_TYPE.AUDIO_AAC)) {
                // Profile, level and object type are compared against the constants above; only
                // AAC object types 1 and 2 are accepted in every AAC branch.
                int vProfile = meta.getProfile();
                int vLevel = meta.getLevel();
                int aProfileLevelId = meta.getObjectTypeId();

                if (vProfile == VIDEO_PROFILE_BASELINE && (aProfileLevelId == AUDIO_OBJECT_TYPE_AAC_BASE ||
                        aProfileLevelId == AUDIO_OBJECT_TYPE_AAC_LC)) {
                    // Levels 10 through 12 with a CIF15-sized stream are sorted by total bitrate
                    // into the 350, 520 or plain CIF15 profile.
                    if (vLevel >= VIDEO_LEVEL_1_0 && vLevel < VIDEO_LEVEL_1_3 && isCIF15(meta)) {
                        // AVC_MP4_BL_CIF15_AAC_350
                        // AVC_MP4_BL_CIF15_AAC_520
                        // AVC_MP4_BL_CIF15_AAC
                        int audioChannelCount = meta.getChannelCount();
                        // An audio bitrate of zero or less is replaced by an estimate when sample
                        // rate and channel count are known, e.g. 44100 Hz with 2 channels gives
                        // 44100*3*2*2 = 529200.
                        int audioBitrate = meta.getAudioBitrate();
                        if (audioBitrate <= 0) {
                            int freq = meta.getSampleRate();
                            if (freq > 0 && audioChannelCount > 0) {
                                audioBitrate = freq * 3 * 2
                                        * audioChannelCount; // estimate from sample rate and channels
                            }
                        }
                        int videoBitrate = meta.getVideoBitrate();
                        int sysBitrate = -1;
                        // The total is known only when both parts are positive; otherwise
                        // sysBitrate stays -1 and no CIF15 profile is chosen.
                        if (audioBitrate > 0 && videoBitrate > 0) {
                            sysBitrate = audioBitrate + videoBitrate;
                        }
                        if (sysBitrate > 0) {
                            // With 64000 audio and 256000 video the total 320000 selects the 350
                            // profile; 729200 exceeds 600000 and leaves pn null.
                            if (sysBitrate <= 350 * 1000) {
                                pn = AV_FORMAT_PROFILE.AVC_MP4_BL_CIF15_AAC_350;
                            } else if (sysBitrate <= 520 * 1000) {
                                pn = AV_FORMAT_PROFILE.AVC_MP4_BL_CIF15_AAC_520;
                            } else if (sysBitrate <= 600 * 1000) {
                                pn = AV_FORMAT_PROFILE.AVC_MP4_BL_CIF15_AAC;
                            }
                        }
                    } else if (vLevel == VIDEO_LEVEL_1_3
                            && isHD(meta)) {
                        // Level 13 with an HD-sized stream is given the L31 HD profile.
                        pn = AV_FORMAT_PROFILE.AVC_MP4_BL_L31_HD_AAC;
                    } else if (vLevel == VIDEO_LEVEL_2_0 && isCIF30(meta)) {
                        // AVC_MP4_BL_L2_CIF30_AAC
                        pn = AV_FORMAT_PROFILE.AVC_MP4_BL_L2_CIF30_AAC;
                    } else if (vLevel == VIDEO_LEVEL_3_0) {
                        // At level 30 the SD test runs first, so a stream within both SD and HD
                        // limits gets the SD profile.
                        if (isSD(meta)) {
                            // AVC_MP4_BL_L3_SD_AAC
                            pn = AV_FORMAT_PROFILE.AVC_MP4_BL_L3_SD_AAC;
                        } else if (isHD(meta)) {
                            pn = AV_FORMAT_PROFILE.AVC_MP4_BL_L31_HD_AAC;
                        }
                    } else if (vLevel == VIDEO_LEVEL_3_1 && isHD(meta)) {
                        // AVC_MP4_BL_L31_HD_AAC
                        pn = AV_FORMAT_PROFILE.AVC_MP4_BL_L31_HD_AAC;
                    } else if (vLevel == VIDEO_LEVEL_3_2 && isHD(meta)) {
                        // AVC_MP4_BL_L32_HD_AAC
                        pn = AV_FORMAT_PROFILE.AVC_MP4_BL_L32_HD_AAC;
                    } else if (vLevel <= VIDEO_LEVEL_3_0 && isSD(meta) && aProfileLevelId == 1) {
                        // AVC_MP4_BL_L3L_SD_AAC
                        pn = AV_FORMAT_PROFILE.AVC_MP4_BL_L3L_SD_AAC;
                    }
                } else if (vProfile == VIDEO_PROFILE_MAIN && (aProfileLevelId == AUDIO_OBJECT_TYPE_AAC_BASE ||
                        aProfileLevelId == AUDIO_OBJECT_TYPE_AAC_LC)) {
                    // Main profile selects by level: 31 with HD gives 720p, 32 or 40 with HD gives
                    // 1080i, and 30 with SD needs AAC LC.
                    if (vLevel == VIDEO_LEVEL_3_1 && isHD(meta)) {
                        // AVC_MP4_MP_HD_720p_AAC
                        pn = AV_FORMAT_PROFILE.AVC_MP4_MP_HD_720p_AAC;
                    } else if ((vLevel == VIDEO_LEVEL_3_2 || vLevel == VIDEO_LEVEL_4_0)
                            && isHD(meta)) {
                        // AVC_MP4_MP_HD_1080i_AAC
                        pn = AV_FORMAT_PROFILE.AVC_MP4_MP_HD_1080i_AAC;
                    } else if (aProfileLevelId == AUDIO_OBJECT_TYPE_AAC_LC && vLevel == VIDEO_LEVEL_3_0
                            && isSD(meta)) {
                        // AVC_MP4_MP_SD_AAC_LC
                        pn = AV_FORMAT_PROFILE.AVC_MP4_MP_SD_AAC_LC;
                    }
                } else if (vProfile == VIDEO_PROFILE_HIGH && (aProfileLevelId == AUDIO_OBJECT_TYPE_AAC_BASE ||
                        aProfileLevelId == AUDIO_OBJECT_TYPE_AAC_LC) && isHD(meta)) {
                    // AVC_MP4_HP_HD_AAC
                    pn = AV_FORMAT_PROFILE.AVC_MP4_HP_HD_AAC;
                }
            }
            // Separate from the AAC block; since the audio MIME cannot equal both constants, at
            // most one of the two blocks assigns pn.
            if (vMime != null && vMime.equals(MIME_TYPE.VIDEO_AVC) && aMime != null
                    && aMime.equals(MIME_TYPE.AUDIO_3GPP)) {
                //AVC video with AMR audio
                int vLevel = meta.getLevel();
                // AMR audio needs the same level range and CIF15 size test as the AAC CIF15
                // profiles, without any bitrate check.
                if (vLevel >= VIDEO_LEVEL_1_0 && vLevel < VIDEO_LEVEL_1_3 && isCIF15(meta)) {
                    // AVC_MP4_BL_CIF15_AMR
                    pn = AV_FORMAT_PROFILE.AVC_MP4_BL_CIF15_AMR;
                }
            }

        }
        // Null means no rule matched or meta was null.
        return pn;
    }

    /**
     * True when the stream fits inside any of five size and frame-rate boxes; bounds are
     * inclusive, e.g. 320x240 at 15 fps passes the 320x240 at 20 box.
     */
    private static boolean isCIF15(MetaData meta) {
        // An unknown frame rate comes back as Integer.MAX_VALUE, which fails every frame-rate
        // bound here and in the other size tests.
        float ftr30 = getFrameRate(meta);

        int width = meta.getWidth();
        int height = meta.getHeight();

        // CIF15 - MPEG4 P2, MP4 SP, CMV
        // 320x180 @ 26fps, 8bit 4:2:0
        // 320x240 @ 20fps, 8bit 4:2:0
        // 352x240 @ 18fps, 8bit 4:2:0

        return (width <= 240 && height <= 180 && ftr30 <= FRAME_RATE_30P)
                || (width <= 320 && height <= 180 && ftr30 <= FRAME_RATE_26P)
                || (width <= 320 && height <= 240 && ftr30 <= FRAME_RATE_20P)
                || (width <= 352 && height <= 240 && ftr30 <= FRAME_RATE_18P)
                || (width <= 352 && height <= 288 && ftr30 <= FRAME_RATE_15P);

    }

    /**
     * Single box: at most 352x288 and at most 30 frames per second.
     */
    private static boolean isCIF30(MetaData meta) {
        float ftr30 = getFrameRate(meta);

        int width = meta.getWidth();
        int height = meta.getHeight();

        // CIF30 - MPEG4 P2, MP4 SP, CMV
        // 352x288 @ 30fps, 8bit 4:2:0

        return (width <= 352 && height <= 288 && ftr30 <= FRAME_RATE_30P);
    }

    /**
     * True when the stream fits any of three boxes; 720x576 at 25 fps passes, but 720x576 at 30
     * fps fails all three.
     */
    private static boolean isSD(MetaData meta) {
        float ftr30 = getFrameRate(meta);

        int width = meta.getWidth();
        int height = meta.getHeight();

        // SD - MPEG4 P2, MP4 SP, CMV
        // 640x480 @ 30fps, 8bit 4:2:0
        // 720x480 @ 29.97fps, 8bit 4:2:0
        // 720x576 @ 25fps, 8bit 4:2:0

        if ((width <= 640 && height <= 480 && ftr30 <= FRAME_RATE_30P)
                || (width <= 720 && height <= 480 && ftr30 <= FRAME_RATE_2997P)
                || (width <= 720 && height <= 576 && ftr30 <= FRAME_RATE_25P)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Upper bounds are 1920x1080 at FRAME_RATE_60I and 1280x720 or smaller at 60; a 1920x1080
     * stream at 60 fps exceeds the 1080 ceiling and fails.
     */
    private static boolean isHD(MetaData meta) {
        float ftr30 = getFrameRate(meta);

        int width = meta.getWidth();
        int height = meta.getHeight();

        // HD - MPEG4 P2, MP4 NOT SP or LD, CMV.
        // 640x480 @ 60fps, 8bit 4:2:0
        // 1280x720 @ 60fps, 8bit 4:2:0
        // 1920x1080 @ 59.94fps, 8bit 4:2:0 (progressive)

        return (width <= 640 && height <= 480 && ftr30 <= FRAME_RATE_60P)
                || (width <= 1280 && height <= 720 && ftr30 <= FRAME_RATE_60P)
                || (width <= 1920 && height <= 1080 && ftr30 <= FRAME_RATE_60I);
    }

    /**
     * Frame rate is the sample count divided by the duration over 1000, both rounded half-up to
     * two decimals.
     */
    private static float getFrameRate(MetaData meta) {
        // Default used when meta is null or the duration rounds to zero, so that no frame-rate
        // bound is satisfied.
        BigDecimal ftr30 = new BigDecimal(Integer.MAX_VALUE);
        if (meta != null) {
            BigDecimal ssCnt = new BigDecimal(meta.getSampleCount());
            BigDecimal videoSecDuratiion = new BigDecimal(meta.getDuration());
            BigDecimal thousand = new BigDecimal(1000);
            // A duration of 20000 becomes 20.00, and 300 samples over it give 15.00; any duration
            // below 5 rounds to 0.00.
            BigDecimal duration = videoSecDuratiion.divide(thousand, 2, BigDecimal.ROUND_HALF_UP);

            // A duration that rounds to zero leaves the frame rate unknown
            if (duration.signum() != 0) {
                // Skipping a zero divisor avoids the ArithmeticException that BigDecimal.divide
                // would throw.
                ftr30 = ssCnt.divide(duration, 2, BigDecimal.ROUND_HALF_UP);
            }
        }
        // Converted to float so it can be compared with the FRAME_RATE constants.
        return ftr30.floatValue();
    }

    /**
     * Matches any type beginning with "audio" in any case, plus application/ogg and
     * application/vnd.ms-wpl; null returns false.
     */
    public static final boolean isAudio(String mime) {
        if (mime != null) {
            return mime.toLowerCase(Locale.getDefault()).startsWith("audio")
                    || mime.toLowerCase(Locale.getDefault()).equalsIgnoreCase("application/ogg")
                    || mime.toLowerCase(Locale.getDefault()).equalsIgnoreCase("application/vnd.ms-wpl");
        } else {
            return false;
        }
    }

    /**
     * Prefix test only, so any type beginning with "video" counts; null returns false.
     */
    public static final boolean isVideo(String mime) {
        if (mime != null) {
            return mime.toLowerCase(Locale.getDefault()).startsWith("video");
        } else {
            return false;
        }
    }

    /**
     * Prefix test only; generateProtocolInfo uses it to drop the OP field for images.
     */
    public static final boolean isImage(String mime) {
        if (mime != null) {
            return mime.toLowerCase(Locale.getDefault()).startsWith("image");
        } else {
            return false;
        }
    }

    /**
     * Requires an image prefix and an exact lowercase match in IMAGE_PLAYABLE_MIME_TYPE_LIST;
     * generateResAttrsList uses it to decide on the JPEG thumbnail entry.
     */
    public static final boolean isSupportedImage(String mime) {
        if (isImage(mime) && IMAGE_PLAYABLE_MIME_TYPE_LIST.contains(mime.toLowerCase(Locale.getDefault()))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same pattern against VIDEO_PLAYABLE_MIME_TYPE_LIST; isVideo fails first for null, so the
     * lowercase call never sees null.
     */
    public static final boolean isSupportedVideo(String mime) {
        if (isVideo(mime) && VIDEO_PLAYABLE_MIME_TYPE_LIST.contains(mime.toLowerCase(Locale.getDefault()))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * isAudio admits the two application types as well, and both are in
     * AUDIO_PLAYABLE_MIME_TYPE_LIST, so they count as supported audio.
     */
    public static final boolean isSupportedAudio(String mime) {
        if (isAudio(mime) && AUDIO_PLAYABLE_MIME_TYPE_LIST.contains(mime.toLowerCase(Locale.getDefault()))) {
            return true;
        } else {
            return false;
        }
    }

}
