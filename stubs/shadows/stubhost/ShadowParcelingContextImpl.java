/*
 * Host mend, for every run (listed in src/test/resources/robolectric.properties): Robolectric
 * hands the Intent of a sent broadcast to the receivers by reference, while Android parcels every
 * broadcast, so receivers get a copy and the sender may change or clear what it sent. This shadow
 * of ContextImpl sends a parceled copy of the intent instead. Robolectric also registers the
 * manifest's receivers with their actions alone, so a broadcast with a data URI or a type misses
 * every one of them: the copy is handed as well to each manifest receiver whose whole filter
 * (data included) takes it, a new instance on the main thread, as Android delivers it.
 */
package stubhost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowParcelingContextImpl extends ShadowContextImpl {
    @Override
    @Implementation
    protected void sendBroadcast(Intent intent) {
        super.sendBroadcast(parceled(intent));
        toManifestReceiversWithData(intent);
    }

    @Override
    @Implementation
    protected void sendBroadcast(Intent intent, String receiverPermission) {
        super.sendBroadcast(parceled(intent), receiverPermission);
        toManifestReceiversWithData(intent);
    }

    private static void toManifestReceiversWithData(Intent intent) {
        if (intent.getData() == null && intent.getType() == null) {
            return; // Robolectric's own registrations take it
        }
        Context app = RuntimeEnvironment.getApplication();
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            Intent copy = parceled(intent);
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    ((BroadcastReceiver) Class.forName(r.activityInfo.name)
                            .getDeclaredConstructor().newInstance()).onReceive(app, copy);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    private static Intent parceled(Intent intent) {
        Parcel p = Parcel.obtain();
        try {
            intent.writeToParcel(p, 0);
            p.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }
}
