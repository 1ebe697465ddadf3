/*
 * Turns a list of content URIs into one Bundle per item for the push player, held in a single
 * shared instance. createContentsList drops null URIs, missing files and media-store URIs whose
 * query returns no rows. It then keeps file URIs and video or image media-store URIs and starts a
 * worker thread that builds the Bundles in URI order into a shared list. The worker hands them to
 * the registered PlaylistListener in batches of ten. initialize must supply the Context and
 * addListener must register a listener before createContentsList runs, because it calls the
 * listener directly.
 */
package com.sonyericsson.dlna.pushplayer.service;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.util.Log;

import com.sonyericsson.dlna.pushplayer.media.util.DataSourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaContentsManager {

    private static final String TAG = "SemcDlnaPlayer";

    private static final String SUB_TAG = "MediaContentsManager: ";

    /**
     * Created eagerly when the class loads; the constructor is protected, so callers go through
     * getInstance.
     */
    private static MediaContentsManager mInstance = new MediaContentsManager();

    /**
     * Only one listener is held; addListener replaces any earlier one.
     */
    private PlaylistListener mListener;

    /**
     * Count of URIs that passed both filters, set before the worker starts, so it can be larger
     * than mContentsList.size() while the worker is still building; getContents relies on this
     * gap.
     */
    private int mListSize;

    /**
     * The same list object the worker appends to; createContentsList replaces it with a fresh list
     * on each call.
     */
    private ArrayList<Bundle> mContentsList;

    private Context mContext = null;

    /**
     * The latest worker, kept after it finishes so getContents can still build Bundles from its
     * mUris.
     */
    private PlayListCreaterThread mThread;

    /**
     * Columns requested per media type; setContentsData reads them back by name, so a column it
     * reads must appear here.
     */
    private static final String[] mAudioProjections = {
            "_id",
            "mime_type",
            "_data",
            "_display_name",
            "title",
            "album_id",
            "album",
            "artist",
            "duration",
            "track",
    };

    private static final String[] mPhotoProjections = {
            "_id",
            "mime_type",
            "_data",
            "_display_name",
            "title",
            "orientation",
    };

    private static final String[] mVideoProjections = {
        "_id",
        "mime_type",
        "_data",
        "_display_name",
        "title",
        "duration",
    };

    /**
     * Builds one Bundle per URI on a background thread, writing into the list shared with the
     * manager and reporting batches, errors and completion through mListener.
     */
    class PlayListCreaterThread extends Thread {
        public ArrayList<Uri> mUris;

        private ArrayList<Bundle> mAllContentsList;

        private PlayListCreaterThread(ArrayList<Uri> uris, ArrayList<Bundle> allContentsList) {
            mUris = uris;
            mAllContentsList = allContentsList;
        }

        @Override
        public void run() {
            // Holds the current batch of up to ten Bundles before it is handed to the listener.
            ArrayList<Bundle> playlistContainer = new ArrayList<Bundle>(10);
            Bundle data = null;

            int allSize = 0;

            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // Emptied first so that each Bundle's list position matches its URI index.
            mAllContentsList.clear();

            for (int i = 0; i < mUris.size(); i++) {
                Uri uri = mUris.get(i);
                // Interruption is checked once per URI, so cancel takes effect only between items
                // and leaves a partial list with no final batch delivered.
                if (isInterrupted()) {
                    return;
                }

                try {
                    data = this.createContentBundle(uri, i);
                } catch (RuntimeException ex) {
                    Log.w(TAG, SUB_TAG + "error occurred : " + ex.getMessage());

                    if (mListener != null) {
                        mListener.errorOccurred(1, 90904);
                    }
                    return;
                }

                // A null Bundle comes from an unknown media type or a null query cursor and stops
                // the build with error 90905.
                if (data != null) {
                    mAllContentsList.add(data);
                    playlistContainer.add(data);
                } else {
                    Log.w(TAG, SUB_TAG + "error occurred : " + "data == null");

                    if (mListener != null) {
                        mListener.errorOccurred(1, 90905);
                    }
                    return;
                }

                allSize = mAllContentsList.size();

                // Hand the contents over to the listener in batches of ten
                if (allSize > 0 && allSize % 10 == 0) {
                    // The same ArrayList is cleared right after filledUp returns, so a listener
                    // must copy any Bundles it wants to keep.
                    mListener.filledUp(playlistContainer);
                    playlistContainer.clear();
                }
            }

            // Delivers the remainder: with 23 URIs the listener gets batches of 10, 10 and then 3.
            if ((!isInterrupted()) && (playlistContainer.size() > 0)) {
                mListener.filledUp(playlistContainer);
                playlistContainer.clear();
            }
        }

        /**
         * File URIs are described from the path alone and always marked valid. Other URIs need
         * exactly one media-store row; otherwise the Bundle carries only the list number and
         * VALIDATION false, which is still non-null, so the worker keeps it.
         */
        private Bundle createContentBundle(Uri uri, int index) {

            Bundle data = new Bundle();
            Cursor cursor = null;
            boolean validation = false;

            try {
                if ("file".equals(uri.getScheme())) {
                    File file = new File(uri.getPath());
                    String name = file.getName();
                    data.putString(
                            "com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_TITLE", name);
                    data.putBoolean(
                            "com.sonyericsson.dlna.pushplayer.extra.VALIDATION",
                            true);
                    // The MIME type comes from the path rather than from the media store.
                    String mimeType = DataSourceUtil.getMimeTypeFromUrl(uri.getPath());
                    data.putString(
                            "com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_MIME_TYPE",
                            mimeType);
                    data.putInt("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_LIST_NO", index);
                    data.putString(
                            "com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_DATA",
                            uri.getPath());

                } else {

                    int mediaType = getMediaTypeInUri(uri);
                    if (mediaType == 0) {
                         Log.w(TAG, SUB_TAG
                                 + "PlayListCreaterThread$createContentBundle(): "
                                 + "MediaType is unknown");
                         return null;
                    }
                    String[] projections = getProjection(mediaType);

                    cursor = mediaQuery(mContext, uri, projections);
                    if (cursor == null) {
                        Log.w(TAG, SUB_TAG
                                + "PlayListCreaterThread$createContentBundle(): "
                                + "cursor was null");
                        return null;
                    }

                    if (mediaType == 0) {
                        Log.w(TAG, SUB_TAG + "Unknown MediaType URI: " + uri);
                        data.putInt(
                                "com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_LIST_NO", index);
                        data.putBoolean(
                                "com.sonyericsson.dlna.pushplayer.extra.VALIDATION",
                                validation);
                    } else {
                        // More than one row, or none, marks the item invalid instead of failing
                        // the build.
                        if (cursor.getCount() == 1) {
                            cursor.moveToFirst();
                            validation = true;
                            data.putBoolean(
                                    "com.sonyericsson.dlna.pushplayer.extra.VALIDATION",
                                    validation);
                            setContentsData(mediaType, index, cursor, data);
                        } else {
                            Log.w(TAG, SUB_TAG + "Illeagal DB URI: " + uri);
                            data.putInt(
                                    "com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_LIST_NO", index);
                            data.putBoolean(
                                "com.sonyericsson.dlna.pushplayer.extra.VALIDATION", validation);
                        }
                    }
                }
            } finally {
                // Runs on every exit, including the early null returns and any exception from
                // setContentsData.
                if (cursor != null) {
                    cursor.close();
                }
            }

            return data;
        }
    }

    public static MediaContentsManager getInstance() {
        return mInstance;
    }

    protected MediaContentsManager() { }

    public void addListener(PlaylistListener listener) {
        mListener = listener;
    }

    /**
     * Only resets the size and stores the context; a running worker and the existing list are left
     * as they are.
     */
    public void initialize(Context context) {
        if (context == null) {
            Log.e(TAG, SUB_TAG + "MediaContentsManager$initialize: "
                    + "context is null");
        }

        mListSize = 0;
        mContext = context;
    }

    /**
     * Interrupts and joins, so the worker has finished its current URI before the list is
     * cleared.
     */
    public void terminate() {
        this.cancel();
        if (mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException ignored) {
            }
        }

        // Done after join, so the worker cannot add to the list after it is cleared.
        mListSize = 0;
        if (mContentsList != null) {
            mContentsList.clear();
        }
    }

    /**
     * Does not wait for the worker; it stops at its next per-URI interrupt check.
     */
    public void cancel() {
        if (mThread != null) {
            if (mThread.isAlive() == true) {
                mThread.interrupt();
            }
        }
    }

    /**
     * Returns the live list, which may still be growing while the worker runs.
     */
    public ArrayList<Bundle> getContentsList() {

        if (mContentsList == null) {
            Log.w(TAG, SUB_TAG + "mContentsList is null");
            return null;
        } else {
            return mContentsList;
        }

    }

    public int getContentsSize() {

        return mListSize;
    }

    /**
     * Indices at or beyond the filtered count give null. Items the worker has already built come
     * from the list; others are built on the calling thread and are not stored. For example, with
     * 25 URIs and 12 built, getContents(5) reads the list and getContents(20) queries directly.
     */
    public Bundle getContents(int listNo) {

        if (listNo >= mListSize) {
            return null;
        }

        if (mContentsList.size() > listNo) {
            return mContentsList.get(listNo);
        } else {
            return mThread.createContentBundle(mThread.mUris.get(listNo), listNo);
        }
    }

    /**
     * Marks an already built item invalid in place; -1 and indices the worker has not reached yet
     * are ignored.
     */
    public void changeValidation(int removeIndex) {

        if (removeIndex == -1) {
            return;
        }
        if (removeIndex >= mContentsList.size()) {
            return;
        }

        Bundle contents = mContentsList.get(removeIndex);
        contents.putBoolean("com.sonyericsson.dlna.pushplayer.extra.VALIDATION", false);
        mContentsList.set(removeIndex, contents);
    }

    public void createContentsList(ArrayList<Uri> uris) {
        // Existence is checked first, so the type filter only sees URIs that are readable.
        ArrayList<Uri> resultUris = filterExtContents(uris);
        resultUris = filteringContents(resultUris);
        // Set before the empty check, so an empty result leaves the size at zero.
        mListSize = resultUris.size();

        if (mListSize == 0) {
            Log.w(TAG, SUB_TAG + "empty Uri list");
            // Called on the caller's thread, unlike filledUp and errorOccurred, which run on the
            // worker.
            mListener.empty();
            return;
        }

        // Stops and waits for the previous worker so its batches cannot arrive after the new build
        // starts.
        if (mThread != null) {
            mThread.interrupt();
            try {
                mThread.join();
            } catch (InterruptedException ignored) {
            }
        }

        mContentsList = new ArrayList<Bundle>(resultUris.size());
        mThread = new PlayListCreaterThread(resultUris, mContentsList);
        mThread.start();
    }

    // Only video and image contents are accepted
    private boolean fileteringMedia(int mediaType) {

        boolean retValue = false;

        // Type 1 (audio) is rejected, type 2 (video) and type 3 (image) are accepted, and 0 falls
        // to the default and is rejected.
        switch (mediaType) {
        case 1:
            break;

        case 2:
            retValue = true;
            break;

        case 3:
            retValue = true;
            break;

        default:
            break;
        }

        return retValue;
    }

    /**
     * Fills the list number, id, MIME type, path and title for every type, then adds the fields
     * for the given type. getColumnIndexOrThrow raises IllegalArgumentException for a missing
     * column, which the worker treats as error 90904.
     */
    protected void setContentsData(
            int mediaType, int listNo, Cursor cursor, Bundle data) {
        int columnIndex;
        String value;
        data.putInt("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_LIST_NO", listNo);

        columnIndex = cursor.getColumnIndexOrThrow("_id");
        int uid = cursor.getInt(columnIndex);
        data.putInt("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_UID", uid);

        columnIndex = cursor.getColumnIndexOrThrow("mime_type");
        value = cursor.getString(columnIndex);
        data.putString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_MIME_TYPE", value);

        columnIndex = cursor.getColumnIndexOrThrow("_data");
        value = cursor.getString(columnIndex);
        data.putString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_DATA", value);

        columnIndex = cursor.getColumnIndexOrThrow("title");
        value = cursor.getString(columnIndex);
        data.putString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_TITLE", value);

        switch (mediaType) {
        case 1:
            columnIndex = cursor.getColumnIndexOrThrow("duration");
            value = cursor.getString(columnIndex);
            data.putString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_DURATION", value);

            columnIndex = cursor.getColumnIndexOrThrow("album");
            value = cursor.getString(columnIndex);
            data.putString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_ALBUM", value);

            // Album art is looked up in a second query against the albums table, keyed by this
            // album id.
            String albumId = cursor.getString(cursor.getColumnIndex("album_id"));
            if (albumId != null) {
                Cursor cursor2 = mContext.getContentResolver().query(
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[] {
                            MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART
                        },
                        MediaStore.Audio.Albums._ID + "=?",
                        new String[] {
                            albumId
                        }, null);

                if (cursor2 != null) {
                    if (cursor2.getCount() > 0) {
                        cursor2.moveToFirst();
                        columnIndex = cursor2.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART);
                        value = cursor2.getString(columnIndex);
                        data.putString(
                                "com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_ALBUM_ART", value);
                    }
                    cursor2.close();
                }
            }

            columnIndex = cursor.getColumnIndexOrThrow("artist");
            value = cursor.getString(columnIndex);
            data.putString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_ARTIST", value);

            columnIndex = cursor.getColumnIndexOrThrow("track");
            value = cursor.getString(columnIndex);
            data.putString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_TRACK", value);

            break;

        case 2:
            columnIndex = cursor.getColumnIndexOrThrow("duration");
            value = cursor.getString(columnIndex);
            data.putString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_DURATION", value);

            String[] videoColumns =
                {
                Video.Thumbnails.DATA
                };
            // Asks for the mini thumbnail of this video, matched by its media id.
            String videoThumbailWhere =
                    Video.Thumbnails.VIDEO_ID + "=" + uid + " AND "
                            + Video.Thumbnails.KIND + "="
                            + Video.Thumbnails.MINI_KIND;
            Cursor videoCursor =
                    mContext.getContentResolver().query(
                            Video.Thumbnails.EXTERNAL_CONTENT_URI,
                            videoColumns,
                            videoThumbailWhere, null, null);
            // A null cursor throws, which aborts the build, while a cursor with zero rows or more
            // than one row just stores a null thumbnail path.
            if (videoCursor != null) {
                videoCursor.moveToFirst();
                String videoThumbailUri = null;
                if (videoCursor.getCount() == 1) {
                    columnIndex =
                            videoCursor.getColumnIndexOrThrow(Video.Thumbnails.DATA);
                    videoThumbailUri = videoCursor.getString(columnIndex);
                }
                data.putString(
                        "com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_THUMBNAIL_DATA", videoThumbailUri);
                videoCursor.close();
            } else {
                Log.e(TAG, SUB_TAG + "Cursor is null");
                throw new IllegalStateException("Cursor is null");
            }
            break;

        case 3:
            // Image thumbnails follow the same rule as video: a null cursor throws, and any row
            // count other than one stores null.
            Cursor imageCursor =
                    Images.Thumbnails.queryMiniThumbnail(mContext.getContentResolver(),
                            uid,
                            MediaStore.Images.Thumbnails.MINI_KIND,
                            null);
            if (imageCursor != null) {
                imageCursor.moveToFirst();
                String imageThumbailUri = null;
                if (imageCursor.getCount() == 1) {
                    columnIndex =
                            imageCursor.getColumnIndexOrThrow(Images.Thumbnails.DATA);
                    imageThumbailUri = imageCursor.getString(columnIndex);
                }
                data.putString(
                        "com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_THUMBNAIL_DATA",
                        imageThumbailUri);
                imageCursor.close();
            } else {
                Log.e(TAG, SUB_TAG + "Cursor is null");
                throw new IllegalStateException("Cursor is  null");
            }

            // Orientation is read from the main image row, not from the thumbnail cursor.
            columnIndex = cursor.getColumnIndexOrThrow(Images.ImageColumns.ORIENTATION);
            data.putInt("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_ORIENTATION", cursor.getInt(columnIndex));

            break;

        default:
            break;
        }
    }

    /**
     * Passing null projections returns all columns, which filterExtContent uses only to count
     * rows.
     */
    protected Cursor mediaQuery(Context context, Uri uri, String[] projections) {
        return context.getContentResolver().query(uri, projections, null, null, null);
    }

    /**
     * Returns null for type 0 or any unlisted type.
     */
    protected String[] getProjection(int mediaType) {
        String[] projections = null;

        if (mediaType == 3) {
            projections = mPhotoProjections;
        } else  if (mediaType == 1) {
            projections = mAudioProjections;
        } else if (mediaType == 2) {
            projections = mVideoProjections;
        }
        return projections;
    }

    /**
     * File URIs pass through unchanged; media-store URIs are kept only when their path names an
     * accepted type.
     */
    private ArrayList<Uri> filteringContents(ArrayList<Uri> uris) {
        ArrayList<Uri> resultUris = new ArrayList<Uri>();

        for (Uri uri : uris) {
            if ((uri.getScheme()).equals("file") == true) {
                resultUris.add(uri);
                continue;
            }

            int mediaType = this.getMediaTypeInUri(uri);
            if (this.fileteringMedia(mediaType) == true) {
                resultUris.add(uri);
            }
        }

        return resultUris;
    }

    // Media type from the second path segment: 1 audio, 2 video, 3 image, 0 unknown
    private static int getMediaTypeInUri(Uri uri) {
        // For a path such as /external/images/media/5 the segments are external, images, media and
        // 5, so index 1 gives "images" and the type is 3.
        int type = 1;

        List<String> temp = uri.getPathSegments();
        ArrayList<String> list = new ArrayList<String>(temp);
        if (list.size() < 2) {
            return 0;
        }
        String mediaTypeName = list.get(1);
        if (mediaTypeName.compareTo("images") == 0) {
            type = 3;
        } else if (mediaTypeName.compareTo("audio") == 0) {
            type = 1;
        } else if (mediaTypeName.compareTo("video") == 0) {
            type = 2;
        } else {
            type = 0;
        }

        return type;
    }

    /**
     * Keeps the input order and drops every URI that filterExtContent rejects.
     */
    private ArrayList<Uri> filterExtContents(ArrayList<Uri> uris) {
        ArrayList<Uri> newUris = new ArrayList<Uri>();

        for (Uri uri : uris) {
            if (this.filterExtContent(uri) == true) {
                newUris.add(uri);
            }
        }

        return newUris;
    }

    /**
     * A file URI is valid when the file exists. Any other URI is valid when its query returns at
     * least one row; a null cursor, zero rows or any Throwable makes it invalid.
     */
    private boolean filterExtContent(Uri uri) {
        boolean isValid = false;

        if (uri == null) {
            return isValid;
        }

        if ("file".equals(uri.getScheme()) == true) {
            File file = new File(uri.getPath());
            if (file.exists() == true) {
                isValid = true;
            }
            return isValid;
        }

        Cursor cursor = null;
        try {
            cursor = mediaQuery(mContext, uri, null);

            if (cursor == null) {
                return isValid;
            }

            int count = cursor.getCount();
            if (count == 0) {
                return isValid;
            }

            isValid = true;

        } catch (Throwable t) {
            Log.w(TAG, SUB_TAG + "filterNoExtContent()<out> "
                    + "media query : " + t.getMessage(), t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isValid;
    }

    /**
     * filledUp and errorOccurred are called on the worker thread, while empty is called on the
     * thread that called createContentsList.
     */
    public interface PlaylistListener {
        /*
         * A batch of playlist contents is ready.
         */
        void filledUp(ArrayList<Bundle> thumbnailBundleList);

        /*
         * An error occurred while creating the playlist.
         */
        void errorOccurred(int errorKind, int errorNo);

        /*
         * There are no contents to play.
         */
        void empty();
    }
}
