package com.sonyericsson.dlna.datasource;

import com.sonyericsson.dlna.pushplayer.media.impl.DataSourceImpl;

/**
 * Tool class for creating data source object.
 */
public abstract class DataSourceFactory {
    /**
     * create the object of DataSource by given parameters.
     * @param locator
     * @param mimeType
     * @return the DataSource object
     * @throws IllegalArgumentException
     */
    public static DataSource createDataSource(String locator, String mimeType)
        throws IllegalArgumentException {
        // Every source made here is a DataSourceImpl. Callers see only the abstract DataSource
        // type.
        DataSource dataSource = new DataSourceImpl(locator, mimeType);
        return dataSource;
    }
}
