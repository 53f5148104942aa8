package com.pelrevo.rizak;

/**
 * Receives a track info lookup's result; null when nothing was found.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
