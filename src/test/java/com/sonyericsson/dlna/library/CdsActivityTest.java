/*
 * Browses one media server with CdsActivity under Robolectric. Each test starts the activity with
 * the server's UDN and friendly name, waits with waitFor for the listing, then taps, goes back,
 * switches views, uses the menu or triggers an error. Before each test, StubHost is installed and
 * the TestNetwork control point is started; after each test, HueyNetwork is reset. Helpers find
 * the visible list among lib_body's children and read each row's text1, so clicks go by title
 * rather than position. The final test passes the picker's download job to a real
 * MediaDownloadServiceImpl and opens the detail dialog from a recorded broadcast.
 */
package com.sonyericsson.dlna.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.huey.dlna.HueyNetwork;
import com.sonyericsson.dlna.AppServices;
import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.WelcomeGuideActivity;
import com.sonyericsson.dlna.common.CacheFile;
import com.sonyericsson.dlna.common.TabletStorageProperty;
import com.sonyericsson.dlna.downloader.MediaDownloadServiceImpl;
import com.sonyericsson.dlna.downloader.MediaDownloaderDetailActivity;

import org.junit.After;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Browsing one media server of the stand-in network, as the home list starts it. */
@RunWith(RobolectricTestRunner.class)
public class CdsActivityTest {

    /**
     * UDN of the server every test browses. It is sent as SERVER_UDN, compared in started intents
     * and passed to HueyNetwork.leave.
     */
    private static final String SERVER = "uuid:5c9a3f00-0001-1010-8000-0011a0000001";

    private Application mApp;
    /**
     * Controller of the most recent activity created by start.
     */
    private ActivityController<CdsActivity> mController;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        stubhost.StubHost.install(mApp);
        TestNetwork.startControlPoint(mApp);
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that remove the server with leave.
        HueyNetwork.reset();
    }

    /** Starts the browser the way HomeActivity does for a tapped server. */
    private CdsActivity start() {
        return start(new Intent());
    }

    private CdsActivity start(Intent extras) {
        // new Intent(extras) copies the caller's extras, such as MOVIE_APP, and setClass points
        // the copy at CdsActivity. The storage property, UDN and friendly name are added on top.
        Intent intent = new Intent(extras).setClass(mApp, CdsActivity.class)
                .putExtra("StorageProperty", new TabletStorageProperty())
                .putExtra("SERVER_UDN", SERVER)
                .putExtra("SERVER_FRIENDLY_NAME", "Living Room Media Server");
        // setup takes the activity through create, start and resume. The listing can arrive later,
        // so callers wait with waitFor.
        mController = Robolectric.buildActivity(CdsActivity.class, intent).setup();
        return mController.get();
    }

    /** Runs the main looper until the condition holds; fails naming what did not happen. */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Runs up to 100 rounds. Each round advances the main looper's clock by 200 ms and sleeps
        // 20 ms so that background threads can progress. That gives at most 20 s of looper time
        // and about 2 s of real sleep before the final assert, which uses what as its message.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Returns the first visible AbsListView child of lib_body, a ListView or GridView depending on
     * the view mode, or null when no such child is visible.
     */
    private static AbsListView list(CdsActivity a) {
        ViewGroup body = a.findViewById(R.id.lib_body);
        for (int i = 0; i < body.getChildCount(); i++) {
            if (body.getChildAt(i) instanceof AbsListView
                    && body.getChildAt(i).getVisibility() == View.VISIBLE) {
                return (AbsListView) body.getChildAt(i);
            }
        }
        return null;
    }

    /** The titles the browser lists. */
    public static List<String> titles(CdsActivity a) {
        List<String> l = new ArrayList<>();
        AbsListView list = list(a);
        if (list != null) {
            // Reads only the rows currently attached as children, so rows outside the visible area
            // are not counted. Every row must contain a text1 view.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(R.id.text1);
                l.add(t.getText().toString());
            }
        }
        return l;
    }

    private static void click(CdsActivity a, String title) {
        AbsListView list = list(a);
        // pos is used both as the child index and as the adapter position; the two match only
        // while the first visible row is position 0. An unknown title gives -1.
        int pos = titles(a).indexOf(title);
        list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
    }

    private Intent started(CdsActivity a) {
        // A start can be recorded on either the activity's shadow or the application's shadow, so
        // the activity is checked first.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i != null ? i : shadowOf(mApp).getNextStartedActivity();
    }

    /** Opens the root's Video folder, where the one video is listed. */
    private CdsActivity startInVideo() throws Exception {
        TestNetwork.setWifi(mApp, true, false);
        CdsActivity a = start();
        // The root lists three folders: Music, Video and Photos.
        waitFor("root listed", () -> titles(a).size() == 3);
        click(a, "Video");
        waitFor("video listed", () -> titles(a).equals(List.of("Garden Walk")));
        return a;
    }

    /** Opens Music, then the album Evening Tones, where its three tracks are listed. */
    private CdsActivity startInAlbum() throws Exception {
        TestNetwork.setWifi(mApp, true, false);
        CdsActivity a = start();
        waitFor("root listed", () -> titles(a).size() == 3);
        click(a, "Music");
        waitFor("music listed", () -> titles(a).contains("Evening Tones"));
        click(a, "Evening Tones");
        // The album has three tracks, so a size of 3 means the album listing has replaced the
        // Music listing.
        waitFor("album listed", () -> titles(a).size() == 3);
        return a;
    }

    private static String subTitle(CdsActivity a) {
        return ((TextView) a.findViewById(R.id.lib_head_sub_title)).getText().toString();
    }

    @Test
    public void rootShowsTheServerNameAndItsFolders() throws Exception {
        TestNetwork.setWifi(mApp, true, false);
        CdsActivity a = start();
        waitFor("root listed", () -> titles(a).size() == 3);
        // The action bar title is the friendly name passed to start.
        assertEquals("Living Room Media Server", a.getActionBar().getTitle().toString());
        assertEquals(List.of("Music", "Video", "Photos"), titles(a));
    }

    @Test
    public void tappingAFolderDescendsAndBackClimbs() throws Exception {
        TestNetwork.setWifi(mApp, true, false);
        CdsActivity a = start();
        waitFor("root listed", () -> titles(a).size() == 3);
        click(a, "Music");
        waitFor("music listed", () -> titles(a).contains("Evening Tones"));
        assertEquals("Music", subTitle(a));
        click(a, "Evening Tones");
        waitFor("album listed",
                () -> titles(a).equals(List.of("First Tone", "Second Tone", "Third Tone")));

        a.onBackPressed();
        waitFor("back in music", () -> titles(a).contains("Evening Tones"));
        a.onBackPressed();
        waitFor("back at root", () -> titles(a).equals(List.of("Music", "Video", "Photos")));
    }

    @Test
    public void tappingATrackOpensTheMusicViewerOnItsFolder() throws Exception {
        CdsActivity a = startInAlbum();
        click(a, "Second Tone");
        Intent audio = shadowOf(a).getNextStartedActivity();
        if (audio == null) {
            audio = shadowOf(mApp).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, audio.getAction());
        assertEquals(SERVER, audio.getStringExtra("SERVER_UDN"));
        // Second Tone is the second of three tracks, so POSITION 1 is its zero-based index in the
        // folder. The type names the folder's audio items as a directory type.
        assertEquals(1, audio.getIntExtra("POSITION", -1));
        assertEquals("vnd.android.cursor.dir/object.item.audioItem", audio.getType());
    }

    @Test
    public void losingWifiShowsTheWifiErrorView() throws Exception {
        TestNetwork.setWifi(mApp, true, false);
        CdsActivity a = start();
        waitFor("root listed", () -> titles(a).size() == 3);
        // The switch to no Wi-Fi is checked after a single idle, with no waitFor.
        TestNetwork.setWifi(mApp, false, true);
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = a.findViewById(R.id.error_title);
        assertNotNull(title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(a.getString(R.string.dlna_strings_home_wifi_status_not_connected_txt),
                title.getText().toString());
    }

    @Test
    public void tappingAVideoStartsTheVideoPlayerOnItsResource() throws Exception {
        CdsActivity a = startInVideo();
        click(a, "Garden Walk");
        Intent video = started(a);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("com.sonyericsson.video.player.PlayerActivity",
                video.getComponent().getClassName());
        // The data is the item's resource URL under HueyNetwork's base URL. The push URI extra is
        // the object URI for id "2" followed by a suffix that is matched literally.
        assertEquals(HueyNetwork.baseUrl() + "/media/garden.mp4", video.getDataString());
        assertEquals("video/mp4", video.getType());
        assertEquals(com.draratro.huey.dlna.DlnaCdsStore.getObjectUri(SERVER, "2") + "{&}21",
                String.valueOf(video.getParcelableExtra("THREE_BOX_PUSH_URI")));
    }

    @Test
    public void theVideoThumbnailIsFetchedCachedAndShown() throws Exception {
        CdsActivity a = startInVideo();
        String url = HueyNetwork.baseUrl() + "/media/video_tn.jpg";
        // The thumbnail arrives asynchronously. It counts as shown once the first row's image
        // holds a bitmap 32 pixels wide, and a CacheFile for the same URL must then report a
        // cache.
        waitFor("thumbnail shown", () -> {
            ImageView image = list(a).getChildAt(0).findViewById(R.id.image);
            return image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 32;
        });
        assertTrue(new CacheFile(a, url).hasCache());
    }

    @Test
    public void theServerLeavingShowsTheDisconnectedDialogThatClosesTheScreen() throws Exception {
        TestNetwork.setWifi(mApp, true, false);
        CdsActivity a = start();
        waitFor("root listed", () -> titles(a).size() == 3);
        // After the server leaves, the dialog may appear only later, so it is waited for instead
        // of checked once.
        HueyNetwork.leave(SERVER);
        waitFor("dialog shown", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.dlnalib_strings_cds_err_dialog_server_error_message_txt),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // The positive button closes the dialog and finishes the browser.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void lowStorageShowsTheDialogThatClosesTheScreen() throws Exception {
        TestNetwork.setWifi(mApp, true, false);
        CdsActivity a = start();
        waitFor("root listed", () -> titles(a).size() == 3);
        // The system low-storage broadcast is delivered when the looper idles, and the activity
        // reacts with the low-memory dialog.
        mApp.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.dlnalib_strings_cds_err_dialog_low_memory_msg_txt),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void theMenuSwitchesToGridOpensHelpAndGoesHome() throws Exception {
        TestNetwork.setWifi(mApp, true, false);
        CdsActivity a = start();
        waitFor("root listed", () -> titles(a).size() == 3);
        assertTrue(list(a) instanceof ListView);
        // Switching views replaces the ListView with a GridView, and the titles are then read from
        // the grid's rows.
        shadowOf(a).clickMenuItem(R.id.menu_switch_view);
        waitFor("grid shown", () -> list(a) instanceof GridView && titles(a).size() == 3);

        shadowOf(a).clickMenuItem(R.id.menu_help);
        Intent help = started(a);
        assertEquals(WelcomeGuideActivity.class.getName(), help.getComponent().getClassName());
        // Help opens WelcomeGuideActivity on page 0.
        assertEquals(0, help.getIntExtra("WELCOME_PAGE_ID", -1));

        assertTrue(!a.isFinishing());
        // Home finishes the browser at once, with no looper idle needed.
        shadowOf(a).clickMenuItem(R.id.menu_option_home);
        assertTrue(a.isFinishing());
    }

    @Test
    public void theDownloadMenuOpensThePickerOverTheFolderItems() throws Exception {
        CdsActivity a = startInVideo();
        // The picker lists the Video folder's single item in its firstLine view and has a download
        // button.
        shadowOf(a).clickMenuItem(R.id.menu_option_download);
        waitFor("picker shown", () -> {
            ListView picker = a.findViewById(R.id.listView);
            return picker != null && picker.getChildCount() == 1;
        });
        ListView picker = a.findViewById(R.id.listView);
        assertEquals("Garden Walk", ((TextView) picker.getChildAt(0).findViewById(R.id.firstLine))
                .getText().toString());
        assertNotNull(a.findViewById(R.id.download));
    }

    @Test
    public void movieModeListsOnlyFoldersAndVideos() throws Exception {
        TestNetwork.setWifi(mApp, true, false);
        // With MOVIE_APP set, only folders and videos are listed.
        CdsActivity a = start(new Intent().putExtra("MOVIE_APP", true));
        waitFor("root listed", () -> titles(a).size() == 3);
        click(a, "Video");
        waitFor("video listed", () -> titles(a).equals(List.of("Garden Walk")));
        a.onBackPressed();
        waitFor("back at root", () -> titles(a).size() == 3);
        // Photos holds neither a folder nor a video, so the no-items error title appears.
        click(a, "Photos");
        // no folder or video among the photos: the no-items error
        waitFor("no items", () -> errorTitle(a).equals(
                a.getString(R.string.dlnalib_strings_cds_err_no_items_found_message1_txt)));
    }

    @Test
    public void aFolderOfAServerThatLeftShowsTheTimeoutError() throws Exception {
        TestNetwork.setWifi(mApp, true, false);
        CdsActivity a = start();
        waitFor("root listed", () -> titles(a).size() == 3);
        // The root is already listed. Opening Photos after the server has left ends with the
        // timeout error title.
        HueyNetwork.leave(SERVER);
        click(a, "Photos");
        waitFor("timeout shown", () -> errorTitle(a).equals(
                a.getString(R.string.dlnalib_strings_cds_err_timeout_message1_txt)));
    }

    @Test
    public void aFolderTheServerRefusesShowsTheForbiddenError() throws Exception {
        TestNetwork.setWifi(mApp, true, false);
        CdsActivity a = start();
        waitFor("root listed", () -> titles(a).size() == 3);
        click(a, "Music");
        waitFor("music listed", () -> titles(a).contains("Private Mixes"));
        // Private Mixes is listed under Music, but opening it shows the forbidden error title.
        click(a, "Private Mixes");
        waitFor("forbidden shown", () -> errorTitle(a).equals(
                a.getString(R.string.dlnalib_strings_cds_err_forbidden_message1_txt)));
    }

    @Test
    public void aFileOfADownloadOfSeveralShowsItsOwnCompletedStatus() throws Exception {
        CdsActivity a = startInAlbum();
        shadowOf(a).clickMenuItem(R.id.menu_option_download);
        waitFor("picker shown", () -> {
            ListView picker = a.findViewById(R.id.listView);
            return picker != null && picker.getChildCount() == 3;
        });
        // Select all marks the album's three tracks, and download sends them as one job.
        a.findViewById(R.id.selectall).performClick();
        a.findViewById(R.id.download).performClick();

        // The picker's job reaches the download service, which fetches the three tracks.
        AtomicReference<Intent> job = new AtomicReference<>();
        // Robolectric records the picker's service start instead of running it. The loop drains
        // recorded starts, each read only once, until one targets MediaDownloadServiceImpl.
        waitFor("download started", () -> {
            Intent i = shadowOf(mApp).getNextStartedService();
            if (i != null && i.getComponent().getClassName()
                    .equals(MediaDownloadServiceImpl.class.getName())) {
                job.set(i);
            }
            return job.get() != null;
        });
        // The service is built from the picker's own intent so it receives the job. Mapping the
        // bind lets later binds reach this instance.
        ServiceController<MediaDownloadServiceImpl> downloader = Robolectric.buildService(
                MediaDownloadServiceImpl.class, job.get()).create().startCommand(0, 1);
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, MediaDownloadServiceImpl.class),
                downloader.get().onBind(job.get()));
        // AppServices.broadcasts records sent broadcasts; the download is done when there is one
        // DOWNLOAD_COMPLETED for each of the three tracks.
        waitFor("three files done", () -> AppServices.broadcasts(mApp).stream().filter(i ->
                "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_COMPLETED"
                        .equals(i.getAction())).count() == 3);

        // The second file's notification as it was posted when that file started (the notifier
        // makes its content intent from the broadcast), tapped after all three completed.
        Intent started = AppServices.broadcasts(mApp).stream().filter(i -> i.getAction()
                .equals("com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_STARTED")).skip(1)
                .findFirst().get();
        // skip(1) selects the second DOWNLOAD_STARTED broadcast, and its JOB_ID modulo 1000 is
        // expected to be 1.
        assertEquals(1, started.getLongExtra(
                "com.sonyericsson.dlna.downloader.intent.extra.JOB_ID", 0) % 1000);
        // The action is still DOWNLOAD_STARTED, yet the dialog must report completion and offer
        // Open, because that file has finished by the time it is tapped.
        Intent tapped = new Intent(started).setClass(mApp, MediaDownloaderDetailActivity.class);
        Robolectric.buildActivity(MediaDownloaderDetailActivity.class, tapped).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog detail = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(
                R.string.downloader_strings_detail_dialog_message_download_complete),
                ((TextView) detail.findViewById(R.id.download_msg_view)).getText().toString());
        assertEquals(mApp.getString(R.string.downloader_strings_detail_dialog_button_open),
                detail.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        downloader.destroy();
    }

    /**
     * Returns an empty string when there is no error view or it is not shown, so waitFor can
     * compare against the expected title before the error appears.
     */
    private static String errorTitle(CdsActivity a) {
        TextView title = a.findViewById(R.id.error_title);
        return title == null || !title.isShown() ? "" : title.getText().toString();
    }
}
