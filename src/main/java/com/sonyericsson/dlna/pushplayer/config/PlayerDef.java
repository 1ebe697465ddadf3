/*
 * Central table of shared constants: preference names, numeric error codes and levels, media and
 * transport state numbers, and the intent action and extra key strings, all static finals with no
 * behaviour. Most action and extra keys are built by concatenating a package prefix with a suffix,
 * so a sender and a receiver that use the same field agree on the exact string. Numeric groups are
 * independent ranges, and a value means something only within its own group: 1, for example, is
 * ERROR_LEVEL_FATAL, MEDIA_TYPE_MUSIC and EVENT_TYPE_TRACK_CHANGED.
 */
package com.sonyericsson.dlna.pushplayer.config;

public class PlayerDef {
    /**
     * Preference file name, equal to the package name; PREF_FIRST_TIME is a key within that file.
     */
    public static final String PREF_DEFAULT = "com.sonyericsson.dlna.pushplayer";
    public static final String PREF_FIRST_TIME = "first_time";

    /**
     * Player error codes are offsets from this base: the low group runs 90001 to 90003 and the
     * result group 90900 to 90907, e.g. ERROR_CODE_RESULT_OK = 90000 + 900 = 90900.
     */
    public static final int ERROR_CODE_BASE = 90000;
    public static final int ERROR_CODE_OUT_OF_RANGE = ERROR_CODE_BASE + 1;
    public static final int ERROR_CODE_INVALID_INTENT = ERROR_CODE_BASE + 2;
    public static final int ERROR_CODE_FATAL = ERROR_CODE_BASE + 3;
    public static final int ERROR_CODE_RESULT_OK = ERROR_CODE_BASE + 900;
    public static final int ERROR_CODE_RESULT_FATAL_ERROR = ERROR_CODE_BASE + 901;
    public static final int ERROR_CODE_RESULT_ERROR = ERROR_CODE_BASE + 902;
    public static final int ERROR_CODE_NNETWORK_UNCONNECTED = ERROR_CODE_BASE + 903;
    public static final int ERROR_CODE_DATABASE_ACCESS_ERROR = ERROR_CODE_BASE + 904;
    public static final int ERROR_CODE_UNKNOWN_ERROR = ERROR_CODE_BASE + 905;
    public static final int ERROR_CODE_ILLEGALSTATE_ERROR = ERROR_CODE_BASE + 906;
    public static final int ERROR_CODE_FILE_NOT_EXIST_ERROR = ERROR_CODE_BASE + 907;

    /**
     * A fixed literal outside the 90000-based scheme, so changing ERROR_CODE_BASE leaves it
     * unchanged.
     */
    public static final int ERROR_CODE_RENDERER_NOT_FOUND = 30001;

    /**
     * The 7xx codes below are plain literals, not sums with ERROR_CODE_SYNC_BASE, so
     * ERROR_CODE_READ_ERROR is 703 rather than 700703.
     */
    public static final int ERROR_CODE_SYNC_BASE = 700000;
    public static final int ERROR_CODE_READ_ERROR = 703;
    public static final int ERROR_CODE_FORMAT_NOT_SUPPORTED = 704;
    public static final int ERROR_CODE_ILLEGAL_MIME_TYPE = 714;
    public static final int ERROR_CODE_RESOURCE_NOT_FOUND = 716;

    public static final int MAX_PLAYLIST_CONTAINER_SIZE = 10;

    // Error level.
    public static final int ERROR_LEVEL_NO_ERROR = 0;
    public static final int ERROR_LEVEL_FATAL = 1;
    public static final int ERROR_LEVEL_WARRNING = 2;

    public static final int MEDIA_TYPE_UNKNOWN = 0;
    public static final int MEDIA_TYPE_MUSIC = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_PHOTO = 3;

    /**
     * Transport state numbers are sparse (0, 1, 3, 6), so they cannot index a four-element array;
     * compare against the named constants instead.
     */
    public static final int UPNP_AV_TRANSPORT_STATE_STOPPED = 0;
    public static final int UPNP_AV_TRANSPORT_STATE_PLAYING = 1;
    public static final int UPNP_AV_TRANSPORT_STATE_PAUSED_PLAYBACK = 3;
    public static final int UPNP_AV_TRANSPORT_STATE_NO_MEDIA_PRESENT = 6;

    /**
     * Transition states overlap the transport states above only partly: 1 means playing in both
     * groups, but 2 is TRANSITION_STATE_STOPPED while the stopped transport state is 0.
     */
    public static final int TRANSITION_STATE_UNKNOWN = 0;
    public static final int TRANSITION_STATE_PLAYING = 1;
    public static final int TRANSITION_STATE_STOPPED = 2;

    // StatusFeedbackActivity
    public static final int SFA_MUST_BE_DISPLAYED_ALWAYS = 0;
    /**
     * Ordered choices for whether the status feedback screen is shown: 0 always, 1 only on error,
     * 2 never.
     */
    public static final int SFA_MUST_BE_DISPLAYED_IF_ERROR = 1;
    public static final int SFA_MUST_NOT_BE_DISPLAYED_ALWAYS = 2;

    // Default
    public static final String PREFIX_ACTION = "com.sonyericsson.dlna.pushplayer.action.";
    /**
     * Extras use a different prefix from actions, so an extra key never equals an action string
     * even when both share a suffix.
     */
    public static final String PREFIX_EXTRA = "com.sonyericsson.dlna.pushplayer.extra.";

    /**
     * Same string as the Android Settings.ACTION_WIFI_SETTINGS action, written out as a literal.
     */
    public static final String WIFI_SETTINGS = "android.settings.WIFI_SETTINGS";

    public static final String SSID = "ssid";

    // Action
    public static final String ACTION_EVENT_REQUEST_CONTENT = PREFIX_ACTION + "REQUEST_CONTENT";
    public static final String ACTION_EVENT_REQUEST_CONTENTS_LIST
            = PREFIX_ACTION + "REQUEST_CONTENTS_LIST";
    public static final String ACTION_EVENT_SETUP = PREFIX_ACTION + "SETUP";
    public static final String ACTION_EVENT_PLAY = PREFIX_ACTION + "PLAY";
    public static final String ACTION_EVENT_PAUSE = PREFIX_ACTION + "PAUSE";
    public static final String ACTION_EVENT_STOPPED = PREFIX_ACTION + "STOPPED";
    public static final String ACTION_EVENT_STARTED = PREFIX_ACTION + "STARTED";
    public static final String ACTION_EVENT_TRACK_CHANGED = PREFIX_ACTION + "TRACK_CHANGED";
    public static final String ACTION_EVENT_SEEK = PREFIX_ACTION + "SEEK";
    public static final String ACTION_EVENT_NEXT = PREFIX_ACTION + "NEXT";
    public static final String ACTION_EVENT_PREV = PREFIX_ACTION + "PREV";
    public static final String ACTION_EVENT_SKIP = PREFIX_ACTION + "SKIP";
    public static final String ACTION_EVENT_PLAYLIST = PREFIX_ACTION
            + "PLAYLIST";
    public static final String ACTION_EVENT_END_OF_MEDIA = PREFIX_ACTION
            + "END_OF_MEDIA";
    public static final String ACTION_EVENT_CURRENT_TIME = PREFIX_ACTION
            + "CURRENT_TIME";
    public static final String ACTION_EVENT_GET_CURRENT_TIME = PREFIX_ACTION
            + "GET_CURRENT_TIME";

    /**
     * View actions use mixed-case suffixes, giving full strings such as
     * com.sonyericsson.dlna.pushplayer.action.DlnaDeviceList.View, which must be matched exactly.
     */
    public static final String ACTION_EVENT_SHOW_DLNA_DEVICE_LIST =
            PREFIX_ACTION + "DlnaDeviceList.View";
    public static final String ACTION_EVENT_SHOW_PLAY_PHOTO_VIDEO_CONTROLLER =
            PREFIX_ACTION + "GalleryController.View";
    public static final String ACTION_EVENT_SHOW_PLAY_AUDIO_CONTROLLER =
            PREFIX_ACTION + "AudioController.View";
    public static final String ACTION_EVENT_TERMINATE = PREFIX_ACTION + "TERMINATE";
    public static final String ACTION_EVENT_TRANSITION_COMPLETE =
            PREFIX_ACTION + "TRANSITION_COMPLETE";
    public static final String ACTION_EVENT_ERROR = PREFIX_ACTION + "ERROR";
    /**
     * The field name is spelled PROGESS but its value ends in PROGRESS; refer to it through the
     * field.
     */
    public static final String ACTION_EVENT_PROGESS = PREFIX_ACTION + "PROGRESS";

    public static final String ACTION_EVENT_SHOW_STATUS_FEED_BACK =
            PREFIX_ACTION + "StatusFeedBack.View";

    // Extra
    public static final String EXTRA_SETUP_DATA = PREFIX_EXTRA + "SETUP_DATA";
    public static final String EXTRA_SETUP_DATA_ACTION = PREFIX_EXTRA + "SETUP_DATA_ACTION";
    public static final String EXTRA_SETUP_DATA_URI = PREFIX_EXTRA + "SETUP_DATA_URI";
    public static final String EXTRA_SETUP_DATA_START_TRACK = PREFIX_EXTRA + "SETUP_DATA_START_TRACK";
    public static final String EXTRA_SETUP_DATA_RENDERER_UDN = PREFIX_EXTRA + "SETUP_DATA_RENDERER_UDN";
    public static final String EXTRA_PLAYLIST = PREFIX_EXTRA + "PLAYLIST";
    public static final String EXTRA_PLAYLIST_NUM = PREFIX_EXTRA + "PLAYLIST_NUM";
    public static final String EXTRA_ERROR_CODE = PREFIX_EXTRA + "ERROR_CODE";
    public static final String EXTRA_ERROR_LEVEL = PREFIX_EXTRA + "ERROR_LEVEL";
    public static final String EXTRA_CONTENT = PREFIX_EXTRA + "CONTENT";
    public static final String EXTRA_CONTENTS_DATA = PREFIX_EXTRA + "CONTENTS_DATA";
    public static final String EXTRA_CONTENTS_DATA_UID = PREFIX_EXTRA + "CONTENTS_DATA_UID";
    /**
     * The key string ends in CONTENTS_DATA_DATA rather than echoing the field name PATH, so a key
     * built by hand from the field name would not match.
     */
    public static final String EXTRA_CONTENTS_DATA_PATH = PREFIX_EXTRA + "CONTENTS_DATA_DATA";
    public static final String EXTRA_CONTENTS_DATA_TITLE = PREFIX_EXTRA + "CONTENTS_DATA_TITLE";
    public static final String EXTRA_CONTENTS_DATA_LIST_NO = PREFIX_EXTRA + "CONTENTS_DATA_LIST_NO";
    public static final String EXTRA_CONTENTS_DATA_ARTIST = PREFIX_EXTRA + "CONTENTS_DATA_ARTIST";
    public static final String EXTRA_CONTENTS_DATA_DISPLAY_NAME
            = PREFIX_EXTRA + "CONTENTS_DATA_DISPLAY_NAME";
    public static final String EXTRA_CONTENTS_DATA_TRACK = PREFIX_EXTRA + "CONTENTS_DATA_TRACK";
    public static final String EXTRA_CONTENTS_DATA_ALBUM = PREFIX_EXTRA + "CONTENTS_DATA_ALBUM";
    public static final String EXTRA_CONTENTS_DATA_DURATION = PREFIX_EXTRA + "CONTENTS_DATA_DURATION";
    public static final String EXTRA_CONTENTS_DATA_MIME_TYPE = PREFIX_EXTRA + "CONTENTS_DATA_MIME_TYPE";
    public static final String EXTRA_CONTENTS_DATA_THUMBNAIL_DATA
            = PREFIX_EXTRA + "CONTENTS_DATA_THUMBNAIL_DATA";
    public static final String EXTRA_CONTENTS_DATA_ALBUM_ART
            = PREFIX_EXTRA + "CONTENTS_DATA_ALBUM_ART";
    public static final String EXTRA_CONTENTS_ORIENTATION = PREFIX_EXTRA + "CONTENTS_ORIENTATION";
    /**
     * Its value lacks the CONTENTS_ segment: the full key is
     * com.sonyericsson.dlna.pushplayer.extra.VALIDATION.
     */
    public static final String EXTRA_CONTENTS_VALIDATION = PREFIX_EXTRA + "VALIDATION";
    public static final String EXTRA_TRANSPORT_STATE = PREFIX_EXTRA + "TRANSPORT_STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX_EXTRA + "SEEK_POSITION";
    public static final String EXTRA_EVENT_TYPE = PREFIX_EXTRA + "EVENT_TYPE";
    public static final String EXTRA_PROGRESS_TIME = PREFIX_EXTRA + "PROGRESS_TIME";
    public static final String EXTRA_SKIP_STATUSFEEDBACK =
            PREFIX_EXTRA + "SKIP_STATUSFEEDBACK";
    public static final String EXTRA_SKIP_TRACK =
            PREFIX_EXTRA + "SKIP_TRACK";

    /**
     * Event type numbers 1 to 8 pair by name with the ACTION_EVENT_* strings, for example
     * EVENT_TYPE_CURRENT_TIME = 7 with ACTION_EVENT_CURRENT_TIME; 0 is not assigned.
     */
    public static final int EVENT_TYPE_TRACK_CHANGED = 1;
    public static final int EVENT_TYPE_STARTED = 2;
    public static final int EVENT_TYPE_STOPPED = 3;
    public static final int EVENT_TYPE_END_OF_MEDIA = 4;
    public static final int EVENT_TYPE_PLAYLIST = 5;
    public static final int EVENT_TYPE_ERROR = 6;
    public static final int EVENT_TYPE_CURRENT_TIME = 7;
    public static final int EVENT_TYPE_TRANSITION_COMPLETE = 8;

    /**
     * These short codes run consecutively from 0x0500 (1280) to 0x0502 (1282), which no other
     * integer constant in this class equals.
     */
    public static final short STANDBY_READY = 0x0500;
    public static final short FINISH_ACTIVITY = 0x0501;
    public static final short PLAYER_RETRY = 0x0502;

    /**
     * Upper-case network type name; a comparison against it with String.equals is case-sensitive.
     */
    public static final String NETWORK_TYPE_NAME_WIFI = "WIFI";
}
