/*
 * Holds one process-wide map from integer ids to search values, such as artist or album names.
 * getInstance creates the single instance lazily under the class lock. The ConcurrentHashMap lets
 * put, get and clear run from different threads without further locking. get returns null for an
 * absent key.
 */
package com.sonyericsson.dlna.provider.cds;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cds search cache manager
 */
public class CdsSearchCacheManager {
    static private CdsSearchCacheManager sInstance = null;
    private Map<Integer, String> mCache;

    private CdsSearchCacheManager() {
        mCache = new ConcurrentHashMap<Integer, String>();
    }

    /**
     * Returns singleton instance of this class
     */
    public static synchronized CdsSearchCacheManager getInstance() {
        if (sInstance == null) {
            sInstance = new CdsSearchCacheManager();
        }
        return sInstance;
    }


    /**
     * Cache the search condition value.
     */
    public void put(Integer key, String value) {
        mCache.put(key, value);
    }

    /**
     * Retrieve search condition value cache.
     */
    public String get(Integer key) {
        return mCache.get(key);
    }

    /**
     * Clear cache.
     */
    public void clear() {
        mCache.clear();
    }

}
