/*
 * Process-wide store of what the device listing learned about each media server, keyed by UDN:
 * the object ids of its music, video and photo roots and its search capabilities. The item
 * handlers browse from these roots; a server not listed yet is browsed from the CDS root "0".
 */
package com.sonyericsson.dlna.provider;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfoManager {

    private static final String CDS_ROOT = "0";

    private static DeviceInfoManager sInstance = null;

    private final Map<String, DeviceInfo> mDeviceInfos = new HashMap<String, DeviceInfo>();

    public static class DeviceInfo {
        private String mMusicRoot = CDS_ROOT;
        private String mVideoRoot = CDS_ROOT;
        private String mImageRoot = CDS_ROOT;
        private String[] mSearchCapabilities = null;

        public void setMusicRoot(String root) {
            mMusicRoot = root;
        }

        public void setVideoRoot(String root) {
            mVideoRoot = root;
        }

        public void setImageRoot(String root) {
            mImageRoot = root;
        }

        public void setSearchCapabilities(String[] capabilities) {
            mSearchCapabilities = capabilities;
        }
    }

    private DeviceInfoManager() {
    }

    public static synchronized DeviceInfoManager getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceInfoManager();
        }
        return sInstance;
    }

    public synchronized boolean hasDevice(String udn) {
        return mDeviceInfos.containsKey(udn);
    }

    public synchronized void setDeviceInfo(String udn, DeviceInfo info) {
        mDeviceInfos.put(udn, info);
    }

    public synchronized String getMusicRoot(String udn) {
        DeviceInfo info = mDeviceInfos.get(udn);
        return info != null ? info.mMusicRoot : CDS_ROOT;
    }

    public synchronized String getVideoRoot(String udn) {
        DeviceInfo info = mDeviceInfos.get(udn);
        return info != null ? info.mVideoRoot : CDS_ROOT;
    }

    public synchronized String getImageRoot(String udn) {
        DeviceInfo info = mDeviceInfos.get(udn);
        return info != null ? info.mImageRoot : CDS_ROOT;
    }
}
