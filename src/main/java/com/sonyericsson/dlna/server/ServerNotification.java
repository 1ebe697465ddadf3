/*
 * Shows the server's ongoing notification under the single id 4660, so each post replaces the
 * last. With a client count of 0 it shows the running state with the Wi-Fi SSID. With a positive
 * count it shows pending client access and alerts with sound and defaults, except when posted
 * through updateNotification. isHaveNotification records that a client notification was posted, so
 * setServerRunning(true) does not overwrite it with the plain running one; setServerRunning(false)
 * cancels and resets it.
 */
package com.sonyericsson.dlna.server;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.NetworkUtil;
import com.sonyericsson.dlna.common.stub.NetworkStubFactory;

public class ServerNotification {
    public static final int NOTIFICATION_ID_SERVER = 4660;
    private Context mContext = null;
    /**
     * Set true only when a client notification with a positive count is built, and reset only by
     * setServerRunning(false).
     */
    private boolean isHaveNotification = false;

    public ServerNotification(Context context) {
        if (context != null) {
            this.mContext = context;
        }
    }

    /**
     * Showing is skipped while a client notification is up. Otherwise getNotification is called
     * with isStart true, so the turned-on ticker appears.
     */
    public void setServerRunning(boolean isVisible) {
        Notification notification;
        NotificationManager notificationManager = (NotificationManager) this.mContext.getSystemService("notification");
        if (notificationManager == null) {
            return;
        }
        if (isVisible) {
            if (this.isHaveNotification) {
                return;
            }
            notification = getNotification(0, true, false);
            if (notification != null) {
                notificationManager.notify(4660, notification);
            }
        } else {
            notificationManager.cancel(4660);
            this.isHaveNotification = false;
        }
    }

    /**
     * Posts with sound and defaults on; updateNotification posts the same content without them.
     */
    public void setClientFoundNotification(int notificationCount) {
        setClientNotification(notificationCount, false);
    }

    public void updateNotification(int notificationCount) {
        setClientNotification(notificationCount, true);
    }

    private void setClientNotification(int notificationCount, boolean isCancel) {
        NotificationManager notificationManager = (NotificationManager) this.mContext.getSystemService("notification");
        if (notificationManager == null) {
            return;
        }
        Notification notification = getNotification(notificationCount, false, isCancel);
        if (notification != null) {
            notificationManager.notify(4660, notification);
        }
    }

    private Notification getNotification(int notificationCount, boolean isStart, boolean isCancel) {
        String message;
        // Tapping the notification opens DMSMainActivity. Without a PendingIntent no notification
        // is built and callers post nothing.
        PendingIntent contentIntent = PendingIntent.getActivity(this.mContext, 0, new Intent(this.mContext, DMSMainActivity.class), 134217728);
        if (contentIntent == null) {
            return null;
        }
        Notification.Builder builder = new Notification.Builder(this.mContext);
        builder.setContentIntent(contentIntent);
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.mdms_stat_dms_running_icn);
        // Example: count 0 with isStart true shows the turned-on ticker and the SSID text. Count 0
        // from setClientNotification shows the same text without a ticker. Count 3 shows 3 as the
        // number, with the client access ticker.
        if (notificationCount == 0) {
            if (isStart) {
                builder.setTicker(this.mContext.getString(R.string.mdms_strings_tic_dms_turned_on_txt));
            }
            NetworkStubFactory factory = NetworkStubFactory.getFactory("com.sonyericsson.dlna.common.stub.NetworkStubFactoryImpl");
            // The SSID is read each time the notification is built, so a repost picks up a changed
            // network.
            String ssid = NetworkUtil.getSsid(factory.getWifiManagerEx(this.mContext));
            message = String.format(this.mContext.getString(R.string.mdms_strings_notif_desc_ongoing_no_pending_cl_txt), ssid);
            builder.setContentText(message);
            builder.setContentTitle(this.mContext.getString(R.string.mdms_strings_application_name_txt));
        } else {
            builder.setNumber(notificationCount);
            builder.setTicker(this.mContext.getString(R.string.mdms_strings_tic_client_access_txt));
            if (!isCancel) {
                builder.setDefaults(2);
                builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            }
            message = this.mContext.getString(R.string.mdms_strings_notif_desc_ongoing_multi_pending_cl_txt);
            builder.setContentText(message);
            builder.setContentTitle(this.mContext.getString(R.string.mdms_strings_notif_desc_ongoing_pending_cl_txt));
            this.isHaveNotification = true;
        }
        Notification notification = builder.getNotification();
        return notification;
    }
}
