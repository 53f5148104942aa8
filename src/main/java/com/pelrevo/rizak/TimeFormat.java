package com.pelrevo.rizak;

import java.util.Locale;

/**
 * Formats a playback time for the time labels.
 */
public class TimeFormat
{
    /**
     * "m:ss", or "h:mm:ss" from one hour on; a negative time gives "0:00".
     */
    public static String format(int millis)
    {
        if (millis < 0)
            millis = 0;
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
