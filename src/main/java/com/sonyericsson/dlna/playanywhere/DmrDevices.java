/*
 * The contract of the renderer list that DlnaDmrProvider serves to "play anywhere" clients:
 * the URI that it serves and notifies when the renderer count changes.
 */
package com.sonyericsson.dlna.playanywhere;

import android.content.ContentResolver;
import android.net.Uri;

public final class DmrDevices {

    public static final String AUTHORITY = "com.sonyericsson.dlna.playanywhere";

    public static final String PATH = "dmr_devices";

    public static class Factory {
        public static Uri getUri() {
            return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(AUTHORITY).appendPath(PATH).build();
        }
    }

    private DmrDevices() {
    }
}
