package com.draratro.huey.dlna;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * CDS info.
 * 
 */
public class CdsInfo implements Parcelable {
    /**
     * mName and mValue are parallel arrays. Entry i of each forms one pair, and add() grows both
     * by one so their lengths stay equal.
     */
    private String[] mName;
    private String[] mValue;

    /**
     * Constructor.
     */
    CdsInfo() {
        super();
        mName = new String[0];
        mValue = new String[0];
    }

    /**
     * Constructor.
     * 
     * @param in Instance.
     */
    CdsInfo(CdsInfo in) {
        super();

        int len;
        int i;

        len = in.mName.length;
        mName = new String[len];
        // Each element is copied with new String, so a null element in the source throws
        // NullPointerException.
        for (i = 0; i < len; i++) {
            mName[i] = new String(in.mName[i]);
        }

        len = in.mValue.length;
        mValue = new String[len];
        for (i = 0; i < len; i++) {
            mValue[i] = new String(in.mValue[i]);
        }
    }

    /**
     * Add CDS info.
     * 
     * @param name String
     * @param value String
     */
    void add(String name, String value) {
        // Each call builds new arrays one longer and copies every existing pair. Adding the third
        // pair copies two names and two values. A null name or value throws NullPointerException.
        int i;
        int len;
        String[] oldName = mName;
        String[] oldValue = mValue;

        len = oldName.length;
        mName = new String[len + 1];
        for (i = 0; i < len; i++) {
            mName[i] = new String(oldName[i]);
        }
        // After the loop i equals len, so the new entry lands in the last slot.
        mName[i] = new String(name);

        len = oldValue.length;
        mValue = new String[len + 1];
        for (i = 0; i < len; i++) {
            mValue[i] = new String(oldValue[i]);
        }
        mValue[i] = new String(value);
    }

    /**
     * Constructor.
     * 
     * @param in Parcel instance
     */
    private CdsInfo(Parcel in) {
        // Reads must follow writeToParcel exactly: both counts, then names, then values.
        // readStringArray fills an array that already exists, so the counts come first to size the
        // arrays.
        int len1 = in.readInt();
        int len2 = in.readInt();

        mName = new String[len1];
        mValue = new String[len2];

        in.readStringArray(mName);
        in.readStringArray(mValue);
    }

    /**
     * Free instance.
     */
    private void free() {
        int i;

        for (i = 0; i < mName.length; i++) {
            mName[i] = null;
        }
        mName = null;

        for (i = 0; i < mValue.length; i++) {
            mValue[i] = null;
        }
        mValue = null;
    }

    /**
     * Get name.
     * 
     * @return String[]
     */
    public final String[] getName() {
        return mName;
    }

    /**
     * Get value.
     * 
     * @return String[]
     */
    public final String[] getValue() {
        return mValue;
    }

    /**
     * Describe contents.
     * 
     * @return int
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Write to parcel.
     * 
     * @param out Parcel instance.
     * @param flags Can be android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE
     */
    public final void writeToParcel(Parcel out, int flags) {
        // The counts are written first so the Parcel constructor can size its arrays before
        // reading the strings.
        out.writeInt(mName.length);
        out.writeInt(mValue.length);
        out.writeStringArray(mName);
        out.writeStringArray(mValue);
    }

    /**
     * Convert instance to byte array.
     * 
     * @return byte[] Byte array.
     */
    public byte[] toByteArray() {
        Parcel p = Parcel.obtain();
        byte[] b;
        byte[] ret;
        int len;

        // The bytes are copied out before recycle() hands the Parcel back to the pool.
        writeToParcel(p, 0);
        b = p.marshall();
        len = b.length;
        ret = new byte[len];
        System.arraycopy(b, 0, ret, 0, len);
        p.recycle();

        return ret;
    }

    /**
     * Convert byte array to instance.
     * 
     * @param srcBuf Source byte array.
     * @return CdsInfo instance.
     */
    public static CdsInfo blob2CdsInfo(byte[] srcBuf) {
        Parcel p = Parcel.obtain();
        CdsInfo n;

        // srcBuf must hold data written by toByteArray of this class. A null srcBuf throws
        // NullPointerException.
        p.unmarshall(srcBuf, 0, srcBuf.length);
        // unmarshall leaves the position at the end, so it is rewound before the counts are read.
        p.setDataPosition(0);
        n = new CdsInfo(p);
        p.recycle();

        return n;
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances.
     */
    public static final Parcelable.Creator<CdsInfo> CREATOR = new Parcelable.Creator<CdsInfo>() {

        /**
         * Create instance from parcel.
         * 
         * @return CdsInfo instance.
         * @param in Parcel instance.
         */
        public final CdsInfo createFromParcel(Parcel in) {
            return new CdsInfo(in);
        }

        /**
         * Create array.
         * 
         * @return CdsInfo[] instance.
         * @param size Array size.
         */
        public final CdsInfo[] newArray(int size) {
            return new CdsInfo[size];
        }
    };
}
