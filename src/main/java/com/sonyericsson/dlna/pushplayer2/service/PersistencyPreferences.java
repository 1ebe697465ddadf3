/*
 * Holds mutable playback state: a mode, a renderer UDN, a single URI or a URI list, a type, and
 * playlist and playback positions. The string constants are not used inside this class.
 */
package com.sonyericsson.dlna.pushplayer2.service;

import android.net.Uri;

import java.util.List;

class PersistencyPreferences {
    static final String MODE = "MODE";
    static final String PLAYBACK_POSITION = "PLAYBACK_POSITION";
    static final String PLAYLIST_POSITION = "PLAYLIST_POSITION";
    static final String RENDERER_UDN = "RENDERER_UDN";

    private int mMode;
    private String mRendererUdn;
    private Uri mUri;
    private List<Uri> mUriList;
    private String mType;
    private int mPlaylistPosition;
    private int mPlaybackPosition;

    /**
     * Starts from the reset defaults: mode -1, null URIs and type, and positions 0.
     */
    public PersistencyPreferences() {
        reset();
    }

    public PersistencyPreferences(PersistencyPreferences prefs) {
        // A null source gives the same defaults as the no-argument constructor.
        if (prefs != null) {
            mMode = prefs.mMode;
            mRendererUdn = prefs.mRendererUdn;
            mUri = prefs.mUri;
            // Copies the list reference, not the list. Changing its contents through either object
            // affects both.
            mUriList = prefs.mUriList;
            mType = prefs.mType;
            mPlaylistPosition = prefs.mPlaylistPosition;
            mPlaybackPosition = prefs.mPlaybackPosition;
        } else {
            reset();
        }
    }

    /**
     * Clears every field except mRendererUdn. A mode of -1 means no mode has been set.
     */
    private void reset() {
        mMode = -1;
        mUri = null;
        mUriList = null;
        mType = null;
        mPlaylistPosition = 0;
        mPlaybackPosition = 0;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int modeConstant) {
        mMode = modeConstant;
    }

    public String getRendererUdn() {
        return mRendererUdn;
    }

    public void setRendererUdn(String udn) {
        mRendererUdn = udn;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    public List<Uri> getUriList() {
        return mUriList;
    }

    public void setUriList(List<Uri> uriList) {
        mUriList = uriList;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public int getPlaylistPosition() {
        return mPlaylistPosition;
    }

    public void setPlaylistPosition(int playlistPosition) {
        mPlaylistPosition = playlistPosition;
    }

    public int getPlaybackPosition() {
        return mPlaybackPosition;
    }

    public void setPlaybackPosition(int playBackPosition) {
        mPlaybackPosition = playBackPosition;
    }
}
