package com.sonyericsson.dlna.server.wrapper;

import com.draratro.huey.dlna.IDlnaDmsService;
import com.sonyericsson.dlna.common.DlnaDmsServiceUtil;

class IDlnaDmsServiceExImpl implements IDlnaDmsServiceEx {

    /**
     * The binder of the bound DlnaDmsService, read at each call: the service is unbound and bound
     * again when the server is turned off and on, while this object is cached by the factory.
     * Every method throws NullPointerException while DlnaDmsServiceUtil.sDlnaDmsService is null.
     */
    private static IDlnaDmsService service() {
        return (IDlnaDmsService) DlnaDmsServiceUtil.sDlnaDmsService;
    }

    public void updateID() throws android.os.RemoteException {
        service().updateID();
    }

    public int setFN(String name) throws android.os.RemoteException {
        return service().setFN(name);
    }

    public int getRegMode() throws android.os.RemoteException {
        return service().getRegMode();
    }

    public void setRegMode(int mode) throws android.os.RemoteException {
        service().setRegMode(mode);
    }

    public int getClientCount(int state) throws android.os.RemoteException {
        return service().getClientCount(state);
    }

    public byte[] getClientInfo(int state, int index) throws android.os.RemoteException {
        return service().getClientInfo(state, index);
    }

    public int removeClient(byte[] client) throws android.os.RemoteException {
        return service().removeClient(client);
    }

    public int updateClient(byte[] client) throws android.os.RemoteException {
        return service().updateClient(client);
    }
}
