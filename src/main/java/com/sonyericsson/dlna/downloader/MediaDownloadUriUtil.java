/*
 * Holds the constants used when working with media item Uris: view type strings, match codes and
 * path indexes. The two static methods log their entry and delegate matching and parsing entirely
 * to ProviderUtil, returning its result unchanged.
 */
package com.sonyericsson.dlna.downloader;

import android.net.Uri;

import com.draratro.huey.dlna.Log;
import com.sonyericsson.dlna.provider.common.ProviderUtil;

/**
 * Uri helpers for media download.
 */
public class MediaDownloadUriUtil {
    private static final boolean FUNCTION = true;
    private static final String TAG = "SemcDlna: MediaDownloadUriUtil: ";

    /**
     * CdsBrowser root folder id.
     */
    public static final String CDS_ROOT = "0";

    /**
     * Request view type.
     */
    public static final String ITEM_TYPE_ALL = "null";
    /**
     * These are literal strings; ITEM_TYPE_ALL is the four-character text "null", not a null
     * reference.
     */
    public static final String ITEM_TYPE_MUSIC = "music";
    public static final String ITEM_TYPE_IMAGE = "image";
    public static final String ITEM_TYPE_VIDEO = "video";

    /**
     * Uri match pattern.
     */
    public static final int MATCH_MUSIC = 300;
    /**
     * Codes are grouped by hundreds per media kind: music in 300s, video 400, image 500 and all
     * items 600.
     */
    public static final int MATCH_MUSIC_TRACKS = 301;
    public static final int MATCH_MUSIC_ARTISTS = 302;
    public static final int MATCH_MUSIC_ALBUMS = 303;
    public static final int MATCH_MUSIC_ARTIST_TRACKS = 304;
    public static final int MATCH_MUSIC_ARTIST_ALBUMS = 305;
    public static final int MATCH_MUSIC_ALBUM_TRACKS = 306;
    public static final int MATCH_IMAGE = 500;
    public static final int MATCH_VIDEO = 400;
    public static final int MATCH_ALL_ITEMS = 600;

    /**
     * Path index.
     */
    public static final int PATH_IDX_ITEM_TYPE = 0;
    /**
     * Fixed positions used by callers to pick fields; position 2 has no constant here.
     */
    public static final int PATH_IDX_DEVICE_ID = 1;
    public static final int PATH_IDX_FOLDER_ID = 3;
    public static final int PATH_IDX_ITEM_ID = 4;

    /**
     * Match the URI pattern.
     */
    public static int match(Uri uri) {
        if (FUNCTION) {
            Log.v(TAG, "match/in");
        }
        // The return value comes straight from ProviderUtil, with no mapping or checks added here.
        return ProviderUtil.match(uri);
    }

    /**
     * Parse the item Uri.
     * @param data Data uri.
     * @return String array of uri attributes.
     */
    public static String[] parseItemUri(Uri data) {
        if (FUNCTION) {
            Log.v(TAG, "parseItemUri/in");
        }
        // Callers may read the returned array by the PATH_IDX constants above.
        return ProviderUtil.parseItemUri(data);
    }

}
