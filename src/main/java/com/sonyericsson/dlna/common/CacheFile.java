/*
 * Maps a non-empty locator string to a file in the app cache directory that is named by the
 * locator's hash code, and reports whether that file already exists.
 */
package com.sonyericsson.dlna.common;

import android.content.ContextWrapper;

import java.io.File;

public class CacheFile{
    private ContextWrapper mContextWrapper;
    private String mLocator;
    private File mFile;

    public CacheFile(final ContextWrapper context, String locator) throws IllegalArgumentException{
        this.mContextWrapper = context;
        this.mLocator = locator;
        // The context is stored before this check, but the exception prevents the object from ever
        // being used.
        if (locator==null || locator.length()==0) {
            throw new IllegalArgumentException();
        }
        this.mFile = new File(getFilePath());
    }

    public String getLocator(){
        return mLocator;
    }

    public String getFilePath(){
        // The name is the hash code, which may be negative. Different locators with equal hash
        // codes share one path.
        return mContextWrapper.getCacheDir().getAbsolutePath()+"/"+mLocator.hashCode();
    }

    public boolean hasCache(){
        return mFile!=null && mFile.exists();
    }
}
