/*
 * Holds gateway constants for player activity kinds and screen identifiers, plus the list of media
 * classifications.
 */
package com.sonyericsson.dlna.pushplayer.gateway.config;

public final class GatewayConfig {

    public final static int PLAY_ACTIVITY_PHOTO_VIDEO = 0;
    public final static int PLAY_ACTIVITY_AUDIO = 1;

    public final static int SHOW_STATUS_FEED_BACK = 100;
    public final static int SHOW_PHOTO_VIDEO_PLAYER = 101;
    public final static int SHOW_DLNA_DEVICE_LIST = 101;

    private GatewayConfig() {
    }

    /**
     * Returns a new array on each call, so a caller can modify its copy without affecting later
     * callers.
     */
    public static String[] getClassificationArray() {
        String[] array = {
                "audio", "video", "image", "*"
        };
        return array;
    }
}
