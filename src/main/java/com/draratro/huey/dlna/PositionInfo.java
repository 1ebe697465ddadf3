/*
 * Carries the eight fields of one GetPositionInfo reply, with no setters, and moves them between
 * processes either as a Parcelable through CREATOR or as a byte array written by toByteArray and
 * rebuilt by blob2PositionInfo. writeToParcel and the private Parcel constructor share one layout
 * of an int, five strings, then two ints, so changing either means changing both.
 */
package com.draratro.huey.dlna;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable result of AVTransport GetPositionInfo. Times are the renderer's "H+:MM:SS[.F+]"
 * strings, passed through unparsed (DlnaDmcPlayer.parseTime reads them). toByteArray() and
 * blob2PositionInfo() carry it over the IUpnpServiceCp binder.
 */
public class PositionInfo implements Parcelable {

    private int mTrack;
    private String mTrackDuration = new String("");
    private String mTrackMetaData = new String("");
    private String mTrackURI = new String("");
    private String mRelTime = new String("");
    private String mAbsTime = new String("");
    /**
     * With the no-argument constructor the two count fields and mTrack stay 0 and the strings stay
     * empty.
     */
    private int mRelCount;
    private int mAbsCount;

    public static final Creator<PositionInfo> CREATOR = new Creator<PositionInfo>() {
        @Override
        public final PositionInfo createFromParcel(Parcel in) {
            return new PositionInfo(in);
        }

        @Override
        public final PositionInfo[] newArray(int size) {
            return new PositionInfo[size];
        }
    };

    /* package */ PositionInfo() {
        // do nothing at the moment
    }

    /* package */ PositionInfo(int track, String trackDuration, String trackMetaData,
            String trackURI, String relTime, String absTime, int relCount, int absCount) {
        // Values are stored as given, so a null string argument stays null.
        mTrack = track;
        mTrackDuration = trackDuration;
        mTrackMetaData = trackMetaData;
        mTrackURI = trackURI;
        mRelTime = relTime;
        mAbsTime = absTime;
        mRelCount = relCount;
        mAbsCount = absCount;
    }

    /**
     * Must read fields in the same order writeToParcel writes them.
     */
    private PositionInfo(Parcel in) {
        // Arguments are evaluated left to right: readInt for mTrack, five readString calls, then
        // two readInt calls for the counts, matching writeToParcel.
        this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readInt(), in.readInt());
    }

    public final int getTrack() {
        return mTrack;
    }

    public final String getTrackDuration() {
        return mTrackDuration;
    }

    public final String getTrackMetaData() {
        return mTrackMetaData;
    }

    public final String getTrackURI() {
        return mTrackURI;
    }

    public final String getRelTime() {
        return mRelTime;
    }

    public final String getAbsTime() {
        return mAbsTime;
    }

    public final int getRelCount() {
        return mRelCount;
    }

    public final int getAbsCount() {
        return mAbsCount;
    }

    /**
     * Clears the five string references only; the three int fields keep their values.
     */
    public void free() {
        mTrackDuration = null;
        mTrackMetaData = null;
        mTrackURI = null;
        mRelTime = null;
        mAbsTime = null;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flag) {
        dest.writeInt(mTrack);
        dest.writeString(mTrackDuration);
        dest.writeString(mTrackMetaData);
        dest.writeString(mTrackURI);
        dest.writeString(mRelTime);
        dest.writeString(mAbsTime);
        dest.writeInt(mRelCount);
        dest.writeInt(mAbsCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public byte[] toByteArray() {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        // marshall returns a separate array, so recycling the Parcel afterwards leaves the
        // returned bytes intact.
        byte[] data = parcel.marshall();
        parcel.recycle();
        return data;
    }

    /**
     * A null blob gives null.
     */
    public static PositionInfo blob2PositionInfo(byte[] in) {
        if (in == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(in, 0, in.length);
        // Resetting the position to 0 makes the constructor start at mTrack, the first value
        // written.
        parcel.setDataPosition(0);
        PositionInfo info = new PositionInfo(parcel);
        parcel.recycle();
        return info;
    }
}
