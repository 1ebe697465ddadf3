/*
 * Wraps the system NotificationManager in a NotificationManagerExImpl; when the context returns no
 * notification service, null is returned instead of a wrapper.
 */
package com.sonyericsson.dlna.downloader;

import android.app.NotificationManager;
import android.content.Context;

import com.sonyericsson.dlna.common.stub.NotificationManagerEx;
import com.sonyericsson.dlna.common.stub.NotificationManagerExImpl;

/**
 * Default implementation of DownloaderStubFactory.
 */
class DownloaderStubFactoryImpl extends DownloaderStubFactory {

    @Override
    public NotificationManagerEx getNotificationManager(Context context) {
        NotificationManager obj = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationManagerEx objEx = null;
        if (obj != null) {
            objEx = new NotificationManagerExImpl(obj);
        }
        return objEx;
    }
}
