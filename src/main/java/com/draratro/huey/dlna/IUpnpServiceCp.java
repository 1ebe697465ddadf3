/*
 * Defines the Binder contract of the UPnP control point, with a Stub that the service extends and
 * a Proxy that a client in another process gets from asInterface. Each Proxy call writes the
 * interface token and its arguments into a Parcel, transacts with a fixed code, then reads the
 * exception status and the result from the reply. The Stub's onTransact checks the token, reads
 * the arguments in the same order, calls the implementation and writes status and result back.
 * Most renderer calls take a udn and an instance id and return an int. Both sides must share these
 * codes and argument orders, so a change here has to reach both.
 */
package com.draratro.huey.dlna;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder of UpnpServiceCp, the UPnP control point. Structured results (MediaInfo, TransportInfo,
 * PositionInfo, DmrDeviceCapabilities, TransportSettings, ProtocolInfo, PresetNameList) cross as
 * their toByteArray() blobs. callSoapAction fills resultArray in place, also across processes.
 * Hand-written rather than AIDL because callers use two overloads that only exist on this side:
 * getLastError(String) and the renderer form of callSoapAction; the Stub and the Proxy supply them
 * on top of the transacted methods.
 */
public interface IUpnpServiceCp extends IInterface {

    /**
     * Implemented by the service's Stub subclass; on the client the Proxy turns it into one
     * transaction carrying only the interface name.
     */
    public void setNwInterface(String ifName) throws RemoteException;
    /**
     * timeInSecond crosses before searchTarget; the Proxy and the Stub both keep that order.
     */
    public void refreshDmsList(int timeInSecond, String searchTarget) throws RemoteException;
    public void refreshDmrList(int timeInSecond, String searchTarget) throws RemoteException;
    public void clearAndRefreshDmsList(int timeInSecond, String searchTarget) throws RemoteException;
    public void clearAndRefreshDmrList(int timeInSecond, String searchTarget) throws RemoteException;
    /**
     * The only form of getLastError with a transaction code; the udn overload below ends up here
     * on both sides.
     */
    public int getLastError() throws RemoteException;
    public String getLastErrorMsg() throws RemoteException;
    public int setAVTransportURI(String udn, int nInstanceID, String currentURI, String currentURIMetaData) throws RemoteException;
    public int setNextAVTransportURI(String udn, int nInstanceID, String nextURI, String nextURIMetaData) throws RemoteException;
    /**
     * The blob crosses as a byte array, so a null result from the service reaches the caller as
     * null.
     */
    public byte[] getMediaInfo(String udn, int nInstanceID) throws RemoteException;
    public byte[] getTransportInfo(String udn, int nInstanceID) throws RemoteException;
    public byte[] getPositionInfo(String udn, int nInstanceID) throws RemoteException;
    public byte[] getDeviceCapabilities(String udn, int nInstanceID) throws RemoteException;
    public byte[] getTransportSettings(String udn, int nInstanceID) throws RemoteException;
    public int stop(String udn, int nInstanceID) throws RemoteException;
    public int play(String udn, int nInstanceID, String speed) throws RemoteException;
    public int pause(String udn, int nInstanceID) throws RemoteException;
    public int seek(String udn, int nInstanceID, int unit, String target) throws RemoteException;
    public int next(String udn, int nInstanceID) throws RemoteException;
    public int previous(String udn, int nInstanceID) throws RemoteException;
    public int setPlayMode(String udn, int nInstanceID, String playMode) throws RemoteException;
    /**
     * Unlike the other getters this returns plain strings rather than a blob.
     */
    public String[] getCurrentTransportActions(String udn, int nInstanceID) throws RemoteException;
    /**
     * Takes no instance id, only the device udn.
     */
    public byte[] getProtocolInfo(String udn) throws RemoteException;
    public byte[] listPreset(String udn, int nInstanceID) throws RemoteException;
    public int selectPreset(String udn, int nInstanceID, String preset) throws RemoteException;
    public int getVolume(String udn, int nInstanceID, String channel) throws RemoteException;
    public int setVolume(String udn, int nInstanceID, String channel, int dv) throws RemoteException;
    public int getVolumeDB(String udn, int nInstanceID, String channel) throws RemoteException;
    public int setVolumeDB(String udn, int nInstanceID, String channel, int v) throws RemoteException;
    public int getMute(String udn, int nInstanceID, String channel) throws RemoteException;
    public int setMute(String udn, int nInstanceID, String channel, boolean desiredMute) throws RemoteException;
    /**
     * sendArgs only travels to the service; resultArray travels both ways, and its length is set
     * by the caller.
     */
    public int callSoapAction(boolean dmsMode, String udn, String serviceType, String action, String[] sendArgs, String[] resultArray) throws RemoteException;
    public void setWifiMulticastLock(boolean lockState) throws RemoteException;
    public int setProperty(String type, String value) throws RemoteException;

    /**
     * Last error of the control point; the udn is accepted for callers that ask per device, the
     * control point keeps one last error.
     */
    public int getLastError(String udn) throws RemoteException;

    /**
     * callSoapAction on a renderer (dmsMode false).
     */
    public int callSoapAction(String udn, String serviceType, String action, String[] sendArgs,
            String[] resultArray) throws RemoteException;

    /**
     * Base class of the service side: the service subclasses it, implements the interface methods,
     * and hands the instance out as its binder.
     */
    abstract class Stub extends Binder implements IUpnpServiceCp {
        /**
         * The Proxy writes this string as the token and onTransact checks it, so a client built
         * with a different value fails every call.
         */
        private static final String DESCRIPTOR = "com.draratro.huey.dlna.IUpnpServiceCp";

        /**
         * These codes are wire protocol: new methods take the next offset.
         */
        static final int TRANSACTION_setNwInterface = IBinder.FIRST_CALL_TRANSACTION + 0;
        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order, offsets 0 to 33. The
         * udn overload of getLastError and the renderer form of callSoapAction have no code; each
         * side resolves them locally.
         */
        static final int TRANSACTION_refreshDmsList = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_refreshDmrList = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_clearAndRefreshDmsList = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_clearAndRefreshDmrList = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getLastError = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getLastErrorMsg = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setAVTransportURI = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setNextAVTransportURI = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getMediaInfo = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getTransportInfo = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getPositionInfo = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getDeviceCapabilities = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getTransportSettings = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_play = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_seek = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_next = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_previous = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_setPlayMode = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_getCurrentTransportActions = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_getProtocolInfo = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_listPreset = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_selectPreset = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_getVolume = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_setVolume = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_getVolumeDB = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_setVolumeDB = IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_getMute = IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_setMute = IBinder.FIRST_CALL_TRANSACTION + 30;
        /**
         * Unlike the other codes, this one sends data back in an argument as well as in the
         * result.
         */
        static final int TRANSACTION_callSoapAction = IBinder.FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_setWifiMulticastLock = IBinder.FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_setProperty = IBinder.FIRST_CALL_TRANSACTION + 33;

        /**
         * attachInterface records this object under DESCRIPTOR, which is what lets
         * queryLocalInterface in asInterface return it to callers in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IUpnpServiceCp asInterface(IBinder obj) {
            // A null binder gives null instead of a Proxy wrapping nothing.
            if ((obj == null)) {
                return null;
            }
            // A caller in the same process gets the local object directly, with no parceling;
            // otherwise a proxy wraps the binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check keeps a local object of another type registered under the same
            // descriptor from being cast.
            if (((iin != null) && (iin instanceof IUpnpServiceCp))) {
                return ((IUpnpServiceCp) iin);
            }
            // The Proxy sends every call as a transaction, even if the binder happens to live in
            // this process but was not registered with attachInterface.
            return new IUpnpServiceCp.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int getLastError(String udn) throws RemoteException {
            // No transaction is made here: the udn is dropped and the call goes straight to the
            // subclass's getLastError.
            return getLastError();
        }

        @Override
        public int callSoapAction(String udn, String serviceType, String action,
                String[] sendArgs, String[] resultArray) throws RemoteException {
            // dmsMode is fixed to false, so a subclass only implements the six-argument form and
            // the renderer form comes for free.
            return callSoapAction(false, udn, serviceType, action, sendArgs, resultArray);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
            // Every case follows one pattern: enforceInterface, read the arguments in the order
            // the Proxy wrote them, call the implementation, writeNoException, then write any
            // result. Returning true tells Binder the code was handled.
            switch (code) {
            case Stub.TRANSACTION_setNwInterface: {
                // enforceInterface throws SecurityException when the token at the head of data is
                // not DESCRIPTOR, before any argument is read or any method runs.
                data.enforceInterface(DESCRIPTOR);
                String ifName = data.readString();
                this.setNwInterface(ifName);
                // The status header goes first so that the Proxy's readException finds it first. A
                // void method writes nothing after it. If the implementation throws, this line is
                // not reached.
                reply.writeNoException();
                return true;
            }

            case Stub.TRANSACTION_refreshDmsList: {
                data.enforceInterface(DESCRIPTOR);
                // The int comes before the string here and in the three other list refresh cases,
                // matching the Proxy's writes.
                int timeInSecond = data.readInt();
                String searchTarget = data.readString();
                this.refreshDmsList(timeInSecond, searchTarget);
                reply.writeNoException();
                return true;
            }

            case Stub.TRANSACTION_refreshDmrList: {
                data.enforceInterface(DESCRIPTOR);
                int timeInSecond = data.readInt();
                String searchTarget = data.readString();
                this.refreshDmrList(timeInSecond, searchTarget);
                reply.writeNoException();
                return true;
            }

            case Stub.TRANSACTION_clearAndRefreshDmsList: {
                data.enforceInterface(DESCRIPTOR);
                int timeInSecond = data.readInt();
                String searchTarget = data.readString();
                this.clearAndRefreshDmsList(timeInSecond, searchTarget);
                reply.writeNoException();
                return true;
            }

            case Stub.TRANSACTION_clearAndRefreshDmrList: {
                data.enforceInterface(DESCRIPTOR);
                int timeInSecond = data.readInt();
                String searchTarget = data.readString();
                this.clearAndRefreshDmrList(timeInSecond, searchTarget);
                reply.writeNoException();
                return true;
            }

            case Stub.TRANSACTION_getLastError: {
                data.enforceInterface(DESCRIPTOR);
                // There are no arguments to read; the int result follows the status header.
                int _result = this.getLastError();
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case Stub.TRANSACTION_getLastErrorMsg: {
                data.enforceInterface(DESCRIPTOR);
                String _result = this.getLastErrorMsg();
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }

            case Stub.TRANSACTION_setAVTransportURI: {
                data.enforceInterface(DESCRIPTOR);
                // Order: udn, instance id, URI, metadata; setNextAVTransportURI below uses the
                // same layout.
                String udn = data.readString();
                int nInstanceID = data.readInt();
                String currentURI = data.readString();
                String currentURIMetaData = data.readString();
                int _result = this.setAVTransportURI(udn, nInstanceID, currentURI, currentURIMetaData);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case Stub.TRANSACTION_setNextAVTransportURI: {
                data.enforceInterface(DESCRIPTOR);
                String udn = data.readString();
                int nInstanceID = data.readInt();
                String nextURI = data.readString();
                String nextURIMetaData = data.readString();
                int _result = this.setNextAVTransportURI(udn, nInstanceID, nextURI, nextURIMetaData);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case Stub.TRANSACTION_getMediaInfo: {
                data.enforceInterface(DESCRIPTOR);
                String udn = data.readString();
                int nInstanceID = data.readInt();
                byte[] _result = this.getMediaInfo(udn, nInstanceID);
                reply.writeNoException();
                // writeByteArray writes a length of -1 for null, which the Proxy's createByteArray
                // turns back into null. Each blob getter replies this way.
                reply.writeByteArray(_result);
                return true;
            }

            case Stub.TRANSACTION_getTransportInfo: {
                data.enforceInterface(DESCRIPTOR);
                String udn = data.readString();
                int nInstanceID = data.readInt();
                byte[] _result = this.getTransportInfo(udn, nInstanceID);
                reply.writeNoException();
                reply.writeByteArray(_result);
                return true;
            }

            case Stub.TRANSACTION_getPositionInfo: {
                data.enforceInterface(DESCRIPTOR);
                String udn = data.readString();
                int nInstanceID = data.readInt();
                byte[] _result = this.getPositionInfo(udn, nInstanceID);
                reply.writeNoException();
                reply.writeByteArray(_result);
                return true;
            }

            case Stub.TRANSACTION_getDeviceCapabilities: {
                data.enforceInterface(DESCRIPTOR);
                String udn = data.readString();
                int nInstanceID = data.readInt();
                // The reply carries DmrDeviceCapabilities.toByteArray output, which the client
                // rebuilds with blob2DmrDeviceCapabilities.
                byte[] _result = this.getDeviceCapabilities(udn, nInstanceID);
                reply.writeNoException();
                reply.writeByteArray(_result);
                return true;
            }

            case Stub.TRANSACTION_getTransportSettings: {
                data.enforceInterface(DESCRIPTOR);
                String udn = data.readString();
                int nInstanceID = data.readInt();
                byte[] _result = this.getTransportSettings(udn, nInstanceID);
                reply.writeNoException();
                reply.writeByteArray(_result);
                return true;
            }

            case Stub.TRANSACTION_stop: {
                data.enforceInterface(DESCRIPTOR);
                String udn = data.readString();
                int nInstanceID = data.readInt();
                int _result = this.stop(udn, nInstanceID);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case Stub.TRANSACTION_play: {
                data.enforceInterface(DESCRIPTOR);
                String udn = data.readString();
                int nInstanceID = data.readInt();
                // speed is a string and is passed to the implementation unchanged.
                String speed = data.readString();
                int _result = this.play(udn, nInstanceID, speed);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case Stub.TRANSACTION_pause: {
                data.enforceInterface(DESCRIPTOR);
                String udn = data.readString();
                int nInstanceID = data.readInt();
                int _result = this.pause(udn, nInstanceID);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case Stub.TRANSACTION_seek: {
                data.enforceInterface(DESCRIPTOR);
                String udn = data.readString();
                int nInstanceID = data.readInt();
                // unit is an int read before the string target; the Proxy writes them in the same
                // order.
                int unit = data.readInt();
                String target = data.readString();
                int _result = this.seek(udn, nInstanceID, unit, target);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case Stub.TRANSACTION_next: {
                data.enforceInterface(DESCRIPTOR);
                String udn = data.readString();
                int nInstanceID = data.readInt();
                int _result = this.next(udn, nInstanceID);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case Stub.TRANSACTION_previous: {
                data.enforceInterface(DESCRIPTOR);
                String udn = data.readString();
                int nInstanceID = data.readInt();
                int _result = this.previous(udn, nInstanceID);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case Stub.TRANSACTION_setPlayMode: {
                data.enforceInterface(DESCRIPTOR);
                String udn = data.readString();
                int nInstanceID = data.readInt();
                String playMode = data.readString();
                int _result = this.setPlayMode(udn, nInstanceID, playMode);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case Stub.TRANSACTION_getCurrentTransportActions: {
                data.enforceInterface(DESCRIPTOR);
                String udn = data.readString();
                int nInstanceID = data.readInt();
                String[] _result = this.getCurrentTransportActions(udn, nInstanceID);
                reply.writeNoException();
                // A null array is written with length -1 and comes back as null from the Proxy's
                // createStringArray.
                reply.writeStringArray(_result);
                return true;
            }

            case Stub.TRANSACTION_getProtocolInfo: {
                data.enforceInterface(DESCRIPTOR);
                // Only the udn is sent for this call, so no instance id is read.
                String udn = data.readString();
                byte[] _result = this.getProtocolInfo(udn);
                reply.writeNoException();
                reply.writeByteArray(_result);
                return true;
            }

            case Stub.TRANSACTION_listPreset: {
                data.enforceInterface(DESCRIPTOR);
                String udn = data.readString();
                int nInstanceID = data.readInt();
                byte[] _result = this.listPreset(udn, nInstanceID);
                reply.writeNoException();
                reply.writeByteArray(_result);
                return true;
            }

            case Stub.TRANSACTION_selectPreset: {
                data.enforceInterface(DESCRIPTOR);
                String udn = data.readString();
                int nInstanceID = data.readInt();
                String preset = data.readString();
                int _result = this.selectPreset(udn, nInstanceID, preset);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case Stub.TRANSACTION_getVolume: {
                data.enforceInterface(DESCRIPTOR);
                String udn = data.readString();
                int nInstanceID = data.readInt();
                String channel = data.readString();
                int _result = this.getVolume(udn, nInstanceID, channel);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case Stub.TRANSACTION_setVolume: {
                data.enforceInterface(DESCRIPTOR);
                String udn = data.readString();
                int nInstanceID = data.readInt();
                String channel = data.readString();
                // dv comes after the channel string; setVolumeDB below has the same layout with
                // its value v.
                int dv = data.readInt();
                int _result = this.setVolume(udn, nInstanceID, channel, dv);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case Stub.TRANSACTION_getVolumeDB: {
                data.enforceInterface(DESCRIPTOR);
                String udn = data.readString();
                int nInstanceID = data.readInt();
                String channel = data.readString();
                int _result = this.getVolumeDB(udn, nInstanceID, channel);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case Stub.TRANSACTION_setVolumeDB: {
                data.enforceInterface(DESCRIPTOR);
                String udn = data.readString();
                int nInstanceID = data.readInt();
                String channel = data.readString();
                int v = data.readInt();
                int _result = this.setVolumeDB(udn, nInstanceID, channel, v);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case Stub.TRANSACTION_getMute: {
                data.enforceInterface(DESCRIPTOR);
                String udn = data.readString();
                int nInstanceID = data.readInt();
                String channel = data.readString();
                int _result = this.getMute(udn, nInstanceID, channel);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case Stub.TRANSACTION_setMute: {
                data.enforceInterface(DESCRIPTOR);
                String udn = data.readString();
                int nInstanceID = data.readInt();
                String channel = data.readString();
                // Booleans cross as ints and any non-zero value reads as true. For example, the
                // Proxy's 1 for desiredMute true gives true here.
                boolean desiredMute = (0 != data.readInt());
                int _result = this.setMute(udn, nInstanceID, channel, desiredMute);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case Stub.TRANSACTION_callSoapAction: {
                data.enforceInterface(DESCRIPTOR);
                // The mode flag is the first field, ahead of the udn, unlike every other device
                // call.
                boolean dmsMode = (0 != data.readInt());
                String udn = data.readString();
                String serviceType = data.readString();
                String action = data.readString();
                String[] sendArgs = data.createStringArray();
                // createStringArray builds a new array with the caller's length and contents, or
                // null when the caller sent null. The implementation fills this array in place.
                String[] resultArray = data.createStringArray();
                int _result = this.callSoapAction(dmsMode, udn, serviceType, action, sendArgs, resultArray);
                reply.writeNoException();
                reply.writeInt(_result);
                // The same array object is written back after the call, so the reply carries what
                // the implementation stored, at the length that was received. The Proxy relies on
                // that length.
                reply.writeStringArray(resultArray);
                return true;
            }

            case Stub.TRANSACTION_setWifiMulticastLock: {
                data.enforceInterface(DESCRIPTOR);
                // Decoded like every other boolean: 0 is false, anything else is true.
                boolean lockState = (0 != data.readInt());
                this.setWifiMulticastLock(lockState);
                reply.writeNoException();
                return true;
            }

            case Stub.TRANSACTION_setProperty: {
                data.enforceInterface(DESCRIPTOR);
                String type = data.readString();
                String value = data.readString();
                int _result = this.setProperty(type, value);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            // Answers descriptor queries from the framework.
            case INTERFACE_TRANSACTION: {
                // Unlike the other cases, nothing is read from data and no status header is
                // written; the reply holds only the descriptor string.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            }

            // Codes not listed here go to Binder.onTransact, which handles the framework's own
            // codes and reports any other code as not handled.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side used when the binder belongs to another process. Its only state is the
         * remote binder, and each call builds and discards its own pair of parcels.
         */
        private static class Proxy implements IUpnpServiceCp {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than this object, so passing it on to
                // asInterface elsewhere yields a fresh Proxy or the local Stub.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getLastError(String udn) throws RemoteException {
                // Costs one transaction, the same as the no-argument form, and the udn never
                // leaves this process.
                return getLastError();
            }

            @Override
            public int callSoapAction(String udn, String serviceType, String action,
                    String[] sendArgs, String[] resultArray) throws RemoteException {
                // Sends dmsMode false in one transaction; the results flow back into resultArray
                // the same way as in the six-argument form.
                return callSoapAction(false, udn, serviceType, action, sendArgs, resultArray);
            }

            @Override
            public void setNwInterface(String ifName) throws RemoteException {
                // Both parcels come from the system pool and are recycled in the finally block,
                // whether or not the transaction throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must come before the arguments, because the Stub's
                    // enforceInterface reads it first.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(ifName);
                    // A flags value of 0 makes the call synchronous: transact blocks until the
                    // Stub has filled the reply.
                    mRemote.transact(Stub.TRANSACTION_setNwInterface, _data, _reply, 0);
                    // readException rethrows an exception the service wrote, and otherwise
                    // consumes the status header so that a following read starts at the result.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void refreshDmsList(int timeInSecond, String searchTarget) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The int and the string are written in the order the Stub reads them.
                    // Swapping them would make the Stub read the wrong types.
                    _data.writeInt(timeInSecond);
                    _data.writeString(searchTarget);
                    mRemote.transact(Stub.TRANSACTION_refreshDmsList, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void refreshDmrList(int timeInSecond, String searchTarget) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(timeInSecond);
                    _data.writeString(searchTarget);
                    mRemote.transact(Stub.TRANSACTION_refreshDmrList, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void clearAndRefreshDmsList(int timeInSecond, String searchTarget) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(timeInSecond);
                    _data.writeString(searchTarget);
                    mRemote.transact(Stub.TRANSACTION_clearAndRefreshDmsList, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void clearAndRefreshDmrList(int timeInSecond, String searchTarget) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(timeInSecond);
                    _data.writeString(searchTarget);
                    mRemote.transact(Stub.TRANSACTION_clearAndRefreshDmrList, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getLastError() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getLastError, _data, _reply, 0);
                    _reply.readException();
                    // The result is read only after readException, because the status header comes
                    // before it in the reply.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getLastErrorMsg() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getLastErrorMsg, _data, _reply, 0);
                    _reply.readException();
                    // readString may give null if the service returned null.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setAVTransportURI(String udn, int nInstanceID, String currentURI, String currentURIMetaData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // udn, instance id, URI, metadata: the same four fields in the same order as
                    // the Stub case.
                    _data.writeString(udn);
                    _data.writeInt(nInstanceID);
                    _data.writeString(currentURI);
                    _data.writeString(currentURIMetaData);
                    mRemote.transact(Stub.TRANSACTION_setAVTransportURI, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setNextAVTransportURI(String udn, int nInstanceID, String nextURI, String nextURIMetaData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    _data.writeInt(nInstanceID);
                    _data.writeString(nextURI);
                    _data.writeString(nextURIMetaData);
                    mRemote.transact(Stub.TRANSACTION_setNextAVTransportURI, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public byte[] getMediaInfo(String udn, int nInstanceID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    _data.writeInt(nInstanceID);
                    mRemote.transact(Stub.TRANSACTION_getMediaInfo, _data, _reply, 0);
                    _reply.readException();
                    // createByteArray returns a new array, or null when the service wrote null;
                    // callers decode the blob themselves.
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public byte[] getTransportInfo(String udn, int nInstanceID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    _data.writeInt(nInstanceID);
                    mRemote.transact(Stub.TRANSACTION_getTransportInfo, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public byte[] getPositionInfo(String udn, int nInstanceID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    _data.writeInt(nInstanceID);
                    mRemote.transact(Stub.TRANSACTION_getPositionInfo, _data, _reply, 0);
                    _reply.readException();
                    // Like the other blob getters, the result is just bytes here; no type check
                    // happens on this side.
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public byte[] getDeviceCapabilities(String udn, int nInstanceID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    _data.writeInt(nInstanceID);
                    mRemote.transact(Stub.TRANSACTION_getDeviceCapabilities, _data, _reply, 0);
                    _reply.readException();
                    // For this call the bytes are what DmrDeviceCapabilities.toByteArray produced,
                    // and blob2DmrDeviceCapabilities turns them back into the object, giving null
                    // for null.
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public byte[] getTransportSettings(String udn, int nInstanceID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    _data.writeInt(nInstanceID);
                    mRemote.transact(Stub.TRANSACTION_getTransportSettings, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int stop(String udn, int nInstanceID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    _data.writeInt(nInstanceID);
                    mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int play(String udn, int nInstanceID, String speed) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    _data.writeInt(nInstanceID);
                    // speed follows the udn and the instance id as a string.
                    _data.writeString(speed);
                    mRemote.transact(Stub.TRANSACTION_play, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int pause(String udn, int nInstanceID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    _data.writeInt(nInstanceID);
                    mRemote.transact(Stub.TRANSACTION_pause, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int seek(String udn, int nInstanceID, int unit, String target) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    _data.writeInt(nInstanceID);
                    // The int unit is written before the string target, matching the read order in
                    // the seek case.
                    _data.writeInt(unit);
                    _data.writeString(target);
                    mRemote.transact(Stub.TRANSACTION_seek, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int next(String udn, int nInstanceID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    _data.writeInt(nInstanceID);
                    mRemote.transact(Stub.TRANSACTION_next, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int previous(String udn, int nInstanceID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    _data.writeInt(nInstanceID);
                    mRemote.transact(Stub.TRANSACTION_previous, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setPlayMode(String udn, int nInstanceID, String playMode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    _data.writeInt(nInstanceID);
                    _data.writeString(playMode);
                    mRemote.transact(Stub.TRANSACTION_setPlayMode, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String[] getCurrentTransportActions(String udn, int nInstanceID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    _data.writeInt(nInstanceID);
                    mRemote.transact(Stub.TRANSACTION_getCurrentTransportActions, _data, _reply, 0);
                    _reply.readException();
                    // Reads a plain string array, or null if the service returned null.
                    _result = _reply.createStringArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public byte[] getProtocolInfo(String udn) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the udn is written; the Stub case reads no instance id either.
                    _data.writeString(udn);
                    mRemote.transact(Stub.TRANSACTION_getProtocolInfo, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public byte[] listPreset(String udn, int nInstanceID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    _data.writeInt(nInstanceID);
                    mRemote.transact(Stub.TRANSACTION_listPreset, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int selectPreset(String udn, int nInstanceID, String preset) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    _data.writeInt(nInstanceID);
                    // preset is sent as a string after the instance id.
                    _data.writeString(preset);
                    mRemote.transact(Stub.TRANSACTION_selectPreset, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getVolume(String udn, int nInstanceID, String channel) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    _data.writeInt(nInstanceID);
                    // The channel string follows the instance id in all four volume and mute
                    // calls.
                    _data.writeString(channel);
                    mRemote.transact(Stub.TRANSACTION_getVolume, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setVolume(String udn, int nInstanceID, String channel, int dv) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    _data.writeInt(nInstanceID);
                    _data.writeString(channel);
                    // dv goes after channel; the Stub reads it last.
                    _data.writeInt(dv);
                    mRemote.transact(Stub.TRANSACTION_setVolume, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getVolumeDB(String udn, int nInstanceID, String channel) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    _data.writeInt(nInstanceID);
                    _data.writeString(channel);
                    mRemote.transact(Stub.TRANSACTION_getVolumeDB, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setVolumeDB(String udn, int nInstanceID, String channel, int v) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    _data.writeInt(nInstanceID);
                    _data.writeString(channel);
                    // v is written last, after the channel, just as dv is in setVolume.
                    _data.writeInt(v);
                    mRemote.transact(Stub.TRANSACTION_setVolumeDB, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getMute(String udn, int nInstanceID, String channel) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    _data.writeInt(nInstanceID);
                    _data.writeString(channel);
                    mRemote.transact(Stub.TRANSACTION_getMute, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setMute(String udn, int nInstanceID, String channel, boolean desiredMute) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    _data.writeInt(nInstanceID);
                    _data.writeString(channel);
                    // Written as 1 or 0 because Parcel has no boolean primitive here; the Stub
                    // treats any non-zero value as true.
                    _data.writeInt(desiredMute ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setMute, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int callSoapAction(boolean dmsMode, String udn, String serviceType, String action, String[] sendArgs, String[] resultArray) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The mode flag leads the data, ahead of the udn, matching the Stub's first
                    // read.
                    _data.writeInt(dmsMode ? 1 : 0);
                    _data.writeString(udn);
                    _data.writeString(serviceType);
                    _data.writeString(action);
                    // Both arrays go out. resultArray carries its length, and any contents too, so
                    // the service can fill it in place.
                    _data.writeStringArray(sendArgs);
                    _data.writeStringArray(resultArray);
                    mRemote.transact(Stub.TRANSACTION_callSoapAction, _data, _reply, 0);
                    _reply.readException();
                    // The int result is read before the array because the Stub writes it first.
                    _result = _reply.readInt();
                    // For a null resultArray the Stub sends back a null array and nothing is
                    // copied. Otherwise readStringArray copies the reply into the caller's own
                    // array, and it needs the lengths to match. For example, a caller passing new
                    // String[3] gets its three slots overwritten with the service's values.
                    if (resultArray != null) {
                        _reply.readStringArray(resultArray);
                    }
                } finally {
                    // Recycling here does not touch the resultArray contents, because
                    // readStringArray already copied the strings into the caller's array.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setWifiMulticastLock(boolean lockState) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // lockState is encoded as 1 or 0, like the other booleans on this interface.
                    _data.writeInt(lockState ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setWifiMulticastLock, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setProperty(String type, String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // type is written before value, and the Stub reads them in that order.
                    _data.writeString(type);
                    _data.writeString(value);
                    mRemote.transact(Stub.TRANSACTION_setProperty, _data, _reply, 0);
                    _reply.readException();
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
