/*
 * Lazily creates one shared helper that answers location queries from the application context.
 * getLocation picks the newest last-known fix across enabled providers, and getPostalCode
 * reverse-geocodes that fix with the device locale. Neither method asks for a fresh fix, so
 * results depend on what the platform has already cached. Failures inside the platform calls are
 * logged and turned into null or an empty string rather than thrown.
 */
package android.support.v7;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.StitcherLogger;

import java.util.List;
import java.util.Locale;

/**
 * Where the device is, for ad targeting: the platform's last known location and its postal code. Without
 * a location permission or a fix, there is no location and the postal code is empty.
 */
public final class LocationHelper {
    private static final String TAG = LocationHelper.class.getSimpleName();

    private static LocationHelper instance = null;

    private LocationHelper() {
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized LocationHelper getInstance() {
        if (instance == null)
            instance = new LocationHelper();
        return instance;
    }

    /**
     * The postal code of the last known location, or "" when none is known.
     */
    public String getPostalCode() {
        Location location = getLocation();
        if ((location == null) || !Geocoder.isPresent())
            return "";
        try {
            // Requests at most one address for the fix's coordinates, and the Geocoder call is
            // synchronous.
            List<Address> addresses = new Geocoder(StitcherApp.getAppContext(), Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if ((addresses != null) && !addresses.isEmpty() && (addresses.get(0).getPostalCode() != null))
                return addresses.get(0).getPostalCode();
        } catch (Exception e) {
            StitcherLogger.e(TAG, e);
        }
        return "";
    }

    /**
     * The newest fix among the enabled providers, or null without a location permission or a fix.
     */
    public Location getLocation() {
        Context context = StitcherApp.getAppContext();
        // Either permission is enough, and the method returns null only when both are denied.
        if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED))
            return null;
        Location best = null;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // getProviders(true) lists only enabled providers, and a provider without a cached fix
            // yields null and is skipped. For example, a gps fix at time 100 and a network fix at
            // time 200 leave the network fix as best.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if ((location != null) && ((best == null) || (location.getTime() > best.getTime())))
                    best = location;
            }
        } catch (Exception e) {
            StitcherLogger.e(TAG, e);
        }
        return best;
    }
}
