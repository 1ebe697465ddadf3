/*
 * Carries a browse request's path, start index and request count. The constructor and setPath keep
 * the path at exactly seven ints, which HueyPhotoHandler reads up to index 6.
 */
package com.draratro.huey.dlna;

public class HueyQueryParam {
    private int[] mPath;
    private int mRequestCount;
    private int mStartIndex;

    public HueyQueryParam() {
        this.mPath = new int[7];
    }

    public int[] getPath() {
        return this.mPath;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through getPath.
     */
    public void setPath(int[] path) {
        if (path.length != 7) {
            throw new IllegalArgumentException();
        }
        this.mPath = path;
    }

    public int getStartIndex() {
        return this.mStartIndex;
    }

    public void setStartIndex(int startIndex) {
        this.mStartIndex = startIndex;
    }

    public int getRequestCount() {
        return this.mRequestCount;
    }

    public void setRequestCount(int requestCount) {
        this.mRequestCount = requestCount;
    }
}
