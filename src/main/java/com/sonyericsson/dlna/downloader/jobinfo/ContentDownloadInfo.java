/*
 * Holds per-server state shared by download descriptors. Subclasses supply the content URI, the
 * selection and the server UDN. This base class stores the server's friendly name and the music,
 * video and image root ids, all read from a server cursor. The root setters must run before a
 * subclass builds its URI, because subclasses read the root fields when an object id is missing.
 */
package com.sonyericsson.dlna.downloader.jobinfo;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.draratro.huey.dlna.UpnpServiceCp;

/**
 * The ContentDownloadInfo class stands for a resource of content download.
 */
public abstract class ContentDownloadInfo {
   private static final String TAG = "SemcDlna: ContentDownloadInfo: ";

    private static final boolean DEBUG = true;

    protected String mMusicRoot;

    protected String mVideoRoot;

    protected String mImageRoot;

    protected String mFriendlyName;

    /**
     * The uri argument is not stored here; each subclass parses it itself.
     */
    protected ContentDownloadInfo(Uri uri) {
    }

    /**
     * Get download content uri.
     *
     * @return Uri
     */
    public abstract Uri getDownloadUri();

    /**
     * Get content selection.
     *
     * @return String
     */
    public abstract String getDownloadSelection();

    /**
     * Get server device udn.
     *
     * @return String
     */
    public abstract String getServerUdn();

    /**
     * Set server friendly name.
     *
     * @param serverCursor
     */
    public void setFriendlyName(Cursor serverCursor) {
        try {
            // The cursor must already be positioned on a server row. Any exception from the lookup
            // is caught, so mFriendlyName keeps its earlier value, which is null on a fresh
            // instance.
            mFriendlyName = serverCursor.getString(
                    serverCursor.getColumnIndex(UpnpServiceCp.FRIENDLY_NAME));
        } catch (Exception e) {
            Log.e(TAG, "get server friendly name failed!");
        }

        if (DEBUG) {
            Log.d(TAG, "friendly name is " + mFriendlyName);
        }
    }

    /**
     * Get server friendly name.
     *
     * @return the server friendly name
     */
    public String getServerFn() {
        return mFriendlyName;
    }

    /**
     * Set music root index.
     *
     * @param serverCursor
     */
    public void setMusicRoot(Cursor serverCursor) {
        mMusicRoot = getRoot(serverCursor, UpnpServiceCp.MUSIC_ROOT);
    }

    /**
     * Set video root index.
     *
     * @param serverCursor
     */
    public void setVideoRoot(Cursor serverCursor) {
        mVideoRoot = getRoot(serverCursor, UpnpServiceCp.VIDEO_ROOT);
    }

    /**
     * Set image root index.
     *
     * @param serverCursor
     */
    public void setImageRoot(Cursor serverCursor) {
        mImageRoot = getRoot(serverCursor, UpnpServiceCp.PHOTO_ROOT);
    }

    /**
     * Reads the named column from the cursor's current row. Unlike setFriendlyName, it catches
     * nothing, so any cursor error goes straight to the caller of the root setter.
     */
    private String getRoot(Cursor serverCursor, String rootName) {
        String root = serverCursor.getString(serverCursor.getColumnIndex(rootName));
        // Fall back to "0" when the root is null or empty.
        if (null == root || root.isEmpty()) {
            root = "0";
        }

        return root;
    }
}
