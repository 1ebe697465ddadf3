/*
 * Runs each download request on its own worker thread. onStartCommand builds a ContentDownloadTask
 * from the intent's URI and MIME type. It passes a Handler created on the service's main thread,
 * so messages 1 and 2 from the worker show the sub-folder warning and start toasts there. When the
 * task calls callBack, the service stops for that start id.
 */
package com.sonyericsson.dlna.downloader;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.sonyericsson.dlna.R;

public class DownloadRequestService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent == null) {
            // A null intent carries no request, so the service asks not to be restarted.
            return START_NOT_STICKY;
        }

        Uri uri = intent.getData();
        String mimeType = intent.getType();

        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg != null) {
                    switch (msg.what) {
                        case 1:
                            Toast.makeText(getApplicationContext(),
                                    R.string.downloader_strings_subfolder_warning_toast_txt,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            Toast.makeText(getApplicationContext(),
                                    R.string.dlna_downloader_start_toast_txt,
                                    Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }
        };

        final int id = startId;
        MediaDownloadTask downloadTask = new ContentDownloadTask(getApplicationContext(),
                handler, uri, mimeType) {
            @Override
            public void callBack() {
                super.callBack();
                // stopSelf with a start id only stops the service when that id is still the latest
                // one, so a newer request keeps it running.
                DownloadRequestService.this.stopSelf(id);
            }
        };

        new Thread(downloadTask).start();
        // If the process dies before stopSelf is called for this start, the intent is delivered
        // again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
