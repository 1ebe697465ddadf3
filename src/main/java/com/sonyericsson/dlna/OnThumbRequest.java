package com.sonyericsson.dlna;

import android.graphics.Bitmap;

/**
 * Global listener to register with objects requiring to request content of a thumbnail.
 */
interface OnThumbRequest {
    /**
     * Request a thumbnail.
     *
     * @param id Id (index) of the item.
     *
     * @return The requested thumb, null if not in cache.
     */
    Bitmap requestThumb(String id);
}
