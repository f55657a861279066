/*
 * Stand-in for the Google sign-in and Play-services helper (a sign-in service, not rebuilt here):
 * Play services are missing, so it holds no account and handles no activity result.
 */
package android.support.v7;

import android.content.Intent;

public final class GoogleSignInHelper
{
    /** The Play-services availability code for "service missing". */
    public static final int SERVICE_MISSING = 1;

    private static final GoogleSignInHelper instance = new GoogleSignInHelper();

    public static GoogleSignInHelper a()
    {
        return instance;
    }

    public static int c()
    {
        return SERVICE_MISSING;
    }

    public boolean a(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    /** Signs out: no account is held. */
    public void d()
    {
    }
}
