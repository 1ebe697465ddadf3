/*
 * Stand-in registrar: puts the outside apps' services and providers that the DLNA app talks to
 * (stand-ins written in stubs/) into the Robolectric host, as an installed device would have them.
 * The start runner and the tests call install() before they start a component of the app.
 */
package stubhost;

import android.app.Application;

import com.sonyericsson.dlna.PlayqueueStore;

import org.robolectric.Robolectric;

public final class StubHost {
    private StubHost() {
    }

    /** Registers every outside stand-in with the running Robolectric application. */
    public static void install(Application app) {
        // the music app's play queue, read by the push service (PlayqueueStore)
        Robolectric.setupContentProvider(com.sonyericsson.music.playqueue.PlayqueueProvider.class,
                PlayqueueStore.AUTHORITY);
        // the DTCP-IP service app: its download service (bound by action) and its provider
        com.sonyericsson.dtcpctrl.DtcpIpServiceStandIn.register(app);
        // the system's media provider (MediaStore)
        Robolectric.setupContentProvider(MediaStoreProvider.class,
                MediaStoreProvider.AUTHORITY);
        // a player app of the phone's renderer (bound by action and category)
        DmrPlayerStandIn.register(app);
    }
}
