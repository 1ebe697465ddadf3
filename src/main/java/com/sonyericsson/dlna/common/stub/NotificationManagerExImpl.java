/*
 * Forwards every call to the NotificationManager given at construction.
 */
package com.sonyericsson.dlna.common.stub;

import android.app.Notification;
import android.app.NotificationManager;

public class NotificationManagerExImpl implements NotificationManagerEx {

    private NotificationManager mObj;

    public NotificationManagerExImpl(NotificationManager obj) {
        mObj = obj;
    }

    @Override
    public void cancel(int id) {
        mObj.cancel(id);

    }

    @Override
    public void notify(int id, Notification notification) {
        // Posting again with an id that is already shown replaces that notification; cancel with
        // the same id removes it.
        mObj.notify(id, notification);
    }

    @Override
    public void cancelAll() {
        mObj.cancelAll();
    }
}
