package com.sonyericsson.dlna.common;

import android.util.Log;

import com.sonyericsson.dlna.common.stub.HttpClientEx;
import com.sonyericsson.dlna.common.stub.HttpEntityEx;
import com.sonyericsson.dlna.common.stub.HttpGetEx;
import com.sonyericsson.dlna.common.stub.HttpParamsEx;
import com.sonyericsson.dlna.common.stub.HttpResponseEx;
import com.sonyericsson.dlna.common.stub.HttpStubFactory;
import com.sonyericsson.dlna.pushplayer.media.config.DlnaMediaConfig;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads image data over HTTP.
 */
public class ImageDownloadUtil {
    /** Log tag */
    private static final String TAG = "dlna-mediaImageDownloadUtil";
    private HttpStubFactory mStubFactory = null;

    private HttpEntityEx mHttpEntity = null;

    private HttpResponseEx mHttpResponse = null;

    private HttpClientEx mHttpClient = null;
    /**
     * Constructor, takes URL or online location to download
     * 
     * @param urlString
     *            The target of this downloader instance
     * @param httpStubFactory
     *            The http stub factory to use.
     * @throws IOException
     *             , InstantiationException
     */
    ImageDownloadUtil(String urlString, HttpStubFactory httpStubFactory) 
            throws IOException, InstantiationException {
        Log.v(TAG, "ImageDownloadUtil() enter");
        mStubFactory = httpStubFactory;

        if (mStubFactory == null) {
            // A null factory argument falls back to the configured factory class. If that also
            // yields null, InstantiationException is thrown.
            mStubFactory = HttpStubFactory.getFactory(DlnaMediaConfig.HTTP_STUB_FACTORY_CLASSNAME);
        }

        if (mStubFactory == null) {
            throw new InstantiationException();
        }

        // The request runs inside the constructor. Any exception here is only logged and then
        // surfaces as the IOException below, so a constructed instance always has both a response
        // and an entity.
        try {
            HttpParamsEx httpParams = mStubFactory.createHttpParamsEx();
            HttpGetEx httpGet = mStubFactory.createHttpGetEx(urlString);
            mHttpClient = mStubFactory.createHttpClientEx(httpParams.getHttpParams());
            mHttpResponse = mHttpClient.execute(httpGet);
            // the try block can cause the following exceptions :
            // IllegalArgumentException if the uri is invalid.
            // IOException
            if (mHttpResponse != null) {
                mHttpEntity = mHttpResponse.getEntity();
            }
        } catch (Exception e) {
            Log.e(TAG, "fails to instantiate.");
        }

        if (mHttpResponse==null || mHttpEntity == null) {
            if (mHttpClient != null) {
                mHttpClient.close();
            }
            throw new IOException();
        }

        Log.v(TAG, "ImageDownloadUtil() exit");
    }

    /**
     * Constructor, takes URL or online location to download
     * 
     * @param urlString
     *            The target of this downloader instance
     * @throws IOException
     *             , InstantiationException
     */
    public ImageDownloadUtil(String urlString) 
            throws IOException, InstantiationException {
        this(urlString, null);
    }

    /**
     * Returns content length of available image
     * 
     * @return IMAGE byte [] length
     */
    public int getContentLength() {
        // The long length is cast directly here. getBytes range-checks it before making the same
        // cast.
        return (int)mHttpEntity.getContentLength();
    }

    /**
     * Returns content type
     * 
     * @return Content Type string
     */
    public String getContentType() {
        return mHttpEntity.getContentType();
    }

    /**
     * Returns date of content image data
     * 
     * @return date image was taken
     */
    public long getDate() {
        return mHttpResponse.getDate();
    }

    /**
     * Returns data inputstream of image
     * 
     * @return InputStream of image
     * @throws IOException on failed reading or downloading
     */
    public InputStream getInputStream() throws IOException {
        InputStream is;
        Log.v(TAG, "getInputStream() enter");
        // Any exception from getContent, checked or unchecked, is turned into an IOException.
        // Closing the stream also closes the client's connections.
        try {
            is = mHttpEntity.getContent();
            if (is != null) {
                is = new FilterInputStream(is) {
                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            mHttpClient.close();
                        }
                    }
                };
            }
        } catch (Exception e) {
            Log.e(TAG, "Error - Could not get InputStream");
            throw new IOException();
        }
        Log.v(TAG, "getInputStream() exit");
        return is;
    }

    /**
     * Downloads image from online location and returns
     * image in byte [] (image buffer)
     * 
     * @return byte [] buffer of image
     * @throws IOException if download or reading failed
     */
    public byte[] getBytes() throws IOException {
        Log.v(TAG, "getBytes() enter");

        long contentLength = mHttpEntity.getContentLength();
        // The array is sized from the declared length, so that length must be known (not negative)
        // and must fit in an int.
        if (contentLength < 0 || contentLength > Integer.MAX_VALUE) {
            Log.e(TAG, "Error - Invalid content length");
            throw new IOException();
        }
        int totalLength = (int)contentLength;

        byte[] data = new byte[totalLength];

        InputStream is = getInputStream();
        if (is == null) {
            throw new IOException();
        }

        try {
            // Read in chunks of 1K until the end of the stream
            int offset = 0;
            final byte[] buffer = new byte[(int)1024];
            int length = 0;

            while ((length = is.read(buffer)) >= 0) {
                // Data beyond the declared length is rejected before the copy, so the array bounds
                // are never exceeded.
                if (length > data.length - offset) {
                    throw new IOException();
                }
                System.arraycopy(buffer, 0, data, offset, length);
                offset += length;
            }

        } catch (IOException e) {
            // The original exception is replaced by a plain IOException without cause or message.
            Log.e(TAG, "Error - Could not get bytes");
            throw new IOException();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Error - Could not close InputStream");
            }
        }

        Log.v(TAG, "getBytes() exit");
        return data;

    }
}
