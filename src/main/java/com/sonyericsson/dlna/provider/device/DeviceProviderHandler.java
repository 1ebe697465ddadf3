/*
 * Answers a provider query with the media servers known to the UPnP control point, wrapped in a
 * DeviceCrossProcessCursor. It returns null when UpnpServiceManager reports that conditions are
 * not ready. The caller's projection, selection, arguments and sort order are ignored, because a
 * fixed media-server filter is always used. Before the cursor is returned, a listener is attached.
 * After each window fill, that listener stores the server's music, video and photo root ids and
 * its search capabilities in DeviceInfoManager, keyed by UDN.
 */
package com.sonyericsson.dlna.provider.device;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.provider.AbstractCrossProcessCursor;
import com.sonyericsson.dlna.provider.AbstractProviderHandler;
import com.sonyericsson.dlna.provider.DeviceInfoManager;
import com.sonyericsson.dlna.provider.UpnpServiceManager;

public class DeviceProviderHandler extends AbstractProviderHandler {
    private static final String TAG = "SemcDlna: DeviceProviderHandler: ";
    private static final boolean FUNCTION = true;
    private static final boolean DEBUG = true;

    @Override
    public Cursor query(final Context context, final Uri uri, final String[] projection,
            final String selection, final String[] selectionArgs, final String sortOrder) {

        if (FUNCTION ||DEBUG) Log.v(TAG, "query/in");

        final UpnpServiceManager sm = UpnpServiceManager.getInstance(context);
        AbstractCrossProcessCursor retCursor = null;

        // Runs once; break jumps straight to the return so that retCursor stays null when the
        // service is not ready.
        do {
            if (!sm.isConditionReady()) {
                break;
            }

            sm.refreshDmsList();

            // Putting colons on both sides of the value matches it only as a whole colon-separated
            // segment of the device type, not as part of a longer word.
            StringBuffer selectionbuf = new StringBuffer();
            selectionbuf.append(
                    UpnpServiceCp.DEVICE_TYPE + " like '%:" + UpnpServiceCp.MEDIA_SERVER + ":%'");
            Cursor cursor = context.getContentResolver().query(
                    UpnpServiceCp.CONTENT_URI,
                    UpnpServiceCp.PROJECTION,
                    selectionbuf.toString(),
                    null,
                    null);

            if (FUNCTION ||DEBUG) Log.v(TAG, "dlna query finished.");
            if (cursor == null) {
                break;
            }

            // Sends a control value to the underlying cursor before it is wrapped, so the wrapper
            // only ever sees a cursor that has already had this request.
            Bundle inputBundle = new Bundle();
            inputBundle.putInt(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT, 16385);
            cursor.respond(inputBundle);

            retCursor = new DeviceCrossProcessCursor(cursor);
            // The callback receives a cursor and reads its current row, which is the row that was
            // just written to the window.
            retCursor.registeFillWindowCompleteListener(new AbstractCrossProcessCursor.IFillWindowListener() {

                @Override
                public void onFillWindowComplete(Cursor cursor) {
                    String udn = cursor.getString(
                            cursor.getColumnIndex(UpnpServiceCp.UDN));
                    if (FUNCTION || DEBUG) Log.v(TAG, "server udn : " + udn);

                    DeviceInfoManager mgr = DeviceInfoManager.getInstance();
                    // Only the first time a UDN is seen is recorded. While DeviceInfoManager still
                    // holds that UDN, later changes to the server's roots or capabilities are not
                    // picked up.
                    if (!mgr.hasDevice(udn)) {
                        String musicRoot = cursor.getString(
                                cursor.getColumnIndex(UpnpServiceCp.MUSIC_ROOT));
                        // A missing or empty root falls back to "0". All three roots use the same
                        // default, so a server that reports none is browsed from "0".
                        if (musicRoot == null || musicRoot.isEmpty()) {
                            musicRoot = "0";    // default value
                        }
                        if (DEBUG) Log.v(TAG, "musicRoot : " + musicRoot);

                        String videoRoot = cursor.getString(
                                cursor.getColumnIndex(UpnpServiceCp.VIDEO_ROOT));
                        if (videoRoot == null || videoRoot.isEmpty()) {
                            videoRoot = "0";    // default value
                        }
                        if (DEBUG) Log.v(TAG, "videoRoot : " + videoRoot);

                        String imageRoot = cursor.getString(
                                cursor.getColumnIndex(UpnpServiceCp.PHOTO_ROOT));
                        if (imageRoot == null || imageRoot.isEmpty()) {
                            imageRoot = "0";    // default value
                        }
                        if (DEBUG) Log.v(TAG, "imageRoot : " + imageRoot);

                        // May be null. It is then stored as null in the DeviceInfo, and only the
                        // logging loop is skipped.
                        String[] searchCapabilities = UpnpServiceCp.getSearchCapabilities(cursor);
                        if (searchCapabilities != null) {
                            for (String item : searchCapabilities) {
                                if (DEBUG) Log.v(TAG, "server capabilities : " + item);
                            }
                        }

                        DeviceInfoManager.DeviceInfo info = new DeviceInfoManager.DeviceInfo();
                        info.setMusicRoot(musicRoot);
                        info.setVideoRoot(videoRoot);
                        info.setImageRoot(imageRoot);
                        info.setSearchCapabilities(searchCapabilities);
                        mgr.setDeviceInfo(udn, info);
                    }
                }
            });
        } while (false);
        return retCursor;
    }
}
