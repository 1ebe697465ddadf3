/*
 * Extends DataSource with results that are built lazily and then cached: a map from res URI to
 * protocol info produced by DlnaResUtil, and a CDS item metadata string that UpnpCdsUtil builds
 * from the metadata map and that res map. getMetadataUri validates the required metadata keys,
 * fills in a missing mime type from the locator, and builds the res map if it does not exist yet.
 * isResUri then compares URLs against the cached res map.
 */
package com.sonyericsson.dlna.pushplayer.media.impl;

import com.sonyericsson.dlna.datasource.DataSource;
import com.sonyericsson.dlna.pushplayer.media.util.DataSourceUtil;
import com.sonyericsson.dlna.pushplayer.media.util.DlnaResUtil;
import com.sonyericsson.dlna.pushplayer.media.util.UpnpCdsUtil;

import java.util.Iterator;
import java.util.Map;

public class DataSourceImpl extends DataSource {

    private final static String TAG = "dlna-media";
    private final static String SUB_TAG = "DataSourceImpl :";

    /** Cached CDS item metadata. */
    private String mMetadataUri;

    /** Cached res URI to protocol info map. */
    private Map<String, String> mResMap;

    public DataSourceImpl(String locator, String mimetype)
            throws IllegalArgumentException {

        super(locator, mimetype);
    }

    // ==================== public method =====================

    @Override
    public Map<String, String> generateResMap() {
        // Type 0 is used when no type is given.
        return generateResMap(0);
    }

    @Override
    public Map<String, String> generateResMap(int type) {

        Map<String, String> resMap;
        // Once a map is cached, it is returned on every later call whatever type is passed, so the
        // type used on the first call decides the map.
        if (mResMap != null) {
            resMap = mResMap;
        } else {
            resMap = DlnaResUtil.generateRes(mLocator, mMimeType, type);

            // A null result leaves the cache empty, so the next call tries again.
            mResMap = resMap;
        }

        return resMap;
    }

    @Override
    public String getMetadataUri() throws IllegalArgumentException {
        return getMetadataUri(0);
    }

    @Override
    public String getMetadataUri(int type) throws IllegalArgumentException {

        String metadataUri = null;
        // As with the res map, the first non-null result is reused regardless of type.
        if (mMetadataUri != null) {
            metadataUri = mMetadataUri;
        } else {
            // Validation runs before anything is built and throws IllegalArgumentException when
            // the mime type, the metadata map or a required key is missing.
            checkMetadataKey(mMetaData, mMimeType);
            // Derive the mime type from the locator when it is missing.
            if (!mMetaData.containsKey("mime_type")) {
                // The derived type is written into the shared metadata map, so later reads see it;
                // it is null when the locator is null.
                String mimeType = createMimeTypeFromUri(mLocator);
                mMetaData.put("mime_type", mimeType);
            }
            // This call also fills mResMap, which isResUri depends on.
            Map<String, String> resMap = generateResMap(type);
            if (resMap != null) {
                metadataUri = UpnpCdsUtil.toCdsItemFromLocal(mMetaData, resMap);
            }
            mMetadataUri = metadataUri;
        }

        return metadataUri;
    }

    @Override
    public boolean isResUri(String adjustedUrl) {
        boolean same = false;
        if (adjustedUrl != null) {
            // Cuts the URL at the first '&', so a?x=1&y=2 becomes a?x=1; an '&' at index 0 is left
            // in place because the test is greater than 0.
            if (adjustedUrl.indexOf("&") > 0) {
                adjustedUrl =
                        adjustedUrl.substring(0, adjustedUrl.indexOf("&"));
            }

            // Until the res map has been built, every URL gives false.
            if (mResMap != null) {
                for (Map.Entry<String, String> resAndPinfo : mResMap.entrySet()) {
                    String resUri = resAndPinfo.getKey();
                    if (resUri != null && resUri.equals(adjustedUrl)) {
                        same = true;
                        break;
                    }
                }
            }
        }
        return same;
    }

    // ==================== private method =====================

    private static String createMimeTypeFromUri(String locator) {
        String mime = null;

        if (locator != null) {
            mime = DataSourceUtil.getMimeTypeFromUrl(locator);
        }
        return mime;
    }

    /**
     * Every mime type needs _id and title; audio types also need artist, album, duration and
     * album_art, video types also need duration, and any other type needs nothing more.
     */
    private void checkMetadataKey(Map<String, String> metadata, String mimetype)
            throws IllegalArgumentException {

        if (mimetype == null) {
            throw new IllegalArgumentException("not exist mime type");
        }
        if (metadata == null) {
            throw new IllegalArgumentException("not exist meta maps");
        }

        if (!metadata.containsKey("_id")) {
            throw new IllegalArgumentException("not exist key : "
                    + "METADATA_KEYNAME_MEDIA_ID");
        }
        if (!metadata.containsKey("title")) {
            throw new IllegalArgumentException("not exist key : "
                    + "METADATA_KEYNAME_TITLE");
        }

        if (mimetype.startsWith("audio/")) {
            if (!metadata.containsKey("artist")) {
                throw new IllegalArgumentException("not exist key : "
                        + "METADATA_KEYNAME_ARTIST");
            }
            if (!metadata.containsKey("album")) {
                throw new IllegalArgumentException("not exist key : "
                        + "METADATA_KEYNAME_ALBUM");
            }
            if (!metadata.containsKey("duration")) {
                throw new IllegalArgumentException("not exist key : "
                        + "METADATA_KEYNAME_DURATION");
            }
            if (!metadata.containsKey("album_art")) {
                throw new IllegalArgumentException("not exist key : "
                        + "METADATA_KEYNAME_ALBUM_ART");
            }

        } else if (mimetype.startsWith("video/")) {
            if (!metadata.containsKey("duration")) {
                throw new IllegalArgumentException("not exist key : "
                        + "METADATA_KEYNAME_DURATION");
            }
        }

    }
}
