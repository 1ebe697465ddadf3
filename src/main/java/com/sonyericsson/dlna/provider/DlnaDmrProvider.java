/*
 * Answers queries whose path starts with /dmr_devices by refreshing the renderer list through
 * UpnpServiceManager, querying the UPnP control-point provider for media-renderer devices, and
 * returning that cursor wrapped in DmrCrossProcessCursor. Other paths, and queries made before the
 * manager reports ready, get null. Insert, delete, update and getType do nothing and return null
 * or 0.
 */
package com.sonyericsson.dlna.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.provider.dmr.DmrCrossProcessCursor;

/**
 * Content Provider for DLNA Device Provider.
 * <p>
 * Performs DMR Device Search.
 */
public class DlnaDmrProvider extends ContentProvider {
    /** Debug Flag */
    private static final boolean DEBUG = true;
    /** Switch running function or not: true run, false no run */
    private static final boolean FUNCTION = true;
    /** Debug Tag to be combined */
    private static final String TAG = "SemcDlna: DlnaDmrProvider: ";

    /**
     * Always reports success because FUNCTION is true; no UPnP setup is done here, it happens on
     * each query instead.
     */
    @Override
    public boolean onCreate() {
        if (DEBUG) {
            Log.v(TAG, "DlnaDmrProvider onCreate/in");
        }

        return FUNCTION;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where,
            String[] whereArgs, String sortOrder) {
        if (DEBUG) {
            Log.v(TAG, "DlnaDmrProvider query/in uri : " + uri);
        }
        // Execute query if URI matched
        if (!uri.getPath().startsWith("/dmr_devices")) {
            // URI data is not matched
            return null;
        }

        DmrCrossProcessCursor dmrCursor = null;
        UpnpServiceManager manager = UpnpServiceManager.getInstance(getContext());
        // FUNCTION is always true, so an unready manager always makes the query return null, and
        // callers must handle a null cursor.
        if (!manager.isConditionReady()) {
            // UPnP service is not ready yet
            if (FUNCTION) {
                return null;
            }
        }

        // Refreshes the manager's DMR list before the device query below, so the rows read reflect
        // that refresh.
        manager.refreshDmrList();
        // Perform DMR search when query is called
        StringBuffer deviceTypeTxt = new StringBuffer();
        // Builds a LIKE selection matching any device type that contains the MEDIA_RENDERER token
        // with a colon on each side, which leaves other device classes out.
        deviceTypeTxt.append(UpnpServiceCp.DEVICE_TYPE + " like '%:" + UpnpServiceCp.MEDIA_RENDERER
                + ":%'");

        android.database.Cursor cursor = getContext().getContentResolver().query(
                UpnpServiceCp.CONTENT_URI, UpnpServiceCp.PROJECTION,
                deviceTypeTxt.toString(), null, null);
        if (DEBUG) {
            Log.v(TAG, "dlna dmr query finished.");
        }

        if (cursor == null) {
            return null;
        }

        // Notify the control point that the DMR search has finished
        Bundle args = new Bundle();
        // After the query, sends the RESPOND_IOCTL_CONTROL_POINT key with code 16386 to the result
        // through Cursor.respond; the code is passed as is.
        args.putInt(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT, 16386);
        cursor.respond(args);

        // Wrap the cursor
        dmrCursor = new DmrCrossProcessCursor(cursor, getContext());

        return dmrCursor;
    }

    /**
     * Not Supported: Service does not care about this method.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        return 0;
    }

    /**
     * Not Supported: Service does not care about this method.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Not Supported: Service does not care about this method.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        return 0;
    }
}
