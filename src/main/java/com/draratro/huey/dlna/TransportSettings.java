/*
 * Carries a transport's play mode and recording quality mode strings, both empty by default, and
 * converts them to and from a Parcel for binder transfer or for a byte blob. writeToParcel and the
 * Parcel constructor must both use the order play mode, then recording quality mode.
 */
package com.draratro.huey.dlna;

import android.os.Parcel;
import android.os.Parcelable;

public class TransportSettings implements Parcelable {

    private String mPlayMode = new String("");
    private String mRecQualityMode = new String("");

    public static final Creator<TransportSettings> CREATOR = new Creator<TransportSettings>() {
        @Override
        public final TransportSettings createFromParcel(Parcel in) {
            return new TransportSettings(in);
        }

        @Override
        public final TransportSettings[] newArray(int size) {
            return new TransportSettings[size];
        }
    };

    /* package */ TransportSettings() {
        // do nothing at the moment
    }

    /* package */ TransportSettings(TransportSettings ts) {
        // Both strings are copied into new String objects rather than shared.
        mPlayMode = new String(ts.mPlayMode);
        mRecQualityMode = new String(ts.mRecQualityMode);
    }

    private TransportSettings(Parcel in) {
        mPlayMode = in.readString();
        mRecQualityMode = in.readString();
    }

    public String getPlayMode() {
        return mPlayMode;
    }

    public String getRecQualityMode() {
        return mRecQualityMode;
    }

    private void free() {
        mPlayMode = null;
        mRecQualityMode = null;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flag) {
        dest.writeString(mPlayMode);
        dest.writeString(mRecQualityMode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Serialises both strings through a pooled Parcel and returns a copy of its bytes;
     * blob2TransportSettings reads them back.
     */
    public byte[] toByteArray() {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        byte[] data = parcel.marshall();
        int len = data.length;
        byte[] ret = new byte[len];
        System.arraycopy(data, 0, ret, 0, len);
        parcel.recycle();

        return ret;
    }

    /**
     * The Parcel is rewound to position 0 after unmarshall because reading starts at the current
     * data position, which unmarshall leaves at the end of the data.
     */
    public static TransportSettings blob2TransportSettings(byte[] in) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(in, 0, in.length);
        parcel.setDataPosition(0);
        TransportSettings n = new TransportSettings(parcel);
        parcel.recycle();
        return n;
    }
}
