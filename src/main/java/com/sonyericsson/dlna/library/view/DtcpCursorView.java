/*
 * Shows a DLNA server's content directory (CDS) as a stack of list views, one cached per container
 * id, and sends item taps either to playback in an external DTCP player or to a download.
 * Container browses run on a dedicated query HandlerThread. Their cursors return to the UI thread
 * through the activity callback's runOnUiThread, where createViewWithCursor builds a ListView with
 * a DtcpCdsListAdapter and caches it in mListViewMap. Download checks and player launches run on a
 * second HandlerThread. While the server reports a browse as RUNNING, content changes schedule a
 * delayed re-query whose fresh cursor is swapped into the cached adapter. onDestroy must be called
 * to stop both threads and close the cached cursors.
 */
package com.sonyericsson.dlna.library.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.huey.dlna.DlnaCdsStore;
import com.sonyericsson.dlna.PrefUtil;
import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.ContentQueryUtil;
import com.sonyericsson.dlna.common.DialogUtil;
import com.sonyericsson.dlna.common.IStorageProperty;
import com.sonyericsson.dlna.common.Pinfo;
import com.sonyericsson.dlna.common.PriorityComparator;
import com.sonyericsson.dlna.common.StorageProperty;
import com.sonyericsson.dlna.common.stub.HttpStubFactory;
import com.sonyericsson.dlna.datasource.DataSource2;
import com.sonyericsson.dlna.datasource.DlnaDataSourceImpl;
import com.sonyericsson.dlna.downloader.DownloaderPriorityComparator;
import com.sonyericsson.dlna.downloader.MediaDownloadStarter;
import com.sonyericsson.dlna.downloader.MediaDownloadUtil;
import com.sonyericsson.dlna.downloader.jobinfo.DownloadJobInfo;
import com.sonyericsson.dlna.library.LibraryThumbRequester;
import com.sonyericsson.dlna.library.LibraryUtil;
import com.sonyericsson.dlna.library.LibraryUtil.EMimeType;
import com.sonyericsson.dlna.library.dtcp.DtcpPullPriorityComparator;
import com.sonyericsson.dtcpctrl.DtcpIpStore;
import com.sonyericsson.dtcpctrl.IDtcpIpServiceInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Implementation of CursorView based on ListView.
 */
public final class DtcpCursorView implements IView, AdapterView.OnItemClickListener, IViewStateCallback,
        View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {

    private static final boolean DEBUG = true;

    private static final boolean FUNCTION = true;

    private static final String TAG = "SemcDlna: DtcpCursorView";

    /**
     * Bundle key under which checkSelectedMimeType stores the resolved EMimeType for an
     * MSG_DOWNLOAD_HANDLER_IN_DOWNLOAD message. DownloadHandler reads it back with
     * getSerializable, so both sides must use this same key.
     */
    private static final String MIME_TYPE_KEY = "mimetype";

    /**
     * Cache of list views keyed by CDS object id. Each cached view's adapter owns the cursor for
     * that container. onBackPressed, refreshSubView and onDestroy remove entries and close their
     * cursors, and getCursor and getCachedListView find cursors through this map. The REFRESH
     * branch reads it from a runnable posted to the UI thread.
     */
    private Map<String, ListView> mListViewMap = new HashMap<String, ListView>();

    private ContextWrapper mContextWrapper;

    private IActivityCallback mCallback;

    private IStateManagerCallback mStateManagerCallback;

    /**
     * Object id of the container now shown. It selects which cached list and cursor the menus, the
     * observer and the refresh logic work on, and every startSubView call reassigns it.
     */
    private String mCurrentObjId;

    private String mServerUdn;

    private View mCurrentSubView;

    /**
     * True from the moment startSubView queues a CDS query until createViewWithCursor finishes on
     * the UI thread. changeMenuItemInfo disables Home and Help while it is set.
     */
    private boolean mQuerying = false;

    private String mServerFn = null;

    /**
     * Static, so every instance shares it. It is scratch state that checkDownloadable,
     * onCreateContextMenu, the adapter's switchMetaDataView and invokeViewAction each overwrite
     * when they evaluate LibraryUtil.isLive. It therefore only reflects the row examined most
     * recently.
     */
    private static boolean mIsLiveStream = false;

    /**
     * Static flag, shared across instances, that records whether the download service bind
     * succeeded. The constructor binds only while it is false, and onDestroy unbinds and clears
     * it, so the binding belongs to the process rather than to one instance.
     */
    private static boolean mIsBind = false;

    private static boolean mIsDIGASupportedDevice = false;

    /**
     * Fallback text from bdr_pull_videos_all_no_info_text, shown wherever a metadata value is
     * missing or empty. It stays null when the constructor receives a null context.
     */
    private String mMetaDataUnkownDefaultValue = null;

    /**
     * The dialog this view showed most recently. onConfigurationChanged uses it to find and
     * rebuild an open data storage dialog, and the storage dialog's click listeners dismiss
     * themselves through it.
     */
    private Dialog mCurrentDlg = null;

    private LibraryThumbRequester mThumbRequester = null;

    /**
     * Ensures the title lookup in the root container, done in DtcpQueryHandler, runs only for the
     * first query of this instance.
     */
    private boolean mIsFirstQuery = true;

    /**
     * Object id of the CDS root container. The first query lists its children once to find the
     * title of the requested container.
     */
    private static final String CDS_ROOT = "0";

    private IStorageProperty mStorageProperty;

    /**
     * One-shot flag set by useSubView(View, boolean). The next changeMenuItemInfo call skips the
     * downloadable-items check while it is true, then clears it.
     */
    private boolean mIsWifiError = false;

    /**
     * Last browse status seen. The query thread writes it from the initial cursor's extras, and
     * mDataSetObserver writes it on the UI thread when a browse is FINISHED.
     * DtcpCdsListAdapter.onContentChanged keeps scheduling refreshes while it reads RUNNING.
     */
    private String mBrowseStatus = null;

    /**
     * Worker thread and handler that run CDS content-resolver queries off the UI thread. onDestroy
     * quits the looper, then nulls both fields.
     */
    private HandlerThread mQueryHandlerThread;

    private DtcpQueryHandler mQueryHandler;

    /**
     * DtcpQueryHandler message codes. QUERY is the first browse of a container and REFRESH is a
     * delayed re-query of one already shown. In both cases obj is the object id.
     */
    private static final int MSG_QUERY_HANDLER_QUERY_CDS_ITEMS = 200;

    private static final int MSG_QUERY_HANDLER_REFRESH_CDS_ITEMS = 300;

    /**
     * Second worker thread. Its DownloadHandler prepares downloads and player launches, which
     * keeps provider queries and data-source parsing off both the UI thread and the query thread.
     */
    private HandlerThread mDownloadHandlerThread;

    private DownloadHandler mDownloadHandler;

    /**
     * DownloadHandler message codes. START_DOWNLOAD carries a row cursor to
     * startDtcpSingleDownloadAction. IN_DOWNLOAD carries a row cursor plus the MIME_TYPE_KEY
     * bundle to invokeViewAction.
     */
    private static final int MSG_DOWNLOAD_HANDLER_START_DOWNLOAD = 400;

    private static final int MSG_DOWNLOAD_HANDLER_IN_DOWNLOAD = 500;

    /**
     * Options menu captured in changeMenuItemInfo, so that setSwitchMenuItemEnable can toggle the
     * switch item later. It is null until the menu has been prepared once.
     */
    private Menu mOptionMenu;

    /**
     * Constructor
     *
     * @param context The activity context
     * @param activity The activity reference
     */
    public DtcpCursorView(ContextWrapper context, String serverUdn,
            final String serverFn,
            IActivityCallback activity, IStateManagerCallback manager,
            HttpStubFactory httpStubFactory) {
        mContextWrapper = context;
        mServerUdn = serverUdn;
        mServerFn = serverFn;
        mCallback = activity;
        // Without an activity callback, the storage property is built from the context; otherwise
        // the activity's own instance is shared.
        if (activity == null) {
            mStorageProperty = new StorageProperty(context);
        } else {
            mStorageProperty = activity.getStorageProperty();
        }

        mStateManagerCallback = manager;

        // Each HandlerThread is started before getLooper is called, because the thread only
        // creates its Looper once running, and getLooper waits until that Looper exists.
        mQueryHandlerThread = new HandlerThread(DtcpCursorView.class.getSimpleName()
                + "$DtcpQueryHandler");
        mQueryHandlerThread.start();
        mQueryHandler = new DtcpQueryHandler(mQueryHandlerThread.getLooper());

        mDownloadHandlerThread = new HandlerThread(DtcpCursorView.class.getSimpleName()
                + "$DtcpDownloadHandler");
        mDownloadHandlerThread.start();
        mDownloadHandler = new DownloadHandler(mDownloadHandlerThread.getLooper());

        mThumbRequester = new LibraryThumbRequester(httpStubFactory, this, mContextWrapper);

        // mIsDIGASupportedDevice is static, so every construction refreshes it for all instances.
        mIsDIGASupportedDevice = LibraryUtil.isSupportDigaStreamingOnDevice();

        if (null != mContextWrapper) {
            mMetaDataUnkownDefaultValue = mContextWrapper
                    .getString(R.string.bdr_pull_videos_all_no_info_text);
            // The bind is attempted only when mIsBind is false. A failed bind leaves the flag
            // false, so the next instance retries.
            if (!mIsBind) {
                // a service intent must name its package (Android 5 and later)
                Intent intent = new Intent(IDtcpIpServiceInterface.class.getName())
                        .setPackage("com.sonyericsson.dtcpctrl");
                mIsBind = DtcpDownloadUtil.bindOdekakeDownloadService(mContextWrapper, intent);
            }
        }
    }

    /**
     * Tears down in this order: detach the observer from the visible adapter, release the service
     * binding, and drop queued query and download messages so no new work starts. It then quits
     * each looper and waits up to 500 ms for its thread, closes every cached adapter cursor,
     * clears the cache, and finally stops the thumbnail requester. A message already being handled
     * when quit is called can still finish during the join.
     */
    @Override
    public void onDestroy() {
        unregisterDataSetObserver(mCurrentSubView);
        if (mIsBind) {
            DtcpDownloadUtil.unBindOdekakeDownloadService(mContextWrapper);
            mIsBind = false;
        }

        if (mQueryHandler != null) {
            mQueryHandler.removeMessages(MSG_QUERY_HANDLER_QUERY_CDS_ITEMS);
            mQueryHandler.removeMessages(MSG_QUERY_HANDLER_REFRESH_CDS_ITEMS);
        }
        if (mQueryHandlerThread != null) {
            mQueryHandlerThread.getLooper().quit();
            try {
                // The join is bounded, so shutdown cannot hold the calling thread for long. A
                // thread still busy after 500 ms is simply left to end on its own.
                mQueryHandlerThread.join(500);
            } catch (InterruptedException e) {
                // ignore, the thread is shutting down anyway
            }
        }
        mQueryHandlerThread = null;
        mQueryHandler = null;

        if (mDownloadHandler != null) {
            mDownloadHandler.removeMessages(MSG_DOWNLOAD_HANDLER_START_DOWNLOAD);
            mDownloadHandler.removeMessages(MSG_DOWNLOAD_HANDLER_IN_DOWNLOAD);
        }
        if (mDownloadHandlerThread != null) {
            mDownloadHandlerThread.getLooper().quit();
            try {
                mDownloadHandlerThread.join(500);
            } catch (InterruptedException e) {
                // ignore, the thread is shutting down anyway
            }
        }
        mDownloadHandlerThread = null;
        mDownloadHandler = null;

        // The cursors are closed directly because the cached views and their adapters are thrown
        // away with the map.
        if (mListViewMap != null) {
            Iterator<ListView> ite = mListViewMap.values().iterator();
            while (ite.hasNext()) {
                ListView listView = ite.next();
                SimpleCursorAdapter adapter = (SimpleCursorAdapter) listView.getAdapter();
                Cursor c = adapter.getCursor();
                if (c != null) {
                    c.close();
                }
            }
            mListViewMap.clear();
        }

        mThumbRequester.onDestroy();
    }

    /**
     * Shows container objectId. A cached list is reused, with its cursor requeried by
     * getCachedListView. Otherwise the progress bar is shown, mQuerying is set and a query is
     * queued, and the list appears later when createViewWithCursor runs on the UI thread. Invalid
     * thumbnail data is cleared on every navigation.
     */
    @Override
    public void startSubView(String objectId) {
        if (DEBUG)
            Log.d(TAG, "startSubView");

        mCurrentObjId = objectId;

        mThumbRequester.clearInvalidThumbDataSet();

        View cachedView = getCachedListView(mCurrentObjId);
        if (cachedView != null) {
            useSubView(cachedView);
        } else {
            // Query CDS
            mCallback.setVisivilityForProgressBar(true);
            mQuerying = true;
            queryCdsItems(mCurrentObjId);
        }
    }

    @Override
    public void startSubView(String objId, Cursor c) {
    }

    /**
     * Swaps the visible sub-view. The previous view is hidden and its adapter loses
     * mDataSetObserver before the new view's adapter gains it, so the single observer is attached
     * only to the front list. The callback then brings the view forward, focuses it and asks for
     * the options menu to be rebuilt. A null view is ignored entirely.
     */
    @Override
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
            mCurrentSubView.setOnCreateContextMenuListener(this);
            mCallback.requestFocusFromSubFrameLayout();
            mCallback.optionmenuChanged();
        }
    }

    /**
     * Performs the same swap as useSubView(View), but first records isWifiError so that the next
     * changeMenuItemInfo skips querying the current cursor. The flag is recorded even when view is
     * null.
     */
    @Override
    public void useSubView(View view, boolean isWifiError) {
        Log.d(TAG, "useSubView/in view= " + view + " isWifiError = " + isWifiError);
        mIsWifiError = isWifiError;
        if (view != null) {
            if (mCurrentSubView != null) {
                mCurrentSubView.setVisibility(View.INVISIBLE);
                unregisterDataSetObserver(mCurrentSubView);
            }
            mCurrentSubView = view;
            registerDataSetObserver(mCurrentSubView);
            mCallback.bringChildToFrontFromSubFrameLayout(mCurrentSubView);
            mCurrentSubView.setVisibility(View.VISIBLE);
            mCurrentSubView.setOnCreateContextMenuListener(this);
            mCallback.requestFocusFromSubFrameLayout();
            mCallback.optionmenuChanged();
            Log.d(TAG, "useSubView wifi error/out");
        }
    }

    /**
     * Forces a fresh query for the current container. It closes the container's cursor, drops the
     * cached list and removes that list from the layout. mCurrentSubView is nulled before
     * startSubView so that the later useSubView does not try to hide or unregister the discarded
     * view. When nothing is shown, it still re-enters startSubView for mCurrentObjId.
     */
    @Override
    public void refreshSubView() {
        if (mCurrentSubView != null) {
            Cursor currCursor = getCursor(mCurrentObjId);
            if (currCursor != null) {
                currCursor.deactivate();
                currCursor.close();
            }
            unregisterDataSetObserver(mCurrentSubView);
            if (mListViewMap != null) {
                ListView listView = mListViewMap.remove(mCurrentObjId);
                mCallback.removeView(listView);
            }

        }
        mCurrentSubView = null;
        startSubView(mCurrentObjId);
    }

    /**
     * Leaves the current container. It hides the view, detaches the observer, and discards the
     * cached list together with its cursor, so re-entering this container queries the server
     * again.
     */
    @Override
    public void onBackPressed() {
        View view = mCurrentSubView;
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
            unregisterDataSetObserver(mCurrentSubView);
        }
        if (mListViewMap != null) {
            ListView listView = mListViewMap.remove(mCurrentObjId);
            if (listView != null) {
                SimpleCursorAdapter adapter = (SimpleCursorAdapter) listView.getAdapter();
                Cursor c = adapter.getCursor();
                if (c != null) {
                    c.deactivate();
                    c.close();
                }
                mCallback.removeView(listView);
            }
        }
    }

    /**
     * Posts the adapter notification to the UI thread, so callers on any thread, such as
     * onConfigurationChanged, can use it.
     */
    @Override
    public void notifyDataSetChanged() {
        mCallback.runOnUiThread(mNotifyDataSetChangedTask);
    }

    @Override
    public int changeListGridMode() {
        return 0;
    }

    @Override
    public boolean isQuerying() {
        return mQuerying;
    }

    @Override
    public int getViewMode() {
        return 1;
    }

    /**
     * Prepares the options menu for the list. Help and Home are visible but disabled while a query
     * is running, and Download and Switch View are always hidden. Data Storage depends on the
     * current container's cursor and on external card support. The menu is also cached for
     * setSwitchMenuItemEnable. Every findItem result is used without a null check, so the inflated
     * menu must contain all five ids.
     */
    @Override
    public void changeMenuItemInfo(final Menu menu) {
        mCallback.requestFocusFromSubFrameLayout();
        mOptionMenu = menu;

        /*
         * MenuItem Control for only List View
         */

        // Help menu
        final MenuItem itemHelp = menu.findItem(R.id.menu_help);
        itemHelp.setVisible(true);
        // Home menu
        final MenuItem itemHome = menu.findItem(R.id.menu_option_home);
        itemHome.setVisible(true);

        if (mQuerying) {
            itemHome.setEnabled(false);
            itemHelp.setEnabled(false);
        } else {
            itemHome.setEnabled(true);
            itemHelp.setEnabled(true);
        }

        // Download menu only for List View
        final MenuItem itemDownload = menu.findItem(R.id.menu_option_download);
        itemDownload.setVisible(false);
        itemDownload.setEnabled(false);

        // Switch View Menu Item
        final MenuItem itemSwitch = menu.findItem(R.id.menu_switch_view);
        itemSwitch.setVisible(false);
        itemSwitch.setEnabled(false);

        /*
         * MenuItem Control for List View and GridView
         */

        // Data Storage
        Boolean isCheckDownloadableItems = false;
        // If end from Error View, will not refresh List view, thus the cursor
        // was invalid, query will crash. So just return false, will refresh the
        // View later.
        if (!mIsWifiError) {
            isCheckDownloadableItems = LibraryUtil.hasDownloadableItem(getCursor(mCurrentObjId));
        } else {
            mIsWifiError = false;
        }
        // Data Storage is shown only when a downloadable item exists and external cards are
        // supported. On a Wi-Fi-error pass the check is skipped, so the item is always hidden
        // then.
        MenuItem itemDataStorage = menu.findItem(R.id.menu_option_data_storage);
        if (isCheckDownloadableItems && mStorageProperty.isExternalCardSupported()) {
            itemDataStorage.setVisible(true);
            itemDataStorage.setEnabled(true);
        } else {
            itemDataStorage.setVisible(false);
            itemDataStorage.setEnabled(false);
        }
    }

    /**
     * Handles only the data storage item and returns false for every other id, leaving those to
     * the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean handledOptionmenu = false;

        switch (itemId) {
            case R.id.menu_option_data_storage:
                showDataStorageSettingDialog();
                handledOptionmenu = true;
                break;
            default:
                break;
        }

        return handledOptionmenu;
    }

    /**
     * Routes a tap by the row's CDS class. A container records the child's id, title and parent in
     * the state manager and navigates into it. A video item with no protocolInfo raises error
     * dialog 12. Otherwise, protocolInfo mentioning application/x-dtcp1 forces eMTDtcpIp, and any
     * other protocolInfo lets LibraryUtil.getMimeType rank the resources. DTCP and non-secured
     * types go through checkSelectedMimeType, and all other types play through the generic view
     * action. Rows of any other class are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor c = (Cursor) parent.getItemAtPosition(position);
        if (c != null) {
            String parentId = LibraryUtil.getStringColumn(c, DlnaCdsStore.PARENT_ID);
            String objId = LibraryUtil.getStringColumn(c, DlnaCdsStore.ID);
            String title = LibraryUtil.getStringColumn(c, DlnaCdsStore.TITLE);
            String clazz = LibraryUtil.getStringColumn(c, DlnaCdsStore.CLASS);

            if (clazz != null) {
                if (clazz.startsWith(DlnaCdsStore.OBJECT_CONTAINER)) {
                    if (mCurrentObjId != null) {
                        Cursor cursor = getCursor(mCurrentObjId);
                        if (cursor != null) {
                            // Deactivating rather than closing keeps the cursor reusable:
                            // getCachedListView requeries it when the user returns to this
                            // container.
                            cursor.deactivate();
                        }
                    }
                    mStateManagerCallback.setMaps(objId, title, parentId);
                    mStateManagerCallback.startSubView(objId);
                } else if (clazz.startsWith(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)) {
                    String protocolInfo = LibraryUtil
                            .getStringColumn(c, DlnaCdsStore.PROTOCOLINFO);
                    if (protocolInfo != null) {
                        Map<String, String> resMap = getResMap(c);
                        EMimeType eMimeType = EMimeType.eMTDtcpIp;
                        Uri uri = DlnaCdsStore.getObjectUri(mServerUdn, parentId);
                        // For some DLNA DTCP items(Application/x-dtcp1), here
                        // is not following the specification, in this
                        // situation, just need to invoke DtcpPlayer.
                        if (!protocolInfo.contains("application/x-dtcp1")) {
                            eMimeType = LibraryUtil.getMimeType(resMap,
                                    LibraryUtil.getDtcpPullPriorityComparator(c));
                        }
                        if (eMimeType == EMimeType.eMTDtcpIp
                                || eMimeType == EMimeType.eMTNoSecured) {
                            checkSelectedMimeType(c, resMap, eMimeType);
                        } else {
                            if (uri != null) {
                                DataSource2 ds = new DlnaDataSourceImpl(
                                        ContentQueryUtil.getResMap(c),
                                        ContentQueryUtil.getMetadataMap(c),
                                        LibraryUtil.getCdsPriorityComparator());
                                // The view URI is the parent container's object URI with the item
                                // id appended after a {&} separator. For parentId P and objId 7 it
                                // becomes the string of getObjectUri(udn, P) followed by {&}7.
                                uri = Uri.parse(uri.toString() + "{&}" + objId);
                                LibraryUtil.invokeViewAction(mContextWrapper, ds,
                                        mCallback, uri);
                            }
                        }
                    } else {
                        mCallback.showErrorDialog(12);
                    }
                }
            }
        }
    }

    /**
     * Returns true only for a non-live video item that has protocolInfo, resolves to eMTNormal and
     * has a non-empty object id. A null cursor, another class, a live item, or a DTCP or
     * non-secured type gives false. As a side effect it overwrites the shared mIsLiveStream.
     */
    public boolean checkDownloadable(Cursor cursor) {
        if (DEBUG) {
            Log.v(TAG, "checkDownloadable/in");
        }
        boolean isDownloadable = false;
        if (cursor != null) {
            String protocolInfo = LibraryUtil.getStringColumn(cursor, DlnaCdsStore.PROTOCOLINFO);
            String objId = LibraryUtil.getStringColumn(cursor, DlnaCdsStore.ID);
            String clazz = LibraryUtil.getStringColumn(cursor, DlnaCdsStore.CLASS);

            Log.d(TAG, "protocolInfo = " + protocolInfo);
            Log.d(TAG, "objId = " + objId);
            Log.d(TAG, "clazz = " + clazz);

            if (clazz != null && clazz.startsWith(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)) {
                String strRecordedTime = LibraryUtil.getStringColumn(cursor,
                        DlnaCdsStore.DATE);
                String strDuration = LibraryUtil.getFormatedDuration(cursor);
                mIsLiveStream = LibraryUtil.isLive(clazz, strRecordedTime, strDuration,
                        protocolInfo);
                Log.d(TAG, "strRecordedTime = " + strRecordedTime);
                Log.d(TAG, "strDuration = " + strDuration);
                Log.d(TAG, "isLiveStreaming = " + mIsLiveStream);
                if (mIsLiveStream) {
                    isDownloadable = false;
                } else if (protocolInfo != null) {
                    Map<String, String> resMap = getResMap(cursor);
                    EMimeType eMimeType = LibraryUtil.getMimeType(resMap);

                    Log.d(TAG, "eMimeType = " + eMimeType);
                    if (eMimeType == EMimeType.eMTDtcpIp || eMimeType == EMimeType.eMTNoSecured) {
                        isDownloadable = false;
                    } else if (eMimeType == EMimeType.eMTNormal) {
                        if (objId != null && objId.length() > 0) {
                            isDownloadable = true;
                        } else {
                            isDownloadable = false;
                        }
                    }
                }
            }
        }
        if (DEBUG) {
            Log.v(TAG, "checkDownloadable/out: isDownloadable = " + isDownloadable);
        }
        return isDownloadable;
    }

    /**
     * Builds the long-press menu only for item rows that have a title. Containers and positions
     * the cursor cannot reach get no menu. Download entries are hidden for a DIGA streaming item,
     * removed for live video, and removed for DTCP content when isOdekakeInstalled is false.
     * Non-video items lose Details. All entries call back into onMenuItemClick on this object.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        if (DEBUG)
            Log.v(TAG, "onCreateContextMenu/in");

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Cursor cursor = this.getCursor(mCurrentObjId);
        if (cursor != null) {
            // This moves the position of the container's shared adapter cursor; info.position is
            // the list position of the long-pressed row.
            if (cursor.moveToPosition(info.position)) {
                String title = LibraryUtil.getFilteredTitle(cursor);
                String clazz = LibraryUtil.getStringColumn(cursor, DlnaCdsStore.CLASS);
                if (title != null && clazz != null && clazz.startsWith(DlnaCdsStore.OBJECT_ITEM)) {
                    mCallback.inflateMenu(R.menu.bdr_context_menu, menu);
                    menu.setHeaderTitle(title);
                    MenuItem detailMenuItem = menu.findItem(R.id.context_menu_details);
                    MenuItem downloadMenuItem = menu.findItem(R.id.context_menu_download);
                    MenuItem downloadSeveralMenuItem =
                            menu.findItem(R.id.context_menu_download_several);

                    String data = null;
                    // The DIGA streaming URI is looked up only on DIGA-capable devices. When one
                    // exists, both download entries are hidden but stay in the menu, unlike the
                    // live and DTCP cases below, which remove them.
                    if (mIsDIGASupportedDevice) {
                        data = LibraryUtil.getDIGAStreamingUri(cursor);
                    }
                    if (data != null) {
                        downloadMenuItem.setVisible(false);
                        downloadMenuItem.setEnabled(false);

                        downloadSeveralMenuItem.setVisible(false);
                        downloadSeveralMenuItem.setEnabled(false);
                    }

                    if (detailMenuItem != null) {
                        detailMenuItem.setOnMenuItemClickListener(this);
                    }
                    if (downloadMenuItem != null) {
                        downloadMenuItem.setOnMenuItemClickListener(this);
                    }
                    if (downloadSeveralMenuItem != null) {
                        downloadSeveralMenuItem.setOnMenuItemClickListener(this);
                    }
                    if (clazz.startsWith(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)) {
                        String strRecordedTime = LibraryUtil.getStringColumn(cursor,
                                DlnaCdsStore.DATE);
                        String strDuration = LibraryUtil.getFormatedDuration(cursor);
                        String protocolInfo = LibraryUtil.getStringColumn(cursor,
                                DlnaCdsStore.PROTOCOLINFO);
                        EMimeType eMimeType = EMimeType.eMTNormal;
                        if (protocolInfo != null) {
                            Map<String, String> resMap = getResMap(cursor);
                            eMimeType = LibraryUtil.getMimeType(resMap);
                        }
                        mIsLiveStream = LibraryUtil.isLive(clazz, strRecordedTime,
                                strDuration, protocolInfo);
                        if (mIsLiveStream) {
                            menu.removeItem(R.id.context_menu_download);
                            menu.removeItem(R.id.context_menu_download_several);
                        }

                        // Download is dropped when isOdekakeInstalled is false and the row counts
                        // as DTCP. A row counts as DTCP when its resources resolve to eMTDtcpIp,
                        // or resolve to eMTNormal while protocolInfo still mentions
                        // application/x-dtcp1.
                        Boolean mIsInstalledOdekake = LibraryUtil.isOdekakeInstalled(mContextWrapper);
                        // DTCP videos can not be downloaded when the odekake apk
                        // is not installed.
                        if (!mIsInstalledOdekake
                                && (eMimeType == EMimeType.eMTDtcpIp
                                | (eMimeType == EMimeType.eMTNormal
                                && protocolInfo != null && protocolInfo
                                .contains("application/x-dtcp1")))) {
                            menu.removeItem(R.id.context_menu_download);
                            menu.removeItem(R.id.context_menu_download_several);
                        }
                    } else {
                        menu.removeItem(R.id.context_menu_details);
                    }
                }
            }
        }
        if (DEBUG)
            Log.v(TAG, "onCreateContextMenu/out");
    }

    /**
     * Acts on context menu choices and relies on getMenuInfo carrying the AdapterContextMenuInfo
     * of the long-pressed row. Details positions the shared cursor and opens the detail dialog.
     * Download first rejects storage mode 2 when the external card is missing, showing a toast and
     * returning false, then dispatches by resolved type. Download Several needs usable storage and
     * LibraryUtil.isSecurityNet. It then hides this list and hands the current cursor to the state
     * manager with view mode 5. Unknown ids return false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean res = true;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        Cursor cursor = null;
        switch (item.getItemId()) {
            case R.id.context_menu_details: {
                cursor = this.getCursor(mCurrentObjId);
                if (cursor != null) {
                    cursor.moveToPosition(info.position);
                }
                showDetailInfoDialog(cursor);
                res = true;
            }
                break;

            case R.id.context_menu_download:
                if (PrefUtil.getCurrentDataStorage(mContextWrapper) == 2
                        && !mStorageProperty.isExternalCardAvailable()) {
                    Toast.makeText(mContextWrapper,
                            R.string.bdr_move_toast_sdcard_unavailable_error_txt,
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
                cursor = this.getCursor(mCurrentObjId);
                if (cursor != null && cursor.moveToPosition(info.position)) {
                    String objId = LibraryUtil
                            .getStringColumn(cursor, DlnaCdsStore.ID);
                    String clazz = LibraryUtil.getStringColumn(cursor,
                            DlnaCdsStore.CLASS);
                    if (clazz != null &&
                            clazz.startsWith(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)) {
                        String protocolInfo = LibraryUtil.getStringColumn(cursor,
                                DlnaCdsStore.PROTOCOLINFO);
                        if (protocolInfo != null) {
                            Map<String, String> resMap = getResMap(cursor);
                            EMimeType eMimeType = LibraryUtil.getMimeType(resMap);
                            // DTCP downloads go to DownloadHandler because
                            // startDtcpSingleDownloadAction queries a content provider. The
                            // message carries the cursor returned by cloneTheCurrentRowOfCursor
                            // rather than the adapter's cursor, whose position moves as rows are
                            // bound.
                            if (eMimeType == EMimeType.eMTDtcpIp) {
                                Message msg = new Message();
                                msg.what = MSG_DOWNLOAD_HANDLER_START_DOWNLOAD;
                                msg.obj = LibraryUtil.cloneTheCurrentRowOfCursor(cursor);
                                mDownloadHandler.sendMessage(msg);
                            } else if (eMimeType == EMimeType.eMTNoSecured) {
                                // A non-secured item, or a plain item without application DTCP
                                // info, starts a normal CDS download on the calling thread when
                                // its object id is non-empty. Every other path in this branch ends
                                // in error dialog 20.
                                if (objId != null && objId.length() > 0) {

                                    startCdsSingleDownloadAction(cursor);
                                } else {
                                    mCallback.showErrorDialog(20);
                                }
                            } else {
                                if (!LibraryUtil.isContainAppDtcpInfo(cursor)) {
                                    if (objId != null && objId.length() > 0) {
                                        startCdsSingleDownloadAction(cursor);
                                    } else {
                                        mCallback.showErrorDialog(20);
                                    }
                                } else {
                                    mCallback.showErrorDialog(20);
                                }
                            }
                        } else {
                            mCallback.showErrorDialog(20);
                        }
                    } else {
                        mCallback.showErrorDialog(20);
                    }
                }
                break;

            case R.id.context_menu_download_several:
                if (isCurrentStorageAvailble()) {
                    if (LibraryUtil.isSecurityNet(mContextWrapper)) {
                        View view = mCurrentSubView;
                        if (view != null) {
                            view.setVisibility(View.INVISIBLE);
                            unregisterDataSetObserver(mCurrentSubView);
                        }
                        // The current cursor is passed with view mode 5 to the state manager,
                        // which then drives the display. This list is hidden and detached from the
                        // observer first.
                        mStateManagerCallback.setViewMode(5, true);
                        mStateManagerCallback.startSubView(mCurrentObjId, getCursor(mCurrentObjId));
                    } else {
                        mCallback.showErrorDialog(18);
                    }
                } else {
                    mCallback.showErrorDialog(16);
                }
                break;

            default:
                res = false;
        }

        return res;
    }

    /**
     * Does nothing while the error view is in front. Otherwise, an open data storage dialog,
     * recognised by its data_storage_settings_dialog layout, is dismissed and rebuilt for the new
     * configuration, and the list adapter is notified. Any other dialog in mCurrentDlg is left as
     * it is.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig, boolean isErrorViewVisible) {
        // If current has error view in the front, then
        // no need to handle this configuration changed.
        if (!isErrorViewVisible) {
            if (mCurrentDlg != null && mCurrentDlg.isShowing()) {
                View settingDialogLayout = mCurrentDlg.findViewById(R.id.data_storage_settings_dialog);
                if (settingDialogLayout != null) {
                    mCurrentDlg.dismiss();
                    showDataStorageSettingDialog();
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Runs on the download thread for START_DOWNLOAD. Without LibraryUtil.isSecurityNet it shows
     * error 18. The locator is chosen with the DTCP downloader priority, and a missing locator
     * shows error 20. An item whose enlarged clear-text size exceeds the storage limit shows error
     * 15. Otherwise, existing download rows with the same bdr_uri decide: a row in progress shows
     * error 19, a finished row asks for confirmation before checkCopyTime, and no row goes
     * straight to checkCopyTime.
     */
    private void startDtcpSingleDownloadAction(Cursor c) {
        if (LibraryUtil.isSecurityNet(mContextWrapper)) {
            DlnaDataSourceImpl ds = new DlnaDataSourceImpl(ContentQueryUtil.getResMap(c),
                    ContentQueryUtil.getMetadataMap(c),
                    LibraryUtil.getDtcpDownloaderPriorityComparator());
            String contentUri = ds.getLocator();
            if (contentUri == null) {
                mCallback.showErrorDialog(20);
            } else {
                long fileSize = LibraryUtil.getClearTextSize(c, contentUri);
                if (StorageProperty.isExceedLimitationSize(StorageProperty
                        .getEnlargedSize(fileSize))) {
                    mCallback.showErrorDialog(15);
                } else {
                    String[] projection = new String[] { "bdr_uri", "download_state" };
                    String where = "bdr_uri = ?";
                    String[] whereArgs = new String[] { contentUri };
                    Cursor odekakeCursor = null;
                    try {
                        odekakeCursor = mContextWrapper.getContentResolver().query(
                                DtcpIpStore.EXTERNAL_CONTENT_URI, projection, where, whereArgs,
                                null);

                        boolean isDownloading = false;
                        boolean isDownloaded = false;
                        if (odekakeCursor != null && odekakeCursor.moveToFirst()) {
                            do {
                                String strState = LibraryUtil.getStringColumn(odekakeCursor,
                                        "download_state");
                                // States 2 and 3 set isDownloading and state 5 sets isDownloaded.
                                // Every matching row is scanned and in-progress is checked first,
                                // so rows with states 5 and 3 together give error dialog 19.
                                if (strState != null) {
                                    int intState = Integer.valueOf(strState);
                                    switch (intState) {
                                        case 5:
                                            isDownloaded = true;
                                            break;

                                        case 2:
                                        case 3:
                                            isDownloading = true;
                                            break;

                                        default:
                                    }
                                }
                            } while (odekakeCursor.moveToNext());
                        }
                        if (isDownloading) {
                            mCallback.showErrorDialog(19);
                        } else if (isDownloaded) {
                            String tip = mContextWrapper
                                    .getString(R.string.bdr_move_dialog_already_downloaed_confirm_txt);
                            showAlreadyInDatabaseWarningDialog(tip, c);
                        } else {
                            checkCopyTime(c);
                        }
                    } catch (IllegalArgumentException e) {
                        // When the provider rejects the query, only a log entry is written and no
                        // dialog is shown; the finally block still closes the cursor.
                        Log.e(TAG,
                                "IllegalArgumentException when query database" + e.getMessage());
                    } finally {
                        if (odekakeCursor != null) {
                            odekakeCursor.close();
                        }
                    }
                }
            }
        } else {
            mCallback.showErrorDialog(18);
        }
    }

    /**
     * Decides by LibraryUtil.getCopyTime. Above 1, for example 3, the download starts at once,
     * with a toast posted to the UI thread. Exactly 1 shows a note naming the server, which is
     * mServerFn or the default name when mServerFn is null or empty. 0 or below shows the unknown
     * copy count note. Both note paths start the download only from the Runnable handed to
     * DialogUtil. A null cursor does nothing.
     */
    private void checkCopyTime(Cursor cursor) {
        if (cursor != null) {
            int copyTime = LibraryUtil.getCopyTime(cursor);
            if (copyTime > 1) {
                if (DtcpDownloadUtil.startDtcpSingelDownload(mContextWrapper, cursor, mServerFn,
                        mServerUdn)) {
                    mCallback.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(mContextWrapper,
                                    R.string.bdr_move_strings_start_download_toast_txt, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                }
            } else if (copyTime == 1) {
                String serverName;
                if (mServerFn != null && mServerFn.length() > 0) {
                    serverName = mServerFn;
                } else {
                    serverName = mContextWrapper
                            .getString(R.string.bdr_move_popup_server_default_name_txt);
                }
                String message = String.format(mContextWrapper
                        .getString(R.string.bdr_move_dialog_copy_time_info_txt), serverName);
                showWarningDialog(message, cursor);
            } else {
                String message = mContextWrapper
                        .getString(R.string.bdr_move_popup_unknow_copy_count_txt);
                showWarningDialog(message, cursor);
            }
        }
    }

    /**
     * Shows a note dialog. Its Runnable, run by DialogUtil, starts the DTCP single download for
     * cursor with this server's name and UDN and, once it is queued, posts a toast to the UI
     * thread. The cursor is captured, so it must stay open until that Runnable runs.
     */
    private void showWarningDialog(String warningMessage, final Cursor cursor) {
        mCurrentDlg = DialogUtil.setupAlertDialog(mContextWrapper,
                R.string.bdr_popup_title_note_txt, warningMessage, new Runnable() {
                    @Override
                    public void run() {
                        if (DtcpDownloadUtil.startDtcpSingelDownload(mContextWrapper, cursor,
                                mServerFn, mServerUdn)) {
                            mCallback.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast toast = Toast
                                            .makeText(mContextWrapper,
                                                    R.string.bdr_move_strings_start_download_toast_txt,
                                                    Toast.LENGTH_LONG);
                                    toast.show();
                                }

                            });
                        }
                    }
                }, true, true);
        mCurrentDlg.show();
    }

    /**
     * Note for an item that is already downloaded. Its Runnable re-enters checkCopyTime, so the
     * copy-count rules still apply before a repeat download.
     */
    private void showAlreadyInDatabaseWarningDialog(String warningMessage,
            final Cursor cursor) {

        mCurrentDlg = DialogUtil.setupAlertDialog(mContextWrapper,
                R.string.bdr_popup_title_note_txt, warningMessage,
                new Runnable() {
                    @Override
                    public void run() {
                        checkCopyTime(cursor);
                    };
                }, true, true);
        mCurrentDlg.show();
    }

    /**
     * Returns false when the selected storage is unavailable: mode 1 checks internal storage and
     * mode 2 checks the external card. Any other mode counts as available. No dialog is shown
     * here; the caller shows error dialog 16.
     */
    private boolean isCurrentStorageAvailble() {
        if (StorageProperty.getCurrentStorageMode() == 1) {
            if (!mStorageProperty.isInternalStorageAvailable()) {
                return false;
            }
        } else if (StorageProperty.getCurrentStorageMode() == 2) {
            if (!mStorageProperty.isExternalCardAvailable()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a DownloadJobInfo for a plain CDS download. DownloaderPriorityComparator picks the
     * resource, the transfer mode comes from its DLNA flags and content type, and the size comes
     * from LibraryUtil.getClearTextSize. A null cursor still submits a job, with null title, type
     * and locator and size 0.
     */
    private void startCdsSingleDownloadAction(Cursor c) {
        String title = null;
        String contentType = null;
        String locator = null;
        String transferMode = null;
        long size = 0L;
        if (c != null) {
            DlnaDataSourceImpl ds = new DlnaDataSourceImpl(ContentQueryUtil.getResMap(c),
                    ContentQueryUtil.getMetadataMap(c), new DownloaderPriorityComparator());
            if (ds != null) {
                contentType = ds.getContentType();
                locator = ds.getLocator();
                transferMode = MediaDownloadUtil.getTransferMode(ds.getDlnaFlags(), contentType);
                size = LibraryUtil.getClearTextSize(c, locator);
            }
            title = LibraryUtil.getStringColumn(c, DlnaCdsStore.TITLE);
        }

        DownloadJobInfo info = new DownloadJobInfo(0, mServerUdn, mServerFn,
                2, title, contentType, locator, size, transferMode);

        MediaDownloadStarter.startDownloadTask(mContextWrapper, info);
    }

    /**
     * Returns the cached list for objId only while its adapter still has a cursor, and requeries
     * that cursor so the reused list shows current data. A list whose adapter has no cursor is
     * treated as absent, while a list with no adapter at all is returned as is.
     */
    private View getCachedListView(String objId) {
        ListView listView = null;
        if (mListViewMap != null) {
            listView = mListViewMap.get(objId);
        }

        if (listView != null) {
            DtcpCdsListAdapter adapter = (DtcpCdsListAdapter) listView.getAdapter();
            if (adapter != null) {
                Cursor c = adapter.getCursor();
                if (c == null) {
                    listView = null;
                } else {
                    c.requery();
                }
            }
        }

        return listView;
    }

    /**
     * Looks up the adapter cursor of the cached list for objId without requerying. Returns null
     * when nothing is cached or the adapter has no cursor.
     */
    private Cursor getCursor(String objId) {
        Cursor cursor = null;
        ListView listView = null;
        if (mListViewMap != null) {
            listView = mListViewMap.get(objId);
        }

        if (listView != null) {
            DtcpCdsListAdapter adapter = (DtcpCdsListAdapter) listView.getAdapter();
            if (adapter != null) {
                cursor = adapter.getCursor();
            }
        }
        return cursor;
    }

    /**
     * Attaches the single shared mDataSetObserver to the adapter of an AdapterView; other view
     * types are ignored. Registering the same observer twice throws IllegalStateException from the
     * observable, which is logged instead of propagated.
     */
    private void registerDataSetObserver(View view) {
        if (view != null) {
            if (view instanceof AdapterView<?>) {
                DtcpCdsListAdapter adapter = (DtcpCdsListAdapter) ((AdapterView<?>) view)
                        .getAdapter();
                if (adapter != null) {
                    try {
                        adapter.registerDataSetObserver(mDataSetObserver);
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "Observer " + mDataSetObserver + " is already registered.");
                    }
                }
            }
        }
    }

    /**
     * Mirror of registerDataSetObserver. Unregistering an observer that is not attached throws
     * IllegalStateException, which is logged so callers can unregister without checking first.
     */
    private void unregisterDataSetObserver(View view) {
        if (view != null) {
            if (view instanceof AdapterView<?>) {
                DtcpCdsListAdapter adapter = (DtcpCdsListAdapter) ((AdapterView<?>) view)
                        .getAdapter();
                if (adapter != null) {
                    try {
                        adapter.unregisterDataSetObserver(mDataSetObserver);
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "Observer " + mDataSetObserver + " was not registered.");
                    }
                }
            }
        }
    }

    /**
     * Reacts to adapter data changes by reading the browse extras of the current container's
     * cursor. ABORTED with a non-zero BrowseError shows error message 9. FINISHED (or OK, the end
     * of a background browse) with no error records the status in mBrowseStatus, which stops
     * content changes from scheduling refreshes.
     * Other combinations, such as RUNNING, are ignored.
     */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            Cursor c = getCursor(mCurrentObjId);
            if (c != null) {
                Bundle extras = c.getExtras();
                if (extras != null) {
                    String browseStatus = extras.getString("BrowseStatus");
                    int browseError = extras.getInt("BrowseError");

                    if ("ABORTED".equals(browseStatus) && browseError != 0) {
                        mCallback.showErrorMessage(9);
                    } else if (("FINISHED".equals(browseStatus) || "OK".equals(browseStatus))
                            && browseError == 0) {
                        if (DEBUG)
                            Log.d(TAG, "onChange browser finished");
                        mBrowseStatus = browseStatus;
                    }
                }
            }
        };
    };

    /**
     * Queues the first browse of objId on the query thread. After onDestroy the handler is null
     * and the request is dropped; any RuntimeException while obtaining or sending the message is
     * logged.
     */
    private void queryCdsItems(String objId) {
        if (DEBUG)
            Log.d(TAG, "queryCdsItems: " + objId);

        if (mQueryHandler != null) {
            try {
                Message msg = mQueryHandler.obtainMessage(MSG_QUERY_HANDLER_QUERY_CDS_ITEMS,
                        objId);
                msg.sendToTarget();
            } catch (RuntimeException e) {
                Log.e(TAG, "error in sending message to QueryHandler.");
            }
        }
    }

    /**
     * Debounces refreshes. A pending refresh for the same id is removed before a new one is posted
     * 3000 ms ahead, so a burst of content changes within three seconds yields a single re-query.
     * The id is captured now, so navigating away before the delay expires still refreshes the old
     * container.
     */
    private void refreshDtcpCdsIdems() {
        if (FUNCTION)
            Log.d(TAG, "refreshDtcpCdsIdems now.");
        String currentId = mCurrentObjId;
        if (mQueryHandler != null) {
            try {
                Message msg = mQueryHandler.obtainMessage(MSG_QUERY_HANDLER_REFRESH_CDS_ITEMS,
                        currentId);
                // Handler matches obj by reference here, so replacement works while mCurrentObjId
                // keeps the same String instance.
                if (mQueryHandler.hasMessages(msg.what, currentId)) {
                    mQueryHandler.removeMessages(msg.what, currentId);
                }
                mQueryHandler.sendMessageDelayed(msg, 3000);
            } catch (RuntimeException e) {
                Log.e(TAG, "error in sending message to QueryHandler.");
            }
        }
    }

    /**
     * Carries a query result from the query thread to the UI thread, where createViewWithCursor
     * builds or rejects the list.
     */
    private class DtcpQueryCompletionTask implements Runnable {
        private final String mObjId;

        private final Cursor mCursor;

        public DtcpQueryCompletionTask(String objId, Cursor cursor) {
            mObjId = objId;
            mCursor = cursor;
        }

        @Override
        public void run() {
            createViewWithCursor(mObjId, mCursor);
        }
    }

    /**
     * Passes the container title found in the root listing to the state manager on the UI thread.
     */
    private class DtcpChangeTitleTask implements Runnable {
        private final String mTitle;

        private final String mId;

        public DtcpChangeTitleTask(String id, String title) {
            mTitle = title;
            mId = id;
        }

        @Override
        public void run() {
            mStateManagerCallback.setMaps(mId, mTitle);
        }

    }

    /**
     * Refreshes the visible list's adapter on the UI thread. It does nothing when the current view
     * is not a ListView.
     */
    private Runnable mNotifyDataSetChangedTask = new Runnable() {
        @Override
        public void run() {
            if (mCurrentSubView != null) {
                if (mCurrentSubView instanceof ListView) {
                    DtcpCdsListAdapter adapter = (DtcpCdsListAdapter) ((ListView) mCurrentSubView)
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Runs on the UI thread with a query result. A list is built, cached under objectId and shown
     * only when the cursor has extras, BrowseError is 0 and there is at least one row; the adapter
     * then owns the cursor. Otherwise an error message is chosen and the cursor is closed.
     * mQuerying and the progress bar are cleared in both cases.
     */
    private void createViewWithCursor(String objectId, Cursor cursor) {
        boolean succeeded = false;
        int errorNumber = 0;
        int totalMatches = 0;

        if (cursor != null) {
            Bundle extras = cursor.getExtras();
            if (extras != null) {
                int browseError = extras.getInt("BrowseError");
                errorNumber = extras.getInt("ErrorNo");
                totalMatches = cursor.getCount();

                if (DEBUG) {
                    Log.d(TAG, "browse (" + objectId + ")");
                    Log.d(TAG, "  browseError: " + browseError);
                    Log.d(TAG, "  errorNumber: " + errorNumber);
                    Log.d(TAG, "  totalMaches: " + totalMatches);
                }

                if (browseError == 0 && totalMatches > 0) {
                    ListView listView = (ListView) View
                            .inflate(mContextWrapper, R.layout.lib_list, null);
                    listView.setFastScrollEnabled(true);
                    listView.setOnItemClickListener(this);
                    // Registering for the context menu sends long presses to onCreateContextMenu
                    // through the listener that useSubView sets.
                    mCallback.registerForContextMenu(listView);

                    // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter call onContentChanged when
                    // the cursor's content changes, which drives the delayed refresh while a
                    // browse is running.
                    DtcpCdsListAdapter adapter = new DtcpCdsListAdapter(
                            mContextWrapper, R.layout.listitem_dtcp_cursorview_textlines, cursor,
                            new String[] {
                                DlnaCdsStore.TITLE
                            }, new int[] {
                                R.id.text1
                            }, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

                    listView.setAdapter(adapter);
                    mCallback.addView(listView);

                    if (mListViewMap != null) {
                        mListViewMap.put(objectId, listView);
                    }

                    // useSubView comes after the view is added and cached, because it registers
                    // the observer on this adapter and brings the view to the front.
                    useSubView(listView);
                    succeeded = true;
                }
            }
        }

        mCallback.setVisivilityForProgressBar(false);

        // Error choice: the default is 5. ErrorNo 8403 gives 6, ErrorNo 2006 or 2104 gives 7, and
        // any other non-zero ErrorNo stays 5. With ErrorNo 0, an empty result gives 8. Examples:
        // BrowseError 0, ErrorNo 0 and 0 rows gives 8; a null cursor or missing extras also gives
        // 8; BrowseError 1, ErrorNo 0 and 4 rows gives 5.
        if (!succeeded) {
            int errMsgResId = 5;
            if (errorNumber != 0) {

                switch (errorNumber) {

                    case 8403:
                        errMsgResId = 6;
                        break;

                    case 2006:
                    case 2104:
                        errMsgResId = 7;
                        break;

                    default:
                        break;
                }
            } else {
                if (totalMatches <= 0) {
                    errMsgResId = 8;
                }
            }
            mCallback.showErrorMessage(errMsgResId);
            if (cursor != null) {
                cursor.close();
            }
        } else {
            mCallback.requestFocusFromSubFrameLayout();
        }
        mQuerying = false;
    }

    /**
     * Fills the detail layout by appending each value, after a space, to the label text already in
     * its TextView. mMetaDataUnkownDefaultValue replaces missing values, and the title row is
     * hidden when empty. Live items hide genre, recording time, duration, copy count and size.
     * Other items get a formatted recording time, --:--:-- for a missing duration, and a formatted
     * size unless getClearTextSize returns -1.
     */
    private void showDetailInfoDialog(Cursor cursor) {
        if (DEBUG)
            Log.d(TAG, "showDetailInfoDialog() in");

        String strDetailTitle = mContextWrapper
                .getString(R.string.bdr_pull_videos_all_context_menu_details_list_txt);
        String strClass = LibraryUtil.getStringColumn(cursor, DlnaCdsStore.CLASS);
        String strRecordedTime = LibraryUtil.getStringColumn(cursor,
                DlnaCdsStore.DATE);
        String strDuration = LibraryUtil.getFormatedDuration(cursor);
        String strProtocolInfo = LibraryUtil.getStringColumn(cursor,
                DlnaCdsStore.PROTOCOLINFO);
        Boolean isLiveStreaming = false;

        isLiveStreaming = LibraryUtil.isLive(strClass, strRecordedTime,
                strDuration, strProtocolInfo);

        LayoutInflater inflate = (LayoutInflater) mContextWrapper
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView view = (ScrollView) inflate.inflate(
                R.layout.listitem_dtcp_detail_textlines, null);

        AlertDialog dlg = DialogUtil.buildupInfoDialogWithOkButton(mContextWrapper,
                strDetailTitle,
                android.R.drawable.ic_dialog_info, view);

        String strChannelNum = LibraryUtil.getChannelNumber(cursor);
        String strBroadcaster = LibraryUtil.getStringColumn(cursor,
                "upnp:channelName");
        String strProgramTitle = LibraryUtil.getFilteredTitle(cursor);
        String strValue;

        // channel num
        if (strChannelNum == null || strChannelNum.equals("")) {
            strChannelNum = mMetaDataUnkownDefaultValue;
        }
        TextView textView = (TextView) view.findViewById(R.id.text_channelnum);
        strValue = textView.getText().toString() + " " + strChannelNum;
        textView.setText(strValue);

        // broadcaster
        if (strBroadcaster == null || strBroadcaster.equals("")) {
            strBroadcaster = mMetaDataUnkownDefaultValue;
        }
        textView = (TextView) view.findViewById(R.id.text_broadcaster);
        strValue = textView.getText().toString() + " " + strBroadcaster;
        textView.setText(strValue);

        // program title
        if (strProgramTitle == null || strProgramTitle.equals("")) {
            textView = (TextView) view.findViewById(R.id.text_title);
            textView.setVisibility(View.GONE);
        } else {
            textView = (TextView) view.findViewById(R.id.text_title);
            textView.setText(strProgramTitle);
        }

        if (!isLiveStreaming) {
            String strGenreValue = LibraryUtil.getStringColumn(cursor,
                    DlnaCdsStore.GENRE);
            if (strGenreValue == null || strGenreValue.equals("")) {
                strGenreValue = mMetaDataUnkownDefaultValue;
            }
            textView = (TextView) view.findViewById(R.id.text_genre);
            strValue = textView.getText().toString() + " " + strGenreValue;
            textView.setText(strValue);

            strRecordedTime = LibraryUtil.formatRecordedTime(strRecordedTime);
            textView = (TextView) view
                    .findViewById(R.id.text_recordedtime);
            strValue = textView.getText().toString() + " " + strRecordedTime;
            textView.setText(strValue);

            if (strDuration == null || strDuration.equals("")) {
                strDuration = "--:--:--";
            }
            textView = (TextView) view.findViewById(R.id.text_duration);
            strValue = textView.getText().toString() + " " + strDuration;
            textView.setText(strValue);

            // This data source is built straight from the cursor and only supplies the locator for
            // the size lookup.
            DlnaDataSourceImpl ds = new DlnaDataSourceImpl(cursor);
            long size = LibraryUtil.getClearTextSize(cursor, ds.getLocator());
            String strSize = mMetaDataUnkownDefaultValue;
            if (size != -1) {
                strSize = StorageProperty.getFormatedSize(size);
            }
            textView = (TextView) view.findViewById(R.id.text_size);
            strValue = textView.getText().toString() + " " + strSize;
            textView.setText(strValue);

            String strCopyTimeValue = LibraryUtil.getStringColumn(cursor,
                    "av:COGCount");
            if (strCopyTimeValue == null || strCopyTimeValue.equals("")) {
                strCopyTimeValue = mMetaDataUnkownDefaultValue;
            }
            textView = (TextView) view.findViewById(R.id.text_copytime);
            strValue = textView.getText().toString() + " " + strCopyTimeValue;
            textView.setText(strValue);

        } else {
            // unnecessary for LIVE
            view.findViewById(R.id.text_genre).setVisibility(View.GONE);
            view.findViewById(R.id.text_recordedtime).setVisibility(View.GONE);
            view.findViewById(R.id.text_recordedtime).setVisibility(View.GONE);
            view.findViewById(R.id.text_duration).setVisibility(View.GONE);
            view.findViewById(R.id.text_copytime).setVisibility(View.GONE);
            view.findViewById(R.id.text_size).setVisibility(View.GONE);
        }
        if (dlg != null) {
            mCurrentDlg = dlg;
            dlg.show();
        }
        if (DEBUG)
            Log.d(TAG, "showDetailInfoDialog() out");
    }

    /**
     * Opens a two-choice storage dialog. Tapping internal selects storage mode 1, saves it through
     * PrefUtil, updates the highlights and dismisses. Tapping the card selects mode 2 only while
     * the external card is available, and does nothing otherwise. The initial highlight follows
     * the current mode, and any mode other than 1 highlights the card. The card row is disabled
     * and dark gray when no card is available. The listeners dismiss through mCurrentDlg, which is
     * set to this dialog just before it is shown.
     */
    private void showDataStorageSettingDialog() {
        /*
         * Create Customer Dialog.
         */
        final Dialog dlg = new Dialog(mContextWrapper);
        dlg.setContentView(R.layout.dtcp_data_storage_settings_dialog);
        dlg.setTitle(mContextWrapper
                .getString(R.string.bdr_move_popup_title_data_storage_txt));

        /*
         * The internal storage layout
         */
        final LinearLayout mainExtStorageLayout = (LinearLayout) dlg
                .findViewById(R.id.internal_memory_layout);

        /*
         * The memory card layout
         */
        final LinearLayout secondExtStorageLayout = (LinearLayout) dlg
                .findViewById(R.id.memory_card_layout);

        mainExtStorageLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StorageProperty.setCurrentStorageMode(1);
                PrefUtil.saveCurrentDataStorage(mContextWrapper,
                        StorageProperty.getCurrentStorageMode());
                if (!mStorageProperty.isExternalCardAvailable()) {
                    secondExtStorageLayout.setEnabled(false);
                    secondExtStorageLayout.setBackgroundColor(Color.DKGRAY);
                } else {
                    secondExtStorageLayout.setBackgroundDrawable(null);
                }

                mainExtStorageLayout
                        .setBackgroundResource(R.drawable.cam_dialog_item_highlighted_rect_icn);
                mCurrentDlg.dismiss();
            }
        });

        secondExtStorageLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mStorageProperty.isExternalCardAvailable()) {
                    StorageProperty.setCurrentStorageMode(2);
                    PrefUtil.saveCurrentDataStorage(mContextWrapper,
                            StorageProperty.getCurrentStorageMode());
                    mainExtStorageLayout.setBackgroundDrawable(null);
                    secondExtStorageLayout
                            .setBackgroundResource(R.drawable.cam_dialog_item_highlighted_rect_icn);
                    mCurrentDlg.dismiss();
                }
            }
        });

        if (StorageProperty.getCurrentStorageMode() == 1) {
            mainExtStorageLayout.setBackgroundResource(R.drawable.cam_dialog_item_highlighted_rect_icn);
        } else {
            secondExtStorageLayout
                    .setBackgroundResource(R.drawable.cam_dialog_item_highlighted_rect_icn);
        }

        if (!mStorageProperty.isExternalCardAvailable()) {
            secondExtStorageLayout.setEnabled(false);
            secondExtStorageLayout.setBackgroundColor(Color.DKGRAY);
        } else {
            secondExtStorageLayout.setEnabled(true);
        }

        if (dlg != null) {
            mCurrentDlg = dlg;
            dlg.show();
        }
    }

    @Override
    public void setVisibility(int visiable) {
        View view = mCurrentSubView;
        if (view != null) {
            mCurrentSubView.setVisibility(visiable);
        }
    }

    /**
     * Treats each resMap key as a protocolInfo string and keeps the one the DTCP pull comparator
     * ranks strictly above the best so far, starting from Pinfo.DUMMY_PINFO. Ties keep the earlier
     * entry in map iteration order. Returns null for a null or empty map, or when nothing outranks
     * the dummy.
     */
    private String getHighestPriorityProtocolInfo(Map<String, String> resMap,
            Cursor c) {
        Pinfo highestPriorityPinfo = Pinfo.DUMMY_PINFO;
        String highestPriorityProtocolInfo = null;
        if (resMap != null) {
            Set<Entry<String, String>> iter = resMap.entrySet();
            for (Entry<String, String> resAndPinfo : iter) {
                String pinValue = resAndPinfo.getKey();
                if (pinValue != null) {
                    Pinfo nextPinfo = Pinfo.getPinfo(pinValue);
                    PriorityComparator dtcpPriorityComparator = LibraryUtil
                            .getDtcpPullPriorityComparator(c);
                    if (nextPinfo != null && dtcpPriorityComparator != null
                            && dtcpPriorityComparator.compare(nextPinfo, highestPriorityPinfo) > 0) {
                        highestPriorityPinfo = nextPinfo;
                        highestPriorityProtocolInfo = pinValue;
                    }
                }
            }
        }
        return highestPriorityProtocolInfo;
    }

    /**
     * Every resource map here comes from ContentQueryUtil.getResMap. Keys are used as protocolInfo
     * strings and values are matched against the locator.
     */
    private Map<String, String> getResMap(Cursor c) {
        return ContentQueryUtil.getResMap(c);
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
    public void startSubView(String objectId, Cursor cursor,
            int position, int topDistance, int itemsRefreshRangeMax, int itemsRefreshRangeMin) {
    }

    /**
     * Takes effect only after changeMenuItemInfo has cached the menu.
     */
    @Override
    public void setSwitchMenuItemEnable(boolean enable) {
        if (mOptionMenu != null) {
            final MenuItem itemSwitch = mOptionMenu.findItem(R.id.menu_switch_view);
            itemSwitch.setEnabled(enable);
        }
    }

    /**
     * Handles browses on the query thread. QUERY fetches the DTCP movie cursor for the id, records
     * its browse status, and on the first query also searches the root container's children for
     * that id to post its title. It then posts the cursor to createViewWithCursor. REFRESH
     * re-fetches the cursor and passes it to the state manager on this thread, then swaps it into
     * the cached adapter for that id on the UI thread.
     */
    private class DtcpQueryHandler extends Handler {

        public DtcpQueryHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_QUERY_HANDLER_QUERY_CDS_ITEMS: {
                    final String objId = (String) msg.obj;
                    final Cursor cursor = LibraryUtil.getDlnaDtcpMovieCursor(
                            mContextWrapper.getContentResolver(), mServerUdn,
                            objId);

                    if (cursor != null) {
                        Bundle extras = cursor.getExtras();
                        if (extras != null) {
                            mBrowseStatus = extras.getString("BrowseStatus");
                        }
                    }

                    // The root listing is read only once per instance. If the queried id is not a
                    // direct child of the root, no title is posted.
                    if (mIsFirstQuery) {
                        mIsFirstQuery = false;
                        Cursor c = ContentQueryUtil.getDlnaCdsObjectCursor(
                                mContextWrapper.getContentResolver(), mServerUdn,
                                CDS_ROOT, false);
                        if (c != null) {
                            while (c.moveToNext()) {

                                String id = LibraryUtil.getStringColumn(c, DlnaCdsStore.ID);
                                if (id != null && id.equals(objId)) {
                                    String title = LibraryUtil.getStringColumn(c,
                                            DlnaCdsStore.TITLE);
                                    DtcpChangeTitleTask changeTitleTase = new DtcpChangeTitleTask(
                                            objId, title);
                                    mCallback.runOnUiThread(changeTitleTase);
                                    break;
                                }
                            }
                            c.close();
                        }
                    }

                    final DtcpQueryCompletionTask queryCompletaionTask =
                            new DtcpQueryCompletionTask(
                                    objId, cursor);
                    mCallback.runOnUiThread(queryCompletaionTask);
                    break;
                }

                case MSG_QUERY_HANDLER_REFRESH_CDS_ITEMS: {
                    final String tempObj = (String) msg.obj;
                    final Cursor refreshedCursor = LibraryUtil.getDlnaDtcpMovieCursor(
                            mContextWrapper.getContentResolver(), mServerUdn,
                            tempObj);
                    // refreshSubViewCursor is called on this worker thread, even when the cursor
                    // is null.
                    mStateManagerCallback.refreshSubViewCursor(refreshedCursor);
                    if (refreshedCursor != null) {
                        mCallback.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ListView listView = mListViewMap.get(tempObj);
                                if (listView != null) {
                                    SimpleCursorAdapter adapter =
                                            (SimpleCursorAdapter) listView.getAdapter();
                                    // changeCursor closes the adapter's previous cursor, so no
                                    // other code may still hold the old one.
                                    adapter.changeCursor(refreshedCursor);
                                } else {
                                    refreshedCursor.close();
                                }
                            }
                        });
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * START_DOWNLOAD hands the row cursor to startDtcpSingleDownloadAction, which leaves it open
     * for any dialog that captures it. IN_DOWNLOAD rebuilds a data source with the DTCP pull
     * priority and reads the type stored under MIME_TYPE_KEY, using eMTDtcpIp when there is no
     * bundle. It launches the player through invokeViewAction and then closes its cursor.
     */
    private class DownloadHandler extends Handler {

        public DownloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_DOWNLOAD_HANDLER_START_DOWNLOAD) {
                Cursor startCursor = (Cursor) msg.obj;
                Dialog previousDlg = mCurrentDlg;
                startDtcpSingleDownloadAction(startCursor);
                // A newly shown note dialog keeps the cursor for its later download.
                if (mCurrentDlg == previousDlg && startCursor != null) {
                    startCursor.close();
                }
            } else if (msg.what == MSG_DOWNLOAD_HANDLER_IN_DOWNLOAD) {
                Cursor cursor = (Cursor) msg.obj;
                Bundle data = msg.getData();
                Map<String, String> resMap = getResMap(cursor);
                DataSource2 ds = new DlnaDataSourceImpl(resMap,
                        ContentQueryUtil.getMetadataMap(cursor),
                        LibraryUtil.getDtcpPullPriorityComparator(cursor));

                EMimeType eMimeType = EMimeType.eMTDtcpIp;
                if (data != null) {
                    eMimeType = (EMimeType) data.getSerializable(MIME_TYPE_KEY);
                }

                invokeViewAction(ds, cursor, resMap, eMimeType);
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Launches the DTCP player for one item. Checks run in order: DTCP content outside
     * LibraryUtil.isSecurityNet gives error 13, and an active DTCP download gives 17. The stream
     * address is the row's DIGA streaming URI on DIGA-capable devices, and otherwise the data
     * source locator. Both the address and the content type must be non-empty, or error 12
     * follows. The common extras describe the item and the server name.
     */
    private void invokeViewAction(DataSource2 ds, Cursor c, Map<String, String> resMap,
            EMimeType eMimeType) {
        if (mContextWrapper != null) {
            if (!(LibraryUtil.isSecurityNet(mContextWrapper)) &&
                    eMimeType == EMimeType.eMTDtcpIp) {
                mCallback.showErrorDialog(13);
            } else if (isDownloading(ds)) {
                mCallback.showErrorDialog(17);
            } else {
                String data = null;
                String dtcpMimeType = null;
                boolean succeeded = false;
                if (mIsDIGASupportedDevice) {
                    data = LibraryUtil.getDIGAStreamingUri(c);
                }

                if (data == null) {
                    data = ds.getLocator();
                }
                dtcpMimeType = ds.getContentType();

                if (data != null && data.length() > 0 && dtcpMimeType != null &&
                        dtcpMimeType.length() > 0) {
                    final Intent i = new Intent("com.sonyericsson.dlna.dtcpipplayer.action.VIEW");

                    i.setDataAndType(Uri.parse(data), "application/x-dtcp1");
                    try {
                        String title = LibraryUtil.getFilteredTitle(c);
                        String clazz = LibraryUtil.getStringColumn(c, DlnaCdsStore.CLASS);
                        String strDuration = LibraryUtil.getFormatedDuration(c);
                        String strRecordedtime = LibraryUtil.getStringColumn(c,
                                DlnaCdsStore.DATE);
                        String protocolInfo = (resMap == null ? getHighestPriorityProtocolInfo(
                                getResMap(c),
                                c) : getHighestPriorityProtocolInfo(resMap, c));

                        String broadcastor = LibraryUtil.getStringColumn(c, "upnp:channelName");
                        String channelNumber = LibraryUtil.getChannelNumber(c);

                        i.putExtra("com.sonyericsson.dlna.dtcpipplayer.extra.VIDEO_TITLE", title);
                        i.putExtra("com.sonyericsson.dlna.dtcpipplayer.extra.BROADCASTER_NAME",
                                broadcastor);
                        i.putExtra("com.sonyericsson.dlna.dtcpipplayer.extra.CHANNEL_NUMBER",
                                channelNumber);

                        i.putExtra("com.sonyericsson.dlna.dtcpipplayer.BDR_NAME", mServerFn);

                        String retList[] = LibraryUtil.parseDtcpAdditionalParameters(dtcpMimeType);
                        // retList is read as host, port and video mime type at indices 0, 1 and 2.
                        // A missing host or port, or a missing mime type, is logged and that extra
                        // is left out, but the launch continues.
                        if (retList[0].length() > 0 && retList[1].length() > 0) {
                            i.putExtra("com.sonyericsson.dlna.dtcpipplayer.DTCP1HOST", retList[0]);
                            i.putExtra("com.sonyericsson.dlna.dtcpipplayer.DTCP1PORT", retList[1]);
                        } else {
                            Log.e(TAG, "Host and port parse failed!");
                        }

                        if (retList[2].length() > 0) {
                            i.putExtra("com.sonyericsson.dlna.dtcpipplayer.VIDEO_MIMETYPE",
                                    retList[2]);
                        } else {
                            Log.e(TAG, "mime type parse failed!");
                        }

                        // Player type: a live item gets live extras with seeking disabled.
                        // Otherwise, when the highest-priority protocolInfo names
                        // application/x-dtcp1 in field 2, the stream extras are added: chapter
                        // URL, genre, duration and seek type. Otherwise a non-secured item
                        // switches the intent type to application/x-dtcp1-nonsecure. Any other
                        // item launches with only the common extras.
                        mIsLiveStream = LibraryUtil
                                .isLive(clazz, strRecordedtime, strDuration,
                                        protocolInfo);
                        if (mIsLiveStream) {
                            String parentId = LibraryUtil.getStringColumn(c,
                                    DlnaCdsStore.PARENT_ID);
                            String objId = LibraryUtil.getStringColumn(c, DlnaCdsStore.ID);
                            String objectType = LibraryUtil.getStringColumn(c,
                                    "arib:objectType");
                            i.putExtra("com.sonyericsson.dlna.dtcpipplayer.extra.DTCPPLAYER_TYPE",
                                    "com.sonyericsson.dlna.dtcpipplayer.DTCPPLAYER_LIVE");
                            i.putExtra("com.sonyericsson.dlna.dtcpipplayer.extra.LIVE_OBJECT_ID",
                                    objId);
                            i.putExtra("com.sonyericsson.dlna.dtcpipplayer.extra.LIVE_SERVER_UDN",
                                    mServerUdn);
                            i.putExtra("com.sonyericsson.dlna.dtcpipplayer.extra.LIVE_PARENT_ID",
                                    parentId);
                            i.putExtra("com.sonyericsson.dlna.dtcpipplayer.SEEK_TYPE",
                                    "NONE");
                            i.putExtra("com.sonyericsson.dlna.dtcpipplayer.OBJECT_TYPE", objectType);
                        } else if (protocolInfo != null && (Pinfo.getPinfo(protocolInfo)
                                .getFieldValue(2).contains("application/x-dtcp1"))) {
                            String dtcpPlayerChapterInfoUrl =
                                    LibraryUtil.getStringColumn(c, "av:chapterInfo");
                            String genre = LibraryUtil.getStringColumn(c, DlnaCdsStore.GENRE);
                            int OriDuration = LibraryUtil.getOriginalDuration(c);
                            String seekType = LibraryUtil.checkTimeSeek(protocolInfo);
                            i.putExtra("com.sonyericsson.dlna.dtcpipplayer.extra.DTCPPLAYER_TYPE",
                                    "com.sonyericsson.dlna.dtcpipplayer.DTCPPLAYER_STREAM");
                            i.putExtra("com.sonyericsson.dlna.dtcpipplayer.VIDEO_DURATION",
                                    OriDuration);
                            i.putExtra("com.sonyericsson.dlna.dtcpipplayer.extra.RECORD_TIME",
                                    strRecordedtime);
                            i.putExtra("com.sonyericsson.dlna.dtcpipplayer.extra.CHAPTER_INFO_URL",
                                    dtcpPlayerChapterInfoUrl);
                            i.putExtra("com.sonyericsson.dlna.dtcpipplayer.extra.GENRE", genre);
                            i.putExtra("com.sonyericsson.dlna.dtcpipplayer.SEEK_TYPE", seekType);
                        } else if (eMimeType == EMimeType.eMTNoSecured) {
                            int OriDuration = LibraryUtil.getOriginalDuration(c);
                            i.putExtra("com.sonyericsson.dlna.dtcpipplayer.VIDEO_DURATION",
                                    OriDuration);
                            i.putExtra("com.sonyericsson.dlna.dtcpipplayer.extra.RECORD_TIME",
                                    strRecordedtime);
                            i.putExtra("com.sonyericsson.dlna.dtcpipplayer.extra.DTCPPLAYER_TYPE",
                                    "com.sonyericsson.dlna.dtcpipplayer.DTCPPLAYER_NON_SECURED");
                            i.setDataAndType(Uri.parse(data), "application/x-dtcp1-nonsecure");
                        }
                        LibraryUtil.saveBDRInfo(mContextWrapper);
                        // startActivity is posted to the UI thread because this method runs on the
                        // download thread. succeeded is set as soon as the post is queued.
                        mCallback.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mContextWrapper.startActivity(i);
                                } catch (ActivityNotFoundException exp) {
                                    Log.e(TAG, "ActivityNotFoundException when invokeViewAction"
                                            + exp.getMessage());
                                    mCallback.showErrorDialog(12);
                                }
                            }
                        });
                        succeeded = true;
                    } catch (ActivityNotFoundException exp) {
                        Log.e(TAG, "ActivityNotFoundException when invokeViewAction" +
                                exp.getMessage());
                    }

                }
                if (!succeeded) {
                    mCallback.showErrorDialog(12);
                }
            }
        } else {
            Log.e(TAG, "mContextWrapper is null when invokeViewAction");
        }
    }

    @Override
    public void refreshSubViewCursor(Cursor c) {
    }

    /**
     * Returns true when the DTCP download store holds at least one row whose download_state is 3.
     * The locator only decides whether the query runs, so a data source without a locator gives
     * false. A provider error is logged and counts as false.
     */
    private boolean isDownloading(DataSource2 ds) {
        boolean isDownloading = false;
        Cursor cursor = null;
        String[] projection = new String[] { "download_state" };
        String id = ds.getLocator();
        if (id != null) {
            String where = "download_state='3'";
            try {
                cursor = mContextWrapper.getContentResolver().query(
                        DtcpIpStore.EXTERNAL_CONTENT_URI,
                        projection, where, null, null);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "IllegalArgumentException when query database" + e.getMessage());
            }

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    isDownloading = true;
                }
                cursor.close();
            }
        }
        return isDownloading;
    }

    /**
     * Checks the playback type against the resource actually chosen. The locator picked with the
     * DTCP pull priority is matched to the first resMap entry whose value contains it, and that
     * entry's key gives the protocolInfo and its PN value; no locator or no match gives error 12.
     * A non-secured type drops to eMTNormal unless its PN is a non-secured pull PN. A DTCP type
     * with an application/x-dtcp1 protocol needs a secured pull PN, or error 12 follows. Without
     * that protocol it becomes eMTNoSecured or eMTNormal according to the PN.
     */
    private void checkSelectedMimeType(Cursor cursor, Map<String, String> resMap,
            EMimeType eMimeType) {

        DataSource2 ds = new DlnaDataSourceImpl(resMap, ContentQueryUtil
                .getMetadataMap(cursor), LibraryUtil.getDtcpPullPriorityComparator(cursor));
        String locator = null;
        String protocol = null;
        String pnValue = null;
        if (ds != null) {
            locator = ds.getLocator();
        }
        if (resMap != null && locator != null) {
            Set<Entry<String, String>> iter = resMap.entrySet();
            for (Entry<String, String> resAndPinfo : iter) {
                if (resAndPinfo.getValue().contains(locator)) {
                    protocol = resAndPinfo.getKey();
                    break;
                }
            }
        }

        if (locator == null || protocol == null) {
            mCallback.showErrorDialog(12);
            return;
        }
        Pinfo pinfo = Pinfo.getPinfo(protocol);
        pnValue = LibraryUtil.getPnValue(pinfo);
        if (DEBUG) {
            Log.d(TAG, "checkSelectedMimeType locator = " + locator +
                    " protocol = " + protocol + " pnValue = " + pnValue);
        }

        if (eMimeType == EMimeType.eMTNoSecured) {
            if (!DtcpPullPriorityComparator.isNoSecuredPullPN(pnValue)) {
                eMimeType = EMimeType.eMTNormal;
            }
        }

        if (eMimeType == EMimeType.eMTDtcpIp) {
            if (protocol != null && protocol.contains("application/x-dtcp1")) {
                if (DtcpPullPriorityComparator.isSecuredPullPN(pnValue)) {
                    eMimeType = EMimeType.eMTDtcpIp;
                } else {
                    mCallback.showErrorDialog(12);
                    return;
                }
            } else {
                if (DtcpPullPriorityComparator.isNoSecuredPullPN(pnValue)) {
                    eMimeType = EMimeType.eMTNoSecured;
                } else {
                    eMimeType = EMimeType.eMTNormal;
                }
            }
        }

        // DTCP and non-secured results go to DownloadHandler with the resolved type in the bundle.
        // eMTNormal plays through LibraryUtil.invokeViewAction with the CDS priority and the
        // parent{&}objId URI. Example: eMTDtcpIp, a protocol without application/x-dtcp1 and a PN
        // that is not a non-secured pull PN ends as eMTNormal and takes the generic path.
        if (eMimeType == EMimeType.eMTNoSecured || eMimeType == EMimeType.eMTDtcpIp) {
            if (mDownloadHandler != null) {
                Cursor tempCursor = LibraryUtil.cloneTheCurrentRowOfCursor(cursor);
                Message msg = mDownloadHandler.obtainMessage(
                        MSG_DOWNLOAD_HANDLER_IN_DOWNLOAD,
                        tempCursor);
                Bundle bundle = new Bundle();
                bundle.putSerializable(MIME_TYPE_KEY, eMimeType);
                msg.setData(bundle);
                mDownloadHandler.sendMessage(msg);
            }
        } else {
            DataSource2 ds1 = new DlnaDataSourceImpl(resMap, ContentQueryUtil
                    .getMetadataMap(cursor), LibraryUtil.getCdsPriorityComparator());

            String parentId = LibraryUtil.getStringColumn(cursor,
                    DlnaCdsStore.PARENT_ID);
            String objId = LibraryUtil.getStringColumn(cursor, DlnaCdsStore.ID);
            Uri uri = DlnaCdsStore.getObjectUri(mServerUdn, parentId);
            uri = Uri.parse(uri.toString() + "{&}" + objId);
            LibraryUtil.invokeViewAction(mContextWrapper, ds1, mCallback, uri);
        }
    }

    // List adapter showing the CDS items of a container
    private class DtcpCdsListAdapter extends SimpleCursorAdapter {

        public DtcpCdsListAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
                int flags) {
            super(context, layout, c, from, to, flags);
        }

        /**
         * Binds one row. A ViewHolder is created on first use and stored as the view tag, so later
         * binds skip findViewById. Every bind first resets the metadata views because rows are
         * recycled between items. Non-container classes then hide the icon and show metadata,
         * while containers and rows with no class get a folder icon.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // List View
            String title = LibraryUtil.getFilteredTitle(cursor);
            String clazz = LibraryUtil.getStringColumn(cursor, DlnaCdsStore.CLASS);

            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.titleView = (TextView) view.findViewById(R.id.title);
                holder.recordedTimeView = (TextView) view.findViewById(R.id.recordedtime);
                holder.channelView = (TextView) view.findViewById(R.id.channel);
                holder.durationView = (TextView) view.findViewById(R.id.duration);
                holder.imageView = (ImageView) view.findViewById(R.id.image);
                view.setTag(holder);
            }

            ClearMetaDataControls(holder);
            holder.titleView.setText(title);

            if ((clazz != null) && (!clazz.startsWith(DlnaCdsStore.OBJECT_CONTAINER))) {
                holder.imageView.setVisibility(View.GONE);
                switchMetaDataView(holder, clazz, cursor);
            } else {
                // we are assuming that it is a folder so just set the
                // image
                setFolderItem(cursor, holder);
            }

        }

        /**
         * Hides recording time, channel and duration and right-aligns duration, so a recycled row
         * never shows values from its previous item.
         */
        private void ClearMetaDataControls(ViewHolder holder) {
            // invisible when cursor view display
            holder.recordedTimeView.setVisibility(View.GONE);
            holder.channelView.setVisibility(View.GONE);
            holder.durationView.setGravity(Gravity.RIGHT);
            holder.durationView.setVisibility(View.GONE);
        }

        /**
         * Genre-specific icons are used only inside the AllVideoGenres container; everywhere else,
         * folders get the default video folder icon.
         */
        private void setFolderItem(Cursor cursor, ViewHolder holder) {
            int nIconId = R.drawable.bdr_cds_video_folder_icon;
            // Genre
            if (mCurrentObjId != null
                    && mCurrentObjId.equals("AllVideoGenres")) {
                String objId = LibraryUtil.getStringColumn(cursor, DlnaCdsStore.ID);
                nIconId = this.getFolderIconId(objId);
            }
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setImageResource(nIconId);
        }

        /**
         * Live items show only the combined channel text. Other items whose class contains the
         * video item class show recording time, station and duration. Any other item class shows
         * only its title.
         */
        private void switchMetaDataView(ViewHolder holder, String clazz,
                Cursor cursor) {
            String recordedTime = LibraryUtil.getStringColumn(cursor,
                    DlnaCdsStore.DATE);

            String channel = LibraryUtil.getChannelNumber(cursor);
            String station = LibraryUtil.getStringColumn(cursor,
                    "upnp:channelName");
            String duration = LibraryUtil.getFormatedDuration(cursor);
            String protocolInfo = LibraryUtil.getStringColumn(cursor,
                    DlnaCdsStore.PROTOCOLINFO);

            mIsLiveStream = LibraryUtil.isLive(clazz, recordedTime, duration, protocolInfo);
            if (mIsLiveStream) {
                String strFormatedChannelInfo = getFormattedChannelInfo(channel, station);
                holder.channelView.setText(strFormatedChannelInfo);
                holder.channelView.setVisibility(View.VISIBLE);
            } else if (clazz.contains(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)) {
                setRecordedTimeView(holder, recordedTime);
                setChannelInfoView(holder, station);
                setDurationView(holder, duration);
            }
        }

        private void setRecordedTimeView(ViewHolder holder, String recordedTime) {
            String strFormatedRecordedTime = LibraryUtil.formatRecordedTime(recordedTime);
            holder.recordedTimeView.setText(strFormatedRecordedTime);
            holder.recordedTimeView.setVisibility(View.VISIBLE);
        }

        /**
         * An empty or null station shows the unknown-value text, so the channel line is always
         * visible for recorded video.
         */
        private void setChannelInfoView(ViewHolder holder, String station) {
            String s = ((station == null || station.length() <= 0) ? mMetaDataUnkownDefaultValue
                    : station);
            holder.channelView.setText(s);
            holder.channelView.setVisibility(View.VISIBLE);
        }

        private void setDurationView(ViewHolder holder, String duration) {
            String strFormatedDuration = "--:--:--";
            if (duration != null && duration.length() > 0) {
                strFormatedDuration = duration;
            }
            holder.durationView.setText(strFormatedDuration);
            holder.durationView.setVisibility(View.VISIBLE);
        }

        /**
         * Examples: channel 12 and station X give Ch12 X; a null channel and station X give X;
         * channel 12 and a null station give Ch12; both null give the unknown-value text. An empty
         * channel with a null station gives an empty string, because only the both-null case uses
         * the fallback.
         */
        private String getFormattedChannelInfo(String channel, String station) {
            // channel info Ex. 35 TBS when TV is broadcasting or ----
            String strFormatedChannelInfo = "";
            if (channel == null && station == null) {
                // CDS doesn't have channel information. (upnp:channelNr and
                // upnp:channelName
                strFormatedChannelInfo = mMetaDataUnkownDefaultValue;
            } else {
                if (channel != null && channel.length() > 0) {
                    strFormatedChannelInfo = "Ch" + channel;
                }

                if (station != null && station.length() > 0) {
                    if (strFormatedChannelInfo.equals("")) {
                        strFormatedChannelInfo = station;
                    } else {
                        strFormatedChannelInfo = strFormatedChannelInfo + " " +
                                station;
                    }
                }
            }

            return strFormatedChannelInfo;
        }

        /**
         * Maps a genre container id to an icon by its suffix, VideoGenre00 through VideoGenre11;
         * for example, an id ending in VideoGenre05 gets the variety icon. A null id or any other
         * suffix gets the default folder icon. Only the end of the id is compared, so any prefix
         * is ignored.
         */
        private int getFolderIconId(String objId) {
            int nIconId;
            if (objId == null) {
                nIconId = R.drawable.bdr_cds_video_folder_icon;
            } else if (objId.endsWith("VideoGenre00")) {
                nIconId = R.drawable.bdr_genre_folder_news_icon;
            } else if (objId.endsWith("VideoGenre01")) {
                nIconId = R.drawable.bdr_genre_folder_sport_icon;
            } else if (objId.endsWith("VideoGenre02")) {
                nIconId = R.drawable.bdr_genre_folder_talk_show_icon;
            } else if (objId.endsWith("VideoGenre03")) {
                nIconId = R.drawable.bdr_genre_folder_drama_icon;
            } else if (objId.endsWith("VideoGenre04")) {
                nIconId = R.drawable.bdr_genre_folder_music_icon;
            } else if (objId.endsWith("VideoGenre05")) {
                nIconId = R.drawable.bdr_genre_folder_variety_icon;
            } else if (objId.endsWith("VideoGenre06")) {
                nIconId = R.drawable.bdr_genre_folder_movie_icon;
            } else if (objId.endsWith("VideoGenre07")) {
                nIconId = R.drawable.bdr_genre_folder_anime_icon;
            } else if (objId.endsWith("VideoGenre08")) {
                nIconId = R.drawable.bdr_genre_folder_documentary_icon;
            } else if (objId.endsWith("VideoGenre09")) {
                nIconId = R.drawable.bdr_genre_folder_theater_art_icon;
            } else if (objId.endsWith("VideoGenre10")) {
                nIconId = R.drawable.bdr_genre_folder_education_icon;
            } else if (objId.endsWith("VideoGenre11")) {
                nIconId = R.drawable.bdr_genre_folder_welfare_icon;
            } else {
                nIconId = R.drawable.bdr_cds_video_folder_icon;
            }

            return nIconId;
        }

        /**
         * Replaces the adapter's own content handling: a change schedules a delayed refresh only
         * while a browse is RUNNING, either as last recorded in mBrowseStatus or in the cursor's
         * current extras. Once the browse is reported finished, further changes are ignored. It
         * inspects the current container's cursor, which is not necessarily this adapter's own.
         */
        @Override
        protected void onContentChanged() {
            Cursor cursor = DtcpCursorView.this.getCursor(mCurrentObjId);
            if (cursor != null) {
                Bundle extras = cursor.getExtras();
                if (extras != null) {
                    String browseStatus = extras.getString("BrowseStatus");
                    if ("RUNNING".equals(mBrowseStatus) ||
                            "RUNNING".equals(browseStatus)) {
                        if (FUNCTION)
                            Log.d(TAG, "onContentChanged/send refresh cds item message");
                        refreshDtcpCdsIdems();
                    }
                }
            }
        }
    }

    /**
     * Row views that bindView caches on each list item's tag.
     */
    private static final class ViewHolder {
        TextView titleView;

        TextView channelView;

        TextView durationView;

        TextView recordedTimeView;

        ImageView imageView;
    }
}
