/*
 * Holds one music track's media-store fields as plain getter and setter pairs, plus four fixed
 * protocol-info slots and an index-checked resolution array. Ids default to 0 and strings to null
 * until set, and no value is validated or derived here, so callers must fill each field
 * themselves.
 */
package com.draratro.huey.dlna;

public class HueyMusicObject {
    private String mAlbum;
    private String mAlbumArt;
    private int mAlbumId;
    private String mArtist;
    private int mArtistId;
    private String mData;
    private long mDuration;
    private int mGenreMembersGenreId;
    private int mMediaId;
    private String mMimeType;
    private String mName;
    /**
     * The four protocol-info strings are separate fields rather than an array, so getPinfo and
     * setPinfo map indexes 0 to 3 onto them one by one.
     */
    private String mPinfo0;
    private String mPinfo1;
    private String mPinfo2;
    private String mPinfo3;
    private int mRefId;
    private int mRefIdIdx;
    private long mSize;
    private String mTitle;
    private int mTrack;
    private int mYear;
    /**
     * Starts as a zero-length array rather than null, so the length reads in getResolution and
     * setResolution never dereference null.
     */
    private String[] mResolution = new String[0];

    public String getAlbum() {
        return this.mAlbum;
    }

    public void setAlbum(String album) {
        this.mAlbum = album;
    }

    public String getAlbumArt() {
        return this.mAlbumArt;
    }

    public void setAlbumArt(String albumArt) {
        this.mAlbumArt = albumArt;
    }

    public String getArtist() {
        return this.mArtist;
    }

    public void setArtist(String artist) {
        this.mArtist = artist;
    }

    public String getName() {
        return this.mName;
    }

    public void setName(String name) {
        this.mName = name;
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

    public int getAlbumId() {
        return this.mAlbumId;
    }

    public void setAlbumId(int albumId) {
        this.mAlbumId = albumId;
    }

    public int getArtistId() {
        return this.mArtistId;
    }

    public void setArtistId(int artistId) {
        this.mArtistId = artistId;
    }

    public int getGenreMembersGenreId() {
        return this.mGenreMembersGenreId;
    }

    public void setGenreMembersGenreId(int genreMembersGenreId) {
        this.mGenreMembersGenreId = genreMembersGenreId;
    }

    public int getMediaId() {
        return this.mMediaId;
    }

    public void setMediaId(int mediaId) {
        this.mMediaId = mediaId;
    }

    public int getTrack() {
        return this.mTrack;
    }

    public void setTrack(int track) {
        this.mTrack = track;
    }

    public int getYear() {
        return this.mYear;
    }

    public void setYear(int year) {
        this.mYear = year;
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
     * Maps index 0 to mPinfo0 through 3 to mPinfo3. Any other value, negatives included, throws
     * IndexOutOfBoundsException instead of returning null, so an unset slot (null) and a bad index
     * stay distinguishable.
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
     * Uses the same 0 to 3 mapping as getPinfo. Passing null clears a slot, and an index outside 0
     * to 3 throws without changing any field.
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
     * Valid indexes run from 0 to length minus 1. The explicit check throws a plain
     * IndexOutOfBoundsException before the array is touched, so with the empty starting array even
     * index 0 is rejected.
     */
    public String getResolution(int index) throws IndexOutOfBoundsException {
        int n = this.mResolution.length;
        if (index < 0 || n <= index) {
            throw new IndexOutOfBoundsException();
        }
        return this.mResolution[index];
    }

    /**
     * Writes only into the existing array, with the same bounds as getResolution. It never grows
     * the array, so an index equal to the current length throws.
     */
    public void setResolution(int index, String resolution) throws IndexOutOfBoundsException {
        int n = this.mResolution.length;
        if (index < 0 || n <= index) {
            throw new IndexOutOfBoundsException();
        }
        this.mResolution[index] = resolution;
    }
}
