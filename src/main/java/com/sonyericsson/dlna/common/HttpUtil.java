/*
 * Fetches the body of an HTTP GET for one URL as a buffered stream and can save a URL's body to a
 * file. The factory and URL are fixed when the object is built. getInputStream makes a new client
 * through the factory, runs the request and keeps the client in a field. The caller must then call
 * close() once it has finished reading, or after a null result. downloadFile runs that sequence
 * end to end and hands the stream to saveFile, which copies it in fixed-size chunks.
 */
package com.sonyericsson.dlna.common;

import android.util.Log;

import com.sonyericsson.dlna.common.stub.HttpClientEx;
import com.sonyericsson.dlna.common.stub.HttpEntityEx;
import com.sonyericsson.dlna.common.stub.HttpGetEx;
import com.sonyericsson.dlna.common.stub.HttpParamsEx;
import com.sonyericsson.dlna.common.stub.HttpResponseEx;
import com.sonyericsson.dlna.common.stub.HttpStubFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.ClientProtocolException;

/**
 * This class is the utility for HTTP communication.
 */
public class HttpUtil {

    private static final String TAG = "SemcDlna: HttpUtil: ";
    private static final boolean FUNCTION = true;

    /**
     * The factory and URL never change after construction; mHttpClient is replaced on every
     * getInputStream call, so close() only reaches the client from the most recent call.
     */
    private HttpStubFactory mHttpStubFactory;
    private String mUrl;
    private HttpClientEx mHttpClient;

    /**
     * Constructor of this class.
     *
     * @param factory HttpStubFactory
     * @param url a URL
     */
    public HttpUtil(final HttpStubFactory factory, final String url) {
        // FUNCTION is a constant true, so every block it guards always runs; nothing is validated
        // here, and a null URL only surfaces when the factory builds the request.
        if (FUNCTION) {
            mHttpStubFactory = factory;
            mUrl = url;
        }
    }

    /**
     * Returns a InputStream instance of HTTP response object. If it is failed
     * to get HTTP response object, this function will return null.
     *
     * @return InputStream instance of HTTP response object.
     */
    public InputStream getInputStream() {

        InputStream result = null;

        if (FUNCTION && mHttpStubFactory != null) {

            // The do/while(false) serves as a breakable block: each break leaves result null and
            // skips the rest of the request steps.
            do {

                HttpParamsEx params = mHttpStubFactory.createHttpParamsEx();
                if (params == null) {
                    break;
                }

                // The client is stored before the null checks, so a later close() still shuts it
                // even when the request object could not be built.
                mHttpClient = mHttpStubFactory.createHttpClientEx(params);
                HttpGetEx req = mHttpStubFactory.createHttpGetEx(mUrl);

                if (mHttpClient == null || req == null) {
                    break;
                }

                HttpResponseEx res = null;

                // If the request fails, the client is closed right away and res stays null, so the
                // block exits and null is returned.
                try {
                    res = mHttpClient.execute(req);
                } catch (ClientProtocolException e) {
                    mHttpClient.close();
                } catch (IOException e) {
                    mHttpClient.close();
                }

                if (res == null) {
                    break;
                }

                HttpEntityEx entity = res.getEntity();

                if (entity == null) {
                    break;
                }

                try {

                    // Content is wrapped in a BufferedInputStream only when non-null; if
                    // getContent throws, the exception is swallowed, result stays null and the
                    // client stays open until close().
                    result = entity.getContent();
                    if (result != null) {
                        result = new BufferedInputStream(result);
                    }
                } catch (IllegalStateException e) {
                } catch (IOException e) {
                }

            } while (false);

            // If return null, should call close().
            Log.v(TAG, "getInputStream/out ");
        }

        return result;
    }

    /**
     * Closes the connections to the HTTP server. HTTP client is created on
     * getInputStream() function and usually closed on downloadFile() function.
     * Only if getInputStream() return null, please call this function to close
     * HTTP connects.
     */
    public void close() {
        if (FUNCTION && mHttpClient != null) {
            mHttpClient.close();
        }
    }

    /**
     * Downloads a data from server and save.
     *
     * @param httpStubFactory HttpStubFactory
     * @param contentUrl a URL
     * @param contentPath a save path
     * @return "true" will be returned if saving file is finished normally,
     *         otherwise "false" will be returned.
     */
    public static boolean downloadFile(final HttpStubFactory httpStubFactory, final String contentUrl,
            final String contentPath) {

        boolean result = false;

        if (FUNCTION) {

            // The connection is opened, consumed and closed in that order; the finally block
            // releases the client whether the stream was null, saving failed, or an unchecked
            // exception escaped.
            HttpUtil httpUtil = new HttpUtil(httpStubFactory, contentUrl);

            if (httpUtil != null) {

                try {

                    InputStream is = httpUtil.getInputStream();
                    if (is != null) {
                        result = saveFile(contentPath, is);
                    }
                } finally {
                    httpUtil.close();
                }
            }
        }

        return result;
    }

    /**
     * Saves a file by using a specified InputStream instance.
     *
     * @param savePath a save path
     * @param is an InputStream instance
     * @return "true" will be returned if saving file is finished normally,
     *         otherwise "false" will be returned.
     */
    private static boolean saveFile(final String savePath, final InputStream is) {

        File file;
        FileOutputStream fos = null;
        int read_length;
        byte[] buffer;
        boolean result = false;

        if (FUNCTION) {

            // The body is copied in 4096-byte chunks, so memory use stays fixed whatever the
            // response size.
            buffer = new byte[4096];

            try {

                file = new File(savePath);
                fos = new FileOutputStream(file);

                // InputStream.read returns -1 at end of stream, which ends the loop; each chunk
                // writes exactly read_length bytes, so a short final read leaves no stale buffer
                // bytes behind.
                while ((read_length = is.read(buffer)) > 0) {

                    fos.write(buffer, 0, read_length);
                }

                // FileOutputStream has already created the file, so an empty response body still
                // counts as success; any of the caught exceptions leaves result false.
                if (file.exists()) {
                    result = true;
                }

            } catch (NullPointerException exNp) {
            } catch (FileNotFoundException exFnf) {
            } catch (IndexOutOfBoundsException exIoob) {
            } catch (SecurityException exSec) {
            } catch (IOException exIo) {
            } finally {

                // The output stream is closed in finally so the file handle is released on both
                // the success and the exception paths.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException exIo) {
                    }
                }
            }

            Log.v(TAG, "saveFile/out - [" + result + "]");

        }

        return result;
    }

}
