/*
 * Stand-in for the mobile-ads SDK's ad request (an outside ad service that no registry serves): only the
 * members that the app calls. It holds the targeting that the app sets (gender, birthday, location and one
 * extras bundle per mediation adapter); the placeholder ads of the stand-in view are not targeted.
 */
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class AdRequest
{
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final int gender;
    private final Date birthday;
    private final Location location;
    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Builder builder)
    {
        gender = builder.gender;
        birthday = builder.birthday;
        location = builder.location;
        networkExtras = new HashMap<Class<?>, Bundle>(builder.networkExtras);
    }

    public static final class Builder
    {
        private int gender;
        private Date birthday;
        private Location location;
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<Class<?>, Bundle>();

        public Builder setGender(int gender)
        {
            this.gender = gender;
            return this;
        }

        public Builder setBirthday(Date birthday)
        {
            this.birthday = birthday;
            return this;
        }

        public Builder setLocation(Location location)
        {
            this.location = location;
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras)
        {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest(this);
        }
    }
}
