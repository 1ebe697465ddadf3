package com.sonyericsson.dlna.rendererpicker;

/**
 * This class is holding information of a renderer (DMR) on the network.
 */
public class RendererInfo {

    private String mUdn;

    private String mFriendlyName;

    private String mModelName;

    private String mIconUrl;

    private boolean mPartySupported;

    private String mMac;

    private String mIp;

    public String getUdn() {
        return mUdn;
    }

    public void setUdn(String udn) {
        mUdn = udn;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        mFriendlyName = friendlyName;
    }

    public String getModelName() {
        return mModelName;
    }

    public void setModelName(String modelName) {
        mModelName = modelName;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    public boolean isPartySupported() {
        return mPartySupported;
    }

    public void setPartySupported(boolean partySupported) {
        mPartySupported = partySupported;
    }

    /** @return MAC address as the renderer row holds it */
    public String getMac() {
        return mMac;
    }

    public void setMac(String mac) {
        mMac = mac;
    }

    /** @return the renderer's host address ("ip" or "ip:port") */
    public String getIp() {
        return mIp;
    }

    public void setIp(String ip) {
        mIp = ip;
    }
}
