/*
 * Checks that DlnaDmcPlayer turns UPnP time strings into milliseconds and that setDataSource picks
 * one resource for a renderer. The renderer is a dynamic proxy of IUpnpServiceCp that reports a
 * fixed sink protocol list and writes each URI it is given into mSetUri. Each assertion on mSetUri
 * therefore shows which resource the player chose.
 */
package com.draratro.huey.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DlnaDmcPlayerTest {

    @Test
    public void parseTimeReadsUpnpTimes() {
        // 1 h, 2 min and 3 s give 3600000 + 120000 + 3000 = 3723000 ms, and the .500 fraction adds
        // 500.
        assertEquals(3723500, DlnaDmcPlayer.parseTime("1:02:03.500"));
        assertEquals(3723000, DlnaDmcPlayer.parseTime("01:02:03"));
        // A fraction may be written as a ratio: 1 s plus 1/4 s gives 1000 + 250 = 1250.
        assertEquals(1250, DlnaDmcPlayer.parseTime("0:00:01.1/4"));
        // Shorter strings count from the seconds end: 5:30 is 5 min 30 s, or 330000, and a lone 45
        // is 45 s.
        assertEquals(330000, DlnaDmcPlayer.parseTime("5:30"));
        assertEquals(45000, DlnaDmcPlayer.parseTime("45"));
        // Unparsable placeholders and null map to -1, while other non-numeric text throws
        // NumberFormatException.
        assertEquals(-1, DlnaDmcPlayer.parseTime("NOT_IMPLEMENTED"));
        assertEquals(-1, DlnaDmcPlayer.parseTime(null));
        try {
            DlnaDmcPlayer.parseTime("abc");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    /** A renderer that accepts JPEG_SM and JPEG_LRG images and any MP3, and records the URI set. */
    private final String[] mSetUri = new String[1];
    private final IUpnpServiceCp mRenderer = (IUpnpServiceCp) Proxy.newProxyInstance(
            IUpnpServiceCp.class.getClassLoader(), new Class<?>[] { IUpnpServiceCp.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) {
                    if (m.getName().equals("getProtocolInfo")) {
                        // The sink list goes back as ProtocolInfo's byte blob, with no source
                        // list.
                        return new ProtocolInfo(null, new String[] {
                                "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM",
                                "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG",
                                "http-get:*:audio/mpeg:*" }).toByteArray();
                    }
                    if (m.getName().equals("setAVTransportURI")) {
                        // The third argument of setAVTransportURI is the URI; the earlier
                        // arguments are not checked.
                        mSetUri[0] = (String) args[2];
                    }
                    // Any other method returns 0 if its return type is int and null otherwise. A
                    // null from a proxy method that returns int would throw NullPointerException
                    // on unboxing.
                    return m.getReturnType() == int.class ? Integer.valueOf(0) : null;
                }
            });

    @Test
    public void setDataSourcePicksTheAcceptedResOfHighestPriority() {
        DlnaDmcPlayer player = DlnaDmcPlayer.create(null, mRenderer, "uuid:renderer");
        Map<String, Integer> priority = new HashMap<String, Integer>();
        // JPEG_MED outranks JPEG_SM here, but the renderer does not accept it, so the choice has
        // to skip it.
        priority.put("JPEG_LRG", 6);
        priority.put("JPEG_MED", 5);
        priority.put("JPEG_SM", 4);
        player.setProfilePriorityImage(priority);

        Map<String, String> res = new LinkedHashMap<String, String>();
        res.put("http://127.0.0.1/a.png", "http-get:*:image/png:DLNA.ORG_PN=PNG_LRG");
        res.put("http://127.0.0.1/sm.jpg", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM");
        res.put("http://127.0.0.1/med.jpg", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_MED");
        res.put("http://127.0.0.1/lrg.jpg", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG");
        // The PNG entry is not in the renderer's sink list and is passed over. Of the three JPEGs,
        // LRG has priority 6 and is accepted, so it wins.
        assertEquals(0, player.setDataSource(null, res, "<DIDL-Lite/>"));
        assertEquals("http://127.0.0.1/lrg.jpg", mSetUri[0]);

        res.clear();
        // The renderer's audio/mpeg entry ends in a wildcard, so it accepts the MP3 profile.
        res.put("http://127.0.0.1/a.mp3", "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3");
        assertEquals(0, player.setDataSource(null, res, "<DIDL-Lite/>", true));
        assertEquals("http://127.0.0.1/a.mp3", mSetUri[0]);

        // A local file's map (datasource.DlnaResUtil.generateRes) is keyed by protocolInfo.
        res.clear();
        // Key and value are swapped here: the URL is the value, and it is still the URI the
        // renderer is given.
        res.put("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3", "http://127.0.0.1/local.mp3");
        assertEquals(0, player.setDataSource(null, res, "<DIDL-Lite/>"));
        assertEquals("http://127.0.0.1/local.mp3", mSetUri[0]);

        // Cleared first, so the assertNull below shows that the failed call set no URI at all.
        mSetUri[0] = null;
        res.clear();
        res.put("http://127.0.0.1/med.jpg", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_MED");
        res.put("http://127.0.0.1/v.mp4", "http-get:*:video/mp4:*");
        // Neither resource is acceptable, because JPEG_MED and video/mp4 are both absent from the
        // sink list.
        try {
            player.setDataSource(null, res, "<DIDL-Lite/>");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Preferred res not found", e.getMessage());
        }
        assertNull(mSetUri[0]);
        player.release();
    }
}
