/*
 * Builds HTTP URIs that point at local media files on a given host and port, and parses the DLNA
 * protocol info back out of them. The protocol info is embedded in the query between '!' markers.
 * The two Context overloads look up a MediaStore row for video, audio or image, one by _ID and one
 * by the DATA path. Each reads the row's file path and MIME type and passes them to the string
 * overload. getProtocolInfoFromUri reverses the encoding that the string overload applies.
 */
package com.draratro.huey.dlna;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Utility class to generate local Uri.
 */
public class HueyUriUtil {
    private static final String TAG = "Huey";
    /**
     * Prefix used both to build the query in getLocalUri and to find where getProtocolInfoFromUri
     * starts extracting, so changing it changes both sides.
     */
    private static final String PROTOCOLINFO_HEADER = "http-get:";

    /** Media type HueyUriUtil supports */
    public static final int VIDEO = 1;
    public static final int MUSIC = 2;
    public static final int PHOTO = 3;
 
    /**
     * Generate Uri with local IP address
     */
    public static Uri getLocalUri(String ipAddr, int port, String filePath,
            String mimeType) {
        String uriStr = "http://" + ipAddr + ":" + port + filePath + "?!!"
                + PROTOCOLINFO_HEADER + mimeType + "!!!!!";
        // Uri.encode percent-encodes the whole string, including ':', '/' and '?', so the returned
        // Uri is a single encoded token. This is why getProtocolInfoFromUri decodes before looking
        // for '?'.
        Uri ret = Uri.parse(Uri.encode(uriStr));

        return ret;
    }

    /**
     * Generate Uri with local IP address
     */
    public static Uri getLocalUri(Context context, String ipAddr, int port,
            int mediaType, int mediaId) {
        Uri ret = null;
        // A null context logs a warning and returns null instead of throwing.
        if (context == null) {
            Log.w(TAG, "Invalid arg: context==null");
        } else {
            Uri store = null;
            String[] columns = null;
            String column_id = null;
            switch (mediaType) {
            case VIDEO:
                store = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                columns = new String[] { MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.MIME_TYPE };
                column_id = MediaStore.Video.Media._ID;
                break;
            case MUSIC:
                store = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                columns = new String[] { MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.MIME_TYPE };
                column_id = MediaStore.Audio.Media._ID;
                break;
            case PHOTO:
                store = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                columns = new String[] { MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.MIME_TYPE };
                column_id = MediaStore.Images.Media._ID;
                break;
            default:
                // Unsupported media types return null before any query is made.
                Log.w(TAG, "Unknown mediaType:" + mediaType);
                return ret;
            }
            // The numeric id is concatenated straight into the selection; for example, mediaId 42
            // for video gives "_id = 42".
            String select = column_id + " = " + mediaId;
            Cursor c = context.getContentResolver().query(store, columns,
                    select, null, null);
            // When no row matches, the method returns null; the cursor is closed on both branches.
            if (!c.moveToFirst()) {
                Log.w(TAG, "no content");
                c.close();
            } else {
                // Indexes 1 and 2 follow the order of the columns array: DATA, then MIME_TYPE.
                int colIdxData = 1;
                int colIdxMime = 2;
                String filePath = c.getString(colIdxData);
                String mimeType = c.getString(colIdxMime);
                c.close();
                ret = getLocalUri(ipAddr, port, filePath, mimeType);
            }
        }
        return ret;
    }

    /**
     * Generate Uri with local IP address
     */
    public static Uri getLocalUri(Context context, String ipAddr, int port,
            int mediaType, String filepath) {
        Uri ret = null;
        if (context == null) {
            Log.w(TAG, "Invalid arg: context==null");
        } else {
            Uri store = null;
            String[] columns = null;
            String column_id = null;
            String[] selectArgs = { "" };
            switch (mediaType) {
            case VIDEO:
                store = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                columns = new String[] { MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.MIME_TYPE };
                column_id = MediaStore.Video.Media.DATA;
                break;
            case MUSIC:
                store = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                columns = new String[] { MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.MIME_TYPE };
                column_id = MediaStore.Audio.Media.DATA;
                break;
            case PHOTO:
                store = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                columns = new String[] { MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.MIME_TYPE };
                column_id = MediaStore.Images.Media.DATA;
                break;
            default:
                Log.w(TAG, "Unknown mediaType:" + mediaType);
                return null;
            }
            // The path is bound as a selection argument rather than concatenated, so it must equal
            // the DATA column exactly.
            String select = column_id + " = ?";
            selectArgs[0] = filepath;
            Cursor c = context.getContentResolver().query(store, columns,
                    select, selectArgs, null);
            if (!c.moveToFirst()) {
                Log.w(TAG, "no content");
                c.close();
            } else {
                int colIdxData = 1;
                int colIdxMime = 2;
                String data = c.getString(colIdxData);
                String mimeType = c.getString(colIdxMime);
                c.close();
                // The DATA value read back from the row, not the caller's filepath, becomes the
                // URI path.
                ret = getLocalUri(ipAddr, port, data, mimeType);
            }
        }
        return ret;
    }

    public static String getProtocolInfoFromUri(String uri) {
        final String SPLIT_STR1 = "\\?";
        final char SPLIT_CHAR = '!';

        String ret = null;

        if (uri != null) {
            String decodedUri = Uri.decode(uri);
            if (decodedUri != null) {
                // Splitting on '?' must give exactly two parts, so a decoded URI containing a
                // second '?' yields null.
                String[] splited = decodedUri.split(SPLIT_STR1);
                if (splited != null && splited.length == 2) {
                    String query = splited[1];

                    if (query != null) {
                        int startIndex = query.indexOf(PROTOCOLINFO_HEADER);
                        // Finds the first '!' at or after the header, so the result runs from
                        // "http-get:" up to but not including that '!'. For the example above,
                        // that gives "http-get:video/mp4".
                        int endIndex = query.indexOf(SPLIT_CHAR, startIndex);
                        // When the header is absent, startIndex is -1, the check fails and the
                        // result stays null.
                        if (startIndex >= 0 && endIndex >= 0
                                && endIndex >= startIndex) {
                            ret = query.substring(startIndex, endIndex);
                        }
                    }
                }
            }
        }

        return ret;
    }
}
