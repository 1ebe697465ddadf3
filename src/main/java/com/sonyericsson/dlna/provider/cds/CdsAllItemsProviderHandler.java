/*
 * Answers item queries by turning a provider URI into a query on DlnaCdsStore's object URI and
 * wrapping the result in CdsCrossProcessCursor. The query method checks UPnP readiness, splits the
 * URI with ProviderUtil.parseItemUri and handles only URIs whose third segment is "items". The
 * fourth segment goes to getObjectUri, and a fifth segment, when present, becomes an ID filter. A
 * caller selection is first rewritten from plugin to raw column names by parseSelection, then has
 * its arguments inlined by bindArgs.
 */
package com.sonyericsson.dlna.provider.cds;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;

import com.draratro.huey.dlna.DlnaCdsStore;
import com.sonyericsson.dlna.provider.AbstractProviderHandler;
import com.sonyericsson.dlna.provider.UpnpServiceManager;
import com.sonyericsson.dlna.provider.common.ProjectionMapper;
import com.sonyericsson.dlna.provider.common.ProviderUtil;
import com.sonyericsson.dlna.provider.common.SelectionArgMapper;

import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;

public class CdsAllItemsProviderHandler extends AbstractProviderHandler {

    private static final String TAG = "SemcDlna: CdsAllItemsProviderHandler: ";
    private static final boolean FUNCTION = true;
    private static final boolean DEBUG = true;

    /**
     * Raw columns always requested from the store, whatever the caller asked for; the caller's
     * projection is mapped separately through ProjectionMapper and applied by
     * CdsCrossProcessCursor.
     */
    private static final String[] DLNA_CDS_OBJECT_PROJECTION = new String[] {
            DlnaCdsStore.RES, DlnaCdsStore.DATE, DlnaCdsStore.ALBUM_ART, DlnaCdsStore.DURATION,
            DlnaCdsStore.RESOLUTION, DlnaCdsStore.ARTIST, DlnaCdsStore.ALBUM
    };

    @Override
    public Cursor query(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Log.v(TAG, "query/in");

        // When the UPnP service is not ready, the caller gets a null cursor rather than an error.
        if (!UpnpServiceManager.getInstance(context).isConditionReady()) {
            return null;
        }

        String[] paths = ProviderUtil.parseItemUri(uri);

        for (int i = 0; i < paths.length; i++) {
            Log.v(TAG, "paths[" + i +"] = " + paths[i]);
        }
        // Any other third segment falls through and the method returns null.
        if ("items".equals(paths[2])) {
            CdsCrossProcessCursor cdsCursor = null;
            ProjectionMapper.ProjectionInfo projectionInfo = ProjectionMapper.generateCdsProjection(projection);

            // With neither segment given, the browse starts at object id "0", the ContentDirectory
            // root.
            if (paths[3] == null && paths[4] == null) {
                paths[3] = "0";
            }

            Uri cdsUri;
            String selStr = null;

            cdsUri = DlnaCdsStore.getObjectUri(paths[1], paths[3]);
            if (selection != null) {
                selStr = parseSelection(selection);
            }

            // Arguments are bound only when a selection was given and survived parseSelection.
            if (selectionArgs != null && selStr != null) {
                selStr = bindArgs(selStr, selectionArgs);
            }

            // An object id replaces the caller's selection entirely, so selection and
            // selectionArgs are ignored in this case; appendEscapedSQLString wraps the id in
            // quotes and doubles any embedded single quote.
            if (paths[4] != null) {
                StringBuilder select = new StringBuilder();
                select.append(DlnaCdsStore.ID).append(" = ");
                DatabaseUtils.appendEscapedSQLString(select, paths[4]);
                selStr = select.toString();

                // uri is reused as a temporary; if the cache-enabled URI comes back null, the
                // plain object URI is kept.
                uri = ProviderUtil.appendUriWithCacheEnabled(cdsUri);
                if (uri != null) {
                    cdsUri = uri;
                }
            }

            Log.v(TAG, "Uri : " + cdsUri);
            Log.v(TAG, "selection : " + selStr);

            // Arguments are already inlined into selStr, so no selectionArgs are passed; sortOrder
            // is not forwarded.
            Cursor cursor = context.getContentResolver().query(cdsUri, DLNA_CDS_OBJECT_PROJECTION, selStr, null, null);
            if (cursor != null) {
                cdsCursor = new CdsCrossProcessCursor(cursor, projectionInfo, context);
                return cdsCursor;
            }
        }
        return null;
    }

    /**
     * Every plugin column name that occurs in the selection is replaced everywhere by its raw
     * name; replaceAll treats the key as a regular expression.
     */
    private String parseSelection(String selection) {
        if (selection != null) {
            Set<String> columnName = ProjectionMapper.getPluginColumnNames();
            Iterator<String> it = columnName.iterator();
            while (it.hasNext()) {
                String key = it.next();
                if (selection.contains(key)) {
                    selection = selection.replaceAll(key, ProjectionMapper.getRawColumnName(key));
                }
            }
        }

        return selection;
    }

    /**
     * Substitutes each '?' in order with the matching argument as bare text, without quoting. For
     * example, "a = ? and b = ?" with args ["1", "2"] becomes "a = 1 and b = 2".
     */
    private String bindArgs(String selection, String[] selectionArgs) {
        String strSelection = selection;

        if (selection != null && selectionArgs != null && selectionArgs.length > 0) {
            String[] args = new String[selectionArgs.length];
            Set<String> selectionArgNames = SelectionArgMapper.getPluginSelectionArgNames();

            for (int i = 0; i < selectionArgs.length; i++) {
                // An argument that matches a plugin selection-argument name is swapped for its raw
                // name; any other argument is used as given.
                if (selectionArgNames.contains(selectionArgs[i])) {
                    args[i] = SelectionArgMapper.getRawSelectionArgsName(selectionArgs[i]);
                } else {
                    args[i] = selectionArgs[i];
                }
            }

            // Arguments are inserted literally, so '$' and '\' must not be read as group references
            for (int i = 0; i < args.length; i++) {
                selection = selection.replaceFirst("\\?", Matcher.quoteReplacement(args[i]));
            }

            // If placeholders remain because there were fewer arguments than '?', the unbound
            // input selection is returned instead of a partly bound one; surplus arguments find no
            // '?' and change nothing.
            if (!selection.contains("?")) {
                strSelection = selection;
            }
        }

        return strSelection;
    }
}
