package com.sonyericsson.dlna.datasource;

import java.util.HashMap;
import java.util.Map;

/**
 * A media source with its locator, mime type and metadata.
 */
public abstract class DataSource {

    /**
     * Key Names for MetaData.
     */
    public static final String METADATA_KEYNAME_MEDIA_ID = "_id";
    public static final String METADATA_KEYNAME_PLAYLIST_ID = "playlistId";
    public static final String METADATA_KEYNAME_MIMETYPE = "mime_type";
    public static final String METADATA_KEYNAME_TITLE = "title";
    public static final String METADATA_KEYNAME_DURATION = "duration";
    public static final String METADATA_KEYNAME_ARTIST = "artist";
    public static final String METADATA_KEYNAME_ALBUM = "album";
    public static final String METADATA_KEYNAME_ALBUM_ART = "album_art";

    /**
     * Error codes for MediaError.
     */
    public static final int MEDIA_ERROR_UNKNOWN = -100;
    /**
     * Codes step down by one from MEDIA_ERROR_UNKNOWN at -100. A new code should take -104 so that
     * existing values keep their meaning.
     */
    public static final int MEDIA_ERROR_DECODE = -101;
    public static final int MEDIA_ERROR_PARSE = -102;
    public static final int MEDIA_ERROR_FIFO = -103;

    /**
     * Locator and mime type are fixed at construction and stored as given. Neither is checked for
     * null here.
     */
    protected final String mLocator;
    protected final String mMimeType;
    // record a set of key value pair
    protected Map<String, String> mMetaData = null;

    /**
     * constructor
     * @param locator
     * @param mimeType
     */
    public DataSource(String locator, String mimeType) {
        mLocator = locator;
        mMimeType = mimeType;
    }

    /**
     * get the content type
     * @return
     */
    public String getContentType() {
        return mMimeType;
    }

    /**
     * get the locator
     * @return
     */
    public String getLocator() {
        return mLocator;
    }

    /**
     * set the key value pair, replacing any earlier value for the key.
     * @param key
     * @param value
     * @throws IllegalArgumentException
     */
    public void setKeyValue(String key, String value) throws IllegalArgumentException {
        // A null key is rejected. A null value is accepted and stored, so a later getKeyValue
        // cannot tell it from an absent key.
        if (key == null) {
            throw new IllegalArgumentException();
        }
        // The map is created on the first set only, so a source that never gets metadata holds no
        // map.
        if (mMetaData == null) {
            mMetaData = new HashMap<String, String>();
        }
        if (mMetaData.containsKey(key)) {
            mMetaData.remove(key);
        }
        mMetaData.put(key, value);
    }

    /**
     * get the value by key
     * @param key
     * @return
     * @throws IllegalArgumentException
     */
    public String getKeyValue(String key) throws IllegalArgumentException {
        String returnValue = null;
        // The result is also null when no metadata was ever set or the key is absent.
        if (null == key) {
            throw new IllegalArgumentException();
        }
        if (mMetaData != null && mMetaData.containsKey(key)) {
            returnValue = mMetaData.get(key);
        }
        return returnValue;
    }

    /**
     * Check whether the uri is a resource uri.
     * @param uri
     * @return
     */
    public abstract boolean isResUri(String uri);

    /**
     * Generate all the transport objects.
     * @return the map containing transport objects
     */
    public abstract Map<String, String> generateResMap();

    /**
     * Give each resource uri his own transport obj.
     * @param tryTimes The tryout time for FIFO.
     * @return res map
     */
    public abstract Map<String, String> generateResMap(int tryTimes);

    /**
     * Get the metadata uri.
     * @return The metadata uri
     * @throws IllegalArgumentException The datasource is not valid
     */
    public abstract String getMetadataUri() throws IllegalArgumentException;

    /**
     * Get the metadata uri for each fifo.
     * @param tryTimes The tryout time for FIFO.
     * @return The metadata uri
     * @throws IllegalArgumentException The datasource is not valid
     */
    public abstract String getMetadataUri(int tryTimes) throws IllegalArgumentException;
}
