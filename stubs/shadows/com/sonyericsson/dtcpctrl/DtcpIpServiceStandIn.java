/*
 * Stand-in for the DTCP-IP service app's download service (bound with the action
 * IDtcpIpServiceInterface's class name; that app can't be had). startDownload records each
 * request in the stand-in provider as waiting (STATUS_WAIT) and broadcasts
 * ACTION_DOWNLOAD_QUEUE_CHANGED; one worker then fetches each recording from its loopback URL
 * (the stand-in network's HTTP server) into the request's folder, as STATUS_DOWNLOADING with
 * ACTION_DOWNLOAD_PROGRESS, then STATUS_COMPLETED with ACTION_DOWNLOAD_COMPLETED, or STATUS_ERROR
 * with ACTION_DOWNLOAD_ERROR. No DTCP decryption: the bytes are saved as served. register() puts
 * it and the provider into the Robolectric host.
 */
package com.sonyericsson.dtcpctrl;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DtcpIpServiceStandIn extends IDtcpIpServiceInterface.Stub {

    public static final String PACKAGE = "com.sonyericsson.dtcpctrl";

    private final Context mContext;

    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

    public DtcpIpServiceStandIn(Context context) {
        mContext = context;
    }

    /** Registers the provider and the bindable service with the Robolectric application. */
    public static DtcpIpServiceStandIn register(Application app) {
        Robolectric.setupContentProvider(DtcpIpProviderStandIn.class, DtcpIpStore.AUTHORITY);
        DtcpIpServiceStandIn service = new DtcpIpServiceStandIn(app);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IDtcpIpServiceInterface.class.getName()).setPackage(PACKAGE),
                new ComponentName(PACKAGE, PACKAGE + ".DtcpIpService"), service);
        return service;
    }

    @Override
    public void startDownload(List<DtcpIpDownloadParameter> params) {
        for (DtcpIpDownloadParameter param : params) {
            final Uri row = queue(param);
            final String url = param.contentUri;
            final File target = new File(param.dirPath, fileName(param));
            mWorker.execute(new Runnable() {
                @Override
                public void run() {
                    transfer(row, url, target);
                }
            });
        }
        mContext.sendBroadcast(new Intent(DtcpIpIntent.ACTION_DOWNLOAD_QUEUE_CHANGED));
    }

    private Uri queue(DtcpIpDownloadParameter param) {
        ContentValues v = new ContentValues();
        v.put(DtcpIpStore.VideoColumns.ITEM_ID, param.itemId);
        v.put(DtcpIpStore.VideoColumns.UDN, param.udn);
        v.put(DtcpIpStore.VideoColumns.BDR_CONTENT_URI, param.contentUri);
        v.put(DtcpIpStore.VideoColumns.FILE_PATH, new File(param.dirPath, fileName(param)).getPath());
        v.put(DtcpIpStore.VideoColumns.UPDATE_TRANSFER_FLAG,
                param.getFlag(DtcpIpDownloadParameter.BooleanArrayType.UPDATE_TRANSFER) ? 1 : 0);
        v.put(DtcpIpStore.VideoColumns.DOWNLOAD_STATE, DtcpIpStore.STATUS_WAIT);
        v.put(DtcpIpStore.VideoColumns.DOWNLOAD_DATE, String.valueOf(System.currentTimeMillis()));
        if (param.cdsInfo != null) {
            for (String key : new String[] {
                    DtcpIpStore.VideoColumns.CHAPTER_URL, DtcpIpStore.VideoColumns.CHANNEL,
                    DtcpIpStore.VideoColumns.DURATION, DtcpIpStore.VideoColumns.FILE_SIZE,
                    DtcpIpStore.VideoColumns.GENRE, DtcpIpStore.VideoColumns.MIMETYPE,
                    DtcpIpStore.VideoColumns.RECORD_DATE, DtcpIpStore.VideoColumns.STATION_NAME,
                    DtcpIpStore.VideoColumns.TITLE, DtcpIpStore.VideoColumns.DEVICE_NAME,
                    DtcpIpStore.VideoColumns.DTCP_PORT_NUMBER,
                    DtcpIpStore.VideoColumns.DTCP_IP_ADDRESS,
                    DtcpIpStore.VideoColumns.PROFILE_NAME}) {
                v.put(key, param.cdsInfo.getMetaInfo(key));
            }
        }
        // the app checks queued and saved recordings in the external table
        return mContext.getContentResolver().insert(DtcpIpStore.EXTERNAL_CONTENT_URI, v);
    }

    private static String fileName(DtcpIpDownloadParameter param) {
        String id = param.itemId != null ? param.itemId : String.valueOf(param.contentUri.hashCode());
        return id.replaceAll("[^A-Za-z0-9._-]", "_") + ".mp4";
    }

    private void setState(Uri row, int state) {
        ContentValues v = new ContentValues();
        v.put(DtcpIpStore.VideoColumns.DOWNLOAD_STATE, state);
        mContext.getContentResolver().update(row, v, null, null);
    }

    private void transfer(Uri row, String url, File target) {
        setState(row, DtcpIpStore.STATUS_DOWNLOADING);
        long written = 0;
        try {
            URL u = new URL(url);
            if (!InetAddress.getByName(u.getHost()).isLoopbackAddress()) {
                throw new IOException("not a loopback address: " + u.getHost());
            }
            target.getParentFile().mkdirs();
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            try (InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    written += n;
                    mContext.sendBroadcast(new Intent(DtcpIpIntent.ACTION_DOWNLOAD_PROGRESS)
                            .putExtra(DtcpIpIntent.EXTRA_URI, row.toString())
                            .putExtra(DtcpIpIntent.EXTRA_WRITTEN_SIZE, written));
                }
            } finally {
                conn.disconnect();
            }
            ContentValues v = new ContentValues();
            v.put(DtcpIpStore.VideoColumns.DOWNLOAD_STATE, DtcpIpStore.STATUS_COMPLETED);
            v.put(DtcpIpStore.VideoColumns.FILE_SIZE, written);
            mContext.getContentResolver().update(row, v, null, null);
            mContext.sendBroadcast(new Intent(DtcpIpIntent.ACTION_DOWNLOAD_COMPLETED)
                    .putExtra(DtcpIpIntent.EXTRA_URI, row.toString()));
        } catch (IOException | RuntimeException e) {
            setState(row, DtcpIpStore.STATUS_ERROR);
            mContext.sendBroadcast(new Intent(DtcpIpIntent.ACTION_DOWNLOAD_ERROR)
                    .putExtra(DtcpIpIntent.EXTRA_URI, row.toString())
                    .putExtra(DtcpIpIntent.EXTRA_ERROR_KIND, "1"));
        }
    }
}
