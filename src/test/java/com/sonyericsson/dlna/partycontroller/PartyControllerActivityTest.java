/*
 * Runs PartyControllerActivity against UpnpServiceCp and PartyManagerService, both built by
 * Robolectric and bound by component. It checks the speaker list, starting a party and its result,
 * a listener leaving and rejoining, the listener volume slider, and recreation. setUp resets
 * HueyNetwork, registers DmsProvider, starts the control point and keeps an IUpnpServiceCp on its
 * binder, so tests can read speaker state directly through DlnaDmcParty and DlnaDmcRc. It then
 * starts PartyManagerService with the stub factory extra and registers the service's binder. Every
 * wait runs up to 400 rounds of 500 ms looper time plus a 25 ms sleep. tearDown destroys the
 * activity before either service, then resets the network.
 */
package com.sonyericsson.dlna.partycontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.draratro.huey.dlna.DlnaDmcParty;
import com.draratro.huey.dlna.DlnaDmcRc;
import com.draratro.huey.dlna.DmsProvider;
import com.draratro.huey.dlna.HueyNetwork;
import com.draratro.huey.dlna.IUpnpServiceCp;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.AppServices;
import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.library.TestNetwork;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class PartyControllerActivityTest {
    /**
     * The singer: the speaker whose UDN the started party returns as its result.
     */
    private static final String SPEAKERS = "uuid:5c9a3f00-0101-1010-8000-0011a0000101";
    /** A second Party speaker, off the network until a test joins it. */
    private static final String KITCHEN = "uuid:5c9a3f00-0103-1010-8000-0011a0000103";

    private Application mApp;
    private IUpnpServiceCp mCp;
    private ServiceController<UpnpServiceCp> mUpnpService;
    private ServiceController<PartyManagerService> mPartyService;
    private ActivityController<PartyControllerActivity> mActivity;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Wi-Fi is on before either service is created.
        AppServices.setWifi(mApp, true);
        // Clears any speaker a previous test joined, such as KITCHEN, before the provider and
        // services start.
        HueyNetwork.reset();
        Robolectric.setupContentProvider(DmsProvider.class, UpnpServiceCp.AUTHORITY);
        mUpnpService = TestNetwork.startControlPoint(mApp);
        // A direct handle on the control point, used by the waits below outside the activity.
        mCp = IUpnpServiceCp.Stub.asInterface(mUpnpService.get().onBind(new Intent()));

        // The same intent, with the stub factory class name, is used both to start the service and
        // for its onBind.
        Intent party = partyIntent(new Intent());
        mPartyService = Robolectric.buildService(PartyManagerService.class, party).create().startCommand(0, 1);
        // Robolectric answers bindService calls that have no intent-specific mapping with this
        // component and binder.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, PartyManagerService.class), mPartyService.get().onBind(party));
    }

    @After
    public void tearDown() {
        if (mActivity != null) {
            // The activity is taken through pause, stop and destroy before the services are
            // destroyed.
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

    /**
     * Waits for at least count rows, which is up to 200 s of looper time and about 10 s of real
     * sleep, then fails with an AssertionError naming the count.
     */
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

        // Two rows: the master row at 0, then the one speaker at 1.
        ListView list = waitForRows(activity, 2);
        // populateItems lays out the adapter's rows as children, so getChildAt can reach them.
        shadowOf(list).populateItems();
        View speaker = list.getChildAt(1);
        assertEquals("Living Room Speakers", ((TextView) speaker.findViewById(R.id.party_device_name)).getText().toString());
        // Every party speaker starts selected.
        assertTrue(((CheckBox) speaker.findViewById(R.id.party_device_checkbox)).isChecked());
        // Starting the party finishes the activity with RESULT_OK and the singer's UDN as its
        // result.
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
        // Tries to uncheck the only selected speaker.
        checkBox.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.dlna_strings_party_dialog_body_singer_must_be_selected_txt),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The rows are laid out again so the check reads the adapter's current state; the box is
        // still checked.
        shadowOf(list).populateItems();
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.party_device_checkbox)).isChecked());
    }

    /** The user rotates the phone: the recreated screen holds one party fragment, not two. */
    @Test
    public void recreate_keepsOnePartyFragment() {
        startActivity();
        // recreate destroys the activity and rebuilds it from its saved state; the idle runs the
        // rebuild's posted work before the fragments are counted.
        mActivity.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, mActivity.get().getFragmentManager().getFragments().size());
    }

    private PartyControllerActivity startActivity() {
        // Any earlier screen is destroyed first, so openRunningParty can be called several times
        // in one test, and each call gets a new screen that reads the current party state.
        if (mActivity != null) {
            mActivity.pause().stop().destroy();
        }
        Intent intent = new Intent(mApp, PartyControllerActivity.class)
                .putExtra("NETWORK_STUB_FACTORY", RendererPickerActivityTest.WlanNetworkStubFactory.class.getName());
        mActivity = Robolectric.buildActivity(PartyControllerActivity.class, intent).setup();
        return mActivity.get();
    }

    /** Polls the speaker's Party service until the check holds. */
    private DlnaDmcParty.PartyDeviceState waitForState(String udn,
            Predicate<DlnaDmcParty.PartyDeviceState> check) throws InterruptedException {
        // The party handle is created once, and getState is read again every round; a null state
        // just keeps the wait going.
        DlnaDmcParty party = DlnaDmcParty.create(mApp, mCp, udn);
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            DlnaDmcParty.PartyDeviceState state = party.getState();
            if (state != null && check.test(state)) {
                return state;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("the party state of " + udn + " never matched");
    }

    /**
     * Opens the screen on a running party once the service has polled it: the master row, the
     * singer and the other speaker.
     */
    private ListView openRunningParty() throws InterruptedException {
        // The screen counts as showing a running party once it has three rows and a visible stop
        // button.
        PartyControllerActivity activity = startActivity();
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            ListView list = (ListView) activity.findViewById(R.id.party_device_list);
            if (list.getAdapter().getCount() == 3
                    && activity.findViewById(R.id.stop_party_btn).getVisibility() == View.VISIBLE) {
                shadowOf(list).populateItems();
                return list;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("the running party was never shown");
    }

    private static CheckBox checkBox(ListView list, int row) {
        return (CheckBox) list.getChildAt(row).findViewById(R.id.party_device_checkbox);
    }

    @Test
    public void startParty_withTwoSpeakers_makesTheSecondAListenerThatLeavesAndEntersAgain() throws Exception {
        // Joining KITCHEN before the screen opens gives three rows: the master row and two
        // speakers.
        HueyNetwork.join(KITCHEN);
        PartyControllerActivity activity = startActivity();
        shadowOf(waitForRows(activity, 3)).populateItems();
        activity.findViewById(R.id.start_party_btn).performClick();
        assertEquals(SPEAKERS, shadowOf(activity).getResultIntent()
                .getStringExtra("com.sonyericsson.dlna.intent.extra.DEVICE_UDN"));

        // The singer's session id, which the listening kitchen speaker must report, together with
        // the singer's UUID.
        final String session = waitForState(SPEAKERS,
                s -> s.getPartyState() == DlnaDmcParty.PartyState.SINGING).getSessionId();
        DlnaDmcParty.PartyDeviceState kitchen = waitForState(KITCHEN,
                s -> s.getPartyState() == DlnaDmcParty.PartyState.LISTENING);
        assertEquals(session, kitchen.getSingerSessionId());
        assertEquals(SPEAKERS, kitchen.getSingerUuid());

        ListView list = openRunningParty();
        assertEquals("Kitchen Speaker", ((TextView) list.getChildAt(2).findViewById(R.id.party_device_name))
                .getText().toString());
        // Unchecking the kitchen row during the party makes that speaker leave, until it reports
        // IDLE.
        checkBox(list, 2).performClick();
        waitForState(KITCHEN, s -> s.getPartyState() == DlnaDmcParty.PartyState.IDLE);

        // On the reopened screen the kitchen row is unchecked, and checking it again rejoins the
        // same session.
        list = openRunningParty();
        assertFalse(checkBox(list, 2).isChecked());
        checkBox(list, 2).performClick();
        assertEquals(session, waitForState(KITCHEN,
                s -> s.getPartyState() == DlnaDmcParty.PartyState.LISTENING).getSingerSessionId());
    }

    @Test
    public void listenerSlider_setsTheListenersVolume() throws Exception {
        HueyNetwork.join(KITCHEN);
        List<String> listeners = new ArrayList<String>();
        listeners.add(KITCHEN);
        // The party is started directly, with KITCHEN as its listener, without going through the
        // start screen.
        assertNotNull(DlnaDmcParty.create(mApp, mCp, SPEAKERS)
                .start(DlnaDmcParty.PartyMode.PARTY, listeners));

        ListView list = openRunningParty();
        SeekBar slider = (SeekBar) list.getChildAt(2).findViewById(R.id.party_device_seekbar);
        assertTrue(slider.isEnabled());
        // The listener's start and stop callbacks are called around setProgress(70), as a user's
        // drag would call them.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(slider);
        slider.setProgress(70);
        drag.onStopTrackingTouch(slider);

        // Reads the kitchen speaker's Master volume again every round until it reads 70, for up to
        // 400 rounds.
        DlnaDmcRc rc = DlnaDmcRc.create(mApp, mCp, KITCHEN);
        for (int i = 0; i < 400 && rc.getVolume("Master") != 70; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(25);
        }
        assertEquals(70, rc.getVolume("Master"));
    }
}
