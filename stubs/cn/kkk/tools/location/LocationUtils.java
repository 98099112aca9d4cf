/*
 * Stand-in for the game's location tool library, which can't be had here: a small working
 * replacement on Android's LocationManager and Geocoder, with only the members this library calls.
 */
package cn.kkk.tools.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

public class LocationUtils {

    /** "latitude,longitude" of the newest known location, "" when none can be read. */
    public static String getLocations(Context context) {
        Location location = lastKnown(context);
        return location == null ? "" : location.getLatitude() + "," + location.getLongitude();
    }

    /** Province, city, area and address of the newest known location, or null. */
    public static String[] getLocationAddressArr(Context context) {
        Location location = lastKnown(context);
        if (location == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address address = addresses.get(0);
            return new String[]{address.getAdminArea(), address.getLocality(), address.getSubLocality(),
                    address.getAddressLine(0)};
        } catch (Exception e) {
            return null;
        }
    }

    private static Location lastKnown(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        } catch (SecurityException e) {
            return null;
        }
    }
}
