/*
 * Declares the listener through which a cache map reports changes to its entries' status.
 */
package com.bravorio.lgurepvblikoffln;

/**
 * Callbacks of the audio cache.
 */
public interface AudioCacheCallbacks {
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
