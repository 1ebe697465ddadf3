package com.sonyericsson.dlna.pushplayer.service.event;

/**
 * Interface extends ActiveObject
 */
public interface Servant extends ActiveObject {

}
