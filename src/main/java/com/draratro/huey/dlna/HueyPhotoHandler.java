/*
 * Reads photos from the external MediaStore image table and turns each row into a HueyPhotoObject.
 * query picks a branch from path[2], getAllPhotos runs the paged query, and getPhotos walks the
 * cursor, calling getPhotoRefIdIdx and getImageThumbData for every row, each of which issues its
 * own query. Any exception on that path is caught in query, which then returns null.
 */
package com.draratro.huey.dlna;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.draratro.huey.dlna.util.ResAttrs;
import com.draratro.huey.dlna.util.ResUtil;

import java.io.File;
import java.util.List;

class HueyPhotoHandler extends HueyAbstractHandler {
    private static final int ALL_PHOTOS = 3;
    private static final int PHOTO_ALBUMS = 1;
    private static final int PHOTO_ROOT = 0;
    private static final int PHOTO_TAKEN_DATES = 2;

    HueyPhotoHandler(Context context) {
        this.mContentResolver = context.getContentResolver();
    }

    /**
     * Only path[2] picks the branch: 0 and 3 both list all photos, and any other value logs
     * path[0] to path[6] and returns null, so path needs seven entries. A null result means an
     * unknown path or a failure, while an empty array means no matches.
     */
    HueyPhotoObject[] query(int[] path, String where, String[] whereArgs, String sortOrder, int count, int offset) {
        try {
            switch (path[2]) {
                case PHOTO_ROOT /*0*/:
                case ALL_PHOTOS /*3*/:
                    return getAllPhotos(where, whereArgs, sortOrder, count, offset);
                default:
                    Log.w("Huey", "query() Unknown path={" + path[0] + "," + path[1] + "," + path[2] + "," + path[3] + "," + path[4] + "," + path[5] + "," + path[6] + "}");
                    return null;
            }
        } catch (Exception e) {
            Log.w("Huey", "Error occured in query(): ", e);
            return null;
        }
    }

    /**
     * Falls back to sorting by date taken when no order is given. count and offset reach the
     * provider only through the string that getSortOrder builds, because this query call has no
     * separate limit argument.
     */
    private HueyPhotoObject[] getAllPhotos(String where, String[] whereArgs, String sortOrder, int count, int offset) {
        Cursor c;
        String[] columns = new String[]{"_id", "title", "_data", "datetaken", "mime_type", "bucket_id", "bucket_display_name", "_size"};
        if (sortOrder == null) {
            sortOrder = "datetaken";
        }
        c = this.mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, where, whereArgs, getSortOrder(sortOrder, count, offset));
        return getPhotos(c);
    }

    /**
     * Returns null for a null cursor and an empty array when there are no rows, and closes the
     * cursor in every non-null case. The array is sized from getCount and filled in cursor order,
     * one object per row.
     */
    private HueyPhotoObject[] getPhotos(Cursor c) {
        if (c == null) {
            return null;
        }
        int totalCount = c.getCount();
        if (totalCount == 0) {
            c.close();
            return new HueyPhotoObject[0];
        }
        String data;
        String mimeType;
        String thumbData;
        int idIndex = c.getColumnIndex("_id");
        int idxTitle = c.getColumnIndex("title");
        int idxData = c.getColumnIndex("_data");
        int idxDateTaken = c.getColumnIndex("datetaken");
        int idxMimeType = c.getColumnIndex("mime_type");
        int idxBucketId = c.getColumnIndex("bucket_id");
        int idxBucketDisplayName = c.getColumnIndex("bucket_display_name");
        int idxSize = c.getColumnIndex("_size");
        HueyPhotoObject[] hueyObjects = new HueyPhotoObject[totalCount];
        int index = 0;
        try {
        if (c.moveToFirst()) {
            do {
                hueyObjects[index] = new HueyPhotoObject();
                int id = c.getInt(idIndex);
                hueyObjects[index].setMediaId(id);
                hueyObjects[index].setTitle(truncateUTF8(c.getString(idxTitle), 256));
                data = c.getString(idxData);
                hueyObjects[index].setData(data);
                // The stored date is the provider value plus mTimeOffset, so readers get a time
                // that is already shifted.
                hueyObjects[index].setDateTaken(c.getLong(idxDateTaken) + this.mTimeOffset);
                mimeType = c.getString(idxMimeType);
                hueyObjects[index].setMimeType(truncateUTF8(mimeType, 64));
                hueyObjects[index].setBucketId(c.getInt(idxBucketId));
                hueyObjects[index].setBucketDisplayName(truncateUTF8(c.getString(idxBucketDisplayName), 256));
                hueyObjects[index].setSize(c.getLong(idxSize));
                hueyObjects[index].setRefId(c.getInt(idIndex));
                // Adds at least one extra query for each photo, because getPhotoRefIdIdx scans the
                // date-sorted list from its start.
                hueyObjects[index].setRefIdIdx(getPhotoRefIdIdx(c.getInt(idIndex)));
                thumbData = getImageThumbData(id);
                // A thumbnail is attached only when the path is non-null, non-empty and the file
                // exists on disk. Its protocol info is then fixed as JPEG_TN.
                if (thumbData != null) {
                    if (thumbData.length() > 0) {
                        if (new File(thumbData).exists()) {
                            hueyObjects[index].setThumbData(thumbData);
                            hueyObjects[index].setThumbPinfo(ResUtil.generateProtocolInfo("image/jpeg", "JPEG_TN", "1"));
                        }
                    }
                }
                List<ResAttrs> resAttrsList = ResUtil.generateResAttrsList(data, mimeType);
                if (resAttrsList != null) {
                    // List entry j fills pinfo slot j and resolution slot j, and the resolution is
                    // left unset when an entry has none. The object has only four slots, so a
                    // fifth entry throws; the finally block still closes the cursor, and query
                    // returns null.
                    for (int j = 0; j < resAttrsList.size(); j++) {
                        ResAttrs resAttrs = resAttrsList.get(j);
                        hueyObjects[index].setPinfo(j, resAttrs.mProtocolInfo);
                        if (resAttrs.mResolution != null) {
                            hueyObjects[index].setResolution(j, resAttrs.mResolution);
                        }
                    }
                }
                index++;
            } while (c.moveToNext());
        }
        } finally {
            c.close();
        }
        return hueyObjects;
    }

    // Pages through all photos sorted by date taken and returns the position of the given id, or -1.
    private int getPhotoRefIdIdx(int id) {
        // Fetches pages of 50 ids in date-taken order with no filter, ignoring the caller's where
        // clause and sort, so the result is a position in the full date order. For example, a
        // match at the third row of the second page returns 50 + 2 = 52. A null cursor or an empty
        // page returns -1.
        int alphaRoundupCount = 50;
        int fetchStartIndex = 0;
        String[] columns = new String[]{"_id"};
        Cursor c;
        while (true) {
            c = this.mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, getSortOrder("datetaken", alphaRoundupCount, fetchStartIndex));
            if (c == null) {
                return -1;
            }
            int totalCount = c.getCount();
            if (totalCount == 0) {
                break;
            }
            boolean found = false;
            int idxId = c.getColumnIndex("_id");
            int index = 0;
            if (c.moveToFirst()) {
                do {
                    int refId = c.getInt(idxId);
                    if (id == refId) {
                        found = true;
                        break;
                    }
                    index++;
                } while (index <= alphaRoundupCount && c.moveToNext());
                if (found) {
                    c.close();
                    return fetchStartIndex + index;
                }
            }
            fetchStartIndex += alphaRoundupCount;
            c.close();
        }
        c.close();
        return -1;
    }

    /**
     * Looks up the first thumbnail row whose image_id equals the photo id and returns its _data
     * path. It returns null when the cursor is null or has no rows.
     */
    private String getImageThumbData(int id) {
        String[] columns = new String[]{"_data"};
        StringBuffer where = new StringBuffer();
        where.append("image_id");
        where.append("=");
        where.append(id);
        Cursor c = this.mContentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, columns, where.toString(), null, null);
        if (c == null) {
            return null;
        }
        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        int idxData = c.getColumnIndex("_data");
        String thumbData = null;
        if (c.moveToFirst()) {
            thumbData = c.getString(idxData);
        }
        c.close();
        return thumbData;
    }
}
