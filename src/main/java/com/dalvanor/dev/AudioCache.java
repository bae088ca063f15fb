/*
 * Defines what a bound client can do with the audio cache. It can start, cancel and delete
 * downloads keyed by from-URI. It can choose or merge the cache file in use. It can read or set
 * each entry's path, cached flag, status and progress.
 */
package com.dalvanor.dev;

import android.app.PendingIntent;

/**
 * The audio cache API that AudioCacheService hands to bound clients through its LocalBinder.
 * Keys are the from-URIs of the cached files.
 */
public interface AudioCache {

    /**
     * Told of every status change of a cache item.
     */
    interface StatusListener {
        /**
         * Gets the key and its new status. AudioCacheMap.setStatus calls it only when the status
         * really changes, and only after the map's lock is released.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean downloadFile(String from, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean download(String from);

    void cancelDownload(String from);

    boolean deleteCachedFile(String from);

    void selectCache(String filename);

    void mergeAndDeleteCache(String filename);

    CacheItem getCacheItem(String from);

    String getCacheDirectory();

    boolean containsItem(String key);

    boolean hasCachedFile(String key);

    String getCachedFilePath(String key);

    String getPartialPath(String key);

    void setStatus(String key, CacheItem.Status status);

    void setCached(String key, boolean cached);

    void setProgress(String key, int progress);

    void setProgressAndStatus(String key, int progress, CacheItem.Status status);
}
