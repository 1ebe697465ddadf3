/*
 * Reads the singer capability and transport port of a party device.
 */
package com.sonyericsson.dlna.common.stub;

public interface PartyDeviceInfoEx {

    public int getSingerCapability();

    public int getTransportPort();
}
