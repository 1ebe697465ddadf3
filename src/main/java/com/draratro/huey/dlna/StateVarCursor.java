package com.draratro.huey.dlna;

import android.content.ContentValues;
import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

public class StateVarCursor extends AbstractCursor {

    /**
     * Uses the same authority as the UpnpServiceCp device list, so URIs built here point at the
     * same provider.
     */
    public static final String AUTHORITY = UpnpServiceCp.AUTHORITY;

    // content://<AUTHORITY>/<UDN>/<service>
    public static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";

    /** These are the columns returns from the Cursor */
    public static final String NAME               = "name";
    /**
     * These names serve as table column names, ContentValues keys and cursor columns; the range
     * columns are not in the default projection and must be requested explicitly.
     */
    public static final String DATA_TYPE          = "data_type";
    public static final String ALLOWED_VALUES     = "allowed_values";
    public static final String HAS_ALLOWED_RANGE  = "has_allowed_range";
    public static final String ALLOWED_RANGE_MIN  = "allowed_range_min";
    public static final String ALLOWED_RANGE_MAX  = "allowed_range_max";
    public static final String ALLOWED_RANGE_STEP = "allowed_range_step";

    /**
     * Used whenever the caller passes a null projection.
     */
    public static final String[] PROJECTION = {
        NAME, DATA_TYPE, ALLOWED_VALUES
    };

    /**
     * Joins an allowed-value list into the single TEXT column, e.g. {"PLAYING","STOPPED"} is
     * stored as "PLAYING,STOPPED".
     */
    public static final String STRING_SEPARATOR = ",";

    private static final String TAG = "Huey";
    private static final String TABLE_NAME              = "state_variables";

    /**
     * These are the short names taken from the last URI segment; serviceName2Id and serviceId2Name
     * map them to the ids 0 to 3.
     */
    private static final String SERVICE_NAME_CONTENT_DIRECTORY    = "CDS";
    private static final String SERVICE_NAME_CONNECTION_MANAGER   = "CMS";
    private static final String SERVICE_NAME_AV_TRANSPORT         = "AVT";
    private static final String SERVICE_NAME_RENDERING_CONTROL    = "RTC";

    private Context mContext = null;
    /**
     * Stays null if construction fails; getCount and getColumnNames then report zero rows and no
     * columns.
     */
    private Cursor mCursor = null;
    private SQLiteDatabase mDb = null;
    private StateVarDatabaseHelper mDbHelper = null;

    private DlnaApi mDlna = DlnaApi.getInstance();
    /**
     * Set by parseUri from the URI path, before the database helper is created from them.
     */
    private String mUdn = null;
    private String mService = null;

    public static Uri getStateVariablesUri(String udn, int service) {
        return Uri.parse(CONTENT_AUTHORITY_SLASH + udn + "/" + serviceId2Name(service));
    }

    protected StateVarCursor(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, Context context) {

        mContext = context;
        mCursor = null;

        // Any failure below, such as a malformed URI or an unknown service name, is only printed,
        // leaving the cursor without an inner cursor.
        try {
            parseUri(uri);
            mDbHelper = new StateVarDatabaseHelper(mContext, mUdn, mService);
            mDb = mDbHelper.getWritableDatabase();
            // The delete and all inserts commit together; if an exception escapes before
            // setTransactionSuccessful, endTransaction rolls them back.
            mDb.beginTransaction();

            try {
                // Clears rows left from an earlier fill, since the file name depends only on UDN
                // and service.
                mDb.delete(TABLE_NAME, null, null);
                // The server list is searched first, then the renderer list; a UDN matching in
                // both adds its variables twice.
                int pos = getCursorPosition(true);
                if (pos >= 0) {
                    addStateVarToDb(true /*MediaServer*/, pos);
                }
                pos = getCursorPosition(false);
                if (pos >= 0) {
                    addStateVarToDb(false /*MediaRenderer*/, pos);
                }
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
            mCursor = mDb.query(TABLE_NAME, (projection == null) ? PROJECTION : projection,
                    selection, selectionArgs, null, null, sortOrder);
            // Puts the inner cursor on its first row; the outer position still starts at -1, and
            // onMove resynchronises the two on the caller's first move.
            mCursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins elements with the delimiter, none before the first: {"a","b","c"} with "," gives
     * "a,b,c"; a null or empty array gives "", and a null element is appended as the text "null".
     */
    private static String mergeStringArray(String[] stringArray, String delimitor) {
        String s = "";
        if (stringArray != null && stringArray.length != 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0, len = stringArray.length; i < len; i += 1) {
                if (i != 0) {
                    sb.append(delimitor);
                }
                sb.append(stringArray[i]);
            }
            s = sb.toString();
        }
        return s;
    }

    /**
     * Fetches the variables of the service named by mService from the device at index pos, bDms
     * choosing the server list over the renderer list, and inserts one row per variable. An
     * unknown service name throws from serviceName2Id and reaches the constructor's catch, which
     * rolls back; a null result adds nothing.
     */
    private void addStateVarToDb(boolean bDms, int pos) throws Exception {
        int nService = serviceName2Id(mService);
        if (nService < 0) {
            return;
        }
        StateVariables sv = mDlna.getStateVariables(bDms, pos, nService);
        if (sv == null) {
            return;
        }
        for (StateVar s : sv.getVariables()) {
            ContentValues cv = new ContentValues();
            cv.put(NAME, s.getName());
            cv.put(DATA_TYPE, s.getDataType());
            cv.put(ALLOWED_VALUES, mergeStringArray(s.getAllowedValues(), STRING_SEPARATOR));
            cv.put(HAS_ALLOWED_RANGE, s.getHasAllowedRange());
            cv.put(ALLOWED_RANGE_MIN, s.getAllowedRangeMin());
            cv.put(ALLOWED_RANGE_MAX, s.getAllowedRangeMax());
            cv.put(ALLOWED_RANGE_STEP, s.getAllowedRangeStep());
            mDb.insert(TABLE_NAME, "", cv);
        }
    }

    /**
     * Returns the row position of mUdn among devices whose type contains ":" + deviceType + ":",
     * comparing UDNs without regard to case, or -1 when the list is empty or nothing matches. That
     * position is passed on as the device index to DlnaApi.getStateVariables.
     */
    private int getCursorPosition(boolean bDms) {
        String deviceType;
        if (bDms) {
            deviceType = UpnpServiceCp.MEDIA_SERVER;
        } else {
            deviceType = UpnpServiceCp.MEDIA_RENDERER;
        }
        Cursor c = mContext.getContentResolver().query(UpnpServiceCp.CONTENT_URI,
                UpnpServiceCp.PROJECTION,
                UpnpServiceCp.DEVICE_TYPE + " like '%:" + deviceType + ":%'",
                null, null);
        int pos = -1;
        if (c.moveToFirst()) {
            int idx = c.getColumnIndex(UpnpServiceCp.UDN);
            do {
                if (mUdn.equalsIgnoreCase(c.getString(idx))) {
                    pos = c.getPosition();
                    break;
                }
            } while (c.moveToNext());
        }
        c.close();
        return pos;
    }

    private void parseUri(Uri uri) throws Exception {
        // the leading '/' yields an empty first element
        String[] s = uri.getPath().split("/");
        // Any other count, such as a path missing its service segment, throws.
        if (s.length != 3) {
            throw new Exception("Wrong format Uri: " + uri.toString());
        }
        mUdn = s[1];
        mService = s[2];
    }

    /**
     * Matches case-insensitively, so "avt" and "AVT" both give 2; any other name, including null,
     * throws.
     */
    private static int serviceName2Id(String serviceName) throws Exception {
        int id;
        if (SERVICE_NAME_CONTENT_DIRECTORY.equalsIgnoreCase(serviceName)) {
            id = 0;
        } else if (SERVICE_NAME_CONNECTION_MANAGER.equalsIgnoreCase(serviceName)) {
            id = 1;
        } else if (SERVICE_NAME_AV_TRANSPORT.equalsIgnoreCase(serviceName)) {
            id = 2;
        } else if (SERVICE_NAME_RENDERING_CONTROL.equalsIgnoreCase(serviceName)) {
            id = 3;
        } else {
            throw new Exception("Unknown service name: " + serviceName);
        }
        return id;
    }

    private static String serviceId2Name(int service) {
        String s;
        switch (service) {
            case 0:
                s = SERVICE_NAME_CONTENT_DIRECTORY;
                break;
            case 1:
                s = SERVICE_NAME_CONNECTION_MANAGER;
                break;
            case 2:
                s = SERVICE_NAME_AV_TRANSPORT;
                break;
            case 3:
                s = SERVICE_NAME_RENDERING_CONTROL;
                break;
            default:
                s = null;
        }
        return s;
    }

    @Override
    public String[] getColumnNames() {
        return (mCursor == null) ? new String[0] : mCursor.getColumnNames();
    }

    @Override
    public int getCount() {
        return (mCursor == null) ? 0 : mCursor.getCount();
    }

    /**
     * Typed getters read the inner cursor's current row, which onMove keeps at the same position
     * as this cursor.
     */
    @Override
    public double getDouble(int column) {
        return mCursor.getDouble(column);
    }

    @Override
    public float getFloat(int column) {
        return mCursor.getFloat(column);
    }

    @Override
    public int getInt(int column) {
        return mCursor.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return mCursor.getLong(column);
    }

    @Override
    public short getShort(int column) {
        return mCursor.getShort(column);
    }

    @Override
    public String getString(int column) {
        return mCursor.getString(column);
    }

    @Override
    public boolean isNull(int column) {
        return mCursor.isNull(column);
    }

    /**
     * AbstractCursor calls this before it records the new position; if the inner move fails, the
     * outer move fails too.
     */
    @Override
    public final boolean onMove(int oldPosition, int newPosition) {
        return mCursor.moveToPosition(newPosition);
    }

    @Override
    public void close() {
        // Closes the inner cursor and the database, then deletes the database file so no snapshot
        // stays on disk; the fields are nulled, so a second close does nothing more.
        super.close();
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        if (mDb != null) {
            mDb.close();
            new File(mDb.getPath()).delete();
            mDb = null;
        }
    }

    /**
     * Lets a client that holds only the generic cursor interface close it by sending a bundle with
     * the key "CloseCursor"; the reply is an empty bundle, and other requests get the default
     * handling.
     */
    @Override
    public Bundle respond(Bundle extras) {
        Bundle bundle = null;
        if (extras.containsKey("CloseCursor")) {
            close();
            bundle = Bundle.EMPTY;
        } else {
            bundle = super.respond(extras);
        }
        return bundle;
    }

    /**
     * Opens or creates one database file per UDN and service, e.g. uuid:1234_AVT.db.
     */
    private static class StateVarDatabaseHelper extends SQLiteOpenHelper {
        /**
         * Raising this value makes onUpgrade drop and recreate the table.
         */
        private static final int DATABASE_VERSION = 2;

        public StateVarDatabaseHelper(Context context, String udn, String service) {
            super(context, udn + "_" + service + ".db", null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The table has no key or unique constraint, so variables with the same name are
            // stored as separate rows.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + NAME               + " TEXT, "
                    + DATA_TYPE          + " TEXT, "
                    + ALLOWED_VALUES     + " TEXT, "
                    + HAS_ALLOWED_RANGE  + " INTEGER, "
                    + ALLOWED_RANGE_MIN  + " INTEGER, "
                    + ALLOWED_RANGE_MAX  + " INTEGER, "
                    + ALLOWED_RANGE_STEP + " INTEGER"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");

            // Discarding rows is harmless here because the constructor rebuilds every row each
            // time a cursor is opened.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}
