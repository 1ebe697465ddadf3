/*
 * Starts downloads of protected content through a bound remote download service, and keeps that
 * binding in shared static state. bindOdekakeDownloadService binds the given intent with one
 * shared ServiceConnection, and that connection's callbacks set or clear the service interface and
 * the connected flag under mLock; unBindOdekakeDownloadService undoes the binding. Each start
 * method builds one DtcpIpDownloadParameter from a cursor row, intent extras and the preferred
 * storage, and attaches a DtcpIpCdsInfo metadata map. It then calls LibraryUtil.saveBDRInfo and
 * passes a one-element list to the service's startDownload. A download can only be issued after
 * onServiceConnected has stored the interface, so binding must come first.
 */
package com.sonyericsson.dlna.library.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.draratro.huey.dlna.DlnaCdsStore;
import com.sonyericsson.dlna.PrefUtil;
import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.ContentQueryUtil;
import com.sonyericsson.dlna.common.DialogUtil;
import com.sonyericsson.dlna.common.IStorageProperty;
import com.sonyericsson.dlna.common.PinfoUtil;
import com.sonyericsson.dlna.common.StorageProperty;
import com.sonyericsson.dlna.common.TabletStorageProperty;
import com.sonyericsson.dlna.datasource.DlnaDataSourceImpl;
import com.sonyericsson.dlna.library.LibraryUtil;
import com.sonyericsson.dtcpctrl.DtcpIpCdsInfo;
import com.sonyericsson.dtcpctrl.DtcpIpDownloadParameter;
import com.sonyericsson.dtcpctrl.IDtcpIpServiceInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DtcpDownloadUtil {

    private static final boolean DEBUG = true;

    private static final String TAG = "SemcDlna: DtcpDownloadUtil";

    public static final String ODEKAKE = "ODEKAKE";

    /**
     * Remote download interface. It is set by onServiceConnected and cleared on disconnect or
     * unbind; while it is null no download is issued. It is package-visible, and the start methods
     * read it directly without taking mLock.
     */
    static IDtcpIpServiceInterface mDtcpServiceInterface;

    private static final String PREFS_NAME = "DATA_STORAGE";

    /**
     * True from a connection callback until a disconnect or unbind. It stops a second bind while
     * connected.
     */
    private static boolean mIsConnected = false;

    /**
     * True from a bind request until unbind, whether or not the service is connected. Unbind is
     * skipped when not bound.
     */
    private static boolean mIsBound = false;

    /**
     * Guards mIsConnected and mDtcpServiceInterface together, so the bind, unbind and callback
     * paths always change the pair as one step.
     */
    private static final Object mLock = new Object();

    /**
     * One static connection is shared by every bind call, so unbinding needs only a context and no
     * per-caller handle.
     */
    private static final ServiceConnection
        mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if(DEBUG) Log.d(TAG, "onServiceConnected/in");
            synchronized(mLock){
                // asInterface wraps the binder in the AIDL interface: a proxy across processes, or
                // the local object when in-process.
                mDtcpServiceInterface = IDtcpIpServiceInterface.Stub.asInterface(service);
                mIsConnected = true;
            }
            if(DEBUG) Log.d(TAG, "onServiceConnected/out");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if(DEBUG) Log.d(TAG, "onServiceDisconnected/in");

            synchronized(mLock){
                mIsConnected = false;
                mDtcpServiceInterface = null;
            }
            if(DEBUG) Log.d(TAG, "onServiceDisconnected/out");
        }
    };

    /**
     * Returns true when bindService was called, and false when already connected or when
     * appContext is null. True does not mean the service is connected yet, since mIsConnected only
     * flips in onServiceConnected; a second call made before that callback therefore also reaches
     * bindService.
     */
    public static boolean bindOdekakeDownloadService(final Context appContext,
            final Intent intent) {
        if(DEBUG) Log.d(TAG, "bindOdekakeDownloadService/in");
        boolean result = false;
        synchronized(mLock){
            if(!mIsConnected && appContext != null){
                // The boolean from bindService is ignored, so result only records that the request
                // was made.
                appContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
                mIsBound = true;
                result = true;
            }
        }
        if(DEBUG) Log.d(TAG, "bindOdekakeDownloadService/out");
        return result;
    }

    /**
     * Does anything only while bound and given a context; the flags and the interface are cleared
     * even if unbinding throws.
     */
    public static void unBindOdekakeDownloadService(final Context appContext) {
        if(DEBUG) Log.d(TAG, "unBindOdekakeDownloadService/in");
        synchronized(mLock){
            if(mIsBound && appContext != null && mServiceConn != null){
                try {
                    appContext.unbindService(mServiceConn);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "unBindOdekakeDownloadService error" + e.toString());
                }
                mIsBound = false;
                mIsConnected = false;
                mDtcpServiceInterface = null;
            }
        }
        if(DEBUG) Log.d(TAG, "unBindOdekakeDownloadService/out");
    }

    /**
     * Builds one download request from the cursor row and the intent's extras. Returns the string
     * resource id for the start toast, or 0 when no service interface is bound, in which case
     * nothing is queued. A null or empty cursor is allowed, and every cursor-derived value then
     * stays null. The intent must be non-null because its extras are read unconditionally.
     */
    public static int startRecoplaDownload(ContextWrapper contextWrapper, Cursor c, Intent intent,
            String deviceName, String deviceUdn, boolean calledFromRoot) {

        if(DEBUG) Log.d(TAG, "startRecoplaDownload/in" + " deviceUdn= " + deviceUdn + " cursor = "
                + c + " deviceName = " + deviceName + " transferFlag = " + calledFromRoot);
        List<DtcpIpDownloadParameter> dlParams = new ArrayList<DtcpIpDownloadParameter>();
        DlnaDataSourceImpl dataSource = null;
        String[] pinfo = null;
        String mimetype = null;
        String recordDate = null;
        String broadcastor = null;
        String channel = null;
        String genre = null;
        String chapterUrl = null;
        String duration = null;
        String title = null;
        String size = null;
        String outputPath = null;
        String dtcpIpAddress = null;
        String dtcpPortNumber = null;
        String profileName = null;
        int toastStrings = 0;
        // The data source and the extra parameters are built only for a non-empty cursor; both
        // read the resource map with the same priority comparator.
        if (c != null && c.getCount() > 0) {
            dataSource = new DlnaDataSourceImpl(
                    ContentQueryUtil.getResMap(c), ContentQueryUtil.getMetadataMap(c),
                    LibraryUtil.getDtcpDownloaderPriorityComparator());
            pinfo = PinfoUtil.getAdditionalParameters(
                    ContentQueryUtil.getResMap(c),
                    LibraryUtil.getDtcpDownloaderPriorityComparator());
        }

        if (dataSource != null) {
            mimetype = dataSource.getContentType();
            profileName = dataSource.getProfileName();
        }

        // Address and port are used only as a pair: both must be non-empty, otherwise both stay
        // null.
        if (pinfo != null && pinfo[0].length() > 0 && pinfo[1].length() > 0) {
            dtcpIpAddress = pinfo[0];
            dtcpPortNumber = pinfo[1];
        }

        if (c != null && c.getCount() > 0) {
            recordDate = LibraryUtil.getStringColumn(c, DlnaCdsStore.DATE);
            broadcastor = LibraryUtil.getStringColumn(c, "upnp:channelName");
            channel = LibraryUtil.getChannelNumber(c);
            genre = LibraryUtil.getStringColumn(c, DlnaCdsStore.GENRE);
            chapterUrl = LibraryUtil.getStringColumn(c, "av:chapterInfo");
        }

        DtcpIpDownloadParameter param = new DtcpIpDownloadParameter();
        String deviceType = null;
        // Through these locals, the ITEM_ID extra ends up in param.itemId and the CONTENT_URI
        // extra in param.contentUri.
        deviceType = intent.getStringExtra("com.sonyericsson.dlna.intent.extra.DTCPIP_ITEM_ID");
        String objectId = intent.getStringExtra("com.sonyericsson.dlna.intent.extra.DTCPIP_CONTENT_URI");
        duration = intent.getStringExtra("com.sonyericsson.dlna.intent.extra.DTCPIP_DURATION");
        size = intent.getStringExtra("com.sonyericsson.dlna.intent.extra.DTCPIP_FILE_SIZE");
        title = intent.getStringExtra("com.sonyericsson.dlna.intent.extra.DTCPIP_TITLE");
        outputPath = intent.getStringExtra("com.sonyericsson.dlna.intent.extra.DTCPIP_DIR_PATH");

        IStorageProperty storageProperty;
        // StorageProperty needs the context and is used when isSemcFrameworkAvailable returns
        // true; otherwise TabletStorageProperty is used.
        if (TabletStorageProperty.isSemcFrameworkAvailable()) {
            storageProperty = new StorageProperty(contextWrapper);
        } else {
            storageProperty = new TabletStorageProperty();
        }

        int dataStorage = PrefUtil.getCurrentDataStorage(contextWrapper);

        // 2 selects the external card as data storage
        String dataStoragePath;
        // Any other preference value, including ones not defined here, falls back to internal
        // storage.
        if (dataStorage == 2) {
            dataStoragePath = storageProperty.getExternalCardPath();
        } else {
            dataStoragePath = storageProperty.getInternalStoragePath();
        }

        param.contentUri = objectId;
        param.setFlag(DtcpIpDownloadParameter.BooleanArrayType.UPDATE_TRANSFER,
                    calledFromRoot);

        // The caller's directory is kept only when it resolves inside internal storage or the
        // external card. With base /a/b, the path /a/b/rec is kept, while /a/bc, an empty path or
        // a missing extra falls back to the preferred storage root plus ODEKAKE.
        if (outputPath != null && outputPath.length() > 0
                && (isInsideFolder(outputPath, storageProperty.getInternalStoragePath())
                        || isInsideFolder(outputPath, storageProperty.getExternalCardPath()))) {
            param.dirPath = outputPath;
        } else {
            param.dirPath = dataStoragePath + File.separator + ODEKAKE;
        }
        param.udn = deviceUdn;
        param.itemId = deviceType;
        // Metadata for the service under fixed keys. Values can be null when the cursor was empty
        // or an extra was missing.
        DtcpIpCdsInfo cdsInfo = new DtcpIpCdsInfo();
        cdsInfo.putMetaInfo("chapter_url", chapterUrl);
        cdsInfo.putMetaInfo("channel", channel);
        cdsInfo.putMetaInfo("duration", duration);
        cdsInfo.putMetaInfo("filesize", String.valueOf(size));
        cdsInfo.putMetaInfo("genre", genre);
        cdsInfo.putMetaInfo("mimetype", mimetype);
        cdsInfo.putMetaInfo("record_date", recordDate);
        cdsInfo.putMetaInfo("station_name", broadcastor);
        cdsInfo.putMetaInfo("title", title);
        cdsInfo.putMetaInfo("device_name", deviceName);
        cdsInfo.putMetaInfo("dtcp_port_number", dtcpPortNumber);
        cdsInfo.putMetaInfo("dtcp_ip_address", dtcpIpAddress);
        cdsInfo.putMetaInfo("profile_name", profileName);

        if(DEBUG) Log.d(TAG, "dlParameter.dirPath = " + param.dirPath);
        if(DEBUG) Log.d(TAG, "dlParameter.contentUri = " + param.contentUri);
        if(DEBUG) Log.d(TAG, "dlParameter.itemId = " + param.itemId);
        if(DEBUG) Log.d(TAG, "dlParameter.udn = " + param.udn);
        if(DEBUG) Log.d(TAG, "DtcpIpCdsInfo.FILE_SIZE = " + size);
        if(DEBUG) Log.d(TAG, "DtcpIpCdsInfo.DURATION = " + duration);
        if(DEBUG) Log.d(TAG, "DtcpIpCdsInfo.TITLE = " + title);
        if(DEBUG) Log.d(TAG, "DtcpIpCdsInfo.DEVICE_NAME = " + deviceName);
        if(DEBUG) Log.d(TAG, "dlParameter.cdsInfo.DTCP_IP_ADDRESS = " + dtcpIpAddress);
        if(DEBUG) Log.d(TAG, "dlParameter.cdsInfo.DTCP_PORT_NUMBER = " + dtcpPortNumber);

        param.cdsInfo = cdsInfo;
        dlParams.add(param);
        try {
            if(DEBUG) Log.d(TAG, "mDtcpServiceInterface.startDownload");
            // Runs before the service check, so the save happens even when no download is started.
            LibraryUtil.saveBDRInfo(contextWrapper);
            if (mDtcpServiceInterface != null) {
                // Set only after startDownload returns, so 0 is returned when that call throws
                // RemoteException, which is only logged.
                mDtcpServiceInterface.startDownload(dlParams);
                toastStrings = R.string.bdr_move_strings_start_download_toast_txt;
            }
        } catch (RemoteException re) {
            Log.e(TAG, "download failed");
        }
        if(DEBUG) Log.d(TAG, "startRecoplaDownload/out");
        return toastStrings;
    }

    /**
     * True when path is baseFolder itself or lies below it, comparing canonical paths in which "."
     * and ".." are resolved. A null path, a null or empty base, or an IOException from
     * canonicalisation gives false.
     */
    private static boolean isInsideFolder(String path, String baseFolder) {
        if (path == null || baseFolder == null || baseFolder.length() == 0) {
            return false;
        }
        try {
            String base = new File(baseFolder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The trailing separator stops a sibling with a shared prefix from matching: base /a/b
            // accepts /a/b/c but rejects /a/bc.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds and queues a download for the item at the cursor's current row using only cursor
     * data. Returns whether the download was queued. Unlike startRecoplaDownload it always writes
     * to the preferred storage root plus ODEKAKE, and dereferences the cursor directly, so c must
     * be non-null and positioned on a row.
     */
    public static boolean startDtcpSingelDownload(
            ContextWrapper contextWrapper, Cursor c, String deviceName, String deviceUdn) {

        if(DEBUG) Log.d(TAG, "startDtcpSingelDownload/in" + " deviceUdn= "
                + deviceUdn + " deviceName = " + deviceName);
        // Checked first, so no storage lookup or dialog happens without a service; the same static
        // field is used again for the remote call below.
        if (mDtcpServiceInterface == null) {
            if(DEBUG) Log.d(TAG, "startDtcpSingelDownload/out");
            return false;
        }
        List<DtcpIpDownloadParameter> dlParams = new ArrayList<DtcpIpDownloadParameter>();
        DlnaDataSourceImpl dataSource = new DlnaDataSourceImpl(
                ContentQueryUtil.getResMap(c), ContentQueryUtil.getMetadataMap(c),
                LibraryUtil.getDtcpDownloaderPriorityComparator());

        String[] pinfo = PinfoUtil.getAdditionalParameters(
                ContentQueryUtil.getResMap(c),
                LibraryUtil.getDtcpDownloaderPriorityComparator());
        DtcpIpDownloadParameter param = new DtcpIpDownloadParameter();

        IStorageProperty storageProperty;
        if (TabletStorageProperty.isSemcFrameworkAvailable()) {
            storageProperty = new StorageProperty(contextWrapper);
        } else {
            storageProperty = new TabletStorageProperty();
        }

        int dataStorage = PrefUtil.getCurrentDataStorage(contextWrapper);

        // 2 selects the external card as data storage
        String dataStoragePath;
        if (dataStorage == 2) {
            dataStoragePath = storageProperty.getExternalCardPath();
        } else {
            dataStoragePath = storageProperty.getInternalStoragePath();
        }

        param.contentUri = dataSource.getLocator();
        // A null locator ends the method with an alert dialog; nothing is saved or queued.
        if (param.contentUri == null) {
            String dialogTitle = contextWrapper.getString(
                    R.string.bdr_move_dialog_protected_error_txt);
            DialogUtil.setupAlertDialog(contextWrapper, 0, dialogTitle, null, true, false);
            return false;
        }
        param.dirPath = dataStoragePath + File.separator + ODEKAKE;
        param.udn = deviceUdn;
        param.itemId = LibraryUtil.getStringColumn(c, DlnaCdsStore.ID);
        String mimetype = dataSource.getContentType();
        String title = LibraryUtil.getFilteredTitle(c);
        String duration = LibraryUtil.getFormatedDuration(c);
        String recordDate = LibraryUtil.getStringColumn(c, DlnaCdsStore.DATE);
        String broadcastor = LibraryUtil.getStringColumn(c, "upnp:channelName");
        String channel = LibraryUtil.getChannelNumber(c);
        String genre = LibraryUtil.getStringColumn(c, DlnaCdsStore.GENRE);
        String dtcpIpAddress = null;
        String dtcpPortNumber = null;

        // Same pairing rule as in startRecoplaDownload: both address and port are set only when
        // both are non-empty.
        if (pinfo[0].length() > 0 && pinfo[1].length() > 0) {
            dtcpIpAddress = pinfo[0];
            dtcpPortNumber = pinfo[1];
        }

        String profileName = dataSource.getProfileName();
        // Size comes from the cursor and the chosen locator, where startRecoplaDownload takes it
        // from an intent extra.
        long size = LibraryUtil.getClearTextSize(c, param.contentUri);
        String chapterUrl = LibraryUtil.getStringColumn(c, "av:chapterInfo");
        DtcpIpCdsInfo cdsInfo = new DtcpIpCdsInfo();
        cdsInfo.putMetaInfo("chapter_url", chapterUrl);
        cdsInfo.putMetaInfo("channel", channel);
        cdsInfo.putMetaInfo("duration", duration);
        cdsInfo.putMetaInfo("filesize", String.valueOf(size));
        cdsInfo.putMetaInfo("genre", genre);
        cdsInfo.putMetaInfo("mimetype", mimetype);
        cdsInfo.putMetaInfo("record_date", recordDate);
        cdsInfo.putMetaInfo("station_name", broadcastor);
        cdsInfo.putMetaInfo("title", title);
        cdsInfo.putMetaInfo("device_name", deviceName);
        cdsInfo.putMetaInfo("dtcp_port_number", dtcpPortNumber);
        cdsInfo.putMetaInfo("dtcp_ip_address", dtcpIpAddress);
        cdsInfo.putMetaInfo("profile_name", profileName);

        if(DEBUG) Log.d(TAG, "dlParameter.dirPath = " + param.dirPath);
        if(DEBUG) Log.d(TAG, "dlParameter.contentUri = " + param.contentUri);
        if(DEBUG) Log.d(TAG, "dlParameter.itemId = " + param.itemId);
        if(DEBUG) Log.d(TAG, "dlParameter.udn = " + param.udn);
        if(DEBUG) Log.d(TAG, "dlParameter.cdsInfo.DTCP_IP_ADDRESS = " + dtcpIpAddress);
        if(DEBUG) Log.d(TAG, "dlParameter.cdsInfo.DTCP_PORT_NUMBER = " + dtcpPortNumber);

        param.cdsInfo = cdsInfo;
        dlParams.add(param);
        try {
            if(DEBUG) Log.d(TAG, "mDtcpServiceInterface.startDownload");
            // Saved before the remote call, so the saved info stays in place even when
            // startDownload then throws.
            LibraryUtil.saveBDRInfo(contextWrapper);
            mDtcpServiceInterface.startDownload(dlParams);
        } catch (RemoteException re) {
            Log.e(TAG, "download failed");
            return false;
        }
        if(DEBUG) Log.d(TAG, "startDtcpSingelDownload/out");
        return true;
    }
}
