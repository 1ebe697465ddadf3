/*
 * Drives the media server screen under Robolectric against the AppServices and HueyNetwork that
 * are set up fresh for each test. The tests cover four paths: the switch row starts and stops the
 * server, a client's access request waits in a pending list until it is allowed, the server and a
 * registered client are renamed, rejected, shown and deleted, and the switch asks for Wi-Fi when
 * there is none. Most steps click a view, call mServices.settle with a condition and a bound in
 * milliseconds, then assert that same state again. The two helpers at the end read what huey holds
 * through the static DlnaDmsServiceUtil.sDlnaDmsService, cast to IDlnaDmsService.
 */
package com.sonyericsson.dlna.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.huey.dlna.ClientInfo;
import com.draratro.huey.dlna.DlnaDmsService;
import com.draratro.huey.dlna.HueyNetwork;
import com.draratro.huey.dlna.IDlnaDmsService;
import com.sonyericsson.dlna.common.DlnaDmsServiceUtil;
import com.sonyericsson.dlna.AppServices;
import com.sonyericsson.dlna.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The media server screen: its switch runs the phone's server. */
@RunWith(RobolectricTestRunner.class)
public class DMSMainActivityTest {
    /**
     * MAC address of the one client in the second and third tests; hueyClientMode compares it
     * ignoring case.
     */
    private static final String TV_MAC = "00:11:a0:00:01:02";
    private Application mApp;
    private AppServices mServices;

    /**
     * Runs before every test: HueyNetwork is reset, then Wi-Fi, mounted external storage and
     * PREF_FIRST_TIME false are set, and only after that is AppServices.install called, so the
     * services come up with this state already in place.
     */
    @Before
    public void setUp() {
        HueyNetwork.reset();
        mApp = RuntimeEnvironment.getApplication();
        AppServices.setWifi(mApp, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mApp.getSharedPreferences(PreferenceDef.PREF_DEFAULT, 0).edit()
                .putBoolean(PreferenceDef.PREF_FIRST_TIME, false).commit();
        mServices = AppServices.install(mApp);
    }

    /**
     * Shuts down whichever AppServices mServices holds at the end; the second test reassigns it,
     * so this stops the reinstalled one.
     */
    @After
    public void tearDown() {
        mServices.shutdown();
        HueyNetwork.reset();
    }

    @Test
    public void switchStartsAndStopsTheServerWithItsNotification() throws Exception {
        // setup() takes the activity through create, start and resume; with nothing turned on yet,
        // the summary should show the off text and the box should be unchecked.
        DMSMainActivity activity = Robolectric.buildActivity(DMSMainActivity.class).setup().get();
        TextView summary = activity.findViewById(R.id.summary);
        CheckBox checkBox = activity.findViewById(R.id.checkbox);
        String off = activity.getString(R.string.mdms_strings_main_dms_menu_status_desc_turned_off_txt);
        // contentEquals is used because getText returns a CharSequence that need not be a String,
        // so equals could be false for the same text.
        mServices.settle(2000, () -> off.contentEquals(summary.getText()));
        assertEquals(off, summary.getText().toString());
        assertFalse(checkBox.isChecked());

        // The click goes to the row checkbox_view, not to the CheckBox; the box's checked state is
        // only read back afterwards.
        activity.findViewById(R.id.checkbox_view).performClick();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait also needs the row to be enabled again, because the third test shows the row
        // disabled while the server restarts; the asserts below should only run once the change
        // has finished.
        mServices.settle(5000, () -> shadowOf(nm).getNotification(4660) != null
                && activity.findViewById(R.id.checkbox_view).isEnabled());

        assertTrue(checkBox.isChecked());
        assertTrue(DmsUtil.getCheckBox(mApp));
        assertNotNull(shadowOf(nm).getNotification(4660));
        String on = activity.getString(R.string.mdms_strings_main_dms_menu_status_desc_turned_on_txt);
        // Only the part of the on text before its first '%' is compared, because the rest is a
        // placeholder; for a text such as 'On: %s' that part is 'On: '. A text with no '%' makes
        // indexOf give -1, and then substring throws.
        assertTrue(summary.getText().toString().startsWith(on.substring(0, on.indexOf('%'))));

        // left running for over a minute, huey's status is broadcast once a change
        for (int i = 0; i < 4; i++) {
            // Four rounds of a settle plus 20 seconds of idling add up to 80 seconds on the main
            // looper's clock, which is past the minute named above.
            mServices.settle(1000, null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        }
        assertTrue(checkBox.isChecked());
        // After that time the switch must still be on and huey's getStatus must still give 2.
        assertEquals(2, ((IDlnaDmsService) DlnaDmsServiceUtil.sDlnaDmsService).getStatus());
        List<String> statuses = new ArrayList<>();
        // Only DMS_STATUS_CHANGED_ACTION broadcasts are kept, and their dms_status extras stay in
        // the order AppServices.broadcasts lists them.
        for (Intent b : AppServices.broadcasts(mApp)) {
            if (DlnaDmsService.DMS_STATUS_CHANGED_ACTION.equals(b.getAction())) {
                statuses.add(b.getStringExtra("dms_status"));
            }
        }
        // The newest status must be RUNNING; if no status was broadcast at all, get(-1) throws
        // instead of failing the assert.
        assertEquals("RUNNING", statuses.get(statuses.size() - 1));
        // Each status must differ from the one before it, so the same status sent twice in a row
        // fails, with the whole list as the message; for [A, RUNNING, RUNNING] the check at i = 2
        // fails.
        for (int i = 1; i < statuses.size(); i++) {
            assertNotEquals(statuses.toString(), statuses.get(i - 1), statuses.get(i));
        }

        // The second click turns the server off; the wait needs both the notification to be gone
        // and the off text to be back.
        activity.findViewById(R.id.checkbox_view).performClick();
        mServices.settle(5000, () -> shadowOf(nm).getNotification(4660) == null
                && off.contentEquals(summary.getText()));

        assertFalse(checkBox.isChecked());
        assertNull(shadowOf(nm).getNotification(4660));
        assertEquals(off, summary.getText().toString());
    }

    @Test
    public void aClientThatAccessesTheServerWaitsForPermissionAndTheDecisionIsKept() throws Exception {
        // PREF_ENABLED_VALUE is written before the activity is built, so the server comes up with
        // no click, as the wait for notification 4660 below shows.
        mApp.getSharedPreferences(PreferenceDef.PREF_DEFAULT, 0).edit()
                .putBoolean(PreferenceDef.PREF_ENABLED_VALUE, true).commit();
        DMSMainActivity activity = Robolectric.buildActivity(DMSMainActivity.class).setup().get();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        mServices.settle(5000, () -> shadowOf(nm).getNotification(4660) != null);

        // A GET from TV_MAC is queued on HueyNetwork; after it, the pending list must grow to one
        // row and notification 4660's number must become 1.
        HueyNetwork.queueAccess("DMS", TV_MAC, "127.0.0.1", "GET", "/media/garden.mp4");
        ListView pending = activity.findViewById(R.id.pending_client_list);
        mServices.settle(5000, () -> pending.getCount() == 1);
        assertEquals(1, pending.getCount());
        assertEquals(1, shadowOf(nm).getNotification(4660).number);
        TextView name = pending.getChildAt(0).findViewById(R.id.client_name);
        assertEquals("ViewScreen", name.getText().toString());

        // Clicking the pending row only records an intent for ClientManagerActivity, because
        // Robolectric does not launch started activities; the test builds that activity itself
        // from the recorded intent.
        pending.performItemClick(pending.getChildAt(0), 0, pending.getItemIdAtPosition(0));
        Intent ask = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ClientManagerActivity.class.getName(), ask.getComponent().getClassName());
        ClientManagerActivity manager = Robolectric.buildActivity(ClientManagerActivity.class, ask)
                .setup().get();
        mServices.settle(1000, null);
        // allways_allow decides for the client and finishes the manager at once.
        manager.findViewById(R.id.allways_allow).performClick();
        assertTrue(manager.isFinishing());

        ListView registered = activity.findViewById(R.id.registered_client_list);
        // The allowed client must move from the pending list to the registered one, be
        // ACCESS_MODE_ALLOWED in huey, and be stored by DmsUtil with the same MAC and mode.
        mServices.settle(3000, () -> pending.getCount() == 0 && registered.getCount() == 1);
        assertEquals(0, pending.getCount());
        assertEquals(1, registered.getCount());
        assertEquals(ClientInfo.ACCESS_MODE_ALLOWED, hueyClientMode(TV_MAC));
        ClientInfoHolder stored = DmsUtil.getStoredClientInfo(mApp).get(0);
        assertEquals(TV_MAC, stored.getMacAddress());
        assertEquals(ClientInfo.ACCESS_MODE_ALLOWED, stored.getModeFlag());

        // The stored list goes back to huey when the server runs again
        HueyNetwork.reset();
        // huey is reset before the services are reinstalled and a new activity is built, so the
        // stored list is the only place TV_MAC's allowed mode can come from; mServices is
        // reassigned so that tearDown stops the new install.
        mServices.shutdown();
        mServices = AppServices.install(mApp);
        Robolectric.buildActivity(DMSMainActivity.class).setup();
        mServices.settle(5000, () -> shadowOf(nm).getNotification(4660) != null
                && hueyClientMode(TV_MAC) == ClientInfo.ACCESS_MODE_ALLOWED);
        assertEquals(ClientInfo.ACCESS_MODE_ALLOWED, hueyClientMode(TV_MAC));
    }

    @Test
    public void renamesTheServerAndChangesRenamesShowsAndDeletesARegisteredClient() throws Exception {
        // One stored client for TV_MAC with ACCESS_MODE_ALLOWED is saved before the activity is
        // built, and the switch pref is set so the server starts with that client.
        DmsUtil.saveClientInfoList(mApp, new ArrayList<>(Arrays.asList(new ClientInfoHolder(
                ClientInfo.ACCESS_MODE_ALLOWED, TV_MAC, "127.0.0.1", "Bedroom TV", "", 0L, false, 0L))));
        mApp.getSharedPreferences(PreferenceDef.PREF_DEFAULT, 0).edit()
                .putBoolean(PreferenceDef.PREF_ENABLED_VALUE, true).commit();
        DMSMainActivity activity = Robolectric.buildActivity(DMSMainActivity.class).setup().get();
        ListView registered = activity.findViewById(R.id.registered_client_list);
        TextView summary = activity.findViewById(R.id.summary);
        View switchView = activity.findViewById(R.id.checkbox_view);
        String on = activity.getString(R.string.mdms_strings_main_dms_menu_status_desc_turned_on_txt);
        // serverOn holds when the switch row is enabled and the summary starts with the on text's
        // part before '%', the same check as in the first test.
        BooleanSupplier serverOn = () -> switchView.isEnabled()
                && summary.getText().toString().startsWith(on.substring(0, on.indexOf('%')));
        mServices.settle(5000, () -> hueyClientMode(TV_MAC) == ClientInfo.ACCESS_MODE_ALLOWED
                && registered.getCount() == 1 && serverOn.getAsBoolean());
        assertEquals(1, registered.getCount());
        assertTrue(serverOn.getAsBoolean());

        // the running server is renamed: it stops and starts again under its new name
        activity.findViewById(R.id.product_view).performClick();
        // product_view opens a name dialog, and the text in its edit_name is taken when the
        // positive button is clicked.
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edit_name)).setText("Kitchen Phone");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling once runs what the button posted; straight after that, the row must already be
        // disabled while the server restarts.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(switchView.isEnabled());
        // The longer 8000 bound covers a stop plus a start; after it, the new name must match both
        // in DmsUtil's settings and in huey.
        mServices.settle(8000, () -> "Kitchen Phone".equals(hueyFriendlyName()) && serverOn.getAsBoolean());
        assertTrue(summary.getText().toString(), serverOn.getAsBoolean());
        assertEquals("Kitchen Phone", DmsUtil.getFriendlyName(mApp));
        assertEquals("Kitchen Phone", hueyFriendlyName());

        // Menu item 0 rejects the client: its mode becomes ACCESS_MODE_DENIED both in huey and in
        // the stored list.
        clientMenu(activity, registered, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.item_reject).performClick();
        mServices.settle(2000, () -> hueyClientMode(TV_MAC) == ClientInfo.ACCESS_MODE_DENIED);
        assertEquals(ClientInfo.ACCESS_MODE_DENIED, hueyClientMode(TV_MAC));
        assertEquals(ClientInfo.ACCESS_MODE_DENIED, DmsUtil.getStoredClientInfo(mApp).get(0).getModeFlag());

        // Item 1 renames the client; only the stored friendly name is checked, after a settle that
        // has no condition.
        clientMenu(activity, registered, 1);
        AlertDialog clientName = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) clientName.findViewById(R.id.edit_name)).setText("Living Room TV");
        clientName.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mServices.settle(1000, null);
        assertEquals("Living Room TV", DmsUtil.getStoredClientInfo(mApp).get(0).getFriendlyName());

        // Item 3 shows details whose mac_address text holds TV_MAC; the dialog is dismissed so the
        // next menu becomes the latest dialog.
        clientMenu(activity, registered, 3);
        TextView mac = ShadowDialog.getLatestDialog().findViewById(R.id.mac_address);
        assertTrue(mac.getText().toString().contains(TV_MAC));
        ShadowDialog.getLatestDialog().dismiss();

        // Item 2 deletes the client after the positive button confirms it, so it must come last:
        // an empty list has no row 0 for clientMenu to click. A result of -1 from hueyClientMode
        // means huey no longer lists the MAC.
        clientMenu(activity, registered, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mServices.settle(3000, () -> registered.getCount() == 0);
        assertEquals(0, registered.getCount());
        assertTrue(DmsUtil.getStoredClientInfo(mApp).isEmpty());
        assertEquals(-1, hueyClientMode(TV_MAC));
    }

    @Test
    public void turningTheServerOnWithoutWifiAsksToTurnWifiOn() throws Exception {
        ((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Wi-Fi is turned off and the Wi-Fi network info is cleared after setUp turned Wi-Fi on,
        // so the activity is built with no Wi-Fi at all.
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        DMSMainActivity activity = Robolectric.buildActivity(DMSMainActivity.class).setup().get();
        TextView summary = activity.findViewById(R.id.summary);
        String off = activity.getString(R.string.mdms_strings_main_dms_menu_status_desc_turned_off_txt);
        mServices.settle(2000, () -> off.contentEquals(summary.getText()));

        // The asserts follow the click with no settle or idle, so the dialog and the no_ap summary
        // must both be set during the click itself.
        activity.findViewById(R.id.checkbox_view).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.mdms_strings_dialog_turn_on_wifi_desc_txt),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.mdms_strings_main_dms_menu_status_desc_no_ap_txt),
                summary.getText().toString());
    }

    /**
     * Opens the menu of registered row 0 and clicks entry item, passing item as both position and
     * id with a null view; the idle then runs what the click posted. It only works while row 0
     * exists.
     */
    private void clientMenu(DMSMainActivity activity, ListView registered, int item) {
        registered.performItemClick(registered.getChildAt(0), 0, registered.getItemIdAtPosition(0));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, item, item);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Reads huey's friendly name through the static service; a RemoteException is rethrown as an
     * unchecked AssertionError so the call fits inside a BooleanSupplier given to settle.
     */
    private static String hueyFriendlyName() {
        try {
            return ((IDlnaDmsService) DlnaDmsServiceUtil.sDlnaDmsService).getFN();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Scans every client huey holds under ACCESS_MODE_ALL and gives the mode of the first one
     * whose MAC matches ignoring case. It gives -1 when no client matches or the service is null.
     * getClientCount is called again on each round.
     */
    private static int hueyClientMode(String mac) {
        IDlnaDmsService dms = (IDlnaDmsService) DlnaDmsServiceUtil.sDlnaDmsService;
        try {
            for (int i = 0; dms != null && i < dms.getClientCount(ClientInfo.ACCESS_MODE_ALL); i++) {
                ClientInfo c = ClientInfo.blob2ClientInfo(dms.getClientInfo(ClientInfo.ACCESS_MODE_ALL, i));
                if (mac.equalsIgnoreCase(c.getMacAddress())) {
                    return c.getModeFlag();
                }
            }
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
        return -1;
    }
}
