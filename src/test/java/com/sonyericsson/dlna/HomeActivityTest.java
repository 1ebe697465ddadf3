/*
 * Drives HomeActivity under Robolectric against the HueyNetwork test network, which announces two
 * media servers unless a test removes them with leave. Each test may turn Wi-Fi on and install
 * AppServices, then launches the activity and waits with settle until the list or title reaches
 * the expected state before asserting. Started intents are read back one at a time from the
 * application shadow. tearDown shuts the services down and resets the network so no state carries
 * into the next test.
 */
package com.sonyericsson.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.huey.dlna.HueyNetwork;
import com.sonyericsson.dlna.common.MagicPacket;
import com.sonyericsson.dlna.library.CdsActivity;
import com.sonyericsson.dlna.library.CdsActivityTest;
import com.sonyericsson.dlna.library.LibraryUtil;
import com.sonyericsson.dlna.server.DMSMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The launcher: the home screen's panes, its list of media servers and what it starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest {
    /**
     * UDNs of the two announced servers. The tests expect LIVING_ROOM in row 0 and STUDY_RECORDER
     * in row 1.
     */
    private static final String LIVING_ROOM = "uuid:5c9a3f00-0001-1010-8000-0011a0000001";
    private static final String STUDY_RECORDER = "uuid:5c9a3f00-0002-1010-8000-0011a0000002";
    private Application mApp;
    private AppServices mServices;

    @Before
    public void setUp() {
        HueyNetwork.reset();
        mApp = RuntimeEnvironment.getApplication();
        // Stores first_time=false in the welcomeguide preferences before any launch, so every test
        // starts HomeActivity with that flag already cleared.
        mApp.getSharedPreferences("welcomeguide", 0).edit().putBoolean("first_time", false).commit();
    }

    /**
     * Starts HomeActivity as the launcher would and runs it through setup (create, start, resume,
     * visible), so its views can be queried at once.
     */
    private HomeActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(mApp, HomeActivity.class.getName());
        return Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
    }

    /**
     * Turns Wi-Fi on before installing the services and keeps them in mServices for tearDown.
     * Tests that never call this leave mServices null, and tearDown then skips the shutdown.
     */
    private AppServices connectWifi() {
        AppServices.setWifi(mApp, true);
        mServices = AppServices.install(mApp);
        return mServices;
    }

    @After
    public void tearDown() {
        if (mServices != null) {
            mServices.shutdown();
        }
        HueyNetwork.reset();
    }

    /**
     * Index i is a child view of the list, not an adapter position, so it only works for rows
     * already laid out. Both helpers throw if the row lacks the expected view or the icon is not a
     * BitmapDrawable.
     */
    private static String rowName(ListView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.text1)).getText().toString();
    }

    private static Bitmap rowIcon(ListView list, int i) {
        return ((BitmapDrawable) ((ImageView) list.getChildAt(i).findViewById(R.id.image))
                .getDrawable()).getBitmap();
    }

    @Test
    public void withoutWifiShowsTheWifiPaneWhoseButtonOpensWifiSettings() {
        HomeActivity home = launch();

        TextView title = home.findViewById(R.id.error_title);
        assertEquals(home.getString(R.string.dlna_strings_home_wifi_status_not_connected_txt),
                title.getText().toString());
        // Showing the pane must not start anything by itself; only the button click below opens
        // the settings screen.
        assertNull(shadowOf(mApp).getNextStartedActivity());

        home.findViewById(R.id.error_handle_btn_long).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(mApp).getNextStartedActivity().getAction());
    }

    @Test
    public void withWifiListsTheServersWithTheirIconsAndDropsOneThatLeaves() throws Exception {
        AppServices services = connectWifi();
        HomeActivity home = launch();
        ListView list = home.findViewById(R.id.server_list);
        // The bundled default icon. A row still showing it has not loaded its server's own icon
        // yet.
        Bitmap fallback = BitmapFactory.decodeResource(home.getResources(), R.drawable.dlna_default_server_icn);
        // Waits for both rows and for both real icons, since icons can arrive after the rows. The
        // assertions after each settle repeat its condition, so a timeout fails with a readable
        // message.
        services.settle(15000, () -> list.getChildCount() == 2
                && !rowIcon(list, 0).sameAs(fallback) && !rowIcon(list, 1).sameAs(fallback));

        assertEquals(2, list.getChildCount());
        assertEquals("Living Room Media Server", rowName(list, 0));
        assertEquals("Study Recorder", rowName(list, 1));
        assertFalse(rowIcon(list, 0).sameAs(fallback));
        assertFalse(rowIcon(list, 0).sameAs(rowIcon(list, 1)));

        HueyNetwork.leave(LIVING_ROOM);
        // getCount reads the adapter, so this waits until the departed server's row is gone from
        // the data, not just from the screen.
        services.settle(15000, () -> list.getCount() == 1);
        assertEquals(1, list.getCount());
        assertEquals("Study Recorder", rowName(list, 0));
    }

    @Test
    public void withNoServerFoundShowsSearchingThenTheNoServerPane() throws Exception {
        // Both servers leave before Wi-Fi connects, so discovery finds none and the title moves
        // from the searching text to the not-found text.
        HueyNetwork.leave(LIVING_ROOM);
        HueyNetwork.leave(STUDY_RECORDER);
        AppServices services = connectWifi();
        HomeActivity home = launch();
        TextView title = home.findViewById(R.id.error_title);
        String searching = home.getString(R.string.dlna_strings_home_local_network_device_searching_txt);
        services.settle(3000, () -> searching.contentEquals(title.getText()));
        assertEquals(searching, title.getText().toString());

        String none = home.getString(R.string.bdr_pull_device_not_found_txt);
        services.settle(15000, () -> none.contentEquals(title.getText()));
        assertEquals(none, title.getText().toString());
        assertEquals(0, ((ListView) home.findViewById(R.id.server_list)).getCount());
    }

    @Test
    public void tappingAServerOpensItsLibrary() throws Exception {
        AppServices services = connectWifi();
        HomeActivity home = launch();
        ListView list = home.findViewById(R.id.server_list);
        services.settle(15000, () -> list.getChildCount() == 2);

        // Clicks row 0 through the list, so HomeActivity's item click listener gets the same view,
        // position and id a real tap would give.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

        Intent library = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CdsActivity.class.getName(), library.getComponent().getClassName());
        assertEquals(LIVING_ROOM, library.getStringExtra("SERVER_UDN"));
        assertEquals("Living Room Media Server", library.getStringExtra("SERVER_FRIENDLY_NAME"));
        String icon = library.getStringExtra("SERVER_ICON_URI");
        // The icon URI must point at the server on the test network. icon is the failure message,
        // so a mismatch shows the actual URI.
        assertTrue(icon, icon.startsWith(HueyNetwork.baseUrl()) && icon.endsWith("/server.png"));
    }

    @Test
    public void movieModeOpensOnTheServersVideoFolder() throws Exception {
        AppServices services = connectWifi();
        // The test builds CdsActivity from the intent the tap started, so the extras HomeActivity
        // put there in movie mode decide which folder opens.
        Intent movie = new Intent(Intent.ACTION_MAIN).setClassName(mApp, HomeActivity.class.getName())
                .putExtra("MOVIE_APP", true);
        ListView list = Robolectric.buildActivity(HomeActivity.class, movie).setup().get()
                .findViewById(R.id.server_list);
        services.settle(15000, () -> list.getChildCount() == 2);

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        CdsActivity library = Robolectric.buildActivity(CdsActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup().get();
        services.settle(10000, () -> CdsActivityTest.titles(library).equals(List.of("Garden Walk")));
        assertEquals(List.of("Garden Walk"), CdsActivityTest.titles(library));
    }

    @Test
    public void optionsMenuOpensWifiSettingsTheMediaServerAndHelp() {
        HomeActivity home = launch();

        // Each started intent is taken from the queue right after its item is selected, so the
        // three intents cannot be mixed up.
        assertTrue(home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_wifi_settings)));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(mApp).getNextStartedActivity().getAction());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_media_server));
        assertEquals(DMSMainActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
        Intent help = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WelcomeGuideActivity.class.getName(), help.getComponent().getClassName());
        // Help opens the guide on page 0. IS_BDR_SUPPORTED only has to be present; its value is
        // not checked.
        assertEquals(0, help.getIntExtra("WELCOME_PAGE_ID", -1));
        assertNotNull(help.getExtras().get("IS_BDR_SUPPORTED"));
    }

    @Test
    public void connectingWithAStoredRecorderMacSendsItsMagicPacket() throws Exception {
        ShadowSystemProperties.override(MagicPacket.TARGET_ADDRESS_PROPERTY, "127.0.0.1");
        LibraryUtil.saveMacAddress(mApp, "0011A00000C2");
        // Port 9 is the usual Wake-on-LAN port. The socket is bound before Wi-Fi and launch so it
        // is already listening when the packet arrives, and the 10000 ms timeout makes receive
        // throw instead of hanging.
        try (DatagramSocket wol = new DatagramSocket(9, InetAddress.getLoopbackAddress())) {
            wol.setSoTimeout(10000);
            connectWifi();
            launch();
            // The buffer is larger than a magic packet, so an over-long packet shows up as a wrong
            // length instead of being cut to fit.
            DatagramPacket packet = new DatagramPacket(new byte[200], 200);
            wol.receive(packet);

            // A magic packet is 6 bytes of 0xFF followed by the MAC 16 times: 6 + 16 * 6 = 102.
            // The loop therefore checks the copies at offsets 6, 12, ..., 96.
            assertEquals(102, packet.getLength());
            byte[] mac = { 0x00, 0x11, (byte) 0xA0, 0x00, 0x00, (byte) 0xC2 };
            byte[] data = packet.getData();
            assertTrue(Arrays.equals(new byte[] { -1, -1, -1, -1, -1, -1 }, Arrays.copyOf(data, 6)));
            for (int i = 6; i < 102; i += 6) {
                assertTrue("copy at " + i, Arrays.equals(mac, Arrays.copyOfRange(data, i, i + 6)));
            }
        }
    }

    /**
     * The manufacturer and model name HomeActivity recognises its recorder by: the first two
     * string constants of onItemLongClick, read from the app's class so no file names them.
     */
    private static String[] recorderModel() throws Exception {
        // Reads HomeActivity's class file with ASM and, for onItemLongClick only, collects every
        // String constant loaded by an LDC instruction, in order. visitMethod returns null for
        // every other method, so their code is skipped. This throws if the method loads fewer than
        // two strings.
        List<String> constants = new ArrayList<>();
        try (InputStream in = HomeActivity.class.getClassLoader()
                .getResourceAsStream(HomeActivity.class.getName().replace('.', '/') + ".class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String desc, String sig,
                        String[] exceptions) {
                    return !name.equals("onItemLongClick") ? null : new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitLdcInsn(Object value) {
                            if (value instanceof String) {
                                constants.add((String) value);
                            }
                        }
                    };
                }
            }, 0);
        }
        return new String[] { constants.get(0), constants.get(1) };
    }

    /** The study server answers as the recorder; returns the home screen listing both servers. */
    private ListView listWithRecorder() throws Exception {
        String[] model = recorderModel();
        // The study server must report the recorder's manufacturer and model before Wi-Fi
        // connects, so the list is built from those values.
        HueyNetwork.setModel(STUDY_RECORDER, model[0], model[1]);
        AppServices services = connectWifi();
        ListView list = launch().findViewById(R.id.server_list);
        services.settle(15000, () -> list.getChildCount() == 2);
        return list;
    }

    @Test
    public void tappingTheRecorderFirstOffersItsHomePageThenOpensItsLibrary() throws Exception {
        ListView list = listWithRecorder();
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));

        // The first tap on the recorder starts nothing and shows a dialog instead.
        assertNull(shadowOf(mApp).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the button click posted to the main looper, so the started intent is
        // queued before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent home = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, home.getAction());
        assertEquals("http://127.0.0.1/", home.getDataString());

        // Visited once: the next tap opens the library at once.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent library = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CdsActivity.class.getName(), library.getComponent().getClassName());
        assertEquals(STUDY_RECORDER, library.getStringExtra("SERVER_UDN"));
    }

    /** A long press on a row, as the list hands it to its listener. */
    private static boolean longPress(ListView list, int i) {
        // Calls the long-click listener directly with the arguments a long press on row i would
        // pass, and returns whether the listener consumed the press.
        return list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i,
                list.getItemIdAtPosition(i));
    }

    @Test
    public void longPressingTheRecorderOpensItsHomePageAndOtherServersNothing() throws Exception {
        ListView list = listWithRecorder();

        assertTrue(longPress(list, 1));
        Intent home = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, home.getAction());
        assertEquals("http://127.0.0.1/", home.getDataString());

        // Row 0 is an ordinary server. Its long press is not consumed, and the started-intent
        // queue stays empty.
        assertFalse(longPress(list, 0));
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }
}
