package com.sonyericsson.dlna.library.devicemanager.util;

import android.os.Bundle;

import com.draratro.huey.dlna.ProtocolInfo;

/**
 * Content Utility Class
 */
public class ContentUtil {

    /* Main tag name */
    private static final String TAG = "SemcDlnaPlayer";

    /* Sub tag name */
    private static final String SUB_TAG = "ContentUtil :";

    /* Video */
    public static String VIDEO = "video/";

    /* Image */
    public static String IMAGE = "image/";

    /* Music */
    public static String MUSIC = "music/";

    /* ProtocolInfo */
    private static String PROTOCOL_INFO = "ProtocolInfo";

    /**
     * To check the content that the specified DLNA player can play.
     * 
     * @param mimetype
     * @param extra
     * @return true(playable) / false(cannot play)
     */
    public static boolean checkThePlayable(String mimetype, Bundle extra) {
        boolean result = false;
        String[] sinks = null;

        // Parse ProtocolInfo
        extra.setClassLoader(ProtocolInfo.class.getClassLoader());
        ProtocolInfo info 
                = (ProtocolInfo) extra.getParcelable(PROTOCOL_INFO);
        if (info != null) {
            sinks = info.getSink();
            for (String sink: sinks) {
                // This is a substring match, so "video/" matches any sink entry containing it.
                // mimetype must be non-null. If there is no ProtocolInfo, the result is false.
                if (sink.contains(mimetype)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
