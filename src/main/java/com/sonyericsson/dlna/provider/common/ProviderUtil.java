/*
 * Classifies and parses content URIs of the CDS provider. match tests the URI string against an
 * ordered chain of regular expressions, plus a UriMatcher for music paths, and returns one MATCH_*
 * code. parseItemUri splits an item path into item type, device id, type, folder id and item id,
 * stored at the PATH_IDX_* positions. appendUriWithCacheEnabled adds a query flag to a URI.
 */
package com.sonyericsson.dlna.provider.common;

import android.content.UriMatcher;
import android.net.Uri;
import android.util.Log;

import com.draratro.huey.dlna.DlnaCdsStore;

import java.util.List;
import java.util.regex.Pattern;

public class ProviderUtil {

    public static final String AUTHORITY = "com.velnenor.dlna.provider.cds";

    public static final String CDS_ROOT = "0";

    /**
     * The literal string "null" is used as the item-type segment that selects all items.
     */
    public static final String ITEM_TYPE_ALL = "null";

    public static final String ITEMS_PATH = "items";

    public static final int MATCH_CAPABILITIES = 100;

    public static final int MATCH_CAPABILITIES_DEVICE = 101;

    public static final int MATCH_DEVICES = 200;

    public static final int MATCH_MUSIC = 300;

    public static final int MATCH_MUSIC_TRACKS = 301;

    public static final int MATCH_MUSIC_ARTISTS = 302;

    public static final int MATCH_MUSIC_ALBUMS = 303;

    public static final int MATCH_MUSIC_ARTIST_TRACKS = 304;

    public static final int MATCH_MUSIC_ARTIST_ALBUMS = 305;

    public static final int MATCH_MUSIC_ALBUM_TRACKS = 306;

    public static final int MATCH_VIDEO = 400;

    public static final int MATCH_IMAGE = 500;

    public static final int MATCH_ALL_ITEMS = 600;

    public static final int MATCH_META = 700;

    /**
     * Indices into the array returned by parseItemUri.
     */
    public static final int PATH_IDX_ITEM_TYPE = 0; // item type

    public static final int PATH_IDX_DEVICE_ID = 1; // device id

    public static final int PATH_IDX_TYPE = 2; // Type id

    public static final int PATH_IDX_FOLDER_ID = 3; // folder id

    public static final int PATH_IDX_ITEM_ID = 4; // item id

    /**
     * The leading ".*" absorbs the scheme. Because matches() needs the whole string, a URI with
     * anything after "capabilities", including a query, does not match.
     */
    public static final Pattern PATTERN_CAPABILITIES = Pattern.compile("^.*" + AUTHORITY
            + "/capabilities");

    public static final Pattern PATTERN_CAPABILITIES_DEVICE = Pattern.compile("^.*" + AUTHORITY
            + "/.*/capabilities");

    public static final Pattern PATTERN_DEVICES = Pattern.compile("^.*" + AUTHORITY + "/devices");

    /**
     * The trailing ".*" lets a query string or further segments follow "items".
     */
    public static final Pattern PATTERN_MUSIC = Pattern.compile("^.*" + AUTHORITY
            + "/music.*/items.*");

    public static final Pattern PATTERN_VIDEO = Pattern.compile("^.*" + AUTHORITY
            + "/video.*/items.*");

    public static final Pattern PATTERN_IMAGE = Pattern.compile("^.*" + AUTHORITY
            + "/image.*/items.*");

    public static final Pattern PATTERN_ALL_ITEMS = Pattern.compile("^.*" + AUTHORITY
            + "/" + ITEM_TYPE_ALL + ".*/items.*");

    public static final Pattern PATTERN_META = Pattern.compile("^.*" + AUTHORITY
            + "/.*meta");

    private static final String TAG = "SemcDlna: ProviderUtil: ";

    private static final boolean DEBUG = true;

    /**
     * Separates the folder id from the item id in the part of the path after the third segment.
     */
    public static final String SEPARATOR_SYMBOL = "{&}";

    public static final UriMatcher MUSIC_URI_MATCHER;

    static {
        // uri examples
        // "/music/tracks"
        // "/music/artists"
        // "/music/albums"
        // "/music/artists/#/tracks"
        // "/music/artists/#/albums"
        // "/music/albums/#/tracks"
        MUSIC_URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // "*" matches one segment of any text: the artist and album ids are String hash codes,
        // which may be negative. These codes are only used inside match, which reduces any hit to
        // MATCH_MUSIC.
        MUSIC_URI_MATCHER.addURI(ProviderUtil.AUTHORITY, "*/tracks",
                MATCH_MUSIC_TRACKS);
        MUSIC_URI_MATCHER.addURI(ProviderUtil.AUTHORITY, "*/artists",
                MATCH_MUSIC_ARTISTS);
        MUSIC_URI_MATCHER.addURI(ProviderUtil.AUTHORITY, "*/albums",
                MATCH_MUSIC_ALBUMS);
        MUSIC_URI_MATCHER.addURI(ProviderUtil.AUTHORITY, "*/artists/*/tracks",
                MATCH_MUSIC_ARTIST_TRACKS);
        MUSIC_URI_MATCHER.addURI(ProviderUtil.AUTHORITY, "*/artists/*/albums",
                MATCH_MUSIC_ARTIST_ALBUMS);
        MUSIC_URI_MATCHER.addURI(ProviderUtil.AUTHORITY, "*/albums/*/tracks",
                MATCH_MUSIC_ALBUM_TRACKS);

    }

    /**
     * Check if input Uri is valid, and return matching Uri type
     *
     * @param uri input uri
     * @return matched uri Type.
     */
    public static int match(Uri uri) {
        int matchResult = UriMatcher.NO_MATCH;

        String uriStr = uri.toString();
        // Order matters: the first pattern that matches wins. For example, a URI matching both a
        // music pattern and PATTERN_META is MATCH_MUSIC, because PATTERN_META is tried last.
        if (PATTERN_CAPABILITIES.matcher(uriStr).matches()) {
            matchResult = MATCH_CAPABILITIES;
        } else if (PATTERN_CAPABILITIES_DEVICE.matcher(uriStr).matches()) {
            matchResult = MATCH_CAPABILITIES_DEVICE;
        } else if (PATTERN_DEVICES.matcher(uriStr).matches()) {
            matchResult = MATCH_DEVICES;
        } else if (PATTERN_MUSIC.matcher(uriStr).matches() ||
                UriMatcher.NO_MATCH != MUSIC_URI_MATCHER.match(uri)) {
            matchResult = MATCH_MUSIC;
        } else if (PATTERN_VIDEO.matcher(uriStr).matches()) {
            matchResult = MATCH_VIDEO;
        } else if (PATTERN_IMAGE.matcher(uriStr).matches()) {
            matchResult = MATCH_IMAGE;
        } else if (PATTERN_ALL_ITEMS.matcher(uriStr).matches()) {
            matchResult = MATCH_ALL_ITEMS;
        } else if (PATTERN_META.matcher(uriStr).matches()) {
            matchResult = MATCH_META;
        }
        return matchResult;
    }

    public static String[] parseItemUri(Uri uri) {
        // Entries that the path does not supply stay null.
        String[] ret = new String[5];

        List<String> paths = uri.getPathSegments();
        String[] pathParams = null;
        if (paths != null) {
            pathParams = paths.toArray(new String[0]);
        }

        if (pathParams != null) {
            String pathStr = uri.getPath();

            int size = pathParams.length;

            if (size > 0) {
                // A trailing metadata segment is cut from the path string. It remains in
                // pathParams, though, and so still counts toward size.
                if (size > 1 && DlnaCdsStore.OPTION_METADATA.equals(pathParams[size - 1])) {
                    pathStr = pathStr.substring(0, pathStr.indexOf("/" + DlnaCdsStore.OPTION_METADATA));
                }

                // uris with fewer than three segments fill only what they have
                for (int n = 0; n < 3 && n < size; n++) {
                    ret[n] = pathParams[n];
                }
                // Folder and item ids are read from the decoded path string rather than from
                // segments, so a folder id may contain slashes. For example,
                // "/music/dev1/tracks/a/b{&}i9" gives folder "a/b" and item "i9", while
                // "/music/dev1/tracks/f1" gives folder "f1" and a null item.
                if (size > 3) {
                    String temp = ret[PATH_IDX_ITEM_TYPE] + "/" + ret[PATH_IDX_DEVICE_ID] + "/"
                            + ret[PATH_IDX_TYPE] + "/";
                    pathStr = pathStr.substring(pathStr.indexOf(temp) + temp.length());
                    // Only the first separator splits the string; anything after it, including
                    // further separators, becomes the item id.
                    if (pathStr.contains(SEPARATOR_SYMBOL)) {
                        ret[PATH_IDX_FOLDER_ID] = pathStr.substring(0, pathStr
                                .indexOf(SEPARATOR_SYMBOL));
                        ret[PATH_IDX_ITEM_ID] = pathStr.substring(pathStr
                                .indexOf(SEPARATOR_SYMBOL)
                                + SEPARATOR_SYMBOL.length());
                    } else {
                        ret[PATH_IDX_FOLDER_ID] = pathStr;
                    }
                }
            }
        }

        // DEBUG is a constant true, so every parse is logged at verbose level.
        if (DEBUG) {
            Log.v(TAG, "item type: " + ret[PATH_IDX_ITEM_TYPE] + "deviceId : "
                    + ret[PATH_IDX_DEVICE_ID] + " type : " + ret[PATH_IDX_TYPE] + " folderId : "
                    + ret[PATH_IDX_FOLDER_ID] + " itemId : " + ret[PATH_IDX_ITEM_ID]);
        }
        return ret;
    }

    public static Uri appendUriWithCacheEnabled(Uri uri) {
        Uri newUri = null;
        try {
            Uri.Builder builder = uri.buildUpon();
            // Sets the OPTION_SYSTEM_UPDATE_ID query parameter to "false" on a new URI built from
            // the input.
            builder.appendQueryParameter(DlnaCdsStore.OPTION_SYSTEM_UPDATE_ID, "false");
            newUri = builder.build();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return newUri;
    }
}
