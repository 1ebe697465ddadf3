package com.draratro.huey.dlna;

/**
 * Binder of DlnaDmsService, the phone's own media server. Structured values (CdsInfo,
 * ClientInfo) cross as their toByteArray() blobs.
 */
interface IDlnaDmsService {
    int setCDSObject(in byte[] cdsInfoOfFixedContainer);
    void start();
    void stop();
    int getStatus();
    void updateID();
    String getUDN();
    int setUDN(String udn);
    String getFN();
    int setFN(String friendlyName);
    String getNwIf();
    int setNwIf(String ifName);
    int getRegMode();
    void setRegMode(int regMode);
    int getClientCount(int regMode);
    byte[] getClientInfo(int regMode, int index);
    int addClient(in byte[] clientInfo);
    int removeClient(in byte[] clientInfo);
    int updateClient(in byte[] clientInfo);
    int setPluginProperty(String key, String value);
}
