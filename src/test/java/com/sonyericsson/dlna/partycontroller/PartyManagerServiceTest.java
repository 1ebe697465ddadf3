/*
 * Runs the party manager service over the network set up by TestNetwork and HueyNetwork, and
 * drives parties from the speakers' side through a DlnaDmcParty client. Each test starts or ends a
 * party, or just binds and unbinds, then polls with waitUntil until the outcome it expects shows:
 * the speakers back to idle, a notification, a broadcast, or the service stopping itself. tearDown
 * destroys both services and resets the network, so no device or party carries into the next test.
 */
package com.sonyericsson.dlna.partycontroller;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.draratro.huey.dlna.DlnaDmcParty;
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
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PartyManagerServiceTest {
    private static final String SPEAKERS = "uuid:5c9a3f00-0101-1010-8000-0011a0000101";

    private Application mApp;
    private ServiceController<UpnpServiceCp> mUpnpService;
    private ServiceController<PartyManagerService> mPartyService;
    private DlnaDmcParty mSpeakers;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        AppServices.setWifi(mApp, true);
        HueyNetwork.reset();
        Robolectric.setupContentProvider(DmsProvider.class, UpnpServiceCp.AUTHORITY);
        mUpnpService = TestNetwork.startControlPoint(mApp);
        // The party client talks to the control point through the binder that its onBind returns,
        // as a bound app would.
        mSpeakers = DlnaDmcParty.create(mApp, IUpnpServiceCp.Stub.asInterface(mUpnpService.get().onBind(new Intent())),
                SPEAKERS);

        // The extra names RendererPickerActivityTest's Wi-Fi network factory class for the service
        // to use.
        Intent party = new Intent().setComponent(new ComponentName(mApp, PartyManagerService.class))
                .putExtra("NETWORK_STUB_FACTORY", RendererPickerActivityTest.WlanNetworkStubFactory.class.getName());
        // Starts the service with start id 1; the stop-party test later sends a second command, id
        // 2, to the same instance.
        mPartyService = Robolectric.buildService(PartyManagerService.class, party).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        mPartyService.destroy();
        mUpnpService.destroy();
        HueyNetwork.reset();
    }

    /** Lets the service poll the speakers (every 3 s on its own thread) until the check holds. */
    private static void waitUntil(java.util.function.BooleanSupplier check) throws InterruptedException {
        // Each round runs 500 ms of main-looper time, then sleeps 25 ms so the service's own
        // thread gets real time; 400 rounds allow 200 s of looper time and about 10 s of sleep
        // before failing.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (check.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void stopPartyAction_abortsTheRunningParty() throws Exception {
        // Starts a party on the speakers with no listeners; the service picks it up on its own, so
        // the test waits until getParty finds the session.
        final String session = mSpeakers.start(DlnaDmcParty.PartyMode.PARTY, new ArrayList<String>());
        assertNotNull(session);
        waitUntil(() -> mPartyService.get().getParty(session) != null);
        assertEquals(SPEAKERS, mPartyService.get().getParty(session).getSinger().getUdn());

        // The stop action reaches the running service as a further start command.
        mPartyService.withIntent(new Intent("com.sonyericsson.dlna.intent.action.ACTION_STOP_PARTY"))
                .startCommand(0, 2);

        // Passes only once the speakers themselves report IDLE, not merely when the service drops
        // the party.
        waitUntil(() -> mSpeakers.getState().getPartyState() == DlnaDmcParty.PartyState.IDLE);
    }

    /**
     * Shared start for the tests below: returns the session only after the service has registered
     * it, so later steps act on a party it knows.
     */
    private String startPartyOnTheSpeakers() throws InterruptedException {
        final String session = mSpeakers.start(DlnaDmcParty.PartyMode.PARTY, new ArrayList<String>());
        assertNotNull(session);
        waitUntil(() -> mPartyService.get().getParty(session) != null);
        return session;
    }

    @Test
    public void partyAbortedElsewhere_isNotified() throws Exception {
        String session = startPartyOnTheSpeakers();
        final NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

        mSpeakers.abort(session);

        // Waits for notification id 1004, then inflates its RemoteViews to read the shown text and
        // checks that tapping it opens PartyControllerActivity.
        waitUntil(() -> shadowOf(nm).getNotification(1004) != null);
        Notification n = shadowOf(nm).getNotification(1004);
        View v = n.contentView.apply(mApp, null);
        assertEquals(mApp.getString(R.string.dlna_strings_party_notification_party_aborted_row2_txt),
                ((TextView) v.findViewById(R.id.text)).getText().toString());
        assertEquals(PartyControllerActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void singerLost_isBroadcastAndStopsTheService() throws Exception {
        startPartyOnTheSpeakers();

        HueyNetwork.leave(SPEAKERS);

        waitUntil(() -> shadowOf(mPartyService.get()).isStoppedBySelf());
        // Any broadcast with the singer-lost action counts; order and other broadcasts don't
        // matter.
        boolean sent = false;
        for (Intent i : AppServices.broadcasts(mApp)) {
            sent |= "com.sonyericsson.dlna.intent.action.ACTION_PARTY_CONTROLLER_SINGER_LOST".equals(i.getAction());
        }
        org.junit.Assert.assertTrue(sent);
    }

    @Test
    public void lastClientGone_stopsTheServiceAfterItsIdleTime() throws Exception {
        // A bind followed by an unbind, with no party running, leaves the service without clients;
        // it must then stop itself, and waitUntil's looper time has to cover its idle delay.
        Intent bind = new Intent().setComponent(new ComponentName(mApp, PartyManagerService.class));
        mPartyService.get().onBind(bind);
        mPartyService.get().onUnbind(bind);

        waitUntil(() -> shadowOf(mPartyService.get()).isStoppedBySelf());
    }
}
