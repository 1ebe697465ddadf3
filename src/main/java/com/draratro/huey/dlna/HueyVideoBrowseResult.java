package com.draratro.huey.dlna;

/**
 * Result object of video browse operation.
 */
public class HueyVideoBrowseResult {
    public int mTotalMatches;
    /**
     * Starts as an empty array rather than null, so callers can read its length before any set.
     */
    public HueyVideoObject[] mHueyObjects  = new HueyVideoObject[0];
    
    /** 
     * Get the number of matching entries for the requested browse.
     * 
     * @return Total number of matches
     */
    public int getTotalMatches() {
        return mTotalMatches;
    }
    
    /**
     * Set the number of matching entries for the requested browse.
     * 
     * @param totalMatches
     *            Total number of matches
     */
    public void setTotalMatches(int totalMatches) {
        this.mTotalMatches = totalMatches;
    }

    /** 
     * Get array of HueyVideoObject.
     * 
     * @return HueyObjects
     */
    public HueyVideoObject[] getHueyObjects() {
        return mHueyObjects;
    }
    
    /**
     * Set array of HueyVideoObject.
     * Length of HueyObjects must be equal to {@link #getTotalMatches}.
     * 
     * @param objects
     *            Array of video objects
     */
    public void setHueyObjects(HueyVideoObject[] objects) {
        // The caller's array is stored as is. Its length is not checked against mTotalMatches
        // here.
        this.mHueyObjects =  objects;
    }
}
