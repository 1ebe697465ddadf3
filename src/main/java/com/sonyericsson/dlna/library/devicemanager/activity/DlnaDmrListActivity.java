/*
 * Renderer variant of the device list that hosts the list inside an AlertDialog whose custom title
 * carries the progress circle. initializeView builds the dialog, then its body, shows it and
 * starts the search timeout. The Cancel button and the back key both re-store the saved device's
 * details, report RESULT_CANCELED and finish.
 */
package com.sonyericsson.dlna.library.devicemanager.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sonyericsson.dlna.R;

/**
 * Activity which shows Dmr devices.
 *
 */
public class DlnaDmrListActivity extends DlnaDeviceListActivity {

    private static final String TAG = "SemcDlnaPlayer";

    public static final String SUB_TAG = "DlnaDmrListActivity :";

    /**
     * DMR Dialog.
     */
    private AlertDialog mDmrDialog;

    /**
     * Layout inflater for dialog.
     */
    private LayoutInflater mTitleInflater;

    /**
     * Title View.
     */
    private View mTitleView;

    // Listener for the negative (Cancel) button
    private DialogInterface.OnClickListener onClickListener =
        new DialogInterface.OnClickListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(final DialogInterface dlg, final int arg1) {
            dlg.dismiss();
            // Cancelling still refreshes the stored details of the previously saved device from
            // the current list before returning.
            refreshSavedDeviceInfo();
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    // Listener for Backkey cancel event
    private DialogInterface.OnCancelListener onCancelListener =
        new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(final DialogInterface dlg) {
            // Back-key cancel follows the same steps as the Cancel button.
            dlg.dismiss();
            refreshSavedDeviceInfo();
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog's window from outliving the destroyed activity.
        if (mDmrDialog != null) {
            mDmrDialog.dismiss();
            mDmrDialog = null;
        }
    }

    /**
     * Prepare view for dialog.
     */
    private void prepareView() {
        // DIALOG VIEW
        View mView = getLayoutInflater().inflate(
                R.layout.dlnalib_renderer_dialog_view, null);
        // Zero spacing lets the inflated layout fill the dialog body.
        mDmrDialog.setView(mView, 0, 0, 0, 0);
        mDmrDialog.setInverseBackgroundForced(true);

        // LIST
        mListView = (ListView)mView.findViewById(R.id.dmrlist);
        mTextView = (TextView) mView.findViewById(R.id.empty);
        // With the text set as the list's empty view, the ListView shows the message whenever the
        // adapter has no rows.
        mListView.setEmptyView(mTextView);

        // PROGRESS CIRCLE
        mProgressCircle = (ProgressBar) mTitleView.findViewById(R.id.progresscircle);
        // The circle lives in the title view, so prepareDialog must have inflated mTitleView
        // before this runs.
        mProgressCircle.setVisibility(View.VISIBLE);
    }

    /**
     * Prepare dialog to appear.
     */
    private void prepareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        mDmrDialog = builder.create();
        mDmrDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(android.R.string.cancel), onClickListener);
        mDmrDialog.setOnCancelListener(onCancelListener);

        // TITLE
        mTitleInflater = getLayoutInflater();
        // findViewById may return null here, in which case the title is inflated without a parent;
        // the result becomes the dialog's custom title.
        mTitleView = mTitleInflater.inflate(R.layout.dlnalib_renderer_dialog_title,
                (ViewGroup) findViewById(R.id.dialog_title));
        mDmrDialog.setCustomTitle(mTitleView);
    }

    /** {@inheritDoc} */
    @Override
    protected void initializeView() {
        // prepareView uses mDmrDialog and mTitleView from prepareDialog, and the base onCreate
        // needs mListView set here before it binds the adapter.
        prepareDialog();
        prepareView();
        mDmrDialog.show();
        startTimer();
    }


    /**
     * Sets the device type.
     */
    @Override
    protected void setDeviceType() {
        // Set before prepareDeviceList runs, so the adapter is built for renderers.
        mDeviceType = DEVICE_TYPE_RENDERER;
    }

    /**
     * Set the Ok button enable.
     */
    @Override
    protected void dialogOkButton() {
        // Called from viewStateWifiOff: the Cancel button is relabelled OK while keeping its
        // cancel listener, and getButton returning null is checked.
        if (mDmrDialog != null) {
            Button btn = mDmrDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (btn != null) {
                btn.setText(android.R.string.ok);
                btn.invalidate();
            }
        }
    }
}
