package com.sonyericsson.dlna.hueyplugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Provider to convert source picture, get picture info etc.
 */
public class DmsContentHandlerCallback {
    private static final String TAG = "SemcHueyPlugin:DmsContentHandlerCallback ";
    private static final boolean DEBUG = false;

    /*
     *
     * Mapping between image format code and android mime type
     *
     * | code | format                                        | android mime type  |
     * |  0   | The source format is unknown                  |    N/A             |
     * |  1   | The source format is bmp                      |    image/bmp       |
     * |  2   | The source format is gif                      |    image/gif       |
     * |  3   | The source format is ico                      |    image/x-ico     |
     * |  4   | The source format is jpeg                     |    image/jpeg      |
     * |  5   | The source format is png                      |    image/png       |
     * |  6   | The source format is wbmp                     | image/vnd.wap.wbmp |
     *
     */
    // Format offset
    private static final int META_INFO_OFFSET_FORMAT = 0;
    // Height offset
    private static final int META_INFO_OFFSET_HEIGHT = 1;
    // Width offset
    private static final int META_INFO_OFFSET_WIDTH = 2;
    // Meta info length array
    private static final int META_INFO_OFF_SET_LENGTH = 3;

    // Mime type image bmp
    private static final int MIMETYPE_IMAGE_BMP = 1;
    // Mime type image gif
    private static final int MIMETYPE_IMAGE_GIF = 2;
    // Mime type image ico
    private static final int MIMETYPE_IMAGE_ICO = 3;
    // Mime type image JPEG
    private static final int MIMETYPE_IMAGE_JPEG = 4;
    // Mime type image PNG
    private static final int MIMETYPE_IMAGE_PNG = 5;
    // Mime type image WBMP
    private static final int MIMETYPE_IMAGE_WBMP = 6;
    // Mime type image Unknow format
    private static final int MIMETYPE_IMAGE_UNKNOWN_FORMAT = 0;

    // Mime type string - int mapper
    private static final Map<String, Integer> sMimeTypeMap = new HashMap<String, Integer>();
    static {
        // Both image/bmp and image/x-ms-bmp map to the bmp code. Any mime type not listed here
        // leaves the format at the unknown code 0.
        sMimeTypeMap.put("image/jpeg", MIMETYPE_IMAGE_JPEG);
        sMimeTypeMap.put("image/png", MIMETYPE_IMAGE_PNG);
        sMimeTypeMap.put("image/x-ico", MIMETYPE_IMAGE_ICO);
        sMimeTypeMap.put("image/bmp", MIMETYPE_IMAGE_BMP);
        sMimeTypeMap.put("image/x-ms-bmp", MIMETYPE_IMAGE_BMP);
        sMimeTypeMap.put("image/vnd.wap.wbmp", MIMETYPE_IMAGE_WBMP);
        sMimeTypeMap.put("image/gif", MIMETYPE_IMAGE_GIF);
    }

    // Compress quality value
    private static final int COMPRESS_QUALITY_VALUE = 70;
    /**
     * Get the meta info of a source image.
     *
     * @param filePath
     *            the file path of source file.
     * @return the meta info, e.g. Mime type, Width, height.
     *
     */
    public int[] getMetaInfo(String filePath) {
        if (filePath == null) {
            Log.e(TAG, "getMetaInfo : filePath is null");
            return null;
        }

        // Result layout is index 0 format code, 1 height, 2 width. Height comes before width, so
        // callers must not swap them.
        int[] metaInforArray = new int[META_INFO_OFF_SET_LENGTH];
        metaInforArray[META_INFO_OFFSET_FORMAT] = MIMETYPE_IMAGE_UNKNOWN_FORMAT;
        metaInforArray[META_INFO_OFFSET_HEIGHT] = 0;
        metaInforArray[META_INFO_OFFSET_WIDTH] = 0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is allocated. In this mode decodeFile
        // returns null by design, and its result is ignored.
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bitmapOptions);

        // An undecodable file leaves outMimeType null, so the format stays unknown. The library
        // reports height and width as -1 in that case.
        Integer type = sMimeTypeMap.get(bitmapOptions.outMimeType);
        if (type != null) {
            metaInforArray[META_INFO_OFFSET_FORMAT] = type;
        }
        metaInforArray[META_INFO_OFFSET_HEIGHT] = bitmapOptions.outHeight;
        metaInforArray[META_INFO_OFFSET_WIDTH] = bitmapOptions.outWidth;

        return metaInforArray;
    }

    /**
     * Decode the source image and write it as JPEG to a tmp file.
     * @param filePath
     *            the file path of source file.
     * @param sampleSize
     *            the ratio of shrink.
     * @param tmpFilePath
     *            the tmp file path to store data.
     * @return the meta info (Mime type, height, width) of the encoded image,
     *         or null on failure.
     *
     */
    public int[] encodeImage2JpegFile(String filePath, int sampleSize, String tmpFilePath) {
        if (filePath == null || tmpFilePath == null) {
            Log.e(TAG, "encodeImage2JpegFile : filePath or tmpFilePath are null");
            return null;
        }

        int[] array = new int[META_INFO_OFF_SET_LENGTH];
        array[META_INFO_OFFSET_FORMAT] = MIMETYPE_IMAGE_UNKNOWN_FORMAT;
        array[META_INFO_OFFSET_HEIGHT] = 0;
        array[META_INFO_OFFSET_WIDTH] = 0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // The decoder shrinks by this ratio. For example, 4 turns a 4000x3000 source into about
        // 1000x750. Values of 1 or less decode at full size.
        bitmapOptions.inSampleSize = sampleSize;

        Bitmap bitmap = null;
        OutputStream os = null;

        try {
            bitmap = BitmapFactory.decodeFile(filePath, bitmapOptions);
            if (bitmap == null) {
                Log.e(TAG, "encodeImage2JpegFile() : can not decode bitmap.");
                return null;
            }

            // Height and width are those of the decoded, shrunk bitmap, not of the source file.
            // The format is always the JPEG code because that is what gets written.
            array[META_INFO_OFFSET_FORMAT] = MIMETYPE_IMAGE_JPEG;
            array[META_INFO_OFFSET_HEIGHT] = bitmap.getHeight();
            array[META_INFO_OFFSET_WIDTH] = bitmap.getWidth();

            File file = new File(tmpFilePath);
            // false truncates any existing tmp file rather than appending to it.
            os = new FileOutputStream(file, false);

            // Output is always JPEG at quality 70, whatever the source format was.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY_VALUE, os)) {
                Log.e(TAG, "encodeImage2JpegFile() : can not compress bitmap.");
                return null;
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "encodeImage2JpegFile() :" + e.toString());
            return null;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "encodeImage2JpegFile() :" + e.toString());
            return null;
        } finally {
            // Recycling here frees pixel memory on every path, including after a successful
            // compress.
            if (bitmap != null) {
                bitmap.recycle();
            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e(TAG, "encodeImage2JpegFile() : " + e.toString());
                    // A failed close returns null, replacing the array even though the image was
                    // already compressed to the file.
                    return null;
                }
            }
        }

        return array;
    }
}
