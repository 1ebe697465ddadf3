/*
 * Operations on the media server service, each declaring RemoteException. IDlnaDmsServiceExImpl
 * forwards every call to the binder currently held by DlnaDmsServiceUtil.
 */
package com.sonyericsson.dlna.server.wrapper;

public interface IDlnaDmsServiceEx {
    public void updateID() throws android.os.RemoteException;

    public int setFN(String name) throws android.os.RemoteException;

    public int getRegMode() throws android.os.RemoteException;

    public void setRegMode(int mode) throws android.os.RemoteException;

    public int getClientCount(int state) throws android.os.RemoteException;

    /**
     * Client records travel as byte arrays in both directions, and their layout is not defined
     * here.
     */
    public byte[] getClientInfo(int state, int index) throws android.os.RemoteException;

    public int removeClient(byte[] client) throws android.os.RemoteException;

    public int updateClient(byte[] client) throws android.os.RemoteException;
}
