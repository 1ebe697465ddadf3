/*
 * Starts the download service with a job passed as the DOWNLOAD_JOBINFO intent extra. A null
 * context or null job is silently ignored.
 */
package com.sonyericsson.dlna.downloader;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sonyericsson.dlna.downloader.jobinfo.DownloadJobInfo;

/**
 * This is helper class to start download service.
 */
public class MediaDownloadStarter {
    private static final String TAG = "SemcDlna: MediaDownloadStarter";

    /**
     * Start download service to execute a DownloadJobInfo object.
     * @param context Context to start media download service.
     * @param downloadJobInfo DownloadJobinfo object, Keep source, destination, other info.
     */
    public static void startDownloadTask(Context context, DownloadJobInfo downloadJobInfo) {
        Log.v(TAG, "MediaDownloadStarter startDownloadTask.");

        // Nothing is started or logged as an error when either argument is null.
        if (context != null && downloadJobInfo != null) {
            Intent startHander = new Intent(context, MediaDownloadServiceImpl.class);
            startHander.putExtra("DOWNLOAD_JOBINFO", downloadJobInfo);
            context.startService(startHander);
        }
    }
}
