/*
 * Runs once on a worker thread to build a download job through the subclass hook. If the job has
 * sub jobs, it passes the job to the download service in the DOWNLOAD_JOBINFO extra. The optional
 * Handler receives a start message first and, when the job is empty but has a subfolder, a
 * subfolder message. After that the handler reference is dropped and callBack always runs last.
 */
package com.sonyericsson.dlna.downloader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.sonyericsson.dlna.downloader.jobinfo.DownloadJobInfo;

/**
 * Builds a download job and hands it to the download service.
 */
public abstract class MediaDownloadTask implements Runnable {
    private static final String LOGTAG = "SemcDlna: MediaDownloadTask";
    private static final boolean FUNCTION = true;

    protected final Context mContext;
    /**
     * Not final because run clears it; after the first run, no further messages are sent.
     */
    protected Handler mHandler;

    /**
     * Message type.
     */
    public static final int MSG_EVENT_HANDLER_SHOW_HAS_SUBFOLDER_TOAST = 1;
    /**
     * Sent through mHandler; the receiving Handler decides how each one is shown.
     */
    public static final int MSG_EVENT_HANDLER_SHOW_DOWNLOAD_START_TOAST = 2;

    public MediaDownloadTask(final Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    @Override
    public void run() {
        if (FUNCTION) {
            Log.v(LOGTAG, "MediaDownloadTask/in");
        }

        // Sent before the job is built, so it goes out even when the build returns null or yields
        // nothing to download.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_EVENT_HANDLER_SHOW_DOWNLOAD_START_TOAST);
        }

        DownloadJobInfo downloadJobInfo = buildDownloadJobInfo();
        if (downloadJobInfo != null) {

            // The service is started only for a job with at least one sub job. An empty job at
            // most triggers the subfolder message.
            if (downloadJobInfo.getSubJobSize() > 0) {

                Intent startServiceIntent = new Intent(mContext,
                        MediaDownloadServiceImpl.class);
                startServiceIntent.putExtra("DOWNLOAD_JOBINFO",
                        downloadJobInfo);

                mContext.startService(startServiceIntent);
            } else {
                if (downloadJobInfo.hasSubFolder()) {
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(MSG_EVENT_HANDLER_SHOW_HAS_SUBFOLDER_TOAST);
                    }
                }
            }
        }

        // Drops the handler so the task no longer refers to it after run finishes.
        if (mHandler != null) {
            mHandler = null;
        }

        // Runs on every path, including a null job or an empty one.
        callBack();

        if (FUNCTION) {
            Log.v(LOGTAG, "MediaDownloadTask/out");
        }
    }

    /**
     * Builds the job to download, or returns null.
     */
    public abstract DownloadJobInfo buildDownloadJobInfo();

    /**
     * Called at the end of the run.
     */
    public abstract void callBack();
}
