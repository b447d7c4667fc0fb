/*
 * Stand-in for the phone's geocoder: a Robolectric shadow of android.location.Geocoder, which
 * Robolectric's own answers with nothing. Like a phone's, it answers the address of the place the
 * phone is at: one Address, with an address line and a country code, for a point near the GPS fix
 * that Phone gives the app, and nothing elsewhere. Registered in robolectric.properties.
 */
package stubs.host;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class PhoneGeocoder
{
    public static final String ADDRESS = "Bahnhofplatz 1, 8001 Zurich";

    @Implementation
    protected static boolean isPresent()
    {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
    {
        List<Address> addresses = new ArrayList<>();
        // Unlike Android's Geocoder, this stub never throws for an out-of-range latitude or
        // longitude, and it uses Locale.getDefault() in place of the Geocoder's own locale.
        if (maxResults > 0 && Math.abs(latitude - Phone.LATITUDE) < 0.01 && Math.abs(longitude - Phone.LONGITUDE) < 0.01) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, ADDRESS);
            address.setFeatureName(ADDRESS);
            address.setCountryCode("CH");
            address.setLatitude(Phone.LATITUDE);
            address.setLongitude(Phone.LONGITUDE);
            addresses.add(address);
        }
        return addresses;
    }
}
