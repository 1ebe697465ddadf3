/*
 * Checks that the first launch of HomeActivity opens WelcomeGuideActivity on page 0 with the
 * first-display flag set, and that a second launch opens nothing. That same intent is then
 * replayed into the guide to walk its pages. Those pages lead either back to the main page or on
 * to DMSMainActivity. The second test builds the guide directly with recorder support flagged. It
 * checks that the recorder section appears and that Back leaves a sub-page before it finishes the
 * guide.
 */
package com.sonyericsson.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.dlna.server.DMSMainActivity;
import com.sonyericsson.dlna.server.DmsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The welcome guide: opened on the first start, its pages and where they lead. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeGuideActivityTest {
    /**
     * The application shadow queues every started activity, and getNextStartedActivity pops them
     * oldest first, so each read below consumes one launch.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartOpensTheGuideWhosePagesLeadToTheMediaServerScreen() {
        Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Intent guide = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WelcomeGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(0, guide.getIntExtra("WELCOME_PAGE_ID", -1));
        assertEquals(1, guide.getIntExtra("WELCOME_FIRST_DISP", -1));
        // This second launch runs against the same application as the first, so the null below
        // shows that the first launch left state that stops the guide from opening again.
        Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertNull("only the first start opens the guide", shadowOf(mApp).getNextStartedActivity());

        // The guide gets the exact intent HomeActivity sent, so its extras (page 0, first display
        // 1) reach onCreate; with no recorder flag, the recorder layout stays GONE.
        WelcomeGuideActivity welcome = Robolectric.buildActivity(WelcomeGuideActivity.class, guide)
                .setup().get();
        assertEquals(View.GONE, welcome.findViewById(R.id.dtcp_guide_layout).getVisibility());

        // Opening this page swaps the content view, so the button is no longer found; Back must
        // then return to the main page instead of finishing.
        welcome.findViewById(R.id.pull_learn_more).performClick();
        assertNull(welcome.findViewById(R.id.pull_learn_more));
        welcome.onBackPressed();
        assertFalse(welcome.isFinishing());
        assertNotNull(welcome.findViewById(R.id.pull_learn_more));

        welcome.findViewById(R.id.dms_learn_more).performClick();
        TextView step5 = welcome.findViewById(R.id.text_view_set_phone_step5);
        // Step 5 must contain the server name that DmsUtil gives for this context, whatever it is
        // set to in the test environment.
        assertTrue(step5.getText().toString().contains(DmsUtil.getFriendlyName(welcome)));
        // This button both launches DMSMainActivity and finishes the guide, and both are asserted.
        welcome.findViewById(R.id.detailed_settings).performClick();
        assertEquals(DMSMainActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void recorderGuideShowsOnlyWhereRecordersAreSupported() {
        // Built by hand instead of through HomeActivity, so IS_BDR_SUPPORTED can be set to true.
        Intent intent = new Intent(mApp, WelcomeGuideActivity.class)
                .putExtra("WELCOME_PAGE_ID", 0).putExtra("IS_BDR_SUPPORTED", true);
        WelcomeGuideActivity welcome = Robolectric.buildActivity(WelcomeGuideActivity.class, intent)
                .setup().get();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.dtcp_guide_layout).getVisibility());

        welcome.findViewById(R.id.dtcp_learn_more).performClick();
        welcome.findViewById(R.id.dtcp_startup_see_detail_button).performClick();
        // The detail dialog is dismissed here, so the Back presses below act on the page and not
        // on the dialog.
        assertTrue(welcome.getDtcpDetailDialog().isShowing());
        welcome.getDtcpDetailDialog().dismiss();

        // The first Back leaves the recorder page and keeps the activity; only the second Back,
        // from the main page, finishes it.
        welcome.onBackPressed();
        assertFalse(welcome.isFinishing());
        welcome.onBackPressed();
        assertTrue(welcome.isFinishing());
    }
}
