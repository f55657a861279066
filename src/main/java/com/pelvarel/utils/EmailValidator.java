/*
 * Null or empty input fails early; other input is trimmed before matching the platform's
 * EMAIL_ADDRESS pattern, so surrounding spaces are ignored.
 */
package com.pelvarel.utils;

import android.text.TextUtils;
import android.util.Patterns;

public final class EmailValidator
{
    private EmailValidator()
    {
    }

    public static boolean isValid(CharSequence email)
    {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.toString().trim()).matches();
    }
}
