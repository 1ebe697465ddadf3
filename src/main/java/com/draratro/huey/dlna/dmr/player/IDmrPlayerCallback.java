/*
 * A Binder interface through which the player service pushes events to clients, in the usual AIDL
 * shape. Stub is the receiving side: it unmarshals an incoming transaction by its code and calls
 * the matching method, which the client implements. Proxy is the sending side: it writes the
 * interface token and arguments into a Parcel and sends a one-way transaction, so the sender
 * neither waits nor gets a reply. asInterface chooses between them, returning the local Stub for a
 * binder in the same process and wrapping any other binder in a Proxy. The order in which Proxy
 * writes arguments must match the order in which onTransact reads them.
 */
package com.draratro.huey.dlna.dmr.player;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDmrPlayerCallback extends IInterface {

    public void onError(int iid, int errno, String msg) throws RemoteException;
    public void onChange(int iid, String uri) throws RemoteException;
    public void onCompletion(int iid, String uri) throws RemoteException;
    public void onState(int iid, int state) throws RemoteException;

    abstract class Stub extends Binder implements IDmrPlayerCallback {
        /**
         * Written by Proxy as the interface token and checked by enforceInterface, so both ends
         * must use the same string.
         */
        private static final String DESCRIPTOR = "com.draratro.huey.dlna.dmr.player.IDmrPlayerCallback";

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order; both ends must agree,
         * since reordering shifts every code.
         */
        static final int TRANSACTION_onError       = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onChange      = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onCompletion  = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onState       = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Lets queryLocalInterface find this object, which is how asInterface skips the Proxy
            // in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null.
         */
        public static IDmrPlayerCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IDmrPlayerCallback))) {
                return ((IDmrPlayerCallback) iin);
            }
            return new IDmrPlayerCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
            switch (code) {
            case Stub.TRANSACTION_onError: {
                // Throws SecurityException if the parcel's token is not this DESCRIPTOR.
                data.enforceInterface(DESCRIPTOR);
                int iid      = data.readInt();
                int errno    = data.readInt();
                String msg   = data.readString();
                this.onError(iid, errno, msg);
                // Nothing is written to reply because Proxy sends one-way calls without a reply
                // parcel.
                return true;
            }

            case Stub.TRANSACTION_onChange: {
                data.enforceInterface(DESCRIPTOR);
                int iid  = data.readInt();
                String uri = data.readString();
                this.onChange(iid, uri);
                return true;
            }

            case Stub.TRANSACTION_onCompletion: {
                data.enforceInterface(DESCRIPTOR);
                int iid  = data.readInt();
                String uri = data.readString();
                this.onCompletion(iid, uri);
                return true;
            }

            case Stub.TRANSACTION_onState: {
                data.enforceInterface(DESCRIPTOR);
                int iid   = data.readInt();
                int state = data.readInt();
                this.onState(iid, state);
                return true;
            }

            // Answers a descriptor query with this interface's name.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            }

            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Wraps a binder from another process; every method marshals its arguments and sends them
         * without waiting.
         */
        private static class Proxy implements IDmrPlayerCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onError(int iid, int errno, String msg) throws RemoteException {
                // Taken from the Parcel pool; the finally block recycles it even if transact
                // throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(iid);
                    _data.writeInt(errno);
                    _data.writeString(msg);
                    // With a null reply and FLAG_ONEWAY the call returns once the transaction is
                    // queued, so exceptions thrown by the client's onError never reach this side.
                    mRemote.transact(Stub.TRANSACTION_onError, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onChange(int iid, String uri) throws RemoteException {
                // Writes the id then the uri, matching the read order in onTransact.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(iid);
                    _data.writeString(uri);
                    mRemote.transact(Stub.TRANSACTION_onChange, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onCompletion(int iid, String uri) throws RemoteException {
                // Writes the id then the uri, matching the read order in onTransact.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(iid);
                    _data.writeString(uri);
                    mRemote.transact(Stub.TRANSACTION_onCompletion, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onState(int iid, int state) throws RemoteException {
                // Writes the id then the state, matching the read order in onTransact.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(iid);
                    _data.writeInt(state);
                    mRemote.transact(Stub.TRANSACTION_onState, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
