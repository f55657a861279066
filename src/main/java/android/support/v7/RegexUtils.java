/*
 * A static helper that compiles the pattern anew on every call and reports whether any substring
 * matches.
 */
package android.support.v7;

import java.util.regex.Pattern;

/**
 * Looks for a pattern in a text, such as a page's HTML.
 */
public final class RegexUtils
{
  private RegexUtils() {}
  
  /**
   * True when the regex, compiled with the given Pattern flags (2 = CASE_INSENSITIVE), occurs
   * anywhere in the text; a missing text or regex matches nothing.
   */
  public static boolean a(String text, String regex, int flags)
  {
    if ((text == null) || (regex == null)) {
      return false;
    }
    // find, unlike matches, succeeds on a partial match, and an invalid regex throws
    // PatternSyntaxException.
    return Pattern.compile(regex, flags).matcher(text).find();
  }
}
