/*
 * Passes each DlnaDmcRcEx call unchanged to a wrapped DlnaDmcRc, so channel names, volume values
 * and int results are neither checked nor translated here.
 */
package com.sonyericsson.dlna.common.stub;

import com.draratro.huey.dlna.DlnaDmcRc;

public class DlnaDmcRcExImpl implements DlnaDmcRcEx {

    private DlnaDmcRc mObj;

    /**
     * No null check, so a null DlnaDmcRc makes every call throw NullPointerException.
     */
    public DlnaDmcRcExImpl(DlnaDmcRc obj) {
        mObj = obj;
    }

    /**
     * @see com.draratro.huey.dlna.DlnaDmcRc#getVolume(String)
     */
    @Override
    public int getVolume(String channel) {
        return mObj.getVolume(channel);
    }

    /**
     * @see com.draratro.huey.dlna.DlnaDmcRc#setVolume(String, int)
     */
    @Override
    public int setVolume(String channel, int volume) {
        // The volume is not range-checked here; the int result comes from the wrapped object.
        return mObj.setVolume(channel, volume);
    }

    /**
     * @see com.draratro.huey.dlna.DlnaDmcRc#getMute(String)
     */
    @Override
    public int getMute(String channel) {
        // Mute comes back as an int, not a boolean, exactly as the wrapped call returns it.
        return mObj.getMute(channel);
    }

    /**
     * @see com.draratro.huey.dlna.DlnaDmcRc#setMute(String,
     *      boolean)
     */
    @Override
    public int setMute(String channel, boolean bMute) {
        return mObj.setMute(channel, bMute);
    }

}
