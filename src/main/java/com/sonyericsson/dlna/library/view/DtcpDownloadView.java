/*
 * Shows the items of one DLNA server container as a checklist, lets the user mark items for
 * download while keeping a running total of their size against the free space on the current
 * storage, and then hands the marked items to the download services. startSubView(objectId,
 * cursor) inflates the layout, wires the buttons, installs DtcpDownloadAdapter, reads free space
 * and registers a media mount receiver; reset undoes this. The selection lists and size totals are
 * shared by the UI thread, the adapter's bindView and two HandlerThreads: SingleSelectHandler
 * checks one clicked row, and MultiSelectHandler walks the cursor row by row for Select All, each
 * row posting the next one unless a dialog takes over. The Download button runs StartDownloadTask,
 * and ending the action mode calls destroyHandling to leave the view.
 */
package com.sonyericsson.dlna.library.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.huey.dlna.DlnaCdsStore;
import com.sonyericsson.dlna.PrefUtil;
import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.ContentQueryUtil;
import com.sonyericsson.dlna.common.DialogUtil;
import com.sonyericsson.dlna.common.IStorageProperty;
import com.sonyericsson.dlna.common.PinfoUtil;
import com.sonyericsson.dlna.common.StorageProperty;
import com.sonyericsson.dlna.common.stub.HttpStubFactory;
import com.sonyericsson.dlna.datasource.DlnaDataSourceImpl;
import com.sonyericsson.dlna.downloader.DownloaderPriorityComparator;
import com.sonyericsson.dlna.downloader.MediaDownloadServiceImpl;
import com.sonyericsson.dlna.downloader.MediaDownloadUtil;
import com.sonyericsson.dlna.downloader.jobinfo.DownloadJobInfo;
import com.sonyericsson.dlna.library.LibraryThumbRequester;
import com.sonyericsson.dlna.library.LibraryUtil;
import com.sonyericsson.dtcpctrl.DtcpIpCdsInfo;
import com.sonyericsson.dtcpctrl.DtcpIpDownloadParameter;
import com.sonyericsson.dtcpctrl.DtcpIpStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DtcpDownloadView implements IView, AdapterView.OnItemClickListener, View.OnClickListener,
        IViewStateCallback {
    private static final String TAG = "DtcpDownloadView";
    /**
     * Always true, so every DEBUG-guarded Log.d call in multiSelect and startMultiDownload runs.
     */
    private static final boolean DEBUG = true;

    /**
     * Bundle keys that carry a row's byte size and list position from onItemClick to
     * SingleSelectHandler, which reads them back with getLong and getInt.
     */
    private static final String FILE_SIZE_KEY = "filesize";
    private static final String POSITION_KEY = "position";
    /**
     * Message what codes: MultiSelectHandler only acts on MSG_START_MULTI_SELECT and
     * SingleSelectHandler only on MSG_START_SINGLE_SELECT; any other code is ignored.
     */
    private static final int MSG_START_MULTI_SELECT = 0;
    private static final int MSG_START_SINGLE_SELECT = 1;
    /**
     * Milliseconds onDestroy waits in join for each worker thread after quitting its looper; if
     * the thread is still busy when the time runs out, onDestroy carries on without it.
     */
    private static final int SERVER_ICON_HANDLER_JOIN_WAITING_TIME = 500;

    private ContextWrapper mContextWrapper;
    /**
     * Activity-side callback used for dialogs, action mode, bar visibility and runOnUiThread; most
     * methods call it without a null check, so only the StorageProperty setup in startSubView
     * copes with it being null.
     */
    private IActivityCallback mCallback;
    private IStateManagerCallback mStateManagerCallback;
    /**
     * The sub view currently shown; getCursor, the data set observer and mNotifyDataSetChangedTask
     * all find the list through it, so they do nothing once reset has cleared it.
     */
    private View mCurrentSubView;
    /**
     * Container id passed to startSubView; used for thumbnail requests and to restart the sub view
     * in destroyHandling.
     */
    private String mCurrentObjId;
    private String mServerFn = null;
    private String mServerUdn = null;
    private Button mButtonSelectAll;
    private Button mButtonDownload;
    /**
     * Cursor position the Select All walk is processing; each accepted row pre-increments it
     * before posting the next message, and dialog runnables resume from it.
     */
    private int mCurrentSelectAllIndex;
    private View mActionModeCustomView;

    /**
     * In progress-bar mode setHeaderMode writes size texts and a fill ratio into the storage bar;
     * in action mode it starts the action mode if needed and fills its custom view.
     */
    private static final int HEADER_MODE_PROGRESS_BAR = 0;
    private static final int HEADER_MODE_ACTION_MODE = 1;
    private int mHeaderMode;
    /**
     * Most recently built alert dialog; it is built on the calling thread and shown later through
     * runOnUiThread, so a newer dialog replaces the reference before the older one is shown.
     */
    private Dialog mCurrentDlg = null;
    /**
     * Cursor positions the user has marked, kept as Integer objects so remove(Integer) removes by
     * value rather than by index; StartDownloadTask iterates these positions.
     */
    private ArrayList<Integer> mSelectedItemList;
    /**
     * Marked positions whose size is unknown (-1); while non-empty the storage bar is hidden and
     * the action mode shows the unknown-size texts.
     */
    private ArrayList<Integer> mSelectedUnknownSizeItemList;
    /**
     * Positions that fail LibraryUtil.isDownloadable; bindView subtracts its size from the row
     * count to decide whether everything selectable is marked.
     */
    private ArrayList<Integer> mUndownloadableItemList;
    private boolean mAllSelected;
    /**
     * Sum, in bytes, of the enlarged sizes of the known-size marked items, compared with
     * mAvailableSize in selectFile; kept as double so the bar ratio needs no cast.
     */
    private double mTotalSelectedSize;
    /**
     * Free bytes on the current storage; zero until checkCurrentStorage or mountStorage reads it,
     * and while zero setHeaderMode leaves the bar ratio untouched.
     */
    private double mAvailableSize;
    private TextView mUsedStorageText;
    private TextView mFreeStorageText;
    private LinearColorBar mFileSizeProgressBar;
    private LibraryThumbRequester mThumbRequester;
    /**
     * Ensures unregisterReceiver in reset is only called after a matching registerReceiver, since
     * Android throws IllegalArgumentException for an unknown receiver.
     */
    private boolean mMediaMountStatusReceiverRegistered;
    /**
     * Non-null while an action mode started by setHeaderMode is active; cleared in onBackPressed
     * and destroyHandling so the next action-mode header starts a fresh one.
     */
    private ActionMode mCurrentActionMode;
    private IStorageProperty mStorageProperty;
    /**
     * Indeterminate "marking" progress dialog created on first use and reused for every later
     * Select All walk.
     */
    private ProgressDialog mMarkingDialog;
    /**
     * Worker threads and their handlers: the single-select pair is created in startSubView, the
     * multi-select pair on the first Select All, and both are quit and cleared in onDestroy.
     */
    private HandlerThread mMultiSelectHandlerThread;
    private MultiSelectHandler mMultiSelectHandler;
    private HandlerThread mSingleSelectHandlerThread;
    private SingleSelectHandler mSingleSelectHandler;

    private View mMultiSelectionView;

    /**
     * Set when a download task starts and cleared in its onPostExecute, so repeated taps on
     * Download while a task runs start no second task.
     */
    private boolean isDownloadButtonClicked = false;

    /**
     * Fields are set to their defaults first and the injected collaborators afterwards; the
     * thumbnail requester gets this view as its state callback.
     */
    public DtcpDownloadView(ContextWrapper contextWrapper, String serverUdn, String serverFn,
            IActivityCallback callback, IStateManagerCallback stateManagerCallback,
            HttpStubFactory httpStubFactory) {
        mCurrentObjId = null;
        mServerFn = null;
        mButtonSelectAll = null;
        mButtonDownload = null;
        mCurrentSelectAllIndex = 0;
        mActionModeCustomView = null;
        mHeaderMode = HEADER_MODE_PROGRESS_BAR;
        mCurrentDlg = null;
        mSelectedItemList = new ArrayList<Integer>();
        mSelectedUnknownSizeItemList = new ArrayList<Integer>();
        mUndownloadableItemList = new ArrayList<Integer>();
        mAllSelected = false;
        mTotalSelectedSize = 0.0;
        mAvailableSize = 0.0;
        mThumbRequester = null;
        mMediaMountStatusReceiverRegistered = false;
        mCurrentActionMode = null;
        mMultiSelectHandlerThread = null;
        mMultiSelectHandler = null;
        mSingleSelectHandlerThread = null;
        mSingleSelectHandler = null;

        mContextWrapper = contextWrapper;
        mCallback = callback;
        mStateManagerCallback = stateManagerCallback;
        mThumbRequester = new LibraryThumbRequester(httpStubFactory, this, mContextWrapper);

        mServerUdn = serverUdn;
        mServerFn = serverFn;
    }

    /**
     * Teardown order: reset removes the view, receiver and selections, then thumbnails stop,
     * pending single-select work is dropped, and each worker looper is quit before a bounded join.
     */
    public void onDestroy() {
        Cursor cursor = getCursor();
        reset();
        mThumbRequester.onDestroy();

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        // Drops queued single-select requests so no row check starts while the thread is being
        // stopped.
        if (mSingleSelectHandler != null) {
            mSingleSelectHandler.removeMessages(MSG_START_SINGLE_SELECT);
        }
        // Quitting the looper ends the HandlerThread's loop; join then waits at most
        // SERVER_ICON_HANDLER_JOIN_WAITING_TIME for the thread to finish.
        if (mMultiSelectHandlerThread != null) {
            mMultiSelectHandlerThread.getLooper().quit();

            try {
                mMultiSelectHandlerThread.join(SERVER_ICON_HANDLER_JOIN_WAITING_TIME);
            } catch (InterruptedException e) {
                Log.e(TAG,
                        "InterruptedException when call mBDRHandlerThread.join() in onDestory");
            }
        }
        // Cleared so the null checks in startSubView and in the Select All branch of onClick build
        // fresh threads if the view is used again.
        mMultiSelectHandlerThread = null;
        mMultiSelectHandler = null;

        if (mSingleSelectHandlerThread != null) {
            mSingleSelectHandlerThread.getLooper().quit();

            try {
                mSingleSelectHandlerThread.join(SERVER_ICON_HANDLER_JOIN_WAITING_TIME);
            } catch (InterruptedException e) {
                Log.e(TAG,
                        "InterruptedException when call mBDRHandlerThread.join() in onDestory");
            }
        }
        mSingleSelectHandlerThread = null;
        mSingleSelectHandler = null;
    }

    public void startSubView(String objectId) {
    }

    /**
     * Swaps the list adapter's cursor on the UI thread; CursorAdapter.changeCursor closes the
     * cursor it replaces, so callers must not keep using the old one.
     */
    public void refreshSubViewCursor(final Cursor cursor) {
        Log.d(TAG, "refreshSubViewCursor/in");
        mCallback.runOnUiThread(new Runnable() {
            public void run() {
                ListView listView = (ListView) mMultiSelectionView.findViewById(R.id.dtcp_listView);
                if (listView != null) {
                    SimpleCursorAdapter adapterObj = (SimpleCursorAdapter) listView.getAdapter();
                    if (adapterObj != null) {
                        adapterObj.changeCursor(cursor);
                    }
                }
            }
        });
        Log.d(TAG, "refreshSubViewCursor/out");
    }

    /**
     * Builds the whole selection screen for one container: reset clears the previous view,
     * receiver and selections before the new layout, buttons, adapter and storage state are set
     * up.
     */
    public void startSubView(String objectId, Cursor cursor) {
        reset();
        mCurrentObjId = objectId;

        mThumbRequester.clearInvalidThumbDataSet();
        // With a null cursor nothing is inflated and the view stays empty after reset.
        if (cursor != null) {
            LayoutInflater layoutInflater = (LayoutInflater)
            mContextWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate multi selection xml
            mMultiSelectionView = layoutInflater.inflate(R.layout.dtcp_multi_selection, null);

            mFileSizeProgressBar = (LinearColorBar)
            mMultiSelectionView.findViewById(R.id.storage_color_bar);
            mUsedStorageText = (TextView) mMultiSelectionView.findViewById(R.id.usedStorageText);
            mFreeStorageText = (TextView) mMultiSelectionView.findViewById(R.id.freeStorageText);

            // Without an activity callback a local StorageProperty is created; otherwise the
            // activity's instance is used and the activity hides its subtitle and action bar and
            // adds the new view.
            if (mCallback == null) {
                mStorageProperty = new StorageProperty(mContextWrapper);
            } else {
                mStorageProperty = mCallback.getStorageProperty();
                mCallback.setSubTitleVisibility(View.GONE);
                mCallback.setActionBarVisibility(View.GONE);
                mCallback.addView(mMultiSelectionView);
            }

            // get browse status for Select All button state
            Bundle bundle = cursor.getExtras();
            String browseStatus = null;
            if (bundle != null) {
                browseStatus = bundle.getString("BrowseStatus");
            }
            // Click listener for Select All and Download button.
            mButtonSelectAll = (Button) mMultiSelectionView.findViewById(R.id.dtcp_selectall);
            if (mButtonSelectAll != null) {
                mButtonSelectAll.setOnClickListener(this);
                mButtonSelectAll.setText(R.string.downloader_strings_selectall_button_txt);
                if ("FINISHED".equals(browseStatus) || "OK".equals(browseStatus)) {
                    mButtonSelectAll.setEnabled(true);
                } else {
                    mButtonSelectAll.setEnabled(false);
                }
            }
            // Download starts disabled; bindView enables it as soon as mSelectedItemList is
            // non-empty.
            mButtonDownload = (Button) mMultiSelectionView.findViewById(R.id.dtcp_download);
            if (mButtonDownload != null) {
                mButtonDownload.setOnClickListener(this);
                mButtonDownload.setEnabled(false);
            }

            // The single-select worker is created once and reused by later startSubView calls
            // until onDestroy quits it.
            if (mSingleSelectHandlerThread == null) {
                mSingleSelectHandlerThread = new HandlerThread(DtcpDownloadView.class.getSimpleName()
                        + "$SingleSelectHandler");
                mSingleSelectHandlerThread.start();

                mSingleSelectHandler = new SingleSelectHandler(
                        mSingleSelectHandlerThread.getLooper());
            }

            ListView listView = (ListView) mMultiSelectionView
                    .findViewById(R.id.dtcp_listView);
            // Only TITLE is mapped by the base adapter; bindView fills every other row view.
            // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter listen for content changes on the
            // cursor.
            final DtcpDownloadAdapter adapterObj = new DtcpDownloadAdapter(
                    mContextWrapper,
                    R.layout.dtcp_multi_selection_item,
                    cursor,
                    new String[] { DlnaCdsStore.TITLE },
                    new int[] { R.id.dtcp_item_title },
                    SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            if (listView != null) {
                listView.setAdapter(adapterObj);
                listView.setFocusable(true);
                listView.setItemsCanFocus(true);
                // The ListView is in multiple-choice mode, but the checkboxes shown come from
                // mSelectedItemList in bindView, not from the ListView's own checked state.
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                // Click listener to list.
                listView.setOnItemClickListener(this);
                listView.requestFocus();
            }

            // Inflate action mode view
            mActionModeCustomView = layoutInflater.inflate(
                    R.layout.dtcp_multi_selection_actionmodeview, null);
            // Makes the new view current and attaches mDataSetObserver to its adapter, which
            // getCursor and the observer depend on.
            useSubView(mMultiSelectionView);
            if (adapterObj != null) {
                adapterObj.notifyDataSetChanged();
            }
            // Reads free space and starts the action mode first, then listens for mount changes so
            // mAvailableSize follows the storage.
            checkCurrentStorage();
            registerMediaMountStatusReceiver();
        }
    }

    public void startSubView(String objectId, Cursor cursor,
            int nowPlayingInfoType) {
    }

    public void startSubView(String objectId, Cursor cursor, int selectedPosition, int topDistance,
            int itemsRefreshRangeMax, int itemsRefreshRangeMin) {
    }

    /**
     * Hides the previous sub view and moves mDataSetObserver to the new one, so only the visible
     * view's adapter is observed; a null view changes nothing.
     */
    public void useSubView(View view) {
        if (view != null) {
            if (mCurrentSubView != null) {
                mCurrentSubView.setVisibility(View.INVISIBLE);
                unregisterDataSetObserver(mCurrentSubView);
            }
            mCurrentSubView = view;
            registerDataSetObserver(mCurrentSubView);
            mCallback.bringChildToFrontFromSubFrameLayout(mCurrentSubView);
            mCurrentSubView.setVisibility(View.VISIBLE);
            mCallback.requestFocusFromSubFrameLayout();
        }
    }

    public void useSubView(View view, boolean removeDirectly) {
        // nop.
    }

    /**
     * Shows the selection view again and re-runs the adapter cursor's query so the list and
     * mDataSetObserver see fresh data.
     */
    public void refreshSubView() {
        if (mMultiSelectionView != null) {
            // refresh here
            useSubView(mMultiSelectionView);
            Cursor cursor = getCursor();
            if (cursor != null && !cursor.isClosed()) {
                cursor.requery();
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // nop.
        return false;
    }

    public void changeMenuItemInfo(Menu menu) {
        // nop.
    }

    /**
     * Rebinds the visible rows after a configuration change unless an error view covers the list.
     */
    public void onConfigurationChanged(Configuration newConfig, boolean errorViewVisible) {
        if (!errorViewVisible) {
            notifyDataSetChanged();
        }
    }

    /**
     * Leaves the screen without switching view mode: state is reset, mCurrentActionMode is
     * forgotten so a later header starts a new one, and the activity bars are shown again.
     */
    public void onBackPressed() {
        reset();
        mCurrentActionMode = null;
        mCallback.setSubTitleVisibility(View.VISIBLE);
        mCallback.setActionBarVisibility(View.VISIBLE);
    }

    /**
     * Frees the objects and unregistering observers.
     */
    private void reset() {
        // Totals are zeroed and the lists cleared in place, so the same list objects stay in use
        // by bindView and the handlers.
        mAllSelected = false;
        mTotalSelectedSize = 0;
        mAvailableSize = 0;
        if (mMediaMountStatusReceiverRegistered) {
            mContextWrapper.unregisterReceiver(mMediaMountStatusReciever);
            mMediaMountStatusReceiverRegistered = false;
        }

        // The observer is detached before the view is removed and mCurrentSubView is cleared; from
        // then on getCursor returns null until useSubView installs a new view.
        if (mCurrentSubView != null) {
            mCurrentSubView.setVisibility(View.INVISIBLE);
            unregisterDataSetObserver(mCurrentSubView);
        }

        if (mCurrentSubView != null) {
            mCallback.removeView(mCurrentSubView);
            mCurrentSubView = null;
        }
        if (mSelectedItemList != null) {
            mSelectedItemList.clear();
        }
        if (mSelectedUnknownSizeItemList != null) {
            mSelectedUnknownSizeItemList.clear();
        }
        if (mUndownloadableItemList != null) {
            mUndownloadableItemList.clear();
        }
    }

    /**
     * Posts the shared refresh task to the UI thread, so the worker threads and dialog runnables
     * can call this without touching the ListView directly.
     */
    public void notifyDataSetChanged() {
        mCallback.runOnUiThread(mNotifyDataSetChangedTask);
    }

    public int changeListGridMode() {
        return 0;
    }

    public boolean isQuerying() {
        return false;
    }

    public int getViewMode() {
        return 5;
    }

    public boolean isFinishing() {
        return mCallback.isFinishing();
    }

    public boolean isForeground() {
        return mCallback.isForeground();
    }

    /**
     * Handles both buttons: Download starts StartDownloadTask on the adapter cursor, Select All
     * either starts the marking walk or cancels all marks.
     */
    public void onClick(View view) {
        // Download button
        if (view != null && view.getId() == R.id.dtcp_download) {
            // The flag blocks another task until onPostExecute resets it.
            if (!isDownloadButtonClicked) {
                isDownloadButtonClicked = true;
                Cursor cursor = getCursor();
                if (cursor != null) {
                    StartDownloadTask startDownload = new StartDownloadTask(mContextWrapper, cursor);
                    // The three null arguments are ignored; doInBackground takes no input and
                    // reads the marked positions and mCursor.
                    startDownload.execute((Void) null, (Void) null, (Void) null);
                }
            }
        }
        // Select All button
        if (view != null && view.getId() == R.id.dtcp_selectall) {
            // "Select All"->"Cancel"->"Select All" case.
            mSelectedItemList.clear();
            mSelectedUnknownSizeItemList.clear();
            mTotalSelectedSize = 0;
            // Marking branch: the marking dialog stays up while the multi-select worker walks the
            // rows from position 0 until the walk ends or a row raises a dialog or error.
            if (!mAllSelected && mButtonDownload != null) {
                Cursor cursor = getCursor();
                if (cursor != null && !cursor.isClosed()) {
                    if (mMultiSelectHandlerThread == null) {
                        mMultiSelectHandlerThread = new HandlerThread(
                                DtcpDownloadView.class.getSimpleName()
                                        + "$MultiSelectHandler");
                        mMultiSelectHandlerThread.start();

                        mMultiSelectHandler = new MultiSelectHandler(
                                mMultiSelectHandlerThread.getLooper());
                    }

                    showMarkingDialog();
                    sendStartMarkAllMessage(0);
                }
            // "Cancel" case.
            } else if (mAllSelected && mButtonDownload != null) {
                // Cancel branch: calling setHeaderMode for action mode and then for the progress
                // bar refreshes both header areas with the zeroed total and leaves mHeaderMode on
                // the progress bar.
                mFileSizeProgressBar.setVisibility(View.VISIBLE);
                setHeaderMode(HEADER_MODE_ACTION_MODE);
                setHeaderMode(HEADER_MODE_PROGRESS_BAR);
                // With mAllSelected false and the lists empty, the refresh makes bindView draw
                // every checkbox unchecked.
                mButtonDownload.setEnabled(false);
                mAllSelected = false;
                mButtonSelectAll.setText(R.string.downloader_strings_selectall_button_txt);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Rows failing isDownloadable are only recorded. For others, an unsupported row shows error
     * 20; a marked row is unmarked; a video row passing isMTDtcpIpMimeType goes to
     * SingleSelectHandler for the database and copy-time checks off the UI thread; any other row
     * is marked at once.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
        String clazz = LibraryUtil.getStringColumn(cursor, DlnaCdsStore.CLASS);
        String recordedTime = LibraryUtil.getStringColumn(cursor, DlnaCdsStore.DATE);
        String duration = LibraryUtil.getFormatedDuration(cursor);
        String protocolInfo = LibraryUtil.getStringColumn(cursor, DlnaCdsStore.PROTOCOLINFO);

        if (clazz != null && LibraryUtil.isDownloadable(clazz, recordedTime, duration, protocolInfo)) {
            // Removes by value because the argument is an Integer, so a row that is now
            // downloadable leaves the undownloadable list.
            mUndownloadableItemList.remove(Integer.valueOf(position));

            Boolean isInstalledOdekake = LibraryUtil.isOdekakeInstalled(mContextWrapper);
            if (!LibraryUtil.isSupportToDownload(cursor, protocolInfo, isInstalledOdekake)) {
                dismissMarkingDialog();
                mCallback.showErrorDialog(20);
                return;
            }

            DlnaDataSourceImpl ds = new DlnaDataSourceImpl(cursor);

            // A size of -1 means unknown; selectFile and unSelectFile treat that value specially.
            long fileSize = LibraryUtil.getClearTextSize(cursor, ds.getLocator());
            if (mSelectedItemList.contains(position)) {
                unSelectFile(fileSize, Integer.valueOf(position));
            } else {

                // check video item
                if (clazz.startsWith(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)) {

                    if ((protocolInfo != null)
                            && (LibraryUtil.isMTDtcpIpMimeType(cursor))) {

                        if (mSingleSelectHandler != null) {
                            // The current row is copied into its own cursor because the adapter
                            // cursor keeps moving as the list binds rows; SingleSelectHandler
                            // closes the copy when done.
                            Cursor preProcessedCursor = LibraryUtil
                                    .cloneTheCurrentRowOfCursor(cursor);
                            Message msg = mSingleSelectHandler
                                    .obtainMessage(MSG_START_SINGLE_SELECT,
                                            preProcessedCursor);
                            Bundle bundle = new Bundle();
                            bundle.putLong(FILE_SIZE_KEY, fileSize);
                            bundle.putInt(POSITION_KEY, Integer.valueOf(position));
                            msg.setData(bundle);
                            mSingleSelectHandler.sendMessage(msg);
                        }
                    } else {
                        selectFile(fileSize, Integer.valueOf(position));
                    }
                } else {
                    selectFile(fileSize, Integer.valueOf(position));
                }
            }
        } else {
            // The contains check keeps each position in the undownloadable list at most once, so
            // the count in bindView is not inflated by repeated taps.
            if (!mUndownloadableItemList.contains(Integer.valueOf(position))) {
                mUndownloadableItemList.add(Integer.valueOf(position));
            }
        }
    }

    /**
     * Check copy time method.
     *
     * @param currentIndex Current index.
     * @param copyTime Copy time.
     * @param fileSize File size.
     * @param isFromMultiSelect Flag of Multi select.
     * @return The result of check return true, else return false.
     */
    private boolean checkCopyTime(Integer currentIndex, int copyTime, final long fileSize,
            boolean isFromMultiSelect) {
        boolean retVal = false;
        if (copyTime > 1) {
            retVal = selectFile(fileSize, currentIndex);
        } else if (copyTime == 1) {
            // Show unmovable information dialog.
            String currentServerName;
            // Falls back to the default server name text when mServerFn is null or empty.
            if (mServerFn != null && mServerFn.length() > 0) {
                currentServerName = mServerFn;
            } else {
                currentServerName = mContextWrapper
                        .getString(R.string.bdr_move_popup_server_default_name_txt);
            }
            String warningMessage = String.format(mContextWrapper
                    .getString(R.string.bdr_move_dialog_copy_time_info_txt), currentServerName);

            if (isFromMultiSelect) { // for Multi selection case
                showCopyTimeWarningDialogForMultiSelect(warningMessage, fileSize, currentIndex);
            } else { // for Single selection case
                showCopyTimeWarningDialogForSingleSelect(warningMessage, fileSize, currentIndex);
            }
        } else {
            // Show unmovable warning or error dialog "-" case.
            String warningMessage = mContextWrapper
                    .getString(R.string.bdr_move_popup_unknow_copy_count_txt);
            if (isFromMultiSelect) { // for Multi selection case
                showCopyTimeWarningDialogForMultiSelect(warningMessage, fileSize, currentIndex);
            } else { // for Single selection case
                showCopyTimeWarningDialogForSingleSelect(warningMessage, fileSize, currentIndex);
            }
        }
        return retVal;
    }

    /**
     * Check copy time method.
     *
     * @param currentIndex Current index.
     * @param cursor Cursor.
     * @param fileSize File size.
     * @param isFromMultiSelect Flag of Multi select.
     */
    private boolean checkCopyTime(Integer currentIndex, Cursor cursor, long fileSize,
            boolean isFromMultiSelect) {
        // Reads the copy count from the row, then applies the integer overload.
        int copyTime = LibraryUtil.getCopyTime(cursor);
        return checkCopyTime(currentIndex, copyTime, fileSize, isFromMultiSelect);
    }

    /**
     * Single selection for checking copy time.
     *
     * @param warningMessage Warning.
     * @param fileSize File size.
     * @param currentIndex Current index.
     */

    private void showCopyTimeWarningDialogForSingleSelect(final String warningMessage,
            final long fileSize, final int currentIndex) {
        mCallback.runOnUiThread(new Runnable() {
            public void run() {
                mCurrentDlg = DialogUtil.setupAlertDialog(mContextWrapper,
                        R.string.bdr_popup_title_note_txt, warningMessage, new Runnable() {
                            public void run() {
                                selectFile(fileSize, currentIndex);
                                notifyDataSetChanged();
                            }
                        }, true, true);
                dismissMarkingDialog();
                mCurrentDlg.show();
            }
        });
    }

    /**
     * Select file.
     *
     * @param cursor Cursor.
     */
    private void multiSelect(Cursor cursor) {
        if (DEBUG) {
            Log.d(TAG, "multiSelect / in");
        }

        String clazz = LibraryUtil.getStringColumn(cursor, DlnaCdsStore.CLASS);
        String recordedTime = LibraryUtil.getStringColumn(cursor, DlnaCdsStore.DATE);
        String duration = LibraryUtil.getFormatedDuration(cursor);
        String protocolInfo = LibraryUtil.getStringColumn(cursor, DlnaCdsStore.PROTOCOLINFO);

        // Rows failing isDownloadable are recorded by their walk position, the same way
        // onItemClick records them.
        if (clazz == null
                || !LibraryUtil.isDownloadable(clazz, recordedTime, duration, protocolInfo)) {
            if (!mUndownloadableItemList.contains(Integer.valueOf(mCurrentSelectAllIndex))) {
                mUndownloadableItemList.add(Integer.valueOf(mCurrentSelectAllIndex));
            }
            sendStartMarkAllMessage(++mCurrentSelectAllIndex);
        } else {
            mUndownloadableItemList.remove(Integer.valueOf(mCurrentSelectAllIndex));

            // Supported rows are sized through their locator; unsupported rows show a
            // protected-content dialog whose runnable re-shows the marking dialog and moves on to
            // the next row.
            if (LibraryUtil.isSupportToDownload(cursor, protocolInfo,
                    LibraryUtil.isOdekakeInstalled(mContextWrapper))) {
                DlnaDataSourceImpl ds = new DlnaDataSourceImpl(cursor);
                long fileSize = LibraryUtil.getClearTextSize(cursor, ds.getLocator());

                // check video item
                if (clazz.startsWith(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)) {

                    if ((protocolInfo != null)
                            && (LibraryUtil.isMTDtcpIpMimeType(cursor))) {

                        // isInDataBase returns true when it has already shown a dialog for the
                        // row, which then controls the walk; only when it returns false does the
                        // copy-time check run.
                        if (!isInDataBase(cursor, fileSize, mCurrentSelectAllIndex,
                                                    true)) {
                            if (checkCopyTime(mCurrentSelectAllIndex, cursor, fileSize, true)) {
                                sendStartMarkAllMessage(++mCurrentSelectAllIndex);
                            }
                        }
                    } else {
                        if (selectFile(fileSize, mCurrentSelectAllIndex)) {
                            sendStartMarkAllMessage(++mCurrentSelectAllIndex);
                        }
                    }
                } else {
                    if (selectFile(fileSize, mCurrentSelectAllIndex)) {
                        sendStartMarkAllMessage(++mCurrentSelectAllIndex);
                    }
                }
            } else {
                final String errorMessage = mContextWrapper
                        .getString(R.string.bdr_move_dialog_protected_error_txt);
                mCallback.runOnUiThread(new Runnable() {
                    public void run() {
                        mCurrentDlg = DialogUtil.setupAlertDialog(mContextWrapper,
                                R.string.bdr_popup_title_note_txt, errorMessage, new Runnable() {
                                    public void run() {
                                        showMarkingDialog();
                                        sendStartMarkAllMessage(++mCurrentSelectAllIndex);
                                    }
                                }, true, false);
                        dismissMarkingDialog();
                        mCurrentDlg.show();
                    }
                });
                notifyDataSetChanged();
            }
        }
        // The cloned row belongs to this method and is closed on every path before returning.
        cursor.close();
        if (DEBUG) {
            Log.d(TAG, "multiSelect / out");
        }
    }

    /**
     * On confirm the copy-time check runs with the count read before the dialog appeared; in the
     * Select All walk the next row is posted only if that check marked the file at once, otherwise
     * the copy-time dialog's own runnable continues.
     */
    private void showAlreadyDownloadedConfirmDialog(final String errorMessage, final int copyTime,
            final long fileSize, final Integer currentIndex, final boolean isForMulti) {
        mCallback.runOnUiThread(new Runnable() {
            public void run() {
                mCurrentDlg = DialogUtil.setupAlertDialog(mContextWrapper,
                        R.string.bdr_popup_title_note_txt, errorMessage, new Runnable() {
                            public void run() {
                                boolean checkCopyTime = checkCopyTime(currentIndex,
                                        copyTime, fileSize, isForMulti);
                                if (checkCopyTime && isForMulti) {
                                    showMarkingDialog();
                                    sendStartMarkAllMessage(++mCurrentSelectAllIndex);
                                }
                                notifyDataSetChanged();
                            }
                        }, true, true);
                dismissMarkingDialog();
                mCurrentDlg.show();
            }
        });
        notifyDataSetChanged();
    }

    /**
     * This method shows an exception alert dialog at copy time check.
     *
     * @param errorMessage The string of an error message.
     * @param fileSize The file size value.
     */
    private void showCopyTimeWarningDialogForMultiSelect(final String errorMessage,
            final long fileSize, final int currentIndex) {
        mCallback.runOnUiThread(new Runnable() {
            public void run() {
                mCurrentDlg = DialogUtil.setupAlertDialog(mContextWrapper,
                        R.string.bdr_popup_title_note_txt, errorMessage, new Runnable() {
                            public void run() {
                                Cursor cursor = getCursor();
                                if (cursor == null) {
                                    return;
                                }
                                if (selectFile(fileSize, currentIndex)) {
                                    if (currentIndex == cursor.getCount() - 1) {
                                        notifyDataSetChanged();
                                    } else {
                                        showMarkingDialog();
                                        sendStartMarkAllMessage(++mCurrentSelectAllIndex);
                                    }
                                } else {
                                    notifyDataSetChanged();
                                }
                            }
                        }, true, true);
                dismissMarkingDialog();
                mCurrentDlg.show();
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Select method.
     *
     * @param fileSize File size.
     * @param currentIndex Current index.
     */
    private boolean selectFile(long fileSize, Integer currentIndex) {
        boolean fileSelected = true;
        if ((StorageProperty.getCurrentStorageMode() == 1
                && mStorageProperty.isInternalStorageAvailable())
                || (StorageProperty.getCurrentStorageMode() == 2
                        && mStorageProperty.isExternalCardAvailable())) {
            // file size is known.
            if (fileSize != -1) {
                fileSize = StorageProperty.getEnlargedSize(fileSize);
                if (StorageProperty.isExceedLimitationSize(fileSize)) {
                    dismissMarkingDialog();
                    mCallback.showErrorDialog(15);
                    fileSelected = false;
                    notifyDataSetChanged();
                } else if (mTotalSelectedSize + fileSize >= mAvailableSize) {
                    dismissMarkingDialog();
                    mCallback.showErrorDialog(14);
                    fileSelected = false;
                    notifyDataSetChanged();
                } else {
                    mTotalSelectedSize += fileSize;
                    mSelectedItemList.add(currentIndex);
                    notifyDataSetChanged();
                }
            } else {
                // file size is unknown.
                mSelectedItemList.add(currentIndex);
                mSelectedUnknownSizeItemList.add(currentIndex);
                notifyDataSetChanged();
            }
        } else {
            dismissMarkingDialog();
            mCallback.showErrorDialog(16);
            fileSelected = false;
            notifyDataSetChanged();
        }
        return fileSelected;
    }

    /**
     * Check if download item is already in progress of downloading
     */
    private boolean isInDataBase(Cursor cursor, final long fileSize,
            final Integer currentIndex, boolean isForMulti) {
        int copyTime = LibraryUtil.getCopyTime(cursor);
        String[] projection = {
                "bdr_uri",
                "download_state"
        };

        DlnaDataSourceImpl ds = new DlnaDataSourceImpl(ContentQueryUtil.getResMap(cursor),
                ContentQueryUtil.getMetadataMap(cursor), LibraryUtil.getDtcpDownloaderPriorityComparator());
        String contentUri = ds.getLocator();

        String where = "bdr_uri = ?";
        // String.valueOf turns a null locator into the text "null" instead of passing null as a
        // selection argument.
        String[] selectionArgs = { String.valueOf(contentUri) };
        Cursor dataBaseCursor = null;

        try {
            dataBaseCursor = mContextWrapper.getContentResolver().query(
                    DtcpIpStore.EXTERNAL_CONTENT_URI,
                    projection, where, selectionArgs,
                    null);
            boolean isInputState = false;
            boolean isDownloadCompleted = false;

            // Every matching record is scanned, so states from several records for the same URI
            // combine into the two flags.
            if (dataBaseCursor != null && dataBaseCursor.moveToFirst()) {
                String strState = null;
                do {
                    strState = LibraryUtil.getStringColumn(dataBaseCursor,
                            "download_state");
                    if (strState != null) {
                        switch (Integer.valueOf(strState)) {
                            case 2:
                            case 3:
                                isInputState = true;
                                break;
                            case 5:
                                isDownloadCompleted = true;
                                break;
                            default:
                                break;
                        }
                    }
                } while (dataBaseCursor.moveToNext());
            }

            // The waiting state wins: if records are in both states only the waiting path runs.
            // Its Select All dialog skips the row without marking it and posts the next index.
            if (isInputState) {
                if (isForMulti) {
                    final String errorMessage = mContextWrapper
                            .getString(R.string.bdr_move_dialog_already_waiting_error_txt);
                    mCallback.runOnUiThread(new Runnable() {
                        public void run() {
                            mCurrentDlg = DialogUtil.setupAlertDialog(mContextWrapper,
                                    R.string.bdr_popup_title_note_txt, errorMessage, new Runnable() {
                                        public void run() {
                                            sendStartMarkAllMessage(++mCurrentSelectAllIndex);
                                        }
                                    }, true, false);
                            dismissMarkingDialog();
                            mCurrentDlg.show();
                        }
                    });
                } else {
                    dismissMarkingDialog();
                    mCallback.showErrorDialog(19);
                }
                notifyDataSetChanged();
                return true;
            }

            // Show already downloaded confirmation dialog.
            if (!isDownloadCompleted) {
                return false;
            }
            String errorMessage = mContextWrapper
                    .getString(R.string.bdr_move_dialog_already_downloaed_confirm_txt);
            showAlreadyDownloadedConfirmDialog(errorMessage, copyTime, fileSize, currentIndex,
                    isForMulti);
            notifyDataSetChanged();
            return true;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException when query database" + e.getMessage());
            return false;
        } finally {
            if (dataBaseCursor != null) {
                dataBaseCursor.close();
            }
        }
    }

    /**
     * Un-Select file.
     *
     * @param fileSize File size.
     * @param currentIndex The current index.
     */
    private void unSelectFile(long fileSize, Integer currentIndex) {
        mSelectedItemList.remove(currentIndex);

        // progress
        if (fileSize == -1) {
            mSelectedUnknownSizeItemList.remove(currentIndex);
        } else if (mSelectedItemList.size() == 0) {
            mTotalSelectedSize = 0;
        } else {
            mTotalSelectedSize -= StorageProperty.getEnlargedSize(fileSize);
        }
        notifyDataSetChanged();

        // With no unknown sizes left the bar returns and both header areas are refreshed;
        // otherwise the bar stays hidden and only the action-mode texts change.
        if (mSelectedUnknownSizeItemList.size() == 0) {
            mFileSizeProgressBar.setVisibility(View.VISIBLE);
            setHeaderMode(HEADER_MODE_PROGRESS_BAR);
            setHeaderMode(HEADER_MODE_ACTION_MODE);
        } else {
            mFileSizeProgressBar.setVisibility(View.GONE);
            setHeaderMode(HEADER_MODE_ACTION_MODE);
        }

        // With nothing marked the Download button is disabled again, since bindView only ever
        // enables it.
        if (mSelectedItemList.size() == 0) {
            mFileSizeProgressBar.setVisibility(View.VISIBLE);
            setHeaderMode(HEADER_MODE_ACTION_MODE);
            mButtonDownload.setEnabled(false);
        }

        if (mAllSelected) {
            mButtonSelectAll.setText(R.string.downloader_strings_selectall_button_txt);
            mAllSelected = false;
        }
    }

    /**
     * Child views of one list row, cached in the row's tag so bindView looks them up once per
     * recycled view.
     */
    private static final class ViewHolder {
        TextView titleView;
        TextView metaDateView;
        CheckBox checkBox;
        ImageView imageView;
        TextView sizeView;
    }

    /**
     * Check current storage state.
     */
    private void checkCurrentStorage() {
        mAvailableSize = 0;
        if (StorageProperty.getCurrentStorageMode() == 1) {
            if (mStorageProperty.isInternalStorageAvailable()) {
                mAvailableSize = mStorageProperty.getInternalStorageAvailableSize();
            } else {
                dismissMarkingDialog();
                mCallback.showErrorDialog(16);
                mButtonDownload.setEnabled(false);
            }
        } else if (StorageProperty.getCurrentStorageMode() == 2) {
            if (mStorageProperty.isExternalCardAvailable()) {
                mAvailableSize = mStorageProperty.getExternalCardAvailableSize();
            } else {
                dismissMarkingDialog();
                mCallback.showErrorDialog(16);
                mButtonDownload.setEnabled(false);
            }
        }
        mFileSizeProgressBar.setVisibility(View.VISIBLE);
        setHeaderMode(HEADER_MODE_ACTION_MODE);
        setHeaderMode(HEADER_MODE_PROGRESS_BAR);
    }

    /**
     * Get Cursor data.
     */
    private Cursor getCursor() {
        if (mCurrentSubView != null) {
            ListView listView = (ListView) mCurrentSubView.findViewById(R.id.dtcp_listView);
            if (listView != null) {
                DtcpDownloadAdapter adapterObj = (DtcpDownloadAdapter) listView.getAdapter();
                if (adapterObj != null) {
                    return adapterObj.getCursor();
                }
            }
        }
        return null;
    }

    /**
     * The adapter's observable throws IllegalStateException when the same observer is registered
     * twice, so a repeated useSubView on one view only logs.
     */
    private void registerDataSetObserver(View view) {
        if (view != null) {
            ListView listView = (ListView) view.findViewById(R.id.dtcp_listView);
            if (listView != null) {
                DtcpDownloadAdapter adapterObj = (DtcpDownloadAdapter) listView.getAdapter();
                if (adapterObj != null) {
                    try {
                        adapterObj.registerDataSetObserver(mDataSetObserver);
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "Observer " + mDataSetObserver + " is already registered.");
                    }
                }
            }
        }
    }

    /**
     * Likewise, unregistering an observer that is not registered throws IllegalStateException,
     * which is logged and ignored.
     */
    private void unregisterDataSetObserver(View view) {
        if (view != null) {
            ListView listView = (ListView) view.findViewById(R.id.dtcp_listView);
            if (listView != null) {
                DtcpDownloadAdapter adapterObj = (DtcpDownloadAdapter) listView.getAdapter();
                if (adapterObj != null) {
                    try {
                        adapterObj.unregisterDataSetObserver(mDataSetObserver);
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "Observer " + mDataSetObserver + " was not registered.");
                    }
                }
            }
        }
    }

    /**
     * Switches the ImageView which is corresponding to the current item.
     */
    private void switchImageView(Cursor cursor, final String clazz, ViewHolder holder) {
        holder.imageView.setVisibility(View.VISIBLE);
        if (clazz != null
                && (clazz.startsWith(DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM) || clazz
                        .startsWith(DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM))) {

            Bitmap bm = mThumbRequester.getThumbnailAsync(cursor, mCurrentObjId,
                    "JPEG_TN");
            if (bm != null) {
                holder.imageView.setImageBitmap(bm);
            } else if (clazz.startsWith(DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM)) {
                holder.imageView.setImageResource(R.drawable.dlna_cds_list_photo_icn);
            } else if (clazz.startsWith(DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM)) {
                holder.imageView.setImageResource(R.drawable.dlna_cds_list_music_icn);
            }
        } else {
            holder.imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the visibility of metaDateView and sizeView.
     */
    private void switchMetaDataView(ViewHolder holder, String clazz, Cursor cursor) {
        holder.metaDateView.setVisibility(View.GONE);
        holder.sizeView.setVisibility(View.GONE);

        if (clazz != null) {
            DlnaDataSourceImpl ds = new DlnaDataSourceImpl(cursor);
            long size = LibraryUtil.getClearTextSize(cursor, ds.getLocator());
            if (size != -1) {
                String strSize = StorageProperty.getFormatedSize(size);
                holder.sizeView.setText(strSize);
                holder.sizeView.setVisibility(View.VISIBLE);
            }
            if (clazz.contains(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)
                    || clazz.contains(DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM)) {
                String duration = LibraryUtil.getFormatedDuration(cursor);
                String strFormatedDuration = "--:--:--";
                if (duration != null && duration.length() > 0) {
                    strFormatedDuration = duration;
                }
                holder.metaDateView.setText(strFormatedDuration);
                holder.metaDateView.setVisibility(View.VISIBLE);
            } else if (clazz.contains(DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM)) {
                String recordedTime = LibraryUtil
                        .getStringColumn(cursor, DlnaCdsStore.DATE);
                String strFormatedRecordedTime = LibraryUtil.formatRecordedTime(recordedTime);
                holder.metaDateView.setText(strFormatedRecordedTime);
                holder.metaDateView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Registers MediaMountStatusReceiver.
     */
    private void registerMediaMountStatusReceiver() {
        IntentFilter mfilter = new IntentFilter();
        mfilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mfilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mfilter.addDataScheme("file");
        if (!mMediaMountStatusReceiverRegistered) {
            mContextWrapper.registerReceiver(mMediaMountStatusReciever, mfilter);
            mMediaMountStatusReceiverRegistered = true;
        }
    }

    /**
     * Reloads MediaStorage.
     * @param uri
     */
    private void mountStorage(Uri uri) {
        mTotalSelectedSize = 0;

        if (uri.equals(Uri.parse("file://"
                + mStorageProperty.getInternalStoragePath())) &&
                StorageProperty.getCurrentStorageMode() == 1) {
            mAvailableSize = mStorageProperty.getInternalStorageAvailableSize();
        } else if (uri.equals(Uri.parse("file://"
                + mStorageProperty.getExternalCardPath())) &&
                StorageProperty.getCurrentStorageMode() == 2) {
            mAvailableSize = mStorageProperty.getExternalCardAvailableSize();
        }

        mFileSizeProgressBar.setVisibility(View.VISIBLE);
        setHeaderMode(HEADER_MODE_PROGRESS_BAR);
    }

    /**
     * Only unmounting the volume the current mode writes to matters: all marks and totals are
     * cleared, Download is disabled and the storage bar hidden until a mount restores the free
     * size.
     */
    private void unmountStorage(Uri uri) {
        if ((uri.equals(Uri.parse("file://"
                + mStorageProperty.getInternalStoragePath()))
                && (StorageProperty.getCurrentStorageMode() == 1))
                || (uri.equals(Uri.parse("file://"
                + mStorageProperty.getExternalCardPath())) &&
                StorageProperty.getCurrentStorageMode() == 2)) {
            mSelectedItemList.clear();
            mSelectedUnknownSizeItemList.clear();
            mTotalSelectedSize = 0;
            mAvailableSize = 0;
            mAllSelected = false;
            mButtonSelectAll.setText(R.string.downloader_strings_selectall_button_txt);
            mButtonDownload.setEnabled(false);
            mFileSizeProgressBar.setVisibility(View.GONE);
            setHeaderMode(HEADER_MODE_ACTION_MODE);
            notifyDataSetChanged();
        }
    }

    /**
     * Runs when the action mode is destroyed or after a download with no action mode: the screen
     * is reset, the activity bars return, the state manager switches to view mode 1 and restarts
     * the sub view for mCurrentObjId, and the progress bar is hidden.
     */
    private void destroyHandling() {
        reset();
        mCurrentActionMode = null;
        mCallback.setSubTitleVisibility(View.VISIBLE);
        mCallback.setActionBarVisibility(View.VISIBLE);

        mStateManagerCallback.setViewMode(1, true);
        mStateManagerCallback.startSubView(mCurrentObjId);
        mCallback.setVisivilityForProgressBar(false);
    }

    /**
     * Progress-bar mode shows the selected total and the remaining free size, and sets the bar
     * ratio total/available, e.g. 250 of 1000 gives 0.25; the ratio is skipped while available is
     * 0, which would give NaN or infinity. Action mode starts the action mode once and shows
     * either the selected count or the unknown-size texts with free size.
     */
    private void setHeaderMode(int headerMode) {
        mHeaderMode = headerMode;
        switch (mHeaderMode) {
            case HEADER_MODE_PROGRESS_BAR:
                mUsedStorageText.setText(String.format(mContextWrapper
                        .getString(R.string.bdr_move_progressbar_seleted_file_txt),
                        StorageProperty.getFormatedSize(mTotalSelectedSize)));
                mFreeStorageText.setText(String.format(mContextWrapper
                        .getString(R.string.bdr_move_progressbar_free_size_txt),
                        StorageProperty.getFormatedSize(mAvailableSize - mTotalSelectedSize)));
                if (mAvailableSize != 0) {
                    mFileSizeProgressBar
                            .setRatios((float) (mTotalSelectedSize / mAvailableSize));
                }
                break;
            case HEADER_MODE_ACTION_MODE:
                if (mCurrentActionMode == null) {
                    mCurrentActionMode = mCallback
                            .startCdsActionMode(mItemSelectionActionModeCallback);
                }
                TextView size1 = (TextView) mActionModeCustomView.findViewById(R.id.selected_size);
                TextView size2 = (TextView) mActionModeCustomView.findViewById(R.id.free_size);
                if (mSelectedUnknownSizeItemList.size() == 0) {
                    size1.setText(String.format(
                            mContextWrapper.getString(R.string.bdr_move_progressbar_seleted_file_txt),
                            mSelectedItemList.size()));
                    size2.setVisibility(View.GONE);
                } else {
                    size1.setText(mContextWrapper.getString(R.string.bdr_move_multi_select_select_file_txt)
                            + mContextWrapper.getString(R.string.bdr_move_multi_select_unknow_txt));
                    size2.setText(mContextWrapper.getString(R.string.bdr_move_multi_select_free_size_txt)
                            + StorageProperty.getFormatedSize(mAvailableSize - mTotalSelectedSize));
                    size2.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Send start mark all message method.
     */
    private void sendStartMarkAllMessage(int index) {
        Cursor originalCursor = getCursor();
        mCurrentSelectAllIndex = index;
        if (originalCursor != null) {
            if (originalCursor.moveToPosition(index)) {
                Cursor newCursor = LibraryUtil.cloneTheCurrentRowOfCursor(originalCursor);
                Message msg = new Message();
                msg.what = MSG_START_MULTI_SELECT;
                msg.obj = newCursor;
                mMultiSelectHandler.sendMessage(msg);
            } else {
                Log.d(TAG, "Mark All finished!");
                dismissMarkingDialog();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Show Marking dialog.
     */
    private void showMarkingDialog() {
        // ProgressDialog.show both creates and shows the dialog the first time; later calls show
        // the same instance again.
        if (mMarkingDialog == null) {
            mMarkingDialog = ProgressDialog.show(mContextWrapper, "",
                    mContextWrapper.getString(
                            R.string.bdr_strings_download_mark_all_marking_txt), true);
        }
        mMarkingDialog.show();
    }

    /**
     * Dismiss Marking dialog.
     */
    private void dismissMarkingDialog() {
        // Dismisses only a dialog that is showing, so error paths can call this whether or not a
        // walk is running.
        if (mMarkingDialog != null && mMarkingDialog.isShowing()) {
            mMarkingDialog.dismiss();
        }
    }

    @Override
    public void setVisibility(int visiable) {
        if (mCurrentSubView != null)
            mCurrentSubView.setVisibility(visiable);

    }

    @Override
    public void setSwitchMenuItemEnable(boolean enable) {
    }

    private class DtcpDownloadAdapter extends SimpleCursorAdapter {

        public DtcpDownloadAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
                int flags) {
            super(context, layout, c, from, to, flags);
        }

        /**
         * Besides drawing the row, every bind updates shared state: the undownloadable list, the
         * header texts, the all-selected flag and the Download button. These updates repeat for
         * each visible row on every refresh.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (view == null || cursor == null) {
                return;
            }

            final int position = cursor.getPosition();
            final String clazz = LibraryUtil.getStringColumn(cursor, DlnaCdsStore.CLASS);
            String title = LibraryUtil.getFilteredTitle(cursor);
            final String recordedTime = LibraryUtil.getStringColumn(cursor, DlnaCdsStore.DATE);
            String duration = LibraryUtil.getFormatedDuration(cursor);
            String protocolInfo = LibraryUtil.getStringColumn(cursor,
                    DlnaCdsStore.PROTOCOLINFO);

            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.titleView = (TextView) view.findViewById(R.id.dtcp_item_title);
                holder.metaDateView = (TextView) view.findViewById(R.id.dtcp_item_metadata);
                holder.checkBox = (CheckBox) view.findViewById(R.id.dtcp_checkbox);
                holder.imageView = (ImageView) view.findViewById(R.id.dtcp_itemthumb);
                holder.sizeView = (TextView) view.findViewById(R.id.dtcp_item_size);
                view.setTag(holder);
            }

            holder.titleView.setText(title);
            if (clazz != null
                    && LibraryUtil.isDownloadable(clazz, recordedTime, duration, protocolInfo)) {
                mUndownloadableItemList.remove(Integer.valueOf(position));
                holder.checkBox.setVisibility(View.VISIBLE);
                // A row is checked when everything is selected or its position is in
                // mSelectedItemList.
                if (mAllSelected || mSelectedItemList.contains(Integer.valueOf(position))) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            } else {
                if (!mUndownloadableItemList.contains(Integer.valueOf(position))) {
                    mUndownloadableItemList.add(Integer.valueOf(position));
                }
                holder.checkBox.setVisibility(View.GONE);
            }

            // Unknown sizes hide the storage bar and leave only the action-mode header; otherwise
            // both header areas are refreshed with the current totals.
            if (mSelectedUnknownSizeItemList.size() == 0) {
                mFileSizeProgressBar.setVisibility(View.VISIBLE);
                setHeaderMode(HEADER_MODE_PROGRESS_BAR);
                setHeaderMode(HEADER_MODE_ACTION_MODE);
            } else {
                mFileSizeProgressBar.setVisibility(View.GONE);
                setHeaderMode(HEADER_MODE_ACTION_MODE);
            }

            // All is selected when the row count minus the undownloadable positions equals the
            // marked count; undownloadable positions only join as rows are bound or tapped.
            // Example: 10 rows, 2 undownloadable and 8 marked switch the button to the unselect
            // text.
            Cursor listcursor = getCursor();
            if (listcursor != null && listcursor.getCount() - mUndownloadableItemList.size()
                    == mSelectedItemList.size()) {
                mButtonSelectAll.setText(R.string.downloader_strings_unselectall_button_txt);
                mAllSelected = true;
            }

            if (mSelectedItemList.size() != 0) {
                mButtonDownload.setEnabled(true);
            }

            // Containers and rows without a class get the folder icon and no metadata; other items
            // get thumbnails and size or date text.
            if (clazz != null && !clazz.startsWith(DlnaCdsStore.OBJECT_CONTAINER)) {
                switchImageView(cursor, clazz, holder);
                switchMetaDataView(holder, clazz, cursor);
            } else {
                holder.imageView.setImageResource(R.drawable.dlnalib_cds_list_folder_icn);
                holder.imageView.setVisibility(View.VISIBLE);
                holder.metaDateView.setVisibility(View.GONE);
                holder.sizeView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Media mount status receiver.
     */
    private BroadcastReceiver mMediaMountStatusReciever = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (context != null && intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                Uri uri = intent.getData();
                if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    mountStorage(uri);
                } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    unmountStorage(uri);
                }
            }
        }
    };

    /**
     * Runable of Set Data change
     */
    private Runnable mNotifyDataSetChangedTask = new Runnable() {
        public void run() {
            if (mCurrentSubView != null) {
                ListView listView = (ListView) mCurrentSubView.findViewById(R.id.dtcp_listView);
                if (listView != null) {
                    DtcpDownloadAdapter adapterObj =
                        (DtcpDownloadAdapter) listView.getAdapter();
                    if (adapterObj != null) {
                        adapterObj.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Data set observer for DTCP download.
     */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {

        public void onChanged() {
            Cursor cursor = getCursor();
            if (cursor != null) {
                Bundle bundle = cursor.getExtras();
                if (bundle != null) {
                    String browseStatus =
                            bundle.getString("BrowseStatus");
                    int error = bundle.getInt("BrowseError");
                    if ("ABORTED".equals(browseStatus)
                            && error != 0) {
                        mCallback.showErrorMessage(9);
                    }
                    if ("FINISHED".equals(browseStatus) || "OK".equals(browseStatus)) {
                        mButtonSelectAll.setEnabled(true);
                        mButtonSelectAll.setText(R.string.downloader_strings_selectall_button_txt);
                    }
                }
            }
        }
    };

    /**
     * Action mode callback for DTCP download.
     */
    private ActionMode.Callback mItemSelectionActionModeCallback = new ActionMode.Callback() {

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setCustomView(mActionModeCustomView);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return true;
        }

        public void onDestroyActionMode(ActionMode mode) {
            destroyHandling();
        }
    };

    /**
     * Start Download Task, This task is an asyncrhonized way to download data.
     */
    private class StartDownloadTask extends AsyncTask<Void, Void, Void> {

        private final Context mContext;
        /**
         * The adapter cursor at the time of the tap; the background work moves it to each marked
         * position.
         */
        private Cursor mCursor;

        public StartDownloadTask(Context context, Cursor cursor) {
            mContext = context;
            mCursor = cursor;
        }

        @Override
        protected Void doInBackground(Void... params) {
            startMultiDownload();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Finishing the action mode triggers onDestroyActionMode, which calls destroyHandling,
            // so both branches end the same way.
            if (mCurrentActionMode != null) {
                mCurrentActionMode.finish();
            } else {
                destroyHandling();
            }
            isDownloadButtonClicked = false;
        }

        @Override
        protected void onPreExecute() {
            mCallback.setVisivilityForProgressBar(true);
            Toast toast = Toast.makeText(mContextWrapper,
                    R.string.bdr_move_strings_start_download_toast_txt,
                    Toast.LENGTH_LONG);
            toast.show();
        }

        /**
         * Only marked video-class rows that have protocol info are submitted; other rows are
         * skipped. Rows passing isMTDtcpIpMimeType become DtcpIpDownloadParameter entries for the
         * DTCP service, and the rest become sub-jobs of one DownloadJobInfo sent to
         * MediaDownloadServiceImpl.
         */
        private void startMultiDownload() {
            if (DEBUG) {
                Log.d(TAG, "startMultiDownload in");
            }
            int cdsItemCount = 0;
            List<DtcpIpDownloadParameter> odekakeList =  new ArrayList<DtcpIpDownloadParameter>();
            DownloadJobInfo info = new DownloadJobInfo(1,
                    mServerUdn, mServerFn, 2);
            for (int i = 0; i < mSelectedItemList.size(); ++i) {
                if (mCursor != null && mCursor.moveToPosition(mSelectedItemList.get(i))) {
                    String clazz = LibraryUtil.getStringColumn(mCursor,
                            DlnaCdsStore.CLASS);
                    String title = LibraryUtil.getFilteredTitle(mCursor);
                    if (clazz != null && clazz.startsWith(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)) {
                        String protocolInfo = LibraryUtil.getStringColumn(mCursor,
                                DlnaCdsStore.PROTOCOLINFO);
                        if (protocolInfo != null) {
                            if (LibraryUtil.isMTDtcpIpMimeType(mCursor)) {
                                String contentType;
                                String contentUri;
                                long fileSize;
                                DlnaDataSourceImpl ds = new DlnaDataSourceImpl(
                                        ContentQueryUtil.getResMap(mCursor),
                                        ContentQueryUtil.getMetadataMap(mCursor),
                                        LibraryUtil.getDtcpDownloaderPriorityComparator());
                                fileSize = LibraryUtil.getClearTextSize(mCursor,
                                        ds.getLocator());
                                String[] addPars = PinfoUtil.getAdditionalParameters(
                                        ContentQueryUtil.getResMap(mCursor),
                                        LibraryUtil.getDtcpDownloaderPriorityComparator());

                                contentType = ds.getContentType();
                                contentUri = ds.getLocator();

                                DtcpIpDownloadParameter dlParameter = new DtcpIpDownloadParameter();
                                String downloadPath;
                                // The target comes from PrefUtil.getCurrentDataStorage: 2 selects
                                // the external card path and any other value the internal storage
                                // path, each with an "ODEKAKE" subdirectory appended.
                                final int storageMode = PrefUtil.getCurrentDataStorage(mContext);
                                if (storageMode == 2) {
                                    downloadPath = mStorageProperty.getExternalCardPath();
                                } else {
                                    downloadPath = mStorageProperty.getInternalStoragePath();
                                }
                                downloadPath += File.separator + "ODEKAKE";
                                dlParameter.dirPath = downloadPath;
                                dlParameter.contentUri = contentUri;
                                dlParameter.udn = mServerUdn;
                                dlParameter.itemId = LibraryUtil.getStringColumn(mCursor,
                                        DlnaCdsStore.ID);

                                String chapterUri = LibraryUtil.getStringColumn(mCursor,
                                        "av:chapterInfo");
                                String duration = LibraryUtil.getFormatedDuration(mCursor);
                                String record_date = LibraryUtil.getStringColumn(mCursor,
                                        DlnaCdsStore.DATE);
                                String station_name = LibraryUtil.getStringColumn(mCursor,
                                        "upnp:channelName");
                                String channel = LibraryUtil.getChannelNumber(mCursor);
                                String genre = LibraryUtil.getStringColumn(mCursor,
                                        DlnaCdsStore.GENRE);

                             // get dtcp_ip_address and dtcp_port_number
                                String dtcp_ip_address = null;
                                String dtcp_port_number = null;
                                // Address and port are set only when both additional parameters
                                // are non-empty; otherwise both stay null in the metadata.
                                if (addPars[0].length() > 0 &&
                                        addPars[1].length() > 0) {
                                    dtcp_ip_address = addPars[0];
                                    dtcp_port_number = addPars[1];
                                }

                                String profile_name = ds.getProfileName();

                                DtcpIpCdsInfo metaData = new DtcpIpCdsInfo();
                                metaData.putMetaInfo("chapter_url", chapterUri);
                                metaData.putMetaInfo("channel", channel);
                                metaData.putMetaInfo("duration", duration);
                                metaData.putMetaInfo("filesize", String.valueOf(
                                        fileSize));
                                metaData.putMetaInfo("genre", genre);
                                metaData.putMetaInfo("mimetype", contentType);
                                metaData.putMetaInfo("record_date", record_date);
                                metaData.putMetaInfo("station_name", station_name);
                                metaData.putMetaInfo("title", title);
                                metaData.putMetaInfo("device_name", mServerFn);
                                metaData.putMetaInfo("dtcp_port_number",
                                    dtcp_port_number);
                                metaData.putMetaInfo("dtcp_ip_address",
                                    dtcp_ip_address);
                                metaData.putMetaInfo("profile_name",
                                    profile_name);

                                dlParameter.cdsInfo = metaData;

                                if (DEBUG) {
                                    Log.d(TAG, "dlParameter.dirPath = " + dlParameter.dirPath);
                                    Log.d(TAG, "dlParameter.contentUri = "
                                            + dlParameter.contentUri);
                                    Log.d(TAG, "dlParameter.itemId = " + dlParameter.itemId);
                                    Log.d(TAG, "dlParameter.udn = " + dlParameter.udn);
                                    Log.d(TAG, "dlParameter.cdsInfo.FILE_SIZE = " + fileSize);
                                    Log.d(TAG, "dlParameter.cdsInfo.DTCP_IP_ADDRESS = " +
                                        dtcp_ip_address);
                                    Log.d(TAG, "dlParameter.cdsInfo.DTCP_PORT_NUMBER = " +
                                        dtcp_port_number);
                                }

                                odekakeList.add(dlParameter);

                            } else {
                                // Non-DTCP rows use the plain downloader comparator, and the
                                // transfer mode is derived from the row's DLNA flags and content
                                // type.
                                DlnaDataSourceImpl ds = new DlnaDataSourceImpl(ContentQueryUtil
                                        .getResMap(mCursor), ContentQueryUtil
                                        .getMetadataMap(mCursor),
                                        new DownloaderPriorityComparator());
                                String contentType = ds.getContentType();
                                String contentUri = ds.getLocator();
                                long fileSize = LibraryUtil.getClearTextSize(mCursor,
                                        contentUri);

                                DownloadJobInfo subinfo = new DownloadJobInfo(
                                        0,
                                        mServerUdn, mServerFn, 2,
                                        title, contentType, contentUri, fileSize,
                                        MediaDownloadUtil.getTransferMode(ds.getDlnaFlags(), contentType));
                                info.addSubJob(subinfo);
                                cdsItemCount++;
                            }
                        }
                    }
                }
            }

            // All DTCP parameters go out in one call, only when the service interface is non-null
            // and the list is non-empty; a RemoteException is logged and that batch is not
            // retried.
            if (DtcpDownloadUtil.mDtcpServiceInterface != null && odekakeList.size() > 0) {
                try {
                    if (DEBUG) {
                        Log.d(TAG, "mDtcpServiceInterface.startDownload()");
                    }
                    DtcpDownloadUtil.mDtcpServiceInterface.startDownload(odekakeList);
                } catch (RemoteException e) {
                    Log.e(TAG, "download failed");
                }
            }

            // The download service is started only when at least one sub-job was added, with the
            // whole job passed under the DOWNLOAD_JOBINFO extra.
            if (cdsItemCount > 0 && info != null) {
                Intent startService = new Intent(mContext, MediaDownloadServiceImpl.class);
                startService.putExtra("DOWNLOAD_JOBINFO", info);
                mContext.startService(startService);
            }

            if (DEBUG) {
                Log.d(TAG, "startMultiDownload out");
            }
        }
    }

    /**
     * This is a Handler class, use this class to asyn all the files for multi selection case.
     */
    private class MultiSelectHandler extends Handler {

        public MultiSelectHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_MULTI_SELECT:
                    multiSelect((Cursor) msg.obj);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * This is a Handler class, use this class to asyn a single file for single selection case.
     */
    private class SingleSelectHandler extends Handler {

        public SingleSelectHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_SINGLE_SELECT:
                    Cursor cursor = (Cursor) msg.obj;
                    Bundle data = msg.getData();

                    long fileSize = 0;
                    int currentIndex = 0;
                    if (data != null) {
                        fileSize = data.getLong(FILE_SIZE_KEY);
                        currentIndex = data.getInt(POSITION_KEY);
                    }

                    if (!isInDataBase(cursor, fileSize,
                                currentIndex, false)) {
                        checkCopyTime(currentIndex, cursor,
                                fileSize, false);
                    }

                    if (cursor != null) {
                        cursor.close();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

}
