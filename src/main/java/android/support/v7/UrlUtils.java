/*
 * Rewrites a string one code point at a time, turning each supplementary character into a decimal
 * character reference and copying every other character unchanged.
 */
package android.support.v7;

/**
 * Text helpers for answers read before parsing.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * Writes each character outside the Basic Multilingual Plane (a surrogate pair, e.g. an emoji)
     * as a numeric character reference, which the platform's older XML parsers read where they
     * fail on the raw pair. Everything else is left as it is.
     */
    public static String encode(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (Character.isSupplementaryCodePoint(codePoint)) {
                // The number is written in decimal, so code point U+1F600 (128512) becomes
                // "&#128512;".
                sb.append("&#").append(codePoint).append(';');
            } else {
                sb.append((char) codePoint);
            }
            // A surrogate pair advances i by two. A lone surrogate is returned as its own code
            // point, falls below the supplementary range and is copied as one char.
            i += Character.charCount(codePoint);
        }
        return sb.toString();
    }
}
