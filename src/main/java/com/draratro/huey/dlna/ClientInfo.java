package com.draratro.huey.dlna;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ClientInfo stores information about a client device.
 * 
 */
public final class ClientInfo implements Parcelable {
    private static final String TAG = "Huey";
    
    /**
     * These access mode values are public constants. ACCESS_MODE_ALL sits outside the 0 to 2 range
     * of the others.
     */
    public static final int ACCESS_MODE_ALLOWED = 0;
    public static final int ACCESS_MODE_PENDING = 1;
    public static final int ACCESS_MODE_DENIED = 2;
    public static final int ACCESS_MODE_ALL = 100;
    
    public static final int REGISTER_MODE_AUTO = 0;
    public static final int REGISTER_MODE_MANUAL = 1;
    
    static final int IP_ADDRESS_LEN = 16;
    static final int MAC_ADDRESS_LEN = 17;
    static final int X_PHYSICAL_UNIT_INFO_LEN = 128;
    static final int AV_CLIENT_INFO_LEN = 256;

    static final int MAX_PENDING_CLIENTS = 64;
    static final int MAX_DENIED_CLIENTS = 64;
    static final int MAX_ALLOWED_CLIENTS = 16;
    
    /**
     * No method here range-checks mModeFlag. The public constructors turn null strings into empty
     * ones, but the setters and the Parcel constructor store whatever they receive, so getters may
     * return null.
     */
    private int mModeFlag;
    private String mMacAddress;
    private String mIpAddress;
    private String mXPhysicalUnitInfo;
    private String mAvClientInfo;
    
    /**
     * ClientInfo constructor.
     */
    public ClientInfo() {
        super();
        mModeFlag = 0;
        // Every string starts non-null, which the copy constructor depends on.
        mMacAddress = new String("");
        mIpAddress = new String("");
        mXPhysicalUnitInfo = new String("");
        mAvClientInfo = new String("");
    }

    /**
     * ClientInfo constructor.
     * 
     * @param modeFlag Mode flag
     * @param macAddress MAC adress
     * @param ipAddress IP address
     * @param xPhysicalUnitInfo X_PhysicalUnitInfo
     * @param avClientInfo X_AV-ClientInfo
     */
    public ClientInfo(int modeFlag, String macAddress, String ipAddress,
                      String xPhysicalUnitInfo, String avClientInfo) {
        super();
        mModeFlag = modeFlag;
        // A null argument becomes an empty string, so every string field is non-null after this
        // constructor.
        if(macAddress != null) {
            mMacAddress = new String(macAddress);
        } else {
            mMacAddress = new String("");
        }
        if(ipAddress != null) {
            mIpAddress = new String(ipAddress);
        } else {
            mIpAddress = new String("");
        }
        if(xPhysicalUnitInfo != null) {
            mXPhysicalUnitInfo = new String(xPhysicalUnitInfo);
        } else {
            mXPhysicalUnitInfo = new String("");
        }
        
        if(avClientInfo != null) {
            mAvClientInfo = new String(avClientInfo);
        } else {
            mAvClientInfo = new String("");
        }
    }
	
    /**
     * Constructor.
     * 
     * @param in Instance.
     */
    public ClientInfo(ClientInfo in) {
        // Throws NullPointerException if any string in the source is null, for example after a
        // setter received null or a null was read from a Parcel.
        super();
        mModeFlag = in.mModeFlag;
        mMacAddress = new String(in.mMacAddress);
        mIpAddress = new String(in.mIpAddress);
        mXPhysicalUnitInfo = new String(in.mXPhysicalUnitInfo);
        mAvClientInfo = new String(in.mAvClientInfo);
    }

    /**
     * Constructor.
     * 
     * @param in Parcel instance
     */
    private ClientInfo(Parcel in) {
        // The order must match writeToParcel exactly: the int first, then the four strings in the
        // same sequence. readString returns null where null was written.
        mModeFlag = in.readInt();
        mMacAddress = in.readString();
        mIpAddress = in.readString();
        mXPhysicalUnitInfo = in.readString();
        mAvClientInfo = in.readString();
    }
	
    /**
     * Free instance.
     */
    private void free() {
        mMacAddress = null;
        mIpAddress = null;
        mXPhysicalUnitInfo = null;
        mAvClientInfo = null;
    }

    /**
     * Get mode flag.
     * 
     * @return int
     */
    public final int getModeFlag() {
        return mModeFlag;
    }
    
    /**
     * Set mode flag.
     * 
     * @param modeFlag int
     */
    public final void setModeFlag(int modeFlag) {
        mModeFlag = modeFlag;
    }

    /**
     * Get MAC adddress.
     * 
     * @return String
     */
    public final String getMacAddress() {
        return mMacAddress;
    }

    /**
     * Set MAC address.
     * 
     * @param macAddress String
     */
    public final void setMacAddress(String macAddress) {
        mMacAddress = macAddress;
    }

    /**
     * Get IP address.
     * 
     * @return String
     */
    public final String getIpAddress() {
        return mIpAddress;
    }
    
    /**
     * Set IP address.
     * 
     * @param ipAddress String
     */
    public final void setIpAddress(String ipAddress) {
        mIpAddress = ipAddress;
    }

    /**
     * Get friendly name.
     * 
     * @return String
     */
    public final String getFriendlyName() {
        // The friendly name is kept in mXPhysicalUnitInfo, the same field the constructors fill
        // from xPhysicalUnitInfo.
        return mXPhysicalUnitInfo;
    }

    /**
     * Set friendly name.
     * 
     * @param xPhysicalUnitInfo String
     */
    public final void setFriendlyName(String xPhysicalUnitInfo) {
        mXPhysicalUnitInfo = xPhysicalUnitInfo;
    }

    /**
     * Get X_AV-ClientInfo.
     * 
     * @return String
     */
    public final String getAvClientInfo() {
        return mAvClientInfo;
    }

    /**
     * Set X_AV-ClientInfo.
     * 
     * @param xAvClientInfo String
     */
    public final void setAvClientInfo(String xAvClientInfo) {
        mAvClientInfo = xAvClientInfo;
    }

    /**
     * Write to parcel.
     * 
     * @param out Parcel instance.
     * @param flags Can be android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE
     */
    public final void writeToParcel(Parcel out, int flags) {
        // The Parcel constructor reads this layout back field by field, so adding or reordering a
        // field means changing both.
        out.writeInt(mModeFlag);
        out.writeString(mMacAddress);
        out.writeString(mIpAddress);
        out.writeString(mXPhysicalUnitInfo);
        out.writeString(mAvClientInfo);
    }

    /**
     * Describe contents.
     * 
     * @return int
     */
    public final int describeContents() {
        return 0;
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
     * @param buf Source byte array.
     * @return ClientInfo instance.
     */
    public static ClientInfo blob2ClientInfo(byte[] buf) {
        Parcel p = Parcel.obtain();
        ClientInfo n;

        // buf must come from toByteArray. unmarshall leaves the position at the end, so it is
        // rewound before reading.
        p.unmarshall(buf, 0, buf.length);
        p.setDataPosition(0);
        n = new ClientInfo(p);
        p.recycle();

        return n;
    }

    public static final Parcelable.Creator<ClientInfo> CREATOR = new Parcelable.Creator<ClientInfo>() {

        /**
         * Create instance from parcel.
         * 
         * @return ClientInfo instance.
         * @param in Parcel instance.
         */
        public ClientInfo createFromParcel(Parcel in) {
            return new ClientInfo(in);
        }

        /**
         * Create array.
         * 
         * @return ClientInfo[] instance.
         * @param size Array size.
         */
        public ClientInfo[] newArray(int size) {
            return new ClientInfo[size];
        }
    };
}
