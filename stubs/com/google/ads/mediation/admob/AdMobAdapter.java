/*
 * Stand-in for the mobile-ads SDK's AdMob mediation adapter (an outside ad service that no registry
 * serves): the app names only its class, as the key of the targeting extras in an ad request.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter
{
    private AdMobAdapter()
    {
    }
}
