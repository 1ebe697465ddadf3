/*
 * Shows a help guide of four pages inside one activity, swapping the whole layout instead of
 * starting new activities. onCreate takes the starting page, a first-display flag and a
 * BD-recorder flag from the intent extras. switchViews then builds the chosen page, binds its
 * buttons and action bar, and records the page in mPageId. Buttons on the main page open the
 * play-on, set-phone and DTCP pages; the set-phone page can launch DMSMainActivity, and the DTCP
 * page opens a details dialog. Back and the home button return to the main page, but close the
 * activity when it is already showing or was opened directly on the set-phone page.
 */
package com.sonyericsson.dlna;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sonyericsson.dlna.common.DeviceCategory;
import com.sonyericsson.dlna.common.DialogUtil;
import com.sonyericsson.dlna.library.LibraryUtil;
import com.sonyericsson.dlna.server.DMSMainActivity;
import com.sonyericsson.dlna.server.DmsUtil;

/**
 * Welcome guide activity class. Show welcome page content according to specific page id.
 * 
 */
public class WelcomeGuideActivity extends Activity {
    private static final String TAG = "SemcDlna: WelcomeGuideActivity: ";

    /**
     * Subpage id for welcome guide main page view.
     */
    public static final int WELCOME_GUIDE = 0;

    /**
     * Subpage id for set phone view.
     */
    public static final int SET_PHONE_GUIDE = 2;

    // Disable / enable logging on the method level..
    private static final boolean FUNCTION = true;

    /**
     * View id used to identify the defined sub view. Subview shown depends on value of this ID.
     */
    private int mPageId = WELCOME_GUIDE;

    /**
     * Button launching the DMS settings.
     */
    private Button mSettingButton;

    /**
     * Main-page buttons; they are looked up again each time that page is built, because
     * setContentView replaces the previous view tree.
     */
    private Button mDMSLearnMore;

    private Button mPullLearnMore;

    /**
     * Indicate having come from DMS page or not.
     */
    private boolean mIsFromDMS = false;

    /**
     * ActionBar.
     */
    private ActionBar mActionBar;

    /**
     * Button on welcome guide view, clicking this button shows the dtcp guide view.
     */
    private Button mDtcpLearnMore;

    /**
     * Button on dtcp guide view, clicking this button shows the detail information dialog.
     */
    private Button mDtcpSeeDetailButton;

    /**
     * LinearLayout containing the dtcp guide.
     */
    private LinearLayout mDtcpGuideLayout;

    /**
     * Indicates if BD recorder is supported, taken from the intent extras.
     */
    private Boolean mIsBDRSupported;

    /**
     * Last details dialog shown from the DTCP page; it stays null until a dialog is first built
     * and is exposed by getDtcpDetailDialog.
     */
    private AlertDialog mDtcpDetailDlg = null;

    /**
     * The PlayOn sub view id.
     */
    public static final int PLAY_ON_GUIDE = 1;

    /**
     * Subpage id for dtcp guide view.
     */
    public static final int DTCP_GUIDE = 3;

    /**
     * Indicates if it is the first time the tutorial is shown or not.
     */
    private int mFirstTimeFlag = 0;

    /**
     * At first time active View was shown or not.
     */
    public static final int FIRST_TIME_DISP = 1;

    /**
     * Change the action bar title and the ativity Layout view.
     *
     * @param id
     *            Page ID.
     */
    private void switchViews(final int id) {
        if (FUNCTION) {
            Log.v(TAG, "switchViews/in");
        }

        // Each case calls setContentView, which discards the previous page's views and listeners,
        // so the new page's buttons must be found and bound again.
        switch (id) {
        case WELCOME_GUIDE:
            initiateWelcomeGuideViews();
            break;

        case PLAY_ON_GUIDE:
            initiatePlayOnViews();
            break;

        case SET_PHONE_GUIDE:
            initiateSetPhoneViews();
            break;

        case DTCP_GUIDE:
            initiateDtcpViews();
            break;

        // An unknown id keeps the current layout but is still stored. For example, page id 5 in
        // the extras makes onCreate show no page content, and back then switches to the main page.
        default:
            break;
        }
        // Recorded after the page is built, so back, home and configuration changes all act on the
        // page now showing.
        mPageId = id;
    }

    /**
     * Initiate welcome guide main view.
     */
    private void initiateWelcomeGuideViews() {
        // initialize top level view.
        setContentView(R.layout.welcome_guide_view);

        mDMSLearnMore = (Button) findViewById(R.id.dms_learn_more);
        mDMSLearnMore.setOnClickListener(mDMSLearnMoreClickListener);
        mPullLearnMore = (Button) findViewById(R.id.pull_learn_more);
        mPullLearnMore.setOnClickListener(mPullLearnMoreClickListener);

        // Both branches set the same display options; only the title differs between the first
        // display (flag equal to FIRST_TIME_DISP, 1) and later ones, including the default 0.
        if (mFirstTimeFlag == FIRST_TIME_DISP) {
            if (mActionBar != null) {
                mActionBar.setTitle(R.string.dlna_strings_startup_welcome_txt);
                mActionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP
                        | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            }

        } else {
            if (mActionBar != null) {
                mActionBar.setTitle(R.string.dlna_strings_startup_welcome_2nd_time_txt);
                mActionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP
                        | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            }
        }
        DeviceCategory.Category deviceCategory = DeviceCategory.getDeviceCategory();
        // Only the three tablet categories replace the pull image; any other category keeps the
        // image set in the layout.
        if (deviceCategory == DeviceCategory.Category.TABLET_DUAL) {
            ((ImageView) findViewById(R.id.pull_guide_image))
                    .setImageResource(R.drawable.dlna_welcome_pic_pull_duel_icn);
        } else if (deviceCategory == DeviceCategory.Category.TABLET_SINGLE ||
                deviceCategory == DeviceCategory.Category.TABLET_POLLUX) {
            ((ImageView) findViewById(R.id.pull_guide_image))
                    .setImageResource(R.drawable.dlna_welcome_pic_pull_single_icn);
        }
        // Boolean.TRUE.equals also covers the null left when the intent had no extras. The DTCP
        // section is shown and its button bound only when the extra was true.
        if (Boolean.TRUE.equals(mIsBDRSupported)) {
            mDtcpLearnMore = (Button) findViewById(R.id.dtcp_learn_more);
            mDtcpLearnMore.setOnClickListener(mDtcpButtonClickListener);
            mDtcpGuideLayout = (LinearLayout) findViewById(R.id.dtcp_guide_layout);
            mDtcpGuideLayout.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Initiate playOn view.
     */
    private void initiatePlayOnViews() {
        setContentView(R.layout.playon);
        if (mActionBar != null) {
            // Tablets and phones get different titles, and the display options drop the logo and
            // home icon shown on the main page.
            if (LibraryUtil.isCurrentDeviceTablet()) {
                mActionBar.setTitle(R.string.dlna_strings_wm_startup_pull_divider_txt);
            } else {
                mActionBar.setTitle(R.string.dlna_strings_startup_help_dialog_pull_title_txt);
            }
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }
    }

    private void initiateSetPhoneViews() {
        setContentView(R.layout.setphone);
        // Replace %s in strings with the current friendly name
        TextView tv = (TextView) findViewById(R.id.text_view_set_phone_step5);
        // The step-five text is a format string filled with the current friendly name from
        // DmsUtil, so rebuilding this page, as a configuration change does, shows the latest name.
        String step5Stringres = getString(R.string.dlna_strings_startup_media_server_step5_txt);
        String friendlyName = DmsUtil.getFriendlyName(this);
        String step5String = String.format(step5Stringres, friendlyName);
        tv.setText(step5String);
        mSettingButton = (Button) findViewById(R.id.detailed_settings);
        mSettingButton.setOnClickListener(mSettingButtonClickListener);
        if (mActionBar != null) {
            if (LibraryUtil.isCurrentDeviceTablet()) {
                mActionBar.setTitle(R.string.dlna_strings_nophone_startup_help_dialog_server_title_txt);
            } else {
                mActionBar.setTitle(R.string.dlna_strings_startup_help_dialog_server_title_txt);
            }
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        }
    }

    private void initiateDtcpViews() {
        setContentView(R.layout.dtcp_guide);

        mDtcpSeeDetailButton = (Button) findViewById(R.id.dtcp_startup_see_detail_button);
        mDtcpSeeDetailButton.setOnClickListener(mDtcpSeeDetailViewOnClickListener);

        if (mActionBar != null) {
            mActionBar.setTitle(R.string.dlna_strings_startup_help_dialog_bdr_title_txt);
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }
    }

    private OnClickListener mPullLearnMoreClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (FUNCTION) {
                Log.v(TAG, "mPullLearnMoreClickListener#onClick");
            }
            // Switches in place rather than starting an activity, so back from the play-on page
            // comes back here through onBackPressed.
            switchViews(PLAY_ON_GUIDE);
        }

    };

    private OnClickListener mDMSLearnMoreClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (FUNCTION) {
                Log.v(TAG, "mDMSLearnMoreClickListener#onClick");
            }
            switchViews(SET_PHONE_GUIDE);
        }
    };

    /**
     * The onclick listener of the setting button.
     */
    private OnClickListener mSettingButtonClickListener = new OnClickListener() {

        /**
         * On click lisener.
         * 
         * @param view
         *            View of button
         */
        @Override
        public void onClick(View view) {
            Intent startIntent = null;
            if (FUNCTION) {
                Log.v(TAG, "mSettingButtonClickListener#onClick");
            }
            try {
                // Opens the DMS main screen and then finishes this guide, so back from there does
                // not return to it; if startActivity throws ActivityNotFoundException, finish is
                // skipped and the guide stays open.
                startIntent = new Intent(WelcomeGuideActivity.this, DMSMainActivity.class);
                startActivity(startIntent);
                finish();
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, e.toString());
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (FUNCTION) {
            Log.v(TAG, "onCreate/in");
        }
        // Show the Up button in the action bar.
        mActionBar = getActionBar();
        if (null != mActionBar) {
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        }
        // Without extras the defaults remain: the main page, flag 0 and a null mIsBDRSupported,
        // which keeps the DTCP section hidden.
        Bundle mBundle = getIntent().getExtras();
        if (null != mBundle) {
            // Missing keys in a non-null bundle read as 0 and false, that is, the main page, the
            // later-display title and no DTCP section.
            mPageId = mBundle.getInt("WELCOME_PAGE_ID");
            mFirstTimeFlag = mBundle.getInt("WELCOME_FIRST_DISP");
            mIsBDRSupported = mBundle.getBoolean("IS_BDR_SUPPORTED");
        }
        // Example: opened with page id 2, back and home finish the activity from the set-phone
        // page. Reached from the main page instead, mIsFromDMS stays false and back returns to the
        // main page.
        if (SET_PHONE_GUIDE == mPageId) {
            mIsFromDMS = true;
        }
        switchViews(mPageId);
    }

    @Override
    public void onBackPressed() {
        if (FUNCTION) {
            Log.v(TAG, "onBackPressed/in");
        }
        // Uses the same rule as the home case in onOptionsItemSelected; keep the two in step.
        if (mPageId == WELCOME_GUIDE || mIsFromDMS) {
            finish();
        } else {
            switchViews(WELCOME_GUIDE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (FUNCTION) {
            Log.v(TAG, "onConfigurationChanged/in");
        }
        // Android calls this only for changes the activity declares it handles, and then does not
        // recreate it. The current page is therefore rebuilt here to load layouts and strings for
        // the new configuration.
        switchViews(mPageId);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        // The superclass result is ignored; only the home item is reported as consumed, and every
        // other item returns false.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case android.R.id.home:
            if (mPageId == WELCOME_GUIDE || mIsFromDMS) {
                finish();
            } else {
                switchViews(WELCOME_GUIDE);
            }
            consumed = true;
            break;
        default:
            break;
        }
        return consumed;
    }

    private OnClickListener mDtcpButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, TAG + "mDtcpButtonClickListenerr#onClick : <in>");
            switchViews(DTCP_GUIDE);
            Log.d(TAG, TAG + "mDtcpButtonClickListenerr#onClick : <out>");

        }
    };

    /**
     * Show detail information dialog.
     */
    private OnClickListener mDtcpSeeDetailViewOnClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (FUNCTION) {
                Log.d(TAG, "mDtcpSeeDetailViewOnClickListener#onClick in");
            }
            // create a dialog containing all the detail information.
            if (v != null) {
                final String przDlgTitle = v.getContext().getString(
                        R.string.dlna_strings_startup_help_dialog_bdr_setup_title_txt);

                // The details layout is inflated without a parent so that its root can be handed
                // to the dialog as a standalone content view; the cast requires dtcp_guide_detail
                // to have a ScrollView root.
                final ScrollView scrollView = (ScrollView) ((LayoutInflater) v.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.dtcp_guide_detail, null);

                AlertDialog linkDialog = DialogUtil.buildupInfoDialogWithOkButton(v.getContext(),
                        przDlgTitle, android.R.drawable.ic_dialog_info, scrollView);
                // When the builder returns null, nothing is shown and mDtcpDetailDlg keeps its
                // previous dialog or null.
                if (linkDialog != null) {
                    mDtcpDetailDlg = linkDialog;
                    linkDialog.show();
                }

            } else {
                Log.e(TAG, "mDtcpSeeDetailViewOnClickListener#onClick fail: view is nul");
            }
            if (FUNCTION) {
                Log.d(TAG, "mDtcpSeeDetailViewOnClickListener#onClick out");
            }

        }
    };

    /**
     * Returns the most recent details dialog, or null if none was built; each click builds a new
     * dialog and replaces this reference.
     */
    public AlertDialog getDtcpDetailDialog() {
        return mDtcpDetailDlg;
    }

}
