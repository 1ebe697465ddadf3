/*
 * Wraps a ClientInfo record with a pending flag and two timestamps, and moves it between three
 * forms. These are a Parcel for passing across processes or intents, a newline-joined string that
 * stringToClientInfo parses back, and a byte array produced by ClientInfo itself. Equality and
 * hashing both go through the string form, and compareTo orders holders by mode and recency. Most
 * getters tolerate a missing ClientInfo by returning null or -1, and the field setters create an
 * empty one on demand.
 */
package com.sonyericsson.dlna.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.huey.dlna.ClientInfo;

import java.util.Calendar;

public class ClientInfoHolder implements Parcelable, Comparable<ClientInfoHolder> {

    /**
     * Positions of each field in the toString form; stringToClientInfo reads them back by these
     * indices, so both must change together.
     */
    private static final int PARAM_INDEX_FRIENDLY_NAME = 0;
    private static final int PARAM_INDEX_AV_CLIENT_INFO = 1;
    private static final int PARAM_INDEX_MAC_ADDRESS = 2;
    private static final int PARAM_INDEX_IP_ADDRESS = 3;
    private static final int PARAM_INDEX_MODE_FLAG = 4;
    private static final int PARAM_INDEX_LAST_NOTIFIED_DATE = 5;
    private static final int PARAM_INDEX_IS_PENDING = 6;
    private static final int PARAM_INDEX_LAST_PERMISSION_CHANGED_DATE = 7;

    /**
     * A valid string has exactly this many newline-separated parts; the same number also serves as
     * a cheap minimum length check before splitting.
     */
    private static final int PARAM_LENGTH = 8;

    private static final int HASH_INITIAL_VALUE = 19;
    private static final int HASH_BASE_VALUE = 31;

    private static final String DELIMITER = "\n";
    private static final String REPLACEMENT = " ";

    private ClientInfo mClientInfo;
    private long mLastNotifiedDate = 0L;
    private long mLastPermissionChangedDate = 0L;
    /**
     * Defaults to pending; only setPending, the full constructor, or a parsed or parcelled value
     * changes it.
     */
    private boolean mIsPending = true;

    public ClientInfoHolder() {
    }

    public ClientInfoHolder(ClientInfo clientInfo) {
        mClientInfo = clientInfo;
    }

    public ClientInfoHolder(int mode, String macAddress,
                            String ipAddress, String friendlyName,
                            String avClientInfo, long lastNotificationDate,
                            boolean isPending, long lastPermissionChangedDate) {
        mClientInfo = new ClientInfo(mode, macAddress, ipAddress, friendlyName, avClientInfo);
        mLastNotifiedDate = lastNotificationDate;
        mIsPending = isPending;
        mLastPermissionChangedDate = lastPermissionChangedDate;
    }

    protected ClientInfoHolder(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A missing ClientInfo is written as an empty one so the fields after it stay at the
        // positions readFromParcel expects.
        ClientInfo clientInfo = mClientInfo != null ? mClientInfo : new ClientInfo();
        clientInfo.writeToParcel(dest, flags);
        dest.writeLong(mLastNotifiedDate);
        // The flag is inverted on the wire: 0 means pending and 1 means not pending;
        // readFromParcel undoes this.
        dest.writeInt(mIsPending ? 0 : 1);
        dest.writeLong(mLastPermissionChangedDate);
    }

    public void readFromParcel(Parcel in) {
        // Reads in exactly the order writeToParcel wrote: ClientInfo, notified date, pending flag,
        // permission date.
        mClientInfo = ClientInfo.CREATOR.createFromParcel(in);
        mLastNotifiedDate = in.readLong();
        mIsPending = in.readInt() == 0;
        mLastPermissionChangedDate = in.readLong();
    }

    public static final Parcelable.Creator<ClientInfoHolder> CREATOR = new Parcelable.Creator<ClientInfoHolder>() {
        public ClientInfoHolder createFromParcel(Parcel in) {
            return new ClientInfoHolder(in);
        }

        public ClientInfoHolder[] newArray(int size) {
            return new ClientInfoHolder[size];
        }
    };

    public static ClientInfo blob2ClientInfo(byte[] in) {
        return ClientInfo.blob2ClientInfo(in);
    }

    public byte[] toByteArray() {
        return mClientInfo == null ? null : mClientInfo.toByteArray();
    }

    @Override
    public String toString() {
        // Eight fields in PARAM_INDEX order joined by newlines; a null string field appears as the
        // text null, and with no ClientInfo the result is empty.
        return mClientInfo == null ? ""
                : mClientInfo.getFriendlyName() + DELIMITER + mClientInfo.getAvClientInfo() + DELIMITER
                        + mClientInfo.getMacAddress() + DELIMITER + mClientInfo.getIpAddress() + DELIMITER
                        + mClientInfo.getModeFlag() + DELIMITER + mLastNotifiedDate + DELIMITER + mIsPending + DELIMITER
                        + mLastPermissionChangedDate;
    }

    public static ClientInfoHolder stringToClientInfo(String infoStr) {
        ClientInfoHolder clientInfo = null;
        // Returns null on null input, fewer than eight characters, a part count other than eight,
        // or an unparsable mode or date. For example, name, info, mac, ip, 0, 1000, true, 0 on
        // separate lines yields mode 0, notified date 1000 and pending true; any pending text
        // other than true, ignoring case, reads as false.
        if (infoStr != null && infoStr.length() >= PARAM_LENGTH) {
            String[] infos = infoStr.split(DELIMITER);
            if (infos.length == PARAM_LENGTH) {
                try {
                    clientInfo = new ClientInfoHolder(Integer.parseInt(
                            infos[PARAM_INDEX_MODE_FLAG]),
                            infos[PARAM_INDEX_MAC_ADDRESS],
                            infos[PARAM_INDEX_IP_ADDRESS],
                            infos[PARAM_INDEX_FRIENDLY_NAME],
                            infos[PARAM_INDEX_AV_CLIENT_INFO],
                            Long.parseLong(infos[PARAM_INDEX_LAST_NOTIFIED_DATE]),
                            Boolean.parseBoolean(infos[PARAM_INDEX_IS_PENDING]),
                            Long.parseLong(infos[PARAM_INDEX_LAST_PERMISSION_CHANGED_DATE]));
                } catch (NumberFormatException e) {
                }
            }
        }

        return clientInfo;
    }

    public String getAvClientInfo() {
        return mClientInfo == null ? null : mClientInfo.getAvClientInfo();
    }

    public void setAvClientInfo(String avClientInfo) {
        if (mClientInfo == null) {
            mClientInfo = new ClientInfo();
        }
        mClientInfo.setAvClientInfo(avClientInfo);
    }

    public String getFriendlyName() {
        return mClientInfo == null ? null : mClientInfo.getFriendlyName();
    }

    public void setFriendlyName(String friendlyName) {
        if (mClientInfo == null) {
            mClientInfo = new ClientInfo();
        }

        // Newlines would add parts to the toString form and make stringToClientInfo reject it, so
        // they become spaces.
        if (friendlyName != null && friendlyName.indexOf(DELIMITER) >= 0) {
            friendlyName = friendlyName.replaceAll(DELIMITER, REPLACEMENT);
        }

        mClientInfo.setFriendlyName(friendlyName);
    }

    public String getIpAddress() {
        return mClientInfo == null ? null : mClientInfo.getIpAddress();
    }

    public void setIpAddress(String ipAddress) {
        if (mClientInfo == null) {
            mClientInfo = new ClientInfo();
        }
        mClientInfo.setIpAddress(ipAddress);
    }

    public String getMacAddress() {
        return mClientInfo == null ? null : mClientInfo.getMacAddress();
    }

    public void setMacAddress(String macAddress) {
        if (mClientInfo == null) {
            mClientInfo = new ClientInfo();
        }
        mClientInfo.setMacAddress(macAddress);
    }

    public int getModeFlag() {
        // Returns -1 without a ClientInfo, which compareTo groups with every mode other than 1.
        return mClientInfo == null ? -1 : mClientInfo.getModeFlag();
    }

    public void setModeFlag(int modeFlag) {
        if (mClientInfo == null) {
            mClientInfo = new ClientInfo();
        }
        mClientInfo.setModeFlag(modeFlag);
    }

    public ClientInfo getClientInfo() {
        return mClientInfo;
    }

    public void setClientInfo(ClientInfo clientInfo) {
        mClientInfo = clientInfo;
    }

    public long getLastNotifiedDate() {
        return mLastNotifiedDate;
    }

    public void updateLastNotifiedDate() {
        // Wall-clock milliseconds since the epoch; compareTo sorts on this value for mode-1
        // holders.
        mLastNotifiedDate = Calendar.getInstance().getTimeInMillis();
    }
    
    public long getLastPermissionChangedDate() {
        return mLastPermissionChangedDate;
    }

    public void updateLastPermissionChangedDate() {
        mLastPermissionChangedDate = Calendar.getInstance().getTimeInMillis();
    }

    public boolean isPending() {
        return mIsPending;
    }

    public void setPending(boolean isPending) {
        mIsPending = isPending;
    }

    @Override
    public boolean equals(Object otherClientInfoholderObject) {
        boolean same = false;
        // Requires this holder to have a ClientInfo; a holder without one is not equal to
        // anything, itself included.
        if (mClientInfo != null && otherClientInfoholderObject != null
                && otherClientInfoholderObject instanceof ClientInfoHolder) {
            ClientInfoHolder otherClientInfo = (ClientInfoHolder) otherClientInfoholderObject;
            // Comparing toString output covers every ClientInfo field it includes, plus the
            // pending state and both dates.
            String original = toString();
            String other = otherClientInfo.toString();
            if (original.equals(other)) {
                same = true;
            }
        }
        return same;
    }

    @Override
    public int hashCode() {
        // Consistent with equals because both use toString; since the dates and flags are mutable,
        // changing a holder stored in a hash-based collection changes its hash.
        return toString().hashCode();
    }

    @Override
    public int compareTo(ClientInfoHolder another) {
        int result = 1; // return positive value this < another

        // Newest first within each group: two mode-1 holders compare by notified date, so dates
        // 200 and 100 give -1 and the 200 one sorts first. All other modes compare by
        // permission-changed date.
        if(getModeFlag() == 1 && another.getModeFlag() == 1) {
            if(getLastNotifiedDate() > another.getLastNotifiedDate()) {
                result = -1; // return negative value this > another
            } else if(getLastNotifiedDate() < another.getLastNotifiedDate()){
                result = 1; // return positive value this < another
            } else {
                result = 0; // return zero this == another
            }
        } else if(getModeFlag() != 1 && another.getModeFlag() != 1) {
            if(getLastPermissionChangedDate() > another.getLastPermissionChangedDate()) {
                result = -1; // return negative value this > another
            } else if(getLastPermissionChangedDate() < another.getLastPermissionChangedDate()){
                result = 1; // return positive value this < another
            } else {
                result = 0; // return zero this == another
            }
        } else {
            // Across groups, the holder whose mode is not 1 always sorts ahead of the mode-1 one.
            if(getModeFlag() != 1) {
                result = -1; // return negative value this > another
            } else {
                result = 1; // return positive value this < another
            }
        }

       return result;
    }

}
