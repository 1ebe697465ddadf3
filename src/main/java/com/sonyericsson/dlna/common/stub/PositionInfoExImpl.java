/*
 * Forwards both queries to one wrapped PositionInfo and returns its strings unformatted; a null
 * wrapped object makes both throw NullPointerException.
 */
package com.sonyericsson.dlna.common.stub;

import com.draratro.huey.dlna.PositionInfo;

class PositionInfoExImpl implements PositionInfoEx {
    private PositionInfo mObj;

    PositionInfoExImpl(PositionInfo obj) {
        mObj = obj;
    }

    @Override
    public String getRelTime() {
        return mObj.getRelTime();
    }

    @Override
    public String getTrackDuration() {
        return mObj.getTrackDuration();
    }

}
