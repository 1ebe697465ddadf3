/*
 * Keeps a process-wide binding to the UPnP control-point service in step with Wi-Fi broadcasts,
 * and offers lookups on the renderer list it queries. onReceive binds on a CONNECTED network
 * event, or, if already bound, re-registers the network interface and queries again. It tears down
 * on disconnect, when Wi-Fi is disabled, or when the network IDs change. The connection callback
 * queries renderers, sets the connected flag and starts one refresh thread, while the disconnect
 * callback stops that thread and drops the cursor and context. All fields are static, so every
 * receiver instance and every lookup method share one cursor, one bound context and one thread,
 * and each lookup restores the cursor position before returning.
 */
package com.sonyericsson.dlna.library.devicemanager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.draratro.huey.dlna.IconList;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.common.UpnpServiceCpUtil;
import com.sonyericsson.dlna.library.devicemanager.process.DmrDeviceInfoRefreshThread;
import com.sonyericsson.dlna.library.devicemanager.util.DeviceInfoUtil;

/**
 * UPnPのデバイス制御を行う Service を起動・制御するためのクラスになります。
 */
public class ServiceStarter extends BroadcastReceiver {

    /**
     * ログ用のTAGです。
     */
    private static final String TAG = "SemcDlnaPlayer";

    /**
     * ログ用のサブTAGです。
     */
    private static final String SUB_TAG = "ServiceStarter :";

    /**
     * WIFIのステータスを表すインターフェース定義
     */
    public interface OnChangedWifiListener {
        /**
         * WIFIのステータスが変化したことを MyDevicesに簡易に通知するためのメソッド
         *
         * @param state WIFINETの状態
         */
        abstract void onWifiStateChanged(NetworkInfo.DetailedState state);
    }

    /**
     * デバイス情報を取得する間隔 デバイス情報取得間隔は10分
     */
    private static final long AUTO_REFRESH_INTERVAL = 10 * 60 * 1000;

    /**
     * 秒に対する単位
     */
    private static final int TIME_IN_SECOND = 2;

    /**
     * DLNAレンダラーのリストを保持するカーソルです。
     */
    private static Cursor mUPnPDevicesCursor;

    /**
     * ContentProviderへアクセスするために必要なcontext
     */
    private static Context sBindedServiceContext;

    /**
     * ネットワーク関連処理のために必要なcontext
     */
    private static Context sContext;

    /**
     * UPnPに接続しているかを判断するフラグです。
     */
    private static boolean mIsServiceConnected = false;

    /**
     * DLNAデバイスの情報を更新するスレッド
     */
    private static DmrDeviceInfoRefreshThread mRefreshThread = null;

    /**
     * 接続しているSSID
     */
    private static String sConnectedSsid = null;

    /**
     * ServiceConnection
     */
    protected static final ServiceConnection sUPnPServiceCpConnection = new ServiceConnection() {
        /** サービス接続時 */
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // Binding can finish after resetService or onServiceDisconnected has nulled the bound
            // context; then nothing is queried and the connected flag stays false.
            if (null == sBindedServiceContext) {
                Log.w(TAG, SUB_TAG + "sBindedServiceContext is null.");
            } else {
                // DLNAデバイスのリストを格納するCursorを取得
                if (null != mUPnPDevicesCursor && !mUPnPDevicesCursor.isClosed()) {
                    // The previous cursor is closed before it is replaced, so each connection
                    // holds just one open renderer cursor.
                    mUPnPDevicesCursor.close();
                }
                // Both failures are only logged, so the query below still runs and the cursor is
                // rebuilt even when the refresh or interface registration fails.
                try {
                    UpnpServiceCpUtil.clearAndRefreshDmrList(TIME_IN_SECOND);
                    UpnpServiceCpUtil.newRegistNwInterface();
                } catch (RemoteException re) {
                    Log.w(TAG, SUB_TAG + "onServiceConnected: " + re.getMessage());
                } catch (IllegalStateException ie) {
                    Log.w(TAG, SUB_TAG + "onServiceConnected: " + ie.getMessage());
                }
                // The selection keeps rows whose device_type contains ":" + MEDIA_RENDERER + ":",
                // so only renderer devices enter the shared cursor.
                mUPnPDevicesCursor = sBindedServiceContext.getContentResolver()
                        .query(UpnpServiceCp.CONTENT_URI, UpnpServiceCp.PROJECTION,
                                "device_type like '%:"
                                        + UpnpServiceCp.MEDIA_RENDERER + ":%'", null, null);

                // The flag is set only after the cursor has been queried again, so a true value
                // from isServiceConnected comes after this connection's query.
                mIsServiceConnected = true;

                // 登録されている DLNAデバイスを再取得
                Bundle bundle = new Bundle();
                // The same ioctl value is sent through Cursor.respond from serviceBindHandle, so
                // both paths ask the provider for the same re-fetch.
                bundle.putInt(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT,
                        16386);
                mUPnPDevicesCursor.respond(bundle);

                // DlnaDeviceInfoを取得する スレッドを起動
                if (null == mRefreshThread) {
                    // A thread is created only when none exists, so repeated connections reuse the
                    // running one; the interval is 10 * 60 * 1000 = 600000 ms.
                    mRefreshThread = new DmrDeviceInfoRefreshThread(AUTO_REFRESH_INTERVAL);
                    mRefreshThread.setIsEternal(true);
                    mRefreshThread.start();
                }
            }
        }

        /** サービス切断時 */
        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // The flag is cleared first, so callers checking isServiceConnected see the
            // disconnection before the cleanup below finishes.
            mIsServiceConnected = false;
            if (null != mRefreshThread) {
                // The field is nulled after stopping so that the next onServiceConnected passes
                // its null check and starts a fresh thread.
                mRefreshThread.stopReflesh();
                mRefreshThread = null;
            }
            if (null != mUPnPDevicesCursor && !mUPnPDevicesCursor.isClosed()) {
                mUPnPDevicesCursor.close();
            }
            mUPnPDevicesCursor = null;
            // With the bound context gone, a later CONNECTED broadcast takes the bind branch of
            // serviceBindHandle instead of the query-again branch.
            sBindedServiceContext = null;
        }
    };

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A broadcast with a null argument is logged and ignored before any static state changes.
        if (null == context || null == intent) {
            Log.w(TAG, SUB_TAG + "onReceive()<out>: context or intent is null");
            return;
        }
        // The application context is stored because it outlives this call; it is later handed to
        // clearSavedDeviceInfo.
        sContext = context.getApplicationContext();

        // Three actions are handled; any other action leaves all state untouched.
        if (intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
            // WIFIの状態が切り替わったときのintent,
            // NetWorkInfoを取得する
            NetworkInfo info = intent
                    .getParcelableExtra("networkInfo");

            if (info != null) {
                // 状態が接続済みだった場合はWifi情報を再取得する。
                if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    // Wifi情報の取得と再セット
                    WifiManager wm = (WifiManager) context
                            .getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wm.getConnectionInfo();
                    String ssid = wifiInfo.getSSID();
                    // Saved device info is cleared when no SSID was recorded, the current SSID is
                    // null, or it differs. Reconnecting to network A keeps the data, while moving
                    // from A to B clears it. A null SSID is stored too, so the next connect clears
                    // again.
                    if (sConnectedSsid == null || ssid == null || !sConnectedSsid.equals(ssid)) {
                        DeviceInfoUtil.clearSavedDeviceInfo(sContext);
                        sConnectedSsid = ssid;
                    }
                    // Runs on every CONNECTED event, even for the same SSID, so a bound service
                    // always re-registers its network interface after a reconnection.
                    serviceBindHandle(context);
                } else if (info.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                    // NetWorkが切れた時は保存したデバイス情報を消去し、サービスを停止する
                    DeviceInfoUtil.clearSavedDeviceInfo(sContext);
                    // Only the service is stopped here; the binding, refresh thread and connected
                    // flag are left for resetService or onServiceDisconnected.
                    UpnpServiceCpUtil.stopService(sBindedServiceContext);
                }
            }
        } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // wifi の状態が変わったときのintent

            // wifiの状態を取得する
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN);

            // Only WIFI_STATE_DISABLED resets the service; enabling and intermediate states do
            // nothing, because binding waits for the CONNECTED network event.
            switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLED:
                    resetService();
                    break;
                default:
                    break;
            }
        } else if (intent.getAction().equals(WifiManager.NETWORK_IDS_CHANGED_ACTION)) {
            // wifi の接続するアクセスポイントが変わったときのintent
            resetService();
        }
    }

    /**
     * 接続するコンテキストを設定します。<br>
     * サービスが接続されていない場合バインドを行います。<br>
     * 
     * @param connectContext 接続したいコンテキスト
     */
    private void serviceBindHandle(final Context connectContext) {
        // 保持しているカーソルをチェック
        // サービスが接続されていてバインドしているコンテキストがnullでない場合
        // カーソルを再取得し、DmrDeviceInfoDataを再取得させる
        if (null != sBindedServiceContext && UpnpServiceCpUtil.isServiceConnect()) {
            // Bound branch: the interface is registered again and the cursor is queried again,
            // since its rows came from the previous network.
            try {
                // サービスに新しいネットワークインタフェースを登録しなおす
                UpnpServiceCpUtil.newRegistNwInterface();
            } catch (RemoteException e) {
                Log.w(TAG, SUB_TAG + "service could not regist network interface. ocurred error "
                        + e);
            } catch (IllegalStateException e) {
                Log.w(TAG, SUB_TAG + "service could not regist network interface. ocurred error "
                        + e);
            }
            // 既存のカーソルを閉じてから再取得する
            if (null != mUPnPDevicesCursor && !mUPnPDevicesCursor.isClosed()) {
                mUPnPDevicesCursor.close();
            }
            // Same selection as in onServiceConnected, so the cursor holds the same kind of rows
            // whichever path builds it.
            mUPnPDevicesCursor = sBindedServiceContext.getContentResolver().query(
                    UpnpServiceCp.CONTENT_URI, UpnpServiceCp.PROJECTION,
                    "device_type like '%:" + UpnpServiceCp.MEDIA_RENDERER + ":%'",
                    null, null);

            // 登録されている DLNAデバイスを再取得
            Bundle bundle = new Bundle();
            bundle.putInt(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT, 16386);
            mUPnPDevicesCursor.respond(bundle);
        } else {
            // サービス接続されていない場合
            // 接続時のコンテキストを保存しておく
            sBindedServiceContext = connectContext.getApplicationContext();
            // onServiceConnected completes the setup with the context stored just above, which is
            // why the context is assigned before binding.
            UpnpServiceCpUtil.bindToService(sBindedServiceContext, sUPnPServiceCpConnection);
        }
    }

    /**
     * サービスをリセットします。
     */
    private void resetService() {
        // Unbinding and stopping both use the bound context, so it is nulled only at the end.
        UpnpServiceCpUtil.unbindFromService(sBindedServiceContext, sUPnPServiceCpConnection);

        DeviceInfoUtil.clearSavedDeviceInfo(sContext);

        UpnpServiceCpUtil.stopService(sBindedServiceContext);

        if (null != mRefreshThread) {
            mRefreshThread.stopReflesh();
            mRefreshThread = null;
        }
        sBindedServiceContext = null;
        // The cursor field is left as it is, so lookups keep reading the last query until a new
        // connection replaces it.
        mIsServiceConnected = false;
    }

    /**
     * @return UpnpServiceがバインドされているか状態を返します。
     */
    public static boolean isServiceConnected() {
        return mIsServiceConnected;
    }

    /**
     * @param isServiceConnected UpnpServiceの接続状態を設定します。
     */
    public static void setIsServiceConnected(final boolean isServiceConnected) {
        // Sets the flag directly, independent of any bind or unbind.
        mIsServiceConnected = isServiceConnected;
    }

    /**
     * 指定したコンテキストを保持し、UPnPサービスにバインドします。
     * 
     * @param applicationContext アプリケーションコンテキスト
     */
    public static void startUPnPServiceCPService(final Context applicationContext) {
        // The context is stored as given, without getApplicationContext, and serves both for
        // provider queries and for clearing saved info.
        sBindedServiceContext = applicationContext;
        sContext = applicationContext;
        UpnpServiceCpUtil.bindToService(applicationContext, sUPnPServiceCpConnection);
    }

    /**
     * 指定したUDNのデバイスのカーソル上の位置を取得します。
     * 
     * @param udn 検索するDeviceのUDN
     * @return カーソル上の位置 見つからない場合は-1
     */
    private static int getSelectedUdnPosition(final String udn) {
        int cursorIndex = -1;
        int position = 0;

        // The caller's position is saved before the scan moves the cursor and is restored after
        // the loop, so iteration elsewhere is not disturbed.
        position = mUPnPDevicesCursor.getPosition();

        // A linear scan where the first match wins: for rows [A, B, A], udn A gives 0, while udn C
        // gives -1.
        for (int ix = 0, len = mUPnPDevicesCursor.getCount(); ix < len; ix++) {
            mUPnPDevicesCursor.moveToPosition(ix);
            String compUdn = mUPnPDevicesCursor.getString(mUPnPDevicesCursor
                    .getColumnIndex(UpnpServiceCp.UDN));
            // udn is the receiver of equals, so a null UDN column simply does not match.
            if (udn.equals(compUdn)) {
                cursorIndex = ix;
                break;
            }
        }
        mUPnPDevicesCursor.moveToPosition(position);

        return cursorIndex;
    }

    /**
     * 選択されていたデバイスがすでに登録されているかどうかを判定します。
     * 
     * @param udn UDN
     * @return 登録されていたならばTrueそうでないならFalse
     */
    public static boolean isRegisterUdn(final String udn) {
        boolean isRegister = false;
        // Before the first connection or after a disconnect there is no cursor, and the result is
        // false.
        if (null == mUPnPDevicesCursor) {
            return isRegister;
        }
        int selectedDevice = getSelectedUdnPosition(udn);
        if (selectedDevice > -1) {
            isRegister = true;
        }
        return isRegister;
    }

    /**
     * 指定したUdnのデバイスからアイコンのURLを取得します。
     * 
     * @param udn udn
     * @return アイコンへのURL アイコンが登録されていない場合は""(空文字)が返されます。
     */
    public static String getIconUri(final String udn) {
        String iconUri = "";
        if (null == mUPnPDevicesCursor) {
            return iconUri;
        }

        // This position is saved separately because this method moves to the found row after
        // getSelectedUdnPosition has already restored the cursor.
        int position = mUPnPDevicesCursor.getPosition();

        int selectedDevice = getSelectedUdnPosition(udn);

        if (selectedDevice > -1) {

            mUPnPDevicesCursor.moveToPosition(selectedDevice);

            // Any failure while reading or decoding the icon list is logged, and the empty string
            // is kept.
            try {
                // 未取得の場合 Nullがかえってくる
                byte[] blogs = mUPnPDevicesCursor.getBlob(mUPnPDevicesCursor
                        .getColumnIndex(UpnpServiceCp.ICONLIST));

                IconList iconList = IconList.blob2IconList(blogs);

                // アイコンリストからアイコンを選択
                iconUri = getIconUri(iconList);
            } catch (NullPointerException e) {
                Log.w(TAG, SUB_TAG + "Became the error because there had not been already Renderer.");
            } catch (CursorIndexOutOfBoundsException e) {
                Log.w(TAG, SUB_TAG + "Became the error because cursor index outof bound.");
            } catch (Exception e) {
                Log.w(TAG, SUB_TAG + "throw exception : " + e);
            }

        }
        // Restores the caller's position whether or not the UDN was found.
        mUPnPDevicesCursor.moveToPosition(position);
        return iconUri;
    }

    /**
     * アイコンリストからアイコンを選択
     * 
     * @param iconList アイコンリスト
     * @return アイコンのURL
     */
    private static String getIconUri(final IconList iconList) {

        // Stays null when the list is empty, and the public overload returns that null rather than
        // an empty string.
        String icon = null;

        // リストの最後の画像をアイコンにする
        int listSize = iconList.getCount();
        // The last entry is chosen: for a count of 3 this reads getUrl(2); for 0 the test is 0 <=
        // -1, which is false.
        if (0 <= (listSize - 1)) {
            icon = iconList.getUrl((listSize - 1));
        }

        return icon;
    }

    /**
     * 選択されたデバイスのフレンドリネームを取得します。
     * 
     * @param udn udn
     * @return フレンドリーネーム
     */
    public static String getFriendlyName(final String udn) {
        String freindlyName = "";
        // No cursor means an empty name, the same result as an unknown UDN.
        if (null == mUPnPDevicesCursor) {
            return freindlyName;
        }
        int position = mUPnPDevicesCursor.getPosition();
        int selectedDevice = getSelectedUdnPosition(udn);
        if (selectedDevice > -1) {
            // The cursor moves to the matching row only for the column read, and the saved
            // position is restored below.
            mUPnPDevicesCursor.moveToPosition(selectedDevice);
            freindlyName = mUPnPDevicesCursor.getString(mUPnPDevicesCursor
                    .getColumnIndex(UpnpServiceCp.FRIENDLY_NAME));
        }
        mUPnPDevicesCursor.moveToPosition(position);

        return freindlyName;
    }

    /**
     * 指定したUDNのMACアドレスを取得します。<br/>
     * MACアドレスが取得できない場合は空文字列が返されます。<br/>
     * 
     * @param udn UDN
     * @return MACアドレス
     */
    public static String getMacAddress(final String udn) {
        String macAddress = "";
        // No cursor means an empty result, the same as an unknown UDN.
        if (null == mUPnPDevicesCursor) {
            return macAddress;
        }

        int position = mUPnPDevicesCursor.getPosition();

        int selectedDevice = getSelectedUdnPosition(udn);

        if (selectedDevice > -1) {

            mUPnPDevicesCursor.moveToPosition(selectedDevice);

            macAddress = mUPnPDevicesCursor.getString(mUPnPDevicesCursor
                    .getColumnIndex(UpnpServiceCp.MAC_ADDRESS));
        }
        // Restores the caller's position whether or not the UDN was found.
        mUPnPDevicesCursor.moveToPosition(position);
        return macAddress;
    }

    /**
     * 取得したカーソルを取得します。
     * 
     * @return 取得したカーソル
     */
    public static Cursor getUPnPDevicesCursor() {
        // Returns the shared cursor itself. It is null before a connection and after a disconnect,
        // and it can be closed and replaced by a later connection.
        return mUPnPDevicesCursor;
    }
}
