/*
 * Holds the parameters of one open request, fixed at construction: an id, a PersistencyPreferences
 * object and two flags. The preferences object is kept by reference, so changes made to it
 * elsewhere are visible through getPersistencyPreferences.
 */
package com.sonyericsson.dlna.pushplayer2.service;

class OpenHandlerInfo {
    private final int mOpenId;
    private final boolean mStartPlaying;
    private final boolean mOpenDefaultIfFailure;
    private final PersistencyPreferences mPrefs;

    public OpenHandlerInfo(
            int openId,
            PersistencyPreferences prefs,
            boolean startPlaying,
            boolean openDefaultIfFailure) {
        mOpenId = openId;
        mPrefs = prefs;
        mStartPlaying = startPlaying;
        mOpenDefaultIfFailure = openDefaultIfFailure;
    }

    public int getOpenId() {
        return mOpenId;
    }

    public PersistencyPreferences getPersistencyPreferences() {
        return mPrefs;
    }

    public boolean isStartPlaying() {
        return mStartPlaying;
    }

    public boolean isOpenDefaultIfFailure() {
        return mOpenDefaultIfFailure;
    }
}
