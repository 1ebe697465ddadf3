/*
 * Intent extra keys, actions and values that separate apps exchange. Sender and receiver match
 * them only by exact string equality. Two cursor directory MIME types are built at class load from
 * the platform's cursor base type and content-store item type names.
 */
package com.sonyericsson.dlna.common;

import android.content.ContentResolver;

import com.draratro.huey.dlna.DlnaCdsStore;

/**
 * The class CommonIntents holds constants for intents that are shared over
 * different packages / apps.
 */
public interface CommonIntents {

    /**
     * Fields declared in an interface are implicitly public, static and final, so the constants
     * written without modifiers are as visible as the ones marked public.
     */
    static final String RENDER_PICKER = "RENDER_PICKER";

    /** For Setting HttpStubFactory object into Intent */
    static final String EXTRA_HTTP_STUB_FACTORY = "HTTP_STUB_FACTORY";

    /**
     * Stub factory keys share one naming scheme, the bare upper-case name. A receiver reading one
     * of them must use the same constant rather than a retyped literal.
     */
    static final String EXTRA_NETWORK_STUB_FACTORY = "NETWORK_STUB_FACTORY";

    /**
     * Holds a class name string, unlike the neighbouring keys whose names refer to factory
     * objects.
     */
    static final String EXTRA_STUB_FACTORY_CLASS_NAME = "STUB_FACTORY_CLASS_NAME";

    /**
     * Same naming scheme as the HTTP and network stub factory keys above.
     */
    static final String EXTRA_CONTEXT_WRAPPER_STUB_FACTORY = "CONTEXT_WRAPPER_STUB_FACTORY";

    /** Flag for unit test service */
    static final String EXTRA_UNIT_TEST = "EXTRA_UNIT_TEST";

    /** Extras for unit test flag */
    static final String EXTRA_TEST_PARAM1 = "TEST_PARAM1";

    /** Extras path for intent */
    static final String EXTRA_THREE_BOX_PUSH_URI = "THREE_BOX_PUSH_URI";

    /**
     * Paired with the welcome page id key below. Both are plain names with no package prefix.
     */
    static final String EXTRA_WELCOME_FIRST_DISP = "WELCOME_FIRST_DISP";

    /** For Setting of ViewController mode */
    static final String EXTRA_VIEW_CONTROLLER_MODE = "VIEW_CONTROLLER_MODE";

    static final String EXTRA_WELCOME_PAGE_ID = "WELCOME_PAGE_ID";

    /** For Push from Gallery to GalleryPhone */
    static final String EXTRA_GALLERY_PUSH_STARTER_FROM = "GALLERY_PUSH_STARTER_FROM";

    /** For Setting Server Friendly Name into Intent */
    static final String EXTRA_SERVER_FRIENDLY_NAME = "SERVER_FRIENDLY_NAME";

    /** For Setting Server Icon Uri into Intent */
    static final String EXTRA_SERVER_ICON_URI = "SERVER_ICON_URI";

    /**
     * Used together with the server keys above, so an object id is looked up on the server named
     * by those extras.
     */
    static final String EXTRA_OBJECT_ID = "OBJECT_ID";

    /**
     * For passing through download manager JobInfo
     */
    static final String EXTRA_DOWNLOAD_JOBINFO = "DOWNLOAD_JOBINFO";

    /**
     * For passing renderer UDN to GalleryPhone from ScreenDisplay
     */
    static final String EXTRA_RENDERER_UDN = "RENDERER_UDN";

    /**
     * Companion to the renderer UDN key, carrying a display name alongside the identifier.
     */
    static final String EXTRA_RENDERER_FRIENDLY_NAME = "RENDERER_FRIENDLY_NAME";

    /**
     * For passing media server UDN to GalleryPhone from ScreenDisplay
     * for getting the server icon and improving search performance
     */
    static final String EXTRA_SERVER_UDN = "SERVER_UDN";

    /**
     * Like most extras here, the key string equals the constant name, apart from the BDR key whose
     * string differs from its constant.
     */
    static final String EXTRA_MOVIE_APP = "MOVIE_APP";

    static final String EXTRA_POSITION = "POSITION";

    /**
     * The key string starts with IS_ while the constant does not, so code must use the constant,
     * not a string built from its name.
     */
    static final String EXTRA_BDR_IS_SUPPORT = "IS_BDR_SUPPORTED";

    /** Cursor dir type for cds image or video items */
    static final String TYPE_OBJECT_IMAGE_OR_VIDEO_ITEMS = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/" + DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM + "+"
            + DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM;

    /** Cursor dir type for cds audio items */
    static final String TYPE_OBJECT_AUDIO_ITEMS = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/" + DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM;

    /**
     * For passing scheduled time for stopping ScreenDisplay when
     * GalleryPhone is displayed
     */
    static final String EXTRA_SCHEDULE_TO_STOP = "SCHEDULE_TO_STOP";

    /* Scheduled time for stopping ScreenDisplay is unknown */
    public static final int SCHEDULE_TO_STOP_UNKNOWN = -1;

    /*
    Extra parameters for DTCP-IP Player
    */
    static final String DTCP_PLAYER_STREAM_TYPE = "com.sonyericsson.dlna.dtcpipplayer.DTCPPLAYER_STREAM";
    /**
     * One of three type strings under the player prefix, together with the stream type above and
     * the non-secured type below.
     */
    static final String DTCP_PLAYER_LIVE_TYPE = "com.sonyericsson.dlna.dtcpipplayer.DTCPPLAYER_LIVE";
    static final String DTCP_PLAYER_NONE_SECURED_TYPE = "com.sonyericsson.dlna.dtcpipplayer.DTCPPLAYER_NON_SECURED";
    /**
     * The action string has an action segment, whereas the type strings above have none.
     */
    static final String ACTION_DTCP_PLAYER = "com.sonyericsson.dlna.dtcpipplayer.action.VIEW";
    /**
     * Some keys in this group contain an extra segment and others do not, for example HOST and
     * PORT versus TYPE and VIDEO_TITLE. Each must be copied exactly.
     */
    public static final String EXTRA_DTCP_PLAYER_TYPE = "com.sonyericsson.dlna.dtcpipplayer.extra.DTCPPLAYER_TYPE";
    public static final String EXTRA_DTCP_PLAYER_HOST = "com.sonyericsson.dlna.dtcpipplayer.DTCP1HOST";
    public static final String EXTRA_DTCP_PLAYER_PORT = "com.sonyericsson.dlna.dtcpipplayer.DTCP1PORT";
    public static final String EXTRA_DTCP_PLAYER_VIDEO_TITLE = "com.sonyericsson.dlna.dtcpipplayer.extra.VIDEO_TITLE";
    public static final String EXTRA_DTCP_PLAYER_VIDEO_DURATION = "com.sonyericsson.dlna.dtcpipplayer.VIDEO_DURATION";
    public static final String EXTRA_DTCP_PLAYER_VIDEO_MIMETYPE = "com.sonyericsson.dlna.dtcpipplayer.VIDEO_MIMETYPE";
    public static final String EXTRA_DTCP_PLAYER_FILE_FORMAT = "com.sonyericsson.dlna.dtcpipplayer.FILE_FORMAT";
    public static final String EXTRA_DTCP_PLAYER_FILE_SIZE = "com.sonyericsson.dlna.dtcpipplayer.FILE_SIZE";
    public static final String EXTRA_DTCP_PLAYER_SEEK_TYPE = "com.sonyericsson.dlna.dtcpipplayer.SEEK_TYPE";
    public static final String EXTRA_DTCP_PLAYER_OBJECT_TYPE = "com.sonyericsson.dlna.dtcpipplayer.OBJECT_TYPE";
    public static final String EXTRA_DTCP_PLAYER_BDR_NAME = "com.sonyericsson.dlna.dtcpipplayer.BDR_NAME";
    /**
     * The three LIVE keys appear together, giving a server UDN, a parent id and an object id for
     * one live item.
     */
    public static final String EXTRA_DTCP_PLAYER_LIVE_SERVER_UDN = "com.sonyericsson.dlna.dtcpipplayer.extra.LIVE_SERVER_UDN";
    public static final String EXTRA_DTCP_PLAYER_LIVE_PARENT_ID = "com.sonyericsson.dlna.dtcpipplayer.extra.LIVE_PARENT_ID";
    public static final String EXTRA_DTCP_PLAYER_LIVE_OBJECT_ID = "com.sonyericsson.dlna.dtcpipplayer.extra.LIVE_OBJECT_ID";
    public static final String EXTRA_DTCP_PLAYER_BROADCASTER_NAME = "com.sonyericsson.dlna.dtcpipplayer.extra.BROADCASTER_NAME";
    public static final String EXTRA_DTCP_PLAYER_CHANNEL_NUMBER = "com.sonyericsson.dlna.dtcpipplayer.extra.CHANNEL_NUMBER";
    public static final String EXTRA_DTCP_PLAYER_GENRE = "com.sonyericsson.dlna.dtcpipplayer.extra.GENRE";
    public static final String EXTRA_DTCP_PLAYER_RECORD_TIME = "com.sonyericsson.dlna.dtcpipplayer.extra.RECORD_TIME";
    public static final String EXTRA_DTCP_PLAYER_CHAPTER_INFO_URL = "com.sonyericsson.dlna.dtcpipplayer.extra.CHAPTER_INFO_URL";

    /**
     * These three strings are the values for the seek type key above, and receivers compare
     * against them literally.
     */
    public static final String EXTRA_DTCP_PLAYER_SEEK_TYPE_NONE_SEEK_VALUE = "NONE";
    public static final String EXTRA_DTCP_PLAYER_SEEK_TYPE_TIME_SEEK_VALUE = "TIME";
    public static final String EXTRA_DTCP_PLAYER_SEEK_TYPE_BYTE_SEEK_VALUE = "BYTE";

    /** Start Odekake Transfer */
    static final String DTCP_START_ODEKAKE = "com.sonyericsson.dlna.odekake";
}
