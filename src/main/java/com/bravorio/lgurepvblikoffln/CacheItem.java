/*
 * Holds one cache entry's mutable state; AudioCacheMap changes these fields only under its own
 * lock.
 */
package com.bravorio.lgurepvblikoffln;

/**
 * One entry of an {@link AudioCacheMap}: a URL, the file it downloads to, and its download state.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String url;
    public String filePath = "";
    public Status status = Status.READY;
    public int progress;
    public boolean pinned;

    CacheItem(String url) {
        this.url = url;
    }

    /** What a map gives for a URL it does not hold. */
    public static CacheItem empty() {
        // A new item on each call, so changes to one never show in another.
        return new CacheItem("");
    }
}
