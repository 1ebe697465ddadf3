package com.sonyericsson.dlna.pushplayer.gallery.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.RelativeLayout;

import com.sonyericsson.dlna.R;

/**
 * This class is a view that holds thumbnail views that displays picture,music, movie and other contents.
 * Main function is
 * to manage the calls of user.<br>
 * to manage a scrolling thumbnails <br>
 * to manage supply thumbnail to view<br>
 */
public class CarouselView extends RelativeLayout implements ThumbnailAdapter.ItemVisiblityCheckable {
    private static final String SUB_TAG = "CarouselView :";
    private static final String TAG = "SemcDlnaPlayer";

    private static final int GALLERY_ANIMA_DURATION = 200;

    private Gallery mGallery;
    private PositionListener mPositionListener;
    private ThumbnailAdapter mImageAdapter;
    private final UserOperationListener mUserOpListener;
    private volatile boolean mIsReleased;

    /**
     * An Interface that allows other component to perform asynchronously on high lighted position changed.
     *
     * This will invoked when carousel view detect skip operation to other thumbnail.
     *
     */
    public interface PositionListener {

        /**
         * This callback method will be notified when user changed view changed.
         * It is notified to current selected position.
         *
         * @param position when user changed the position of view.
         */
        public void onHighlightedPositionChanged(int position);

    }

    /**
     * An Interface that allow other component to perform asynchronously on getting thumbnail.
     */
    public interface GettingThumbnailListener {

        /**
         * This callback method will be notified when user wants to get thumbnail from CarouselView.
         *
         * @param availableStartPosition available start position of point
         * @param availableEndPosition available end position of point.
         */
        public void onStartGettingThumbnail(int availableStartPosition, int availableEndPosition);
    }

    /**
     * CarouselView's constructor
     * @param context reference context to the view.
     * @param attrs poitning user specified view parameter. such as viewId
     */
    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup galleryParent = (ViewGroup)inflater.inflate(R.layout.push_player_carousel_view, null);
        mGallery = (Gallery)galleryParent.findViewById(R.id.thumbnail_gallery);
        addView(galleryParent);
        
        mUserOpListener = new UserOperationListener();
        prepare();
    }

    /**
     * Initialize view properties and settings.
     * Add listener on gallery.
     */
    public void prepare() {
        mGallery.setFocusable(true);
        mGallery.setBackgroundResource(android.R.color.transparent);
        mGallery.setOnItemSelectedListener(mUserOpListener);
        mGallery.setOnItemClickListener(mUserOpListener);
        mGallery.setAnimationDuration(GALLERY_ANIMA_DURATION);
        mIsReleased = false;
    }

    /**
     * Remove listener from gallery.
     *
     */
    public void release() {
        if (!mIsReleased) {
            mIsReleased = true;
            mPositionListener = null;
            if (mGallery != null) {
                mGallery.setOnItemSelectedListener(null);
                mGallery.setOnItemClickListener(null);

                final int childlenNum = mGallery.getChildCount();
                for (int i = 0; i < childlenNum; i++) {
                    ThumbnailView thumbnailView = (ThumbnailView)mGallery.getChildAt(i);
                    thumbnailView.dispose();
                }

                if (mImageAdapter != null) {
                    mImageAdapter.clear();
                }
            }
        }
    }

    /**
     * This method will be called when CarouselView selects or changes position to locate highlight.
     * 
     * @param position position index will be highlighted.
     * @return the position between 0 and n. returns true on a successful event otherwise or false.
     */
    public boolean setHighlight(final int position) {
        return setHighlight(position, null);
    }

    private boolean setHighlight(final int position, final View highlightedView) {
        if (!mIsReleased && mImageAdapter != null) {
            if (position < 0 || position >= mImageAdapter.getCount()) {
                return false;
            }
            mImageAdapter.setHighlightPosition(position);

            if (!isItemViewVisible(position)) {
                // If highlighted view is not visible,
                // do not execute forwardly rendering operation.
                return true;
            }
            final View useView;
            if (highlightedView == null) {
                int innerPosition = position - mGallery.getFirstVisiblePosition();
                useView = (ThumbnailView) mGallery.getChildAt(innerPosition);
            } else {
                useView = highlightedView;
            }
            /*
             * Forwarding getView() call to the view adapter.
             * (getView() should be called in UI Thread)
             */
            mImageAdapter.getView(position, useView, mGallery);
            mImageAdapter.notifyDataSetChanged();

            return true;
        }
        return false;
    }

    /**
     * this method is used to check that selected position is in the visible range
     * between the first and the last visible position of the gallery.
     *
     * @param position selected item index
     * @return true if the selected item's position is visible range
     */
    @Override
    public boolean isItemViewVisible(int position) {
        return ((!mIsReleased)
                && position >= mGallery.getFirstVisiblePosition() && position <= mGallery
                .getLastVisiblePosition());
    }

    /**
    * @return center index from the first visible posistion or -1 if carousel view is already released
    */
    public int calculateCenterDisplayed() {
        int ret = -1;
        if (!mIsReleased) {
            int first = mGallery.getFirstVisiblePosition();
            int last = mGallery.getLastVisiblePosition();
            int count = last - first;
            count = (count / 2) + (count % 2);
            ret = first + count;
        }
        return ret;
    }

    /**
     * This method sets the adapter that supplies the thumbnail views.
     * 
     * @param adapter refer infomation of ThumbnailAdapter.
     * @return true if user succeeded to set newAdapter, false on failure.
     */
    public boolean setAdapter(BaseAdapter adapter) {
        if (adapter != null) {
            mImageAdapter = (ThumbnailAdapter) adapter;
            mImageAdapter.setItemVisiblityCheckable(this);
            mGallery.setAdapter(adapter);
            return true;
        }
        return false;
    }

    /**
     * this method is used to make CarouselView aware of the class who wants to get an event related to skip operation.
     *
     * @param listner listener object that receive notifications of user skip event.
     */
    public void setPositionListener(PositionListener listner) {
        mPositionListener = listner;
    }

    /**
     * This class is interface to process user's skipping or selecting event.
     *
     */
    public class UserOperationListener
            implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

        /**
         * This method is called when an item in the gallery is selected.
         */
        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
            if ((!mIsReleased) && mImageAdapter != null) {
                if (isItemViewVisible(position)) {
                    /*
                     * Forwarding getView() call to the view adapter.
                     * (getView() should be called in UI Thread)
                     */
                    mImageAdapter.getView(position, view, mGallery);
                    mImageAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * This method is called when the selection is removed in view.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        /**
        * This method is called when user clicking an item.
        */
        @Override
        public void onItemClick(AdapterView<?> parent, View v, final int newSelectedPos, long id) {
            if (!mIsReleased && (mImageAdapter != null)) {
                setHighlight(newSelectedPos, v);
                mPositionListener.onHighlightedPositionChanged(newSelectedPos);
            }
        }
    }
}
