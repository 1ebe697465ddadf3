/*
 * Shows the Wi-Fi state and the selected renderer with a play button, and enables play only when
 * external storage is readable, the network is connected, and a renderer UDN is cached and
 * registered with ServiceStarter. onCreate reads the error level from the launching intent and may
 * skip the screen straight to playerStart; otherwise it binds views and registers Wi-Fi and
 * storage receivers that refresh the views and the notification. setViewItem redraws everything
 * from the Wi-Fi state and drops the saved renderer when the SSID changes or Wi-Fi is disabled.
 * Result codes 1280 and 1282 return the renderer UDN and name; 1281 marks close or back.
 */
package com.sonyericsson.dlna.pushplayer.gateway.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.NetworkUtil;
import com.sonyericsson.dlna.common.stub.NetworkStubFactory;
import com.sonyericsson.dlna.library.devicemanager.ServiceStarter;
import com.sonyericsson.dlna.library.devicemanager.util.DeviceInfoUtil;
import com.sonyericsson.dlna.pushplayer.gallery.activity.GalleryControllerActivity;
import com.sonyericsson.dlna.pushplayer.util.NotificationUtil;
import com.sonyericsson.dlna.pushplayer.util.PlayerBaseActivity;
import com.sonyericsson.dlna.pushplayer.util.PlayerUtils;
import com.sonyericsson.dlna.view.DialogView;

public class StatusFeedBackActivity extends PlayerBaseActivity {

    private static final int MENU_CLOSE = Menu.FIRST;

    private static final String TAG = "SemcDlnaPlayer";
    private static final String SUB_TAG = "StatusFeedBackActivity :";

    /**
     * Error level from the launching intent, default 1; 0 is a normal launch, the only one
     * eligible for the skip path and the welcome dialog, and it makes playerStart return 1280
     * instead of 1282.
     */
    private int mErrorType = 0;

    private ImageView mWifiIcon = null;
    private LinearLayout mWifiView = null;
    private TextView mWifiText = null;
    private TextView mAccessPointText = null;
    private DialogView mRendererView = null;
    private TextView mRendererText = null;
    private ImageView mIconView = null;
    private Button mPlayButton = null;
    /**
     * UDN of the selected renderer; the empty string means none is selected, which isDmrCache
     * tests. It is emptied on an SSID change, when Wi-Fi is disabled, or when the UDN is not
     * registered.
     */
    private String mUdn = "";
    /**
     * Last SSID seen; WifiReceiver compares it with the current one to detect a switch of network.
     */
    private String mConnectedSsid = null;
    private BroadcastReceiver mStrageReceiver;
    private BroadcastReceiver mWifiReceiver;
    private NetworkStubFactory mNetworkStubFactory;
    private AlertDialog mWelcomeDialog = null;
    /**
     * Limits the storage toast to once, until storage becomes readable again or the activity
     * stops.
     */
    private boolean isAlreadySdCardError = false;

    /**
     * Clicks that arrive while the activity is finishing are dropped.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(final View view) {
            if (!isFinishing()) {
                int id = view.getId();
                clickEvent(id);
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_feedback_view);

        // The factory is chosen by class name; its managers back every Wi-Fi and connectivity
        // query in this class.
        mNetworkStubFactory = NetworkStubFactory.getFactory("com.sonyericsson.dlna.common.stub.NetworkStubFactoryImpl");

        if (!ServiceStarter.isServiceConnected()) {
            ServiceStarter.startUPnPServiceCPService(getApplicationContext());
        }

        mUdn = DeviceInfoUtil.get(getApplicationContext(), "udn");
        mConnectedSsid = NetworkUtil.getSsid(mNetworkStubFactory.getWifiManagerEx(getApplicationContext()));

        // Computed before any view is bound; its result decides whether the skip path below may be
        // taken.
        boolean isActive = isPlayStandby();
        Intent intent = getIntent();
        // A missing extra is treated as level 1.
        mErrorType = intent.getIntExtra("com.sonyericsson.dlna.pushplayer.extra.ERROR_LEVEL", 1);

        switch (mErrorType) {
            case 0: {
                int isSkip = 0;
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    isSkip =
                            bundle.getInt("com.sonyericsson.dlna.pushplayer.extra.SKIP_STATUSFEEDBACK");
                }
                // Only a ready setup with a non-zero skip extra takes this path. playerStart
                // finishes the activity, and the return skips view binding and receiver
                // registration, which is why onDestroy checks the receivers for null.
                if (isActive && (isSkip != 0)) {
                    playerStart();
                    return;
                }
                // The welcome dialog is shown only on a normal launch when the first_time
                // preference is absent or true.
                if (isFirstTimeApplicationLaunch()) {
                    showWelcomeDialog();
                }
                break;
            }
            case 1:
            case 2:
                break;
            default: {
                Log.w(TAG, SUB_TAG + "error type is unjust.");
                break;
            }
        }

        mWifiIcon = (ImageView) findViewById(R.id.wifi_icon);
        mWifiView = (LinearLayout) findViewById(R.id.wifi_view);
        mWifiText = (TextView) findViewById(R.id.wifi_title);
        mAccessPointText = (TextView) findViewById(R.id.wifi_summary);
        mRendererView = (DialogView) findViewById(R.id.renderer_view);
        mRendererText = (TextView) findViewById(R.id.title);
        mIconView = (ImageView) findViewById(R.id.device_icon);
        mPlayButton = (Button) findViewById(R.id.play_button);

        mWifiView.setOnClickListener(mClickListener);
        mRendererView.setOnClickListener(mClickListener);
        mPlayButton.setOnClickListener(mClickListener);

        // Both receivers registered here are unregistered in onDestroy.
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mWifiReceiver = new WifiReceiver();
        registerReceiver(mWifiReceiver, wifiFilter);

        IntentFilter strageFilter = new IntentFilter();
        strageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        strageFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        strageFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        strageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        strageFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        // Media broadcasts carry a file: URI, so the filter needs this scheme to match them.
        strageFilter.addDataScheme("file");
        mStrageReceiver = new StrageReceiver();
        registerReceiver(mStrageReceiver, strageFilter);

    }
    /**
     * Each of the five media actions triggers the same refresh; the action itself is not examined.
     */
    private class StrageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ((context != null) && (intent != null)) {
                setNotificationDisplayItem();
                setPlayButtonEnabled(isPlayStandby());
            }
        }
    }

    private class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (ni == null) {
                    return;
                }
                // On connect or disconnect, the current SSID is compared with the last one. Any
                // change, or null on either side, drops the renderer choice, because the UDN
                // belongs to the earlier network; switching from "home" to "office" empties mUdn.
                if ((ni.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)
                        || (ni.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED)) {
                    String newSsid =
                            NetworkUtil.getSsid(mNetworkStubFactory.getWifiManagerEx(getApplicationContext()));
                    if ((mConnectedSsid == null) || (newSsid == null)
                            || !mConnectedSsid.equals(newSsid)) {

                        mUdn = "";
                        mConnectedSsid = newSsid;

                    }
                }
                // FAILED, DISCONNECTED, SUSPENDED and DISCONNECTING each hide the access point,
                // show "not connected" and return early, so the notification is not refreshed for
                // them. Every other state redraws through setViewItem and falls through to the
                // notification update.
                NetworkInfo.DetailedState state = ni.getDetailedState();
                if (NetworkInfo.DetailedState.FAILED == state) {
                    mAccessPointText.setText(NetworkUtil.getSsid(mNetworkStubFactory.getWifiManagerEx(context)));
                    mAccessPointText.setVisibility(View.GONE);
                    mWifiText.setText(R.string.push_strings_feedback_wifi_status_not_connected_txt);
                    return;
                } else if (NetworkInfo.DetailedState.DISCONNECTED == state) {
                    mAccessPointText.setText(NetworkUtil.getSsid(mNetworkStubFactory.getWifiManagerEx(context)));
                    mAccessPointText.setVisibility(View.GONE);
                    mWifiText.setText(R.string.push_strings_feedback_wifi_status_not_connected_txt);
                    return;
                } else if (NetworkInfo.DetailedState.SUSPENDED == state) {
                    mAccessPointText.setText(NetworkUtil.getSsid(mNetworkStubFactory.getWifiManagerEx(context)));
                    mAccessPointText.setVisibility(View.GONE);
                    mWifiText.setText(R.string.push_strings_feedback_wifi_status_not_connected_txt);
                    return;
                } else if (NetworkInfo.DetailedState.DISCONNECTING == state) {
                    mAccessPointText.setText(NetworkUtil.getSsid(mNetworkStubFactory.getWifiManagerEx(context)));
                    mAccessPointText.setVisibility(View.GONE);
                    mWifiText.setText(R.string.push_strings_feedback_wifi_status_not_connected_txt);
                    return;
                } else {
                    setViewItem();
                }
            } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                setViewItem();
            }
            setNotificationDisplayItem();
        }

    }

    /**
     * Checks run in priority order and the first failure wins: unreadable storage gives 2, no
     * network gives 1, and an empty or unregistered UDN gives 11; otherwise the result is 10. For
     * example, with storage and network up but mUdn empty, the result is 11.
     */
    private void setNotificationDisplayItem() {
        int iconId = 10;
        if (!isSdCardReadByApplication()) {
            iconId = 2;
        } else if (!isNetworkConnected()) {
            iconId = 1;
        } else if (!isDmrCache()) {
            iconId = 11;
        } else if (!ServiceStarter.isRegisterUdn(mUdn)) {
            iconId = 11;
        }
        setNotification(iconId);
    }

    /**
     * Does nothing unless NotificationUtil reports that a notification exists. Id 100 updates it
     * without an id, ids 10 and 11 update it with that id, and every other id is shown as an
     * error.
     */
    private void setNotification(int id) {
        if (NotificationUtil.isNotification()) {
            PendingIntent mPendingIntent =
                    PendingIntent.getActivity(this, 0,
                            new Intent(this, GalleryControllerActivity.class), 0);
            if (id == 100) {
                NotificationUtil.update(getApplicationContext(), mPendingIntent);
            } else if (id == 10 || id == 11) {
                NotificationUtil.update(getApplicationContext(), mPendingIntent, id);
            } else {
                NotificationUtil.error(getApplicationContext(), mPendingIntent, id);
            }
        }
    }

    /**
     * Redraws on every resume, so changes made in Wi-Fi settings or the device list appear when
     * the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setViewItem();
    }

    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
        menu.add(0, MENU_CLOSE, 0, R.string.push_strings_player_menu_close_txt).setIcon(
                R.drawable.push_player_menu_close_icon_icn);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        boolean rst = false;
        switch (item.getItemId()) {
            case MENU_CLOSE: {
                // The same 1281 code is set for the back key, so the caller sees one result for
                // both ways of leaving.
                setResult(1281);
                finish();
                rst = true;
                break;
            }
        }
        return rst;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Reset on stop so the storage toast can appear again after the user comes back.
        isAlreadySdCardError = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null checks cover the skip path in onCreate, which returns before either receiver is
        // created.
        if (mStrageReceiver != null) {
            unregisterReceiver(mStrageReceiver);
        }

        if (mWifiReceiver != null) {
            unregisterReceiver(mWifiReceiver);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the result is set here; super still performs the back handling.
                setResult(1281);
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void clickEvent(final int id) {
        switch (id) {
            case R.id.renderer_view: {
                // setViewItem enables this row only while connected to an access point with a
                // known SSID; request code 101 is matched in onActivityResult.
                if (mRendererView.isEnabled()) {
                    Intent dlnaDeviceIntent =
                            new Intent("com.sonyericsson.dlna.pushplayer.action.DlnaDeviceList.View")
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivityForResult(dlnaDeviceIntent, 101);
                }
                break;
            }
            case R.id.wifi_view: {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            }
            case R.id.play_button: {
                // The notification is updated with id 100 before the result is set and the
                // activity finishes.
                setNotification(100);
                playerStart();
                break;
            }
            default: {
                Log.w(TAG, SUB_TAG + "clicked button does not exist in the view item.");
                break;
            }
        }

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any non-zero result from the device list (RESULT_CANCELED is 0) re-reads the stored UDN
        // and refreshes the notification; the views are redrawn by the onResume that follows.
        if ((requestCode == 101)
                && (resultCode != 0)) {
            mUdn = DeviceInfoUtil.get(getApplicationContext(), "udn");
            setNotificationDisplayItem();
        }
    }

    /**
     * True exactly when mUdn is non-empty; registration is checked separately.
     */
    private boolean isDmrCache() {
        boolean isSelectRenderer;
        if (!"".equals(mUdn)) {
            isSelectRenderer = true;
        } else {
            isSelectRenderer = false;
        }
        return isSelectRenderer;
    }

    /**
     * Mounted, checking and mounted read-only all count as readable. The method is static, so it
     * can be called without an instance.
     */
    public static boolean isSdCardReadByApplication() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_CHECKING)
                || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isNetworkConnected() {
        boolean isConnected = false;
        if (NetworkUtil.isNetworkConnected(mNetworkStubFactory.getConnectivityManagerEx(getApplicationContext()),
                mNetworkStubFactory.getWifiManagerEx(getApplicationContext()))) {
            isConnected = true;
        }
        return isConnected;
    }

    /**
     * Short-circuit chain: storage, network, cached UDN, registered UDN, with the first false
     * ending it. The toast is shown only in the storage branch, only while the window has focus,
     * and only once until readable storage resets the flag.
     */
    private boolean isPlayStandby() {
        boolean isPlay = isSdCardReadByApplication();
        if (isPlay) {
            isAlreadySdCardError = false;
            isPlay = isNetworkConnected();
            if (isPlay) {
                isPlay = isDmrCache();
                if (isPlay) {
                    isPlay = ServiceStarter.isRegisterUdn(mUdn);
                }
            }
        } else {
            if (hasWindowFocus() && !isAlreadySdCardError) {
                isAlreadySdCardError = true;
                PlayerUtils.showToast(this,
                        getString(R.string.push_strings_feedback_toast_sd_disabled_txt));
            }
        }
        return isPlay;
    }

    /**
     * Loads the stored icon off the UI thread; onPostExecute runs on the UI thread, falls back to
     * the default drawable on null, and always makes the icon visible.
     */
    private class GetDeviceIconTask extends AsyncTask<String, String, Bitmap> {

        @Override
        protected Bitmap doInBackground(final String... arg0) {
            return getDeviceIcon();
        }

        @Override
        protected void onPostExecute(final Bitmap bmp) {
            if (bmp != null) {
                mIconView.setImageBitmap(bmp);
            } else {
                mIconView.setImageResource(R.drawable.push_feedback_renderer_default_icon_icn);
            }
            mIconView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Any exception is logged and yields null, which leads to the default icon.
     */
    private Bitmap getDeviceIcon() {
        Bitmap bmp = null;
        try {
            byte[] data = DeviceInfoUtil.readDataFromBmp(getApplicationContext(), "deviceicon.png");

            if (data != null) {
                bmp = DeviceInfoUtil.convertDataToBmp(data);
            }
        } catch (Exception e) {
            Log.e(TAG, SUB_TAG + e.toString());
        }
        return bmp;
    }

    /**
     * The transitional and disabled states grey out the Wi-Fi icon and disable the renderer row,
     * and only DISABLED also drops the saved renderer. Other values leave the views unchanged.
     * Every path ends by recomputing the play button.
     */
    private void setViewItem() {
        int wifiState = NetworkUtil.getWifiState(mNetworkStubFactory.getWifiManagerEx(getApplicationContext()));
        switch (wifiState) {
            case WifiManager.WIFI_STATE_ENABLING: {
                mWifiIcon.setEnabled(false);
                mWifiText.setText(R.string.push_strings_feedback_wifi_status_turning_on_txt);
                mAccessPointText.setVisibility(View.GONE);
                mRendererText.setText(R.string.push_strings_feedback_renderer_status_not_selected_txt);
                mIconView.setVisibility(View.GONE);
                mRendererView.setEnabled(false);
                break;
            }
            case WifiManager.WIFI_STATE_ENABLED: {
                mWifiIcon.setEnabled(true);
                mWifiText.setText(R.string.push_strings_feedback_wifi_status_connecting_txt);
                // Wi-Fi may be enabled without an access point connection, which leaves the text
                // at "connecting".
                if (NetworkUtil.isAccessPointConnected(mNetworkStubFactory.getConnectivityManagerEx(getApplicationContext()))) {
                    String strWifi =
                            NetworkUtil.getSsid(mNetworkStubFactory.getWifiManagerEx(getApplicationContext()));
                    if (strWifi != null) {
                        mWifiText.setText(R.string.push_strings_feedback_wifi_status_connected_txt);
                        mAccessPointText.setText(strWifi);
                        mAccessPointText.setVisibility(View.VISIBLE);
                        mRendererView.setEnabled(true);
                    } else {
                        // Connected but without a readable SSID, the renderer selection is dropped
                        // because it cannot be tied to a network.
                        mAccessPointText.setVisibility(View.GONE);
                        mRendererView.setEnabled(false);
                        mUdn = "";
                        DeviceInfoUtil.clearSavedDeviceInfo(getApplicationContext());
                    }
                    String oldWifi = getSsidFromSharedPreference();
                    // The stored SSID defaults to "". If it differs from the current one (a null
                    // current one included), the selection is cleared; for example, stored "home"
                    // and current "cafe" clears it. The current SSID then becomes the new
                    // baseline.
                    if (!oldWifi.equals(strWifi)) {
                        mUdn = "";
                        DeviceInfoUtil.clearSavedDeviceInfo(getApplicationContext());
                        mRendererText.setText(R.string.push_strings_feedback_renderer_status_not_selected_txt);
                        mIconView.setImageResource(R.drawable.push_renderer_not_selected_icn);
                    }

                    saveSsidToSharedPreference(strWifi);

                    if (isDmrCache()) {
                        String rendererFriendryName = ServiceStarter.getFriendlyName(mUdn);
                        // An empty friendly name falls back to the MAC address as the label.
                        if ("".equals(rendererFriendryName)) {
                            rendererFriendryName = ServiceStarter.getMacAddress(mUdn);
                        }
                        // A registered UDN gets its label and an asynchronous icon load; an
                        // unregistered one is treated as no selection and cleared.
                        if (ServiceStarter.isRegisterUdn(mUdn)) {
                            mRendererText.setText(rendererFriendryName);
                            GetDeviceIconTask task = new GetDeviceIconTask();
                            task.execute("");
                        } else {
                            mUdn = "";
                            DeviceInfoUtil.clearSavedDeviceInfo(getApplicationContext());
                            mRendererText.setText(R.string.push_strings_feedback_renderer_status_not_selected_txt);
                            mIconView.setVisibility(View.GONE);
                        }
                    } else {
                        mRendererText.setText(R.string.push_strings_feedback_renderer_status_not_selected_txt);
                        mIconView.setVisibility(View.GONE);
                    }
                } else {
                    mAccessPointText.setVisibility(View.GONE);
                    mRendererText.setText(R.string.push_strings_feedback_renderer_status_not_selected_txt);
                    mIconView.setVisibility(View.GONE);
                    mRendererView.setEnabled(false);
                }
                break;
            }
            case WifiManager.WIFI_STATE_DISABLING: {
                mWifiIcon.setEnabled(false);
                mWifiText.setText(R.string.push_strings_feedback_wifi_status_turning_off_txt);
                mAccessPointText.setVisibility(View.GONE);
                mRendererText.setText(R.string.push_strings_feedback_renderer_status_not_selected_txt);
                mIconView.setVisibility(View.GONE);
                mRendererView.setEnabled(false);
                break;
            }
            case WifiManager.WIFI_STATE_DISABLED: {
                mWifiIcon.setEnabled(false);
                mWifiText.setText(R.string.push_strings_feedback_wifi_status_not_connected_txt);
                mAccessPointText.setVisibility(View.GONE);
                mRendererText.setText(R.string.push_strings_feedback_renderer_status_not_selected_txt);
                mIconView.setVisibility(View.GONE);
                mRendererView.setEnabled(false);
                mUdn = "";
                DeviceInfoUtil.clearSavedDeviceInfo(getApplicationContext());
                break;
            }
            default:
        }
        setPlayButtonEnabled(isPlayStandby());
    }

    /**
     * apply writes in the background; any exception is only logged.
     */
    private void saveSsidToSharedPreference(final String ssid) {
        try {
            SharedPreferences playerPref =
                    getSharedPreferences("com.sonyericsson.dlna.pushplayer", Context.MODE_PRIVATE);
            SharedPreferences.Editor playerPrefEditor = playerPref.edit();
            playerPrefEditor.putString("ssid", ssid);
            playerPrefEditor.apply();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private String getSsidFromSharedPreference() {
        SharedPreferences playerPref =
                getSharedPreferences("com.sonyericsson.dlna.pushplayer", Context.MODE_PRIVATE);
        return playerPref.getString("ssid", "");
    }

    /**
     * Builds the result with the UDN and a display name, using the MAC address when the friendly
     * name is empty. Error launches return 1282 and normal ones 1280, then the activity finishes.
     */
    private void playerStart() {
        Intent intent = new Intent();
        intent.putExtra("com.sonyericsson.dlna.pushplayer.extra.SETUP_DATA_RENDERER_UDN", mUdn);
        String friendlyName = ServiceStarter.getFriendlyName(mUdn);
        if ("".equals(friendlyName)) {
        	friendlyName = ServiceStarter.getMacAddress(mUdn);
        }
        intent.putExtra("friendlyName", friendlyName);

        if (mErrorType != 0) {
            setResult(1282, intent);
        } else {
            setResult(1280, intent);
        }

        finish();
    }

    private void setPlayButtonEnabled(final boolean isEnabled) {
        mPlayButton.setEnabled(isEnabled);
    }

    private boolean isFirstTimeApplicationLaunch() {
        SharedPreferences pref =
                getSharedPreferences("com.sonyericsson.dlna.pushplayer", MODE_PRIVATE);
        boolean isFirstTime =
                pref.getBoolean("first_time", true);
        return isFirstTime;
    }

    /**
     * Created at most once per instance. OK cancels the dialog and the cancel listener dismisses
     * it, so OK and back both close it.
     */
    private void showWelcomeDialog() {
        if (mWelcomeDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.push_strings_welcome_dialog_title_txt);
            LayoutInflater inflater =
                    (LayoutInflater) getApplicationContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            ScrollView view =
                    (ScrollView) inflater.inflate(R.layout.push_feedback_welcome_dialog_view, null);
            builder.setView(view);
            builder.setPositiveButton(android.R.string.ok, mWelcomeDialogClickListener);
            builder.setOnCancelListener(mWelcomeDialogCanceListener);
            mWelcomeDialog = builder.create();
            mWelcomeDialog.show();
        }
    }

    private DialogInterface.OnClickListener mWelcomeDialogClickListener =
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.cancel();
                }
            };

    private DialogInterface.OnCancelListener mWelcomeDialogCanceListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    dialog.dismiss();
                }
            };

}
