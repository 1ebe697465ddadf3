/*
 * Passes listen straight to a wrapped TelephonyManager; calling it again with the same listener
 * and LISTEN_NONE stops the updates.
 */
package com.sonyericsson.dlna.common.stub;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class TelephonyManagerExImpl implements TelephonyManagerEx {

    private TelephonyManager mObj;

    public TelephonyManagerExImpl(TelephonyManager obj) {
        mObj = obj;
    }

    @Override
    public void listen(PhoneStateListener listener, int events) {
        mObj.listen(listener, events);
    }
}
