/*
 * AudioCacheMap.setState fires this callback after each state change, outside the map's lock.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.State state);
}
