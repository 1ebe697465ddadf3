/*
 * Serves image queries for item URIs, restricting results to containers and image items. After the
 * UPnP readiness check and URI split, only URIs whose third segment is "items" are handled. When
 * neither the fourth nor the fifth segment is given, the fourth is taken from
 * DeviceInfoManager.getImageRoot for the second segment. Without an object id, the query filters
 * by class prefix; with one, it uses an ID equality filter on the cache-enabled URI. The caller's
 * selection, selectionArgs and sortOrder are not used.
 */
package com.sonyericsson.dlna.provider.cds;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;

import com.draratro.huey.dlna.DlnaCdsStore;
import com.sonyericsson.dlna.provider.AbstractProviderHandler;
import com.sonyericsson.dlna.provider.DeviceInfoManager;
import com.sonyericsson.dlna.provider.UpnpServiceManager;
import com.sonyericsson.dlna.provider.common.ProjectionMapper;
import com.sonyericsson.dlna.provider.common.ProviderUtil;

public class CdsImageProviderHandler extends AbstractProviderHandler {

    private static final String TAG = "SemcDlna: CdsImageProviderHandler: ";
    private static final boolean FUNCTION = true;
    private static final boolean DEBUG = true;

    /**
     * Only these two raw columns are requested from the store for every image query.
     */
    private static final String[] DLNA_CDS_OBJECT_PROJECTION = new String[] {
            DlnaCdsStore.RES, DlnaCdsStore.DATE
    };

    @Override
    public Cursor query(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Log.v(TAG, "query/in");

        if (!UpnpServiceManager.getInstance(context).isConditionReady()) {
            return null;
        }

        String[] paths = ProviderUtil.parseItemUri(uri);

        for (int i = 0; i < paths.length; i++) {
            Log.v(TAG, "paths[" + i +"] = " + paths[i]);

        }
        if ("items".equals(paths[2])) {
            CdsCrossProcessCursor cdsCursor = null;
            ProjectionMapper.ProjectionInfo projectionInfo = ProjectionMapper.generateCdsProjection(projection);

            // With no starting object or item id, the browse starts at the image root that
            // DeviceInfoManager records for the device segment.
            if (paths[3] == null && paths[4] == null) {
                DeviceInfoManager mgr = DeviceInfoManager.getInstance();
                String root = mgr.getImageRoot(paths[1]);
                paths[3] = root;
            }

            Uri cdsUri = DlnaCdsStore.getObjectUri(paths[1], paths[3]);
            StringBuilder select = new StringBuilder();

            if (paths[4] == null) {
                // Builds "class like '<container>%' or class like '<image item>%'", a prefix
                // match, so subclasses of either class are included; the constants are appended
                // without escaping.
                select.append(DlnaCdsStore.CLASS).append(" like ").append("\'").append(DlnaCdsStore.OBJECT_CONTAINER)
                        .append("%").append("\'").append(" or ").append(DlnaCdsStore.CLASS).append(" like ")
                        .append("\'").append(DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM).append("%").append("\'");
            } else {
                // A single object is fetched by exact id; appendEscapedSQLString quotes the id and
                // doubles any embedded single quote.
                select.append(DlnaCdsStore.ID).append(" = ");
                DatabaseUtils.appendEscapedSQLString(select, paths[4]);

                // uri is reused as a temporary; a null cache-enabled URI leaves the plain object
                // URI in place.
                uri = ProviderUtil.appendUriWithCacheEnabled(cdsUri);
                if (uri != null) {
                    cdsUri = uri;
                }
            }

            if (DEBUG) {
                Log.v(TAG, "Uri : " + cdsUri);
                Log.v(TAG, "selection : " + select);
            }

            // The selection is fully built here, so no selection arguments are passed and no sort
            // order is applied.
            Cursor cursor = context.getContentResolver().query(cdsUri,
                    DLNA_CDS_OBJECT_PROJECTION, select.toString(), null, null);
            if (cursor != null) {
                cdsCursor = new CdsCrossProcessCursor(cursor, projectionInfo, context);

                return cdsCursor;
            }
        }

        return null;
    }
}
