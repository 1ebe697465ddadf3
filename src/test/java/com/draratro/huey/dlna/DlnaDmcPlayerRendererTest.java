package com.draratro.huey.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DlnaDmcPlayerRendererTest {
    private static final String TV = "uuid:5c9a3f00-0102-1010-8000-0011a0000102";

    /** Plays a two-second track on the stand-in's TV and hears the polling thread report its end. */
    @Test
    public void playsATrackToItsCompletion() throws Exception {
        UpnpServiceCp cp = Robolectric.buildService(UpnpServiceCp.class).create().get();
        IUpnpServiceCp service = IUpnpServiceCp.Stub.asInterface(cp.onBind(new Intent()));
        DlnaDmcPlayer player = DlnaDmcPlayer.create(cp, service, TV);
        final int[] completions = new int[1];
        player.setOnCompletionListener(new DlnaDmcPlayer.OnCompletionListener() {
            public void onCompletion(DlnaDmcPlayer p) {
                completions[0]++;
            }
        });
        Map<String, String> res = Collections.singletonMap("http://127.0.0.1:1/tone.wav",
                "http-get:*:audio/x-wav:*");
        assertEquals(0, player.setDataSource(cp, res,
                "<DIDL-Lite><item><res duration=\"0:00:02\">http://127.0.0.1:1/tone.wav</res></item></DIDL-Lite>"));
        player.prepare();
        player.start();
        assertTrue(player.isPlaying());
        assertEquals("http://127.0.0.1:1/tone.wav", player.getMediaInfo().getCurrentUri());
        assertEquals(2000, player.getDuration());

        for (int i = 0; i < 100 && completions[0] == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, completions[0]);
        assertFalse(player.isPlaying());
        player.release();
    }
}
