/*
 * Wraps an ArrayList of DataSource2 items together with a media type integer, locking the instance
 * around every access to the list. Every method switches on mMode, which is a final constant equal
 * to DS_MODE, so only the DS_MODE branch ever runs. get clamps its index rather than rejecting it,
 * set ignores out-of-range indexes, and release simply empties the list.
 */
package com.sonyericsson.dlna.datasource;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Container class for DataSource.
 */
public class DataSourceList {

    private static final boolean DEBUG = true;
    private static final String TAG = "SemcDlna: DataSourceList: ";

    private static final int DS_MODE = 0;
    /**
     * Final and fixed to DS_MODE, so the default branches in every method are never taken and the
     * list is always created in the constructor.
     */
    private final int mMode = DS_MODE;
    private List<DataSource2> mDataSourceList = null;

    /**
     * Stored and returned only; no method uses it to filter what is added.
     */
    private int mMediaType = 0;
    /**
     * Constructor
     *
     * @param type Media type: VIDEO = 1, AUDIO = 0, IMAGE = 2.
     */
    public DataSourceList(int type) {
        mMediaType = type;

        switch (mMode) {
            case DS_MODE:
                // The list is assigned under the same lock every other method takes, so threads
                // that later lock the instance see it created.
                synchronized (this) {
                    mDataSourceList = new ArrayList<DataSource2>();
                }
                break;
            default:
                break;
        }
    }
    public int getMediaType() {
        return mMediaType;
    }

    /**
     * Clear all data source
     */
    public void clear() {
        switch (mMode) {
            case DS_MODE:
                synchronized (this) {
                    mDataSourceList.clear();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Add datasource to list
     *
     * @param ds Added data source.
     */
    public void add(DataSource2 ds) {
        switch (mMode) {
            case DS_MODE:
                synchronized (this) {
                    mDataSourceList.add(ds);
                }
                break;
            default:
                break;
        }
    }

    /**
     * @param c List of DataSource2.
     */
    public void addAll(Collection<? extends DataSource2> c) {
        switch (mMode) {
            case DS_MODE:
                synchronized (this) {
                    mDataSourceList.addAll(c);
                }
                break;
            default:
                break;
        }
    }

    /**
     * @param ds Searching datasource.
     * @return the index of specified DataSource list.
     */
    public int indexOf(DataSource2 ds) {
        // Stays -1 when the item is absent; List.indexOf matches by equals, so the index of the
        // first equal entry is returned.
        int ret = -1;
        switch (mMode) {
            case DS_MODE:
                synchronized (this) {
                    ret = mDataSourceList.indexOf(ds);
                }
                break;
            default:
                break;
        }
        if (DEBUG) {
            Log.d(TAG, "indexOf(): " + ret);
        }
        return ret;
    }

    /**
     * @param position index of item to return; clamped into the valid range.
     * @return the dataSource at the specified position, or null if the list is empty.
     * @throws IndexOutOfBoundsException If the position is not valid.
     */
    public DataSource2 get(int position) throws IndexOutOfBoundsException {
        // Null is returned only for an empty list; otherwise clamping means some element always
        // comes back. Example with 3 items: position 7 becomes 2, position -4 becomes 0, and
        // position 1 stays 1.
        DataSource2 ret = null;
        switch (mMode) {
            case DS_MODE:
                synchronized (this) {
                    if (mDataSourceList.size() > 0) {
                        // clamp to the last element
                        if (position > mDataSourceList.size() - 1) {
                            position = mDataSourceList.size() - 1;
                        }
                        // clamp to the first element
                        if (position < 0) {
                            position = 0;
                        }
                        ret = mDataSourceList.get(position);
                    }
                }
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Replace the element at the specified postion in this list with the specified element
     *
     * @param index the index of the element to replace
     * @param element the element that element to be stored at the specified postion.
     *
     */
    public void set(int index, DataSource2 element) {
        switch (mMode) {
            case DS_MODE:
                synchronized (this) {
                    // An index outside 0..size-1 is silently dropped, so set never grows the list;
                    // use add to append.
                    if (index >= 0 && index < mDataSourceList.size()) {
                        mDataSourceList.set(index, element);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * @return the number of elements in dataSourceList.
     */
    public int size() {
        // Each call locks separately, so a size followed by a get is not atomic, and another
        // thread may clear the list in between, in which case get returns null.
        int ret = -1;
        switch (mMode) {
            case DS_MODE:
                synchronized (this) {
                    ret = mDataSourceList.size();
                }
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Release all resources
     */
    public void release() {
        clear();
    }
}
