package com.draratro.huey.dlna;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

/**
 * This class defines a read-only content provider for the UPnP device list and state variables.
 */
public class DmsProvider extends ContentProvider {
    private static final String TAG = "Huey";

    // Constant for the authority
    public static final String AUTHORITY = "com.draratro.huey.dlna.upnp";

    public static final String ID = "_id";

    public static final String FRIENDLY_NAME = "FRIENDLY_NAME";

    // This is constant variable for the getType() method.
    public static final String TYPE_UPNP_LIST = "vnd.android.cursor.dir/vnd.upnp.list";
    public static final String TYPE_STATEVARIABLE_LIST = "vnd.android.cursor.dir/vnd.statevariable.list";

    /**
     * Ends with "/", so the URI path is "/". Splitting "/" on "/" gives no segments, and getType
     * then reports the device list type.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/");

    public static final String[] PROJECTION = {
            ID,
            FRIENDLY_NAME
    };

    /**
     * Maps an external column name onto the provider's own column; only "title" is registered.
     */
    public static final HashMap<String, String> COLUMNAME_MAP = new HashMap<String, String>();

    static {
        COLUMNAME_MAP.put("title", FRIENDLY_NAME);
    }

    /**
     * No setup is done here; cursors are built on each query.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * This function is not supported. A delete call throws an error.
     */
    @Override
    public int delete(Uri uri, String where, String[] selectArgs) {
        Log.e(TAG, "delete not supported");
        throw new SQLException("Not supported");
    }

    /**
     * This function returns the state variable list type if the Uri path has more than one segment. It returns the upnp list type for all other Uri's.
     */
    @Override
    public String getType(Uri uri) {
        // Example: path "/x" splits into ["", "x"] (length 2) and gives the upnp list type. Path
        // "/x/y" splits into ["", "x", "y"] (length 3) and gives the state variable type.
        return uri.getPath().split("/").length > 2 ? TYPE_STATEVARIABLE_LIST : TYPE_UPNP_LIST;
    }

    /**
     * This function is not supported. Insertion never succeeds.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns null, so no row URI is produced, but observers of CONTENT_URI are still
        // notified.
        Log.e(TAG, "insert not suppreted");
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return null;
    }

    /**
     * Reports 0 rows changed instead of throwing as delete does.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectArgs) {
        Log.e(TAG, "update not suppreted");
        return 0;
    }

    /**
     * query returns a state variable cursor or a device list cursor, depending on the Uri type.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] selectArgs,
            String sortOrder) {
        AbstractCursor cursor;
        if (getType(uri).equalsIgnoreCase(TYPE_STATEVARIABLE_LIST)) {
            StateVarCursor stateVariableCursor = new StateVarCursor(uri, projection, where, selectArgs, sortOrder, getContext());
            cursor = stateVariableCursor;
            // Observers registered on the requested URI are told when this cursor's data changes.
            stateVariableCursor.setNotificationUri(getContext().getContentResolver(), uri);
        } else {
            // In this branch only the where string is passed on; projection, selectArgs and
            // sortOrder are ignored.
            DmsCursor dmsCursor = new DmsCursor(getContext(), where);
            dmsCursor.setNotificationUri(getContext().getContentResolver(), uri);
            cursor = dmsCursor;
        }
        return cursor;
    }

}
