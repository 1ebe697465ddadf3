package com.sonyericsson.dlna.downloader;

import com.sonyericsson.dlna.downloader.jobinfo.DownloadJobInfo;

/**
 * The {@code MediaDownloadService} interface defines downloading tools.
 * <p>
 * Downloader can download files from server to client.
 * </p>
 */
public interface MediaDownloadService {

    /**
     * Defines the DLNA container ID of any container you can browse.
     */
    String ANY_CONTAINER_ID = "DLNA.ORG_AnyContainer";

    /**
     * Cancels a job, including all sub-jobs.
     *
     * @param jobId the job ID
     */
    void cancel(long jobId);

    /**
     * Cancels all jobs.
     */
    void cancelAllJobs();

    /**
     * Cancels jobs, which has the same server as the given name.
     *
     * @param serverName the server name
     */
    void cancleSameServerJobs(String serverName);

    /**
     * Registers a job for downloading.
     *
     * @param job the DownloadJobInfo object
     * @return the job ID
     */
    long download(DownloadJobInfo job);

    /**
     * Invalid job status.
     */
    int JOB_STATUS_INVALID = -1;

    /**
     * Job has not started.
     */
    int JOB_STATUS_NOT_STARTED = 0;

    /**
     * the job is in progress.
     */
    int JOB_STATUS_IN_PROGRESS = 1;

    /**
     * Job was canceled.
     */
    int JOB_STATUS_CANCELED = 2;

    /**
     * Job was completed.
     */
    int JOB_STATUS_COMPLETED = 3;
    /**
     * An error occurred in the job.
     */
    int JOB_STATUS_ERROR = 4;

    /**
     * Gets the status of the job.
     *
     * @param jobId the job ID
     * @return the job status
     */
    int getJobStatus(long jobId);

    /**
     * Gets number of sub-jobs of the job ID.
     *
     * @param jobId the job ID
     * @return the number of sub-jobs
     */
    int getNumOfSubJobs(long jobId);

    /**
     * Gets the name of the server with the given job ID.
     *
     * @param jobId the job ID
     * @return the server name
     */
    String getServerName(long jobId);

    /**
     * Gets the sub-job status of the given sub-job index and job ID.
     *
     * @param jobId the job ID
     * @param subJobIndex the sub-job index
     * @return the sub-job status
     */
    int getSubJobStatus(long jobId, int subJobIndex);
}
