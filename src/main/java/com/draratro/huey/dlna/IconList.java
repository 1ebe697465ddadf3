package com.draratro.huey.dlna;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcelable list of a device's icons (mimetype, width, height, depth, url), filled by the native
 * side through add(). toByteArray() and blob2IconList() round-trip through writeToParcel and the
 * Parcel constructor; DmsCursor serves the blob in its ICONLIST column.
 */
public class IconList implements Parcelable {

    private ArrayList<String> mMimetype = new ArrayList<String>();
    private ArrayList<Integer> mWidth = new ArrayList<Integer>();
    private ArrayList<Integer> mHeight = new ArrayList<Integer>();
    private ArrayList<Integer> mDepth = new ArrayList<Integer>();
    private ArrayList<String> mUrl = new ArrayList<String>();

    public static final Creator<IconList> CREATOR = new Creator<IconList>() {
        @Override
        public final IconList createFromParcel(Parcel in) {
            return new IconList(in);
        }

        @Override
        public final IconList[] newArray(int size) {
            return new IconList[size];
        }
    };

    /* package */ IconList() {
        // do nothing at the moment
    }

    /**
     * A null list gives an empty copy.
     */
    /* package */ IconList(IconList il) {
        if (il != null) {
            mMimetype.addAll(il.mMimetype);
            mWidth.addAll(il.mWidth);
            mHeight.addAll(il.mHeight);
            mDepth.addAll(il.mDepth);
            mUrl.addAll(il.mUrl);
        }
    }

    /**
     * Must read fields in the same order writeToParcel writes them: count, then per icon
     * mimetype, width, height, depth, url.
     */
    private IconList(Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String mimetype = in.readString();
            int width = in.readInt();
            int height = in.readInt();
            int depth = in.readInt();
            add(mimetype, width, height, depth, in.readString());
        }
    }

    /* package */ void add(String mimetype, int width, int height, int depth, String url) {
        mMimetype.add(mimetype);
        mWidth.add(width);
        mHeight.add(height);
        mDepth.add(depth);
        mUrl.add(url);
    }

    public final int getCount() {
        return mUrl.size();
    }

    public final String getMimetype(int index) {
        return mMimetype.get(index);
    }

    public final int getWidth(int index) {
        return mWidth.get(index);
    }

    public final int getHeight(int index) {
        return mHeight.get(index);
    }

    public final int getDepth(int index) {
        return mDepth.get(index);
    }

    public final String getUrl(int index) {
        return mUrl.get(index);
    }

    public void free() {
        mMimetype.clear();
        mWidth.clear();
        mHeight.clear();
        mDepth.clear();
        mUrl.clear();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flag) {
        int count = getCount();
        dest.writeInt(count);
        for (int i = 0; i < count; i++) {
            dest.writeString(mMimetype.get(i));
            dest.writeInt(mWidth.get(i));
            dest.writeInt(mHeight.get(i));
            dest.writeInt(mDepth.get(i));
            dest.writeString(mUrl.get(i));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the marshalled bytes that blob2IconList reads back. The Parcel is recycled before
     * returning.
     */
    public byte[] toByteArray() {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        byte[] data = parcel.marshall();
        parcel.recycle();
        return data;
    }

    /**
     * A null blob gives null. The position is rewound to 0 because unmarshall leaves it at the end
     * of the data.
     */
    public static IconList blob2IconList(byte[] in) {
        if (in == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(in, 0, in.length);
        parcel.setDataPosition(0);
        IconList list = new IconList(parcel);
        parcel.recycle();
        return list;
    }
}
