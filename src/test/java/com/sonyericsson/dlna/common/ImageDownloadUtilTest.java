/*
 * Serves one fixed HTTP response over a raw ServerSocket and then keeps reading on the same
 * connection. After the client reads the 4-byte image and closes the stream, the server's read
 * must return -1, meaning the client closed its side. The server runs as a FutureTask on its own
 * thread, so the test thread can act as the client, and get() carries the server's result or error
 * back.
 */
package com.sonyericsson.dlna.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Fetching an image as the push player's thumbnails do. */
@RunWith(RobolectricTestRunner.class)
public class ImageDownloadUtilTest {

    /** Once the image is read and its stream closed, the connection to the server is closed too. */
    @Test
    public void closingTheImageStreamClosesTheConnection() throws Exception {
        // Port 0 picks a free port, backlog 1 allows the single expected client, and only loopback
        // is bound.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            FutureTask<Integer> afterResponse = new FutureTask<>(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    // Reads request lines up to the blank line that ends the headers; ISO-8859-1
                    // maps each byte to one char, so no byte sequence can break decoding.
                    while (!in.readLine().isEmpty()) {
                        // the request's header lines
                    }
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\n"
                            + "Content-Length: 4\r\n\r\nabcd").getBytes(StandardCharsets.ISO_8859_1));
                    // With a 10-second timeout, a connection left open makes read throw instead of
                    // hanging, and get() then fails with that error.
                    s.setSoTimeout(10000);
                    // read returns -1 only at end of stream, that is, once the client has closed
                    // the socket.
                    return s.getInputStream().read();
                }
            });
            new Thread(afterResponse).start();
            String url = "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort()
                    + "/thumbnail.png";
            InputStream image = new ImageDownloadUtil(url).getInputStream();
            // The 8-byte buffer is larger than the body, so a correct read returns just the 4
            // declared bytes.
            assertEquals(4, image.read(new byte[8]));
            image.close();

            // The 20-second bound on get is longer than the server's 10-second read timeout, so a
            // timeout surfaces as that error and not as a wait here.
            assertEquals(-1, (int) afterResponse.get(20, TimeUnit.SECONDS));
        }
    }
}
