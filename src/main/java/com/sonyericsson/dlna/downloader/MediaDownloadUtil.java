/*
 * Downloads one file, or one file of a batch, over HTTP into a local path, and reports start,
 * progress, completion, cancellation or abort to a single registered MediaDownloadUtilMaster. It
 * also starts, binds, unbinds and stops MediaDownloadServiceImpl. downloadFile opens the stream
 * and hands it to saveFile, which copies it in 4096-byte chunks. The two methods share the static
 * master, expected size and job id. The master must be set through claimMaster before a download,
 * or no callbacks are made; getTransferMode picks the transfer mode string that the HTTP wrapper
 * takes.
 */
package com.sonyericsson.dlna.downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Download media file(image/video/music) utility.
 */
public class MediaDownloadUtil {

    private static final String TAG = "SemcDlna: MediaDownloadUtil";
    private static final boolean DEBUG = true;

    private static final int BUFFERSIZE = 4096;
    /**
     * Receiver of every callback. It is set only by claimMaster and never cleared here; while
     * null, downloads run silently.
     */
    private static MediaDownloadUtilMaster mMaster = null;
    /**
     * Expected byte count of the current single-file download, used by saveFile for progress and
     * the final length check. It stays 0 in batch mode, so that check is skipped there.
     */
    private static long sFileSize = 0;
    /**
     * Job id passed in every callback; it is reset to -1 after each downloadFile call.
     */
    private static int mJobId = -1;

    /**
     * Starts and binds the download service.
     * 
     * @param context
     * @param callback
     * @param data
     * @return result of the bind request
     */
    public static boolean startAndBindDownloadService(Context context, final ServiceConnection callback, final Bundle data) {
        // Explicit component intent, so the action only matters as a carrier; the same intent
        // shape is built in stopDownloadService.
        Intent serviceIntent = new Intent(Intent.ACTION_MAIN);
        ComponentName name = new ComponentName(context, MediaDownloadServiceImpl.class);
        serviceIntent.setComponent(name);

        // BIND_AUTO_CREATE creates the service if it is not running; the result is false when the
        // bind could not be made.
        return context.bindService(serviceIntent, callback, Context.BIND_AUTO_CREATE);
    }

    /**
     * Requests the download service to stop.
     * 
     * @param context
     */
    public static void stopDownloadService(Context context) {
        Intent serviceIntent = new Intent(Intent.ACTION_MAIN);
        ComponentName name = new ComponentName(context, MediaDownloadServiceImpl.class);
        serviceIntent.setComponent(name);

        context.stopService(serviceIntent);
    }

    /**
     * Unbinds the download service.
     * 
     * @param context
     * @param callback
     */
    public static void unbindDownloadService(Context context, final ServiceConnection callback) {
        // The callback must be the same ServiceConnection used when binding, otherwise Android
        // rejects the unbind.
        context.unbindService(callback);
    }

    /**
     * Downloads file to phone
     *
     * @param context
     * @param url Download server URL.
     * @param fileSize the size of file.
     * @param filePath the target file path.
     * @param mime the mime type.
     * @param jobId the job id.
     * @param numTotalFiles the total number of files(if not batch, value is 0).
     * @param index the file's index(if not batch, value is 0).
     * @param isTransferDone the transfer state.
     * @param transferMode the transfer mode.
     * @return operation result.
     */
    public static boolean downloadFile(Context context, String url, long fileSize, String filePath, String mime,
        int jobId, int numTotalFiles, int index, boolean isTransferDone, String transferMode) {

        boolean ret = false;
        boolean isOneFile = false;
        // Only the single-file overload's arguments (0, 0, true) select the one-file path; any
        // batch call with numTotalFiles > 0 takes the batch path.
        if (0 == numTotalFiles && 0 == index && isTransferDone) {
            isOneFile = true;
        }
        // Stored statically so that saveFile's progress and cancel callbacks carry this id.
        mJobId = jobId;

        HttpDownloadWrapper http = null;
        try {
            // A failure here aborts with ERROR_NETWORK before onJobStarted has been sent.
            http = new HttpDownloadWrapper(url, transferMode);
        } catch (Exception e) {
            Log.e(TAG, "fails to download file (internal error[1]).");
            if (null != mMaster) {
                mMaster.onJobAborted(MediaDownloadUtilMaster.ERROR_NETWORK);
            }
            return ret;
        }

        if (isOneFile) {
            // The server's content length wins when positive; for example, -1 from the server and
            // 2048 from the caller gives sFileSize 2048.
            long size = http.getContentLength();
            if (size > 0) {
                sFileSize = size;
            } else {
                sFileSize = fileSize;
            }
            if (null != mMaster && index == 0) {
                mMaster.onJobStarted(sFileSize, 0, mJobId);
            }
        } else {
            if (null != mMaster && index == 0) {
                // In batch mode the start event is sent only for index 0, with the file count in
                // place of a byte size.
                mMaster.onJobStarted(numTotalFiles, numTotalFiles, mJobId);
            }
        }

        InputStream in = null;
        try {
            in = http.getInputStream();
        } catch (IOException e) {
            Log.e(TAG, "fails to download file (internal error[3]).");
            if (null != mMaster) {
                mMaster.onJobAborted(MediaDownloadUtilMaster.ERROR_NETWORK);
            }
            sFileSize = 0;
            mJobId = -1;
            return ret;
        }
        if (null == in) {
            Log.e(TAG, "fails to download file (internal error[4]).");
            if (null != mMaster) {
                mMaster.onJobAborted(MediaDownloadUtilMaster.ERROR_NETWORK);
            }
            sFileSize = 0;
            mJobId = -1;
            return ret;
        }

        // saveFile reports its own abort or cancel to the master, so only success is reported
        // below.
        ret = saveFile(filePath, in, isOneFile);
        if (!ret) {
            if (DEBUG) Log.e(TAG, "fails to download file (cannot save file).");
        } else {
            if (null != mMaster) {
                if (isOneFile) {
                    mMaster.onJobCompleted(sFileSize, numTotalFiles, mJobId);
                } else {
                    if (isTransferDone) {
                        mMaster.onJobCompleted(numTotalFiles, numTotalFiles, mJobId);
                    } else {
                        // For example, index 2 of 5 with the transfer not done reports
                        // onJobProgressed(3, 5, 3, 5, id).
                        mMaster.onJobProgressed(index + 1, numTotalFiles, index + 1, numTotalFiles,
                            mJobId);
                    }
                }
            }
        }

        // Reset to initial value.
        sFileSize = 0;
        mJobId = -1;

        // After a failure the HTTP request is aborted before the stream is closed.
        if (!ret && null != http) {
            http.getHttpGet().abort();
        }
        // Close errors are ignored because the result is already decided.
        if (null != in) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        return ret;
    }

    /**
     * Downloads a single file to phone
     * 
     * @return operation result.
     */
    public static boolean downloadFile(Context context, String url, long fileSize, String filePath,
        String mime, String transferMode) {
        // Job id -1 with zero count and index and done=true routes into the one-file path.
        return downloadFile(context, url, fileSize, filePath, mime, -1, 0, 0, true, transferMode);
    }

    /**
     * Saves file to phone
     *
     * @param filePath the target file path.
     * @param in the inputstream of the file.
     * @param isOneFile the is one file flag.
     */
    private static boolean saveFile(String filePath, InputStream in, boolean isOneFile) {
        FileOutputStream out = null;
        File file = null;
        byte[] buffer = new byte[BUFFERSIZE];
        int readLen = -1;
        // Running count of bytes written, sent as progress in one-file mode.
        int fileSize = 0;
        // Stays 0 unless a step below sets the error reason that onJobAborted receives.
        int errorCode = 0;
        boolean ret = false;

        try {
            try {
                file = new File(filePath);
                out = new FileOutputStream(file);
            } catch (Exception e) {
                errorCode = MediaDownloadUtilMaster.ERROR_CAN_NOT_DOWNLOAD;
                // Rethrown as IOException so that open failures share the abort handling below
                // with ERROR_CAN_NOT_DOWNLOAD.
                throw new IOException();
            }

            // Loops until there is no input or the download is cancelled.
            while (true) {
                // Cancellation is polled before every read; it reports onJobCancelled rather than
                // onJobAborted, and the partial file is deleted below.
                if (null != mMaster && !mMaster.shouldDownloadContinue()) {
                    mMaster.onJobCancelled(mJobId);
                    ret = false;
                    break;
                }
                try {
                    readLen = in.read(buffer);
                } catch (IOException e) {
                    errorCode = MediaDownloadUtilMaster.ERROR_NETWORK;
                    throw e;
                }
                if (readLen < 0) {
                    // A short stream counts as a network error; for example, expected 10000 bytes
                    // but a file of 8192 aborts and deletes the file.
                    if (sFileSize > 0 && file.exists() && file.length() != sFileSize) {
                        errorCode = MediaDownloadUtilMaster.ERROR_NETWORK;
                        throw new IOException();
                    }
                    ret = true;
                    break;
                }
                fileSize += readLen;
                try {
                    out.write(buffer, 0, readLen);
                } catch (IOException e) {
                    // Any write failure is reported as lack of storage space.
                    errorCode = MediaDownloadUtilMaster.ERROR_SDCARD_NO_SPACE;
                    throw e;
                }
                if (null != mMaster && isOneFile) {
                    // Per-chunk byte progress is sent only for single downloads; batches report
                    // per file in downloadFile.
                    mMaster.onJobProgressed(fileSize, sFileSize, 1, 1, mJobId);
                }
            }

        } catch (IOException e) {
            ret = false;
            if (null != mMaster) {
                mMaster.onJobAborted(errorCode);
            }
            if (DEBUG) {
                Log.d(TAG, "fails to download, exception: " + e.toString() + "errorCode :"
                    + errorCode);
            }
        } finally {
            if (null != out) {
                try {
                    // Closing in finally ensures the file handle is released before the delete
                    // attempt below.
                    out.close();
                } catch (IOException ioException) {
                    if (DEBUG) Log.d(TAG, "fails to close file, exception: "
                        + ioException.toString());
                }
            }
        }
        if (DEBUG) Log.d(TAG, "saveFile() exit - [" + ret + "]");

        // If download failure, delete temp file.
        if (!ret && null != file && file.exists()) {
            boolean result = file.delete();
            if (!result) {
                Log.w(TAG, "file.delete() failed");
            }
        }
        return ret;
    }

    /**
     * Claim MediaDownloadUtilMaster to master
     *
     * @param master the MediaDownloadUtilMaster.
     */
    static final void claimMaster(MediaDownloadUtilMaster master) {
        // A null argument is ignored, so the current master stays registered.
        if (master != null) {
            mMaster = master;
        }
    }

    /**
     * Get the transportMode based on the transportProtection.
     *
     * @param transportProtection the transportProtection of transfer.
     * @param mimeType the mime type of transfer file.
     */
    public static String getTransferMode(String transportProtection, String mimeType) {
        String transferMode;
        // Only a 32-character value is parsed; its second and third characters are read as hex
        // digits, and a non-hex digit makes parseInt throw NumberFormatException.
        if (null != transportProtection && 32 == transportProtection.length()) {
            int secondFlag = Integer.parseInt(transportProtection.substring(1, 2), 16);
            boolean streamingTransferMode = false;
            if (0x0001 == (secondFlag & 0x0001)) {
                streamingTransferMode = true;
            }
            int thirdFlag = Integer.parseInt(transportProtection.substring(2, 3), 16);
            boolean backgroundTransferMode = false;
            if (0x0004 == (thirdFlag & 0x0004)) {
                backgroundTransferMode = true;
            }
            boolean dlna15Support = false;
            if (0x0001 == (thirdFlag & 0x0001)) {
                dlna15Support = true;
            }
            
            // Without the dlna15Support bit the flags are ignored and the mime type decides. For
            // example, third digit 5 sets bits 0x4 and 0x1 and gives "Background"; third digit 1
            // with second digit 1 gives "Streaming".
            if (!dlna15Support) {

                if (null != mimeType &&
                     (mimeType.startsWith("audio") || mimeType.startsWith("video"))) {
                    transferMode = "Streaming";
                } else {
                    transferMode = "Unknown";
                }
            } else if (backgroundTransferMode) {
                transferMode = "Background";
            } else if (streamingTransferMode) {
                transferMode = "Streaming";
            } else {
                transferMode = "Unknown";
            }
        } else {
            // Missing or wrongly sized values fall back to the mime type: audio or video streams,
            // anything else is "Unknown".
            if (null != mimeType &&
                    (mimeType.startsWith("audio") || mimeType.startsWith("video"))) {
                transferMode = "Streaming";
            } else {
                transferMode = "Unknown";
            }
        }
        return transferMode;
    }
}
