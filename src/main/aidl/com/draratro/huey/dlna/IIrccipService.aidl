package com.draratro.huey.dlna;

import com.draratro.huey.dlna.ClientInfo;

/**
 * Binder of IrccipService, the phone's IRCC-IP device.
 */
interface IIrccipService {
    int GetPluginInfo();
    void start();
    void stop();
    int getStatus();
    String getFN();
    int setFN(String friendlyName);
    String getNwIf();
    int setNwIf(String ifName);
    int getRegMode();
    void setRegMode(int regMode);
    int getClientCount(int regMode);
    ClientInfo getClientInfo(int regMode, int num);
    int addClient(in ClientInfo client);
    int removeClient(in ClientInfo client);
    int updateClient(in ClientInfo client);
    int setPluginProperty(String key, String value);
}
