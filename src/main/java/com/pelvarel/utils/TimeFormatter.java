/*
 * Formats durations and timestamps for display and logging, always with the US locale so digits
 * and separators do not vary by device.
 */
package com.pelvarel.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times for the player ("1:05:09", "4:05") and for the log.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /** Seconds as h:mm:ss, or m:ss under an hour; a negative time shows as 0:00. */
    public static String formatTime(int seconds)
    {
        int total = Math.max(0, seconds);
        // 3909 seconds splits into 1 hour, 5 minutes and 9 seconds and prints 1:05:09; 245 has no
        // hours and prints 4:05.
        int hours = total / 3600, minutes = (total / 60) % 60, secs = total % 60;
        return (hours > 0) ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    public static String formatDate(long timeMs)
    {
        // A new formatter is made on each call; it uses the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMs));
    }

    public static String formatElapsed(long elapsedMs)
    {
        // Drops the fraction of a second, so 1999 ms shows as 0:01.
        return formatTime((int) (elapsedMs / 1000L));
    }
}
