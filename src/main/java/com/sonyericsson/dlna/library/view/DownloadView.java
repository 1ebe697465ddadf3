/*
 * Shows a CDS browse cursor as a checkable list so the user can pick files from one DLNA server
 * and queue them as a single download job. startSubView inflates the multi-selection layout, wraps
 * the cursor in MultiSelectionAdapter and opens an action mode. Item clicks and the select-all
 * button edit the shared pair mExceptionList and mMarkAllButton; bindView reads them to draw
 * checkboxes, and the download task reads them to decide which rows become sub jobs. Pressing
 * download runs a MediaDownloadTask on a new thread whose callBack finishes the action mode, and
 * ending the action mode runs mBackToCdsViewRunnable to restore the browse view. UI changes
 * requested from other threads go through mCallback.runOnUiThread.
 */
package com.sonyericsson.dlna.library.view;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.huey.dlna.DlnaCdsStore;
import com.draratro.huey.dlna.DlnaDmcPlayer;
import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.ContentQueryUtil;
import com.sonyericsson.dlna.common.DisplayUtil;
import com.sonyericsson.dlna.common.stub.HttpStubFactory;
import com.sonyericsson.dlna.datasource.DlnaDataSourceImpl;
import com.sonyericsson.dlna.downloader.DownloaderPriorityComparator;
import com.sonyericsson.dlna.downloader.MediaDownloadTask;
import com.sonyericsson.dlna.downloader.MediaDownloadUtil;
import com.sonyericsson.dlna.downloader.jobinfo.DownloadJobInfo;
import com.sonyericsson.dlna.library.LibraryThumbRequester;
import com.sonyericsson.dlna.library.LibraryUtil;

import java.util.ArrayList;

public class DownloadView implements IView,
AdapterView.OnItemClickListener,
View.OnClickListener,
IViewStateCallback {

    private static final String TAG = "DownloadView";

    /**
     * Constant gate for the verbose and debug logging below; since it is always true, every
     * guarded Log call runs.
     */
    private static final boolean FUNCTION = true;

    /**
     * Sets how far past the first visible row the bind range reaches. With 8 visible rows starting
     * at row 10, onScroll sets the range to 2 through 26.
     */
    private static final int ITEMS_REFRESH_ADVANCE_FACTOR = 2;

    private String mParentId;

    private ContextWrapper mContextWrapper;

    private IActivityCallback mCallback;

    private IStateManagerCallback mStateManagerCallback;

    /**
     * Lower bound of the row positions bindView fills. Rows outside mItemsRefreshRangeMin to
     * mItemsRefreshRangeMax return from bindView untouched. The scroll listener replaces it, and
     * so do the values passed to startSubView.
     */
    private int mItemsRefreshRangeMin = 0;

    /**
     * Inclusive upper bound of the bind range. The default of 20 covers the first rows until the
     * scroll listener or startSubView sets a new range.
     */
    private int mItemsRefreshRangeMax = 20;

    private LibraryThumbRequester mThumbRequester = null;

    /**
     * Row positions whose state differs from the default set by mMarkAllButton. While
     * mMarkAllButton is true these are the selected rows; while it is false they are the
     * deselected rows. Positions are cursor indexes.
     */
    private ArrayList<Integer> mExceptionList = new ArrayList<Integer>();

    /**
     * True while the select-all button offers Select All, so rows are unchecked unless listed.
     * False after everything is selected, so rows are checked unless listed.
     */
    private boolean mMarkAllButton = true;

    private Button mButtonSelectAll = null;

    private Button mButtonDownload = null;

    private View mMultiSelectionView;

    private ListView mListView;

    private MultiSelectionAdapter mAdapter;

    private String mServerUdn = null;

    private String mServerFn = null;

    /**
     * Number of selectable rows, used to turn the list size into a selected count when
     * mMarkAllButton is false. startSubView sets it to the full cursor count, containers included.
     * The select-all click recounts only rows whose class is non-empty and not a container.
     */
    private int mTotalFileCount = 0;

    /**
     * Null means no action mode is open, so onItemClick starts one through
     * mCallback.startCdsActionMode.
     */
    private ActionMode mCurrentActionMode = null;

    /**
     * Re-enables the select-all button once the adapter reports a change and the cursor extras no
     * longer say BrowseStatus RUNNING. This undoes the disable that startSubView applies while a
     * browse is still in progress. The enable is posted to the UI thread. A cursor with no extras
     * leaves the button as it is.
     */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            Cursor c = null;
            if (mAdapter != null) {
                c = mAdapter.getCursor();
            }
            if (c != null) {
                Bundle extras = c.getExtras();
                if (extras != null) {
                    String browseStatus = extras.getString("BrowseStatus");
                    if (!("RUNNING".equals(browseStatus))
                            && mButtonSelectAll != null) {
                        mCallback.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A disabled list means a download task is reading the selection.
                                if (mListView == null || mListView.isEnabled()) {
                                    mButtonSelectAll.setEnabled(true);
                                }
                            }
                        });
                    }
                }
            }
        }
    };

    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // With zero visible rows the previous range is kept; otherwise it would shrink to the
            // single row at firstVisibleItem.
            if (visibleItemCount > 0) {
                // The range reaches one screen above the first visible row and two screens past
                // it. Near the top the minimum goes negative, which bindView's comparison treats
                // as no lower limit.
                mItemsRefreshRangeMin = firstVisibleItem - visibleItemCount;
                mItemsRefreshRangeMax = firstVisibleItem + ITEMS_REFRESH_ADVANCE_FACTOR
                        * visibleItemCount;
            }
            if (FUNCTION) Log.v(TAG, "List View Refresh range: "
                    + mItemsRefreshRangeMin + " to " + mItemsRefreshRangeMax);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    };

    /**
     * Posted by notifyDataSetChanged so the adapter is always told of changes on the UI thread,
     * whichever thread asks.
     */
    private Runnable mNotifyDataSetChangedTask = new Runnable() {

        @Override
        public void run() {
            if (mAdapter != null) {
                 mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Leaves multi-selection by dropping the selection and action mode, putting the state manager
     * back into view mode 0 and restarting its sub view at mParentId. It also hides the progress
     * bar shown by the download click and removes the inflated layout. It runs when the action
     * mode is destroyed, which the download task's callBack triggers.
     */
    private Runnable mBackToCdsViewRunnable = new Runnable() {

        @Override
        public void run() {
            if (mExceptionList != null) {
                mExceptionList.clear();
            }
            mCurrentActionMode = null;
            mStateManagerCallback.setViewMode(0, true);
            mStateManagerCallback.startSubView(mParentId);
            mCallback.setVisivilityForProgressBar(false);
            if (mMultiSelectionView != null) {
                mCallback.removeView(mMultiSelectionView);
                mMultiSelectionView = null;
            }
        }
    };

    /**
     * Action mode with only a title and no menu actions; the selected count reaches it through
     * mCallback.updateDownloadInfo. Destroying it returns to the browse view, whether the user
     * closes it or the download callback finishes it.
     */
    private ActionMode.Callback mItemSelectionActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(R.string.downloader_strings_selected_files_info_txt);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mBackToCdsViewRunnable.run();
        }
    };

    /**
     * Creates a DownloadView.
     * @param context the Context.
     * @param udn UDN string.
     * @param friendlyName Friendly Name.
     * @param callback Callback for changing view.
     * @param stateCallback Callback from view.
     */
    public DownloadView(
            ContextWrapper context,
            String udn,
            String friendlyName,
            IActivityCallback callback,
            IStateManagerCallback stateCallback,
            HttpStubFactory httpStubFactory) {
        // The thumbnail requester receives this view itself, which implements IViewStateCallback.
        mContextWrapper = context;
        mCallback = callback;
        mStateManagerCallback = stateCallback;
        mServerUdn = udn;
        mServerFn = friendlyName;
        mThumbRequester = new LibraryThumbRequester(httpStubFactory, this, mContextWrapper);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (FUNCTION) {
            Log.v(TAG, "onItemClick. position : " + position);
        }
        // A row counts as a container when its CDS class starts with the container prefix.
        // Containers are never added to mExceptionList, so they never count toward the selection.
        boolean isContainer = false;
        Cursor c = (Cursor) parent.getItemAtPosition(position);
        if (c != null) {
            String clazz = LibraryUtil.getStringColumn(c, DlnaCdsStore.CLASS);
            if (clazz != null
                    && clazz.startsWith(DlnaCdsStore.OBJECT_CONTAINER)) {
                isContainer = true;
            }
        }
        // Clicking a row that is already listed removes it, so each click flips that row against
        // the current default.
        boolean found = false;
        for (int i = 0; i < mExceptionList.size(); i++) {
            if (position == mExceptionList.get(i)) {
                mExceptionList.remove(i);
                found = true;
                break;
            }
        }

        // If a new entry makes the list as long as mTotalFileCount, every row now differs from the
        // default, so the default flips and the list is emptied. For example, in Select All mode
        // with 3 files, selecting the third gives size 3; the mode becomes Deselect All, and the
        // now-empty list means all 3 are selected.
        if (found == false) {
            if (!isContainer) {
                /* add the current item in the exception list */
                mExceptionList.add(position);
            }
            /* If the all listed exist, then reverse the button */
            if (mExceptionList.size() == mTotalFileCount) {
                /* toggle the button */
                mMarkAllButton = !mMarkAllButton;

                mExceptionList.clear();
                if (mButtonSelectAll != null) {
                    if (mMarkAllButton) {
                        mButtonSelectAll.setText(R.string.downloader_strings_selectall_button_txt);
                    } else {
                        mButtonSelectAll
                                .setText(R.string.downloader_strings_unselectall_button_txt);
                    }
                }
            }
        }
        // mCurrentActionMode is null after back or after the action mode is destroyed, so a later
        // click opens a new one.
        if (mCurrentActionMode == null) {
            mCurrentActionMode = mCallback.startCdsActionMode(mItemSelectionActionModeCallback);
        }
        /* update action bar on selected file counts */
        if (mMarkAllButton) {
            // In Select All mode the list holds the selected rows, so its size is the count.
            // Otherwise the count is the total minus the deselected rows: 10 files with 2
            // deselected reports 8.
            mCallback.updateDownloadInfo(mExceptionList.size());
        } else {
            mCallback.updateDownloadInfo((mTotalFileCount - mExceptionList.size()));
        }

        /*
         * If the exception list is 0 and state is "select all" then the button
         * needs to be disabled.
         */
        if ((mExceptionList.size() == 0) && (mMarkAllButton)) {
            // Download is disabled when nothing is selected. In any other state it is enabled,
            // except after a click on a container, which leaves a disabled button disabled.
            if (mButtonDownload != null) {
                if (mButtonDownload.isEnabled()) {
                    mButtonDownload.setEnabled(false);
                }
            }
        } else {
            if (mButtonDownload != null && !mButtonDownload.isEnabled() && !isContainer) {
                mButtonDownload.setEnabled(true);
            }
        }

        // Rebinds the rows so checkboxes match the updated list; the refresh is posted to the UI
        // thread.
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // The buttons and list are disabled and the adapter detached before the task starts, so
        // neither click handler here can change mExceptionList or mMarkAllButton while the task
        // reads them. mAdapter still holds its cursor, which the task reads.
        if (v != null && v.getId() == R.id.download) {
            mButtonDownload.setEnabled(false);
            mButtonSelectAll.setEnabled(false);
            mListView.setEnabled(false);
            mListView.setAdapter(null);

            // The task's buildDownloadJobInfo turns the current selection into one parent job with
            // a sub job per chosen row. Its callBack closes the action mode on the UI thread.
            MediaDownloadTask mediaDownloadTask = new MediaDownloadTask(mContextWrapper, null) {

                @Override
                public DownloadJobInfo buildDownloadJobInfo() {
                    String cTypeStr = null;
                    String cLocatorStr = null;
                    String mimeStr = null;
                    long mediaSize = 0L;
                    String title = null;
                    // Runs on the thread started below and reads mAdapter's cursor and the outer
                    // view's selection fields.
                    Cursor cursor = mAdapter.getCursor();
                    int cursorCount = 0;
                    if (cursor != null) {
                        cursorCount = cursor.getCount();
                    }
                    // Parent job for this server. Sub jobs are added below, and the parent is
                    // returned even if none were added.
                    DownloadJobInfo info = new DownloadJobInfo(
                            1,
                            mServerUdn, mServerFn,
                            2);
                    /* If the mainbutton is SELECT ALL */
                    if (mMarkAllButton) {
                        /*
                         * In this state the exception list holds the items
                         * that were selected for download.
                         */
                        int mSelectedCount = mExceptionList.size();
                        // Select All mode: only the listed positions are queued, in click order.
                        // There is no class check in this branch; onItemClick never lists
                        // containers.
                        for (int i = 0; i < mSelectedCount; i++) {
                            try {
                                // moveToPosition returns false for a position outside the cursor,
                                // which skips that entry without logging.
                                if (cursor != null
                                        && cursor.moveToPosition(mExceptionList.get(i))) {
                                    // The data source is built from the row's resource and
                                    // metadata maps with DownloaderPriorityComparator. Its content
                                    // type, locator and DLNA flags give the fields of the sub job,
                                    // and the flags with the content type give the transfer mode.
                                    DlnaDataSourceImpl ds = new DlnaDataSourceImpl(
                                            ContentQueryUtil.getResMap(cursor),
                                            ContentQueryUtil.getMetadataMap(cursor),
                                            new DownloaderPriorityComparator());
                                    if (ds != null) {
                                        cTypeStr = ds.getContentType();
                                        cLocatorStr = ds.getLocator();
                                        mimeStr = MediaDownloadUtil.getTransferMode(ds.getDlnaFlags(),
                                                cTypeStr);
                                    }
                                    title = LibraryUtil.getStringColumn(cursor, DlnaCdsStore.TITLE);
                                    // Every sub job is given a size of 0.
                                    DownloadJobInfo subinfo = new DownloadJobInfo(
                                            0,
                                            mServerUdn, mServerFn,
                                            2,
                                            title, cTypeStr, cLocatorStr, mediaSize, mimeStr);
                                    info.addSubJob(subinfo);
                                }
                            } catch (Exception e) {
                                Log.e(TAG,
                                        "cursor count:" + cursorCount + " moveToPosition " + i
                                                + " fail. " + e.toString());
                            }
                        }
                    } else {
                        // Deselect All mode: every cursor row is a candidate, and a row listed in
                        // mExceptionList is skipped.
                        boolean mFileFound = false;
                        for (int i = 0; i < cursorCount; i++) {
                            // Starts true because mMarkAllButton is false in this branch; a match
                            // in the list flips it to false.
                            mFileFound = !mMarkAllButton;
                            try {
                                /*
                                 * If the mainbutton is in DESELECT state, then
                                 * the exception list has the items which
                                 * weren't downloaded
                                 */
                                for (int j = 0; j < mExceptionList.size(); j++) {
                                    if (i == mExceptionList.get(j)) {
                                        mFileFound = !mFileFound;
                                        break;
                                    }
                                }

                                if ((mFileFound) && cursor != null
                                        && cursor.moveToPosition(i)) {
                                    String clazz = LibraryUtil.getStringColumn(
                                            cursor, DlnaCdsStore.CLASS);
                                    // Only rows whose class starts with the item prefix are
                                    // queued. Containers and rows without a class are left out,
                                    // even though they count as selected by default.
                                    if (clazz != null && clazz.startsWith(DlnaCdsStore.OBJECT_ITEM)) {
                                        DlnaDataSourceImpl ds = new DlnaDataSourceImpl(
                                                ContentQueryUtil.getResMap(cursor),
                                                ContentQueryUtil.getMetadataMap(cursor),
                                                new DownloaderPriorityComparator());
                                        if (ds != null) {
                                            cTypeStr = ds.getContentType();
                                            cLocatorStr = ds.getLocator();
                                            mimeStr = MediaDownloadUtil.getTransferMode(
                                                    ds.getDlnaFlags(), cTypeStr);
                                        }
                                        title = LibraryUtil.getStringColumn(
                                                cursor, DlnaCdsStore.TITLE);
                                        DownloadJobInfo subinfo = new DownloadJobInfo(
                                                0,
                                                mServerUdn, mServerFn,
                                                2,
                                                title, cTypeStr, cLocatorStr, mediaSize, mimeStr);
                                        info.addSubJob(subinfo);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG,
                                        "cursor count:" + cursorCount + " moveToPosition " + i
                                                + " fail. " + e.toString());
                            }
                        }
                    }
                    return info;
                }

                @Override
                public void callBack() {
                    // Posted to the UI thread. Finishing the action mode runs onDestroyActionMode,
                    // which leads back to the browse view.
                    mCallback.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (mCurrentActionMode != null) {
                                mCurrentActionMode.finish();
                            }
                        }
                    });
                }
            };

            // The task runs on its own thread while the progress bar and toast report that
            // downloading has started. mBackToCdsViewRunnable hides the progress bar again.
            new Thread(mediaDownloadTask).start();
            mCallback.setVisivilityForProgressBar(true);

            Toast toast = Toast.makeText(mContextWrapper,
                    R.string.dlna_downloader_start_toast_txt, Toast.LENGTH_LONG);
            toast.show();
        }
        // Flipping the mode and emptying the list either unchecks or checks every row, and the
        // reported count follows.
        if (v != null && v.getId() == R.id.selectall) {
            /* toggle the button */
            mMarkAllButton = !mMarkAllButton;

            mExceptionList.clear();
            if (mButtonSelectAll != null) {
                if (mMarkAllButton) {
                    mCallback.updateDownloadInfo(mExceptionList.size());
                    mButtonSelectAll.setText(R.string.downloader_strings_selectall_button_txt);
                } else {
                    // Recounts mTotalFileCount as the rows whose class is non-empty and not a
                    // container; 5 rows of which 2 are folders gives 3. A row whose cursor data is
                    // stale leaves clazz null and is not counted.
                    Cursor cursor = mAdapter.getCursor();
                    mTotalFileCount = 0;
                    for (int i = 0; i < cursor.getCount(); i++)
                    {
                        cursor.moveToPosition(i);
                        String clazz = null;
                        try {
                            clazz = LibraryUtil.getStringColumn(cursor, DlnaCdsStore.CLASS);
                        } catch (StaleDataException e1) {
                            Log.e(TAG,
                                    "Cursor contents are stale when looking for valid downloadable " +
                                    		"items.");
                        }
                        if ((clazz != null) && (clazz.length() > 0))
                        {
                            if (!clazz.startsWith(DlnaCdsStore.OBJECT_CONTAINER))
                            	mTotalFileCount++;
                        }
                    }
                    mCallback.updateDownloadInfo(mTotalFileCount);
                    mButtonSelectAll
                            .setText(R.string.downloader_strings_unselectall_button_txt);
                }
            }

            /*
             * If the state is Select all, disable download button, for
             * Deselect all enable download button.
             */
            if (mMarkAllButton && mButtonDownload != null) {
                if (mButtonDownload.isEnabled()) {
                    mButtonDownload.setEnabled(false);
                }
            } else if ((!mMarkAllButton && mButtonDownload != null)) {
                if (!mButtonDownload.isEnabled()) {
                    mButtonDownload.setEnabled(true);
                }
            }
            // Rebinds the visible rows with the new default checkbox state. It is called directly
            // here because View click listeners run on the UI thread.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void changeMenuItemInfo(Menu menu) {
        // Hides the whole R.id.menuGroup while this view is active.
        menu.setGroupVisible(R.id.menuGroup, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig, boolean isErrorViewVisible) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onDestroy() {
        if (FUNCTION) {
            Log.d(TAG, "Download View onDestroy.");
        }
        // The observer is unregistered before the adapter's cursor is closed; the thumbnail
        // requester is released afterwards.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
            Cursor cursor = mAdapter.getCursor();
            if (cursor != null) {
                cursor.close();
            }
        }
        mThumbRequester.onDestroy();
    }

    @Override
    public void startSubView(String parentId, Cursor cursor,
            int lastUpdatedPosition, int lastUpdatedTopDistance,
            int lastUpdatedItemsRefreshMax, int lastUpdatedItemsRefreshMin) {
        if (FUNCTION) {
            Log.d(TAG, "startSubView");
        }
        mThumbRequester.clearInvalidThumbDataSet();

        // The action mode opens even when cursor is null, in which case nothing else is set up.
        mCurrentActionMode = mCallback.startCdsActionMode(mItemSelectionActionModeCallback);

        if (cursor != null) {
            mParentId = parentId;
            mItemsRefreshRangeMax = lastUpdatedItemsRefreshMax;
            mItemsRefreshRangeMin = lastUpdatedItemsRefreshMin;

            /* Create a default View to display All Select on startup */
            mMarkAllButton = true;
            // Every new cursor starts in Select All mode, with the full row count, containers
            // included, as the total.
            mTotalFileCount = cursor.getCount();

            String browseStatus = cursor.getExtras().getString("BrowseStatus");

            mMultiSelectionView = ((LayoutInflater) mContextWrapper
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.downloader_multi_section, null);
            mButtonSelectAll = (Button) mMultiSelectionView.findViewById(R.id.selectall);
            if (mButtonSelectAll != null) {
                mButtonSelectAll.setOnClickListener(this);
                // A browse still RUNNING keeps select-all disabled until mDataSetObserver sees a
                // different status.
                if (browseStatus != null
                        && browseStatus
                                .equals("RUNNING")) {
                    mButtonSelectAll.setEnabled(false);
                } else {
                    mButtonSelectAll.setEnabled(true);
                }
            }
            // Download starts disabled because nothing is selected yet.
            mButtonDownload = (Button) mMultiSelectionView.findViewById(R.id.download);
            if (null != mButtonDownload) {
                mButtonDownload.setOnClickListener(this);
                mButtonDownload.setEnabled(false);
                mButtonDownload.setText(R.string.downloader_strings_download_button_txt);
            }
            mListView = (ListView) mMultiSelectionView.findViewById(R.id.listView);
            // bindView is overridden without calling super and fills every field itself, so this
            // column mapping never draws the title on its own.
            mAdapter = new MultiSelectionAdapter(
                    mContextWrapper,
                    R.layout.downloader_multi_section_item,
                    cursor,
                    new String[] {
                            DlnaCdsStore.TITLE,
                    },
                    new int[] {
                            R.id.firstLine
                    });

            if (mAdapter != null) {
                mAdapter.registerDataSetObserver(mDataSetObserver);
            }
            if (mListView != null) {
                mListView.setAdapter(mAdapter);
                mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                mListView.setOnItemClickListener(this);
                mListView.setOnScrollListener(mOnScrollListener);
                // A saved position restores the scroll offset and replays a click on that row. The
                // click toggles the row in mExceptionList and reports the count; it does not open
                // a second action mode, since one is already open.
                if (lastUpdatedPosition >= 0) {
                    mListView.setSelectionFromTop(lastUpdatedPosition, lastUpdatedTopDistance);
                    onItemClick(mListView, mListView, lastUpdatedPosition,
                            mAdapter.getItemId(lastUpdatedPosition));
                } else {
                    // Without a saved position, the current list size is reported as the selected
                    // count.
                    mCallback.updateDownloadInfo(mExceptionList.size());
                }
            }
            mCallback.addView(mMultiSelectionView);
        }
    }

    @Override
    public void useSubView(View errorView) {
    }

    @Override
    public void refreshSubView() {
    }

    @Override
    public int changeListGridMode() {
        return 0;
    }

    @Override
    public void startSubView(String parentId, Cursor cursor) {
        // do nothing
    }

    @Override
    public void startSubView(String parentId) {
        // do nothing
    }

    @Override
    public void useSubView(View errorView, boolean createNewAdapter) {
        // do nothing
    }

    @Override
    public boolean isQuerying() {
        return false;
    }

    @Override
    public int getViewMode() {
        return 4;
    }

    /**
     * Cursor adapter that binds each row itself: the title, an optional duration, a checkbox set
     * from the selection fields, and a thumbnail or type icon.
     */
    private class MultiSelectionAdapter extends SimpleCursorAdapter {
        private static final String TAG = "SemcDlna: MultiSelectionAdapter";

        public MultiSelectionAdapter(Context context, int layout,
                Cursor c, String[] from,
                int[] to) {
            super(context, layout, c, from, to);
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            if (view == null || c == null) {
                return;
            }

            // Rows outside the refresh range return early, so a recycled view keeps what it last
            // showed until it is bound again inside the range.
            int position = c.getPosition();
            if (position < mItemsRefreshRangeMin || position > mItemsRefreshRangeMax) {
                return;
            }
            if (FUNCTION) Log.v(TAG, "bindView : " + position);
            int i = c.getColumnIndex(DlnaCdsStore.TITLE);
            String title = null;
            if (i >= 0) {
                title = c.getString(i);
            }
            // Keeping the holder in the view tag spares repeated findViewById calls on recycled
            // rows.
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.imageView = (ImageView) view.findViewById(R.id.itemthumb);
                holder.textView = (TextView) view.findViewById(R.id.firstLine);
                holder.durationView = (TextView) view.findViewById(R.id.secondLine);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                view.setTag(holder);
            }
            holder.textView.setText(title);
            holder.durationView.setVisibility(View.GONE);
            // The duration text is parsed to milliseconds and redisplayed from whole seconds, so
            // 90500 ms is formatted from 90. The line stays hidden when there is no duration or
            // formatting returns null.
            String duration = LibraryUtil.getFormatedDuration(c);
            if (duration != null && duration.length() > 0) {
                int intDurationMillis = DlnaDmcPlayer.parseTime(duration);
                String updatedDuration = DisplayUtil.formatDuration(intDurationMillis / 1000);
                if (updatedDuration != null) {
                    holder.durationView.setText(updatedDuration);
                    holder.durationView.setVisibility(View.VISIBLE);
                }
            }
            holder.checkBox.setVisibility(View.VISIBLE);
            /*
             * Reset the check state before applying the selection state of
             * this item
             */
            holder.checkBox.setChecked(false);
            boolean oldStatus = holder.checkBox.isChecked();

            /*
             * While the main button is Select All, items are unchecked by
             * default; in the Deselect All state they are checked by default
             */
            boolean newStatus = false;

            if (!mMarkAllButton) {
                newStatus = !newStatus;
            }

            /*
             * Look for all the items in its list. IF the current cursor is
             * already part of selectlist, then reverse the newStatus from
             * default behaviour
             */
            for (int k = 0; k < mExceptionList.size(); k++) {
                if (position == mExceptionList.get(k)) {
                    /* Get the reverse status */
                    newStatus = !newStatus;
                    break;
                }
            }

            /*
             * Highlighting logic: If new status is true and old status is false
             * set the status as true If newstatus is false and oldstatus is
             * true set it false
             */
            if (newStatus && !oldStatus) {
                holder.checkBox.setChecked(newStatus);
            }

            if (!newStatus && oldStatus) {
                holder.checkBox.setChecked(newStatus);
            }
            // Checkboxes show only for rows whose class starts with the item prefix, so containers
            // and rows without a class never appear checked.
            String clazz = LibraryUtil.getStringColumn(c, DlnaCdsStore.CLASS);
            if (clazz == null || !clazz.startsWith(DlnaCdsStore.OBJECT_ITEM)) {
                holder.checkBox.setVisibility(View.GONE);
            }

            // A null class fails this test and gets the folder icon. Other non-containers use the
            // thumbnail if getThumbnailAsync returns one, or else an icon chosen by class prefix.
            // A class matching none of the three prefixes leaves the view's previous image in
            // place.
            if (clazz != null && !clazz.startsWith(DlnaCdsStore.OBJECT_CONTAINER)) {
                /* Items need a Thumbnail check and call other side */
                Bitmap itemobj = mThumbRequester.getThumbnailAsync(c, mParentId,
                        "JPEG_TN");
                if (itemobj != null) {
                    holder.imageView.setImageBitmap(itemobj);
                } else {
                    i = c.getColumnIndex(DlnaCdsStore.CLASS);
                    if (i >= 0) {
                        clazz = c.getString(i);
                    }
                    if (clazz != null && clazz.startsWith(DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM)) {
                        /* AUDIO Icon */
                        holder.imageView.setImageResource(R.drawable.dlna_cds_list_music_icn);
                    } else if (clazz != null && clazz.startsWith(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)) {
                        /* VIDEO Icon */
                        holder.imageView.setImageResource(R.drawable.dlna_cds_list_video_icn);
                    } else if (clazz != null && clazz.startsWith(DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM)) {
                        /* Photo Icon */
                        holder.imageView.setImageResource(R.drawable.dlna_cds_list_photo_icn);
                    }
                }
            } else {
                /* Folder Icon */
                holder.imageView.setImageResource(R.drawable.dlnalib_cds_list_folder_icn);
            }
        }
    }

    /**
     * Child views of one row, found once and cached in that row's tag by bindView.
     */
    static final class ViewHolder {
        ImageView imageView;
        TextView textView;
        TextView durationView;
        CheckBox checkBox;
    }

    @Override
    public void setVisibility(int visibility) {
        // do nothing
    }

    @Override
    public void notifyDataSetChanged() {
        // Posts the refresh through mCallback.runOnUiThread rather than calling the adapter
        // directly, so it works from any thread.
        mCallback.runOnUiThread(mNotifyDataSetChangedTask);
    }

    @Override
    public boolean isFinishing() {
        return mCallback.isFinishing();
    }

    @Override
    public boolean isForeground() {
        return mCallback.isForeground();
    }

    @Override
    public void setSwitchMenuItemEnable(boolean isEnable) {
        // do nothing
    }

    @Override
    public void onBackPressed() {
        // Clears the selection and removes the layout as mBackToCdsViewRunnable does, but does not
        // call the state manager or touch the progress bar.
        mCurrentActionMode = null;
        if (mExceptionList != null) {
            mExceptionList.clear();
        }
        if (mMultiSelectionView != null) {
            mCallback.removeView(mMultiSelectionView);
            mMultiSelectionView = null;
        }
    }

    @Override
    public void refreshSubViewCursor(Cursor cursor) {
    }
}
