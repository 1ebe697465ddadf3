/*
 * Builds and switches between the CDS, DTCP cursor, download and DTCP download views and forwards
 * the hosting activity's calls to whichever one is current. Each view is created on first use by
 * setViewMode and reused afterwards; mCurrentView points at one of them or is null, and every
 * delegating method does nothing while it is null. Three maps keyed by object id record the title,
 * parent id and view mode of each visited folder. setMaps fills them as the user descends, and
 * onBackPressed walks them upward to restore the parent's title and view. After onDestroy the maps
 * are null, and the methods that touch them check for that first.
 */
package com.sonyericsson.dlna.library.view;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.database.Cursor;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.stub.HttpStubFactory;
import com.sonyericsson.dlna.library.LibraryUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * ViewManagerImp is responsible for creating and managing all views(i.e.
 * CdsView, DtcpCursorView, DownloadView, DtcpDownloadView). It provides
 * interface for the hosting activity to manage all views.
 */
public class ViewManagerImp implements IViewManager, IStateManagerCallback {
    // The DEBUG flag.
    private static final boolean DEBUG = true;

    // The APPLICATION STRING TAG.
    private static final String LOGTAG = "SemcDlna: ViewManagerImp";

    // The ROOT CONTENT DIRECTORY.
    private static final String CDS_ROOT = "0";

    /**
     * It is a constant used to indicate current view mode is cds view mode.
     */
    public static final int VIEW_MODE_CDS = 0;

    /**
     * It is a constant used to indicate current view mode is dtcp cursor view
     * mode.
     */
    public static final int VIEW_MODE_DTCP_CURSOR = 1;

    /**
     * It is a constant used to indicate current view mode is dtcp map view
     * mode.
     */
    public static final int VIEW_MODE_DTCP_MAP = 2;

    /**
     * It is a constant used to indicate current view mode is dtcp array view
     * mode.
     */
    public static final int VIEW_MODE_DTCP_ARRAY = 3;

    /**
     * It is a constant used to indicate current view mode is download view
     * mode.
     */
    public static final int VIEW_MODE_DOWNLOAD = 4;

    /**
     * It is a constant used to indicate current view mode is dtcp download view
     * mode.
     */
    public static final int VIEW_MODE_DTCP_DOWNLOAD = 5;

    /**
     * CDS (Content Directory Service) view
     */
    private IView mCdsView = null;

    /**
     * DTCP(Digital Transmission Content Protection) cursor view.
     */
    private IView mDtcpCursorView = null;

    /**
     * DtcpDownload view.
     */
    private IView mDtcpDownloadView = null;

    /**
     * Download view.
     */
    private IView mDownloadView = null;

    /**
     * Current View, it's a reference to mCdsView or mDtcpCursorView or
     * mDtcpDownloadView or mDownloadView .
     */
    private IView mCurrentView = null;

    /**
     * It is a map storing object ids and their titles in a hash map.
     */
    private Map<String, String> mTitleMap = new HashMap<String, String>();

    /**
     * It is a map storing object ids and their parent's ids in a hash map.
     */
    private Map<String, String> mParentIdMap = new HashMap<String, String>();

    /**
     * It is a map storing object ids and their view modes in a hash map.
     */
    private Map<String, Integer> mViewModeMap = new HashMap<String, Integer>();

    /**
     * Current Object Id
     */
    private String mCurrentObjId = null;

    /**
     * Server UDN.
     */
    private String mServerUdn = null;

    /**
     * Server Friendly Name.
     */
    private String mServerFn = null;

    /**
     * ContextWrapper used to create views and load resources.
     */
    private ContextWrapper mContextWrapper = null;

    /**
     * Activity callback interface, it provides some common methods for
     * Activities which implement it.
     */
    private IActivityCallback mCallback = null;

    /**
     * HttpStubFactory
     */
    private HttpStubFactory mHttpStubFactory = null;

    /**
     * Constructor used to construct ViewManagerImp.
     * 
     * @param cw ContextWrapper
     * @param serverUdn
     * @param serverName
     * @param currObjId
     * @param callback IActivityCallback
     * @param httpStubFactory HttpStubFactory
     * @param viewMode int view mode type
     */
    public ViewManagerImp(final ContextWrapper cw, final String serverUdn, final String serverName,
            final String currObjId, final IActivityCallback callback,
            final HttpStubFactory httpStubFactory, final int viewMode) {
        mContextWrapper = cw;
        mServerUdn = serverUdn;
        mServerFn = serverName;
        mCurrentObjId = currObjId;
        mCallback = callback;
        mHttpStubFactory = httpStubFactory;

        // Passing false leaves the activity's switch menu status untouched at construction;
        // mCurrentObjId must already be set because setViewMode stores the mode under it.
        setViewMode(viewMode, false);
    }

    /**
     * Destroy mCdsView, mDtcpCursorView, mDtcpDownloadView, mDownloadView and
     * other member variables to release resources.
     */
    public void onDestroy() {
        // Each view is destroyed and its field cleared, so a later setViewMode would build a fresh
        // instance rather than reuse a destroyed one.
        if (mDtcpCursorView != null) {
            mDtcpCursorView.onDestroy();
            mDtcpCursorView = null;
        }

        if (mDtcpDownloadView != null) {
            mDtcpDownloadView.onDestroy();
            mDtcpDownloadView = null;
        }

        if (mCdsView != null) {
            mCdsView.onDestroy();
            mCdsView = null;
        }

        if (mDownloadView != null) {
            mDownloadView.onDestroy();
            mDownloadView = null;
        }

        mCurrentView = null;

        // Once nulled, setMaps, setViewMode, setSubTitle and getCurrentViewMode skip their map
        // reads and writes.
        if (mParentIdMap != null) {
            mParentIdMap.clear();
            mParentIdMap = null;
        }

        if (mTitleMap != null) {
            mTitleMap.clear();
            mTitleMap = null;
        }

        if (mViewModeMap != null) {
            mViewModeMap.clear();
            mViewModeMap = null;
        }
    }

    @Override
    public void startSubView() {
        // The subtitle is set from the current object id before the view starts loading that
        // object.
        setSubTitle();

        if (mCurrentView != null) {
            mCurrentView.startSubView(mCurrentObjId);
        }
    }

    @Override
    public void useSubView(View v) {
        if (mCurrentView != null) {
            mCurrentView.useSubView(v);
        }
    }

    @Override
    public void useSubView(View v, boolean isWifiError) {
        if (mCurrentView != null) {
            mCurrentView.useSubView(v, isWifiError);
        }
    }

    @Override
    public void refreshSubView() {
        if (mCurrentView != null) {
            mCurrentView.refreshSubView();
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean ret = true;
        // While the current view is still querying, or there is no current view, back is ignored
        // and the method returns true, the initial value of ret.
        if (mCurrentView != null && !mCurrentView.isQuerying()) {
            // The mode is read before the view handles back, so the branch choice reflects the
            // view that was on screen.
            int viewMode = mCurrentView.getViewMode();
            mCurrentView.onBackPressed();

            // Leaving the download view goes back to the CDS view for the same object id;
            // mCurrentObjId is not changed.
            if (viewMode == VIEW_MODE_DOWNLOAD) {
                setSubTitle();
                setViewMode(VIEW_MODE_CDS, true);
                mCurrentView.startSubView(mCurrentObjId);
                ret = true;
            } else if (mCurrentView.getViewMode() == VIEW_MODE_DTCP_DOWNLOAD) {
                // A DTCP download view returns to the DTCP cursor view in the same way.
                setSubTitle();
                setViewMode(VIEW_MODE_DTCP_CURSOR, true);
                mCurrentView.startSubView(mCurrentObjId);
                ret = true;
            } else {
                // Other modes move up one folder: the parent id becomes current, and the mode
                // recorded for it picks the view. For example, at "12" with parent "0" shown in
                // CDS mode, back sets the root subtitle, switches to CDS and reloads "0".
                String parentId = mParentIdMap.get(mCurrentObjId);
                if (parentId != null) {
                    mCurrentObjId = parentId;
                    setSubTitle();
                    if (mViewModeMap != null) {
                        int mode = mViewModeMap.get(mCurrentObjId);
                        setViewMode(mode, true);
                        mCurrentView.startSubView(mCurrentObjId);
                    }

                    ret = true;
                } else {
                    // No parent recorded for the current id, as at a start folder that setMaps
                    // never linked, returns false; every other path returns true.
                    ret = false;
                }
            }
        }

        return ret;
    }

    @Override
    public int changeListGridMode() {
        // -1 is returned when there is no current view.
        int ret = -1;
        if (mCurrentView != null) {
            ret = mCurrentView.changeListGridMode();
        }

        return ret;
    }

    @Override
    public void changeMenuItemInfo(final Menu menu) {
        if (mCurrentView != null) {
            mCurrentView.changeMenuItemInfo(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = false;
        if (mCurrentView != null) {
            ret = mCurrentView.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig, final boolean isErrorViewVis) {
        if (mCurrentView != null) {
            mCurrentView.onConfigurationChanged(newConfig, isErrorViewVis);
        }
    }

    /**
     * Update sub title by checking is Movie Mode and setting sub title to
     * activity. Sub Title is title of Sub views.
     */
    private void setSubTitle() {
        if (mCurrentObjId != null) {
            String str = null;

            // The root id "0" always shows a fixed string resource. Other ids use their stored
            // title; without one, the video divider string is used only in movie mode, and
            // otherwise the subtitle is set to null.
            if (mCurrentObjId.equals(CDS_ROOT)) {
                str = mContextWrapper.getString(R.string.dlnalib_strings_cds_root_directory_name_txt);
            } else {
                if (mTitleMap != null) {
                    str = mTitleMap.get(mCurrentObjId);
                }
                if (str == null) {
                    if (mCallback.isInMovieMode()) {
                        str = mContextWrapper.getString(R.string.dlna_strings_cds_divider_video_txt);
                    }
                }
            }
            mCallback.setSubTitle(str);

            if (ViewManagerImp.DEBUG) {
                Log.d(LOGTAG, "updateSubTitle: " + str);
            }
        }
    }

    /**
     * Get the view for the specific view mode
     * 
     * @param viewMode It marks which subview needs to be set
     * @param setSwitchViewButtonVisibility set whether switch button could be
     *            visible
     */
    public void setViewMode(final int viewMode, final boolean setSwitchViewButtonVisibility) {
        // The CDS case enables the switch option menu and the DTCP cursor case disables it, only
        // when asked; the download cases never change it.
        switch (viewMode) {
        // CDS
            case VIEW_MODE_CDS: {
                if (setSwitchViewButtonVisibility) {
                    mCallback.setSwitchOptionMenuStatus(true, true);
                }

                if (mCdsView == null) {
                    mCdsView = new CdsView(mContextWrapper, mServerUdn, mServerFn, mCallback, this,
                            mHttpStubFactory);
                }

                mCurrentView = mCdsView;
                break;
            }

            // Dtcp Cursor
            case VIEW_MODE_DTCP_CURSOR: {
                if (setSwitchViewButtonVisibility) {
                    mCallback.setSwitchOptionMenuStatus(false, false);
                }

                if (mDtcpCursorView == null) {
                    mDtcpCursorView = new DtcpCursorView(mContextWrapper, mServerUdn, mServerFn,
                            mCallback, this, mHttpStubFactory);
                }

                mCurrentView = mDtcpCursorView;
                break;
            }

            // Download
            case VIEW_MODE_DOWNLOAD: {
                if (mDownloadView == null) {
                    mDownloadView = new DownloadView(mContextWrapper, mServerUdn, mServerFn,
                            mCallback, this, mHttpStubFactory);
                }

                mCurrentView = mDownloadView;
                break;
            }

            // Dtcp Download
            case VIEW_MODE_DTCP_DOWNLOAD: {
                if (mDtcpDownloadView == null) {
                    mDtcpDownloadView = new DtcpDownloadView(mContextWrapper, mServerUdn,
                            mServerFn, mCallback, this, mHttpStubFactory);
                }

                mCurrentView = mDtcpDownloadView;
                break;
            }

            // Modes without a case here, such as VIEW_MODE_DTCP_MAP and VIEW_MODE_DTCP_ARRAY, keep
            // whatever view was current.
            default: {

            }
        }

        // update current view mode in viewModeMap.
        if (mViewModeMap != null) {
            // The mode stored is the one the view reports, not the argument. A later back to this
            // object id restores this view through mViewModeMap.
            mViewModeMap.put(mCurrentObjId, mCurrentView.getViewMode());
        }
    }

    @Override
    public void startSubView(final String objectId) {
        if (mCurrentView != null) {
            mCurrentView.startSubView(objectId);
        }
    }

    @Override
    public void startSubView(final String objectId, final Cursor c) {
        if (mCurrentView != null) {
            mCurrentView.startSubView(objectId, c);
        }
    }

    @Override
    public void startSubView(final String objectId, final Cursor c, final int position,
            final int topDistance, final int itemsRefreshRangeMax, final int itemsRefreshRangeMin) {
        if (mCurrentView != null) {
            mCurrentView.startSubView(objectId, c, position, topDistance, itemsRefreshRangeMax,
                    itemsRefreshRangeMin);
        }
    }

    /**
     * Records the entered object's title and parent, makes it current and tags it with the current
     * view's mode; onBackPressed follows these entries. For example, setMaps("12", "Music", "0")
     * links 12 to 0 and sets the subtitle to "Music".
     */
    @Override
    public void setMaps(final String objectId, final String objectTitle, final String parentId) {
        if (mTitleMap != null) {
            mTitleMap.put(objectId, objectTitle);
        }

        if (mParentIdMap != null) {
            mParentIdMap.put(objectId, parentId);
        }

        mCurrentObjId = objectId;

        if (mViewModeMap != null && mCurrentView != null) {
            mViewModeMap.put(objectId, mCurrentView.getViewMode());
        }

        setSubTitle();
    }

    @Override
    public void setMaps(final String objectId, final String objectTitle) {
        if (mTitleMap != null) {
            mTitleMap.put(objectId, objectTitle);
        }

        setSubTitle();
    }

    @Override
    public void setCurrentViewGone() {
        // After this mCurrentView is null, so the delegating methods do nothing until setViewMode
        // picks a view again.
        if (mCurrentView != null) {
            mCurrentView.setVisibility(View.GONE);
            mCurrentView = null;
        }
    }

    @Override
    public int needChangeToDtcpMode() {
        int state = 0;
        // Returns 0 unless there is a current object id and a DTCP player is installed; otherwise
        // the result is whatever LibraryUtil.isBDRDevice reports for this server's UDN in the
        // cached server list.
        if (mCurrentObjId != null && LibraryUtil.isDtcpPlayerInstalled(mContextWrapper)) {
            state = LibraryUtil.isBDRDevice(LibraryUtil.getCachedServerListCursor(), mServerUdn);
        }

        return state;
    }

    @Override
    public int getCurrentViewMode() {
        // initialize to VIEW_MODE_CDS
        int mode = 0;
        // The mode comes from the map entry for the current object id, not from mCurrentView, so
        // it is the value setViewMode or setMaps last stored for that id.
        if (mViewModeMap != null) {
            mode = mViewModeMap.get(mCurrentObjId);
        }

        return mode;
    }

    @Override
    public boolean isQuerying() {
        boolean ret = false;
        if (mCurrentView != null) {
            ret = mCurrentView.isQuerying();
        }

        return ret;
    }

    @Override
    public void setSwitchMenuItemEnable(final boolean enable) {
        if (mCurrentView != null) {
            mCurrentView.setSwitchMenuItemEnable(enable);
        }
    }

    @Override
    public void refreshSubViewCursor(final Cursor c) {
        if (mCurrentView != null) {
            mCurrentView.refreshSubViewCursor(c);
        }
    }

}
