/*
 * Builds JPEG renditions of local images, downsampled toward caller bounds, and writes them to a
 * caller's OutputStream. It works either on the calling thread or on a separate compress thread.
 * GIF paths go through DiskCache's cached decode. Other files are decoded directly, with a bounds
 * pass and then a sample-size pass. Neither path closes the stream.
 */
package com.sonyericsson.dlna.pushplayer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.sonyericsson.dlna.common.BitmapSampleSizeCalculater;

import java.io.OutputStream;
import java.util.Locale;

public class ImageResizer {
    private static final String TAG = "SemcDlnaPlayer";

    private static final String SUB_TAG = "ImageResizer";

    /**
     * Returns null when the file cannot be decoded or decoding runs out of memory.
     */
    private static Bitmap createImage(String dataPath, int _maxWidth, int _maxHeight) {
        Bitmap bitmap = null;

        // Locale.US keeps lower-casing independent of the device locale, so ".GIF" matches in
        // every locale.
        if (null != dataPath && dataPath.toLowerCase(Locale.US).endsWith(".gif")) {
            // Strips one leading dot, so "./sdcard/a.gif" becomes "/sdcard/a.gif".
            if (dataPath.startsWith(".")) {
                dataPath = dataPath.substring(1);
            }

            bitmap = DiskCache.createBitmapForGif(dataPath, _maxWidth, _maxHeight, true);
        } else {

            BitmapFactory.Options sampleSizeOpt = new BitmapFactory.Options();

            int maxWidth = _maxWidth;
            int maxHeight = _maxHeight;

            sampleSizeOpt.inJustDecodeBounds = true;

            // Bounds-only decode; only outWidth and outHeight are used from it.
            BitmapFactory.decodeFile(dataPath, sampleSizeOpt);

            final int srcWidth = sampleSizeOpt.outWidth;
            final int srcHeight = sampleSizeOpt.outHeight;

            try {
                sampleSizeOpt.inJustDecodeBounds = false;
                sampleSizeOpt.inSampleSize = BitmapSampleSizeCalculater.computeSampleSize_v2(
                        srcWidth, srcHeight, maxWidth, maxHeight);

                bitmap = BitmapFactory.decodeFile(dataPath, sampleSizeOpt);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, SUB_TAG + e.toString());
            }

        }

        return bitmap;
    }

    /**
     * Compresses on the calling thread, then recycles the bitmap in finally. Nothing is written if
     * decoding fails.
     */
    public static void createJpegImage_WriteData2Os_v1(String dataPath, int _maxWidth,
            int _maxHeight, OutputStream os) {
        Bitmap bitmap = createImage(dataPath, _maxWidth, _maxHeight);

        if (null == bitmap) {
            return;
        }

        try {
            jpgCodec_WriteData2Os(bitmap, 80, os);
        } catch (Exception e) {
            Log.e(TAG, SUB_TAG + e.toString());
        } catch (OutOfMemoryError e) {
            Log.e(TAG, SUB_TAG + e.toString());
        } finally {
            bitmap.recycle();
        }
    }

    private static void jpgCodec_WriteData2Os(Bitmap src, int quality, OutputStream os) {
        try {
            // Encodes at quality 80.
            src.compress(Bitmap.CompressFormat.JPEG, 80, os);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, SUB_TAG + e.toString());
        } catch (Exception e) {
            Log.e(TAG, SUB_TAG + e.toString());
        }
    }

    /**
     * Returns as soon as the compress thread is started, before any JPEG bytes reach os.
     */
    public static void createJpegImage_Connect2Os(String dataPath, int _maxWidth, int _maxHeight,
            OutputStream os) {
        Bitmap bitmap = createImage(dataPath, _maxWidth, _maxHeight);

        if (null == bitmap) {
            return;
        }

        jpgCodec_Connect2Os(bitmap, 80, os);
    }

    private static void jpgCodec_Connect2Os(Bitmap src, int quality, OutputStream os) {
        try {
            Thread cmpressThread = new JpegCompressThread(os, src, 80);

            // Named so the thread can be identified among running threads.
            cmpressThread.setName("SemcDlnaPlayer-ImageResizercmpressThread");

            cmpressThread.start();
        } catch (OutOfMemoryError e) {
            Log.e(TAG, SUB_TAG + e.toString());
        } catch (Exception e) {
            Log.e(TAG, SUB_TAG + e.toString());
        }
    }

    /**
     * Writes one bitmap to one stream. Failures are logged and the stream is left open.
     */
    private static class JpegCompressThread extends Thread {

        private OutputStream mOs;

        private Bitmap mBitmap;

        private int mQuality;

        private JpegCompressThread() {
        }

        public JpegCompressThread(OutputStream os, Bitmap bitmap, int quality) {
            mOs = os;

            mBitmap = bitmap;

            mQuality = quality;
        }

        @Override
        public void run() {
            try {
                mBitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, mOs);
            } catch (Exception e) {
                Log.e("Image", SUB_TAG + e.toString());
            }
        }
    }
}
