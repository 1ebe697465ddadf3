package com.sonyericsson.dlna.common;

/**
 * Interface class consisting of intent type constants. <br>
 *
 * Playback status notifications are sent using the intents specified by this interface.
 * All action intents are prefixed by com.sonyericsson.dlna.intent.action.<br>
 */
public interface PlaybackStatusIntents {

    /**
     * Intent type indicating error.<br>
     * The error code is given by EXTRA_ERROR_CODE.<br>
     */
    public static final String ACTION_ERROR = "com.sonyericsson.dlna.intent.action.ERROR";

    /**
     * Notification indicating that a new track is about to be prepared.<br>
     */
    public static final String ACTION_TRACK_TO_BE_PREPARED = "com.sonyericsson.dlna.intent.action.TRACK_TO_BE_PREPARED";

    /**
     * Notification indicating that a new track has been prepared.<br>
     */
    public static final String ACTION_TRACK_PREPARED = "com.sonyericsson.dlna.intent.action.TRACK_PREPARED";

    /**
     * Notification indicating that a new track has been started.<br>
     */
    public static final String ACTION_TRACK_STARTED = "com.sonyericsson.dlna.intent.action.TRACK_STARTED";

    /**
     * Intent type indicating that the player has been paused&#46;
     */
    public static final String ACTION_TRACK_PAUSED = "com.sonyericsson.dlna.intent.action.TRACK_PAUSED";

    /**
     * Notification indicating that a new track has been seeked to a given position.
     */
    public static final String ACTION_TRACK_SEEKED = "com.sonyericsson.dlna.intent.action.TRACK_SEEKED";

    /**
     * Indicates that queue list has been changed.<br>
     */
    public static final String ACTION_QUEUE_CHANGED = "com.sonyericsson.dlna.intent.action.QUEUE_CHANGED";

    /**
     * Notification indicating that current track has been skipped.<br>
     */
    public static final String ACTION_TRACK_SKIPPED = "com.sonyericsson.dlna.intent.action.TRACK_SKIPPED";

    /**
     * Notification indicating that actual track has been changed.<br>
     */
    public static final String ACTION_TRACK_CHANGED = "com.sonyericsson.dlna.intent.action.TRACK_CHANGED";

    /**
     * Extra bitmap, cover art image of contents
     */
    public static final String EXTRA_THUMB_DATA = "THUMB_DATA";

    /**
     * Extra String, id of contents.<br>
     * e.g. id of music file<br>
     */
    public static final String EXTRA_ID = "ID";

    /**
     * Extra String, track name of contents.<br>
     * e.g. title of music file.<br>
     */
    public static final String EXTRA_TRACK_NAME = "TRACK_NAME";

    /**
     * Extra String, artist name of contents.<br>
     * e.g. artist of music file.<br>
     */
    public static final String EXTRA_ARTIST_NAME = "ARTIST_NAME";

    /**
     * Extra String, album name of contents.<br>
     * e.g. album of music file.<br>
     */
    public static final String EXTRA_ALBUM_NAME = "ALBUM_NAME";

    /**
     * Extra int, error code of error.
     */
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    /**
     * Extra List<String>, title of contents in queue.<br>
     * e.g. track name of music file
     */
    public static final String EXTRA_TITLE_QUEUE = "TITLE_QUEUE";

    /**
     * Extra String, title of contents.<br>
     * e.g. track name of music file
     */
    public static final String EXTRA_TITLE = "TITLE";

    /**
     * Recommended error code: unknown. Not in list of known errors.
     */
    public static final int ERROR_CODE_UNKNOWN = 10;

    /**
     * Recommended error code: MediaPlayer has died.
     */
    public static final int ERROR_CODE_SERVER_DIED = 30;

    /**
     * Recommended error code: security problem.<br>
     */
    @Deprecated
    public static final int ERROR_CODE_SECURITY = 40;

    /**
     * Recommended error code: not valid for progressive playback.<br>
     */
    public static final int ERROR_CODE_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 20;

    /**
     * Recommended error code: media file format is not supported.<br>
     */
    public static final int ERROR_CODE_UNSUPPORTED_FORMAT = 50;

    /**
     * Recommended error code: network problem<br>
     */
    @Deprecated
    public static final int ERROR_CODE_NETWORK_ERROR = 60;

    /**
     * Recommended error code: server disconnected.
     */
    public static final int ERROR_CODE_SERVER_DISCONNECTED = 70;

    /**
     * Recommended error code: Wi-fi disconnected<br>
     */
    public static final int ERROR_CODE_WIFI_DISCONNECTED = 80;

    /**
     * Recommended error code: Low memory.<br>
     */
    public static final int ERROR_CODE_LOW_MEMORY = 90;

    /**
     * Recommended error code: SD card unavailable<br>
     */
    public static final int ERROR_CODE_SDCARD_UNAVAILABLE = 100;

    /**
     * Recommended error code: Renderer disconnected<br>
     */
    public static final int ERROR_CODE_RENDERER_DISCONNECTED = 110;

    /**
     * Recommended error code: Seek operation unavailable<br>
     */
    public static final int ERROR_CODE_SEEK_OPETATION_UNAVAILABLE = 120;

    /**
     * Recommended error code: Operation failure<br>
     */
    public static final int ERROR_CODE_OPETATION_FAILURE = 130;

    /**
     * Recomended error code: Renderer not found<br>
     */
    public static final int ERROR_CODE_RENDERER_NOT_FOUND = 140;

    /**
     * Recomended error code: Playback error<br>
     */
    public static final int ERROR_CODE_PLAYBACK_ERROR = 150;

    /**
     * Recomended error code: There is no contents<br>
     */
    public static final int ERROR_CODE_NO_CONTENTS = 160;

    /**
     * Recomended error code: Failed to create new instance of media player.<br>
     */
    public static final int ERROR_CODE_CREATE_NEW_PLAYER = 170;

    /**
     * Recomended error code: Time out<br>
     */
    public static final int ERROR_CODE_TIME_OUT = 180;

    /**
     * Recomended error code: Denied to access the renderer<br>
     */
    public static final int ERROR_CODE_RENDERER_ACCESS_DENIED = 190;

    /**
     * Receomended error code: Unsuppoted function<br>
     */
    public static final int ERROR_CODE_UNSUPPORTED_FUNCTION = 200;

    /**
     * Recommended error code: devices not connected
     */
    public static final int ERROR_CODE_DEVICES_NOT_CONNECTED = 210;

    /**
     * Recommended error code: DMR not granting
     */
    public static final int ERROR_CODE_DMR_NOT_GRANTING = 220;

    /**
     * Extra boolean, buffering state.
     */

    public static final String EXTRA_IS_BUFFERING = "IS_BUFFERING";


    /**
     * Intent type indicating buffering.<br>
     */
    public static final String ACTION_IS_BUFFERING = "com.sonyericsson.dlna.intent.action.IS_BUFFERING";


    /**
     * Extra boolean, opening state.
     */

    public static final String EXTRA_IS_OPENING = "IS_OPENING";


    /**
     * Intent type indicating opening.<br>
     */
    public static final String ACTION_IS_OPENING = "com.sonyericsson.dlna.intent.action.IS_OPENING";


    /**
     * Extra, volume value.
     */
    public static final String EXTRA_VOLUME_VALUE = "VOLUME_VALUE";

    /**
     * Extra, active pressed state.
     */
    public static final String EXTRA_ACTIVE_PRESSED = "ACTIVE_PRESSED";

    /**
     * Extra, whether the volume can be controlled.
     */
    public static final String EXTRA_CAN_CONTROL_VOLUME = "CAN_CONTROL_VOLUME";

    /**
     * State indicating that the queue has been updated.
     */

    public static final String STATE_QUEUE_UPDATED = "com.sonyericsson.dlna.intent.state.STATE_QUEUE_UPDATED";

}
