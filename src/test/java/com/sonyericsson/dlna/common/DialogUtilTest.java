/*
 * Tests the DialogUtil factory methods on a plain Activity. Each test builds a dialog, shows it,
 * and reads its message view and its title through the dialog shadow. It then clicks a button and
 * checks what followed: the shared OK runnable ran, the dialog closed, or the activity finished
 * with a result. mRuns counts calls of that runnable, so a test can tell whether the positive
 * action fired.
 */
package com.sonyericsson.dlna.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilTest {

    /**
     * A fresh activity is built in setUp for each test, so a finishing activity in one test never
     * affects another.
     */
    private Activity mActivity;
    /**
     * JUnit makes a new test instance for each test, so this counter starts at 0 every time.
     */
    private final AtomicInteger mRuns = new AtomicInteger();
    private final Runnable mOnOk = new Runnable() {
        @Override
        public void run() {
            mRuns.incrementAndGet();
        }
    };

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * AlertDialog puts its message text in the android.R.id.message view, which exists only after
     * show() has built the content.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * AlertDialog delivers the button callback and its own dismissal as main-looper messages, so
     * idle() runs them before the caller asserts.
     */
    private static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alertDialog_showsTextsAndRunsOkAction() {
        // The final argument is true here and the negative button is visible; in the second dialog
        // below, with false, the negative button is GONE and Back does not close it.
        Dialog dialog = DialogUtil.setupAlertDialog(mActivity, android.R.string.dialog_alert_title,
                "Members are full", mOnOk, false, true);
        dialog.show();

        assertEquals("Members are full", message(dialog));
        assertEquals(mActivity.getString(android.R.string.dialog_alert_title),
                shadowOf(dialog).getTitle().toString());
        assertEquals(View.VISIBLE, ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // The positive button must run mOnOk exactly once and dismiss, so the count goes from 0 to
        // 1.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, mRuns.get());
        assertFalse(dialog.isShowing());
        // Not cancelable: Back leaves it up.
        Dialog again = DialogUtil.setupAlertDialog(mActivity, 0, "x", mOnOk, false, false);
        again.show();
        again.onBackPressed();
        assertTrue(again.isShowing());
        assertEquals(View.GONE, ((AlertDialog) again).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void cancelButton_doesNotRunOkAction() {
        // Only the negative button is pressed, so the OK runnable must not run (count stays 0),
        // yet the dialog still closes.
        Dialog dialog = DialogUtil.setupNasneHomeDialog(mActivity, "Home", "Open the home page?", mOnOk,
                true, true);
        dialog.show();

        assertEquals("Home", shadowOf(dialog).getTitle().toString());
        assertEquals("Open the home page?", message(dialog));
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, mRuns.get());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void finishingErrorDialog_finishesActivityWithResult() {
        // The last argument, 7, comes back as the activity's result code once OK finishes it.
        Dialog dialog = DialogUtil.setupFinishingErrorAlertDialog(mActivity,
                android.R.string.dialog_alert_title, android.R.string.httpErrorBadUrl, false, 7);
        dialog.show();

        assertEquals(mActivity.getString(android.R.string.httpErrorBadUrl), message(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(mActivity.isFinishing());
        assertEquals(7, shadowOf(mActivity).getResultCode());
    }

    @Test
    public void errorAndInfoDialogs_showTextsAndCloseOnOk() {
        // The error dialog's OK runs the given runnable, as the alert dialog's does.
        Dialog error = DialogUtil.setupErrorAlertDialog(mActivity, android.R.string.dialog_alert_title,
                android.R.string.httpErrorBadUrl, mOnOk);
        error.show();
        assertEquals(mActivity.getString(android.R.string.httpErrorBadUrl), message(error));
        click(error, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, mRuns.get());

        // This overload takes only resource ids and no action; OK simply closes it.
        AlertDialog info = DialogUtil.buildupInfoDialogWithOkButton(mActivity,
                android.R.string.dialog_alert_title, android.R.string.httpErrorUnsupportedScheme);
        info.show();
        assertEquals(mActivity.getString(android.R.string.httpErrorUnsupportedScheme), message(info));
        click(info, DialogInterface.BUTTON_POSITIVE);
        assertFalse(info.isShowing());

        TextView content = new TextView(mActivity);
        content.setText("Details");
        // This overload takes a title string, an icon and a custom view; isShown is true only when
        // the view is attached and visible in the shown dialog.
        AlertDialog detail = DialogUtil.buildupInfoDialogWithOkButton(mActivity, "Programme",
                android.R.drawable.ic_dialog_info, content);
        detail.show();
        assertEquals("Programme", shadowOf(detail).getTitle().toString());
        assertTrue(content.isShown());
        // Neither info dialog finishes the host, unlike the finishing error dialog above.
        assertFalse(mActivity.isFinishing());
    }
}
