/*
 * Presents a raw DlnaCdsStore cursor under plugin column names, converting values cell by cell as
 * the base class fills a CursorWindow. For each cell, fillWindow receives both the plugin and the
 * raw column name. The raw name "DLNA_CDS_COLUMN_NOT_MATCHED" marks derived columns, such as
 * thumbnail and mimetype, which are built from the row's resource and metadata maps. Matched
 * columns are copied, with conversions for class, duration, res and id. getExtras adds an error
 * message found through ErrorHandling, and close drops the Context before closing the base.
 */
package com.sonyericsson.dlna.provider.cds;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWindow;
import android.os.Bundle;
import android.util.Log;

import com.draratro.huey.dlna.DlnaCdsStore;
import com.draratro.huey.dlna.DlnaDmcPlayer;
import com.sonyericsson.dlna.common.ContentQueryUtil;
import com.sonyericsson.dlna.datasource.DataSource2;
import com.sonyericsson.dlna.datasource.DlnaDataSourceImpl;
import com.sonyericsson.dlna.provider.AbstractCrossProcessCursor;
import com.sonyericsson.dlna.provider.ErrorHandling;
import com.sonyericsson.dlna.provider.common.ProjectionMapper;

import java.util.Map;

public class CdsCrossProcessCursor extends AbstractCrossProcessCursor {

    private static final String TAG = "SemcDlna: CdsCrossProcessCursor: ";
    private static final boolean DEBUG = true;
    // Thumbnail profiles in order of preference
    private static final String[] THUMBNAIL_PROFILE_PRIORITYS = {
            "JPEG_TN", "JPEG_SM_ICO", "JPEG_LRG_ICO", "JPEG_SM", "JPEG_MED", "JPEG_LRG",
            "PNG_TN", "PNG_SM_ICO", "PNG_LRG_ICO", "PNG_LRG", "GIF_LRG"
    };
    /**
     * Used only to resolve the error string in getExtras; close clears it, so getExtras after
     * close adds no message.
     */
    private Context mContext;

    public CdsCrossProcessCursor(Cursor cursor, ProjectionMapper.ProjectionInfo projectionInfo, Context context) {
        super(cursor, projectionInfo.getRawColumnNames(), projectionInfo.getPluginColumnNames());
        mContext = context;
    }

    @Override
    protected void fillWindow(CursorWindow window, int pos, String pluginColumnName,
            String rawcolumnName, int windowColumnIdx) {

        // Sentinel raw name for plugin columns that have no direct store column and must be
        // computed here.
        if ("DLNA_CDS_COLUMN_NOT_MATCHED".equals(rawcolumnName)) {
            if (pluginColumnName.equals("thumbnail")) {
                String uri = null;
                // The first profile, in array order, that yields a URI wins; a row with no JPEG_TN
                // but with JPEG_SM_ICO gets the JPEG_SM_ICO URI, and a row matching none gets
                // null.
                for (String profile : THUMBNAIL_PROFILE_PRIORITYS) {
                    uri = ContentQueryUtil.getThumbnailImageUri(mCursor, profile);
                    if (uri != null) {
                        break;
                    }
                }
                if (uri != null) {
                    window.putString(uri, pos, windowColumnIdx);
                } else {
                    window.putNull(pos, windowColumnIdx);
                }
            } else if (pluginColumnName.equals("mimetype")) {
                DataSource2 ds = null;
                Map<String, String> mResMap = ContentQueryUtil.getResMap(mCursor);
                Map<String, String> mMetadataMap = ContentQueryUtil.getMetadataMap(mCursor);
                if (mMetadataMap.get(DlnaCdsStore.CLASS).startsWith(DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM)) {
                    ds = new DlnaDataSourceImpl(mResMap, mMetadataMap,
                            new MusicPullPriorityComparator());
                } else if (mMetadataMap.get(DlnaCdsStore.CLASS).startsWith(DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM) ||
                           mMetadataMap.get(DlnaCdsStore.CLASS).startsWith(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)) {
                    ds = new DlnaDataSourceImpl(mResMap, mMetadataMap,
                            new ImageVideoPullPriorityComparator());
                }
                if (ds != null && ds.getContentType() != null) {
                    window.putString(ds.getContentType(), pos, windowColumnIdx);
                } else {
                    window.putNull(pos, windowColumnIdx);
                }
            } else {
                // Any other unmatched plugin column is written as null.
                window.putNull(pos, windowColumnIdx);
            }
        } else {
            int cursorColumnIdx = mCursor.getColumnIndex(rawcolumnName);

            // A raw column the store cursor does not contain gives a null cell rather than an
            // error.
            if (cursorColumnIdx == -1) {
                window.putNull(pos, windowColumnIdx);
            } else {
                String value = mCursor.getString(cursorColumnIdx);
                if (DEBUG) {
                    Log.d(TAG, "pluginColumnName : " + pluginColumnName + "rawColumnName : "
                            + rawcolumnName + " Value : " + value + " pos : " + pos
                            + " windowColumnIdx : " + windowColumnIdx + " cursorColumnIdx : "
                            + cursorColumnIdx);
                }

                if (value == null) {
                    window.putNull(pos, windowColumnIdx);
                } else if (rawcolumnName.equals(DlnaCdsStore.CLASS)) {
                    // The full UPnP class is reduced to a short name by convertClass; a class
                    // outside the four known prefixes becomes null.
                    value = convertClass(value);
                    if (value != null) {
                        window.putString(value, pos, windowColumnIdx);
                    } else {
                        window.putNull(pos, windowColumnIdx);
                    }
                } else if (rawcolumnName.equals(DlnaCdsStore.DURATION)) {
                    // The duration text is stored as a long produced by DlnaDmcPlayer.parseTime,
                    // so consumers read a number rather than the store's string.
                    long time = DlnaDmcPlayer.parseTime(value);
                    window.putLong(time, pos, windowColumnIdx);
                } else if (rawcolumnName.equals(DlnaCdsStore.RES)) {
                    DataSource2 ds = null;
                    Map<String, String> mResMap = ContentQueryUtil.getResMap(mCursor);
                    Map<String, String> mMetadataMap = ContentQueryUtil.getMetadataMap(mCursor);
                    if (mMetadataMap.get(DlnaCdsStore.CLASS).startsWith(DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM)) {
                        ds = new DlnaDataSourceImpl(mResMap, mMetadataMap,
                                new MusicPullPriorityComparator());
                        if (ds.getLocator() != null) {
                            window.putString(ds.getLocator(), pos, windowColumnIdx);
                        } else {
                            window.putNull(pos, windowColumnIdx);
                        }
                        if (DEBUG)
                            Log.d(TAG, "music data uri : " + ds.getLocator());
                    } else if (mMetadataMap.get(DlnaCdsStore.CLASS).startsWith(DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM) ||
                               mMetadataMap.get(DlnaCdsStore.CLASS).startsWith(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)) {
                        ds = new DlnaDataSourceImpl(mResMap, mMetadataMap,
                                new ImageVideoPullPriorityComparator());
                        if (ds.getLocator() != null) {
                            window.putString(ds.getLocator(), pos, windowColumnIdx);
                        } else {
                            window.putNull(pos, windowColumnIdx);
                        }
                        if (DEBUG) {
                            Log.d(TAG, "album/movie data uri : " + ds.getLocator());
                        }
                    } else {
                        window.putNull(pos, windowColumnIdx);
                    }
                } else if (DlnaCdsStore.ID.equals(rawcolumnName)) {
                    Map<String, String> mMetadataMap = ContentQueryUtil.getMetadataMap(mCursor);
                    // Non-container ids are rewritten as parent id + "{&}" + id + "/" +
                    // OPTION_METADATA, so parent "12" and id "34" become "12{&}34/" followed by
                    // that option; container ids pass through unchanged.
                    if (!mMetadataMap.get(DlnaCdsStore.CLASS).startsWith(DlnaCdsStore.OBJECT_CONTAINER)) {
                        value = mMetadataMap.get(DlnaCdsStore.PARENT_ID) + "{&}" + value + "/"
                                + DlnaCdsStore.OPTION_METADATA;
                    }
                    window.putString(value, pos, windowColumnIdx);
                } else {
                    window.putString(value, pos, windowColumnIdx);
                }
            }
        }
    }


    /**
     * The container prefix is tested first, then audio, video and image; the first prefix that
     * matches decides the result.
     */
    private String convertClass(String value) {
        String clazz = null;

        if (value.startsWith(DlnaCdsStore.OBJECT_CONTAINER)) {
            clazz = "container";
        } else if (value.startsWith(DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM)) {
            clazz = "item_audio";
        } else if (value.startsWith(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)) {
            clazz = "item_video";
        } else if (value.startsWith(DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM)) {
            clazz = "item_image";
        }

        return clazz;
    }

    /**
     * A resId of 0 means the store cursor reports no error; otherwise "type" is set to 1 and
     * "message" holds the resolved text. A Bundle is created only when the base returned none.
     */
    @Override
    public final Bundle getExtras() {
        Bundle extras = super.getExtras();

        int resId = ErrorHandling.getErrorMsgResId(mCursor);
        if (resId != 0 && mContext != null) {
            String msg = mContext.getString(resId);
            if (DEBUG) Log.d(TAG, "cursor error message: " + msg);
            if (msg != null) {
                if (extras == null) {
                    extras = new Bundle();
                }

                extras.putInt("type", 1);
                extras.putString("message", msg);
            }
        }

        return extras;
    }

    @Override
    public void close() {
        // Clearing the Context before the base close releases it even while the cursor object is
        // still referenced.
        mContext = null;
        super.close();
    }


}
