/*
 * Groups the rows of a CDS result cursor into one row per distinct album and serves them through a
 * MatrixCursor with _id, album, artist, album_art and nbr_tracks columns. The constructor gives
 * the source cursor and an empty MatrixCursor to the wrapper base, then fills the matrix in one
 * pass over the source. A null artist filter keeps every row. Each newly seen album name is also
 * stored in the shared CdsSearchCacheManager, keyed by the same hash code that becomes the row's
 * _id.
 */
package com.sonyericsson.dlna.provider.cds;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.draratro.huey.dlna.DlnaCdsStore;
import com.sonyericsson.dlna.provider.AbstractMatrixCursorWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

public class CdsAlbumCursor extends AbstractMatrixCursorWrapper {

    private static final String[] sColumns = new String[] {
            "_id",
            "album", "artist",
            "album_art", "nbr_tracks"
    };

    public CdsAlbumCursor(Cursor cursor, String selectArtist, Context context) {
        super(cursor, new MatrixCursor(sColumns), context);
        fillMatrixCuror(cursor, selectArtist);
    }

    /**
     * Accumulator for one album; count starts at 1 because an instance is only created for the
     * first matching row of that album.
     */
    private static class AlbumInfo {
        String id = null;
        String artist = null;
        String album = null;
        String albumArt = null;
        Integer count = Integer.valueOf(1);
    }

    private void fillMatrixCuror(Cursor cursor, String selectArtist){
        CdsSearchCacheManager cacheManager = CdsSearchCacheManager.getInstance();
        // LinkedHashMap keeps albums in the order they first appear in the source cursor, and that
        // order becomes the row order of the result.
        Map<String, AlbumInfo> albumsMap = new LinkedHashMap<String, AlbumInfo>();
        if (cursor.moveToFirst()) {
            do {
                String artist = cursor.getString(cursor.getColumnIndex(DlnaCdsStore.ARTIST));
                if (selectArtist == null || selectArtist.equals(artist)) {
                    String album = cursor.getString(cursor.getColumnIndex(DlnaCdsStore.ALBUM));
                    if (album == null) {
                        // In a do-while, continue still evaluates moveToNext(), so skipping a row
                        // does not stall the loop.
                        continue; // a hit with no album, such as the artist's album container
                    }
                    if (albumsMap.containsKey(album)) {
                        AlbumInfo mapValue = albumsMap.get(album);
                        mapValue.count = mapValue.count.intValue() + 1;
                    } else {
                        AlbumInfo mapValue = new AlbumInfo();
                        // The _id is the decimal text of the album name's hash code, the same
                        // number used as the cache key below.
                        mapValue.id = "" + album.hashCode();
                        // Artist and album art come from the first row seen for this album; later
                        // rows only raise the count, so three tracks of one album give a single
                        // row with nbr_tracks "3".
                        mapValue.artist = cursor.getString(cursor.getColumnIndex(DlnaCdsStore.ARTIST));
                        mapValue.album = album;
                        mapValue.albumArt = cursor.getString(cursor.getColumnIndex(DlnaCdsStore.ALBUM_ART));
                        albumsMap.put(album, mapValue);

                        cacheManager.put(album.hashCode(), album);
                    }
                }
            } while (cursor.moveToNext());
        }

        for (AlbumInfo albumInfo : albumsMap.values()) {
            mMatrixCursor.addRow(
                    new String[] {
                            albumInfo.id, albumInfo.album, albumInfo.artist,
                            albumInfo.albumArt, albumInfo.count.toString()
                    });
        }
    }
}
