package com.pelvarel.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times in debug text.
 */
public class TimeFormatter
{
	public static String formatDate(long timeMillis)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMillis));
	}

	/**
	 * 3725000 ms gives "1h 2m 5s".
	 */
	public static String formatElapsed(long elapsedMillis)
	{
		long seconds = elapsedMillis / 1000;
		return (seconds / 3600) + "h " + (seconds / 60 % 60) + "m " + (seconds % 60) + "s";
	}
}
