/*
 * Carries the nine fields of one GetMediaInfo reply, with no setters, and moves them between
 * processes in two ways: as a Parcelable through CREATOR, or as a byte array that toByteArray
 * marshals and blob2MediaInfo rebuilds. Both paths write with writeToParcel and read with the
 * private Parcel constructor, so the field order in those two must stay identical. free() drops
 * the string references, after which the string getters return null.
 */
package com.draratro.huey.dlna;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable result of AVTransport GetMediaInfo. toByteArray() and blob2MediaInfo() carry it
 * over the IUpnpServiceCp binder.
 */
public class MediaInfo implements Parcelable {

    private int mNrTracks;
    /**
     * The string fields start as empty strings, so an object from the no-argument constructor
     * returns "" rather than null from its getters.
     */
    private String mMediaDuration = new String("");
    private String mCurrentUri = new String("");
    private String mCurrentUriMetaData = new String("");
    private String mNextUri = new String("");
    private String mNextUriMetaData = new String("");
    private String mPlayMedium = new String("");
    private String mRecordMedium = new String("");
    private String mWriteStatus = new String("");

    public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
        @Override
        public final MediaInfo createFromParcel(Parcel in) {
            return new MediaInfo(in);
        }

        @Override
        public final MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };

    /* package */ MediaInfo() {
        // do nothing at the moment
    }

    /* package */ MediaInfo(int nrTracks, String mediaDuration, String currentUri,
            String currentUriMetaData, String nextUri, String nextUriMetaData,
            String playMedium, String recordMedium, String writeStatus) {
        // Arguments are stored as given; a null passed in stays null and is written as a null
        // string by writeToParcel.
        mNrTracks = nrTracks;
        mMediaDuration = mediaDuration;
        mCurrentUri = currentUri;
        mCurrentUriMetaData = currentUriMetaData;
        mNextUri = nextUri;
        mNextUriMetaData = nextUriMetaData;
        mPlayMedium = playMedium;
        mRecordMedium = recordMedium;
        mWriteStatus = writeStatus;
    }

    /**
     * Must read fields in the same order writeToParcel writes them.
     */
    private MediaInfo(Parcel in) {
        // Java evaluates the arguments left to right, so this reads one int and then eight strings
        // in exactly the order writeToParcel wrote them.
        this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString());
    }

    public final int getNrTracks() {
        return mNrTracks;
    }

    public final String getMediaDuration() {
        return mMediaDuration;
    }

    public final String getCurrentUri() {
        return mCurrentUri;
    }

    public final String getCurrentUriMetaData() {
        return mCurrentUriMetaData;
    }

    public final String getNextUri() {
        return mNextUri;
    }

    public final String getNextUriMetaData() {
        return mNextUriMetaData;
    }

    public final String getPlayMedium() {
        return mPlayMedium;
    }

    public final String getRecordMedium() {
        return mRecordMedium;
    }

    public final String getWriteStatus() {
        return mWriteStatus;
    }

    /**
     * Only the string references are cleared; mNrTracks keeps its value, and the object can still
     * be parcelled, writing null strings.
     */
    public void free() {
        mMediaDuration = null;
        mCurrentUri = null;
        mCurrentUriMetaData = null;
        mNextUri = null;
        mNextUriMetaData = null;
        mPlayMedium = null;
        mRecordMedium = null;
        mWriteStatus = null;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flag) {
        dest.writeInt(mNrTracks);
        dest.writeString(mMediaDuration);
        dest.writeString(mCurrentUri);
        dest.writeString(mCurrentUriMetaData);
        dest.writeString(mNextUri);
        dest.writeString(mNextUriMetaData);
        dest.writeString(mPlayMedium);
        dest.writeString(mRecordMedium);
        dest.writeString(mWriteStatus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * marshall returns its own byte array, so recycling the pooled Parcel afterwards leaves the
     * returned bytes intact.
     */
    public byte[] toByteArray() {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        byte[] data = parcel.marshall();
        parcel.recycle();
        return data;
    }

    /**
     * A null blob gives null.
     */
    public static MediaInfo blob2MediaInfo(byte[] in) {
        if (in == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(in, 0, in.length);
        // Rewinds to the first byte so the constructor reads from mNrTracks onward instead of from
        // wherever unmarshall left the position.
        parcel.setDataPosition(0);
        MediaInfo info = new MediaInfo(parcel);
        parcel.recycle();
        return info;
    }
}
