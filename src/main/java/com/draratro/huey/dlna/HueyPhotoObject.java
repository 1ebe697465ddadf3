/*
 * Holds one photo's fields as HueyPhotoHandler fills them: media-store values, a date already
 * shifted by the handler's offset, four protocol-info slots and four resolution slots, and a
 * separate thumbnail path with its own protocol info. Slot j of pinfo and slot j of resolution
 * describe the same resource, because the handler writes them in pairs.
 */
package com.draratro.huey.dlna;

public class HueyPhotoObject {
    private String mBucketDisplayName;
    private int mBucketId;
    private String mData;
    private long mDateTaken;
    private long mDuration;
    private int mMediaId;
    private String mMimeType;
    /**
     * The four pinfo fields and the four resolution fields below are separate fields rather than
     * arrays, so every accessor switches over indexes 0 to 3.
     */
    private String mPinfo0;
    private String mPinfo1;
    private String mPinfo2;
    private String mPinfo3;
    private int mRefId;
    /**
     * Holds this photo's position in the full date-taken order as computed by the handler, or -1
     * when the handler did not find it.
     */
    private int mRefIdIdx;
    private String mResolution0;
    private String mResolution1;
    private String mResolution2;
    private String mResolution3;
    private long mSize;
    /**
     * The handler sets this only when a thumbnail file exists on disk. Otherwise both thumbnail
     * fields stay null.
     */
    private String mThumbData;
    private String mThumbPinfo;
    private String mTitle;

    public String getBucketDisplayName() {
        return this.mBucketDisplayName;
    }

    public void setBucketDisplayName(String bucketDisplayName) {
        this.mBucketDisplayName = bucketDisplayName;
    }

    public String getData() {
        return this.mData;
    }

    public void setData(String data) {
        this.mData = data;
    }

    public String getMimeType() {
        return this.mMimeType;
    }

    public void setMimeType(String mimeType) {
        this.mMimeType = mimeType;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public int getBucketId() {
        return this.mBucketId;
    }

    public void setBucketId(int bucketId) {
        this.mBucketId = bucketId;
    }

    public int getMediaId() {
        return this.mMediaId;
    }

    public void setMediaId(int mediaId) {
        this.mMediaId = mediaId;
    }

    public long getDateTaken() {
        return this.mDateTaken;
    }

    public void setDateTaken(long dateTaken) {
        this.mDateTaken = dateTaken;
    }

    public long getDuration() {
        return this.mDuration;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    public long getSize() {
        return this.mSize;
    }

    public void setSize(long size) {
        this.mSize = size;
    }

    public int getRefId() {
        return this.mRefId;
    }

    public void setRefId(int refId) {
        this.mRefId = refId;
    }

    public int getRefIdIdx() {
        return this.mRefIdIdx;
    }

    public void setRefIdIdx(int refIdIdx) {
        this.mRefIdIdx = refIdIdx;
    }

    /**
     * Index 0 to 3 picks the slot, and anything else throws IndexOutOfBoundsException. A null
     * return therefore means an unset slot, never a bad index.
     */
    public String getPinfo(int index) throws IndexOutOfBoundsException {
        switch (index) {
            case 0:
                return this.mPinfo0;
            case 1:
                return this.mPinfo1;
            case 2:
                return this.mPinfo2;
            case 3:
                return this.mPinfo3;
            default:
                throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Uses the same mapping as getPinfo. The handler passes its list index straight in, so a fifth
     * resource entry throws here.
     */
    public void setPinfo(int index, String pinfo) throws IndexOutOfBoundsException {
        switch (index) {
            case 0:
                this.mPinfo0 = pinfo;
                return;
            case 1:
                this.mPinfo1 = pinfo;
                return;
            case 2:
                this.mPinfo2 = pinfo;
                return;
            case 3:
                this.mPinfo3 = pinfo;
                return;
            default:
                throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Mirrors getPinfo for resolutions. A null return means the matching resource had no
     * resolution or the slot was never filled.
     */
    public String getResolution(int index) throws IndexOutOfBoundsException {
        switch (index) {
            case 0:
                return this.mResolution0;
            case 1:
                return this.mResolution1;
            case 2:
                return this.mResolution2;
            case 3:
                return this.mResolution3;
            default:
                throw new IndexOutOfBoundsException();
        }
    }

    /**
     * An index outside 0 to 3 throws before any field changes.
     */
    public void setResolution(int index, String resolution) throws IndexOutOfBoundsException {
        switch (index) {
            case 0:
                this.mResolution0 = resolution;
                return;
            case 1:
                this.mResolution1 = resolution;
                return;
            case 2:
                this.mResolution2 = resolution;
                return;
            case 3:
                this.mResolution3 = resolution;
                return;
            default:
                throw new IndexOutOfBoundsException();
        }
    }

    public String getThumbData() {
        return this.mThumbData;
    }

    public void setThumbData(String thumbData) {
        this.mThumbData = thumbData;
    }

    public String getThumbPinfo() {
        return this.mThumbPinfo;
    }

    /**
     * Holds the thumbnail's protocol info only; the main resources keep theirs in the pinfo slots.
     */
    public void setThumbPinfo(String thumPinfo) {
        this.mThumbPinfo = thumPinfo;
    }
}
