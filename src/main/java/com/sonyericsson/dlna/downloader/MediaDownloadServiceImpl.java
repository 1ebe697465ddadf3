package com.sonyericsson.dlna.downloader;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.DlnaConfig;
import com.sonyericsson.dlna.common.NetworkUtil;
import com.sonyericsson.dlna.common.stub.NetworkStubFactory;
import com.sonyericsson.dlna.datasource.DataSourceUtil;
import com.sonyericsson.dlna.downloader.jobinfo.DownloadJobInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Download service implementation.
 * 
 */
public class MediaDownloadServiceImpl extends Service implements MediaDownloadService,
        OnStopServiceRequest {
    private static final String TAG = "SemcDlna: MediaDownloadServiceImpl";

    private static final boolean FUNCTION = true;
    private static final boolean DEBUG = true;

    /**
     * Option parameter name.
     * 
     * DOWNLOADER_SERVICE_EXTRA_HTTP_STUB_FACTORY should be a Full Qualified Name of the HTTP stub
     * factory.
     */
    public static final String DOWNLOADER_SERVICE_EXTRA_HTTP_STUB_FACTORY
            = "DOWNLOADER_EXTRA_HTTP_STUB_FACTORY";

    /**
     * Option parameter name.
     * 
     * DOWNLOADER_SERVICE_EXTRA_NETWORK_STUB_FACTORY should be a Full Qualified Name of the network
     * stub factory.
     */
    public static final String DOWNLOADER_SERVICE_EXTRA_NETWORK_STUB_FACTORY
            = "DOWANLAODER_EXTRA_NETWORK_STUB_FACTORY";

    private static final int STOP_MSG = 1;
    private static final int MSG_DOWNLOAD_HANDLER_DOWNLOAD = 100;
    private static final int MSG_GET_SESSION_ID_BASE = 200; 
    private static final int MSG_SET_SESSION_ID_BASE = 300; 
    private static final String SHARED_PREFERENCE_SESSION_ID_BASE = 
                            "DlnaDownloaderSessionIdBaseAttribute";

    private IBinder mBinder = new MediaDownloadServiceBinder();

    // Helper receiving the download callbacks.
    private MediaDownloadUtilMaster mHelper;

    // Stub factory used for creating stub objects.
    private NetworkStubFactory mNetworkStubFactory = null;

    // Map to store download job information.
    // K: long -> session id for opened a session.
    // V: DownloadJobInfo -> Object storing download information.
    private Map<Long, DownloadJobInfo> mDownloadJobInfoMap
        = new HashMap<Long, DownloadJobInfo>();

    // Used to create session id for openning a session.
    // Wraps back to 1 before it reaches MULTIPLYING_FACTOR.
    private long mOpenSessionId = 1;

    // Indicate if the receiver has been registered.
    private boolean mIsMediaDownloadIntentsReceiverRegistered = false;

    // Thread and handler used for downloading.
    // And, used for download at background.
    private HandlerThread mDownloadHandlerThread;
    private DownloadHandler mDownloadHandler;

    // Current download job information.
    private DownloadJobInfo mCurrentJob = null;
    // Current download id which tell what the current download job id is.
    // In single mode it is the session id of the job.
    // In multiple mode it is sessionId * MULTIPLYING_FACTOR + index of the sub job.
    private long mCurrentDownloadId = 1;

    // Notification widget used to display download progress.
    private MediaDownloadNotification mDownloadNotification = null;

    // Timer used to stop the service when the timer scheduled.
    private Timer mStopServiceTimer = null;
    private TimerTask mStopServiceTimerTask = null;
    private boolean mIsNoHistorySavedinNotification = true;

    // SD card root path.
    private static final String PATH_PREFIX = Environment.getExternalStorageDirectory().getPath();

    // Path where the downloaded files are saved.
    private static final String DOWNLOAD_DIRECTORY_PATH = MediaDownloadServiceImpl.PATH_PREFIX
            + "/download";

    // Path where the files for sharing are saved.
    private static final String SHARE_DIRECTORY_PATH = MediaDownloadServiceImpl.PATH_PREFIX
            + "/.share";

    // File name of the 'Prevent Media File Scanning' file.
    private static final String NO_MEDIA = ".nomedia";

    // Special symbols that are removed when creating a file.
    private static final String SPECIAL_SYMBOL_FOR_REGEX = "[\\\\/:*?\"<>|]";
    private static final String ILLEGAL_FILE_NAME = "Illegal filename";

    // File name will be modified when files with same name exist.
    private static final String DASH = "-";
    private static final String DOT = ".";

    // Multiplying factor.
    // 1001 -1001%1000=1 1001/1000=1
    public static final long MULTIPLYING_FACTOR = 1000;

        
    // Stops the service once the notification has been destroyed.
    private final Handler mStopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == STOP_MSG) {
                if (mDownloadNotification.isDestroyed() == false) {
                    mStopHandler.sendEmptyMessageDelayed(STOP_MSG, STOP_MESSAGE_SEND_DELAY);
                } else {
                    Log.d(TAG, "stop self.");
                    stopSelf();
                }
            }
        }
    };
    
    //The delay of sending the stop message.
    private static final long STOP_MESSAGE_SEND_DELAY = 100;
    
    //The delay of stopping service task. 
    private static final long STOP_SERVICE_TIMER_DELAY = 10 * 60 * 1000;
    
    //When the service status is not finished and doing, if the timer expired, killing the service.
    private long mSessionId = -1;

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind(intent = [" + intent.toString() + "]");

        // Initialize.
        init(intent);

        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "creating " + toString() + "...");

        // Register receiver.
        registerMediaDownloadIntentReciever();

        // Create notification.
        Handler handler = new Handler();
        mDownloadNotification = new MediaDownloadNotification(this, handler);
        mDownloadNotification.start();
        // Set the initial timer of stopping service.
        // The timer is only going to stop service when the service is idle
        startStopServiceTimer();

        // Create handler thread and handler.
        mDownloadHandlerThread = new HandlerThread("DownloadHandlerThread");
        mDownloadHandlerThread.start();
        mDownloadHandler = new DownloadHandler(mDownloadHandlerThread.getLooper(), this);
               if (mDownloadHandler != null) {
            Message msg = mDownloadHandler.obtainMessage(MSG_GET_SESSION_ID_BASE);
            if (msg != null) {
                msg.sendToTarget();
            }
        }

        // Create a helper instance.
        if ((mHelper = new MediaDownloadServiceHelper(this)) != null) {
            // Claim this instance.
            MediaDownloadUtil.claimMaster(mHelper);
        }

        // Delete over time files under /sdcard/.share directory while starting download service.
        Thread deleteOverTimeFilesThread = new Thread() {
            @Override
            public void run() {
                setPriority(Thread.MIN_PRIORITY);
                if (MediaDownloadDelTmpFilesUtil.setFileAttribList(SHARE_DIRECTORY_PATH)) {
                    MediaDownloadDelTmpFilesUtil.deleteOverTimeFiles();
                }
            }
        };
        deleteOverTimeFilesThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Remove unfinished jobs.
        if (mDownloadHandler != null) {
            mDownloadHandler.removeMessages(MSG_DOWNLOAD_HANDLER_DOWNLOAD);
        }

        // Gracefully stop download thread.
        if (mDownloadHandlerThread != null) {
            mDownloadHandlerThread.getLooper().quit();
            try {
                mDownloadHandlerThread.join(500);
            } catch (InterruptedException exception) {
                // Do nothing.
            }
        }
        mDownloadHandlerThread = null;
        mDownloadHandler = null;

        // Cancel one timer to stop service if it is set.
        cancelStopServiceTimer();

        // Unregister.
        if (mIsMediaDownloadIntentsReceiverRegistered) {
            unregisterReceiver(mDownloadStatusReceiver);
            mIsMediaDownloadIntentsReceiverRegistered = false;
        }

        // Cancel notification.
        if (mDownloadNotification != null) {
            mDownloadNotification.destroy(false);
        }

        Log.d(TAG, "destroying " + toString() + "...");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (mNetworkStubFactory == null) {
            init(intent);
        }

        // Do actual download here.
        if (intent != null) {
            DownloadJobInfo jobInfo = intent.getParcelableExtra("DOWNLOAD_JOBINFO");
            if (jobInfo != null) {
                download(jobInfo);
            }
        }

        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public long download(DownloadJobInfo jobInfo) {
        // Send open job message.
        if (jobInfo != null) {
            mSessionId = sendOpenMessage(jobInfo);
        }

        return mSessionId;
    }

    /**
     * Initialize.
     * 
     * @param intent Intent from onBind query.
     */
    private void init(Intent intent) {
        if ((intent != null) && (intent.getExtras() != null)) {
            // If http stub factory is specified by the user, set it.
            String userHttpStubFactory = intent.getExtras().getString(
                            DOWNLOADER_SERVICE_EXTRA_HTTP_STUB_FACTORY);
            if ((userHttpStubFactory != null)
                && (userHttpStubFactory.length() > 0)) {
                DlnaConfig.setHttpStubFactoryClassName(userHttpStubFactory);
            }

            // If network factory is specified by the user, set it.
            String userNetworkStubFactory = intent.getExtras().getString(
                            DOWNLOADER_SERVICE_EXTRA_NETWORK_STUB_FACTORY);
            if ((mNetworkStubFactory == null)
                && (userNetworkStubFactory != null)) {
                mNetworkStubFactory = NetworkStubFactory.getFactory(userNetworkStubFactory);
            }
        }

        // If network stub factory is still null, set the default network stub factory.
        if (mNetworkStubFactory == null) {
            mNetworkStubFactory = NetworkStubFactory.getFactory(
                "com.sonyericsson.dlna.common.stub.NetworkStubFactoryImpl");
        }
    }

    /**
     * Receiver for Download Status.
     */
    private BroadcastReceiver mDownloadStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_PROGRESS_UPDATED"
                    .equals(action)) {
                if (mDownloadNotification.mNotifyHandler != null) {
                    // Since this is the throttle target, we only handle the latest
                    // item in queue.
                    mDownloadNotification.mNotifyHandler.removeMessages(1);
                    Message msg = mDownloadNotification.mNotifyHandler
                            .obtainMessage(1, intent);
                    if (msg != null) {
                        msg.sendToTarget();
                    }
                }
            } else if (Intent.ACTION_MEDIA_EJECT.equals(action) 
                    || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)
                    || Intent.ACTION_MEDIA_REMOVED.equals(action)) {                
                if (mDownloadNotification.mNotifyHandler != null) {                
                    Message msg1 = mDownloadNotification.mNotifyHandler.obtainMessage(
                            3, intent);
                    if (msg1 != null) {
                        msg1.sendToTarget();
                    }
                }
                mStopHandler.sendEmptyMessage(STOP_MSG);
            } else {
                if (mDownloadNotification.mNotifyHandler != null) {
                    Message msg = mDownloadNotification.mNotifyHandler.obtainMessage(
                            2, intent);
                    if (msg != null) {
                        msg.sendToTarget();
                    }
                }
            }
        }
    };
    
    /**
     * Register intents(defined at DownloadUtil).
     */
    private void registerMediaDownloadIntentReciever() {
        if (!mIsMediaDownloadIntentsReceiverRegistered) {
            registerReceiver(mDownloadStatusReceiver, new IntentFilter(
                    "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_STARTED"));
            registerReceiver(mDownloadStatusReceiver, new IntentFilter(
                    "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_PROGRESS_UPDATED"));
            registerReceiver(mDownloadStatusReceiver, new IntentFilter(
                    "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_COMPLETED"));
            registerReceiver(mDownloadStatusReceiver, new IntentFilter(
                    "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_CANCELLED"));
            registerReceiver(mDownloadStatusReceiver, new IntentFilter(
                    "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_ABORTED"));
            
            registerReceiver(mDownloadStatusReceiver, new IntentFilter(
                    "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_CLEAR"));
            registerReceiver(mDownloadStatusReceiver, new IntentFilter(
                    "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_CLEAR_ALL"));
            
            registerReceiver(mDownloadStatusReceiver, new IntentFilter(
                     "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_COMPLEX_OPEN"));

            // Register for the media intent.
            IntentFilter filter = null;
            filter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addDataScheme("file");
            registerReceiver(mDownloadStatusReceiver, filter);

            mIsMediaDownloadIntentsReceiverRegistered = true;
        }
    }

    public String getCurrentJobName() {
        Log.v(TAG, "getCurerentJobName");

        String ret = null;

        if (mCurrentJob != null) {
            int mode = mCurrentJob.getMode();
            if (mode == 0) {
                // Cause the job mode is Single, Just returns the name of the this job.
                ret = mCurrentJob.getJobName();
            } else if (mode == 1) {
                DownloadJobInfo subJob = null;
                int index = (int) (mCurrentDownloadId % MULTIPLYING_FACTOR);
                if (index < mCurrentJob.getSubJobSize()) {
                    subJob = mCurrentJob.getSubJob(index);
                }

                if (subJob != null) {
                    ret = subJob.getJobName();
                }
            }
        }

        return ret;
    }

    public Long getCurrentJobId() {
        Log.v(TAG, "getCurrentJobId");

        return mCurrentDownloadId;
    }

    public DownloadJobInfo getCurrentJob() {
        Log.v(TAG, "getCurrentJob");

        return mCurrentJob;
    }

    /**
     * Check job status to see if it can be downloaded.
     * 
     * @param jobInfo Download information which will be checked.
     * @return Return true for next process.
     */
    private static boolean validateInfo(DownloadJobInfo jobInfo) {
        boolean ret = false;
        
        if (jobInfo != null) {
            switch (jobInfo.getJobStatus()) {
            case 0:
            case 1:
                ret = true;
                break;
            case 2:
            case 3:
            case 4:
            case -1:
                ret = false;
                if (DEBUG) {
                    Log.d(TAG, "validateInfo , jobstatus : " + jobInfo.getJobStatus());
                }
                break;
            default:
                break;
            }
        }
        return ret;
    }

    /**
     * Cancel download.
     * 
     * @param jobInfo
     *            Download information which will be canceled.
     * @return Return true if a cancel process has been executed.
     */
    private boolean internalCancel(DownloadJobInfo jobInfo) {
        boolean ret = validateInfo(jobInfo);
        if (ret) {
            // Cancel the current download.
            if (jobInfo.getJobStatus() == 1) {
                if (mHelper != null) {
                    mHelper.stopDownload();
                }
            }
            // Update the status of the job status.
            jobInfo.setJobStatus(2);
        }

        return ret;
    }

    @Override
    public void cancel(long jobId) {
        long sessionId = getSessionId(jobId);
        
        DownloadJobInfo downloadJobInfo = null;
        synchronized (mDownloadJobInfoMap) {
            downloadJobInfo = mDownloadJobInfoMap.get(sessionId);
        }

        if (downloadJobInfo != null) {
            if (downloadJobInfo.getMode() == 0) {
                internalCancel(downloadJobInfo);
            } else if (downloadJobInfo.getMode() == 1) {
                int count = downloadJobInfo.getSubJobSize();
                if (DEBUG) {
                    Log.d(TAG, "Cancel jobid: " + sessionId + " : counts" + count);
                }

                // Loop to cancel all download job.
                for (int i = 0; i < count; i++) {
                    DownloadJobInfo subJob = downloadJobInfo.getSubJob(i);

                    if (subJob != null) {
                        internalCancel(subJob);
                    }
                }
                // Finally, cancel the cluster download job.
                downloadJobInfo.setJobStatus(2);
            }
            //Check whether title is not downloading completely.
            clearShareTempFilesWhileCanceledOrErrorHappened(jobId);
        }
    }

    /*
     * clear temp files while canceled or error happened.
     */
    void clearShareTempFilesWhileCanceledOrErrorHappened(long jobId) {
        //Check whether title is not downloading completely.
        long sessionId = getSessionId(jobId);
        
        DownloadJobInfo downloadSessionJobInfo = null;
        synchronized (mDownloadJobInfoMap) {
            downloadSessionJobInfo = mDownloadJobInfoMap.get(sessionId);
        }
        
        if (downloadSessionJobInfo != null && downloadSessionJobInfo.getMode() 
                                    == 1 
                    && downloadSessionJobInfo.getType() == 1) {
            // Get the counts in download job.
            int totalSubJobCount = downloadSessionJobInfo.getSubJobSize();         
            for (int index = 0; index < totalSubJobCount; index++) {
                DownloadJobInfo subJob = downloadSessionJobInfo.getSubJob(index);
                if (subJob != null && !subJob.isJobFailed()) {
                    String tmpShareFileName = subJob.getFileSavingPath();
                    if (tmpShareFileName != null) {
                        File tmpShareFile = new File(tmpShareFileName);
                        if (tmpShareFile.exists() && !tmpShareFile.delete()) {
                            Log.d(TAG, "Delete Temporay file(" + tmpShareFileName + ") failed");                                
                        }
                    }
                } else {
                    Log.d(TAG, "Sub job(" + index + ") is null");
                }
            }
        }
    }
    
    /**
     * Get session id by sub job id(use this job id to cancel, getState, getName).
     * @param jobId sub job id.
     * @return sessionId related to this sub job id.
     *
     */
    private static long getSessionId(long jobId) {
        long sessionId = jobId;
        if (jobId >= MULTIPLYING_FACTOR) {
            sessionId = jobId / MULTIPLYING_FACTOR;
        }
        return sessionId;
    }        
    
    public long getCurrentJobSessionId() {
        return (mCurrentJob.getMode() == 1) ? 
                mCurrentDownloadId / MULTIPLYING_FACTOR : mCurrentDownloadId; 
    }
    
    public int getCurrentSubJobIndex() {
        int ret = 0;
        if (mCurrentJob != null) {
            if (mCurrentJob.getMode() == 1) {
                ret = (int) (mCurrentDownloadId % MULTIPLYING_FACTOR);
            }
        }
        return ret;
    }
    
    @Override
    public void cancelAllJobs() {
        Log.d(TAG, "Cancel all the jobs");

        if (mDownloadHandler != null) {
            mDownloadHandler.removeMessages(MSG_DOWNLOAD_HANDLER_DOWNLOAD);
        }
    }
    
    /**
     * Cancel downloads from same server.
     *
     * @param serverUdn the UDN of current downloads.
     */
    @Override
    public void cancleSameServerJobs(String serverUdn) {
        synchronized (mDownloadJobInfoMap) {
            Iterator<Map.Entry<Long, DownloadJobInfo>> ite;
            ite = mDownloadJobInfoMap.entrySet().iterator();
            while(ite.hasNext()) {
                Map.Entry<Long, DownloadJobInfo> entry;
                entry = ite.next();
                if (entry != null) {
                    String currentUdn = entry.getValue().getServerUdn();
                    int jobStatus = entry.getValue().getJobStatus();
                    if (currentUdn != null 
                            && currentUdn.equals(serverUdn) 
                            && (jobStatus == 0 
                                || jobStatus == 1)) {
                        if (entry.getValue().getMode() == 0) {
                            entry.getValue().setJobStatus(2);
                        } else if (entry.getValue().getMode() == 1) {
                            int count = entry.getValue().getSubJobSize();
                            if (DEBUG) {
                                Log.d(TAG, "Cancel job : count" + count);
                            }
                            for (int i = 0; i < count; i++) {                    
                                DownloadJobInfo subJob = entry.getValue().getSubJob(i);

                                if (subJob != null) {
                                    int subJobStatus = subJob.getJobStatus();
                                    if (subJobStatus == 0 
                                            || subJobStatus == 1) {
                                        subJob.setJobStatus(2);
                                    }
                                }
                            }
                            entry.getValue().setJobStatus(2);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getJobStatus(long jobId) {
        if (jobId >= MULTIPLYING_FACTOR) {
            return getSubJobStatus(getSessionId(jobId), (int) (jobId % MULTIPLYING_FACTOR));
        }
        int ret = 0;
        synchronized (mDownloadJobInfoMap) {
            DownloadJobInfo downloadJobInfo = mDownloadJobInfoMap.get(jobId);
            if (downloadJobInfo != null) {
                ret = downloadJobInfo.getJobStatus();
            }
        }
        return ret;
    }    

    @Override
    public int getNumOfSubJobs(long jobId) {
        int ret = 0;
        
        synchronized (mDownloadJobInfoMap) {
            DownloadJobInfo downloadJobInfo = mDownloadJobInfoMap.get(jobId);
            
            if (downloadJobInfo != null) {
                ret = downloadJobInfo.getSubJobSize();
            }
        }
        
        return ret;
    }
    
    @Override
    public int getSubJobStatus(long jobId, int index) {
        int ret = -1;
        
        synchronized (mDownloadJobInfoMap) {
            DownloadJobInfo downloadJobInfo = mDownloadJobInfoMap.get(jobId);
            if (downloadJobInfo != null) {
                DownloadJobInfo subJobInfo = downloadJobInfo.getSubJob(index);    
                if (subJobInfo != null) {
                    ret = subJobInfo.getJobStatus();
                }
            }
        }
        
        return ret;
    }
    
    @Override
    public String getServerName(long jobId) {
        long sessionId = getSessionId(jobId);
        DownloadJobInfo downloadJobInfo = null;
        String ret = null;
        
        synchronized (mDownloadJobInfoMap) {
            downloadJobInfo = mDownloadJobInfoMap.get(sessionId);
        }

        if (downloadJobInfo != null) {
            ret = downloadJobInfo.getServerName();
        }
        if (DEBUG) {
            Log.d(TAG, "getServerName(jobId = [" + sessionId + "]): " + ret);
        }
            
        return ret;
    }

    /**
     * Handler dealing with the download asynchronously.
     */
    private class DownloadHandler extends Handler {

        // Context handle used for interfacing to Android.
        private Context mContext;

        /**
         * Constructor.
         * 
         * @param looper
         *            Looper from the background thread.
         * @param context
         *            Context used for interfacing to Android.
         */
        public DownloadHandler(Looper looper, Context context) {
            super(looper);

            mContext = context;
        }

        @Override
        public void handleMessage(Message message) {
            if (message != null && 
                    message.what == MSG_DOWNLOAD_HANDLER_DOWNLOAD) {
                // Download the information based on the session id.
                Long sessionId = (Long) message.obj;
                if (sessionId > 0) {
                    internalOpen(mContext, sessionId);
                }
            } else if (message != null && 
                    message.what == MSG_GET_SESSION_ID_BASE) {
                SharedPreferences prefs = getBaseContext().getSharedPreferences(
                        SHARED_PREFERENCE_SESSION_ID_BASE, MODE_PRIVATE);
                synchronized (mDownloadJobInfoMap) {
                    mOpenSessionId = Math.max(mOpenSessionId,
                            prefs.getLong(SHARED_PREFERENCE_SESSION_ID_BASE, 1));
                }
            } else if (message != null && 
                    message.what == MSG_SET_SESSION_ID_BASE) {
                SharedPreferences prefs = getBaseContext().getSharedPreferences(
                        SHARED_PREFERENCE_SESSION_ID_BASE, MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(SHARED_PREFERENCE_SESSION_ID_BASE, mOpenSessionId); 
                Log.d(TAG, "Set mOpenSessionId: " + mOpenSessionId + "editor.apply()  ");
                editor.apply();
            }
        }
    }

    /**
     * Send open session message.
     * 
     * @param jobInfo Download job information.
     * @return Return download session id.
     */
    private long sendOpenMessage(DownloadJobInfo jobInfo) {
        long ret = -1;

        // Send message if necessary objects are valid.
        if (jobInfo != null && mDownloadHandler != null) {
            synchronized (mDownloadJobInfoMap) {                
                // Store the information.
                if (mOpenSessionId >= MULTIPLYING_FACTOR - 1) {
                    mOpenSessionId = 0;
                }
                ret = ++mOpenSessionId;
                mDownloadJobInfoMap.put(ret, jobInfo);
            }
            
            // Send msg.
            Message message = mDownloadHandler.obtainMessage(
                    MSG_DOWNLOAD_HANDLER_DOWNLOAD, ret);
            message.sendToTarget();
        }
        
        return ret;
    }

    /**
     * Internal Download request.
     * 
     * @param sessionId Download job session id.
     * @param context Context handle used for interfacing to Android.
     */
    private void internalOpen(Context context, long sessionId) {
        Log.v(TAG, "opening the session for " + sessionId);

        DownloadJobInfo downloadJobInfo = null;

        synchronized (mDownloadJobInfoMap) {
            downloadJobInfo = mDownloadJobInfoMap.get(sessionId);
        }

        if (downloadJobInfo != null) {
            int type = downloadJobInfo.getType();
            if (type == 2) {
                downloadJobInfo.setSaveParentPath(DOWNLOAD_DIRECTORY_PATH);
            } else if (type == 1) {
                downloadJobInfo.setSaveParentPath(SHARE_DIRECTORY_PATH);
            }

            // Create directory if necessary.
            File dirs = new File(downloadJobInfo.getSaveParentPath());
            if (!dirs.exists() && !dirs.mkdirs()) {
                Log.d(TAG, "fails to File.mkdirs().");
                cancelAllJobs();
                
                toastMessage(getString(R.string.downloader_strings_err_no_memory_card));
                return;
            }            

            if (downloadJobInfo.getType() == 1) {
                // Create .nomedia file in share folder.
                File noMediaFile = new File(downloadJobInfo.getSaveParentPath(), NO_MEDIA);

                try {
                    if (!noMediaFile.exists() && !noMediaFile.createNewFile()) {
                        Log.e(TAG, "Fails to create .nomedia file in share folder.");
                        cancelAllJobs();
                        
                        toastMessage(getString(R.string.downloader_strings_err_no_memory_card));
                        return;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "IOException on creating .nomedia file in share folder.");
                    cancelAllJobs();
                    
                    toastMessage(getString(R.string.downloader_strings_err_no_memory_card));
                    return;
                }
            }

            // This job is going to be downloaded.
            mCurrentJob = downloadJobInfo;

            // Start download job with proper mode.
            switch (downloadJobInfo.getMode()) {
            case 0:
                // Get download id which is exactly same as session id.
                mCurrentDownloadId = sessionId;
                internalDownloadSingle(context, sessionId, downloadJobInfo);
                break;
            case 1:
                // Get the counts in download job.
                int size = downloadJobInfo.getSubJobSize();
                
                // Warn the user about sub folders in the job.
                if (downloadJobInfo.hasSubFolder()) {
                    String promptToast = getString(
                        R.string.downloader_strings_subfolder_warning_toast_txt);
                    toastMessage(promptToast);
                }
                
                // Loop to start request download.
                for (int i = 0; i < size; i++) {
                    // Calculate current download id based on sessionId and id of this sub job.
                    mCurrentDownloadId = (sessionId * MULTIPLYING_FACTOR) + i;
                    // Get sub job and start download.
                    DownloadJobInfo subJob = downloadJobInfo.getSubJob(i);
                    if (type == 2) {
                        subJob.setSaveParentPath(DOWNLOAD_DIRECTORY_PATH);
                    } else if (type == 1) {
                        subJob.setSaveParentPath(SHARE_DIRECTORY_PATH);
                    }

                    //mark the cluster job infos for multiple share
                    subJob.setParentMode(1);
                    subJob.setSiblingCount(size);
                    subJob.setSiblingIndex(i);
                    internalDownloadSingle(context, sessionId, subJob);
                }
                break;
            default:
                break;
            }
        }

        // Save the session id base once no download is pending.
        if (mDownloadHandler != null) {
            if (!mDownloadHandler.hasMessages(MSG_DOWNLOAD_HANDLER_DOWNLOAD)) {
                Message message = mDownloadHandler.obtainMessage(
                        MSG_SET_SESSION_ID_BASE);
                if (message != null) {
                    message.sendToTarget();
                }             
            }
        }
    }

    /**
     * Download job with single download.
     * 
     * @param context Context handle used for interfacing to Android.
     * @param sessionId Download job session id.
     * @param downloadJobInfo Download job information.
     */
    private void internalDownloadSingle(Context context, long sessionId,
            DownloadJobInfo downloadJobInfo) {
        
        if (DEBUG) {
            Log.v(TAG, "internalDownloadSingle sessionId: " + sessionId 
                    + " downloadId: " + mCurrentDownloadId);
        }

        if (downloadJobInfo != null && downloadJobInfo.getMode() == 0) {
            // Report a job that has already been cancelled.
            if (downloadJobInfo.getJobStatus() == 2) {
                if (mHelper != null) {
                    mHelper.onJobCancelled((int) mCurrentDownloadId);
                }
            }

            // If job is ok to download.
            if (validateInfo(downloadJobInfo)) {

                // A flag to indicate if download was successful.
                boolean success = false;

                // Download only when a network is available.
                if (NetworkUtil.isAccessPointConnected(mNetworkStubFactory.
                        getConnectivityManagerEx(this)) || NetworkUtil.isWifiDirectConnected()) {
                    // Set status to running.
                    downloadJobInfo.setJobStatus(1);

                    String locator = downloadJobInfo.getLocator();
                    String contentType = downloadJobInfo.getContentType();

                    // Get File extension from URL extension first.
                    // And if the ContentType differs from the URL type, we get it from ContentType.
                    String fileExt;
                    
                    fileExt = MimeTypeMap.getFileExtensionFromUrl(locator);
                    
                    if (contentType != null) {
                        String mimeType = DataSourceUtil.getMimeTypeFromUrl(locator);
                        if (!contentType.equals(mimeType)) {
                            String extType = DataSourceUtil
                                    .getFileExtensionFromMimeType(contentType);
                            if (extType != null) {
                                fileExt = extType;
                            } 
                        }                            
                    } 
          
                    // Construct file name with path to download.
                    StringBuffer fileSavingPath = new StringBuffer();
                    fileSavingPath.append(downloadJobInfo.getSaveParentPath());
                    String title = downloadJobInfo.getTitle();
                    if (title != null && title.endsWith(DOT + fileExt)) {
                        title = title.substring(0, title.length() - (DOT + fileExt).length());
                    }
                    //Check whether the title is a illegal file name.
                    if (title != null) {
                        Pattern pattern = Pattern.compile(SPECIAL_SYMBOL_FOR_REGEX);
                        Matcher matcher = pattern.matcher(title);
                        title = matcher.replaceAll("");
                        if (title == null || title.length() == 0) {
                            title = ILLEGAL_FILE_NAME;
                        }
                    } else {
                        title = ILLEGAL_FILE_NAME;
                    }
                    
                    // Need to rename file when there is file with same name.
                    fileSavingPath = renamePath(fileSavingPath, title, fileExt);
                    
                    downloadJobInfo.setFileSavingPath(fileSavingPath.toString());

                    String agent = downloadJobInfo.getTransferMode();
                    //Cluster-Share needs the seperate handling
                    if (1 == downloadJobInfo.getParentMode() 
                            && 1 == downloadJobInfo.getType()) {
                        if (DEBUG) {
                            Log.d(TAG, "Now the jobInfo is Multiple Share");
                        }
                        if (!MediaDownloadUtil.downloadFile(context, locator, 
                                downloadJobInfo.getFileSize(), fileSavingPath.toString(), 
                                contentType, (int) sessionId,
                                downloadJobInfo.getSiblingCount(), 
                                downloadJobInfo.getSiblingIndex(), 
                                downloadJobInfo.getSiblingCount() 
                                == (downloadJobInfo.getSiblingIndex() + 1),
                                agent)) {
                            Log.e(TAG, "fails to MediaDownloadUtil.downloadFile() [Multiple Share]- " + locator);
                            downloadJobInfo.setJobFailed(true);
                            mCurrentJob.setJobFailed(true);
                        } else {
                            success = true;
                        }
                    } else {
                        // Execute download.
                        if (!MediaDownloadUtil.downloadFile(context, locator, downloadJobInfo.getFileSize(),
                            fileSavingPath.toString(), contentType, agent)) {
                            Log.e(TAG, "fails to MediaDownloadUtil.downloadFile() - " + locator);
                            
                            // In case of download failure, handle the job as failure.
                            downloadJobInfo.setJobFailed(true);
                            mCurrentJob.setJobFailed(true);
                        } else {
                            success = true;
                        }
                    }

              //if type is media share, we don't have to scan it.
                    if (success && downloadJobInfo.getType() == 2) {
                        // Need to call broadcast intent about scan file added to let system
                        // know to read file generated.
                        Intent scanFileIntent
                        = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(new File(fileSavingPath.toString()));
                        scanFileIntent.setData(contentUri);
                        sendBroadcast(scanFileIntent);
                    }

                } else { // In case of no network.
                    success = false;                    
                    if (mHelper != null) {
                        mHelper.onJobAborted(7);
                    }
                }

                if (success) {
                    downloadJobInfo.setJobStatus(3);
                } else {
                    // In case the download is failed by uncertain reason,
                    // and the job status is not CANCELLED, set STATUS_FAILED.
                    if (downloadJobInfo.getJobStatus() != 2) {
                        downloadJobInfo.setJobStatus(4);
                    }
                }
            }
        }
    }

    //Popup toast message
    private void toastMessage(String strToastMessage) {
        Intent intentToMainUI 
            = new Intent("com.sonyericsson.dlna.downloader.intent.action.ACTION_SEND_TOAST_MESSAGE");
        intentToMainUI.putExtra(
                "com.sonyericsson.dlna.downloader.intent.extra.DOWNLOAD_EXTRA_TOAST_MESSAGE",
                strToastMessage);
        if (mDownloadNotification.mNotifyHandler != null) {
            Message msg = mDownloadNotification.mNotifyHandler.
                    obtainMessage(2, intentToMainUI);
            if (msg != null) {
                msg.sendToTarget();
            }
        }
    }
    
    /**
     * Rename file which is already exiting by appending -[number] to file name.
     * 
     * @param path file path.
     * @param fileName File name.
     * @param fileType File type.
     * @return Return file name. 
     */
    private StringBuffer renamePath(StringBuffer path, 
                                    String fileName, 
                                    String fileType) {
        // Cut the new file name's first 240 symbol if necessary.
        final String newFileName = (fileName != null && fileName.length() > MAX_FILE_NAME_LENGTH)
                ? fileName.substring(0, MAX_FILE_NAME_LENGTH) : fileName;
        
        //prepare to check whether the folder contains duplicate file name
        String fullPathStr = path.toString() + File.separator + newFileName;
        StringBuffer fileSavingPath = null; 
        
        if (fileType != null && !(fileType.length() == 0)) {
            fullPathStr += DOT + fileType;
        }
        
        String nameString = "";
        File root = new File(path.toString());
        
        //get the files under the root whose names contain the new file name
        String[] contents = root.list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return filename.contains(newFileName); 
            }                 
        });
        File e =  new File(fullPathStr.toString());   
        
        if (contents != null && e.exists()) {
            for (int i = 1;;i++) {
                //reuild the file name according to the new file name.
                if (fileType == null) {
                    nameString = newFileName + DASH + Integer.toString(i);
                } else if (!(fileType.length() == 0)) {
                    nameString = newFileName + DASH + Integer.toString(i) + DOT + fileType;
                } else if (fileType.length() == 0) {
                    nameString = newFileName + DASH + Integer.toString(i);
                }

                //names of all the files under the root
                int j = 0;
                for (; j < contents.length; j++) {
                    if (contents[j].startsWith(nameString)) {
                        break;
                    }
                }
                //new name does not exist under the folder
                if (j >= contents.length) {
                    fullPathStr = path.toString() + File.separator + nameString;
                    fileSavingPath = new StringBuffer(fullPathStr);
                    break;
                }
            }
        } else {
            fileSavingPath = new StringBuffer(fullPathStr);  
        }
        
        return fileSavingPath;
    }

    /**
     * This method is used to start the timer of stopping service.
     */
    private void startStopServiceTimer() {

        // First 
        cancelStopServiceTimer();

        Log.v(TAG, "startStopServiceTimer() <in>");

        // Each time this Timer is set, its name is same
        mStopServiceTimer = new Timer("Stop service Timer");
        mStopServiceTimerTask = new StopServiceTask(this);
        mStopServiceTimer.schedule(mStopServiceTimerTask, STOP_SERVICE_TIMER_DELAY,
                STOP_SERVICE_TIMER_DELAY);
    }

    /**
     * This method is used to stop the timer of stopping service.
     */
    private void cancelStopServiceTimer() {

        Log.v(TAG, "stopStopServiceTimer() <in>");
        if (mStopServiceTimer != null) {
            mStopServiceTimer.cancel();
            mStopServiceTimer = null;
        }
        if (mStopServiceTimerTask != null) {
            mStopServiceTimerTask.cancel();
            mStopServiceTimerTask = null;
        }

    }

    /**
     * Callback function to stop this service. When downloadNotification destroyed, call this
     * method.
     * 
     * @param noDataSave no data is saved.
     */
    @Override
    public void requestStopService(boolean noDataSave) {
        if (DEBUG) {
            Log.d(TAG, "requestStopService Data:" + noDataSave);
        }

        mIsNoHistorySavedinNotification = noDataSave;
        startStopServiceTimer();
    }

    /**
     * A class represents the task of stopping service when timer expired.
     * 
     */
    private class StopServiceTask extends TimerTask {

        private Context mContext;

        public StopServiceTask(Context context) {
            this.mContext = context;
        }

        @Override
        public void run() {
            synchronized (this) {
                int status = -1;
                int numOfSubJob = getNumOfSubJobs(mSessionId);
                if (mSessionId == -1) {
                    // No download has been opened, so the service is idle.
                    status = 3;
                } else if (numOfSubJob == 0) {
                    status = getJobStatus(mSessionId);
                } else {
                    // Get sub job status which are at last in the array
                    status = getSubJobStatus(mSessionId, numOfSubJob - 1);
                }

                // The download service won't be stopped if the download task is not finished.
                // Only when download tasks are done, canceled or failed, this service will be
                // stopped.
                if ((3 == status
                        || 2 == status 
                        || 4 == status)
                        && mIsNoHistorySavedinNotification) { 
                    MediaDownloadUtil.stopDownloadService(mContext);
                    ((Service) mContext).stopSelf();
                }
            }
        }
    }

    /**
     * The implementation for MediaDownloadServiceBinder.
     */
    public class MediaDownloadServiceBinder extends Binder {
        /**
         * Return current impl object.
         * 
         * @return Return MediaDownloadServiceImpl.
         */
        public MediaDownloadService getService() {
            return MediaDownloadServiceImpl.this;
        }
    }

    /**
     * The maximum length of a file name without its extension.
     */
    private static final int MAX_FILE_NAME_LENGTH = 240;

}
