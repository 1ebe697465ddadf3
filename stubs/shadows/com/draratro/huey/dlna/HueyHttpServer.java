/*
 * Stand-in part: the media servers' HTTP side. The stand-in for the native library huey
 * (HueyNetwork) points every res, icon and album-art URL of its in-memory network here. It serves
 * the files of stubs/data/media on 127.0.0.1 at a port chosen at start (GET and HEAD, with a
 * single "Range: bytes=a-b" range), so downloads and thumbnails fetch real bytes.
 */
package com.draratro.huey.dlna;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
public final class HueyHttpServer implements Runnable {
    private final File mRoot;
    private final ServerSocket mSocket;

    HueyHttpServer(File root) throws IOException {
        mRoot = root;
        mSocket = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this, "HueyHttpServer");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return mSocket.getLocalPort();
    }

    @Override
    public void run() {
        while (!mSocket.isClosed()) {
            try {
                final Socket s = mSocket.accept();
                Thread t = new Thread(() -> serve(s), "HueyHttpClient");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(10000);
            InputStream in = socket.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
            String request = r.readLine();
            if (request == null) {
                return;
            }
            String range = null;
            for (String h = r.readLine(); h != null && h.length() > 0; h = r.readLine()) {
                int c = h.indexOf(':');
                if (c > 0 && h.substring(0, c).trim().equalsIgnoreCase("Range")) {
                    range = h.substring(c + 1).trim();
                }
            }
            String[] parts = request.split(" ");
            OutputStream out = socket.getOutputStream();
            if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("HEAD"))) {
                status(out, "405 Method Not Allowed");
                return;
            }
            String path = parts[1];
            int q = path.indexOf('?');
            if (q >= 0) {
                path = path.substring(0, q);
            }
            path = URLDecoder.decode(path, "UTF-8");
            String name = path.substring(path.lastIndexOf('/') + 1);
            File f = new File(mRoot, name);
            if (name.length() == 0 || !f.isFile()) {
                status(out, "404 Not Found");
                return;
            }
            long length = f.length();
            long from = 0;
            long to = length - 1;
            boolean partial = false;
            // Only one range is served. A Range header that names several ranges is ignored, and
            // the whole file goes out with 200; HTTP lets a server answer that way instead of
            // sending a multipart reply.
            if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
                String[] se = range.substring(6).split("-", -1);
                try {
                    if (se[0].length() > 0) {
                        from = Long.parseLong(se[0]);
                        if (se[1].length() > 0) {
                            to = Math.min(to, Long.parseLong(se[1]));
                        }
                    } else {
                        from = Math.max(0, length - Long.parseLong(se[1]));
                    }
                    partial = true;
                } catch (NumberFormatException e) {
                    status(out, "400 Bad Request");
                    return;
                }
                // A start past the end (for example "bytes=5-3") also gets 416 here. HTTP counts
                // such a range as malformed and ignores it; only a start at or beyond the file
                // length is unsatisfiable there.
                if (from >= length || from > to) {
                    out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
            }
            StringBuilder head = new StringBuilder();
            head.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            head.append("Content-Type: ").append(HueyNetwork.mimeOf(name)).append("\r\n");
            head.append("Content-Length: ").append(to - from + 1).append("\r\n");
            if (partial) {
                head.append("Content-Range: bytes ").append(from).append('-').append(to).append('/').append(length).append("\r\n");
            }
            head.append("Accept-Ranges: bytes\r\n");
            head.append("transferMode.dlna.org: ").append(name.endsWith(".jpg") || name.endsWith(".png") ? "Interactive" : "Streaming").append("\r\n");
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (parts[0].equals("GET")) {
                try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                    raf.seek(from);
                    byte[] buf = new byte[8192];
                    long left = to - from + 1;
                    while (left > 0) {
                        int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                        if (n < 0) {
                            break;
                        }
                        out.write(buf, 0, n);
                        left -= n;
                    }
                }
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void status(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
    }
}
