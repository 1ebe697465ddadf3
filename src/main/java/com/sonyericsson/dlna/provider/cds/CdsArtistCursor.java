/*
 * Collapses a CDS result cursor into one row per distinct artist, with a track count, served
 * through a MatrixCursor of _id, artist and nbr_tracks. All the work happens in the constructor.
 * Rows with no artist are skipped, and counts build up in a LinkedHashMap in first-seen order.
 * Each new artist is stored in CdsSearchCacheManager under its hash code, which is also the row's
 * _id.
 */
package com.sonyericsson.dlna.provider.cds;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.draratro.huey.dlna.DlnaCdsStore;
import com.sonyericsson.dlna.provider.AbstractMatrixCursorWrapper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CdsArtistCursor extends AbstractMatrixCursorWrapper {

    private static final String[] sColumns = new String[] {
            "_id", "artist", "nbr_tracks"
    };

    public CdsArtistCursor(Cursor cursor, Context context) {
        super(cursor, new MatrixCursor(sColumns), context);

        Map<String, Integer> artistsMap = new LinkedHashMap<String, Integer>();
        CdsSearchCacheManager cacheManager = CdsSearchCacheManager.getInstance();

        if (cursor.moveToFirst()) {
            do {
                String artist = cursor.getString(cursor.getColumnIndex(DlnaCdsStore.ARTIST));
                if (artist == null) {
                    // In a do-while, continue still runs moveToNext(), so the loop advances past
                    // artistless rows.
                    continue;
                }

                if (artistsMap.containsKey(artist)) {
                    Integer count = artistsMap.get(artist);
                    // Integer is immutable, so the incremented count must be put back into the
                    // map.
                    count = count + 1;
                    artistsMap.put(artist, count);
                } else {
                    cacheManager.put(artist.hashCode(), artist);
                    artistsMap.put(artist, 1);
                }
            } while (cursor.moveToNext());
        }

        Iterator<Map.Entry<String, Integer>> iterator = artistsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> entry = iterator.next();

            String artist = entry.getKey();
            Integer count = entry.getValue();

            // An artist that appears in four source rows yields one row: its hash code as text,
            // the name, and "4".
            mMatrixCursor.addRow(new String[] {
                    "" + artist.hashCode(), artist, count.toString()
            });
        }



    }

}
