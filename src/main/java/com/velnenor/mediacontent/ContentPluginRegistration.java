/*
 * Holds the string keys and values, and the API level number, that a media content plugin supplies
 * when it registers. PLUGIN_TYPE takes TYPE_HOME_MEDIA or TYPE_ONLINE, CONTENT_TYPE takes one of
 * the CONTENT_ values, and API_LEVEL takes an int from APILevels, of which ONE is the only level
 * defined.
 */
package com.velnenor.mediacontent;

/**
 *
 * Constants used when registering a Media Content Plugin.
 *
 */
public final class ContentPluginRegistration {

    /**
     * The class is final and has only this private constructor, so it cannot be instantiated or
     * subclassed; its members are reached statically.
     */
    private ContentPluginRegistration() { }

    /**
     * The home media content source key.
     */
    public static final String TYPE_HOME_MEDIA = "home_media";

    /**
     * The online content source key. <br/>
     * Use this type for direct online media content sources.
     */
    public static final String TYPE_ONLINE = "online";

    /**
     * The music content key. <br/>
     * Use this type for supplying music content and metadata.
     */
    public static final String CONTENT_MUSIC = "music";

    /**
     * The image content key. <br/>
     * Use this type for supplying image media content and metadata.
     */
    public static final String CONTENT_IMAGE = "image";

    /**
     * The video content key. <br/>
     * Use this type for supplying video media content and metadata.
     */
    public static final String CONTENT_VIDEO = "video";

    /**
     * Registration meta data key for which category this plugin is targeting.
     * Possible keys: <br/>
     * TYPE_HOME_MEDIA, TYPE_ONLINE
     */
    public static final String PLUGIN_TYPE = "com.velnenor.mediacontent.PLUGIN_TYPE";

    /**
     * Registration meta data key for which type of content this plugin is targeting.
     * Possible keys: <br/>
     * CONTENT_MUSIC, CONTENT_IMAGE, CONTENT_VIDEO
     */
    public static final String CONTENT_TYPE = "com.velnenor.mediacontent.CONTENT_TYPE";

    /**
     * Registration meta data key for which version of the media content API this plugin shall use.
     * <br/>
     * Possible values defined in {@link APILevels}.
     */
    public static final String API_LEVEL = "com.velnenor.mediacontent.API_LEVEL";

    /**
     * Content plugin versions of the API.
     */
    public static final class APILevels {

        /**
         * Constructor to prevent initialization.
         */
        private APILevels() {

        }

        /**
         * The level one API.
         */
        public static final int ONE = 1;
    }
}
