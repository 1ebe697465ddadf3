package com.sonyericsson.dlna.server;

import com.sonyericsson.dlna.server.ClientInfoHolder;

/**
 * Binder of DlnaDmsServerConnectionService: starts and stops the phone's media server and manages
 * its client list. Bound by DMSMainActivity, ClientManagerActivity, DlnaNfcHandoverProxyService
 * and the push service.
 */
interface IDlnaDmsServerConnectionService {
    void start();
    void restart();
    boolean stop();
    int getServerState();
    void setFriendlyName(String friendlyName);
    List getDlnaClientList(int accessMode);
    void cancelNotification(String macAddress);
    List<ClientInfoHolder> getClientInfoHolderList();
    List<ClientInfoHolder> getPendingClientInfoHolderList();
    void removeClientInfoHolder(in ClientInfoHolder clientInfoHolder);
    boolean updateClientInfoHolder(in ClientInfoHolder clientInfoHolder, boolean forceSave);
    boolean canUpdateClientInfoHolder(in ClientInfoHolder clientInfoHolder);
    void setStreamingServerEnabled(boolean enabled);
    void setMacAddress(String macAddress);
}
