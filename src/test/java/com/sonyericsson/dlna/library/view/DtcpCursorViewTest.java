/*
 * Opens CdsActivity on the recorder's library and exercises the screens built on DtcpCursorView:
 * the data storage dialog, the context menu, the multi-select download picker, playing a DTCP
 * recording through the player app, and queuing a download into DtcpIpStore. setUp installs the
 * player and move-to-phone packages and clears LibraryUtil's static package lookup. tearDown
 * clears that lookup again, along with the cached server list and HueyNetwork, because static
 * state outlives a single test. start() first fills and caches the server cursor, then opens the
 * activity and clicks into "Recorded Titles". Tests therefore put any preference or storage setup
 * before calling it. The list helpers read only the rows currently laid out in the visible list
 * inside lib_body.
 */
package com.sonyericsson.dlna.library.view;

import static com.sonyericsson.dlna.library.CdsActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.draratro.huey.dlna.HueyNetwork;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.PrefUtil;
import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.TabletStorageProperty;
import com.sonyericsson.dlna.library.CdsActivity;
import com.sonyericsson.dlna.library.LibraryUtil;
import com.sonyericsson.dlna.library.TestNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Browsing the stand-in network's recorder, which CdsActivity shows in DtcpCursorView. */
@RunWith(RobolectricTestRunner.class)
public class DtcpCursorViewTest {

    /**
     * The media server whose library is opened, and the udn expected on the queued download row.
     */
    private static final String RECORDER = "uuid:5c9a3f00-0002-1010-8000-0011a0000002";

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        stubhost.StubHost.install(mApp);
        TestNetwork.startControlPoint(mApp);
        TestNetwork.setWifi(mApp, true, false);
        // on a secured network, with the recorder's DTCP player installed
        TestNetwork.setWifiSecurity(mApp, true);
        // Both package names are registered with the package manager, and the cached lookup is
        // reset right after, so LibraryUtil checks against these installs.
        PackageInfo player = new PackageInfo();
        player.packageName = LibraryUtil.PACKAGE_NAME_DTCP_PLAYER;
        shadowOf(mApp.getPackageManager()).installPackage(player);
        PackageInfo odekake = new PackageInfo();
        odekake.packageName = LibraryUtil.PACKAGE_NAME_ODEKAKE;
        shadowOf(mApp.getPackageManager()).installPackage(odekake);
        forgetPlayerLookup();
    }

    @After
    public void tearDown() {
        // The static fields keep their values across tests, so each one is reset here.
        forgetPlayerLookup();
        LibraryUtil.setCachedServerListCursor(null);
        HueyNetwork.reset();
    }

    /** LibraryUtil keeps its one package lookup for the process; each test looks again. */
    private static void forgetPlayerLookup() {
        // Copies the value of the private UNKNOWN constant into the private static field by
        // reflection. Renaming either field makes this fail at run time, not at compile time.
        ReflectionHelpers.setStaticField(LibraryUtil.class, "mDtcpPlayerInstalledState",
                ReflectionHelpers.getStaticField(LibraryUtil.class,
                        "DTCP_PLAYER_INSTALLED_STATE_UNKNOWN"));
    }

    /** The home list caches the server list; then the recorder's library opens. */
    private CdsActivity start() throws Exception {
        // The server cursor gets a respond bundle keyed by RESPOND_IOCTL_CONTROL_POINT, and is
        // then requeried until it lists two media servers.
        android.database.Cursor servers = serverList();
        android.os.Bundle start = new android.os.Bundle();
        start.putInt(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT, 16385);
        servers.respond(start);
        // Because of the &&, the count is only checked after requery() reports a successful
        // refresh.
        waitFor("servers listed", () -> servers.requery() && servers.getCount() == 2);
        // LibraryUtil is handed the filled cursor before CdsActivity is built.
        LibraryUtil.setCachedServerListCursor(servers);
        Intent intent = new Intent(mApp, CdsActivity.class)
                .putExtra("StorageProperty", new TabletStorageProperty())
                .putExtra("SERVER_UDN", RECORDER)
                .putExtra("SERVER_FRIENDLY_NAME", "Study Recorder");
        CdsActivity a = Robolectric.buildActivity(CdsActivity.class, intent).setup().get();
        // The root container holds a single entry, and clicking it leads to the three recordings.
        waitFor("root listed", () -> titles(a).equals(List.of("Recorded Titles")));
        click(a, "Recorded Titles");
        waitFor("recordings listed",
                () -> titles(a).equals(List.of("Evening News", "Nature Hour", "Weekend Drama")));
        return a;
    }

    /**
     * Matches device types that contain MEDIA_SERVER between colons, as in a UPnP device type URN.
     */
    private android.database.Cursor serverList() {
        return mApp.getContentResolver().query(UpnpServiceCp.CONTENT_URI, UpnpServiceCp.PROJECTION,
                UpnpServiceCp.DEVICE_TYPE + " like '%:" + UpnpServiceCp.MEDIA_SERVER + ":%'",
                null, null);
    }

    /**
     * Returns the first shown AbsListView child of lib_body, or null while there is none. titles()
     * turns that null into an empty list, so a waitFor keeps polling.
     */
    private static AbsListView list(CdsActivity a) {
        ViewGroup body = a.findViewById(R.id.lib_body);
        for (int i = 0; i < body.getChildCount(); i++) {
            if (body.getChildAt(i) instanceof AbsListView && body.getChildAt(i).isShown()) {
                return (AbsListView) body.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Only the laid-out children are read, not every adapter item.
     */
    private static List<String> titles(CdsActivity a) {
        List<String> l = new ArrayList<>();
        AbsListView list = list(a);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.title);
            l.add(t.getText().toString());
        }
        return l;
    }

    /**
     * Uses the child index as the adapter position, which holds only while the list's first
     * visible position is 0.
     */
    private static void click(CdsActivity a, String title) {
        AbsListView list = list(a);
        int pos = titles(a).indexOf(title);
        list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
    }

    @Test
    public void theDataStorageDialogSavesInternalMemory() throws Exception {
        // A stored value other than 1, so the final check that the value is 1 proves the click
        // changed it.
        PrefUtil.saveCurrentDataStorage(mApp, 2);
        CdsActivity a = start();
        shadowOf(a).clickMenuItem(R.id.menu_option_data_storage);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // no memory card: that choice is disabled
        assertFalse(d.findViewById(R.id.memory_card_layout).isEnabled());
        // This one click both stores 1 and dismisses the dialog.
        d.findViewById(R.id.internal_memory_layout).performClick();
        assertFalse(d.isShowing());
        assertEquals(1, PrefUtil.getCurrentDataStorage(mApp));
    }

    /** With the move-to-phone app and a card of 4 MB free, the recorder's library opens. */
    private CdsActivity startWithCard() throws Exception {
        // the move-to-phone app is installed too (LibraryUtil keeps a failed lookup for good)
        ReflectionHelpers.setStaticField(LibraryUtil.class, "mOdekakeInstalledState", 1);
        // The card counts as mounted, and its directory reports 1024 available blocks. At
        // ShadowStatFs's 4096-byte block size that is 4,194,304 bytes, the "4MB" the picker shows
        // later. All of this is set before start(), so the activity sees it.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(
                android.os.Environment.MEDIA_MOUNTED);
        // 4 MB free
        org.robolectric.shadows.ShadowStatFs.registerStats(
                android.os.Environment.getExternalStorageDirectory(), 2048, 1024, 1024);
        return start();
    }

    @Test
    public void theContextMenuOffersDownloadSeveralWhosePickerShowsFreeSpaceAndSelects() throws Exception {
        CdsActivity a = startWithCard();
        AbsListView list = list(a);
        // Opens the context menu for the first recording. The idle lets the menu dialog appear
        // before it is read.
        list.showContextMenuForChild(list.getChildAt(0));
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is cast to AlertDialog and each adapter item to MenuItem, so the
        // context menu is reached here as a dialog that lists menu items.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView items = menu.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            names.add(String.valueOf(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle()));
        }
        assertEquals(List.of("Details", "Download", "Download several"), names);
        // The position is looked up from the label, not hard-coded; it resolves to 2.
        int several = names.indexOf(a.getString(R.string.bdr_pull_videos_all_context_menu_download_several_txt));
        items.performItemClick(items.getChildAt(several), several, several);
        // The picker replaces the list asynchronously, so the test waits until it is shown.
        waitFor("picker shown", () -> a.findViewById(R.id.dtcp_listView) != null
                && a.findViewById(R.id.dtcp_listView).isShown());
        LinearColorBar bar = a.findViewById(R.id.storage_color_bar);
        assertTrue(bar.isShown());
        android.widget.ListView picker = a.findViewById(R.id.dtcp_listView);
        android.widget.Button download = a.findViewById(R.id.dtcp_download);
        // Download starts disabled because no row is marked yet.
        assertFalse(download.isEnabled());

        // The free-space text is the format string filled with "4MB", the size derived from the
        // StatFs numbers in startWithCard.
        assertEquals(String.format(a.getString(R.string.bdr_move_progressbar_free_size_txt), "4MB"),
                ((TextView) a.findViewById(R.id.freeStorageText)).getText().toString());

        // the plain (not DTCP) recording is selected at once, and Download can start
        picker.performItemClick(picker.getChildAt(1), 1, picker.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        // After the main looper runs the click, the single marked row is enough to enable
        // Download.
        assertTrue(download.isEnabled());
    }

    @Test
    public void tappingADtcpRecordingPlaysItThroughTheDtcpPlayer() throws Exception {
        CdsActivity a = start();
        click(a, "Evening News");
        // the player is started from the download thread through the UI thread
        Intent[] started = new Intent[1];
        waitFor("player started", () -> started[0] != null
                || (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        Intent i = started[0];
        assertEquals("com.sonyericsson.dlna.dtcpipplayer.action.VIEW", i.getAction());
        assertEquals("application/x-dtcp1", i.getType());
        // The data is a loopback http URL; its port is not fixed, so only the prefix is checked.
        assertTrue(i.getDataString(), i.getDataString().startsWith("http://127.0.0.1:"));
        assertEquals("Evening News",
                i.getStringExtra("com.sonyericsson.dlna.dtcpipplayer.extra.VIDEO_TITLE"));
        assertEquals("Study Recorder", i.getStringExtra("com.sonyericsson.dlna.dtcpipplayer.BDR_NAME"));
        assertEquals("com.sonyericsson.dlna.dtcpipplayer.DTCPPLAYER_STREAM",
                i.getStringExtra("com.sonyericsson.dlna.dtcpipplayer.extra.DTCPPLAYER_TYPE"));
        assertEquals("127.0.0.1", i.getStringExtra("com.sonyericsson.dlna.dtcpipplayer.DTCP1HOST"));
        assertEquals("video/vnd.dlna.mpeg-tts",
                i.getStringExtra("com.sonyericsson.dlna.dtcpipplayer.VIDEO_MIMETYPE"));
        // The default of -1 makes a missing extra fail the comparison with 30000.
        assertEquals(30000, i.getIntExtra("com.sonyericsson.dlna.dtcpipplayer.VIDEO_DURATION", -1));
    }

    /** Clicks OK on the note dialog that shows the given message. */
    private static void confirmNote(String message) throws Exception {
        // Waits until the latest AlertDialog is showing with exactly this message, then clicks its
        // positive button and runs what the click posted. Because the message must match,
        // consecutive calls each wait for their own note.
        waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadSeveralSelectsAllAndQueuesTheDtcpRecordingWithTheDtcpIpService()
            throws Exception {
        CdsActivity a = startWithCard();
        AbsListView list = list(a);
        list.showContextMenuForChild(list.getChildAt(0));
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks position 2, "Download several", in the menu order that the context-menu test
        // asserts; no row view is passed.
        menu.getListView().performItemClick(null, 2, 2);
        waitFor("picker shown", () -> a.findViewById(R.id.dtcp_listView) != null
                && a.findViewById(R.id.dtcp_listView).isShown());
        android.widget.ListView picker = a.findViewById(R.id.dtcp_listView);
        android.widget.Button download = a.findViewById(R.id.dtcp_download);
        String unknownCount = a.getString(R.string.bdr_move_popup_unknow_copy_count_txt);

        // the downloadable DTCP recording: its copy count is unknown, which the user confirms
        picker.performItemClick(picker.getChildAt(2), 2, picker.getItemIdAtPosition(2));
        confirmNote(unknownCount);
        // Download becomes enabled only once the note has been confirmed.
        waitFor("download enabled", download::isEnabled);

        // Select all walks the rows under the marking dialog: the first DTCP recording has no
        // downloadable form, the plain one is marked at once, the last asks again
        a.findViewById(R.id.dtcp_selectall).performClick();
        // Select all puts up a ProgressDialog at once, while it walks the rows.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        // The notes come in row order: row 0 gives the protected error and row 2 the unknown copy
        // count. Row 1 raises none.
        confirmNote(a.getString(R.string.bdr_move_dialog_protected_error_txt));
        confirmNote(unknownCount);
        waitFor("two marked", () -> !checked(picker, 0) && checked(picker, 1)
                && checked(picker, 2));
        // The progress dialog is gone once the walk has finished.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        download.performClick();
        android.net.Uri store = com.sonyericsson.dtcpctrl.DtcpIpStore.EXTERNAL_CONTENT_URI;
        // Polls for the row with item id R13 and closes each cursor. A null cursor counts as not
        // found.
        waitFor("download queued", () -> {
            android.database.Cursor c = mApp.getContentResolver().query(store, null,
                    com.sonyericsson.dtcpctrl.DtcpIpStore.VideoColumns.ITEM_ID + " = 'R13'",
                    null, null);
            boolean found = c != null && c.getCount() == 1;
            if (c != null) {
                c.close();
            }
            return found;
        });
        // The whole store holds exactly one row, so the plain recording that was also marked is
        // not queued here.
        android.database.Cursor c = mApp.getContentResolver().query(store, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(RECORDER, c.getString(c.getColumnIndexOrThrow("udn")));
        assertTrue(c.getString(c.getColumnIndexOrThrow("bdr_uri"))
                .endsWith("/media/garden.mp4"));
        // The queued row is the third recording, with item R13, and its target file path lies
        // under an ODEKAKE folder.
        assertEquals("Weekend Drama", c.getString(c.getColumnIndexOrThrow("title")));
        assertTrue(c.getString(c.getColumnIndexOrThrow("filepath")),
                c.getString(c.getColumnIndexOrThrow("filepath")).contains("/ODEKAKE/"));
        c.close();
    }

    /**
     * row is a child index, which here equals the picker position because the picker is not
     * scrolled.
     */
    private static boolean checked(android.widget.ListView picker, int row) {
        return ((android.widget.CheckBox) picker.getChildAt(row).findViewById(R.id.dtcp_checkbox))
                .isChecked();
    }
}
