/*
 * Runs HttpUtil.downloadFile against a JDK HttpServer bound to loopback on a free port, passing an
 * HttpStubFactory that is loaded by class name. The success test expects the saved file to match
 * the 10000-byte body byte for byte. The failure test stops the server first, then expects false
 * and no file left behind.
 */
package com.sonyericsson.dlna.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sonyericsson.dlna.common.stub.HttpStubFactory;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * The body is big enough to span several reads, so a dropped or repeated chunk shows up in the
     * comparison.
     */
    private final byte[] mBody = new byte[10000];
    private HttpServer mServer;
    private HttpStubFactory mFactory;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < mBody.length; i++) {
            // The pattern i * 7 is cut to a byte, e.g. i = 37 gives 259, stored as 3, so the bytes
            // vary along the whole body.
            mBody[i] = (byte) (i * 7);
        }
        // Port 0 lets the system choose a free port, and backlog 0 uses the system default; tests
        // read the real port back from getAddress().
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/icon.png", ex -> {
            // Passing the exact length sends a Content-Length header, so the client sees a
            // fixed-size response instead of a chunked one.
            ex.sendResponseHeaders(200, mBody.length);
            ex.getResponseBody().write(mBody);
            ex.close();
        });
        mServer.start();
        // The factory is looked up by its class name, so the test runs through the same stub layer
        // the app uses.
        mFactory = HttpStubFactory.getFactory("com.sonyericsson.dlna.common.stub.HttpStubFactoryImpl");
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void downloadFile_savesTheBodyThroughTheHttpStubs() throws Exception {
        File saved = new File(mFolder.getRoot(), "icon.png");
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/icon.png";

        assertTrue(HttpUtil.downloadFile(mFactory, url, saved.getPath()));
        assertArrayEquals(mBody, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void downloadFile_failsWhenNothingListens() throws Exception {
        File saved = new File(mFolder.getRoot(), "none.png");
        // The port is read before stop, so the URL names a port on which nothing listens any more
        // and the connection is refused.
        int port = mServer.getAddress().getPort();
        mServer.stop(0);

        assertFalse(HttpUtil.downloadFile(mFactory, "http://127.0.0.1:" + port + "/icon.png", saved.getPath()));
        // A failed download must not leave an empty or partial file at the target path.
        assertFalse(saved.exists());
    }
}
