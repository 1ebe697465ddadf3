/*
 * Decodes local image files (used here for GIFs) into downsampled bitmaps and keeps a JPEG copy of
 * each decode on external storage, with a file name taken from a 64-bit CRC of the source path.
 * createBitmapForGif first asks createBitmapFromCache for that key. On a miss it decodes the
 * source, stores it with writeToCache, recycles it and decodes the new cache file again.
 * getImageDecodeOptions supplies the sample size for each decode. The CRC lookup table and the
 * cache directory are static state shared by every caller.
 */
package com.sonyericsson.dlna.pushplayer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.sonyericsson.dlna.common.BitmapSampleSizeCalculater;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DiskCache {
    
    /**
     * 16384-byte buffer for the cache file stream in writeToCache.
     */
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Default bounds used when a source is decoded and either requested bound is not positive.
     */
    public static final int WIDTH = 640;

    public static final int HEIGHT = 480;

    private static final String SUB_TAG = "DiskCache :";

    private static final String TAG = "SemcDlnaPlayer";

    /**
     * Starting CRC register, with all 64 bits set.
     */
    private static final long INITIALCRC = -1L;

    /**
     * Polynomial XORed into a table entry each time the bit shifted out is set.
     */
    private static final long POLY64REV = -7661587058870466123L;

    /**
     * Cache directory path, fixed once at class load from the external storage root.
     */
    private static String URI_CACHE = Environment.getExternalStorageDirectory()
            + "/Android/data/com.sonyericsson.dlna/cache/image-cache";

    private static File mCacheDir = new File(URI_CACHE);

    static {
        // mkdirs returns false both when the directory already exists and when creation fails, so
        // only a real creation is logged.
        if (mCacheDir.mkdirs()) {
            Log.d(TAG, SUB_TAG + URI_CACHE + " is created.");
        }
    }

    /**
     * Set once CRCTable is filled, so the table is built only on the first getCrc call with a
     * non-empty string.
     */
    private static boolean init = false;

    /**
     * One precomputed entry for each possible low byte of (crc ^ char).
     */
    private static long[] CRCTable = new long[256];

    /**
     * Returns null when both the cache and the source fail. A cache hit is decoded with the
     * caller's bounds as given, even zero. A fresh decode replaces non-positive bounds with
     * 640x480. The class-level lock serialises every cache read and write made through this
     * method.
     */
    public static synchronized Bitmap createBitmapForGif(String dataPath, int _maxWidth,
            int _maxHeight, boolean isImageResizer) {

        // A null or empty path gives key 0. That key makes both the cache read and the cache write
        // refuse, so the source is decoded but never cached.
        final long crc64 = DiskCache.getCrc(dataPath);

        Bitmap bitmap = createBitmapFromCache(crc64, _maxWidth, _maxHeight, isImageResizer);
        
        if (null == bitmap) {
            int max_width = WIDTH;
            int max_height = HEIGHT;

            // Both bounds must be positive to replace the defaults: a request of (800, 0) decodes
            // within 640x480.
            if (_maxWidth > 0 && _maxHeight > 0) {
                max_width = _maxWidth;
                max_height = _maxHeight;
            }

            // Passes false, so the source decode always takes the smaller-bound branch of
            // getImageDecodeOptions, whatever isImageResizer is.
            BitmapFactory.Options sampleSizeOpt = getImageDecodeOptions(dataPath, max_width, max_height, false);

            try {
                bitmap = BitmapFactory.decodeFile(dataPath, sampleSizeOpt);
                
                if (null != bitmap) {                    
                    boolean is_cache = true;
                    
                    if (null == mCacheDir) {
                        mCacheDir = new File(URI_CACHE);
                    }
                    
                    // Recreates the directory if it was removed after class load. If that fails,
                    // is_cache stays false and the uncached decode is returned.
                    if (!mCacheDir.exists()) {
                        is_cache = mCacheDir.mkdirs();
                    }
                    
                    // When the write fails, the bitmap decoded from the source is returned
                    // unchanged.
                    if (is_cache && DiskCache.writeToCache(crc64, bitmap)) {                        
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        
                        // The result now comes from the JPEG file. If this second decode fails,
                        // the method returns null even though the source decoded.
                        bitmap = createBitmapFromCache(crc64, max_width, max_height, isImageResizer);
                    }
                }
            } catch (OutOfMemoryError e) {
                Log.e(TAG, SUB_TAG + e.toString());
            }
        }
        
        return bitmap;
    }

    /**
     * Key 0 means no key and yields null, as does a missing cache file. An OutOfMemoryError while
     * decoding also yields null instead of propagating.
     */
    public static Bitmap createBitmapFromCache(final long crc64, int _maxWidth, int _maxHeight,
            boolean isImageResizer) {
        Bitmap decodedBitmap = null;
        String cacheFilePath;

        try {
            if (crc64 != 0) {
                cacheFilePath = createFilePathFromCrc64(crc64);

                File cacheFile = new File(cacheFilePath);

                if (!cacheFile.exists()) {
                    return null;
                }

                BitmapFactory.Options sampleSizeOpt = getImageDecodeOptions(cacheFilePath,
                        _maxWidth, _maxHeight, isImageResizer);

                decodedBitmap = BitmapFactory.decodeFile(cacheFilePath, sampleSizeOpt);
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, SUB_TAG + " catched OutOfMemoryError");
            decodedBitmap = null;
        }

        return decodedBitmap;
    }

    /**
     * Writes the bitmap as a JPEG at quality 80. Returns true only when both compress and close
     * succeed. Any failure after the file is opened deletes it, so no partial entry remains.
     */
    public static boolean writeToCache(final long crc64, Bitmap bitmap) {
        String cacheFilePath;

        cacheFilePath = createFilePathFromCrc64(crc64);

        if (bitmap == null || null == cacheFilePath) {
            return false;
        }

        if (crc64 == 0) {
            return false;
        }

        BufferedOutputStream stream = null;
        
        try {
            File cacheFile = new File(cacheFilePath);
            stream = new BufferedOutputStream(new FileOutputStream(cacheFile), BUFFER_SIZE);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)) {
                // Closing inside the try means a flush error on close counts as failure. Nulling
                // the stream keeps finally from closing it twice.
                stream.close();
                stream = null;
                return true;
            }
        } catch (IOException e) {
            Log.e(TAG, SUB_TAG + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, SUB_TAG + "Could not write to cache, " + e.getMessage());
        } finally {
            if (null != stream) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e(TAG, SUB_TAG + "Could not close stream, " + e.getMessage());
                }
            }
        }
        
        // Reached on every failure after the stream is opened, including a false from compress.
        new File(cacheFilePath).delete();
        return false;
    }

    /**
     * Two passes: a bounds-only decode fills outWidth and outHeight, and those size the sample.
     * The options come back ready for a full RGB_565 decode.
     */
    public static BitmapFactory.Options getImageDecodeOptions(final String dataPath,
            final int maxWidth, final int maxHeight, final boolean isImageResizer) {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPurgeable = true;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(dataPath, opts);

        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        
        // The resizer path hands both bounds to computeSampleSize_v2. The other path passes the
        // smaller bound with the fixed value 786432: bounds of 640x480 give 480.
        if (isImageResizer) {
            opts.inSampleSize = BitmapSampleSizeCalculater.computeSampleSize_v2(opts.outWidth,
                    opts.outHeight, maxWidth, maxHeight);
        } else {
            int size = (maxWidth < maxHeight) ? maxWidth : maxHeight;

            opts.inSampleSize = BitmapSampleSizeCalculater.computeSampleSize(opts.outWidth,
                    opts.outHeight, size, 786432);
        }

        // Reset so the caller's decode with these options returns pixels, not only bounds.
        opts.inJustDecodeBounds = false;

        return opts;
    }

    private static String createFilePathFromCrc64(final long crc64) {
        // The key is written in signed decimal, so key -5 becomes "dlna-image-cache-5.cache" in
        // the cache directory.
        return URI_CACHE + "/dlna-image-cache" + crc64 + ".cache";
    }

    /**
     * Table-driven CRC over the string's chars, with no final XOR. Only the low eight bits of crc
     * ^ char pick the table entry, and the register then shifts right by eight. Null or empty
     * input returns 0, which every caller treats as no key.
     */
    public static final long getCrc(String url) {

        if (url != null && url.length() != 0) {
            long crc = INITIALCRC;

            if (false == init) {
                for (int i = 0; i < 256; i++) {
                    long part = i;
                    for (int j = 0; j < 8; j++) {
                        // Tests the bit about to be shifted out of the low end.
                        final int value = ((int) part & 1);
                        if (value != 0) {
                            part = (part >> 1) ^ POLY64REV;
                        } else {
                            part >>= 1;
                        }
                    }
                    CRCTable[i] = part;
                }

                init = true;
            }

            int length = url.length();
            for (int index = 0; index < length; index++) {
                // One table step per char: the register's low byte mixed with the char selects the
                // entry XORed into the shifted register.
                crc = CRCTable[(((int) crc) ^ url.charAt(index)) & 0xff] ^ (crc >> 8);
            }

            return crc;
        }

        return 0;
    }

}
