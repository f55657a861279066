/*
 * Stand-in for the mobile-ads SDK's publisher ad request (an outside ad service that no registry serves):
 * only the members that the app calls. It carries the same targeting as AdRequest, which it wraps.
 */
package com.google.android.gms.ads.doubleclick;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;

import java.util.Date;

public final class PublisherAdRequest
{
    private final AdRequest request;

    private PublisherAdRequest(AdRequest request)
    {
        this.request = request;
    }

    public static final class Builder
    {
        private final AdRequest.Builder builder = new AdRequest.Builder();

        public Builder setGender(int gender)
        {
            builder.setGender(gender);
            return this;
        }

        public Builder setBirthday(Date birthday)
        {
            builder.setBirthday(birthday);
            return this;
        }

        public Builder setLocation(Location location)
        {
            builder.setLocation(location);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras)
        {
            builder.addNetworkExtrasBundle(adapterClass, extras);
            return this;
        }

        public PublisherAdRequest build()
        {
            return new PublisherAdRequest(builder.build());
        }
    }
}
