/*
 * Registers a phone-state listener for a bitmask of event types.
 */
package com.sonyericsson.dlna.common.stub;

import android.telephony.PhoneStateListener;

public interface TelephonyManagerEx {
    public void listen(PhoneStateListener listener, int events);
}
