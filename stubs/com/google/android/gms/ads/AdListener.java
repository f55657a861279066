/*
 * Stand-in for the mobile-ads SDK's ad listener (an outside ad service that no registry serves): the
 * callbacks that the app overrides, each doing nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener
{
    public void onAdClosed()
    {
    }

    public void onAdFailedToLoad(int errorCode)
    {
    }

    public void onAdLeftApplication()
    {
    }

    public void onAdOpened()
    {
    }

    public void onAdLoaded()
    {
    }

    public void onAdClicked()
    {
    }

    public void onAdImpression()
    {
    }
}
