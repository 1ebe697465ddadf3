/*
 * Stand-in for the DTCP-IP service app's content provider (authority DtcpIpStore.AUTHORITY; that
 * app can't be had): its table of recorded programmes queued or saved, with the
 * DtcpIpStore.VideoColumns, served under /internal and /external. DtcpIpServiceStandIn writes the
 * rows; the DLNA app reads bdr_uri and download_state to know what is waiting or saved.
 */
package com.sonyericsson.dtcpctrl;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class DtcpIpProviderStandIn extends ContentProvider {

    private static final String[] TEXT_COLUMNS = {
        DtcpIpStore.VideoColumns.ITEM_ID, DtcpIpStore.VideoColumns.UDN,
        DtcpIpStore.VideoColumns.BDR_CONTENT_URI, DtcpIpStore.VideoColumns.FILE_PATH,
        DtcpIpStore.VideoColumns.TITLE, DtcpIpStore.VideoColumns.GENRE,
        DtcpIpStore.VideoColumns.DURATION, DtcpIpStore.VideoColumns.MIMETYPE,
        DtcpIpStore.VideoColumns.DOWNLOAD_DATE, DtcpIpStore.VideoColumns.PROFILE_NAME,
        DtcpIpStore.VideoColumns.STATION_NAME, DtcpIpStore.VideoColumns.CHANNEL,
        DtcpIpStore.VideoColumns.RECORD_DATE, DtcpIpStore.VideoColumns.CHAPTER_URL,
        DtcpIpStore.VideoColumns.DTCP_IP_ADDRESS, DtcpIpStore.VideoColumns.DTCP_PORT_NUMBER,
        DtcpIpStore.VideoColumns.DEVICE_NAME, "storage_type"
    };

    private static final String[] NUMBER_COLUMNS = {
        DtcpIpStore.VideoColumns.FILE_SIZE, DtcpIpStore.VideoColumns.UPDATE_TRANSFER_FLAG,
        DtcpIpStore.VideoColumns.DOWNLOAD_STATE, DtcpIpStore.VideoColumns.RESULT_CODE
    };

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "dtcpip_standin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                StringBuilder sql = new StringBuilder("CREATE TABLE " + DtcpIpStore.VIDEO_TABLE
                        + " (" + DtcpIpStore.VideoColumns._ID + " INTEGER PRIMARY KEY");
                for (String c : TEXT_COLUMNS) {
                    sql.append(", ").append(c).append(" TEXT");
                }
                for (String c : NUMBER_COLUMNS) {
                    sql.append(", ").append(c).append(" INTEGER");
                }
                db.execSQL(sql.append(")").toString());
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The storage type named by the URI's first segment, or null for an unknown URI. */
    private static String storageType(Uri uri) {
        String type = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        return (DtcpIpStore.INTERNAL_TYPE.equals(type) || DtcpIpStore.EXTERNAL_TYPE.equals(type))
                ? type : null;
    }

    private static String rowSelection(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String byId = DtcpIpStore.VideoColumns._ID + " = " + ContentUris.parseId(uri);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (storageType(uri) == null) {
            return null;
        }
        Cursor c = mHelper.getReadableDatabase().query(DtcpIpStore.VIDEO_TABLE, projection,
                rowSelection(uri, selection), selectionArgs, null, null,
                sortOrder != null ? sortOrder : DtcpIpStore.DEFAULT_SORT_ORDER);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String type = storageType(uri);
        if (type == null) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        row.put("storage_type", type);
        long id = mHelper.getWritableDatabase().insert(DtcpIpStore.VIDEO_TABLE, null, row);
        Uri rowUri = ContentUris.withAppendedId(DtcpIpStore.getContentUri(type), id);
        notifyChange(uri);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (storageType(uri) == null) {
            return 0;
        }
        int n = mHelper.getWritableDatabase().update(DtcpIpStore.VIDEO_TABLE, values,
                rowSelection(uri, selection), selectionArgs);
        notifyChange(uri);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (storageType(uri) == null) {
            return 0;
        }
        int n = mHelper.getWritableDatabase().delete(DtcpIpStore.VIDEO_TABLE,
                rowSelection(uri, selection), selectionArgs);
        notifyChange(uri);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        context.getContentResolver().notifyChange(uri, null);
    }
}
