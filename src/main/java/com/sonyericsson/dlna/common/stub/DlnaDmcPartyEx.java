/*
 * Wraps a DlnaDmcParty. start returns a String, and abort, entry and leave each take a session_id
 * string and return an int. State and device info come back as Ex wrappers.
 */
package com.sonyericsson.dlna.common.stub;

import com.draratro.huey.dlna.DlnaDmcParty;

import java.util.List;

public interface DlnaDmcPartyEx {

    String start(DlnaDmcParty.PartyMode party_mode, List<String> num);

    int abort(String session_id);

    int entry(String session_id, List<String> num);

    int leave(String session_id, List<String> num);

    PartyDeviceStateEx getState();

    PartyDeviceInfoEx getDeviceInfo();
}
