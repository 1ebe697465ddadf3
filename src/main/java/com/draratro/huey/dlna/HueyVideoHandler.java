/*
 * Answers video browse requests by querying the external MediaStore video table and turning each
 * row into a HueyVideoObject. query dispatches on path[2]: the root and all-videos IDs list every
 * video, while other IDs are logged and return null. getVideos copies the columns, truncates text
 * fields and shifts the taken date by the inherited mTimeOffset. It also fills up to four
 * protocol-info and resolution slots from ResUtil. For every row, getVideoRefIdIdx issues its own
 * paged queries to find that row's position in the date-descending list of all videos, so cost
 * grows with both the result size and the library size.
 */
package com.draratro.huey.dlna;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.draratro.huey.dlna.util.ResAttrs;
import com.draratro.huey.dlna.util.ResUtil;

import java.util.List;

/**
 * Handler class for HueyVideoObject.
 * 
 * Huey object IDs:
 *  0. Root
 *  1. Playlists
 *  2. By Genre
 *  3. By Date
 *  4. All Vids
 */
class HueyVideoHandler extends HueyAbstractHandler {
    
    // IDs for ObjectID. The number is mapped to path[2].
    private static final int VIDEO_ROOT = 0;
    /**
     * Only VIDEO_ROOT and ALL_VIDEOS are served; these three IDs fall through to the logging
     * branch.
     */
    private static final int VIDEO_PLAYLISTS = 1;
    private static final int VIDEO_GENRES = 2;
    private static final int VIDEO_TAKEN_DATES = 3;
    private static final int ALL_VIDEOS = 4;

    HueyVideoHandler(Context context) {
        super();
        // The resolver is kept in the inherited mContentResolver field, which every query below
        // uses.
        mContentResolver = context.getContentResolver();
    }

    /**
     * path must have at least three entries; the unknown-path log reads indexes 0 to 6. Any
     * exception here or in the helpers, including an index out of range, is caught and the method
     * returns null.
     */
    HueyVideoObject[] query(int path[], String selection,
            String[] selectionArgs, String sortOrder, int count, int index) {
        HueyVideoObject[] uo = null;

        try {
            switch (path[2]) {
            case VIDEO_ROOT:
            case ALL_VIDEOS:
                uo = getAllVideos(selection, selectionArgs, sortOrder, count,
                        index);
                break;
            case VIDEO_PLAYLISTS:
            case VIDEO_GENRES:
            case VIDEO_TAKEN_DATES:
            default:
                Log.w(TAG, "query(): Unknown path={" + path[0] + "," + path[1]
                        + "," + path[2] +
                        "," + path[3] + "," + path[4] + "," + path[5] + ","
                        + path[6] +
                        "}");
                uo = null;
                break;
            }
        } catch (Exception e) {
            Log.w(TAG, "Error occured in query(): ", e);
            uo = null;
        }

        return uo;
    }

    private HueyVideoObject[] getAllVideos(String selection,
            String[] selectionArgs, String sortOrder, int count, int index) {
        final String[] PROJECTION = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.RESOLUTION
        };
        
        String defaultSort = MediaStore.Video.Media.DATE_TAKEN + " DESC";
        // A null sortOrder falls back to newest-taken first.
        sortOrder = sortOrder == null ? defaultSort : sortOrder;
        
        // The paging values count and index reach the provider only through getSortOrder, combined
        // with the sort order.
        Cursor c = mContentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                PROJECTION, selection, selectionArgs,
                getSortOrder(sortOrder, count, index));

        return getVideos(c);
    }

    private HueyVideoObject[] getVideos(Cursor c)
    {
        HueyVideoObject[] uo = null;

        // A null cursor returns null, while an empty result returns a zero-length array, so
        // callers can tell a failed query from no matches.
        if (c == null) {
            uo = null;
        } else {
            int cnt = c.getCount();
            if (cnt == 0) {
                c.close();
                uo = new HueyVideoObject[0];
            } else {
                int colIdxId = c.getColumnIndex(MediaStore.Video.Media._ID);
                int colIdxTitle = c.getColumnIndex(MediaStore.Video.Media.TITLE);
                int colIdxData = 
                        c.getColumnIndex(MediaStore.Video.Media.DATA);
                int colIdxDateTaken = 
                        c.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                int colIdxMime = 
                        c.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);
                int colIdxFolderId = 
                        c.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
                int colIdxFolderName = c
                        .getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                int colIdxSize = 
                        c.getColumnIndex(MediaStore.Video.Media.SIZE);
                int colIdxDuration = 
                        c.getColumnIndex(MediaStore.Video.Media.DURATION);
                int colIdxResolution = 
                        c.getColumnIndex(MediaStore.Video.Media.RESOLUTION);

                // The array is sized from getCount, and each loop pass fills the next element in
                // cursor order.
                uo = new HueyVideoObject[cnt];
                try {
                if (c.moveToFirst()) {
                    List<ResAttrs> resAttrsList = null;
                    String pi = null;

                    int i = 0;
                    do {
                        uo[i] = new HueyVideoObject();
                        int mediaId = c.getInt(colIdxId);
                        uo[i].setMediaId(mediaId);
                        // truncateUTF8 limits the title and folder name to 256 and the MIME type
                        // to 64.
                        uo[i].setTitle(truncateUTF8(c.getString(colIdxTitle), 256));

                        String data = c.getString(colIdxData);
                        uo[i].setData(data);

                        // DateTaken value is shifted by the time offset
                        long dtaken = c.getLong(colIdxDateTaken) + 
                                mTimeOffset;
                        uo[i].setDateTaken(dtaken);

                        String mimeType = c.getString(colIdxMime);
                        uo[i].setMimeType(truncateUTF8(mimeType, 64));

                        uo[i].setBucketId(c.getInt(colIdxFolderId));

                        String folderName = c
                                .getString(colIdxFolderName);
                        uo[i].setBucketDisplayName(truncateUTF8(folderName, 256));

                        uo[i].setSize(c.getLong(colIdxSize));

                        uo[i].setDuration(c.getLong(colIdxDuration));

                        /*
                         * Set reference ID data.
                         * ReferenceID : _id of the raw content.
                         * ReferenceIDIdx : Index of the element in the result
                         * of Timestamp descending order content browse.
                         */
                        uo[i].setRefId(mediaId);
                        // This runs a separate series of queries for every row; see
                        // getVideoRefIdIdx.
                        uo[i].setRefIdIdx(getVideoRefIdIdx(mediaId));

                        // The stored MIME type is truncated, but ResUtil receives the full value
                        // read from the cursor.
                        resAttrsList = ResUtil.generateResAttrsList(data, mimeType);
                        if (resAttrsList != null) {
                            for (int j=0; j < resAttrsList.size(); j++) {
                                ResAttrs resAttrs = resAttrsList.get(j);
                                pi = resAttrs.mProtocolInfo;
                                // Entry j goes to slot j, and setPinfo and setResolution accept
                                // only 0 to 3. A list longer than four therefore throws
                                // IndexOutOfBoundsException, which query turns into a null result.
                                uo[i].setPinfo(j, pi);
                                // The same row resolution is stored in every slot that received a
                                // protocol info; a null resolution leaves those slots unset.
                                String resolution = c.getString(colIdxResolution);
                                if (resolution != null) {
                                    uo[i].setResolution(j, resolution);
                                }
                            }
                        }

                        i = i + 1;
                    } while (c.moveToNext());
                }
                } finally {
                    // The finally block closes the cursor even when filling an element throws.
                    c.close();
                }
            }
        }

        return uo;
    }

    /**
     * Returns the zero-based position of id among all videos ordered by DATE_TAKEN descending.
     * Returns -1 when a page comes back null or empty before the id is seen.
     */
    private int getVideoRefIdIdx(int id)
    {
        int ret = -1;
        String[] projection = {
                MediaStore.Video.Media._ID
        };

        String sortOrder = MediaStore.Video.Media.DATE_TAKEN + " DESC";
        int offset = 0;
        // Pages hold 50 rows, and offset advances by 50 after each page without a match.
        int limit = 50;
        int count = 0;
        for (;;) {
            Cursor c = mContentResolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                    null, null, getSortOrder(sortOrder, limit, offset));
            if (c == null) {
                ret = -1;
                break;
            }
            // Reading past the last page gives an empty cursor, which ends the loop with -1.
            if (c.getCount() == 0) {
                c.close();
                ret = -1;
                break;
            }
            
            int colIdxId = c.getColumnIndex(MediaStore.Video.Media._ID);
            boolean found = false;
            // count tracks the rows stepped past in this page, so at a match it equals the row's
            // index within the page. For example, a match on the third row of the second page
            // gives 50 + 2 = 52.
            count = 0;
            if (c.moveToFirst()) {
                do {
                    int cid = c.getInt(colIdxId);
                    
                    if (id == cid) {
                        found = true;
                        break;
                    }
                } while (count++ < limit && c.moveToNext());
            }
            if (found) {
                ret = offset + count;
                c.close();
                break;
            }
            offset += limit;
            c.close();
        }
        return ret;
    }
}
