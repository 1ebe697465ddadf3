package com.draratro.huey.dlna;

/**
 * One incoming request that the native server asks the access plug-in to allow or deny. The
 * getters' types match the plug-in's accessCheck signature
 * (Context, String, String, int, String, String, String, int, boolean).
 */
public class HueyNacAccessCheckInfo {

    private String mClientMacAddress;
    private String mClientIpAddress;
    private int mClientPort;
    private String mMethod;
    private String mURI;
    private String mLocalIpAddress;
    private int mLocalPort;
    private boolean mAccessFromLocal;

    /* package */ HueyNacAccessCheckInfo(String clientMacAddress, String clientIpAddress,
            int clientPort, String method, String uri, String localIpAddress, int localPort,
            boolean accessFromLocal) {
        mClientMacAddress = clientMacAddress;
        mClientIpAddress = clientIpAddress;
        mClientPort = clientPort;
        mMethod = method;
        mURI = uri;
        mLocalIpAddress = localIpAddress;
        mLocalPort = localPort;
        mAccessFromLocal = accessFromLocal;
    }

    public final String getClientMacAddress() {
        return mClientMacAddress;
    }

    public final String getClientIpAddress() {
        return mClientIpAddress;
    }

    public final int getClientPort() {
        return mClientPort;
    }

    public final String getMethod() {
        return mMethod;
    }

    public final String getURI() {
        return mURI;
    }

    public final String getLocalIpAddress() {
        return mLocalIpAddress;
    }

    public final int getLocalPort() {
        return mLocalPort;
    }

    public final boolean isAccessFromLocal() {
        return mAccessFromLocal;
    }
}
