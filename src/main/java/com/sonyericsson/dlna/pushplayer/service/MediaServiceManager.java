/*
 * Binds to MediaService from any context and hands the bound service's MediaController to the
 * registered client. When the connection is lost, the controller is taken back. addClient must
 * come before requestBindService, because the connection callback gives nothing to a null client.
 * release unbinds and then drops both the client and the connection.
 */
package com.sonyericsson.dlna.pushplayer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sonyericsson.dlna.pushplayer.gallery.MediaController;

/**
 * MediaServiceManager.
 */
public class MediaServiceManager extends ContextWrapper {

	private static final String SUB_TAG = "MediaServiceManager: ";
	private static final String TAG = "SemcDlnaPlayer";
	
	private MediaControllerClient mClient;
	/**
	 * Set after each bind request so that requestUnbindService unbinds only once per bind.
	 */
	boolean mIsBind = false;

	/**
	 * Constructor.
	 * @param base Context
	 */
	public MediaServiceManager(Context base) {
		super(base);
	}
	
	/**
	 * Add Client for Media controller.
	 * @param client	MediaControllerClient
	 */
	public void addClient(MediaControllerClient client) {
		mClient = client;
	}
	
	/**
	 * Request Bind Service.
	 */
	public void requestBindService() {
		Intent intent = new Intent(this, MediaService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		mIsBind = true;
	}
	
	/**
	 * Request Unbind Service.
	 */
	public void requestUnbindService() { 
		 if (mIsBind) { 
		   unbindService(mConnection); 
	       mIsBind = false; 
	    } 	
	}
	
	/**
	 * Release Instance.
	 */
	public void release() {
		requestUnbindService();
		mClient = null;
		// After this, requestBindService would pass a null connection.
		mConnection = null;
	}
	
    private ServiceConnection mConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (mClient != null) {
                // This cast relies on MediaService.onBind returning a LocalBinder in the same
                // process.
                MediaService.LocalBinder binder = (MediaService.LocalBinder)service;
                MediaController controller = binder.getController();
            	mClient.setController(controller);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (mClient != null) {
            	mClient.unsetController();
            	
            }
        }
    };
}
