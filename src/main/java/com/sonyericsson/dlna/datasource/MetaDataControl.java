package com.sonyericsson.dlna.datasource;

/**
 * MetaDataControl interface
 */
public interface MetaDataControl extends Control {

    /** ID_KEY */
    static final String ID_KEY = "id";

    /** TITLE_KEY */
    static final String TITLE_KEY  = "title";

    /** ALBUM_KEY */
    static final String ALBUM_KEY  = "album";

    /** AUTHOR_KEY */
    static final String AUTHOR_KEY = "author";

    /** DURATION_KEY */
    static final String DURATION_KEY = "duration";

    /** ORIENTATION_KEY */
    static final String ORIENTATION_KEY = "orientation";

    /** THUMB_DATA_KEY */
    static final String THUMB_DATA_KEY = "thumb_data";

    /** FILE_NAME_KEY */
    static final String FILE_NAME_KEY = "name";

    /** FILE_SIZE_KEY */
    static final String FILE_SIZE_KEY = "size";

    /** GPS_LATITUDE_KEY */
    static final String GPS_LATITUDE_KEY = "latitude";

    /** GPS_LONGITUDE_KEY */
    static final String GPS_LONGITUDE_KEY = "longitude";

    /** IMAGE_WIDTH_KEY */
    static final String IMAGE_WIDTH_KEY = "imageWidth";

    /** IMAGE_HEIGHT_KEY */
    static final String IMAGE_HEIGHT_KEY = "imageHeight";

    /** ALBUM_ART_KEY */
    static final String ALBUM_ART_KEY = "albumArt";

    /** COPYRIGHT_KEY */
    static final String COPYRIGHT_KEY = "copyright";

    /** DATE_KEY */
    static final String DATE_KEY = "date";

    /**
     * LICENSE_KEY
     * @deprecated
     */
    @Deprecated
    static final String LICENSE_KEY = "license";

    /** CD_TRACK_NUMBER_KEY */
    static final String CD_TRACK_NUMBER_KEY = "trackNumber";

    /** PLAYLIST_INDEX_KEY */
    static final String PLAYLIST_INDEX_KEY = "trackId";

    /** DATE_TIME_ORIGINAL_KEY */
    static final String DATE_TIME_ORIGINAL_KEY = "dateTimeOriginal";

    /**
     * Get metadata key list
     *
     * @return Metadata string array
     */
    public String[] getKeys();

    /**
     * get metadata value by key.
     * <code>
     *   Sample usage:
     *      metaData = (MetaDataControl)dataSource.getControl("MetaDataControl");
     *      title = metaData.getKeyValue(MetaDataControl.TITLE_KEY);
     * </code>
     *
     * @param key metadata key
     * @return Metadata value by key
     * @throws IllegalArgumentException when key is invalid.
     */
    public String getKeyValue(String key) throws IllegalArgumentException;
}
