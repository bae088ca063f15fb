/*
 * A mutable record of one cache entry. A new item has an empty path, is not cached, is READY and
 * has progress 0.
 */
package com.dalvanor.dev;

/**
 * One entry of an audio cache, keyed by its from-URI.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /** The file's path relative to the cache directory; empty when there is none. */
    public String path = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
