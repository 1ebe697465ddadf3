/*
 * Lets a class be given a MediaController to use, and later have it removed.
 */
package com.sonyericsson.dlna.pushplayer.service;

import com.sonyericsson.dlna.pushplayer.gallery.MediaController;

public interface MediaControllerClient {
    public void setController(MediaController controller);

    public void unsetController();
}
