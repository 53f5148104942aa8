package com.pelrevo.rizak;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences, kept in the default shared preferences.
 */
public class PodcastPreferences
{
    private static final String KEY_STREAM_TYPE = "stream_type";

    /**
     * The stored stream type (the enum constant's name), STREAM when none is stored.
     */
    public static StreamType getStreamType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(KEY_STREAM_TYPE, StreamType.STREAM.name());
        return StreamType.valueOf(name);
    }
}
