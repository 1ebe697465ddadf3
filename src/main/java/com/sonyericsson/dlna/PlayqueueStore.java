/*
 * Gives callers the content URI and column names needed to query another application's play-queue
 * content provider directly, without a client library. The private constructor keeps the outer
 * class a holder of constants. Playqueue.getContentUri joins the authority with the table name,
 * and Columns lists the column names, inheriting _ID and _COUNT from BaseColumns.
 */
package com.sonyericsson.dlna;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * As PlayQueue is defined in Music application, it has no public API. Instead,
 * to access PlayQueue , we obtain the API to Uri and Column directly.
 */
public class PlayqueueStore {
    /**
     * AUTHORITY for using content provider.
     */
    public static final String AUTHORITY = "com.sonyericsson.music.playqueue";

    private static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";

    private PlayqueueStore() {
    }

    /**
     * The playqueue table used this method to get the URI.
     */
    public static final class Playqueue {

        /**
         * Get the URI of playqueue table.
         * @return Content Uri.
         */
        public static final Uri getContentUri() {
            // Parses a new Uri on every call rather than caching one; callers comparing URIs
            // should use equals, not identity.
            return Uri.parse(PlayqueueStore.CONTENT_AUTHORITY_SLASH + "playqueue");
        }

        /**
         * Playqueue columns.
         */
        public static class Columns implements BaseColumns {

            /**
             * PLAY_ORDER of row
             */
            public static final String PLAY_ORDER = "play_order";

            /**
             * TRACK_URI of file
             */
            public static final String TRACK_URI = "track_uri";

            /**
             * TITLE of song
             */
            public static final String TITLE = "title";

            /**
             * ARTIST name of song
             */
            public static final String ARTIST = "artist";

            /**
             * ALBUM name of song
             */
            public static final String ALBUM = "album";

            /**
             * DURATION of song
             */
            public static final String DURATION = "duration";

        }

    }
}
