/*
 * Downloads one URL over HTTP; constructing the object sends the GET request, and the getters then
 * read the response. The constructor picks a stub factory, builds request parameters and a GET
 * from it, sets a socket timeout and an optional DLNA transfer-mode header, and then calls
 * execute(). Any failure during setup becomes an InstantiationException, and any failure while
 * sending becomes an IOException. So a wrapper that was built without error always holds a
 * response and an entity. The content getters just pass through to that entity or response.
 */
package com.sonyericsson.dlna.downloader;

import android.util.Log;

import com.sonyericsson.dlna.common.DlnaConfig;
import com.sonyericsson.dlna.common.stub.HttpClientEx;
import com.sonyericsson.dlna.common.stub.HttpEntityEx;
import com.sonyericsson.dlna.common.stub.HttpGetEx;
import com.sonyericsson.dlna.common.stub.HttpParamsEx;
import com.sonyericsson.dlna.common.stub.HttpResponseEx;
import com.sonyericsson.dlna.common.stub.HttpStubFactory;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The class includes some generic http utility for download.
 */
public class HttpDownloadWrapper {
    static final String TRANSFER_MODE_BACKGROUND = "Background";
    static final String TRANSFER_MODE_STREAMING = "Streaming";
    static final String TRANSFER_MODE_UNKNOWN = "Unknown";
    /**
     * Socket read timeout in milliseconds, so 20000 is 20 seconds; it is applied to the request
     * parameters before the client is created from them.
     */
    private static final int SOCKET_TIMEOUT = 20000;
    private static final String TAG = "SemcDlna: HttpDownloadWrapper";
    private static final boolean FUNCTION = true;
    /**
     * Name of the DLNA request header that carries the transfer mode, for example
     * "transferMode.dlna.org: Streaming".
     */
    private static final String TRANSFER_MODE = "transferMode.dlna.org";

    private HttpStubFactory mStubFactory = null;
    private HttpParamsEx mHttpParamsEx = null;
    private HttpGetEx mHttpGetEx = null;
    private HttpEntityEx mHttpEntityEx = null;
    private HttpResponseEx mHttpResponseEx = null;

    /**
     * Constructs a new {@code HttpDownloadWrapper} object.
     *
     * @param urlString the URL to download
     * @param transferMode the DLNA transfer mode
     * @param stubFactory the factory instance
     * @throws InstantiationException if the instantiation error occurs
     * @throws IOException if the input/output error occurs
     */
    HttpDownloadWrapper(String urlString, String transferMode, HttpStubFactory stubFactory)
            throws InstantiationException, IOException {
        Log.v(TAG, "HttpDownloadWrapper() enter");

        mStubFactory = stubFactory;
        /* Use default Factory instance */
        if (mStubFactory == null) {
            String userFactory = DlnaConfig.getHttpStubFactoryClassName();
            if (userFactory != null && userFactory.length() > 0) {
                mStubFactory = HttpStubFactory.getFactory(userFactory);
            } else {
                mStubFactory = HttpStubFactory
                        .getFactory("com.sonyericsson.dlna.common.stub.HttpStubFactoryImpl");
            }
        }
        // getFactory may still give null, so construction stops here before any stub method is
        // called.
        if (mStubFactory == null) {
            throw new InstantiationException();
        }

        try {
            mHttpParamsEx = mStubFactory.createHttpParamsEx();
            mHttpGetEx = mStubFactory.createHttpGetEx(urlString);
        } catch (Exception e) {
            Log.e(TAG, "Fails to instantiate.");
            // An exception is only rethrown when one of the two objects is missing; if both were
            // created before the exception, construction carries on.
            if (mHttpParamsEx == null || mHttpGetEx == null) {
                InstantiationException ie = new InstantiationException();
                throw ie;
            }
        }

        // This must happen before execute(), because the client is built from these same
        // parameters.
        HttpConnectionParams.setSoTimeout(getHttpParams(), SOCKET_TIMEOUT);
        // With "Streaming" or "Background" the header is added; with "Unknown" no header is sent.
        if (!TRANSFER_MODE_UNKNOWN.equals(transferMode)) {
            getHttpGet().addHeader(new BasicHeader(TRANSFER_MODE, transferMode));
        }

        // The request is sent here, so the header must already be on the GET.
        execute();

        Log.v(TAG, "HttpDownloadWrapper() exit");
    }

    /**
     * Constructs a new {@code HttpDownloadWrapper} object.
     *
     * @param urlString the URL to download
     * @param transferMode the DLNA transfer mode
     * @throws InstantiationException if the instantiation error occurs
     * @throws IOException if the input/output error occurs
     */
    public HttpDownloadWrapper(String urlString, String transferMode)
            throws InstantiationException, IOException {
        this(urlString, transferMode, null);
    }

    /**
     * Returns the HttpParams object.
     *
     * @return the HttpParams object
     */
    public HttpParams getHttpParams() {
        return mHttpParamsEx.getHttpParams();
    }

    /**
     * Returns the HttpGet object.
     *
     * @return the HttpGet object
     */
    public HttpGet getHttpGet() {
        return mHttpGetEx.getHttpGet();
    }

    /**
     * Any exception from client creation or sending is logged and swallowed; whether the call
     * succeeded is decided only by the null check afterwards.
     */
    private void execute() throws IOException {
        try {
            HttpClientEx httpClient = mStubFactory.createHttpClientEx(mHttpParamsEx);
            if (httpClient != null && mHttpGetEx != null) {
                mHttpResponseEx = httpClient.execute(mHttpGetEx);

                if (mHttpResponseEx != null) {
                    mHttpEntityEx = mHttpResponseEx.getEntity();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "fails to execute.");
        }
        // A null client, a null response or a response without an entity all end up as the same
        // bare IOException.
        if (mHttpResponseEx == null || mHttpEntityEx == null) {
            throw new IOException();
        }
        Log.v(TAG, "HttpDownloadWrapper() exit");
    }

    /**
     * Gets the content length.
     *
     * @return the content length, or a negative number if unknown
     */
    public long getContentLength() {
        return mHttpEntityEx.getContentLength();
    }

    /**
     * Gets the content type.
     *
     * @return the content type, or null is not available
     */
    public String getContentType() {
        return mHttpEntityEx.getContentType();
    }

    /**
     * Gets the date.
     *
     * @return the date
     */
    public long getDate() {
        return mHttpResponseEx.getDate();
    }

    /**
     * Gets the input stream.
     *
     * @return the input stream
     */
    public InputStream getInputStream() throws IOException {
        Log.v(TAG, "getInputStream() enter");

        // Only status 200 (OK) or 206 (Partial Content) gives a stream; any other status, or a
        // missing status line, returns null instead of throwing.
        StatusLine mStatusLine = mHttpResponseEx.getStatusLine();
        InputStream is = null;
        if (mStatusLine != null) {
            int code = mStatusLine.getStatusCode();

            if ((code == HttpStatus.SC_OK) || (code == HttpStatus.SC_PARTIAL_CONTENT)) {
                try {
                    is = mHttpEntityEx.getContent();
                } catch (Exception e) {
                    Log.e(TAG, "Error - Could not get InputStream");
                    // A failure to open the entity content is turned into an IOException, so
                    // callers handle a single exception type.
                    throw new IOException();
                }
                Log.v(TAG, "getInputStream() exit");
            }
        }

        return is;
    }
}
