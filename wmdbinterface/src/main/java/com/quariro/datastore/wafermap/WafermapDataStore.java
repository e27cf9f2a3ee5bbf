package com.quariro.datastore.wafermap;

/**
 * WafermapDbServiceImpl calls put once per downloaded map and attaches the key it returns.
 */
public interface WafermapDataStore {
    /**
     * Stores a wafermap.
     * @return the key to get the wafermap by
     */
    String put(byte[] wafermap);
}
