package com.sonyericsson.dlna.hueyplugin;

/**
 * Protocol info and resolution of a resource.
 */
public class SemcResAttrs {
    public String mProtocolInfo;
    public String mResolution;

    public SemcResAttrs(String protocolInfo, String resolution) {
        // Fields are public and mutable. Values, including null, are kept as given.
        mProtocolInfo = protocolInfo;
        mResolution = resolution;
    }
}
