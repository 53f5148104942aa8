package com.pelrevo.rizak;

/** Type of the activity's cacheTracker field, dropped with the cache connection; it holds no state. */
public class CacheTracker {
}
