/*
 * Stand-in for the DTCP-IP service app's client class DtcpIpCdsInfo (that app can't be had): the
 * metadata of one recorded programme handed to the service with a download request, as pairs of
 * DtcpIpStore.VideoColumns names and values. Parcelable, so it crosses the service binder.
 */
package com.sonyericsson.dtcpctrl;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class DtcpIpCdsInfo implements Parcelable {

    private final Bundle mMetaInfo;

    public DtcpIpCdsInfo() {
        mMetaInfo = new Bundle();
    }

    private DtcpIpCdsInfo(Parcel in) {
        mMetaInfo = in.readBundle(DtcpIpCdsInfo.class.getClassLoader());
    }

    public void putMetaInfo(String key, String value) {
        mMetaInfo.putString(key, value);
    }

    public String getMetaInfo(String key) {
        return mMetaInfo.getString(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(mMetaInfo);
    }

    public static final Parcelable.Creator<DtcpIpCdsInfo> CREATOR =
            new Parcelable.Creator<DtcpIpCdsInfo>() {
        @Override
        public DtcpIpCdsInfo createFromParcel(Parcel in) {
            return new DtcpIpCdsInfo(in);
        }

        @Override
        public DtcpIpCdsInfo[] newArray(int size) {
            return new DtcpIpCdsInfo[size];
        }
    };
}
