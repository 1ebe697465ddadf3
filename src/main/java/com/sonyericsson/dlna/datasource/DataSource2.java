/*
 * Abstract base for a media source. It keeps the locator given at construction and exposes the
 * negative MEDIA_ERROR_* codes. Content type, the connect/start/stop/disconnect lifecycle and
 * control lookup are left to subclasses. Per its own javadoc, callers connect before start and
 * stop before disconnect, and each subclass decides what those steps acquire or free.
 */
package com.sonyericsson.dlna.datasource;

import java.io.IOException;

/**
 * Base class for data sources: hides the details of how media data is transported and protocol
 * used.
 */
public abstract class DataSource2 implements Controllable {

    /** Unknown error. */
    public static final int MEDIA_ERROR_UNKNOWN = -100;

    /** Error: decode fail. */
    public static final int MEDIA_ERROR_DECODE = -101;

    /** Error: parse fail. */
    public static final int MEDIA_ERROR_PARSE = -102;

    /** Error: FIFO error. */
    public static final int MEDIA_ERROR_FIFO = -103;

    /** Locator for the content*/
    protected String mLocator;

    /**
     * Constructor.
     *
     * @param locator Locator pointing to the media file.
     */
    public DataSource2(String locator) {
        // The locator may be null here. Because mLocator is protected, a subclass can assign it
        // later, as DlnaDataSourceImpl does after choosing a resource, and getLocator reports
        // whatever the field holds at call time.
        mLocator = locator;
    }

    /**
     * @return The content type of the media.
     */
    public abstract String getContentType();

    /**
     * @return Return a locator for the media location: uri, file path etc.
     */
    public String getLocator() {
        // Subclasses may override this; the base version returns the field with no fallback when
        // it is null.
        return mLocator;
    }

    /**
     * Connect to the source of the data. Since the DataSource abstracts away the source
     * of the data, the act of "connecting" to it depends on the source: a network socket or a file
     * handle, for example. This method may perform actions related to acquiring resources needed
     * to access the data.
     *
     * @throws IOException if connect fail.
     *
     * @see #disconnect()
     */
    public abstract void connect() throws IOException;

    /**
     * Ends all actions related to the DataSource and releases resources.
     *
     * @see #connect()
     */
    public abstract void disconnect();

    /**
     * Start receiving data; the DataSource should already be connected.
     *
     * @throws IOException if start fail.
     *
     * @see #stop()
     * @see #connect()
     */
    public abstract void start() throws IOException;

    /**
     * Stop the data flow.
     *
     * @throws IOException if stop fail.
     *
     * @see #start()
     * @see #disconnect()
     */
    public abstract void stop() throws IOException;

    /**
     * @see com.sonyericsson.dlna.datasource.Controllable#getControls()
     */
    @Override
    public abstract Control[] getControls();

    /**
     * @see com.sonyericsson.dlna.datasource.Controllable#getControl(java.lang.String)
     */
    @Override
    public abstract Control getControl(String controlType);
}
