/*
 * Constants of the party controller: the kinds of renderers, the roles in a party, and the toast
 * and notification that PartyManagerService shows for its message codes.
 */
package com.sonyericsson.dlna.partycontroller;

import android.content.Intent;

import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.DlnaConfig;

public class PartyControllerConstants {

    /** Kind of renderer: PARTY when it offers the Party service. */
    public enum DmrType {
        UNKNOWN, PARTY
    }

    /** Role of a renderer in a party. */
    public enum PartyRole {
        IDLE, SINGER, LISTENER
    }

    /** Toast message: a listener left the party. */
    public static final int TOAST_LISTENER_LOST = 1;

    /** Toast message: a party operation failed. */
    public static final int TOAST_OPERATION_FAILED = 2;

    /** Toast message: another device stopped the party. */
    public static final int TOAST_PARTY_ABORTED = 3;

    /** Notification: the party stopped. */
    public static final int NOTIFICATION_PARTY_ABORTED = 4;

    /** Notification: a protected song cannot be played at the party. */
    public static final int NOTIFICATION_MUSIC_CANNOT_PLAY = 5;

    /**
     * @param message toast message code
     * @return the string resource of the toast, or 0 when the code has no toast
     */
    public static int getToastMessageId(int message) {
        switch (message) {
            case TOAST_LISTENER_LOST:
                return R.string.dlna_strings_party_toast_listener_lost_txt;
            case TOAST_OPERATION_FAILED:
                return R.string.dlna_strings_party_toast_operation_failed_txt;
            case TOAST_PARTY_ABORTED:
                return R.string.dlna_strings_party_toast_party_aborted_txt;
            default:
                return 0;
        }
    }

    /**
     * @param notificationId notification code
     * @return the intent a tap on the notification starts: the party controller screen
     */
    public static Intent getNotificationIntent(int notificationId) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(DlnaConfig.DLNA_PACKAGE_NAME, PartyControllerActivity.class.getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
