package com.sonyericsson.dlna.pushplayer.gallery.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.util.List;

/**
 * This class manages resources and display between CarouselView and ThumbnailAdapter
 */
public class CarouselAdapter implements CarouselView.PositionListener {

    private static final String SUB_TAG = "CarouselAdapter :";
    private static final String TAG = "SemcDlnaPlayer";

    private CarouselView mCarouselView;
    private ThumbnailAdapter mThumbnailAdapter;
    private CarouselListener mListener;
    private volatile boolean mIsPrepared    = false;


    /**
     * An Interface that allows other component to perform asynchronously callback.
     *
     * This class is called onPotisionChanged() when CarouselView changes the highlighted position.
     */
    public interface CarouselListener {

        /**
         * This callback method is notified when CarouselView changes the highlighted position.
         *
         * @param pos new highlighted position.
         * @return Determines whether to continue performing handling events.
         */
         public boolean onPotisionChanged(int pos);

    }

    /**
     * This method is called onHighlightedPositionChanged()
     * when CarouselView changes the highlighted position.
     *
     * @param pos new highlighted position.
     */
    public void onHighlightedPositionChanged(int pos) {
        if ( mIsPrepared == true) {
            mThumbnailAdapter.notifyDataSetChanged();
            if (mListener != null) {
               mListener.onPotisionChanged(pos);
            }
        }
    }

    /**
     * this method notified user to prepare operation of CarouselView.
     * Before playing contents, this method have to call to user.
     *
     * @param self reference for controlling visibility of each thumbnail view.
     * @param listener reference object for responding skip event notice.
     * @return true if user succeeded to prepare mCarouselView.
     */
    public boolean prepare(Activity self, CarouselListener listener, List<Bundle> list, int draw, int initPos) {
        if (self == null) {
            throw new IllegalArgumentException("Owner Activity is not exist");
        }
        CarouselView carouselView = (CarouselView) self.findViewById(draw);
        if (carouselView == null) {
            throw new IllegalArgumentException("Target View instance is not found");
        }

        mListener = listener;
        mCarouselView = carouselView;
        mThumbnailAdapter = new ThumbnailAdapter(self, list);

        mCarouselView.setPositionListener(this);
        mCarouselView.setAdapter(mThumbnailAdapter);
        mCarouselView.prepare();
        mIsPrepared = true;
        mCarouselView.setHighlight(initPos);

        return true;
    }

    /**
     * this method notified user to release operation of CarouselView.
     */
    public void release() {
        mIsPrepared = false;
        if (mCarouselView != null) {
            mCarouselView.setVisibility(View.GONE);
            mCarouselView.release();
        }
        mCarouselView = null;
        mThumbnailAdapter = null;
    }

    /**
     * this method notified user to list information.
     *
     * @param bundleList information that user wants to display.
     *
     */
    public void notifyUpdateList(List<Bundle> bundleList, int updateStartPosition) {
        if(mIsPrepared){
            int displayedCenterIndex = mCarouselView.calculateCenterDisplayed();
            mThumbnailAdapter.update(bundleList, displayedCenterIndex);
        }
    }

    /**
     * this method notified user to change thumbnail position of the thumbnail
     *
     * @param pos user wants to change position
     *
     * @return true if user succeeded to change position of thumbnail.
     */
    public boolean changePosition(int pos) {
        if (mIsPrepared == false) {
            return false;
        }

        mCarouselView.setHighlight(pos);
        return true;
    }

    /**
     * this method notified user to change visibility of the view
     *
     * @param isVisibility true to make view visible false otherwise
     *
     * @return true if view was visible before, false otherwise.
     */
    public boolean setVisibility(boolean isVisibility) {
        if (mIsPrepared == false) {
            return false;
        }
        boolean isVisible = false;
        int old = mCarouselView.getVisibility();
        mCarouselView.setVisibility( isVisibility ? View.VISIBLE : View.GONE );
        if ( old == View.VISIBLE ) {
            isVisible = true;
        }
        return isVisible;
    }
}
