/*
 * Integer identifiers for alert dialogs. Zero means no error, and each other code names a distinct
 * error or warning case, such as low memory, a lost server, unsafe networks or storage limits.
 */
package com.sonyericsson.dlna.library;

public interface CdsActivityDialogId {

    public static final int ALERT_DIALOG_ID_NO_ERROR = 0;
    public static final int ALERT_DIALOG_ID_LOW_MEMORY_ERROR = 10;
    public static final int ALERT_DIALOG_ID_SERVER_DISCONNECTED_ERROR = 11;
    public static final int ALERT_DIALOG_ID_UNSUPPORTED_FORMAT_ERROR = 12;
    public static final int ALERT_DIALOG_ID_PLAY_ON_UNSAFE_NETWORK_ERROR = 13;
    public static final int ALERT_DIALOG_ID_IS_DOWNLOADING = 17;
    public static final int ALERT_DIALOG_ID_DOWNLOAD_ON_UNSAFE_NETWORK_ERROR = 18;
    /**
     * Values are not declared in numeric order: 14 to 16 come after 17 and 18. Anything that
     * depends on order must use the numbers, not the declaration sequence.
     */
    public static final int ALERT_DIALOG_ID_NOT_ENOUGH_SPACE = 14;
    public static final int ALERT_DIALOG_ID_TOO_LARGE_FILE = 15;
    public static final int ALERT_DIALOG_ID_NO_STORAGE = 16;

    public static final int ALERT_DIALOG_ID_ALREADY_IN_PADDING = 19;

    public static final int ALERT_DIALOG_ID_MOVE_PROTECTED_ERROR_BY_BDR = 20;
}
