/*
 * Robolectric tests for RendererPickerActivity against the HueyNetwork renderers. `setUp` resets
 * the network, registers DmsProvider under the control point's authority and starts the control
 * point through TestNetwork. Each test sets Wi-Fi through AppServices, then starts the picker with
 * WlanNetworkStubFactory's class name in the intent, so the picker sees one wlan0 interface.
 * `waitForRows` alternates main-looper idling with short sleeps until the list holds an exact row
 * count. The tests then click rows, Disconnect or the outer layout and check the result code and
 * intent left on the picker.
 */
package com.sonyericsson.dlna.rendererpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.huey.dlna.DmsProvider;
import com.draratro.huey.dlna.HueyNetwork;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.AppServices;
import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.stub.ConnectivityManagerEx;
import com.sonyericsson.dlna.common.stub.InetAddressEx;
import com.sonyericsson.dlna.common.stub.NetworkInterfaceEx;
import com.sonyericsson.dlna.common.stub.NetworkStubFactory;
import com.sonyericsson.dlna.common.stub.WifiManagerEx;
import com.sonyericsson.dlna.library.TestNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RendererPickerActivityTest {
    /**
     * SPEAKERS and TV are on the network from the start and list in that order.
     */
    private static final String SPEAKERS = "uuid:5c9a3f00-0101-1010-8000-0011a0000101";
    private static final String TV = "uuid:5c9a3f00-0102-1010-8000-0011a0000102";
    /** A second Party speaker, off the network until a test joins it. */
    private static final String KITCHEN = "uuid:5c9a3f00-0103-1010-8000-0011a0000103";

    /** The phone's network as the picker sees it: the default managers and a wlan0 interface. */
    public static class WlanNetworkStubFactory extends NetworkStubFactory {
        /**
         * Factory built from DEFAULT_CLASS_NAME; Wi-Fi and connectivity are forwarded to it, and
         * only the interface list is replaced.
         */
        private final NetworkStubFactory mDefault = NetworkStubFactory.getFactory(DEFAULT_CLASS_NAME);

        @Override
        public WifiManagerEx getWifiManagerEx(Context context) {
            return mDefault.getWifiManagerEx(context);
        }

        @Override
        public ConnectivityManagerEx getConnectivityManagerEx(Context context) {
            return mDefault.getConnectivityManagerEx(context);
        }

        @Override
        public NetworkInterfaceEx getNetworkInterfaceEx() {
            // One anonymous interface that lists itself as the only interface, is named wlan0 and
            // has no addresses.
            return new NetworkInterfaceEx() {
                @Override
                public Enumeration<NetworkInterfaceEx> getNetworkInterfaces() {
                    List<NetworkInterfaceEx> list = new ArrayList<NetworkInterfaceEx>();
                    list.add(this);
                    return Collections.enumeration(list);
                }

                @Override
                public Enumeration<InetAddressEx> getInetAddresses() {
                    return Collections.emptyEnumeration();
                }

                @Override
                public String getName() {
                    return "wlan0";
                }
            };
        }
    }

    private Application mApp;
    private ServiceController<UpnpServiceCp> mUpnpService;
    private ActivityController<RendererPickerActivity> mPicker;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        HueyNetwork.reset();
        Robolectric.setupContentProvider(DmsProvider.class, UpnpServiceCp.AUTHORITY);
        // The returned controller is kept so tearDown can destroy the control point after the
        // picker.
        mUpnpService = TestNetwork.startControlPoint(mApp);
    }

    @After
    public void tearDown() {
        // mPicker stays null in a test that never started a picker. `startPicker` overwrites it,
        // so a test that starts two pickers destroys the first one itself.
        if (mPicker != null) {
            mPicker.pause().stop().destroy();
        }
        mUpnpService.destroy();
        HueyNetwork.reset();
    }

    private RendererPickerActivity startPicker(Intent intent) {
        // Mutates the caller's intent, adding the explicit class and the factory's class name,
        // before building the activity through resume.
        intent.setClass(mApp, RendererPickerActivity.class)
                .putExtra("NETWORK_STUB_FACTORY", WlanNetworkStubFactory.class.getName());
        mPicker = Robolectric.buildActivity(RendererPickerActivity.class, intent).setup();
        return mPicker.get();
    }

    /** Lets the main looper and the picker's search thread run until the list holds count rows. */
    private static ListView waitForRows(Activity activity, int count) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s of sleeping. The count must match exactly, and an
        // AssertionError naming it is thrown when it never does.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = (ListView) activity.findViewById(R.id.list);
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() == count) {
                return list;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the renderer list never held " + count + " rows");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void pickRenderer_listsTheRenderersAndReturnsThePickedOne() throws Exception {
        AppServices.setWifi(mApp, true);
        RendererPickerActivity picker = startPicker(new Intent()
                .putExtra("com.sonyericsson.dlna.intent.extra.DEVICE_UDN", TV));

        // The push service is started for the renderer the user picks.
        Intent push = shadowOf(mApp).getNextStartedService();
        // Started services are consumed in order until PushServiceImpl; an empty queue yields
        // null, ending the loop so assertNotNull fails.
        while (push != null && !push.getComponent().getClassName().endsWith("PushServiceImpl")) {
            push = shadowOf(mApp).getNextStartedService();
        }
        assertNotNull(push);

        ListView list = waitForRows(picker, 2);
        // Row views are created only after `populateItems`, so `getChildAt` can return rows.
        shadowOf(list).populateItems();
        View speakers = list.getChildAt(0);
        View tv = list.getChildAt(1);
        assertEquals("Living Room Speakers", text(speakers, R.id.text1));
        assertEquals("Bedroom TV", text(tv, R.id.text1));
        // The last renderer is marked and can be disconnected.
        assertEquals(View.GONE, speakers.findViewById(R.id.image_indicator).getVisibility());
        // The marked row is TV, the UDN passed in the starting intent.
        assertEquals(View.VISIBLE, tv.findViewById(R.id.image_indicator).getVisibility());
        assertTrue(picker.findViewById(R.id.disconnect).isEnabled());

        // Clicking row 0 finishes the picker with OK and the speakers' UDN, name and an icon URI
        // served from the loopback address.
        shadowOf(list).performItemClick(0);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(SPEAKERS, result.getStringExtra("com.sonyericsson.dlna.intent.extra.DEVICE_UDN"));
        assertEquals("Living Room Speakers",
                result.getStringExtra("com.sonyericsson.dlna.intent.extra.DEVICE_FRIENDLY_NAME"));
        assertTrue(result.getStringExtra("com.sonyericsson.dlna.intent.extra.DEVICE_ICON_URI")
                .startsWith("http://127.0.0.1:"));
    }

    /** The user leaves the picker and comes back to it, then picks the first renderer. */
    @Test
    public void pickRenderer_afterLeavingAndReturning_returnsThePickedOne() throws Exception {
        AppServices.setWifi(mApp, true);
        RendererPickerActivity picker = startPicker(new Intent());
        waitForRows(picker, 2);
        // Pausing and resuming the same activity; the rows are awaited again before the click.
        mPicker.pause().resume();

        shadowOf(waitForRows(picker, 2)).performItemClick(0);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(SPEAKERS, shadowOf(picker).getResultIntent()
                .getStringExtra("com.sonyericsson.dlna.intent.extra.DEVICE_UDN"));
    }

    @Test
    public void disconnect_returnsOkWithoutRenderer_andTapOutsideCancels() throws Exception {
        AppServices.setWifi(mApp, true);
        RendererPickerActivity picker = startPicker(new Intent()
                .putExtra("com.sonyericsson.dlna.intent.extra.DEVICE_UDN", TV));
        waitForRows(picker, 2);

        // Disconnect finishes with OK but no intent, which is how it differs from picking a row.
        picker.findViewById(R.id.disconnect).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(null, shadowOf(picker).getResultIntent());
        // The first picker is torn down here because the next `startPicker` replaces mPicker.
        mPicker.pause().stop().destroy();

        picker = startPicker(new Intent());
        // Clicking the outer layout, without waiting for rows, cancels the picker.
        picker.findViewById(R.id.renderer_layout).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void noRenderer_showsSearchingThenNoRendererAfterTheTimeout() throws Exception {
        // Both listed renderers leave before the picker starts, and KITCHEN has not joined, so the
        // search finds nothing.
        HueyNetwork.leave(SPEAKERS);
        HueyNetwork.leave(TV);
        AppServices.setWifi(mApp, true);
        RendererPickerActivity picker = startPicker(new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        View progress = picker.findViewById(R.id.progress);
        View message = picker.findViewById(R.id.noRenderTxt);
        // Polls up to 200 × 20 ms for the searching spinner to appear.
        for (int i = 0; i < 200 && progress.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, picker.findViewById(R.id.noRenderView).getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, message.getVisibility());

        // The search gives up after 10 s (a real-time timer).
        for (int i = 0; i < 300 && message.getVisibility() != View.VISIBLE; i++) {
            // Allows up to 300 × 100 ms, about 30 s of real time, for the timer to switch to the
            // no-renderer message.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, message.getVisibility());
    }

    @Test
    public void wifiOff_showsTheWifiSettingsView() {
        // With Wi-Fi off, the picker shows the settings view, and clicking it starts the system
        // Wi-Fi settings activity.
        AppServices.setWifi(mApp, false);
        RendererPickerActivity picker = startPicker(new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        View settings = picker.findViewById(R.id.wifi_setting);
        assertNotNull(settings);
        settings.performClick();
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS,
                shadowOf(mApp).getNextStartedActivity().getAction());
    }

    @Test
    public void music_withTwoPartySpeakers_offersPartyStreamingAndReturnsItsSinger() throws Exception {
        // KITCHEN joins, giving three renderers; with a CONTENT_TYPE of 1 the list gains a fourth,
        // Party streaming row.
        HueyNetwork.join(KITCHEN);
        AppServices.setWifi(mApp, true);
        RendererPickerActivity picker = startPicker(new Intent()
                .putExtra("com.sonyericsson.dlna.intent.extra.CONTENT_TYPE", 1));

        // Three renderers, then the Party streaming row.
        ListView list = waitForRows(picker, 4);
        shadowOf(list).populateItems();
        assertEquals(mApp.getString(R.string.dlna_strings_party_renderer_list_row1_txt),
                text(list.getChildAt(3), R.id.text1));

        // Clicking row 3 does not finish the picker; it starts PartyControllerActivity for a
        // result.
        shadowOf(list).performItemClick(3);
        org.robolectric.shadows.ShadowActivity.IntentForResult party =
                shadowOf(picker).getNextStartedActivityForResult();
        assertEquals("com.sonyericsson.dlna.partycontroller.PartyControllerActivity",
                party.intent.getComponent().getClassName());

        // The party screen's result (its singer) is what the picker returns.
        Intent singer = new Intent().putExtra("com.sonyericsson.dlna.intent.extra.DEVICE_UDN", SPEAKERS);
        // Feeds the party screen's OK result back; the picker then finishes with that intent's
        // UDN.
        shadowOf(picker).receiveResult(party.intent, Activity.RESULT_OK, singer);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(SPEAKERS, shadowOf(picker).getResultIntent()
                .getStringExtra("com.sonyericsson.dlna.intent.extra.DEVICE_UDN"));
    }
}
