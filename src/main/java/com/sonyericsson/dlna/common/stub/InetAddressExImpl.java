package com.sonyericsson.dlna.common.stub;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Wraps one InetAddress; each lookup creates a new wrapper.
 */
class InetAddressExImpl implements InetAddressEx {

    private InetAddress mObj;

    InetAddressExImpl(InetAddress obj) {
        mObj = obj;
    }

    @Override
    public InetAddressEx getByName(String string) throws UnknownHostException {
        InetAddressEx inetAddressEx = null;
        // Ignores the held address and resolves the given name from scratch. This may do a DNS
        // lookup and throw UnknownHostException, while a numeric address string is parsed without
        // a lookup.
        InetAddress obj = InetAddress.getByName(string);
        if (obj != null) {
            inetAddressEx = new InetAddressExImpl(obj);
        }
        return inetAddressEx;
    }

    @Override
    public String toString() {
        // Uses InetAddress's "hostname/address" form, where the host-name part is empty when none
        // is known.
        return mObj.toString();
    }

    @Override
    public String getHostAddress() {
        // Returns only the numeric text form of the address, with no host name.
        return mObj.getHostAddress();
    }
}
