/*
 * Fixed flags and integer settings held as static final constants; Java inlines such constants
 * into callers at compile time, so changing one needs those callers rebuilt.
 */
package com.draratro.huey.dlna.config;

public class HueyConfig {

    public static final boolean SEMC_RESUTIL_PLUGIN_ENABLED = true;

    public static final boolean DMS_AUDIO_TRANSCODING_ENABLED = false;

    public static final boolean DMS_CDS_MUSIC_ALBUM_ART_ENABLED = true;

    public static final int DMS_CDS_DATE_STRING_FORMAT = 1;
    public static final int DMS_CDS_PHOTO_DATES_TYPE = 3;
    public static final int DMS_CDS_VIDEO_DATES_TYPE = 1;

}
