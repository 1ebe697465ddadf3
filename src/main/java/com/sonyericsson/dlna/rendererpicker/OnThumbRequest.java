package com.sonyericsson.dlna.rendererpicker;

import android.graphics.Bitmap;

/**
 * <p>
 * Temporal callback interface to request thumbnail.
 * </p>
 */
interface OnThumbRequest {

    /**
     * <p>
     * return bitmap created from given URL.
     * </p>
     *
     * @param url url/path of target image
     * @return Bitmap of target image
     */
    Bitmap requestThumb(final String url);
}
