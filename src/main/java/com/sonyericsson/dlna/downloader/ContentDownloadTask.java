/*
 * Turns one content URI into a download job. The URI must match an accepted request type. The
 * matching media server's name and root folders are then read from the UPnP control-point
 * provider, and the server's CDS is browsed with the item's selection. Each non-container row
 * becomes a sub job with title, content type, locator and transfer mode, taken from a
 * DlnaDataSourceImpl ranked by a DownloaderPriorityComparator. Containers only mark the parent job
 * as having sub folders. buildDownloadJobInfo drives the whole path and returns null when the URI
 * is not accepted or no server UDN is known.
 */
package com.sonyericsson.dlna.downloader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.draratro.huey.dlna.DlnaCdsStore;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.common.ContentQueryUtil;
import com.sonyericsson.dlna.datasource.DlnaDataSourceImpl;
import com.sonyericsson.dlna.downloader.jobinfo.ContentDownloadInfo;
import com.sonyericsson.dlna.downloader.jobinfo.DownloadJobInfo;
import com.sonyericsson.dlna.downloader.jobinfo.ItemDownloadInfo;
import com.sonyericsson.dlna.library.LibraryUtil;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * This class is responsible for base download function, downloads single item &
 * downloads multi items; containers found inside are skipped.
 */
public class ContentDownloadTask extends MediaDownloadTask {

    /**
     * Constant true, so every verbose and debug log below is always written, including URIs,
     * selections and locators.
     */
    private static final boolean DEBUG = true;

    private static final String TAG = "SemcDlna: ContentDownloadTask: ";

    private Uri mUri;

    private String mMimeType;

    /**
     * Columns requested for the CDS browse in getDLSubJobInfos; the resulting cursor is handed to
     * ContentQueryUtil to build the resource and metadata maps for DlnaDataSourceImpl.
     */
    private static final String[] DLNA_CDS_OBJECT_PROJECTION = new String[] {
        DlnaCdsStore.RES, DlnaCdsStore.PROTOCOLINFO, DlnaCdsStore.ALBUM_ART, DlnaCdsStore.DURATION,
        DlnaCdsStore.ARTIST, DlnaCdsStore.ALBUM };

    public ContentDownloadTask(Context context, Handler handler, Uri uri,
            String mimeType) {
        super(context, handler);
        mUri = uri;
        mMimeType = mimeType;
    }

    @Override
    public DownloadJobInfo buildDownloadJobInfo() {
        // Create download builder
        DownloadJobInfo downloadJobInfo = null;
        // Null here means the URI is not an accepted request type, and the method returns null
        // without querying any provider.
        ContentDownloadInfo downloadBuilder = createContentDownloadInfo(mUri);
        if (downloadBuilder != null) {
            // Fill in the server's friendly name and root folders
            Cursor cursor = getServerCursor(mContext, downloadBuilder.getServerUdn());
            // getServerCursor returns an already closed cursor when its query threw, so the
            // isClosed check keeps the setters off it. The same holds when no row matched the UDN.
            if (cursor != null && !cursor.isClosed()) {
                downloadBuilder.setFriendlyName(cursor);
                downloadBuilder.setMusicRoot(cursor);
                downloadBuilder.setVideoRoot(cursor);
                downloadBuilder.setImageRoot(cursor);
            }

            // Closed before the browse whether or not the setters used it, since nothing below
            // reads it.
            closeCursor(cursor);

            // The parent job is built before the browse because getDLSubJobInfos may flag it with
            // setHasSubFolder; sub jobs are then appended in cursor order.
            if (downloadBuilder.getServerUdn() != null) {
                // init job id
                downloadJobInfo = new DownloadJobInfo(1,
                        downloadBuilder.getServerUdn(), downloadBuilder.getServerFn(),
                        2);
                List<DownloadJobInfo> subJobInfos = getDLSubJobInfos(mContext, downloadJobInfo,
                        downloadBuilder);

                // The sub job list is null when the browse did not succeed.
                if (subJobInfos != null) {
                    int subJobInfosSize = subJobInfos.size();
                    for (int i = 0; i < subJobInfosSize; i++) {
                        downloadJobInfo.addSubJob(subJobInfos.get(i));
                    }
                }
            }
        }
        return downloadJobInfo;
    }

    @Override
    public void callBack() {

    }

    /**
     * Queries devices whose type contains the media-server token, then steps row by row until the
     * UDN column equals serverUdn, leaving the cursor on that row for the caller. An exception is
     * logged, and the cursor is closed but still returned.
     */
    private Cursor getServerCursor(Context context, String serverUdn) {

        StringBuffer selection = new StringBuffer();
        // The LIKE pattern matches device-type strings that carry MEDIA_SERVER as a
        // colon-delimited segment anywhere in the value.
        selection.append(UpnpServiceCp.DEVICE_TYPE).append(" like ").
                append("'%:").append(UpnpServiceCp.MEDIA_SERVER).append(":%'");

        Cursor rootCursor = null;
        try {
            rootCursor = context.getContentResolver().query(UpnpServiceCp.CONTENT_URI,
                    null, selection.toString(), null, null);

            if (rootCursor != null) {
                String udnValue;

                do {
                    udnValue = LibraryUtil.getStringColumn(rootCursor, UpnpServiceCp.UDN);
                    if (udnValue != null && udnValue.equals(serverUdn)) {
                        break;
                    }
                } while (rootCursor.moveToNext());
                if (rootCursor.isAfterLast()) {
                    closeCursor(rootCursor);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "get server cursor failed!");
            closeCursor(rootCursor);
        }
        return rootCursor;
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Only the match codes 300, 400, 500 and 600 from MediaDownloadUriUtil.match are wrapped in an
     * ItemDownloadInfo with the task's MIME type; any other URI gives null.
     */
    private ContentDownloadInfo createContentDownloadInfo(Uri uri) {
        ContentDownloadInfo downloadBuilder = null;

        int requestType = MediaDownloadUriUtil.match(uri);
        // For CDS service request
        if (requestType == 300
                || requestType == 500
                || requestType == 400
                || requestType == 600) {
            downloadBuilder = new ItemDownloadInfo(uri, mMimeType);
        }
        return downloadBuilder;
    }

    /**
     * Browses the CDS URI and selection from itemDownloadInfo and turns each row into a sub job.
     * Returns an empty list when there is no context, no cursor or no rows. Returns null only when
     * the browse status ends as something other than FINISHED or INITIATED; buildDownloadJobInfo
     * then adds no sub jobs.
     */
    private List<DownloadJobInfo> getDLSubJobInfos(Context context,
            DownloadJobInfo downloadJobInfo, ContentDownloadInfo itemDownloadInfo) {

        List<DownloadJobInfo> downloadJobInfos = new ArrayList<DownloadJobInfo>();
        if (itemDownloadInfo != null) {
            Uri newUri = itemDownloadInfo.getDownloadUri();
            if(DEBUG) Log.v(TAG, "newUri : " + newUri);
            String selection = itemDownloadInfo.getDownloadSelection();
            if(DEBUG) Log.v(TAG, "selection : " + selection);

            Cursor cursor = null;
            if (context != null) {
                cursor = context.getContentResolver().query(newUri, DLNA_CDS_OBJECT_PROJECTION,
                        selection, null, null);
            }

            if(DEBUG) Log.d(TAG, "cursor: " + cursor);
            if (cursor != null) {

                // Without extras the browse status is unknown, and the first cursor is used as it
                // is.
                Bundle bundle = cursor.getExtras();
                if (bundle != null) {
                    String browseStatus = bundle.getString("BrowseStatus");
                    if (DEBUG) {
                        Log.d(TAG, "getDLSubJobInfos get cursor browse Status is: " + browseStatus);
                    }
                    if (DEBUG) Log.d(TAG, "cursor count : " + cursor.getCount());

                    // Wait until the browse is no longer running
                    int time = 0, delay = 100;
                    while ("RUNNING".equals(browseStatus)) {
                        try {
                            Thread.sleep(delay);
                            time += delay;
                            bundle = cursor.getExtras();
                            if (bundle != null) {
                                browseStatus = bundle.getString("BrowseStatus");

                                if (DEBUG) {
                                    Log.d(TAG, "after sleep " + time
                                            + " milliseconds;getDLSubJobInfos get cursor browse status is: "
                                            + browseStatus);
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Log.e(TAG, "getDLSubJobInfos function InterruptedException exception!");
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }

                    // A finished browse (FINISHED, or OK from a background browse) is queried again
                    // so the new cursor holds the full result. INITIATED keeps the current
                    // cursor, and any other status aborts with null.
                    if ("FINISHED".equals(browseStatus) || "OK".equals(browseStatus)) {
                        cursor.close();
                        cursor = context.getContentResolver().query(newUri,
                                DLNA_CDS_OBJECT_PROJECTION, selection, null, null);
                    } else if (!"INITIATED".equals(browseStatus)) {
                        Log.e(TAG, "Create download job info failed!");
                        if (cursor != null) {
                            cursor.close();
                        }
                        return null;
                    }
                }
            }
            // Build a sub job for each item; containers are skipped.
            if (cursor != null && cursor.moveToFirst()) {
                if (DEBUG) Log.d(TAG, "cursor count : " + cursor.getCount());
                do {
                    String clazzType = LibraryUtil.getStringColumn(cursor,
                            DlnaCdsStore.CLASS);
                    if (DEBUG) Log.d(TAG, "clazzType :" + clazzType);
                    if (clazzType != null &&
                            clazzType.startsWith(DlnaCdsStore.OBJECT_CONTAINER))
                    {
                        if (DEBUG) {
                            Log.d(TAG, "container "
                                    + LibraryUtil.getStringColumn(cursor, DlnaCdsStore.TITLE)
                                    + " will be skipped.");
                        }
                        // Containers are not entered; the flag tells the parent job that some
                        // content was left out.
                        downloadJobInfo.setHasSubFolder(true);
                    } else {
                        String contentType = null, locator = null, transferMode = null;
                        // File size is never read from the cursor, so every sub job is created
                        // with size 0.
                        long fileSize = 0;
                        DlnaDataSourceImpl dataSource = null;
                        // A NullPointerException while building the data source is caught so one
                        // row does not stop the loop; that sub job then gets null content type,
                        // locator and transfer mode.
                        try {
                            dataSource = new DlnaDataSourceImpl(
                                            ContentQueryUtil.getResMap(cursor),
                                            ContentQueryUtil.getMetadataMap(cursor),
                                   new DownloaderPriorityComparator());
                        } catch (NullPointerException e) {
                            Log.e(TAG, "At least one of given parameters is null!");
                        }
                        if (dataSource != null) {
                            contentType = dataSource.getContentType();
                            locator = dataSource.getLocator();
                            transferMode = MediaDownloadUtil.getTransferMode(
                                    dataSource.getDlnaFlags(), contentType);
                        }

                        String title = LibraryUtil.getStringColumn(cursor, DlnaCdsStore.TITLE);

                        if (DEBUG) {
                            Log.d(TAG, clazzType + " " + title
                                    + " will be downloaded.");
                            Log.d(TAG, "contentType " + contentType);
                            Log.d(TAG, "locator " + locator);
                            Log.d(TAG, "transferMode " + transferMode);
                        }

                        DownloadJobInfo info = null;
                        // A row whose values DownloadJobInfo rejects with IllegalArgumentException
                        // is logged and left out, and the remaining rows are still processed.
                        try {
                            info = new DownloadJobInfo(
                                    0, itemDownloadInfo.getServerUdn(),
                                    itemDownloadInfo.getServerFn(),
                                    2, title,
                                    contentType, locator, fileSize, transferMode);
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, "Create download job info failed!");
                        }

                        if (DEBUG) Log.d(TAG, "subinfo " + info);

                        if (info != null) {
                            downloadJobInfos.add(info);
                        }
                    }
                } while (cursor.moveToNext());
            }
            if(cursor != null) {
                cursor.close();
            }
        }

        return downloadJobInfos;
    }
}
