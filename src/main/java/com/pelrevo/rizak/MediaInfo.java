package com.pelrevo.rizak;

/**
 * What a metadata task found out about a track: the song title (from a file's title tag or a
 * Shoutcast server's status line) and, for a Shoutcast stream, the server's status, listener
 * counts and bitrate. {@link #empty()} is the one shared instance meaning "nothing found".
 */
public class MediaInfo {
    private static final MediaInfo EMPTY = new MediaInfo("");

    /** Shoutcast status line fields; zero for a file. A non-zero status means the stream is up. */
    public final int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
    private final String songTitle;

    /** A file's info: only its title tag. */
    public MediaInfo(String songTitle) {
        this(0, 0, 0, 0, 0, 0, songTitle);
    }

    /** A Shoutcast stream's info, in the order of its 7.html status line. */
    public MediaInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The shared instance for "no info"; callers compare against it by identity. */
    public static MediaInfo empty() {
        return EMPTY;
    }

    /** The song title, "" when there is none; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
