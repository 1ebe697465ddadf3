package com.draratro.huey.dlna;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable result of ConnectionManager GetProtocolInfo: the source and sink protocolInfo
 * strings of a device. DmsCursor hands it out in Bundles; toByteArray() and blob2ProtocolInfo()
 * carry it over the IUpnpServiceCp binder.
 */
public class ProtocolInfo implements Parcelable {

    private String[] mSource = new String[0];
    private String[] mSink = new String[0];

    public static final Creator<ProtocolInfo> CREATOR = new Creator<ProtocolInfo>() {
        @Override
        public final ProtocolInfo createFromParcel(Parcel in) {
            return new ProtocolInfo(in);
        }

        @Override
        public final ProtocolInfo[] newArray(int size) {
            return new ProtocolInfo[size];
        }
    };

    /* package */ ProtocolInfo() {
        // do nothing at the moment
    }

    /**
     * A null array is kept as an empty one, so getSource and getSink never return null.
     */
    /* package */ ProtocolInfo(String[] source, String[] sink) {
        mSource = (source == null) ? new String[0] : source.clone();
        mSink = (sink == null) ? new String[0] : sink.clone();
    }

    /* package */ ProtocolInfo(ProtocolInfo pi) {
        this(pi.mSource, pi.mSink);
    }

    /**
     * Must read fields in the same order writeToParcel writes them: source, sink.
     */
    private ProtocolInfo(Parcel in) {
        this(in.createStringArray(), in.createStringArray());
    }

    public final String[] getSource() {
        return mSource;
    }

    public final String[] getSink() {
        return mSink;
    }

    public void free() {
        mSource = null;
        mSink = null;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flag) {
        dest.writeStringArray(mSource);
        dest.writeStringArray(mSink);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the marshalled bytes that blob2ProtocolInfo reads back.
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
    public static ProtocolInfo blob2ProtocolInfo(byte[] in) {
        if (in == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(in, 0, in.length);
        parcel.setDataPosition(0);
        ProtocolInfo info = new ProtocolInfo(parcel);
        parcel.recycle();
        return info;
    }
}
