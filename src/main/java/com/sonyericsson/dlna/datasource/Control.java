package com.sonyericsson.dlna.datasource;

/**
 * Control base interface.
 */
public interface Control {

}
