/*
 * Stand-in for the DTCP-IP service app's binder interface IDtcpIpServiceInterface (that app can't
 * be had; its service is bound with this class's name as the action). Only the call the app makes
 * is here: startDownload queues download requests. Stub is the service side, Proxy marshals the
 * call for a client in another process.
 */
package com.sonyericsson.dtcpctrl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * asInterface returns the service's own Stub when the binder is in the same process and otherwise
 * wraps it in Proxy. Proxy's startDownload writes the descriptor token and the typed list, and the
 * Stub's onTransact checks that same descriptor before it reads the list back and calls
 * startDownload.
 */
public interface IDtcpIpServiceInterface extends IInterface {

    public void startDownload(List<DtcpIpDownloadParameter> params) throws RemoteException;

    abstract class Stub extends Binder implements IDtcpIpServiceInterface {
        private static final String DESCRIPTOR = "com.sonyericsson.dtcpctrl.IDtcpIpServiceInterface";

        static final int TRANSACTION_startDownload = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IDtcpIpServiceInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDtcpIpServiceInterface) {
                return (IDtcpIpServiceInterface) iin;
            }
            return new IDtcpIpServiceInterface.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == TRANSACTION_startDownload) {
                data.enforceInterface(DESCRIPTOR);
                List<DtcpIpDownloadParameter> params =
                        data.createTypedArrayList(DtcpIpDownloadParameter.CREATOR);
                this.startDownload(params);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDtcpIpServiceInterface {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void startDownload(List<DtcpIpDownloadParameter> params)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedList(params);
                    mRemote.transact(TRANSACTION_startDownload, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
