package com.sonyericsson.dlna.downloader;

/**
 * {@code MediaDownloadIntents} interface contains downloading intent configs.
 */
public interface MediaDownloadIntents {

    /**
     * Defines the intent action name for the download completed.
     */
    String ACTION_DOWNLOAD_COMPLETED =
            "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_COMPLETED";

    /**
     * Defines the intent action name for the download cancelled.
     */
    String ACTION_DOWNLOAD_CANCELLED =
            "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_CANCELLED";

    /**
     * Defines the intent action name for the download deleting files in history list.
     */
    String ACTION_DOWNLOAD_DELETE_FILE =
            "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_DELETE_FILE";
    /**
     * Defines the intent action name for the download clearing the history list.
     */
    String ACTION_DOWNLOAD_CLEAR =
            "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_CLEAR";

    /**
     * Defines the intent action name for the download clearing all files in history list.
     */
    String ACTION_DOWNLOAD_CLEAR_ALL =
            "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_CLEAR_ALL";

    /**
     * Defines the intent action name for the download progress updated.
     */
    String ACTION_DOWNLOAD_PROGRESS_UPDATED =
            "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_PROGRESS_UPDATED";

    /**
     * Defines the intent action name for the download started.
     */
    String ACTION_DOWNLOAD_STARTED =
            "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_STARTED";

    /**
     * Defines the intent action name for the intent used to finish
     * previous detail screen of single item.
     */
    String ACTION_DOWNLOAD_FINISH_PREVIOUS_DETAIL_ACTIVITY =
            "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_FINISH_PREVIOUS_DETAIL_ACTIVITY";
    /**
     * Defines the intent action name for the download job list updated.
     */
    String ACTION_JOB_LIST_UPDATED =
            "com.sonyericsson.dlna.downloader.intent.action.JOB_LIST_UPDATED";
    /**
     * Defines the intent action name for the download but aborted.
     */
    String ACTION_DOWNLOAD_ABORTED =
            "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_ABORTED";

    /**
     * Defines the intent action name for the download multiple files together.
     */
    String ACTION_DOWNLOAD_COMPLEX_OPEN =
            "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_COMPLEX_OPEN";

    /**
     * Defines the intent action name for sending toast message.
     */
    String ACTION_SEND_TOAST_MESSAGE =
            "com.sonyericsson.dlna.downloader.intent.action.ACTION_SEND_TOAST_MESSAGE";

    /**
     * Defines the intent extra name for the download content type.
     */
    String DOWNLOAD_EXTRA_CONTENT_TYPE =
            "com.sonyericsson.dlna.downloader.intent.extra.CONTENT_TYPE";

    /**
     * Defines the intent extra name for the download file path.
     */
    String DOWNLOAD_EXTRA_FILE_PATH =
            "com.sonyericsson.dlna.downloader.intent.extra.FILE_PATH";

    /**
     * Defines the intent extra name for the download file paths.
     */
    String DOWNLOAD_EXTRA_FILE_PATHS =
            "com.sonyericsson.dlna.downloader.intent.extra.FILE_PATHS";

    /**
     * Defines the intent extra name for the index files in the download file
     * paths.
     */
    String DOWNLOAD_EXTRA_INDEX_FILES =
            "com.sonyericsson.dlna.downloader.intent.extra.INDEX_FILES";

    /**
     * Defines the intent extra name for the download job ID.
     */
    String DOWNLOAD_EXTRA_JOB_ID =
            "com.sonyericsson.dlna.downloader.intent.extra.JOB_ID";

    /**
     * Defines the intent extra name for the download job name.
     */
    String DOWNLOAD_EXTRA_JOB_NAME =
            "com.sonyericsson.dlna.downloader.intent.extra.JOB_NAME";

    /**
     * Defines the intent extra name for the download job type.
     */
    String DOWNLOAD_EXTRA_JOB_TYPE =
            "com.sonyericsson.dlna.downloader.intent.extra.JOB_TYPE";

    /**
     * Defines the intent extra name for the download file's mode.
     */
    String DOWNLOAD_EXTRA_MODE =
            "com.sonyericsson.dlna.downloader.intent.extra.MODE";

    /**
     * Defines the intent extra name for the download progress current value.
     */
    String DOWNLOAD_EXTRA_PROGRESS_CURRENT =
            "com.sonyericsson.dlna.downloader.intent.extra.PROGRESS_CURRENT";

    /**
     * Defines the intent extra name for download progress max value.
     */
    String DOWNLOAD_EXTRA_RPOGRESS_MAX =
            "com.sonyericsson.dlna.downloader.intent.extra.PROGRESS_MAX";

    /**
     * Defines the intent extra name for the server name.
     */
    String DOWNLOAD_EXTRA_SERVER_NAME =
            "com.sonyericsson.dlna.downloader.intent.extra.SERVER_NAME";

    /**
     * Defines the intent extra name for download error counter.
     */
    String DOWNLOAD_EXTRA_ERROR_COUNT =
            "com.sonyericsson.dlna.downloader.intent.extra.ERROR_COUNT";

    /**
     * Defines the intent extra name for download error type.
     */
    String DOWNLOAD_EXTRA_ERROR_TYPE =
            "com.sonyericsson.dlna.downloader.intent.extra.ERROR_TYPE";

    /**
     * Defines the intent extra name for photo complex open.
     */
    String DOWNLOAD_EXTRA_FIRST_FILE_PATH =
            "com.sonyericsson.dlna.downloader.intent.extra.FIRST_FILE_PATH";

    /**
     * Defines the intent extra name for photo complex open.
     */
    String DOWNLOAD_EXTRA_FIRST_FILE_TYPE =
            "com.sonyericsson.dlna.downloader.intent.extra.FIRST_FILE_TYPE";

    /**
     * Defines the extra name total files number.
     */
    String DOWNLOAD_EXTRA_TOTAL_FILES_NUM =
            "com.sonyericsson.dlna.downloader.intent.extra.TOTAL_FILES";

    /**
     * Defines the toast message for intent.
     */
    String DOWNLOAD_EXTRA_TOAST_MESSAGE =
            "com.sonyericsson.dlna.downloader.intent.extra.DOWNLOAD_EXTRA_TOAST_MESSAGE";
}
