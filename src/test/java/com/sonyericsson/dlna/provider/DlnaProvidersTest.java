/*
 * Exercises the app's content providers and its renderer-count service the way another app would,
 * over the network TestNetwork sets up. query runs a ContentResolver query on a separate thread
 * while the test thread keeps the main looper moving, and copies every cell as a string;
 * queryUntil repeats it until enough rows appear. The tests check renderer rows, server and album
 * listings, single items by id, album and artist drill-downs, and the RENDERER_COUNT_UPDATED
 * broadcasts that rendererCount reads back.
 */
package com.sonyericsson.dlna.provider;

import com.sonyericsson.dlna.AppServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.sonyericsson.dlna.library.DlnaDmrService;
import com.sonyericsson.dlna.library.TestNetwork;
import com.sonyericsson.dlna.playanywhere.DmrDevices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Other apps query this app's providers and bind its renderer-count service. */
@RunWith(RobolectricTestRunner.class)
public class DlnaProvidersTest {

    /**
     * Base URI of the content plugin provider; paths below it pick devices, a server's albums and
     * artists, or items by type and id.
     */
    private static final String CDS = "content://com.velnenor.dlna.provider.cds";
    /**
     * UDN of the media server whose library the album and item queries read.
     */
    private static final String SERVER_UDN = "uuid:5c9a3f00-0001-1010-8000-0011a0000001";

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        stubhost.StubHost.install(mApp);
        TestNetwork.startControlPoint(mApp);
    }

    /** Queries as an outside app does: from another thread, while the app's main thread runs. */
    private List<String[]> query(final Uri uri, final String[] projection) throws Exception {
        // Holds null for a null cursor, the row list, or the Throwable the client thread hit, so a
        // failure there is rethrown on the test thread instead of being lost.
        final AtomicReference<Object> result = new AtomicReference<>();
        Thread client = new Thread(() -> {
            try (Cursor c = mApp.getContentResolver().query(uri, projection, null, null, null)) {
                List<String[]> rows = new ArrayList<>();
                if (c != null) {
                    while (c.moveToNext()) {
                        String[] row = new String[c.getColumnCount()];
                        for (int i = 0; i < row.length; i++) {
                            // Every column is read with getString, so numbers come back as text
                            // such as "2" or "10000".
                            row[i] = c.getString(i);
                        }
                        rows.add(row);
                    }
                }
                result.set(c == null ? null : rows);
            } catch (Throwable t) {
                result.set(t);
            }
        });
        client.start();
        // The client blocks inside the provider while provider work may be posted to the main
        // looper; advancing it by 100 ms between 20 ms joins keeps that work running until the
        // query returns.
        while (client.isAlive()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            client.join(20);
        }
        if (result.get() instanceof Throwable) {
            throw new AssertionError((Throwable) result.get());
        }
        @SuppressWarnings("unchecked")
        List<String[]> rows = (List<String[]>) result.get();
        return rows;
    }

    /**
     * Queries until the result has count rows: a first query starts the search, and the provider
     * notifies its URI as devices are found, upon which a client asks again.
     */
    private List<String[]> queryUntil(int count, Uri uri) throws Exception {
        List<String[]> rows = query(uri, null);
        // Makes at most 20 retries after the first query, each after 500 ms of looper time, and
        // returns the last result even if it is still short or null, leaving the check to the
        // caller.
        for (int i = 0; i < 20 && (rows == null || rows.size() < count); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            rows = query(uri, null);
        }
        return rows;
    }

    @Test
    public void dmrDevicesListTheRenderersWithPartyFlagAndCapabilities() throws Exception {
        TestNetwork.setWifi(mApp, true, true);
        List<String[]> rows = queryUntil(2, DmrDevices.Factory.getUri());
        assertNotNull(rows);
        // Row order isn't fixed, so the two renderers are told apart by device_name, column 2.
        assertEquals(2, rows.size());
        // _id, device_id, device_name, uri_icon, IsPartySupported, device_capabilities
        String[] speakers = rows.get(0)[2].equals("Living Room Speakers") ? rows.get(0) : rows.get(1);
        String[] tv = speakers == rows.get(0) ? rows.get(1) : rows.get(0);
        assertEquals("Bedroom TV", tv[2]);
        assertEquals("uuid:5c9a3f00-0101-1010-8000-0011a0000101", speakers[1]);
        assertEquals("2", speakers[5]);        // audio only
        assertEquals("7", tv[5]);              // image, audio and video
        // Icons are served over HTTP from the loopback address on whatever port.
        assertTrue(speakers[3].startsWith("http://127.0.0.1:"));
    }

    @Test
    public void contentPluginListsServersAndMusicAlbums() throws Exception {
        TestNetwork.setWifi(mApp, true, true);
        List<String[]> devices = queryUntil(2, Uri.parse(CDS + "/devices"));
        assertNotNull(devices);
        List<String> names = new ArrayList<>();
        for (String[] d : devices) {
            names.add(d[1]);
        }
        assertTrue(names.toString(), names.contains("Living Room Media Server"));
        assertTrue(names.toString(), names.contains("Study Recorder"));

        // Albums are asked for once, without retrying, since the devices query above already found
        // the server.
        List<String[]> albums = query(Uri.parse(CDS + "/" + SERVER_UDN + "/albums"),
                null);
        assertEquals(1, albums.size());
        // _id, album, artist, album_art, nbr_tracks
        assertEquals("Evening Tones", albums.get(0)[1]);
        assertEquals("The Sine Waves", albums.get(0)[2]);
        assertEquals("3", albums.get(0)[4]);

        // Items under id 11 of the server's music path; the projection limits each row to these
        // four columns in this order.
        List<String[]> tracks = query(Uri.parse(CDS + "/music/" + SERVER_UDN + "/items/11"),
                new String[] {"title", "class", "duration", "album"});
        assertEquals(3, tracks.size());
        assertEquals("First Tone", tracks.get(0)[0]);
        assertEquals("item_audio", tracks.get(0)[1]);
        assertEquals("10000", tracks.get(0)[2]);
        assertEquals("Evening Tones", tracks.get(0)[3]);
    }

    @Test
    public void contentPluginGivesOneTrackOrOneVideoById() throws Exception {
        TestNetwork.setWifi(mApp, true, true);
        assertNotNull(queryUntil(2, Uri.parse(CDS + "/devices")));
        // type, folder{&}item, title, file
        String[][] items = {{"music", "11{&}112", "Second Tone", "tone\\.wav"},
                {"video", "2{&}21", "Garden Walk", "garden\\.mp4"}};
        for (String[] item : items) {
            List<String[]> rows = query(Uri.parse(CDS + "/" + item[0] + "/" + SERVER_UDN
                    + "/items/" + item[1]), new String[] {"title", "_data"});
            assertNotNull(item[0], rows);
            assertEquals(1, rows.size());
            assertEquals(item[2], rows.get(0)[0]);
            // item[3] is a regex fragment with its dot escaped, and matches() needs the whole
            // _data value to fit: loopback host, any port, /media/ and the file name.
            assertTrue(rows.get(0)[1],
                    rows.get(0)[1].matches("http://127\\.0\\.0\\.1:\\d+/media/" + item[3]));
        }
    }

    @Test
    public void contentPluginDrillsIntoAlbumsAndArtistsWhoseIdsAreNegative() throws Exception {
        TestNetwork.setWifi(mApp, true, true);
        assertNotNull(queryUntil(2, Uri.parse(CDS + "/devices")));
        String base = CDS + "/" + SERVER_UDN;
        // _id, album, artist, album_art, nbr_tracks; the album's name hashes negative
        String albumId = query(Uri.parse(base + "/albums"), null).get(0)[0];
        assertTrue(albumId, albumId.startsWith("-"));
        // The negative id goes into the path as is, so the drill-down must accept the leading
        // minus.
        List<String[]> tracks = query(Uri.parse(base + "/albums/" + albumId + "/tracks"),
                new String[] {"title", "album"});
        assertNotNull(tracks);
        assertEquals(3, tracks.size());
        assertEquals("Evening Tones", tracks.get(0)[1]);

        // _id, artist, nbr_tracks
        String artistId = query(Uri.parse(base + "/artists"), null).get(0)[0];
        // Uses the first artist; its albums must be exactly the one album found above.
        List<String[]> albums = query(Uri.parse(base + "/artists/" + artistId + "/albums"), null);
        assertNotNull(albums);
        assertEquals(1, albums.size());
        assertEquals(albumId, albums.get(0)[0]);
        List<String> artistTracks = new ArrayList<>();
        for (String[] t : query(Uri.parse(base + "/artists/" + artistId + "/tracks"),
                new String[] {"title"})) {
            artistTracks.add(t[0]);
        }
        // containsAll rather than equality, so the artist may hold more tracks, in any order.
        assertTrue(artistTracks.toString(),
                artistTracks.containsAll(List.of("First Tone", "Second Tone", "Third Tone")));
    }

    @Test
    public void dmrServiceBroadcastsTheRendererCountWhileBound() throws Exception {
        TestNetwork.setWifi(mApp, true, true);
        // an outside app binds the service; Robolectric runs the bind through the controller
        ServiceController<DlnaDmrService> service = Robolectric.buildService(DlnaDmrService.class,
                new Intent(mApp, DlnaDmrService.class)).create().bind();
        // create().bind() runs onCreate and onBind as a client binding would; up to 50 rounds of
        // 200 ms looper time plus 20 ms sleep follow, stopping as soon as the count reads 2.
        for (int i = 0; i < 50 && rendererCount() != 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertEquals(2, rendererCount());

        TestNetwork.setWifi(mApp, false, true);
        // With Wi-Fi off, a single idle must be enough for a count of 0 to be broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rendererCount());
        service.unbind().destroy();
    }

    /** The count in the last RENDERER_COUNT_UPDATED broadcast, -1 before any. */
    private int rendererCount() {
        // Walks every recorded broadcast in order so the last matching one wins; a missing extra
        // also yields -1.
        Intent last = null;
        for (Intent i : AppServices.broadcasts(mApp)) {
            if ("com.sonyericsson.dlna.intent.action.RENDERER_COUNT_UPDATED".equals(i.getAction())) {
                last = i;
            }
        }
        return last == null ? -1
                : last.getIntExtra("com.sonyericsson.dlna.intent.extra.NUM_OF_RENDERER", -1);
    }
}
