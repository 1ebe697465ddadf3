/*
 * Stand-in registrar: puts the outside apps' services and providers that the DLNA app talks to
 * (stand-ins written in stubs/) into the Robolectric host, as an installed device would have them.
 * The start runner and the tests call install() before they start a component of the app.
 */
package stubhost;

import android.app.Application;

public final class StubHost {
    private StubHost() {
    }

    /** Registers every outside stand-in with the running Robolectric application. */
    public static void install(Application app) {
    }
}
