package com.sonyericsson.dlna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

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
 * gets its binder, and startService intents reach its onStartCommand when the test settles.
 */
public final class AppServices {
    private final Application mApp;
    private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
    private int mStartId;

    public AppServices(Application app) {
        mApp = app;
    }

    /** Creates the service and answers bindService calls made with any of the given intents. */
    public <T extends Service> T serve(Class<T> cls, Intent... bindIntents) {
        ServiceController<T> c = Robolectric.buildService(cls).create();
        mServices.put(cls.getName(), c);
        ComponentName name = new ComponentName(mApp, cls);
        for (Intent bind : bindIntents) {
            bind.setComponent(name);
            IBinder binder = c.get().onBind(bind);
            shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind, name, binder);
        }
        return c.get();
    }

    /** Delivers pending startService intents and runs the main looper until done or timed out. */
    public void settle(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            deliverStarts();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done != null && done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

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
}
