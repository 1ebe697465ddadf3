/*
 * Stand-in for the system's media provider (MediaStore, authority "media"), which the Robolectric
 * host lacks. It keeps the external volume's images, audio and video rows, their thumbnails and
 * the audio albums in an in-memory SQLite database, with the MediaStore columns the app reads.
 * Rows are added with insert, as the media scanner would add them on a phone.
 */
package stubhost;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private static final String MEDIA_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
            + "mime_type TEXT, title TEXT, _display_name TEXT, _size INTEGER, duration INTEGER, "
            + "artist TEXT, album TEXT, album_id INTEGER, orientation INTEGER, "
            + "width INTEGER, height INTEGER, date_added INTEGER, date_modified INTEGER, "
            + "datetaken INTEGER, bucket_id INTEGER, bucket_display_name TEXT, resolution TEXT, "
            + "artist_id INTEGER, track INTEGER, year INTEGER";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // The unnamed database lives in memory and its rows are lost when it is closed, while the
        // platform's media provider keeps its rows on disk.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String t : new String[] {"images", "audio", "video"}) {
                    db.execSQL("CREATE TABLE " + t + " (" + MEDIA_COLUMNS + ")");
                }
                db.execSQL("CREATE TABLE image_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "_data TEXT, image_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
                db.execSQL("CREATE TABLE video_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "_data TEXT, video_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
                db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, "
                        + "artist TEXT, album_art TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Table of a uri such as content://media/external/images/media[/id]; null for others. */
    private static String table(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() < 3) {
            return null;
        }
        // The volume segment is not checked, so internal and external URIs share the same tables,
        // and paths the platform also serves, such as audio/artists, audio/genres or files, give
        // null here.
        String kind = s.get(1) + "/" + s.get(2);
        switch (kind) {
            case "images/media": return "images";
            case "audio/media": return "audio";
            case "video/media": return "video";
            case "images/thumbnails": return "image_thumbnails";
            case "video/thumbnails": return "video_thumbnails";
            case "audio/albums": return "albums";
            default: return null;
        }
    }

    /** The row id a uri names (".../media/12"), or -1. */
    private static long id(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() < 4) {
            return -1;
        }
        try {
            return Long.parseLong(s.get(3));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String where(Uri uri, String selection) {
        long id = id(uri);
        if (id < 0) {
            return selection;
        }
        String byId = "_id = " + id;
        return (selection == null || selection.isEmpty()) ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table = table(uri);
        if (table == null) {
            return null;
        }
        Cursor c = mHelper.getReadableDatabase().query(table, projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (table == null) {
            return null;
        }
        // Rows are stored as given: unlike the platform provider, this fills in no column such as
        // date_added and makes no album row from an audio row.
        long id = mHelper.getWritableDatabase().insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        int n = (table == null) ? 0
                : mHelper.getWritableDatabase().delete(table, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        int n = (table == null) ? 0
                : mHelper.getWritableDatabase().update(table, values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        String table = table(uri);
        if (table == null) {
            return null;
        }
        String type = table.equals("images") ? "image" : table.equals("audio") ? "audio"
                : table.equals("video") ? "video" : table;
        return (id(uri) >= 0 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + type;
    }

    /** Registered under MediaStore.AUTHORITY. */
    public static final String AUTHORITY = MediaStore.AUTHORITY;
}
