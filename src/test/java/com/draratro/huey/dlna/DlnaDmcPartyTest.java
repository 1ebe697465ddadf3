/*
 * Robolectric test of a renderer's Party service driven through DlnaDmcParty over UpnpServiceCp's
 * IUpnpServiceCp binder. setUp resets HueyNetwork, starts the service with no control point and
 * binds to it; tearDown destroys it and resets the network. The test starts a party on the
 * speakers, adds the kitchen renderer as listener, reads both sides' state and aborts the party.
 */
package com.draratro.huey.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The Party service of a renderer through DlnaDmcParty over UpnpServiceCp's binder. */
@RunWith(RobolectricTestRunner.class)
public class DlnaDmcPartyTest {
    /**
     * SPEAKERS and KITCHEN take part in the party; TV has no Party service, so create returns null
     * for it.
     */
    private static final String SPEAKERS = "uuid:5c9a3f00-0101-1010-8000-0011a0000101";
    private static final String TV = "uuid:5c9a3f00-0102-1010-8000-0011a0000102";
    private static final String KITCHEN = "uuid:5c9a3f00-0103-1010-8000-0011a0000103";

    private ServiceController<UpnpServiceCp> mService;
    private IUpnpServiceCp mCp;

    @Before
    public void setUp() {
        HueyNetwork.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpnpServiceCp.class)
                .putExtra(UpnpServiceCp.CONTROL_POINT_TYPE, UpnpServiceCp.NOT_START_ANY_CP);
        mService = Robolectric.buildService(UpnpServiceCp.class, intent).create().startCommand(0, 1);
        // onBind is called directly and wrapped with asInterface, giving the same interface a
        // bound client would use.
        mCp = IUpnpServiceCp.Stub.asInterface(mService.get().onBind(intent));
    }

    @After
    public void tearDown() {
        mService.destroy();
        HueyNetwork.reset();
    }

    @Test
    public void startsAPartyAndReadsItsState() {
        // only the renderer with the Party service gives a controller
        assertNull(DlnaDmcParty.create(RuntimeEnvironment.getApplication(), mCp, TV));
        DlnaDmcParty party = DlnaDmcParty.create(RuntimeEnvironment.getApplication(), mCp, SPEAKERS);
        assertNotNull(party);

        DlnaDmcParty.PartyDeviceState idle = party.getState();
        assertEquals(DlnaDmcParty.PartyState.IDLE, idle.getPartyState());
        assertEquals(0, idle.getNumberOfListeners());

        // join puts the kitchen renderer on the network before the party starts, so entry can name
        // it.
        HueyNetwork.join(KITCHEN);
        // An empty list starts the party with no listeners; the returned session id is what entry
        // and abort must pass back.
        String session = party.start(DlnaDmcParty.PartyMode.PARTY, java.util.Collections.<String>emptyList());
        assertNotNull(session);
        // entry returns 0 on success.
        assertEquals(0, party.entry(session, Arrays.asList(KITCHEN)));
        DlnaDmcParty.PartyDeviceState running = party.getState();
        assertEquals(DlnaDmcParty.PartyState.SINGING, running.getPartyState());
        assertEquals(DlnaDmcParty.PartyMode.PARTY, running.getPartyMode());
        assertEquals(session, running.getSessionId());
        assertEquals(Arrays.asList(KITCHEN), running.getListenerList());
        // Once added, the kitchen renderer reports LISTENING and names the speakers' UDN and
        // session as its singer.
        DlnaDmcParty kitchen = DlnaDmcParty.create(RuntimeEnvironment.getApplication(), mCp, KITCHEN);
        assertEquals(DlnaDmcParty.PartyState.LISTENING, kitchen.getState().getPartyState());
        assertEquals(SPEAKERS, kitchen.getState().getSingerUuid());
        assertEquals(session, kitchen.getState().getSingerSessionId());

        // a wrong session id is refused; abort ends the party for the listener too
        assertEquals(402, party.abort("no-such-session"));
        // Aborting with the right session returns both the speakers and the listener to IDLE.
        assertEquals(0, party.abort(session));
        assertEquals(DlnaDmcParty.PartyState.IDLE, party.getState().getPartyState());
        assertEquals(DlnaDmcParty.PartyState.IDLE, kitchen.getState().getPartyState());
    }
}
