/*
 * One handler per kind of content plugin URI. The plugin provider picks the handler from
 * ProviderUtil.match and hands it the query as it came in; the handler returns the cursor for the
 * caller, or null when the UPnP condition is not ready or the URI is not one it serves.
 */
package com.sonyericsson.dlna.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public abstract class AbstractProviderHandler {

    public abstract Cursor query(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder);
}
