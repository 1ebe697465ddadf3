/*
 * Keeps one ongoing status-bar notification for the push controller under a single id. Every post
 * replaces the one before it. update shows either the selected renderer's name or a status
 * feedback message. error shows an error icon and message. close cancels the notification. The
 * NotificationManager is looked up lazily and cached in a static field; that field stays set from
 * the first post until close clears it, and isNotification reports it.
 */
package com.sonyericsson.dlna.pushplayer.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.library.devicemanager.ServiceStarter;
import com.sonyericsson.dlna.library.devicemanager.util.DeviceInfoUtil;

public class NotificationUtil {
    private static final String SUB_TAG = "NotificationUtil :";

    private static final String TAG = "SemcDlnaPlayer";

    /**
     * Error codes mapped to messages in error(); unknown codes post no summary text.
     */
    public static final int PUSH_GENERAL_ERROR = 0;

    public static final int WIFI_DISCONNECTED_ERROR = 1;

    public static final int SD_CARD_UNAVAILABLE_ERROR = 2;

    public static final int RENDERER_UNAVAILABLE_ERROR = 3;

    public static final int RENDERER_NOT_SELECTED_ERROR = 4;

    public static final int CONNECTION_TIMEOUT_ERROR = 5;

    public static final int PLAYING_STATE_TIMEOUT_ERROR = 6;

    public static final int NOTIFICATION_PLAYING = 100;
    
    /**
     * Status codes for the three-argument update; any other value leaves the summary null.
     */
    public static final int STATUS_FEEDBACK_READY_FOR_PLAY = 10;

    public static final int STATUS_FEEDBACK_SELECT_RENDERER = 11;

    /**
     * Shared id, so a later notify replaces the earlier notification instead of adding another.
     */
    private static final int PUSH_CONTROLLER_NOTIFICATION_ID = 21;

    /**
     * Non-null from the first create until close, which isNotification reports.
     */
    private static NotificationManager sNotificationManager;

    public static void close(Context context) {
        // Ensures a manager exists, so cancel works even if nothing was posted before.
        create(context);

        sNotificationManager.cancel(PUSH_CONTROLLER_NOTIFICATION_ID);
        sNotificationManager = null;
    }

    /**
     * Only the first context is used; later contexts are ignored until close clears the cached
     * manager.
     */
    private static void create(Context context) {
        if (sNotificationManager == null) {
            sNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    public static void update(Context context, PendingIntent contentIntent) {
        create(context);

        Notification notifyDetails = new Notification(R.drawable.push_statusbar_ongoing_icn,
                null, 0);
        String tickerMessage = context.getString(R.string.push_strings_notification_ticker_push_content_txt);
        String summary = null;
        String friendlyName = null;

        notifyDetails.tickerText = tickerMessage;

        // An empty udn means no renderer is selected, and the not-selected summary is shown.
        String udn = DeviceInfoUtil.get(context, "udn");

        if (!"".equals(udn)) {
            friendlyName = getFriendlyName(context, udn);
            // Falls back to the MAC address derived from the udn when the renderer has an empty
            // friendly name.
            if ("".equals(friendlyName)) {
                friendlyName = ServiceStarter.getMacAddress(udn);
            }
        }

        if (friendlyName != null && friendlyName.length() > 0) {
            String summaryTemp = context
                    .getString(R.string.push_strings_notification_summary_device_name_txt);
            // The device name is inserted into the localised summary template with String.format.
            summary = String.format(summaryTemp, friendlyName);
        } else {
            summary = context.getString(R.string.push_strings_notification_summary_not_selected_txt);
        }

        String title = context.getString(R.string.push_strings_notification_title_app_name_txt);

        notifyDetails.setLatestEventInfo(context, title, summary, contentIntent);
        notifyDetails.flags |= Notification.FLAG_ONGOING_EVENT;

        if (null != sNotificationManager) {
            sNotificationManager.notify(PUSH_CONTROLLER_NOTIFICATION_ID, notifyDetails);
        }
    }

    /**
     * Sets no ticker text, unlike the other posts. Codes other than 10 and 11 post with a null
     * summary.
     */
    public static void update(Context context, PendingIntent contentIntent, int errorCode) {
        create(context);

        Notification notifyDetails = new Notification(R.drawable.push_statusbar_ongoing_icn,
                null, 0L);
        String summaryStr = null;
        switch (errorCode) {
            case STATUS_FEEDBACK_READY_FOR_PLAY:
                summaryStr = context.getString(R.string.push_strings_notification_summary_ready_to_play_txt);
                break;
            case STATUS_FEEDBACK_SELECT_RENDERER:
                summaryStr = context.getString(R.string.push_strings_notification_summary_select_renderer_txt);
                break;
        }

        String title = context.getString(R.string.push_strings_notification_title_app_name_txt);
        notifyDetails.setLatestEventInfo(context, title, summaryStr, contentIntent);
        notifyDetails.flags |= Notification.FLAG_ONGOING_EVENT;

        // Relies on create having set the manager; there is no null check here.
        sNotificationManager.notify(PUSH_CONTROLLER_NOTIFICATION_ID, notifyDetails);
    }

    public static void error(Context context, PendingIntent contentIntent, int errorCode) {
        if (null != sNotificationManager) {
            // Cancels before posting, so the error arrives as a new notification instead of an
            // update of the current one.
            sNotificationManager.cancel(PUSH_CONTROLLER_NOTIFICATION_ID);
        }

        create(context);

        Notification notifyDetails = new Notification(R.drawable.push_statusbar_error_icn, null, 0L);

        String tickerStr = context.getString(R.string.push_strings_notification_ticker_error_txt);
        String summaryStr = null;

        notifyDetails.tickerText = tickerStr;

        switch (errorCode) {
            case PUSH_GENERAL_ERROR:
                summaryStr = context
                        .getString(R.string.push_strings_notification_summary_unexpected_error_txt);
                break;

            case WIFI_DISCONNECTED_ERROR:
                summaryStr = context
                        .getString(R.string.push_strings_notification_summary_wifi_disconnected_txt);
                break;

            case SD_CARD_UNAVAILABLE_ERROR:
                summaryStr = context
                        .getString(R.string.push_strings_notification_summary_memory_card_unavailable_txt);
                break;

            // Names the renderer by friendly name, or by MAC address when that is empty. If
            // neither is available, the unexpected-error text is shown instead.
            case RENDERER_UNAVAILABLE_ERROR: {
                String summaryStrTemp = context
                        .getString(R.string.push_strings_notification_summary_renderer_unavailable_txt);
                String deviceName = null;

                String udn = DeviceInfoUtil.get(context, "udn");
                if (!"".equals(udn)) {
                    deviceName = getFriendlyName(context, udn);
                    if ("".equals(deviceName)) {
                        deviceName = ServiceStarter.getMacAddress(udn);
                    }
                }

                if (null != deviceName && !"".equals(deviceName)) {
                    summaryStr = String.format(summaryStrTemp, deviceName);
                } else {
                    summaryStr = context
                            .getString(R.string.push_strings_notification_summary_unexpected_error_txt);
                }
            }
                break;

            case RENDERER_NOT_SELECTED_ERROR:
                summaryStr = context
                        .getString(R.string.push_strings_notification_summary_not_selected_txt);
                break;
            case CONNECTION_TIMEOUT_ERROR:
                summaryStr = context.getString(R.string.push_strings_notification_summary_timeout_occurred_txt);
                break;
            case PLAYING_STATE_TIMEOUT_ERROR:
                summaryStr = context.getString(R.string.push_strings_player_device_not_res_txt);
                break;

            // Unknown codes still post the error notification with title and ticker but no
            // summary.
            default:
                break;
        }

        String title = context.getString(R.string.push_strings_notification_title_app_name_txt);

        notifyDetails.setLatestEventInfo(context, title, summaryStr, contentIntent);
        // Errors are also ongoing, so they stay until replaced or cancelled through close.
        notifyDetails.flags |= Notification.FLAG_ONGOING_EVENT;

        if (null != sNotificationManager) {
            sNotificationManager.notify(PUSH_CONTROLLER_NOTIFICATION_ID, notifyDetails);
        }
    }

    private static String getFriendlyName(Context context, String udn) {
        String friendlyName;

        // The context argument is not used; the name comes from ServiceStarter by udn alone.
        friendlyName = ServiceStarter.getFriendlyName(udn);

        return friendlyName;
    }

    /**
     * Tracks the cached manager, not the posted notification: true from the first create until
     * close.
     */
    public static boolean isNotification() {
        boolean isNotification = false;

        if (null != sNotificationManager) {
            isNotification = true;
        }

        return isNotification;
    }
}
