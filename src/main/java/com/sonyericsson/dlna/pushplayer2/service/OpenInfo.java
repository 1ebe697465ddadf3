/*
 * Holds the result of one open request, fixed at construction: its id, data source list,
 * preferences, success flag and whether to start playing once prepared.
 */
package com.sonyericsson.dlna.pushplayer2.service;

import com.sonyericsson.dlna.datasource.DataSourceList;

class OpenInfo {
    /**
     * The only mode value defined here. The constructor always assigns it, so getMode always
     * returns 1.
     */
    static final int DS_MODE = 1;

    private final int mOpenId;
    private final int mMode;
    private final DataSourceList mDataSourceList;
    private final boolean mStartPlayingOnPrepared;
    private final boolean mSuccess;
    private final PersistencyPreferences mPrefs;

    public OpenInfo(
            int openId,
            DataSourceList dataSourceList,
            PersistencyPreferences prefs,
            boolean startPlayingOnPrepared,
            boolean success) {
        mOpenId = openId;
        mDataSourceList = dataSourceList;
        mPrefs = prefs;
        mStartPlayingOnPrepared = startPlayingOnPrepared;
        mSuccess = success;

        // The mode is not a constructor argument, so every instance is in DS_MODE.
        mMode = DS_MODE;
    }

    public int getMode() {
        return mMode;
    }

    public int getOpenId() {
        return mOpenId;
    }

    public DataSourceList getDataSourceList() {
        return mDataSourceList;
    }

    public PersistencyPreferences getPersistencyPreferences() {
        return mPrefs;
    }

    public boolean getStartPlayingOnPrepared() {
        return mStartPlayingOnPrepared;
    }

    public boolean getOpenSuccess() {
        return mSuccess;
    }
}
