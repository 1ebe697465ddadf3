/*
 * Stand-in for the native MP4 probe of the library huey behind SemcResUtil.getMetaData: a
 * Robolectric shadow that reads the MP4 boxes of a local file (or of a 127.0.0.1 URL, such as
 * the huey stand-in's media server) and returns what they say: duration and time scale (mvhd),
 * video size, codec, profile, level and sample count (tkhd, avc1/avcC, stsz), audio codec,
 * channels, sample rate and object type (mp4a/esds). Null when the file cannot be read or holds
 * no movie box, as callers allow.
 */
package com.sonyericsson.dlna.hueyplugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * getMetaData reads at most 4 MiB from a file or a loopback URL, and any other http address gives
 * null. walk then descends the box tree through ByteBuffer views bounded to each box, carrying the
 * track's hdlr type so that only a video track's stsz sets the sample and frame counts. stsd
 * entries go to walkEntries, which reads avc1 and mp4a fields at fixed offsets and passes esds on
 * to readEsds. The mvhd duration becomes milliseconds: 90000 units at scale 600 give 150000. A box
 * that runs past its parent ends that level's walk. The result is non-null only once a moov box
 * has been seen.
 */
@DoNotInstrument
@Implements(className = "com.sonyericsson.dlna.hueyplugin.SemcResUtil", isInAndroidSdk = false)
public class ShadowSemcResUtil {
    private static final int MAX_READ = 4 * 1024 * 1024;

    @Implementation
    public static MetaData getMetaData(String uri, String mediaType) {
        if (uri == null) {
            return null;
        }
        byte[] data;
        try {
            data = read(uri);
        } catch (IOException e) {
            return null;
        }
        if (data == null) {
            return null;
        }
        MetaData meta = new MetaData();
        boolean[] found = { false };
        walk(ByteBuffer.wrap(data), meta, found, null);
        return found[0] ? meta : null;
    }

    private static byte[] read(String uri) throws IOException {
        InputStream in;
        if (uri.startsWith("http://127.0.0.1:") || uri.startsWith("http://localhost:")) {
            HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            in = c.getInputStream();
        } else if (uri.startsWith("http")) {
            return null;
        } else {
            File f = new File(uri.startsWith("file://") ? uri.substring(7) : uri);
            if (!f.isFile()) {
                return null;
            }
            in = new FileInputStream(f);
        }
        try {
            return in.readNBytes(MAX_READ);
        } finally {
            in.close();
        }
    }

    /** Walks the boxes of buf; handler is the hdlr type of the enclosing track. */
    private static String walk(ByteBuffer buf, MetaData meta, boolean[] found, String handler) {
        while (buf.remaining() >= 8) {
            int start = buf.position();
            long size = buf.getInt() & 0xffffffffL;
            String type = new String(new byte[] { buf.get(), buf.get(), buf.get(), buf.get() },
                    java.nio.charset.StandardCharsets.ISO_8859_1);
            int header = 8;
            if (size == 1 && buf.remaining() >= 8) {
                size = buf.getLong();
                header = 16;
            } else if (size == 0) {
                size = buf.limit() - start;
            }
            if (size < header || start + size > buf.limit()) {
                return handler;
            }
            ByteBuffer body = buf.duplicate();
            body.position(start + header);
            body.limit((int) (start + size));
            switch (type) {
            case "moov":
                found[0] = true;
                walk(body.slice(), meta, found, handler);
                break;
            case "trak":
                walk(body.slice(), meta, found, null);
                break;
            case "mdia":
            case "minf":
            case "stbl":
                handler = walk(body.slice(), meta, found, handler);
                break;
            case "hdlr":
                body.position(body.position() + 8);
                handler = readType(body);
                break;
            case "mvhd": {
                int version = body.get() & 0xff;
                body.position(body.position() + 3 + (version == 1 ? 16 : 8));
                int scale = body.getInt();
                long duration = version == 1 ? body.getLong() : body.getInt() & 0xffffffffL;
                meta.setTimeScale(scale);
                if (scale > 0) {
                    meta.setDuration(duration * 1000 / scale);
                }
                break;
            }
            case "stsd":
                body.position(body.position() + 8);
                walkEntries(body.slice(), meta);
                break;
            case "stsz":
                if ("vide".equals(handler)) {
                    body.position(body.position() + 8);
                    meta.setSampleCount(body.getInt());
                    meta.setFrameCount(meta.getSampleCount());
                }
                break;
            default:
                break;
            }
            buf.position((int) (start + size));
        }
        return handler;
    }

    private static String readType(ByteBuffer b) {
        return new String(new byte[] { b.get(), b.get(), b.get(), b.get() },
                java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** Sample entries of stsd: avc1 (video) and mp4a (audio). */
    private static void walkEntries(ByteBuffer buf, MetaData meta) {
        while (buf.remaining() >= 8) {
            int start = buf.position();
            int size = buf.getInt();
            String type = readType(buf);
            if (size < 8 || start + size > buf.limit()) {
                return;
            }
            ByteBuffer e = buf.duplicate();
            e.limit(start + size);
            if (type.equals("avc1") && e.remaining() >= 78) {
                meta.setVideoMimeType("video/avc");
                e.position(start + 8 + 24);
                meta.setWidth(e.getShort() & 0xffff);
                meta.setHeight(e.getShort() & 0xffff);
                e.position(start + 8 + 78);
                ByteBuffer child = findBox(e.slice(), "avcC");
                if (child != null && child.remaining() >= 4) {
                    meta.setProfile(child.get(1) & 0xff);
                    meta.setLevel(child.get(3) & 0xff);
                }
            } else if (type.equals("mp4a") && e.remaining() >= 28) {
                meta.setAudioMimeType("audio/mp4a-latm");
                e.position(start + 8 + 16);
                meta.setChannelCount(e.getShort() & 0xffff);
                e.position(start + 8 + 24);
                meta.setSampleRate((e.getInt() >>> 16) & 0xffff);
                ByteBuffer esds = findBox(e.slice(), "esds");
                if (esds != null) {
                    esds.position(4);
                    readEsds(esds, meta);
                }
            }
            buf.position(start + size);
        }
    }

    private static ByteBuffer findBox(ByteBuffer buf, String want) {
        while (buf.remaining() >= 8) {
            int start = buf.position();
            int size = buf.getInt();
            String type = readType(buf);
            if (size < 8 || start + size > buf.limit()) {
                return null;
            }
            if (type.equals(want)) {
                ByteBuffer b = buf.duplicate();
                b.position(start + 8);
                b.limit(start + size);
                return b.slice();
            }
            buf.position(start + size);
        }
        return null;
    }

    /** ES descriptor: objectTypeIndication and bitrate (tag 4), audio object type (tag 5). */
    private static void readEsds(ByteBuffer b, MetaData meta) {
        while (b.remaining() >= 2) {
            int tag = b.get() & 0xff;
            int len = 0;
            for (int i = 0; i < 4 && b.hasRemaining(); i++) {
                int c = b.get() & 0xff;
                len = (len << 7) | (c & 0x7f);
                if ((c & 0x80) == 0) {
                    break;
                }
            }
            int end = Math.min(b.limit(), b.position() + len);
            if (tag == 3) {
                int flags = b.get(b.position() + 2) & 0xff;
                int skip = 3 + ((flags & 0x80) != 0 ? 2 : 0) + ((flags & 0x20) != 0 ? 2 : 0);
                b.position(b.position() + skip);
                continue;
            } else if (tag == 4 && len >= 13) {
                meta.setObjectTypeIndication(b.get(b.position()) & 0xff);
                meta.setAudioBitrate(b.getInt(b.position() + 9));
                b.position(b.position() + 13);
                continue;
            } else if (tag == 5 && len >= 1) {
                meta.setObjectTypeId((b.get(b.position()) & 0xff) >> 3);
            }
            b.position(end);
        }
    }
}
