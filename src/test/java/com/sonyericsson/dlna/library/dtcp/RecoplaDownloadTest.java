/*
 * Sends a download request intent to DtcpDownloadConnectionService, follows it to the
 * RecoplaDownloadActivity it starts, and checks the dialog that activity shows and the DtcpIpStore
 * rows for the requested content URI. setUp gives each test a running control point and Wi-Fi
 * switched on with no broadcast, creates the service without starting it, and fixes one content
 * URI under HueyNetwork.baseUrl(). Each test sets the Wi-Fi security before calling request().
 * Every wait alternates main-looper time with real sleeps, so work on other threads also gets real
 * time.
 */
package com.sonyericsson.dlna.library.dtcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.draratro.huey.dlna.HueyNetwork;
import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.library.TestNetwork;
import com.sonyericsson.dtcpctrl.DtcpIpStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** A download request handed over by the recorder app, through the DTCP-IP service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecoplaDownloadTest {

    /**
     * The UDN that each request names as the sending device.
     */
    private static final String RECORDER = "uuid:5c9a3f00-0002-1010-8000-0011a0000002";

    private Application mApp;
    private ServiceController<DtcpDownloadConnectionService> mService;
    private String mContentUri;
    private ActivityController<RecoplaDownloadActivity> mActivity;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        stubhost.StubHost.install(mApp);
        // From here on, any bind of UpnpServiceCp receives the binder of the service started here.
        TestNetwork.startControlPoint(mApp);
        // With broadcast false, only the Wi-Fi state is set and no sticky NETWORK_STATE_CHANGED
        // broadcast is sent.
        TestNetwork.setWifi(mApp, true, false);
        // Only created here; each call to request() sends its own startCommand.
        mService = Robolectric.buildService(DtcpDownloadConnectionService.class).create();
        // The same URI is the request's content URI and the bdr_uri that queued() matches, so the
        // store checks only see rows for this request.
        mContentUri = HueyNetwork.baseUrl() + "/media/garden.mp4";
    }

    /**
     * Runs up to 100 rounds of 100 ms looper time plus 20 ms sleep, which is at most 10 s of
     * looper time and about 2 s of wall time. The condition is evaluated once more afterwards, so
     * the assertion reports its final value under the given message.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * The recorder app's request reaches the service, which starts the activity once the DTCP-IP
     * service is bound; the activity runs its checks and shows its dialog.
     */
    private Dialog request() throws Exception {
        // The dialog that was latest before this request, so the wait below accepts only a dialog
        // shown by this request; it matters when one test calls request() twice.
        Dialog before = ShadowDialog.getLatestDialog();
        Intent request = new Intent(mApp, DtcpDownloadConnectionService.class)
                .putExtra("com.sonyericsson.dlna.intent.extra.DTCPIP_UDN", RECORDER)
                .putExtra("com.sonyericsson.dlna.intent.extra.DTCPIP_ITEM_ID", "R11")
                .putExtra("com.sonyericsson.dlna.intent.extra.DTCPIP_CONTENT_URI", mContentUri)
                .putExtra("com.sonyericsson.dlna.intent.extra.DTCPIP_DEVICE_NAME", "Study Recorder")
                .putExtra("com.sonyericsson.dlna.intent.extra.DTCPIP_TITLE", "Evening News");
        mService.withIntent(request).startCommand(0, 1);
        // peek leaves the intent queued and the next line consumes it, so a second request only
        // sees its own start.
        waitFor("activity started", () -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(RecoplaDownloadActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric does not launch started activities itself, so the captured intent is built
        // into the activity and taken through setup().
        mActivity = Robolectric.buildActivity(RecoplaDownloadActivity.class, started).setup();
        waitFor("dialog shown", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the android.R.id.message view, which is where AlertDialog puts its message text.
     */
    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The caller must close the returned cursor, as the try-with-resources blocks do.
     */
    private Cursor queued() {
        return mApp.getContentResolver().query(DtcpIpStore.EXTERNAL_CONTENT_URI, null,
                "bdr_uri = ?", new String[] {mContentUri}, null);
    }

    @Test
    public void aRequestOnSecuredWifiAsksBeforeCopyingARecordingOfUnknownCopyCount()
            throws Exception {
        TestNetwork.setWifiSecurity(mApp, true);
        Dialog note = request();
        // the checks passed: the recording does not say how many copies it allows
        assertEquals(mApp.getString(R.string.bdr_move_popup_unknow_copy_count_txt), message(note));
        // The note carries a positive button, so the user can confirm the copy.
        assertNotNull(((AlertDialog) note).getButton(AlertDialog.BUTTON_POSITIVE));
        // While the note is waiting for an answer, nothing has been queued for this URI.
        try (Cursor c = queued()) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void checksRefuseUnsecuredWifiAndARecordingAlreadyWaiting() throws Exception {
        TestNetwork.setWifiSecurity(mApp, false);
        Dialog error = request();
        assertEquals(mApp.getString(R.string.bdr_move_dialog_nonsecured_wifi_error_txt),
                message(error));

        // The second request fails the other check: Wi-Fi is now secured, but a row with this
        // bdr_uri is already in STATUS_WAIT.
        TestNetwork.setWifiSecurity(mApp, true);
        ContentValues waiting = new ContentValues();
        waiting.put("bdr_uri", mContentUri);
        waiting.put("download_state", DtcpIpStore.STATUS_WAIT);
        mApp.getContentResolver().insert(DtcpIpStore.EXTERNAL_CONTENT_URI, waiting);
        error = request();
        assertEquals(mApp.getString(R.string.bdr_move_dialog_already_waiting_error_txt),
                message(error));
        // The count is still 1, so the refused request added no row; only the row inserted above
        // is there.
        try (Cursor c = queued()) {
            assertEquals(1, c.getCount());
        }
    }

    /** The user leaves the download screen while its note is showing. */
    @Test
    public void leavingTheScreenTakesItsNoteAway() throws Exception {
        TestNetwork.setWifiSecurity(mApp, true);
        Dialog note = request();
        mActivity.destroy();
        // Runs whatever the destroy posted to the main looper before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("note still showing", note.isShowing());
    }
}
