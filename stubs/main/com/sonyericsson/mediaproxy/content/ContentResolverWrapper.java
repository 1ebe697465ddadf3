/*
 * Stand-in for the vendor media-proxy framework's ContentResolverWrapper, which can't be had
 * here. It holds only what the app calls: query, passed on to the wrapped ContentResolver.
 */
package com.sonyericsson.mediaproxy.content;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class ContentResolverWrapper {

    private final ContentResolver mContentResolver;

    public ContentResolverWrapper(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mContentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
