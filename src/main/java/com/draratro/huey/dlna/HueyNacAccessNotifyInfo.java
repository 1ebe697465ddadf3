/*
 * Carries six values about a client's access to a native device across Binder: two ints, then four
 * strings. CREATOR rebuilds an instance by reading the fields in exactly the order writeToParcel
 * writes them. A field added on one side must therefore be added at the same position on the
 * other. Values are set only through the package constructor and there are no setters, so an
 * instance keeps what it was built with.
 */
package com.draratro.huey.dlna;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The last client that accessed a native device, as the access plug-in's deviceNotify gets it
 * (Context, int, int, String, String, String, String). Parcelable because IDlnaDmrService
 * returns it.
 */
public class HueyNacAccessNotifyInfo implements Parcelable {

    private int mAccessLayer;
    private int mAccessStatus;
    private String mAvClientInfo;
    private String mPhysicalUnitInfo;
    private String mClientMacAddress;
    private String mClientIpAddress;

    public static final Creator<HueyNacAccessNotifyInfo> CREATOR =
            new Creator<HueyNacAccessNotifyInfo>() {
        @Override
        public final HueyNacAccessNotifyInfo createFromParcel(Parcel in) {
            // Java evaluates these arguments left to right, so the two ints are read first and
            // then the four strings in constructor order, which is the write order below.
            return new HueyNacAccessNotifyInfo(in.readInt(), in.readInt(), in.readString(),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public final HueyNacAccessNotifyInfo[] newArray(int size) {
            return new HueyNacAccessNotifyInfo[size];
        }
    };

    /* package */ HueyNacAccessNotifyInfo(int accessLayer, int accessStatus, String avClientInfo,
            String physicalUnitInfo, String clientMacAddress, String clientIpAddress) {
        mAccessLayer = accessLayer;
        mAccessStatus = accessStatus;
        mAvClientInfo = avClientInfo;
        mPhysicalUnitInfo = physicalUnitInfo;
        mClientMacAddress = clientMacAddress;
        mClientIpAddress = clientIpAddress;
    }

    public final int getAccessLayer() {
        return mAccessLayer;
    }

    public final int getAccessStatus() {
        return mAccessStatus;
    }

    public final String getAvClientInfo() {
        return mAvClientInfo;
    }

    public final String getPhysicalUnitInfo() {
        return mPhysicalUnitInfo;
    }

    public final String getClientMacAddress() {
        return mClientMacAddress;
    }

    public final String getClientIpAddress() {
        return mClientIpAddress;
    }

    /**
     * Written in the order CREATOR reads: layer, status, av client info, physical unit info,
     * mac, ip.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flag) {
        dest.writeInt(mAccessLayer);
        dest.writeInt(mAccessStatus);
        // writeString accepts null and readString hands null back, so any of the four strings may
        // be null on both sides.
        dest.writeString(mAvClientInfo);
        dest.writeString(mPhysicalUnitInfo);
        dest.writeString(mClientMacAddress);
        dest.writeString(mClientIpAddress);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
