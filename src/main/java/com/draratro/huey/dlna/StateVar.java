package com.draratro.huey.dlna;

import android.os.Parcel;
import android.os.Parcelable;

public class StateVar implements Parcelable {

    /** State variable name. */
    private String mName;
    /** State variable data type. */
    private String mDataType;
    /** State variable allowed value list. */
    private String[] mAllowedValues;
    /** State variable has allowed value range flag. */
    private int mHasAllowedRange;
    /** State variable minimum value. */
    private int mAllowedRangeMin;
    /** State variable maximum value. */
    private int mAllowedRangeMax;
    /** State variable step value. */
    private int mAllowedRangeStep;
    /** State variable current value. */
    private String mValue;

    /**
     * Constructs a empty state variable.
     */
    StateVar() {
        mName = new String("");
        mDataType = new String("");
    	mAllowedValues = new String[0];
        mValue = new String("");
    }

    /**
     * Constructs a state variable by copying an existing one.
     * @param sv State variable to be copied.
     */
    StateVar(StateVar sv) {
        mName = new String(sv.mName);
        mDataType = new String(sv.mDataType);
        int allowedValuesSize = sv.mAllowedValues.length;
    	mAllowedValues = new String[allowedValuesSize];
    	for (int n = 0; n < allowedValuesSize; n++) {
    		mAllowedValues[n] = new String(sv.mAllowedValues[n]);
    	}
        mHasAllowedRange = sv.mHasAllowedRange;
        mAllowedRangeMin = sv.mAllowedRangeMin;
        mAllowedRangeMax = sv.mAllowedRangeMax;
        mAllowedRangeStep = sv.mAllowedRangeStep;        
        mValue = sv.mValue;
    }

    /**
     * Releases the references held by this state variable.
     */
    void free() {
    	mName = null;
    	mDataType = null;
    	mAllowedValues = null;
    	mValue = null;
    }

    /**
     * Gets state variable name.
     * @return State variable name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets state variable data type.
     * @return State variable data type.
     */
    public String getDataType() {
        return mDataType;
    }

    /**
     * Gets state variable list of allowed values.
     * @return State variable list of allowed values.
     */
    public String[] getAllowedValues() {
        return mAllowedValues;
    }

    /**
     * Returns whether state variable has an allowed value range.
     * @return A boolean indicating whether State variable has an allowed value range.
     */
    public boolean getHasAllowedRange() {
        return mHasAllowedRange == 1;
    }

    /**
     * Gets state variable allowed value range minimum value.
     * @return State variable allowed value range minimum value.
     */
    public int getAllowedRangeMin() {
        return mAllowedRangeMin;
    }

    /**
     * Gets state variable allowed value range maximum value.
     * @return State variable allowed value range maximum value.
     */
    public int getAllowedRangeMax() {
        return mAllowedRangeMax;
    }

    /**
     * Gets state variable allowed value range step value.
     * @return State variable allowed value range step value.
     */
    public int getAllowedRangeStep() {
        return mAllowedRangeStep;
    }

    /**
     * Gets state variable current value.
     * @return State variable current value.
     */
    public String getValue() {
        return mValue;
    }

    /**
     * Bundle tagging interface. Always returns 0.
     * @return 0.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Flattens this object in to a Parcel.
     * @param dest The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mDataType);
        dest.writeInt(mAllowedValues.length);
        dest.writeStringArray(mAllowedValues);
        dest.writeInt(mHasAllowedRange);
        dest.writeInt(mAllowedRangeMin);
        dest.writeInt(mAllowedRangeMax);
        dest.writeInt(mAllowedRangeStep);
        dest.writeString(mValue);
    }

    public static final Parcelable.Creator<StateVar> CREATOR =
        new Parcelable.Creator<StateVar>() {
            public StateVar createFromParcel(Parcel in) {
                return new StateVar(in);
            }

            public StateVar[] newArray(int size) {
                return new StateVar[size];
            }
        };

    private StateVar(Parcel in) {
        mName = in.readString();
        mDataType = in.readString();
        int size = in.readInt();
    	mAllowedValues = new String[size];
        in.readStringArray(mAllowedValues);
        mHasAllowedRange = in.readInt();
        mAllowedRangeMin = in.readInt();
        mAllowedRangeMax = in.readInt();
        mAllowedRangeStep = in.readInt();
        mValue = in.readString();
    }
}
