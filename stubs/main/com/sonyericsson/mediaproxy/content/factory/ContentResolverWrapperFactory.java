/*
 * Stand-in for the vendor media-proxy framework's ContentResolverWrapperFactory, which can't be
 * had here: it wraps the context's own ContentResolver.
 */
package com.sonyericsson.mediaproxy.content.factory;

import android.content.ContextWrapper;

import com.sonyericsson.mediaproxy.content.ContentResolverWrapper;

public class ContentResolverWrapperFactory {

    public static ContentResolverWrapper getContentResolverWrapper(ContextWrapper contextWrapper) {
        return new ContentResolverWrapper(contextWrapper.getContentResolver());
    }
}
