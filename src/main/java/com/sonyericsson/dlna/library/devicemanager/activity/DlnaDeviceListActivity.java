/*
 * Lists UPnP devices read from the control point's device cursor and lets the user pick one,
 * storing its friendly name, MAC address, UDN and icon. onCreate has subclasses build the views
 * and set the device type, then prepareDeviceList builds one shared list, binds it to a
 * DeviceListAdapter and starts a refresh thread that posts events back to mRefreshEventHandler. A
 * ContentObserver on UpnpServiceCp.CONTENT_URI merges cursor changes into that same list instance.
 * A Wi-Fi broadcast receiver tears this down and shows a disconnected message when Wi-Fi or the
 * access point drops. A one-shot timer replaces the progress circle with a timeout message after
 * 30 seconds of searching.
 */
package com.sonyericsson.dlna.library.devicemanager.activity;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.NetworkUtil;
import com.sonyericsson.dlna.common.stub.NetworkStubFactory;
import com.sonyericsson.dlna.library.devicemanager.ServiceStarter;
import com.sonyericsson.dlna.library.devicemanager.process.DeviceListAdapter;
import com.sonyericsson.dlna.library.devicemanager.process.DmrDeviceInfoRefreshThread;
import com.sonyericsson.dlna.library.devicemanager.util.DeviceInfoUtil;
import com.sonyericsson.dlna.pushplayer.util.PlayerBaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class DlnaDeviceListActivity extends PlayerBaseActivity {

    /**
     * Result code error.
     */
    public static final int RESULT_CODE_ERROR = 1000;

    /**
     * Signifies renderer device type.
     */
    public static final int DEVICE_TYPE_RENDERER = 1;

    /**
     * Signifies server device type.
     */
    public static final int DEVICE_TYPE_SERVER = 0;

    /**
     * Signifies normal mode.
     */
    public static final int DIALOG_STATE_NORMAL = 10;

    /**
     * Signifies search app close.
     */
    public static final int DIALOG_STATE_NO_DISP = 30;

    /**
     * Signifies serach mode.
     */
    public static final int DIALOG_STATE_SEARCHING = 20;

    /**
     * This is key for Media is video or not.
     */
    public static final String KEY_VIDEO_PLAYABLE = "video_playable";

    /**
     * This is key for Media is Image(photo) or not.
     */
    public static final String KEY_IMAGE_PLAYABLE = "image_playable";

    private static final String TAG = "SemcDlnaPlayer";

    private static final String SUB_TAG = "DlnaDeviceListActivity :";

    /**
     * TextView to prompt or show message of search result.
     */
    protected TextView mTextView = null;

    /**
     * View for prompt or show message of search.
     */
    protected View mProgressView = null;

    /**
     * The ListView of DMR.
     */
    protected ListView mListView = null;

    /**
     * Negative button of the dialog.
     */
    protected Button mDialogNegativeButton = null;

    /**
     * Progress circle.
     */
    protected ProgressBar mProgressCircle = null;

    /**
     * Type of the listed devices, DEVICE_TYPE_SERVER or DEVICE_TYPE_RENDERER.
     */
    protected int mDeviceType;

    /**
     * Adapter to show DMR information on the list.
     */
    protected DeviceListAdapter mListAdapter = null;

    /**
     * Substance of DMR and DMP device information.
     */
    protected List<Map<String, String>> mDeviceBundleList = new ArrayList<Map<String, String>>();

    /**
     * Device cursor obtained from ServiceStarter in prepareDeviceList; the observer merges from it
     * on each change, and it is set to null only in onDestroy.
     */
    protected Cursor mUPnPDevicesCursor = null;

    /**
     * -1 marks that the mime type extra has not been read yet; Bundle.getShort yields 0 when
     * EXTRA_MIME_TYPE is absent from a non-null bundle.
     */
    private short mimeTypes = -1;

    /**
     * Background refresher that shares mDeviceBundleList; null when not running, so
     * stopRefreshThread can be called repeatedly.
     */
    private DmrDeviceInfoRefreshThread mRefreshThread = null;

    /**
     * Pending search timeout; startTimer and stopTimer cancel and clear this task together with
     * mProgressCircleTimer.
     */
    private ProgressCircleTask mProgressCircleTask;

    private Timer mProgressCircleTimer;

    /**
     * Created at the end of onCreate and used by isWifiStateEnable to reach the Wi-Fi and
     * connectivity managers, so Wi-Fi checks must come after that point.
     */
    private NetworkStubFactory mNetworkFactory;

    /**
     * Reports Wi-Fi as usable only when NetworkUtil finds both Wi-Fi connected and an access point
     * connected; either check failing yields false.
     */
    private boolean isWifiStateEnable() {
        boolean wifiState = false;
        if (NetworkUtil.isWifiConnected(mNetworkFactory
                        .getWifiManagerEx(getApplicationContext()))
                && NetworkUtil.isAccessPointConnected(mNetworkFactory
                        .getConnectivityManagerEx(getApplicationContext()))) {
            wifiState = true;
        }
        return wifiState;
    }

    /**
     * Handles the Wi-Fi broadcasts registered in onCreate; when Wi-Fi is no longer usable it stops
     * the refresher, stops observing the device provider, shows the disconnected message and
     * empties the list so the adapter shows no rows.
     */
    private BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null && !isWifiStateEnable()) {
                stopRefreshThread();
                ContentResolver cr = getApplicationContext()
                        .getContentResolver();
                cr.unregisterContentObserver(mUPnPDevicesDetectionObserver);
                viewStateWifiOff();
                mDeviceBundleList.clear();
                mListAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * The Handler is created with the activity, so onChange is delivered on the Looper of the
     * thread that constructed it, where the list and views are touched.
     */
    private ContentObserver mUPnPDevicesDetectionObserver =
    new ContentObserver(new Handler()) {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onChange(boolean selfChange) {
            if (mUPnPDevicesCursor != null) {
                // updateDeviceList edits the passed list in place and returns it, so this
                // assignment keeps mDeviceBundleList the same object the adapter and refresh
                // thread hold; a new list here would leave them reading the old one.
                mDeviceBundleList =
                updateDeviceList(mUPnPDevicesCursor, mDeviceBundleList);
                mListAdapter.notifyDataSetChanged();
                viewDmrFound();
            }
        }
    };

    /**
     * Handler for list auto refresh thread.
     */
    protected Handler mRefreshEventHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            // Events arrive in the message data under "event"; 1 and 2 both reveal the list, 3
            // switches to the Wi-Fi disconnected view, and a missing key reads as 0 and matches no
            // branch.
            Bundle data = msg.getData();
            // Event codes posted by DmrDeviceInfoRefreshThread
            int event = data.getInt("event");
            if (1 == event) {
                viewDmrFound();
            } else if (2 == event) {
                viewDmrFound();
            } else if (3 == event) {
                viewStateWifiOff();
            }
        }
    };

    /**
     * Called when the activity is first created. This is where you should do
     * all of your normal static set up: create views, bind data to lists, and
     * so on. This method is passed a Bundle object containing the activity's
     * previous state, if that state was captured.
     *
     * @param savedInstanceState
     *            If the activity is being re-initialized after previously being
     *            shut down then this Bundle contains the data it most recently
     *            supplied in onSaveInstanceState(Bundle). Otherwise it is null.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is read only while mimeTypes is still -1, so the launching intent's value is
        // taken once; without extras it stays -1.
        if (mimeTypes == -1) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                mimeTypes = bundle.getShort("EXTRA_MIME_TYPE");
            }
        }
        // Wi-Fi connection and radio state changes both feed mWifiReceiver, which is unregistered
        // in onDestroy.
        IntentFilter f = new IntentFilter();
        f.addAction("android.net.wifi.STATE_CHANGE");
        f.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        registerReceiver(mWifiReceiver, f);

        // initializeView must run first because prepareDeviceList binds the adapter to the
        // mListView that subclasses create there, and setDeviceType must precede it because the
        // adapter is built with mDeviceType.
        initializeView();
        setDeviceType();
        prepareDeviceList();
        ContentResolver cr = getApplicationContext().getContentResolver();
        // Registered after the list and adapter exist, so onChange always has an adapter to
        // notify; notifyForDescendants false means URIs beneath CONTENT_URI do not trigger it.
        cr.registerContentObserver(
                UpnpServiceCp.CONTENT_URI, false,
                mUPnPDevicesDetectionObserver);

        mNetworkFactory = NetworkStubFactory
                .getFactory("com.sonyericsson.dlna.common.stub.NetworkStubFactoryImpl");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
        // WiFi is off -- display the disconnected message
        if (!isWifiStateEnable()) {
            viewStateWifiOff();
            // The observer registered in onCreate is removed so provider changes no longer update
            // the list while Wi-Fi is down.
            ContentResolver cr = getApplicationContext()
                    .getContentResolver();
            cr.unregisterContentObserver(mUPnPDevicesDetectionObserver);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
        // Cancels the pending search timeout so it does not fire while the activity is paused.
        stopTimer();
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver, refresher and observer, each of which updates the shown list, are released
        // before the adapter is detached and closed.
        unregisterReceiver(mWifiReceiver);
        stopRefreshThread();
        ContentResolver cr = getApplicationContext().getContentResolver();
        cr.unregisterContentObserver(mUPnPDevicesDetectionObserver);
        mListView.setAdapter(null);
        mListAdapter.close();
        mRefreshEventHandler = null;
        mUPnPDevicesCursor = null;
    }

    /**
     * Initialize view.
     */
    protected abstract void initializeView();

    /**
     * Set the device type.
     */
    protected abstract void setDeviceType();

    /**
     * Set the Ok button enable.
     */
    protected abstract void dialogOkButton();

    /**
     * Preparation of the device information.
     */
    protected void prepareDeviceList() {
        // Kept in a field so the observer can re-read this cursor on later changes; it may be
        // null, which createDeviceList turns into an empty list.
        mUPnPDevicesCursor = ServiceStarter.getUPnPDevicesCursor();
        mDeviceBundleList = createDeviceList(mUPnPDevicesCursor);
        // The adapter holds this very list object, so later edits must be made in place and
        // followed by notifyDataSetChanged; friendly name and icon URI fill the friendlyname and
        // deviceicon views of each row.
        mListAdapter = new DeviceListAdapter(this, mDeviceBundleList,
                R.layout.dlnalib_renderer_item_row, new String[] {
                        UpnpServiceCp.FRIENDLY_NAME, UpnpServiceCp.ICONLIST
                }, new int[] { R.id.friendlyname, R.id.deviceicon },
                mDeviceType);

        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(mListener);

        // Started last so the refresh thread receives the populated list and the handler.
        startBackGroundThread();
    }

    /**
     * Refresh the stored device information.
     */
    protected void refreshSavedDeviceInfo() {
        // Re-stores the details of the device whose UDN was saved earlier, taken from its current
        // list entry; with no match the stored values stay, and with duplicate UDNs the last match
        // is written last.
        final String udn;

        udn = DeviceInfoUtil.get(getApplicationContext(), "udn");
        for (int i = 0; i < mDeviceBundleList.size(); i++) {
            final Map<String, String> deviceInfo = mDeviceBundleList.get(i);
            if (udn.equals(deviceInfo.get(UpnpServiceCp.UDN))) {
                saveData(deviceInfo);
            }
        }
    }

    /**
     * The refresh thread gets the UI handler and the shared list; its events come back through
     * mRefreshEventHandler.
     */
    private void startBackGroundThread() {
        mRefreshThread = new DmrDeviceInfoRefreshThread(mRefreshEventHandler,
                mDeviceBundleList);
        mRefreshThread.setIsEternal(true);
        mRefreshThread.start();
    }

    /**
     * Create list to appear on ListView.
     *
     * @param deviceCursor
     *            Cursor which has device information.
     *
     * @return Device list.
     */
    private List<Map<String, String>> createDeviceList(
            final Cursor deviceCursor) {
        // Builds a fresh list holding only rows whose DEVICE_STATE is 1; for example, three rows
        // with states 1, 0, 1 give a two-entry list.
        List<Map<String, String>> deviceList = new ArrayList<Map<String, String>>();
        // With the control point not connected there is no cursor, and so no device.
        if (deviceCursor == null) {
            return deviceList;
        }
        int deviceCount = deviceCursor.getCount();
        // The starting position is saved and restored at the end, so walking every row leaves the
        // shared cursor where callers left it.
        int cursorPosition = deviceCursor.getPosition();
        for (int i = 0; i < deviceCount; i++) {
            deviceCursor.moveToPosition(i);
            Map<String, String> bundle = createOneRowData(deviceCursor);
            int deviceStatus = deviceCursor.getInt(deviceCursor
                    .getColumnIndex(UpnpServiceCp.DEVICE_STATE));
            if (deviceStatus == 1) {
                deviceList.add(bundle);
            }
        }
        deviceCursor.moveToPosition(cursorPosition);
        return deviceList;
    }

    /**
     * Get device information.
     *
     * @param deviceCursor
     *            Cursor which has device information.
     *
     * @return Bundle which has device information.
     */
    private Map<String, String> getDeviceInfoBundle(
            final Cursor deviceCursor) {
        // Same row mapping that createDeviceList uses, applied to the current cursor row.
        Map<String, String> info = createOneRowData(deviceCursor);
        return info;
    }

    /**
     * Create one data of DMR device information to Display it to ListView.
     *
     * @param c
     *            Cursor which has device information.
     *
     * @return Device information.
     */
    private Map<String, String> createOneRowData(final Cursor c) {
        // Reads only the current cursor row, so the caller must have positioned the cursor; keys
        // are the UpnpServiceCp column names that the adapter and the save methods look up.
        Map<String, String> bundle = new HashMap<String, String>();

        String data = c.getString(c.getColumnIndex(UpnpServiceCp.FRIENDLY_NAME));
        bundle.put(UpnpServiceCp.FRIENDLY_NAME, data);

        data = c.getString(c.getColumnIndex(UpnpServiceCp.MAC_ADDRESS));
        bundle.put(UpnpServiceCp.MAC_ADDRESS, data);

        data = c.getString(c.getColumnIndex(UpnpServiceCp.UDN));
        bundle.put(UpnpServiceCp.UDN, data);

        // TODO : multiple uri ?
        data = ServiceStarter.getIconUri(data);
        bundle.put(UpnpServiceCp.ICONLIST, data);

        return bundle;
    }

    /**
     * Merges cursor rows into the given list in place and returns that same list, synchronized on
     * the activity so two merges cannot interleave. An entry matched by UDN is removed when its
     * row's state is not 1, an unmatched UDN is appended when its state is 1, and list entries
     * with no matching row stay. Example: list [A] with rows A state 0 and B state 1 becomes [B].
     */
    private synchronized List<Map<String, String>> updateDeviceList(
            final Cursor deviceCursor,
            final List<Map<String, String>> dstDeviceBundleList) {

        int deviceCount = deviceCursor.getCount();
        int pos;
        String desc;

        // An empty cursor clears the list outright, since the loop below would otherwise not run.
        if (deviceCount == 0) {
            dstDeviceBundleList.clear();
        } else {
            // Position is saved and restored around the loop, as in createDeviceList.
            int cursorPosition = deviceCursor.getPosition();
            for (int i = 0; i < deviceCount; i++) {
                deviceCursor.moveToPosition(i);
                desc = deviceCursor.getString(deviceCursor
                        .getColumnIndex(UpnpServiceCp.UDN));

                // A null UDN gives -1 here and false from isConnectDevice, so such rows are never
                // added.
                pos = getItemPosition(desc, dstDeviceBundleList, UpnpServiceCp.UDN);
                if (pos >= 0) { // If device was found in the list
                    if (!isConnectDevice(desc, deviceCursor)) {
                        dstDeviceBundleList.remove(pos);
                    }
                } else { // If device was newly appeared
                    if (isConnectDevice(desc, deviceCursor)) {
                        Map<String, String> data = getDeviceInfoBundle(deviceCursor);
                        dstDeviceBundleList.add(data);
                    }
                }
            }
            deviceCursor.moveToPosition(cursorPosition);
        }

        return dstDeviceBundleList;
    }

    /**
     * Linear search returning the index of the first map whose value under id equals desc, or -1
     * when desc is null or nothing matches.
     */
    private int getItemPosition(final String desc,
            final List<Map<String, String>> bundleList, final String id) {
        int dataPos = -1;

        if (desc != null) {
            Map<String, String> data;
            String cmp;
            int count = bundleList.size();

            for (int i = 0; i < count; i++) {
                data = bundleList.get(i);
                cmp = data.get(id);
                if (desc.equals(cmp)) {
                    dataPos = i;
                    break;
                }
            }
        }

        return dataPos;
    }

    /**
     * desc was read from the current row, so the UDN comparison passes whenever desc is non-null
     * and the result comes down to that row's DEVICE_STATE being 1.
     */
    private boolean isConnectDevice(final String desc,
            final Cursor deviceCursor) {
        boolean isConnect = false;

        if (desc != null) {
            String devDesc = deviceCursor
                    .getString(deviceCursor
                            .getColumnIndex(UpnpServiceCp.UDN));

            if (desc.equals(devDesc)) {
                int deviceStatus = deviceCursor
                        .getInt(deviceCursor
                                .getColumnIndex(UpnpServiceCp.DEVICE_STATE));
                if (deviceStatus == 1) {
                    isConnect = true;
                }
            }
        }
        return isConnect;
    }

    /**
     * Clearing the reference after stopReflesh lets both the Wi-Fi receiver and onDestroy call
     * this without stopping the same thread twice.
     */
    private void stopRefreshThread() {
        if (mRefreshThread != null) {
            mRefreshThread.stopReflesh();
            mRefreshThread = null;
        }
    }

    /**
     * position indexes mDeviceBundleList directly, which matches because the adapter shows that
     * same list in the same order; the choice is stored, RESULT_OK is returned and the activity
     * closes.
     */
    private AdapterView.OnItemClickListener mListener = new AdapterView.OnItemClickListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view,
                final int position, final long id) {
            Map<String, String> deviceInfo;

            deviceInfo = mDeviceBundleList.get(position);

            saveData(deviceInfo);
            setResult(RESULT_OK);
            finish();
        }
    };

    /**
     * Writes the four stored values in turn; the icon step needs mListAdapter still open, since
     * the bitmap comes from it.
     */
    private void saveData(final Map<String, String> deviceInfo) {
        saveFriendName(deviceInfo);
        saveMacAddress(deviceInfo);
        saveUdn(deviceInfo);
        saveDeviceIcon(deviceInfo);
    }

    private void saveUdn(final Map<String, String> deviceInfo) {
        String data = deviceInfo.get(UpnpServiceCp.UDN);
        // Each value goes to DeviceInfoUtil under its own key; "udn" is the one
        // refreshSavedDeviceInfo reads back to find the saved device.
        DeviceInfoUtil.set(getApplicationContext(),
                "udn",
                data);
    }

    private void saveMacAddress(final Map<String, String> deviceInfo) {
        String data = deviceInfo.get(UpnpServiceCp.MAC_ADDRESS);
        DeviceInfoUtil.set(getApplicationContext(),
                "mac_address",
                data);
    }

    private void saveFriendName(final Map<String, String> deviceInfo) {
        String data = deviceInfo.get(UpnpServiceCp.FRIENDLY_NAME);
        DeviceInfoUtil.set(getApplicationContext(),
                "friend_name_key",
                data);
    }

    private void saveDeviceIcon(final Map<String, String> deviceInfo) {
        // Remove already saved deviceicon
        deleteFile("deviceicon.png");

        String uri = deviceInfo.get(UpnpServiceCp.ICONLIST);
        // When getDeviceIcon returns null nothing is written, and because the old file was already
        // deleted no earlier device's icon remains.
        Bitmap iconBmp = mListAdapter.getDeviceIcon(uri);
        if (iconBmp != null) {
            try {
                byte[] data = convertBmpToData(iconBmp,
                        Bitmap.CompressFormat.PNG, 100);
                // Compression runs on the calling thread and only the file write runs on
                // WriteDataThread, so onItemClick can finish the activity without waiting for it.
                WriteDataThread writeThread =
                        new WriteDataThread("deviceicon.png", data);
                writeThread.start();
            } catch (Exception e) {
                Log.e(TAG, SUB_TAG + e.toString());
            }
        }

    }

    /**
     * Encodes the whole bitmap into memory and returns the bytes; for PNG, which is lossless,
     * Bitmap.compress ignores the quality argument.
     */
    private static byte[] convertBmpToData(final Bitmap bmp,
            final Bitmap.CompressFormat format, final int quality) {
        ByteArrayOutputStream stream;
        byte[] ret;

        stream = new ByteArrayOutputStream();
        bmp.compress(format, quality, stream);
        ret = stream.toByteArray();
        return ret;
    }

    /**
     * Create thread to save device information to application storage.
     */
    private class WriteDataThread extends Thread {

        private String mName = "";

        private byte[] mData = null;

        /**
         * Allocates a new {@code Thread}.
         *
         * @param name
         *            Name.
         * @param data
         *            Data.
         */
        public WriteDataThread(final String name, final byte[] data) {
            mName = name;
            mData = data;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            // Opens mName in app-private storage with MODE_PRIVATE, which replaces rather than
            // appends, writes the whole array, and closes the stream in finally even when the
            // write fails.
            OutputStream os = null;
            try {
                os = openFileOutput(mName, Context.MODE_PRIVATE);
                if (os != null) {
                    os.write(mData, 0, mData.length);
                } else {
                    Log.w(TAG, SUB_TAG + "OutputStream is null.");
                }
            } catch (IOException e) {
                Log.e(TAG, SUB_TAG + "Failed to write in it.");
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        Log.e(TAG, SUB_TAG + "Failed to close OutputStream.");
                    }
                }
            }
        }
    }

    /**
     * Shows only the disconnected message: the list is hidden, the progress circle made invisible,
     * the subclass adjusts its button, and the search timeout is cancelled so it cannot overwrite
     * the message.
     */
    private void viewStateWifiOff() {
        mListView.setVisibility(View.GONE);
        mProgressCircle.setVisibility(View.INVISIBLE);
        String message = getResources().getString(
                R.string.dlnalib_strings_renderer_dialog_message_wifi_disconnected_txt);
        mTextView.setText(message);
        mTextView.setVisibility(View.VISIBLE);
        dialogOkButton();
        stopTimer();
    }

    /**
     * Only makes the list visible; it does not change the progress circle, the text or the timer.
     */
    private void viewDmrFound() {
        mListView.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the timer.
     * This timer will be cancelled once the DMR is found and set in the list.
     */
    protected void startTimer(){
        // Any earlier timer and task are cancelled first so at most one timeout is pending; a new
        // Timer is created because a cancelled Timer cannot schedule again.
        try{
            if (mProgressCircleTimer != null) {
                mProgressCircleTimer.cancel();
                mProgressCircleTimer.purge();
                mProgressCircleTimer = null;
            }
            if (mProgressCircleTask != null) {
                mProgressCircleTask.cancel();
                mProgressCircleTask = null;
             }
            mProgressCircleTimer = new Timer("Progress circle");
            mProgressCircleTask = new ProgressCircleTask();
            // One-shot delay of 30000 ms, so the timeout fires 30 seconds after the search starts.
            mProgressCircleTimer.schedule(mProgressCircleTask, 30000);
        }
        catch(Exception ex){
            Log.e(TAG, SUB_TAG + ex.toString());
        }
    }

    /**
     * Stops the timer.
     */
    protected void stopTimer() {
        // The null checks let this run when no timer is active, as from onPause or
        // viewStateWifiOff.
        try {
            if (mProgressCircleTimer != null) {
                mProgressCircleTimer.cancel();
                mProgressCircleTimer.purge();
                mProgressCircleTimer = null;
            }

            if (mProgressCircleTask != null) {
                mProgressCircleTask.cancel();
                mProgressCircleTask = null;
            }
        } catch (Exception ex) {
            Log.e(TAG, SUB_TAG + ex.toString());
        }
    }

    /**
     * run executes on the Timer's own thread, so the view changes are handed to the UI thread with
     * runOnUiThread.
     */
    private class ProgressCircleTask extends TimerTask {

        public ProgressCircleTask() {
        }

        @Override
        public void run() {
            // Post the search timeout update to the UI thread
            try {
                Runnable progressCircleRunnable = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Replaces the progress circle with the timeout text, then clears the
                            // timer, which has nothing left to run after this single shot.
                            mProgressCircle.setVisibility(View.INVISIBLE);
                            mTextView
                                    .setText(R.string.dlnalib_strings_renderer_dialog_message_search_time_out_txt);
                            stopTimer();
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                };

                runOnUiThread(progressCircleRunnable);
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }
        }

    }
}
