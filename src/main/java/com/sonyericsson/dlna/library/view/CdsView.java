/*
 * Browses a DLNA media server's content directory one container at a time and shows each
 * container's children in a ListView or a GridView, letting the user switch between the two modes.
 * A browse is posted to a dedicated HandlerThread, where CdsQueryHandler fetches a cursor from the
 * content resolver and posts CdsQueryCompletionTask back to the UI thread. On the UI thread,
 * createViewWithCursor builds the adapter view, caches it per object id in mListViewMap or
 * mGridViewMap, and makes it current through useSubView. When either map already holds a view for
 * an id, startSubView reuses its cursor instead of browsing again, so both cached views of one
 * container share a single cursor. CdsListAdapter binds the rows and, while a browse is still
 * running, turns content changes into delayed refresh queries that swap in a new cursor. onDestroy
 * must come last: it stops the query thread, closes every cached cursor and drops both maps.
 */
package com.sonyericsson.dlna.library.view;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.draratro.huey.dlna.DlnaCdsStore;
import com.draratro.huey.dlna.DlnaDmcPlayer;
import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.CommonIntents;
import com.sonyericsson.dlna.common.ContentQueryUtil;
import com.sonyericsson.dlna.common.DisplayUtil;
import com.sonyericsson.dlna.common.stub.HttpStubFactory;
import com.sonyericsson.dlna.datasource.DataSource2;
import com.sonyericsson.dlna.datasource.DlnaDataSourceImpl;
import com.sonyericsson.dlna.library.LibraryThumbRequester;
import com.sonyericsson.dlna.library.LibraryUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * CdsView class.
 * This class is to browse Cds items and show Cds items by using sub view.
 */
public final class CdsView implements IView, AdapterView.OnItemClickListener,
        IViewStateCallback, AdapterView.OnItemLongClickListener {

    private static final String LOGTAG = "SemcDlna: CdsView";
    /**
     * Both flags are constant true, so every log call guarded by them always runs.
     */
    private static final boolean DEBUG = true;
    private static final boolean FUNCTION = true;

    /**
     * Message codes handled by CdsQueryHandler. The first builds a new sub-view for a container;
     * the second swaps a freshly queried cursor into the cached views of the object id it carries.
     */
    private static final int MSG_QUERY_HANDLER_QUERY_CDS_ITEMS = 200;
    private static final int MSG_QUERY_HANDLER_REFRESH_CDS_ITEMS = 300;

    /** The uid in Cds server to represent the root object. */
    private static final String CDS_ROOT = "0";

    /**
     * The highlight position value, means no items currently is selected in
     * grid/list view.
     */
    private static final int NO_DOWNLOAD_ITEM_SELECTED = -1;

    /**
     * The top distance value.
     */
    private static final int NO_DOWNLOAD_ITEM_SELECTED_TOP_DISTANCE = 0;

    /** The waiting time for HandlerThread join in onDestroy. */
    private static final int THREAD_JOIN_WAITING_TIME = 500;

    /**
     * The id value of grid mode.
     */
    private static final int GRID_MODE = 0;

    /**
     * The id value of list mode.
     */
    private static final int LIST_MODE = 1;

    /** The current view mode. {@link #LIST_MODE} is the default value. */
    private int mCurrentMode;

    /** The current cds object id in Cds server side. */
    private String mCurrentObjId;

    /** The ListView Maps. */
    private Map<String, ListView> mListViewMap = new HashMap<String, ListView>();

    /** The GridView Maps. */
    private Map<String, GridView> mGridViewMap = new HashMap<String, GridView>();

    /**
     * Stored by changeMenuItemInfo so that setSwitchMenuItemEnable can update the switch item
     * later, outside menu preparation. It stays null until the first call, and until then
     * setSwitchMenuItemEnable does nothing.
     */
    private Menu mOptionMenu;
    private IActivityCallback mCallback;
    private IStateManagerCallback mStateManagerCallback;
    /**
     * The list or grid currently shown in the sub frame. It is the only view whose adapter carries
     * mDataSetObserver, and useSubView moves the observer whenever this field changes.
     */
    private View mCurrentSubView;
    private String mServerUdn;
    private ContextWrapper mContextWrapper;
    /**
     * Runs CdsQueryHandler so that content resolver queries stay off the UI thread. It is started
     * in the constructor and quit in onDestroy.
     */
    private HandlerThread mQueryHandlerThread;
    private CdsQueryHandler mQueryHandler;

    /**
     * True from queryCdsItems until createViewWithCursor finishes. While it is set,
     * changeMenuItemInfo disables the home, help, download and switch items.
     */
    private boolean mQuerying = false;

    /** The name of the Cds server. */
    private String mServerFn = null;

    /**
     * Set when the last browse failed. It is cleared by onBackPressed and at the start of
     * createViewWithCursor; while it is set, the download item stays hidden and view switching
     * stays disabled.
     */
    private boolean mError = false;

    /** The thumbnail requester. */
    private LibraryThumbRequester mThumbRequester = null;

    /**
     * The flag indicating whether the movie filter is applied to the
     * following queries.
     */
    private boolean mNeedFilter = false;

    /** Shows a browse error when the browse of the current cursor is aborted. */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Reads the browse status from the extras of the current object's cursor. An ABORTED
            // status with a non-zero BrowseError shows error message 9 and greys out the switch
            // item; a missing cursor or missing extras do nothing.
            Cursor c = getCursor(mCurrentObjId);
            if (c != null) {
                Bundle extras = c.getExtras();
                if (extras != null) {
                    String browseStatus = extras.getString("BrowseStatus");
                    int browseError = extras.getInt("BrowseError");

                    if ("ABORTED".equals(browseStatus) && browseError != 0) {
                        mCallback.showErrorMessage(9);
                        setSwitchMenuItemEnable(false);
                    }
                }
            }
        }
    };

    /**
     * CdsView constructor.
     *
     * @param contextWrapper the context wrapper
     * @param serverUdn the DMS Udn
     * @param serverName the name of the server
     * @param activityCallback The callback interface of Activity
     * @param stubFactory The stub factory
     * @param stateManagerCallback The callback interface of StateManager
     */
    public CdsView(final ContextWrapper contextWrapper, final String serverUdn,
            final String serverName, final IActivityCallback activityCallback,
            final IStateManagerCallback stateManagerCallback,
            final HttpStubFactory stubFactory) {
        // Only references are stored here. No query runs until startSubView is called.
        this.mContextWrapper = contextWrapper;
        this.mServerUdn = serverUdn;
        this.mServerFn = serverName;
        this.mCallback = activityCallback;
        this.mStateManagerCallback = stateManagerCallback;

        mThumbRequester = new LibraryThumbRequester(stubFactory, this,
                mContextWrapper);

        // The thread must be started before getLooper is called, because getLooper blocks until
        // the thread's looper exists. The handler then processes every message on that background
        // thread.
        mQueryHandlerThread = new HandlerThread(
                CdsView.class.getSimpleName() + "$CdsQueryHandler");
        mQueryHandlerThread.start();
        mQueryHandler = new CdsQueryHandler(mQueryHandlerThread.getLooper());

        // Use ListView as default mode
        mCurrentMode = LIST_MODE;
    }

    /**
     * The onDestroy callback method implementation for the entire Activity.
     * Destroys the sub-view data and related resources. <br>
     * <br>
     * {@inheritDoc}
     *
     *
     *
     *
     * @see IView#onDestroy()
     */
    public void onDestroy() {
        // The observer is detached first, so the current adapter stops reporting to this view
        // before its cursor is closed below.
        unregisterDataSetObserver(mCurrentSubView);

        // Pending browse and refresh messages are dropped, so none of them runs against maps that
        // are about to be cleared.
        if (mQueryHandler != null) {
            mQueryHandler.removeMessages(MSG_QUERY_HANDLER_QUERY_CDS_ITEMS);
            mQueryHandler.removeMessages(MSG_QUERY_HANDLER_REFRESH_CDS_ITEMS);
        }
        if (mQueryHandlerThread != null) {
            // Quitting the looper ends the thread loop. join waits at most
            // THREAD_JOIN_WAITING_TIME (500 ms), so a query still in flight cannot hold up
            // destruction for longer than that; an interrupt is only logged.
            mQueryHandlerThread.getLooper().quit();
            try {
                mQueryHandlerThread.join(THREAD_JOIN_WAITING_TIME);
            } catch (InterruptedException e) {
                Log.e(LOGTAG,
                        "InterruptedException when call mQueryHandlerThread()"
                                + ".join() in onDestroy");
            }
        }
        // With the handler nulled, queryCdsItems and refreshCdsIdems send nothing after
        // destruction.
        mQueryHandlerThread = null;
        mQueryHandler = null;

        // Each cached adapter owns its cursor, so the cursors are closed here before the views are
        // forgotten. The list map is locked in the same way as the puts in getCachedListView and
        // createViewWithCursor.
        if (mListViewMap != null) {
            synchronized (mListViewMap) {
                for (ListView listView : mListViewMap.values()) {
                    SimpleCursorAdapter adapter = (SimpleCursorAdapter) listView
                            .getAdapter();
                    Cursor c = adapter.getCursor();
                    if (c != null) {
                        c.close();
                    }
                }
                mListViewMap.clear();
            }
            // The many null checks on the maps elsewhere rely on these fields becoming null after
            // destruction.
            mListViewMap = null;
        }
        if (mGridViewMap != null) {
            for (GridView gridView : mGridViewMap.values()) {
                SimpleCursorAdapter adapter = (SimpleCursorAdapter) gridView
                        .getAdapter();
                Cursor c = adapter.getCursor();
                if (c != null) {
                    c.close();
                }
            }
            mGridViewMap.clear();
            mGridViewMap = null;
        }
        mThumbRequester.onDestroy();
    }

    /**
     * Starts the sub-view for the given object. <br>
     * <br>
     * {@inheritDoc}
     *
     *
     * @param objectId the object id
     * @param cursor the cursor
     * @param position the kind of position
     * @param topDistance the top distance
     * @param itemsRefreshRangeMax the items refresh range max
     * @param itemsRefreshRangeMin the items refresh range min
     *
     * @see IView#startSubView(String, Cursor, int, int, int, int)
     */
    public void startSubView(final String objectId, final Cursor cursor,
            final int position, final int topDistance,
            final int itemsRefreshRangeMax, final int itemsRefreshRangeMin) {
    }

    /**
     * Starts the sub-view for the given object. <br>
     * <br>
     * {@inheritDoc}
     *
     *
     * @param objectId the object id
     *
     * @see IView#startSubView(String)
     */
    public void startSubView(final String objectId) {
        if (FUNCTION) {/** for function start marker */
            if (DEBUG) {/** for debug start marker */
                Log.d(LOGTAG, "startSubView");
            }/** for debug end marker */
        }/** for function end marker */

        // The target is recorded first, because the cache lookups, the browse and the thumbnail
        // requests all key on mCurrentObjId.
        this.mCurrentObjId = objectId;

        mThumbRequester.clearInvalidThumbDataSet();

        // In list mode, a cached ListView is reused, or one is built over the grid's cursor for
        // the same id. The server is queried only when neither view has a cursor. Example: opening
        // folder 5 in grid mode and then switching to list builds a ListView over the grid's
        // cursor instead of browsing again.
        if (mCurrentMode == LIST_MODE) {
            View listView = getCachedListView(mCurrentObjId);
            if (listView != null) {
                setSwitchMenuItemEnable(true);
                useSubView(listView);
            } else {
                // The old view is hidden and unobserved right away, because the replacement only
                // arrives later through createViewWithCursor on the UI thread.
                if (mCurrentSubView != null) {
                    mCurrentSubView.setVisibility(View.INVISIBLE);
                    unregisterDataSetObserver(mCurrentSubView);
                }
                queryCdsItems(mCurrentObjId);
            }
        } else if (mCurrentMode == GRID_MODE) {
            // Grid mode follows the same rule, using getCachedGridView, which borrows the list's
            // cursor.
            View gridView = getCachedGridView(mCurrentObjId);
            if (gridView != null) {
                setSwitchMenuItemEnable(true);
                useSubView(gridView);
            } else {
                if (mCurrentSubView != null) {
                    mCurrentSubView.setVisibility(View.INVISIBLE);
                    unregisterDataSetObserver(mCurrentSubView);
                }
                queryCdsItems(mCurrentObjId);
            }
        }

    }

    /**
     * Starts the sub-view for the given object. <br>
     * <br>
     * {@inheritDoc}
     *
     * @param objectId the object id
     * @param cursor the cursor
     *
     * @see IView#startSubView(String, Cursor)
     */
    public void startSubView(final String objectId, final Cursor cursor) {

    }

    /**
     * Refreshes the cursor of the sub-view. <br>
     * <br>
     * {@inheritDoc}
     *
     * @param c the cursor
     */
    public void refreshSubViewCursor(final Cursor c) {
    }

    /**
     * Use the given sub-view. <br>
     * <br>
     * {@inheritDoc}
     *
     *
     * @param view the view
     *
     * @see IView#useSubView(View)
     */
    public void useSubView(final View view) {
        // A null view is ignored, and the current view stays on screen.
        if (view != null) {
            // Hiding and unobserving the previous view keeps exactly one adapter registered with
            // mDataSetObserver.
            if (mCurrentSubView != null) {
                mCurrentSubView.setVisibility(View.INVISIBLE);
                unregisterDataSetObserver(mCurrentSubView);
            }

            mCurrentSubView = view;
            registerDataSetObserver(mCurrentSubView);

            // The new view is raised in the sub frame, shown and focused. The progress bar that
            // queryCdsItems turned on is hidden.
            mCallback.bringChildToFrontFromSubFrameLayout(mCurrentSubView);
            mCurrentSubView.setVisibility(View.VISIBLE);
            mCallback.requestFocusFromSubFrameLayout();

            mCallback.setVisivilityForProgressBar(false);
        }

    }

    /**
     * Use the given sub-view. <br>
     * <br>
     * {@inheritDoc} <br>
     *
     * @param v the v
     * @param isWifiError the is wifi error
     *
     * @see IView#useSubView(View, boolean)
     */
    public void useSubView(final View v, final boolean isWifiError) {
        // The wifi error flag is not used; this behaves exactly like useSubView(View).
        useSubView(v);
    }

    /**
     * Refresh sub-view. <br>
     * <br>
     * {@inheritDoc}
     *
     *
     * @see IView#refreshSubView()
     */
    public void refreshSubView() {

        // Closes the current object's cursor and discards both of its cached views. It then calls
        // startSubView, which finds no cache and therefore browses the server again.
        Cursor currCursor = getCursor(mCurrentObjId);
        if (currCursor != null) {
            currCursor.deactivate();
            currCursor.close();
        }

        // Views are removed from the maps only when the current sub-view is an adapter view and
        // the activity is not finishing.
        if (mCurrentSubView != null && mCurrentSubView instanceof AdapterView) {
            unregisterDataSetObserver(mCurrentSubView);

            if (!mCallback.isFinishing() && mListViewMap != null) {
                ListView list = mListViewMap.remove(mCurrentObjId);
                if (list != null) {
                    mCallback.removeView(list);
                }
            }
            if (!mCallback.isFinishing() && mGridViewMap != null) {
                GridView grid = mGridViewMap.remove(mCurrentObjId);
                if (grid != null) {
                    mCallback.removeView(grid);
                }
            }
        }
        // Cleared so that startSubView does not try to hide or unobserve a view that has just been
        // removed.
        mCurrentSubView = null;
        startSubView(mCurrentObjId);
    }

    /**
     * The onBackPressed callback method implementation for the entire Activity.
     * To turn back from sub-level, this method will destroy the sub-level data
     * and related resources. <br>
     * <br>
     * {@inheritDoc}
     *
     *
     * @see IView#onBackPressed()
     */
    public void onBackPressed() {
        // Leaving a container clears the error state, so the next menu preparation is not affected
        // by a failure in the child.
        mError = false;

        if (mCurrentSubView != null) {
            mCurrentSubView.setVisibility(View.INVISIBLE);
            unregisterDataSetObserver(mCurrentSubView);
        }

        // Both cached views of the container being left are dropped and their shared cursor is
        // closed. The parent's views stay cached, so returning to the parent needs no new browse.
        // mCurrentObjId itself is not changed here.
        if (mListViewMap != null) {
            ListView list = mListViewMap.remove(mCurrentObjId);
            if (list != null) {
                SimpleCursorAdapter adapter = (SimpleCursorAdapter) list
                        .getAdapter();
                Cursor c = adapter.getCursor();
                if (c != null) {
                    c.deactivate();
                    c.close();
                }
                mCallback.removeView(list);
            }
        }
        if (mGridViewMap != null) {
            GridView grid = mGridViewMap.remove(mCurrentObjId);
            if (grid != null) {
                SimpleCursorAdapter adapter = (SimpleCursorAdapter) grid
                        .getAdapter();
                Cursor c = adapter.getCursor();
                if (c != null) {
                    c.deactivate();
                    c.close();
                }
                mCallback.removeView(grid);
            }
        }
    }

    /**
     * The notifyDataSetChanged callback method implementation for the entire
     * Activity. <br>
     * <br>
     * {@inheritDoc}
     *
     *
     * @see IView#notifyDataSetChanged()
     */
    public void notifyDataSetChanged() {
        // May be called from any thread. The adapter is notified on the UI thread through
        // mNotifyDataSetChangedTask.
        mCallback.runOnUiThread(mNotifyDataSetChangedTask);
    }

    /**
     * Notifies whichever CdsListAdapter backs the current list or grid, so its rows are bound
     * again. Nothing happens when no view is shown.
     */
    private final Runnable mNotifyDataSetChangedTask = new Runnable() {
        public void run() {
            if (mCurrentSubView != null) {
                if (mCurrentSubView instanceof ListView) {
                    CdsListAdapter adapter =
                        (CdsListAdapter) ((ListView) mCurrentSubView).getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (mCurrentSubView instanceof GridView) {
                    CdsListAdapter adapter =
                        (CdsListAdapter) ((GridView) mCurrentSubView).getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Changes the current modes of the sub-view. <br>
     * <br>
     * {@inheritDoc}
     *
     *
     *
     * @see IView#changeListGridMode()
     */
    public int changeListGridMode() {
        // Flips the mode and returns the icon for the switch item. After moving to grid, the list
        // icon is returned; after moving to list, the grid icon. The icon therefore always offers
        // the other mode.
        int resourceId = R.drawable.dlnalib_cds_view_switch_grid_icn;

        // Only the mode flag changes here. The visible view is swapped by a later startSubView,
        // which builds the new mode's view over the cursor the other mode's cached view already
        // has.
        if (mCurrentMode == LIST_MODE) {
            mCurrentMode = GRID_MODE;
            resourceId = R.drawable.dlnalib_cds_view_switch_list_icn;
        } else if (mCurrentMode == GRID_MODE) {
            mCurrentMode = LIST_MODE;
        }

        return resourceId;
    }

    /**
     * Indicates whether the sub-view is querying the current data from DLNA
     * Server. <br>
     * <br>
     * {@inheritDoc}
     *
     *
     *
     * @see IView#isQuerying()
     */
    public boolean isQuerying() {

        return mQuerying;
    }

    /**
     * Returns the current modes of the sub-view. <br>
     * <br>
     * {@inheritDoc}
     *
     *
     *
     * @see IView#getViewMode()
     */
    public int getViewMode() {
        return 0;
    }

    /**
     * Changes the current state of menu item. <br>
     * <br>
     * {@inheritDoc}
     *
     *
     * @param menu the menu
     *
     * @see IView#changeMenuItemInfo(Menu)
     */
    public void changeMenuItemInfo(final Menu menu) {
        // Stored so that setSwitchMenuItemEnable can act on this menu later, for example from
        // createViewWithCursor.
        mOptionMenu = menu;
        // During a browse, every item that acts on the current container is disabled and download
        // is also hidden.
        if (mQuerying) {
            setSwitchMenuItemEnable(false); // Will be set again in
                                            // createViewWithCursor()

            menu.findItem(R.id.menu_option_home).setEnabled(false);
            menu.findItem(R.id.menu_help).setEnabled(false);

            MenuItem itemDownload = menu
                    .findItem(R.id.menu_option_download);
            itemDownload.setEnabled(false);
            itemDownload.setVisible(false);
        } else {
            menu.findItem(R.id.menu_option_home).setEnabled(true);
            menu.findItem(R.id.menu_help).setEnabled(true);
            // Download is offered only when at least one row has a non-empty id and a class
            // starting with OBJECT_ITEM; a container holding only containers hides it. The scan
            // stops at the first matching row.
            if (!mError) {
                setSwitchMenuItemEnable(true);
                Boolean hasNonContainerItem = false;
                Cursor c = getCursor(mCurrentObjId);
                // moveToFirst returns false on an empty cursor, so the loop is skipped and
                // download stays hidden. A closed cursor is skipped the same way.
                if (c != null && !c.isClosed() && c.moveToFirst()) {
                    do {
                        String id = null;
                        String clazz = null;
                        try {
                            id = LibraryUtil.getStringColumn(c,
                                    DlnaCdsStore.ID);
                            clazz = LibraryUtil.getStringColumn(c,
                                    DlnaCdsStore.CLASS);
                        } catch (StaleDataException e) {
                            Log.e(LOGTAG, "Cursor contents are stale when"
                                    + " looking for valid downloadable items.");
                        }
                        if (id != null && id.length() > 0) {
                            if (clazz != null && clazz.length() > 0) {
                                if (clazz.startsWith(
                                        DlnaCdsStore.OBJECT_ITEM)) {
                                    hasNonContainerItem = true;
                                    break;
                                }
                            }
                        }
                    } while (c.moveToNext());
                }

                // The data storage item is always hidden and disabled in this view.
                MenuItem itemDataStorage = menu.findItem(R.id.menu_option_data_storage);
                itemDataStorage.setVisible(false);
                itemDataStorage.setEnabled(false);
                MenuItem itemDownload = menu.findItem(R.id.menu_option_download);
                if (!hasNonContainerItem) {
                    itemDownload.setVisible(false);
                    itemDownload.setEnabled(false);
                } else {
                    itemDownload.setEnabled(true);
                }
            } else {
                // After a failed browse, switching is disabled and download is hidden, whatever
                // the cursor holds.
                setSwitchMenuItemEnable(false);

                MenuItem itemDownload = menu
                        .findItem(R.id.menu_option_download);
                itemDownload.setEnabled(false);
                itemDownload.setVisible(false);
            }

        }
    }

    /**
     * Handles item selections from option menu. <br>
     * <br>
     * Only handles the download item. For other items do nothing, just
     * return false to let Activity handle.
     *
     * {@inheritDoc}
     *
     *
     * @param item the item
     * @return true, if success
     *
     * @see IView#onOptionsItemSelected(MenuItem)
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The current view is hidden and unobserved for every menu item, including those for which
        // this method returns false.
        if (mCurrentSubView != null) {
            mCurrentSubView.setVisibility(View.INVISIBLE);
            unregisterDataSetObserver(mCurrentSubView);
        }

        boolean result = false;
        switch (item.getItemId()) {
            case R.id.menu_option_download:
                // The download item hands the current container's cursor to the state manager
                // under view mode 4. No item is selected (position -1, top distance 0), and the
                // refresh range is rows 0 to 20.
                final int lItemsRefreshRangeMax = 20;
                final int lItemsRefreshRangeMin = 0;

                mStateManagerCallback.setViewMode(4, false);

                mStateManagerCallback.startSubView(mCurrentObjId,
                        getCursor(mCurrentObjId), NO_DOWNLOAD_ITEM_SELECTED,
                        NO_DOWNLOAD_ITEM_SELECTED_TOP_DISTANCE,
                        lItemsRefreshRangeMax, lItemsRefreshRangeMin);

                result = true;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * The onConfigurationChanged callback method implementation for the entire
     * Activity. <br>
     * <br>
     * {@inheritDoc}
     *
     *
     * @param newConfig the new config
     * @param errorVisivle the error visible flag
     *
     * @see IView#onConfigurationChanged(Configuration, boolean)
     */
    public void onConfigurationChanged(final Configuration newConfig,
            final boolean errorVisivle) {
        // Only the grid is rebuilt on a configuration change. The cached GridView for the current
        // id is removed from the map and the frame in every case, and it is recreated only when
        // grid mode is active and no error is shown. In list mode the grid is just dropped, and
        // getCachedGridView later builds a new one from the list's cursor.
        GridView oldGview = null;
        if (mGridViewMap != null) {
            oldGview = mGridViewMap.remove(mCurrentObjId);
        }
        if (oldGview != null) {
            mCallback.removeView(oldGview);
        }
        if (!errorVisivle) {
            if (mCurrentMode == GRID_MODE && oldGview != null) {
                // The adapter and the first visible position move to a freshly inflated grid, so
                // the grid layout is reloaded for the new configuration. Clearing the old grid's
                // adapter and listeners detaches it from this view and its data.
                int position = oldGview.getFirstVisiblePosition();
                CdsListAdapter adapter = (CdsListAdapter) oldGview.getAdapter();
                oldGview.setAdapter(null);

                oldGview.setOnItemClickListener(null);
                oldGview.setOnItemLongClickListener(null);

                // Item layout for rows the new grid inflates; it is the same layout
                // getCachedGridView and createViewWithCursor use.
                adapter.setViewResource(R.layout.griditem_image_text);

                GridView newGview = (GridView) View.inflate(mContextWrapper,
                        R.layout.lib_grid, null);
                newGview.setFastScrollEnabled(true);
                newGview.setOnItemClickListener(this);
                newGview.setOnItemLongClickListener(this);
                // The grid is added invisible, cached, raised, and then shown. mCurrentSubView is
                // assigned directly here rather than through useSubView.
                newGview.setVisibility(View.INVISIBLE);
                newGview.setAdapter(adapter);
                newGview.setSelection(position);

                if (mGridViewMap != null) {
                    mGridViewMap.put(mCurrentObjId, newGview);
                }
                mCallback.addView(newGview);

                mCurrentSubView = newGview;
                mCallback.registerForContextMenu(mCurrentSubView);
                mCallback.bringChildToFrontFromSubFrameLayout(mCurrentSubView);
                mCurrentSubView.setVisibility(View.VISIBLE);
            } else {
                // With no grid to rebuild, the current adapter is notified so its rows are bound
                // again.
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns the grid for objId, building one from the list's cursor when only a list is cached.
     * It returns null when neither view has a cursor, and startSubView then browses the server.
     * The cursor is requeried before use, and the grid is scrolled to the list's first visible
     * position so the place is kept across a mode switch. Example: a list showing rows from 37 on
     * yields a grid selected at 37.
     */
    private View getCachedGridView(final String objId) {
        if (DEBUG) {/** for debug start marker */
            Log.v(LOGTAG, "getGridView: " + objId);
        }/** for debug end marker */

        GridView gridView = null;
        if (mGridViewMap != null) {
            gridView = mGridViewMap.get(objId);
        }
        if (gridView == null) {
            Cursor cursor = getCursorFromListView(objId);
            if (cursor == null) {
                return null;
            }

            gridView = (GridView) View.inflate(mContextWrapper,
                    R.layout.lib_grid, null);
            gridView.setFastScrollEnabled(true);
            gridView.setOnItemClickListener(this);
            gridView.setOnItemLongClickListener(this);
            mCallback.registerForContextMenu(gridView);

            // The adapter starts without a cursor, and changeCursor attaches the requeried one
            // afterwards. From then on the list and grid adapters share the same cursor object.
            CdsListAdapter adapter = new CdsListAdapter(mContextWrapper,
                    R.layout.griditem_image_text, null,
                    new String[] { DlnaCdsStore.TITLE },
                    new int[] { R.id.text1 },
                    SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

            cursor.requery();
            adapter.changeCursor(cursor);
            gridView.setAdapter(adapter);
            mCallback.addView(gridView);
            if (mGridViewMap != null) {
                mGridViewMap.put(objId, gridView);
            }
        } else {
            // A cached grid whose adapter has lost its cursor borrows the list's cursor again.
            // Otherwise its own cursor is requeried so the rows are current.
            CdsListAdapter adapter = (CdsListAdapter) gridView.getAdapter();
            if (adapter != null) {
                Cursor cursor = adapter.getCursor();
                if (cursor == null) {
                    cursor = getCursorFromListView(objId);
                    if (cursor == null) {
                        return null;
                    }
                    cursor.requery();
                    adapter.changeCursor(cursor);
                } else {
                    cursor.requery();
                }
            }
        }
        // The list's scroll position is copied onto the grid only while the activity is not
        // finishing.
        if (!mCallback.isFinishing() && mListViewMap != null) {
            ListView lastView = mListViewMap.get(objId);
            if (lastView != null) {
                int position = lastView.getFirstVisiblePosition();
                gridView.setSelection(position);
            }
        }
        return gridView;
    }

    /**
     * Returns the cursor behind the cached list for objId, or null when the activity is finishing,
     * the map is gone, or there is no list or adapter.
     */
    private Cursor getCursorFromListView(final String objId) {
        Cursor cursor = null;
        if (!mCallback.isFinishing() && mListViewMap != null) {
            ListView listView = mListViewMap.get(objId);
            if (listView != null) {
                CdsListAdapter adapter = (CdsListAdapter) listView.getAdapter();
                if (adapter != null) {
                    cursor = adapter.getCursor();
                }
            }
        }
        return cursor;
    }

    /**
     * Mirror of getCachedGridView with the roles swapped: a list is built over the grid's
     * requeried cursor and scrolled to the grid's first visible position. While the activity is
     * finishing, the cached list is ignored, so only a grid cursor can produce a result.
     */
    private View getCachedListView(final String objId) {
        if (DEBUG) {/** for debug start marker */
            Log.v(LOGTAG, "getListView: " + objId);
        }/** for debug end marker */

        ListView listView = null;
        if (!mCallback.isFinishing() && mListViewMap != null) {
            listView = mListViewMap.get(objId);
        }
        if (listView == null) {
            Cursor cursor = getCursorFromGridView(objId);
            if (cursor == null) {
                return null;
            }

            listView = (ListView) View.inflate(mContextWrapper,
                    R.layout.lib_list, null);
            listView.setFastScrollEnabled(true);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
            mCallback.registerForContextMenu(listView);

            // Uses the two-line list row layout. Only the title is mapped declaratively; bindView
            // fills every field itself.
            CdsListAdapter adapter = new CdsListAdapter(mContextWrapper,
                    R.layout.listitem_image_two_textlines, null,
                    new String[] { DlnaCdsStore.TITLE },
                    new int[] { R.id.text1 },
                    SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

            cursor.requery();
            adapter.changeCursor(cursor);
            listView.setAdapter(adapter);
            mCallback.addView(listView);
            if (!mCallback.isFinishing() && mListViewMap != null) {
                synchronized (mListViewMap) {
                    mListViewMap.put(objId, listView);
                }
            }
        } else {
            CdsListAdapter adapter = (CdsListAdapter) listView.getAdapter();
            if (adapter != null) {
                Cursor cursor = adapter.getCursor();
                if (cursor == null) {
                    cursor = getCursorFromGridView(objId);
                    if (cursor == null) {
                        return null;
                    }

                    cursor.requery();
                    adapter.changeCursor(cursor);
                } else {
                    cursor.requery();
                }
            }
        }
        // Keeps the place when switching from grid to list by copying the grid's first visible
        // position.
        if (mGridViewMap != null) {
            GridView lastView = mGridViewMap.get(objId);
            if (lastView != null) {
                int position = lastView.getFirstVisiblePosition();
                listView.setSelection(position);
            }
        }
        return listView;
    }

    /**
     * Returns the cursor behind the cached grid for objId, or null when there is no map, no grid
     * or no adapter.
     */
    private Cursor getCursorFromGridView(final String objId) {
        Cursor cursor = null;
        GridView gridView = null;
        if (mGridViewMap != null) {
            gridView = mGridViewMap.get(objId);
        }
        if (gridView != null) {
            CdsListAdapter adapter = (CdsListAdapter) gridView
                    .getAdapter();
            if (adapter != null) {
                cursor = adapter.getCursor();
            }
        }
        return cursor;
    }

    /**
     * The list's cursor wins, and the grid's is consulted only when no list cursor is found. When
     * both views exist they hold the same cursor, because each is built from the other's.
     */
    private Cursor getCursor(final String objId) {
        Cursor cursor = getCursorFromListView(objId);
        if (cursor == null) {
            cursor = getCursorFromGridView(objId);
        }
        return cursor;
    }

    /**
     * SimpleCursorAdapter that binds CDS rows itself in bindView, according to the layout it was
     * created with. When its content observer fires during a running browse, it schedules a
     * refresh.
     */
    private final class CdsListAdapter extends SimpleCursorAdapter {
        /**
         * The layout given to the constructor. bindView switches on it, so rows from any other
         * layout are left unbound.
         */
        private int mLayoutId = -1;

        public CdsListAdapter(final Context context, final int layout,
                final Cursor c, final String[] from, final int[] to,
                final int flags) {
            super(context, layout, c, from, to, flags);
            mLayoutId = layout;
        }

        @Override
        public void bindView(final View view, final Context context,
                final Cursor cursor) {

            // Title and class are read from the row the adapter has already positioned the cursor
            // on.
            String title = LibraryUtil.getStringColumn(cursor,
                    DlnaCdsStore.TITLE);
            String clazz = LibraryUtil.getStringColumn(cursor,
                    DlnaCdsStore.CLASS);

            // The holder is created once per inflated item view and kept in its tag. Which child
            // views it looks up depends on the layout, so grid holders have no duration view and
            // list holders have no title bar.
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                switch (mLayoutId) {
                    case R.layout.griditem_image_text: {
                        holder.titleView = (TextView) view
                                .findViewById(R.id.text1);
                        holder.imageView = (ImageView) view
                                .findViewById(R.id.image);
                        holder.titleBgView = (View) view
                                .findViewById(R.id.alt_text_bar);
                    }
                    break;
                    case R.layout.listitem_image_two_textlines: {
                        holder.titleView = (TextView) view
                                .findViewById(R.id.text1);
                        holder.durationView = (TextView) view
                                .findViewById(R.id.text2);
                        holder.imageView = (ImageView) view
                                .findViewById(R.id.image);
                    }
                    break;
                    default:
                        break;
                }
                view.setTag(holder);
            }

            switch (mLayoutId) {
                // Grid cells start fully hidden and only the parts that apply are shown. Folders
                // get the title and the folder icon and return early. Audio items also show the
                // title over its background bar. Other items show only the image.
                case R.layout.griditem_image_text: {
                    holder.titleView.setVisibility(View.INVISIBLE);
                    holder.titleBgView.setVisibility(View.INVISIBLE);
                    holder.imageView.setVisibility(View.INVISIBLE);

                    // Items without a class are shown as folders.
                    boolean isContainer = clazz == null
                        || clazz.startsWith(DlnaCdsStore.OBJECT_CONTAINER);
                    if (isContainer) {
                        holder.titleView.setText(title);
                        holder.titleView.setVisibility(View.VISIBLE);

                        holder.imageView.setImageResource(
                                R.drawable.dlnalib_cds_grid_folder_icn);
                        holder.imageView.setVisibility(View.VISIBLE);
                        break;
                    } else if (clazz
                            .startsWith(DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM)) {
                        holder.titleView.setText(title);
                        holder.titleView.setVisibility(View.VISIBLE);
                        holder.titleBgView.setVisibility(View.VISIBLE);
                    }
                    // Try to get thumb from cursor.
                    Bitmap thumb = mThumbRequester.getThumbnailAsync(cursor,
                            mCurrentObjId, "JPEG_TN");
                    if (thumb != null) {
                        holder.imageView.setImageBitmap(thumb);
                        holder.imageView.setVisibility(View.VISIBLE);
                    } else if (clazz.startsWith(// default music icon
                            DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM)) {
                        holder.imageView.setImageResource(
                                R.drawable.cds_grid_music_icon);
                        holder.imageView.setVisibility(View.VISIBLE);
                    } else if (clazz.startsWith(// default video icon
                            DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)) {
                        holder.imageView.setImageResource(
                                R.drawable.cds_grid_video_icon);
                        holder.imageView.setVisibility(View.VISIBLE);
                    } else if (clazz.startsWith(// default picture icon
                            DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM)) {
                        holder.imageView.setImageResource(
                                R.drawable.cds_grid_photo_icon);
                        holder.imageView.setVisibility(View.VISIBLE);
                    }
                }
                    break;
                case R.layout.listitem_image_two_textlines: {
                    // The duration is hidden first, because a recycled row may still show the
                    // duration of a previous item.
                    holder.durationView.setVisibility(View.GONE);
                    holder.titleView.setText(title);
                    // Items without a class are shown as folders.
                    boolean isContainer = clazz == null
                            || clazz.startsWith(DlnaCdsStore.OBJECT_CONTAINER);
                    if (isContainer) {
                        holder.imageView.setImageResource(
                                R.drawable.dlnalib_cds_list_folder_icn);
                    } else {
                        // Get duration.
                        String duration =
                            LibraryUtil.getFormatedDuration(cursor);
                        if (duration != null && duration.length() > 0) {
                            int intDurationMillis =
                                DlnaDmcPlayer.parseTime(duration);

                            String updatedDuration =
                                DisplayUtil.formatDuration(
                                        intDurationMillis / 1000);
                            if (updatedDuration != null) {
                                holder.durationView.setText(updatedDuration);
                                holder.durationView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Try to get thumb from cursor.
                        Bitmap thumb = mThumbRequester.getThumbnailAsync(cursor,
                                mCurrentObjId, "JPEG_TN");
                        if (thumb != null) {
                            holder.imageView.setImageBitmap(thumb);
                        } else if (clazz.startsWith(// default audio icon
                                DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM)) {
                            holder.imageView.setImageResource(
                                    R.drawable.dlna_cds_list_music_icn);
                        } else if (clazz.startsWith(// default video icon
                                DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)) {
                            holder.imageView.setImageResource(
                                    R.drawable.dlna_cds_list_video_icn);
                        } else if (clazz.startsWith(// default image icon
                                DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM)) {
                            holder.imageView.setImageResource(
                                    R.drawable.dlna_cds_list_photo_icn);
                        }
                    }
                }
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onContentChanged() {
            // Called through the content observer registered with FLAG_REGISTER_CONTENT_OBSERVER.
            // Instead of the default requery, a RUNNING browse status schedules refreshCdsIdems,
            // which merges repeated changes into one delayed query; any other status is ignored.
            Cursor c = CdsView.this.getCursor(mCurrentObjId);
            if (c != null) {
                Bundle extras = c.getExtras();
                if (extras != null) {
                    String browseStatus = extras.getString("BrowseStatus");
                    if ("RUNNING".equals(browseStatus)) {
                        refreshCdsIdems();
                    }
                }
            }
        }
    }

    /**
     * Holder class for reducing frequent findViewById() calls. <br>
     * <br>
     * Contains titleView, imageView etc.
     *
     */
    private static final class ViewHolder {
        /** TextView for the title. */
        TextView titleView;

        /** TextView for the duration. */
        TextView durationView;

        /** ImageView. */
        ImageView imageView;

        /** View for alternative bar. */
        View titleBgView;
    }

    /**
     * Handles item click. <br>
     * <br>
     * {@inheritDoc}
     *
     *
     * @param parent the parent
     * @param view the view
     * @param position the position
     * @param id the id
     *
     * @see AdapterView.OnItemClickListener#onItemClick(AdapterView, View, int, long)
     */
    public void onItemClick(final AdapterView<?> parent, final View view,
            final int position, final long id) {
        // A cursor adapter returns its cursor moved to the clicked row, so the columns read below
        // belong to that item.
        Cursor c = (Cursor) parent.getItemAtPosition(position);

        if (c != null) {
            String parentId = LibraryUtil.getStringColumn(c,
                    DlnaCdsStore.PARENT_ID);
            String objId = LibraryUtil
                    .getStringColumn(c, DlnaCdsStore.ID);
            String title = LibraryUtil.getStringColumn(c,
                    DlnaCdsStore.TITLE);
            String clazz = LibraryUtil.getStringColumn(c,
                    DlnaCdsStore.CLASS);

            // A row without a class does nothing on click.
            if (clazz != null) {
                if (clazz.startsWith(DlnaCdsStore.OBJECT_CONTAINER)) {

                    // Before descending, the current container's cursor is deactivated.
                    // getCachedListView and getCachedGridView requery it if the user comes back.
                    if (mCurrentObjId != null) {
                        Cursor cursor = getCursor(mCurrentObjId);
                        if (cursor != null) {
                            cursor.deactivate();
                        }
                    }

                    // The state manager records the child's id, title and parent before
                    // startSubView switches to the child.
                    mStateManagerCallback.setMaps(objId, title, parentId);
                    startSubView(objId);

                } else if (
                        clazz.startsWith(
                                DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)) {
                    // Video items are opened with a data source built from the row's resources and
                    // metadata, ordered by the CDS priority comparator.
                    DataSource2 ds = new DlnaDataSourceImpl(
                            ContentQueryUtil.getResMap(c),
                            ContentQueryUtil.getMetadataMap(c),
                            LibraryUtil.getCdsPriorityComparator());

                    // The view URI is the parent container's object URI followed by "{&}" and the
                    // item id; for example, parent P and item 7 give P's URI plus {&}7. A null
                    // object URI opens nothing.
                    Uri uri =
                        DlnaCdsStore.getObjectUri(mServerUdn, parentId);
                    if (uri != null) {
                        uri =
                            Uri.parse(uri.toString() + "{&}" + objId);

                        LibraryUtil.invokeViewAction(mContextWrapper,
                                ds, mCallback, uri);
                    }
                } else if ( // audio item
                        clazz.startsWith(
                                DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM)) {
                    // Audio items open a viewer over the whole parent folder, starting at the
                    // clicked position. An empty parent id does nothing.
                    if (parentId != null && parentId.length() > 0) {
                        LibraryUtil.invokeViewAction(
                                mContextWrapper,
                                mServerUdn, // Server udn.
                                mServerFn, // Server fn.
                                CommonIntents.TYPE_OBJECT_AUDIO_ITEMS, // ActionId
                                parentId, // Parent folder.
                                position); // Current position.
                    }
                } else if ( // image item
                        clazz.startsWith(
                                DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM)) {
                    // Image items follow the same rule using the image-or-video action. Other item
                    // classes do nothing.
                    if (parentId != null && parentId.length() > 0) {
                        LibraryUtil.invokeViewAction(
                                mContextWrapper,
                                mServerUdn, // Server udn.
                                mServerFn, // Server fn.
                                CommonIntents.TYPE_OBJECT_IMAGE_OR_VIDEO_ITEMS,
                                parentId, // Parent folder.
                                position); // Current position.
                    }
                }
            }
        }
    }

    /**
     * Handles item long click callback implementation for the entire Activity.
     * <br>
     * <br>
     * {@inheritDoc}
     *
     *
     * @param parent the parent
     * @param view the view
     * @param position the position
     * @param id the id
     * @return true, if success
     *
     * @see AdapterView.OnItemLongClickListener#onItemLongClick(AdapterView, View, int, long)
     */
    public boolean onItemLongClick(final AdapterView<?> parent,
            final View view, final int position, final long id) {
        // Long-pressing a non-container item hands the current cursor to the state manager under
        // view mode 4. It passes the pressed position, the view's top pixel offset and the visible
        // range, and consumes the event. Containers and rows without a class return false.
        Cursor c = (Cursor) parent.getItemAtPosition(position);

        if (c != null) {
            String clazz = LibraryUtil.getStringColumn(c, DlnaCdsStore.CLASS);
            if (clazz != null && !clazz.startsWith(DlnaCdsStore.OBJECT_CONTAINER)) {
                if (mCurrentSubView != null) {
                    mCurrentSubView.setVisibility(View.INVISIBLE);
                    unregisterDataSetObserver(mCurrentSubView);
                }

                mStateManagerCallback.setViewMode(4, true);

                mStateManagerCallback.startSubView(mCurrentObjId,
                        getCursor(mCurrentObjId), position, view.getTop(),
                        parent.getLastVisiblePosition(),
                        parent.getFirstVisiblePosition());
                return true;
            }
        }
        return false;
    }

    /**
     * Registers the data set observer on the adapter of the given view.
     *
     * @param view the view
     */
    private void registerDataSetObserver(final View view) {
        // An adapter throws IllegalStateException when the observer is already registered. The
        // exception is only logged, so registering twice for one view has no further effect.
        if (view != null && view instanceof AdapterView) {
            CdsListAdapter adapter = (CdsListAdapter) ((AdapterView) view)
                    .getAdapter();
            if (adapter != null) {
                try {
                    adapter.registerDataSetObserver(mDataSetObserver);
                } catch (IllegalStateException e) {
                    Log.e(LOGTAG, "Observer " + mDataSetObserver
                            + " is already registered.");
                }
            }
        }
    }

    /**
     * Counterpart of registerDataSetObserver. Unregistering an observer that is not registered
     * throws IllegalStateException, which is only logged, so callers unregister without checking
     * first.
     */
    private void unregisterDataSetObserver(final View view) {
        if (view != null && view instanceof AdapterView) {
            CdsListAdapter adapter = (CdsListAdapter) ((AdapterView) view)
                    .getAdapter();
            if (adapter != null) {
                try {
                    adapter.unregisterDataSetObserver(mDataSetObserver);
                } catch (IllegalStateException e) {
                    Log.e(LOGTAG, "Observer " + mDataSetObserver
                            + " was not registered.");
                }
            }
        }
    }

    /**
     * Marks the view as querying, shows the progress bar and rebuilds the options menu, then posts
     * the browse to the query thread. The UI state is set before posting, because
     * createViewWithCursor, run later on the UI thread, is what clears it.
     */
    private void queryCdsItems(final String objId) {
        if (FUNCTION) {/** for function start marker */
            if (DEBUG) {/** for debug start marker */
                Log.d(LOGTAG, "queryCdsItems: " + objId);
            }/** for debug end marker */
        }/** for function end marker */

        mCallback.setVisivilityForProgressBar(true);
        mQuerying = true;
        mCallback.optionmenuChanged();
        setSwitchMenuItemEnable(false); // Will be set again in
                                        // createViewWithCursor()

        if (mQueryHandler != null) {
            try {
                Message msg =
                    mQueryHandler.obtainMessage(
                            MSG_QUERY_HANDLER_QUERY_CDS_ITEMS, objId);
                msg.sendToTarget();
            } catch (RuntimeException e) {
                Log.e(LOGTAG, "error in sending message to QueryHandler.");
            }
        }
    }

    /**
     * Debounces refreshes. Any pending refresh for the same object id is removed, and a new one is
     * sent 3000 ms later, so a burst of content changes within three seconds yields a single
     * query. Example: changes at 0, 1 and 2 s produce one query at about 5 s.
     */
    private void refreshCdsIdems() {
        if (FUNCTION) {/** for function start marker */
            if (DEBUG) {/** for debug start marker */
                Log.d(LOGTAG, "refreshCdsIdems");
            }/** for debug end marker */
        }/** for function end marker */

        if (mQueryHandler != null) {
            try {
                Message msg = mQueryHandler.obtainMessage(
                        MSG_QUERY_HANDLER_REFRESH_CDS_ITEMS,
                        mCurrentObjId);
                if (mQueryHandler.hasMessages(msg.what, mCurrentObjId)) {
                    mQueryHandler.removeMessages(msg.what, mCurrentObjId);
                }
                mQueryHandler.sendMessageDelayed(msg, 3000);
            } catch (RuntimeException e) {
                Log.e(LOGTAG, "error in sending message to QueryHandler.");
            }
        }
    }

    /**
     * Create view with cursor.
     *
     * @param objectId the object id
     * @param cursor the cursor from CDS browse.
     */
    private void createViewWithCursor(final String objectId,
            final Cursor cursor) {

        // Runs on the UI thread with the cursor from the query thread. Success needs extras, a
        // BrowseError of 0 and at least one row; the view for the current mode is then built,
        // cached under objectId and shown. Otherwise an error message id is chosen and the cursor
        // is closed.
        boolean succeeded = false;
        int errorNumber = 0;
        int cursorCount = 0;

        mError = false;
        if (cursor != null) {
            Bundle extras = cursor.getExtras();
            if (extras != null) {
                int browseError = extras.getInt("BrowseError");
                errorNumber = extras.getInt("ErrorNo");
                cursorCount = cursor.getCount();
                if (DEBUG) {/** for debug start marker */
                    Log.d(LOGTAG, "browse (" + objectId + ")");
                    Log.d(LOGTAG, "  browseError: " + browseError);
                    Log.d(LOGTAG, "  errorNumber: " + errorNumber);
                }/** for debug end marker */
                // The cursor goes straight into the adapter, which owns it from then on. It is
                // closed by changeCursor or by the explicit closes in onBackPressed,
                // refreshSubView and onDestroy.
                if (browseError == 0 && cursorCount > 0) {
                    if (mCurrentMode == LIST_MODE) {
                        ListView listView = (ListView) View.inflate(
                                mContextWrapper, R.layout.lib_list,
                                null);
                        listView.setFastScrollEnabled(true);
                        listView.setOnItemClickListener(this);
                        listView.setOnItemLongClickListener(this);
                        mCallback.registerForContextMenu(listView);

                        CdsListAdapter adapter = new CdsListAdapter(
                                mContextWrapper,
                                R.layout.listitem_image_two_textlines,
                                cursor,
                                new String[] { DlnaCdsStore.TITLE },
                                new int[] { R.id.text1 },
                                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
                        listView.setAdapter(adapter);

                        mCallback.addView(listView);

                        if (!mCallback.isFinishing() && mListViewMap != null) {
                            synchronized (mListViewMap) {
                                mListViewMap.put(objectId, listView);
                            }
                        }

                        useSubView(listView);
                    } else if (mCurrentMode == GRID_MODE) {
                        GridView gridView = (GridView) View.inflate(
                                mContextWrapper, R.layout.lib_grid,
                                null);
                        gridView.setFastScrollEnabled(true);
                        gridView.setOnItemClickListener(this);
                        gridView.setOnItemLongClickListener(this);

                        mCallback.registerForContextMenu(gridView);

                        CdsListAdapter adapter = new CdsListAdapter(
                                mContextWrapper,
                                R.layout.griditem_image_text,
                                cursor,
                                new String[] { DlnaCdsStore.TITLE },
                                new int[] { R.id.text1 },
                                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
                        gridView.setAdapter(adapter);

                        mCallback.addView(gridView);
                        if (mGridViewMap != null) {
                            mGridViewMap.put(objectId, gridView);
                        }

                        useSubView(gridView);
                    }
                    succeeded = true;
                }
            }
        }

        mCallback.setVisivilityForProgressBar(false);
        if (!succeeded) {
            // Error id selection: 5 by default. An ErrorNo of 2006 or 2104 gives 7, 8403 gives 6,
            // and any other non-zero number keeps 5. With ErrorNo 0 and no rows, the id is 8; for
            // example, BrowseError 0, ErrorNo 0 and count 0 give 8.
            int errMsgResId = 5;
            if (errorNumber != 0) {
                switch (errorNumber) {
                    case 2006:
                    case 2104:
                        errMsgResId = 7;
                        break;

                    case 8403:
                        errMsgResId = 6;
                        break;
                    default:
                        break;
                }
            } else if (cursorCount <= 0) {
                errMsgResId = 8;
            }

            mError = true;
            mCallback.showErrorMessage(errMsgResId);
            // Closed here because no adapter took ownership of the cursor.
            if (cursor != null) {
                cursor.close();
            }
        } else {
            mCallback.requestFocusFromSubFrameLayout();
        }

        // The query state is cleared only after mError is final, so the menu rebuild and the
        // switch item both reflect the outcome of this browse.
        mQuerying = false;
        mCallback.optionmenuChanged();
        setSwitchMenuItemEnable(!mError); // true when mError is false
    }

    /**
     * Sets the current visibility state of this frame for the sub-view. <br>
     * <br>
     * {@inheritDoc}
     *
     *
     * @param visiable the visiable state {@link View#INVISIBLE} or
     *        {@link View#VISIBLE}
     *
     * @see IView#setVisibility(int)
     */
    public void setVisibility(final int visiable) {
        if (mCurrentSubView != null) {
            mCurrentSubView.setVisibility(visiable);
        }
    }

    /**
     * Indicates whether the Activity is or not finishing. <br>
     * <br>
     * {@inheritDoc}
     *
     *
     * @return true, if is finishing
     *
     * @see IView#isFinishing()
     */
    public boolean isFinishing() {
        return mCallback.isFinishing();
    }

    /**
     * Indicates whether the Activity is or not on foreground. <br>
     * <br>
     * {@inheritDoc}
     *
     *
     * @return true, if is foreground
     *
     * @see IView#isForeground()
     */
    public boolean isForeground() {
        return mCallback.isForeground();
    }


    /**
     * Update the switch view menu item icon and status.
     *
     * @param enable the menu item status, enable value.
     * true indicates true enable menu item, and false indicates display as gray icon ad ghost menu item.
     */
    public void setSwitchMenuItemEnable(final boolean enable) {
        // Does nothing before changeMenuItemInfo has stored a menu. The icon and title always
        // offer the other mode: the grid icon and title in list mode, the list icon and title in
        // grid mode. Disabling swaps in the grey variant of the same icon.
        if (mOptionMenu != null) {
            MenuItem itemSwitch = mOptionMenu.findItem(R.id.menu_switch_view);
            if (itemSwitch != null) {
                itemSwitch.setEnabled(enable);
                if (!enable) {
                    if (mCurrentMode == LIST_MODE) {
                        itemSwitch.setIcon(R.drawable.dlnalib_cds_view_switch_grid_disabled_icn);
                        itemSwitch.setTitle(R.string.dlna_action_button_title_tip_gridview_txt);
                    } else if (mCurrentMode == GRID_MODE) {
                        itemSwitch.setIcon(R.drawable.dlnalib_cds_view_switch_list_disabled_icn);
                        itemSwitch.setTitle(R.string.dlna_action_button_title_tip_listview_txt);
                    }
                } else {
                    if (mCurrentMode == LIST_MODE) {
                        itemSwitch.setIcon(R.drawable.dlnalib_cds_view_switch_grid_icn);
                        itemSwitch.setTitle(R.string.dlna_action_button_title_tip_gridview_txt);
                    } else if (mCurrentMode == GRID_MODE) {
                        itemSwitch.setIcon(R.drawable.dlnalib_cds_view_switch_list_icn);
                        itemSwitch.setTitle(R.string.dlna_action_button_title_tip_listview_txt);
                    }
                }
            }
        }
    }

    /**
     * A task for completion of query CDS folder.
     */
    private class CdsQueryCompletionTask implements Runnable {
        /**
         * Carries a browse result from the query thread to the UI thread, where run builds the
         * view.
         */
        private final String mObjId;
        private final Cursor mCursor;

        public CdsQueryCompletionTask(final String objId, final Cursor cursor) {
            mObjId = objId;
            mCursor = cursor;
        }

        public void run() {
            createViewWithCursor(mObjId, mCursor);
        }
    }

    /**
     * A handler for CDS querying and other time-consuming works.
     *
     */
    private class CdsQueryHandler extends Handler {
        public CdsQueryHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Runs on the query thread. A browse always posts its result to the UI thread, where
            // a null cursor is reported as a browse error.
            switch (msg.what) {
                case MSG_QUERY_HANDLER_QUERY_CDS_ITEMS:
                    String objId = (String) msg.obj;
                    final Cursor cursor = queryCdsCursor(objId);
                    CdsQueryCompletionTask task =
                        new CdsQueryCompletionTask(objId, cursor);
                    mCallback.runOnUiThread(task);
                    break;
                case MSG_QUERY_HANDLER_REFRESH_CDS_ITEMS:
                    objId = (String) msg.obj;
                    final String refreshedObjId = objId;
                    final Cursor refreshedCursor = queryCdsCursor(objId);
                    // A refresh swaps the new cursor into the cached list and grid of the object
                    // id carried by the message, looked up and swapped on the UI thread.
                    // changeCursor closes the cursor it replaces, and the same new cursor goes to
                    // both adapters, so they keep sharing one cursor. A cursor no view takes is
                    // closed.
                    if (refreshedCursor != null) {
                        mCallback.runOnUiThread(new Runnable() {
                            public void run() {
                                boolean used = false;
                                if (mListViewMap != null) {
                                    ListView listView = mListViewMap.get(refreshedObjId);
                                    if (listView != null) {
                                        ((SimpleCursorAdapter) listView.getAdapter())
                                                .changeCursor(refreshedCursor);
                                        used = true;
                                    }
                                }
                                if (mGridViewMap != null) {
                                    GridView gridView = mGridViewMap.get(refreshedObjId);
                                    if (gridView != null) {
                                        ((SimpleCursorAdapter) gridView.getAdapter())
                                                .changeCursor(refreshedCursor);
                                        used = true;
                                    }
                                }
                                if (!used) {
                                    refreshedCursor.close();
                                }
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Chooses the provider query. Browsing the root "0" in movie mode uses the movie cursor
         * and sets mNeedFilter. Deeper levels keep using the movie cursor while the flag is set
         * and movie mode is still on. Otherwise the plain object cursor is used. mNeedFilter is
         * never cleared in this class, so once set it stays set for the life of the view.
         */
        private Cursor queryCdsCursor(final String objId) {
            Cursor cursor;

            if (CDS_ROOT.equals(objId) &&
                    mCallback.isInMovieMode()) {
                cursor = ContentQueryUtil.getDlnaCdsMovieCursor(
                        mContextWrapper.getContentResolver(), mServerUdn,
                        objId);
                mNeedFilter = true;
            } else if (mNeedFilter && mCallback.isInMovieMode()) {
                cursor = ContentQueryUtil.getDlnaCdsMovieCursor(
                        mContextWrapper.getContentResolver(), mServerUdn,
                        objId);
            } else {
                cursor = ContentQueryUtil.getDlnaCdsObjectCursor(
                        mContextWrapper.getContentResolver(),
                        mServerUdn, objId, false);
            }
            return cursor;
        }
    }
}
