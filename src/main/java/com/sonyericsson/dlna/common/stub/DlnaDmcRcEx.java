/*
 * Abstraction for per-channel volume and mute, where every call returns an int.
 * VOLUME_CHANNEL_MASTER holds the name of the UPnP RenderingControl master channel.
 */
package com.sonyericsson.dlna.common.stub;

public interface DlnaDmcRcEx {

    public static final String VOLUME_CHANNEL_MASTER = "Master";

    /**
     * @see com.draratro.huey.dlna.DlnaDmcRc#getVolume(String)
     */
    public int getVolume(String channel);

    /**
     * @see com.draratro.huey.dlna.DlnaDmcRc#setVolume(String, int)
     */
    public int setVolume(String channel, int volume);

    /**
     * @see com.draratro.huey.dlna.DlnaDmcRc#getMute(String)
     */
    public int getMute(String channel);

    /**
     * @see com.draratro.huey.dlna.DlnaDmcRc#setMute(String,
     *      boolean)
     */
    public int setMute(String channel, boolean bMute);
}
