package com.sonyericsson.dlna.pushplayer.gallery.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.pushplayer.util.PlayerUtils;

import java.util.List;

/**
 * This class manages related parts configurating view to screen.
 */
public class ThumbnailAdapter extends BaseAdapter
        implements ThumbnailDecoder.ThumbnailDecodeListener, ThumbnailDecoder.LocatorProvider {

    private static final String SUB_TAG = "ThumbnailAdapter :";
    private static final String TAG = "SemcDlnaPlayer";

    private volatile List<Bundle> mBundleList;
    private final Context mContext;
    private final ThumbnailDecoder mDecoder;
    private ItemVisiblityCheckable mVisibilityChecker;
    private Activity mUserActivity;
    private volatile int mHilightedPosition;
    private volatile boolean mIsReleased;

    /**
     * this Interface allow user to determine show or hide view
     */
    public interface ItemVisiblityCheckable {

        /**
         * @param position view's position in list.
         * @return true if view is visible, false otherwise.
         */
        public boolean isItemViewVisible(int position);

    }

    /**
     * constructor of ThumbnailAdapter
     * @param activity activity
     * @param list bundle list that has a original data.
     */
    public ThumbnailAdapter(Activity activity, List<Bundle> list) {
        this.mUserActivity = activity;
        this.mContext = activity.getApplicationContext();
        this.mHilightedPosition = -1;
        this.mDecoder = new ThumbnailDecoder(mContext, this, this);
        this.mIsReleased = false;
        update(list, 0);
    }

    /**
     * @param position index of bundle that user wants to get image locator.
     */
    @Override
    public String getImageLocator(int position) {
        if (mIsReleased) {
            return null;
        }
        if (position < 0) {
            return null;
        }
        if (position >= mBundleList.size()) {
            return null;
        }
        if (mBundleList.get(position).getBoolean("com.sonyericsson.dlna.pushplayer.extra.VALIDATION") == false) {
            return null;
        }
        return mBundleList.get(position).getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_DATA");
    }

    /**
     * @param pos index of bundle list that user wants to get thumbnail image locator.
     */
    @Override
    public String getThumnailImageLocator(int pos) {
        if (mIsReleased) {
            return null;
        }
        if (pos < 0) {
            return null;
        }
        if (pos >= mBundleList.size()) {
            return null;
        }
        if (mBundleList.get(pos).getBoolean("com.sonyericsson.dlna.pushplayer.extra.VALIDATION") == false) {
            return null;
        }
        int type = PlayerUtils.getMediaType(
                mBundleList.get(pos).getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_MIME_TYPE"));
        String locator = null;
        switch (type) {
        case 1:
            // audio
            locator = mBundleList.get(pos).getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_ALBUM_ART");
            break;
        case 2:
        case 3:
            // video and image
            locator = mBundleList.get(pos)
                    .getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_THUMBNAIL_DATA");
            break;
        default:
            // do nothing
        }

        return locator;
    }

    /**
     * @param position index of bundle list that user wants to get image orientation.
     */
    @Override
    public int getImageOrientation(int position) {
        if (mIsReleased) {
            return 0;
        }
        if (position < 0) {
            return 0;
        }
        if (position >= mBundleList.size()) {
            return 0;
        }
        if (mBundleList.get(position).getBoolean("com.sonyericsson.dlna.pushplayer.extra.VALIDATION") == false) {
            return 0;
        }
        return mBundleList.get(position).getInt("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_ORIENTATION");
    }

    /**
     * @param position index of bundle list that user wants to check.
     */
    @Override
    public boolean isContentsExistence(int position) {
        if ((!mIsReleased) && (position >= 0 && position < mBundleList.size())) {
            return true;
        }
        return false;
    }

    /**
     * this methos is called when ThumbnailDecoder finished to decode thumbnail,
     *
     * @param position completed to decode.
     */
    @Override
    public void onThumbnailDecoded(int position) {
        if ((!mIsReleased)) {
            requestNotifyDataSetChanged(mUserActivity, position);
        }
    }

    /**
     * this method notified user to set a user object that will affect to display specific view.
     *
     * @param checker a user object that will affect to display specific view.
     */
    public void setItemVisiblityCheckable(ItemVisiblityCheckable checker) {
        mVisibilityChecker = checker;
    }

    /**
     * this method returns the number of items in bundle list.
     *
     * @return total number of items
     */
    @Override
    public int getCount() {
        return mIsReleased ? 0 : mBundleList.size();
    }

    /**
     * this method is to notified user that thumbnailAdapter will do clear all resources.
     *
     */
    public void clear() {
        mIsReleased = true;
        mDecoder.release();
        mBundleList.clear();
        mHilightedPosition = -1;
        mUserActivity = null;
    }

    /**
     * user notify an index of a bundles to retrieve an event data from bundle list.
     *
     * @param position an index of bundle
     *
     * @return an object of item.
     */
    @Override
    public Object getItem(int position) {
        if ((!mIsReleased)) {
            return mBundleList.get(position);
        } else {
            return null;
        }
    }

    /**
     * This method return item id
     * 
     * @param position index of list
     * @return position that user pass for making identifier of events.
     */
    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    /**
     * this method is needed that user gives information when items have to displayed as a highlight.
     *
     * @param position index of highlight.
     */
    public void setHighlightPosition(int position) {
        mHilightedPosition = position;
    }

    /**
     * this method returns the current index that will displayed as highlight.
     *
     * @return index that will be highlighted.
     */
    public int getHilightedPosition() {
        return mHilightedPosition;
    }

    /**
     * @param position index of list
     * @param convertView ThumbnailView that will be displayed.
     * @param parent {@link ViewGroup}
     * @return ThumbnailView after modifying
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ThumbnailView imageView = (ThumbnailView) convertView;
        if (imageView == null) {
            LayoutInflater factory = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = factory.inflate(R.layout.push_carousel_thumbnail_view, null);
            imageView = (ThumbnailView) view;
        }
        boolean isHilight = false;
        if (position == mHilightedPosition) {
            isHilight = true;
        }
        Drawable img = mDecoder.getThumbnail(position);
        Bundle bundle = null;
        if (mBundleList != null && position >= 0 && position < mBundleList.size()) {
            bundle = mBundleList.get(position);
        }

        if (bundle != null) {
            String type =
                    bundle.getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_MIME_TYPE");
            imageView.updateView(img, isHilight, getMediaType(type));
        } else {
            imageView.updateView(img, false, 3);
        }
        return imageView;
    }

    /**
     * this mothod is to notified user to update list information that user wants to display.
     *
     * @param newList a list information.
     * @param firstUpdatePosition a start position of update
     *
     * @return true if user succeeded to update a list.
     */
    public boolean update(final List<Bundle> newList, int firstUpdatePosition) {
        if (mIsReleased) {
            return false;
        }
        boolean result = false;
        mBundleList = newList;
        if(mBundleList != null){
            int thumnailUpdateLimit = mBundleList.size();
            int validIndex = (firstUpdatePosition < 0) ? 0 : firstUpdatePosition;
            validIndex = (validIndex <= thumnailUpdateLimit) ? validIndex : thumnailUpdateLimit;
            thumnailUpdateLimit =  validIndex;
            int thumbnailUpdateStart =  0;
            mDecoder.requestThumbnailUpdate(thumbnailUpdateStart, thumnailUpdateLimit);
            result = true;
        }
        requestNotifyDataSetChanged(mUserActivity, -1);
        return result;
    }

    /**
     * this method is to set value of media type.
     *
     * @param mimeType represents content's type.
     * @return media type: 1 audio, 2 video, 3 image, 0 others.
     */
    private static int getMediaType(String mimeType) {
        int mediaType = 0;
        if (mimeType != null) {
            if (mimeType.startsWith("image")) {
                mediaType = 3;

            } else if (mimeType.startsWith("audio")) {
                mediaType = 1;
            } else if (mimeType.startsWith("video")) {
                mediaType = 2;
            }
        }
        return mediaType;
    }

    private boolean requestNotifyDataSetChanged(Activity activity, final int position) {
        boolean ret = false;
        if (activity != null
                && (position < 0 || (mVisibilityChecker != null && mVisibilityChecker
                        .isItemViewVisible(position)))) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (position < 0
                                || (mVisibilityChecker != null && mVisibilityChecker
                                        .isItemViewVisible(position))) {
                            notifyDataSetChanged();
                        }
                    } catch (RuntimeException re) {
                    }
                }
            });
            ret = true;
        }
         return ret;
    }
}
