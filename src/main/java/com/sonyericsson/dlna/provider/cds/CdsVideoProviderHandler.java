/*
 * Answers CDS video queries, and only for the items URI form. After the UPnP condition check, the
 * URI is split with ProviderUtil.parseItemUri. The object to browse defaults to the device's video
 * root. With no ObjectId it lists containers and video items under that object. With an ObjectId
 * it queries that single object through the cache-enabled URI. The store cursor is wrapped in a
 * CdsCrossProcessCursor built from the caller's projection; the caller's selection, arguments and
 * sort order are not used.
 */
package com.sonyericsson.dlna.provider.cds;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.draratro.huey.dlna.DlnaCdsStore;
import com.sonyericsson.dlna.provider.AbstractProviderHandler;
import com.sonyericsson.dlna.provider.DeviceInfoManager;
import com.sonyericsson.dlna.provider.UpnpServiceManager;
import com.sonyericsson.dlna.provider.common.ProjectionMapper;
import com.sonyericsson.dlna.provider.common.ProviderUtil;

/**
 * Video Provider Handler for Video cds
 */
public class CdsVideoProviderHandler extends AbstractProviderHandler{
    private static final String TAG = "SemcDlna: CdsVideoProviderHandler: ";
    private static final boolean DEBUG = true;
    private static final boolean FUNCTION = true;
    /**
     * Fixed columns for every video query; only the caller's projection is mapped into the
     * ProjectionInfo that the wrapping cursor receives.
     */
    private static final String[] DLNA_CDS_OBJECT_PROJECTION = new String[] {
        DlnaCdsStore.RES,
        DlnaCdsStore.ALBUM_ART,
        DlnaCdsStore.DURATION,
        DlnaCdsStore.RESOLUTION,
    };

    @Override
    public Cursor query(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        if (FUNCTION) Log.v(TAG, "query/in");

        Cursor result = null;

        if (UpnpServiceManager.getInstance(context).isConditionReady()) {

            // paths[1] is used as the device udn, paths[2] as the listing kind, paths[3] as the
            // object to browse and paths[4] as the ObjectId.
            final String[] paths = ProviderUtil.parseItemUri(uri);
            for (int i = 0; i < paths.length; i++) {
                if (DEBUG) Log.v(TAG, "paths[" + i +"] = " + paths[i]);
            }
            // Only item queries are handled
            if (!"items".equals(paths[2])) {
                return result;
            }
            ProjectionMapper.ProjectionInfo projectionInfo =
                    ProjectionMapper.generateCdsProjection(projection);
            // Unlike the music handler, the video root is filled in whenever paths[3] is null,
            // even if an ObjectId is present.
            if (paths[3] == null) {
                DeviceInfoManager deviceInfoManager = DeviceInfoManager.getInstance();
                String rootPath = deviceInfoManager.getVideoRoot(paths[1]);
                paths[3] = rootPath;
            }
            Uri contentUri = DlnaCdsStore.getObjectUri(paths[1], paths[3]);
            StringBuilder whereClause = new StringBuilder();
            String[] whereArgs = null;
            // The like prefixes keep containers and video items, including their subclasses, and
            // no sort order is applied.
            if (paths[4] == null) {
                // Without ObjectId, list containers and video items
                whereClause.append(DlnaCdsStore.CLASS)
                    .append(" like '")
                    .append(DlnaCdsStore.OBJECT_CONTAINER)
                    .append("%' or ")
                    .append(DlnaCdsStore.CLASS)
                    .append(" like '")
                    .append(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)
                    .append("%'");
            } else {
                // With ObjectId, query the single object with cache enabled
                whereClause.append(DlnaCdsStore.ID)
                    .append(" = ?");
                whereArgs = new String[] {paths[4]};
                // Falls back to the plain object URI when the cache-enabled form comes back null.
                Uri tempUri = ProviderUtil.appendUriWithCacheEnabled(contentUri);
                if (tempUri != null) {
                    contentUri = tempUri;
                }
            }
            if (DEBUG) Log.v(TAG, "Uri : " + contentUri);
            if (DEBUG) Log.v(TAG, "selection : " + whereClause);
            Cursor baseCursor = context.getContentResolver().query(
                    contentUri, DLNA_CDS_OBJECT_PROJECTION,
                    whereClause.toString(), whereArgs, null);
            // A null store cursor is passed through as null; otherwise the caller's projection is
            // applied by the wrapper.
            result = (baseCursor == null) ? null :
                new CdsCrossProcessCursor(baseCursor, projectionInfo, context);

        }
        return result;
    }
}
