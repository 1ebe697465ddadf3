package com.sonyericsson.dlna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import org.robolectric.shadows.ShadowNetworkInfo;
import android.net.wifi.WifiManager;
import android.net.NetworkInfo;
import android.net.ConnectivityManager;
import android.content.Context;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.draratro.huey.dlna.DlnaDmsService;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.downloader.MediaDownloadServiceImpl;
import com.sonyericsson.dlna.partycontroller.PartyManagerService;
import com.sonyericsson.dlna.server.DlnaDmsServerConnectionService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs the app's own services in the Robolectric host the way Android would, which
 * Robolectric alone does not (it only records startService and hands bindService a binder the
 * test registered). Each served service is created once; bindService with one of its bind intents
 * gets its binder, and startService intents reach its onStartCommand as the main looper runs.
 * Robolectric lists bind intents among the started ones too, so a bound service also sees its
 * bind intent once in onStartCommand.
 */
public final class AppServices implements Runnable {
    private static final long PUMP_MILLIS = 50;
    private final Application mApp;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
    private int mStartId;

    public AppServices(Application app) {
        mApp = app;
        mHandler.postDelayed(this, PUMP_MILLIS);
    }

    /**
     * Serves the services that the screens bind (with the intents they bind with): the media
     * server controller, huey's media server and huey's control point, the party manager and the
     * download service. The huey services and the party manager are started before they are
     * bound, so their binders pass on the pending starts first, as Android delivers a start before
     * a later bind.
     */
    public static AppServices install(Application app) {
        AppServices services = new AppServices(app);
        services.serve(DlnaDmsServerConnectionService.class, false, new Intent(Intent.ACTION_MAIN));
        services.serve(DlnaDmsService.class, true, new Intent());
        services.serve(UpnpServiceCp.class, false, new Intent());
        services.serve(PartyManagerService.class, false, new Intent());
        services.serve(MediaDownloadServiceImpl.class, false, new Intent(Intent.ACTION_MAIN));
        return services;
    }

    /** Creates the service and answers bindService calls made with any of the given intents. */
    private void serve(Class<? extends Service> cls, boolean startsFirst, Intent... bindIntents) {
        ServiceController<? extends Service> c = Robolectric.buildService(cls).create();
        mServices.put(cls.getName(), c);
        ComponentName name = new ComponentName(mApp, cls);
        for (Intent bind : bindIntents) {
            bind.setComponent(name);
            IBinder binder = c.get().onBind(bind);
            if (startsFirst) {
                binder = new StartsFirst(binder);
            }
            shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind, name, binder);
        }
    }

    /** A binder that delivers the pending starts before its client takes the interface. */
    private final class StartsFirst extends Binder {
        private final IBinder mBinder;

        StartsFirst(IBinder binder) {
            mBinder = binder;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            deliverStarts();
            return mBinder.queryLocalInterface(descriptor);
        }
    }

    /** Destroys the served services and stops delivering starts. */
    public void shutdown() {
        mHandler.removeCallbacks(this);
        for (ServiceController<? extends Service> c : mServices.values()) {
            c.destroy();
        }
        mServices.clear();
    }

    /** Runs the main looper (and so the services) until done holds or the time is up. */
    public void settle(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done != null && done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    @Override
    public void run() {
        deliverStarts();
        mHandler.postDelayed(this, PUMP_MILLIS);
    }

    /** Delivers the pending startService intents to the served services. */
    private void deliverStarts() {
        Intent start;
        while ((start = shadowOf(mApp).getNextStartedService()) != null) {
            if (start.getComponent() == null) {
                continue;
            }
            ServiceController<? extends Service> c = mServices.get(start.getComponent().getClassName());
            if (c != null) {
                c.get().onStartCommand(start, 0, ++mStartId);
            }
        }
    }

    /**
     * The broadcasts sent so far. The app's worker threads may broadcast while a test reads them,
     * so the recorder's list is copied, again if it changed during the copy.
     */
    public static java.util.List<Intent> broadcasts(Application app) {
        while (true) {
            try {
                return new java.util.ArrayList<>(shadowOf(app).getBroadcastIntents());
            } catch (java.util.ConcurrentModificationException e) {
                // sent meanwhile: copy again
            }
        }
    }

    /** Turns Robolectric's Wi-Fi and active network on (connected) or off; returns the Wi-Fi network info. */
    public static NetworkInfo setWifi(Context context, boolean on) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(on);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(on ? ni : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
        return ni;
    }
}
