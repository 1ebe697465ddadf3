/*
 * Shows a list of devices where each image view shows an icon fetched by URI and each text view
 * shows its string. The view binder looks each URI up in a shared cache map. On a miss it stores a
 * null placeholder, queues a download with the image listener, and shows the default icon
 * meanwhile. The listener stores the finished bitmap, or drops the placeholder after a pause, then
 * posts a list refresh. close() detaches the binder and ends the download tasks, and the
 * listener's onFinishedTask recycles every cached bitmap and the default icon.
 */
package com.sonyericsson.dlna.library.devicemanager.process;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.pushplayer.util.HttpImageCreater;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acquire and show Device List
 */
public class DeviceListAdapter extends SimpleAdapter {

    /* Main tag name */
    private static final String TAG = "SemcDlnaPlayer";

    /* Sub tag name */
    public static final String SUB_TAG = "DeviceListAdapter :";

    /**
     * Milliseconds the callback sleeps after a failed download before dropping the placeholder, so
     * the next bind does not re-queue the URI at once.
     */
    private static final int DEVICEI_ICN_DOWNLOAD_RETRY_INTERVAL = 500;

    /**
     * Cache keyed by icon URI: a null value means a download is pending, and a missing key means
     * the URI was never requested or its last download failed.
     */
    private Map<String, Bitmap> mImageMap = new HashMap<String, Bitmap>();

    private Bitmap mDefaultIcon;

    /**
     * Created in a field initializer, so it posts to the looper of the thread that builds the
     * adapter.
     */
    private Handler updateUiHandler = new Handler();

    /*
     * HttpImageCreater's call back 
     */
    private HttpImageCreater.ImageListener mHttpImageListener 
                                    = new HttpImageCreater.ImageListener() {

        // A single reusable runnable, so repeated callbacks post the same refresh.
        private Runnable mUpdateViewRun = new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        };

        @Override
        public void onCreated(String udn, String uri, Bitmap bitmap) {
            if (uri != null) {
                // On failure, removing the key lets the next bind queue the URI again.
                if (bitmap == null) {
                    try {
                        Thread.sleep(DEVICEI_ICN_DOWNLOAD_RETRY_INTERVAL);
                    } catch (Exception e) {
                        Log.w(TAG, SUB_TAG + "onCreated()" + e.toString());
                    }
                    mImageMap.remove(uri);
                } else {
                    mImageMap.put(uri, bitmap);
                }
                // The refresh is posted rather than called, so notifyDataSetChanged runs on the
                // handler's thread.
                updateUiHandler.post(mUpdateViewRun);
            }
        }

        @Override
        public void onFinishedTask() {
            // Recycle bitmaps.
            Collection<Bitmap> bitmaps = mImageMap.values();
            Iterator<Bitmap> it = bitmaps.iterator();
            Bitmap bitmap = null;
            while (it.hasNext()) {
                bitmap = it.next();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            // Emptying the map after recycling stops the binder from handing recycled bitmaps to
            // views.
            mImageMap.clear();
            // The default icon is not in the map, so it is recycled separately.
            mDefaultIcon.recycle();
        }
    };

    private SimpleAdapter.ViewBinder mViewBinder 
                            = new SimpleAdapter.ViewBinder() {
        public boolean setViewValue(View view, Object data,
                final String textRepresentation) {

            // Every row value is a String, as the constructor's list type requires: a URI for
            // image views and plain text for text views.
            String value = (String)data;

            if (view instanceof ImageView) {
                /*
                 * Image View
                 */
                Bitmap bitmap = mImageMap.get(value);
                if (bitmap == null 
                        || bitmap != null && bitmap.isRecycled()) {

                    // This blocks duplicate requests while a download is pending. A recycled
                    // bitmap still has its key, so it is not fetched again and the default icon
                    // shows.
                    if (!mImageMap.containsKey(value)) {
                        // corresponding to the repeated loading.
                        mImageMap.put(value, null);
                        HttpImageCreater.addImageCreateTask(null, value, mHttpImageListener);
                    }

                    bitmap = mDefaultIcon;
                }

                ((ImageView)view).setImageBitmap(bitmap);
            }

            if (view instanceof TextView) {
                /*
                 * Text View
                 */
                ((TextView)view).setText(value);
            }

            // Returning true tells SimpleAdapter this binder handled the view, so the default
            // binding is skipped.
            return true;
        }
    };

    /**
     * Device List Adapter
     * 
     * @param context
     * @param deviceInfo
     * @param layout
     * @param from
     * @param to
     * @param deviceType
     */
    public DeviceListAdapter(Context context, 
                             List<Map<String, String>> deviceInfo,
                             int layout,
                             String[] from, 
                             int[] to,
                             int deviceType) {
        super(context, deviceInfo, layout, from, to);
        mDefaultIcon = createDefaultIcon(deviceType, context);
        // The binder is set after the default icon exists, because the binder falls back to that
        // icon.
        setViewBinder(mViewBinder);
    }

    private Bitmap createDefaultIcon(int deviceType, Context context) {

        // The deviceType argument plays no part, so every device type gets the same renderer icon.
        Bitmap defaultIcon = BitmapFactory.decodeResource(
            context.getResources(), R.drawable.dlnalib_renderer_default_icon_icn);

        return defaultIcon;
    }

    public void close() {
        setViewBinder(null);
        HttpImageCreater.finishAllTask(mHttpImageListener);
    }

    /**
     * Return bitmap image
     * 
     * @param key
     * @return image
     */
    public Bitmap getDeviceIcon(String key) {
        // Returns null for a URI that is pending, failed or never requested.
        return mImageMap.get(key);
    }

}
