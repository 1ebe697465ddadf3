/*
 * Holds fixed switches for the DLNA player: log tags, two debug flags that are both false, media
 * filtering flags, and the file and content URI scheme names.
 */
package com.sonyericsson.dlna.pushplayer.config;

public class DlnaPlayerConfig {
    public static final String TAG = "SemcDlnaPlayer";
    public static final String DLNA_MEDIA_LOGTAG = "dlna-media";
    public static final boolean VERBOSE = false;
    public static final boolean DEBUG = VERBOSE || false;

    public static final boolean FUNCTION = true;
    public static final boolean MEDIA_FILTERING_MODE = FUNCTION;
    public static final boolean FILTER_MOBILE_CONTENT = FUNCTION;
    /**
     * Derived by negating FUNCTION, so music filtering is false while the photo, video and mobile
     * filters are true.
     */
    public static final boolean FILTER_MUSIC = !FUNCTION;
    public static final boolean FILTER_PHOTO = FUNCTION;
    public static final boolean FILTER_VIDEO = FUNCTION;
    public static final String MOBILE_FILE_SCHEME = "file";
    public static final String MOBILE_CONTENT_SCHEME = "content";

}
