/*
 * Stand-in for the social-network sign-in helper (a sign-in service, not rebuilt here): it has no
 * account, so it handles no activity result and signing out has nothing to clear.
 */
package android.support.v7;

import android.content.Intent;

public final class SocialSignInHelper
{
    private static final SocialSignInHelper instance = new SocialSignInHelper();

    public static SocialSignInHelper a()
    {
        return instance;
    }

    /** Handles the sign-in activity's result: none is ever started here. */
    public boolean a(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    /** Signs out: no account is held. */
    public void b()
    {
    }
}
