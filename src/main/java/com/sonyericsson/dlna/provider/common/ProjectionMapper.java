/*
 * Translates column names used by the core plugin into the raw column names of the DLNA CDS store
 * through one static table. generateCdsProjection builds a ProjectionInfo holding two parallel
 * arrays, where index i of the raw array is the CDS column for index i of the plugin array.
 * Callers read the pairs back through the getters.
 */
package com.sonyericsson.dlna.provider.common;

import com.draratro.huey.dlna.DlnaCdsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProjectionMapper {

    /**
     * Marks plugin columns that are known but have no CDS counterpart. This differs from null,
     * which getRawColumnName returns for names absent from the table.
     */
    public static final String DLNA_CDS_COLUMN_NOT_MATCHED = "DLNA_CDS_COLUMN_NOT_MATCHED";

    public static class ProjectionInfo {
        // The name of raw columns in CDS
        private final String[] mRawColumnNames;

        // The corresponding column names of the above raw ones in core plugin
        private final String[] mPluginColumnNames;

        public ProjectionInfo(String[] rawColumnNmes, String[] pluginColumnNames) {
            // Arrays are copied on the way in and again in each getter, so neither the caller's
            // arrays nor later edits to returned arrays change this object; a null argument stays
            // null.
            this.mRawColumnNames = rawColumnNmes != null ? Arrays.copyOf(rawColumnNmes, rawColumnNmes.length) : null;
            this.mPluginColumnNames = pluginColumnNames != null ? Arrays.copyOf(pluginColumnNames,
                    pluginColumnNames.length) : null;
        }

        public String[] getRawColumnNames() {
            return mRawColumnNames != null ? Arrays.copyOf(mRawColumnNames, mRawColumnNames.length) : null;
        }

        public String[] getPluginColumnNames() {
            return mPluginColumnNames != null ? Arrays.copyOf(mPluginColumnNames, mPluginColumnNames.length) : null;
        }
    }

    /**
     * Keys are plugin column names and values are raw CDS column names.
     */
    public static final Map<String, String> sCdsProjectionMap = new HashMap<String, String>();
    static {
        sCdsProjectionMap.put("_id", DlnaCdsStore.ID);
        sCdsProjectionMap.put("title", DlnaCdsStore.TITLE);
        sCdsProjectionMap.put("class", DlnaCdsStore.CLASS);
        sCdsProjectionMap.put("_data", DlnaCdsStore.RES);
        sCdsProjectionMap.put("mimetype", DLNA_CDS_COLUMN_NOT_MATCHED);
        sCdsProjectionMap.put("album", DlnaCdsStore.ALBUM);
        sCdsProjectionMap.put("artist", DlnaCdsStore.ARTIST);
        sCdsProjectionMap.put("album_art", DlnaCdsStore.ALBUM_ART);
        sCdsProjectionMap.put("duration", DlnaCdsStore.DURATION);
        sCdsProjectionMap.put("duration", DlnaCdsStore.DURATION);
        sCdsProjectionMap.put("thumbnail", DlnaCdsStore.ALBUM_ART);
        sCdsProjectionMap.put("resolution", DlnaCdsStore.RESOLUTION);
        sCdsProjectionMap.put("datetaken", DlnaCdsStore.DATE);
        // A second put for the same key replaces the first, so "thumbnail" ends up as
        // DLNA_CDS_COLUMN_NOT_MATCHED rather than ALBUM_ART. The repeated "duration" put changes
        // nothing.
        sCdsProjectionMap.put("thumbnail", DLNA_CDS_COLUMN_NOT_MATCHED);
    }

    public static String getRawColumnName(String pluginColumnName) {
        return sCdsProjectionMap.get(pluginColumnName);
    }

    public static Set<String> getPluginColumnNames() {
        // Returns the map's own key view, not a copy.
        return sCdsProjectionMap.keySet();
    }

    public static ProjectionInfo generateCdsProjection(String[] projection) {
        ProjectionInfo projectionInfo = null;
        if (projection != null) {
            String[] rawColumnNmes = new String[projection.length];
            for (int iIndex = 0; iIndex < projection.length; iIndex++) {
                // Names not in the table produce null at the same index, so the arrays stay
                // aligned with the input. For example, {"title", "foo"} gives {TITLE, null}.
                rawColumnNmes[iIndex] = sCdsProjectionMap.get(projection[iIndex]);
            }
            projectionInfo = new ProjectionInfo(rawColumnNmes, projection);
        } else {
            ArrayList<String> rawColumnNmes = new ArrayList<String>();
            ArrayList<String> pluginColumnNames = new ArrayList<String>();
            // With no projection every entry is taken. HashMap iteration order is unspecified, but
            // both lists are filled in the same pass, so the pairs stay aligned.
            Iterator<Map.Entry<String, String>> cdsProjectIte = sCdsProjectionMap.entrySet().iterator();
            while (cdsProjectIte.hasNext()) {
                Map.Entry<String, String> cdsProjectEntry = cdsProjectIte
                        .next();
                pluginColumnNames.add(cdsProjectEntry.getKey());
                rawColumnNmes.add(cdsProjectEntry.getValue());
            }
            projectionInfo = new ProjectionInfo(rawColumnNmes.toArray(new String[rawColumnNmes.size()]),
                    pluginColumnNames.toArray(new String[pluginColumnNames.size()]));
        }

        return projectionInfo;
    }

}
