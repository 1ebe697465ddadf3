/*
 * Turns a UPnP control-point cursor into the plugin's device columns, one cell at a time. The raw
 * and plugin column name arrays are passed together to the base class, which calls fillWindow for
 * each cell it writes. Text columns are copied as they are. The icon-list column is stored as a
 * blob, so it is turned into a single icon URL instead.
 */
package com.sonyericsson.dlna.provider.device;

import android.database.Cursor;
import android.database.CursorWindow;

import com.draratro.huey.dlna.IconList;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.library.LibraryUtil;
import com.sonyericsson.dlna.provider.AbstractCrossProcessCursor;

public class DeviceCrossProcessCursor extends AbstractCrossProcessCursor {
    private static final String[] RAW_COLUMN_NAMES = {
        UpnpServiceCp.UDN,
        UpnpServiceCp.FRIENDLY_NAME,
        UpnpServiceCp.ICONLIST
    };

    private static final String[] PLUGIN_COLUMN_NAMES = {
        "device_id",
        "name",
        "uri_icon"
    };

    public DeviceCrossProcessCursor(Cursor cursor) {
        super(cursor, RAW_COLUMN_NAMES, PLUGIN_COLUMN_NAMES);
    }

    @Override
    protected void fillWindow(CursorWindow win, int pos,
            String pluginColumnName, String rawColumnName, int winColIdx) {

        // The icon column holds a binary icon list rather than text, so the cell gets a derived
        // URL. It is null when the blob, the parsed list or the URL lookup yields nothing.
        if (rawColumnName.equals(UpnpServiceCp.ICONLIST)) {
            String iconUri = getIconHttpUri();
            if (iconUri == null) {
                win.putNull(pos, winColIdx);
            } else {
                win.putString(iconUri, pos, winColIdx);
            }
        } else {
            // A raw column that the source cursor does not have becomes a null cell instead of
            // failing.
            int cursorColIdx = mCursor.getColumnIndex(rawColumnName);
            if (cursorColIdx == -1) {
                win.putNull(pos, winColIdx);
            } else {
                String value = mCursor.getString(cursorColIdx);
                if (value == null) {
                    win.putNull(pos, winColIdx);
                } else {
                    win.putString(value, pos, winColIdx);
                }
            }
        }
    }

   /**
    * Reads the row that mCursor is on now. It keeps only element 0 of the array from
    * LibraryUtil.getDeviceIconUrl and ignores any later elements.
    */
   private String getIconHttpUri() {
        String serverIconUri = null;

        byte[] blob = mCursor.getBlob(mCursor.getColumnIndex(UpnpServiceCp.ICONLIST));
        if (blob != null) {
            IconList icons = IconList.blob2IconList(blob);
            if (icons != null) {
                String[] deviceIconUrlAndMimeType = LibraryUtil.getDeviceIconUrl(icons);
                if (deviceIconUrlAndMimeType != null && deviceIconUrlAndMimeType.length > 0) {
                    serverIconUri = deviceIconUrlAndMimeType[0];
                }
            }
        }

        return serverIconUri;
    }
}
