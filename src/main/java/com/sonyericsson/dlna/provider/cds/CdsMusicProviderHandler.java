/*
 * Answers CDS music content queries: query first checks that the UPnP condition is ready, then
 * sends each URI either to the item browser or, through the music URI matcher's codes, to a track,
 * artist, album or per-artist/per-album listing. Each listing queries the DlnaCdsStore through the
 * content resolver with the fixed column set below, filters and orders it with strings built here,
 * and wraps the result in a CDS cursor type. The artist and album listings clear the shared
 * CdsSearchCacheManager before querying. The per-artist and per-album track listings read that
 * cache to turn the numeric id in the URI back into an artist or album name. This handler only
 * reads and clears that cache.
 */
package com.sonyericsson.dlna.provider.cds;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.draratro.huey.dlna.DlnaCdsStore;
import com.sonyericsson.dlna.provider.AbstractProviderHandler;
import com.sonyericsson.dlna.provider.DeviceInfoManager;
import com.sonyericsson.dlna.provider.UpnpServiceManager;
import com.sonyericsson.dlna.provider.common.ProjectionMapper;
import com.sonyericsson.dlna.provider.common.ProviderUtil;

import java.util.List;

/**
 * Music Provider Handler for Music cds
 */
public class CdsMusicProviderHandler extends AbstractProviderHandler{
    private static final String TAG = "SemcDlna: CdsMusicProviderHandler: ";
    private static final boolean DEBUG = true;
    private static final boolean FUNCTION = true;
    /**
     * Columns always requested from the store, whatever the caller asked for; the caller's
     * projection only becomes a ProjectionInfo that the CdsCrossProcessCursor wrappers receive.
     */
    private static final String[] DLNA_CDS_OBJECT_PROJECTION = new String[] {
        DlnaCdsStore.RES,
        DlnaCdsStore.ALBUM_ART,
        DlnaCdsStore.DURATION,
        DlnaCdsStore.ARTIST,
        DlnaCdsStore.ALBUM,
    };

    /**
     * Returns null when the UPnP condition is not ready, when the URI matches no pattern, or when
     * the store query itself yields null.
     */
    @Override
    public Cursor query(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {

        if (FUNCTION) Log.v(TAG, "query/in");

        Cursor result = null;

        if (UpnpServiceManager.getInstance(context).isConditionReady()) {

            String regex = uri.toString();

            // The items regex is tried against the whole URI string before the matcher, so both
            // the items listing and the single-item form take the listByItems path.
            if (ProviderUtil.PATTERN_MUSIC.matcher(regex).matches()) {
                result = listByItems(
                        context, uri, projection, selection, selectionArgs, sortOrder);

            } else {
                final int matchType = ProviderUtil.MUSIC_URI_MATCHER.match(uri);
                // Each code goes to the handler named in its case, and each handler's doc shows
                // the URI form it serves; an unmatched code leaves result null.
                switch (matchType) {
                    case 301:
                        result = listByTracks(
                                context, uri, projection, selection, selectionArgs, sortOrder);
                        break;
                    case 302:
                        result = listByArtists(
                                context, uri, projection, selection, selectionArgs, sortOrder);
                        break;
                    case 303:
                        result = listByAlbums(
                                context, uri, projection, selection, selectionArgs, sortOrder);
                        break;
                    case 304:
                        result = listByArtistTracks(
                                context, uri, projection, selection, selectionArgs, sortOrder);
                        break;
                    case 305:
                        result = listByArtistAlbums(
                                context, uri, projection, selection, selectionArgs, sortOrder);
                        break;
                    case 306:
                        result = listByAlbumTracks(
                                context, uri, projection, selection, selectionArgs, sortOrder);
                        break;
                    default : break;
                }
            }
        }

        return result;
    }

    /**
     * Music List by Items.<br>
     * query://music/${udn}/items<br>
     * query://music/${udn}/items/${objectId}<br>
     */
    private Cursor listByItems(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        // In the code below, paths[1] serves as the device udn, paths[3] as the object to browse
        // and paths[4] as the ObjectId.
        final String[] paths = ProviderUtil.parseItemUri(uri);
        for (int i = 0; i < paths.length; i++) {
            if (DEBUG) Log.v(TAG, "paths[" + i +"] = " + paths[i]);
        }
        ProjectionMapper.ProjectionInfo projectionInfo =
                ProjectionMapper.generateCdsProjection(projection);
        // The music root of device paths[1] is used only when neither paths[3] nor paths[4] is
        // present; if only paths[4] is set, paths[3] stays null.
        if (paths[3] == null && paths[4] == null) {
            DeviceInfoManager deviceInfoManager = DeviceInfoManager.getInstance();
            String rootPath = deviceInfoManager.getMusicRoot(paths[1]);
            paths[3] = rootPath;
        }
        Uri contentUri = DlnaCdsStore.getObjectUri(paths[1], paths[3]);
        StringBuilder whereClause = new StringBuilder();
        String[] whereArgs = null;
        // With no ObjectId, the like prefixes keep every class value that starts with the
        // container or audio-item class, so subclasses of either also match.
        if (paths[4] == null) {
            // Without ObjectId, list containers and audio items
            whereClause.append(DlnaCdsStore.CLASS)
                .append(" like '")
                .append(DlnaCdsStore.OBJECT_CONTAINER)
                .append("%' or ")
                .append(DlnaCdsStore.CLASS)
                .append(" like '")
                .append(DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM)
                .append("%'");
        } else {
            // With ObjectId, query the single object with cache enabled
            whereClause.append(DlnaCdsStore.ID)
                .append(" = ?");
            whereArgs = new String[] {paths[4]};
            // The cache-enabled URI replaces the object URI only when it is non-null; otherwise
            // the plain object URI is queried.
            Uri tempUri = ProviderUtil.appendUriWithCacheEnabled(contentUri);
            if (tempUri != null) {
                contentUri = tempUri;
            }
        }
        if (DEBUG) Log.v(TAG, "Uri : " + contentUri);
        if (DEBUG) Log.v(TAG, "selection : " + whereClause);
        // whereArgs stays null on the container branch, and no sort order is given, so rows come
        // back in whatever order the store returns them.
        Cursor baseCursor = context.getContentResolver().query(
                contentUri, DLNA_CDS_OBJECT_PROJECTION,
                whereClause.toString(), whereArgs, null);
        Cursor result = null;
        if (baseCursor != null) {
            result = new CdsCrossProcessCursor(baseCursor, projectionInfo, context);
        }
        return result;
    }

    /**
     * Music List by Tracks.<br>
     * query://music/${udn}/tracks<br>
     */
    private Cursor listByTracks(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        ProjectionMapper.ProjectionInfo projectionInfo =
                ProjectionMapper.generateCdsProjection(projection);
        // Searches from container "0" of the device named by the first path segment; the caller's
        // selection, arguments and sort order are not used here or in the other listings.
        Uri contentUri = DlnaCdsStore.getSearchUri(
                uri.getPathSegments().get(0), "0");
        // derivedfrom is the UPnP search operator, so audio items and every class derived from
        // them match.
        String where = DlnaCdsStore.CLASS + " derivedfrom \"" +
                DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM + "\"";
        if (DEBUG) Log.v(TAG, "selection : " + where);
        Cursor baseCursor = context.getContentResolver().query(
                contentUri, DLNA_CDS_OBJECT_PROJECTION, where, null,
                "+" + DlnaCdsStore.TITLE);
        return (baseCursor == null) ? null :
                new CdsCrossProcessCursor(baseCursor, projectionInfo, context);

    }

    /**
     * Music List by Artists.<br>
     * query://music/${udn}/artists<br>
     */
    private Cursor listByArtists(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        // Clearing first drops every id-to-name entry left from an earlier artist or album listing
        // before this listing is built.
        CdsSearchCacheManager.getInstance().clear();
        Uri contentUri = DlnaCdsStore.getSearchUri(
                uri.getPathSegments().get(0), "0");
        String where = DlnaCdsStore.CLASS + " derivedfrom \"" +
            DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM + "\"";
        if (DEBUG) Log.v(TAG, "selection : " + where);
        Cursor baseCursor = context.getContentResolver().query(
                contentUri, DLNA_CDS_OBJECT_PROJECTION, where, null, null);
        // Unlike the track listings, no ProjectionInfo is built or passed and no sort order is
        // requested; the artist cursor gets only the raw rows and the context.
        return (baseCursor != null) ?
                new CdsArtistCursor(baseCursor, context) : null;

    }

    /**
     * Music List by artist tracks.<br>
     * query://music/${udn}/artists/${objectId}/tracks<br>
     */
    private Cursor listByArtistTracks(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        List<String> paths = uri.getPathSegments();
        String[] array = null;
        if (paths != null) {
            array = paths.toArray(new String[0]);
        }
        return (array != null && array.length >= 2) ?
                ListByArtistTracks(context, uri, projection,
                        selection, selectionArgs, sortOrder, array): null;

    }

    /**
     * Reverse queried cds object with artist.
     */
    private Cursor ListByArtistTracks(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, String[] paths) {
        // The id is the second-to-last segment: for [udn, artists, 7, tracks], arrayLen is 4, so
        // paths[2] gives "7".
        final int arrayLen = paths.length;
        String udn = paths[0];
        String objectId = paths[arrayLen - 2];
        ProjectionMapper.ProjectionInfo projectionInfo =
                ProjectionMapper.generateCdsProjection(projection);
        CdsSearchCacheManager manager = CdsSearchCacheManager.getInstance();
        // A non-numeric id segment makes Integer.valueOf throw NumberFormatException; an id absent
        // from the cache gives a null artist, which is still passed as the query argument.
        String artist = manager.get(Integer.valueOf(objectId));
        if (DEBUG)Log.v(TAG, "udn : " + udn + " id : " + objectId + " artist : " + artist);
        // The search covers the whole device from "0", filtered on the artist column and sorted by
        // title ascending.
        Uri contentUri = DlnaCdsStore.getSearchUri(udn, "0");
        Cursor cursor = context.getContentResolver().query(
                contentUri, DLNA_CDS_OBJECT_PROJECTION,
                DlnaCdsStore.ARTIST + " = \"?\"",
                new String[]{artist}, "+" + DlnaCdsStore.TITLE);
        return (cursor == null) ? null :
            new CdsCrossProcessCursor(cursor, projectionInfo, context);

    }

    /**
     * Music List by artist albums.<br>
     * query://music/${udn}/artists/${objectId}/albums<br>
     */
    private Cursor listByArtistAlbums(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        List<String> paths = uri.getPathSegments();
        String[] array = null;
        if (paths != null) {
            array = paths.toArray(new String[0]);
        }
        Cursor result = null;
        // Same segment parsing as listByArtistTracks, done inline; the id again comes from the
        // second-to-last segment and is resolved through the shared cache.
        if (array != null && array.length >= 2) {
            final int arrayLen = array.length;
            String udn = array[0];
            String objectId = array[arrayLen - 2];
            CdsSearchCacheManager manager = CdsSearchCacheManager.getInstance();
            String artist = manager.get(Integer.valueOf(objectId));
            if (DEBUG)Log.v(TAG, "udn : " + udn + " id : " + objectId + " artist : " + artist);
            Uri contentUri = DlnaCdsStore.getSearchUri(udn, "0");
            Cursor cursor = context.getContentResolver().query(
                    contentUri, DLNA_CDS_OBJECT_PROJECTION,
                    DlnaCdsStore.ARTIST + " = \"?\"",
                    new String[]{artist}, "+" + DlnaCdsStore.ALBUM);
            // The resolved artist is handed to the album cursor, and rows are sorted by album;
            // listByAlbums passes null here instead.
            result = (cursor == null) ? null : new CdsAlbumCursor(cursor, artist, context);
        }
        return result;
    }

    /**
     * Music List by All Albums.<br>
     * query://music/${udn}/albums<br>
     */
    private Cursor listByAlbums(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        // Clears the shared cache before querying, as listByArtists does.
        CdsSearchCacheManager.getInstance().clear();
        Uri contentUri = DlnaCdsStore.getSearchUri(
                uri.getPathSegments().get(0), "0");
        String where = DlnaCdsStore.CLASS + " derivedfrom \"" +
            DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM + "\"";
        if (DEBUG) Log.v(TAG, "selection : " + where);
        Cursor baseCursor = context.getContentResolver().query(
                contentUri, DLNA_CDS_OBJECT_PROJECTION, where, null,
                "+" + DlnaCdsStore.ALBUM);
        // A null artist is passed because this lists albums across every artist.
        return (baseCursor == null) ? null : new CdsAlbumCursor(baseCursor, null, context);
    }

    /**
     * Music List by Album Tracks.<br>
     * query://music/${udn}/albums/${objectId}/tracks<br>
     */
    private Cursor listByAlbumTracks(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        List<String> paths = uri.getPathSegments();
        String[] array = null;
        if (paths != null) {
            array = paths.toArray(new String[0]);
        }
        // Fewer than two path segments returns null without touching the cache.
        return (array != null && array.length >= 2) ?
                ListByAlbumTracks(context, uri, projection,
                        selection, selectionArgs, sortOrder, array): null;
    }

    /**
     * Reverse queried cds object with album.
     */
    private Cursor ListByAlbumTracks(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, String[] paths) {
        final int arrayLen = paths.length;
        String udn = paths[0];
        // For [udn, albums, 12, tracks], arrayLen 4 gives paths[2] = "12".
        String objectId = paths[arrayLen - 2];
        ProjectionMapper.ProjectionInfo projectionInfo =
                ProjectionMapper.generateCdsProjection(projection);
        CdsSearchCacheManager manager = CdsSearchCacheManager.getInstance();
        // Albums and artists share one Integer-to-String cache. The name found depends on what was
        // stored under that id since the last clear; a missing id gives null.
        String album = manager.get(Integer.valueOf(objectId));
        if (DEBUG)Log.v(TAG, "udn : " + udn + " id : " + objectId + " album : " + album);
        Uri contentUri = DlnaCdsStore.getSearchUri(udn, "0");
        Cursor baseCursor = context.getContentResolver().query(
                contentUri, DLNA_CDS_OBJECT_PROJECTION,
                DlnaCdsStore.ALBUM + " = \"?\"", new String[]{album},
                "+" + DlnaCdsStore.TITLE);
        return (baseCursor == null) ? null :
            new CdsCrossProcessCursor(baseCursor, projectionInfo, context);
    }
}
