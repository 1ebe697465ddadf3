/*
 * Carries an AV transport's state code, status string and speed string, and converts them to and
 * from a Parcel, through CREATOR for binder transfer or as a byte blob through toByteArray and
 * blob2TransportInfo. writeToParcel and the Parcel constructor must keep the same field order: the
 * int state, then status, then speed.
 */
package com.draratro.huey.dlna;

import android.os.Parcel;
import android.os.Parcelable;

public class TransportInfo implements Parcelable {

    public static final int TRANSPORT_STATE_STOPPED = 0;
    public static final int TRANSPORT_STATE_PLAYING = 1;
    public static final int TRANSPORT_STATE_TRANSITIONING = 2;
    public static final int TRANSPORT_STATE_PAUSED_PLAYBACK = 3;
    public static final int TRANSPORT_STATE_PAUSED_RECORDING = 4;
    public static final int TRANSPORT_STATE_RECORDING = 5;
    public static final int TRANSPORT_STATE_NO_MEDIA_PRESENT = 6;

    public static final String TRANSPORT_STATUS_OK = "OK";
    public static final String TRANSPORT_STATUS_ERROR_OCCURRED = "ERROR_OCCURRED";

    /**
     * -1 marks a state not yet set, outside the constants above, which run from 0 to 6.
     */
    private int mState = -1;
    private String mStatus = new String("");
    private String mSpeed = new String("");

    public static final Creator<TransportInfo> CREATOR = new Creator<TransportInfo>() {
        @Override
        public final TransportInfo createFromParcel(Parcel in) {
            return new TransportInfo(in);
        }

        @Override
        public final TransportInfo[] newArray(int size) {
            return new TransportInfo[size];
        }
    };

    /* package */ TransportInfo() {
        // do nothing at the moment
    }

    /* package */ TransportInfo(int state, String status, String speed) {
        mState = state;
        mStatus = status;
        mSpeed = speed;
    }

    /* package */ TransportInfo(TransportInfo ti) {
        // The status and speed are copied into new String objects rather than shared.
        mState = ti.mState;
        mStatus = new String(ti.mStatus);
        mSpeed = new String(ti.mSpeed);
    }

    private TransportInfo(Parcel in) {
        mState = in.readInt();
        mStatus = in.readString();
        mSpeed = in.readString();
    }

    public final int getState() {
        return mState;
    }

    public final String getStatus() {
        return mStatus;
    }

    public final String getSpeed() {
        return mSpeed;
    }

    /**
     * Nulls both strings but keeps the state, so getStatus and getSpeed return null afterwards.
     */
    public void free() {
        mStatus = null;
        mSpeed = null;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flag) {
        dest.writeInt(mState);
        dest.writeString(mStatus);
        dest.writeString(mSpeed);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Marshals the three fields into a pooled Parcel and copies the bytes into a new array before
     * the Parcel is recycled.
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
     * Reverses toByteArray: the bytes are loaded into a pooled Parcel and rewound to position 0 so
     * reading starts at the state int, then parsed by the private constructor; null input gives
     * null.
     */
    public static TransportInfo blob2TransportInfo(byte[] in) {
        TransportInfo info;
        if (in == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(in, 0, in.length);
        parcel.setDataPosition(0);
        info = new TransportInfo(parcel);
        parcel.recycle();
        return info;
    }
}
