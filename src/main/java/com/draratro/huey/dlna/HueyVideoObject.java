package com.draratro.huey.dlna;

/**
 * Video object class
 */
public class HueyVideoObject {
    /**
     * Holds up to four protocol-info entries, each with a resolution at the same index, as filled
     * by HueyVideoHandler.
     */
    private int mMediaId;
    private int mBucketId;
    private String mData;
    private String mTitle;
    /**
     * As filled by HueyVideoHandler, this already includes that handler's time offset.
     */
    private long mDateTaken;
    private String mMimeType;
    private String mBucketDisplayName;
    private long mSize;
    private long mDuration;
    /**
     * HueyVideoHandler sets this to the same value as the media ID.
     */
    private int mRefId;
    /**
     * This is the 0-based position in the DATE_TAKEN descending listing, or -1 when it was not
     * found.
     */
    private int mRefIdIdx;
    /**
     * Unset slots stay null, so getPinfo and getResolution return null for them.
     */
    private String mPinfo0;
    private String mPinfo1;
    private String mPinfo2;
    private String mPinfo3;
    private String mResolution0;
    private String mResolution1;
    private String mResolution2;
    private String mResolution3;
    private String mThumbData;
    private String mThumbPinfo;

    /**
     * Get Media ID value.
     * 
     * @return Media ID
     */
    public int getMediaId() {
        return mMediaId;
    }

    /**
     * Set Media ID value.
     * 
     * @param mediaId
     *            Media ID
     */
    public void setMediaId(int mediaId) {
        this.mMediaId = mediaId;
    }

    /**
     * Get bucket ID value.
     * 
     * @return Bucket ID
     */
    public int getBucketId() {
        return mBucketId;
    }

    /**
     * Set bucket ID value.
     * 
     * @param bucketId
     *            Bucket ID
     */
    public void setBucketId(int bucketId) {
        this.mBucketId = bucketId;
    }

    /**
     * Get data value.
     * 
     * @return Data
     */
    public String getData() {
        return mData;
    }

    /**
     * Set data value.
     * 
     * @param data
     *            Data
     */
    public void setData(String data) {
        this.mData = data;
    }

    /**
     * Get title value.
     * 
     * @return Title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Set title value.
     * 
     * @param title
     *            Title
     */
    public void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * Get date taken value.
     * 
     * @return Date taken
     */
    public long getDateTaken() {
        return mDateTaken;
    }

    /**
     * Set date taken value.
     * 
     * @param dateTaken
     *            Date taken
     */
    public void setDateTaken(long dateTaken) {
        this.mDateTaken = dateTaken;
    }

    /**
     * Get mime type value.
     * 
     * @return Mime type
     */
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * Set mime type value.
     * 
     * @param mimeType
     *            Mime type
     */
    public void setMimeType(String mimeType) {
        this.mMimeType = mimeType;
    }

    /**
     * Get bucket display name value.
     * 
     * @return Bucket display name
     */
    public String getBucketDisplayName() {
        return mBucketDisplayName;
    }

    /**
     * Set bucket display name value.
     * 
     * @param name
     *            Bucket display name
     */
    public void setBucketDisplayName(String name) {
        this.mBucketDisplayName = name;
    }

    /**
     * Get size value.
     * 
     * @return Size
     */
    public long getSize() {
        return mSize;
    }

    /**
     * Set size value.
     * 
     * @param size
     *            Size
     */
    public void setSize(long size) {
        this.mSize = size;
    }

    /**
     * Get duration value in milliseconds.
     * 
     * @return Duration
     */
    public long getDuration() {
        return mDuration;
    }

    /**
     * Set duration value in milliseconds.
     * 
     * @param duration
     */
    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    /**
     * Get referenced ID value.
     * 
     * @return Referenced ID
     */
    public int getRefId() {
        return mRefId;
    }

    /**
     * Set referenced ID value.
     * 
     * @param refId
     *            Referenced ID
     */
    public void setRefId(int refId) {
        this.mRefId = refId;
    }

    /**
     * Get index of the referenced ID value.
     * 
     * @return Referenced ID index
     */
    public int getRefIdIdx() {
        return mRefIdIdx;
    }

    /**
     * Set index of the referenced ID value.
     * 
     * @param refIdIdx
     *            Referenced ID index
     */
    public void setRefIdIdx(int refIdIdx) {
        this.mRefIdIdx = refIdIdx;
    }

    /**
     * Get protocol info value.
     * Index must be between 0 and 3.
     * 
     * @param index
     *            Index of protocol info variable
     * @return Protocol
     * @throws IndexOutOfBoundsException
     *             if index is not 0 to 3
     */
    public String getPinfo(int index) throws IndexOutOfBoundsException {
        // Only indices 0 to 3 are valid.
        switch(index) {
        case 0:
            return mPinfo0;
        case 1:
            return mPinfo1;
        case 2:
            return mPinfo2;
        case 3:
            return mPinfo3;
        default:
            // Throwing keeps an out-of-range index distinct from an empty slot, which returns
            // null.
            throw new IndexOutOfBoundsException();
        }
    }
    
    /**
     * Set protocol info value.
     * Index must be between 0 and 3.
     * 
     * @param index
     *            Index of protocol info variable
     * @param pinfo
     *            Protocol info
     * @throws IndexOutOfBoundsException
     *             if index is not 0 to 3
     */
    public void setPinfo(int index, String pinfo)
            throws IndexOutOfBoundsException {
        // The handler fills slots in list order from 0, so higher slots stay null when fewer
        // entries exist.
        switch(index) {
        case 0:
            mPinfo0 = pinfo;
            break;
        case 1:
            mPinfo1 = pinfo;
            break;
        case 2:
            mPinfo2 = pinfo;
            break;
        case 3:
            mPinfo3 = pinfo;
            break;
        default:
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Get resolution value.
     * Index must be between 0 and 3.
     * 
     * @param index
     *            Index of resolution variable
     * @return Resolution
     * @throws IndexOutOfBoundsException
     *             if index is not 0 to 3
     */
    public String getResolution(int index) throws IndexOutOfBoundsException {
        switch (index) {
        case 0:
            return mResolution0;
        case 1:
            return mResolution1;
        case 2:
            return mResolution2;
        case 3:
            return mResolution3;
        default:
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Set resolution value.
     * Index must be between 0 and 3.
     * 
     * @param index
     *            Index of resolution variable
     * @param resolution
     *            Resolution
     * @throws IndexOutOfBoundsException
     *             if index is not 0 to 3
     */
    public void setResolution(int index, String resolution)
            throws IndexOutOfBoundsException {
        switch (index) {
        case 0:
            mResolution0 = resolution;
            break;
        case 1:
            mResolution1 = resolution;
            break;
        case 2:
            mResolution2 = resolution;
            break;
        case 3:
            mResolution3 = resolution;
            break;
        default:
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Get thumbnail data.
     */
    public String getThumbData() {
        return mThumbData;
    }

    /**
     * Set thumbnail data.
     */
    public void setThumbData(String thumbData) {
        this.mThumbData = thumbData;
    }

    /**
     * Get thumbnail protocol info.
     */
    public String getThumbPinfo() {
        return mThumbPinfo;
    }

    /**
     * Set thumbnail protocol info.
     */
    public void setThumbPinfo(String thumPinfo) {
        this.mThumbPinfo = thumPinfo;
    }
}
