package com.sonyericsson.dlna.server.wrapper;

import com.draratro.huey.dlna.IDlnaDmsService;
import com.sonyericsson.dlna.common.DlnaDmsServiceUtil;

class IDlnaDmsServiceExImpl implements IDlnaDmsServiceEx {

    /**
     * Read once in the constructor and never refreshed.
     */
    private IDlnaDmsService mService = null;

    /**
     * If DlnaDmsServiceUtil.sDlnaDmsService is null at this point, every method later throws
     * NullPointerException. Create this object only after that field is set.
     */
    IDlnaDmsServiceExImpl() {
        mService = (IDlnaDmsService) DlnaDmsServiceUtil.sDlnaDmsService;
    }

    public void updateID() throws android.os.RemoteException {
        mService.updateID();
    }

    public int setFN(String name) throws android.os.RemoteException {
        return mService.setFN(name);
    }

    public int getRegMode() throws android.os.RemoteException {
        return mService.getRegMode();
    }

    public void setRegMode(int mode) throws android.os.RemoteException {
        mService.setRegMode(mode);
    }

    public int getClientCount(int state) throws android.os.RemoteException {
        return mService.getClientCount(state);
    }

    public byte[] getClientInfo(int state, int index) throws android.os.RemoteException {
        return mService.getClientInfo(state, index);
    }

    public int removeClient(byte[] client) throws android.os.RemoteException {
        return mService.removeClient(client);
    }

    public int updateClient(byte[] client) throws android.os.RemoteException {
        return mService.updateClient(client);
    }
}
