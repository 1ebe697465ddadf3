/*
 * Bound Android service that gives NFC handover clients one binder interface for media sharing.
 * Its calls set or clear the player's MAC address in the device-access plugin, make a DMS UDN from
 * that address, map media-store URIs to content object IDs and folder IDs, and ask the DLNA server
 * service to start. The first start command picks the factories from the intent extras, binds to
 * the server service and registers a state receiver. A start request made before the server
 * connection exists is remembered in a flag and replayed in onServiceConnected; that flag and the
 * connection fields are guarded by the service's own monitor. Unbinding stops the service, and
 * onDestroy unbinds and unregisters.
 */
package com.sonyericsson.dlna.server;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.sonyericsson.dlna.common.DlnaDmsServiceUtil;
import com.sonyericsson.dlna.common.ObjectIdUtil;
import com.sonyericsson.dlna.common.stub.ContextWrapperStubFactory;
import com.sonyericsson.dlna.pushplayer2.service.PushServiceStubFactory;

public class DlnaNfcHandoverProxyService extends Service implements ServiceConnection {

    private static String TAG = "SemcDlna: DlnaNfcHandoverProxy";
    private static final boolean DEBUG = true;
    private static final boolean FUNCTION = true;
    
    private ContextWrapper mContextWrapper = null;
    private PushServiceStubFactory mStubFactory = null;
    private boolean mIsServerServiceConnected;
    private BroadcastReceiver mServerStatusReceiver;
    private IDlnaDmsServerConnectionService mServerService;
    private boolean mInitiated;
    private boolean mStartDmsWhenServerConnected;
    
    /**
     * Each binder method only delegates to the matching private method of the outer service, so
     * the calls run on binder threads, not the main thread.
     */
    private IDlnaNfcHandoverProxyService.Stub mBinder = 
    		  new IDlnaNfcHandoverProxyService.Stub() {

    	@Override
		public void setPinCode(String macAddress) throws RemoteException {
			DlnaNfcHandoverProxyService.this.setPinCode(macAddress);
		}

		@Override
		public String getDmsUdn(String macAddress) throws RemoteException {
		return DlnaNfcHandoverProxyService.this.getDmsUdn(macAddress);
		}

		@Override
		public void startDmsShare() throws RemoteException {
			DlnaNfcHandoverProxyService.this.startDmsShare();
		}

		@Override
		public void stopDmsShare() throws RemoteException {
			DlnaNfcHandoverProxyService.this.stopDmsShare();
		}

		@Override
		public String getObjectId(Uri mediaUri) throws RemoteException {
			return DlnaNfcHandoverProxyService.this.getObjectID(mediaUri);
		}

		@Override
		public String getFolderId(String objectId) throws RemoteException {
			return DlnaNfcHandoverProxyService.this.getFolderId(objectId);
		}
    };
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Initialization runs only once, and only for a non-null intent. Later start commands are
        // ignored, and a service that is only bound and never started has no wrapper, factories or
        // server connection.
        if (!mInitiated && intent != null) {
            initService(intent);
            mInitiated = true;
        }
        return START_NOT_STICKY;
    }
    
    private void initService(Intent intent) {
        if (FUNCTION) {
            Log.v(TAG, "initService/in");
        }
        String contextWrapperStubFactoryClassName = null;
        String stubFactoryClassName = null;
        // A missing extra, or a factory lookup that returns null, falls back to the default class
        // name below.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            contextWrapperStubFactoryClassName = bundle.getString("CONTEXT_WRAPPER_STUB_FACTORY");
            stubFactoryClassName = bundle.getString("STUB_FACTORY_CLASS_NAME");
        }
        ContextWrapperStubFactory factory = null;
        if (contextWrapperStubFactoryClassName != null) {
            factory = ContextWrapperStubFactory.getFactory(contextWrapperStubFactoryClassName);
        }
        if (factory == null) {
            factory = ContextWrapperStubFactory
                    .getFactory(ContextWrapperStubFactory.DEFAULT_CLASS_NAME);
        }
        if (DEBUG) {
            Log.d(TAG, "contextWrapperStubFactory: " + factory);
        }
        mContextWrapper = factory.getContextWrapper(this);
        if (stubFactoryClassName != null) {
            mStubFactory = PushServiceStubFactory.getFactory(stubFactoryClassName);
        }
        if (mStubFactory == null) {
            mStubFactory = PushServiceStubFactory
                    .getFactory(PushServiceStubFactory.DEFAULT_CLASS_NAME);
        }
        if (DEBUG) {
            Log.d(TAG, "stubFactory: " + mStubFactory);
        }
       
        /* Connect to the server service */
        synchronized(this) {
            if (!mIsServerServiceConnected) {
                DmsUtil.startAndBindServerService(mContextWrapper, this);
            }
        }
        /* Start Receiver for event notify from Server Service */
        registerServerReceiver();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    /**
     * The MAC address serves as the pin code and is stored statically in the plugin rather than in
     * this service.
     */
    private void setPinCode(String macAddress) {
        if (DEBUG) {
            Log.d(TAG, "setPinCode/in pinCode: " + macAddress);
        }
        // The pin code is the MAC address of the DMP
        DeviceAccessHueyDmsPlugin.setDmpMacAddress(macAddress);
    }
    
    private String getDmsUdn(String macAddress) {
        if (DEBUG) {
            Log.d(TAG, "getDmsUdn/in mac address: " + macAddress);
        }
        // get newly generated UDN for this mac address
        return DlnaDmsServiceUtil.generateUdn(macAddress);
    }
    private void startDmsShare() throws RemoteException {
        if (FUNCTION) {
            Log.v(TAG, "startDmsShare/in");
        }
        internalStartDmsService();
    }
    
    /**
     * Synchronized so that checking mServerService and setting the deferred flag cannot interleave
     * with onServiceConnected. If the server is not bound yet, the request is replayed on
     * connection. A RemoteException from start is only logged, so the remote caller still returns
     * normally.
     */
    private synchronized void internalStartDmsService() {
        if (FUNCTION) {
            Log.v(TAG, "startDmsService/in " + mServerService);
        }
        
        if (mServerService != null) {
            try {
                mServerService.start();
            } catch (RemoteException re) {
                Log.e(TAG, re.toString());
            }
        } else {
            mStartDmsWhenServerConnected = true;
        }
    }
    
    private void stopDmsShare() {
        if (FUNCTION) {
            Log.v(TAG, "stopDmsShare/in ");
        }
        // Reset the MAC ID.
        DeviceAccessHueyDmsPlugin.setDmpMacAddress(null);
    }
    private String getObjectID (Uri mediaUri) {

        if (DEBUG) {
            Log.d(TAG, "getObjectID/in mediaUri: ");
        }
        
        if (mediaUri == null) {
            return null;
        }
        
        String objectId = null;
        String mediaIdStr = mediaUri.getLastPathSegment();
        long mediaId = -1;

        try {
            // If parsing fails, mediaId stays at -1 and is still passed to the lookup below.
            mediaId = Long.parseLong(mediaIdStr);
        } catch (NumberFormatException exp) {
            Log.e(TAG, "Parse media ID failed!" + exp.getMessage());
        }

        String uriStr = mediaUri.toString();
        // The tree is chosen by substring match: audio uses the album tree, and images and video
        // use the all-type tree with class 2 or 0. For example, .../video/media/7 becomes
        // getObjectIdOnAllTypeTree(resolver, 0, 7). Any other URI returns null. The int cast
        // truncates ids beyond the int range.
        if (uriStr.contains("media/external/audio/media/")) {
            objectId = ObjectIdUtil.getObjectIdOnAudioAlbumTree(
                    mContextWrapper.getContentResolver(), (int) mediaId);
        } else if (uriStr.contains("media/external/images/media/")) {
            // object class 2: image
            objectId = ObjectIdUtil.getObjectIdOnAllTypeTree(mContextWrapper.getContentResolver(),
                    2, (int) mediaId);
        } else if (uriStr.contains("media/external/video/media/")) {
            // object class 0: video
            objectId = ObjectIdUtil.getObjectIdOnAllTypeTree(mContextWrapper.getContentResolver(),
                    0, (int) mediaId);
        }
        return objectId;
    }
    
    private String getFolderId(String objectId) {
        if (objectId == null) {
            return null;
        }
        // Keeps everything before the last slash, so "0/2/15" gives "0/2". An id with no slash
        // makes lastIndexOf return -1, and substring(0, -1) then throws
        // StringIndexOutOfBoundsException.
        return objectId.substring(0, objectId.lastIndexOf("/"));
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        if(DEBUG) {
            Log.d(TAG, "onUnbind. Going to stop service");
        }
        // Stopping on unbind ties the service's lifetime to its clients; destruction then runs
        // cleanUp.
        stopSelf();
        return super.onUnbind(intent);
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanUp();
        if(FUNCTION) {
            Log.v(TAG, "DlnaHandoverProxy.onDestory/in");
        }
    }
    
    private void cleanUp() {
        /* Disconnect from the server service */
        synchronized(this) {
            // Unbinds only when initService ran, since a bind was attempted only then. The flag is
            // reset so no stale connected state remains.
            if (mInitiated) {
                DmsUtil.unbindServerService(mContextWrapper, this);
                mIsServerServiceConnected = false;
            }
        }
        /* Unregister Receiver for event notify from Server Service */
        if(mServerStatusReceiver != null) {
            mContextWrapper.unregisterReceiver(mServerStatusReceiver);
        }
    }
    /**
     * Receives state changes of the server service and logs them.
     */
    private class ServerStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            
            Log.d(TAG, "ServerStateReceiver.onReceive(),intent=" + intent);
            if (context == null || intent == null) {
                return;
            }

            if ("com.sonyericsson.dlna.server.intent.action.STATE_CHANGED".equals(intent.getAction())) {
                // The state is -1 when the extra is absent. It is only logged and changes no
                // field.
                int status = intent.getIntExtra("STATE", -1);
                Log.d(TAG, "Server state:" + status);
            }
        }
    }
    
    /**
     * Register the listener to the server service state.
     */
    private void registerServerReceiver() {
        mServerStatusReceiver = new ServerStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sonyericsson.dlna.server.intent.action.STATE_CHANGED");
        // Registered on the service context itself.
        registerReceiver(mServerStatusReceiver, filter);
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (DEBUG) {
            Log.v(TAG, "onServiceConnected(name = [" + name.toShortString() + "])");
        }
        synchronized(this) {
            // The connected flag is set even if asInterface returns null, for example for a null
            // binder. In that case the deferred start is kept for a later connection.
            mServerService = IDlnaDmsServerConnectionService.Stub.asInterface(service);
            mIsServerServiceConnected = true;
            /* Start the DMS if it was requested before the connection was made */
            if (mServerService != null && mStartDmsWhenServerConnected) {
                // Re-entering the synchronized internalStartDmsService on the same monitor is
                // allowed. With mServerService now set, it calls start rather than deferring
                // again.
                internalStartDmsService();
                mStartDmsWhenServerConnected = false;
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (DEBUG) {
            Log.v(TAG, "onServiceDisconnected(name = [" + name.toShortString() + "])");
        }
        synchronized(this) {
            // Clearing the interface makes later startDmsShare calls defer again until the next
            // onServiceConnected.
            mIsServerServiceConnected = false;
            mServerService = null;
        }
    }

    
}
