/*
 * Runs a DLNA media server as an Android Service: it holds a static DlnaDmsApi singleton and
 * exposes it to clients through the IDlnaDmsService binder. onCreate obtains the singleton,
 * registers the media, search and content-handler callbacks, enters the foreground by reflection
 * and listens for time, date and time-zone broadcasts. onStart applies the intent extras, or
 * extras rebuilt from SharedPreferences when the intent is null, and persists them. It then starts
 * a status-polling thread and an access-check thread that loop while mRunning is true. onDestroy
 * undoes this in reverse, and the static mLock orders lifecycle calls against the binder's start,
 * stop and updateID work.
 */
package com.draratro.huey.dlna;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;

import com.sonyericsson.dlna.hueyplugin.DmsContentHandlerCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.TimeZone;

//
// Implements DLNA DMS service.
//
public class DlnaDmsService extends Service {
   // Service status
   public static final int ERROR       = -1;
   /**
    * Status codes returned through the binder; ERROR is also the result of every binder call made
    * while mDlnaDms is null.
    */
   public static final int STOPPED     = 1;
   public static final int RUNNING     = 2;
   // [for Plug-in] ; START
   // Media content type
   public static final int CONTENT_TYPE_VIDEO = 1; // see hueyMediaHandler
   /**
    * Content-type codes; CONTENT_TYPE_MUSIC is passed to
    * HueyMediaHandler.setUncategorizedGenreName in handleExtras.
    */
   public static final int CONTENT_TYPE_MUSIC = 2; // see hueyMediaHandler
   public static final int CONTENT_TYPE_PHOTO = 3; // see hueyMediaHandler
   // [for Plug-in] ; END

   //
   // Public strings
   //
   public static final String DMS_STATUS_CHANGED_ACTION = "com.draratro.huey.dlna.DMS_STATUS_CHANGED";
   public static final String EXTRA_DMS_STATUS = "dms_status";
   public static final String EXTRA_AUTO_START = "auto_start";
   public static final String EXTRA_PLUGIN_SO_PATH = "plugin_so_path";
   public static final String EXTRA_PLUGIN_APK_PATH = "plugin_apk_path";
   public static final String EXTRA_PLUGIN_CLASS_NAME = "plugin_class_name";

   public static final String AUTHORITY = "com.draratro.huey.dlna.dms";
   /**
    * These keys serve both as intent extra names and as SharedPreferences keys, so handleExtras
    * and restoreExtras can move values between the two with the same names.
    */
   public static final String FRIENDLY_NAME = "friendly_name";
   public static final String NETWORK_INTERFACE = "network_interface";
   public static final String DOCUMENT_ROOT = "document_root";
   public static final String UDN_BASE_FORMAT = "UDN_BASE_FORMAT";
   public static final String REGISTRATION_MODE = "registration_mode";
   public static final String XAV_SERVER_INFO_AV = "xav_server_info_av";
   public static final String XAV_SERVER_INFO_HN = "xav_server_info_hn";
   public static final String XAV_SERVER_INFO_CN = "xav_server_info_cn";
   public static final String XAV_SERVER_INFO_MN = "xav_server_info_mn";
   public static final String XAV_SERVER_INFO_MV = "xav_server_info_mv";
   /**
    * The container keys are also passed unchanged to setFixedContainerName as the identifier of
    * the container being renamed.
    */
   public static final String VIDEO_ROOT = "VideoRoot";
   public static final String MUSIC_ROOT = "MusicRoot";
   public static final String PHOTO_ROOT = "PhotoRoot";
   public static final String VIDEO_GENRES = "VideoGenres";
   public static final String VIDEO_CALENDARS = "VideoCalendars";
   public static final String ALL_VIDEOS = "AllVideos";
   public static final String MUSIC_ARTISTS = "MusicArtists";
   public static final String MUSIC_ALBUMS = "MusicAlbums";
   public static final String MUSIC_GENRES = "MusicGenres";
   public static final String MUSIC_UNCATEGORIZED_GENRE = "MusicUncategorizedGenre";
   public static final String ALL_MUSIC_TRACKS = "AllMusicTracks";
   public static final String MUSIC_ARTIST_ALL = "MusicArtistAll";
   public static final String MUSIC_GENRE_ALL_ARTIST = "MusicGenreAllArtist";
   public static final String MUSIC_GENRE_ALL = "MusicGenreAll";
   public static final String MUSIC_GENRE_ARTIST_ALL = "MusicGenreArtistAll";
   public static final String PHOTO_CALENDARS = "PhotoCalendars";
   public static final String ALL_PHOTOS = "AllPhotos";

   /**
    * The same id is given to startForegroundCompat in onCreate and to stopForegroundCompat in
    * onDestroy.
    */
   private static final int NOTIFICATION_ID_FOREGROUND = 1;

   /**
    * Set by handleExtras and read through getPluginApkPath by pluginUtil.checkClass; being static,
    * the value outlives any one service instance.
    */
   private static String sPluginApkPath;
   private static String sPluginClassName;

   private static final String TAG = "Huey";
   /**
    * Looked up by reflection in onCreate; null when the platform's Service has no setForeground
    * method, in which case the fallback path does nothing.
    */
   private static Method mSetForeground;

   /**
    * Static and shared by every instance; null before onCreate and after onDestroy, which is why
    * each binder method checks it and returns ERROR or null.
    */
   private static DlnaDmsApi mDlnaDms = null;
   /**
    * Held by onCreate, onStart, onDestroy and onBind, and by the worker threads that start, stop
    * and updateID spawn, so those calls never overlap a lifecycle change.
    */
   private static final Object mLock = new Object();

   /**
    * Every message, whatever its content, refreshes the server's IDs and clears the search cache;
    * the content observers are built with this handler.
    */
   private final Handler mHandler = new Handler() {
      // Create message handler
      public void handleMessage(Message msg) {
				// A message can still be queued after onDestroy has cleared mDlnaDms, so the API
				// call is skipped in that case.
				if (DlnaDmsService.mDlnaDms != null) {
					DlnaDmsService.mDlnaDms.updateID();
				}
				mHueySearchMediator.clearCache();
      }
   };

	// Binder stub
   private final IDlnaDmsService.Stub mBinder = new IDlnaDmsService.Stub() {

			@Override
      public int setCDSObject(byte[] cdsInfoOfFixedContainer) {
         // The blob is decoded before the null check, so decoding happens even when the call then
         // returns ERROR.
         CdsInfo cdsInfo = CdsInfo.blob2CdsInfo(cdsInfoOfFixedContainer);
         return mDlnaDms == null ? ERROR : mDlnaDms.setCDSObject(cdsInfo);
      }

			@Override
      public void start() {
         // start it in another thread
         Thread t = new Thread() {
            public void run() {
               synchronized (mLock) {
                  // Checked again inside the lock, because onDestroy may have cleared mDlnaDms
                  // between the binder call and this thread running.
                  if (mDlnaDms != null) {
                     mDlnaDms.start();
                  }
               }
            }
				};
         t.start();
      }

			@Override
      public void stop() {
         // stop it in another thread
         Thread t = new Thread() {
            public void run() {
               synchronized (mLock) {
                  if (mDlnaDms != null) {
                     mDlnaDms.stop();
                  }
               }
            }
         };
         t.start();
      }

			@Override
      public int getStatus() {
         return mDlnaDms == null ? ERROR : mDlnaDms.getStatus();
      }

			@Override
      public void updateID() {
         // Same pattern as start: the ID refresh waits for mLock on its own thread, and a null API
         // makes it a no-op.
         Thread t = new Thread() {
					@Override
               public void run() {
                  synchronized (mLock) {
                     if (mDlnaDms != null) {
                        mDlnaDms.updateID();
                     }
                  }
               }
            };
            t.start();
      }
      public String getUDN() {
         return mDlnaDms == null ? null : mDlnaDms.getUDN();
      }
			@Override
      public int setUDN(String udn) {
         // Not support
         return ERROR;
      }

			@Override
      public String getFN() {
         return mDlnaDms == null ? null : mDlnaDms.getFN();
      }

			@Override
      public int setFN(String friendlyName) {
         return mDlnaDms == null ? ERROR : mDlnaDms.setFN(friendlyName);
      }

			@Override
      public String getNwIf() {
         return mDlnaDms == null ? null : mDlnaDms.getNwIf();
      }

			@Override
      public int setNwIf(String ifName) {
         return mDlnaDms == null ? ERROR : mDlnaDms.setNwIf(ifName);
      }

			@Override
      public int getRegMode() {
         return mDlnaDms == null ?
            ERROR : mDlnaDms.getRegMode();
      }

			@Override
      public void setRegMode(int regMode) {
         // Unlike the other setters this returns nothing, so a call made while mDlnaDms is null is
         // silently dropped.
         if (mDlnaDms != null) {
            mDlnaDms.setRegMode(regMode);
         }
      }

			@Override
      public int getClientCount(int regMode) {
         return mDlnaDms == null ? ERROR : mDlnaDms.getClientCount(regMode);
      }

			@Override
      public byte[] getClientInfo(int regMode, int index) throws RemoteException {
         byte ret[] = null;
         if (mDlnaDms != null) {
            int udnCount = mDlnaDms.getClientCount(regMode);
            if (0 > index || udnCount <= index) {
               throw new IllegalArgumentException("Index out of range: " + index);
            }
            ClientInfo clientInfo = mDlnaDms.getClientInfo(regMode, index);
            // Converted to a byte array because ClientInfo travels across the binder as a blob,
            // the same form that addClient and removeClient decode.
            ret = clientInfo.toByteArray();
         }
         return ret;
      }

			@Override
      public int addClient(byte[] clientInfo) {
         int ret;
         if (mDlnaDms == null) {
            ret = ERROR;
         } else {
            ClientInfo clientInfo_ = ClientInfo.blob2ClientInfo(clientInfo);
            ret = mDlnaDms.addClient(clientInfo_);
         }
         return ret;
      }

			@Override
      public int removeClient(byte[] clientInfo) {
         int ret;
         if (mDlnaDms == null) {
            ret = ERROR;
         } else {
            ClientInfo clientInfo_ = ClientInfo.blob2ClientInfo(clientInfo);
            ret = mDlnaDms.removeClient(clientInfo_);
         }
         return ret;
      }

			@Override
      public int updateClient(byte[] clientInfo) {
         int ret;
         if (mDlnaDms == null) {
            ret = ERROR;
         } else {
            ClientInfo clientInfo_ = ClientInfo.blob2ClientInfo(clientInfo);
            ret = mDlnaDms.updateClient(clientInfo_);
         }
         return ret;
      }

      @Override
      public int setPluginProperty (String key, String value) {
         int ret;
         if (mDlnaDms == null) {
            ret = ERROR;
         } else {
            final Context context = getApplicationContext();
            ret = pluginUtil.setPluginProperty(context, key, value);
         }
         return ret;
      }
   };

   //
   // DMS status change callback
   //
	private DmsStatusCallback mCallback;

   //
   // Access check callback
   //
	private DmsAccessCheckCallback mAccessCheckCallback;

	//
	// DMS callback instance
	//
	private HueyMediaHandler mHueyMediaHandler;
	//
	// DMS content handler callback
	//
	private DmsContentHandlerCallback mContentHandlerCallBack;
	//
	// DMS searchCallback
	//
	private HueySearchMediator mHueySearchMediator;

	/**
	 * Loads the plugin class on first use from the APK path and class name that handleExtras
	 * stored, then caches it in sPluginClass.
	 */
	static class pluginUtil {
		private static Class<?> sPluginClass = null;

		private static Class<?> checkClass(Context context) {
			Class<?> ret = null;
			// A cached class is reused without reading the paths again, so changing the plugin
			// extras later has no effect once a class has loaded.
			if (sPluginClass != null) {
			   ret = sPluginClass;
			} else {
			   String pluginApkPath = DlnaDmsService.getPluginApkPath();
			   if (pluginApkPath != null) {
			      String pluginClassName = DlnaDmsService.getPluginClassName();
			      if (pluginClassName != null) {
			         // A null result leaves the cache empty, so the next call tries to load again;
			         // a missing path or class name also yields null.
			         Class<?> tmpClass = HueyDLL.loadClass(context, pluginApkPath, pluginClassName);
			         if (tmpClass != null) {
			            sPluginClass = tmpClass;
			            ret = sPluginClass;
			         }
			      }
			   }
			}
			return ret;
		}

		/**
		 * Returns ERROR when no plugin class is available; otherwise returns the result of
		 * invoking the plugin's "setProperty" with the key and value.
		 */
		public static int setPluginProperty (Context context, String key, String value) {
			int ret;
			Class<?> pluginClass = checkClass(context);
			if (pluginClass == null) {
			   ret = ERROR;
			} else {
			   String methodName = "setProperty";
			   ret = HueyDLL.invokeMethod3(context, pluginClass, methodName, key, value);
			}
			return ret;
		}
	}

   @Override
   public IBinder onBind(Intent intent) {
      synchronized (mLock) {
         return mBinder;
      }
   }

   @Override
   public void onCreate() {
      synchronized (mLock) {
         if (mDlnaDms != null) {
            Log.w("DlnaDmsService", "Already created. Ignored");
         } else {
            mDlnaDms = DlnaDmsApi.getInstance();
            // Set running status
            mRunning = false;

		   	// Create callback instance
				mCallback = new DmsStatusCallback();
				mAccessCheckCallback = new DmsAccessCheckCallback();
				// Set callback
				mHueyMediaHandler = new HueyMediaHandler(this);
				// The callbacks are attached before onStart starts the worker threads, so the
				// first poll already reaches them.
				mDlnaDms.dlnadmsAddDmsCallback(mHueyMediaHandler);

				mHueySearchMediator = new HueySearchMediator(this);
				mDlnaDms.addDmsSearchCallback(mHueySearchMediator);

				mContentHandlerCallBack = new DmsContentHandlerCallback();
				mDlnaDms.dlnadmsAddDmsContentHandlerCallback(mContentHandlerCallBack);

            // Get content resolver
            mContentResolver = getContentResolver();

            try {
               // Both lookups sit in one try, so if startForeground is missing, stopForeground is
               // treated as missing too and only setForeground is used.
               mStartForeground = Service.class.getMethod("startForeground", new Class[] { int.class, Notification.class });
               mStopForeground = Service.class.getMethod("stopForeground", new Class[] { boolean.class });
            } catch (NoSuchMethodException e) {
               // Running on an older platform.
               mStartForeground = null;
               mStopForeground = null;
            }
            try {
               // Looked up separately, so the fallback works whether or not the newer methods
               // exist.
               mSetForeground = Service.class.getMethod("setForeground", new Class[] { boolean.class });
            } catch (NoSuchMethodException e) {
               mSetForeground = null;
            }
            // An empty Notification is enough to supply the argument; the same id is used when
            // leaving the foreground.
            startForegroundCompat(NOTIFICATION_ID_FOREGROUND, new Notification());

            // Get preferences
            mPrefs = getSharedPreferences(getClass().getSimpleName(), MODE_PRIVATE);

            // Register for changes to system time, time zone
            IntentFilter intentFilter = new IntentFilter();
            // All three actions lead to setTimezone, so a manual clock change counts the same as a
            // zone change.
            intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
            intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
            intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            registerReceiver(mTimeZoneChangedReceiver, intentFilter);

            // Applied once now so the IDs match the current zone without waiting for a broadcast.
            setTimezone();
         }
      }
   }
   
   @Override
   public void onStart(Intent intent, int startId) {
      synchronized (mLock) {
         if (! mRunning) {
            // Handle extra
            handleExtras(intent);

            // Create main thread
            mDmsThread = new Thread(null, mDmsTask, "DmsService");
            mDmsThread.start();

            // Create access check thread
            mDmsAccessCheckThread = new Thread(null, mDmsAccessCheckSyncTask, "DmsService");
            mDmsAccessCheckThread.start();
         }

         // Register content observer
         registerContentObserver();

         // Auto-start goes through the binder's start, which waits on its own thread until this
         // method releases mLock, so extras are applied first.
         if (intent != null && intent.getBooleanExtra(EXTRA_AUTO_START, false)) {
            try {
               mBinder.start();
            } catch (RemoteException e) {
               // Shouldn't happen.
            }
         }
      }
   }

   @Override
   public void onDestroy() {
      // Order matters: broadcasts and observers stop first, then mRunning is cleared and callbacks
      // removed. The threads are interrupted and joined before finalize, so no worker still uses
      // the API when it is finalized and nulled.
      synchronized (mLock) {
         // Unregister for changes to system time, time zone
         unregisterReceiver(mTimeZoneChangedReceiver);
         
         // Unregister content observer
         unregisterContentObserver();

         // Cleared before the interrupts so each loop's while test fails; the polling thread also
         // returns at once if interrupted during its sleep.
         mRunning = false;
         // Remove the callbacks
         mDlnaDms.dlnadmsRemoveDmsContentHandlerCallback();
         mDlnaDms.dlnadmsRemoveDmsCallback();
         mDlnaDms.removeDmsSearchCallback();

         if (mDmsAccessCheckThread != null) {
            // The interrupt stops the wait, and join holds onDestroy, still under mLock, until the
            // thread has exited.
            mDmsAccessCheckThread.interrupt();
            try {
               mDmsAccessCheckThread.join();
            } catch (InterruptedException e) {
               // Nothing to do
            }
            mDmsAccessCheckThread = null;
         }

         if (mDmsThread != null) {
            mDmsThread.interrupt();
            try {
               mDmsThread.join();
            } catch (InterruptedException e) {
               // Nothing to do
            }
            mDmsThread = null;
         }

         // Called only after both worker threads have been joined.
         mDlnaDms.finalize();
         mDlnaDms = null;

         stopForegroundCompat(NOTIFICATION_ID_FOREGROUND);

         super.onDestroy();
      }
   }

   /**
    * Registers six observers, one for each external MediaStore URI, with descendants included
    * (true). A change under any of them posts to mHandler, which triggers an ID refresh and a
    * cache clear.
    */
   private void registerContentObserver() {
      // Register video content observer
      if (mVideoObserver == null) {
         mVideoObserver = new HueyContentObserver(mHandler);
         mContentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mVideoObserver);
      }
      // Register audio content observer
      if (mAudioArtistsObserver == null) {
         mAudioArtistsObserver = new HueyContentObserver(mHandler);
         mContentResolver.registerContentObserver(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, true, mAudioArtistsObserver);
      }
      if (mAudioAlbumsObserver == null) {
         mAudioAlbumsObserver = new HueyContentObserver(mHandler);
         mContentResolver.registerContentObserver(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, true, mAudioAlbumsObserver);
      }
      if (mAudioGenresObserver == null) {
         mAudioGenresObserver = new HueyContentObserver(mHandler);
         mContentResolver.registerContentObserver(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, true, mAudioGenresObserver);
      }
      if (mAudioMediaObserver == null) {
         mAudioMediaObserver = new HueyContentObserver(mHandler);
         mContentResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mAudioMediaObserver);
      }
      // Register images content observer
      if (mImagesObserver == null) {
         mImagesObserver = new HueyContentObserver(mHandler);
         mContentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mImagesObserver);
      }
   }

   /**
    * The fields are not reset here; the instance is being destroyed, so registerContentObserver is
    * not called again on it.
    */
   private void unregisterContentObserver() {
   	if (mVideoObserver != null) {
         mContentResolver.unregisterContentObserver(mVideoObserver);
   	}
   	if (mImagesObserver != null) {
         mContentResolver.unregisterContentObserver(mImagesObserver);
   	}
   	if (mAudioArtistsObserver != null) {
         mContentResolver.unregisterContentObserver(mAudioArtistsObserver);
   	}
   	if (mAudioAlbumsObserver != null) {
         mContentResolver.unregisterContentObserver(mAudioAlbumsObserver);
   	}
   	if (mAudioGenresObserver != null) {
         mContentResolver.unregisterContentObserver(mAudioGenresObserver);
   	}
      if (mAudioMediaObserver != null) {
         mContentResolver.unregisterContentObserver(mAudioMediaObserver);
      }
   }

   /**
    * A null intent is replaced by one rebuilt from preferences. That intent always carries a
    * bundle, so the restore path always sets mRunning and re-applies the saved settings.
    */
   private void handleExtras(Intent intent) {
      if (intent == null) {
         // Restore extras
         intent = restoreExtras();
      }
      Bundle b = intent.getExtras();
      if (b != null) {
         // Set running status
         mRunning = true;

         SharedPreferences.Editor editor = mPrefs.edit();

         // Set document root
         String docRoot = b.getString(DOCUMENT_ROOT);
         if (docRoot != null) {
            editor.putString(DOCUMENT_ROOT, docRoot);
         }

         // Set UDN base format
         String udnBaseFmt;
         udnBaseFmt = b.getString(UDN_BASE_FORMAT);
         if (udnBaseFmt == null) {
            // The default format is stored as well, so the first launch without this extra still
            // saves a value that later restores reuse.
            udnBaseFmt = "uuid:00000000-0000-1010-8000-%-12s";
         }
         editor.putString(UDN_BASE_FORMAT, udnBaseFmt);

         // Set XAV server information
         String serverinfo;
         // Set AV
         if ((serverinfo = b.getString(XAV_SERVER_INFO_AV)) != null) {
            // The XAV fields keep their previous values when an extra is missing, and
            // restoreExtras uses them as defaults, so setXAvServerInfo always gets the latest
            // known set.
            mAv = serverinfo;
            editor.putString(XAV_SERVER_INFO_AV, mAv);
         }
         // Set HN
         if ((serverinfo = b.getString(XAV_SERVER_INFO_HN)) != null) {
            mHn = serverinfo;
            editor.putString(XAV_SERVER_INFO_HN, mHn);
         }
         // Set CN
         if ((serverinfo = b.getString(XAV_SERVER_INFO_CN)) != null) {
            mCn = serverinfo;
            editor.putString(XAV_SERVER_INFO_CN, mCn);
         }
         // Set MN
         if ((serverinfo = b.getString(XAV_SERVER_INFO_MN)) != null) {
            mMn = serverinfo;
            editor.putString(XAV_SERVER_INFO_MN, mMn);
         }
         // Set MV
         if ((serverinfo = b.getString(XAV_SERVER_INFO_MV)) != null) {
            mMv = serverinfo;
            editor.putString(XAV_SERVER_INFO_MV, mMv);
         }
         mDlnaDms.setXAvServerInfo(mAv, mHn, mCn, mMn, mMv);

         // Set fixed container name
         String containerName;
         // Set Video root name
         if ((containerName = b.getString(VIDEO_ROOT)) != null) {
            // Each container name is applied to the API and saved; a key that is absent leaves the
            // API's current name untouched and is not saved.
            mDlnaDms.setFixedContainerName(VIDEO_ROOT, containerName);
            editor.putString(VIDEO_ROOT, containerName);
         }
         // Set Music root name
         if ((containerName = b.getString(MUSIC_ROOT)) != null) {
            mDlnaDms.setFixedContainerName(MUSIC_ROOT, containerName);
            editor.putString(MUSIC_ROOT, containerName);
         }
         // set Photo root name
         if ((containerName = b.getString(PHOTO_ROOT)) != null) {
            mDlnaDms.setFixedContainerName(PHOTO_ROOT, containerName);
            editor.putString(PHOTO_ROOT, containerName);
         }
         // Set Video genres name
         if ((containerName = b.getString(VIDEO_GENRES)) != null) {
            mDlnaDms.setFixedContainerName(VIDEO_GENRES, containerName);
            editor.putString(VIDEO_GENRES, containerName);
         }
         // Set Video calendars name
         if ((containerName = b.getString(VIDEO_CALENDARS)) != null) {
            mDlnaDms.setFixedContainerName(VIDEO_CALENDARS, containerName);
            editor.putString(VIDEO_CALENDARS, containerName);
         }
         // Set All videos name
         if ((containerName = b.getString(ALL_VIDEOS)) != null) {
            mDlnaDms.setFixedContainerName(ALL_VIDEOS, containerName);
            editor.putString(ALL_VIDEOS, containerName);
         }
         // Set Music artists name
         if ((containerName = b.getString(MUSIC_ARTISTS)) != null) {
            mDlnaDms.setFixedContainerName(MUSIC_ARTISTS, containerName);
            editor.putString(MUSIC_ARTISTS, containerName);
         }
         // Set Music albums name
         if ((containerName = b.getString(MUSIC_ALBUMS)) != null) {
            mDlnaDms.setFixedContainerName(MUSIC_ALBUMS, containerName);
            editor.putString(MUSIC_ALBUMS, containerName);
         }
         // Set Music genres name
         if ((containerName = b.getString(MUSIC_GENRES)) != null) {
            mDlnaDms.setFixedContainerName(MUSIC_GENRES, containerName);
            editor.putString(MUSIC_GENRES, containerName);
         }
         // Set Music uncategorized genre name
         if ((containerName = b.getString(MUSIC_UNCATEGORIZED_GENRE)) != null) {
            // The uncategorized genre label goes to the media handler rather than to
            // setFixedContainerName.
            mHueyMediaHandler.setUncategorizedGenreName(CONTENT_TYPE_MUSIC, containerName);
            editor.putString(MUSIC_UNCATEGORIZED_GENRE, containerName);
         }
         // Set All music tracks name
         if ((containerName = b.getString(ALL_MUSIC_TRACKS)) != null) {
            mDlnaDms.setFixedContainerName(ALL_MUSIC_TRACKS, containerName);
            editor.putString(ALL_MUSIC_TRACKS, containerName);
         }
         // Set Music artist all name
         if ((containerName = b.getString(MUSIC_ARTIST_ALL)) != null) {
            mDlnaDms.setFixedContainerName(MUSIC_ARTIST_ALL, containerName);
            editor.putString(MUSIC_ARTIST_ALL, containerName);
         }
         // Set Music genre all artist name
         if ((containerName = b.getString(MUSIC_GENRE_ALL_ARTIST)) != null) {
            mDlnaDms.setFixedContainerName(MUSIC_GENRE_ALL_ARTIST, containerName);
            editor.putString(MUSIC_GENRE_ALL_ARTIST, containerName);
         }
         // Set Music genre all name
         if ((containerName = b.getString(MUSIC_GENRE_ALL)) != null) {
            mDlnaDms.setFixedContainerName(MUSIC_GENRE_ALL, containerName);
            editor.putString(MUSIC_GENRE_ALL, containerName);
         }
         // Set Music genre artist all name
         if ((containerName = b.getString(MUSIC_GENRE_ARTIST_ALL)) != null) {
            mDlnaDms.setFixedContainerName(MUSIC_GENRE_ARTIST_ALL, containerName);
            editor.putString(MUSIC_GENRE_ARTIST_ALL, containerName);
         }
         // Set Photo calendars name
         if ((containerName = b.getString(PHOTO_CALENDARS)) != null) {
            mDlnaDms.setFixedContainerName(PHOTO_CALENDARS, containerName);
            editor.putString(PHOTO_CALENDARS, containerName);
         }
         // Set All photos name
         if ((containerName = b.getString(ALL_PHOTOS)) != null) {
            mDlnaDms.setFixedContainerName(ALL_PHOTOS, containerName);
            editor.putString(ALL_PHOTOS, containerName);
         }

         // Called after the XAV info and container names are set, with docRoot possibly null when
         // no document root was supplied.
         mDlnaDms.initialize(docRoot, udnBaseFmt);

         // Set network interface name
         String interfaceName;
         if ((interfaceName = b.getString(NETWORK_INTERFACE)) != null) {
            editor.putString(NETWORK_INTERFACE, interfaceName);
         }
         // setNwIf is called even when interfaceName is null, passing the null straight to the
         // API.
         mDlnaDms.setNwIf(interfaceName);

         // Set friendly name
         String friendlyName;
         if ((friendlyName = b.getString(FRIENDLY_NAME)) != null) {
            editor.putString(FRIENDLY_NAME, friendlyName);
         }
         // Same as the interface: the friendly name is saved only when present but always passed
         // on, even as null.
         mDlnaDms.setFN(friendlyName);

         // [for Plug-in] ; START
         String pluginApkPath;
         pluginApkPath = b.getString(EXTRA_PLUGIN_APK_PATH);
         if (pluginApkPath != null) {
            // The static plugin fields are updated only when the extra is present, so a restart
            // without it keeps the earlier path.
            sPluginApkPath = pluginApkPath;
            editor.putString(EXTRA_PLUGIN_APK_PATH, pluginApkPath);
         }
         String pluginClassName;
         pluginClassName = b.getString(EXTRA_PLUGIN_CLASS_NAME);
         if (pluginClassName != null) {
             sPluginClassName = pluginClassName;
             editor.putString(EXTRA_PLUGIN_CLASS_NAME, pluginClassName);
         }
         // [for Plug-in] ; END

         // All of the extra is applied.
         // Set the extra in the shared preference file
         editor.commit();
      }
   }

   /**
    * Keys missing from preferences become null extras, which handleExtras skips through its null
    * checks. The XAV keys instead default to the in-memory fields, which hold the values last set
    * on this instance.
    */
   private Intent restoreExtras() {
      Intent ret = new Intent();
      // Set friendly name
      ret.putExtra(FRIENDLY_NAME, mPrefs.getString(FRIENDLY_NAME, null));
      // Set interface name
      ret.putExtra(NETWORK_INTERFACE, mPrefs.getString(NETWORK_INTERFACE, null));
      // Set document root
      ret.putExtra(DOCUMENT_ROOT, mPrefs.getString(DOCUMENT_ROOT, null));
      // Set UDN base format
      ret.putExtra(UDN_BASE_FORMAT, mPrefs.getString(UDN_BASE_FORMAT, null));
      // Set notify XAV Server Information
      ret.putExtra(XAV_SERVER_INFO_AV, mPrefs.getString(XAV_SERVER_INFO_AV, mAv));
      ret.putExtra(XAV_SERVER_INFO_HN, mPrefs.getString(XAV_SERVER_INFO_HN, mHn));
      ret.putExtra(XAV_SERVER_INFO_CN, mPrefs.getString(XAV_SERVER_INFO_CN, mCn));
      ret.putExtra(XAV_SERVER_INFO_MN, mPrefs.getString(XAV_SERVER_INFO_MN, mMn));
      ret.putExtra(XAV_SERVER_INFO_MV, mPrefs.getString(XAV_SERVER_INFO_MV, mMv));
      // Set Fixed Container Name
      ret.putExtra(VIDEO_ROOT, mPrefs.getString(VIDEO_ROOT, null));
      ret.putExtra(VIDEO_GENRES, mPrefs.getString(VIDEO_GENRES, null));
      ret.putExtra(VIDEO_CALENDARS, mPrefs.getString(VIDEO_CALENDARS, null));
      ret.putExtra(ALL_VIDEOS, mPrefs.getString(ALL_VIDEOS, null));
      ret.putExtra(MUSIC_ROOT, mPrefs.getString(MUSIC_ROOT, null));
      ret.putExtra(MUSIC_ARTISTS, mPrefs.getString(MUSIC_ARTISTS, null));
      ret.putExtra(MUSIC_ARTIST_ALL, mPrefs.getString(MUSIC_ARTIST_ALL, null));
      ret.putExtra(MUSIC_GENRE_ALL_ARTIST, mPrefs.getString(MUSIC_GENRE_ALL_ARTIST, null));
      ret.putExtra(MUSIC_GENRE_ALL, mPrefs.getString(MUSIC_GENRE_ALL, null));
      ret.putExtra(MUSIC_GENRE_ARTIST_ALL, mPrefs.getString(MUSIC_GENRE_ARTIST_ALL, null));
      ret.putExtra(MUSIC_ALBUMS, mPrefs.getString(MUSIC_ALBUMS, null));
      ret.putExtra(MUSIC_GENRES, mPrefs.getString(MUSIC_GENRES, null));
      ret.putExtra(MUSIC_UNCATEGORIZED_GENRE, mPrefs.getString(MUSIC_UNCATEGORIZED_GENRE, null));
      ret.putExtra(ALL_MUSIC_TRACKS, mPrefs.getString(ALL_MUSIC_TRACKS, null));
      ret.putExtra(PHOTO_ROOT, mPrefs.getString(PHOTO_ROOT, null));
      ret.putExtra(PHOTO_CALENDARS, mPrefs.getString(PHOTO_CALENDARS, null));
      ret.putExtra(ALL_PHOTOS, mPrefs.getString(ALL_PHOTOS, null));
      // [for Plug-in] ; START
      ret.putExtra(EXTRA_PLUGIN_SO_PATH, mPrefs.getString(EXTRA_PLUGIN_SO_PATH, null));
      ret.putExtra(EXTRA_PLUGIN_APK_PATH, mPrefs.getString(EXTRA_PLUGIN_APK_PATH, null));
      ret.putExtra(EXTRA_PLUGIN_CLASS_NAME, mPrefs.getString(EXTRA_PLUGIN_CLASS_NAME, null));
      // [for Plug-in] ; END
      return ret;
   }

   /** Puts the service in the foreground, using the newer API when available. */
   private void startForegroundCompat(int id, Notification notification) {
      // Use reflection to determine if we can use the new APIs.
      if (mStartForeground != null) {
         // The id is autoboxed to Integer because Method.invoke takes an Object array.
         Object[] startForegroundArgs = { id, notification };
         try {
            mStartForeground.invoke(this, startForegroundArgs);
         } catch (InvocationTargetException e) {
            // Should not happen.
            Log.w(TAG, "Unable to invoke startForeground", e);
         } catch (IllegalAccessException e) {
            // Should not happen.
            Log.w(TAG, "Unable to invoke startForeground", e);
         }
         return;
      }

      // Fall back on the old API.
      if (mSetForeground != null) {
         try {
            mSetForeground.invoke(this, true);
         } catch (Exception e) {
            Log.e(TAG, "setServiceForeground: setForeground: " + e);
         }
      }
   }

   /** Takes the service out of the foreground, using the newer API when available. */
   private void stopForegroundCompat(int id) {
      // Use reflection to determine if we can use the new APIs.
      if (mStopForeground != null) {
         // stopForeground(true) also removes the notification shown by startForeground.
         Object[] stopForegroundArgs = { Boolean.TRUE };
         try {
            mStopForeground.invoke(this, stopForegroundArgs);
         } catch (InvocationTargetException e) {
            // Should not happen.
            Log.w(TAG, "Unable to invoke stopForeground", e);
         } catch (IllegalAccessException e) {
            // Should not happen.
            Log.w(TAG, "Unable to invoke stopForeground", e);
         }
         return;
      }

      // Fall back on the old API.
      if (mSetForeground != null) {
         try {
            // Fallback mirror of startForegroundCompat, clearing the foreground flag with false.
            mSetForeground.invoke(this, false);
         } catch (Exception e) {
            Log.e(TAG, "setServiceForeground: setForeground: " + e);
         }
      }
   }

   private Thread mDmsThread;
   /**
    * Polls the server status about once per second plus the cost of the call, passing mCallback
    * each time; an interrupt during sleep ends the thread at once.
    */
   private Runnable mDmsTask = new Runnable() {
        @Override
         public void run() {
            // Sleep one second
            while (mRunning) {
               try {
                  Thread.sleep(1000);
               } catch (InterruptedException e) {
                  return;
               }
               // Main loop
               mDlnaDms.dlnadmsUpdateDmsStatus(getApplicationContext(), mCallback);
            }
        }
   };

   private Thread mDmsAccessCheckThread;
   /**
    * Loops with no sleep of its own, so its pace depends only on how long each
    * dlnadmsAccessCheckSync call takes; it stops once it sees mRunning false.
    */
   private Runnable mDmsAccessCheckSyncTask = new Runnable() {
         @Override
         public void run() {
            final Context context = getApplicationContext();
            while (mRunning) {
               mDlnaDms.dlnadmsAccessCheckSync(context, mAccessCheckCallback);
            }
         }
   };

   /**
    * Written under mLock on the main thread but read by the worker threads without the lock;
    * volatile makes the write in onDestroy visible to them.
    */
   private volatile boolean mRunning;
   private SharedPreferences mPrefs;
   /**
    * Captured in onCreate and used both to register and to unregister the six observers.
    */
   private ContentResolver mContentResolver;
   // Method of reflection
   private Method mStartForeground;
   private Method mStopForeground;
   // Restored extra
   private String mAv;
   private String mHn;
   private String mCn;
   private String mMn;
   private String mMv;
   // Observers for the MediaStore content URIs
   private HueyContentObserver mVideoObserver;
   private HueyContentObserver mImagesObserver;
   private HueyContentObserver mAudioArtistsObserver;
   private HueyContentObserver mAudioAlbumsObserver;
   private HueyContentObserver mAudioGenresObserver;
   private HueyContentObserver mAudioMediaObserver;

   /**
    * Read by pluginUtil.checkClass; null until an intent or the saved preferences supply the
    * plugin APK path.
    */
   public static String getPluginApkPath() {
      return sPluginApkPath;
   }

   public static String getPluginClassName() {
      return sPluginClassName;
   }

   // Time zone changed
   public void setTimezone() {
      if (mHueyMediaHandler == null) {
          Log.e(TAG, "setTimezone: mHueyMediaHandler is null");
          return;
      }

      final TimeZone tz = TimeZone.getDefault();
      final String tzId = tz.getID();
      final String tzName = tz.getDisplayName();
      // The raw offset is in milliseconds and leaves out daylight saving; for example, a zone nine
      // hours ahead of UTC gives 32400000.
      final long tzOffset = tz.getRawOffset();

      Log.d(TAG,"[for DEBUG] TimeZone ID: " + tzId);
      Log.d(TAG,"[for DEBUG] TimeZone Name: " + tzName);
      Log.d(TAG,"[for DEBUG] TimeZone Offset: " + Long.toString(tzOffset));

      // update all content IDs using by HueySearchMediator
      if (mHueySearchMediator == null) {
          Log.e(TAG, "setTimezone: mHueySearchMediator is null");
      } else {
          if (mDlnaDms != null) {
             mDlnaDms.updateID();
          }
      }
   }

   /**
    * Receives the three actions registered in onCreate and runs on the main thread without taking
    * mLock.
    */
   private BroadcastReceiver mTimeZoneChangedReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Repeats the filter's check, so any other action that reaches this receiver is ignored.
         if (action.equals(Intent.ACTION_TIME_CHANGED) ||
             action.equals(Intent.ACTION_DATE_CHANGED) ||
             action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {

            setTimezone();
         }
      }
   };
}
