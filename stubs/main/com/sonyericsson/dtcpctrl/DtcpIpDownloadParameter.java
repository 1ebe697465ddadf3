/*
 * Stand-in for the DTCP-IP service app's client class DtcpIpDownloadParameter (that app can't be
 * had): one download request for IDtcpIpServiceInterface.startDownload. contentUri is the
 * recorder's DTCP-IP resource URL, dirPath the folder to save into, udn and itemId name the
 * recorder and its CDS object, cdsInfo the programme's metadata; the flags are boolean options
 * of the request.
 */
package com.sonyericsson.dtcpctrl;

import android.os.Parcel;
import android.os.Parcelable;

public class DtcpIpDownloadParameter implements Parcelable {

    public enum BooleanArrayType {
        /** Ask the recorder to update its copy count ("move") when the transfer ends. */
        UPDATE_TRANSFER
    }

    public String contentUri;

    public String dirPath;

    public String udn;

    public String itemId;

    public DtcpIpCdsInfo cdsInfo;

    private final boolean[] mFlags = new boolean[BooleanArrayType.values().length];

    public DtcpIpDownloadParameter() {
    }

    private DtcpIpDownloadParameter(Parcel in) {
        contentUri = in.readString();
        dirPath = in.readString();
        udn = in.readString();
        itemId = in.readString();
        cdsInfo = in.readParcelable(DtcpIpCdsInfo.class.getClassLoader());
        in.readBooleanArray(mFlags);
    }

    public void setFlag(BooleanArrayType type, boolean value) {
        mFlags[type.ordinal()] = value;
    }

    public boolean getFlag(BooleanArrayType type) {
        return mFlags[type.ordinal()];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(contentUri);
        dest.writeString(dirPath);
        dest.writeString(udn);
        dest.writeString(itemId);
        dest.writeParcelable(cdsInfo, flags);
        dest.writeBooleanArray(mFlags);
    }

    public static final Parcelable.Creator<DtcpIpDownloadParameter> CREATOR =
            new Parcelable.Creator<DtcpIpDownloadParameter>() {
        @Override
        public DtcpIpDownloadParameter createFromParcel(Parcel in) {
            return new DtcpIpDownloadParameter(in);
        }

        @Override
        public DtcpIpDownloadParameter[] newArray(int size) {
            return new DtcpIpDownloadParameter[size];
        }
    };
}
