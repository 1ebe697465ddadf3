/*
 * Activity that shows the media server's on/off switch, its status line, its friendly name, and
 * two lists of clients, pending and registered, and lets the user change a client's permission or
 * name, delete it, or view its details. onCreate builds the views, registers two broadcast
 * receivers and starts and binds the server service. Once mConnection receives the binder, the
 * server state and both client lists are fetched from it, and later broadcasts refresh them. Every
 * dialog goes through dispDialog, which keeps one AlertDialog in mAlertDialog; the listeners
 * dismiss it and null that field. The friendly name, the first-run flag and the enable flag live
 * in one private SharedPreferences file.
 */
package com.sonyericsson.dlna.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.NetworkUtil;
import com.sonyericsson.dlna.common.stub.NetworkStubFactory;
import com.sonyericsson.dlna.library.devicemanager.ServiceStarter;
import com.sonyericsson.dlna.view.CheckBoxView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DMSMainActivity extends Activity {
    private static final String TAG = "SemcDlnaMediaServer";
    private static final String SUB_TAG = "DMSMainActivity: ";
    public static boolean isWifiLock = false;
    /**
     * RadioButton LinearLayout of allow item in Dialog
     */
    private LinearLayout mAllowView = null;

    /**
     * RadioButton LinearLayout of pending item in Dialog
     */
    private LinearLayout mPendingView = null;

    /**
     * RadioButton LinearLayout of deny item in Dialog
     */
    private LinearLayout mRejectView = null;

    /**
     * Product FrameLayout
     */
    private FrameLayout mProductView = null;

    /**
     * checkBoxView 
     */
    private CheckBoxView mCheckBoxView = null;
    /**
     * checkBox of checkBoxView 
     */
    private CheckBox mCheckBox = null;

    /**
     * TextView of status
     */
    private TextView mStatusText = null;

    /**
     * LinearLayout of freindly name Dialog
     */
    private LinearLayout mFriendlyNameDialogView = null;

    /**
     * TextView of friendly name
     */
    private TextView mFriendlyNameText = null;

    /**
     * ListView of pending item
     */
    private ListView mPendingClientList = null;
    /**
     * an adapter of pending client list
     */
    private PendingClientListAdapter mPendingListAdapter = null;

    /**
     * ListView of registered item
     */
    private ListView mRegisteredClientList = null;
    /**
     * an adapter of registered client list
     */
    private RegisteredClientListAdapter mRegisteredListAdapter = null;
    /**
     * IntentReceiver for server status update
     */
    private BroadcastReceiver mStatusUpdateReceiver;
    /**
     * IntentReceiver for client and pending client info list update
     */
    private BroadcastReceiver mDeviceUpdateReceiver;

    /**
     * IDlnaDmsServerConnectionService
     */
    private IDlnaDmsServerConnectionService mService;

    /**
     * Looked up in onCreate; its wifi and connectivity manager wrappers feed the SSID in the
     * connected status text and the canStartServer check in onDestroy.
     */
    private NetworkStubFactory mNetworkStubFactory;

    /**
     * a list of pending client information
     */
    private List<ClientInfoHolder> mPendingClientInfoList = null;
    /**
     * a list of registerd client information
     */

    private List<ClientInfoHolder> mRegisteredClientInfoList = null;
    /**
     * Selected ClientInfoHolder on ListView
     */
    private ClientInfoHolder mSelectedClientInfoHolder = null;

    /**
     * LinearLayout of client name Dialog
     */
    private LinearLayout mClientNameDialogView = null;

    /**
     * Spinner shown after a delete request; it is cleared either by the timer in
     * dispProgressDialog or by onPause, whichever runs first.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * The dialog currently owned by the activity. dispDialog replaces it, the listeners dismiss it
     * and set it to null, onStop hides it and onStart shows it again, so a non-null value means a
     * dialog that should be visible whenever the activity is in front.
     */
    private AlertDialog mAlertDialog = null;
    /** Client name */
    private String mClientName = null;
    /** Server state */
    private int mServerState = -1;

    /* Extra maximum characters of Friendly name */
    private static final int FRIENDLY_NAME_STRING_MAX = 32;

    /* constants for context menu Dialog id */
    private static final int CHANGE_PERMISSION_DIALOG = 8;
    /**
     * These ids and the ones below only select a case in dispDialog, so each must be distinct.
     */
    private static final int CHANGE_NAME_DIALOG = 9;
    private static final int DELETE_CLIENT_DIALOG = 10;
    private static final int INFORMATION_DIALOG = 11;

    /* constants for dialog id */
    private static final int FIRST_TIME_DIALOG = 0;
    private static final int FRIENDLY_NAME_DIALOG = 1;
    private static final int HELP_DIALOG = 2;
    private static final int TURN_ON_WIFI_DIALOG = 3;
    private static final int MAX_CLIENT_DIALOG = 6;
    private static final int CLlENT_MENU_DIALOG = 7;

    /**
     * Milliseconds the deleting spinner stays up after a delete is sent to the service.
     */
    private static final long DELETING_TIME = 2000;

    /**
     * Reached only from the pending row of the change-permission dialog, through
     * mPermissionListener.
     */
    private static final int TEMP_ALLOW_DIALOG = 12;

    /* constants for options menu Id */
    private static final int MENU_WIFI_SETTINGS = Menu.FIRST;
    /**
     * Both ids are matched in onOptionsItemSelected; the help item is one above Menu.FIRST.
     */
    private static final int MENU_HELP = MENU_WIFI_SETTINGS + 1;

    /**
     * Does nothing while the service is unbound (mService null). A failed remote call is logged
     * and reported with a toast; the switch state is not rolled back.
     */
    private void startDmsService() {
        if (mService != null) {
            try {
                mService.start();
            } catch (RemoteException e) {
                Log.e(TAG, SUB_TAG + e.toString());
                DmsUtil.showToast(DMSMainActivity.this.getApplicationContext(), "fail to start");
            }
        }
    }

    /**
     * Mirror of startDmsService: silent when unbound, and a toast on a remote failure.
     */
    private void stopDmsService() {
        if (mService != null) {
            try {
                mService.stop();
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
                DmsUtil.showToast(DMSMainActivity.this.getApplicationContext(), "fail to stop");
            }
        }
    }

    /**
     * A new intent drops any open dialog and clears the field, so onStart has nothing to reshow
     * for the relaunched screen.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        if (mAlertDialog != null) {
            if (mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }
            mAlertDialog = null;
        }
    }

    /**
     * The views must exist before the receivers are registered and before the service binds,
     * because both paths write to mStatusText, mCheckBox and the list adapters.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The factory is looked up by its implementation class name and must be set before any
        // state update, since the connected case reads the SSID through it.
        mNetworkStubFactory = NetworkStubFactory.getFactory("com.sonyericsson.dlna.common.stub.NetworkStubFactoryImpl");
        initiateViews();
        setReceiver();
        // Binding completes asynchronously. Until onServiceConnected runs, mService is null, and
        // the service calls made by the click listeners are skipped.
        DmsUtil.startAndBindServerService(this, mConnection);

    }

    /**
     * Restores a dialog that onStop only hid, so an open dialog survives the activity leaving and
     * returning to the screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mAlertDialog != null) {
            mAlertDialog.show();
        }
    }

    /**
     * The welcome dialog comes back on every resume until its OK or cancel, or the help dialog's
     * OK, clears the first_time flag. Because dispDialog dismisses the current dialog first, on a
     * first run the welcome replaces any dialog restored in onStart.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isFirstTime()) {
            dispDialog(FIRST_TIME_DIALOG);
        }
    }

    /**
     * Dismissing here keeps the spinner from outliving the window. The pending timer task then
     * finds the field null and does nothing.
     */
    @Override
    protected void onPause() {

        super.onPause();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * hide rather than dismiss keeps mAlertDialog alive so that onStart can show the same dialog
     * again.
     */
    @Override
    protected void onStop() {

        super.onStop();
        if (mAlertDialog != null) {
            mAlertDialog.hide();
        }
    }

    /**
     * Runs before super.onDestroy so that the dialog, the binding and both receivers are released
     * while the activity is still valid.
     */
    @Override
    protected void onDestroy() {
        // dismiss dialog not to leak
        if (mAlertDialog != null) {
            if (mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }
            mAlertDialog = null;
        }

        // When canStartServer reports the server can run, the activity only unbinds and leaves the
        // service running; otherwise it unbinds and also stops the service.
        if (DmsUtil.canStartServer(this,
                mNetworkStubFactory.getWifiManagerEx(this), 
                mNetworkStubFactory.getConnectivityManagerEx(this))) {
            DmsUtil.unbindServerService(this, mConnection);
        } else {
            DmsUtil.unbindAndStopServerService(this, mConnection);
        }

        if (mPendingClientInfoList != null) {
            mPendingClientInfoList.clear();
            mPendingClientInfoList = null;
        }
        if (mRegisteredClientInfoList != null) {
            mRegisteredClientInfoList.clear();
            mRegisteredClientInfoList = null;
        }
        // Pairs with the two registerReceiver calls in setReceiver, which run once per onCreate.
        unregisterReceiver(mStatusUpdateReceiver);
        unregisterReceiver(mDeviceUpdateReceiver);
        super.onDestroy();
    }

    /**
     * The menu is rebuilt each time it is prepared; clear() prevents the two items from being
     * added again on every opening.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
        menu.add(0, MENU_WIFI_SETTINGS, 0, R.string.mdms_strings_main_dms_op_WLAN_txt).setIcon(R.drawable.ic_menu_wifi);
        menu.add(0, MENU_HELP, 1, R.string.mdms_strings_main_dms_op_help_txt).setIcon(android.R.drawable.ic_menu_help);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case MENU_HELP:
            dispDialog(HELP_DIALOG);
            break;
        case MENU_WIFI_SETTINGS:
            // A device with no wifi settings screen only gets a log entry; the item still counts
            // as handled.
            try {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, e.toString());
            }
            break;
        default:
            result = false;
        }
        return result;
    }

    /**
     * The switch's initial state comes from the stored preference through DmsUtil.getCheckBox, not
     * from the server; the status text stays unset until the first server state arrives.
     */
    private void initiateViews() {
        setContentView(R.layout.server_main_view);
        // Main View init
        
        mFriendlyNameText = (TextView) findViewById(R.id.friendly_name_textview);
        mFriendlyNameText.setText(getFriendlyName());
        
        mCheckBoxView = (CheckBoxView) findViewById(R.id.checkbox_view);
        mCheckBoxView.setOnClickListener(mCheckBoxViewListener);
        mCheckBox = (CheckBox) findViewById(R.id.checkbox);
        mCheckBox.setChecked(DmsUtil.getCheckBox(getApplicationContext()));
        mProductView = (FrameLayout) findViewById(R.id.product_view);
        mProductView.setOnClickListener(mFriendlyNameClickListener);
        
        mStatusText = (TextView) findViewById(R.id.summary);
        mPendingClientList = (ListView) findViewById(R.id.pending_client_list);
        mRegisteredClientList = (ListView) findViewById(R.id.registered_client_list);
        TextView pendingEmptyView = (TextView) findViewById(R.id.pending_empty_view);
        TextView registeredEmptyView = (TextView) findViewById(R.id.registered_empty_view);
        // The empty views are shown while an adapter's count is zero, which includes the time
        // before the service connects and the lists are still null.
        mPendingClientList.setEmptyView(pendingEmptyView);
        mRegisteredClientList.setEmptyView(registeredEmptyView);

        mPendingClientList.setFocusableInTouchMode(false);
        mRegisteredClientList.setFocusableInTouchMode(false);
        mPendingClientList.setOnItemClickListener(mPendingListItemClickListener);
        mRegisteredClientList.setOnItemClickListener(mRegisteredListItemClickListener);

        setDeviceListAdapter();
    }

    /**
     * Adapters are created once and reused. They read mPendingClientInfoList and
     * mRegisteredClientInfoList directly, so a list refreshes by replacing that field and calling
     * notifyDataSetChanged.
     */
    private void setDeviceListAdapter() {
        // pending client list
        if (mPendingListAdapter == null) {
            mPendingListAdapter = new PendingClientListAdapter(this);
        }
        mPendingClientList.setAdapter(mPendingListAdapter);
        // registered client list
        if (mRegisteredListAdapter == null) {
            mRegisteredListAdapter = new RegisteredClientListAdapter(this);
        }
        mRegisteredClientList.setAdapter(mRegisteredListAdapter);
    }

    /**
     * Builds the dialog for the given id, stores it in mAlertDialog and shows it. The client
     * dialogs rely on mSelectedClientInfoHolder and mClientName, which the list click listeners
     * and the client menu case set beforehand.
     */
    private void dispDialog(final int id) {
        // Closing the previous dialog first keeps at most one dialog open and keeps mAlertDialog
        // pointing at the visible one.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(DMSMainActivity.this);
        LayoutInflater inflate = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (id) {
        case FIRST_TIME_DIALOG: {
            // Constructs a Welcome Dialog
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setTitle(getString(R.string.mdms_strings_dialog_title_first_time_txt));
            ScrollView welcomeView = (ScrollView) inflate.inflate(R.layout.server_welcome_dialog, null);
            builder.setView(welcomeView);
            // Either button or a cancel ends the welcome. OK and cancel clear the first_time flag,
            // but the help button does not, so the welcome can return after the help dialog is
            // closed.
            builder.setOnCancelListener(mFirstTimeCancelListener);
            builder.setPositiveButton(android.R.string.ok, mOkToSetFirstTimeFalseListener);
            builder.setNegativeButton(R.string.mdms_strings_welcome_btn_help_txt, mHelpPositiveListener);
            mAlertDialog = builder.create();
            break;
        }
        case FRIENDLY_NAME_DIALOG: {
            // Constructs a Friendly Name AlertDialog
            builder.setTitle(getString(R.string.mdms_strings_main_dms_menu_friendly_name_title_txt));
            // Kept in a field so that mFriendlyNamePositiveListener can read the EditText after
            // the user presses OK.
            mFriendlyNameDialogView = (LinearLayout) inflate.inflate(R.layout.server_friendly_name_dialog, null);
            builder.setView(mFriendlyNameDialogView);

            builder.setOnCancelListener(mCancelListener);
            builder.setPositiveButton(android.R.string.ok, mFriendlyNamePositiveListener);
            builder.setNegativeButton(android.R.string.cancel, mGenericListener);
            mAlertDialog = builder.create();
            EditText editText = (EditText) mFriendlyNameDialogView.findViewById(R.id.edit_name);
            // The 32-character filter is installed before setText, so the prefilled name is held
            // to the same limit as typed text.
            editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(FRIENDLY_NAME_STRING_MAX)});
            String friendlyName = getFriendlyName();
            if (friendlyName == null) {
                friendlyName = "";
            }
            editText.setText(friendlyName);
            editText.setSelection(editText.length());
            
            // On focus the dialog window asks for the soft keyboard to be always visible, so the
            // user can type without tapping the field again.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View v, final boolean hasFocus) {
                    if (hasFocus && mAlertDialog != null) {
                        mAlertDialog.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
            break;
        }
        case HELP_DIALOG: {
            // Constructs a Help Dialog
            builder.setTitle(getString(R.string.mdms_strings_dialog_title_help_txt));
            ScrollView aboutView = (ScrollView) inflate.inflate(R.layout.server_help_dialog, null);
            TextView tv = (TextView) aboutView.findViewById(R.id.text_step5);
            // The step-five text is a format string filled with the current friendly name; the
            // null check tolerates a layout without that view.
            String base = getString(R.string.mdms_strings_help_dialog_desc_step5_txt);
            String message = String.format(base, getFriendlyName());
            if (tv != null) {
                tv.setText(message);
            }
            builder.setView(aboutView);
            // Cancelling the help dialog shows the welcome again while first_time is still set; OK
            // clears the flag instead.
            builder.setOnCancelListener(mHelpCancelListener);
            builder.setPositiveButton(android.R.string.ok, mOkToSetFirstTimeFalseListener);
            mAlertDialog = builder.create();
            break;
        }
        case TURN_ON_WIFI_DIALOG: {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(getString(R.string.mdms_strings_dialog_attention_title_txt));
            builder.setMessage(getString(R.string.mdms_strings_dialog_turn_on_wifi_desc_txt));
            builder.setOnCancelListener(mCancelListener);
            // OK opens the system wifi settings through mTurnOnWifiPositiveListener.
            builder.setPositiveButton(android.R.string.ok, mTurnOnWifiPositiveListener);
            builder.setNegativeButton(android.R.string.cancel, mGenericListener);
            mAlertDialog = builder.create();
            break;
        }
        case MAX_CLIENT_DIALOG: {
            // Constructs a MAX CLIENT Dialog
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            // Shown when the service refuses an update for the selected pending client, as decided
            // by canUpdateClientInfoHolder.
            builder.setTitle(getString(R.string.mdms_strings_perm_res_limited_num_title_txt));
            builder.setMessage(getString(R.string.mdms_strings_perm_res_limited_number_desc_txt));
            builder.setOnCancelListener(mCancelListener);
            builder.setPositiveButton(android.R.string.ok, mGenericListener);
            mAlertDialog = builder.create();
            break;
        }
        case CLlENT_MENU_DIALOG: {

            // The title falls back to the MAC address when the friendly name is null or empty.
            // mClientName then also serves as the title of the permission dialog, the prefilled
            // text of the rename dialog and the temporary-allow message. If no client is selected,
            // the previous value is kept.
            if (mSelectedClientInfoHolder != null) {
                mClientName = mSelectedClientInfoHolder.getFriendlyName();
                if (mClientName == null || mClientName.length() == 0) {
                    mClientName = mSelectedClientInfoHolder.getMacAddress();
                }
            }
            builder.setTitle(mClientName);
            // The item order is fixed: mClientMenuListener maps index 0 to change permission, 1 to
            // rename, 2 to delete and 3 to information.
            String[] menu = new String[] {
                    getString(R.string.mdms_strings_dialog_context_menu_change_permission_txt),
                    getString(R.string.mdms_strings_dialog_context_menu_change_client_name_txt),
                    getString(R.string.mdms_strings_dialog_context_menu_delete_client_txt),
                    getString(R.string.mdms_strings_dialog_context_menu_Information)
            };
            builder.setItems(menu, mClientMenuListener);
            builder.setOnCancelListener(mCancelListener);
            mAlertDialog = builder.create();
            break;
        }
        case CHANGE_PERMISSION_DIALOG: {
            LayoutInflater permissionInflate = (LayoutInflater) getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ScrollView mChangePermissionDialogView = (ScrollView) permissionInflate
                    .inflate(R.layout.server_change_permission_dialog, null);
            // prepareView wires the three rows to mPermissionListener and preselects the radio
            // button for the client's current state. Picking a row applies the change, so the only
            // button is cancel.
            prepareView(mChangePermissionDialogView);
            mAlertDialog = builder.create();
            // The view is set on the created dialog with zero spacing on all four sides rather
            // than through the builder.
            mAlertDialog.setView(mChangePermissionDialogView, 0, 0, 0, 0);
            mAlertDialog.setInverseBackgroundForced(true);
            mAlertDialog.setTitle(mClientName);
            mAlertDialog.setOnCancelListener(mCancelListener);
            mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(android.R.string.cancel),
                    mGenericListener);
            break;
        }
        case CHANGE_NAME_DIALOG: {
            builder.setTitle(getString(R.string.mdms_strings_dialog_context_menu_change_client_name_txt));
            LayoutInflater editInflate = (LayoutInflater) getApplicationContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            mClientNameDialogView = (LinearLayout) editInflate.inflate(R.layout.server_client_name_dialog,
                    null);
            builder.setView(mClientNameDialogView);
            builder.setOnCancelListener(mCancelListener);
            builder.setPositiveButton(android.R.string.ok, mClientNamePositiveListener);
            builder.setNegativeButton(android.R.string.cancel, mGenericListener);
            mAlertDialog = builder.create();
            EditText editText = (EditText) mClientNameDialogView.findViewById(R.id.edit_name);
            // A null client name is shown as empty. The filter is set after the text, so it limits
            // further edits to 32 characters.
            editText.setText(mClientName == null ? "" : mClientName);
            editText.setSelection(editText.length());
            editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(FRIENDLY_NAME_STRING_MAX)});
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View v, final boolean hasFocus) {
                    if (hasFocus && mAlertDialog != null) {
                        mAlertDialog.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
            break;
        }
        // OK sends the removal through mDeleteClientListener, which then shows the deleting
        // spinner.
        case DELETE_CLIENT_DIALOG: {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(getString(R.string.mdms_strings_dialog_context_menu_delete_client_txt));
            String base = getString(R.string.mdms_strings_dialog_delete_msg_delete_client_txt);
            builder.setMessage(base);
            builder.setOnCancelListener(mCancelListener);
            builder.setPositiveButton(android.R.string.ok, mDeleteClientListener);
            builder.setNegativeButton(android.R.string.cancel, mGenericListener);
            mAlertDialog = builder.create();
            break;
        }
        case INFORMATION_DIALOG: {
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setTitle(getString(R.string.mdms_strings_dialog_context_menu_Information));
            LayoutInflater informationInflate = (LayoutInflater) getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ScrollView informationDialogView = (ScrollView) informationInflate.inflate(
                    R.layout.server_information_dialog, null);
            // setInfomation fills the name, the MAC and the date row from the selected client
            // before the view is placed in the dialog.
            setInfomation(informationDialogView);
            builder.setView(informationDialogView);
            builder.setOnCancelListener(mCancelListener);
            builder.setPositiveButton(android.R.string.ok, mGenericListener);
            mAlertDialog = builder.create();
            break;
        }
        case TEMP_ALLOW_DIALOG: {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(getString(R.string.mdms_strings_perm_res_dialog_temp_allow_title_txt));
            String base = getString(R.string.mdms_strings_perm_res_dialog_temp_allow_desc_txt);
            // The message is formatted with mClientName, which was set when the client menu
            // opened. The only way out besides OK is cancel.
            String message = String.format(base, mClientName);
            builder.setMessage(message);
            builder.setOnCancelListener(mCancelListener);
            builder.setPositiveButton(android.R.string.ok,
                    mDialogTempPermitListener);
            mAlertDialog = builder.create();
            break;
        }
        default:
            break;
        }
        // An unknown id leaves mAlertDialog null after the dismissal at the top, so nothing is
        // shown.
        if (mAlertDialog != null) {
            mAlertDialog.show();
        }

    }

    /**
     * Does nothing without a view or a selected client. The date row is shown only for mode 0, or
     * for mode 2 when not pending, and only when the stored date is non-zero. For example, mode 2
     * with pending true leaves date at 0, so both date views are GONE. Mode 0 shows the
     * allowed-since row even for a pending client, as after a temporary allow.
     */
    private void setInfomation(final ScrollView scrollView) {
        if (scrollView == null || mSelectedClientInfoHolder == null) {
            return;
        }
        
        TextView clientName = (TextView) scrollView.findViewById(R.id.client_name);
        String name = mSelectedClientInfoHolder.getFriendlyName();
        if (name != null && name.length() > 0) {
            clientName.setText(name);
        } else {
            clientName.setText(mSelectedClientInfoHolder.getMacAddress());
        }
          
        TextView macAddress = (TextView) scrollView.findViewById(R.id.mac_address);
        macAddress.setText(mSelectedClientInfoHolder.getMacAddress());
               
        TextView dateTitleTextView = (TextView) scrollView.findViewById(R.id.client_info_date_title);
        long date = 0;
        // mode 0: allowed, mode 2: denied
        if (mSelectedClientInfoHolder.getModeFlag() == 0) {
            dateTitleTextView.setText(R.string.mdms_strings_client_info_allowed_since_txt);   
            date = mSelectedClientInfoHolder.getLastPermissionChangedDate();   
        } else if (mSelectedClientInfoHolder.getModeFlag() == 2
                && !mSelectedClientInfoHolder.isPending()) {
            dateTitleTextView.setText(R.string.mdms_strings_client_info_denied_since_txt);
            date = mSelectedClientInfoHolder.getLastPermissionChangedDate();
        }
        
        TextView lastNotifiedText = (TextView) scrollView.findViewById(R.id.last_notified);
        if (date != 0) {
            String dateString = DmsUtil.convertTimeToString(DMSMainActivity.this.getApplicationContext(), date);
            lastNotifiedText.setText(dateString);
            dateTitleTextView.setVisibility(View.VISIBLE);
            lastNotifiedText.setVisibility(View.VISIBLE);
        } else {
            dateTitleTextView.setVisibility(View.GONE);
            lastNotifiedText.setVisibility(View.GONE);
        }
    }
    
    /**
     * The three row layouts are kept in fields because mPermissionListener identifies the user's
     * choice by comparing the clicked view with them. Pending takes priority over the mode, so
     * mode 0 with pending true selects the pending radio; any mode other than 0, including -1 when
     * no client is selected, selects reject.
     */
    private void prepareView(final ScrollView scrollView) {
        if (scrollView == null) {
            return;
        }
        mAllowView = (LinearLayout) scrollView.findViewById(R.id.item_allow);
        mAllowView.setOnClickListener(mPermissionListener);
        mPendingView = (LinearLayout) scrollView.findViewById(R.id.item_pending);
        mPendingView.setOnClickListener(mPermissionListener);
        mRejectView = (LinearLayout) scrollView.findViewById(R.id.item_reject);
        mRejectView.setOnClickListener(mPermissionListener);
        RadioButton radioButton = null;
        int mode = -1;
        if (mSelectedClientInfoHolder != null) {
            mode = mSelectedClientInfoHolder.getModeFlag();
        }

        if (mSelectedClientInfoHolder != null && mSelectedClientInfoHolder.isPending()) {
            radioButton = (RadioButton) scrollView.findViewById(R.id.radio_button_pending);
        } else if (mode == 0) {
            radioButton = (RadioButton) scrollView.findViewById(R.id.radio_button_allow);
        } else {
            radioButton = (RadioButton) scrollView.findViewById(R.id.radio_button_reject);
        }
        if (radioButton != null) {
            // toggle checks the chosen button, which starts out unchecked in the freshly inflated
            // layout.
            radioButton.toggle();
        }
    }

    /**
     * The spinner cannot be cancelled by the user. A one-shot TimerTask dismisses it after
     * DELETING_TIME (2000 ms) unless onPause has already done so and nulled the field.
     */
    private void dispProgressDialog() {
        mProgressDialog = new ProgressDialog(DMSMainActivity.this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.mdms_strings_progress_deleting_txt));
        mProgressDialog.setCancelable(false);

        mProgressDialog.show();
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        }, DELETING_TIME);
    }

    /**
     * apply() writes the flag in the background; any exception is only logged, so the welcome may
     * appear again on the next resume.
     */
    private void setIsFirstTimeFalse() {
        try {
            SharedPreferences preference = getSharedPreferences(
                    "com.sonyericsson.dlna-server",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean("first_time", false);
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

  
    /**
     * The status receiver passes the STATE extra on to updateServerStateAndCheckBox; a missing
     * extra yields -1, which changes no view but is still stored as mServerState. The device
     * receiver refetches one list from the service, chosen by the action, and acts only while the
     * service is bound.
     */
    private void setReceiver() {

        mStatusUpdateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {

                int nextServerState;
                if (context != null && intent != null
                        && intent.getAction().equals("com.sonyericsson.dlna.server.intent.action.STATE_CHANGED")) {
                    nextServerState = intent.getIntExtra("STATE", -1);
                    updateServerStateAndCheckBox(nextServerState);
                }
            }
        };

        IntentFilter statusUpdateFilter = new IntentFilter();
        statusUpdateFilter.addAction("com.sonyericsson.dlna.server.intent.action.STATE_CHANGED");
        registerReceiver(mStatusUpdateReceiver, statusUpdateFilter);

        mDeviceUpdateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (context != null && intent != null) {
                    if (mService != null) {
                        final String action = intent.getAction();
                        if (action != null && action.equals(
                                "com.sonyericsson.dlna.server.intent.action.CLIENT_INFO_LIST_CHANGED")) {
                            if (mRegisteredListAdapter != null) {
                                if (mRegisteredClientInfoList != null) {
                                    // The old list is emptied before the remote call, so if the
                                    // call fails the field keeps that emptied list and the adapter
                                    // shows no rows rather than stale ones.
                                    mRegisteredClientInfoList.clear();
                                }
                                try {
                                    mRegisteredClientInfoList = mService.getClientInfoHolderList();
                                } catch (RemoteException e) {
                                    Log.e(TAG, SUB_TAG + e.toString());
                                }
                                // The adapter reads the field on each call, so this notification
                                // is all it needs to show the new list.
                                mRegisteredListAdapter.notifyDataSetChanged();
                            }
                        } else if (action != null && action.equals(
                                "com.sonyericsson.dlna.server.intent.action.PENDING_CLIENT_INFO_LIST_CHANGED")) {
                            if (mPendingListAdapter != null) {
                                if (mPendingClientInfoList != null) {
                                    mPendingClientInfoList.clear();
                                }

                                try {
                                    mPendingClientInfoList = mService.getPendingClientInfoHolderList();
                                } catch (RemoteException e) {
                                    Log.e(TAG, SUB_TAG + e.toString());
                                }
                                mPendingListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }

        };

        IntentFilter deviceUpdateFilter = new IntentFilter();
        deviceUpdateFilter.addAction("com.sonyericsson.dlna.server.intent.action.CLIENT_INFO_LIST_CHANGED");
        deviceUpdateFilter.addAction("com.sonyericsson.dlna.server.intent.action.PENDING_CLIENT_INFO_LIST_CHANGED");
        registerReceiver(mDeviceUpdateReceiver, deviceUpdateFilter);

    }

    /**
     * A missing or empty stored name falls back to Build.MODEL, so a stored "" yields the device
     * model. The key string is used exactly as written in setFriendlyName.
     */
    private String getFriendlyName() {
        String friendlyName = "";
        SharedPreferences pref = getSharedPreferences("com.sonyericsson.dlna-server",
                Activity.MODE_PRIVATE);
        if (pref != null) {
            friendlyName = pref.getString("freindly_name", "");
        }
        if (friendlyName.equals("")) {
            friendlyName = Build.MODEL;
        }
        return friendlyName;
    }

    /**
     * Updates the label and the stored value only. The service is told of the new name separately
     * by mFriendlyNamePositiveListener.
     */
    private void setFriendlyName(final String string) {
        mFriendlyNameText.setText(string);

        try {
            SharedPreferences pref = getSharedPreferences("com.sonyericsson.dlna-server",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("freindly_name", string);
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * A missing key counts as the first run, so the welcome dialog shows until the flag is written
     * as false.
     */
    private boolean isFirstTime() {

        SharedPreferences pref = getSharedPreferences("com.sonyericsson.dlna-server",
                Activity.MODE_PRIVATE);
        return pref.getBoolean("first_time", true);

    }

    /**
     * Sets CheckBox
     *
     * @param isEnabled True - Checked
     *                  False - Unchecked
     */
    public void setCheckBox(final boolean isEnabled) {
        // Besides checking the box and storing Enable, this enables or disables the
        // ServerBroadcastReceiver and ServiceStarter components in the background, so both follow
        // the switch. Exceptions are only logged.
        mCheckBox.setChecked(isEnabled);

        try {
            SharedPreferences pref = getSharedPreferences("com.sonyericsson.dlna-server",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("Enable", isEnabled);
            editor.apply();

            ComponentName receiver = new ComponentName(getApplicationContext(), ServerBroadcastReceiver.class);
            // Each component gets its own task instance because an AsyncTask can be executed only
            // once.
            new ComponentEnabledSettingAsyncTask().execute(isEnabled, getApplicationContext(), receiver);
            ComponentName serviceStarter = new ComponentName(getApplicationContext(), ServiceStarter.class);
            new ComponentEnabledSettingAsyncTask().execute(isEnabled, getApplicationContext(), serviceStarter);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }


    /**
     * Maps a server state to the status text and to whether the switch can be tapped. States 1 and
     * 2 show their reason only while the switch is checked and otherwise show turned off. States 5
     * and 20 lock the switch during the transition. Any other value, such as -1, changes no view
     * but is still recorded for the switch listener.
     */
    private void updateServerStateAndCheckBox(final int nextServerState) {
        switch (nextServerState) {
        case 1: // no access point
            mCheckBoxView.setEnabled(true);
            if (mCheckBox.isChecked()) {
                mStatusText.setText(R.string.mdms_strings_main_dms_menu_status_desc_no_ap_txt);
            } else {
                mStatusText.setText(R.string.mdms_strings_main_dms_menu_status_desc_turned_off_txt);
            }
            break;
        case 2: // no memory card
            mCheckBoxView.setEnabled(true);
            if (mCheckBox.isChecked()) {
                mStatusText.setText(R.string.mdms_strings_main_dms_menu_status_desc_no_sd_txt);
            } else {
                mStatusText.setText(R.string.mdms_strings_main_dms_menu_status_desc_turned_off_txt);
            }

            break;
        case 10: // connected
            mCheckBoxView.setEnabled(true);
            
            // The connected text is a format string filled with the SSID read through the wifi
            // manager wrapper.
            mStatusText.setText(String.format(
                                getString(R.string.mdms_strings_main_dms_menu_status_desc_turned_on_txt),
                                NetworkUtil.getSsid(mNetworkStubFactory.getWifiManagerEx(getBaseContext()))));
              break;
        case 5: // turning on
            mCheckBoxView.setEnabled(false);
            mStatusText.setText(R.string.mdms_strings_main_dms_menu_dms_switch_desc_turning_on_txt);
            break;
        case 20: // turning off
            mCheckBoxView.setEnabled(false);
            mStatusText.setText(R.string.mdms_strings_main_dms_menu_dms_switch_desc_turning_off_txt);
            break;
        case 0: // server off
            mCheckBoxView.setEnabled(true);
            mStatusText.setText(R.string.mdms_strings_main_dms_menu_status_desc_turned_off_txt);
            break;
        default:
            break;
        }
        mServerState = nextServerState;

    }

    /**
     * Returns false when the service is unbound or the remote call fails, which the pending list
     * click treats as the client limit being reached.
     */
    private boolean canUpdateClientInfoHolder() {
        boolean canUpdateClientInfoHolder = false;
        try {
            if (mService != null) {
                canUpdateClientInfoHolder = mService.canUpdateClientInfoHolder(mSelectedClientInfoHolder);
            }
        } catch (RemoteException e) {
            Log.e(TAG, SUB_TAG + "isStoredClientInfoHolder : DmsServer is not active", e);
        }
        return canUpdateClientInfoHolder;
    }

    // //////////////////////////////////////////////////////////////////////////
    // Class PendingClientListAdapter
    // //////////////////////////////////////////////////////////////////////////

    private class PendingClientListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        /**
         * Inflates rows for the pending list; all the data comes from the enclosing activity's
         * mPendingClientInfoList.
         */
        public PendingClientListAdapter(final Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A null list counts as zero rows, which shows the empty view.
         */
        @Override
        public int getCount() {
            int size = 0;
            if (mPendingClientInfoList != null) {
                size = mPendingClientInfoList.size();
            }
            return size;
        }

        @Override
        public Object getItem(final int position) {
            // Items are not exposed through the adapter; the click listeners index the activity's
            // lists directly with the position.
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * Reuses convertView when it is given. Each pending row shows the name, or the MAC when
         * the name is empty, a fixed client-found text and the pending icon.
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View clientListRow = convertView;

            if (clientListRow == null) {
                clientListRow = mInflater.inflate(R.layout.server_client_list_row, null);
            }

            ClientInfoHolder clientInfoHolder = null;
            if (mPendingClientInfoList != null) {
                // The position is within range because getCount reads the same list field.
                clientInfoHolder = mPendingClientInfoList.get(position);
            }
            if (clientInfoHolder != null) {
                TextView nameTextView = (TextView) clientListRow.findViewById(R.id.client_name);
                String name = clientInfoHolder.getFriendlyName();
                if (name != null && name.length() > 0) {
                    nameTextView.setText(clientInfoHolder.getFriendlyName());
                } else {
                    nameTextView.setText(clientInfoHolder.getMacAddress());
                }

                TextView dateTextView = (TextView) clientListRow.findViewById(R.id.date);
                dateTextView.setText(R.string.mdms_strings_notif_client_found_desc_txt);

                ImageView imageView = (ImageView) clientListRow.findViewById(R.id.status);
                imageView.setImageResource(R.drawable.mdms_client_perm_state_pending_icn);
            }
            return clientListRow;
        }
    }
    // //////////////////////////////////////////////////////////////////////////
    // Class RegisteredClientListAdapter
    // //////////////////////////////////////////////////////////////////////////

    private class RegisteredClientListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        /**
         * Inflates rows for the registered list from the activity's mRegisteredClientInfoList.
         */
        public RegisteredClientListAdapter(final Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            int size = 0;
            if (mRegisteredClientInfoList != null) {
                size = mRegisteredClientInfoList.size();
            }
            return size;
        }

        @Override
        public Object getItem(final int position) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * The date line appears only for mode 0, or for mode 2 when not pending, and only with a
         * non-zero date. The icon check also requires not pending for mode 0, so a temporarily
         * allowed client (mode 0, pending true) shows the allowed date but the ask icon.
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            View clientListRow = convertView;

            if (clientListRow == null) {
                clientListRow = mInflater.inflate(R.layout.server_client_list_row, null);
            }

            ClientInfoHolder clientInfoHolder = null;
            if (mRegisteredClientInfoList != null) {
                clientInfoHolder = mRegisteredClientInfoList.get(position);
            }
            if (clientInfoHolder != null) {
                TextView nameTextView = (TextView) clientListRow.findViewById(R.id.client_name);
                String name = clientInfoHolder.getFriendlyName();
                if (name != null && name.length() > 0) {
                    nameTextView.setText(clientInfoHolder.getFriendlyName());
                } else {
                    nameTextView.setText(clientInfoHolder.getMacAddress());
                }

                String base = null;
                long date = 0;
                // mode 0: allowed, mode 2: denied
                if (clientInfoHolder.getModeFlag() == 0) {
                    base = getString(R.string.mdms_strings_client_list_desc_allowed_txt);
                    date = clientInfoHolder.getLastPermissionChangedDate();
                } else if (clientInfoHolder.getModeFlag() == 2
                        && !clientInfoHolder.isPending()) {
                    base = getString(R.string.mdms_strings_client_list_desc_denied_date_txt);
                    date = clientInfoHolder.getLastPermissionChangedDate();
                }
                TextView dateTextView = (TextView) clientListRow.findViewById(R.id.date);
                if (date != 0 && base != null) {
                    String dateString = DmsUtil.convertTimeToString(DMSMainActivity.this.getApplicationContext(), date);
                    // The format string takes the converted date string as its only argument.
                    String message = String.format(base, dateString);
                    dateTextView.setText(message);
                    dateTextView.setVisibility(View.VISIBLE);
                } else {
                    dateTextView.setVisibility(View.GONE);
                }

                ImageView imageView = (ImageView) clientListRow.findViewById(R.id.status);
                if (clientInfoHolder.getModeFlag() == 0
                        && !clientInfoHolder.isPending()) {
                    imageView.setImageResource(R.drawable.mdms_client_perm_state_allow_icn);
                } else if (clientInfoHolder.getModeFlag() == 2
                        && !clientInfoHolder.isPending()) {
                    imageView.setImageResource(R.drawable.mdms_client_perm_state_deny_icn);
                } else {
                    imageView.setImageResource(R.drawable.mdms_client_perm_state_ask_icn);
                }
            }
            return clientListRow;
        }
    }

    // //////////////////////////////////////////////////////////////////////////
    // Listeners
    // //////////////////////////////////////////////////////////////////////////

    /**
     * a listener for the product view, opens the friendly name dialog
     */
    private View.OnClickListener mFriendlyNameClickListener = new View.OnClickListener() {

        // Opens the friendly name dialog prefilled with the current name.
        @Override
        public void onClick(final View v) {
            dispDialog(FRIENDLY_NAME_DIALOG);
        }
    };

    /**
     * Ignores taps while the switch is disabled and disables it at once, so repeated taps cannot
     * queue conflicting starts and stops. Branches that wait for the server leave it disabled
     * until the next state broadcast re-enables it through updateServerStateAndCheckBox; the
     * others re-enable it directly.
     */
    private View.OnClickListener mCheckBoxViewListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (mCheckBoxView.isEnabled()) {
                mCheckBoxView.setEnabled(false);
                switch (mServerState) {
                    case 0: // server off
                        // With the server off, checking starts the service. Unchecking needs no
                        // stop, since the server is already off, so the switch is re-enabled
                        // immediately.
                        if (!mCheckBox.isChecked()) {
                            setCheckBox(true);
                            startDmsService();
                        } else {
                            setCheckBox(false);
                    
                            mCheckBoxView.setEnabled(true);
                        }
                        break;
                    case 2: // no memory card
                        if (!mCheckBox.isChecked()) {
                            DmsUtil.showToast(
                                    getApplicationContext(),
                                    getString(R.string.mdms_strings_toast_no_memory_card_txt));
                            mStatusText.setText(R.string.mdms_strings_main_dms_menu_status_desc_no_sd_txt);
                            setCheckBox(true);
                            startDmsService();
                        } else {
                            mStatusText.setText(R.string.mdms_strings_main_dms_menu_status_desc_turned_off_txt);
                            setCheckBox(false);
                            stopDmsService();
                        }
                        break;
                    case 1: // no access point
                        if (!mCheckBox.isChecked()) {
                            // Checking without an access point prompts for wifi but still records
                            // the switch as on and asks the service to start.
                            dispDialog(TURN_ON_WIFI_DIALOG);
                            mStatusText.setText(R.string.mdms_strings_main_dms_menu_status_desc_no_ap_txt);
                            setCheckBox(true);
                            startDmsService();
                        } else {
                            mStatusText.setText(R.string.mdms_strings_main_dms_menu_status_desc_turned_off_txt);
                            setCheckBox(false);
                            stopDmsService();
                        }
                        break;

                    case 10: // connected
                        // When already connected, checking only records the preference, since the
                        // server is running; unchecking stops it and shows turning off until the
                        // next state arrives.
                        if (!mCheckBox.isChecked()) {
                            setCheckBox(true);
                            mCheckBoxView.setEnabled(true);
                         } else {
                            mStatusText.setText(R.string.mdms_strings_main_dms_menu_dms_switch_desc_turning_off_txt);
                            setCheckBox(false);
                            stopDmsService();
                         }
                         break;
                    default:
                        // For unknown or transitional states, including -1 before the first state
                        // is known, the switch only flips the stored preference and stays enabled;
                        // the service is not called.
                        if (!mCheckBox.isChecked()) {
                            setCheckBox(true);
                            mCheckBoxView.setEnabled(true);
                        } else {
                            setCheckBox(false);
                            mCheckBoxView.setEnabled(true);
                        }
                        break;
                }
            }
        }
    };
    
    /**
     * An Listener for PendingListItemClickListener
     */
    private AdapterView.OnItemClickListener mPendingListItemClickListener =
        new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                // A pending client is opened in ClientManagerActivity only when the service
                // accepts updates for it; otherwise the client-limit dialog is shown.
                if (mPendingClientInfoList != null) {
                    mSelectedClientInfoHolder = mPendingClientInfoList.get(position);
                    if (mSelectedClientInfoHolder != null) {
                        if (canUpdateClientInfoHolder()) {
                            long date = mSelectedClientInfoHolder.getLastNotifiedDate();
                            Intent intent = new Intent(DMSMainActivity.this,
                                    ClientManagerActivity.class);
                            intent.putExtra("CLIENT_INFO", mSelectedClientInfoHolder);
                            intent.putExtra("DATE", date);
                            // getItemId returns the position, so the intent type is the row index
                            // as text, for example "2" for the third row.
                            intent.setType(String.valueOf(id));
                            // The activity opens in a new task, clears any copy above it in the
                            // stack, and is kept out of the history.
                            int flags = intent.getFlags()
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_NO_HISTORY;
                            intent.setFlags(flags);
                            startActivity(intent);
                        } else {
                            dispDialog(MAX_CLIENT_DIALOG);
                        }
                    }
                }
            }
        };

    /**
     * An Listener for onRegisteredItemClickListener
     */
    private AdapterView.OnItemClickListener mRegisteredListItemClickListener =
        new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                // Any registered row selects that client and opens the four-item client menu.
                if (mRegisteredClientInfoList != null) {
                    mSelectedClientInfoHolder = mRegisteredClientInfoList.get(position);
                    if (mSelectedClientInfoHolder != null) {
                        dispDialog(CLlENT_MENU_DIALOG);
                    }
                }
            }
        };

    /**
     * Binding callbacks. On connect, the state and both lists are fetched once; later changes
     * arrive through the receivers registered in setReceiver.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {

            mService = IDlnaDmsServerConnectionService.Stub.asInterface(service);

            // initiate view by using server state
            int serverState = -1;
            try {
                if (mService != null) {
                    // If the call fails, the state stays -1, which changes no view and leaves the
                    // switch listener in its default branch.
                    serverState = mService.getServerState();
                }
            } catch (RemoteException e) {
                Log.e(TAG, SUB_TAG + e.toString());
            }
            updateServerStateAndCheckBox(serverState);

            // initiate pending list view
            if (mPendingListAdapter != null) {
                if (mService != null) {
                    if (mPendingClientInfoList != null) {
                        // As in the device receiver, the list is cleared before the fetch, so a
                        // failed call leaves it empty.
                        mPendingClientInfoList.clear();
                    }
                    try {
                        mPendingClientInfoList = mService.getPendingClientInfoHolderList();
                    } catch (RemoteException e) {
                        Log.e(TAG, SUB_TAG + e.toString());
                    }
                    mPendingListAdapter.notifyDataSetChanged();
                }
            }

            // initiate registered list view
            if (mRegisteredListAdapter != null) {
                if (mService != null) {
                    if (mRegisteredClientInfoList != null) {
                        mRegisteredClientInfoList.clear();
                    }
                    try {
                        mRegisteredClientInfoList = mService.getClientInfoHolderList();
                    } catch (RemoteException e) {
                        Log.e(TAG, SUB_TAG + e.toString());
                    }
                    mRegisteredListAdapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Nulling the reference makes every later service call skip until the service binds
            // again.
            mService = null;
        }
    };

    /**
     * Allow sets mode 0 and reject sets mode 2; both clear pending and stamp the change date
     * before the holder is sent to the service. The pending row changes nothing here and instead
     * asks for a temporary allow.
     */
    private View.OnClickListener mPermissionListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (mSelectedClientInfoHolder != null) {
                int mode;
                if (v == mAllowView) {
                    String base = getString(R.string.mdms_strings_perm_res_toast_always_allow_txt);
                    String message = String.format(base, mClientName);
                    DmsUtil.showToast(DMSMainActivity.this.getApplicationContext(), message);
                    mode = 0;
                    mSelectedClientInfoHolder.setPending(false);
                    mSelectedClientInfoHolder.updateLastPermissionChangedDate();
                } else if (v == mRejectView) {
                    String base = getString(R.string.mdms_strings_perm_res_toast_deny_desc_txt);
                    String message = String.format(base, mClientName);
                    DmsUtil.showToast(DMSMainActivity.this.getApplicationContext(), message);
                    mode = 2;
                    mSelectedClientInfoHolder.setPending(false);
                    mSelectedClientInfoHolder.updateLastPermissionChangedDate();
                } else {
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                        mAlertDialog = null;
                    }
                    dispDialog(TEMP_ALLOW_DIALOG);
                    // Returning skips the dismissal below, which would otherwise close the
                    // temporary-allow dialog just stored in mAlertDialog.
                    return;
                }

                mSelectedClientInfoHolder.setModeFlag(mode);

                try {
                    if (mService != null) {
                        mService.updateClientInfoHolder(mSelectedClientInfoHolder, true);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, SUB_TAG + "mPermissionListener#onClick : DmsServer is not active", e);
                }
            }
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        }
    };

    private DialogInterface.OnClickListener mDialogTempPermitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int id) {
            if (mSelectedClientInfoHolder != null) {
                int mode = 0;
                // ClientInfoHolder is pending after temporary allowed
                mSelectedClientInfoHolder.setPending(true);
                mSelectedClientInfoHolder.updateLastPermissionChangedDate();
                mSelectedClientInfoHolder.setModeFlag(mode);

                try {
                    if (mService != null) {
                        mService.updateClientInfoHolder(mSelectedClientInfoHolder, true);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, SUB_TAG + "mPermissionListener#onClick : DmsServer is not active", e);
                }
            }
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }

        }
    };

    /**
     * The registered list is not changed here; it updates only when the device receiver refetches
     * it. The spinner runs for DELETING_TIME either way, even when the service is unbound.
     */
    DialogInterface.OnClickListener mDeleteClientListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int id) {
            if (mSelectedClientInfoHolder != null) {
                try {
                    if (mService != null) {
                        mService.removeClientInfoHolder(mSelectedClientInfoHolder);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, SUB_TAG + e.toString());
                }
            }

            dialog.dismiss();
            mAlertDialog = null;

            dispProgressDialog();
        }
    };

    DialogInterface.OnClickListener mClientNamePositiveListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int id) {
            EditText editText = (EditText) mClientNameDialogView.findViewById(R.id.edit_name);
            String name = editText.getText().toString();
            if (mSelectedClientInfoHolder != null && name != null) {
                // An empty name is ignored and the old name kept; the dialog closes in both cases.
                if (name.length() > 0) {
                    mSelectedClientInfoHolder.setFriendlyName(name);
                    try {
                        if (mService != null) {
                            mService.updateClientInfoHolder(mSelectedClientInfoHolder, true);
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, SUB_TAG + e.toString());
                    }

                }
            }
            dialog.dismiss();
            mAlertDialog = null;
        }
    };

    /**
     * dispDialog has already closed the menu and stored the next dialog, so mAlertDialog is
     * deliberately left alone here; dismissing the menu again only closes an already closed
     * dialog.
     */
    private DialogInterface.OnClickListener mClientMenuListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int id) {
            switch (id) {
            case 0:
                dispDialog(CHANGE_PERMISSION_DIALOG);
                break;
            case 1:
                dispDialog(CHANGE_NAME_DIALOG);
                break;
            case 2:
                dispDialog(DELETE_CLIENT_DIALOG);
                break;
            case 3:
                dispDialog(INFORMATION_DIALOG);
                break;
            default:
                break;

            }
            dialog.dismiss();
        }
    };

    /**
     * Shared cancel handler for back or outside touches: dismisses the dialog and clears the field
     * so onStart won't reshow it.
     */
    DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(final DialogInterface dialog) {
            dialog.dismiss();
            mAlertDialog = null;
        }
    };

    DialogInterface.OnClickListener mGenericListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int id) {
            dialog.dismiss();
            mAlertDialog = null;
        }
    };

    /**
     * Cancelling the welcome counts as seeing it, so it does not return on the next resume.
     */
    DialogInterface.OnCancelListener mFirstTimeCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialog) {
            setIsFirstTimeFalse();
            dialog.dismiss();
            mAlertDialog = null;
        }
    };

    DialogInterface.OnClickListener mFriendlyNamePositiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int id) {
            EditText editText = (EditText) mFriendlyNameDialogView.findViewById(R.id.edit_name);
            String friendlyName = editText.getText().toString();
            if (friendlyName != null) {
                // An unchanged or empty name is ignored. A new name is saved and shown locally
                // even when the service is unbound.
                if (!friendlyName.equals(getFriendlyName())) {
                    if (friendlyName.length() > 0) {
                        setFriendlyName(friendlyName);
                        if (mService != null) {
                            try {
                                // While connected (state 10), the status shows turning off and the
                                // switch is locked until the next state broadcast.
                                if (mServerState == 10) {
                                    mStatusText.setText(R.string.mdms_strings_main_dms_menu_dms_switch_desc_turning_off_txt);
                                    mCheckBoxView.setEnabled(false);
                                }
                                mService.setFriendlyName(friendlyName);
                            } catch (RemoteException e) {
                                Log.e(TAG, SUB_TAG + e.toString());
                            }
                        }

                    }

                }
            }

            dialog.dismiss();
            mAlertDialog = null;
        }
    };

    
    DialogInterface.OnClickListener mTurnOnWifiPositiveListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int id) {

            try {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, e.toString());
            }
            dialog.dismiss();
            mAlertDialog = null;

        }
    };

    /**
     * Moves from the welcome to the help dialog without clearing first_time, so cancelling help
     * brings the welcome back.
     */
    DialogInterface.OnClickListener mHelpPositiveListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int id) {
            dialog.dismiss();
            mAlertDialog = null;
            dispDialog(HELP_DIALOG);
        }
    };

    DialogInterface.OnClickListener mOkToSetFirstTimeFalseListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int id) {
            setIsFirstTimeFalse();
            dialog.dismiss();
            mAlertDialog = null;
        }
    };

    DialogInterface.OnCancelListener mHelpCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialog) {
            dialog.dismiss();
            mAlertDialog = null;
            if (isFirstTime()) {
                dispDialog(FIRST_TIME_DIALOG);
            }
        }
    };

    /**
     * Params must be exactly a Boolean, a Context and a ComponentName in that order; anything else
     * is silently ignored. The package manager call runs off the UI thread, and DONT_KILL_APP
     * keeps the app's process running when the component state changes.
     */
    private class ComponentEnabledSettingAsyncTask extends AsyncTask<Object, Void, Void> {
    
        @Override
        protected Void doInBackground(final Object... params) {
    
            if (params.length == 3
                    && params[0] != null && params[1] != null && params[2] != null
                    && params[0] instanceof Boolean && params[1] instanceof Context
                    && params[2] instanceof ComponentName) {
    
                boolean isChecked = (Boolean) params[0];
                Context contet = (Context) params[1];
                ComponentName receiver = (ComponentName) params[2];
                if (isChecked) {
                    contet.getPackageManager().setComponentEnabledSetting(receiver,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } else {
                    contet.getPackageManager().setComponentEnabledSetting(receiver,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
            }
            return null;
        }
    }
}
