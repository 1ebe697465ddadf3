/*
 * Exposes an Apache HttpParams object through one getter.
 */
package com.sonyericsson.dlna.pushplayer.media.impl.wrapper;

import org.apache.http.params.HttpParams;

public interface HttpParamsEx {
    HttpParams getHttpParams();
}
