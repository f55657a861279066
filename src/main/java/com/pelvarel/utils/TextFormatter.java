package com.pelvarel.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvarel.api.classes.Episode;

import java.util.Locale;

/**
 * Text helpers. The file names here are those of the files kept in the storage folder.
 */
public class TextFormatter
{
	/**
	 * A name that stands for the URL: its hash, plus the extension of its last path segment.
	 * Null for an empty URL.
	 */
	public static String getFileNameFromUrl(String url)
	{
		if (TextUtils.isEmpty(url))
		{
			return null;
		}
		return String.format(Locale.US, "%08x", url.hashCode()) + getExtension(url);
	}

	/**
	 * The downloaded media file of an episode: its id plus the extension of its URL.
	 */
	public static String getEpisodeFileName(Episode episode)
	{
		if (episode == null || episode.getId() == 0)
		{
			return null;
		}
		return episode.getId() + getExtension(episode.getUrl());
	}

	/**
	 * The temporary file a queued episode plays from. StitcherDatabase deletes "TEMP." files no
	 * playlist row names.
	 */
	public static String getPlaylistFileName(Episode episode)
	{
		String name = getEpisodeFileName(episode);
		return name == null ? null : "TEMP." + name;
	}

	private static String getExtension(String url)
	{
		String segment = TextUtils.isEmpty(url) ? null : Uri.parse(url).getLastPathSegment();
		int dot = segment == null ? -1 : segment.lastIndexOf('.');
		if (dot < 0)
		{
			return "";
		}
		String extension = segment.substring(dot).toLowerCase(Locale.US);
		return extension.matches("\\.[a-z0-9]{1,5}") ? extension : "";
	}

	/**
	 * The form a search phrase is stored and looked up in: trimmed and lower case.
	 */
	public static String normalizePhrase(String phrase)
	{
		return phrase == null ? "" : phrase.trim().toLowerCase(Locale.US);
	}

	/**
	 * "12.34" gives (12, 34).
	 */
	public static Pair<Long, Long> parseIdPair(String idPair)
	{
		int dot = idPair.indexOf('.');
		return new Pair<Long, Long>(Long.valueOf(idPair.substring(0, dot)), Long.valueOf(idPair.substring(dot + 1)));
	}
}
