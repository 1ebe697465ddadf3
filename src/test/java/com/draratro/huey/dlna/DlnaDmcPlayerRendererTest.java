/*
 * Robolectric test that plays a video on the TV renderer through DlnaDmcPlayer over
 * UpnpServiceCp's binder and checks the transport state after each command. setUp and tearDown
 * start and destroy the service and reset HueyNetwork around the test. setDataSource picks one of
 * two res by video profile priority. start, pause, seekTo and stop are then checked on the
 * renderer, and a final play near the end waits for the completion callback.
 */
package com.draratro.huey.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** DlnaDmcPlayer driving a renderer of the huey stand-in through UpnpServiceCp's binder. */
@RunWith(RobolectricTestRunner.class)
public class DlnaDmcPlayerRendererTest {
    private static final String TV = "uuid:5c9a3f00-0102-1010-8000-0011a0000102";

    private ServiceController<UpnpServiceCp> mService;
    private IUpnpServiceCp mCp;

    @Before
    public void setUp() {
        HueyNetwork.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpnpServiceCp.class)
                .putExtra(UpnpServiceCp.CONTROL_POINT_TYPE, UpnpServiceCp.NOT_START_ANY_CP);
        mService = Robolectric.buildService(UpnpServiceCp.class, intent).create().startCommand(0, 1);
        mCp = IUpnpServiceCp.Stub.asInterface(mService.get().onBind(intent));
    }

    @After
    public void tearDown() {
        mService.destroy();
        HueyNetwork.reset();
    }

    @Test
    public void playsPausesSeeksStopsAndCompletesOnARenderer() throws Exception {
        DlnaDmcPlayer player = DlnaDmcPlayer.create(RuntimeEnvironment.getApplication(), mCp, TV);
        final boolean[] completed = { false };
        // A one-element array lets the lambda set a flag that the test thread reads.
        player.setOnCompletionListener(p -> completed[0] = true);
        String video = HueyNetwork.baseUrl() + "/media/garden.mp4";
        // Two res are offered, a wav and an MP4, kept in this order by the LinkedHashMap.
        Map<String, String> res = new LinkedHashMap<String, String>();
        res.put(HueyNetwork.baseUrl() + "/media/tone.wav", "http-get:*:audio/x-wav:DLNA.ORG_OP=01;DLNA.ORG_CI=0");
        res.put(video, "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BP_VGA_30_AAC;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
        Map<String, Integer> priority = new LinkedHashMap<String, Integer>();
        // Giving the MP4's DLNA profile a priority makes setDataSource choose it over the wav, as
        // the getCurrentUri check shows.
        priority.put("AVC_MP4_BP_VGA_30_AAC", 5);
        player.setProfilePriorityVideo(priority);

        // Empty DIDL-Lite metadata is passed; 0 is the success result, and the renderer is left
        // stopped.
        assertEquals(0, player.setDataSource(RuntimeEnvironment.getApplication(), res, "<DIDL-Lite/>"));
        assertEquals(video, player.getMediaInfo().getCurrentUri());
        assertEquals(TransportInfo.TRANSPORT_STATE_STOPPED, player.getTransportInfo().getState());

        player.start();
        assertTrue(player.isPlaying());
        assertEquals(TransportInfo.TRANSPORT_STATE_PLAYING, player.getTransportInfo().getState());
        // Times are in milliseconds: 30000 is a 30 s video, and seekTo(12000) reads back as
        // relTime 0:00:12.
        assertEquals(30000, player.getDuration());

        player.pause();
        assertEquals(TransportInfo.TRANSPORT_STATE_PAUSED_PLAYBACK, player.getTransportInfo().getState());
        player.seekTo(12000);
        assertEquals("0:00:12", player.getCurrentPosition().getRelTime());

        player.stop();
        assertEquals(TransportInfo.TRANSPORT_STATE_STOPPED, player.getTransportInfo().getState());
        // stop also resets the position to 0:00:00.
        assertEquals("0:00:00", player.getCurrentPosition().getRelTime());

        // played from 27 s, the track ends on the renderer and the player reports completion
        player.seekTo(27000);
        player.start();
        // Polls for up to 10 s in 200 ms steps. Idling the main looper on each step runs any
        // callbacks posted there, which is where the completion listener may be called.
        long end = System.currentTimeMillis() + 10000;
        while (!completed[0] && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(completed[0]);
        assertEquals(TransportInfo.TRANSPORT_STATE_STOPPED, player.getTransportInfo().getState());
        // The player is released only after the renderer has stopped on its own.
        player.release();
    }
}
