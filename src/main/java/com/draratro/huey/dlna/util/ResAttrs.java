/*
 * Holds one resource's DLNA protocol-info string and its optional "widthxheight" resolution, or
 * null when none is known.
 */
package com.draratro.huey.dlna.util;

public class ResAttrs {
    public String mProtocolInfo;
    public String mResolution;

    public ResAttrs(String protocolInfo, String resolution) {
        mProtocolInfo = protocolInfo;
        mResolution = resolution;
    }
}
