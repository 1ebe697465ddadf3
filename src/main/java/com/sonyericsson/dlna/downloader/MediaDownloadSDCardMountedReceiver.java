/*
 * Starts MediaDownloadSDCardMountedDeleteService when storage is mounted again, so the share
 * temporary files that could not be deleted while it was away are removed.
 */
package com.sonyericsson.dlna.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver of the media mounted broadcast.
 */
public class MediaDownloadSDCardMountedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
            context.startService(new Intent(context, MediaDownloadSDCardMountedDeleteService.class));
        }
    }
}
