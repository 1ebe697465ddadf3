/*
 * Builds MediaStore, content-directory and device-table queries and flattens their rows into
 * string maps for the DLNA code. Local audio, video and image lookups take a
 * ContentResolverWrapper and find a row either by numeric id or by its exact DATA path. They copy
 * the known columns into a HashMap keyed by column name, and some then run a second query to add
 * album art or a thumbnail path. Content-directory helpers build object or metadata URIs from a
 * server device id and an object id, read TotalMatches from cursor extras and walk the numbered
 * res columns. Device helpers scan the control-point device table for a matching UDN. Every method
 * is static; a cursor is closed by the method that opened it unless that method returns it.
 */
package com.sonyericsson.dlna.common;

import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.util.Log;

import com.draratro.huey.dlna.DlnaCdsStore;
import com.draratro.huey.dlna.HueyMediaColumns;
import com.draratro.huey.dlna.IconList;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.rendererpicker.RendererInfo;
import com.sonyericsson.mediaproxy.content.ContentResolverWrapper;
import com.sonyericsson.mediaproxy.content.factory.ContentResolverWrapperFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Holds no instance state; every member is static and works only on the resolver or cursor passed
 * in, so calls need no particular order.
 */
public class ContentQueryUtil {
    /**
     * Both switches are compile-time true, so every guarded Log call always runs; FUNCTION guards
     * the device-lookup logs and DEBUG the local metadata logs.
     */
    private static final boolean FUNCTION = true;
    private static final boolean DEBUG = true;
    private static final String TAG = "SemcDlna: ContentQueryUtil: ";

    /**
     * Values for the mediaType argument of getMetadata; any other value falls through to the audio
     * branch there.
     */
    public static final int AUDIO = 0;
    public static final int VIDEO = 1;
    public static final int IMAGE = 2;

    /**
     * Map key under which the thumbnail copiers store a non-empty thumbnail file path, next to the
     * MediaStore column keys in the same map.
     */
    public static final String THUMB_DATA = "thumb_data";

    // /////// AUDIO ProjectionInfo "BEGIN" /////////
    private static final String[] AUDIO_PROJECTION_W_METADATA = new String[] {
        Audio.Media._ID,
        Audio.Media.DATA,
        Audio.Media.DURATION,
        Audio.Media.MIME_TYPE,
        Audio.Media.TITLE,
        Audio.Media.ARTIST,
        Audio.Media.ALBUM,
        Audio.Media.ALBUM_ID,
        Audio.Media.SIZE
    };

    /**
     * ALBUM_ART sits in the albums table, not the media table, so it is fetched in a second query
     * using the ALBUM_ID that the audio projection above includes for this purpose.
     */
    private static final String[] AUDIO_ALBUMS_PROJECTION = new String[] {
        Audio.Albums._ID,
        Audio.AlbumColumns.ALBUM_ART
    };

    /**
     * Plain column names rather than MediaStore constants, for a play-queue URI given by the
     * caller; only the row id and its track URI are requested.
     */
    private static final String[] AUDIO_PROJECTION_W_METADATA_FOR_PLAYQUEUE = new String[] {
        "_id",
        "track_uri"
    };
    // /////// AUDIO ProjectionInfo "END" /////////



    // /////// VIDEO ProjectionInfo "BEGIN" /////////
    private static final String[] VIDEO_PROJECTION_W_METADATA = new String[] {
        Video.Media._ID,
        Video.Media.DATA,
        Video.Media.DURATION,
        Video.Media.MIME_TYPE,
        Video.Media.TITLE,
        Video.Media.SIZE
    };

    /**
     * Only the thumbnail file path is requested; the matching video is chosen through VIDEO_ID in
     * the selection of getVideoThumbnailsCursorById.
     */
    private static final String[] VIDEO_THUMBNAILS_PROJECTION = new String[] {
        Video.Thumbnails.DATA
    };
    // /////// VIDEO ProjectionInfo "END" /////////

    // /////// IMAGE ProjectionInfo "BEGIN" /////////
    private static final String[] IMAGE_PROJECTION_W_METADATA = new String[] {
        Images.Media._ID,
        Images.Media.DATA,
        Images.Media.MIME_TYPE,
        Images.Media.TITLE,
        Images.Media.ORIENTATION
    };

    /**
     * Same as the video thumbnail projection; the image is chosen through IMAGE_ID in
     * getImageThumbnailsCursorById.
     */
    private static final String[] IMAGE_THUMBNAILS_PROJECTION = new String[] {
        Images.Thumbnails.DATA
    };
    // /////// IMAGE ProjectionInfo "END" /////////

    // /////// DLNA_CDS ProjectionInfo "BEGIN" /////////
    private static final String[] DLNA_CDS_OBJECT_PROJECTION = {
        DlnaCdsStore.RES,
        DlnaCdsStore.ALBUM_ART,
        DlnaCdsStore.DURATION,
        DlnaCdsStore.ARTIST,
        DlnaCdsStore.ALBUM,
        DlnaCdsStore.DATE
    };

    /**
     * A null projection asks the provider for all of its columns, so the metadata cursor can carry
     * whatever content-directory fields getMetadataMap looks for.
     */
    private static final String[] DLNA_CDS_METADATA_PROJECTION = null;
    // /////// DLNA_CDS ProjectionInfo "END" /////////


    // /////// AUDIO/VIDEO/IMAGE ProjectionInfo "BEGIN" /////////

    public static Cursor getCursorByUri(ContentResolverWrapper cr, Uri uri) {
        // Only the DATA column is requested from whatever URI the caller supplies;
        // Audio.Media.DATA is the shared MediaColumns.DATA name, so the projection is not tied to
        // the audio table.
        String[] projection = new String[] {
                Audio.Media.DATA
            };
        // The returned cursor can be null and belongs to the caller, who must close it; the same
        // holds for every cursor-returning query below.
        return cr.query(uri, projection, null, null, null);
    }

    public static Cursor getAudioCursorById(ContentResolverWrapper cr, long id) {
        // Appending the id to the table URI selects a single row by path, so no selection clause
        // or arguments are needed.
        return cr.query(Uri.withAppendedPath(Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)),
                AUDIO_PROJECTION_W_METADATA, null, null, null);
    }

    public static Cursor getAudioCursorByPlayqueueUri(ContentResolverWrapper cr, Uri uri) {
        // The projection requires the given URI to expose _id and track_uri columns; no selection
        // is applied, so every row the URI yields is returned.
        return cr.query(uri, AUDIO_PROJECTION_W_METADATA_FOR_PLAYQUEUE, null, null, null);
    }

    public static Cursor getAudioCursorByData(ContentResolverWrapper cr, String data) {
        // The path is matched exactly through a bound argument, so quotes in a file name need no
        // escaping; if several rows share the path all come back, and the metadata callers read
        // only the first.
        return cr.query(
                Audio.Media.EXTERNAL_CONTENT_URI, AUDIO_PROJECTION_W_METADATA,
                Audio.Media.DATA + "=?", new String[] {data}, null);
    }

    public static Cursor getAudioAlbumsCursorById(ContentResolverWrapper cr, long album_id) {
        // The album id read from an audio row is appended to the albums URI, giving at most that
        // one album row with its art path.
        return cr.query(Uri.withAppendedPath(Audio.Albums.EXTERNAL_CONTENT_URI, String.valueOf(album_id)),
                AUDIO_ALBUMS_PROJECTION, null, null, null);
    }

    public static Cursor getImageCursorById(ContentResolverWrapper cr, long id) {
        // Same id-by-path pattern as the audio lookup, returning the image projection including
        // ORIENTATION.
        return cr.query(Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)),
                IMAGE_PROJECTION_W_METADATA, null, null, null);
    }

    public static Cursor getImageCursorByData(ContentResolverWrapper cr, String data) {
        // Exact DATA match as in getAudioCursorByData; getImageMetadata with a path reads only the
        // first row of the result.
        return cr.query(
                Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION_W_METADATA,
                Images.Media.DATA + "=?", new String[] {data}, null);
    }

    public static Cursor getImageThumbnailsCursorById(ContentResolverWrapper cr, long id) {
        // Thumbnail rows are keyed by IMAGE_ID rather than their own row id, so the image id goes
        // into a selection argument as decimal text; callers read only the first thumbnail row
        // returned.
        return cr.query(Images.Thumbnails.EXTERNAL_CONTENT_URI, IMAGE_THUMBNAILS_PROJECTION,
                Images.Thumbnails.IMAGE_ID + "=?", new String[] {Long.toString(id)}, null);
    }

    public static Cursor getVideoCursorById(ContentResolverWrapper cr, long id) {
        // Same id-by-path pattern, using the video projection with DURATION and SIZE.
        return cr.query(Uri.withAppendedPath(Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)),
                VIDEO_PROJECTION_W_METADATA, null, null, null);
    }

    public static Cursor getVideoCursorByData(ContentResolverWrapper cr, String data) {
        // Exact DATA match; getVideoMetadata with a path reads only the first row and then uses
        // its _ID for the thumbnail.
        return cr.query(
                Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION_W_METADATA,
                Video.Media.DATA + "=?", new String[] {data}, null);
    }

    public static Cursor getVideoThumbnailsCursorById(ContentResolverWrapper cr, long id) {
        // Same selection pattern as the image thumbnail query, keyed by VIDEO_ID.
        return cr.query(Video.Thumbnails.EXTERNAL_CONTENT_URI, VIDEO_THUMBNAILS_PROJECTION,
                Video.Thumbnails.VIDEO_ID + "=?", new String[] {Long.toString(id)}, null);
    }

    // /////// AUDIO/VIDEO/IMAGE ProjectionInfo "END" /////////


    // /////// CDS ProjectionInfo "BEGIN" /////////
    public static Cursor getDlnaCdsMetadataCursor(ContentResolver cr, String serverDeviceId, String objectId) {
        Cursor c = null;
        // Building the URI and running the query are both inside the try, so an
        // IllegalArgumentException from either is printed and the method returns null; callers
        // must null-check.
        try {
            c = cr.query(DlnaCdsStore.getMetadataUri(serverDeviceId, objectId),
                    DLNA_CDS_METADATA_PROJECTION, null, null, null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return c;
    }

    // In cache mode the system update id is not requested
    public static Cursor getDlnaCdsObjectCursor(ContentResolver cr, String serverDeviceId, String objectId, boolean cacheMode) {
        // The base URI is always built from the server device id and object id; cache mode only
        // adds a query parameter.
        Uri uri = DlnaCdsStore.getObjectUri(serverDeviceId, objectId);
        if (cacheMode) {
            // buildUpon works on a copy, so the URI returned by getObjectUri is left unchanged and
            // only the rebuilt one carries OPTION_SYSTEM_UPDATE_ID=false.
            Uri.Builder builder = uri.buildUpon();
            builder.appendQueryParameter(DlnaCdsStore.OPTION_SYSTEM_UPDATE_ID, "false");
            uri = builder.build();
        }
        return cr.query(uri, DLNA_CDS_OBJECT_PROJECTION, null, null, null);
    }

    // Containers and video items only
    public static Cursor getDlnaCdsMovieCursor(ContentResolver cr, String serverDeviceId, String objectId) {
        Uri uri = DlnaCdsStore.getObjectUri(serverDeviceId, objectId);
        // LIKE with a trailing % is a prefix match on CLASS, so any class value that begins with
        // the container or video-item constant is kept, including longer subclass names.
        final String where =
                DlnaCdsStore.CLASS + " like '" + DlnaCdsStore.OBJECT_CONTAINER + "%'"
                        + " or "
                        + DlnaCdsStore.CLASS + " like '" + DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM + "%'";
        // Unlike the metadata query this one names the object projection, so only RES, ALBUM_ART,
        // DURATION, ARTIST, ALBUM and DATE are requested.
        return cr.query(uri, DLNA_CDS_OBJECT_PROJECTION, where, null, null);
    }

    public static int getDlnaCdsObjectTotalMatches(Cursor c) {
        // Returns -1 when the cursor carries no extras at all; if extras exist but lack
        // TotalMatches, Bundle.getInt yields 0, so -1 and 0 mean different things to callers.
        int totalMatches = -1;
        Bundle extras = c.getExtras();
        if (extras != null) {
            totalMatches = extras.getInt("TotalMatches");
        }
        return totalMatches;
    }
    // /////// CDS ProjectionInfo "END" /////////


    public static Map<String, String> getMetadata(ContentResolverWrapper cr, long id, String uri, int mediaType) {
        // Stays null only when the id is negative and the uri is null or empty; every other path
        // returns a map, which may be empty if no row matched.
        Map<String, String> metadata = null;

        switch (mediaType) {
        // A non-negative id always wins over the uri: for example VIDEO with id -1 and a non-empty
        // path goes to the path lookup, while id 0 ignores the path entirely.
        case VIDEO:
            if (id >= 0L) {
                metadata = getVideoMetadata(cr, id);
            } else {
                if ((uri != null) && (uri.length() > 0)) {
                    metadata = getVideoMetadata(cr, uri);
                }
            }
            break;
        case IMAGE:
            // Same choice for images; note that the id lookup adds no THUMB_DATA entry while the
            // path lookup does.
            if (id >= 0L) {
                metadata = getImageMetadata(cr, id);
            } else {
                if ((uri != null) && (uri.length() > 0)) {
                    metadata = getImageMetadata(cr, uri);
                }
            }
            break;
        // Unknown media types share this branch through default, so they are looked up as audio.
        case AUDIO:
        default:
            if (id >= 0) {
                // The id lookup also adds ALBUM_ART; the path lookup below does not.
                metadata = getAudioMetadata(cr, id);
            } else {
                if ((uri != null) && (uri.length() > 0)) {
                    metadata = getAudioMetadata(cr, uri);
                }
            }
            break;
        }

        return metadata;
    }

    public static Map<String, String> getAudioMetadata(ContentResolverWrapper cr, long id) {
        // Runs up to two queries: the audio row by id, then the albums row for that row's
        // ALBUM_ID, both writing into one map.
        if (DEBUG) {
            Log.d(TAG, "getAudioMetadataById - " + id);
        }
        final Map<String, String> metadata = new HashMap<String, String>();
        final Cursor audioCursor = getAudioCursorById(cr, id);

        if (audioCursor != null) {
            // An empty or unpositionable cursor leaves the map empty; the method still returns it,
            // never null.
            if ((audioCursor.getCount() > 0) && audioCursor.moveToFirst()) {
                getAudioMetadata(audioCursor, metadata);
                // ALBUM_ID is read from the audio row but not copied into the map by
                // getAudioMetadata(Cursor); it only drives the album query.
                int index = audioCursor.getColumnIndex(Audio.Media.ALBUM_ID);
                if (index >= 0) {
                    long album_id = audioCursor.getLong(index);
                    Cursor audioAlbumsCursor = getAudioAlbumsCursorById(cr, album_id);
                    if (audioAlbumsCursor != null) {
                        // getAudioAlbumsMetadata moves to the first row itself, so the count check
                        // here is what keeps it off an empty cursor.
                        if (audioAlbumsCursor.getCount() > 0) {
                            getAudioAlbumsMetadata(audioAlbumsCursor, metadata);
                        }
                        audioAlbumsCursor.close();
                    }
                }
            }
            // Closed only after the album lookup, because ALBUM_ID was read from this cursor's
            // current row.
            audioCursor.close();
        }
        return metadata;
    }

    public static Map<String, String> getAudioMetadata(ContentResolverWrapper cr, String uri) {
        // This log has no DEBUG guard; the uri is matched against the DATA column as an exact
        // path, and no album or thumbnail query follows.
        Log.d(TAG, "getAudioMetadataByData - " + uri);
        final Map<String, String> metadata = new HashMap<String, String>();
        final Cursor audioCursor = getAudioCursorByData(cr, uri);

        if (audioCursor != null) {
            if ((audioCursor.getCount() > 0) && audioCursor.moveToFirst()) {
                getAudioMetadata(audioCursor, metadata);
            }
            audioCursor.close();
        }
        return metadata;
    }

    public static void getAudioMetadata(Cursor c, Map<String, String> metadata) {
        // Copies the current row only, so the caller must already have moved the cursor onto a
        // row. A column is added only when the cursor has it, and every value is read with
        // getString, so DURATION and SIZE arrive as decimal text, e.g. a duration of 215000
        // becomes "215000".
        int index;

        index = c.getColumnIndex(Audio.Media._ID);
        if (index >= 0) {
            metadata.put(Audio.Media._ID, c.getString(index));
        }
        index = c.getColumnIndex(Audio.Media.DATA);
        if (index >= 0) {
            metadata.put(Audio.Media.DATA,  c.getString(index));
        }
        index = c.getColumnIndex(Audio.Media.MIME_TYPE);
        if (index >= 0) {
            metadata.put(Audio.Media.MIME_TYPE,  c.getString(index));
        }
        index = c.getColumnIndex(Audio.Media.DURATION);
        if (index >= 0) {
            metadata.put(Audio.Media.DURATION,  c.getString(index));
        }
        index = c.getColumnIndex(Audio.Media.TITLE);
        if (index >= 0) {
            metadata.put(Audio.Media.TITLE,  c.getString(index));
        }
        index = c.getColumnIndex(Audio.Media.ARTIST);
        if (index >= 0) {
            metadata.put(Audio.Media.ARTIST,  c.getString(index));
        }
        index = c.getColumnIndex(Audio.Media.ALBUM);
        if (index >= 0) {
            metadata.put(Audio.Media.ALBUM,  c.getString(index));
        }
        index = c.getColumnIndex(Audio.Media.SIZE);
        if (index >= 0) {
            metadata.put(Audio.Media.SIZE, c.getString(index));
        }
    }

    public static void getRemoteAudioMetadata(Cursor c, Map<String, String> metadata) {
        // Same copying as getAudioMetadata(Cursor), but both the cursor column and the map key are
        // the HueyMediaColumns names, so the resulting map uses those names rather than MediaStore
        // constants; the cursor must already be on a row.
        int index;

        index = c.getColumnIndex(HueyMediaColumns.AUDIO_ID.getColumnName());
        if (index >= 0) {
            metadata.put(HueyMediaColumns.AUDIO_ID.getColumnName(), c.getString(index));
        }
        index = c.getColumnIndex(HueyMediaColumns.AUDIO_DATA.getColumnName());
        if (index >= 0) {
            metadata.put(HueyMediaColumns.AUDIO_DATA.getColumnName(),  c.getString(index));
        }
        index = c.getColumnIndex(HueyMediaColumns.AUDIO_MIME_TYPE.getColumnName());
        if (index >= 0) {
            metadata.put(HueyMediaColumns.AUDIO_MIME_TYPE.getColumnName(),  c.getString(index));
        }
        index = c.getColumnIndex(HueyMediaColumns.AUDIO_DURATION.getColumnName());
        if (index >= 0) {
            metadata.put(HueyMediaColumns.AUDIO_DURATION.getColumnName(),  c.getString(index));
        }
        index = c.getColumnIndex(HueyMediaColumns.AUDIO_TITLE.getColumnName());
        if (index >= 0) {
            metadata.put(HueyMediaColumns.AUDIO_TITLE.getColumnName(),  c.getString(index));
        }
        index = c.getColumnIndex(HueyMediaColumns.AUDIO_ARTIST.getColumnName());
        if (index >= 0) {
            metadata.put(HueyMediaColumns.AUDIO_ARTIST.getColumnName(),  c.getString(index));
        }
        index = c.getColumnIndex(HueyMediaColumns.AUDIO_ALBUM.getColumnName());
        if (index >= 0) {
            metadata.put(HueyMediaColumns.AUDIO_ALBUM.getColumnName(),  c.getString(index));
        }
        index = c.getColumnIndex(HueyMediaColumns.AUDIO_SIZE.getColumnName());
        if (index >= 0) {
            metadata.put(HueyMediaColumns.AUDIO_SIZE.getColumnName(), c.getString(index));
        }
    }

    // If AlbumId is exist, extracting Albums-data will be needed
    public static void getAudioAlbumsMetadata(Cursor c, Map<String, String> metadata) {
        // Moves to the first row and ignores the result, so on an empty cursor getString would be
        // reached off any row; getAudioMetadata checks getCount before calling this.
        c.moveToFirst();
        int index;
        index = c.getColumnIndex(Audio.AlbumColumns.ALBUM_ART);
        if (index >= 0) {
            metadata.put(Audio.AlbumColumns.ALBUM_ART, c.getString(index));
        }
    }

    public static Map<String, String> getVideoMetadata(ContentResolverWrapper cr, String uri) {
        // Finds the video by exact DATA path, copies its row, then reads the row's _ID to fetch a
        // thumbnail path into THUMB_DATA.
        Log.d(TAG, "getVideoMetadataByData - " + uri);
        final Map<String, String> metadata = new HashMap<String, String>();
        int index = 0;
        long id;
        final Cursor c = getVideoCursorByData(cr, uri);
        if (c != null) {
            // Only the first matching row is copied even when several videos share the path.
            if (c.getCount() > 0) {
                c.moveToFirst();
                getVideoMetadata(c, metadata);
                index = c.getColumnIndex(Video.Media._ID);
                if (index >= 0) {
                    id = c.getLong(index);
                    // The thumbnail id comes from the found row, since this overload was given
                    // only a path.
                    Cursor thumbCur = getVideoThumbnailsCursorById(cr, id);
                    if (thumbCur != null) {
                        if (thumbCur.getCount() > 0) {
                            thumbCur.moveToFirst();
                            getVideoThumbnailsMetadata(thumbCur, metadata);
                        }
                        // The thumbnail cursor is closed whether or not it had rows, and before
                        // the video cursor.
                        thumbCur.close();
                    }
                }
            }
            c.close();
        }
        return metadata;
    }

    public static Map<String, String> getVideoMetadata(ContentResolverWrapper cr, long id) {
        // One video row by id plus its thumbnail; the result is an empty map when the id matches
        // nothing.
        if (DEBUG) {
            Log.d(TAG, "getVideoMetadataById - " + id);
        }
        final Map<String, String> metadata = new HashMap<String, String>();
        final Cursor c = getVideoCursorById(cr, id);

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                getVideoMetadata(c, metadata);

                // The argument id is used directly for the thumbnail query, so no _ID column needs
                // to be read back here.
                Cursor thumbCur = getVideoThumbnailsCursorById(cr, id);
                if (thumbCur != null) {
                    if (thumbCur.getCount() > 0) {
                        thumbCur.moveToFirst();
                        getVideoThumbnailsMetadata(thumbCur, metadata);
                    }
                    thumbCur.close();
                }
            }
            c.close();
        }
        return metadata;
    }

    public static void getVideoMetadata(Cursor c, Map<String, String> metadata) {
        // If the cursor is not on a row, the first column read throws
        // CursorIndexOutOfBoundsException, which is caught and logged; entries already copied
        // before a throw stay in the map.
        int index = 0;
        try {
            index = c.getColumnIndex(Video.Media._ID);
            if (index >= 0) {
                // _ID is read with getInt and written back as decimal text, for example 42 becomes
                // "42"; the other columns are copied through getString.
                metadata.put(Video.Media._ID, Integer.toString(c.getInt(index)));
            }
            index = c.getColumnIndex(Video.Media.DATA);
            if (index >= 0) {
                metadata.put(Video.Media.DATA,  c.getString(index));
            }
            index = c.getColumnIndex(Video.Media.MIME_TYPE);
            if (index >= 0) {
                metadata.put(Video.Media.MIME_TYPE,  c.getString(index));
            }
            index = c.getColumnIndex(Video.Media.DURATION);
            if (index >= 0) {
                metadata.put(Video.Media.DURATION,  c.getString(index));
            }
            index = c.getColumnIndex(Video.Media.TITLE);
            if (index >= 0) {
                metadata.put(Video.Media.TITLE,  c.getString(index));
            }
            index = c.getColumnIndex(Video.Media.SIZE);
            if (index >= 0) {
                metadata.put(Video.Media.SIZE, c.getString(index));
            }
        } catch (CursorIndexOutOfBoundsException e) {
            Log.d(TAG, "CursorIndexOutOfBoundsException - " + e.toString());
        }
    }

    public static void getRemoteVideoMetadata(Cursor c, Map<String, String> metadata) {
        // Same structure as getVideoMetadata(Cursor) with HueyMediaColumns names for both lookup
        // and map key; an unpositioned cursor is logged and not rethrown.
        int index;
        try {
            index = c.getColumnIndex(HueyMediaColumns.VIDEO_ID.getColumnName());
            if (index >= 0) {
                // The id goes through getInt and Integer.toString, matching how the local video
                // _ID is stored.
                int mediaId = c.getInt(index);
                metadata.put(HueyMediaColumns.VIDEO_ID.getColumnName(), Integer.toString(mediaId));
            }
            index = c.getColumnIndex(HueyMediaColumns.VIDEO_DATA.getColumnName());
            if (index >= 0) {
                metadata.put(HueyMediaColumns.VIDEO_DATA.getColumnName(),  c.getString(index));
            }
            index = c.getColumnIndex(HueyMediaColumns.VIDEO_MIME_TYPE.getColumnName());
            if (index >= 0) {
                metadata.put(HueyMediaColumns.VIDEO_MIME_TYPE.getColumnName(),  c.getString(index));
            }
            index = c.getColumnIndex(HueyMediaColumns.VIDEO_DURATION.getColumnName());
            if (index >= 0) {
                metadata.put(HueyMediaColumns.VIDEO_DURATION.getColumnName(),  c.getString(index));
            }
            index = c.getColumnIndex(HueyMediaColumns.VIDEO_TITLE.getColumnName());
            if (index >= 0) {
                metadata.put(HueyMediaColumns.VIDEO_TITLE.getColumnName(),  c.getString(index));
            }
            index = c.getColumnIndex(HueyMediaColumns.VIDEO_SIZE.getColumnName());
            if (index >= 0) {
                metadata.put(HueyMediaColumns.VIDEO_SIZE.getColumnName(), c.getString(index));
            }
        } catch (CursorIndexOutOfBoundsException e) {
            Log.d(TAG, "CursorIndexOutOfBoundsException - " + e.toString());
        }
    }

    public static void getVideoThumbnailsMetadata(Cursor c, Map<String, String> metadata) {
        // Stores the path under THUMB_DATA only when it is non-null and non-empty, so a missing
        // thumbnail leaves no key at all rather than an empty value; the cursor must be on a row.
        int index;
        String thumbData = null;

        index = c.getColumnIndex(Video.Thumbnails.DATA);
        if (index >= 0) {
            thumbData = c.getString(index);
        }
        if ((thumbData != null) && (thumbData.length() > 0)) {
            metadata.put(THUMB_DATA, thumbData);
        }
    }

    public static Map<String, String> getImageMetadata(ContentResolverWrapper cr, long id) {
        // A single query by id: unlike the path overload, no thumbnail query runs here, so
        // THUMB_DATA is never set.
        if (DEBUG) {
            Log.d(TAG, "getImageMetadataById - " + id);
        }
        final Map<String, String> metadata = new HashMap<String, String>();
        final Cursor c = getImageCursorById(cr, id);

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                getImageMetadata(c, metadata);
            }
            c.close();
        }
        return metadata;
    }

    public static Map<String, String> getImageMetadata(ContentResolverWrapper cr, String data) {
        // Path lookup that copies the image row, then reads its _ID to add a thumbnail path,
        // mirroring getVideoMetadata with a path.
        if (DEBUG) {
            Log.d(TAG, "getImageMetadataByData - " + data);
        }
        final Map<String, String> metadata = new HashMap<String, String>();
        long id;
        int index;
        final Cursor c = getImageCursorByData(cr, data);

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                getImageMetadata(c, metadata);

                index = c.getColumnIndex(Images.Media._ID);
                if (index >= 0) {
                    id = c.getLong(index);
                    Cursor thumbCur = getImageThumbnailsCursorById(cr, id);
                    // The thumbnail cursor is closed whether or not it had rows; an image with no
                    // thumbnail simply has no THUMB_DATA key.
                    if (thumbCur != null) {
                        if (thumbCur.getCount() > 0) {
                            thumbCur.moveToFirst();
                            getImageThumbnailsMetadata(thumbCur, metadata);
                        }
                        thumbCur.close();
                    }
                }
            }
            c.close();
        }
        return metadata;
    }

    public static void getImageMetadata(Cursor c, Map<String, String> metadata) {
        // Copies the current row; the cursor must already be positioned. ORIENTATION comes through
        // getString, so a rotation of 90 degrees is stored as "90".
        int index = c.getColumnIndex(Images.Media._ID);
        if (index >= 0) {
            metadata.put(Images.Media._ID, c.getString(index));
        }
        index = c.getColumnIndex(Images.Media.DATA);
        if (index >= 0) {
            metadata.put(Images.Media.DATA,  c.getString(index));
        }
        index = c.getColumnIndex(Images.Media.MIME_TYPE);
        if (index >= 0) {
            metadata.put(Images.Media.MIME_TYPE,  c.getString(index));
        }
        index = c.getColumnIndex(Images.Media.TITLE);
        if (index >= 0) {
            metadata.put(Images.Media.TITLE,  c.getString(index));
        }
        index = c.getColumnIndex(Images.Media.ORIENTATION);
        if (index >= 0) {
            metadata.put(Images.Media.ORIENTATION,  c.getString(index));
        }
    }

    public static void getRemoteImageMetadata(Cursor c, Map<String, String> metadata) {
        // Unlike the other copiers this one positions the cursor itself: a null or empty cursor
        // returns at once with the map untouched, and any earlier position is replaced by the
        // first row.
        int index;
        if ((c == null) || !c.moveToFirst()) {
            return;
        }
        index = c.getColumnIndex(HueyMediaColumns.IMAGE_ID.getColumnName());
        if (index >= 0) {
            metadata.put(HueyMediaColumns.IMAGE_ID.getColumnName(), c.getString(index));
        }
        index = c.getColumnIndex(HueyMediaColumns.IMAGE_DATA.getColumnName());
        if (index >= 0) {
            metadata.put(HueyMediaColumns.IMAGE_DATA.getColumnName(),  c.getString(index));
        }
        index = c.getColumnIndex(HueyMediaColumns.IMAGE_MIME_TYPE.getColumnName());
        if (index >= 0) {
            metadata.put(HueyMediaColumns.IMAGE_MIME_TYPE.getColumnName(),  c.getString(index));
        }
        index = c.getColumnIndex(HueyMediaColumns.IMAGE_TITLE.getColumnName());
        if (index >= 0) {
            metadata.put(HueyMediaColumns.IMAGE_TITLE.getColumnName(),  c.getString(index));
        }
        index = c.getColumnIndex(HueyMediaColumns.IMAGE_ORIENTATION.getColumnName());
        if (index >= 0) {
            metadata.put(HueyMediaColumns.IMAGE_ORIENTATION.getColumnName(),  c.getString(index));
        }
    }

    public static void getImageThumbnailsMetadata(Cursor c, Map<String, String> metadata) {
        // Same rule as the video thumbnail copier: only a non-empty path is stored under
        // THUMB_DATA, and the cursor must already be on a row.
        int index;
        String thumbData = null;

        index = c.getColumnIndex(Images.Thumbnails.DATA);
        if (index >= 0) {
            thumbData = c.getString(index);
        }
        if ((thumbData != null) && (thumbData.length() > 0)) {
            metadata.put(THUMB_DATA, thumbData);
        }
    }

    public static long getImageId(String uri, ContextWrapper contextWrapper) {
        // Uses the ContextWrapper's own ContentResolver rather than the wrapper the other lookups
        // take, asks only for _ID where DATA equals the given path, and returns -1 when the cursor
        // is null or no row matches.
        long id = -1L;
        Cursor c = contextWrapper.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { Images.Media._ID },
                Images.Media.DATA + "=?", new String[] { uri }, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                int index = c.getColumnIndex(Images.Media._ID);
                if (index >= 0) {
                    id = c.getLong(index);
                }
            }
            c.close();
        }
        Log.d(TAG, "getImageId() exit - [" + id + "]);");
        return id;
    }

    public static String getImageThumbnailData(long id, ContextWrapper contextWrapper) {
        // A negative id skips the query and returns null, so a -1 from getImageId passes straight
        // through; otherwise the first thumbnail row for IMAGE_ID supplies the path, and null also
        // results when there is none.
        String thumbPath = null;
        int index;
        if (id >= 0) {
            Cursor c = contextWrapper.getContentResolver().query(Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    new String[] {Images.Thumbnails.DATA},
                    Images.Thumbnails.IMAGE_ID + "=?", new String[] {Long.toString(id)}, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    index = c.getColumnIndex(Images.Thumbnails.DATA);
                    if (index >= 0) {
                        thumbPath = c.getString(index);
                    }
                }
                c.close();
            }
        }
        Log.v(TAG, "getImageThumbnailData/out - [" + thumbPath + "]");
        return thumbPath;
    }

    public static String getThumbnailImageUri(Cursor c, String mimeType) {
        // Walks res, res-1, res-2 and so on, stopping at the first res column the cursor lacks,
        // and returns the first res value whose protocolInfo contains mimeType, or null; the
        // cursor must be on a row.
        String resTagName, protocolInfoTagName;
        int i;

        for (i = 0; true; i++) {
            resTagName = getResTagName(i);
            int resIdx = c.getColumnIndex(resTagName);
            if (resIdx < 0) {
                break;
            }
            // Each res column has a companion named by appending @protocolInfo, for example
            // res-1@protocolInfo; a res without that companion is skipped and the walk continues.
            protocolInfoTagName = resTagName + "@protocolInfo";
            int pidx = c.getColumnIndex(protocolInfoTagName);
            if (pidx >= 0) {
                String pinfo = c.getString(pidx);
                // Containment, not equality: a mimeType of image/jpeg matches any protocolInfo
                // string holding that text, so the earliest such res wins.
                if ((pinfo != null) && pinfo.contains(mimeType)) {
                    return c.getString(resIdx);
                }
            }
        }
        return null;
    }

    public static String getThumbnailImageUri(Map<String, String> resMap, String mimeType) {
        // Tests each entry's key (protocolInfo, as getResMap builds the map) for mimeType and
        // returns the value (res URI) of the first match, or null for a null map or no match;
        // with a LinkedHashMap that means insertion order, with a HashMap the order is unspecified.
        String thumbnailUri = null;
        if (resMap != null) {
            Iterator<Entry<String, String>> ite = resMap.entrySet().iterator();
            while (ite.hasNext()) {
                Entry<String, String> entry = ite.next();
                String pinfo = entry.getKey();
                if ((pinfo != null) && pinfo.contains(mimeType)) {
                    thumbnailUri = entry.getValue();
                    break;
                }
            }
        }
        return thumbnailUri;
    }

    static String getResTagName(int i) {
        // Index 0 maps to the bare RES name and any other index to RES followed by a dash and the
        // index, for example 2 gives RES-2.
        if (i == 0) {
            return DlnaCdsStore.RES;
        } else {
            return DlnaCdsStore.RES + "-" + i;
        }
    }

    public static Map<String, String> getResMap(Cursor c) {
        // LinkedHashMap keeps entries in tag order. The map is keyed by protocolInfo with the res
        // URI as value, so a repeated protocolInfo replaces the earlier URI while keeping its
        // first position.
        Map<String, String> resMap = new LinkedHashMap<String, String>();
        String tag, protocolInfoTag;
        String protocolInfo;
        int i;
        for (i = 0; true; i++) {
            tag = getResTagName(i);
            // getResTagName always returns a name, so the walk actually ends at the first index
            // whose protocolInfo or res column is missing, null or empty.
            if (tag == null) {
                break;
            }

            protocolInfoTag = tag + "@protocolInfo";
            int pidx = c.getColumnIndex(protocolInfoTag);
            // Unlike getThumbnailImageUri, any gap stops the walk: if res-1 lacks its protocolInfo
            // column, res-2 is never read.
            if (pidx < 0) {
                break;
            }

            protocolInfo = c.getString(pidx);
            if ((protocolInfo == null) || (protocolInfo.length() == 0)) {
                break;
            }

            int resIdx = c.getColumnIndex(tag);
            if (resIdx < 0) {
                break;
            }

            String res = c.getString(resIdx);
            if ((res == null) || (res.length() == 0)) {
                break;
            }
            resMap.put(protocolInfo, res);
        }

        // Logging only; each entry's value is printed as res and its key as res@protocolInfo.
        Iterator<Entry<String, String>> iter = resMap.entrySet().iterator();
        i = 0;
        while (iter.hasNext()) {
            Entry<String, String> resAndPinfo = iter.next();
            Log.v(TAG, "res - index = [" + i + "], res = [" + resAndPinfo.getValue() + "], res@protocolInfo: [" + resAndPinfo.getKey() + "]");
            i++;
        }
        return resMap;
    }

    public static Map<String, String> getMetadataMap(Cursor c) {
        // Copies a fixed set of content-directory columns from the current row; absent columns add
        // no key and a null cursor yields an empty map. The caller must already have positioned
        // the cursor.
        Map<String, String> metadataMap = new HashMap<String, String>();
        int index;
        if (c != null) {
            index = c.getColumnIndex(DlnaCdsStore.ID);
            if (index >= 0) {
                metadataMap.put(DlnaCdsStore.ID, c.getString(index));
            }
            index = c.getColumnIndex(DlnaCdsStore.PARENT_ID);
            if (index >= 0) {
                metadataMap.put(DlnaCdsStore.PARENT_ID, c.getString(index));
            }
            index = c.getColumnIndex(DlnaCdsStore.RESTRICTED);
            if (index >= 0) {
                metadataMap.put(DlnaCdsStore.RESTRICTED, c.getString(index));
            }
            index = c.getColumnIndex(DlnaCdsStore.DATE);
            if (index >= 0) {
                metadataMap.put(DlnaCdsStore.DATE, c.getString(index));
            }
            index = c.getColumnIndex(DlnaCdsStore.CLASS);
            if (index >= 0) {
                metadataMap.put(DlnaCdsStore.CLASS, c.getString(index));
            }
            index = c.getColumnIndex(DlnaCdsStore.TITLE);
            if (index >= 0) {
                metadataMap.put(DlnaCdsStore.TITLE, c.getString(index));
            }
            index = c.getColumnIndex(DlnaCdsStore.ARTIST);
            if (index >= 0) {
                metadataMap.put(DlnaCdsStore.ARTIST, c.getString(index));
            }
            index = c.getColumnIndex(DlnaCdsStore.ALBUM);
            if (index >= 0) {
                metadataMap.put(DlnaCdsStore.ALBUM, c.getString(index));
            }
            index = c.getColumnIndex(DlnaCdsStore.ALBUM_ART);
            if (index >= 0) {
                metadataMap.put(DlnaCdsStore.ALBUM_ART, c.getString(index));
            }
            index = c.getColumnIndex(DlnaCdsStore.PROFILE_ID);
            if (index >= 0) {
                metadataMap.put(DlnaCdsStore.PROFILE_ID, c.getString(index));
            }
            index = c.getColumnIndex(DlnaCdsStore.DURATION);
            if (index >= 0) {
                metadataMap.put(DlnaCdsStore.DURATION, c.getString(index));
            }

            // Verbose log of every collected pair, in HashMap iteration order.
            Iterator<Entry<String, String>> ite = metadataMap.entrySet().iterator();
            while (ite.hasNext()) {
                Entry<String, String> entry = ite.next();
                Log.v(TAG, "k = [" + entry.getKey() + "], v = [" + entry.getValue() + "]");
            }
        }
        return metadataMap;
    }
    // ============== CDS accessing  "END"===============

    public static void activateCdsCursor(Cursor c, boolean activate) {
        // Encodes the flag as 1 for true and 0 for false under SetBgThreadStatus and passes it
        // through Cursor.respond; the reply is ignored and a null cursor does nothing.
        if (c != null) {
            Bundle b = new Bundle();
            b.putInt("SetBgThreadStatus", (activate) ? 1 : 0);
            c.respond(b);
        }
    }

    public static boolean isCdsCursorActivated(Cursor c) {
        // Reports true only when the reply to a GetBgThreadStatus request carries the int 1 under
        // that key; a null cursor, a null reply or any other value gives false.
        boolean isActivated = false;

        if (c != null) {
            Bundle req = new Bundle();
            Bundle resp;

            // The request puts the key as a boolean, while the reply is read with getInt under the
            // same key.
            req.putBoolean("GetBgThreadStatus", false);
            resp = c.respond(req);

            if (resp != null) {
                if (resp.getInt("GetBgThreadStatus") == 1) {
                    isActivated = true;
                } else {
                    isActivated = false;
                }
            }
        }
        return isActivated;
    }

    // ============== DeviceContainerUri accessing [BEGIN] ===============
    public static boolean isServerConnected(ContentResolver cr, String deviceUdn) {
        // A null UDN returns false without querying the device table.
        boolean isConnected = false;
        if (deviceUdn == null) {
            isConnected =  false;
        } else {
            // The LIKE pattern wraps MEDIA_SERVER in colons, so it matches device types that
            // contain that token between colons anywhere in the string.
            Cursor cursor = cr.query(UpnpServiceCp.CONTENT_URI, UpnpServiceCp.PROJECTION,
                    UpnpServiceCp.DEVICE_TYPE + " like '%:" + UpnpServiceCp.MEDIA_SERVER + ":%'", null, null);
            Bundle bundle = new Bundle();
            // This request is sent on the cursor before its rows are counted, so whatever it
            // causes in the cursor happens before the scan; its reply is not read.
            bundle.putInt(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT, 16385);
            if (cursor != null) {
                cursor.respond(bundle);
                int count = cursor.getCount();
                // Rows are scanned in order; the first row whose UDN equals deviceUdn decides the
                // answer, with DEVICE_STATE 1 meaning connected. No matching row leaves false.
                for (int i = 0; i < count; i++) {
                    if(cursor.moveToPosition(i)) {
                        String udn = cursor.getString(cursor.getColumnIndex(UpnpServiceCp.UDN));
                        if (deviceUdn.equals(udn)) {
                            int result = cursor.getInt(cursor.getColumnIndex(UpnpServiceCp.DEVICE_STATE));
                            if (result == 1) {
                                isConnected = true;
                            } else {
                                isConnected = false;
                            }
                            break;
                        }
                    }
                }
                cursor.close();
            }
            if (FUNCTION) Log.d(TAG, "isServerConnected(udn=[" + deviceUdn + "]): " + isConnected);
        }
        return isConnected;
    }

    public static boolean isRendererConnected(ContentResolver cr, String deviceUdn) {
        // Same scan as isServerConnected, but over renderer-type rows and without the respond
        // request.
        boolean isConnected = false;
        if (deviceUdn == null) {
            isConnected =  false;
        } else {
            Cursor cursor = cr.query(UpnpServiceCp.CONTENT_URI, UpnpServiceCp.PROJECTION,
                    UpnpServiceCp.DEVICE_TYPE + " like '%:" + UpnpServiceCp.MEDIA_RENDERER + ":%'", null, null);
            if (cursor != null) {
                int count = cursor.getCount();
                for (int i = 0; i < count; i++) {
                    if(cursor.moveToPosition(i)) {
                        String udn = cursor.getString(cursor.getColumnIndex(UpnpServiceCp.UDN));
                        if (deviceUdn.equals(udn)) {
                            int result = cursor.getInt(cursor.getColumnIndex(UpnpServiceCp.DEVICE_STATE));
                            String strMac =  cursor.getString(cursor.getColumnIndex(UpnpServiceCp.MAC_ADDRESS));
                            // Connected needs both DEVICE_STATE 1 and a non-empty MAC_ADDRESS; a
                            // renderer in state 1 with a null or empty MAC reports false.
                            if (result == 1 && strMac != null &&  ! strMac.equals("")) {
                                isConnected = true;
                            } else {
                                isConnected = false;
                            }
                            break;
                        }
                    }
                }
                cursor.close();
            }
            if (FUNCTION) Log.d(TAG, "isRendererConnected(udn=[" + deviceUdn + "]): " + isConnected);
        }
        return isConnected;
    }

    public static int getRendererCount(ContentResolver cr) {
        // Counts every renderer-type row regardless of its DEVICE_STATE; 0 when the cursor is
        // null.
        int count = 0;
        Cursor cursor = cr.query(UpnpServiceCp.CONTENT_URI, UpnpServiceCp.PROJECTION,
                UpnpServiceCp.DEVICE_TYPE + " like '%:" + UpnpServiceCp.MEDIA_RENDERER + ":%'", null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public static RendererInfo getRendererInfoFromUdn(ContentResolver cr, String deviceUdn) {
        // Always returns a new RendererInfo, never null; when the resolver or UDN is missing or no
        // row matches, its MAC and IP keep whatever defaults RendererInfo gives them.
        RendererInfo rendererInfo = new RendererInfo();
        if (cr != null && deviceUdn != null && deviceUdn.length() > 0) {
            Cursor cursor = cr.query(UpnpServiceCp.CONTENT_URI, UpnpServiceCp.PROJECTION,
                    UpnpServiceCp.DEVICE_TYPE + " like '%:" + UpnpServiceCp.MEDIA_RENDERER + ":%'", null, null);
            if (cursor != null) {
                int count = cursor.getCount();
                for (int i = 0; i < count; i++) {
                    if(cursor.moveToPosition(i)) {
                        String udn = cursor.getString(cursor.getColumnIndex(UpnpServiceCp.UDN));
                        if (deviceUdn.equals(udn)) {
                            // MAC_ADDRESS and HOST of the first matching row are copied unchanged;
                            // convertMacAddress is not applied here.
                            rendererInfo.setMac(cursor.getString(cursor.getColumnIndex(UpnpServiceCp.MAC_ADDRESS)));
                            rendererInfo.setIp(cursor.getString(cursor.getColumnIndex(UpnpServiceCp.HOST)));
                            break;
                        }
                    }
                }
                cursor.close();
            }
        }
        if (FUNCTION) Log.d(TAG, "getRendererInfoFromUdn(udn=[" + deviceUdn + "]): " + rendererInfo.getMac());
        return rendererInfo;
    }

    public static String convertMacAddress(String rawMac) {
        // Inserts colons at offsets 2, 5, 8, 11 and 14 of the growing buffer, three apart because
        // each pair of characters gains a colon: 001122334455 becomes 00:11:22:33:44:55.
        // StringBuffer.insert needs each offset within the current length, so the input needs at
        // least 10 characters; null or empty input returns null.
        String convertedMac = null;
        if (rawMac != null && rawMac.length() > 0) {
            final StringBuffer macBuffer = new StringBuffer(rawMac);
            if (macBuffer != null) {
                for (int i = 2; i <= 14; i += 3) {
                    macBuffer.insert(i, ":");
                }
                convertedMac = macBuffer.toString();
            }
        }
        return convertedMac;
    }

    public static String getManufacturerFromUdn(ContentResolver cr,  String udn) {
        // Returns the MANUFACTURER of the first renderer row whose UDN matches, or null when the
        // resolver or UDN is missing or nothing matches.
        String manufacturer = null;
        if ( cr != null && udn != null && udn.length() > 0) {
            Cursor cursor = cr.query(UpnpServiceCp.CONTENT_URI, UpnpServiceCp.PROJECTION,
                    UpnpServiceCp.DEVICE_TYPE + " like '%:" + UpnpServiceCp.MEDIA_RENDERER + ":%'", null, null);
            if (cursor != null) {
                int count = cursor.getCount();
                for (int i = 0; i < count; i++) {
                    if(cursor.moveToPosition(i)) {
                        String tmpUdn = cursor.getString(cursor.getColumnIndex(UpnpServiceCp.UDN));
                        if (udn.equals(tmpUdn)) {
                            manufacturer = cursor.getString(cursor.getColumnIndex(UpnpServiceCp.MANUFACTURER));
                            break;
                        }
                    }
                }
                cursor.close();
            }
        }
        if (FUNCTION) Log.d(TAG, "getManufacturerFromUdn(udn=[" + udn + "]): " + manufacturer);
        return manufacturer;
    }

    public static String getModelNameFromUdn(ContentResolver cr, String udn) {
        // Same scan as getManufacturerFromUdn, reading MODEL_NAME instead; null when not found.
        String modelName = null;
        if ( cr != null && udn != null && udn.length() > 0) {
            Cursor cursor = cr.query(UpnpServiceCp.CONTENT_URI, UpnpServiceCp.PROJECTION,
                    UpnpServiceCp.DEVICE_TYPE + " like '%:" + UpnpServiceCp.MEDIA_RENDERER + ":%'", null, null);
            if (cursor != null) {
                int count = cursor.getCount();
                for (int i = 0; i < count; i++) {
                    if (cursor.moveToPosition(i)) {
                        String tmpUdn = cursor.getString(cursor.getColumnIndex(UpnpServiceCp.UDN));
                        if (udn.equals(tmpUdn)) {
                            modelName = cursor.getString(cursor.getColumnIndex(UpnpServiceCp.MODEL_NAME));
                            break;
                        }
                    }
                }
                cursor.close();
            }
        }
        if (FUNCTION) Log.d(TAG, "getModelNameFromUdn(udn=[" + udn + "]): " + modelName);
        return modelName;
    }

    public static String getFriendlyNameByUdn(ContentResolver cr, String udn, String pType) {
        // Unlike the renderer-only lookups, the caller picks the device type token through pType,
        // and a miss returns the empty string rather than null.
        String friendlyName = null;
        friendlyName = getStringColumnByUdn(cr, udn, pType, UpnpServiceCp.FRIENDLY_NAME);
        return friendlyName;
    }

    public static String getIconUriByUdn(ContentResolver cr, String udn) {
        // Starts as the empty string, which is also the result for a missing resolver or UDN, an
        // unmatched renderer or an empty icon list.
        String iconUri = "";
        if ( cr != null && udn != null && udn.length() > 0) {
            Cursor cursor = cr.query(UpnpServiceCp.CONTENT_URI, UpnpServiceCp.PROJECTION,
                    UpnpServiceCp.DEVICE_TYPE + " like '%:" + UpnpServiceCp.MEDIA_RENDERER + ":%'", null, null);
            if (cursor != null) {
                int count = cursor.getCount();
                for (int i = 0; i < count; i++) {
                    if (cursor.moveToPosition(i)) {
                        String tmpUdn = cursor.getString(cursor.getColumnIndex(UpnpServiceCp.UDN));
                        if (udn.equals(tmpUdn)) {
                            final byte[] iconListBlob = cursor.getBlob(cursor.getColumnIndex(UpnpServiceCp.ICONLIST));
                            if (iconListBlob == null || iconListBlob.length == 0) {
                                Log.w(TAG, "error: there had not been already Renderer.");
                                iconUri = "";
                            } else {
                                // Decodes the ICONLIST blob and takes the URL at the last index,
                                // count minus 1; for a list of three icons that is the one at
                                // index 2.
                                final IconList iconList = IconList.blob2IconList(iconListBlob);
                                iconUri = iconList.getUrl(iconList.getCount()-1);
                            }
                            break;
                        }
                    }
                }
                cursor.close();
            }
        }
        Log.d(TAG, "getIconUri()<out>: iconUri = " + iconUri);
        return iconUri;
    }

    private static String getStringColumnByUdn(ContentResolver cr, String udn, String pType, String column) {
        // Filters rows by pType between colons, returns the named column of the first row whose
        // UDN matches, and falls back to the empty string, not null, in every other case.
        String rst = "";
        if ( cr != null && udn != null && udn.length() > 0) {
           Cursor cursor = cr.query(UpnpServiceCp.CONTENT_URI, UpnpServiceCp.PROJECTION,
                        UpnpServiceCp.DEVICE_TYPE + " like '%:" + pType + ":%'", null, null);
           if (cursor != null) {
               int count = cursor.getCount();
               for (int i = 0; i < count; i++) {
                   if (cursor.moveToPosition(i)) {
                       String tmpUdn = cursor.getString(cursor.getColumnIndex(UpnpServiceCp.UDN));
                       if (udn.equals(tmpUdn)) {
                           rst = cursor.getString(cursor.getColumnIndex(column));
                           break;
                       }
                   }
               }
               cursor.close();
           }
        }
        if (FUNCTION) Log.d(TAG, "getStringFromUdn(udn=[" + udn + "], column=[" + column + "]): " + rst);
        return rst;
    }
    // ============== DeviceContainerUri accessing [END] ===============

    public static ContentResolverWrapper getContentResolverWrapper(ContextWrapper cw) {
        // Delegates to the factory, so callers that hold only a ContextWrapper can get the wrapper
        // type the local media lookups take.
        return ContentResolverWrapperFactory.getContentResolverWrapper(cw);
    }
}
