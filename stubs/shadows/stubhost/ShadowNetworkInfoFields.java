/*
 * Host mend, for every run (listed in src/test/resources/robolectric.properties): Robolectric's
 * NetworkInfo keeps its type and states in its shadow and leaves the NetworkInfo's own fields
 * unset (the type name null, the state null), so such a NetworkInfo can't be parceled into a
 * broadcast, and a parceled copy would lose them. This shadow keeps them in the NetworkInfo's own
 * fields, as Android does: the setters of Robolectric's shadow write them (the type name as
 * Android names the type, "WIFI" for Wi-Fi), the getters read them, and NetworkInfo's own static
 * initializer runs (Robolectric's shadow skips it, which leaves its parcel CREATOR null).
 */
package stubhost;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@Implements(NetworkInfo.class)
public class ShadowNetworkInfoFields extends ShadowNetworkInfo {
    @RealObject
    private NetworkInfo mInfo;

    protected static void __staticInitializer__() {
        Shadow.directInitialize(NetworkInfo.class);
    }

    private <T> T get(String field) {
        return ReflectionHelpers.getField(mInfo, field);
    }

    private void set(String field, Object value) {
        ReflectionHelpers.setField(mInfo, field, value);
    }

    @Override
    public void setConnectionType(int type) {
        set("mNetworkType", type);
        set("mTypeName", ConnectivityManager.getNetworkTypeName(type));
    }

    @Override
    public void setSubType(int subType) {
        set("mSubtype", subType);
    }

    @Override
    public void setAvailableStatus(boolean available) {
        set("mIsAvailable", available);
    }

    @Override
    public void setConnectionStatus(State state) {
        set("mState", state);
    }

    @Override
    public void setDetailedState(DetailedState state) {
        set("mDetailedState", state);
    }

    @Override
    @Implementation
    protected boolean isConnected() {
        return getState() == State.CONNECTED;
    }

    @Override
    @Implementation
    protected boolean isConnectedOrConnecting() {
        return isConnected() || getState() == State.CONNECTING;
    }

    @Override
    @Implementation
    protected State getState() {
        return get("mState");
    }

    @Override
    @Implementation
    protected DetailedState getDetailedState() {
        return get("mDetailedState");
    }

    @Override
    @Implementation
    protected int getType() {
        return get("mNetworkType");
    }

    @Override
    @Implementation
    protected int getSubtype() {
        return get("mSubtype");
    }

    @Override
    @Implementation
    protected boolean isAvailable() {
        return get("mIsAvailable");
    }
}
