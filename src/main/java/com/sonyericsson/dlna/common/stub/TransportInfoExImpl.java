/*
 * Returns the wrapped TransportInfo's state code unchanged, with no mapping and no null check.
 */
package com.sonyericsson.dlna.common.stub;

import com.draratro.huey.dlna.TransportInfo;

class TransportInfoExImpl implements TransportInfoEx {
    private TransportInfo mObj;

    TransportInfoExImpl(TransportInfo obj) {
        mObj = obj;
    }

    @Override
    public int getState() {
        return mObj.getState();
    }
}
