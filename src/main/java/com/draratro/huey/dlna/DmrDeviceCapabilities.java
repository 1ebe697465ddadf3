/*
 * Holds a renderer's three capability lists and moves them through a Parcel, either across Binder
 * via CREATOR or as a byte blob via toByteArray and blob2DmrDeviceCapabilities. Both paths write
 * and read the arrays in one fixed order: play media, rec media, rec quality modes. The
 * constructors swap any null array for an empty one, so a parcel that carried a null array still
 * gives empty getters.
 */
package com.draratro.huey.dlna;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable result of AVTransport GetDeviceCapabilities: the comma separated lists split into
 * arrays. The getters never return null (DmsCursor reads their length).
 */
public class DmrDeviceCapabilities implements Parcelable {

    /**
     * Starting empty means the no-argument constructor also leaves nothing null for the getters.
     */
    private String[] mPlayMedia = new String[0];
    private String[] mRecMedia = new String[0];
    private String[] mRecQualityModes = new String[0];

    public static final Creator<DmrDeviceCapabilities> CREATOR =
            new Creator<DmrDeviceCapabilities>() {
        @Override
        public final DmrDeviceCapabilities createFromParcel(Parcel in) {
            return new DmrDeviceCapabilities(in);
        }

        @Override
        public final DmrDeviceCapabilities[] newArray(int size) {
            return new DmrDeviceCapabilities[size];
        }
    };

    /* package */ DmrDeviceCapabilities() {
        // do nothing at the moment
    }

    /* package */ DmrDeviceCapabilities(String[] playMedia, String[] recMedia,
            String[] recQualityModes) {
        mPlayMedia = (playMedia == null) ? new String[0] : playMedia;
        mRecMedia = (recMedia == null) ? new String[0] : recMedia;
        mRecQualityModes = (recQualityModes == null) ? new String[0] : recQualityModes;
    }

    private DmrDeviceCapabilities(Parcel in) {
        // createStringArray gives null for an array written as null, and the delegated constructor
        // turns that into an empty array. The three reads must stay in the order writeToParcel
        // writes them.
        this(in.createStringArray(), in.createStringArray(), in.createStringArray());
    }

    public final String[] getPlayMedia() {
        return mPlayMedia;
    }

    public final String[] getRecMedia() {
        return mRecMedia;
    }

    public final String[] getRecQualityModes() {
        return mRecQualityModes;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flag) {
        dest.writeStringArray(mPlayMedia);
        dest.writeStringArray(mRecMedia);
        dest.writeStringArray(mRecQualityModes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public byte[] toByteArray() {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        // Marshalled before recycle, because recycle hands the parcel back to the pool.
        byte[] data = parcel.marshall();
        parcel.recycle();
        return data;
    }

    /**
     * A null blob gives null.
     */
    public static DmrDeviceCapabilities blob2DmrDeviceCapabilities(byte[] in) {
        if (in == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(in, 0, in.length);
        // unmarshall leaves the read position at the end of the data; rewinding to 0 lets the
        // constructor read the three arrays from the start.
        parcel.setDataPosition(0);
        DmrDeviceCapabilities caps = new DmrDeviceCapabilities(parcel);
        parcel.recycle();
        return caps;
    }
}
