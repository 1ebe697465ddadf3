/*
 * The media content plugin provider (authority ProviderUtil.AUTHORITY): outside media apps query
 * the media servers on the network and their music, video and image items through it. query picks
 * the handler from ProviderUtil.match and returns its cursor; URIs that no handler serves, and
 * queries made before the UPnP condition is ready, get null. The devices cursor is tied to the
 * devices URI, which UpnpServiceManager notifies when the server count changes. Insert, delete,
 * update and getType do nothing.
 */
package com.sonyericsson.dlna.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.sonyericsson.dlna.provider.cds.CdsAllItemsProviderHandler;
import com.sonyericsson.dlna.provider.cds.CdsImageProviderHandler;
import com.sonyericsson.dlna.provider.cds.CdsMusicProviderHandler;
import com.sonyericsson.dlna.provider.cds.CdsVideoProviderHandler;
import com.sonyericsson.dlna.provider.common.ProviderUtil;
import com.sonyericsson.dlna.provider.device.DeviceProviderHandler;
import com.velnenor.mediacontent.ContentPlugin;

public class DlnaCdsProvider extends ContentProvider {
    private static final boolean DEBUG = true;
    private static final String TAG = "SemcDlna: DlnaCdsProvider: ";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        int match = ProviderUtil.match(uri);
        if (DEBUG) Log.v(TAG, "query uri : " + uri + " match : " + match);

        AbstractProviderHandler handler;
        switch (match) {
            case ProviderUtil.MATCH_DEVICES:
                handler = new DeviceProviderHandler();
                break;
            case ProviderUtil.MATCH_MUSIC:
                handler = new CdsMusicProviderHandler();
                break;
            case ProviderUtil.MATCH_VIDEO:
                handler = new CdsVideoProviderHandler();
                break;
            case ProviderUtil.MATCH_IMAGE:
                handler = new CdsImageProviderHandler();
                break;
            case ProviderUtil.MATCH_ALL_ITEMS:
                handler = new CdsAllItemsProviderHandler();
                break;
            default:
                return null;
        }

        Cursor cursor = handler.query(getContext(), uri, projection, selection, selectionArgs,
                sortOrder);
        if (cursor != null && match == ProviderUtil.MATCH_DEVICES) {
            cursor.setNotificationUri(getContext().getContentResolver(),
                    ContentPlugin.Devices.getUri(ProviderUtil.AUTHORITY));
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
