package com.draratro.huey.dlna;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Read-only provider of a remote server's ContentDirectory, authority
 * DlnaCdsStore.AUTHORITY. URIs are built by DlnaCdsStore: /udn/id browses the children of id,
 * /udn/id/metadata its own metadata (both served by CdsCursor over the server's cache database),
 * /udn/id/search a UPnP Search below id.
 *
 * Search: the selection is a UPnP search criteria in which each ? stands for the next
 * selectionArgs value (quoted by the caller, e.g. upnp:artist = "?"); the values are escaped as
 * UPnP string literals. The projection is the filter, the sort order a UPnP sort criteria such as
 * "+dc:title". The native side writes the hits into the server's cache database (file udn.db, as
 * for Browse) through DbAccessCallback: table children, one row per object with @parentID set to
 * "search:" + id and _num_ = startingIndex + n, extra values of a property in table duplicate
 * under the same @parentID. The rows are copied into the returned cursor, whose extras hold
 * ErrorNo and TotalMatches, and then deleted.
 */
public class DlnaCds extends ContentProvider {
    private static final String TAG = "DlnaCds";

    /** @parentID of the rows the native search writes for container id. */
    public static final String SEARCH_PARENT_PREFIX = "search:";

    private static final int SEARCH_REQUEST_COUNT = 100;

    private static final String TABLE_CHILDREN = "children";
    private static final String TABLE_DUPLICATE = "duplicate";

    /**
     * The native control point has one selected server and the search rows of a container share
     * one key, so searches run one at a time.
     */
    private static final Object sSearchLock = new Object();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Returns the DlnaCdsStore.TYPE_* constant itself: CdsCursor compares the result by identity.
     */
    @Override
    public String getType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 3) {
            String option = segments.get(segments.size() - 1);
            if (DlnaCdsStore.OPTION_METADATA.equals(option)) {
                return DlnaCdsStore.TYPE_METADATA;
            }
            if (DlnaCdsStore.OPTION_SEARCH.equals(option)) {
                return DlnaCdsStore.TYPE_SEARCH;
            }
        }
        return DlnaCdsStore.TYPE_OBJECT;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (getType(uri) == DlnaCdsStore.TYPE_SEARCH) {
            return search(DlnaCdsStore.getUdnFromUri(uri), DlnaCdsStore.getIdFromUri(uri),
                    projection, bindArgs(selection, selectionArgs), sortOrder);
        }
        return new CdsCursor(uri, projection, selection, selectionArgs, sortOrder, this);
    }

    /**
     * Puts each selectionArgs value in place of the next ?, escaped as the inside of a UPnP
     * string literal (\ and " get a backslash). A null criteria means "*" (everything).
     */
    static String bindArgs(String criteria, String[] args) {
        if (criteria == null) {
            return "*";
        }
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (int i = 0; i < criteria.length(); i++) {
            char c = criteria.charAt(i);
            if (c == '?' && args != null && next < args.length) {
                String value = (args[next] == null) ? "" : args[next];
                next++;
                sb.append(value.replace("\\", "\\\\").replace("\"", "\\\""));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private Cursor search(String udn, String id, String[] projection, String criteria,
            String sortOrder) {
        String filter = "*";
        if (projection != null && projection.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (String p : projection) {
                sb.append(sb.length() == 0 ? "" : ",").append(p);
            }
            filter = sb.toString();
        }
        String sort = (sortOrder == null) ? "" : sortOrder;
        String key = SEARCH_PARENT_PREFIX + id;
        DlnaApi dlna = DlnaApi.getInstance();
        int error = 0;
        int totalMatches = 0;

        synchronized (sSearchLock) {
            CdsCursor.CdsDatabaseHelper helper =
                    new CdsCursor.CdsDatabaseHelper(getContext(), udn);
            SQLiteDatabase db = helper.getWritableDatabase();
            String where = CdsCursor.nc(DlnaCdsStore.PARENT_ID) + " = ?";
            db.delete(TABLE_CHILDREN, where, new String[] { key });
            db.delete(TABLE_DUPLICATE, where, new String[] { key });
            // The native side opens the file itself.
            helper.close();

            if (dlna.selectServer(udn) != 0) {
                error = dlna.getLastError();
                Log.e(TAG, "search: server not found: " + udn);
            } else {
                int start = 0;
                while (true) {
                    BrowseResult result;
                    if (dlna.beginTransaction() != 0) {
                        error = -1;
                        break;
                    }
                    try {
                        result = dlna.search(id, criteria, filter, start, SEARCH_REQUEST_COUNT,
                                sort);
                    } finally {
                        dlna.endTransaction();
                    }
                    if (result == null || result.getResult() != 0) {
                        error = (result == null) ? dlna.getLastError() : result.getResult();
                        break;
                    }
                    int returned = result.getNumberReturned();
                    start += returned;
                    totalMatches = result.getTotalMatches();
                    // TotalMatches 0 means the server does not know; a short page ends it.
                    if (returned == 0 || (totalMatches > 0 ? start >= totalMatches
                            : returned < SEARCH_REQUEST_COUNT)) {
                        break;
                    }
                }
                if (totalMatches == 0) {
                    totalMatches = start;
                }
            }

            db = helper.getWritableDatabase();
            try {
                MatrixCursor cursor = readRows(db, key);
                // CdsCursor reads table duplicate by @id alone: kept hits would add values to it.
                db.delete(TABLE_CHILDREN, where, new String[] { key });
                db.delete(TABLE_DUPLICATE, where, new String[] { key });
                Bundle extras = new Bundle();
                extras.putInt(DlnaCdsStore.Cursor.EXTRA_ERROR_NUMBER, error);
                extras.putInt(DlnaCdsStore.Cursor.EXTRA_TOTAL_MATCHES, totalMatches);
                cursor.setExtras(extras);
                return cursor;
            } finally {
                helper.close();
            }
        }
    }

    /**
     * Copies the rows under key in response order. Columns carry the property names (as
     * CdsCursor's do); extra values from table duplicate become columns of their own, numbered
     * from 1 as CdsCursor names them (res-1, res-1@protocolInfo, res-2...).
     */
    private static MatrixCursor readRows(SQLiteDatabase db, String key) {
        String where = CdsCursor.nc(DlnaCdsStore.PARENT_ID) + " = ?";
        String idColumn = CdsCursor.nc(DlnaCdsStore.ID);
        HashMap<String, HashMap<String, String>> duplicates =
                new HashMap<String, HashMap<String, String>>();
        LinkedHashSet<String> duplicateNames = new LinkedHashSet<String>();
        Cursor dup = db.query(TABLE_DUPLICATE, new String[] { idColumn, "name", "value" }, where,
                new String[] { key }, null, null, DlnaCdsStore.UID);
        try {
            while (dup.moveToNext()) {
                HashMap<String, String> values = duplicates.get(dup.getString(0));
                if (values == null) {
                    values = new HashMap<String, String>();
                    duplicates.put(dup.getString(0), values);
                }
                // The n-th extra value of res@protocolInfo is column res-n@protocolInfo.
                String name = dup.getString(1);
                int at = (name.indexOf('@') < 0) ? name.length() : name.indexOf('@');
                String column;
                int n = 1;
                do {
                    column = name.substring(0, at) + CdsCursor.DUP_SEPARATOR + n++
                            + name.substring(at);
                } while (values.containsKey(column));
                values.put(column, dup.getString(2));
                duplicateNames.add(column);
            }
        } finally {
            dup.close();
        }

        Cursor c = db.query(TABLE_CHILDREN, null, where, new String[] { key }, null, null,
                CdsCursor.nc(DlnaCdsStore.RESPONSE_ORDER));
        try {
            String[] names = c.getColumnNames();
            ArrayList<String> columns = new ArrayList<String>();
            for (String name : names) {
                columns.add(CdsCursor.rnc(name));
            }
            columns.addAll(duplicateNames);
            MatrixCursor result = new MatrixCursor(columns.toArray(new String[0]));
            int idIndex = c.getColumnIndex(idColumn);
            while (c.moveToNext()) {
                Object[] row = new Object[columns.size()];
                for (int i = 0; i < names.length; i++) {
                    row[i] = c.getString(i);
                }
                HashMap<String, String> values = duplicates.get(c.getString(idIndex));
                int i = names.length;
                for (String name : duplicateNames) {
                    row[i++] = (values == null) ? null : values.get(name);
                }
                result.addRow(row);
            }
            return result;
        } finally {
            c.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only: " + uri);
    }
}
