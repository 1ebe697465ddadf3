/*
 * Lists renderers from a UPnP control-point cursor as six plugin columns. It replaces the base
 * class's per-cell filling with a whole-row fill. For the requested position it writes the row id,
 * UDN, name and icon URL. It also writes a party-support flag, found by asking the cursor for the
 * device's services. Last comes a media capability bitmask built from the renderer's sink protocol
 * info. The bitmask is cached in the private preferences file "dmr_capability", keyed by UDN, so
 * the protocol query is repeated only while no positive value is stored.
 */
package com.sonyericsson.dlna.provider.dmr;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWindow;
import android.os.Bundle;
import android.util.Log;

import com.draratro.huey.dlna.IconList;
import com.draratro.huey.dlna.ProtocolInfo;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.library.LibraryUtil;
import com.sonyericsson.dlna.provider.AbstractCrossProcessCursor;

public class DmrCrossProcessCursor extends AbstractCrossProcessCursor {

    /**
     * Only four raw columns are listed. The id, party flag and capability columns are computed in
     * fillWindow(int, CursorWindow).
     */
    private static final String[] RAW_COLUMN_NAMES = {
        UpnpServiceCp.UDN,
        UpnpServiceCp.FRIENDLY_NAME,
        UpnpServiceCp.ICONLIST,
        UpnpServiceCp.DEVICE_TYPE
    };

    /**
     * fillWindow writes these columns by fixed index 0 to 5, so reordering this array means
     * changing those indexes too.
     */
    private static final String[] PLUGIN_COLUMN_NAMES = {
        "_id",
        "device_id",
        "device_name",
        "uri_icon",
        "IsPartySupported",
        "device_capabilities"
    };

    private static String PREFERENCES = "dmr_capability";
    private Context mContext;

    public DmrCrossProcessCursor(Cursor cursor, Context context) {
        super(cursor, RAW_COLUMN_NAMES, PLUGIN_COLUMN_NAMES);
        mContext = context;
    }

    @Override
    protected void fillWindow(CursorWindow win, int pos,
                              String pluginColumnName, String rawColumnName, int winColIdx) {
        // not used, rows are filled by fillWindow(int, CursorWindow)
    }

    /**
     * Puts exactly one row in the window: the row at position, with the window's start set to that
     * position.
     */
    @Override
    public void fillWindow(int position, CursorWindow window) {
        Log.d("SemcDlna: AbstractCrossProcessCursor: ", "fillWindow in");

        do {
            //--- Clear last ----//
            window.clear();
            // Frees any rows still present so that the single allocRow below creates the only row.
            while (window.getNumRows() >= 1) {
                window.freeLastRow();
            }

            // Prepare the cursor window.
            window.setNumColumns(mPluginColumnNames.length);
            window.setStartPosition(position);
            // If allocation fails, the window is left with no rows and nothing else is done.
            if (!window.allocRow()) {
                break;
            }

            mCursor.moveToPosition(position);

            // "_id" is read directly even though it is not in RAW_COLUMN_NAMES. It is read as an
            // int and stored as a long.
            int rowId = mCursor.getInt(mCursor.getColumnIndex("_id"));
            window.putLong(rowId, position, 0);

            String udn = mCursor.getString(
                    mCursor.getColumnIndex(UpnpServiceCp.UDN));
            window.putString(udn, position, 1);

            String name = mCursor.getString(
                    mCursor.getColumnIndex(UpnpServiceCp.FRIENDLY_NAME));
            if (name == null) {
                window.putNull(position, 2);
            } else {
                window.putString(name, position, 2);
            }

            String iconUri = getIconHttpUri();
            if (iconUri == null) {
                window.putNull(position, 3);
            } else {
                window.putString(iconUri, position, 3);
            }

            boolean isPartySupported = false;
            Bundle inputBundle = null;
            int respondServices = -1;

            Bundle outputBundle = null;

            inputBundle = new Bundle();
            inputBundle.putInt(UpnpServiceCp.RESPOND_GET_SERVICES, respondServices);
            // Tells the responder which row's device to list services for. The cursor has just
            // been moved to position, so this equals position.
            inputBundle.putInt("cursorPosition", mCursor.getPosition());

            outputBundle = mCursor.respond(inputBundle);
            if (outputBundle != null) {
                String[] services = outputBundle.getStringArray(UpnpServiceCp.RESPOND_GET_SERVICES);
                if (services != null) {
                    for (String item : services) {
                        // This is an exact string match, so a different version of the service
                        // type does not count as party support.
                        if ("urn:schemas-sony-com:service:Party:1".equals(item)) {
                            isPartySupported = true;
                            break;
                        }
                    }
                }
            }

            if (isPartySupported) {
                window.putLong(1, position, 4);
            } else {
                window.putLong(0, position, 4);
            }

            int capabilities = 0;

            SharedPreferences pref = mContext.getSharedPreferences(PREFERENCES, 0);
            // getInt returns -1 when the UDN was never stored. The check below treats that case,
            // and any stored value of 0 or less, as not cached.
            capabilities = pref.getInt(udn, -1);
            if (capabilities <= 0) {
                capabilities = 0;

                inputBundle = new Bundle();
                inputBundle.putString(UpnpServiceCp.RESPOND_GET_PROTOCOL_INFO,
                        mCursor.getString(mCursor.getColumnIndex(UpnpServiceCp.UDN)));
                outputBundle = mCursor.respond(inputBundle);
                if (outputBundle != null) {
                    outputBundle.setClassLoader(ProtocolInfo.class.getClassLoader());
                    ProtocolInfo protocolInfo = (ProtocolInfo)outputBundle.getParcelable(
                            UpnpServiceCp.RESPOND_GET_PROTOCOL_INFO);
                    // For example, sink entries containing "audio/mpeg" and "video/mp4" give 2 | 4
                    // = 6.
                    if (protocolInfo != null) {
                        // bit flags: 1 = image, 2 = audio, 4 = video
                        for (String info : protocolInfo.getSink()) {
                            if (info.contains("video")) {
                                capabilities |= 4;
                            }
                            if (info.contains("image")) {
                                capabilities |= 1;
                            }
                            if (info.contains("audio")) {
                                capabilities |= 2;
                            }
                            // Once all three bits are set (1 + 2 + 4 = 7), the remaining sink
                            // entries cannot change the result.
                            if (capabilities == 7) {
                                break;
                            }
                        }
                    }
                }

                // Only positive results are cached. A renderer with no matching sink entry is
                // queried again on every fill.
                if (capabilities > 0) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt(udn, capabilities);
                    editor.apply();
                }
            }

            // Written whether the value came from the cache or was just computed. It is 0 when
            // nothing is known.
            window.putLong(capabilities, position, 5);

            Log.d("SemcDlna: AbstractCrossProcessCursor: ", "fillWindow out");
        } while (false);
    }

    /**
     * Reads the current row of mCursor, so it must be called after the cursor has been moved to
     * the row being filled.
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
