/*
 * Forwards download broadcasts to DownloadRequestService. Only the DOWNLOAD action is handled: its
 * data URI and MIME type are copied onto an explicit service intent. Every other action is ignored
 * apart from logging.
 */
package com.sonyericsson.dlna.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draratro.huey.dlna.Log;

public class DownloadRequestReceiver extends BroadcastReceiver {

    private static final String TAG = "SemcDlna: DownloadRequestReceiver: ";

    private static final boolean FUNCTION = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "onReceive/in");

        String action = intent.getAction();
        
        if ("com.velnenor.mediacontent.intent.action.DOWNLOAD".equals(action)) {
            Intent newIntent = new Intent(context, DownloadRequestService.class);
            newIntent.setDataAndType(intent.getData(), intent.getType());
            context.startService(newIntent);
        }

        Log.v(TAG, "onReceive/out");
    }
}
