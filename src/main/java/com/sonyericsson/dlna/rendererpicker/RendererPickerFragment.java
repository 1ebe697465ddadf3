/*
 * Lets the user pick a media renderer from those found by a bound UPnP control-point service, then
 * returns the choice to the calling activity as its result. onCreate reads the launching intent
 * and chooses the factory classes, starts a background HandlerThread and may jump straight to the
 * party controller. onActivityCreated binds the service and registers for Wi-Fi and Wi-Fi P2P
 * changes. Service connection and observer callbacks queue a search message; the EventHandler
 * thread then queries the renderer table into a cursor and builds a RendererInfo list, which it
 * hands to the UI thread for the adapter to draw. The link flags, the bitmap cache (locked on the
 * map itself) and the bind flag (locked on the fragment) are shared between the UI thread and the
 * handler thread.
 */
package com.sonyericsson.dlna.rendererpicker;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.huey.dlna.IUpnpServiceCp;
import com.draratro.huey.dlna.IconList;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.PrefUtil;
import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.ImageUtil;
import com.sonyericsson.dlna.common.NetworkUtil;
import com.sonyericsson.dlna.common.UpnpServiceCpUtil2;
import com.sonyericsson.dlna.common.WifiP2pState;
import com.sonyericsson.dlna.common.WifiP2pState.WifiP2pStatus;
import com.sonyericsson.dlna.common.WifiP2pState.WifiP2pStatusListener;
import com.sonyericsson.dlna.common.stub.ConnectivityManagerEx;
import com.sonyericsson.dlna.common.stub.ContextWrapperStubFactory;
import com.sonyericsson.dlna.common.stub.HttpStubFactory;
import com.sonyericsson.dlna.common.stub.NetworkInterfaceEx;
import com.sonyericsson.dlna.common.stub.NetworkStubFactory;
import com.sonyericsson.dlna.common.stub.WifiInfoEx;
import com.sonyericsson.dlna.common.stub.WifiManagerEx;
import com.sonyericsson.dlna.library.LibraryUtil;
import com.sonyericsson.dlna.partycontroller.PartyControllerActivity;
import com.sonyericsson.dlna.pushplayer2.service.PushServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Show the renderer list which is found by UPnP service.
 */
public class RendererPickerFragment extends Fragment implements OnThumbRequest, ServiceConnection,
        OnItemClickListener {

    /**
     * This class is used for the Adapter of ListView. This class provides Renderer information.
     */
    class ItemListAdapter extends BaseAdapter {

        private static final String TAG = "ItemListAdapter";

        /** The view type for WI-FI Status. */
        public static final int VIEW_TYPE_WIFI_STATUS_VIEW = 1;

        /** The view type for local network view. */
        public static final int VIEW_TYPE_LOCALNETWORK_VIEW = 2;

        /** The view type for Renderer item. */
        public static final int VIEW_TYPE_RENDERER_LIST_ITEM_VIEW = 3;

        /** The view type for no renderer view. */
        public static final int VIEW_TYPE_NO_RENDERER_VIEW = 4;

        /** The view type for refreshing. */
        public static final int VIEW_TYPE_REFRESHING_VIEW = 5;

        /** The view type for Party streaming. */
        public static final int VIEW_TYPE_PARTY_STREAMING_VIEW = 6;

        /** The unknown view type. */
        public static final int VIEW_TYPE_UNKNOWN_VIEW = -1;

        /**
         * Cursor over the renderer table. createRendererCursor replaces it and moves its observers
         * across, getItem repositions it, and onDestroy closes it.
         */
        private Cursor mRendererCursor;

        /**
         * Context used to inflate every row layout.
         */
        private ContextWrapper mContextWrapper;

        /**
         * One view-type code per visible row, filled by createItemList; its length is the row
         * count. It stays null until the first createItemList call, so getCount reports 0 until
         * then.
         */
        private int[] mItemList;

        /**
         * Source of renderer icons; prepareView passes the fragment itself, so icon lookups go to
         * requestThumb.
         */
        private OnThumbRequest mOnThumbRequest;

        /**
         * The adapter declares no network factory field of its own, so the last argument is
         * written into the enclosing fragment's mNetworkStubFactory.
         */
        public ItemListAdapter(ContextWrapper contextWrapper,
                Cursor rendererCursor, OnThumbRequest onThumbRequest,
                NetworkStubFactory networkStubFactory) {

            mContextWrapper = contextWrapper;
            mRendererCursor = rendererCursor;
            mOnThumbRequest = onThumbRequest;
            mNetworkStubFactory = networkStubFactory;
        }

        /**
         * Only swaps the reference. createRendererCursor closes the old cursor and registers
         * observers on the new one before calling this.
         */
        public void changeRendererCursor(Cursor rendererCursor) {
            if (rendererCursor != mRendererCursor) {
                mRendererCursor = rendererCursor;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes ListView ask isEnabled for each row, instead of treating every
            // row as clickable.
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isEnabled(int position) {
            // Only rows coded as local-network views are disabled. A position outside mItemList
            // counts as enabled rather than throwing.
            boolean isEnabled = true;

            if (  position >= 0
                    && position < mItemList.length
                    && mItemList[position] == VIEW_TYPE_LOCALNETWORK_VIEW) {
                isEnabled = false;
            }

            return isEnabled;
        }

        /**
         * Get RendererCursor
         *
         * @return mRendererCursor
         */
        public Cursor getRendererCursor() {
            return mRendererCursor;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount() {
            // Row count comes from the code array, not from the cursor, so the optional party row
            // is counted as well.
            return (mItemList != null) ? mItemList.length : 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getItemId(int position) {
            // Every row reports id 0; click handling works from the position alone.
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getItem(int position) {
            // Moves the shared cursor to the given row and returns that same cursor object, not a
            // snapshot, so the caller must read its columns before anything moves it again. It
            // returns null when the cursor is missing or closed, or when moveToPosition fails (for
            // example, a position past the last row).
            Cursor cursor = null;
            boolean isCursorAvailable = (mRendererCursor != null && !mRendererCursor.isClosed());

            if (isCursorAvailable) {
                if (mRendererCursor.moveToPosition(position)) {
                    cursor = mRendererCursor;
                }
            }
            return cursor;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getItemViewType(int position) {
            // Negative codes map to VIEW_TYPE_UNKNOWN_VIEW; every other stored code is returned
            // unchanged and drives both getView and onItemClick.
            int viewType = mItemList[position];

            if (viewType < 0) {
                viewType = VIEW_TYPE_UNKNOWN_VIEW;
            }
            return viewType;
        }

        /**
         * Create an item according to rendererList. The item will consist of ID and item
         * definition.
         * @param rendererList
         */
        public void createItemList(List<RendererInfo> rendererList) {
            if (DEBUG) {
                Log.v(TAG, "createItemList/in");
            }

            // Codes are collected in a growable list first, because the party row's presence is
            // known only after every renderer has been counted.
            ArrayList<Integer> tmpList = new ArrayList<Integer>();
            int numOfPartyDevice = 0;

            // FUNCTION is a compile-time true constant, so this block runs on every call.
            if (FUNCTION) {
                // For a null or empty renderer list, no codes are added and mItemList becomes a
                // zero-length array, so the list shows no rows.
                if (rendererList != null && !rendererList.isEmpty()) {
                    for (RendererInfo info : rendererList) {
                        tmpList.add(VIEW_TYPE_RENDERER_LIST_ITEM_VIEW);
                        if (info.isPartySupported()) {
                            numOfPartyDevice++;
                        }
                    }

                    // The party row goes after all renderer rows, and only when launched for music
                    // with at least two party-capable renderers. Example: three renderers, two of
                    // them party-capable, give codes [3, 3, 3, 6] and a count of 4. With only one
                    // party-capable renderer the result is [3, 3, 3].
                    if (launchFromMusic && numOfPartyDevice > 1) {
                        tmpList.add(VIEW_TYPE_PARTY_STREAMING_VIEW);
                    }
                }

                int totalNumberOfItems = tmpList.size();
                // Replaces the array wholesale, so getCount and getView see the new layout once
                // notifyDataSetChanged runs.
                mItemList = new int[totalNumberOfItems];
                for (int i = 0; i < totalNumberOfItems; i++) {
                    mItemList[i] = tmpList.get(i);
                }
                if (DEBUG) {
                    Log.v(TAG, "createItemList/out : " + totalNumberOfItems);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (DEBUG) {
                Log.v(TAG, "ItemListAdapter::getView IN");
            }

            // Row kinds other than renderer and party produce no view here; the divider step below
            // is skipped for them.
            int viewType = mItemList[position];
            View view = null;

            switch (viewType) {
                case VIEW_TYPE_RENDERER_LIST_ITEM_VIEW:
                    view = getRendererItemView(position, convertView, parent);
                    break;
                case VIEW_TYPE_PARTY_STREAMING_VIEW:
                    view = getPartyStreamingView(position, convertView, parent);
                    break;
                default:
                    break;
            }

            if (view != null) {
                int maxCount = getResources().getInteger(R.integer.renderer_list_maxcount);

                if (FUNCTION) {
                    // Hides the divider only on the last row, and only when the list holds at
                    // least maxCount rows. Example with maxCount 5 and five rows: position 4
                    // passes 4 >= 4 and count 5 == 4 + 1, so its divider is hidden. With three
                    // rows, position 2 fails 2 >= 4, so its divider stays visible.
                    if (position >= maxCount - 1 && getCount() == position + 1) {
                        view.findViewById(R.id.divider).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                    }
                }
            }

            return view;
        }

        private View getPartyStreamingView(final int position, View convertView, ViewGroup parent) {
            if (DEBUG) {
                Log.v(TAG, "ItemListAdapter::getPartyStreamingView IN");
            }

            View view = null;
            ViewHolder holder = null;

            // A recycled view is reused only if it was built for this very position (its id holds
            // that position) and it carries a holder. Otherwise a fresh row is inflated and its
            // children are cached in a ViewHolder tag.
            if (convertView == null || convertView.getId() != position || convertView.getTag() == null) {
                view = View.inflate(mContextWrapper, R.layout.renderer_listitem_image_one_textlines, null);

                TextView textView = (TextView) view.findViewById(R.id.text1);
                TextView descriptionView = (TextView) view.findViewById(R.id.text2);
                ImageView imageView = (ImageView) view.findViewById(R.id.image);
                ImageView indicatorImageView = (ImageView) view.findViewById(R.id.image_indicator);

                view.setTag(new ViewHolder(textView, descriptionView, imageView, indicatorImageView));
                view.setId(position);
            } else {
                view = convertView;
            }
            holder = (ViewHolder) view.getTag();

            if (FUNCTION) {
                // The party row shows fixed strings and a fixed icon; no renderer data is bound to
                // it.
                holder.textView.setText(R.string.dlna_strings_party_renderer_list_row1_txt);
                holder.descriptionView.setText(R.string.dlna_strings_party_renderer_list_row2_txt);
                holder.descriptionView.setVisibility(View.VISIBLE);
                holder.imageView.setImageResource(R.drawable.party_streaming_list_icn);
                view.setId(position);
            }

            return view;
        }

        private View getRendererItemView(final int position, View convertView, ViewGroup parent) {
            if (DEBUG) {
                Log.v(TAG, "ItemListAdapter::getRendererItemView IN");
            }

            View view = null;
            ViewHolder holder = null;

            // Same reuse rule as the party row: the view id must equal the position and a holder
            // tag must be present.
            if (convertView == null || convertView.getId() != position || convertView.getTag() == null) {
                view = View.inflate(mContextWrapper, R.layout.renderer_listitem_image_one_textlines, null);

                TextView textView = (TextView) view.findViewById(R.id.text1);
                TextView descriptionView = (TextView) view.findViewById(R.id.text2);
                ImageView imageView = (ImageView) view.findViewById(R.id.image);
                ImageView indicatorImageView = (ImageView) view.findViewById(R.id.image_indicator);

                view.setTag(new ViewHolder(textView, descriptionView, imageView, indicatorImageView));
                view.setId(position);
            } else {
                view = convertView;
            }
            holder = (ViewHolder) view.getTag();

            // List positions map directly to indexes in mCurrentRendererList. When the list is
            // shorter than the position, the view is returned without being bound.
            if (mCurrentRendererList != null && mCurrentRendererList.size() > position) {
                RendererInfo rendererInfo = (RendererInfo) mCurrentRendererList.get(position);

                if (rendererInfo != null) {
                    String udn = rendererInfo.getUdn();
                    holder.textView.setText(rendererInfo.getFriendlyName());
                    holder.descriptionView.setText(rendererInfo.getModelName());
                    Bitmap thumb = null;

                    if (mOnThumbRequest != null) {
                        // requestThumb returns a cached bitmap or null. On a miss it queues a
                        // download whose completion triggers notifyDataSetChanged, so a later
                        // getView call for this row finds the image.
                        thumb = mOnThumbRequest.requestThumb(rendererInfo.getIconUrl());
                    }
                    // Falls back to the default renderer icon when no bitmap is cached yet or the
                    // activity is finishing.
                    if (thumb != null && !getActivity().isFinishing()) {
                        holder.imageView.setImageBitmap(thumb);
                    } else {
                        holder.imageView.setImageResource(R.drawable.dlna_default_render_icn);
                    }
                    // The row whose UDN equals the UDN passed in by the caller gets the indicator,
                    // and binding it enables the disconnect button in the fragment's content view.
                    if (mLastUdn != null && mLastUdn.equals(udn)) {
                        holder.indicatorImageView.setVisibility(View.VISIBLE);
                        mContentView.findViewById(R.id.disconnect).setEnabled(true);
                    } else {
                        holder.indicatorImageView.setVisibility(View.GONE);
                    }
                    // The second line is hidden when its text equals the empty string, so a
                    // renderer without a model name shows a single line.
                    if (holder.descriptionView.getText().equals("")) {
                        holder.descriptionView.setVisibility(View.GONE);
                    } else {
                        holder.descriptionView.setVisibility(View.VISIBLE);
                    }
                }
            }
            return view;
        }
    }

    /**
     * This class is kind of ViewHolder.
     */
    static final class ViewHolder {
        /**
         * Child views are found once when the row is inflated, then reached through the view's tag
         * on each rebind.
         */
        TextView textView;
        TextView descriptionView;
        ImageView imageView;
        ImageView indicatorImageView;

        /**
         * Create ViewHolder
         *
         * @param textView
         * @param descriptionView
         * @param imageView
         * @param indicatorImageView
         */
        ViewHolder(TextView textView, TextView descriptionView, ImageView imageView, ImageView indicatorImageView) {
            this.textView = textView;
            this.descriptionView = descriptionView;
            this.imageView = imageView;
            this.indicatorImageView = indicatorImageView;
        }
    }

    /**
     * Runs on the HandlerThread created in onCreate, so icon downloads and cursor queries stay off
     * the UI thread. Any view work it triggers is posted back through runOnUiThread.
     */
    private class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (DEBUG) {
                Log.v(TAG, "EventHandler$handleMessage IN");
            }

            // Once the activity is finishing, every message is dropped.
            if (!getActivity().isFinishing()) {
                // For thumbnail messages, obj is the icon URL string that requestThumb was asked
                // for.
                if (msg.what == MSG_EVENT_HANDLER_UPDATE_THUMB) {
                    final String thumbData = (String) msg.obj;
                    boolean success = false;

                    // requestThumb queues a message on every cache miss, so the same URL may be
                    // queued several times. This check turns the later ones into no-ops after the
                    // first success. A failed fetch is not cached, so the URL is tried again on
                    // the next getView.
                    if (mImageMap != null && !mImageMap.containsKey(thumbData)) {
                        // Get ImageSize
                        BitmapFactory.Options options = new BitmapFactory.Options();

                        // First fills options for this URL and checks success; the bitmap is
                        // fetched with those same options only if that succeeded.
                        success = ImageUtil.getImageSize(mHttpStubFactory, thumbData, options);

                        if (success) {
                            try {

                                // Get Image
                                Bitmap b = ImageUtil.getBitmap(mHttpStubFactory, thumbData, options);
                                if (b != null) {
                                    // Takes a local copy because onDestroy may null mImageMap on
                                    // the main thread while this thread is still running; the
                                    // checks and the put below then use the copy.
                                    Map<String, Bitmap> imageMap = mImageMap;
                                    if (getActivity() != null && !getActivity().isFinishing()
                                            && imageMap != null) {
                                        synchronized (imageMap) {
                                            imageMap.put(thumbData, b);
                                        }
                                        notifyDataSetChanged();
                                    } else {
                                        // If the fragment is going away, the fresh bitmap is
                                        // recycled here, since it never reaches the cache where
                                        // onDestroy would recycle it.
                                        b.recycle();
                                    }
                                }
                            } catch (OutOfMemoryError e) {
                                if (DEBUG) {
                                    // An OutOfMemoryError is caught so one oversized icon cannot
                                    // end the handler thread; that row keeps the default icon.
                                    Log.e(TAG, "OutOfMemoryError when docoding.");
                                }
                            }
                        }
                    }
                } else if (msg.what == MSG_EVENT_HANDLER_SEARCH_DMR) {
                    // The order matters. createRendererList reads the cursor just installed by
                    // createRendererCursor, and both createRendererList and notifyDataSetChanged
                    // post to the UI queue in that order. The new renderer list is therefore in
                    // place before createItemList rebuilds the rows from it.
                    createRendererCursor();
                    createRendererList();
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Tracks the access-point link, binding to the service or repointing it when the link comes
     * up, and tearing down or repointing when it drops.
     */
    private class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (DEBUG) {
                Log.v(TAG, "onReceive/in. accessPointConnected : "
                        + mIsAccessPointConnected);
            }

            String action = intent.getAction();

            if ("android.net.wifi.WIFI_STATE_CHANGED".equals(action)) {
                // 4: unknown state
                int wifiState = intent.getIntExtra("wifi_state", 4);

                // A missing extra defaults to 4, which falls into the default case and changes
                // nothing.
                switch (wifiState) {
                    case 0: // disabling
                    case 1: // disabled
                        if (DEBUG) {
                            Log.d(TAG, "Wifi disabled.");
                        }
                        // removeNetwork runs before the flags are cleared because it picks its
                        // branch from both link flags.
                        removeNetwork();
                        mAccessPointNewlyConnected = false;
                        mIsAccessPointConnected = false;
                        break;
                    default:
                        break;
                }

            } else if ("android.net.wifi.STATE_CHANGE"
                    .equals(action)) {

                NetworkInfo info = (NetworkInfo) intent
                        .getParcelableExtra("networkInfo");

                if (info != null) {
                    if (DEBUG) {
                        Log.d(TAG, "Wifi status : " + info.getDetailedState());
                    }

                    switch (info.getDetailedState()) {
                        case CONNECTED:
                            // The "newly connected" flag makes onServiceConnected clear and
                            // refresh the renderer list instead of doing a plain refresh.
                            mAccessPointNewlyConnected = true;

                            // Without a P2P link the service may not be bound yet, so the first
                            // CONNECTED event binds it and, on success, swaps in the list view.
                            // With P2P already up the service is already bound, so addNetwork only
                            // repoints its interface.
                            if (!mIsWifiDirectConnnected) {
                                if (!mIsAccessPointConnected) {

                                    mIsAccessPointConnected = bindToUpnpServiceCp();

                                    if (mIsAccessPointConnected) {
                                        displayView(WIFI_CONNECTED_DIALOG);
                                    }
                                }
                            } else {
                                addNetwork();
                                mIsAccessPointConnected = true;
                            }
                            break;
                        case DISCONNECTED:
                            // removeNetwork reads the flags before they are cleared, so it can
                            // tell whether the P2P link still carries the service.
                            removeNetwork();
                            mAccessPointNewlyConnected = false;
                            mIsAccessPointConnected = false;
                            break;
                        default:
                            break;
                    }
                }
            }

            // Runs after either action, so the saved SSID text always reflects the latest
            // broadcast. The next onCreate and onServiceConnected compare against it.
            PrefUtil.saveSsid(mContextWrapper, NetworkUtil.getAllSsids(mNetworkStubFactory.getWifiManagerEx(mContextWrapper)));

            if (DEBUG) {
                Log.v(TAG, "onReceive/out. accessPointConnected : "
                        + mIsAccessPointConnected);
            }
        }
    }

    private static final String TAG = "SemcDlna: RendererPickerFragment: ";

    private static final boolean DEBUG = true;

    private static final boolean FUNCTION = true;

    /**
     * What values for EventHandler: fetch and cache one renderer icon.
     */
    private static final int MSG_EVENT_HANDLER_UPDATE_THUMB = 100;

    /**
     * What value for EventHandler: requery the renderer table and rebuild the list.
     */
    private static final int MSG_EVENT_HANDLER_SEARCH_DMR = 101;

    /**
     * REQUEST CODE for Party Streaming Activity.
     */
    public static final int REQUEST_CODE_PARTY_STREAMING = 1;

    /**
     * The spinner shows for 10000 ms, i.e. 10 s, before the "no renderer" text replaces it.
     */
    private static final int PROGRESS_TIMEOUT_MSEC = 10000;

    /**
     * Seconds passed to the service's refreshDmrList and clearAndRefreshDmrList calls.
     */
    private static final int REFRESH_TIME_SEC = 2;

    // Token type for unit tests
    private static final int TOKEN_TYPE_FOR_UTEST = 200;

    /**
     * Id values understood by displayView and getView(int); any other id yields no view.
     */
    private static final int WIFI_NOT_CONNECTED_DIALOG = 3;

    private static final int WIFI_CONNECTED_DIALOG = 4;

    /**
     * Rebuilt by each prepareView call, which hands the previous adapter's cursor to the new one.
     */
    private ItemListAdapter mAdapter = null;

    /**
     * Current renderer snapshot read by getRendererItemView. It is replaced or cleared only inside
     * runnables run on the UI thread; null means no renderer is known.
     */
    private List<RendererInfo> mCurrentRendererList = null;

    /**
     * Icon cache keyed by URL. The handler thread writes it, requestThumb reads it on the UI
     * thread, and both lock the map itself. onDestroy recycles its bitmaps and sets it to null.
     */
    private Map<String, Bitmap> mImageMap = new HashMap<String, Bitmap>();

    private ListView mListView = null;

    /**
     * Guarded by synchronized(this); keeps bindToUpnpServiceCp from binding twice and
     * unbindAndStopUpnpServiceCp from unbinding twice.
     */
    private boolean mIsUpnpServiceCpConnected = false;

    private WifiBroadcastReceiver mWifiBroadcastReceiver = null;

    /**
     * Link state flags. They choose the view in onResume, gate the query in createRendererCursor
     * and steer removeNetwork and addNetwork.
     */
    private boolean mIsAccessPointConnected = false;

    private boolean mIsWifiDirectConnnected = false;

    /**
     * Extras of the launching intent, later reused as the bind bundle carrying the network
     * interface name. The bind creates it if the intent had none.
     */
    private Bundle mExtras = null;

    /**
     * Becomes false when the current SSID text contains the saved one. onServiceConnected then
     * does a plain refresh instead of clearing the service's renderer list.
     */
    private boolean mClearRendererList = true;

    /**
     * Set when a link reports CONNECTED after launch and cleared when it drops; either one forces
     * a clear-and-refresh in onServiceConnected.
     */
    private boolean mAccessPointNewlyConnected = false;

    private boolean mWifiDirectNewlyConnected = false;

    private HandlerThread mEventHandlerThread;

    private EventHandler mEventHandler;

    private HttpStubFactory mHttpStubFactory;

    private NetworkStubFactory mNetworkStubFactory;

    private IUpnpServiceCp mUpnpServiceCp;

    public ContextWrapper mContextWrapper;

    private View mContentView = null;

    /**
     * UDN of the renderer the caller is already using, from the DEVICE_UDN extra; it drives the
     * row indicator and the disconnect button.
     */
    private String mLastUdn = null;

    /**
     * Stays true when the intent has no extras; with extras it is true only when CONTENT_TYPE is
     * 1.
     */
    private boolean launchFromMusic = true;

    // This is parameter for the Party Streaming
    private boolean needHideWindow = false;

    /**
     * One Runnable reused for every spinner change; its visibility value is set just before each
     * post.
     */
    private ProgressBarOperator mProgressBarOperatorRunnable = null;

    private Timer mProgressTimeoutTimer = null;

    /**
     * True while the "no renderer" text (not the spinner) is on screen; showNoRenderView uses it
     * to avoid restarting the spinner.
     */
    private boolean mNoRenderShowed = false;

    /**
     * Opens the system Wi-Fi settings screen from the Wi-Fi-off view.
     */
    OnClickListener mRendererListDialogSetting = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            mContextWrapper.startActivity(intent);
        }
    };

    /**
     * Ends the picker with RESULT_OK and no data intent, so the caller gets no device extras on
     * this path. The button is disabled first so a second tap does nothing.
     */
    OnClickListener mRendererListDisconnect = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mContentView.findViewById(R.id.disconnect).setEnabled(false);
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    };

    /**
     * Mirrors the Wi-Fi receiver with the roles swapped: the P2P link binds the service if no
     * access point is up, and otherwise only repoints the interface.
     */
    private WifiP2pStatusListener mWifiP2pStatusListener = new WifiP2pStatusListener() {
        @Override
        public void onStatusChange(WifiP2pStatus status) {

            if (status == WifiP2pStatus.CONNECTED) {
                mWifiDirectNewlyConnected = true;

                if (!mIsAccessPointConnected) {
                    if (!mIsWifiDirectConnnected) {

                        // Binding checks the live links and, on success, sets this flag itself;
                        // the assignment keeps the result of that attempt.
                        mIsWifiDirectConnnected = bindToUpnpServiceCp();

                        if (mIsWifiDirectConnnected) {
                            displayView(WIFI_CONNECTED_DIALOG);
                        }
                    }
                } else {
                    addNetwork();
                    mIsWifiDirectConnnected = true;
                }
            } else if (status == WifiP2pStatus.DISCONNECTED) {
                // Called while both flags still hold their old values, so a remaining access-point
                // link can be kept.
                removeNetwork();
                mWifiDirectNewlyConnected = false;
                mIsWifiDirectConnnected = false;
            }
            // Saved after every P2P status change, like in the Wi-Fi receiver.
            PrefUtil.saveSsid(mContextWrapper, NetworkUtil.getAllSsids(mNetworkStubFactory.getWifiManagerEx(mContextWrapper)));
        }
    };

    /**
     * Called when the fragment is first created. Sets up the stub factories
     * and the event handler thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (DEBUG) {
            Log.v(TAG, "onCreate/in");
        }

        super.onCreate(savedInstanceState);

        String contextWrapperStubFactoryClassName = null;
        String httpStubFactoryClassName = null;
        String networkStubFactoryClassName = null;

        // All options come from the launching activity's intent; a missing extras bundle leaves
        // the defaults in place.
        Intent intent = getActivity().getIntent();
        mExtras = intent.getExtras();

        if (mExtras != null) {
            mLastUdn = mExtras
                    .getString("com.sonyericsson.dlna.intent.extra.DEVICE_UDN");
            contextWrapperStubFactoryClassName = mExtras.getString("CONTEXT_WRAPPER_STUB_FACTORY");
            httpStubFactoryClassName = mExtras.getString("HTTP_STUB_FACTORY");
            networkStubFactoryClassName = mExtras.getString("NETWORK_STUB_FACTORY");

            // true only when CONTENT_TYPE is 1 (music)
            launchFromMusic = (1 == mExtras.getInt(
                    "com.sonyericsson.dlna.intent.extra.CONTENT_TYPE", -1));

            // for fullscreen
            if (mExtras.getBoolean(
                    "com.sonyericsson.dlna.intent.extra.FULL_SCREEN_MODE", true)) {
                // Full-screen mode is on unless the caller passes FULL_SCREEN_MODE set to false.
                getActivity().getWindow().addFlags(
                        android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        // Uses the factory class named in the extras, and falls back to the default class when
        // none is named or the lookup returns null; the HTTP and network factories follow the same
        // pattern.
        ContextWrapperStubFactory contextWrapperStubFactory = null;
        if (contextWrapperStubFactoryClassName != null) {
            contextWrapperStubFactory = ContextWrapperStubFactory
                    .getFactory(contextWrapperStubFactoryClassName);
        }
        if (contextWrapperStubFactory == null) {
            contextWrapperStubFactory = ContextWrapperStubFactory
                    .getFactory(ContextWrapperStubFactory.DEFAULT_CLASS_NAME);
        }

        // Must be set before the party check below and before any network lookup, since all of
        // them take this wrapper.
        mContextWrapper = contextWrapperStubFactory.getContextWrapper(getActivity());

        // for Party Streaming
        if (launchFromMusic && PrefUtil.isPartyStreaming(mContextWrapper)) {
            // When launched for music while party streaming is already on, the controller is
            // started at once and this fragment is hidden. onActivityResult later either finishes
            // the activity or shows the fragment again.
            needHideWindow = true;

            // go to Party Streaming Activity
            Intent partyIntent = new Intent(mContextWrapper, PartyControllerActivity.class);
            startActivityForResult(partyIntent, REQUEST_CODE_PARTY_STREAMING);
            // Hiding is requested only when the fragment is not already hidden.
            if (! isHidden()) {
                getFragmentManager().beginTransaction().hide(this).commit();
            }
        }

        HttpStubFactory httpStubFactory = null;
        if (httpStubFactoryClassName != null) {
            httpStubFactory = HttpStubFactory.getFactory(httpStubFactoryClassName);
        }
        if (httpStubFactory == null) {
            httpStubFactory = HttpStubFactory.getFactory("com.sonyericsson.dlna.common.stub.HttpStubFactoryImpl");
        }
        mHttpStubFactory = httpStubFactory;

        // getLooper waits for the started thread to create its looper, so start must come before
        // the handler is built.
        mEventHandlerThread = new HandlerThread(RendererPickerActivity.class.getSimpleName() + "$EventHandler");
        mEventHandlerThread.start();
        mEventHandler = new EventHandler(mEventHandlerThread.getLooper());

        NetworkStubFactory newWorkStubFactory = null;
        if (networkStubFactoryClassName != null) {
            newWorkStubFactory = NetworkStubFactory.getFactory(
                    networkStubFactoryClassName);
        }
        if (newWorkStubFactory == null) {
            newWorkStubFactory = NetworkStubFactory.getFactory(
                    "com.sonyericsson.dlna.common.stub.NetworkStubFactoryImpl");
        }
        mNetworkStubFactory = newWorkStubFactory;

        // contains, not equals, is used here, so a saved value found anywhere inside the current
        // SSID text counts as the same network. When either value is null the list is cleared on
        // connect.
        String ssid = NetworkUtil.getAllSsids(mNetworkStubFactory.getWifiManagerEx(mContextWrapper));
        String lastSsid = PrefUtil.getSsid(mContextWrapper);

        if (ssid != null && lastSsid != null && ssid.contains(lastSsid)) {
            mClearRendererList = false;
        }

        // The push service is started only if an access point is connected at creation time; a
        // P2P-only link does not start it.
        boolean wifiConn = NetworkUtil
                .isAccessPointConnected(mNetworkStubFactory.getConnectivityManagerEx(mContextWrapper));

        if (wifiConn) {
            startPushService(mContextWrapper, mExtras);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        // The root is kept so displayView can replace its children and other code can look up
        // views in it.
        mContentView = inflater.inflate(R.layout.renderer_frag_view, null);
        return mContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (DEBUG) {
            Log.v(TAG, "onActivityCreated/in");
        }

        super.onActivityCreated(savedInstanceState);

        // bind UPnP Service
        if (!bindToUpnpServiceCp()) {
            // A failed bind means no usable link right now, so the Wi-Fi-off view is shown, unless
            // the party controller launch has hidden this fragment.
            if (!needHideWindow) {
            displayView(WIFI_NOT_CONNECTED_DIALOG);
            }
        }

        // Registered after the first bind attempt; later link changes arrive through these, and
        // onDestroy removes both.
        registerBroadcastReceiver();
        WifiP2pState.addStatusListener(mWifiP2pStatusListener);

        if (DEBUG) {
            Log.v(TAG, "onCreate/out");
        }
    }

    /**
     * Call UpnpServiceCpUtil2.bindToService()
     */
    private boolean bindToUpnpServiceCp() {
        // Returns true when a connected interface exists and at least one link flag is set. That
        // includes the case where the service was already bound and no new bind happened. The
        // flags can be set here but are never cleared here.
        boolean succeeded = true;

        // Before onCreate has chosen the factory there is no way to inspect the network, so
        // binding is reported as failed.
        if (mNetworkStubFactory == null) {
            return false;
        }

        ConnectivityManagerEx connectManagerEx = NetworkUtil.getConnectivityManagerEx(
                mNetworkStubFactory, mContextWrapper);
        NetworkInterfaceEx networkInterfaceEx = NetworkUtil.getNetworkInterface(mNetworkStubFactory);

        String networkInterfaceName = NetworkUtil
                .getConnectedInterfaces(connectManagerEx, networkInterfaceEx);

        // An empty interface name counts the same as none.
        if (networkInterfaceName != null && networkInterfaceName.length() > 0) {

            if (NetworkUtil.isAccessPointConnected(mNetworkStubFactory.getConnectivityManagerEx(mContextWrapper))) {
                mIsAccessPointConnected = true;
            }

            if (NetworkUtil.isWifiDirectConnected()) {
                mIsWifiDirectConnnected = true;
            }

            if (mIsAccessPointConnected || mIsWifiDirectConnnected) {
                if (mExtras == null) {
                    mExtras = new Bundle();
                }

                // The service learns which interface to use from this extra in the bind bundle.
                mExtras.putString(UpnpServiceCp.NETWORK_INTERFACE, networkInterfaceName);

                synchronized (this) {
                    if (!mIsUpnpServiceCpConnected) {
                        UpnpServiceCpUtil2.bindToService(mContextWrapper, this, mExtras);
                        // The flag is set when the bind is requested, not when it completes, so a
                        // second call before onServiceConnected does not bind again.
                        mIsUpnpServiceCpConnected = true;
                    }
                }
            } else {
                succeeded = false;
            }
        } else {
            succeeded = false;
        }

        return succeeded;
    }

    private void unbindAndStopUpnpServiceCp() {

        synchronized (this) {
            if (mIsUpnpServiceCpConnected) {
                // Clears the flag under the same lock, so a later bind attempt can bind again.
                UpnpServiceCpUtil2.unbindAndStopService(mContextWrapper, false);
                mIsUpnpServiceCpConnected = false;
            }
        }
    }

    /**
     * Display view according to event.
     *
     * @param id
     */
    private void displayView(int id) {

        if (DEBUG) {
            Log.v(TAG, "displayDialog/in");
        }

        // if dialog is used from a test or a test suite
        Bundle extras = getActivity().getIntent().getExtras();
        // When the intent extras carry EXTRA_UNIT_TEST, the method returns early and the current
        // content is left as it is.
        if (extras != null && extras.getString("EXTRA_UNIT_TEST") != null) {
            Log.d(TAG, "dismiss dialog for Unit Test");
            return;
        } else {
            // The old list reference is dropped; prepareView sets it again only for the connected
            // layout.
            mListView = null;
            View v1 = getView(id);

            ((ViewGroup) mContentView).removeAllViews();
            ((ViewGroup) mContentView).addView(v1);

            // Sets list versus no-renderer visibility for the new layout. The task does nothing
            // when the layout lacks either view.
            runOnUiThread(mProgressUpdateTask);
        }
    }

    /**
     * Get view which will be displayed on the screen.
     *
     * @param id
     * @return view
     */
    private View getView(int id) {
        // Builds the layout for a displayView id. The connected layout gets a fresh adapter
        // through prepareView, and an unknown id returns null.
        LayoutInflater inflate = (LayoutInflater) getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        Button button = null;

        switch (id) {
            case WIFI_NOT_CONNECTED_DIALOG:
                view = inflate.inflate(R.layout.renderer_list_wifi_off_view, null);
                view.setOnClickListener(null);
                button = (Button) view.findViewById(R.id.wifi_setting);
                button.setOnClickListener(mRendererListDialogSetting);
                break;
            case WIFI_CONNECTED_DIALOG:
                view = inflate.inflate(R.layout.renderer_list, null);
                prepareView((LinearLayout) view);
                button = (Button) view.findViewById(R.id.disconnect);
                button.setOnClickListener(mRendererListDisconnect);
                // The disconnect button starts enabled only when the caller passed a non-empty
                // UDN; getRendererItemView also enables it when the matching row is bound.
                if (mLastUdn != null && mLastUdn.length() > 0) {
                    button.setEnabled(true);
                }
                break;
            default:
                break;
        }
        return view;
    }

    /**
     * Prepare the renderList.
     *
     * @param rendererlistView
     *            LinearLayout which will be created dynamically corresponding
     *            to the connectivity state.
     */
    private void prepareView(LinearLayout rendererlistView) {
        // The new adapter takes over the old adapter's cursor. Its item list stays empty until
        // notifyDataSetChanged runs createItemList, which onResume triggers right after
        // displayView.
        if (rendererlistView != null) {
            mListView = (ListView) rendererlistView.findViewById(R.id.list);
            mListView.setOnItemClickListener(this);

            mAdapter = new ItemListAdapter(mContextWrapper,
                    (mAdapter != null) ? mAdapter.getRendererCursor() : null, this, mNetworkStubFactory);
            mListView.setAdapter(mAdapter);
            // Scrolls back to the first row whenever the list is rebuilt.
            mListView.setSelectionFromTop(0, 0);
        }
    }

    /**
     * Runs when one link reports going down, before its flag is cleared. With both flags set, the
     * other link is assumed to remain and the service is pointed at whatever interface is still
     * connected. With one flag set, the live links are checked; if neither is up, the Wi-Fi-off
     * view is shown, the service is unbound and a search is queued.
     */
    private void removeNetwork() {
        if (mIsAccessPointConnected && mIsWifiDirectConnnected) {
            ConnectivityManagerEx connectManagerEx = NetworkUtil.getConnectivityManagerEx(
                    mNetworkStubFactory, mContextWrapper);
            NetworkInterfaceEx networkInterfaceEx = NetworkUtil.getNetworkInterface(mNetworkStubFactory);

            try {
                String networkInterfaceName = NetworkUtil
                        .getConnectedInterfaces(connectManagerEx, networkInterfaceEx);

                if (networkInterfaceName != null && networkInterfaceName.length() > 0
                        && mUpnpServiceCp != null) {
                    mUpnpServiceCp.setNwInterface(
                            networkInterfaceName);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (mIsAccessPointConnected || mIsWifiDirectConnnected) {
            if (!NetworkUtil.isAccessPointConnected(mNetworkStubFactory.getConnectivityManagerEx(mContextWrapper))
                    && !NetworkUtil.isWifiDirectConnected()) {
                displayView(WIFI_NOT_CONNECTED_DIALOG);

                unbindAndStopUpnpServiceCp();
                if (mEventHandler != null) {
                    // Any pending search is removed first, so only one queued requery remains.
                    mEventHandler.removeMessages(MSG_EVENT_HANDLER_SEARCH_DMR);
                    mEventHandler.sendEmptyMessage(MSG_EVENT_HANDLER_SEARCH_DMR);
                }
            }
        }
    }

    /**
     * Repoints the bound service when a second link comes up. Unlike onCreate it compares SSIDs
     * with equals, and a null on either side also causes the repoint; nothing happens before the
     * service is connected.
     */
    private void addNetwork() {
        if (mUpnpServiceCp != null) {
            ConnectivityManagerEx connectManagerEx = NetworkUtil.getConnectivityManagerEx(
                    mNetworkStubFactory, mContextWrapper);
            NetworkInterfaceEx networkInterfaceEx = NetworkUtil.getNetworkInterface(mNetworkStubFactory);
            WifiManagerEx wifiManagerEx = NetworkUtil.getWifiManagerEx(mNetworkStubFactory, mContextWrapper);
            String ssid = NetworkUtil.getAllSsids(wifiManagerEx);
            String lastSsid = PrefUtil.getSsid(mContextWrapper);

            if (ssid == null || lastSsid == null || !ssid.equals(lastSsid)) {
                try {
                    String networkInterfaceName = NetworkUtil.getConnectedInterfaces(
                            connectManagerEx, networkInterfaceEx);

                    if (networkInterfaceName != null && networkInterfaceName.length() > 0) {
                        mUpnpServiceCp
                                .setNwInterface(networkInterfaceName);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "error in setNwInterface.");
                }
            }
        }
    }

    /**
     * This function is called just before the fragment is becoming visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (DEBUG) {
            Log.v(TAG, "onStart");
        }
    }

    /**
     * Listens for both the Wi-Fi enable state and the Wi-Fi connection state on the activity's
     * context.
     */
    private void registerBroadcastReceiver() {
        // Register BroadcastReceiver
        mWifiBroadcastReceiver = new WifiBroadcastReceiver();
        IntentFilter filter = new IntentFilter();

        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        getActivity().registerReceiver(mWifiBroadcastReceiver, filter);
    }

    /**
     * This function is called when the fragment is no longer visible. It stops
     * the progress timeout timer.
     */
    @Override
    public void onStop() {
        // Cancelling the timer keeps its timeout from touching views while the fragment is
        // stopped; showNoRenderView creates a new timer when it is needed again.
        super.onStop();
        if (DEBUG) {
            Log.v(TAG, "onStop/in");
        }

        // stop Timeout Timer
        if (mProgressTimeoutTimer != null) {
            mProgressTimeoutTimer.cancel();
            mProgressTimeoutTimer.purge();
            mProgressTimeoutTimer = null;
        }

        if (DEBUG) {
            Log.v(TAG, "onStop/out");
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (DEBUG) {
            Log.v(TAG, "onPause");
        }
    }

    /**
     * This function is called when the fragment starts to interact with the
     * user. It shows the view matching the connectivity state.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (DEBUG) {
            Log.v(TAG, "onResume/in");
        }

        // The first resume after the direct party launch is skipped once, so the hidden fragment
        // does not rebuild its views.
        if (needHideWindow) {
            needHideWindow = false;
            return;
        }

        // Picks the layout from the link flags, then rebuilds the item list for the new adapter
        // through notifyDataSetChanged.
        if (!mIsAccessPointConnected && !mIsWifiDirectConnnected) {
            displayView(WIFI_NOT_CONNECTED_DIALOG);
        } else {
            displayView(WIFI_CONNECTED_DIALOG);
        }

        notifyDataSetChanged();

    }

    /**
     * Releases the receivers, the event handler thread, the cursors and all
     * references held by this fragment.
     */
    @Override
    public void onDestroy() {
        // Teardown order: stop callbacks first (receiver, P2P listener, queued messages), then end
        // the handler thread, then release the bitmaps, the cursor and the service binding.
        super.onDestroy();
        if (DEBUG) {
            Log.v(TAG, "onDestroy/in");
        }

        if (mWifiBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mWifiBroadcastReceiver);
        }
        WifiP2pState.removeStatusListener(mWifiP2pStatusListener);

        if (mEventHandler != null) {
            mEventHandler.removeMessages(MSG_EVENT_HANDLER_UPDATE_THUMB);
            mEventHandler.removeMessages(MSG_EVENT_HANDLER_SEARCH_DMR);
        }

        if (mEventHandlerThread != null) {
            // quit drops any messages still queued. join waits at most 500 ms, and an interruption
            // is ignored, so destruction goes on either way.
            mEventHandlerThread.getLooper().quit();
            try {
                mEventHandlerThread.join(500);
            } catch (InterruptedException e) {
            }
        }
        mEventHandlerThread = null;

        mRendererListDialogSetting = null;
        mRendererListDisconnect = null;

        if (mEventHandler != null) {
            if (mImageMap != null) {
                // Locks the map so that a put from the handler thread cannot run between recycling
                // and clearing.
                synchronized (mImageMap) {
                    Iterator<Bitmap> ite = mImageMap.values().iterator();

                    while (ite.hasNext()) {
                        Bitmap b = ite.next();

                        if (b != null) {
                            b.recycle();
                        }
                    }
                    mImageMap.clear();
                }
                // With the map set to null, later requestThumb and handler calls skip the cache.
                mImageMap = null;
            }
            mEventHandler = null;
        }

        if (mAdapter != null) {
            Cursor c = mAdapter.getRendererCursor();

            if (c != null) {
                // Observers are removed before the close, so closing does not send change
                // callbacks back into the fragment.
                c.unregisterContentObserver(mContentObserver);
                c.unregisterDataSetObserver(mDataSetObserver);
                c.close();
            }
            mAdapter = null;
        }
        mWifiBroadcastReceiver = null;
        mHttpStubFactory = null;
        mUpnpServiceCp = null;

        // Unbinding comes after mUpnpServiceCp is set to null, so no call goes to the service once
        // the unbind starts.
        unbindAndStopUpnpServiceCp();

        mListView = null;
        mContentObserver = null;
        mDataSetObserver = null;
        mExtras = null;
        mContextWrapper = null;

        if (mCurrentRendererList != null) {
            mCurrentRendererList.clear();
            mCurrentRendererList = null;
        }

        if (DEBUG) {
            Log.v(TAG, "onDestroy/out");
        }
    }

    /**
     * Called when UPnP ControlPointService is connected. Refreshes the
     * renderer list and schedules a renderer search.
     *
     * @param name
     *            (identifier of service)
     * @param service
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (DEBUG) {
            Log.v(TAG, "onServiceConnected/in (name = ["
                    + name.toShortString() + "],...)");
        }
        // A connection that arrives while the activity is finishing is ignored entirely.
        if (!getActivity().isFinishing()) {

            synchronized (this) {
                mIsUpnpServiceCpConnected = true;
            }

            // Wraps the binder in the AIDL interface; all later service calls go through this
            // field.
            mUpnpServiceCp = IUpnpServiceCp.Stub.asInterface(service);
            if (mUpnpServiceCp != null) {
                try {
                    if (DEBUG) {
                        Log.d(TAG, "mClearRendererList         : "
                                + mClearRendererList);
                        Log.d(TAG, "mAccessPointNewlyConnected : "
                                + mAccessPointNewlyConnected);
                        Log.d(TAG, "mWifiDirectNewlyConnected : "
                                + mWifiDirectNewlyConnected);
                    }

                    // A plain refresh keeps already known renderers. It is used only on the same
                    // network as last time, with no link newly connected since launch; any other
                    // case clears the service's list and refreshes it.
                    if (!mClearRendererList && !mAccessPointNewlyConnected && !mWifiDirectNewlyConnected) {
                        mUpnpServiceCp.refreshDmrList(
                                REFRESH_TIME_SEC, null);
                    } else {
                        ConnectivityManagerEx connectManagerEx = NetworkUtil
                                .getConnectivityManagerEx(mNetworkStubFactory, mContextWrapper);
                        NetworkInterfaceEx networkInterfaceEx = NetworkUtil
                                .getNetworkInterface(mNetworkStubFactory);
                        WifiManagerEx wifiManagerEx = NetworkUtil.getWifiManagerEx(mNetworkStubFactory, mContextWrapper);
                        String ssid = NetworkUtil.getAllSsids(wifiManagerEx);
                        String lastSsid = PrefUtil.getSsid(mContextWrapper);
                        String networkInterfaceName = NetworkUtil.getConnectedInterfaces(
                                connectManagerEx, networkInterfaceEx);

                        // Repoints the interface only when the SSID differs from the saved one and
                        // an interface is connected. A saved null with a non-null current SSID
                        // counts as changed.
                        if (ssid != null && !ssid.equals(lastSsid)
                                && networkInterfaceName != null && networkInterfaceName.length() > 0) {
                            mUpnpServiceCp
                                    .setNwInterface(
                                            networkInterfaceName);
                        }
                        // Saved before the clear-and-refresh, so the next launch compares against
                        // this network.
                        PrefUtil.saveSsid(mContextWrapper, NetworkUtil.getAllSsids(mNetworkStubFactory.getWifiManagerEx(mContextWrapper)));
                        mUpnpServiceCp
                                .clearAndRefreshDmrList(REFRESH_TIME_SEC,
                                        null);
                    }

                } catch (RemoteException e) {
                }
            }

            // A search is queued even if the service calls failed, so the list is built from
            // whatever the renderer table holds.
            if (mEventHandler != null) {
                mEventHandler.removeMessages(MSG_EVENT_HANDLER_SEARCH_DMR);
                mEventHandler.sendEmptyMessage(MSG_EVENT_HANDLER_SEARCH_DMR);
            }
        }
    }

    /**
     * Called when an UPnP ControlPointService is disconnected.
     *
     * @param name
     *            (identifier of service)
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (DEBUG) {
            Log.v(TAG, "onServiceDisconnected("
                    + "name = [" + name.toShortString() + "],...)");
        }
        // Clearing the flag lets a later bindToUpnpServiceCp bind again.
        synchronized (this) {
            mIsUpnpServiceCpConnected = false;
        }
        mUpnpServiceCp = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (DEBUG) {
            Log.v(TAG, "onItemClick/in");
        }

        // The list only ever gets an ItemListAdapter from prepareView, so the cast holds.
        ItemListAdapter adapter = (ItemListAdapter)parent.getAdapter();

        if (adapter != null) {
            int viewType = adapter.getItemViewType(position);

            switch (viewType) {
                case ItemListAdapter.VIEW_TYPE_RENDERER_LIST_ITEM_VIEW: {
                    // The launching intent itself becomes the result data, so the caller receives
                    // its own extras plus the device extras added below.
                    Intent intent = getActivity().getIntent();

                    if (intent == null) {
                        intent = new Intent();
                    }

                    // Goes through adapter.getItem, so c is the shared renderer cursor moved to
                    // this position, or null.
                    Cursor c = (Cursor) parent.getItemAtPosition(position);

                    if (c != null) {
                        String rendererUdn = c.getString(c.getColumnIndex(UpnpServiceCp.UDN));
                        String rendererFn = c.getString(c.getColumnIndex(UpnpServiceCp.FRIENDLY_NAME));
                        String rendererIconUri = null;
                        // The icon URL is taken the same way as in createRendererInfo: the first
                        // element returned for the decoded icon list.
                        byte[] blob = c.getBlob(c.getColumnIndex(UpnpServiceCp.ICONLIST));

                        if (blob != null) {
                            IconList iconList = IconList.blob2IconList(blob);

                            if (iconList != null) {
                                String[] deviceIconUrlAndMimeType = LibraryUtil
                                        .getDeviceIconUrl(iconList);

                                if (deviceIconUrlAndMimeType != null
                                        && deviceIconUrlAndMimeType.length > 0) {
                                    rendererIconUri = deviceIconUrlAndMimeType[0];
                                }
                            }
                        }

                        intent.putExtra(
                                "com.sonyericsson.dlna.intent.extra.DEVICE_UDN",
                                rendererUdn);
                        intent.putExtra(
                                "com.sonyericsson.dlna.intent.extra.DEVICE_FRIENDLY_NAME",
                                rendererFn);
                        intent.putExtra(
                                "com.sonyericsson.dlna.intent.extra.DEVICE_ICON_URI",
                                rendererIconUri);

                        getActivity().setResult(Activity.RESULT_OK, intent);

                        if (DEBUG) {
                            Log.d(TAG, "rendererUdn : " + rendererUdn);
                            Log.d(TAG, "rendererFn  : " + rendererFn);
                        }
                    } else {
                        // Without a usable cursor the picker ends as cancelled, with an empty
                        // intent.
                        getActivity().setResult(Activity.RESULT_CANCELED, new Intent());
                    }
                    // The list gets focus back before the activity finishes.
                    mListView.requestFocus();
                    getActivity().finish();
                    break;
                }
                case ItemListAdapter.VIEW_TYPE_PARTY_STREAMING_VIEW: {
                    // go to Party Streaming Activity
                    Intent partyIntent = new Intent(mContextWrapper, PartyControllerActivity.class);
                    // The calling package is forwarded; the fragment is hidden until
                    // onActivityResult decides whether to finish or show it again.
                    partyIntent.putExtra("com.sonyericsson.dlna.intent.extra.EXTRA_CALLING_PACKAGE", getActivity().getCallingPackage());
                    startActivityForResult(partyIntent, REQUEST_CODE_PARTY_STREAMING);
                    if (! isHidden()) {
                        getFragmentManager().beginTransaction().hide(this).commit();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Reads the single SSID from the current connection info; it returns null when the factory,
     * the manager or the info is missing.
     */
    private String getSsid() {
        String ssid = null;
        if (mNetworkStubFactory != null) {
            WifiManagerEx wifiManagerEx = mNetworkStubFactory.getWifiManagerEx(mContextWrapper);
            if (wifiManagerEx != null) {
                WifiInfoEx wifiInfoEx = wifiManagerEx.getConnectionInfo();
                if (wifiInfoEx != null) {
                    ssid = wifiInfoEx.getSSID();
                }
            }
        }

        if (DEBUG) {
            Log.d(TAG, "SSID = " + ssid);
        }
        return ssid;
    }

    /**
     * 1000 * 60 * 3 = 180000 ms, i.e. three minutes, passed to the push service as
     * SCHEDULE_TO_STOP.
     */
    private static final int SCHEDULE_TO_STOP_SERVICE = (1000 * 60 * 3);

    /**
     * Starts the push service by explicit component. The three factory class names are forwarded
     * when extras exist; a missing key is sent as a null string.
     */
    private void startPushService(Context context, Bundle extras) {
        // Start the push service
        Intent serviceStartIntent = new Intent("android.intent.action.MAIN");
        ComponentName componentName = new ComponentName(context,
                PushServiceImpl.class);
        serviceStartIntent.setComponent(componentName);
        serviceStartIntent.putExtra("SCHEDULE_TO_STOP", SCHEDULE_TO_STOP_SERVICE);

        if (extras != null) {
            serviceStartIntent.putExtra("CONTEXT_WRAPPER_STUB_FACTORY", extras.getString("CONTEXT_WRAPPER_STUB_FACTORY"));
            serviceStartIntent.putExtra("STUB_FACTORY_CLASS_NAME", extras.getString("STUB_FACTORY_CLASS_NAME"));
            serviceStartIntent.putExtra("NETWORK_STUB_FACTORY", extras.getString("NETWORK_STUB_FACTORY"));
        }
        context.startService(serviceStartIntent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bitmap requestThumb(String thumbData) {
        // Called from getView on the UI thread. A hit returns the cached bitmap; a miss queues a
        // fetch and returns null, so the row shows the default icon until the fetch triggers a
        // redraw.
        if (DEBUG) {
            Log.v(TAG, "requestThumb In thumbData:" + thumbData);
        }
        Bitmap thumb = null;

        if (mImageMap != null) {
            synchronized (mImageMap) {
                if (mImageMap.containsKey(thumbData)) {
                    thumb = mImageMap.get(thumbData);
                }
            }
        }
        if (thumb == null) {
            getThumb(thumbData);
        }

        return thumb;
    }

    /**
     * The message carries the URL as obj; a RuntimeException while building or sending it is
     * logged and the request is dropped.
     */
    private void getThumb(String thumbData) {
        if (DEBUG) {
            Log.v(TAG, "getThumb In thumbData:" + thumbData);
        }

        if (mEventHandler != null) {
            try {
                Message msg = mEventHandler.obtainMessage(MSG_EVENT_HANDLER_UPDATE_THUMB,
                        thumbData);

                msg.sendToTarget();
            } catch (RuntimeException e) {
                Log.e(TAG, "error in sending message to EventHandler.");
            }
        }
    }

    /**
     * Posted when the cursor reports invalidation; it tells the adapter its data is no longer
     * valid.
     */
    private Runnable mNotifyDataSetInvalidatedTask = new Runnable() {
        public void run() {
            if (mAdapter != null) {
                mAdapter.notifyDataSetInvalidated();
            }
        }
    };

    /**
     * Rebuilds the row codes from the current renderer list before notifying, so getCount matches
     * the list; it is skipped while the activity is finishing.
     */
    private Runnable mNotifyDataSetChangedTask = new Runnable() {
        public void run() {
            if (mAdapter != null && !getActivity().isFinishing()) {
                mAdapter.createItemList(mCurrentRendererList);
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Its Handler is bound to the looper of the thread that constructs the fragment.
     * deliverSelfNotifications returning true means changes caused by this side are reported too.
     */
    private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (DEBUG) {
                Log.v(TAG, "mContentObserver#onChange IN");
            }
            super.onChange(selfChange);

            // Removing the pending search first collapses a burst of changes into one queued
            // requery.
            if (mEventHandler != null) {
                mEventHandler.removeMessages(MSG_EVENT_HANDLER_SEARCH_DMR);
                mEventHandler.sendEmptyMessage(MSG_EVENT_HANDLER_SEARCH_DMR);
            }
        }
    };

    /**
     * A content change on the cursor queues a search, just like the ContentObserver; invalidation
     * only refreshes the adapter.
     */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (mEventHandler != null) {
                mEventHandler.removeMessages(MSG_EVENT_HANDLER_SEARCH_DMR);
                mEventHandler.sendEmptyMessage(MSG_EVENT_HANDLER_SEARCH_DMR);
            }
        }

        @Override
        public void onInvalidated() {
            if (DEBUG) {
                Log.v(TAG, "mDataSetObserver#onInvalidated IN");
            }

            notifyDataSetInvalidated();
        }
    };

    /**
     * Both notify helpers post through runOnUiThread, so they are silently dropped when the
     * fragment has no activity.
     */
    private void notifyDataSetInvalidated() {
        runOnUiThread(mNotifyDataSetInvalidatedTask);
    }

    private void notifyDataSetChanged() {
        runOnUiThread(mNotifyDataSetChangedTask);
    }

    /**
     * Runs on the handler thread and queries only while a link flag is set. The selection keeps
     * rows whose device type contains the media-renderer type between colons, and any TEST_PARAM1
     * extra is appended after a space. The new cursor replaces the adapter's cursor, with
     * observers and management moved from the old one.
     */
    private void createRendererCursor() {
        if (DEBUG) {
            Log.v(TAG, "createRendererCursor/in. accessPointConnected : "
                    + mIsAccessPointConnected);
        }

        if (mIsAccessPointConnected
                || mIsWifiDirectConnnected) {
            StringBuffer selectionBuf = new StringBuffer();

            selectionBuf.append(UpnpServiceCp.DEVICE_TYPE + " like '%:"
                    + UpnpServiceCp.MEDIA_RENDERER
                    + ":%'");

            // for unit test
            Bundle extras = getActivity().getIntent().getExtras();
            if (extras != null) {
                String urlSelection = extras.getString("TEST_PARAM1");
                if (urlSelection != null) {
                    selectionBuf.append(' ');
                    selectionBuf.append(urlSelection);
                }
            }

            if (mContextWrapper != null) {
                Cursor rendererCursor = mContextWrapper.getContentResolver()
                        .query(UpnpServiceCp.CONTENT_URI,
                                UpnpServiceCp.PROJECTION,
                                selectionBuf.toString(), null, null);
                Bundle bundle = new Bundle();

                // This fixed control value is sent to the cursor through respond before it is
                // used.
                bundle.putInt(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT,
                        16386);

                if (rendererCursor != null) {
                    rendererCursor.respond(bundle);

                    if (mAdapter != null) {
                        Cursor oldCursor = mAdapter.getRendererCursor();

                        // The old cursor loses its observers and activity management before it is
                        // closed, so it cannot call back or be requeried afterwards.
                        if (oldCursor != null) {
                            oldCursor.unregisterContentObserver(mContentObserver);
                            oldCursor.unregisterDataSetObserver(mDataSetObserver);
                            getActivity().stopManagingCursor(oldCursor);
                            oldCursor.close();
                        }

                        rendererCursor.registerContentObserver(mContentObserver);
                        rendererCursor.registerDataSetObserver(mDataSetObserver);

                        mAdapter.changeRendererCursor(rendererCursor);
                        getActivity().startManagingCursor(rendererCursor);
                    } else {
                        // With no adapter to own it, the fresh cursor is closed at once.
                        rendererCursor.close();
                    }
                }
            }
        }
    }

    /**
     * Shows the spinner and schedules a 10 s timeout that swaps it for the "no renderer" text. If
     * that text is already shown, the spinner is kept hidden instead. Example: no renderers at
     * launch gives a spinner, still none at 10 s gives the text, and a later empty result leaves
     * the text without restarting the spinner.
     */
    private void showNoRenderView() {
        if (mProgressBarOperatorRunnable == null) {
            mProgressBarOperatorRunnable = new ProgressBarOperator();
        }

        // Any earlier timeout is cancelled, so at most one timeout is pending.
        if (mProgressTimeoutTimer != null) {
            mProgressTimeoutTimer.cancel();
            mProgressTimeoutTimer.purge();
            mProgressTimeoutTimer = null;
        }

        if (mNoRenderShowed) {
            mProgressBarOperatorRunnable.setProgressBarVisibility(View.GONE);
            runOnUiThread(mProgressBarOperatorRunnable);
        } else {
            // timeout setting
            mProgressTimeoutTimer = new Timer();
            mProgressBarOperatorRunnable.setProgressBarVisibility(View.VISIBLE);
            runOnUiThread(mProgressBarOperatorRunnable);

            // timeout
            mProgressTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The Timer fires on its own thread, so the view change is posted to the UI
                    // thread.
                    mProgressBarOperatorRunnable.setProgressBarVisibility(View.GONE);
                    runOnUiThread(mProgressBarOperatorRunnable);
                }
            }, PROGRESS_TIMEOUT_MSEC);
        }

    }

    /**
     * Drops the Runnable when the fragment is detached, so late callbacks do not touch a missing
     * activity; Activity.runOnUiThread runs it at once when already on the UI thread.
     */
    private void runOnUiThread(Runnable r) {
        Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(r);
        }
    }

    /**
     * Runs on the handler thread. It builds a complete new list off the UI thread, then swaps it
     * in on the UI thread and updates visibility. An empty, closed or missing cursor clears the
     * list, but only when a list existed; otherwise nothing is posted.
     */
    private void createRendererList() {
        if (DEBUG) {
            Log.v(TAG,
                    "createRendererList/in.");
        }

        Cursor rendererCursor = null;

        if (mAdapter != null) {
            rendererCursor = mAdapter.getRendererCursor();
        }

        // moveToFirst fails on an empty cursor, which sends an empty result to the else branch.
        if (rendererCursor != null && !rendererCursor.isClosed() && rendererCursor.moveToFirst()) {
            final List<RendererInfo> newRendererList = new ArrayList<RendererInfo>();

            do {
                RendererInfo rendererInfo = createRendererInfo(rendererCursor);

                if (rendererInfo != null) {
                    newRendererList.add(rendererInfo);
                }
            } while (rendererCursor.moveToNext());

            runOnUiThread(new Runnable() {
                public void run() {
                    // The old list is emptied before the swap, so any code still holding it sees
                    // no renderers.
                    if (mCurrentRendererList != null) {
                        mCurrentRendererList.clear();
                    }
                    mCurrentRendererList = newRendererList;
                    mProgressUpdateTask.run();
                }
            });

            if (DEBUG) {
                Log.d(TAG, "createRendererList/out new rendererlist:"
                        + newRendererList.size());
            }
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (mCurrentRendererList != null) {
                        mCurrentRendererList.clear();
                        mCurrentRendererList = null;
                        mProgressUpdateTask.run();
                    }
                }
            });
        }
    }

    /**
     * Reads the cursor's current row into a RendererInfo. It returns null only when the cursor is
     * null or closed; a row whose icon list is missing or unreadable keeps no icon URL.
     */
    private RendererInfo createRendererInfo(Cursor cursor) {
        RendererInfo rendererInfo = null;
        boolean isCursorAvailable = (cursor != null && !cursor.isClosed());

        if (isCursorAvailable) {
            rendererInfo = new RendererInfo();

            int index = cursor.getColumnIndex(UpnpServiceCp.UDN);
            rendererInfo.setUdn(cursor.getString(index));

            index = cursor.getColumnIndex(UpnpServiceCp.FRIENDLY_NAME);
            rendererInfo.setFriendlyName(cursor.getString(index));

            index = cursor.getColumnIndex(UpnpServiceCp.MODEL_NAME);
            rendererInfo.setModelName(cursor.getString(index));

            index = cursor.getColumnIndex(UpnpServiceCp.ICONLIST);
            byte[] blob = cursor.getBlob(index);

            if (blob != null) {
                IconList iconList = IconList.blob2IconList(blob);

                if (iconList != null) {
                    String[] deviceIconUrlAndMimeType = LibraryUtil.getDeviceIconUrl(iconList);

                    if (deviceIconUrlAndMimeType != null && deviceIconUrlAndMimeType.length > 0) {
                        rendererInfo.setIconUrl(deviceIconUrlAndMimeType[0]);
                    }
                }
            }

            Bundle bundle = new Bundle();
            bundle.putInt(UpnpServiceCp.RESPOND_GET_SERVICES, -1);
            // The service list is asked for through respond with the current row position, so the
            // answer belongs to this renderer.
            bundle.putInt("cursorPosition", cursor.getPosition());

            Bundle ret = cursor.respond(bundle);
            String[] services = ret.getStringArray(UpnpServiceCp.RESPOND_GET_SERVICES);

            if (services != null) {
                for (int i = 0; i < services.length; i++) {
                    // A renderer counts as party-capable if any of its services equals this exact
                    // service type string; the search stops at the first match.
                    if ("urn:schemas-sony-com:service:Party:1".equals(services[i])) {
                        rendererInfo.setPartySupported(true);
                        break;
                    }
                }
            }
        }

        return rendererInfo;
    }

    /**
     * Switches between the list and the no-renderer area. Both views must exist in the current
     * layout. With at least one renderer, the timeout is cancelled, the list shown and
     * mNoRenderShowed reset, so the next empty period starts the spinner again.
     */
    private Runnable mProgressUpdateTask = new Runnable() {
        public void run() {
            View listView = mContentView.findViewById(R.id.list);
            View noRenderView = mContentView.findViewById(R.id.noRenderView);

            if (noRenderView != null && listView != null) {
                // show the list when at least one renderer is known
                if (mCurrentRendererList != null && mCurrentRendererList.size() >= 1) {
                    // stop Timeout Timer
                    if (mProgressTimeoutTimer != null) {
                        mProgressTimeoutTimer.cancel();
                        mProgressTimeoutTimer.purge();
                        mProgressTimeoutTimer = null;
                    }
                    noRenderView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    mNoRenderShowed = false;
                } else {
                    listView.setVisibility(View.GONE);
                    showNoRenderView();
                }
            }
        }
    };

    /**
     * Applies the chosen spinner visibility to the no-renderer area: the spinner and the text are
     * shown opposite each other. The result is recorded in mNoRenderShowed, which showNoRenderView
     * reads.
     */
    private class ProgressBarOperator  implements Runnable {
        private int mVisibility = View.GONE;

        public void setProgressBarVisibility(int visibility) {
            // Set just before each post; if two posts are queued before either runs, both run with
            // the last value.
            mVisibility = visibility;
        }

        @Override
        public void run() {
            View progressView = mContentView.findViewById(R.id.progress);
            View txtView = mContentView.findViewById(R.id.noRenderTxt);
            View noRenderView = mContentView.findViewById(R.id.noRenderView);

            if (progressView != null && txtView != null && noRenderView != null) {

                noRenderView.setVisibility(View.VISIBLE);
                noRenderView.setOnClickListener(null);
                progressView.setVisibility(mVisibility);

                if (mVisibility == View.VISIBLE) {
                    txtView.setVisibility(View.GONE);
                    mNoRenderShowed = false;
                } else {
                    txtView.setVisibility(View.VISIBLE);
                    mNoRenderShowed = true;
                }
            }
        }
    }

    /**
     * Rebuilds the item list when a new intent arrives.
     * @param intent
     */
    public void onNewIntent(Intent intent) {
        if (DEBUG) {
            Log.v(TAG, "onNewIntent/in.");
        }

        // The item list is rebuilt here, and notifyDataSetChanged rebuilds it again on the UI
        // thread before notifying the adapter.
        if (intent != null && mAdapter != null) {
            mAdapter.createItemList(mCurrentRendererList);
            notifyDataSetChanged();
        }
    }

    /**
     * Called after returning from the Party Streaming activity.
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode The integer result code returned by the child activity
     *                   through its setResult().
     * @param data An Intent, which can return result data to the caller
     *               (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DEBUG) {
            Log.d(TAG, "onActivityResult/in");
            Log.d(TAG, "requestCode : " + requestCode);
            Log.d(TAG, "resultCode : " + resultCode);
            Log.d(TAG, "data : " + data);
        }

        // Results for any other request code are ignored.
        if (requestCode == REQUEST_CODE_PARTY_STREAMING) {
            final Activity theActivity = getActivity();

            if (theActivity != null) {
                // RESULT_OK passes the controller's data through and ends the picker.
                // RESULT_CANCELED while party streaming is still on also ends it, as cancelled.
                // Any other outcome shows this fragment again so the user can pick a renderer.
                if (resultCode == Activity.RESULT_OK) {
                    theActivity.setResult(Activity.RESULT_OK, data);
                    theActivity.finish();
                } else if (resultCode == Activity.RESULT_CANCELED
                        && PrefUtil.isPartyStreaming(mContextWrapper)) {
                    theActivity.setResult(Activity.RESULT_CANCELED);
                    theActivity.finish();
                } else {
                    if (isHidden()) {
                        getFragmentManager().beginTransaction().show(this).commit();
                    }
                }
            }
        }
    }
}
