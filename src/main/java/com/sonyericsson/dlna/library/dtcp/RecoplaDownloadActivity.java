/*
 * Runs one DTCP download request handed over by an Intent. onCreate picks the stub factories,
 * starts a background HandlerThread and posts the Intent to it. The handler reads the server and
 * item details, loads the item's metadata cursor, then runs checks in order: secure network, size
 * limit, existing download state, copy count. Each check either shows a dialog or starts the
 * download. Every exit goes through informServiceToEnd, which sends one status Intent to
 * DtcpDownloadConnectionService and finishes; onDestroy sends it if nothing else has.
 */
package com.sonyericsson.dlna.library.dtcp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.ContentQueryUtil;
import com.sonyericsson.dlna.common.StorageProperty;
import com.sonyericsson.dlna.common.stub.ContextWrapperStubFactory;
import com.sonyericsson.dlna.common.stub.HttpStubFactory;
import com.sonyericsson.dlna.common.stub.NetworkStubFactory;
import com.sonyericsson.dlna.library.LibraryUtil;
import com.sonyericsson.dlna.library.view.DtcpDownloadUtil;
import com.sonyericsson.dtcpctrl.DtcpIpStore;

/**
 * Activity for DTCP download. It shows the confirmation and error dialogs
 * and reports the result back to DtcpDownloadConnectionService.
 */
public class RecoplaDownloadActivity extends Activity {

    private static final String TAG = "RecoplaDownloadActivity";

    private static final boolean DEBUG = true;

    /**
     * The only message DtcpCtrlDownloadHandler acts on. It is posted once from onCreate and
     * removed again in onDestroy.
     */
    private static final int MSG_INVOKE_DTCPCTRL_DOWNLOAD = 100;

    /**
     * Set by the first informServiceToEnd call, so the service gets at most one end report per
     * activity instance, whichever path (dialog button, started download or onDestroy) reaches it
     * first.
     */
    private boolean mIsFeedbackToService = false;

    private DtcpCtrlDownloadHandler mDtcpCtrlDownloadHandler = null;

    private HandlerThread mDtcpCtrlDownloadThread = null;

    /**
     * Holds the most recent confirmation dialog built by setupAlertDialog; each new one replaces
     * the reference.
     */
    private Dialog mCurrentDlg = null;

    private Dialog mCurrentErrorDialog = null;

    private String mServerUdn;

    /**
     * Device name from the request Intent; when null or empty, the copy-count message uses a
     * default server name instead.
     */
    private String mServerFn = null;

    private Intent mIntent = null;

    /**
     * Metadata cursor for the requested item, owned by this activity. Dialog callbacks keep using
     * it after the handler returns, so it stays open until onDestroy closes it.
     */
    private Cursor mCursor = null;

    private NetworkStubFactory mNetworkStubFactory;

    private HttpStubFactory mHttpStubFactory;

    /**
     * Context used for every content query and dialog in this class; it must be set before the
     * handler message is posted, and it is cleared in onDestroy.
     */
    private ContextWrapper mContextWrapper;

    /**
     * Only does setup here; all checking is deferred to the background handler through a single
     * posted message.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (DEBUG) {
            Log.d(TAG, "onCreate/in");
        }
        super.onCreate(savedInstanceState);

        /*
         * Hide the action bar.
         */
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        String contextWrapperStubFactoryClassName = null;
        String httpStubFactoryClassName = null;
        String networkStubFactoryClassName = null;

        mIntent = getIntent();
        Bundle extras = null;

        if (mIntent != null) {
            extras = mIntent.getExtras();
        }

        if (extras != null) {
            // Extras may name replacement factory classes; missing keys leave the names null, so
            // the defaults below apply.
            contextWrapperStubFactoryClassName = extras.getString(
                    "CONTEXT_WRAPPER_STUB_FACTORY");
            httpStubFactoryClassName = extras.getString(
                    "HTTP_STUB_FACTORY");
            networkStubFactoryClassName = extras.getString(
                    "NETWORK_STUB_FACTORY");
        }

        ContextWrapperStubFactory contextWrapperStubFactory = null;
        if (contextWrapperStubFactoryClassName != null) {
            contextWrapperStubFactory = ContextWrapperStubFactory
                    .getFactory(contextWrapperStubFactoryClassName);
        }
        // The default is used both when no name was supplied and when lookup of the supplied name
        // returned null.
        if (contextWrapperStubFactory == null) {
            contextWrapperStubFactory = ContextWrapperStubFactory
                    .getFactory(ContextWrapperStubFactory.DEFAULT_CLASS_NAME);
        }
        mContextWrapper = contextWrapperStubFactory.getContextWrapper(this);

        if (DEBUG) {
            Log.d(TAG, "contextWrapperStubFactory: " + contextWrapperStubFactoryClassName);
            Log.d(TAG, "httpStubFactory: " + httpStubFactoryClassName);
            Log.d(TAG, "networkStubFactory: " + networkStubFactoryClassName);
        }

        if (httpStubFactoryClassName != null) {
            mHttpStubFactory = HttpStubFactory.getFactory(httpStubFactoryClassName);
        }
        // Same two-step fallback as the context wrapper factory: requested class first, then the
        // default implementation.
        if (mHttpStubFactory == null) {
            mHttpStubFactory = HttpStubFactory
                    .getFactory("com.sonyericsson.dlna.common.stub.HttpStubFactoryImpl");
        }

        if (networkStubFactoryClassName != null) {
            mNetworkStubFactory = NetworkStubFactory.getFactory(networkStubFactoryClassName);
        }
        if (mNetworkStubFactory == null) {
            mNetworkStubFactory = NetworkStubFactory
                    .getFactory("com.sonyericsson.dlna.common.stub.NetworkStubFactoryImpl");
        }

        // onCreate runs once per instance, so these fields are still null here and a fresh thread
        // and handler are always made.
        if (mDtcpCtrlDownloadThread == null) {
            mDtcpCtrlDownloadThread = new HandlerThread(
                    DtcpDownloadConnectionService.class.getSimpleName()
                            + "$DtcpCtrlDownloadThread");
            mDtcpCtrlDownloadThread.start();
        }

        if (mDtcpCtrlDownloadHandler == null) {
            // Bound to the background looper, so handleMessage and every check it calls run on
            // that thread, not on the main thread.
            mDtcpCtrlDownloadHandler = new DtcpCtrlDownloadHandler(
                    mDtcpCtrlDownloadThread.getLooper());
        }

        if (mDtcpCtrlDownloadHandler != null) {
            // The launching Intent travels as msg.obj; the handler casts it back to read the
            // request extras.
            mDtcpCtrlDownloadHandler
                    .obtainMessage(MSG_INVOKE_DTCPCTRL_DOWNLOAD, mIntent).sendToTarget();
        }
        if (DEBUG) {
            Log.d(TAG, "onCreate/out");
        }
    }

    @Override
    protected void onDestroy() {
        if (DEBUG) {
            Log.d(TAG, "onDestroy/in");
        }
        super.onDestroy();

        // If no dialog or download path has reported yet, the end report goes out now with toast
        // resource ID 0.
        if (!mIsFeedbackToService) {
            this.informServiceToEnd();
        }
        if (mDtcpCtrlDownloadHandler != null) {
            // Drops the request if the handler has not taken it yet, so the checks do not start
            // after teardown.
            mDtcpCtrlDownloadHandler.removeMessages(MSG_INVOKE_DTCPCTRL_DOWNLOAD);
            // Dialogs, cursor and context are released on the handler thread, after the checks
            // and dialog callbacks that use them have finished, and then the looper is quit.
            mDtcpCtrlDownloadHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mCurrentDlg != null) {
                        mCurrentDlg.dismiss();
                        mCurrentDlg = null;
                    }
                    if (mCurrentErrorDialog != null) {
                        mCurrentErrorDialog.dismiss();
                        mCurrentErrorDialog = null;
                    }
                    if (mCursor != null) {
                        mCursor.close();
                        mCursor = null;
                    }
                    mContextWrapper = null;
                    Looper.myLooper().quit();
                }
            });
        }

        if (mDtcpCtrlDownloadThread != null) {
            // The posted cleanup quits the looper and lets the thread end; join waits at most
            // 500 ms and an interrupt is ignored, so the thread may still be running after this.
            try {
                mDtcpCtrlDownloadThread.join(500);
            } catch (InterruptedException e) { /* Ignore */
            }
        }
        mDtcpCtrlDownloadThread = null;
        mDtcpCtrlDownloadHandler = null;

        if (DEBUG) {
            Log.d(TAG, "onDestroy/out");
        }
    }

    /**
     * Report the end to the service and close the activity.
     */
    private void informServiceToEnd() {
        // Resource ID 0 is passed when there is no toast message to show.
        this.informServiceToEnd(0);
    }

    /**
     * Report the end to the service with necessary infomation and close the activity.
     * 
     * @param resID The resource ID for toast message string.
     */
    private void informServiceToEnd(int resID) {
        Log.d(TAG, "startDtcpDownloadConnectionService/in .");
        // Later calls do nothing, so callers need not track whether the report was already sent.
        if (!mIsFeedbackToService) {
            mIsFeedbackToService = true;
            // Explicit Intent to the service carrying status 5 and the toast resource ID; finish()
            // follows, so reporting always closes the activity.
            Intent startServiceIntent = new Intent(Intent.ACTION_MAIN);
            ComponentName componentName = new ComponentName(getApplicationContext(),
                    DtcpDownloadConnectionService.class);
            startServiceIntent.setComponent(componentName);
            startServiceIntent.putExtra(
                    "com.sonyericsson.dlna.intent.extra.DTCP_IP_DOWNLOAD_STATUS",
                    5);
            startServiceIntent.putExtra(
                    "com.sonyericsson.dlna.intent.extra.DTCP_IP_DOWNLOAD_TOAST_RESID",
                    resID);
            startService(startServiceIntent);
            finish();
        }
    }

    /**
     * Start DTCP download process.
     * 
     * @param contentUri The content uri.
     * @param contextWrapper The context wrapper instance.
     * @param cursor The cursor.
     */
    public void startRecoplaDtcpSingleDownload(String contentUri, ContextWrapper contextWrapper,
            Cursor cursor) {

        // First gate: on a network that fails this check the download never starts, and the error
        // dialog's OK or cancel ends the activity.
        if (LibraryUtil.isSecurityNet(contextWrapper) == false) {
            showErrorDialog(R.string.bdr_popup_title_note_txt,
                    R.string.bdr_move_dialog_nonsecured_wifi_error_txt);
            if (DEBUG) {
                Log.d(TAG, "startRecoplaDtcpSingleDownload/out");
            }
            return;

        }

        if (DEBUG) {
            Log.d(TAG, "startRecoplaDtcpSingleDownload/in contentUri= " + contentUri);
        }

        // The clear-text size is enlarged by StorageProperty before it is compared with the limit.
        // Tablets get a different message for the same failure.
        long fileSize = LibraryUtil.getClearTextSize(cursor, contentUri);

        if (StorageProperty.isExceedLimitationSize(StorageProperty
                .getEnlargedSize(fileSize))) {
            int dialogMessageID = LibraryUtil.isCurrentDeviceTablet() ? R.string.bdr_move__tbl_dialog_large_file_error_txt
                    : R.string.bdr_move_dialog_large_file_error_txt;
            showErrorDialog(R.string.bdr_popup_title_note_txt, dialogMessageID);

            return;
        }

        // check download status
        Cursor c = null;

        // Looks up existing DtcpIpStore rows for the same content URI to detect a repeat request.
        String[] columns = {
                "bdr_uri",
                "download_state"
        };
        String whereClause = "bdr_uri = ?";
        String[] whereArgs = {
                String.valueOf(contentUri)
        };

        // must be enclosed within try-catch-finally block since column-name
        // might be invalid, and query() would throw
        // IllegalArgumentException.
        try {
            c = mContextWrapper.getContentResolver().query(
                    DtcpIpStore.EXTERNAL_CONTENT_URI, columns,
                    whereClause, whereArgs, null);
            boolean isDownloading = false;
            boolean isDownloaded = false;

            // All matching rows are scanned before deciding. Downloading wins over downloaded
            // because it is tested first: rows with states 5 and 3 give the waiting error, not the
            // confirmation. No rows, or only other states, fall through to the copy-count check.
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        String strState = LibraryUtil.getStringColumn(c,
                                "download_state");
                        if (strState != null) {
                            int intState = Integer.valueOf(strState);
                            switch (intState) {
                                // still downloading
                                case 2:
                                case 3:
                                    isDownloading = true;
                                    break;
                                // already downloaded
                                case 5:
                                    isDownloaded = true;
                                    break;
                            }
                        }
                    } while (c.moveToNext());

                    if (isDownloading) {
                        showErrorDialog(R.string.bdr_popup_title_note_txt,
                                R.string.bdr_move_dialog_already_waiting_error_txt);
                        return;
                    }

                    // Confirmation only: OK reruns checkCopyTime with the same metadata cursor,
                    // while Cancel ends the activity.
                    if (isDownloaded) {
                        showAlreadyInDatabaseWarningDialog(
                                contextWrapper
                                        .getString(R.string.bdr_move_dialog_already_downloaed_confirm_txt),
                                cursor);
                        return;
                    }
                }
            }

            checkCopyTime(cursor);
        } catch (IllegalArgumentException e) {
            // this usually happens when projection is invalid.
            Log.e(TAG, "IllegalArgumentException when query database", e);
        } finally {
            // Runs on every return above as well, closing the status cursor; the metadata cursor
            // passed in stays open because mCursor owns it.
            if (c != null) {
                c.close();
            }
        }

        if (DEBUG) {
            Log.d(TAG, "startRecoplaDtcpSingleDownload/out");
        }
    }

    /**
     * Check copy-time based on current cursor,
     * and start download if copy-time fits.
     * 
     * @param cursor The cursor.
     */
    private void checkCopyTime(Cursor cursor) {
        // A null metadata cursor makes this a no-op: no dialog and no report.
        if (cursor != null) {
            int copyTime = LibraryUtil.getCopyTime(cursor);

            // Three cases: copyTime 3 starts the download at once and reports its result resource
            // ID; copyTime 1 asks for confirmation naming the server; 0 or any negative value asks
            // for confirmation with the unknown-count message.
            if (copyTime > 1) {
                int resId = DtcpDownloadUtil.startRecoplaDownload(mContextWrapper, cursor, mIntent,
                        mServerFn, mServerUdn, false);
                informServiceToEnd(resId);
            } else if (copyTime == 1) {
                String serverName;
                if (mServerFn != null && mServerFn.length() > 0) {
                    serverName = mServerFn;
                } else {
                    serverName = mContextWrapper
                            .getString(R.string.bdr_move_popup_server_default_name_txt);
                }
                // The server name is substituted into the format placeholder of the resource
                // string.
                String message = String.format(mContextWrapper
                        .getString(R.string.bdr_move_dialog_copy_time_info_txt),
                        serverName);
                showWarningDialog(message, cursor);
            } else {
                String message = mContextWrapper
                        .getString(R.string.bdr_move_popup_unknow_copy_count_txt);
                showWarningDialog(message, cursor);
            }
        }
    }

    /**
     * Show error dialog with error resource ID.
     * 
     * @param title The title resource ID.
     * @param msgId The message resource ID.
     */
    private void showErrorDialog(int title, int msgId) {
        if (DEBUG) {
            Log.d(TAG, "showErrorDialog/in . msgId: " + msgId);
        }

        // Both the OK button and cancelling end the activity with resource ID 0; no retry path
        // exists from an error.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContextWrapper);
        builder.setTitle(title);
        builder.setMessage(msgId);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                informServiceToEnd();
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                informServiceToEnd();
            }
        });

        mCurrentErrorDialog = builder.create();
        mCurrentErrorDialog.show();
    }

    /**
     * Show warning confirm dialog
     * when the item has already been downloaded.
     * 
     * @param warningMessage Message string.
     * @param cursor The cursor.
     */
    private void showAlreadyInDatabaseWarningDialog(String warningMessage, final Cursor cursor) {
        if (DEBUG) {
            Log.d(TAG, "showAlreadyInDatabaseWarningDialog/in warningMessage= " + warningMessage);
        }

        // OK leads back into checkCopyTime, so a second confirmation can follow when the copy
        // count is 1 or unknown.
        mCurrentDlg = setupAlertDialog(R.string.bdr_popup_title_note_txt, warningMessage,
                new Runnable() {

                    @Override
                    public void run() {
                        checkCopyTime(cursor);
                    }

                });
        mCurrentDlg.show();
    }

    /**
     * Show warning confirm dialog.
     * 
     * @param warningMessage Message string.
     * @param cursor The cursor.
     */
    private void showWarningDialog(String warningMessage, final Cursor cursor) {
        if (DEBUG) {
            Log.d(TAG, "showWarningDialog/in . warningMessage: " + warningMessage);
        }

        // OK starts the download and forwards its result resource ID to the service; Cancel ends
        // with resource ID 0.
        mCurrentDlg = setupAlertDialog(R.string.bdr_popup_title_note_txt, warningMessage,
                new Runnable() {

                    @Override
                    public void run() {
                        int resId = DtcpDownloadUtil.startRecoplaDownload(
                                mContextWrapper, cursor, mIntent, mServerFn, mServerUdn, false);
                        informServiceToEnd(resId);
                    }
                });
        mCurrentDlg.show();
    }

    /**
     * Builds the shared two-button dialog. Cancel and dismissing by cancel both call
     * informServiceToEnd. OK only runs taskOnClick, so the task itself must lead to a report,
     * either directly or through another dialog.
     */
    private AlertDialog setupAlertDialog(int titleID, String message, final Runnable taskOnClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContextWrapper);
        AlertDialog dlg = null;

        if (builder != null) {
            builder.setTitle(titleID);
            builder.setMessage(message);
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    informServiceToEnd();
                }
            });

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (taskOnClick != null) {
                        taskOnClick.run();
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    informServiceToEnd();
                }
            });
            dlg = builder.create();
        }
        return dlg;
    }

    /**
     * Runs the request on the background looper created in onCreate; it reads and writes the
     * activity's fields directly.
     */
    private class DtcpCtrlDownloadHandler extends Handler {

        public DtcpCtrlDownloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            if (msg != null) {
                switch (msg.what) {
                    case MSG_INVOKE_DTCPCTRL_DOWNLOAD:
                        /*
                         * Read the request from the intent, query the item
                         * metadata and start the download checks on the
                         * handler thread.
                         */

                        if (DEBUG) {
                            Log.d(TAG, "DtcpCtrlDownload handle message/in");
                        }

                        // Missing extras come back as null; mServerUdn and mServerFn are stored on
                        // the activity because the later download and dialog steps read them.
                        Intent requestIntent = (Intent) msg.obj;
                        mServerUdn = requestIntent
                                .getStringExtra("com.sonyericsson.dlna.intent.extra.DTCPIP_UDN");
                        String itemId = requestIntent
                                .getStringExtra("com.sonyericsson.dlna.intent.extra.DTCPIP_ITEM_ID");
                        String contentUri = requestIntent
                                .getStringExtra("com.sonyericsson.dlna.intent.extra.DTCPIP_CONTENT_URI");
                        mServerFn = requestIntent
                                .getStringExtra("com.sonyericsson.dlna.intent.extra.DTCPIP_DEVICE_NAME");
                        // The cursor is kept in mCursor rather than a local so that onDestroy
                        // closes it after any dialogs have finished with it.
                        mCursor = ContentQueryUtil.getDlnaCdsMetadataCursor(mContextWrapper
                                .getContentResolver(), mServerUdn, itemId);

                        if (DEBUG) {
                            Log.d(TAG, "handle message cursor = " + String.valueOf(mCursor));
                        }

                        // Starts the chain of checks from this thread using the fields just filled
                        // in.
                        startRecoplaDtcpSingleDownload(contentUri,
                                mContextWrapper, mCursor);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
