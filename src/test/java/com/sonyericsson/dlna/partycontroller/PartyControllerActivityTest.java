package com.sonyericsson.dlna.partycontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.huey.dlna.DmsProvider;
import com.draratro.huey.dlna.HueyNetwork;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.rendererpicker.RendererPickerActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PartyControllerActivityTest {
    private static final String SPEAKERS = "uuid:5c9a3f00-0101-1010-8000-0011a0000101";

    private Application mApp;
    private ServiceController<UpnpServiceCp> mUpnpService;
    private ServiceController<PartyManagerService> mPartyService;
    private ActivityController<PartyControllerActivity> mActivity;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        HueyNetwork.reset();
        Robolectric.setupContentProvider(DmsProvider.class, UpnpServiceCp.AUTHORITY);
        Intent upnp = new Intent(mApp, UpnpServiceCp.class).putExtra(UpnpServiceCp.CONTROL_POINT_TYPE, 0)
                .putExtra(UpnpServiceCp.NETWORK_INTERFACE, "wlan0");
        mUpnpService = Robolectric.buildService(UpnpServiceCp.class, upnp).create().startCommand(0, 1);
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, UpnpServiceCp.class),
                mUpnpService.get().onBind(upnp));

        Intent party = partyIntent(new Intent());
        mPartyService = Robolectric.buildService(PartyManagerService.class, party).create().startCommand(0, 1);
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, PartyManagerService.class), mPartyService.get().onBind(party));
    }

    @After
    public void tearDown() {
        if (mActivity != null) {
            mActivity.pause().stop().destroy();
        }
        mPartyService.destroy();
        mUpnpService.destroy();
        HueyNetwork.reset();
    }

    private Intent partyIntent(Intent intent) {
        return intent.setComponent(new ComponentName(mApp, PartyManagerService.class))
                .putExtra("NETWORK_STUB_FACTORY", RendererPickerActivityTest.WlanNetworkStubFactory.class.getName());
    }

    private static ListView waitForRows(Activity activity, int count) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            // The service polls the speakers' party state every 3 s on its own thread.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            ListView list = (ListView) activity.findViewById(R.id.party_device_list);
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() >= count) {
                return list;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("the party list never held " + count + " rows");
    }

    @Test
    public void startParty_listsThePartySpeakersAndReturnsTheSinger() throws Exception {
        Intent intent = new Intent(mApp, PartyControllerActivity.class)
                .putExtra("NETWORK_STUB_FACTORY", RendererPickerActivityTest.WlanNetworkStubFactory.class.getName());
        mActivity = Robolectric.buildActivity(PartyControllerActivity.class, intent).setup();
        PartyControllerActivity activity = mActivity.get();

        ListView list = waitForRows(activity, 2);
        shadowOf(list).populateItems();
        View speaker = list.getChildAt(1);
        assertEquals("Living Room Speakers", ((TextView) speaker.findViewById(R.id.party_device_name)).getText().toString());
        // Every party speaker starts selected.
        assertTrue(((CheckBox) speaker.findViewById(R.id.party_device_checkbox)).isChecked());
        activity.findViewById(R.id.start_party_btn).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(SPEAKERS, shadowOf(activity).getResultIntent()
                .getStringExtra("com.sonyericsson.dlna.intent.extra.DEVICE_UDN"));
    }

    @Test
    public void lastSelectedSpeaker_cannotBeUnselected() throws Exception {
        Intent intent = new Intent(mApp, PartyControllerActivity.class)
                .putExtra("NETWORK_STUB_FACTORY", RendererPickerActivityTest.WlanNetworkStubFactory.class.getName());
        mActivity = Robolectric.buildActivity(PartyControllerActivity.class, intent).setup();

        ListView list = waitForRows(mActivity.get(), 2);
        shadowOf(list).populateItems();
        CheckBox checkBox = (CheckBox) list.getChildAt(1).findViewById(R.id.party_device_checkbox);
        checkBox.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.dlna_strings_party_dialog_body_singer_must_be_selected_txt),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        shadowOf(list).populateItems();
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.party_device_checkbox)).isChecked());
    }
}
