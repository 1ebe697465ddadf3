/*
 * Defines a binder interface of seventeen player operations, each addressed to one player instance
 * by an int iid, together with the Stub and Proxy that carry them across processes. A client turns
 * a binder into an IDmrPlayer through Stub.asInterface, which returns the local Stub when the
 * binder lives in the same process and otherwise wraps it in Proxy. Each Proxy method writes the
 * interface token, the iid and the arguments into a pooled Parcel, sends it with that method's
 * transaction code, rethrows any remote exception and reads the result. On the serving side
 * Stub.onTransact checks the token, reads the arguments in the same order, calls the
 * implementation and writes the status and result back.
 */
package com.draratro.huey.dlna.dmr.player;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder that a player app serves to HueyRendererHandler (action com.draratro.huey.dlna.dmr.player),
 * one player instance per iid. Events come back through IDmrPlayerCallback. Stub runs in the
 * player; Proxy marshals the calls.
 */
public interface IDmrPlayer extends IInterface {

    /**
     * The callback crosses the binder as a strong binder reference, and a null cb is written as a
     * null binder.
     */
    public void registerCallback(int iid, IDmrPlayerCallback cb) throws RemoteException;
    public void unregisterCallback(int iid, IDmrPlayerCallback cb) throws RemoteException;
    public int getPlayerCapabilities(int iid) throws RemoteException;
    /**
     * uri and metadata travel as plain strings in that order after iid; either may be null, since
     * Parcel.writeString accepts null.
     */
    public void setDataSource(int iid, String uri, String metadata) throws RemoteException;
    public void setNextDataSource(int iid, String uri, String metadata) throws RemoteException;
    public int getCurrentPosition(int iid) throws RemoteException;
    public boolean getMute(int iid) throws RemoteException;
    /**
     * The interface fixes only the wire form of the state, a bare int.
     */
    public int getState(int iid) throws RemoteException;
    public void pause(int iid) throws RemoteException;
    /**
     * msec is an int, so the largest reachable offset is Integer.MAX_VALUE, 2147483647 ms, about
     * 24.8 days.
     */
    public void seekTo(int iid, int msec) throws RemoteException;
    public void setMute(int iid, boolean mute) throws RemoteException;
    /**
     * Left and right are two separate floats, written by Proxy and read by Stub in that order.
     */
    public void setVolume(int iid, float leftVolume, float rightVolume) throws RemoteException;
    public void start(int iid) throws RemoteException;
    public void stop(int iid) throws RemoteException;
    /**
     * which is passed through as an int after iid, and a float comes back.
     */
    public float getVolume(int iid, int which) throws RemoteException;
    public String availablePlaySpeed(int iid) throws RemoteException;
    /**
     * speedSpec may be null on the wire; the implementation's int result is returned as is.
     */
    public int setPlaySpeed(int iid, String speedSpec) throws RemoteException;

    /**
     * Subclasses supply the seventeen methods; Stub adds the binder plumbing that decodes incoming
     * transactions and calls them.
     */
    abstract class Stub extends Binder implements IDmrPlayer {
        /**
         * Every Proxy call writes this string as its interface token and every onTransact case
         * checks it with enforceInterface, so both processes must agree on it exactly.
         */
        private static final String DESCRIPTOR = "com.draratro.huey.dlna.dmr.player.IDmrPlayer";

        /**
         * These codes are wire protocol: new methods take the next offset.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
        /**
         * Proxy and onTransact must use the same constant for each method: a transaction sent with
         * FIRST_CALL_TRANSACTION + 9 runs seekTo, so renumbering one side alone sends calls to the
         * wrong method.
         */
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getPlayerCapabilities = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setDataSource = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setNextDataSource = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getCurrentPosition = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getMute = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getState = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_seekTo = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_setMute = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_setVolume = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getVolume = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_availablePlaySpeed = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_setPlaySpeed = IBinder.FIRST_CALL_TRANSACTION + 16;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface hand back the Stub itself to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IDmrPlayer asInterface(IBinder obj) {
            // A null binder yields null, so callers must check the result before use.
            if ((obj == null)) {
                return null;
            }
            // A caller in the same process gets the local object directly, with no parceling;
            // otherwise a proxy wraps the binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IDmrPlayer))) {
                return ((IDmrPlayer) iin);
            }
            return new IDmrPlayer.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, so asBinder returns this for passing across processes.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
            // Each case reads the token, then iid, then the arguments in exactly the order the
            // matching Proxy method writes them; a mismatch shifts every later read.
            switch (code) {
            case Stub.TRANSACTION_registerCallback: {
                // enforceInterface throws SecurityException when the caller's token differs from
                // DESCRIPTOR, so no argument is read from a parcel meant for another interface.
                data.enforceInterface(DESCRIPTOR);
                int iid = data.readInt();
                // The raw binder is converted back into an IDmrPlayerCallback through its
                // Stub.asInterface before it is registered.
                IDmrPlayerCallback cb = IDmrPlayerCallback.Stub.asInterface(data.readStrongBinder());
                this.registerCallback(iid, cb);
                // writeNoException goes first so Proxy's readException finds a clean status; void
                // calls write nothing after it.
                reply.writeNoException();
                return true;
            }

            case Stub.TRANSACTION_unregisterCallback: {
                data.enforceInterface(DESCRIPTOR);
                int iid = data.readInt();
                IDmrPlayerCallback cb = IDmrPlayerCallback.Stub.asInterface(data.readStrongBinder());
                this.unregisterCallback(iid, cb);
                reply.writeNoException();
                return true;
            }

            case Stub.TRANSACTION_getPlayerCapabilities: {
                data.enforceInterface(DESCRIPTOR);
                int iid = data.readInt();
                int _result = this.getPlayerCapabilities(iid);
                reply.writeNoException();
                // The int result follows the no-exception header, matching Proxy's readException
                // then readInt.
                reply.writeInt(_result);
                return true;
            }

            case Stub.TRANSACTION_setDataSource: {
                data.enforceInterface(DESCRIPTOR);
                int iid = data.readInt();
                String uri = data.readString();
                String metadata = data.readString();
                this.setDataSource(iid, uri, metadata);
                reply.writeNoException();
                return true;
            }

            case Stub.TRANSACTION_setNextDataSource: {
                data.enforceInterface(DESCRIPTOR);
                int iid = data.readInt();
                String uri = data.readString();
                String metadata = data.readString();
                this.setNextDataSource(iid, uri, metadata);
                reply.writeNoException();
                return true;
            }

            case Stub.TRANSACTION_getCurrentPosition: {
                data.enforceInterface(DESCRIPTOR);
                int iid = data.readInt();
                int _result = this.getCurrentPosition(iid);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case Stub.TRANSACTION_getMute: {
                data.enforceInterface(DESCRIPTOR);
                int iid = data.readInt();
                boolean _result = this.getMute(iid);
                reply.writeNoException();
                // Booleans travel as ints here: true as 1 and false as 0.
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case Stub.TRANSACTION_getState: {
                data.enforceInterface(DESCRIPTOR);
                int iid = data.readInt();
                int _result = this.getState(iid);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case Stub.TRANSACTION_pause: {
                data.enforceInterface(DESCRIPTOR);
                int iid = data.readInt();
                this.pause(iid);
                reply.writeNoException();
                return true;
            }

            case Stub.TRANSACTION_seekTo: {
                data.enforceInterface(DESCRIPTOR);
                int iid = data.readInt();
                // msec follows iid, matching the order in Proxy.seekTo.
                int msec = data.readInt();
                this.seekTo(iid, msec);
                reply.writeNoException();
                return true;
            }

            case Stub.TRANSACTION_setMute: {
                data.enforceInterface(DESCRIPTOR);
                int iid = data.readInt();
                // Any nonzero int reads as true, though Proxy only ever sends 1 or 0.
                boolean mute = (0 != data.readInt());
                this.setMute(iid, mute);
                reply.writeNoException();
                return true;
            }

            case Stub.TRANSACTION_setVolume: {
                data.enforceInterface(DESCRIPTOR);
                int iid = data.readInt();
                // Left is read before right, the order Proxy.setVolume writes them.
                float leftVolume = data.readFloat();
                float rightVolume = data.readFloat();
                this.setVolume(iid, leftVolume, rightVolume);
                reply.writeNoException();
                return true;
            }

            case Stub.TRANSACTION_start: {
                data.enforceInterface(DESCRIPTOR);
                int iid = data.readInt();
                this.start(iid);
                reply.writeNoException();
                return true;
            }

            case Stub.TRANSACTION_stop: {
                data.enforceInterface(DESCRIPTOR);
                int iid = data.readInt();
                this.stop(iid);
                reply.writeNoException();
                return true;
            }

            case Stub.TRANSACTION_getVolume: {
                data.enforceInterface(DESCRIPTOR);
                int iid = data.readInt();
                // which is read after iid, as Proxy.getVolume writes it.
                int which = data.readInt();
                float _result = this.getVolume(iid, which);
                reply.writeNoException();
                // The float goes back with writeFloat and Proxy reads it with readFloat.
                reply.writeFloat(_result);
                return true;
            }

            case Stub.TRANSACTION_availablePlaySpeed: {
                data.enforceInterface(DESCRIPTOR);
                int iid = data.readInt();
                String _result = this.availablePlaySpeed(iid);
                reply.writeNoException();
                // A null result is written as a null string and comes back as null in Proxy.
                reply.writeString(_result);
                return true;
            }

            case Stub.TRANSACTION_setPlaySpeed: {
                data.enforceInterface(DESCRIPTOR);
                int iid = data.readInt();
                // speedSpec is the only argument after iid; the int result follows the
                // no-exception header.
                String speedSpec = data.readString();
                int _result = this.setPlaySpeed(iid, speedSpec);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            // Answers descriptor queries from the framework.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            }

            // Any other code falls through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: holds the remote binder and turns each interface call into one synchronous
         * transaction.
         */
        private static class Proxy implements IDmrPlayer {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                // The binder is kept as passed; asInterface only builds a Proxy after its null
                // check.
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns the same DESCRIPTOR the Stub enforces.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void registerCallback(int iid, IDmrPlayerCallback cb) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(iid);
                    // A null cb is sent as a null binder reference.
                    _data.writeStrongBinder((cb != null) ? cb.asBinder() : null);
                    // Flags 0 makes this a two-way call: the thread blocks until the Stub has run
                    // registerCallback and replied.
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    // readException rethrows any exception the Stub side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(int iid, IDmrPlayerCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(iid);
                    _data.writeStrongBinder((cb != null) ? cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getPlayerCapabilities(int iid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Declared outside try so the value read inside can be returned after finally has
                // recycled both parcels.
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(iid);
                    mRemote.transact(Stub.TRANSACTION_getPlayerCapabilities, _data, _reply, 0);
                    _reply.readException();
                    // The result is read only after readException, matching the Stub's
                    // header-then-value order.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setDataSource(int iid, String uri, String metadata) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(iid);
                    _data.writeString(uri);
                    _data.writeString(metadata);
                    mRemote.transact(Stub.TRANSACTION_setDataSource, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setNextDataSource(int iid, String uri, String metadata) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(iid);
                    _data.writeString(uri);
                    _data.writeString(metadata);
                    mRemote.transact(Stub.TRANSACTION_setNextDataSource, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getCurrentPosition(int iid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(iid);
                    mRemote.transact(Stub.TRANSACTION_getCurrentPosition, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean getMute(int iid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(iid);
                    mRemote.transact(Stub.TRANSACTION_getMute, _data, _reply, 0);
                    _reply.readException();
                    // Mirrors the 1 or 0 encoding the Stub uses for getMute.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getState(int iid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(iid);
                    mRemote.transact(Stub.TRANSACTION_getState, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void pause(int iid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(iid);
                    mRemote.transact(Stub.TRANSACTION_pause, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void seekTo(int iid, int msec) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(iid);
                    // iid then msec, the order the Stub reads them.
                    _data.writeInt(msec);
                    mRemote.transact(Stub.TRANSACTION_seekTo, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setMute(int iid, boolean mute) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(iid);
                    // true is sent as 1 and false as 0; the Stub treats any nonzero value as true.
                    _data.writeInt(mute ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setMute, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setVolume(int iid, float leftVolume, float rightVolume) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(iid);
                    // Left before right, the order the Stub's setVolume case reads.
                    _data.writeFloat(leftVolume);
                    _data.writeFloat(rightVolume);
                    mRemote.transact(Stub.TRANSACTION_setVolume, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void start(int iid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(iid);
                    mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stop(int iid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(iid);
                    mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public float getVolume(int iid, int which) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                float _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(iid);
                    // which follows iid, as the Stub's getVolume case expects.
                    _data.writeInt(which);
                    mRemote.transact(Stub.TRANSACTION_getVolume, _data, _reply, 0);
                    _reply.readException();
                    // readFloat pairs with the Stub's writeFloat.
                    _result = _reply.readFloat();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String availablePlaySpeed(int iid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(iid);
                    mRemote.transact(Stub.TRANSACTION_availablePlaySpeed, _data, _reply, 0);
                    _reply.readException();
                    // This is null when the implementation returned null.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setPlaySpeed(int iid, String speedSpec) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(iid);
                    // speedSpec follows iid and may be null.
                    _data.writeString(speedSpec);
                    mRemote.transact(Stub.TRANSACTION_setPlaySpeed, _data, _reply, 0);
                    _reply.readException();
                    // The int result is read after the status header, matching the Stub's
                    // writeNoException then writeInt.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
