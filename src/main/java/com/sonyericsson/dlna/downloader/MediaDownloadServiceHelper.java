/*
 * Turns download lifecycle callbacks into Android broadcasts that the service sends, one action
 * per event: started, progress, completed, cancelled and aborted. Each callback reads the current
 * job, its mode and its type from the service when it is called, and nothing is cached between
 * calls. Two fields carry state across callbacks. mPreSize holds the progress value at the last
 * progress broadcast; the start and end callbacks reset it, and onJobProgressed uses it to
 * throttle broadcasts. mDownloadContinue is cleared by stopDownload and set back to true by every
 * completed, cancelled or aborted callback. Before it broadcasts, onJobAborted also marks sub jobs
 * as failed and cancels queued jobs.
 */
package com.sonyericsson.dlna.downloader;

import android.content.Intent;
import android.util.Log;

import com.draratro.huey.dlna.util.ResUtil;
import com.sonyericsson.dlna.downloader.jobinfo.DownloadJobInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper that is responsible for sending the download broadcasts.
 */
class MediaDownloadServiceHelper implements MediaDownloadUtilMaster {
    private static final String TAG = "SemcDlna: MediaDownloadServiceHelper";

    /**
     * This is a compile-time constant, and because it is true every callback writes a debug log
     * line.
     */
    private static final boolean DEBUG = true;

    /**
     * Counts the sub jobs of the current job whose failed flag is set. It returns 0 when there is
     * no current job or the job has no sub jobs. onJobAborted calls it only after it has marked
     * the remaining sub jobs as failed, so the ERROR_COUNT extra includes those sub jobs.
     */
    private int getErrorCount() {
        int errorCount = 0;
        DownloadJobInfo info = mService.getCurrentJob();
        if (info != null) {
            int subJobSize = info.getSubJobSize();
            for (int i = 0; i < subJobSize; i++) {
                DownloadJobInfo subInfo = info.getSubJob(i);
                if (subInfo.isJobFailed()) {
                    errorCount++;
                }
            }
        }
        return errorCount;
    }

    private static final int MAX_BROADCAST_TIMES = 100;

    /**
     * Buffer size.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Progress value at the last progress broadcast.
     */
    private long mPreSize;

    /**
     * Supplies all job state (current job, ids, sub job index, names) and sends every broadcast
     * built here.
     */
    private final MediaDownloadServiceImpl mService;

    /**
     * Whether need to download the media file continual.
     */
    private volatile boolean mDownloadContinue;

    /**
     * MediaDownloadServiceHelper constructor with the service.
     *
     * @param service the MediaDownloadService implementation
     */
    MediaDownloadServiceHelper(MediaDownloadServiceImpl service) {
        mService = service;
        // Starts true, so a download proceeds until stopDownload is called.
        mDownloadContinue = true;
    }

    /**
     * Returns false only between a stopDownload call and the next completed, cancelled or aborted
     * callback, which set the flag back to true. The field is volatile, so a value written by one
     * thread is seen by the thread that polls it.
     */
    @Override
    public boolean shouldDownloadContinue() {
        return mDownloadContinue;
    }

    /**
     * Resets the progress baseline to 0, so the first progress broadcast of this job is measured
     * from zero.
     */
    @Override
    public void onJobStarted(long progressMax, long totalFileSize, int jobId) {
        if (DEBUG) {
            Log.d(TAG, "send message. start download.");
        }

        mPreSize = 0;

        // When there is no current job, -1 is broadcast for both type and mode.
        int jobType = -1;
        int mode = -1;
        DownloadJobInfo jobInfo = mService.getCurrentJob();
        if (jobInfo != null) {
            jobType = jobInfo.getType();
            mode = jobInfo.getMode();
        }

        Intent broadcastIntent = new Intent("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_STARTED");
        // A jobId of -1 from the caller means the service's current job id is used instead.
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.JOB_ID",
                                     (jobId == -1) ? mService.getCurrentJobId() : (long)jobId);
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.JOB_NAME",
                                     mService.getCurrentJobName());
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.PROGRESS_MAX",
                                 progressMax);
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.JOB_TYPE", jobType);
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.MODE", mode);
        if (mode == 1) {
            // The current job id holds the parent job id times 1000 plus the sub job index.
            int totalFile = mService.getNumOfSubJobs(mService.getCurrentJobId() / 1000);
            // For example, a current job id of 7003 looks up the sub job count of parent 7 and
            // sends 3 as INDEX_FILES.
            int count = (int) (mService.getCurrentJobId() % 1000);
            broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.TOTAL_FILES",
                                     totalFile);
            broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.INDEX_FILES",
                                     count);
        }

        mService.sendBroadcast(broadcastIntent);
    }

    /**
     * Throttles broadcasts. When progressMax is known, a broadcast is sent only once progress has
     * moved at least 1% of the max since the last broadcast, using integer division. For example,
     * with max 1,000,000 and a last value of 20,000, a current value of 29,000 gives 0 and is
     * skipped, while 30,000 gives 1 and is sent. When max is not positive, only values up to 4096
     * are broadcast.
     */
    @Override
    public void onJobProgressed(long progressCurrent, long progressMax,
            int totalFileSize, int jobViewType, int jobId) {

        if (progressMax > 0) {
            if (((progressCurrent - mPreSize) * 100 / progressMax) < 1) {
                return;
            }
        } else {
            if (progressCurrent > BUFFER_SIZE) {
                return;
            }
        }

        if (DEBUG) {
            Log.d(TAG, "send message. processing ...");
        }

        // The baseline is updated only after the throttle passes, so the next check measures from
        // the last value actually broadcast.
        mPreSize = progressCurrent;

        int jobType = -1;
        int mode = -1;

        DownloadJobInfo jobInfo = mService.getCurrentJob();
        if (jobInfo != null) {
            jobType = jobInfo.getType();
            mode = jobInfo.getMode();
        }

        Intent broadcastIntent = new Intent("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_PROGRESS_UPDATED");
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.JOB_ID",
                        (jobId == -1) ? mService.getCurrentJobId() : (long)jobId);
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.PROGRESS_CURRENT",
                                 progressCurrent);
        // A max that is not positive is sent as 0L, so receivers never see a negative max.
        if (progressMax > 0) {
            broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.PROGRESS_MAX",
                                     progressMax);
        } else {
            broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.PROGRESS_MAX",
                                     (long) 0);
        }
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.JOB_NAME",
                                      mService.getCurrentJobName());
        if (mode == 1) {
            int totalFile = mService.getNumOfSubJobs(mService.getCurrentJobId() / 1000);
            int count = (int) (mService.getCurrentJobId() % 1000);
            broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.TOTAL_FILES",
                                     totalFile);
            broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.INDEX_FILES",
                                     count);
        }
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.JOB_TYPE", jobType);
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.MODE", mode);

        mService.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts completion. File details are chosen by the mode and type of the current job, and
     * then mPreSize is reset.
     */
    @Override
    public void onJobCompleted(long progressMax, int totalFileSize, int jobId) {
        if (DEBUG) {
            Log.d(TAG, "send message. finish download.");
        }
        mDownloadContinue = true;

        // Stays null when the mode is neither 0 nor 1; CONTENT_TYPE is then sent as null.
        String type = null;
        DownloadJobInfo currentJobInfo = mService.getCurrentJob();
        int mode = -1;
        if (currentJobInfo != null) {
            mode = currentJobInfo.getMode();
        }

        Intent broadcastIntent = new Intent("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_COMPLETED");
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.JOB_ID",
                (jobId == -1) ? mService.getCurrentJobId() : (long)jobId);
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.JOB_NAME",
                mService.getCurrentJobName());
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.SERVER_NAME",
                mService.getServerName(getJobId()));
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.PROGRESS_MAX",
                progressMax);

        if (mode == 1) {
            int totalFile = mService.getNumOfSubJobs(mService.getCurrentJobId() / 1000);
            int count = (int) (mService.getCurrentJobId() % 1000);
            broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.TOTAL_FILES",
                                     totalFile);
            broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.INDEX_FILES", count);
        }

        // File, type and error extras are added only when a current job exists; otherwise the
        // broadcast carries only ids, name and max.
        if (currentJobInfo != null) {
            if (currentJobInfo.getMode() == 0) {
                type = currentJobInfo.getContentType();
                broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.FILE_PATH",
                        currentJobInfo.getFileSavingPath());
            } else if (currentJobInfo.getMode() == 1) {
                // Mode 1 with type 1 reports every sub job that has a saving path in FILE_PATHS,
                // plus one MIME pattern covering all of them. Sub jobs without a path are left out
                // of both.
                if (currentJobInfo.getType() == 1) {
                    int size = currentJobInfo.getSubJobSize();
                    List<String> fs = new ArrayList<String>();
                    int fileType = 0;
                    for (int i = 0; i < size; i++) {
                        DownloadJobInfo subJobInfo = currentJobInfo.getSubJob(i);
                        if (subJobInfo.getFileSavingPath() != null) {
                            fs.add(subJobInfo.getFileSavingPath());
                            String subJobType = subJobInfo.getContentType();
                            // Audio is checked first, so each sub job adds at most one flag; a
                            // type that none of the checks accept adds no flag.
                            if (ResUtil.isSupportedAudio(subJobType)) {
                                fileType = (fileType | Flag.AUDIO_FLAG);
                            } else if (ResUtil.isSupportedVideo(subJobType)) {
                                fileType = (fileType | Flag.VIDEO_FLAG);
                            } else if (ResUtil.isSupportedImage(subJobType)) {
                                fileType = (fileType | Flag.IMAGE_FLAG);
                            }
                        }
                    }
                    type = getMimeType(fileType);
                    String[] sfs = new String[fs.size()];
                    sfs = fs.toArray(sfs);
                    broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.FILE_PATHS",
                            sfs);
                } else {
                    // In other mode 1 jobs, only the current sub job's path and type are reported.
                    int subJobIndex = mService.getCurrentSubJobIndex();
                    int subJobSize = currentJobInfo.getSubJobSize();
                    if (subJobIndex == subJobSize - 1) {
                        // Last sub job: report the first successfully downloaded file.
                        int index = 0;
                        DownloadJobInfo subJob = null;
                        for (int i = 0; i < subJobSize; i++) {
                            subJob = currentJobInfo.getSubJob(i);
                            if (subJob != null
                                    && subJob.getJobStatus() == 3) {
                                index = i;
                                break;
                            }
                        }
                        subJob = currentJobInfo.getSubJob(index);
                        broadcastIntent.putExtra(
                                "com.sonyericsson.dlna.downloader.intent.extra.FIRST_FILE_PATH",
                                subJob.getFileSavingPath());
                        broadcastIntent.putExtra(
                                "com.sonyericsson.dlna.downloader.intent.extra.FIRST_FILE_TYPE",
                                subJob.getContentType());
                    }
                    // This runs for every sub job, including the last one, so the last completion
                    // carries both FIRST_FILE_* and FILE_PATH.
                    DownloadJobInfo subJob = currentJobInfo.getSubJob(subJobIndex);
                    type = subJob.getContentType();
                    broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.FILE_PATH",
                            subJob.getFileSavingPath());
                }
            }

            broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.CONTENT_TYPE", type);
            broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.MODE",
                    currentJobInfo.getMode());
            broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.JOB_TYPE",
                    currentJobInfo.getType());

            broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.ERROR_COUNT",
                    getErrorCount());
        }
        mService.sendBroadcast(broadcastIntent);
        // The reset happens after the broadcast, so the next job's progress starts from 0.
        mPreSize = 0;
    }

    /**
     * Broadcasts a cancellation with only id, name, type and mode, then clears the continue flag
     * and the progress baseline.
     */
    @Override
    public void onJobCancelled(int jobId) {
        if (DEBUG) {
            Log.d(TAG, "send message. cancel download." + jobId);
        }

        int jobType = -1;
        int mode = -1;

        DownloadJobInfo jobInfo = mService.getCurrentJob();
        if (jobInfo != null) {
            jobType = jobInfo.getType();
            mode = jobInfo.getMode();
        }
        mDownloadContinue = true;
        Intent broadcastIntent = new Intent("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_CANCELLED");
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.JOB_ID",
                (jobId == -1) ? mService.getCurrentJobId() : (long)jobId);
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.JOB_NAME",
                        mService.getCurrentJobName());
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.JOB_TYPE",
                        jobType);
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.MODE", mode);
        mService.sendBroadcast(broadcastIntent);
        mPreSize = 0;
    }

    /**
     * Returns without any broadcast when there is no current job. Otherwise it may mark sub jobs
     * failed and cancel jobs, depending on errorType, before it broadcasts. That order makes
     * ERROR_COUNT include the newly failed sub jobs.
     */
    @Override
    public void onJobAborted(int errorType) {
        if (DEBUG) {
            Log.d(TAG, "send message. abort download.");
        }
        DownloadJobInfo jobInfo = mService.getCurrentJob();
        int subJobSize = 0, jobType = -1, mode = -1;
        if (jobInfo != null) {
            subJobSize = jobInfo.getSubJobSize();
            jobType = jobInfo.getType();
            mode = jobInfo.getMode();
        } else {
            mDownloadContinue = true;
            return;
        }
        // Error type 3 marks the single job, or every sub job from the current index on, with
        // status 4 and as failed. It then cancels the other jobs for the same server UDN.
        if (errorType == 3) {
            int i = 0;
            DownloadJobInfo subJobInfo = null;
            if (mode == 0) {
	            mService.getCurrentJob().setJobStatus(4);
	            mService.getCurrentJob().setJobFailed(true);
            } else {
	            i = mService.getCurrentSubJobIndex();
	            for (; i < subJobSize; i++) {
	                subJobInfo = mService.getCurrentJob().getSubJob(i);
	                if (subJobInfo != null) {
	                    subJobInfo.setJobStatus(4);
	                    subJobInfo.setJobFailed(true);
	                }
	            }
	            mService.clearShareTempFilesWhileCanceledOrErrorHappened(getJobId());
            }
            String serverUdn = jobInfo.getServerUdn();
            if (serverUdn != null) {
                mService.cancleSameServerJobs(serverUdn);
            }
        }

        // Error types 1 and 2 cancel all jobs, mark the remaining sub jobs failed and clear
        // temporary files.
        if (errorType == 1
                || errorType == 2) {
            mService.cancelAllJobs();
            int i = mService.getCurrentSubJobIndex();
            for (; i < subJobSize; i++) {
                DownloadJobInfo subJobInfo = mService.getCurrentJob().getSubJob(i);
                if (subJobInfo != null) {
                    subJobInfo.setJobStatus(4);
                    subJobInfo.setJobFailed(true);
                }
            }
            mService.clearShareTempFilesWhileCanceledOrErrorHappened(getJobId());
        }
        mDownloadContinue = true;

        Intent broadcastIntent = new Intent("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_ABORTED");
        // Unlike the other callbacks, JOB_ID here always comes from getJobId, so it is -1-free
        // only while a current job exists, which the early return guarantees.
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.JOB_ID", getJobId());
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.JOB_TYPE", jobType);
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.MODE", mode);

        if (mode == 1) {
            int totalFile = mService.getNumOfSubJobs(mService.getCurrentJobId() / 1000);
            int count = (int) (mService.getCurrentJobId() % 1000);
            broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.TOTAL_FILES",
                                     totalFile);
            broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.INDEX_FILES", count);
            // When this is the last sub job, the first sub job with status 3 is reported, falling
            // back to sub job 0 as in onJobCompleted.
            if (count == totalFile - 1) {
                int index = 0;
                DownloadJobInfo subJob = null;
                for (int i = 0; i < subJobSize; i++) {
                    subJob = jobInfo.getSubJob(i);
                    if (subJob != null
                            && subJob.getJobStatus() == 3) {
                        index = i;
                        break;
                    }
                }
                subJob = jobInfo.getSubJob(index);
                broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.FIRST_FILE_PATH",
                        subJob.getFileSavingPath());
                broadcastIntent.putExtra(
                        "com.sonyericsson.dlna.downloader.intent.extra.FIRST_FILE_TYPE", subJob.getContentType());
            }
        }

        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.JOB_NAME",
                                 mService.getCurrentJobName());
        // This is the value at the last progress broadcast, not the exact amount downloaded at the
        // moment of the abort.
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.PROGRESS_CURRENT",
                                 mPreSize);
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.ERROR_TYPE", errorType);
        broadcastIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.ERROR_COUNT",
                getErrorCount());
        mService.sendBroadcast(broadcastIntent);

        // For mode 1, type 1 and error type 4, the baseline is kept unless the current sub job is
        // the last one. In every other case it is reset to 0.
        if (mode == 1 && jobType == 1 && 4 == errorType) {
            int currentSubIndex = mService.getCurrentSubJobIndex();
            if (currentSubIndex == subJobSize - 1) {
                mPreSize = 0;
            }
        } else {
            mPreSize = 0;
        }
    }

    /**
     * Only sets the flag; the download stops when its loop next polls shouldDownloadContinue.
     */
    @Override
    public void stopDownload() {
        mDownloadContinue = false;
    }

    /**
     * Returns -1 with no current job, the session id for mode 1 with type 1, and the current job
     * id otherwise.
     */
    private long getJobId() {
        long jobId = -1;
        DownloadJobInfo currentJobInfo = mService.getCurrentJob();
        if (currentJobInfo != null) {
            if (currentJobInfo.getMode() == 1
                    && currentJobInfo.getType() == 1) {
                jobId = mService.getCurrentJobSessionId();
            } else {
                jobId = mService.getCurrentJobId();
            }
        }
        return jobId;
    }

    /**
     * Maps the collected media flags to a MIME type pattern.
     */
    private String getMimeType(int type) {
        String ReqType;
        if (type == 0) {
            ReqType = null;
        } else if ((type & (~Flag.IMAGE_FLAG)) == 0) {
            ReqType = "image/*";
        } else if ((type & (~Flag.VIDEO_FLAG)) == 0) {
            ReqType = "video/*";
        } else if ((type & (~Flag.AUDIO_FLAG)) == 0) {
            ReqType = "audio/*";
        } else {
            ReqType = "*/*";
        }
        return ReqType;
    }

    /**
     * Each flag is a distinct bit, so flags from several sub jobs can be combined with OR without
     * losing information.
     */
    private static class Flag {
        public static final int IMAGE_FLAG = 1;

        public static final int VIDEO_FLAG = 1 << 1;

        public static final int AUDIO_FLAG = 1 << 2;
    }
}
