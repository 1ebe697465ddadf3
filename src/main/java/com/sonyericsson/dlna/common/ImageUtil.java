/*
 * Measures and decodes images from a stream, an app resource or an HTTP URL while limiting memory
 * use through down-sampling. Decoding takes two passes that share one BitmapFactory.Options
 * object. A bounds-only pass fills outWidth and outHeight. Those sizes, with a minimum side length
 * and a maximum pixel count, then set inSampleSize for the full decode. Each bounds-only pass uses
 * up its stream, so the HTTP overloads open a fresh connection per pass through HttpUtil and close
 * it in finally.
 */
package com.sonyericsson.dlna.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.sonyericsson.dlna.DlnaApplication;
import com.sonyericsson.dlna.common.stub.HttpStubFactory;

import java.io.InputStream;

/**
 * This class is the utility for image processes.
 */
public class ImageUtil {

    private static final boolean DEBUG = true;
    private static final boolean FUNCTION = true;
    private static final String TAG = "SemcDlna: ImageUtil: ";

    /**
     * Resample limits: "MIN_SIDE_LENGTH" is the minimum length of the smaller
     * side, "MAX_NUM_OF_PIXELS" is the maximum number of pixels.
     */
    public static final int SMALL_THUMBNAIL_MIN_SIDE_LENGTH = 100; // Small Thumbnail width
    public static final int SMALL_THUMBNAIL_MAX_NUM_OF_PIXELS = 100 * 100; // Small Thumbnail area
    public static final int SMALL_SPOTLIGHT_MIN_SIDE_LENGTH = 200; // Small Spotlight width
    public static final int SMALL_SPOTLIGHT_MAX_NUM_OF_PIXELS = 320 * 320; // Small Spotlight area
    public static final int PROGRESSIVE_MIN_SIDE_LENGTH = 640; // Progressive JPEG width
    public static final int PROGRESSIVE_MAX_NUM_OF_PIXELS = 1024 * 768; // Progressive JPEG area

    public static final int THUMBNAIL_TARGET_SIZE = 320;
    public static final int THUMBNAIL_MAX_NUM_PIXELS = 196608;

    /**
     * Retrieves the size of image object.
     *
     * @param is InputStream instance.
     * @param options Options.
     * @return "true" will be returned if called function is succeed,
     *         otherwise "false" will be returned.
     */
    public static boolean getImageSize(final InputStream is, final BitmapFactory.Options options) {

        Log.v(TAG, "getImageSize/in");
        boolean result = false;

        if (FUNCTION && is != null && options != null) {

            // With inJustDecodeBounds set, decodeStream reads only the image header and fills
            // outWidth and outHeight without allocating pixels; the stream is consumed, so the
            // pixels need a new stream.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            // A stream that is not a decodable image leaves the sizes non-positive, so the result
            // stays false.
            if (options.outWidth > 0 && options.outHeight > 0) {
                Log.d(TAG, "outWidth = [" + options.outWidth + "], outHeight = [" + options.outHeight + "]");
                result = true;
            }
        }

        Log.v(TAG, "getImageSize/out - [" + result + "]");
        return result;
    }

    /**
     * Retrieves the size of image object from HTTP Server.
     *
     * @param httpStubFactory HttpStubFactory.
     * @param contentUrl Content URL.
     * @param options Options.
     * @return "true" will be returned if called function is succeed,
     *         otherwise "false" will be returned.
     */
    public static boolean getImageSize(final HttpStubFactory httpStubFactory,
            final String contentUrl, final BitmapFactory.Options options) {

        boolean result = false;

        if (FUNCTION) {

            // This opens its own connection just for the size; a later getBitmap call for the same
            // URL opens a second one, because this pass uses up the stream.
            HttpUtil httpUtil = new HttpUtil(httpStubFactory, contentUrl);

            if (httpUtil != null) {
                try {

                    InputStream is = httpUtil.getInputStream();
                    if (is != null) {
                        result = getImageSize(is, options);
                    }
                } finally {
                    httpUtil.close();
                }
            }
        }

        return result;
    }

    /**
     * Retrieves a compressed Bitmap instance.
     *
     * @param is InputStream instance.
     * @param options BitmapFactory.Options.
     * @param minSideLength Minimum length of width or height.
     * @param maxNumOfPixels Maximum area.
     * @return Bitmap instance. If getting Bitmap is failed, this function will return null.
     *
     * @throws OutOfMemoryError The BitmapFactory.decodeStream throws this exception if
     *                          called BitmapFactory.decodeStream is failed.
     */
    public static Bitmap getBitmap(final InputStream is, final BitmapFactory.Options options,
            final int minSideLength, final int maxNumOfPixels) throws OutOfMemoryError {

        Log.v(TAG, "getBitmap/in");
        Bitmap result = null;

        if (FUNCTION && options != null && is != null) {

            // Precondition: options.outWidth and outHeight must already hold the image size from a
            // bounds pass such as getImageSize, because the sample size is computed from them
            // before this stream is read.
            options.inSampleSize = BitmapSampleSizeCalculater.computeSampleSize
            (options.outWidth, options.outHeight, minSideLength, maxNumOfPixels);
            // The output fields are zeroed so the values logged below come from this decode and
            // not from the earlier bounds pass.
            options.inJustDecodeBounds = false;
            options.outHeight = 0;
            options.outWidth = 0;

            // With inSampleSize set, BitmapFactory decodes a smaller bitmap; it returns null if
            // the stream cannot be decoded, which becomes this method's result.
            result = BitmapFactory.decodeStream(is, null, options);

            Log.d(TAG, "getBitmap: inSampleSize = [" + options.inSampleSize + "], outWidth = [" + options.outWidth
                    + "], outHeight = [" + options.outHeight + "]");
        }

        Log.v(TAG, "getBitmap/out");
        return result;
    }

    /**
     * Retrieves a compressed Bitmap instance.
     *
     * @param resources Resources instance.
     * @param imageResources Image resources ID.
     * @param minSideLength Minimum length of width or height.
     * @param maxNumOfPixels Maximum area.
     * @return Bitmap instance. If getting Bitmap is failed, this function will return null.
     */
    public static Bitmap getBitmap(final Resources resources, final int imageResources, final int minSideLength, final int maxNumOfPixels) {
        Log.v(TAG, "getBitmap/in");
        Bitmap result = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        if (FUNCTION && resources != null && options != null) {
            // Both passes read the same resource ID, so unlike the stream overloads a single call
            // measures and decodes.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeResource(resources, imageResources, options);
            // inDensity is set from DlnaApplication.getDensityDpi() before the full decode, so it
            // affects only the second pass.
            options.inDensity = DlnaApplication.getDensityDpi();
            if (options.outWidth > 0 && options.outHeight > 0) {
                // The full decode runs only when the bounds pass reported positive sizes;
                // otherwise null is returned.
                options.inSampleSize = BitmapSampleSizeCalculater.computeSampleSize(options.outWidth, options.outHeight, minSideLength, maxNumOfPixels);
                options.inJustDecodeBounds = false;
                options.outHeight = 0;
                options.outWidth = 0;
                Log.d(TAG, "getBitmap: inSampleSize = [" + options.inSampleSize + "], outWidth = ["
                        + options.outWidth + "], outHeight = [" + options.outHeight + "]");
                result = BitmapFactory.decodeResource(resources, imageResources, options);
            }
        }
        Log.v(TAG, "getBitmap/out");
        return result;
    }

    /**
     * Retrieves a compressed Bitmap instance for progressive image.
     *
     * @param httpStubFactory HttpStubFactory.
     * @param contentUrl Content URL.
     * @param options BitmapFactory.Options.
     * @return Bitmap instance. If getting Bitmap is failed, this function will return null.
     *
     * @throws OutOfMemoryError The ImageUtil.getBitmap throws this exception if called
     *                          ImageUtil.getBitmap is failed.
     */
    public static Bitmap getBitmap(final HttpStubFactory httpStubFactory,
            final String contentUrl, final BitmapFactory.Options options)
            throws OutOfMemoryError {
        // Uses the progressive limits: a 640-pixel minimum side and at most 1024 × 768 pixels.
        return getBitmap(httpStubFactory, contentUrl, options,
                PROGRESSIVE_MIN_SIDE_LENGTH, PROGRESSIVE_MAX_NUM_OF_PIXELS);
    }

    /**
     * Retrieves a compressed Bitmap instance.
     *
     * @param httpStubFactory HttpStubFactory.
     * @param contentUrl Content URL.
     * @param options BitmapFactory.Options.
     * @param minSideLength Minimum length of width or height.
     * @param maxNumOfPixels Maximum area.
     * @return Bitmap instance. If getting Bitmap is failed, this function will return null.
     *
     * @throws OutOfMemoryError The ImageUtil.getBitmap throws this exception if called
     *                          ImageUtil.getBitmap is failed.
     */
    public static Bitmap getBitmap(final HttpStubFactory httpStubFactory,
            final String contentUrl, final BitmapFactory.Options options,
            final int minSideLength, final int maxNumOfPixels) throws OutOfMemoryError {

        Bitmap result = null;

        if (FUNCTION) {

            HttpUtil httpUtil = new HttpUtil(httpStubFactory, contentUrl);

            if (httpUtil != null) {
                try {

                    // Precondition, as for the stream overload: options must already carry the
                    // image size, normally from getImageSize on a separate connection.
                    InputStream is = httpUtil.getInputStream();
                    if (is != null) {
                        result = getBitmap(is, options, minSideLength, maxNumOfPixels);
                    }
                } finally {
                    httpUtil.close();
                }
            }
        }

        return result;
    }

}
