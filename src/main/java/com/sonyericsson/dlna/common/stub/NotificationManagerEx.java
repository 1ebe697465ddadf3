/*
 * Posts and cancels notifications by integer id, mirroring three NotificationManager calls.
 */
package com.sonyericsson.dlna.common.stub;

import android.app.Notification;

public interface NotificationManagerEx {

    public void cancel(int id);

    public void notify(int id, Notification notification);

    public void cancelAll();
}
