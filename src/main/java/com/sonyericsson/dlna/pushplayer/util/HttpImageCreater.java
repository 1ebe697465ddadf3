/*
 * Downloads images over HTTP, one thread per request, decodes each to a thumbnail-sized bitmap and
 * hands it to a listener together with the udn and uri it was given. Running tasks are kept in the
 * shared mTaskList, which is also the lock for every access to it. Each task removes itself when
 * it ends. finishAllTask starts a separate thread that interrupts one listener's tasks and then
 * reports onFinishedTask. Decodes on all threads are serialised through LOCK.
 */
package com.sonyericsson.dlna.pushplayer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.sonyericsson.dlna.common.ImageDownloadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class HttpImageCreater {

    private static final String SUB_TAG = "ImageStreamer :";

    private static final String TAG = "SemcDlnaPlayer";

    /**
     * Thumbnail floor: the sample size keeps doubling only while both halved dimensions stay at or
     * above 60.
     */
    private static final int DEFAULT_THUMNAIL_WIDTH = 60;

    private static final int DEFAULT_THUMNAIL_HEIGHT = 60;

    /**
     * The check is size > 10, so a new task is refused only once 11 are running, allowing at most
     * 11 at a time.
     */
    private static final int MAX_DECODE_COUNT = 10;

    /**
     * Shared monitor, so only one BitmapFactory stream decode runs at a time across all download
     * threads.
     */
    private static Object LOCK = new Object();

    private static ArrayList<ImageDownloadTask> mTaskList = new ArrayList<ImageDownloadTask>();

    /**
     * Both callbacks run on worker threads. onCreated gets a download thread and may get a null
     * bitmap. onFinishedTask gets the monitor thread.
     */
    public interface ImageListener {

        public void onCreated(String udn, String uri, Bitmap bitmap);

        public void onFinishedTask();
    }

    /**
     * A request over the limit is dropped after a warning, and its listener is never called for
     * it.
     */
    public static void addImageCreateTask(String udn, String uri, ImageListener imageStream) {

        synchronized (mTaskList) {
            if (mTaskList.size() > MAX_DECODE_COUNT) {
                Log.w(TAG, SUB_TAG + "addImageCreateTask() could not start. because over max thread.");
                return;
            } else {
                ImageDownloadTask imageCreater = new ImageDownloadTask(udn, uri, imageStream);
                // The task is listed before it starts, so its own removal in run always finds it.
                mTaskList.add(imageCreater);
                imageCreater.start();
            }
        }
    }

    public static void finishAllTask(ImageListener imageStream) {
        ImageDownloadEndMonitor monitor = new ImageDownloadEndMonitor(imageStream);
        monitor.start();
    }

    private static class ImageDownloadTask extends Thread {

        private String mUdn;

        private String mUri;

        private ImageListener mImageListener;

        private ImageDownloadTask(String udn, String uri, ImageListener imageStream) {

            mUdn = udn;
            mUri = uri;
            mImageListener = imageStream;
        }

        public boolean isSameTarget(ImageListener imageStream) {
            // Uses equals on the stored listener, so tasks created with a null listener throw
            // here.
            boolean isSameTarget = mImageListener.equals(imageStream);

            return isSameTarget;
        }

        @Override
        public void run() {
            try {
                Bitmap bitmap = getBitmapFromHttpUri(mUri);
                // The interrupt flag is read only after download and decode finish. An interrupted
                // task recycles its bitmap and skips onCreated.
                if (!this.isInterrupted()) {
                    mImageListener.onCreated(mUdn, mUri, bitmap);
                } else

                {
                    if (null != bitmap) {
                        bitmap.recycle();
                    }
                }
            } finally {
                // Runs even on a runtime exception, so a failed task never holds a slot against
                // the limit.
                synchronized (mTaskList) {
                    mTaskList.remove(this);
                }
            }
        }

        /**
         * Downloads and decodes a Bitmap from a HTTP URI.
         * 
         * @param filePath the HTTP URI of the image
         */
        private Bitmap getBitmapFromHttpUri(String filePath) {
            // Opens two separate connections to filePath. The first stream is consumed by the
            // bounds-only decode, so the pixel decode needs a fresh one. Every failure returns
            // null.
            InputStream is = null;
            Bitmap bitmap = null;

            if (null != filePath) {
                try {
                    ImageDownloadUtil imageDownload = new ImageDownloadUtil(filePath);

                    is = imageDownload.getInputStream();

                    if (null != is) {
                        BitmapFactory.Options sampleSizeOpt = new BitmapFactory.Options();
                        sampleSizeOpt.inJustDecodeBounds = true;
                        synchronized (LOCK) {
                            BitmapFactory.decodeStream(is, null, sampleSizeOpt);
                        }
                        // The first stream is closed before the second request is made.
                        is.close();
                        is = null;
                        is = new ImageDownloadUtil(filePath).getInputStream();
                        int sampleSize = 1;
                        // For example, 1000x800 doubles the sample to 2, 4 and 8. At 16 the height
                        // would be 50, below 60, so the decode is about 125x100. Unknown bounds
                        // leave the sample at 1.
                        while (sampleSizeOpt.outWidth / (sampleSize * 2) >= DEFAULT_THUMNAIL_WIDTH
                                && sampleSizeOpt.outHeight / (sampleSize * 2) >= DEFAULT_THUMNAIL_HEIGHT) {
                            sampleSize *= 2;
                        }
                        sampleSizeOpt.inJustDecodeBounds = false;
                        sampleSizeOpt.inSampleSize = sampleSize;
                        // The image is decoded at 2 bytes per pixel, downsampled toward the
                        // thumbnail size.
                        sampleSizeOpt.inPreferredConfig = Bitmap.Config.RGB_565;
                        if (null != is) {
                            synchronized (LOCK) {
                                bitmap = BitmapFactory.decodeStream(is, null, sampleSizeOpt);
                            }
                        }
                    }
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, SUB_TAG + "OutOfMemoryError is thrown.");
                } catch (IOException e) {
                    Log.e(TAG, SUB_TAG + "IOException is thrown.");
                } catch (InstantiationException e) {
                    Log.e(TAG, SUB_TAG + "InstantiationException is thrown.");
                } finally {
                    if (null != is) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            Log.e(TAG, SUB_TAG + "IOException is thrown.");
                        }
                    }
                }
            }

            return bitmap;
        }

    }

    private static class ImageDownloadEndMonitor extends Thread {

        ImageListener mImageListener;

        private ImageDownloadEndMonitor(ImageListener imageListener) {
            mImageListener = imageListener;
        }

        @Override
        public void run() {
            // The list lock is held for the whole pass, so the list cannot change during indexed
            // iteration. Tasks reaching their finally block wait until the pass ends.
            synchronized (mTaskList) {
                int size = mTaskList.size();
                int max = size;
                for (int index = 0; index < max; index++) {

                    try {
                        ImageDownloadTask task = mTaskList.get(index);

                        if (task.isSameTarget(mImageListener)) {
                            task.interrupt();
                        }
                    } catch (Exception e) {
                        Log.w(TAG, SUB_TAG + "ImageDownloadEndMonitor$run()"
                                + "Task has finished already");
                    }
                }
            }
            // Called once the interrupts are sent, not once the tasks have ended, so interrupted
            // tasks may still be running.
            mImageListener.onFinishedTask();
        }
    }
}
