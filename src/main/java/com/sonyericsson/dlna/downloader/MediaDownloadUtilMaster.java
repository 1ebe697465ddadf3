/*
 * Callback contract between MediaDownloadUtil and whoever drives downloads. Per download the
 * utility sends onJobStarted once for the first file, polls shouldDownloadContinue before each
 * read, and sends onJobProgressed either per chunk for a single file or per finished batch file.
 * Each call then ends with onJobCompleted, onJobCancelled or onJobAborted, the last with one of
 * the error constants below as its reason. The job id given to downloadFile is repeated in the id
 * or index argument of these calls. Progress and completion values are byte counts for single
 * files and file counts for batches.
 */
package com.sonyericsson.dlna.downloader;

/**
 * Master class using MediaDownloadUtil
 */
public interface MediaDownloadUtilMaster {

    /**
     * To indicate Job is succeeded
     */
    public static final int OK = 0;
    /**
     * To indicate Job is failed because there is no SDCARD
     */
    public static final int ERROR_NO_SDCARD = 1;
    /**
     * To indicate Job is failed because there is not enough space in SDCARD
     */
    public static final int ERROR_SDCARD_NO_SPACE = 2;
    /**
     * To indicate Job is failed because of Network error.
     */
    public static final int ERROR_NETWORK = 3;
    /**
     * To indicate Job is failed because the media is not supported.
     */
    public static final int ERROR_UNSUPPORTED_MEDIA = 4;
    /**
     * To indicate Job is failed because the file can not be downloaded.
     */
    public static final int ERROR_CAN_NOT_DOWNLOAD = 5;
    /**
     * These two codes continue the same numeric range as the documented errors and share the
     * onJobAborted reason space.
     */
    public static final int ERR_DIRECTORY_PATH_UNAVAILABLE = 6;
    public static final int ERR_ACCESS_POINT = 7;

    /**
    * Stops the download.
    */
    public void stopDownload();

    /**
     * Notifies job is started.
     *
     * @param totalSize
     * @param numExpectedFiles the number of expected files.
     * @param jobId the job's id.
     */
    public void onJobStarted(long totalSize, long numExpectedFiles, int jobId);
    /**
     * Notifies job is cancelled.
     */
    public void onJobCancelled(int jobId);

    /**
     * Requests master to update current progress.
     * 
     * @param numCopiedBytes number of bytes copied for current file
     * @param totalNumBytes total size of current file.
     * @param numCopiedFiles number of files copied
     * @param numExpectedFiles number of expected files
     * @param index the job's id.
     */
    public void onJobProgressed(long numCopiedBytes, long totalNumBytes, int numCopiedFiles,
        int numExpectedFiles, int index);

    /**
     * Requests Aborts job with specific reason.
     * 
     * @param reason
     * @see #ERROR_NO_SDCARD
     * @see #ERROR_SDCARD_NO_SPACE
     * @see #ERROR_NETWORK
     */
    public void onJobAborted(int reason);

    /**
     * Notify the specific job is completed.
     * 
     * @param numCopiedBytes
     * @param numCopiedFiles
     * @param index the job's id.
     */
    void onJobCompleted(long numCopiedBytes, int numCopiedFiles, int index);

    /**
     * Check whether download should continue or not
     * 
     * @return false if downloading should stop; true otherwise.
     */
    public boolean shouldDownloadContinue();


}
