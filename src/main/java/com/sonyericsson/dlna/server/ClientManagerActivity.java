/*
 * Shows a client's name and the time passed in the launching intent, and lets the user choose that
 * client's mode, which is then saved through the bound server service. The first button sets mode
 * 0 and clears pending, the third sets mode 2 and clears pending, and the second confirms in a
 * dialog before setting mode 0 with pending left true. Each choice stamps the permission-change
 * date; a successful save cancels the client's notification and finishes, while a failed one shows
 * a server-not-running dialog. The service is bound in onStart and unbound in onStop, and the id
 * of an open dialog carries across configuration changes.
 */
package com.sonyericsson.dlna.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sonyericsson.dlna.R;

public class ClientManagerActivity extends Activity {

    public static final String CLIENT_INFO = "CLIENT_INFO";
    public static final String DATE = "DATE";

    private static final String TAG = "SemcDlnaMediaServer";
    private static final String SUB_TAG = "ClientManagerActivity: ";
    private static final int TEMP_ALLOW_DIALOG = 1;
    private static final int DMS_NOT_RUNNING_DIALOG = 2;
    private ClientInfoHolder mClientInfo = null;
    private long mDate = 0L;
    private AlertDialog mAlertDialog = null;
    /**
     * -1 means there is no dialog to restore; otherwise it holds the dialog id to show again after
     * the activity is recreated.
     */
    private int mRetainedDialogId = -1;
    /**
     * Null until the connection is made and after it drops; saves fail while it is null.
     */
    private IDlnaDmsServerConnectionService mService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMemberFrom(getIntent());
        // finish() in setMemberFrom does not stop onCreate, so views are built only when a holder
        // arrived.
        if (mClientInfo != null) {
            initiateViews();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the open dialog id to the next instance, which reads it back in initiateViews.
        return Integer.valueOf(mRetainedDialogId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mService stays null until onServiceConnected runs, so a button pressed before then gets
        // the not-running dialog.
        DmsUtil.bindServerService(this, mConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        DmsUtil.unbindServerService(this, mConnection);
        // The dialog is dismissed here so no window outlives the activity; mRetainedDialogId is
        // left as is so a recreated instance can show it again.
        if (mAlertDialog != null) {
            if (mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }
            mAlertDialog = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setMemberFrom(Intent intent) {
        mClientInfo = intent.getParcelableExtra(CLIENT_INFO);
        // Keeps 0 when the intent has no date.
        mDate = intent.getLongExtra(DATE, mDate);
        if (mClientInfo == null) {
            finish();
        }
    }

    private void closeActivity() {
        finish();
    }

    private void initiateViews() {
        setContentView(R.layout.server_access_block_view);
        TextView clientName = (TextView) findViewById(R.id.client_name);
        // getClientName needs mClientInfo, which is non-null here because initiateViews runs only
        // after that check.
        clientName.setText(getClientName());

        TextView dateText = (TextView) findViewById(R.id.date);
        String base = getString(R.string.mdms_strings_perm_sel_attempted_txt);
        String date = DmsUtil.convertTimeToString(getApplicationContext(), mDate);
        String message = String.format(base, date);
        dateText.setText(message);

        Button button1 = (Button) findViewById(R.id.allways_allow);
        button1.setOnClickListener(mPermitButtonListener);

        Button button2 = (Button) findViewById(R.id.allways_ask);
        button2.setOnClickListener(mTempPermitButtonListener);

        Button button3 = (Button) findViewById(R.id.allways_deny);
        button3.setOnClickListener(mRejectButtonListener);

        // Restores a dialog that was open before a configuration change.
        Integer dialogId = (Integer) getLastNonConfigurationInstance();
        if (dialogId != null && dialogId.intValue() != -1) {
            dispDialog(dialogId.intValue());
        }
    }
    
    private View.OnClickListener mPermitButtonListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Mode 0 with pending cleared; the toast, notification cancel and close happen only
            // after the service accepted the change.
            mClientInfo.setModeFlag(0);
            mClientInfo.setPending(false);
            mClientInfo.updateLastPermissionChangedDate();

            if (!saveClientInfo()) {
                dispDialog(DMS_NOT_RUNNING_DIALOG);
            } else {
                String base = getString(R.string.mdms_strings_perm_res_toast_always_allow_txt);
                String message = String.format(base, getClientName());
                DmsUtil.showToast(getApplicationContext(), message);
                cancelNotification();
                closeActivity();
            }
        }
    };

    private View.OnClickListener mTempPermitButtonListener = new View.OnClickListener() {

        public void onClick(View v) {
            dispDialog(TEMP_ALLOW_DIALOG);
        }
    };

    private View.OnClickListener mRejectButtonListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Mode 2 with pending cleared; same save-then-close sequence as the first button.
            mClientInfo.setModeFlag(2);
            mClientInfo.setPending(false);
            mClientInfo.updateLastPermissionChangedDate();

            if (!saveClientInfo()) {
                dispDialog(DMS_NOT_RUNNING_DIALOG);
            } else {
                String base = getString(R.string.mdms_strings_perm_res_toast_deny_desc_txt);
                String message = String.format(base, getClientName());
                DmsUtil.showToast(getApplicationContext(), message);
                cancelNotification();
                closeActivity();
            }
        }
    };

    /**
     * Records id before showing so onRetainNonConfigurationInstance can hand it over; each
     * listener that closes a dialog resets it to -1.
     */
    private void dispDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String base;
        String message;
        switch (id) {
        case TEMP_ALLOW_DIALOG:

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(getString(R.string.mdms_strings_perm_res_dialog_temp_allow_title_txt));
            base = getString(R.string.mdms_strings_perm_res_dialog_temp_allow_desc_txt);
            message = String.format(base, getClientName());
            builder.setMessage(message);
            builder.setOnCancelListener(mCancelListenerWithoutClose);
            builder.setPositiveButton(android.R.string.ok, mDialogTempPermitListener);
            break;

        case DMS_NOT_RUNNING_DIALOG:

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(getString(R.string.mdms_strings_perm_res_temp_dms_off_title_txt));
            base = (getString(R.string.mdms_strings_perm_res_temp_dms_off_msg_txt));
            message = String.format(base, getClientName());
            builder.setMessage(message);
            builder.setOnCancelListener(mCancelListenerNothingToDo);
            builder.setOnKeyListener(mBackKeylListener); // back key is consumed
            builder.setPositiveButton(android.R.string.ok, mGenericListener);
            break;

        default:
            break;
        }
        mRetainedDialogId = id;
        mAlertDialog = builder.show();
    }

    private DialogInterface.OnClickListener mDialogTempPermitListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int id) {
            mClientInfo.setModeFlag(0);
            // Same mode as the first button, but pending stays true.
            mClientInfo.setPending(true);
            mClientInfo.updateLastPermissionChangedDate();

            // On failure the not-running dialog takes over and the activity stays open.
            if (!saveClientInfo()) {
                dispDialog(DMS_NOT_RUNNING_DIALOG);
                dialog.dismiss();
                mAlertDialog = null;
            } else {
                cancelNotification();
                dialog.dismiss();
                mAlertDialog = null;
                mRetainedDialogId = -1;
                finish();
            }

        }
    };

    private DialogInterface.OnCancelListener mCancelListenerWithoutClose = new DialogInterface.OnCancelListener() {
        // Cancelling returns to the three buttons and clears the retained id so the dialog is not
        // shown again after recreation.
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            mAlertDialog = null;
            mRetainedDialogId = -1;
        }
    };

    private DialogInterface.OnKeyListener mBackKeylListener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Consume the back key so the dialog is not cancelled by it.
            return keyCode == KeyEvent.KEYCODE_BACK;
        }
    };

    private DialogInterface.OnCancelListener mCancelListenerNothingToDo = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
        }
    };
    
    private DialogInterface.OnClickListener mGenericListener = new DialogInterface.OnClickListener() {
        // OK on the not-running dialog closes the activity without saving anything.
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            mAlertDialog = null;
            mRetainedDialogId = -1;
            finish();
        }
    };
    
    private void cancelNotification() {
        try {
            if(mService != null) {
                // The notification is identified by the client's MAC address.
                mService.cancelNotification(mClientInfo.getMacAddress());
            }
        } catch (RemoteException e) {
            Log.e(TAG, SUB_TAG + "cancelNotification : DmsServer is not active", e);
        }
    }

    /**
     * Falls back to the MAC address when the friendly name is null or empty.
     */
    private String getClientName() {
        String clientName;
        clientName = mClientInfo.getFriendlyName();
        if (clientName == null || clientName.length() == 0) {
            clientName = mClientInfo.getMacAddress();
        }
        return clientName;
    }

    private boolean saveClientInfo() {
        boolean succeeded = false;
        try {
            if (mService != null) {
                // False covers both a missing connection and a RemoteException, and both lead
                // callers to the not-running dialog.
                succeeded = mService.updateClientInfoHolder(mClientInfo, false);
            }
        } catch (RemoteException e) {
            Log.e(TAG, SUB_TAG + "saveClientInfo : DmsServer is not active", e);
        }
        return succeeded;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // asInterface turns the binder into the interface used by saveClientInfo and
            // cancelNotification.
            mService = IDlnaDmsServerConnectionService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            // Later saves then fail and show the not-running dialog until a new connection is
            // made.
            mService = null;
        }
    };
}
