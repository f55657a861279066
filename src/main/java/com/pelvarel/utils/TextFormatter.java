/*
 * Static helpers for text: format resolves the server's HTML entities and tags only when the text
 * holds '&' or '<'; file names come from an episode id or a URL hash plus the URL's extension; the
 * rest build share and log strings and rewrite query parameters.
 */
package com.pelvarel.utils;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;

import java.util.Locale;

/**
 * Text helpers: display text from the server's HTML-escaped strings, file names for downloads,
 * intents for sharing and descriptions of intents for the log.
 */
public final class TextFormatter
{
    private TextFormatter()
    {
    }

    /** Display text: HTML entities and tags of the server's text resolved, surrounding white space dropped. */
    public static CharSequence format(CharSequence text)
    {
        if (TextUtils.isEmpty(text))
            return "";
        String value = text.toString();
        // Plain text skips the HTML parser; either way the result is trimmed, so " News " becomes
        // "News", and null or empty input becomes "".
        if (value.indexOf('&') < 0 && value.indexOf('<') < 0)
            return value.trim();
        return fromHtml(value).toString().trim();
    }

    public static Spanned fromHtml(String html)
    {
        // A null input is parsed as an empty string instead of being handed to Html.fromHtml.
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }

    public static String emptyIfNull(String text)
    {
        return text == null ? "" : text;
    }

    /** The form a search phrase is stored and looked up in. */
    public static String normalizePhrase(String phrase)
    {
        // Collapses runs of white space to one space and lower-cases with a fixed locale, so "
        // Late Night   News " becomes "late night news".
        return emptyIfNull(phrase).trim().replaceAll("\\s+", " ").toLowerCase(Locale.US);
    }

    public static CharSequence appendSparkleIcon(Resources resources, String text)
    {
        // The icon character is placed before the text.
        return "\u2728" + text;
    }

    public static CharSequence appendNewsReaderIcon(Resources resources, String text)
    {
        return "\uD83D\uDCF0" + text;
    }

    public static CharSequence appendWheelChairIcon(Resources resources, String text)
    {
        return "\u267F" + text;
    }

    // queries: the app's own deep links and secure requests carry their query as it is

    public static Uri.Builder makeSecure(Uri.Builder builder)
    {
        return builder;
    }

    public static Uri.Builder encryptQuery(Uri.Builder builder)
    {
        return builder;
    }

    public static Uri.Builder decryptQuery(Uri.Builder builder)
    {
        return builder;
    }

    public static Uri replaceQueryParameter(Uri uri, String key, String value)
    {
        // Rebuilds the query without key, keeping the other names and their repeated values in
        // order, then appends key once at the end: ?a=1&b=2&a=3 with a set to 9 gives ?b=2&a=9.
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames())
        {
            if (!name.equals(key))
            {
                for (String old : uri.getQueryParameters(name))
                    builder.appendQueryParameter(name, old);
            }
        }
        return builder.appendQueryParameter(key, value).build();
    }

    public static Intent getLinkIntent(Feed feed)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, feed.getName());
        // A feed with no stream URL still shares its name, followed by a single space.
        intent.putExtra(Intent.EXTRA_TEXT, feed.getName() + " " + emptyIfNull(feed.getStreamUrl()));
        return intent;
    }

    // file names in the app's storage

    public static String getEpisodeFileName(Episode episode)
    {
        // Returns null when there is no URL, so callers must check before building a path.
        if (episode == null || TextUtils.isEmpty(episode.getUrl()))
            return null;
        // Example: id 42 with a URL ending in /ep.MP3?x=1 takes the last path segment ep.MP3 and
        // gives 42.mp3.
        return episode.getId() + extensionOf(episode.getUrl(), ".mp3");
    }

    /** The name of the partial file that the player's prefetch writes; cleanup keeps names with this prefix that a queued episode names. */
    public static String getPlaylistFileName(Episode episode)
    {
        return "TEMP." + episode.getId() + extensionOf(episode.getUrl(), ".mp3");
    }

    public static String getImageFileName(String imageUrl)
    {
        return getFileNameFromUrl(imageUrl);
    }

    public static String getFileNameFromUrl(String url)
    {
        if (TextUtils.isEmpty(url))
            return null;
        // The name depends only on the URL string's hash code, written as unsigned hex, so the
        // same URL always gives the same name and keeps its extension.
        return Integer.toHexString(url.hashCode()) + extensionOf(url, "");
    }

    private static String extensionOf(String url, String fallback)
    {
        String path = url == null ? null : Uri.parse(url).getLastPathSegment();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        // The extension counts at most five characters with its dot: file.jpeg keeps .jpeg, while
        // v1.23456 and names without a dot get the fallback.
        return (dot < 0 || path.length() - dot > 5) ? fallback : path.substring(dot).toLowerCase(Locale.US);
    }

    /** "12.3" gives (12, 3). */
    public static Pair<Long, Long> parseIdPair(String value)
    {
        // A value with no dot throws from substring, and a part that is not a number, as in
        // 12.3.4, throws NumberFormatException.
        int dot = value.indexOf('.');
        return new Pair<Long, Long>(Long.parseLong(value.substring(0, dot)), Long.parseLong(value.substring(dot + 1)));
    }

    public static String describeIntent(Intent intent)
    {
        if (intent == null)
            return "null";
        // Writes the action, or null, then each extra as key=value; the extras follow the Bundle's
        // key set order.
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            for (String key : extras.keySet())
                text.append(' ').append(key).append('=').append(extras.get(key));
        }
        return text.toString();
    }
}
