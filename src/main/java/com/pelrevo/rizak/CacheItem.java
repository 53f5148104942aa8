package com.pelrevo.rizak;

/**
 * One entry of an AudioCacheMap: the cached file's name inside the map's directory, whether it
 * has been downloaded, its current cache or playback status, and the stored playback position.
 * Fields are volatile because the activity's CacheSyncTask reads them off the main thread.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** File name inside AudioCacheMap.getDirectory(); empty when none was chosen yet. */
    public volatile String filename = "";
    public volatile boolean downloaded;
    public volatile CacheStatus status = CacheStatus.NONE;
    /** Stored playback position in milliseconds. */
    public volatile int progress;

    /** A new entry with no file, not downloaded, status NONE and position 0. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filename = filename;
        item.downloaded = downloaded;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
