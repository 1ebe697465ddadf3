/*
 * Address abstraction that offers a name lookup returning a new wrapper, plus text forms of the
 * address it holds.
 */
package com.sonyericsson.dlna.common.stub;

import java.net.UnknownHostException;

public interface InetAddressEx {

    public InetAddressEx getByName(String string)throws UnknownHostException;
    public String toString();
    public String getHostAddress();
}
