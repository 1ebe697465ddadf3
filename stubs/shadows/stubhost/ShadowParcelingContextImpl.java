/*
 * Host mend, for every run (listed in src/test/resources/robolectric.properties): Robolectric
 * hands the Intent of a sent broadcast to the receivers by reference, while Android parcels every
 * broadcast, so receivers get a copy and the sender may change or clear what it sent. This shadow
 * of ContextImpl sends a parceled copy of the intent instead.
 */
package stubhost;

import android.content.Intent;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowParcelingContextImpl extends ShadowContextImpl {
    @Override
    @Implementation
    protected void sendBroadcast(Intent intent) {
        super.sendBroadcast(parceled(intent));
    }

    @Override
    @Implementation
    protected void sendBroadcast(Intent intent, String receiverPermission) {
        super.sendBroadcast(parceled(intent), receiverPermission);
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
