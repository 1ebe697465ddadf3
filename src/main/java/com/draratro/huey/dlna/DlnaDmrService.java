package com.draratro.huey.dlna;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*-                                                                          */
/*- Process management component of DLNA RendererService                      */
/*- Controls a thread to USE DLNA-API                                        */
/*-                                                                          */
/*- ## Interface                                                             */
public class DlnaDmrService extends Service {
	/*- ## Constant                                                            */
	// Status definition
	/*-                                                                        */
	/*- To be used by DlnaDmrApi                                               */
    	private static final String TAG = "Huey";

    	/*-### Constant of status definition                                 -###-*/
	public static final int SERVICE_ID_AV_TRANSPORT = 0;
	public static final int SERVICE_ID_RENDERING_CONTROL = 1;
	public static final int ERROR   = -1;      /* Error (OTHER) */
	public static final int STOPPED = 1;       /*  Stopping */
	public static final int RUNNING = 2;       /*  Running */
	private static final int SLEEP_INTERVAL = 1000;

	public static final String DMR_STATUS_CHANGED_ACTION = "com.draratro.huey.dlna.DMR_STATUS_CHANGED";

	public static final String EXTRA_DMR_STATUS = "dmr_status";

	// BackgroundDLNA
	// mark starting application as a foreground service
    	private static final int NOTIFICATION_ID_FOREGROUND = 1;
    
	//- ## Variable                                                             
	private static DlnaDmrApi sDlnaDmrApi = null;

	private static DmrServiceThread     sDmrServiceThread = null;
	private static DmrStatusCallback    sCallback = null;

	// DMRAccess
	private static DmrServiceCheckAccessThread	sDmrServiceCheckAccessThread = null;
	private static DmrAccessCheckCallback       sAccessCheckCallback = null;
	private static final Object mLock = new Object();

	// Menu
	private HueyRendererHandler mHueyRendererHandler = null;

	// BackgroundDLNA
    	private Method mStartForeground;
    	private Method mStopForeground;
    	private static Method mSetForeground;

	// Extras
	private SharedPreferences mPrefs = null;

	// Multicast
	private WifiManager mWifiMgr = null;
	private WifiManager.MulticastLock mMulticastLock = null;

	private static String sPluginApkPath = null;
	private static String sPluginClassName = null;
	
	// Extras
	public static final String EXTRA_PLUGIN_SO_PATH = "plugin_so_path";
	public static final String EXTRA_PLUGIN_APK_PATH = "plugin_apk_path";
	public static final String EXTRA_PLUGIN_CLASS_NAME = "plugin_class_name";
	public static final String EXTRA_DOCUMENT_ROOT = "document_root";
	public static final String EXTRA_UDN_BASE_FORMAT = "udn_base_format";
	public static final String EXTRA_NETWORK_INTERFACE = "network_interface";
	public static final String EXTRA_FRIENDLY_NAME = "friendly_name";
	public static final String EXTRA_REGISTRATION_MODE = "registration_mode";
	public static final String EXTRA_AUTO_START = "auto_start";
	public static final String EXTRA_MAC_ADDRESS = "mac_address";
	
	/* ---------------------------------------------------------------------- */
	/**
	 * Polls the service status while the service is running
	 */

	private class DmrServiceThread extends Thread {
		/**
		 * Current thread status
		 */
		private volatile int mState;

        	/**
        	 * Do work so that status can be got
        	 *
        	 */
		public void run() {
			mState = RUNNING;

			while (mState == RUNNING) {
				try {
					sleep(SLEEP_INTERVAL);
				} catch (InterruptedException e) {
					Log.e(TAG, "Error occurred: Thread Interrupted");
					break;
				}

                		// Get current status
				int currentStatus = sDlnaDmrApi.updateStatus(getApplicationContext(),
                                                             sCallback);

				if (currentStatus == STOPPED) {
					break;
				}
			}

			mState = STOPPED;
			sDmrServiceThread = null;
		}

        	/**
        	 * Set the thread status
        	 *
        	 * @param state
        	 */
		public void setState(int state) {
			mState = state;
		}

        	/**
        	 * Get the thread status
        	 *
        	 * @return current state
        	 */
		public int getCurrentState() {
			return mState;
		}
	}

	// DMRAccess
	private class DmrServiceCheckAccessThread extends Thread {
		private volatile int mState;

		public void run() {
			mState = RUNNING;

            		// from DnlaDmrApi
            		while (mState == RUNNING) {
	        		sDlnaDmrApi.accessCheckSync(getApplicationContext(), sAccessCheckCallback);
            		}

			mState = STOPPED;
			if (sDmrServiceCheckAccessThread == this) {
				sDmrServiceCheckAccessThread = null;
			}
        	}

		public void setState(int state) {
			mState = state;
		}

		public int getCurrentState() {
			return mState;
		}
	}

	/* Disclosure of methods of Interface */

	private final IDlnaDmrService.Stub mBinder = new IDlnaDmrService.Stub(){
		/* ---------------------------------------------------------------------- */
        	/**
		 * Start performing service search function on own device
        	 */
		public void start() throws android.os.RemoteException {
			if (sDmrServiceThread == null || sDmrServiceThread.getCurrentState() != RUNNING) {
		    		sDmrServiceThread = new DmrServiceThread();
		    		sDmrServiceThread.start();
			}

			// DMRAccess
			if (sDmrServiceCheckAccessThread == null || sDmrServiceCheckAccessThread.getCurrentState() != RUNNING) {
				sDmrServiceCheckAccessThread = new DmrServiceCheckAccessThread();
				sDmrServiceCheckAccessThread.start();
			}

			new Thread() {
		    		public void run() {
					synchronized (mLock) {
						wifiLock(true);
			    			sDlnaDmrApi.start();
					}
		    		}
			}.start();
        	}

        	/* ---------------------------------------------------------------------- */
        	/**
		 * Stop service search function on own device
		 * However, service is not stopped; ready for service search
        	 */
		public void stop() throws android.os.RemoteException {
			new Thread() {
		    		public void run() {
		        		synchronized (mLock) {
						mHueyRendererHandler.resetPlayer();
			    			sDlnaDmrApi.stop();
						wifiLock(false);
		        		}
		    		}
			}.start();

			// DMRAccess
			if (sDmrServiceCheckAccessThread != null) {
				sDmrServiceCheckAccessThread.setState(STOPPED);
			}
		}

        	/* ---------------------------------------------------------------------- */
        	/**
		 * Get service status
         	 *
        	 * @return Service status
         	 * @return STOPPED(1)            : Stopping/In initialization
         	 * @return RUNNING(2)            : Running
         	 * @return ERROR(-1)             : Error(OTHER)
        	 */
		public int getStatus() throws android.os.RemoteException {
            		return sDlnaDmrApi.getStatus();
        	}

    		/* ---------------------------------------------------------------------- */
    		/**
		 * Get UDN (used for identification of device)
    		 *
    		 * This is used for general purpose such as identification of service functional provider
    		 * Although it is regular specification that UDN remains unchanged between reboots,
    		 * if device is moved to another network, UDN may have to be changed
    		 * depending on service specifications(*)
    		 * (*)E.g. UPnP AV
    		 * Therefore, we must carefully handle UDN changes
    		 *
    		 * @return UDN(format: XXXXXXXX - XXXX - XXXX - XXXX - XXXXXXXXXXXX)
         	 * @return null                  : No running
    		 */
		public String getUDN() throws android.os.RemoteException {
			return sDlnaDmrApi.getUDN();			
		}

		/* ---------------------------------------------------------------------- */
		/**
		 * Set UDN (used for identification of device)
		 *
		 * This is used for general purpose such as identification of service functional provider
		 * Although it is regular specification that UDN remains unchanged between reboots,
		 * if device is moved to another network, UDN may have to be changed
		 * depending on service specifications(*)
		 * (*)E.g. UPnP AV
		 * Therefore, we must carefully handle UDN changes
		 *
		 * @param value (including "uuid:" prefix)
		 * @return error code
         	 * @return DA_SUCCESS(0)         : Successful
		 * @return DA_ERROR(1)           : Error
		 */
		public int setUDN( String udn ) throws android.os.RemoteException {
			if ((udn == null) || (udn.trim().length() == 0)) {

				throw new IllegalArgumentException("Invalid udn");
			}

			return sDlnaDmrApi.setUDN(udn);
		}

		/**
		 * Get own FriendlyName
		 *
		 * Although this value is treated as part of device information when search request of discovery protocol
		 * has been received,
		 * this may be changed by users or others due to reason such as easiness of recognition;
		 * therefore,this is not always the same value
		 *
		 * @return FriendlyName
		 * @return null                  : No running
		 */
		public String getFN() throws android.os.RemoteException {
			return sDlnaDmrApi.getFN();
		}

		/* ---------------------------------------------------------------------- */
		/**
		 * Set FriendlyName
		 *
		 * Although this value is treated as part of device information when search request of discovery protocol
		 * has been received,
		 * this may be changed by users or others due to reason such as easiness of recognition;
		 * therefore, this is not always thesame value
		 *
		 * @param value
		 * @return error code
		 * @return DA_SUCCESS(0)         : Successful
		 * @return DA_ERROR(1)           : Error
		 */
		public int setFN( String friendlyName ) throws android.os.RemoteException {
			if ((friendlyName == null) || (friendlyName.trim().length() == 0)) {
		    		throw new IllegalArgumentException("Invalid friendlyName");
		    	}

			return sDlnaDmrApi.setFN(friendlyName);
		}

        	/* ---------------------------------------------------------------------- */
        	/**
		 * Get used Wi-Fi Interface name
         	 *
		 * This method does not verify the status of Wi-Fi connection;
         	 * it gets only the setting value.
         	 *
		 * @return Interface name
		 */
		public String getNwIf() throws android.os.RemoteException {
			return sDlnaDmrApi.getNwIf();
		}

		/* ---------------------------------------------------------------------- */
		/**
		 * Set Wi-Fi Interface name to be used
		 *
		 * If Wi-Fi network to be used has been changed in runtime,
         	 * Interface name must also be changed manually accordingly.
		 *
		 * @param Interface name
         	 * @return DA_SUCCESS(0)         : Successful
         	 * @return DA_ERROR(1)           : Error
		 */
		public int setNwIf( String ifName ) throws android.os.RemoteException {
			if ((ifName == null) || (ifName.trim().length() == 0)) {
		    		throw new IllegalArgumentException("Invalid ifName");
		   	}

			return sDlnaDmrApi.setNwIf(ifName);
		}

		/* ---------------------------------------------------------------------- */
		/**
		* Get registration mode of controller
		*
		* @return registration mode
         	* @return DA_REGMODE_MC(0)       : Multiple Controllers registration
         	*                                : mode is supported
         	* @return DA_REGMODE_PERSONAL(1) : Personal controller registration
         	*                                : mode is supported
		*/
		public int getRegMode() throws android.os.RemoteException {
			return sDlnaDmrApi.getRegMode();
		}

        	/* ---------------------------------------------------------------------- */
        	/**
		* Set registration mode of controller
		*
		* @param registration mode (0: multiple controllers, 1: personal controller)
		*/
		public void setRegMode(int regMode) throws android.os.RemoteException {
			if ((regMode != 0)
		    		&& (regMode != 1)) {
				throw new IllegalArgumentException("Invalid regMode");
		   	}

			sDlnaDmrApi.setRegMode(regMode);
		}

		/* ---------------------------------------------------------------------- */
		/**
		 * Get number of controllers
		 *
                 * When multiple controller registration mode is set, controller type is to be specified
		 *
		 * @param controller type
         	 * @param @MCMode     unknown controller(0);login controller (1)fixed controller (2)search hidden(100)
		 * @return Number of controllers
		 */
		public int getClientCount(int mode) throws android.os.RemoteException {
			boolean bInvalidMode = true;

			switch (mode) {
		    		case 0:	    	/* No information */
					// fall-through
		    		case 1: 		/* Login controller */
					// fall-through
		    		case 2: 		/* Fixed controller */
					// fall-through
				case 100:		/* Search hidden */
		        		bInvalidMode = false;
		        		break;
		    		default:
		        		bInvalidMode = true;
			}
	    		if (bInvalidMode) {
		    		throw new IllegalArgumentException("Invalid mode");
			}

			return sDlnaDmrApi.getClientCount(mode);
		}

		/* ---------------------------------------------------------------------- */
		/**
		 * Get controller information
		 *
		 * When multiple controller registration mode is set, controller type is to be specified
		 *
		 * @param controller type
		 * @param information Index (acquisition serial # is not guaranteed)
		 * @return ClientInfo
		 */
		public ClientInfo getClientInfo(int mode, int no) throws android.os.RemoteException {
			boolean bInvalidMode = true;

			switch (mode) {
		   			case 0:	    	/* No information */
						// fall-through
		    			case 1: 		/* Login controller */
						// fall-through
		    			case 2: 		/* Fixed controller */
						// fall-through
						case 100:		/* Search hidden */
		        			bInvalidMode = false;
		        			break;
		    			default:
		        			bInvalidMode = true;
			}
	    		if (bInvalidMode) {
					throw new IllegalArgumentException("Invalid mode");
			}

			int count = sDlnaDmrApi.getClientCount(mode);

			if (no < 0 || count <= no) {
		    		throw new IllegalArgumentException("Index out of range: " + no);
		   	}

            		return sDlnaDmrApi.getClientInfo( mode, no );
        	}

        	/* ---------------------------------------------------------------------- */
        	/**
		 * Register a controller
		 *
		 * @param controller information
		 * @return error code
		 * @return DA_SUCCESS(0)         : Successful
		 * @return DA_ERROR(1)           : Error
		 */
		public int addClient(ClientInfo ptr) throws android.os.RemoteException {
			if ((ptr == null) || (ptr.getMacAddress() == null)
		    		|| (ptr.getMacAddress().trim().length() == 0)) {
					
					throw new IllegalArgumentException(
				"Invalid ClienfInfo: Invalid MAC Address");
		   	}

			switch ( ptr.getModeFlag() ) {
		    		case 0:	/* No information */
						// fall-through
		    		case 1: 	/* Login controller */
						// fall-through
		    		case 2:	/* Fixed controller */
		        		return sDlnaDmrApi.addClient( ptr );

		    		default:
		   				throw new IllegalArgumentException(
					"Invalid ClientInfo: Invalid mode");
			}
		}

		/* ---------------------------------------------------------------------- */
		/**
		 * Delete registered controller
		 *
		 * @param controller information
		 * @return error code
         	 * @return DA_SUCCESS(0)         : Successful
		 * @return DA_ERROR(1)           : Error
		 */
		public int removeClient( ClientInfo ptr ) throws android.os.RemoteException {
			if ((ptr == null) || (ptr.getMacAddress() == null)
		    		|| (ptr.getMacAddress().trim().length() == 0)) {
					throw new IllegalArgumentException("Invalid ClienfInfo");
		   	}

            		return sDlnaDmrApi.removeClient( ptr );
		}

		/* ---------------------------------------------------------------------- */
		/**
		 * Change mode/password registered controller
		 *
		 * @param controller information (argument is ClientInfo)
         	 * @return error code
		 * @return DA_SUCCESS(0)         : Successful
		 * @return DA_ERROR(1)           : Error
		 */
		public int updateClient(ClientInfo ptr) throws android.os.RemoteException {
			if ((ptr == null) || (ptr.getMacAddress() == null)
		    		|| (ptr.getMacAddress().trim().length() == 0)) {
					throw new IllegalArgumentException("Invalid ClienfInfo");
		   	}

			switch ( ptr.getModeFlag() ) {
		    		case 0: 	/* No information */
						// fall-through
		    		case 1: 	/* Login controller */
						// fall-through
		    		case 2:	/* Fixed controller */
		        		return sDlnaDmrApi.updateClient(ptr);
		    		default:
		   				throw new IllegalArgumentException(
					"Invalid ClientInfo: Invalid mode");
			}
        	}

		/* ---------------------------------------------------------------------- */
		public HueyNacAccessNotifyInfo getLastAccessControlPoint()
				throws android.os.RemoteException {
			return sDlnaDmrApi.getLastAccessControlPoint();
		}

    		/* ---------------------------------------------------------------------- */
    		/**
		 * Get state variables
    		 *
         	 * @param service type - AVTransport and
         	 *             RenderingControl can be used
         	 * @param instance ID
         	 * @return the state variables pointer of argument instance ID.
    		 */
		public StateVar[] getStateVariables(int serviceType, int instanceID)
				throws android.os.RemoteException {
			if ((serviceType != SERVICE_ID_AV_TRANSPORT)
					&& (serviceType != SERVICE_ID_RENDERING_CONTROL)) {
				throw new IllegalArgumentException("Invalid ServiceID");
			}

			return sDlnaDmrApi.getStateVariables(serviceType, instanceID);
    		}

    		/* ---------------------------------------------------------------------- */
		/**
		 * Set property to plugin
		 *
		 * @param property name to be set
		 * @param value to be set
		 * @return result of the plugin, -1: plugin class unavailable
		 */
		public int setPluginProperty(String prop, String value)
				throws android.os.RemoteException {
			if ((prop == null) || (prop.length() == 0)) {
		    	throw new IllegalArgumentException("Invalid Property name");
	    	}

	    	if ((value == null) || (value.length() == 0)) {
		    	throw new IllegalArgumentException("Invalid Property value");
			}

	        return PluginUtil.setPluginProperty(getApplicationContext(), prop, value);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		synchronized (mLock) {

			return mBinder;
		}
	}

	@Override
	public void onCreate() {

		synchronized (mLock) {
			sDlnaDmrApi = DlnaDmrApi.getInstance();

			sCallback = new DmrStatusCallback();

			// DMRAccess
			sAccessCheckCallback = new DmrAccessCheckCallback();

			mHueyRendererHandler = new HueyRendererHandler(this);

			// BackgroundDLNA
			try {
		    		mStartForeground = Service.class.getMethod("startForeground", new Class[] { int.class, Notification.class });
					mStopForeground = Service.class.getMethod("stopForeground", new Class[] { boolean.class });
			} catch (NoSuchMethodException e) {
		    		mStartForeground = mStopForeground = null;
			}

			try {
		    	mSetForeground = Service.class.getMethod("setForeground", new Class[] { boolean.class });
			} catch (NoSuchMethodException e) {
		    	mSetForeground = null;
			}

			// BackgroundDLNA
			// mark starting application as a foreground service
			startForegroundCompat(NOTIFICATION_ID_FOREGROUND, new Notification());

			// Extras
			mPrefs = getSharedPreferences(getClass().getSimpleName(), MODE_PRIVATE);
		}
	}

    	@Override
	public void onStart(Intent intent, int startId) {
		synchronized (mLock) {
			if (sDlnaDmrApi.getStatus() == RUNNING) {
		    		Log.w( TAG, "DlnaDmrService is already running" );
			} else {
				if (null != intent) {
					try {
						saveExtras(intent);
					} catch (IllegalArgumentException e) {
						// a start with an invalid extra is refused; it must not end the process
						Log.e(TAG, e.getMessage());
						return;
					}
				}
				sPluginApkPath = mPrefs.getString(EXTRA_PLUGIN_APK_PATH, null);
				sPluginClassName = mPrefs.getString(EXTRA_PLUGIN_CLASS_NAME, null);

				// set network interface
				String ifName = mPrefs.getString(EXTRA_NETWORK_INTERFACE, null);

				if (null != ifName) {
					sDlnaDmrApi.setNwIf(ifName);
				}

				// set friendly name
				String friendlyName = mPrefs.getString(EXTRA_FRIENDLY_NAME, null);

				if (null != friendlyName) {
					sDlnaDmrApi.setFN(friendlyName);
				}

				// set registration mode
				int regMode = mPrefs.getInt(EXTRA_REGISTRATION_MODE, 0);
				sDlnaDmrApi.setRegMode(regMode);

				// Initialisation
				String udnBaseFormat = mPrefs.getString(EXTRA_UDN_BASE_FORMAT, null);
				String documentRoot = mPrefs.getString(EXTRA_DOCUMENT_ROOT, null);
				String pluginSoPath = mPrefs.getString(EXTRA_PLUGIN_SO_PATH, null);

				int initRet = sDlnaDmrApi.initialize(pluginSoPath, documentRoot, udnBaseFormat);

				if (initRet != 0) {
					Log.e(TAG, "Initialization failed");
				} else {
					sDlnaDmrApi.addCallback(mHueyRendererHandler);
	
					// Starting
					if (mPrefs.getBoolean(EXTRA_AUTO_START, false)) {
			    		try {
							mBinder.start();
			    		} catch (RemoteException e) {
							;
			    		}
					}
				}
            		}
        	}
    	}

	@Override
	public void onDestroy() {
		synchronized (mLock) {
			mHueyRendererHandler.resetPlayer();
			mHueyRendererHandler.unbindService();
			sDlnaDmrApi.stop();
			wifiLock(false);

			DmrServiceThread serviceThread = sDmrServiceThread;
			if (serviceThread != null) {
				// Stop DMR Service
				serviceThread.setState(STOPPED);
				serviceThread.interrupt();

				try {
					serviceThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			//DMRAccess
			DmrServiceCheckAccessThread checkAccessThread = sDmrServiceCheckAccessThread;
			if (checkAccessThread != null) {
		    	checkAccessThread.setState(STOPPED);
				try {
					checkAccessThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Release callback
			sDlnaDmrApi.removeCallback();

			sDlnaDmrApi.finalize();

			// BackgroundDLNA
			stopForegroundCompat(NOTIFICATION_ID_FOREGROUND);

			super.onDestroy();
		}
	}

    	// Extras
    	private void saveExtras(Intent intent) {
		Bundle extras = intent.getExtras();

		if (null != extras) {
		    	SharedPreferences.Editor editor = mPrefs.edit();

		    	// Plugin library path
		    	String pluginSoPath = extras.getString(EXTRA_PLUGIN_SO_PATH);
		    	if ((pluginSoPath ==  null) || (pluginSoPath.trim().length() == 0)) {
					throw new IllegalArgumentException("Invalid PluginPath");
		    	}

		    	editor.putString(EXTRA_PLUGIN_SO_PATH, pluginSoPath);

				// Plugin APK path
				String pluginApkPath = extras.getString(EXTRA_PLUGIN_APK_PATH);
				if (pluginApkPath != null) {
					sPluginApkPath = pluginApkPath;
					editor.putString(EXTRA_PLUGIN_APK_PATH, pluginApkPath);
		    	}

				// Plugin Class Name
				String pluginClassName = extras.getString(EXTRA_PLUGIN_CLASS_NAME);
				if (pluginClassName != null) {
					sPluginClassName = pluginClassName;
					editor.putString(EXTRA_PLUGIN_CLASS_NAME, pluginClassName);
		    	}

		    	// Document root
				String docRoot = extras.getString(EXTRA_DOCUMENT_ROOT);
				if (docRoot != null) {
					editor.putString(EXTRA_DOCUMENT_ROOT, docRoot);
		    	}

		    	// UDN base format
				String udnBaseFormat = extras.getString(EXTRA_UDN_BASE_FORMAT);
				if (udnBaseFormat != null) {
		    		editor.putString(EXTRA_UDN_BASE_FORMAT, udnBaseFormat);
		    	}

				// Network interface
				String ifName = extras.getString(EXTRA_NETWORK_INTERFACE);
				if (null != ifName) {
					editor.putString(EXTRA_NETWORK_INTERFACE, ifName);
				}

				// Friendly name
				String friendlyName = extras.getString(EXTRA_FRIENDLY_NAME);
				if (null != friendlyName) {
					editor.putString(EXTRA_FRIENDLY_NAME, friendlyName);
				}

				// Registration mode
				int regMode = extras.getInt(EXTRA_REGISTRATION_MODE);
				if ((regMode == 0)
			    		|| (regMode == 1)) {
					editor.putInt(EXTRA_REGISTRATION_MODE, regMode);
				}

				// Auto start
				editor.putBoolean(EXTRA_AUTO_START, extras.getBoolean(EXTRA_AUTO_START));

				editor.commit();
			}
    	}

	// BackgroundDLNA
	/**
	 * This is a wrapper around the new startForeground method, using the older
	 * APIs if it is not available.
	 */
	private void startForegroundCompat(int id, Notification notification) {
		if (this.mStartForeground != null) {
		    Object[] startForegroundArgs = new Object[2];
		    startForegroundArgs[0] = Integer.valueOf(id);
		    startForegroundArgs[1] = notification;

		    try {
				this.mStartForeground.invoke(this, startForegroundArgs);
		    } catch (InvocationTargetException e) {
				Log.w(TAG, "Unable to invoke startForeground", e);
		    } catch (IllegalAccessException e) {
				Log.w(TAG, "Unable to invoke startForeground", e);
		    }
		} else if (this.mSetForeground != null) {
		    try {
				this.mSetForeground.invoke(this, true);
		    } catch (Exception e) {
				Log.e(TAG, "setServiceForeground: setForeground: " + e);
		    }
		}
	}

	/**
	 * This is a wrapper around the new stopForeground method, using the older
	 * APIs if it is not available.
	 */
	private void stopForegroundCompat(int id) {
		if (this.mStopForeground != null) {
	    	Object[] stopForegroundArgs = {
				Boolean.TRUE
	    	};

	    	try {
				this.mStopForeground.invoke(this, stopForegroundArgs);
	    	} catch (InvocationTargetException e) {
				Log.w(TAG, "Unable to invoke stopForeground", e);
	    	} catch (IllegalAccessException e) {
				Log.w(TAG, "Unable to invoke stopForeground", e);
	    	}
		} else if (this.mSetForeground != null) {
	    	try {
				this.mSetForeground.invoke(this, Boolean.FALSE);
	    	} catch (Exception e) {
				Log.e(TAG, "setServiceForeground: setForeground: " + e);
	    	}
		}
    }

    private void wifiLock(boolean state) {
		if (mWifiMgr == null) {
	    	mWifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		}

		if (mMulticastLock == null) {
			if (mWifiMgr != null) {
		    	mMulticastLock = mWifiMgr.createMulticastLock("DlnaDmrService");
			}
		}

		if (mMulticastLock != null) {
			if (state) {
		    	if (!mMulticastLock.isHeld()) {
					mMulticastLock.acquire();
		    	}
			} else {
		    	if (mMulticastLock.isHeld()) {
					mMulticastLock.release();
		    	}
			}
		}
    }

	private static class PluginUtil {
		private static Class<?> sPluginClass = null;
		private static Class<?> checkClass(final Context context) {
			if (sPluginClass != null) {
				return sPluginClass;
			} else {
				final String apkPath = getPluginApkPath();
				if (apkPath != null) {
					final String className = getPluginClassName();
					if (className != null) {
						final Class<?> clazz = HueyDLL.loadClass(context, apkPath, className);
						if (clazz != null) {
							sPluginClass = clazz;
							return sPluginClass;
						}
					}
				}
			}
			return null;
		}
		
		public static int setPluginProperty(final Context context, final String property, final String value) {
			final Class<?> clazz = checkClass(context);
			if (clazz == null) {
				return -1;
			} else {
				final String methodName = "setProperty";
				return HueyDLL.invokeMethod3(context, clazz, methodName, property, value);
			}
		}
	}

	public static String getPluginApkPath() {
		return sPluginApkPath;
	}
	
	public static String getPluginClassName() {
		return sPluginClassName;
	}

}
