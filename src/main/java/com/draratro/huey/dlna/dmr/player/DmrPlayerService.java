/*
 * A bound Android service that exposes DmrController operations over Binder: each call carries an
 * instance id, looks up the controller through getController and forwards to it. Clients register
 * IDmrPlayerCallback objects per instance id in a static map shared by every instance of this
 * class. Each registration also adds this service to that controller's service set, and the
 * service leaves the set when no callbacks remain for the id. The controller then calls error,
 * change, completion and state here, and each of them broadcasts to every callback registered for
 * that id. The base getController returns null, so a subclass must override it for the binder to
 * work.
 */
package com.draratro.huey.dlna.dmr.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;

public class DmrPlayerService extends Service {

    protected static final String TAG = "Huey";

    /**
     * Keyed by instance id; the binder methods lock the map itself while changing it.
     */
    protected static final HashMap<Integer, RemoteCallbackList<IDmrPlayerCallback>> mCallbacks =
        new HashMap<Integer, RemoteCallbackList<IDmrPlayerCallback>>();

    /**
     * The single binder handed out by onBind; its methods run on the caller's binder threads.
     */
    protected final IDmrPlayer.Stub mBinder = new IDmrPlayer.Stub() {
        @Override
        public void registerCallback(int iid, IDmrPlayerCallback cb) throws RemoteException {
            if (cb != null) {
                synchronized (mCallbacks) {
                    // A list is created on the first registration for an id.
                    if (!mCallbacks.containsKey(iid)) {
                        mCallbacks.put(iid, new RemoteCallbackList<IDmrPlayerCallback>());
                    }
                    mCallbacks.get(iid).register(cb);
                    // Runs on every registration; the controller keeps a set, so repeats add
                    // nothing.
                    getController(iid).registerService(DmrPlayerService.this);
                }
            }
        }

        @Override
        public void unregisterCallback(int iid, IDmrPlayerCallback cb) throws RemoteException {
            if (cb != null) {
                synchronized (mCallbacks) {
                    // For an id never seen before this creates an empty list, the unregister finds
                    // nothing, the count is 0, and the service is removed from that controller.
                    if (!mCallbacks.containsKey(iid)) {
                        mCallbacks.put(iid, new RemoteCallbackList<IDmrPlayerCallback>());
                    }
                    mCallbacks.get(iid).unregister(cb);
                    // The service stays registered with the controller while any callback for this
                    // id remains.
                    if (mCallbacks.get(iid).getRegisteredCallbackCount() == 0) {
                        getController(iid).unregisterService(DmrPlayerService.this);
                    }
                }
            }
        }

        @Override
        public int getPlayerCapabilities(int iid) throws RemoteException {
            return getController(iid).getPlayerCapabilities();
        }

        @Override
        public void setDataSource(int iid, String uri, String metadata) throws RemoteException {
            getController(iid).setDataSource(uri, metadata);
        }

        @Override
        public int getCurrentPosition(int iid) throws RemoteException {
            return getController(iid).getCurrentPosition();
        }

        @Override
        public boolean getMute(int iid) throws RemoteException {
            return getController(iid).getMute();
        }

        @Override
        public int getState(int iid) throws RemoteException {
            return getController(iid).getState();
        }

        @Override
        public void pause(int iid) throws RemoteException {
            getController(iid).pause();
        }

        @Override
        public void seekTo(int iid, int msec) throws RemoteException {
            getController(iid).seekTo(msec);
        }

        @Override
        public void setMute(int iid, boolean mute) throws RemoteException {
            getController(iid).setMute(mute);
        }

        @Override
        public void setNextDataSource(int iid, String uri, String metadata) throws RemoteException {
            getController(iid).setNextDataSource(uri, metadata);
        }

        @Override
        public void setVolume(int iid, float leftVolume, float rightVolume) throws RemoteException {
            getController(iid).setVolume(leftVolume, rightVolume);
        }

        @Override
        public void start(int iid) throws RemoteException {
            // start maps to the controller's play.
            getController(iid).play();
        }

        @Override
        public void stop(int iid) throws RemoteException {
            getController(iid).stop();
        }

        @Override
        public float getVolume(int iid, int which) throws RemoteException {
            return getController(iid).getVolume(which);
        }

        @Override
        public String availablePlaySpeed(int iid) throws RemoteException {
            return getController(iid).availablePlaySpeed();
        }

        @Override
        public int setPlaySpeed(int iid, String speedSpec) throws RemoteException {
            return getController(iid).setPlaySpeed(speedSpec);
        }
    };

    /**
     * Subclasses must return the controller for the id; the base logs an error and returns null,
     * and every forwarding method dereferences the result.
     */
    protected DmrController getController(int iid) {
        Log.e(TAG, "Error: getController must be override.");
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Sends to each callback registered for the id, from the last index down to 0; an id without
     * callbacks sends nothing. Each beginBroadcast must be paired with finishBroadcast before the
     * same list can broadcast again.
     */
    public void error(int iid, int errno, String msg) {
        RemoteCallbackList<IDmrPlayerCallback> callbacks = mCallbacks.get(iid);

        if (callbacks != null) {
            int N = callbacks.beginBroadcast();
            while(N > 0) {
                --N;
                try {
                    callbacks.getBroadcastItem(N).onError(iid, errno, msg);
                } catch (RemoteException e) {
                    // The RemoteCallbackList will take care of removing
                    // the dead object for us.
                }
            }
            callbacks.finishBroadcast();
        }
    }

    /**
     * Same broadcast pattern as error, delivering onChange.
     */
    public void change(int iid, String uri) {
        RemoteCallbackList<IDmrPlayerCallback> callbacks = mCallbacks.get(iid);

        if (callbacks != null) {
            int N = callbacks.beginBroadcast();
            while(N > 0) {
                --N;
                try {
                    callbacks.getBroadcastItem(N).onChange(iid, uri);
                } catch (RemoteException e) {
                    // The RemoteCallbackList will take care of removing
                    // the dead object for us.
                }
            }
            callbacks.finishBroadcast();
        }
    }

    /**
     * Same broadcast pattern as error, delivering onCompletion.
     */
    public void completion(int iid, String uri) {
        RemoteCallbackList<IDmrPlayerCallback> callbacks = mCallbacks.get(iid);

        if (callbacks != null) {
            int N = callbacks.beginBroadcast();
            while(N > 0) {
                --N;
                try {
                    callbacks.getBroadcastItem(N).onCompletion(iid, uri);
                } catch (RemoteException e) {
                    // The RemoteCallbackList will take care of removing
                    // the dead object for us.
                }
            }
            callbacks.finishBroadcast();
        }
    }

    /**
     * Same broadcast pattern as error, delivering onState.
     */
    public void state(int iid, int state) {
        RemoteCallbackList<IDmrPlayerCallback> callbacks = mCallbacks.get(iid);

        if (callbacks != null) {
            int N = callbacks.beginBroadcast();
            while(N > 0) {
                --N;
                try {
                    callbacks.getBroadcastItem(N).onState(iid, state);
                } catch (RemoteException e) {
                    // The RemoteCallbackList will take care of removing
                    // the dead object for us.
                }
            }
            callbacks.finishBroadcast();
        }
    }
}
