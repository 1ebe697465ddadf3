/*
 * Loads thumbnails for rows of DLNA content on a background thread and keeps them in an in-memory
 * cache. getThumbnailAsync picks an album-art or thumbnail URI from the cursor row and returns a
 * bitmap if a SoftReference in mThumbMap still holds one; otherwise it posts a request to
 * QueryThumbHandler and returns null. The worker downloads the file into a CacheFile if needed,
 * decodes it, stores it in mThumbMap and calls notifyDataSetChanged, so the caller gets the image
 * on a later call. URIs that fail to download or decode go into mInvalidThumbDataSet and are
 * skipped until clearInvalidThumbDataSet. mCurrentObjId, written by each getThumbnailAsync call
 * and read by the worker, lets stale requests be dropped; onDestroy stops the thread and recycles
 * cached bitmaps.
 */
package com.sonyericsson.dlna.library;

import android.content.ContextWrapper;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.draratro.huey.dlna.DlnaCdsStore;
import com.sonyericsson.dlna.common.CacheFile;
import com.sonyericsson.dlna.common.ContentQueryUtil;
import com.sonyericsson.dlna.common.HttpUtil;
import com.sonyericsson.dlna.common.stub.HttpStubFactory;
import com.sonyericsson.dlna.library.view.IViewStateCallback;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class LibraryThumbRequester {
    // TAG for android log.
    private static final String LOGTAG = "SemcDlna: LibraryThumbRequester";

    private static final boolean FUNCTION = true;
    private static final boolean DEBUG = true && FUNCTION;

    // Variable
    private IViewStateCallback mCallback;

    // live cycle of application context.
    private ContextWrapper mContextWrapper;

    /**
     * Object id from the latest getThumbnailAsync call; the worker thread compares queued requests
     * against it and ignores those tagged with a different id.
     */
    private String mCurrentObjId;

    // Handler for get thumbnail
    private QueryThumbHandler mQueryThumbHandler;
    /**
     * Its looper runs QueryThumbHandler, so downloads and decoding stay off the caller's thread;
     * it is started in the constructor and quit in onDestroy.
     */
    private HandlerThread mQueryThumbHandlerThread;

    // time to wait for handler thread join on onDestroy
    private static final int THREAD_JOIN_WAITING_TIME = 500;

    /**
     * message ID to get thumb data.
     */
    private static final int MSG_EVENT_HANDLER_GET_THUMB = 100;

    // Map for cach the thumbnil in memory.
    private Map<String, SoftReference<Bitmap>> mThumbMap;

    // Set of thumbnail uris that turned out to be invalid.
    // avoid requesting continuous when invalid thumbnail uri on cds device.
    private Set<String> mInvalidThumbDataSet;

    /**
     * Passed to HttpUtil.downloadFile for every thumbnail fetch.
     */
    private HttpStubFactory mHttpStubFactory;

    public LibraryThumbRequester(HttpStubFactory httpStubFactory, IViewStateCallback callback,
            ContextWrapper contextWrapper) {
        mInvalidThumbDataSet = Collections.synchronizedSet(new HashSet<String>());
        mThumbMap = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
        mHttpStubFactory = httpStubFactory;
        mCallback = callback;
        mContextWrapper = contextWrapper;

        // The thread name joins both simple class names with '$', giving
        // "LibraryThumbRequester$QueryThumbHandler".
        mQueryThumbHandlerThread = new HandlerThread(LibraryThumbRequester.class.getSimpleName()
                + "$" + QueryThumbHandler.class.getSimpleName());
        // The thread must be started before getLooper, because its looper exists only once the
        // thread runs.
        mQueryThumbHandlerThread.start();
        mQueryThumbHandler = new QueryThumbHandler(mQueryThumbHandlerThread.getLooper());
    }

    public void onDestroy() {
        if (mQueryThumbHandler != null) {
            // Dropping queued requests first keeps any further downloads from starting after
            // destruction.
            mQueryThumbHandler.removeMessages(MSG_EVENT_HANDLER_GET_THUMB);
        }

        if (mQueryThumbHandlerThread != null) {
            mQueryThumbHandlerThread.getLooper().quit();
            try {
                // Waits at most 500 ms; a download already running inside handleMessage may still
                // be in progress when this returns.
                mQueryThumbHandlerThread.join(THREAD_JOIN_WAITING_TIME);
            } catch (InterruptedException e) {
                Log.e(LOGTAG,
                        "InterruptedException when call mQueryThumbHandlerThread().join() in onDestroy");
            }
        } else {
            // do nothing
        }

        // With the handler null, later getThumb calls do nothing.
        mQueryThumbHandlerThread = null;
        mQueryThumbHandler = null;

        if (mThumbMap != null) {
            // Same lock the worker takes when it puts a new bitmap.
            synchronized (mThumbMap) {
                for (SoftReference<Bitmap> bm : mThumbMap.values()) {
                    if (null != bm) {
                        Bitmap bitmap = bm.get();
                        if (null != bitmap) {
                            // Recycled bitmaps release their pixel memory and cannot be drawn
                            // afterwards.
                            bitmap.recycle();
                        } else {
                            // no reference left
                        }
                    } else {
                        // no reference left
                    }
                }
                mThumbMap.clear();
            }
        } else {
            // no reference left
        }

        if (null != mInvalidThumbDataSet) {
            mInvalidThumbDataSet.clear();
        } else {
            // no reference left
        }
    }

    /**
     * Forgets all URIs marked invalid, so the next getThumbnailAsync calls request them again.
     */
    public void clearInvalidThumbDataSet() {
        if (DEBUG) Log.d(LOGTAG, "clearThumbDataSet");
        if (null != mInvalidThumbDataSet) {
            mInvalidThumbDataSet.clear();
        } else {
            // no reference left
        }
    }

    /**
     * Returns null both when there is no usable URI and while a download is queued; in the second
     * case a later notifyDataSetChanged prompts the caller to ask again.
     */
    public Bitmap getThumbnailAsync(Cursor cursor, String curObjId, String type) {
        // Update CurrentObjId.
        mCurrentObjId = curObjId;

        Bitmap thumb = null;
        if (cursor != null) {
            // Album art wins; only a missing or empty value falls back to the thumbnail URI for
            // the given type.
            String thumbData = LibraryUtil.getStringColumn(cursor, DlnaCdsStore.ALBUM_ART);

            if (thumbData == null || thumbData.length() == 0) {
                thumbData = ContentQueryUtil.getThumbnailImageUri(cursor, type);
            } else {
                // Content has album art.
            }

            // A URI already marked invalid returns null without queuing, so a broken URI is not
            // requested again on every redraw.
            if (thumbData != null && thumbData.length() > 0
                    && !mInvalidThumbDataSet.contains(thumbData)) {
                thumb = requestThumb(thumbData);
            } else {
                // invalid thumbnail.
            }
        } else {
            // cursor is null
        }
        return thumb;
    }

    /**
     * A live cached bitmap is returned without queuing anything; a missing key or a cleared soft
     * reference queues a download and returns null. Repeated misses for one URI post one message
     * each, and the worker skips those whose bitmap has arrived in the meantime.
     */
    private Bitmap requestThumb(String thumbData) {
        Bitmap bitmap = null;
        if (mThumbMap != null && mThumbMap.containsKey(thumbData)) {
            SoftReference<Bitmap> thumb = mThumbMap.get(thumbData);

            if (thumb != null) {
                bitmap = thumb.get();
            }

            if (null == bitmap) {
                // request the download of thumb ( reference is collected).
                getThumb(thumbData, mCurrentObjId);
            }
        } else {
            // request the download of thumb (SoftReference is became null or
            // thumb is not in thumbmap or Map instance).
            getThumb(thumbData, mCurrentObjId);
        }

        return bitmap;
    }

    /**
     * The object id travels with the request so the worker can tell whether it is still current
     * when it runs.
     */
    private void getThumb(String thumbData, String objectId) {

        if (mQueryThumbHandler != null) {
            try {
                ThumbHolder object = new ThumbHolder(thumbData, objectId);

                Message msg = mQueryThumbHandler.obtainMessage(MSG_EVENT_HANDLER_GET_THUMB, object);

                msg.sendToTarget();
            } catch (RuntimeException e) {
                Log.e(LOGTAG, "error in sending message to EventHandler.");
            }
        }
    }

    private class QueryThumbHandler extends Handler {
        public QueryThumbHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_EVENT_HANDLER_GET_THUMB) {
                handleGetThumb((ThumbHolder) msg.obj);
            } else {
                // do nothing
            }
        }

        /**
         * Work happens only while the screen is in the foreground and not finishing and the
         * request's id matches mCurrentObjId.
         */
        private void handleGetThumb(ThumbHolder holder) {

            if (!mCallback.isFinishing() && mCallback.isForeground() && holder != null
                    && null != holder.mObjectId && holder.mObjectId.equals(mCurrentObjId)
                    && mThumbMap != null) {
                // Download the thumbnail only when mThumbMap holds no usable
                // SoftReference to the bitmap for this thumbnail uri.
                if (!mThumbMap.containsKey(holder.mThumbData)
                        || mThumbMap.get(holder.mThumbData) == null
                        || mThumbMap.get(holder.mThumbData).get() == null) {
                    // The cache file is keyed by the thumbnail URI, so a file already on disk is
                    // decoded without any network access.
                    CacheFile cacheFile = new CacheFile(mContextWrapper, holder.mThumbData);

                    if (!cacheFile.hasCache()) {
                        HttpUtil
                                .downloadFile(mHttpStubFactory, cacheFile.getLocator(),
                                        cacheFile.getFilePath());
                    } else {
                        // File has already been downloaded.
                    }

                    // Checked again because a failed download leaves no cache file.
                    if (cacheFile.hasCache()) {
                        Bitmap bitmap = LibraryUtil.getBitmapFromCache(cacheFile);
                        // isFinishing is checked again because the download and decode took time.
                        if (bitmap != null && !mCallback.isFinishing() && mThumbMap != null) {
                            synchronized (mThumbMap) {
                                mThumbMap.put(holder.mThumbData, new SoftReference<Bitmap>(bitmap));
                            }
                            if (holder.mObjectId.equals(mCurrentObjId) && mCallback.isForeground()) {
                                // Notify update change.
                                mCallback.notifyDataSetChanged();
                            } else {
                                // not need to update.
                            }

                        } else if (bitmap != null) {
                            // when activity was finished or the thumb map is gone,
                            // must be called recycle() of bitmap
                            bitmap.recycle();
                        } else {
                            // A cache file that decodes to null is marked invalid, and the view is
                            // notified so it redraws without waiting for the image.
                            if (!mCallback.isFinishing() && mInvalidThumbDataSet != null) {
                                // thumb file can't be decoded.
                                mInvalidThumbDataSet.add(holder.mThumbData);

                                if (holder.mObjectId.equals(mCurrentObjId)
                                        && mCallback.isForeground()) {
                                    // Notify update change.
                                    mCallback.notifyDataSetChanged();
                                } else {
                                    // not need to update.
                                }
                            } else {
                                // activity is finishing.
                            }
                        }
                    } else {
                        // The download produced no file; the URI is marked invalid so it is not
                        // fetched again.
                        if (!mCallback.isFinishing() && mInvalidThumbDataSet != null) {
                            // cache file does not exist.
                            mInvalidThumbDataSet.add(holder.mThumbData);

                            if (holder.mObjectId.equals(mCurrentObjId) && mCallback.isForeground()) {
                                // Notify update change.
                                mCallback.notifyDataSetChanged();
                            } else {
                                // not need to update.
                            }
                        } else {
                            // activity is finishing.
                        }
                    }

                } else {
                    // contains reference in mThumbMap.
                }
            } else {
                // activity is finishing, in background, or the request is outdated.
            }
        }
    }

    /**
     * Message payload pairing the thumbnail URI with the object id current when the request was
     * made.
     */
    private class ThumbHolder {

        public String mThumbData = null;

        public String mObjectId = null;

        public ThumbHolder(String thumbData, String objectId) {
            mThumbData = thumbData;
            mObjectId = objectId;
        }
    }
}
