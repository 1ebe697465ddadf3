/*
 * Holds one search result: a total-match count and three typed object arrays, each paired with a
 * count. The constructor and every array setter recompute that array's count from its length,
 * treating null as 0. The total is stored separately and never derived from the arrays.
 */
package com.draratro.huey.dlna;

/**
 * This class defines a DMS search result.
 */
public class HueyCdsSearchResult {
    private int mTotalMatches;

    private HueyVideoObject[] mVideoObjects;
    private HueyMusicObject[] mMusicObjects;
    private HueyPhotoObject[] mPhotoObjects;

    private int mNumVideos;
    private int mNumMusics;
    private int mNumPhotos;

    /**
     * Leaves every array null and every count and the total at 0.
     */
    public HueyCdsSearchResult() {
    }

    public HueyCdsSearchResult(
            int total,
            HueyVideoObject[] videoObjects,
            HueyMusicObject[] musicObjects,
            HueyPhotoObject[] photoObjects) {
        mTotalMatches = total;
        mVideoObjects = videoObjects;
        mMusicObjects = musicObjects;
        mPhotoObjects = photoObjects;

        // Each count mirrors its array's length so the two stay in step; a null array counts as
        // zero.
        mNumVideos = (mVideoObjects == null) ? 0 : mVideoObjects.length;
        mNumMusics = (mMusicObjects == null) ? 0 : mMusicObjects.length;
        mNumPhotos = (mPhotoObjects == null) ? 0 : mPhotoObjects.length;
    }

    public int getTotalMatches() {
        return mTotalMatches;
    }

    /**
     * Only the stored total changes; the arrays and their counts are left as they are.
     */
    public void setTotalMatches(int total) {
        mTotalMatches = total;
    }

    public HueyVideoObject[] getHueyVideoObjects() {
        return mVideoObjects;
    }

    public void setHueyVideoObjects(HueyVideoObject[] videoObjects) {
        mVideoObjects = videoObjects;
        mNumVideos = (mVideoObjects == null) ? 0 : mVideoObjects.length;
    }

    public HueyMusicObject[] getHueyMusicObjects() {
        return mMusicObjects;
    }

    public void setHueyMusicObjects(HueyMusicObject[] musicObjects) {
        mMusicObjects = musicObjects;
        mNumMusics = (mMusicObjects == null) ? 0 : mMusicObjects.length;
    }

    public HueyPhotoObject[] getHueyPhotoObjects() {
        return mPhotoObjects;
    }

    public void setHueyPhotoObjects(HueyPhotoObject[] photoObjects) {
        mPhotoObjects = photoObjects;
        mNumPhotos = (mPhotoObjects == null) ? 0 : mPhotoObjects.length;
    }
}
