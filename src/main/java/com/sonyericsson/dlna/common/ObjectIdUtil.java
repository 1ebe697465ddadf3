/*
 * Builds DLNA-style Object IDs for media items by querying the device MediaStore through a
 * ContentResolver. On the all-type tree, the ID joins a container name, the media ID and the
 * item's position in the container's sort order. That position is found by counting rows whose
 * sort key falls before the item's key. On the audio-album tree, the ID joins the album's index
 * among albums sorted by name with the track's index within its album sorted by track number.
 * Every query cursor is closed before the next query, and any missing row or null cursor yields
 * null.
 */
package com.sonyericsson.dlna.common;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.util.Log;

/**
 * This class is holding information for Object ID structure.
 */
public class ObjectIdUtil {

    /**
     * Format of Object ID on all-type tree:
     *
     *      <tree-type>"/"<media-id>":"<relative-position-to-1st-data>"
     */


    private static final String TAG = "SemcDlna: Huey";
    
    private static boolean DEBUG = true;

    /**
     * Container names and separators of Object Id.
     */
    private static class FIXED_CONTAINER {
        private static final String SEPARATOR1 = "/";

        private static final String SEPARATOR2 = ":";

        private static final String ALL_VIDEO = "AllVideos";

        private static final String ALL_MUSIC = "AllMusicTracks";

        private static final String ALL_PHOTO = "AllPhotos";

        private static final String MUSIC_ALBUMS = "MusicAlbums";
    }

    public static class MIME_TYPE {
        public static final int VIDEO = 0;

        public static final int MUSIC = 1;

        public static final int PHOTO = 2;
    }

    /**
     * Builds the Object ID of a media item on the all-type tree.
     *
     * @param contentResolver instance.
     * @param type one of {@link MIME_TYPE}.
     * @param id identifier of media data.
     * @return object ID, or null if it could not be built.
     */
    public static String getObjectIdOnAllTypeTree(final ContentResolver contentResolver, final int type, final int id) {
        Uri targetUri;
        StringBuilder objectId = new StringBuilder();
        StringBuilder where = new StringBuilder();
        String keyColumnName;
        String sortOrder;
        String comparator;

        // Each type picks a content URI, a sort key and a comparator that counts the rows ordered
        // before the item: videos sort newest first, so ">" counts later dates; music by title and
        // photos by date ascending use "<".
        switch (type) {
            case MIME_TYPE.VIDEO:
                targetUri = Video.Media.EXTERNAL_CONTENT_URI;
                keyColumnName = Video.Media.DATE_TAKEN;
                comparator = " > ?";
                sortOrder = keyColumnName + " DESC";
                objectId.append(FIXED_CONTAINER.ALL_VIDEO);
                break;

            case MIME_TYPE.MUSIC:
                targetUri = Audio.Media.EXTERNAL_CONTENT_URI;
                keyColumnName = Audio.Media.TITLE;
                comparator = " < ?";
                sortOrder = keyColumnName;
                objectId.append(FIXED_CONTAINER.ALL_MUSIC);
                break;

            case MIME_TYPE.PHOTO:
                targetUri = Images.Media.EXTERNAL_CONTENT_URI;
                keyColumnName = Images.Media.DATE_TAKEN;
                comparator = " < ?";
                sortOrder = keyColumnName;
                objectId.append(FIXED_CONTAINER.ALL_PHOTO);
                break;

            default:
                return null;
        }

        // Query with _id to get key value.
        where.append(BaseColumns._ID);
        where.append("= ?");
        // The first query reads only the item's sort key, which is needed as the bound for the
        // counting query.
        String[] whereArgs = {
                Integer.toString(id)
        };
        Cursor cursor = contentResolver.query(targetUri, new String[] {
                keyColumnName
        }, where.toString(), whereArgs, sortOrder);

        // A null cursor or an empty result, such as an unknown ID, yields null; the cursor is
        // closed on every path.
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        // Get the key value.
        String key = cursor.getString(0);
        // The cursor is closed before the variable is reused for the count query, which counts the
        // rows whose key lies strictly before this item's key in the sort order.
        cursor.close();
        String selection = keyColumnName + comparator;
        String[] selectionArgs = {
            key
        };
        if (key == null) {
            // A null key can't be bound: NULL sorts first ascending and last descending.
            selection = comparator.startsWith(" >") ? keyColumnName + " IS NOT NULL" : "0";
            selectionArgs = null;
        }

        // Query to get relative-position-to-1st-data.
        cursor = contentResolver.query(targetUri, new String[] {
            "count(" + BaseColumns._ID + ")"
        }, selection, selectionArgs, sortOrder);

        // Rows with a key equal to this item's are not counted, so items that share a key all get
        // the position of the first of them.
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        // Get the relative-position-to-1st-data.
        int relativePositionTo1stData = cursor.getInt(0);
        cursor.close();

        // Built Object ID.
        objectId.append(FIXED_CONTAINER.SEPARATOR1);
        objectId.append(Integer.toString(id));
        objectId.append(FIXED_CONTAINER.SEPARATOR2);
        objectId.append(Integer.toString(relativePositionTo1stData));
        
        if (DEBUG) {
            Log.d(TAG, "Created object Id on all-type tree:"+objectId) ;
        }

        return objectId.toString();
    }

    /**
     * Builds the Object ID of an audio item on the audio-album tree.
     *
     * @param contentResolver instance.
     * @param audioId identifier of audio data.
     * @return object ID, or null if it could not be built.
     */
    public static String getObjectIdOnAudioAlbumTree(final ContentResolver contentResolver, final int audioId) {

        Uri audioUri = Audio.Media.EXTERNAL_CONTENT_URI;

        StringBuilder projectionBuilder = new StringBuilder();
        String[] projection = {
                BaseColumns._ID,
                Audio.Media.TITLE,
                Audio.Media.ALBUM,
                Audio.Media.ALBUM_ID
        };

        projectionBuilder.append(BaseColumns._ID);
        projectionBuilder.append("= ?");
        String[] whereArgs = {
                Integer.toString(audioId)
        };
        Cursor cursor = contentResolver.query(audioUri, projection, projectionBuilder.toString(), whereArgs, null);

        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        // The album is found through the track's ALBUM_ID column; the title and album name in the
        // projection are not read.
        int columnAlbumId = cursor.getColumnIndex(Audio.Media.ALBUM_ID);
        int albumId = cursor.getInt(columnAlbumId);
        cursor.close();

        int order1 = 0;

        // Query albums sorted by name to get the album order.
        audioUri = Albums.EXTERNAL_CONTENT_URI;
        String[] projection1 = {
                Albums._ID, // album_id
                Albums.ALBUM
        };
        // All albums are fetched sorted by name, so a row's index is the album's position in that
        // sorted list.
        cursor = contentResolver.query(audioUri, projection1, null, null, Albums.ALBUM);

        if (cursor == null) {
            return null;
        }

        // Use index of "albums" table as album order from a album-id.
        int foundAlbumId = -1;
        // moveToPosition returns false past the last row, which ends the scan; on a match, order1
        // holds the album's zero-based index.
        while (cursor.moveToPosition(order1)) {

            int column_id = cursor.getInt(cursor.getColumnIndex(Albums._ID));

            if (column_id == albumId) {
                foundAlbumId = column_id;
                break;
            }
            order1++;
        }

        cursor.close();

        // can't get order.
        if (foundAlbumId != albumId) {
            return null;
        }

        audioUri = Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection2 = {
                Audio.Media._ID,
                Audio.Media.ALBUM_ID,
                Audio.Media.TRACK
        };

        projectionBuilder = new StringBuilder();
        projectionBuilder.append(Audio.Media.ALBUM_ID);
        projectionBuilder.append("= ?");
        String[] whereArgs2 = {
                Integer.toString(albumId)
        };
        // The album's tracks are fetched sorted by TRACK, so order2 ends up as the track's
        // zero-based index within its album.
        cursor = contentResolver.query(audioUri, projection2, projectionBuilder.toString(),
                whereArgs2, Audio.Media.TRACK);

        if (cursor == null) {
            return null;
        }

        int order2 = 0;
        boolean found = false;
        while (cursor.moveToPosition(order2)) {
            int column_id = cursor.getInt(0);
            if (column_id == audioId) {
                found = true;
                break;
            }
            order2++;
        }

        cursor.close();

        if (!found) {
            return null;
        }

        // Example: track 42 in album 7, where album 7 is second by name and track 42 is third by
        // number, gives "MusicAlbums/7:1/42:2".
        StringBuilder objectId = new StringBuilder();
        objectId.append(FIXED_CONTAINER.MUSIC_ALBUMS);
        objectId.append(FIXED_CONTAINER.SEPARATOR1);
        objectId.append(Integer.toString(albumId));
        objectId.append(FIXED_CONTAINER.SEPARATOR2);
        objectId.append(Integer.toString(order1));
        objectId.append(FIXED_CONTAINER.SEPARATOR1);
        objectId.append(Integer.toString(audioId));
        objectId.append(FIXED_CONTAINER.SEPARATOR2);
        objectId.append(Integer.toString(order2));
        
        if (DEBUG) {
            Log.d(TAG, "Created object Id on audio-album tree:"+objectId) ;
        }

        return objectId.toString();
    }

}
