/*
 * Shows the party's devices as a list whose first row is a master volume slider, lets the user
 * choose members and start, stop or adjust a party, and hands the chosen renderer back to the host
 * activity as its result. On creation it picks HTTP and context-wrapper stub factories from the
 * launch extras, starts a background handler thread, starts and binds the party manager service,
 * and registers a broadcast receiver. The service's state callback builds a new row list through
 * the adapter off the UI thread, and a posted task swaps it into the shown list on the UI thread.
 * Device icons are downloaded on the handler thread into a shared cache that the adapter reads.
 * The seeking, starting, clicking and changing flags hold back refreshes while the user is
 * changing the list.
 */
package com.sonyericsson.dlna.partycontroller;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.DialogUtil;
import com.sonyericsson.dlna.common.ImageUtil;
import com.sonyericsson.dlna.common.stub.ContextWrapperStubFactory;
import com.sonyericsson.dlna.common.stub.HttpStubFactory;
import com.sonyericsson.dlna.partycontroller.PartyControllerConstants.PartyRole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bound to the service as its ServiceConnection and as its StateListener, and handles the
 * start/stop buttons and row taps itself; the adapter handles checkboxes and sliders.
 */
public class PartyFragment extends Fragment implements ServiceConnection, View.OnClickListener,
        AdapterView.OnItemClickListener, IPartyController.StateListener {

    /** Log tag constants. */
    private static final String TAG = "SemcDlna: PartyFragment: ";

    /** Enables functional logging. */
    private static final boolean FUNCTION = true;

    /** Enables debug logging. */
    private static final boolean DEBUG = true;

    /**
     * The only message code EventHandler handles; its obj is the icon URL to download.
     */
    private static final int MSG_EVENT_HANDLER_UPDATE_THUMB = 100;
    /**
     * Created in onCreate on the looper of mEventHandlerThread so bitmap downloads and decoding
     * stay off the UI thread; set to null in onDestroy, which makes getThumb a no-op.
     */
    private EventHandler mEventHandler;
    private HandlerThread mEventHandlerThread;

    /** The PartyController to be used by the party controller. */
    private IPartyController mPartyController = null;
    /**
     * Passed to ImageUtil for every icon size query and download in EventHandler.
     */
    private HttpStubFactory mHttpStubFactory;
    private ListView mListView = null;
    private Button mStopPartyBtn = null;
    private Button mStartPartyBtn = null;
    /**
     * Visible while loading; displayView hides it once the first party state arrives.
     */
    private RelativeLayout mProgressBar = null;
    private LinearLayout mPartyButtonsLayout = null;
    private ItemListAdapter mAdapter = null;
    /**
     * Produced by the stub factory in onCreate; used to start, bind and unbind the service and to
     * inflate the adapter's rows.
     */
    private ContextWrapper mContextWrapper = null;
    /**
     * Row model read by the adapter on the UI thread: index 0 is a synthetic entry that only
     * carries the master volume, index 1 is the singer once the party is ready, then listeners,
     * then idle devices. It is only replaced inside mNotifyDataSetChangedTask, so it changes on
     * the UI thread.
     */
    private List<IPartyController.DmrInfo> mItemList = null;
    // Only for updating UI.
    private List<IPartyController.DmrInfo> mNewItemList = null;
    /**
     * Taken from the latest PartyInfo in createItemList and never cleared; while null,
     * handleKeyEvent ignores volume keys and the enter/leave calls in the adapter are skipped.
     */
    private String mSessionId = null;

    /** Suggests if seekbar is being changed. */
    private boolean isSeeking = false;
    /** Suggests if party controller is starting party. */
    private boolean isStarting = false;
    /** Suggests if a click action is performed. */
    private boolean isClicking = false;
    /** Suggests if we are in the process of changing state. */
    private boolean isChanging = false;
    /**
     * True between onPause and onResume; the broadcast receiver then closes the activity instead
     * of showing a dialog.
     */
    private boolean isBackground = false;

    /**
     * Registered in onCreate and unregistered in onDestroy, so unlike the state listener it keeps
     * receiving while the fragment is paused.
     */
    private PartyBroadcastReceiver mPartyBroadcastReceiver = null;
    /** Suggests that unselected devices still remembers what they was before they were unselected. */
    private Set<String> unSelectedDevices = new HashSet<String>();
    /** Cached device icons, keyed by icon URL. */
    private Map<String, Bitmap> mImageMap = new HashMap<String, Bitmap>();
    /** Suggests that the master volume was incremented by the volume keys. */
    private int mMasterVolumeIncrement = 0;

    /**
     * Bundle key carrying the member limit to the "members full" dialog; PartyDialogFragment reads
     * it through its own copy of this string, so the two must stay equal.
     */
    private static final String KEY_MAX_PARTY_MEMBERS_NUMBER = "max_number_of_party_members";
    /**
     * Alpha for selected rows and usable speaker icons; ALPHA_WHEN_DISABLED dims the rest.
     */
    private static final float ALPHA_WHEN_ENABLED = 1.0f;
    private static final float ALPHA_WHEN_DISABLED = 0.4f;
    /**
     * Dialog ids passed to showDialog; PartyDialogFragment switches on its own copies of these
     * values, so each pair must keep the same number.
     */
    private static final int ALERT_DIALOG_ID_PARTY_MEMBERS_FULL = 0;
    private static final int ALERT_DIALOG_ID_UNSELECT_NOT_PERMITTED = 1;
    private static final int ALERT_DIALOG_ID_PARTY_STOPPED = 2;
    private static final int ALERT_DIALOG_ID_RENDERER_ACCESS_DENIED = 3;


    /**
     * Always run on the UI thread by notifyDataSetChanged. It adopts the list prepared by
     * createItemList only when that list is non-empty, so an empty or missing new list leaves the
     * current rows in place, and then redraws. The adapter and finishing checks keep it from
     * touching views after onDestroy or while the activity closes.
     */
    private Runnable mNotifyDataSetChangedTask = new Runnable() {
        @Override
        public void run() {
            Activity theActivity = getActivity();
            if (mAdapter != null && theActivity != null &&
                    !theActivity.isFinishing()) {
                if (mNewItemList != null && !mNewItemList.isEmpty()) {
                    mItemList = mNewItemList;
                    mNewItemList = null;
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Setting any click listener makes the view clickable, so this one absorbs taps on the seekbar
     * holder and they do not reach the list row's item click.
     */
    private View.OnClickListener mNoOperationOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No operation on click.
        }
    };

    /**
     * Callback called when the PartyController is connected.
     *
     * @param name A ComponentName object, identifying the party controller service that is
     *        connected. See superclass documentation for details.
     * @param iBinder The IBinder of the partly controller service's communication channel. See
     *        superclass documentation for details.
     * @see android.content.ServiceConnection#onServiceConnected(ComponentName, IBinder)
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
        // The cast requires the local binder of PartyManagerService, so the service must run in
        // this process. The listener is registered at once so onStateChange starts delivering
        // party state.
        mPartyController = ((PartyManagerService.PartyManagerServiceBinder) iBinder).getService();
        mPartyController.setListener(this);
    }

    /**
     * Callback called when the PartyController is disconnected.
     *
     * @param name A ComponentName object, identifying the party controller service that is
     *            disconected.
     * @see android.content.ServiceConnection#onServiceDisconnected(ComponentName)
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Every caller checks for null, so after a disconnect service calls are skipped instead of
        // failing.
        mPartyController = null;
    }

    /**
     * Called when the fragment is first created.
     *
     * @param savedInstanceState If the fragment is being re-initialized after previously being
     *            shut down then this Bundle contains the data it most recently supplied in
     *            onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All setup below runs only when the fragment is attached to an activity; otherwise the
        // factories, handler thread, binding and receiver are left unset.
        super.onCreate(savedInstanceState);

        Log.v(TAG, "onCreate/in");

        // Factory class names come from the launch intent extras; when an extra is missing or
        // getFactory yields null, the default implementation is used instead.
        String httpStubFactoryClassName = null;
        String contextWrapperStubFactoryClassName = null;
        Activity theActivity = getActivity();
        if (theActivity != null) {
            Intent intent = theActivity.getIntent();
            Bundle extras = intent.getExtras();

            if (extras != null) {
                httpStubFactoryClassName = extras.getString("HTTP_STUB_FACTORY");
                contextWrapperStubFactoryClassName = extras
                        .getString("CONTEXT_WRAPPER_STUB_FACTORY");
            }
            HttpStubFactory httpStubFactory = null;
            if (httpStubFactoryClassName != null) {
                httpStubFactory = HttpStubFactory.getFactory(httpStubFactoryClassName);
            }
            if (httpStubFactory == null) {
                // Fall back to the default HTTP stub factory.
                httpStubFactory = HttpStubFactory.getFactory("com.sonyericsson.dlna.common.stub.HttpStubFactoryImpl");
            }
            mHttpStubFactory = httpStubFactory;

            ContextWrapperStubFactory contextWrapperStubFactory = null;
            if (contextWrapperStubFactoryClassName != null) {
                contextWrapperStubFactory = ContextWrapperStubFactory.getFactory(contextWrapperStubFactoryClassName);
            }
            if (contextWrapperStubFactory == null) {
                contextWrapperStubFactory = ContextWrapperStubFactory.getFactory(ContextWrapperStubFactory.DEFAULT_CLASS_NAME);
            }
            Log.d(TAG, "contextWrapperStubFactory: " + contextWrapperStubFactory);
            // The wrapper is built once here and is used both for the service calls and by the
            // adapter for inflating rows.
            mContextWrapper = contextWrapperStubFactory.getContextWrapper(theActivity);

            // The thread is named after the activity class plus "$EventHandler"; it must be
            // started before getLooper can return its looper.
            mEventHandlerThread = new HandlerThread(PartyControllerActivity.class.getSimpleName()
                    + "$EventHandler");
            mEventHandlerThread.start();
            mEventHandler = new EventHandler(mEventHandlerThread.getLooper());

            // The activity's extras are forwarded to the service intent.
            bindToPartyControllerService(extras);

            // Registered against the activity, so onDestroy unregisters it through the same
            // activity.
            registerBroadcastReceiver();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view consumes its own clicks (see below), so taps on empty space do not fall
        // through to views under the fragment.
        View v = inflater.inflate(R.layout.party_controller, container, false);
        // Setting a (null) click listener makes the root view consume click events,
        // so they are not propagated to underlying views.
        v.setOnClickListener(null);

        mProgressBar = (RelativeLayout) v.findViewById(R.id.party_progress_bar_layout);
        mPartyButtonsLayout = (LinearLayout) v.findViewById(R.id.party_streaming_buttons);
        mStopPartyBtn = (Button) v.findViewById(R.id.stop_party_btn);
        mStartPartyBtn = (Button) v.findViewById(R.id.start_party_btn);
        mStopPartyBtn.setOnClickListener(this);
        mStartPartyBtn.setOnClickListener(this);
        mListView = (ListView)v.findViewById(R.id.party_device_list);
        mListView.setOnItemClickListener(this);
        // The adapter starts with no rows because mItemList is still null, so getCount returns 0
        // until the first state change.
        mAdapter = new ItemListAdapter(mContextWrapper);
        mListView.setAdapter(mAdapter);
        mListView.setSelectionFromTop(0, 0);
        mListView.setDivider(null);
        // Starts in the loading state; the first refreshViews call switches to the list.
        displayView(true);
        return v;
    }

    @Override
    public void onResume() {
        // The state listener is attached only while resumed, so onStateChange is not driven by the
        // service while paused.
        super.onResume();
        Log.v(TAG, "onResume");
        if (mPartyController != null) {
            mPartyController.setListener(this);
        }
        // Cleared after the listener is restored so the receiver handles events in the foreground
        // way again.
        isBackground = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");
        if (mPartyController != null) {
            // Detaching while paused means a paused fragment sees party changes only through the
            // broadcast receiver.
            mPartyController.setListener(null);
        }
        isBackground = true;
    }

    /**
     * Posted to the UI thread because it is also called from service callbacks. Loading shows the
     * progress bar and makes buttons and list INVISIBLE, which keeps their layout space; loaded
     * hides the progress bar with GONE.
     */
    private void displayView(final boolean isLoading) {
        Activity theActivity = getActivity();
        if (theActivity != null) {
            theActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
                    }
                    if (mPartyButtonsLayout != null) {
                        mPartyButtonsLayout.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
                    }
                    if (mListView != null) {
                        mListView.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Order matters: the loading view is dropped, the adapter fills mNewItemList, and only then is
     * the swap task posted, so the UI thread never sees a half-built list.
     */
    private void refreshViews(final IPartyController.PartyInfo partyInfo, List<IPartyController.DmrInfo> idleDevices) {
        displayView(false);
        if (mAdapter != null) {
            mAdapter.createItemList(partyInfo, idleDevices);
        }
        notifyDataSetChanged();
    }

    /**
     * Unlike BaseAdapter.notifyDataSetChanged, this posts mNotifyDataSetChangedTask, which also
     * adopts mNewItemList; nothing happens without an activity.
     */
    private void notifyDataSetChanged() {
        Activity theActivity = getActivity();
        if (theActivity != null) {
            theActivity.runOnUiThread(mNotifyDataSetChangedTask);
        }
    }

    /**
     * The service is both started and bound, so it keeps running after unbindService in onDestroy;
     * BIND_AUTO_CREATE creates it if the start has not yet done so.
     */
    private void bindToPartyControllerService(Bundle extras) {
        Intent intent = new Intent();
        Activity theActivity = getActivity();
        if (theActivity != null) {
            intent.setComponent(new ComponentName(theActivity, PartyManagerService.class));
            if (extras != null) {
                intent.putExtras(extras);
            }

            mContextWrapper.startService(intent);
            mContextWrapper.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Called when the fragment is about to be destroyed.
     */
    @Override
    public void onDestroy() {
        // Teardown order: receiver and listener first so no callbacks arrive, then unbind, then
        // drop queued icon downloads and stop the handler thread, and only then recycle cached
        // bitmaps, so a download in progress is less likely to touch the cache while it is being
        // cleared.
        super.onDestroy();
        Log.v(TAG, "onDestroy/in");

        Activity theActivity = getActivity();
        if (mPartyBroadcastReceiver != null && theActivity != null) {
            theActivity.unregisterReceiver(mPartyBroadcastReceiver);
            mPartyBroadcastReceiver = null;
        }

        if (mPartyController != null) {
            mPartyController.setListener(null);
        }

        mContextWrapper.unbindService(this);
        if (mEventHandler != null) {
            mEventHandler.removeMessages(MSG_EVENT_HANDLER_UPDATE_THUMB);
        }
        if (mEventHandlerThread != null) {
            mEventHandlerThread.getLooper().quit();
            try {
                // Waits at most 500 ms for the handler thread to end; an interruption is ignored
                // and teardown goes on.
                mEventHandlerThread.join(500);
            } catch (InterruptedException e) {
            }
        }
        // The cache is cleared only when the handler was created, that is when onCreate had an
        // activity. Recycling happens under the same lock EventHandler uses for put; the map is
        // then set to null, which EventHandler checks before caching a new bitmap.
        if (mEventHandler != null) {
            if (mImageMap != null) {
                synchronized (mImageMap) {
                    Iterator<Bitmap> ite = mImageMap.values().iterator();
                    while (ite.hasNext()) {
                        Bitmap bm = ite.next();
                        if (bm != null) {
                            bm.recycle();
                        }
                    }
                    mImageMap.clear();
                }
                mImageMap = null;
            }
            mEventHandler = null;
        }
        mEventHandlerThread = null;

        // After this the set is null, so no click or broadcast handling that uses it can run after
        // onDestroy.
        unSelectedDevices.clear();
        unSelectedDevices = null;
        mProgressBar = null;
        mListView = null;
        mAdapter = null;

        Log.v(TAG, "onDestroy/out");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 is the master volume row whose checkbox is hidden, so it is ignored; for device
        // rows a tap on the row is routed through the checkbox so it follows the same rules as
        // ItemListAdapter.onClick.
        if (position > 0 && view != null) {
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.party_device_checkbox);
            checkBox.performClick();
        }
    }

    @Override
    public void onClick(View v) {
        // Each button is disabled before its action to stop repeated taps; startParty enables its
        // button again only on failure, and stopParty finishes the activity.
        if (v != null) {
            switch (v.getId()) {
                case R.id.start_party_btn:
                    mStartPartyBtn.setEnabled(false);
                    startParty();
                    break;

                case R.id.stop_party_btn:
                    mStopPartyBtn.setEnabled(false);
                    stopParty();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Send a request to get thumb bitmap and put it into mImageMap if succeed.
     * @param thumbData An url used for retrieving the Media Image.
     */
    private void getThumb(String thumbData) {
        // Queues a download for the URL on the handler thread; the bitmap reaches mImageMap only
        // if EventHandler succeeds. A RuntimeException from sending, for instance after the
        // handler thread has quit, is only logged.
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
     * Returns the cached bitmap, or null after queuing a download. For example the first getView
     * for an icon URL gets null and shows the default icon; once EventHandler caches the bitmap
     * and posts a redraw, the next getView finds it. Failed downloads are not cached, so each
     * later miss for that URL queues a new attempt.
     */
    public Bitmap requestThumb(String thumbData) {
        if (DEBUG) {
            Log.v(TAG, "requestThumb In thumbData:" + thumbData);
        }

        Bitmap thumb = null;

        boolean cached = false;
        Map<String, Bitmap> imageMap = mImageMap;
        if (imageMap != null) {
            synchronized (imageMap) {
                cached = imageMap.containsKey(thumbData);
                thumb = imageMap.get(thumbData);
            }
        }
        if (!cached) {
            getThumb(thumbData);
        }

        return thumb;
    }

    /**
     * Aborts the current session, which may still be null if no party info has arrived, then
     * finishes the activity with RESULT_OK and no data intent.
     */
    private void stopParty() {
        Log.v(TAG, "stopParty/in");
        if (mPartyController != null) {
            mPartyController.abortParty(mSessionId);
        }

        Activity theActivity = getActivity();
        if (theActivity != null) {
            theActivity.setResult(Activity.RESULT_OK);
            theActivity.finish();
        }
        Log.v(TAG, "stopParty/out");
    }

    /**
     * isStarting keeps onStateChange from rebuilding the list while members are collected and the
     * start call runs; it is cleared at the end of the method.
     */
    private void startParty() {
        Log.v(TAG, "startParty/in");
        isStarting = true;
        if (mItemList != null) {
            List<String> members = new ArrayList<String>();
            // Index starts at 1 to skip the master volume entry; every entry whose role is not
            // IDLE is sent by UDN.
            for (int i = 1; i < mItemList.size(); i++) {
                IPartyController.DmrInfo dmrInfo = mItemList.get(i);
                if (dmrInfo != null && dmrInfo.mRoleInParty != PartyRole.IDLE) {
                    members.add(dmrInfo.mUdn);
                }
            }
            if (mPartyController != null) {
                // A non-null result means the party started; that device's UDN, friendly name and
                // icon URL become the activity result.
                IPartyController.DmrInfo dmrInfo = mPartyController.startParty(members);
                if (dmrInfo != null) {
                    // The party has started; return the first party device as renderer.
                    unSelectedDevices.clear();

                    Intent intent = new Intent();
                    intent.putExtra("com.sonyericsson.dlna.intent.extra.DEVICE_UDN", dmrInfo.mUdn);
                    intent.putExtra("com.sonyericsson.dlna.intent.extra.DEVICE_FRIENDLY_NAME", dmrInfo.mFriendlyName);
                    intent.putExtra("com.sonyericsson.dlna.intent.extra.DEVICE_ICON_URI", dmrInfo.mIconUrl);

                    Activity theActivity = getActivity();
                    if (theActivity != null) {
                        theActivity.setResult(Activity.RESULT_OK, intent);
                        theActivity.finish();
                    }
                } else {
                    // On failure the dialog limit is one more than the largest capability among
                    // selected entries; for example selected devices with capabilities 0 and 3
                    // give a dialog showing 4. The start button is enabled again so the user can
                    // change the selection and retry.
                    int maxCapability = 0;
                    for (IPartyController.DmrInfo info : mItemList) {
                        if (info != null && info.mRoleInParty != PartyRole.IDLE) {
                            if (info.mCapability > maxCapability) {
                                maxCapability = info.mCapability;
                            }
                        }
                    }

                    Bundle bundle = new Bundle();
                    bundle.putInt(KEY_MAX_PARTY_MEMBERS_NUMBER, maxCapability + 1);
                    showDialog(ALERT_DIALOG_ID_PARTY_MEMBERS_FULL, bundle);
                    mStartPartyBtn.setEnabled(true);
                }
            }
        }
        isStarting = false;

        Log.v(TAG, "startParty/out");
    }

    /**
     * Called by the service and by the broadcast receiver; skipped entirely while the user is
     * seeking, starting, clicking or while the receiver changes state. Only the first party in the
     * list is shown. If there is no party but rows were already shown, the party has gone, so the
     * list is hidden and the stopped dialog is shown; with no party and no rows nothing changes
     * and the progress bar stays.
     */
    @Override
    public void onStateChange() {
        if (!isActioning() && mPartyController != null) {
            List<IPartyController.PartyInfo> partys = mPartyController.getPartyList();
            List<IPartyController.DmrInfo> idleDevices = mPartyController.getIdlePartyDevices();
            if (partys != null && !partys.isEmpty()) {
                IPartyController.PartyInfo partyInfo = partys.get(0);
                refreshViews(partyInfo, idleDevices);
            } else if (mListView!= null && mAdapter != null && mAdapter.getCount() > 0) {
                Activity theActivity = getActivity();
                if (theActivity != null) {
                    theActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mListView.setVisibility(View.INVISIBLE);
                            showDialog(ALERT_DIALOG_ID_PARTY_STOPPED);
                        }
                    });
                }
            }
        }
    }

    /**
     * True while any user-driven change is in progress, during which state refreshes would
     * overwrite the edits.
     */
    private boolean isActioning() {
        return isSeeking || isStarting || isClicking || isChanging;
    }

    /**
     * Collects volume key presses and applies them to the master volume when the key is released.
     *
     * @param event the key event
     * @return true if the event was consumed
     */
    public boolean handleKeyEvent(KeyEvent event) {
        // Volume key presses are summed and sent once when the key is released. Each ACTION_DOWN,
        // auto-repeats included, adds or subtracts 7. On ACTION_UP the sum is added to the master
        // entry's volume and clamped to 0..100; for example 50 with three up presses sends 71, and
        // 5 with two down presses gives -9, sent as 0. The stored master entry volume is not
        // changed here. Without a session or service the method returns false so the key is
        // handled elsewhere.
        Log.v(TAG, "handleKeyEvent/in");
        if (mSessionId != null && mPartyController != null) {
            int keyAction = event.getAction();
            int keyCode = event.getKeyCode();
            if (keyAction == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP: {
                        Log.v(TAG, "handleKeyEvent/KEYCODE_VOLUME_UP");
                        // Volume step per key press.
                        mMasterVolumeIncrement += 7;
                        return true;
                    }
                    case KeyEvent.KEYCODE_VOLUME_DOWN: {
                        Log.v(TAG, "handleKeyEvent/KEYCODE_VOLUME_DOWN");
                        mMasterVolumeIncrement -= 7;
                        return true;
                    }
                    default:
                        break;
                }
            } else if (keyAction == KeyEvent.ACTION_UP
                    && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                Log.v(TAG, "handleKeyEvent/ACTION_UP");
                if (mItemList == null) {
                    mMasterVolumeIncrement = 0;
                    return true;
                }
                int newMasterVolume = mItemList.get(0).getVolume() + mMasterVolumeIncrement;
                if (newMasterVolume < 0) {
                    newMasterVolume = 0;
                } else if (newMasterVolume > 100) {
                    newMasterVolume = 100;
                }
                mPartyController.setMasterVolume(mSessionId, newMasterVolume);
                Log.v(TAG, "handleKeyEvent/setMasterVolume");
                mMasterVolumeIncrement = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the fragment's mItemList for every row and keeps the party details taken from the
     * latest PartyInfo; acts as listener for row checkboxes and sliders.
     */
    class ItemListAdapter extends BaseAdapter implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

        /** Log tag constants. */
        private static final String ADAPTERTAG = "ItemListAdapter";

        /**
         * -1 means no party info has been applied since the last reset.
         */
        private int mMasterVolume = -1;
        /**
         * Limit checked against the count of selected entries when toggling in a running party.
         */
        private int mMaximumListenerCount = 0;
        /**
         * Chooses between selection before the party (only local roles change) and a running party
         * (enter, leave and volume calls go to the service).
         */
        private boolean mIsPartyReady = false;
        /**
         * True while createItemList runs; checkbox clicks are ignored meanwhile.
         */
        private boolean mIsPreparingData = false;

        private ContextWrapper mContextWrapper;

        public ItemListAdapter(ContextWrapper contextWrapper) {
            mContextWrapper = contextWrapper;
        }

        @Override
        public int getCount() {
            // The row count follows mItemList, so it changes only when the UI thread adopts a new
            // list.
            return mItemList != null ? mItemList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Rows are looked up in mItemList by position, so items and ids are not used.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Builds the next row list into mNewItemList without touching mItemList; the UI thread
         * adopts it later. It also sets the fragment's mSessionId. When partyInfo is null only the
         * reset applies and mNewItemList is left as it was.
         */
        public void createItemList(IPartyController.PartyInfo partyInfo, List<IPartyController.DmrInfo> idleDevices) {
            Log.v(ADAPTERTAG, "createItemList/in");

            mIsPreparingData = true;
            reset();
            if (partyInfo != null) {
                mSessionId = partyInfo.mSessionId;
                mMasterVolume = partyInfo.getMasterVolume();
                mMaximumListenerCount = partyInfo.getMaximumListenerCount();

                List<IPartyController.DmrInfo> itemList = new ArrayList<IPartyController.DmrInfo>();
                // Synthetic entry for row 0; only its volume is set, and it stands for the master
                // volume.
                IPartyController.DmrInfo masterVolumeInfo = new IPartyController.DmrInfo();

                masterVolumeInfo.mVolume = mMasterVolume;
                itemList.add(masterVolumeInfo);

                // The party counts as ready only with a session, a singer and a listener list;
                // only then is the singer put at index 1.
                if (mSessionId != null && partyInfo.getSinger() != null && partyInfo.getListenerList() != null) {
                    mIsPartyReady = true;
                    itemList.add(partyInfo.getSinger());
                } else {
                    mIsPartyReady = false;
                }

                // Sets the visible state of buttons.
                showPartyButtons(mIsPartyReady);

                // Listeners follow the singer; idle devices are appended only in a ready party.
                if (partyInfo.getListenerList() != null) {
                    for (IPartyController.DmrInfo info : partyInfo.getListenerList()) {
                        itemList.add(info);
                    }
                }

                if (mIsPartyReady) {
                    if (idleDevices != null) {
                        itemList.addAll(idleDevices);
                    }
                } else {
                    // Before the party is ready every device entry gets its role from
                    // unSelectedDevices, so the user's selection survives refreshes: IDLE if the
                    // UDN was unselected, otherwise LISTENER. Index 0, the master entry, is
                    // skipped.
                    for (int i = 1; i < itemList.size(); i++) {
                        IPartyController.DmrInfo info = itemList.get(i);
                        if (unSelectedDevices.contains(info.mUdn)) {
                            info.mRoleInParty = PartyRole.IDLE;
                        } else {
                            info.mRoleInParty = PartyRole.LISTENER;
                        }
                    }
                }

                mNewItemList = itemList;
            }
            mIsPreparingData = false;

            Log.v(ADAPTERTAG, "createItemList/out");
        }

        /**
         * Exactly one of the two buttons is visible: stop in a ready party, start otherwise.
         */
        private void showPartyButtons(final boolean isPartyReady) {
            Activity theActivity = getActivity();
            if (theActivity != null) {
                theActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (mStopPartyBtn != null) {
                            mStopPartyBtn.setVisibility(isPartyReady ? View.VISIBLE: View.GONE);
                        }
                        if (mStartPartyBtn != null) {
                            mStartPartyBtn.setVisibility(isPartyReady ? View.GONE : View.VISIBLE);
                        }
                    }
                });
            }
        }

        /**
         * The session id is not cleared here; createItemList overwrites it from the next
         * PartyInfo.
         */
        private void reset() {
            mMasterVolume = -1;
            mMaximumListenerCount = 0;
            mIsPartyReady = false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.v(ADAPTERTAG, "ItemListAdapter::getView IN");

            // Position 0 is always drawn as the master volume row and every other position as a
            // device row.
            return position == 0 ? getMasterVolumeView(position, convertView, parent) :
                    getPartyMemberView(position, convertView, parent);
        }

        /**
         * Returns null when the position is out of range or its entry is null. A recycled view is
         * reused only if its id equals this position and it carries a ViewHolder; otherwise a new
         * row is inflated, so rows are not rebound to other positions.
         */
        private View getPartyMemberView(int position, View convertView, ViewGroup parent) {
            View view = null;

            if (mItemList != null
                    && position < mItemList.size()
                    && mItemList.get(position) != null) {
                if (convertView != null
                        && convertView.getId() == position
                        && convertView.getTag() != null) {
                    view = convertView;
                } else {
                    view = View.inflate(mContextWrapper, R.layout.party_listitem_image_one_text_two_lines, null);

                    TextView deviceName = (TextView) view.findViewById(R.id.party_device_name);
                    TextView modelName = (TextView) view.findViewById(R.id.party_model_name);
                    ImageView deviceImage = (ImageView) view.findViewById(R.id.party_device_image);
                    ImageView speakerImage = (ImageView) view.findViewById(R.id.party_speaker_image);
                    CheckBox checkbox = (CheckBox) view.findViewById(R.id.party_device_checkbox);
                    SeekBar seekbar = (SeekBar) view.findViewById(R.id.party_device_seekbar);
                    View seekBarHolder = view.findViewById(R.id.seekbar_holder);
                    TextView listCategory = (TextView) view.findViewById(R.id.party_list_category);
                    ImageView divider = (ImageView) view.findViewById(R.id.party_divider);

                    view.setTag(new ViewHolder(deviceName, modelName, deviceImage, speakerImage, checkbox,
                            seekbar, seekBarHolder, listCategory, divider));

                    // The id records which position this view was built for, which is what the
                    // reuse check compares.
                    view.setId(position);
                }

                ViewHolder holder = (ViewHolder) view.getTag();

                Bitmap thumb = null;
                if (mItemList.get(position) != null) {
                    // May queue a background download; the default renderer icon is shown until
                    // the bitmap is cached.
                    thumb = requestThumb(mItemList.get(position).mIconUrl);
                }
                final Activity theActivity = getActivity();
                if (thumb != null && theActivity != null && !theActivity.isFinishing()) {
                    holder.deviceImage.setImageBitmap(thumb);
                } else {
                    holder.deviceImage.setImageResource(R.drawable.dlna_default_render_icn);
                }
                holder.deviceImage.setVisibility(View.VISIBLE);


                if (mItemList.get(position) != null) {
                    holder.deviceName.setText(mItemList.get(position).getFriendlyName());
                    // An empty model name hides the second line and centres the device name
                    // vertically.
                    if (mItemList.get(position).getModelName().equals("")) {
                        holder.modelName.setVisibility(View.GONE);
                        holder.deviceName.setGravity(Gravity.CENTER_VERTICAL);
                    } else {
                        holder.modelName.setText(mItemList.get(position).getModelName());
                    }
                    // The checkbox shows membership: any role other than IDLE, singer included,
                    // counts as selected.
                    holder.checkBox.setChecked(mItemList.get(position).getRoleInParty() != PartyRole.IDLE);
                    holder.seekBar.setProgress(mItemList.get(position).getVolume());
                }
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setOnClickListener(ItemListAdapter.this);
                // The position tag lets onClick find the entry for the clicked checkbox.
                holder.checkBox.setTag(position);

                // The category header appears only above the first device row.
                if (position != 1) {
                    holder.listCategory.setVisibility(View.GONE);
                } else {
                    holder.listCategory.setText(R.string.dlna_strings_new_app_name_txt);
                }

                holder.seekBar.setOnSeekBarChangeListener(this);
                // Tag chain used by the slider callbacks: seekbar to its speaker icon, speaker
                // icon to the row position.
                holder.seekBar.setTag(holder.speakerImage);
                holder.speakerImage.setImageResource(holder.seekBar.getProgress() == 0 ? R.drawable.ic_volume_off_small:
                    R.drawable.ic_volume_small);
                holder.speakerImage.setTag(position);

                // In a running party a slider works only if the device reports volume control and
                // is selected; for example a device with volume control that is unchecked gets a
                // disabled slider and a speaker icon at 0.4 alpha.
                if (mIsPartyReady && mItemList.get(position) != null) {
                    boolean isVolumeEnabled = mItemList.get(position).mCanControlVolume ? holder.checkBox.isChecked() :
                        false;
                    holder.seekBar.setEnabled(isVolumeEnabled);
                    holder.seekBarHolder.setEnabled(isVolumeEnabled);
                    // The no-operation listener absorbs clicks on the seekbar holder.
                    holder.seekBarHolder.setOnClickListener(mNoOperationOnClickListener);
                    if (isVolumeEnabled) {
                        holder.speakerImage.setAlpha(ALPHA_WHEN_ENABLED);
                    } else {
                        holder.speakerImage.setAlpha(ALPHA_WHEN_DISABLED);
                    }

                    if (holder.checkBox.isChecked()) {
                        holder.deviceImage.setAlpha(ALPHA_WHEN_ENABLED);
                        holder.deviceName.setAlpha(ALPHA_WHEN_ENABLED);
                        holder.modelName.setAlpha(ALPHA_WHEN_ENABLED);
                    } else {
                        holder.deviceImage.setAlpha(ALPHA_WHEN_DISABLED);
                        holder.deviceName.setAlpha(ALPHA_WHEN_DISABLED);
                        holder.modelName.setAlpha(ALPHA_WHEN_DISABLED);
                    }
                } else {
                    // Before the party is ready all device sliders are disabled and the speaker
                    // icon is dimmed; only the checkbox state sets the row's brightness.
                    holder.seekBarHolder.setEnabled(false);
                    // The no-operation listener absorbs clicks on the seekbar holder.
                    holder.seekBarHolder.setOnClickListener(mNoOperationOnClickListener);
                    holder.speakerImage.setAlpha(ALPHA_WHEN_DISABLED);
                    holder.seekBar.setEnabled(false);

                    if (holder.checkBox.isChecked()) {
                        holder.deviceImage.setAlpha(ALPHA_WHEN_ENABLED);
                        holder.deviceName.setAlpha(ALPHA_WHEN_ENABLED);
                        holder.modelName.setAlpha(ALPHA_WHEN_ENABLED);
                    } else {
                        holder.deviceImage.setAlpha(ALPHA_WHEN_DISABLED);
                        holder.deviceName.setAlpha(ALPHA_WHEN_DISABLED);
                        holder.modelName.setAlpha(ALPHA_WHEN_DISABLED);
                    }
                }

                view.setId(position);
            }
            return view;
        }

        /**
         * Reuses the device row layout for the master volume: name, model, icon, checkbox and
         * divider are hidden, the header shows the master volume title, and the slider shows entry
         * 0's volume. The slider is enabled only in a ready party.
         */
        private View getMasterVolumeView(int position, View convertView, ViewGroup parent) {
            View view = null;


            // Reached only from getView at position 0, which exists only when getCount is above 0.
            if (mItemList != null && mItemList.get(0) != null) {
                if (convertView != null
                        && convertView.getId() == position
                        && convertView.getTag() != null) {
                    view = convertView;
                } else {
                    view = View.inflate(mContextWrapper, R.layout.party_listitem_image_one_text_two_lines, null);

                    TextView deviceName = (TextView) view.findViewById(R.id.party_device_name);
                    TextView modelName = (TextView
                            ) view.findViewById(R.id.party_model_name);
                    ImageView deviceImage = (ImageView) view.findViewById(R.id.party_device_image);
                    ImageView speakerImage = (ImageView) view.findViewById(R.id.party_speaker_image);
                    CheckBox checkbox = (CheckBox) view.findViewById(R.id.party_device_checkbox);
                    SeekBar seekbar = (SeekBar) view.findViewById(R.id.party_device_seekbar);
                    View seekbarHolder = view.findViewById(R.id.seekbar_holder);
                    TextView listCategory = (TextView) view.findViewById(R.id.party_list_category);
                    ImageView divider = (ImageView) view.findViewById(R.id.party_divider);

                    view.setTag(new ViewHolder(deviceName, modelName, deviceImage, speakerImage,
                            checkbox, seekbar, seekbarHolder, listCategory, divider));

                    view.setId(position);
                }

                ViewHolder holder = (ViewHolder) view.getTag();

                holder.listCategory.setText(R.string.dlna_strings_party_master_volume_txt);
                holder.deviceName.setVisibility(View.GONE);
                holder.modelName.setVisibility(View.GONE);
                holder.deviceImage.setImageDrawable(null);
                holder.deviceImage.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);

                holder.seekBar.setOnSeekBarChangeListener(this);
                holder.seekBar.setTag(holder.speakerImage);
                // Setting the progress also calls onProgressChanged, which only updates the
                // speaker icon; volume is sent only from finishSeek.
                holder.seekBar.setProgress(mItemList.get(0).getVolume());
                holder.speakerImage.setImageResource(holder.seekBar.getProgress() == 0 ? R.drawable.ic_volume_off_small:
                    R.drawable.ic_volume_small);
                holder.speakerImage.setTag(position);

                holder.seekBarHolder.setOnClickListener(mNoOperationOnClickListener);
                if (mIsPartyReady) {
                    holder.seekBar.setEnabled(true);
                    holder.speakerImage.setAlpha(ALPHA_WHEN_ENABLED);
                } else {
                    holder.seekBar.setEnabled(false);
                    holder.speakerImage.setAlpha(ALPHA_WHEN_DISABLED);
                }

                view.setId(position);
            }
            return view;
        }

        @Override
        public void onClick(View v) {
            // Clicks made while createItemList is building a list are dropped.
            if (mIsPreparingData) {
                return;
            }

            // The CheckBox has already toggled itself before this runs; the adapter redraw below
            // resets every checkbox from the entry roles, so a refused toggle visually springs
            // back.
            if (v instanceof CheckBox) {
                // Holds back onStateChange until the click is fully applied.
                isClicking = true;
                int position = (Integer) v.getTag();
                if (mItemList != null && mItemList.get(position) != null) {
                    // Before the party: a toggle is allowed only if, after it, some selected entry
                    // has a capability above 0. The loop counts other selected entries plus this
                    // entry when it is being selected. Example: A (capability 2) and B (capability
                    // 0) selected; unselecting A leaves only B, so hasSinger stays false and the
                    // dialog is shown.
                    if (!mIsPartyReady) {
                        boolean hasSinger = false;
                        for (int i = 0; i < mItemList.size(); i++) {
                            IPartyController.DmrInfo info = mItemList.get(i);
                            if (info != null) {
                                if ((i != position && info.mRoleInParty != PartyRole.IDLE)
                                        || (i == position && info.mRoleInParty == PartyRole.IDLE)) {
                                    if (info.mCapability > 0) {
                                        hasSinger = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (hasSinger) {
                            IPartyController.DmrInfo dmrInfo = mItemList.get(position);
                            if (dmrInfo != null) {
                                if (dmrInfo.mRoleInParty != PartyRole.IDLE) {
                                    dmrInfo.mRoleInParty = PartyRole.IDLE;
                                    // Remembering the UDN lets createItemList keep this device
                                    // unselected across refreshes.
                                    unSelectedDevices.add(dmrInfo.mUdn);
                                } else {
                                    dmrInfo.mRoleInParty = PartyRole.LISTENER;
                                    unSelectedDevices.remove(dmrInfo.mUdn);
                                }
                            }
                        } else {
                            // No remaining selected device could act as singer.
                            showDialog(ALERT_DIALOG_ID_UNSELECT_NOT_PERMITTED);
                        }
                    } else {
                        // In a running party any toggle is refused while the number of selected
                        // entries exceeds mMaximumListenerCount; for example with a limit of 3, a
                        // count of 3 allows the toggle and a count of 4 shows a dialog saying 4.
                        int currentPartyMember = 0;
                        for (IPartyController.DmrInfo info : mItemList) {
                            if (info != null) {
                                if (info.mRoleInParty != PartyRole.IDLE) {
                                    currentPartyMember++;
                                }
                            }
                        }

                        IPartyController.DmrInfo dmrInfo = mItemList.get(position);
                        if (dmrInfo != null && currentPartyMember <= mMaximumListenerCount) {
                            if (dmrInfo.mRoleInParty != PartyRole.IDLE) {
                                // The singer cannot be unselected; a listener is set IDLE locally
                                // and removed from the session.
                                if (dmrInfo.mRoleInParty == PartyRole.SINGER) {
                                    // The singer cannot be unselected.
                                    showDialog(ALERT_DIALOG_ID_UNSELECT_NOT_PERMITTED);
                                } else {
                                    dmrInfo.mRoleInParty = PartyRole.IDLE;
                                    if (mPartyController != null && mSessionId != null) {
                                        mPartyController.leaveParty(mSessionId,
                                                dmrInfo.mUdn);
                                    }
                                }
                            } else {
                                // Selecting row 1 makes the device singer locally only; other rows
                                // become listeners and are added to the session.
                                if (position == 1) {
                                    // The first device view is always the singer.
                                    dmrInfo.mRoleInParty = PartyRole.SINGER;
                                } else {
                                    dmrInfo.mRoleInParty = PartyRole.LISTENER;
                                    if (mPartyController != null && mSessionId != null) {
                                        mPartyController.enterParty(mSessionId,
                                                dmrInfo.mUdn);
                                    }
                                }
                            }
                        } else {
                            Bundle bundle = new Bundle();
                            // The dialog shows one more than the listener limit.
                            bundle.putInt(KEY_MAX_PARTY_MEMBERS_NUMBER, mMaximumListenerCount + 1);

                            showDialog(ALERT_DIALOG_ID_PARTY_MEMBERS_FULL, bundle);
                        }
                    }
                    // Calls BaseAdapter's own notify on the UI thread to redraw from the changed
                    // roles, without the list swap that the fragment's notifyDataSetChanged does.
                    super.notifyDataSetChanged();

                    isClicking = false;
                } else {
                    isClicking = false;
                }
            }
        }

        /**
         * Runs for every progress change, whether from the user or from setProgress, and only
         * switches the speaker icon between muted at 0 and normal.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            ImageView speakerImage = (ImageView) seekBar.getTag();
            if (speakerImage != null) {
                speakerImage.setImageResource(progress == 0 ? R.drawable.ic_volume_off_small:
                    R.drawable.ic_volume_small);
            }
        }

        /**
         * Blocks state refreshes for the whole drag so a rebuild cannot reset the slider
         * mid-gesture.
         */
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            prepareForSeek(seekBar);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            finishSeek(seekBar);
        }

        private void prepareForSeek(SeekBar seekBar) {
            isSeeking = true;
        }

        /**
         * Stores the final value in the entry, then sends it as master volume for row 0 or as that
         * device's volume for other rows. isSeeking is cleared even when the entry is missing.
         */
        private void finishSeek(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            ImageView speakerImage = (ImageView) seekBar.getTag();
            if (speakerImage != null) {
                int position = (Integer) speakerImage.getTag();
                if (mItemList != null && mItemList.get(position) != null) {
                    mItemList.get(position).mVolume = progress;

                    if (mPartyController != null) {
                        if (position == 0) {
                            mPartyController.setMasterVolume(mSessionId, progress);
                        } else {
                            mPartyController.setIndividualVolume(mSessionId,
                                    mItemList.get(position).mUdn, progress);
                        }
                    }
                }
            }
            isSeeking = false;
        }

    }
    /**
     * Holds a row's child views; it is stored as the row's tag and its presence is part of the
     * reuse check in both row builders.
     */
    static final class ViewHolder {

        TextView deviceName;
        TextView modelName;
        ImageView deviceImage;
        ImageView speakerImage;
        CheckBox checkBox;
        SeekBar seekBar;
        View seekBarHolder;
        TextView listCategory;
        ImageView divider;


        ViewHolder(
                TextView deviceName,
                TextView modelName,
                ImageView deviceImage,
                ImageView speakerImage,
                CheckBox checkBox,
                SeekBar seekBar,
                View seekBarHolder,
                TextView listCategory,
                ImageView divider
                ) {
            this.deviceName = deviceName;
            this.modelName = modelName;
            this.deviceImage = deviceImage;
            this.speakerImage = speakerImage;
            this.checkBox = checkBox;
            this.seekBar = seekBar;
            this.seekBarHolder = seekBarHolder;
            this.listCategory = listCategory;
            this.divider = divider;
        }
    }

    /**
     * Runs on the background looper; handles icon downloads only.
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

            Activity theActivity = getActivity();
            // Downloads are skipped while the activity is missing or finishing.
            if (theActivity != null && !(theActivity != null && theActivity.isFinishing())) {
                switch (msg.what) {
                    case MSG_EVENT_HANDLER_UPDATE_THUMB: {
                        String thumbData = (String) msg.obj;
                        // A URL already cached is not fetched again; several queued messages for
                        // one URL download it only once after the first one succeeds.
                        if (mImageMap != null && !mImageMap.containsKey(thumbData)) {

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // The image size is read first into options and the same options are
                            // then used for decoding; if the size step fails nothing is fetched.
                            boolean success = ImageUtil.getImageSize(mHttpStubFactory, thumbData, options);
                            if (success) {
                                Bitmap b;
                                try {
                                    b = ImageUtil.getBitmap(mHttpStubFactory, thumbData, options);
                                    if (!(b == null)) {
                                        // The activity may finish or onDestroy may drop the cache
                                        // during the download, so the bitmap is recycled instead
                                        // of cached.
                                        Map<String, Bitmap> imageMap = mImageMap;
                                        if (theActivity.isFinishing() || imageMap == null) {
                                            b.recycle();
                                        } else {
                                            synchronized (imageMap) {
                                                imageMap.put(thumbData, b);
                                            }
                                            // Posts a redraw so getView picks up the new icon from
                                            // the cache.
                                            notifyDataSetChanged();
                                        }
                                    }
                                } catch (OutOfMemoryError e) {
                                    // An OutOfMemoryError leaves the URL uncached, so a later
                                    // getView requests it again.
                                    Log.e(TAG, "OutOfMemoryError when docoding.");
                                }
                            }
                        }
                        break; //MSG_EVENT_HANDLER_UPDATE_THUMB
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles four party service broadcasts. While paused every one of them closes the activity
     * through onBackPressed; in the foreground each has its own reaction. Broadcasts that arrive
     * while the activity is finishing are ignored.
     */
    public class PartyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "onReceive/in");

            Activity theActivity = getActivity();
            if (theActivity != null && !(theActivity != null && theActivity.isFinishing())) {
                String action = intent.getAction();
                if ("com.sonyericsson.dlna.intent.action.ACTION_PARTY_CONTROLLER_WIFI_DISCONNECTED".equals(action)) {
                    // Wi-Fi loss in the foreground shows the stopped dialog only when a session
                    // exists; without one the activity just closes.
                    if (isBackground) {
                        // During PAUSE, kill Activity.
                        theActivity.onBackPressed();
                    } else if (mSessionId != null) {
                        // WiFi disconnected...
                        showDialog(ALERT_DIALOG_ID_PARTY_STOPPED);
                    } else {
                        theActivity.onBackPressed();
                    }
                } else if ("com.sonyericsson.dlna.intent.action.ACTION_PARTY_CONTROLLER_PARTY_ABORTED".equals(action)) {
                    if (isBackground) {
                        // During PAUSE, kill Activity.
                        theActivity.onBackPressed();
                    } else {
                        // isChanging is set while currently IDLE devices are copied into
                        // unSelectedDevices so they stay unselected when the list is rebuilt. It
                        // must be cleared before onStateChange, which would otherwise skip the
                        // refresh.
                        isChanging = true;
                        if (mItemList != null) {
                            for (IPartyController.DmrInfo info : mItemList) {
                                if (info != null && info.mRoleInParty == PartyRole.IDLE) {
                                    unSelectedDevices.add(info.mUdn);
                                }
                            }
                        }
                        isChanging = false;
                        onStateChange();
                    }
                } else if ("com.sonyericsson.dlna.intent.action.ACTION_PARTY_CONTROLLER_SINGER_LOST".equals(action)) {
                    // Singer lost...
                    if (isBackground) {
                        // During PAUSE, kill Activity.
                        theActivity.onBackPressed();
                    } else {
                        // A lost singer in the foreground shows the stopped dialog, whose button
                        // finishes the activity.
                        showDialog(ALERT_DIALOG_ID_PARTY_STOPPED);
                    }
                } else if ("com.sonyericsson.dlna.intent.action.ACTION_PARTY_CONTROLLER_NO_RENDERER_ACCESS"
                        .equals(action)) {
                    // Renderer access is denied...
                    if (isBackground) {
                        // During PAUSE, kill Activity.
                        theActivity.onBackPressed();
                    } else {
                        // Denied renderer access shows a dialog whose button finishes the activity
                        // with RESULT_OK.
                        showDialog(ALERT_DIALOG_ID_RENDERER_ACCESS_DENIED);
                    }
                }

                Log.v(TAG, "onReceive/out");
            } else {
                Log.d(TAG, "Activity is finishing, ignore all registered broadcasts!");
            }
        }
    }

    private void registerBroadcastReceiver() {
        // The field is set even when there is no activity to register with; onDestroy unregisters
        // only when both the receiver and the activity exist.
        mPartyBroadcastReceiver = new PartyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sonyericsson.dlna.intent.action.ACTION_PARTY_CONTROLLER_PARTY_ABORTED");
        filter.addAction("com.sonyericsson.dlna.intent.action.ACTION_PARTY_CONTROLLER_WIFI_DISCONNECTED");
        filter.addAction("com.sonyericsson.dlna.intent.action.ACTION_PARTY_CONTROLLER_SINGER_LOST");
        filter.addAction("com.sonyericsson.dlna.intent.action.ACTION_PARTY_CONTROLLER_NO_RENDERER_ACCESS");

        Activity theActivity = getActivity();
        if (theActivity != null) {
            theActivity.registerReceiver(mPartyBroadcastReceiver, filter);
        }
    }

    /**
     * Show a dialog specified by the parameter id.
     *
     * @param id which dialog to show
     */
    void showDialog(int id) {
        // Same as the two-argument form with no extra arguments.
        showDialog(id, null);
    }

    /**
     * Show a dialog specified by the parameter id, with extra arguments.
     *
     * @param id which dialog to show
     * @param args extra dialog arguments, may be null
     */
    void showDialog(int id, Bundle args) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.
        DialogFragment frag = PartyDialogFragment.newInstance(id);
        // Extra arguments are merged into the bundle that already holds "id", so a key named "id"
        // would replace the dialog id. The dialog is shown under the tag "dialog", and not at all
        // without an activity.
        if (args != null) {
            frag.getArguments().putAll(args);
        }
        Activity theActivity = getActivity();
        if (theActivity != null) {
            frag.show(theActivity.getFragmentManager(), "dialog");
        }
    }

    /**
     * Static so it holds no reference to the fragment; its id and key constants copy those of the
     * outer class and must stay equal to them.
     */
    public static class PartyDialogFragment extends DialogFragment {

        private static final String KEY_MAX_PARTY_MEMBERS_NUMBER = "max_number_of_party_members";
        private static final int ALERT_DIALOG_ID_PARTY_MEMBERS_FULL = 0;
        private static final int ALERT_DIALOG_ID_UNSELECT_NOT_PERMITTED = 1;
        private static final int ALERT_DIALOG_ID_PARTY_STOPPED = 2;
        private static final int ALERT_DIALOG_ID_RENDERER_ACCESS_DENIED = 3;

        /**
         * Create a new instance of PartyDialogFragment, providing the dialog id
         * as an argument.
         */
        public static PartyDialogFragment newInstance(int id) {
            // The id travels in the argument bundle under "id", which onCreateDialog reads back.
            PartyDialogFragment f = new PartyDialogFragment();

            // Supply id input as an argument.
            Bundle args = new Bundle();
            args.putInt("id", id);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Reads the id from the arguments set by newInstance; an unknown id or a missing
            // activity falls through to the default DialogFragment dialog.
            int id = getArguments().getInt("id");
            Activity theActivity = getActivity();
            if (theActivity != null) {

                switch (id) {
                    // When the maximum number of party members is reached.
                    case ALERT_DIALOG_ID_PARTY_MEMBERS_FULL: {

                        // Bundle.getInt returns 0 when the key is absent, so showing this dialog
                        // without arguments displays 0.
                        int maxNum = getArguments().getInt(KEY_MAX_PARTY_MEMBERS_NUMBER);

                        // The limit is formatted into the localized message; the members-full and
                        // unselect dialogs pass no runnable, while the stopped and access-denied
                        // dialogs pass one.
                        return DialogUtil.setupAlertDialog(theActivity,
                                R.string.downloader_strings_error_dialog_title_note,
                                String.format(getString(
                                        R.string.dlna_strings_party_dialog_body_max_listeners_reached_txt),
                                        maxNum),
                                        null,
                                        true, false);
                    }
                    // Cannot unselect singer...
                    case ALERT_DIALOG_ID_UNSELECT_NOT_PERMITTED: {
                        return DialogUtil.setupAlertDialog(theActivity,
                                R.string.downloader_strings_error_dialog_title_note,
                                getString(
                                        R.string.dlna_strings_party_dialog_body_singer_must_be_selected_txt),
                                        null,
                                        true, false);
                    }
                    // When the party has stopped.
                    case ALERT_DIALOG_ID_PARTY_STOPPED: {
                        return DialogUtil.setupAlertDialog(theActivity,
                                R.string.downloader_strings_error_dialog_title_note,
                                getString(R.string.dlna_strings_party_dialog_body_party_aborted_txt),
                                new Runnable() {

                            @Override
                            public void run() {
                                // Finishes the host activity with RESULT_OK and no data, the same
                                // result stopParty sets.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                        },
                        false, false);
                    }
                    // When access to the renderer is denied.
                    case ALERT_DIALOG_ID_RENDERER_ACCESS_DENIED: {
                        return DialogUtil.setupAlertDialog(theActivity,
                                R.string.downloader_strings_error_dialog_title_note,
                                getString(
                                        R.string.pushplayer_gallery_strings_err_dialog_renderer_access_denied_msg_txt),
                                        new Runnable() {
                            @Override
                            public void run() {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                        },
                        false, false);
                    }
                    default:
                        break;
                } //switch (id)
            }
            // Default DialogFragment dialog for ids not handled above.
            return super.onCreateDialog(savedInstanceState);
        }
    }
}
