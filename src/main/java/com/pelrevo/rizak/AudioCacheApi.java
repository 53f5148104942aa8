package com.pelrevo.rizak;

import android.app.PendingIntent;

/**
 * Calls a bound client can make on the audio cache (implemented by AudioCacheService), and the
 * listener that hears about status changes of cache entries, which are keyed by track location.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
    }

    CacheItem getCacheItem(String key);

    void setStatus(String key, CacheItem.CacheStatus status);

    /** Stores the playback position of the key's entry. */
    void setProgress(String key, int progress);

    /** Downloads the key without overwrite or autoplay. */
    boolean queueDownload(String key);

    /** Downloads the key into the cache; with autoplay, autoplayIntent is sent once it is there. */
    boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /** Deletes the key's cached file, keeping its entry. */
    boolean deleteCachedFile(String key);

    /** Sets the downloaded flag of the key's entry. */
    void setPinned(String key, boolean enable);

    /** True when the cache holds an entry for the key. */
    boolean isCached(String key);

    /** True when the key's entry is marked downloaded. */
    boolean isInCache(String key);

    /** Full path of the key's cached file, or "" when it has none. */
    String getFilePath(String key);
}
