/*
 * Turns job intents from a download or share service into status-bar notifications, toasts and
 * launches of the detail activity. start() creates a background HandlerThread whose handler copies
 * each intent's extras into shared fields (mId, mName, mMax, mCurrent, mAction). It then picks a
 * Notifier subclass by job type and mode and dispatches on the intent action to its start, update,
 * finish, abort or cancel callback. Finished and failed jobs are recorded in
 * mDownloadHistoryInfoList, and once enough records pile up, the separate result notifications are
 * replaced by one combined notification. After terminal or clearing actions, the owner is told
 * through OnStopServiceRequest whether the service may stop, and destroy() tears the thread and
 * manager down for good.
 */
package com.sonyericsson.dlna.downloader;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.stub.NotificationManagerEx;

import java.util.ArrayList;

/**
 * Managing showing, updating and cancelling notifications of media download.
 */
class MediaDownloadNotification {
    /**
     * Log tag used by every debug and error message in this class and its inner classes.
     */
    private static final String TAG = "SemcDlna: MediaDownloadNotification";

    /**
     * Compile-time switch for the Log.d and Log.v calls; because it is a true constant, every
     * debug log line is emitted.
     */
    private static final boolean DEBUG = true;

    private static final boolean FUNCTION = true;

    /**
     * Scale of every determinate progress bar; percentages are computed as current * MAX / max, so
     * 250 of 1000 bytes gives 25.
     */
    private static final int MAX = 100;

    /**
     * The number of the delimiter which is used when calculating to show notification
     * complete
     */
    static final int DOWNLOAD_COMPLETED_JOB_SHOWN_MAXIMUM = 5;

    /**
     * The Update Notification message id
     */
    static final int UPDATE_NOTIFICATION_MSG = 1;

    /**
     * The other message id
     */
    static final int OTHER_UPDATE_MSG = 2;

    /**
     * The media eject message id
     */
    static final int MEDIA_EJECT_MSG = 3;

    /**
     * This ID uses (10 + download job ID) value to generate the each notification
     * and when show more than 4 notifications, show complex notification,
     * the id uses 0xffffff.
     */
    private static final int NOTIFICATION_BASELINE = 10;

    /**
     * Fixed id of the single combined notification, so each refresh replaces the same status-bar
     * entry and one cancel removes it.
     */
    private static final int NOTIFICATION_COMPLETED_COMPLEX_ID = 0xffffff;

    /**
     * Cleared by destroy(), so no notification or toast work may run after destroy has completed.
     */
    private Context mContext;

    /**
     * Always non-null after construction, because the constructor throws otherwise; destroy()
     * clears it.
     */
    private NotificationManagerEx mNm;

    /**
     * Created by start() and bound to mNotifyThread's looper; it is null before start() and after
     * destroy(), so code that posts to it must check first.
     */
    Handler mNotifyHandler;

    /**
     * The intent now being handled; it is set before getJobInfo() and the Notifier callbacks run,
     * and they all read their extras from it.
     */
    private Intent mUpdateIntent;

    /**
     * This class stores the information each notification which will be reported
     */
    class DownloadHistoryInfo {
        /**
         * Holds the job id (mId), not the notification id, so cancelling the matching notification
         * adds NOTIFICATION_BASELINE to it.
         */
        private int mNotificationId;

        /**
         * The action the job ended with; records whose action is DOWNLOAD_COMPLETED count as
         * successes, and all others count as errors in the combined views.
         */
        private String mAction;

        /**
         * Extras of the intent that ended the job; addOneRecord stores null here for repeated
         * actions while in combined mode.
         */
        private Bundle mBundle;

        /**
         * Whether a single (complete or failed) notification is shown for this record.
         */
        private boolean mShow;

        /**
         * Plain value holder; mShow is later cleared in place when the combined notification takes
         * over.
         */
        DownloadHistoryInfo(int id, boolean show, String action, Bundle bundle) {
            mNotificationId = id;
            mAction = action;
            mBundle = bundle;
            mShow = show;

            if (DEBUG) {
                Log.d(TAG, "new DownloadHistoryInfo id:" + id);
            }
        }
    }

    // The list that records the download results for each job.
    // Once DOWNLOAD_COMPLETED_JOB_SHOWN_MAXIMUM records are present, the single
    // notifications are replaced by one complex notification built from the
    // records. While the complex notification is shown, new records are added
    // here directly.

    private ArrayList<DownloadHistoryInfo> mDownloadHistoryInfoList = new ArrayList<DownloadHistoryInfo>();

    /**
     * Set only by the two-argument constructor; with the three-argument constructor it stays null
     * and no stop requests are ever made.
     */
    private OnStopServiceRequest mOnStopServiceRequest = null;

    /**
     * Caller-supplied handler used only to post toasts to its thread; if it is null, every toast
     * is dropped.
     */
    private Handler mHandler = null;

    // common Notification object used for showing and updating
    private Notification mNotification;

    /**
     * Per-message job state written by getJobInfo(); values from the previous intent remain when
     * the new intent has no extras.
     */
    private String mName;

    /**
     * Last computed progress percentage, in the range 0 to MAX for well-formed progress values.
     */
    private int mRatio;

    /**
     * Current intent action; DownloadMultipleNotifier rewrites it before drawing or recording, and
     * showNotification copies it into the content intent.
     */
    private String mAction;

    /**
     * Job id clamped by longToInt; it is -1 until the first intent with extras arrives, and 0 when
     * JOB_ID is missing or not positive.
     */
    private int mId = -1;

    /**
     * Total size of the current item; 0 (a missing extra) selects indeterminate progress in the
     * Notifier drawing code.
     */
    private long mMax = -1;

    /**
     * Bytes done for the current item, read together with mMax to compute mRatio.
     */
    private long mCurrent = -1;

    /**
     * Thread that runs every notification update off the caller's thread; destroy() quits its
     * looper.
     */
    private HandlerThread mNotifyThread;

    /*
     *
     * @param context The context
     * @param notificationManagerName The name
     * @param hander The hander
     */
    MediaDownloadNotification(Context context, String notificationManagerName, Handler handler) {
        // The notification manager is resolved by class name through DownloaderStubFactory, and a
        // null name falls back to the default implementation name; a null context, an unknown
        // factory or a null manager all end in IllegalArgumentException.
        mRatio = 0;
        mAction = null;
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        mContext = context;
        DownloaderStubFactory notificationManagerFactory;
        if (notificationManagerName != null) {
            notificationManagerFactory = DownloaderStubFactory
                    .getFactory(notificationManagerName);
        } else {
            notificationManagerFactory = DownloaderStubFactory
                    .getFactory("com.sonyericsson.dlna.downloader.DownloaderStubFactoryImpl");
        }
        // getFactory may return null for an unresolvable name; mNm then stays null and the check
        // below throws.
        if (notificationManagerFactory != null) {
            mNm = notificationManagerFactory.getNotificationManager(mContext);
        }
        if (mNm == null) {
            throw new IllegalArgumentException("can not get the notification manager");
        }
        // Kept only for posting toasts; it may be null.
        mHandler = handler;
    }

    /*
     * Get the notification handler
     *
     * @return The notification handler
     */
    public Handler getNotifyHandler() {
        // Returns null until start() has run and again after destroy().
        return mNotifyHandler;
    }

    /*
     * Standard constructor of media download notification
     *
     * @param context Admission Context to create an object. It must implement
     * OnStopServiceRequest.
     */
    MediaDownloadNotification(Context context, Handler handler) {
        // The cast throws ClassCastException if the context does not implement
        // OnStopServiceRequest, so this constructor requires such a context.
        this(context, "com.sonyericsson.dlna.downloader.DownloaderStubFactoryImpl", handler);
        mOnStopServiceRequest = (OnStopServiceRequest) context;
    }

    /**
     * Must run before any message can be posted, because it creates mNotifyHandler; each call
     * builds a fresh thread and handler and clears every notification this manager shows.
     */
    void start() {
        // Reset all of notification when start a notification thread
        mNm.cancelAll();
        mNotifyThread = new HandlerThread("NotifyThread");
        mNotifyThread.start();
        mNotifyHandler = new Handler(mNotifyThread.getLooper()) {

            // Kept across messages so a job's notifier keeps its per-job counters from start
            // through finish; it is replaced only when the job type or mode changes.
            private Notifier mNotifier = null;

            @Override
            public void handleMessage(Message msg) {
                // Both message ids are handled the same way; what happens depends only on the
                // action of the intent carried in msg.obj.
                if ((msg.what == UPDATE_NOTIFICATION_MSG) || (msg.what == OTHER_UPDATE_MSG)) {
                    Intent updateIntent = (Intent)msg.obj;
                    // Stored before getJobInfo() and the notifier calls, because they read the
                    // intent from this field rather than taking it as a parameter.
                    mUpdateIntent = updateIntent;
                    if (updateIntent != null) {
                        String action = updateIntent.getAction();
                        // Refreshes mId, mName, mMax and mCurrent first, so the notifier chosen
                        // below draws the values of this intent.
                        getJobInfo();
                        if (DEBUG) {
                            Log.d(TAG, "handleMessage action: " + action);
                        }

                        // Clearing and open intents usually carry no job type, so the previous
                        // notifier is kept; it stays null until a recognised type and mode arrive,
                        // hence the null checks below.
                        mNotifier = getNotifier(mNotifier);

                        // Begin: for the start download notification.
                        if ("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_STARTED".equals(action)) {
                            if (mNotifier != null) {
                                mNotifier.onStart();
                            }
                        }
                        // End: for the start download notification.
                        else if ("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_PROGRESS_UPDATED"
                                .equals(action)) {
                            if (mNotifier != null) {
                                mNotifier.onUpdate();
                            }
                        }
                        // Begin: for the completed download
                        // notification.
                        else if ("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_COMPLETED"
                                .equals(action)) {
                            if (mNotifier != null) {
                                mNotifier.onFinish();
                            }
                        }
                        // Begin: for the failed download notification.
                        else if ("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_ABORTED"
                                .equals(action)) {
                            if (mNotifier != null) {
                                mNotifier.onAborted();
                            }
                        }
                        // Begin: for the cancelled download notification.
                        else if ("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_CANCELLED"
                                .equals(action)) {
                            if (mNotifier != null) {
                                mNotifier.onCancelled();
                            }
                        } else if ("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_CLEAR"
                                .equals(action)) {
                            // Removes the record whose id equals the JOB_ID just read by
                            // getJobInfo().
                            removeOneRecord();
                        } else if ("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_CLEAR_ALL"
                                .equals(action)) {
                            // Drops every result record and leaves combined mode; this is the
                            // action that the delete intents of result notifications broadcast.
                            mDownloadHistoryInfoList.clear();
                            mNotificationComplexed = false;
                        } else if ("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_COMPLEX_OPEN"
                                .equals(action)) {
                            // Opens the detail activity for the combined notification and empties
                            // the records.
                            complexNotificationOpen();
                        }
                        else if ("com.sonyericsson.dlna.downloader.intent.action.ACTION_SEND_TOAST_MESSAGE"
                                .equals(action)) {
                            // show toast maessage for servce
                            String toastMsg = updateIntent.getStringExtra(
                                    "com.sonyericsson.dlna.downloader.intent.extra.DOWNLOAD_EXTRA_TOAST_MESSAGE");
                            // A missing toast extra is ignored.
                            if (toastMsg != null) {
                                showToastMessage(toastMsg);
                            }
                        }
                        // After a terminal action, a stop is requested with true only when no
                        // result records remain; for example, finishing with two records kept
                        // sends false. After a clearing or open action, a stop is requested only
                        // once the list is empty, and nothing is sent otherwise.
                        if (mOnStopServiceRequest != null) {
                            if ("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_COMPLETED".equals(action)
                                    || "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_ABORTED"
                                            .equals(action)
                                    || "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_CANCELLED"
                                            .equals(action)) {
                                boolean stop = true;
                                if (mDownloadHistoryInfoList.size() != 0) {
                                    stop = false;
                                }
                                mOnStopServiceRequest.requestStopService(stop);
                            } else if (("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_CLEAR"
                                    .equals(action))
                                    || "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_COMPLEX_OPEN"
                                            .equals(action)
                                    || "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_CLEAR_ALL"
                                            .equals(action)) {
                                if (mDownloadHistoryInfoList.size() == 0) {
                                    mOnStopServiceRequest.requestStopService(true);
                                }
                            }
                        }
                    }
                } else if (msg.what == MEDIA_EJECT_MSG) {
                    // A media eject cancels every notification and tears the object down from
                    // inside its own handler, which quits this looper.
                    destroy(true);
                }
            }
        };
    }

    /**
     * Toasts are posted to mHandler so they are created on that handler's thread rather than on
     * the notify thread; with no handler or a null or empty message, nothing is shown.
     */
    private void showToastMessage(final String message) {
        if (mHandler != null && message != null && message.length() != 0) {
            // sync to UI thread by using Handler
            final Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    /* make a toast on DLNA Application */
                    if (mContext != null) {
                        // mContext is checked again when the runnable runs, because destroy() may
                        // clear it between the post and the run.
                        Toast.makeText(mContext, message,
                                Toast.LENGTH_LONG).show();
                    }
                }
            };
            mHandler.post(runnable);
        }
    }

    /**
     * Resolves the string resource first; a lookup failure is logged and no toast is shown.
     */
    private void showToastMessage(int resId) {
        String message = null;
        try {
            message = mContext.getString(resId);
        } catch (Exception e) {
            Log.e(TAG, "show Toast error:" + e.getMessage());
            return;
        }
        showToastMessage(message);
    }

    /**
     * Requires mUpdateIntent to be set. Missing long extras read as 0, so an intent without
     * PROGRESS_MAX leaves mMax at 0 and the drawing code shows indeterminate progress.
     */
    private void getJobInfo() {
        mAction = mUpdateIntent.getAction();
        // get the key message that represent each notification
        Bundle b = mUpdateIntent.getExtras();
        if (b != null) {
            // JOB_ID is a long but is clamped into an int so it can be added to
            // NOTIFICATION_BASELINE; for example, 7 becomes notification id 17.
            mId = longToInt(b.getLong("com.sonyericsson.dlna.downloader.intent.extra.JOB_ID"));
            mName = b.getString("com.sonyericsson.dlna.downloader.intent.extra.JOB_NAME");
            mMax = b.getLong("com.sonyericsson.dlna.downloader.intent.extra.PROGRESS_MAX");
            mCurrent = mUpdateIntent.getExtras()
                    .getLong("com.sonyericsson.dlna.downloader.intent.extra.PROGRESS_CURRENT");
        }
    }

    /**
     * Chooses the notifier from JOB_TYPE and MODE, both defaulting to -1 when absent. An existing
     * notifier of the right subclass is reused so its state survives; for example, JOB_TYPE 2 with
     * MODE 1 replaces a DownloadSingleNotifier with a new DownloadMultipleNotifier. Any other
     * combination, or missing extras, returns the old notifier unchanged.
     */
    private Notifier getNotifier(Notifier oldNotifier) {
        if (DEBUG) {
            Log.v(TAG, "Get Notifier");
        }
        Notifier notifier = oldNotifier;
        Bundle b = mUpdateIntent.getExtras();

        if (b != null) {
            int jobType = b.getInt("com.sonyericsson.dlna.downloader.intent.extra.JOB_TYPE", -1);
            int downloadMode = b.getInt("com.sonyericsson.dlna.downloader.intent.extra.MODE", -1);
            // job type 2: download, 1: share; mode 0: single, 1: multiple
            if (jobType == 2) {
                if (downloadMode == 0) {
                    if (oldNotifier != null && oldNotifier instanceof DownloadSingleNotifier) {
                        notifier = oldNotifier;
                    } else {
                        notifier = new DownloadSingleNotifier();
                    }
                } else if (downloadMode == 1) {
                    if (oldNotifier != null && oldNotifier instanceof DownloadMultipleNotifier) {
                        notifier = oldNotifier;
                    } else {
                        notifier = new DownloadMultipleNotifier();
                    }
                }
            } else if (jobType == 1) {
                if (downloadMode == 0) {
                    if (oldNotifier != null && oldNotifier instanceof ShareSingleNotifier) {
                        notifier = oldNotifier;
                    } else {
                        notifier = new ShareSingleNotifier();
                    }
                } else if (downloadMode == 1) {
                    if (oldNotifier != null && oldNotifier instanceof ShareMultipleNotifier) {
                        notifier = oldNotifier;
                    } else {
                        notifier = new ShareMultipleNotifier();
                    }
                }
            }
        }
        return notifier;
    }

    /**
     * Standard destructor of media download notification
     *
     * @param all If true, remove all notification. Otherwise 'false'.
     */
    synchronized void destroy(boolean all) {
        // A call made after a completed destroy returns at once without touching anything.
        synchronized (this) {
            if (mDestroyed) {
                return;
            }
        }

        if (all) {
            // With all set to false, notifications already shown stay on screen; only the internal
            // state is torn down.
            mNm.cancelAll();
        }
        mContext = null;
        mNm = null;

        if (mNotifyHandler != null) {
            // Pending update messages are dropped so no callback runs against the cleared fields;
            // MEDIA_EJECT_MSG messages are not removed here.
            mNotifyHandler.removeMessages(UPDATE_NOTIFICATION_MSG);
            mNotifyHandler.removeMessages(OTHER_UPDATE_MSG);
            // Prevent irregularity that handleMessage is called after
            // Notification desteroy.
            mNotifyHandler = null;
        }
        if (mNotifyThread != null) {
            // Quitting the looper ends mNotifyThread; the handler must be created again by start()
            // before any further use.
            mNotifyThread.getLooper().quit();
            mNotifyThread = null;
        }
        if (mDownloadHistoryInfoList != null) {
            mDownloadHistoryInfoList.clear();
            // The list is cleared and then released, so no record operation may follow destroy().
            mDownloadHistoryInfoList = null;
        }
        synchronized (this) {
            // The flag is set only after teardown, so isDestroyed() reports true only once every
            // step above has finished.
            mDestroyed = true;
        }
    }

    /**
     * Whether destroy has already been done.
     */
    private boolean mDestroyed = false;

    /**
     * Synchronized on this, like the checks in destroy(), so another thread reads the current
     * flag.
     */
    synchronized boolean isDestroyed() {
        return mDestroyed;
    }

    /**
     * Appends a result record. In combined mode, only the first record of each action keeps its
     * bundle: with a COMPLETED record already present, a new COMPLETED record gets a null bundle,
     * while the first ABORTED record keeps its own. In combined mode the action must be non-null,
     * since equals is called on it.
     */
    private void addOneRecord(int id, boolean show, String action, Bundle bundle) {
        if (DEBUG) {
            Log.v(TAG, "addOneRecord mId: " + id);
        }

        // in complex mode, keep the bundle only for the first record of each action
        boolean bFound = false;
        if (mNotificationComplexed) {
            int total = mDownloadHistoryInfoList.size();
            for (int i = 0; i < total; i++) {
                if (action.equals(mDownloadHistoryInfoList.get(i).mAction)) {
                    bFound = true;
                    break;
                }
            }
        }

        DownloadHistoryInfo task = null;
        if (bFound) {
            task = new DownloadHistoryInfo(id, show, action, null);
        } else {
            task = new DownloadHistoryInfo(id, show, action, bundle);
        }

        if (task != null) {
            mDownloadHistoryInfoList.add(task);
        }
    }

    /**
     * Finds the first record whose id equals the current mId, cancels its result notification if
     * it is shown, removes it, and redraws the combined notification with the smaller count; when
     * no record matches, nothing changes.
     */
    private void removeOneRecord() {
        if (DEBUG) {
            Log.v(TAG, "removeOneRecord mId: " + mId);
        }
        int iTotal = mDownloadHistoryInfoList.size();
        for (int i = 0; i < iTotal; i++) {
            if (mDownloadHistoryInfoList.get(i).mNotificationId == mId) {
                // not in complex display mode, need cancel()
                if (mDownloadHistoryInfoList.get(i).mShow) {
                    // Result notifications use id NOTIFICATION_BASELINE + job id, the same id as
                    // the job's progress notification.
                    mNm.cancel(NOTIFICATION_BASELINE + mId);
                }
                mDownloadHistoryInfoList.remove(i);
                if (mNotificationComplexed && mDownloadHistoryInfoList.isEmpty()) {
                    mNm.cancel(NOTIFICATION_COMPLETED_COMPLEX_ID);
                    mNotificationComplexed = false;
                }
                if (mNotificationComplexed) {
                    // showComplexNotification does nothing when the list has become empty.
                    showComplexNotification(mContext);
                }

                break;
            }
        }
    }

    /**
     * Works only in combined mode with at least one record. It opens the detail activity for the
     * first successful record and reports how many others failed; for example, [ABORTED,
     * COMPLETED, COMPLETED] picks index 1 with errorCount 1 and TOTAL_FILES 3. With no success at
     * all, index 0 is used.
     */
    private void complexNotificationOpen() {
        int totalListItem = mDownloadHistoryInfoList.size();
        if (DEBUG) {
            Log.v(TAG, "complexNotificationOpen size:" + totalListItem);
        }

        if ((mNotificationComplexed) && (totalListItem > 0)) {
            boolean bFound = false;
            int firstSuccessIndex = 0;
            int errorCount = 0;
            for (int i = 0; i < totalListItem; i++) {
                if ("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_COMPLETED"
                        .equals(mDownloadHistoryInfoList.get(i).mAction)) {
                    if (!bFound) {
                        firstSuccessIndex = i;
                        bFound = true;
                    }
                } else {
                    errorCount++;
                }
            }

            if (DEBUG) {
                Log.d(TAG, "complexNotificationOpen found: " + bFound + " i:" + firstSuccessIndex);
            }

            // If the chosen record has no bundle, no activity starts and the records and combined
            // mode are kept.
            Bundle b = mDownloadHistoryInfoList.get(firstSuccessIndex).mBundle;
            if (b != null) {
                Intent intent = new Intent(mContext, MediaDownloaderDetailActivity.class);
                intent.setAction(mDownloadHistoryInfoList.get(firstSuccessIndex).mAction);

                // pass a set of values as a Bundle to new intent
                intent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.JOB_ID",
                        b.getLong("com.sonyericsson.dlna.downloader.intent.extra.JOB_ID"));
                intent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.JOB_NAME",
                        b.getString("com.sonyericsson.dlna.downloader.intent.extra.JOB_NAME"));
                intent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.SERVER_NAME",
                        b.getString("com.sonyericsson.dlna.downloader.intent.extra.SERVER_NAME"));
                intent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.CONTENT_TYPE",
                        b.getString("com.sonyericsson.dlna.downloader.intent.extra.CONTENT_TYPE"));
                // The summary is always presented as a multiple-file download job, whatever the
                // type of the chosen record.
                intent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.JOB_TYPE",
                        2);
                intent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.MODE",
                        1);
                intent
                        .putExtra("com.sonyericsson.dlna.downloader.intent.extra.TOTAL_FILES",
                                mDownloadHistoryInfoList.size());
                intent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.ERROR_COUNT", errorCount);
                intent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.FILE_PATH",
                        b.getString("com.sonyericsson.dlna.downloader.intent.extra.FILE_PATH"));
                intent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.PROGRESS_MAX",
                        b.getLong("com.sonyericsson.dlna.downloader.intent.extra.PROGRESS_MAX"));
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is
                // not an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                // Opening the summary consumes all records and leaves combined mode.
                mDownloadHistoryInfoList.clear();
                mNotificationComplexed = false;
            }
        }
    }

    /**
     * Convenience overloads: without an explicit id, the notification id is NOTIFICATION_BASELINE
     * + mId, so job 7 uses id 17.
     */
    private void showNotification(Context context, Bundle bundle, boolean ongoing) {
        showNotification(context, NOTIFICATION_BASELINE + mId, bundle, null, ongoing);
    }

    private void showNotification(Context context, int id, Bundle bundle, boolean ongoing) {
        showNotification(context, id, bundle, null, ongoing);
    }

    private void showNotification(Context context, Bundle bundle,
            PendingIntent deleteIntent, boolean ongoing) {
        showNotification(context, NOTIFICATION_BASELINE + mId, bundle, deleteIntent, ongoing);
    }

    /**
     * Posts the prepared mNotification, so callers must have set its content view and icon first.
     * The content intent opens the detail activity with the current action and the given extras.
     * Ongoing notifications cannot be swiped away, and the others cancel themselves when tapped.
     */
    private void showNotification(
            Context context, int id, Bundle bundle, PendingIntent deleteIntent, boolean ongoing) {
        try {
            // A context for this same package, used as the intent target; if it cannot be created,
            // the error is logged and nothing is shown.
            Context otherContext = context.createPackageContext(context.getPackageName(), 0);
            Intent notificationIntent = new Intent(otherContext,
                    MediaDownloaderDetailActivity.class);
            // set current action to new intent
            notificationIntent.setAction(mAction);
            notificationIntent.putExtras(bundle);

            // Flags are reset first, so a reused Notification never keeps ONGOING and AUTO_CANCEL
            // together.
            mNotification.flags = 0;
            if (ongoing) {
                mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            } else {
                mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            }
            // make the pending intent
            PendingIntent contentIntent = PendingIntent.getActivity(
                    otherContext, NOTIFICATION_BASELINE + mId,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mNotification.contentIntent = contentIntent;
            if (deleteIntent != null) {
                mNotification.deleteIntent = deleteIntent;
            }

            // Show the Notification
            mNm.notify(id, mNotification);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * True while one combined notification stands in for the separate result notifications. It is
     * set when the record count reaches the limit or a combined multi-file job ends, and cleared
     * by CLEAR_ALL, by opening the summary, or when a cancel empties the list.
     */
    private boolean mNotificationComplexed = false;

    /**
     * Rebuilds the combined notification from the records: the title carries the total, and the
     * text says complete if at least one record succeeded and failed otherwise. For example, 5
     * records with 1 COMPLETED show "5" and the complete text. An empty list shows nothing.
     */
    private void showComplexNotification(Context context) {
        int totalCount = mDownloadHistoryInfoList.size();
        if (totalCount > 0) {
            int successCount = 0;
            for (int i = 0; i < totalCount; i++) {
                if ("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_COMPLETED"
                        .equals(mDownloadHistoryInfoList.get(i).mAction)) {
                    successCount++;
                }
            }
            CharSequence contentTitle = context.getString(
                    R.string.downloader_strings_download_notification_title,
                    Integer.toString(totalCount));

            CharSequence contentText = null;
            if (successCount > 0) {
                contentText =
                        context.getString(
                                R.string.downloader_strings_download_notification_complete_text);
            } else {
                contentText = context.getString(
                        R.string.downloader_strings_download_notification_failed_text);
            }

            RemoteViews contentView = new RemoteViews(
                    context.getPackageName(), R.layout.notification_two_lines);
            contentView.setImageViewResource(R.id.icon,
                    android.R.drawable.stat_sys_download);
            contentView.setTextViewText(R.id.title,
                    contentTitle);
            contentView.setTextViewText(R.id.text, contentText);
            // create a common Notification object and show
            mNotification = new Notification();
            mNotification.when = 0;
            // The badge count equals the number of records.
            mNotification.number = totalCount;
            mNotification.icon = R.drawable.download_complete_notification_icon;
            mNotification.contentView = contentView;
            mNotification.flags = 0;
            mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Tapping broadcasts DOWNLOAD_COMPLEX_OPEN, and dismissing broadcasts
            // DOWNLOAD_CLEAR_ALL; both actions are handled in start()'s handler.
            Intent newIntent = new Intent(
                    "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_COMPLEX_OPEN");
            mNotification.contentIntent = PendingIntent.getBroadcast(
                    context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            PendingIntent deleteIntent = PendingIntent.getBroadcast(
                    mContext, 0,
                    new Intent("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_CLEAR_ALL"),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mNotification.deleteIntent = deleteIntent;

            mNm.notify(NOTIFICATION_COMPLETED_COMPLEX_ID,
                    mNotification);
        }
    }

    /**
     * Takes a job id, not a notification id, and adds NOTIFICATION_BASELINE itself. It then
     * removes the first record with that id and, in combined mode, redraws the combined
     * notification with the new count.
     */
    private void cancelNotification(int id) {
        if (DEBUG) {
            Log.v(TAG, "cancelNotification id : " + id);
        }
        if (mNm != null) {
            mNm.cancel(id + NOTIFICATION_BASELINE);
        }

        // Remove the item that cancelledID from the record list and re-calculate shown
        // order
        int iTotal = mDownloadHistoryInfoList.size();
        for (int i = 0; i < iTotal; i++) {
            if (mDownloadHistoryInfoList.get(i).mNotificationId == id) {
                mDownloadHistoryInfoList.remove(i);
                if (mNotificationComplexed && mDownloadHistoryInfoList.isEmpty()) {
                    if (mNm != null) {
                        mNm.cancel(NOTIFICATION_COMPLETED_COMPLEX_ID);
                    }
                    mNotificationComplexed = false;
                }
                if (mNotificationComplexed) {
                    showComplexNotification(mContext);
                }
                break;
            }
        }
    }

    /**
     * Clamps a long into 0..Integer.MAX_VALUE: 5_000_000_000 gives 2147483647, and -3 or 0 gives
     * 0.
     */
    private static int longToInt(long value) {
        if (value > 0) {
            if (value > Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            } else {
                return (int)value;
            }
        }
        return 0;
    }

    /**
     * Single-file download: the inherited onStart draws the progress, finishing records a success
     * result, and cancelling removes the notification and record.
     */
    private class DownloadSingleNotifier extends Notifier {

        @Override
        public void onUpdate() {
            updateSingle();
        }

        @Override
        public void onFinish() {
            // display the complete notification
            addRecordAndShown(R.drawable.download_complete_notification_icon,
                    R.string.downloader_strings_download_notification_complete_text);
        }

        @Override
        public void onAborted() {
            // Whether any bytes arrived decides the path. If some did, only the toast is shown (no
            // activity launch, no cancel) and a failed result is recorded. If none did, the full
            // abort path runs, which cancels the progress notification and its record.
            Bundle bundle = mUpdateIntent.getExtras();
            long currentSize = 0;
            if (bundle != null) {
                currentSize = bundle.getLong("com.sonyericsson.dlna.downloader.intent.extra.PROGRESS_CURRENT");
            }
            if (currentSize > 0) {
                onSingleTaskAborted(false);
                addRecordAndShown(android.R.drawable.stat_sys_warning,
                        R.string.downloader_strings_download_notification_failed_text);
            } else {
                onSingleTaskAborted();
            }
        }

        @Override
        void onCancelled() {
            // Removes the progress or result notification of this job and its record.
            cancelNotification(mId);
        }
    }

    /**
     * Download of one job split into sub-jobs numbered by INDEX_FILES out of TOTAL_FILES. With at
     * least DOWNLOAD_COMPLETED_JOB_SHOWN_MAXIMUM sub-jobs, they share one progress notification
     * with id NOTIFICATION_BASELINE + mId / 1000 and their results are buffered until the last
     * one; fewer sub-jobs are each handled like single downloads.
     */
    private class DownloadMultipleNotifier extends Notifier {

        /**
         * TOTAL_FILES, read when the sub-job at index 0 starts or aborts.
         */
        private int mSubJobCount = 0;

        /**
         * Zero-based index of the sub-job in the current intent, reread on every callback.
         */
        private int mCurrentSubJob = 0;

        /**
         * Last combined percentage drawn; it is used to skip redraws that would not move the bar.
         */
        private int oldProgress = 0;

        /**
         * True when the sub-jobs share one progress bar and one combined result.
         */
        private boolean mComplexProgressBar = false;

        /**
         * Buffered results of the running combined job, moved into the history list by
         * addSubjobRecordsToHistoryListAndClear.
         */
        private ArrayList<DownloadHistoryInfo> mSubJobInfos =
                new ArrayList<MediaDownloadNotification.DownloadHistoryInfo>();

        /**
         * A missing INDEX_FILES reads as 0 and is then treated as the first sub-job.
         */
        private void initDownloadMultipleNotifier() {
            Bundle bundle = mUpdateIntent.getExtras();
            if (bundle != null) {
                mCurrentSubJob = bundle.getInt("com.sonyericsson.dlna.downloader.intent.extra.INDEX_FILES");
            }
        }

        @Override
        public void onStart() {
            if (DEBUG) {
                Log.v(TAG, "DownloadMultipleNotifier onStart. mId" + mId);
            }
            initDownloadMultipleNotifier();
            // Index 0 marks a new job, so the count, the mode and the buffered results are reset
            // here.
            if (mCurrentSubJob == 0) {
                Bundle bundle = mUpdateIntent.getExtras();
                if (bundle != null) {
                    mSubJobCount = bundle.getInt("com.sonyericsson.dlna.downloader.intent.extra.TOTAL_FILES");
                }
                // For example, TOTAL_FILES 5 selects the shared bar, while 4 gives each sub-job
                // its own notification.
                if (mSubJobCount >= DOWNLOAD_COMPLETED_JOB_SHOWN_MAXIMUM) {
                    mComplexProgressBar = true;
                } else {
                    mComplexProgressBar = false;
                }
                mSubJobInfos.clear();
            }
            // With a combined progress bar, only the first sub job starts the
            // notification.
            if (mComplexProgressBar && (mCurrentSubJob == 0)) {
                // The shared notification id comes from mId / 1000; for example, mId 3002 gives 3
                // and id 13.
                super.onStart(NOTIFICATION_BASELINE + longToInt(mId / 1000));
                oldProgress = 0;
            } else if (!mComplexProgressBar) {
                super.onStart();
            }
        }

        @Override
        public void onUpdate() {
            if (DEBUG) {
                Log.v(TAG, "DownloadMultipleNotifier onUpdate .");
            }
            initDownloadMultipleNotifier();
            if (mComplexProgressBar) {
                int Progress = 0;
                if (mMax > 0) {
                    // Overall percentage across sub-jobs: with mMax 200, mCurrent 50, index 2 and
                    // 5 sub-jobs, (50 + 400) * 100 / 200 / 5 = 45. Without a size, it is index *
                    // 100 / count, for example 2 * 100 / 5 = 40.
                    Progress = (int)((mCurrent + (mCurrentSubJob * mMax)) * 100 / mMax
                            / mSubJobCount);
                } else {
                    Progress = mCurrentSubJob * 100 / mSubJobCount;
                }
                // Redraws only when the whole percentage rises, so most byte-level updates cost
                // nothing.
                if (Progress > oldProgress) {
                    // updateSingle computes the ratio again itself, and when mMax is 0 with more
                    // than one sub-job it draws nothing.
                    super.updateSingle(NOTIFICATION_BASELINE + longToInt(mId / 1000),
                            mCurrentSubJob,
                            mSubJobCount);
                    oldProgress = Progress;
                }
            } else {
                super.updateSingle();
            }
        }

        @Override
        public void onFinish() {
            if (DEBUG) {
                Log.v(TAG, "DownloadMultipleNotifier onFinish .");
            }
            initDownloadMultipleNotifier();
            if (mComplexProgressBar) {
                // Forcing 100 of 100 draws this sub-job as fully done; for index 1 of 5, that is
                // (100 + 100) * 100 / 100 / 5 = 40 percent.
                mMax = 100;
                mCurrent = 100;
                if (mCurrentSubJob < (mSubJobCount - 1)) {
                    // Sub-jobs before the last one are redrawn with a progress action, so the
                    // content intent of the still-ongoing notification does not carry a completed
                    // action.
                    mAction = "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_PROGRESS_UPDATED";
                }
                super.updateSingle(NOTIFICATION_BASELINE + longToInt(mId / 1000), mCurrentSubJob,
                        mSubJobCount);
            }
            // Restored before recording, so the buffered record counts as a success.
            mAction = "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_COMPLETED";
            // Only show a message when all sub jobs are completed.
            addRecordAndShown(R.drawable.download_complete_notification_icon,
                    R.string.downloader_strings_download_notification_complete_text);
        }

        @Override
        protected void addRecordAndShown(int iconId, int notificationStringId) {
            if (mComplexProgressBar) {
                addOneRecordToSubJobList(mId, false, mAction, mUpdateIntent.getExtras());
                if (mCurrentSubJob == (mSubJobCount - 1)) {
                    mNm.cancel(NOTIFICATION_BASELINE + longToInt(mId / 1000));
                    addSubjobRecordsToHistoryListAndClear();
                    // remove the single notifications and switch to complex mode
                    if (!mNotificationComplexed) {
                        int size = mDownloadHistoryInfoList.size();
                        for (int i = 0; i < size; ++i) {
                            if (mDownloadHistoryInfoList.get(i).mShow) {
                                mNm.cancel(NOTIFICATION_BASELINE +
                                        mDownloadHistoryInfoList.get(i).mNotificationId);
                                mDownloadHistoryInfoList.get(i).mShow = false;
                            }
                        }
                        mNotificationComplexed = true;
                    }
                    showComplexNotification(mContext);
                }
            } else {
                super.addRecordAndShown(iconId, notificationStringId);
            }
        }

        /**
         * Abort can arrive for the first sub-job before any start, so the count and mode are
         * derived here the same way onStart does it.
         */
        @Override
        public void onAborted() {
            initDownloadMultipleNotifier();
            if (mCurrentSubJob == 0) {
                Bundle bundle = mUpdateIntent.getExtras();
                if (bundle != null) {
                    mSubJobCount = bundle.getInt("com.sonyericsson.dlna.downloader.intent.extra.TOTAL_FILES");
                }
                if (mSubJobCount >= DOWNLOAD_COMPLETED_JOB_SHOWN_MAXIMUM) {
                    mComplexProgressBar = true;
                } else {
                    mComplexProgressBar = false;
                }
            }
            if (mComplexProgressBar) {
                mMax = 100;
                mCurrent = 100;
                // The aborted sub-job is drawn as finished so the shared bar keeps advancing.
                super.updateSingle(NOTIFICATION_BASELINE + longToInt(mId / 1000), mCurrentSubJob,
                        mSubJobCount);
                // The record's action is the ABORTED action read from the intent, so it counts as
                // an error whatever icon or text is passed.
                addRecordAndShown(android.R.drawable.stat_sys_download,
                        R.string.downloader_strings_download_notification_complete_text);
                if (mCurrentSubJob != (mSubJobCount - 1)) {
                    // On the last index, addRecordAndShown has already moved the buffer into
                    // history.
                    addSubjobRecordsToHistoryListAndClear();
                }
                int errorType = mUpdateIntent.getExtras()
                        .getInt("com.sonyericsson.dlna.downloader.intent.extra.ERROR_TYPE");
                // For error types 1, 2 and 3, the shared progress notification is removed and the
                // combined result is shown at once, without waiting for the remaining sub-jobs.
                if (errorType == 1
                        || errorType == 2
                        || errorType == 3) {
                    mNm.cancel(NOTIFICATION_BASELINE + longToInt(mId / 1000));
                    mNotificationComplexed = true;
                    showComplexNotification(mContext);
                }
            } else {
                // Without the shared bar, an abort is handled exactly as in
                // DownloadSingleNotifier.onAborted.
                Bundle bundle = mUpdateIntent.getExtras();
                long currentSize = 0;
                if (bundle != null) {
                    currentSize = bundle.getLong("com.sonyericsson.dlna.downloader.intent.extra.PROGRESS_CURRENT");
                }
                if (currentSize > 0) {
                    onSingleTaskAborted(false);
                    addRecordAndShown(android.R.drawable.stat_sys_warning,
                            R.string.downloader_strings_download_notification_failed_text);
                } else {
                    onSingleTaskAborted();
                }
            }
        }

        @Override
        void onCancelled() {
            initDownloadMultipleNotifier();
            if (mComplexProgressBar) {
                // Sub-jobs of one job share mId / 1000; for example, mId 3004 gives group 3, and
                // cancelNotification(3) removes notification id 13.
                int subJobId = longToInt(mId / 1000);
                cancelNotification(subJobId);
                if (mSubJobInfos.size() > 0) {
                    // Buffered results are dropped only if they belong to this same group.
                    if (longToInt(mSubJobInfos.get(0).mNotificationId / 1000) == subJobId) {
                        mSubJobInfos.clear();
                    }
                }
                int size = mDownloadHistoryInfoList.size();
                // Iterates backwards so that removing an entry does not skip the next one; every
                // history record from the group, for example ids 3000 to 3999, is removed.
                for (int i = size - 1; i >= 0; i--) {
                    if (longToInt(mDownloadHistoryInfoList.get(i).mNotificationId / 1000)
                            == subJobId) {
                        mDownloadHistoryInfoList.remove(i);
                    }
                }

                // remove the complex notification when remained records are empty
                if (mNotificationComplexed && (mDownloadHistoryInfoList.size()) == 0) {
                    if (mNm != null) {
                        mNm.cancel(NOTIFICATION_COMPLETED_COMPLEX_ID);
                    }
                    mNotificationComplexed = false;
                }

                // If in complex display mode, refresh the complex notification
                if (mNotificationComplexed) {
                    showComplexNotification(mContext);
                }
            } else {
                cancelNotification(mId);
            }
        }

        /**
         * Buffers a result for the running shared-bar job instead of recording it in history.
         */
        private void addOneRecordToSubJobList(int id, boolean show, String action, Bundle bundle) {
            DownloadHistoryInfo task = new DownloadHistoryInfo(id, show, action, bundle);
            mSubJobInfos.add(task);
        }

        /**
         * Moves buffered results into history in order, keeping their show flags; in combined
         * mode, addOneRecord may strip repeated bundles.
         */
        private void addSubjobRecordsToHistoryListAndClear() {
            for (DownloadHistoryInfo tempInfo : mSubJobInfos) {
                addOneRecord(tempInfo.mNotificationId, tempInfo.mShow, tempInfo.mAction,
                        tempInfo.mBundle);
            }
            mSubJobInfos.clear();
        }
    }

    /**
     * Single-file share: the result notification is shown directly and never recorded in history,
     * so it neither affects combined mode nor keeps the service from stopping.
     */
    private class ShareSingleNotifier extends Notifier {

        public void onUpdate() {
            updateSingle();
        }

        public void onFinish() {
            // A single share reports one success and zero errors.
            CharSequence contentText = mContext.getString(
                            R.string.downloader_strings_share_notification_detail,
                            Integer.toString(1),
                            Integer.toString(0));
            RemoteViews contentView = new RemoteViews(
                    mContext.getPackageName(), R.layout.notification_two_lines);
            contentView.setImageViewResource(R.id.icon,
                    R.drawable.downloader_share_notification_icon);
            contentView.setTextViewText(R.id.title,
                    mContext.getText(R.string.downloader_strings_share_notification_complete_text));
            contentView.setTextViewText(R.id.text, contentText);

            // create a common Notification object and show
            mNotification = new Notification();
            mNotification.when = 0;
            mNotification.icon = R.drawable.downloader_share_notification_icon;
            mNotification.contentView = contentView;
            // Posted as not ongoing, so it clears itself when tapped, and it replaces the progress
            // notification that has the same id.
            showNotification(mContext, mUpdateIntent.getExtras(), false);
        }

        public void onAborted() {
            // The full abort path: toast or detail activity, then cancellation of the notification
            // and record.
            onSingleTaskAborted();
        }

        void onCancelled() {
            cancelNotification(mId);
        }
    }

    /**
     * Multi-file share: one progress notification per job, a summary with success and error counts
     * when it finishes, and a toast or activity when it aborts.
     */
    private class ShareMultipleNotifier extends Notifier {
        private int mSubJobCount = 0;

        private int mErrorCount = 0;

        public void onUpdate() {
            if (DEBUG) {
                Log.v(TAG, "ShareMultipleNotifier onUpdate");
            }
            // The shared Notification object is reused when one exists, and only its view, icon
            // and time are replaced.
            if (mNotification == null) {
                mNotification = new Notification();
            }
            Bundle b = mUpdateIntent.getExtras();
            if (mSubJobCount == 0) {
                mSubJobCount = b.getInt("com.sonyericsson.dlna.downloader.intent.extra.TOTAL_FILES");
            }
            mCurrent = b.getLong("com.sonyericsson.dlna.downloader.intent.extra.PROGRESS_CURRENT");

            // Percentage of the current file: 30 of 120 gives 25. When PROGRESS_MAX is missing
            // or zero, the percentage is shown as 0.
            mRatio = (mMax > 0) ? (int)((mCurrent * MAX) / mMax) : 0;
            RemoteViews contentView = new RemoteViews(mContext
                    .getPackageName(), R.layout.downloader_progressbar);
            contentView.setTextViewText(R.id.description, mName);
            contentView.setImageViewResource(R.id.icon,
                    android.R.drawable.stat_sys_download);
            contentView.setTextViewText(R.id.progress_percent_view,
                    Integer.toString(mRatio)
                            + mContext
                                    .getString(R.string.downloader_strings_detail_dialog_suffix_percent));
            contentView.setProgressBar(R.id.progressBar, 100, mRatio, false);
            mNotification.contentView = contentView;
            mNotification.icon = android.R.drawable.stat_sys_download;
            mNotification.when = 0;

            // Posted as ongoing so the user cannot dismiss it while the share runs.
            showNotification(mContext, mUpdateIntent.getExtras(), true);
        }

        public void onFinish() {
            if (DEBUG) {
                Log.v(TAG, "ShareMultipleNotifier onFinish");
            }
            Bundle b = mUpdateIntent.getExtras();
            if (b != null) {
                mErrorCount = b.getInt("com.sonyericsson.dlna.downloader.intent.extra.ERROR_COUNT", 0);
                mSubJobCount = b.getInt("com.sonyericsson.dlna.downloader.intent.extra.TOTAL_FILES");
            }
            // For example, TOTAL_FILES 6 with ERROR_COUNT 2 shows 4 successes and 2 errors.
            int successCount = mSubJobCount - mErrorCount;
            CharSequence contentText = mContext.getString(
                    R.string.downloader_strings_share_notification_detail,
                    Integer.toString(successCount), Integer
                            .toString(mErrorCount));
            RemoteViews contentView = new RemoteViews(
                    mContext.getPackageName(), R.layout.notification_two_lines);
            contentView.setImageViewResource(R.id.icon,
                    R.drawable.downloader_share_notification_icon);
            contentView.setTextViewText(R.id.title,
                    mContext.getText(R.string.downloader_strings_notify_message_share_complete_title));
            contentView.setTextViewText(R.id.text, contentText);

            mNotification = new Notification();
            mNotification.when = 0;
            mNotification.icon = R.drawable.downloader_share_notification_icon;
            mNotification.contentView = contentView;

            showNotification(mContext, mUpdateIntent.getExtras(), false);
        }

        public void onAborted() {
            if (DEBUG) {
                Log.v(TAG, "ShareMultipleNotifier onAborted");
            }
            Bundle b = mUpdateIntent.getExtras();
            if (b != null) {
                int errorType = b.getInt("com.sonyericsson.dlna.downloader.intent.extra.ERROR_TYPE");
                // Each known error type gets its own toast; type 3 opens the detail activity with
                // the aborted action and no extras, and unknown types show nothing.
                switch (errorType) {
                    case 1:
                        showToastMessage(R.string.downloader_strings_err_no_memory_card);
                        break;
                    case 2:
                        showToastMessage(R.string.downloader_strings_err_memory_card_no_space);
                        break;
                    case 3:
                        Intent intent =
                                new Intent(mContext, MediaDownloaderDetailActivity.class);
                        intent.setAction("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_ABORTED");
                        // implement FLAG_ACCTIVIT_NEW_TASK, New Task
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                        break;
                    case 4:
                        showToastMessage(R.string.downloader_strings_err_unsupported_media_file_txt);
                        break;
                    case 5:
                        showToastMessage(R.string.downloader_strings_err_cannot_download);
                        break;
                    case 6:
                        showToastMessage(R.string.downloader_strings_err_directory_path_unavailable_txt);
                        break;
                    case 7:
                        showToastMessage(R.string.downloader_strings_err_access_point_txt);
                        break;
                    default:
                        break;
                }

                // Type 4 leaves the progress notification in place; every other type removes it
                // through onCancelled.
                if (errorType != 4) {
                    onCancelled();
                }
            }
        }

        void onCancelled() {
            // A job id of 1000 or more is reduced to mId / 1000 and written back to the shared
            // mId; for example, 5003 becomes 5 and notification id 15 is cancelled. Smaller ids
            // are used unchanged.
            if (mId >= 1000) {
                mId = longToInt(mId / 1000);
            }
            cancelNotification(mId);
        }

    }

    /**
     * The notifier.
     */
    private abstract class Notifier {

        /**
         * Shows the starting progress notification under the job's own id, NOTIFICATION_BASELINE +
         * mId.
         */
        public void onStart() {
            onStart(NOTIFICATION_BASELINE + mId);
        }

        /**
         * Draws a fresh progress notification: a bar at 0 percent when the size is known, or an
         * indeterminate bar with blank percent text when mMax is not positive. It is posted as
         * ongoing under the given id.
         */
        public void onStart(int id) {
            if (DEBUG) {
                Log.v(TAG, "Notifier onStart notificationId : " + id);
            }
            mNotification = new Notification();
            RemoteViews contentView = new RemoteViews(mContext.getPackageName(),
                    R.layout.downloader_progressbar);
            contentView.setTextViewText(R.id.description,
                    mName);
            contentView.setImageViewResource(R.id.icon,
                    android.R.drawable.stat_sys_download);

            if (mMax > 0) {
                contentView.setProgressBar(R.id.progressBar,
                        MAX, 0, false);
                contentView.setTextViewText(
                        R.id.progress_percent_view,
                        Integer.toString(0)
                                + mContext
                                        .getString(R.string.downloader_strings_detail_dialog_suffix_percent));
            } else {
                contentView.setProgressBar(R.id.progressBar, 100, 0, true);
                contentView.setTextViewText(R.id.progress_percent_view, "");
            }

            mNotification.contentView = contentView;
            mNotification.icon = android.R.drawable.stat_sys_download;
            mNotification.when = 0;
            // show the ongoing notification
            showNotification(mContext, id, mUpdateIntent.getExtras(), true);
        }

        /*
         * Called to update the single download notification
         */
        protected void updateSingle() {
            // A single job is sub-job 0 of 1, so the ratio reduces to mCurrent * MAX / mMax.
            updateSingle(NOTIFICATION_BASELINE + mId, 0, 1);
        }

        /*
         * Called to update the single download notification
         *
         * @param id The notification id
         *
         * @param subJob The index of sub job
         * @param job The total of sub jobs
         */
        protected void updateSingle(final int id, final int subJob, final int job) {
            // Redraws the progress notification for sub-job subJob of job. With a known size, the
            // bar shows (mCurrent + subJob * mMax) * MAX / mMax / job percent; for example, 250 of
            // 1000 for sub-job 0 of 1 gives 25. With an unknown size, a single job gets an
            // indeterminate bar, and a multi-part job draws nothing.
            if (DEBUG) {
                Log.v(TAG, "Notifier updateSingle notificationId:" + id +
                        " index:" + subJob + " count:" + job);
            }
            if (mMax > 0 || job <= 1) {
                if (mNotification == null) {
                    mNotification = new Notification();
                }

                RemoteViews contentView = new RemoteViews(mContext
                        .getPackageName(), R.layout.downloader_progressbar);
                if (mMax > 0) {
                    // The arithmetic runs in long before the cast, so large byte counts do not
                    // overflow int partway through.
                    mRatio = (int)((mCurrent + (subJob * mMax)) * MAX / mMax / job);
                    contentView.setProgressBar(R.id.progressBar, MAX, mRatio, false);
                    contentView.setTextViewText(
                            R.id.progress_percent_view,
                            Integer.toString(mRatio)
                                    + mContext
                                            .getString(R.string.downloader_strings_detail_dialog_suffix_percent));
                } else {
                    // In the indeterminate case, the percent text is left as the layout defines
                    // it.
                    contentView.setProgressBar(R.id.progressBar, 100, 0, true);
                }

                contentView.setTextViewText(R.id.description, mName);
                contentView.setImageViewResource(R.id.icon,
                        android.R.drawable.stat_sys_download);
                mNotification.contentView = contentView;
                mNotification.icon = android.R.drawable.stat_sys_download;
                mNotification.when = 0;
                showNotification(mContext, id, mUpdateIntent.getExtras(), true);
            }
        }

        /**
         * The complete abort: it reports the error and also removes the notification and the
         * record.
         */
        protected void onSingleTaskAborted() {
            onSingleTaskAborted(true);
        }

        /**
         * Reports the error type by toast; type 3 instead opens the detail activity, but only when
         * cancel is true. With cancel set, the progress notification and record of mId are removed
         * as well. This requires the current intent to have extras, since ERROR_TYPE is read from
         * them directly.
         */
        protected void onSingleTaskAborted(boolean cancel) {
            int errorType = mUpdateIntent.getExtras()
                    .getInt("com.sonyericsson.dlna.downloader.intent.extra.ERROR_TYPE");
            switch (errorType) {
                case 1:
                    showToastMessage(R.string.downloader_strings_err_no_memory_card);
                    break;
                case 2:
                    showToastMessage(R.string.downloader_strings_err_memory_card_no_space);
                    break;
                case 3:
                    if (cancel) {
                        Intent intent = new Intent(mContext, MediaDownloaderDetailActivity.class);
                        intent.setAction("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_ABORTED");
                        // Add FLAG_ACCTIVIT_NEW_TASK, New Task
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                    break;
                case 4:
                    showToastMessage(R.string.downloader_strings_err_unsupported_media_file_txt);
                    break;
                case 5:
                    showToastMessage(R.string.downloader_strings_err_cannot_download);
                    break;
                case 6:
                    showToastMessage(R.string.downloader_strings_err_directory_path_unavailable_txt);
                    break;
                case 7:
                    showToastMessage(R.string.downloader_strings_err_access_point_txt);
                    break;
                default:
                    break;
            }

            // cancel the notification and remove its record
            if (cancel) {
                cancelNotification(mId);
            }
        }

        /**
         * Records a finished job and decides how it is shown. A result notification is shown only
         * outside combined mode while fewer than DOWNLOAD_COMPLETED_JOB_SHOWN_MAXIMUM - 1 records
         * exist. With 3 records, the new one is shown, giving 4; with 4, it is hidden and the
         * count becomes 5, which switches to combined mode. So at most four results are visible
         * one by one.
         */
        protected void addRecordAndShown(int iconId, int notificationStringId) {
            boolean show = false;
            final int totalCount = mDownloadHistoryInfoList.size();
            // show a single notification only outside complex mode and below the limit
            if (!mNotificationComplexed && (totalCount < (DOWNLOAD_COMPLETED_JOB_SHOWN_MAXIMUM
                    - 1))) {
                show = true;
                CharSequence contentText = mContext
                        .getText(notificationStringId);

                RemoteViews contentView = new RemoteViews(
                        mContext.getPackageName(),
                        R.layout.notification_two_lines);
                contentView.setImageViewResource(R.id.icon, iconId);
                contentView.setTextViewText(R.id.title,
                        mName);
                contentView.setTextViewText(R.id.text, contentText);
                // create a common Notification object and show
                mNotification = new Notification();
                mNotification.when = 0;
                mNotification.icon = iconId;
                mNotification.contentView = contentView;

                PendingIntent deleteIntent = PendingIntent.getBroadcast(
                        mContext, 0,
                        new Intent("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_CLEAR_ALL"),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // The result uses the job's own id, so it replaces the job's progress
                // notification, and dismissing it broadcasts DOWNLOAD_CLEAR_ALL.
                showNotification(mContext, mUpdateIntent.getExtras(), deleteIntent, false);
            }
            if (!show) {
                // the notification will not show out, need cancel the
                // progress notification right now
                mNm.cancel(NOTIFICATION_BASELINE + mId);
            }

            // The record keeps its show flag, so later cancellations know whether a notification
            // is on screen for it.
            addOneRecord(mId, show, mAction, mUpdateIntent.getExtras());

            // When not yet in complex display mode and the record count reaches
            // DOWNLOAD_COMPLETED_JOB_SHOWN_MAXIMUM, cancel the single notifications
            // and switch to complex mode.
            int totalCount2 = mDownloadHistoryInfoList.size();
            if (!mNotificationComplexed &&
                    (totalCount2 >= DOWNLOAD_COMPLETED_JOB_SHOWN_MAXIMUM)) {
                // On entering combined mode, every result notification still shown is cancelled
                // and marked hidden, so only the combined one remains.
                for (int i = 0; i < totalCount2; ++i) {
                    if (mDownloadHistoryInfoList.get(i).mShow) {
                        mNm.cancel(NOTIFICATION_BASELINE +
                                mDownloadHistoryInfoList.get(i).mNotificationId);
                        mDownloadHistoryInfoList.get(i).mShow = false;
                    }
                }
                mNotificationComplexed = true;
            }

            // In combined mode, each new record redraws the combined notification with the new
            // total.
            if (mNotificationComplexed) {
                showComplexNotification(mContext);
            }
        }

        /**
         * The subclasses decide what a progress update, an abort, a finish and a cancel mean for
         * their kind of job.
         */
        abstract void onUpdate();

        abstract void onAborted();

        abstract void onFinish();

        abstract void onCancelled();
    }
}
