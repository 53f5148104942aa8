package com.pelrevo.rizak;

/**
 * A track's artist, album and year, as a track info lookup hands them to {@link TrackInfoCallback}.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
