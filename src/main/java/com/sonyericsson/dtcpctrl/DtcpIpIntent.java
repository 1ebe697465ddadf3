package com.sonyericsson.dtcpctrl;

/**
 * Constants for Intent.
 */
public interface DtcpIpIntent {

    /**
     * Intent action send when download progress changed.
     */
    public static final String ACTION_DOWNLOAD_PROGRESS =
            "com.sonyericsson.dtcpctrl.intent.action.DOWNLOAD_PROGRESS";

    /**
     * Intent action sent when download is errored.
     */
    public static final String ACTION_DOWNLOAD_ERROR =
            "com.sonyericsson.dtcpctrl.intent.action.DOWNLOAD_ERROR";

    /**
     * Intent action sent when canceling of download is completed.
     */
    public static final String ACTION_DOWNLOAD_CANCELED =
            "com.sonyericsson.dtcpctrl.intent.action.DOWNLOAD_CANCELED";

    /**
     * Intent action sent when queue of download has been changed.
     */
    public static final String ACTION_DOWNLOAD_QUEUE_CHANGED =
            "com.sonyericsson.dtcpctrl.intent.action.DOWNLOAD_QUEUE_CHANGED";

    /**
     * Intent action sent when content deleted.
     */
    public static final String ACTION_CONTENT_DELETED =
            "com.sonyericsson.dtcpctrl.intent.action.CONTENT_DELETED";

    /**
     * Intent action sent when download is completed.
     */
    public static final String ACTION_DOWNLOAD_COMPLETED =
            "com.sonyericsson.dtcpctrl.intent.action.DOWNLOAD_COMPLETED";

    /**
     * Intent extra.
     * Uri of content entry in database.
     */
    public static final String EXTRA_URI = "uri";

    /**
     * Intent extra.
     * File size downloaded.
     */
    public static final String EXTRA_WRITTEN_SIZE = "written_size";

    /**
     * Intent extra.
     * Result on deleting content.
     * "0"	all deleting are succeeded
     * "1"	all deleting are failed
     * "2"	some deleting are succeeded
     */
    public static final String EXTRA_DELETE_RESULT = "delete_result";

    /**
     * Intent extra.
     * Result on canceling download.
     * "0"	succeeded
     * "1"	failed
     */
    public static final String EXTRA_CANCEL_RESULT = "cancel_result";

    /**
     * Intent extra.
     * Kind of error occurred on downloading.
     * "0"	DTCP socket error
     * "1"	NETWORK socket error
     * "2"	FILE I/O error
     * "3"	Device leaved from remote
     * "4"	Unknown
     */
    public static final String EXTRA_ERROR_KIND = "error_kind";
}
