/*
 * Shows one media-download job of the download service in a dialog, first filled from the
 * launching intent's extras (or the saved-state bundle) and then kept current by broadcasts.
 * onCreate picks the path: an aborted action shows one of two error dialogs, and any other action
 * goes through showDetailDialog, which reads the job fields with initStatus, builds the dialog and
 * either shows the finished state or registers the receiver and binds the service. The receiver
 * passes each job broadcast through a main-looper Handler to updateView, which rewrites the shared
 * fields and runs a Runnable that redraws the views for that action. mInitBundle and mAction are
 * shared state that every broadcast replaces, and the share and error paths later read them. The
 * dialog buttons either close the activity, cancel the job through the bound service, or open or
 * share the files and then broadcast a cancelled action for the job.
 */
package com.sonyericsson.dlna.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.stub.ContextWrapperStubFactory;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the detail dialog's three buttons, its own service
 * connection for the download service, and the cancel listener for both the detail and error
 * dialogs, so dismissing either dialog ends the activity.
 */
public class MediaDownloaderDetailActivity extends Activity implements DialogInterface.OnClickListener,
        ServiceConnection,
        DialogInterface.OnCancelListener {
    private static final String TAG = "SemcDlna: MediaDownloaderDetailActivity";

    /**
     * Fixed to true, so the lifecycle, broadcast and state-dump log lines are always written.
     */
    private static final boolean DEBUG = true;

    /**
     * Handle message.
     */
    private static final int MESSAGE_UPDATE_VIEW = 1;
    /**
     * Handler message codes: an update message carries the broadcast Intent as obj for updateView,
     * and a finish message closes the activity.
     */
    private static final int MESSAGE_FINISH_DIALOG = 2;

    /**
     * Percent scale: the progress bar max is set to this value, and computed ratios are clamped to
     * it.
     */
    private static final int MAX_RATIO = 100;
    /**
     * Divisor of 1,048,576 that freshSizeInM uses to turn PROGRESS_MAX into the megabyte figure
     * shown beside the size unit label.
     */
    private static final long DOWNLOAD_SIZE_UNIT = 1024 * 1024;
    private ProgressBar mProgressBarView;
    private TextView mDownloadMessageView;
    private TextView mDownloadPercentView;
    private TextView mDownloadPercentSignView;
    private TextView mServerNameView;
    private TextView mFileNameView;
    private TextView mFileSizeView;
    private TextView mFileSizeUnitView;
    private TextView mTotalFilesView;
    /**
     * Set only by registerListener; onDestroy checks it because the completed and aborted paths
     * never register the receiver, and unregistering an unregistered receiver throws.
     */
    private boolean mIsRegistered;
    /**
     * Starts as the default text from initStatus and is replaced by the service's or the extras'
     * server name when one is non-null; every redraw calls toString on it.
     */
    private CharSequence mServerName;
    private LinearLayout mFileSizeLayout;
    private AlertDialog mDownloadDialog;
    private AlertDialog mErrorDialog;
    /**
     * Read only while mIsDownloadServiceConnected is true; that flag and mIsDownloadServiceBound
     * are read and written under the activity's monitor.
     */
    private MediaDownloadService mDownloadService;
    private boolean mIsDownloadServiceConnected = false;
    private boolean mIsDownloadServiceBound = false;
    private Handler mHandler;
    /**
     * -1 until initStatus reads JOB_ID; it keys the service calls and the clear, cancelled and
     * finish-previous broadcasts.
     */
    private long mJobId = -1;
    /**
     * A value of zero or less means the size is unknown: the bar goes indeterminate and the size
     * shows placeholder text.
     */
    private long mProgressMax = -1;
    /**
     * Two-decimal megabyte text or placeholder text, built by freshSizeInM whenever mProgressMax
     * changes.
     */
    private String mJobSizeInM = null;
    private long mProgressCurrent = -1;
    /**
     * Percent from 0 to MAX_RATIO; reaching MAX_RATIO switches the dialog to its completed message
     * and buttons.
     */
    private int mProgressRatio = 0;
    private String mJobName = null;
    private String mContentType = null;
    private String mFilePath = null;
    private String[] mFilePaths = null;
    private View mDialogView;
    private Button mCancelButton;
    private Button mBackButton;
    private Button mFinishButton;
    /**
     * Action of the launching intent or of the latest broadcast; shareSingle and shareMultiple
     * only act while it is the DOWNLOAD_COMPLETED action.
     */
    private String mAction = null;
    /**
     * Extras of the launching intent, the saved-state bundle, or the latest broadcast's extras
     * after updateView; initStatus, processShare and the error paths read from it.
     */
    private Bundle mInitBundle;
    /**
     * Built in onCreate from the named stub factory; opening files and starting the chosen share
     * target go through it.
     */
    private ContextWrapper mContextWrapper = null;
    /**
     * Job type and mode stay -1 until read from extras; job type 1 selects the share texts and the
     * share action, and job type 2 the open action.
     */
    private int mJobType = -1;
    private int mMode = -1;
    /**
     * Boxed so the count can be passed as text through toString(); the arithmetic and comparisons
     * unbox it.
     */
    private Integer mTotalFiles = 0;
    /**
     * Zero-based index of the file a broadcast reports; for job type 2 in mode 1, completed and
     * aborted broadcasts act only when it equals mTotalFiles - 1.
     */
    private int mIndexFile = 0;
    private SharedPreferences mSharedPreferences;
    /**
     * Count of failed files from the extras; a positive value hides the progress widgets, and when
     * it equals mTotalFiles in mode 1 only the back button remains.
     */
    private int mErrorCount = 0;
    /**
     * Saved-state key for mAction; the other fields are saved under the same extra keys that
     * initStatus reads.
     */
    private static final String ACTION = "ACTION";
    /**
     * Counts finish-previous broadcasts that carry this job's id. An instance that registered its
     * receiver normally gets its own onCreate announcement first, so a second match means a newer
     * detail activity for the same job has started, and this one finishes.
     */
    private int mActivityCreatedTimes = 0;
    /**
     * Private preferences file in which processShare marks each shared path through
     * MediaDownloadDelTmpFilesUtil.packContent.
     */
    private static final String SHARED_PREFERENCE_FILE_NAME = "DlnaDownloaderShareTempFilesAttribute";
    /**
     * Groups the four string ids that differ between the download and share variants, so switching
     * variants only means pointing mResourceId at another instance.
     */
    private static class DialogResourceId {
        final int mButtonTextId;
        final int mDialogTitleId;
        final int mProcessingMsgId;
        final int mCompleteMsgId;

        DialogResourceId(int buttonTextId, int dialogTitleId, int pMsgId, int cMsgId) {
            mButtonTextId = buttonTextId;
            mDialogTitleId = dialogTitleId;
            mProcessingMsgId = pMsgId;
            mCompleteMsgId = cMsgId;
        }
    }

    private static final DialogResourceId DOWNLOAD_RESOURCE = new DialogResourceId(R.string.downloader_strings_detail_dialog_button_open,
            R.string.downloader_strings_detail_dialog_download_title,
            R.string.downloader_strings_detail_dialog_message_download_processing,
            R.string.downloader_strings_detail_dialog_message_download_complete);
    private static final DialogResourceId SHARE_RESOURCE = new DialogResourceId(R.string.downloader_strings_detail_dialog_button_share,
            R.string.downloader_strings_detail_dialog_share_title,
            R.string.downloader_strings_detail_dialog_message_share_processing,
            R.string.downloader_strings_detail_dialog_message_share_complete);

    /**
     * Chosen by initStatus and updateView: job type 1 gives SHARE_RESOURCE and any other value
     * gives DOWNLOAD_RESOURCE. Until one of them runs it keeps the download texts, which the error
     * dialogs built from onCreate use.
     */
    private DialogResourceId mResourceId = DOWNLOAD_RESOURCE;

    /**
     * Replaces any detail dialog with the plain error layout. Both OK and cancelling the dialog
     * finish the activity, so this dialog is the end of the activity.
     */
    private void showNetWorkErrorDialog() {
        if (mDownloadDialog != null) {
            mDownloadDialog.dismiss();
            mDownloadDialog = null;
        }
        mDialogView = getLayoutInflater().inflate(R.layout.download_err_dialog, null);
        View dialogView = mDialogView;
        mErrorDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.downloader_strings_error_dialog_title_note)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create();
        // Back key or outside-touch dismissal reaches onCancel, which also finishes.
        mErrorDialog.setOnCancelListener(this);
        mErrorDialog.show();
    }

    /**
     * Error dialog that names the job; onCreate uses it for an abort after some progress, and
     * updateView uses it for the last file of a job type 2, mode 1 job with fewer than five files.
     * The name comes from mInitBundle, so it is whatever the latest extras carry.
     */
    private void showOtherErrorDialog() {
        if (mDownloadDialog != null) {
            mDownloadDialog.dismiss();
            mDownloadDialog = null;
        }

        mJobName = mInitBundle.getString("com.sonyericsson.dlna.downloader.intent.extra.JOB_NAME");
        mDialogView = getLayoutInflater().inflate(R.layout.download_other_err_dialog, null);
        TextView fileNameView = (TextView) mDialogView.findViewById(R.id.file_name_view);
        // The name line is written only if the inflated layout has a file_name_view.
        if (fileNameView != null) {
            fileNameView.setText(
                    getString(R.string.downloader_strings_detail_dialog_prefix_filename, mJobName));
        }

        // The title follows mResourceId, so from onCreate it is the download title, while from
        // updateView it matches the broadcast's job type.
        mErrorDialog = new AlertDialog.Builder(this)
                .setTitle(mResourceId.mDialogTitleId)
                .setView(mDialogView)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create();
        mErrorDialog.setOnCancelListener(this);
        mErrorDialog.show();
    }

    private void showDetailDialog() {
        // initStatus must run first because every step below, and the views built by createDialog,
        // read the fields it fills from mInitBundle.
        initStatus();
        // A finished job sends no more broadcasts to wait for, so only its notification is
        // cleared; otherwise the receiver is registered before the service is bound.
        if (!"com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_COMPLETED".equals(mAction)) {
            registerListener();
        } else {
            notificationClear();
        }

        // createDialog must come before showDialog, which writes into the views it inflates and
        // shows mDownloadDialog.
        createDialog();
        showDialog();

        if ("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_COMPLETED".equals(mAction)) {
            // Forces the completed state whatever progress the extras carried, for example 100%
            // even if PROGRESS_CURRENT was 0.
            mProgressRatio = MAX_RATIO;
            mProgressCurrent = mProgressMax;
            mDownloadPercentView.setText(Integer.toString(mProgressRatio));
            mProgressBarView.setProgress(mProgressRatio);
            mDownloadMessageView.setText(mResourceId.mCompleteMsgId);
            refreshButtons(true);

            if (mInitBundle != null) {
                // The service is not bound on this path, so the server name can only come from the
                // extras; without one the default text stays.
                String serverName = mInitBundle.getString("com.sonyericsson.dlna.downloader.intent.extra.SERVER_NAME");
                if (serverName != null) {
                    mServerName = serverName;
                    mServerNameView.setText(
                            getString(R.string.downloader_strings_detail_dialog_prefix_server, serverName));
                }
            }

            // When any file failed, the bar, message and percent are hidden and only the details
            // and the count text remain.
            if (mErrorCount > 0 ) {
                mProgressBarView.setVisibility(View.GONE);
                mDownloadMessageView.setVisibility(View.GONE);
                mDownloadPercentView.setVisibility(View.GONE);
                mDownloadPercentSignView.setVisibility(View.GONE);
            } else {
                mProgressBarView.setVisibility(View.VISIBLE);
                mDownloadMessageView.setVisibility(View.VISIBLE);
                mDownloadPercentView.setVisibility(View.VISIBLE);
                mDownloadPercentSignView.setVisibility(View.VISIBLE);
            }
        } else {
            // Held so that onDestroy, which unbinds under the same lock, sees the bound flag
            // consistently; syncJobStatus runs later from onServiceConnected.
            synchronized (this) {
                MediaDownloadUtil.startAndBindDownloadService(
                        this, this, mInitBundle);
                mIsDownloadServiceBound = true;
            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (DEBUG) {
            Log.d(TAG, "Detail activity onCreate.");
        }

        // A fresh launch takes extras and action from the intent. After recreation the saved
        // bundle serves as the extras, because onSaveInstanceState writes the same keys plus the
        // action under ACTION.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mInitBundle = intent.getExtras();
            mAction = intent.getAction();
        } else {
            mInitBundle = savedInstanceState;
            mAction = savedInstanceState.getString(ACTION);
        }
        super.onCreate(savedInstanceState);
        // Requested before any content is attached, as the window-feature API requires; the
        // activity shows only dialogs.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Runs on the main thread. Update messages are dropped until the service is connected, so
        // updateView can query the service for the server name.
        mHandler = new Handler(getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MESSAGE_UPDATE_VIEW) {
                    synchronized (MediaDownloaderDetailActivity.this) {
                        if (!mIsDownloadServiceConnected) {
                            return;
                        }
                    }

                    Intent intent = (Intent) msg.obj;
                    MediaDownloaderDetailActivity.this.updateView(intent);
                } else if (msg.what == MESSAGE_FINISH_DIALOG) {
                    finish();
                }
            }

        };

        // An aborted launch with a PROGRESS_CURRENT of 0, or a missing value that reads as -1,
        // gets the network error dialog; any other value, for example 4096, gets the dialog that
        // names the job.
        if ("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_ABORTED".equals(mAction)) {
            long progressCurrent = -1;
            if (mInitBundle != null) {
                progressCurrent = mInitBundle.getLong("com.sonyericsson.dlna.downloader.intent.extra.PROGRESS_CURRENT", -1);
            }
            notificationClear();
            if (progressCurrent == 0 || progressCurrent == -1) {
                showNetWorkErrorDialog();
            } else {
                showOtherErrorDialog();
            }
        } else {
            showDetailDialog();
        }

        // Reads the launching intent's extras even after recreation. An absent factory name or a
        // lookup returning null falls back to the default factory, so mContextWrapper is set on
        // every path.
        Bundle extras = getIntent().getExtras();

        String stubFactoryName = null;
        ContextWrapperStubFactory stubFactory = null;

        if (extras != null) {
            stubFactoryName = extras.getString("CONTEXT_WRAPPER_STUB_FACTORY");
        }

        if (stubFactoryName != null) {
            stubFactory = ContextWrapperStubFactory.getFactory(stubFactoryName);
        }

        if (stubFactory == null) {
            // Use the default context wrapper factory.
            stubFactory = ContextWrapperStubFactory.getFactory(ContextWrapperStubFactory.DEFAULT_CLASS_NAME);
        }

        mContextWrapper = stubFactory.getContextWrapper(this);

        // Announces this instance with its job id so an earlier detail activity for the same job
        // finishes through its receiver.
        Intent destroyFlagIntent = new Intent("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_FINISH_PREVIOUS_DETAIL_ACTIVITY");
        destroyFlagIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.JOB_ID", mJobId);
        sendBroadcast(destroyFlagIntent);
    }

    /**
     * Completed shows only the neutral open/share button; otherwise back and cancel show. The
     * buttons must already have been fetched by showDialog.
     */
    private void refreshButtons(boolean complete) {
        if (complete) {
            mCancelButton.setVisibility(View.GONE);
            mBackButton.setVisibility(View.GONE);
            mFinishButton.setVisibility(View.VISIBLE);
        } else {
            mCancelButton.setVisibility(View.VISIBLE);
            mBackButton.setVisibility(View.VISIBLE);
            mFinishButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Keys match those initStatus reads so onCreate can use the saved bundle as mInitBundle. The
     * server name is not saved, so after recreation it shows the default text until the service or
     * the extras supply one.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(ACTION, mAction);
        outState.putLong("com.sonyericsson.dlna.downloader.intent.extra.JOB_ID", mJobId);
        outState.putString("com.sonyericsson.dlna.downloader.intent.extra.JOB_NAME", mJobName);
        outState.putLong("com.sonyericsson.dlna.downloader.intent.extra.PROGRESS_MAX", mProgressMax);
        outState.putLong("com.sonyericsson.dlna.downloader.intent.extra.PROGRESS_CURRENT", mProgressCurrent);
        outState.putInt("com.sonyericsson.dlna.downloader.intent.extra.JOB_TYPE", mJobType);
        outState.putString("com.sonyericsson.dlna.downloader.intent.extra.CONTENT_TYPE", mContentType);
        outState.putInt("com.sonyericsson.dlna.downloader.intent.extra.MODE", mMode);
        outState.putInt("com.sonyericsson.dlna.downloader.intent.extra.INDEX_FILES", mIndexFile);
        outState.putInt("com.sonyericsson.dlna.downloader.intent.extra.TOTAL_FILES", mTotalFiles);
        outState.putString("com.sonyericsson.dlna.downloader.intent.extra.FILE_PATH", mFilePath);
        outState.putStringArray("com.sonyericsson.dlna.downloader.intent.extra.FILE_PATHS", mFilePaths);
        outState.putInt("com.sonyericsson.dlna.downloader.intent.extra.ERROR_COUNT", mErrorCount);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (DEBUG) {
                Log.d(TAG, "broadcast received !");
            }

            final String action = intent.getAction();
            // Removal of the storage matching the file-scheme filter closes the dialog at once.
            if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
                finish();
            } else if ("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_FINISH_PREVIOUS_DETAIL_ACTIVITY".equals(action)) {
                // Only announcements carrying this instance's job id count; see
                // mActivityCreatedTimes.
                final long jobId = intent.getExtras().getLong("com.sonyericsson.dlna.downloader.intent.extra.JOB_ID");
                if (jobId == mJobId) {
                    mActivityCreatedTimes++;
                    if (mActivityCreatedTimes > 1){
                        finish();
                    }
                }
            } else {
                if (mHandler != null) {
                    // Dropping any queued update first leaves only the newest broadcast pending;
                    // three progress broadcasts that arrive before the handler runs lead to a
                    // single updateView with the third.
                    mHandler.removeMessages(MESSAGE_UPDATE_VIEW);
                    mHandler.obtainMessage(MESSAGE_UPDATE_VIEW, intent).sendToTarget();
                }
            }
        }
    };

    /**
     * One receiver serves every job action, registered once per filter, with one IntentFilter per
     * action.
     */
    private void registerListener() {
        registerReceiver(mReceiver, new IntentFilter("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_PROGRESS_UPDATED"));

        registerReceiver(mReceiver, new IntentFilter("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_COMPLETED"));
        registerReceiver(mReceiver, new IntentFilter("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_STARTED"));
        registerReceiver(mReceiver, new IntentFilter("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_CANCELLED"));
        registerReceiver(mReceiver, new IntentFilter("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_ABORTED"));
        registerReceiver(mReceiver, new IntentFilter("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_FINISH_PREVIOUS_DETAIL_ACTIVITY"));

        // Media-eject intents carry a file URI, and a filter without a data scheme would not match
        // intents that have data, so the scheme is added.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme("file");
        registerReceiver(mReceiver, filter);
        mIsRegistered = true;
    }

    /**
     * Runs once when the service connects. A status of 3 puts the dialog in its completed state as
     * the completed launch path does, and other statuses leave the view unchanged.
     */
    private void syncJobStatus() {
        int status = mDownloadService.getJobStatus(mJobId);
        if (DEBUG) {
            Log.d(TAG, "Job status :" + status);
        }
        switch (status) {
            case 3:
                mProgressRatio = MAX_RATIO;
                mProgressCurrent = mProgressMax;
                mDownloadPercentView.setText(Integer.toString(mProgressRatio));
                mProgressBarView.setProgress(mProgressRatio);
                mDownloadMessageView.setText(mResourceId.mCompleteMsgId);
                refreshButtons(true);
                break;
            default:
                break;
        }

        // The service's server name, when non-null, replaces the default text from initStatus.
        String serverName = mDownloadService.getServerName(mJobId);
        if (serverName != null) {
            mServerName = serverName;
            mServerNameView.setText(getString(
                    R.string.downloader_strings_detail_dialog_prefix_server, serverName));
        }
    }

    /**
     * Fills the static texts from the fields initStatus set, shows the dialog, and then picks the
     * message and buttons. Job type 1 hides the size and shows a count line; other types show the
     * size, and with five or more files also a count line.
     */
    private void showDialog() {
        mServerNameView.setText(getString(R.string.downloader_strings_detail_dialog_prefix_server,
                          mServerName.toString()));
        mFileNameView.setText(getString(R.string.downloader_strings_detail_dialog_prefix_filename, mJobName));
        if (1 == mJobType) {
            mFileSizeLayout.setVisibility(View.GONE);
            mTotalFilesView.setVisibility(View.VISIBLE);
            if (mMode == 0) {
                String messageStr = getString(R.string.downloader_strings_detail_dialog_complete_filecount);
                // A single-file share always reports one file and zero failures.
                messageStr = String.format(messageStr, "1",  "0");
                mTotalFilesView.setText(messageStr);
            } else if (1 == mMode) {
                if (MAX_RATIO == mProgressRatio) {
                    // Completed count text gets successes and failures; for example 6 files with 2
                    // errors format as "4" and "2".
                    long fileCount = mTotalFiles - mErrorCount;
                    String totalFileStr = getString(R.string.downloader_strings_detail_dialog_complete_filecount);
                    mTotalFilesView.setText(String.format(totalFileStr, Long.toString(fileCount), Long.toString(mErrorCount)));
                } else {
                    String totalFileStr = getString(R.string.downloader_strings_detail_dialog_suffix_filecount);
                    mTotalFilesView.setText(String.format(totalFileStr, mTotalFiles.toString()));
                }
            }
        } else {
            if (mTotalFiles < 5) {
                mFileSizeLayout.setVisibility(View.VISIBLE);
                mTotalFilesView.setVisibility(View.GONE);
                mFileSizeView.setText(getString(
                        R.string.downloader_strings_detail_dialog_prefix_filesize, mJobSizeInM));
            } else {
                mFileSizeLayout.setVisibility(View.VISIBLE);
                mFileSizeView.setText(getString(
                        R.string.downloader_strings_detail_dialog_prefix_filesize, mJobSizeInM));
                mTotalFilesView.setVisibility(View.VISIBLE);
                if (MAX_RATIO == mProgressRatio) {
                    long fileCount = mTotalFiles - mErrorCount;
                    String totalFileStr = getString(R.string.downloader_strings_detail_dialog_complete_filecount);
                    mTotalFilesView.setText(String.format(totalFileStr, Long.toString(fileCount), Long.toString(mErrorCount)));
                    // With five or more files the summary count replaces the file name line once
                    // complete.
                    mFileNameView.setVisibility(View.GONE);
                } else {
                    String totalFileStr = getString(R.string.downloader_strings_detail_dialog_suffix_filecount);
                    mTotalFilesView.setText(String.format(totalFileStr, mTotalFiles.toString()));
                }
            }
        }

        mProgressBarView.setProgress(mProgressRatio);
        mDownloadPercentView.setText(Integer.toString(mProgressRatio));
        // The dialog must be shown before the buttons are fetched, since AlertDialog only creates
        // its buttons when it is shown.
        mDownloadDialog.show();
        mCancelButton = mDownloadDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        mBackButton = mDownloadDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        mFinishButton = mDownloadDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

        // Runs after the bar and percent text were set, so a value computed here only steers the
        // message and buttons below; for example 512 of 1024 gives 50.
        if (0 == mProgressRatio && 0 != mProgressMax) {
            mProgressRatio = (int) ((mProgressCurrent * 100) / mProgressMax);
        }
        if (MAX_RATIO == mProgressRatio) {
            mDownloadMessageView.setText(mResourceId.mCompleteMsgId);
            // When every file of a mode 1 job failed, for example 3 errors out of 3, only the back
            // button remains, since there is nothing to open or share.
            if (1 == mMode && mErrorCount == mTotalFiles) {
                mCancelButton.setVisibility(View.GONE);
                mBackButton.setVisibility(View.VISIBLE);
                mFinishButton.setVisibility(View.GONE);
            } else {
                refreshButtons(true);
            }
        } else {
            mDownloadMessageView.setText(mResourceId.mProcessingMsgId);
            refreshButtons(false);
        }
    }

    @Override
    public void onDestroy() {
        if (DEBUG) {
            Log.d(TAG, "Detail activity onDestroy.");
        }
        super.onDestroy();

        // Unbinds only if showDetailDialog bound the service; the flag is cleared under the same
        // lock that set it.
        synchronized (this) {
            if (mIsDownloadServiceBound) {
                MediaDownloadUtil.unbindDownloadService(
                        this, this);
                mIsDownloadServiceBound = false;
            }
        }

        // Both dialogs are dismissed so no dialog window outlives the activity.
        if (mDownloadDialog != null) {
            mDownloadDialog.dismiss();
            mDownloadDialog = null;
        }

        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }

        // Queued messages are removed and the handler dropped, so a pending update cannot touch
        // views after destroy.
        if (mHandler != null) {
            mHandler.removeMessages(MESSAGE_UPDATE_VIEW);
            mHandler.removeMessages(MESSAGE_FINISH_DIALOG);
            mHandler = null;
        }

        // Guarded because the receiver is registered only on the in-progress path.
        if (mIsRegistered) {
            unregisterReceiver(mReceiver);
            mIsRegistered = false;
            mReceiver = null;
        }
    }

    /**
     * Example: 1,572,864 bytes is 1.5 MB and gives "1.50"; 1,000,000 bytes is about 0.9537 and
     * rounds up to "0.96". A size of zero or less gives placeholder text instead.
     */
    private void freshSizeInM() {
        if (mProgressMax <= 0) {
            mJobSizeInM = getString(R.string.downloader_strings_detail_dialog_default_server_name);
        } else {
            double inM = mProgressMax / (double) DOWNLOAD_SIZE_UNIT;
            BigDecimal bd = new BigDecimal(inM);
            // BigDecimal(double) keeps the exact binary value, and ROUND_CEILING then rounds any
            // remainder up at the second decimal.
            mJobSizeInM = bd.setScale(2, BigDecimal.ROUND_CEILING).toString();
        }
    }

    /**
     * Called from the main-looper handler only while the service is connected. It first rewrites
     * the shared fields from the broadcast, then builds a Runnable for the action that redraws the
     * views; actions with no branch change state only.
     */
    private void updateView(Intent intent) {
        synchronized (this) {
            if (mIsDownloadServiceConnected) {
                String serverName = mDownloadService.getServerName(mJobId);
                if (serverName != null) {
                    mServerName = serverName;
                }
            }
        }
        // The broadcast's extras and action replace the launch ones, so processShare, the error
        // dialog and the share methods later see the newest broadcast.
        mInitBundle = intent.getExtras();
        mAction = intent.getAction();
        // Missing progress values read as 0 and a missing name as null; mode defaults to -1 and
        // the counts to 0 below.
        long progressMax = intent.getExtras().getLong("com.sonyericsson.dlna.downloader.intent.extra.PROGRESS_MAX");
        long progressCurrent = intent.getExtras().getLong("com.sonyericsson.dlna.downloader.intent.extra.PROGRESS_CURRENT");
        String jobName = intent.getExtras().getString("com.sonyericsson.dlna.downloader.intent.extra.JOB_NAME");
        mJobType = intent.getExtras().getInt("com.sonyericsson.dlna.downloader.intent.extra.JOB_TYPE");
        if (1 == mJobType) {
            mResourceId = SHARE_RESOURCE;
        } else {
            mResourceId = DOWNLOAD_RESOURCE;
        }

        mMode = intent.getExtras().getInt("com.sonyericsson.dlna.downloader.intent.extra.MODE", -1);
        mTotalFiles = intent.getExtras().getInt("com.sonyericsson.dlna.downloader.intent.extra.TOTAL_FILES", 0);
        mIndexFile = intent.getExtras().getInt("com.sonyericsson.dlna.downloader.intent.extra.INDEX_FILES", 0);

        if (DEBUG) {
            Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>begin>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            Log.d(TAG, "mTotalFiles="+mTotalFiles);
            Log.d(TAG, "mIndexFile="+mIndexFile);
            Log.d(TAG, "mMode="+mMode);
            Log.d(TAG, "mJobType="+mJobType);
            Log.d(TAG, "mAction="+mAction);
            Log.d(TAG, "mServerName="+mServerName);
            Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>end>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        }

        Runnable updateTask = null;
        // The size text is rebuilt only when the maximum changes. The ratio is recomputed only for
        // a known maximum: 300 of 1200 gives 25, and a current value above the maximum is clamped
        // to 100.
        if ("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_PROGRESS_UPDATED".equals(mAction)) {
            if (DEBUG) {
                Log.d(TAG, "process ACTION_DOWNLOAD_PROGRESS_UPDATED");
            }
            if (mProgressMax != progressMax) {
                mProgressMax = progressMax;
                freshSizeInM();
            }

            mProgressCurrent = progressCurrent;
            if (mProgressMax > 0) {
                mProgressRatio = (int) ((mProgressCurrent * MAX_RATIO) / mProgressMax);
                if (mProgressRatio > MAX_RATIO) {
                    mProgressRatio = MAX_RATIO;
                }
            }

            mJobName = jobName;

            updateTask = new Runnable() {
                @Override
                public void run() {
                    mServerNameView.setText(getString(
                            R.string.downloader_strings_detail_dialog_prefix_server,
                            mServerName.toString()));
                    mFileNameView.setText(getString(
                            R.string.downloader_strings_detail_dialog_prefix_filename, mJobName));
                    // Job type 1 shows a count line instead of the size: the processing text with
                    // "1" for a single share, or the file count in mode 1.
                    if (1 == mJobType) {
                        mTotalFilesView.setVisibility(View.VISIBLE);
                        mFileSizeLayout.setVisibility(View.GONE);
                        if (mMode == 0) {
                            String detailContent = getString(R.string.downloader_strings_detail_dialog_message_share_processing);
                            detailContent = String.format(detailContent, "1");
                            mTotalFilesView.setText(detailContent);
                        } else if (1 == mMode) {
                            String totalFilesStr = getString(
                                    R.string.downloader_strings_detail_dialog_suffix_filecount);
                            mTotalFilesView.setText(String.format(totalFilesStr, mTotalFiles.toString()));
                        }
                    } else {
                        mFileNameView.setVisibility(View.VISIBLE);
                        // Other job types show the size, and the count line only with five or more
                        // files.
                        if (mTotalFiles < 5) {
                            mTotalFilesView.setVisibility(View.GONE);
                        } else {
                            mTotalFilesView.setVisibility(View.VISIBLE);
                        }
                        mFileSizeLayout.setVisibility(View.VISIBLE);
                        mFileSizeView.setText(getString(
                                R.string.downloader_strings_detail_dialog_prefix_filesize, mJobSizeInM));
                    }
                    mProgressBarView.setMax(MAX_RATIO);
                    // With an unknown size the bar keeps whatever progress it had.
                    if (mProgressMax > 0) {
                        mProgressBarView.setProgress(mProgressRatio);
                    }
                    mDownloadPercentView.setText(Integer.toString(mProgressRatio));
                }

            };
        } else if ("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_COMPLETED".equals(mAction)) {
            if (DEBUG) {
                Log.d(TAG, "process ACTION_DOWNLOAD_COMPLETED");
            }
            mJobName = jobName;
            mProgressCurrent = mProgressMax;
            mProgressRatio = MAX_RATIO;

            // The first-file extras are tried first; the fallback condition below also applies to
            // every job type 2 job with fewer than five files.
            mContentType = intent.getExtras().getString("com.sonyericsson.dlna.downloader.intent.extra.FIRST_FILE_TYPE");
            mFilePath = intent.getExtras().getString("com.sonyericsson.dlna.downloader.intent.extra.FIRST_FILE_PATH");
            // The follow situation will be used to get value by legacy method.
            if ((mFilePath == null || mContentType == null)
                    || (2 == mJobType
                               && mTotalFiles < 5)) {
                mFilePath = intent.getExtras().getString("com.sonyericsson.dlna.downloader.intent.extra.FILE_PATH");
                mContentType = intent.getExtras().getString("com.sonyericsson.dlna.downloader.intent.extra.CONTENT_TYPE");
            }
            // Read from mInitBundle, which now holds this broadcast's extras; a missing error
            // count reads as 0.
            mFilePaths = mInitBundle.getStringArray("com.sonyericsson.dlna.downloader.intent.extra.FILE_PATHS");
            mErrorCount = mInitBundle.getInt("com.sonyericsson.dlna.downloader.intent.extra.ERROR_COUNT");

            // Job type 2 in mode 1 sends a completed broadcast per file; only the last, for
            // example index 3 of 4 files, redraws. Earlier ones have already updated the fields
            // above.
            if (2 == mJobType && mMode == 1) {
                if (mIndexFile != mTotalFiles - 1) {
                    return;
                }
            }

            // Redraws the completed state. Job type 1 shows success and failure counts, single
            // mode fixed at "1" and "0"; other types show the size, and with five or more files
            // the count line in place of the file name.
            updateTask = new Runnable() {
                @Override
                public void run() {
                    mServerNameView.setText(getString(
                            R.string.downloader_strings_detail_dialog_prefix_server,
                            mServerName.toString()));
                    if (1 == mJobType) {
                        mTotalFilesView.setVisibility(View.VISIBLE);
                        mFileSizeLayout.setVisibility(View.GONE);
                        if (mMode == 0) {
                            String messageStr = getString(R.string.downloader_strings_detail_dialog_share_failed_text);
                            messageStr = String.format(messageStr, "1",  "0");
                            mTotalFilesView.setText(messageStr);

                        } else if (1 == mMode) {
                            long fileCount = mTotalFiles - mErrorCount;
                            String totalFilesStr = getString(R.string.downloader_strings_detail_dialog_share_failed_text);
                            mTotalFilesView.setText(String.format(totalFilesStr, Long.toString(fileCount), Long.toString(mErrorCount)));
                        }
                    } else {
                        if (mTotalFiles < 5) {
                            mTotalFilesView.setVisibility(View.GONE);
                            mFileSizeLayout.setVisibility(View.VISIBLE);
                            mFileSizeView.setText(getString(
                                    R.string.downloader_strings_detail_dialog_prefix_filesize,
                                    mJobSizeInM));
                        } else {
                            long fileCount = mTotalFiles - mErrorCount;
                            mFileNameView.setVisibility(View.GONE);
                            mTotalFilesView.setVisibility(View.VISIBLE);
                            String totalFilesStr = getString(
                                    R.string.downloader_strings_detail_dialog_complete_filecount);
                            mTotalFilesView.setText(String.format(totalFilesStr, Long.toString(fileCount), Long.toString(mErrorCount)));
                            mFileSizeLayout.setVisibility(View.VISIBLE);
                            mFileSizeView.setText(getString(
                                    R.string.downloader_strings_detail_dialog_prefix_filesize,
                                    mJobSizeInM));
                        }
                    }

                    mFileNameView.setText(getString(
                            R.string.downloader_strings_detail_dialog_prefix_filename, mJobName));
                    mProgressBarView.setIndeterminate(false);
                    mProgressBarView.setMax(MAX_RATIO);
                    mProgressBarView.setProgress(mProgressRatio);
                    mDownloadMessageView.setText(mResourceId.mCompleteMsgId);
                    mDownloadPercentView.setText(Integer.toString(mProgressRatio));

                    // Failures hide the progress widgets, as in showDetailDialog's completed path.
                    if (mErrorCount > 0) {
                        mProgressBarView.setVisibility(View.GONE);
                        mDownloadMessageView.setVisibility(View.GONE);
                        mDownloadPercentView.setVisibility(View.GONE);
                        mDownloadPercentSignView.setVisibility(View.GONE);
                    } else {
                        mProgressBarView.setVisibility(View.VISIBLE);
                        mDownloadMessageView.setVisibility(View.VISIBLE);
                        mDownloadPercentView.setVisibility(View.VISIBLE);
                        mDownloadPercentSignView.setVisibility(View.VISIBLE);
                    }
                    // Same button rule as showDialog: a mode 1 job where every file failed keeps
                    // only the back button.
                    if (1 == mMode && mErrorCount == mTotalFiles) {
                        mCancelButton.setVisibility(View.GONE);
                        mBackButton.setVisibility(View.VISIBLE);
                        mFinishButton.setVisibility(View.GONE);
                    } else {
                        refreshButtons(true);
                    }
                }
            };
        } else if ("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_ABORTED".equals(mAction)) {
            if (DEBUG) {
                Log.d(TAG, "process ACTION_DOWNLOAD_ABORTED");
            }

            // For job type 2 in mode 1 only the last file's abort acts. With fewer than five files
            // the detail dialog is replaced by the error dialog; otherwise a completed-style
            // summary with the error count is drawn.
            if (2 == mJobType && mMode == 1) {
                if (mIndexFile != mTotalFiles - 1) {
                    return;
                }
                if (mTotalFiles < 5) {
                    showOtherErrorDialog();
                    return;
                } else {
                    // Error count and first-file extras come from this broadcast; mProgressRatio
                    // is forced to 100 so the summary shows a full bar.
                    mErrorCount = mInitBundle.getInt("com.sonyericsson.dlna.downloader.intent.extra.ERROR_COUNT");

                    mContentType = intent.getExtras().getString("com.sonyericsson.dlna.downloader.intent.extra.FIRST_FILE_TYPE");
                    mFilePath = intent.getExtras().getString("com.sonyericsson.dlna.downloader.intent.extra.FIRST_FILE_PATH");
                    mJobName = jobName;
                    mProgressRatio = MAX_RATIO;

                    updateTask = new Runnable() {
                        @Override
                        public void run() {
                            mServerNameView.setText(getString(
                                    R.string.downloader_strings_detail_dialog_prefix_server,
                                    mServerName.toString()));

                            long fileCount = mTotalFiles - mErrorCount;
                            mFileNameView.setVisibility(View.GONE);
                            if (mTotalFiles < 5) {
                                mTotalFilesView.setVisibility(View.GONE);
                            } else {
                                mTotalFilesView.setVisibility(View.VISIBLE);
                            }
                            String totalFilesStr = getString(
                                    R.string.downloader_strings_detail_dialog_complete_filecount);
                            mTotalFilesView.setText(String.format(totalFilesStr, Long.toString(fileCount), Long.toString(mErrorCount)));
                            mFileSizeLayout.setVisibility(View.VISIBLE);
                            mFileSizeView.setText(getString(
                                    R.string.downloader_strings_detail_dialog_prefix_filesize,
                                    mJobSizeInM));

                            mFileNameView.setText(getString(
                                    R.string.downloader_strings_detail_dialog_prefix_filename, mJobName));
                            mProgressBarView.setIndeterminate(false);
                            mProgressBarView.setMax(MAX_RATIO);
                            mProgressBarView.setProgress(mProgressRatio);
                            mDownloadMessageView.setText(mResourceId.mCompleteMsgId);
                            mDownloadPercentView.setText(Integer.toString(mProgressRatio));
                            if (mErrorCount > 0) {
                                mProgressBarView.setVisibility(View.GONE);
                                mDownloadMessageView.setVisibility(View.GONE);
                                mDownloadPercentView.setVisibility(View.GONE);
                                mDownloadPercentSignView.setVisibility(View.GONE);
                            } else {
                                mProgressBarView.setVisibility(View.VISIBLE);
                                mDownloadMessageView.setVisibility(View.VISIBLE);
                                mDownloadPercentView.setVisibility(View.VISIBLE);
                                mDownloadPercentSignView.setVisibility(View.VISIBLE);
                            }
                            if (1 == mMode && mErrorCount == mTotalFiles) {
                                mCancelButton.setVisibility(View.GONE);
                                mBackButton.setVisibility(View.VISIBLE);
                                mFinishButton.setVisibility(View.GONE);
                            } else {
                                refreshButtons(true);
                            }
                        }
                    };
                }
            } else if (1 == mJobType && mMode == 1) {
                // A multiple-file share keeps the dialog as it is.
                return;
            } else {
                // Any other aborted job closes the activity.
                updateTask = new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                };
            }
        } else if ("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_STARTED".equals(mAction)) {
            if (DEBUG) {
                Log.d(TAG, "process ACTION_DOWNLOAD_STARTED");
            }
            // initStatus re-reads every job field from this broadcast's extras, which also resets
            // mServerName to the default text. Ratio and error count are then zeroed whatever the
            // extras say.
            initStatus();
            mProgressRatio = 0;
            mJobName = jobName;
            mErrorCount = 0;
            if (mProgressMax != progressMax) {
                mProgressMax = progressMax;
                freshSizeInM();
            }

            updateTask = new Runnable() {
                @Override
                public void run() {
                    // The dialog may have been built for a job of another type, so the title and
                    // the neutral button text are reset from mResourceId.
                    if (mDownloadDialog != null) {
                        mDownloadDialog.setTitle(mResourceId.mDialogTitleId);
                        mDownloadDialog
                                .getButton(AlertDialog.BUTTON_NEUTRAL)
                                .setText(mResourceId.mButtonTextId);
                    }
                    String prefixServer = getString(
                            R.string.downloader_strings_detail_dialog_prefix_server,
                            mServerName.toString());
                    mServerNameView.setText(prefixServer);
                    if (1 == mJobType) {
                        mTotalFilesView.setVisibility(View.VISIBLE);
                        mFileSizeLayout.setVisibility(View.GONE);
                        if (mMode == 0) {
                            String detailContent = getString(R.string.downloader_strings_file_downloading_dialog_message);
                            detailContent = String.format(detailContent, "1");
                            mTotalFilesView.setText(detailContent);
                        } else if (1 == mMode) {
                            String totalFilesStr = getString(
                                    R.string.downloader_strings_detail_dialog_suffix_filecount);
                            totalFilesStr = String.format(totalFilesStr, mTotalFiles.toString());
                            mTotalFilesView.setText(totalFilesStr);
                        }
                    } else {
                        if (mTotalFiles < 5) {
                            mTotalFilesView.setVisibility(View.GONE);
                        } else {
                            mTotalFilesView.setVisibility(View.VISIBLE);
                        }
                        mFileSizeLayout.setVisibility(View.VISIBLE);
                        String FileSize = getString(
                                R.string.downloader_strings_detail_dialog_prefix_filesize,
                                mJobSizeInM);
                        mFileSizeView.setText(FileSize);
                    }
                    String filename = getString(
                            R.string.downloader_strings_detail_dialog_prefix_filename,
                            mJobName);
                    mFileNameView.setText(filename);

                    // An unknown size gets an indeterminate bar with the unit and percent hidden;
                    // a known size gets a determinate bar out of MAX_RATIO.
                    if (mProgressMax <= 0) {
                        mProgressBarView.setIndeterminate(true);
                        mFileSizeUnitView.setVisibility(View.GONE);
                        mDownloadPercentView.setVisibility(View.GONE);
                        mDownloadPercentSignView.setVisibility(View.GONE);
                    } else {
                        mProgressBarView.setIndeterminate(false);
                        mProgressBarView.setMax(MAX_RATIO);
                        mProgressBarView.setProgress(mProgressRatio);
                        mDownloadMessageView.setText(mResourceId.mProcessingMsgId);
                        mDownloadPercentView.setText(Integer.toString(mProgressRatio));
                        mFileSizeUnitView.setVisibility(View.VISIBLE);
                        mDownloadPercentView.setVisibility(View.VISIBLE);
                        mDownloadPercentSignView.setVisibility(View.VISIBLE);
                    }

                    // A started job shows back and cancel, never the open/share button.
                    refreshButtons(false);
                }
            };
        }

        if (updateTask != null) {
            // updateView already runs on the main thread, so runOnUiThread executes the task
            // immediately.
            runOnUiThread(updateTask);
        }
    }

    private void createDialog() {
        // Caches every detail view in fields; showDialog, syncJobStatus and the update tasks write
        // into these.
        mDialogView = getLayoutInflater().inflate(R.layout.download_detail_dialog, null);
        View dialogView = mDialogView;
        mServerNameView = (TextView) dialogView.findViewById(R.id.server_name_view);
        mFileNameView = (TextView) dialogView.findViewById(R.id.file_name_view);
        mFileSizeView = (TextView) dialogView.findViewById(R.id.file_size_view);
        mFileSizeLayout = (LinearLayout) dialogView.findViewById(R.id.file_size_layout);
        mTotalFilesView = (TextView) dialogView.findViewById(R.id.total_files);
        // Hidden until showDialog or an update decides a count line is needed.
        mTotalFilesView.setVisibility(View.GONE);
        mFileSizeUnitView = (TextView) dialogView.findViewById(R.id.file_size_unit);
        mFileSizeUnitView.setText(R.string.downloader_strings_detail_dialog_suffix_filesize_in_mb);
        mDownloadMessageView = (TextView) dialogView.findViewById(R.id.download_msg_view);
        mProgressBarView = (ProgressBar) dialogView.findViewById(R.id.progress_transfer_view);
        mDownloadPercentView = (TextView) dialogView.findViewById(R.id.progress_percent_view);
        mDownloadPercentSignView = (TextView) dialogView.findViewById(R.id.progress_percent_sign_view);
        // An unknown size shows placeholder text with the unit and percent hidden; the bar is left
        // determinate when the job is already at 100%.
        if (mProgressMax <= 0) {
            if (mProgressRatio != MAX_RATIO) {
                mProgressBarView.setIndeterminate(true);
            }
            mFileSizeView.setText(R.string.downloader_strings_detail_dialog_default_server_name);
            mFileSizeUnitView.setVisibility(View.GONE);
            mDownloadPercentView.setVisibility(View.GONE);
            mDownloadPercentSignView.setVisibility(View.GONE);
        }
        // Back, cancel and the open/share button all route to onClick, where the button constant
        // chooses the action.
        mDownloadDialog = new AlertDialog.Builder(this)
                .setTitle(mResourceId.mDialogTitleId)
                .setView(dialogView)
                .setPositiveButton(R.string.downloader_strings_detail_dialog_button_back, this)
                .setNegativeButton(R.string.downloader_strings_detail_dialog_button_cancel, this)
                .setNeutralButton(mResourceId.mButtonTextId, this).create();
        mDownloadDialog.setOnCancelListener(this);
    }

    /**
     * Precondition: mInitBundle is non-null. Missing longs read as 0, missing strings as null,
     * mode as -1, and total and error counts as 0.
     */
    private void initStatus() {
        // getText returns a CharSequence, which is why mServerName has that type.
        mServerName = getText(R.string.downloader_strings_detail_dialog_default_server_name);
        mJobId = mInitBundle.getLong("com.sonyericsson.dlna.downloader.intent.extra.JOB_ID");
        mJobName = mInitBundle.getString("com.sonyericsson.dlna.downloader.intent.extra.JOB_NAME");
        mProgressMax = mInitBundle.getLong("com.sonyericsson.dlna.downloader.intent.extra.PROGRESS_MAX");
        mProgressCurrent = mInitBundle.getLong("com.sonyericsson.dlna.downloader.intent.extra.PROGRESS_CURRENT");
        mJobType = mInitBundle.getInt("com.sonyericsson.dlna.downloader.intent.extra.JOB_TYPE");
        mContentType = mInitBundle.getString("com.sonyericsson.dlna.downloader.intent.extra.CONTENT_TYPE");
        mFilePath = mInitBundle.getString("com.sonyericsson.dlna.downloader.intent.extra.FILE_PATH");
        mFilePaths = mInitBundle.getStringArray("com.sonyericsson.dlna.downloader.intent.extra.FILE_PATHS");
        mMode = mInitBundle.getInt("com.sonyericsson.dlna.downloader.intent.extra.MODE", -1);
        mTotalFiles = mInitBundle.getInt("com.sonyericsson.dlna.downloader.intent.extra.TOTAL_FILES", 0);
        mErrorCount = mInitBundle.getInt("com.sonyericsson.dlna.downloader.intent.extra.ERROR_COUNT", 0);
        if (1 == mJobType) {
            mResourceId = SHARE_RESOURCE;
        } else {
            mResourceId = DOWNLOAD_RESOURCE;
        }
        // Computed in long arithmetic: 750 of 3000 gives 25. A zero current or maximum gives 0.
        if (0 != mProgressCurrent && 0 != mProgressMax) {
            mProgressRatio = (int) ((mProgressCurrent * MAX_RATIO) / mProgressMax);
        } else {
            mProgressRatio = 0;
        }
        // Above 100 is clamped, and the completed action forces 100 whatever the extras say.
        if (mProgressRatio > MAX_RATIO
                || "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_COMPLETED".equals(mAction)) {
            mProgressRatio = MAX_RATIO;
        }

        freshSizeInM();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds only for a binder of MediaDownloadServiceImpl's local binder class, that
        // is, a service in the same process.
        mDownloadService = ((MediaDownloadServiceImpl.MediaDownloadServiceBinder) service)
                .getService();
        // Runs before the flag is set, so update messages that arrive during this call are still
        // dropped by the handler.
        syncJobStatus();

        synchronized (this) {
            mIsDownloadServiceConnected = true;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        synchronized (this) {
            // Clearing the flag makes the handler drop updates and the cancel button skip the
            // service; the service reference itself is kept.
            mIsDownloadServiceConnected = false;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the detail dialog or either error dialog, by back key or outside touch,
        // closes the activity.
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (DEBUG) {
            Log.d(TAG, "button pressed. view : " + which);
        }
        switch (which) {
            // Back closes only the activity and leaves the job to the service.
            case AlertDialog.BUTTON_POSITIVE:
                finish();
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                // The job is cancelled only if the service is still connected; the activity
                // finishes either way.
                synchronized (this) {
                    if (mIsDownloadServiceConnected) {
                        mDownloadService.cancel(mJobId);
                    }
                }
                finish();
                break;
            case AlertDialog.BUTTON_NEUTRAL:
                // The open/share button does not finish here: processOpen finishes itself, and a
                // share finishes in onActivityResult.
                processFinished();
                break;
            default:
                break;
        }
    }

    /*
     *  process finished
     */
    private void processFinished() {
        // Job type 2 opens the file and job type 1 shares it; any other type only logs, and the
        // broadcast below is still sent.
        if (2 == mJobType) {
            processOpen();
        } else if (1 == mJobType) {
            processShare();
        } else {
            if (DEBUG) {
                Log.d(TAG, "ERROR JOB TYPE(" + mJobType + ")--Not DOWNLOAD_TYPE nor SHARE_TYPE ");
            }
        }

        // Reports the job as cancelled with its id, type and mode. If this instance's receiver is
        // registered and the service is connected, the broadcast also reaches updateView, which
        // has no branch for it and only refreshes the fields it reads first.
        final Intent notificationIntent = new Intent(
                "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_CANCELLED");
        notificationIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.JOB_ID", mJobId);
        notificationIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.JOB_TYPE", mJobType);
        notificationIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.MODE", mMode);
        sendBroadcast(notificationIntent);
    }

    private void processShare() {
        // Reads the mode from mInitBundle, where a missing value reads as 0 and so takes the
        // single-file branch.
        int modeType = mInitBundle.getInt("com.sonyericsson.dlna.downloader.intent.extra.MODE");
        String fns[] = null;
        if (1 == modeType) {
            fns = mInitBundle.getStringArray("com.sonyericsson.dlna.downloader.intent.extra.FILE_PATHS");
            shareMultiple();
        } else if (modeType == 0) {
            String fn = mInitBundle.getString("com.sonyericsson.dlna.downloader.intent.extra.FILE_PATH");
            fns = new String[] {fn};
            shareSingle();
        } else {
            if (DEBUG) {
                Log.d(TAG, "ERROR MODE TYPE(" + mMode + ")--Not MULTIPLE_MODE nor SINGLE_MODE ");
            }
        }
        // Paths are marked only when the mode matched; the marking runs whether or not a share
        // intent was actually started.
        if (fns != null) {
            final String[] fileNames = fns;
            Thread setSharedFlagThread = new Thread() {
                    @Override
                        public void run() {
                        setPriority(Thread.MIN_PRIORITY);
                        // getBaseContext resolves to the activity's method, since Thread has no
                        // such method.
                        Context context = getBaseContext();
                        mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME
                                                                          , MODE_PRIVATE);
                        for (String fn : fileNames) {
                            // Each path is stored in the preferences file with the values 0L and
                            // true.
                            MediaDownloadDelTmpFilesUtil.packContent(mSharedPreferences, fn, 0L, true);
                        }
                    }
                };

            setSharedFlagThread.start();
        }
    }

    private void notificationClear() {
        // Uses the current mJobId, which is -1 if initStatus has not yet run.
        Intent clearIntent = new Intent("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_CLEAR");
        clearIntent.putExtra("com.sonyericsson.dlna.downloader.intent.extra.JOB_ID", mJobId);
        sendBroadcast(clearIntent);
    }

    /**
     * This method used to share temporary media file while single file be downloaded.
     */

    private void shareSingle() {
        // Only a completed job with both a MIME type and a path is shared, as one file URI in an
        // ACTION_SEND stream extra.
        Log.d(TAG, ">>>>>>>>>shareSingle mAction[" + mAction + "] ");

        if ("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_COMPLETED".equals(mAction)) {
            if (mContentType == null || mFilePath == null) {
                Log.d(TAG, ">>>>>>contentType["+mContentType+"] shareTmpFilePath["
                                        + mFilePath +"] are not all null");
                return;
            }
            Uri uri = Uri.fromFile(new File(mFilePath));
            Intent ins = new Intent();
            ins.setType(mContentType);
            ins.setAction(Intent.ACTION_SEND);
            ins.putExtra(Intent.EXTRA_STREAM, uri);
            pickSendAction(ins);
        } else {
            Log.d(TAG, ">>>[Share Single] Shared temporary file did not complete to download!!");
        }
    }
    /* This method used to share temporary media file while multiple files be downloaded.*/
    private void shareMultiple() {

        // Every file goes in one ACTION_SEND_MULTIPLE under the single type mContentType, as a
        // list of file URIs.
        if ("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_COMPLETED".equals(mAction)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            if (mContentType == null || mFilePaths == null) {
                Log.d(TAG, ">>>>>>>>>contentType["+mContentType+"] shareTmpFilePath are not all null");
                return;
            }
            intent.setType(mContentType);

            ArrayList<Parcelable> list = new ArrayList<Parcelable>();
            for (String sn : mFilePaths) {
                Log.d(TAG, "FileName:" + sn);
                list.add(Uri.fromFile(new File(sn)));
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
            pickSendAction(intent);
        } else {
            Log.d(TAG, ">>>>>>>>>[Share Multiple]Shared temporary files did not all complete to download!!");
        }
    }
    /* This method does pick to send action. */
    private void pickSendAction(Intent shareIntent) {
        // The picker returns the chosen target to onActivityResult, which launches it. When a stub
        // factory name is present nothing is started and the dialog stays open.
        Intent intentPicker = new Intent(Intent.ACTION_PICK_ACTIVITY);
        intentPicker.putExtra(Intent.EXTRA_INTENT, shareIntent);

        String str = getString(R.string.downloader_strings_share_context_menu_title);
        intentPicker.putExtra(Intent.EXTRA_TITLE, str);

        Bundle extras = getIntent().getExtras();

        String stubFactoryName = null;

        if (extras != null) {
            stubFactoryName = extras.getString("CONTEXT_WRAPPER_STUB_FACTORY");
        }
        if (stubFactoryName == null) {
            startActivityForResult(intentPicker, 0);
        }
    }

    private void processOpen() {
        if (DEBUG) {
            Log.d(TAG, "Open download file: " + mJobName + " mContentType:" + mContentType);
        }
      // Without a path the click only logs and the dialog stays.
      if (mFilePath == null) {
            Log.d(TAG, ">>>>>>>>>contentType["+mContentType+"] openTmpFilePath["
                             + mFilePath +"] are  null");
       } else {
           Intent intentOpen = new Intent(Intent.ACTION_VIEW);
           Uri uri = Uri.fromFile(new File(mFilePath));
           intentOpen.setDataAndType(uri, mContentType);
           // If no activity handles the path and type, a toast is shown; the activity finishes
           // either way.
           try {
               mContextWrapper.startActivity(intentOpen);
           } catch (ActivityNotFoundException e) {
               Toast.makeText(getApplicationContext(),
                       R.string.downloader_strings_err_unsupported_media_file_txt,
                       Toast.LENGTH_LONG).show();
           }

           finish();
       }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picker result names the chosen component. Choosing this app shows an error toast
        // instead of launching, and any other choice is launched through mContextWrapper;
        // cancelling the picker only finishes.
        if (resultCode == RESULT_OK) {
            String packageName = data.getComponent().getPackageName();
            if (packageName.equals(getPackageName())) {
                String message = getString(R.string.dlnalib_strings_cds_err_dialog_playback_error_message_txt);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else {
                mContextWrapper.startActivity(data);
            }
        }

        finish();
    }
}
