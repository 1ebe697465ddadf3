package com.draratro.huey.dlna;

import com.draratro.huey.dlna.ClientInfo;
import com.draratro.huey.dlna.HueyNacAccessNotifyInfo;
import com.draratro.huey.dlna.StateVar;

/**
 * Binder of DlnaDmrService, the phone's own media renderer.
 */
interface IDlnaDmrService {
    void start();
    void stop();
    int getStatus();
    String getUDN();
    int setUDN(String udn);
    String getFN();
    int setFN(String friendlyName);
    String getNwIf();
    int setNwIf(String ifName);
    int getRegMode();
    void setRegMode(int regMode);
    int getClientCount(int mode);
    ClientInfo getClientInfo(int mode, int no);
    int addClient(in ClientInfo ptr);
    int removeClient(in ClientInfo ptr);
    int updateClient(in ClientInfo ptr);
    HueyNacAccessNotifyInfo getLastAccessControlPoint();
    StateVar[] getStateVariables(int serviceType, int instanceID);
    int setPluginProperty(String prop, String value);
}
