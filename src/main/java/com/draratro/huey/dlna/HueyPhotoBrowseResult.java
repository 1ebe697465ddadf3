/*
 * Wraps one page of photo results together with the total match count. The constructor starts the
 * array empty rather than null, and the getter hands back the stored array itself.
 */
package com.draratro.huey.dlna;

public class HueyPhotoBrowseResult {
    private HueyPhotoObject[] mHueyObjects;
    private int mTotalMatches;

    public HueyPhotoBrowseResult() {
        this.mHueyObjects = new HueyPhotoObject[0];
    }

    public int getTotalMatches() {
        return this.mTotalMatches;
    }

    public void setTotalMatches(int totalMatch) {
        this.mTotalMatches = totalMatch;
    }

    public HueyPhotoObject[] getHueyObjects() {
        return this.mHueyObjects;
    }

    public void setHueyObjects(HueyPhotoObject[] hueyObjects) {
        this.mHueyObjects = hueyObjects;
    }
}
