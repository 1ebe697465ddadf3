/*
 * Reports a party device's current state: its listeners, mode, song setting and state, plus
 * session and singer identifiers, all using DlnaDmcParty's own enum types.
 */
package com.sonyericsson.dlna.common.stub;

import com.draratro.huey.dlna.DlnaDmcParty;

import java.util.List;

public interface PartyDeviceStateEx {

    public List<String> getListenerList();

    public int getNumberOfListeners();

    public DlnaDmcParty.PartyMode getPartyMode();

    public DlnaDmcParty.PartySong getPartySong();

    public DlnaDmcParty.PartyState getPartyState();

    public String getSessionId();

    public String getSingerSessionId();

    public String getSingerUuid();
}
