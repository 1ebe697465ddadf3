/*
 * Drives a renderer's volume and mute through DlnaDmcRc, using the binder of an UpnpServiceCp
 * started without any control point. HueyNetwork is reset before and after each test, so a device
 * that left in one test is back for the next.
 */
package com.draratro.huey.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Renderer volume and mute through DlnaDmcRc over UpnpServiceCp's binder. */
@RunWith(RobolectricTestRunner.class)
public class DlnaDmcRcTest {
    private static final String TV = "uuid:5c9a3f00-0102-1010-8000-0011a0000102";

    private ServiceController<UpnpServiceCp> mService;
    private IUpnpServiceCp mCp;

    @Before
    public void setUp() {
        HueyNetwork.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpnpServiceCp.class)
                .putExtra(UpnpServiceCp.CONTROL_POINT_TYPE, UpnpServiceCp.NOT_START_ANY_CP);
        // The same intent is used to start and to bind, so onBind sees the same CONTROL_POINT_TYPE
        // extra.
        mService = Robolectric.buildService(UpnpServiceCp.class, intent).create().startCommand(0, 1);
        mCp = IUpnpServiceCp.Stub.asInterface(mService.get().onBind(intent));
    }

    @After
    public void tearDown() {
        mService.destroy();
        HueyNetwork.reset();
    }

    @Test
    public void setsVolumeAndMuteOfARenderer() throws Exception {
        DlnaDmcRc rc = DlnaDmcRc.create(RuntimeEnvironment.getApplication(), mCp, TV);
        // The TV starts at volume 20 and unmuted; each set returns 0, and the get after it reads
        // the new value back.
        assertEquals(20, rc.getVolume("Master"));
        assertEquals(0, rc.setVolume("Master", 65));
        assertEquals(65, rc.getVolume("Master"));
        assertEquals(0, rc.getMute("Master"));
        assertEquals(0, rc.setMute("Master", true));
        assertEquals(1, rc.getMute("Master"));

        // out of range: the renderer refuses, the volume stays
        assertEquals(402, rc.setVolume("Master", 101));
        assertEquals(65, rc.getVolume("Master"));

        // a renderer that left the network does not answer
        HueyNetwork.leave(TV);
        assertNotEquals(0, rc.setVolume("Master", 10));
        // The failed call leaves its code in the binder's getLastError, which is 2104 here.
        assertEquals(2104, mCp.getLastError());
    }
}
