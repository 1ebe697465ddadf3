/*
 * Wraps the preset names of one ListPresets reply and moves them between processes either as a
 * Parcelable or as a byte array made by toByteArray and rebuilt by blob2PresetNameList, both using
 * one writeStringArray and createStringArray layout.
 */
package com.draratro.huey.dlna;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable result of RenderingControl ListPresets. toByteArray() and blob2PresetNameList()
 * carry it over the IUpnpServiceCp binder.
 */
public class PresetNameList implements Parcelable {

    private String[] mPresetNameList = new String[0];

    public static final Creator<PresetNameList> CREATOR = new Creator<PresetNameList>() {
        @Override
        public final PresetNameList createFromParcel(Parcel in) {
            return new PresetNameList(in);
        }

        @Override
        public final PresetNameList[] newArray(int size) {
            return new PresetNameList[size];
        }
    };

    /* package */ PresetNameList() {
        // do nothing at the moment
    }

    /* package */ PresetNameList(String[] names) {
        // A null array becomes an empty one, so getPresetNameList never returns null; a non-null
        // array is kept by reference, not copied.
        mPresetNameList = (names == null) ? new String[0] : names;
    }

    private PresetNameList(Parcel in) {
        this(in.createStringArray());
    }

    /**
     * Returns the internal array itself, so changes a caller makes to its elements change this
     * object.
     */
    public final String[] getPresetNameList() {
        return mPresetNameList;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flag) {
        dest.writeStringArray(mPresetNameList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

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
    public static PresetNameList blob2PresetNameList(byte[] in) {
        if (in == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(in, 0, in.length);
        // Rewinds to the start so createStringArray reads the length that writeStringArray wrote
        // first.
        parcel.setDataPosition(0);
        PresetNameList list = new PresetNameList(parcel);
        parcel.recycle();
        return list;
    }
}
