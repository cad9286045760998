/*
 * Wraps the platform LocationManager so callers get fixes as LocationInfo objects through a
 * LocationReceiver. After construction, requestLocation registers one shared listener on both the
 * GPS and network providers. Each incoming fix that CytaTiaUtil.isBetterLocation prefers over
 * lastLocation becomes lastLocation, is converted by transLoaction and goes to the receiver set
 * with setLocationListener. The first such GPS fix unregisters the listener, as do stop and
 * release, while getLastKnownLocation reads the provider caches directly. Every LocationManager
 * path runs only while useBaidu is false, which initialize sets.
 */
package app.cytatia;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelrofen.camcard.CardUtils;

import java.util.Locale;

public class LocationClient {
    private Context context;
    LocationManager locationManager;
    LocationListener locationListener;

    boolean useBaidu = false;
    LocationFilter locationFilter = new LocationFilter();

    Location lastLocation;// google 定位查询到的最近一次位置
    LocationReceiver listener = null;

    public LocationClient(Context context) {
        this.context = context;
        initialize();
    }

    /**
     * Decides from the SIM, network or default country whether Baidu location would be used.
     */
    private void initLocale() {
        // Takes the first non-empty of the SIM country, the network country and the default
        // locale's country; for example a SIM code "CN" lowercases to "cn" and sets useBaidu.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String netIso = tm.getSimCountryIso();
        if (TextUtils.isEmpty(netIso)) {
            netIso = tm.getNetworkCountryIso();
        }
        CardUtils.info("CCLocationClient", "initLocale net iso="+netIso);
        if (TextUtils.isEmpty(netIso)) {
            netIso = Locale.getDefault().getCountry();
        }

        if (!TextUtils.isEmpty(netIso)) {
            CardUtils.info("CCLocationClient", ""+netIso.toLowerCase().equals("cn"));
            if (netIso.toLowerCase().equals("cn")) {
                useBaidu = true;
            }
        }
    }

    /**
     * Drops the fix without notice when transLoaction gives null (input not a Location) or when no
     * receiver has been set.
     */
    private void notifyLocation(Object loc) {
        LocationInfo location = transLoaction(loc);
        if (location != null&&listener!=null) {
            listener.onReceivedLocation(location);
        }
    }

    void initialize() {
        initLocale();
        useBaidu = false;

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                CardUtils.info("CCLocationClient", "google location ="+location);
                // Fixes that are not preferred over lastLocation are ignored entirely, so
                // lastLocation only ever moves to an accepted fix.
                if (CytaTiaUtil.isBetterLocation(location, lastLocation)) {
                    lastLocation = location;
                    if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                        // removeUpdates drops this listener from every provider, so the first
                        // accepted GPS fix also stops network updates until requestLocation is
                        // called again.
                        locationManager.removeUpdates(locationListener);
                    }
                    notifyLocation(location);
                }
            }

            @Override
            public void onProviderDisabled(String s) {
            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }
        };
    }

    /**
     * Returns the last known GPS or network location, or null when Baidu is used.
     */
    public LocationInfo getLastKnownLocation() {
        LocationInfo location = null;
        if (!useBaidu) {
            // The GPS cache takes priority; the network cache is read only when GPS has no fix,
            // and null from both yields null.
            Location l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (l == null) {
                l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            location = transLoaction(l);
        }
        return location;
    }

    public boolean hasGPSLocation() {
        if (locationManager != null) {
            // True when the device has a GPS provider at all, whether or not it is enabled; false
            // when locationManager is null.
            return locationManager.getProvider(LocationManager.GPS_PROVIDER) != null;
        }
        return false;
    }

    public boolean hasNetworkLocation() {
        if (locationManager != null)
            return locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null;
        return false;
    }

    public boolean isGPSLocationDisable() {
        if (locationManager != null) {
            // Returns isProviderEnabled, so true means the GPS provider is enabled; false when
            // locationManager is null.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return false;
    }

    public boolean isNetWorkLocationDisable() {
        if (locationManager != null) {
            // Returns isProviderEnabled, so true means the network provider is enabled.
            return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return false;
    }

    public boolean isUseBD() {
        return useBaidu;
    }

    public void release() {
        if (!useBaidu) {
            locationManager.removeUpdates(locationListener);
        }
    }

    public void requestLocation() {
        CardUtils.info("CCLocationClient", "requestLocation");
        if (!useBaidu) {
            CardUtils.info("CCLocationClient", "requestLocation google!");
            try {
                // GPS updates need at least 30 ms and 100 m between fixes, and network updates
                // have no minimum; each request has its own try, so a SecurityException or a
                // missing provider on one still lets the other register.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30, 100,
                        locationListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                        locationListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setLocationListener(LocationReceiver listener) {
        this.listener = listener;
    }

    public void start() {
    }

    public void stop() {
        if (!useBaidu) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Returns null for null or non-Location input; otherwise copies every field and maps provider
     * "gps" to LOCAL_TYPE_GPS, "network" to LOCAL_TYPE_NET and any other, such as "passive", to
     * LOCAL_TYPE_CATCHE.
     */
    public LocationInfo transLoaction(Object location) {
        LocationInfo locinfo = null;
        if (location != null && (location instanceof Location)) {
            Location loc = ((Location) location);
            LocationInfo li = new LocationInfo();
            li.setAltitude(loc.getAltitude());
            li.setBearing(loc.getBearing());
            li.setLatitude(loc.getLatitude());
            li.setLongitude(loc.getLongitude());
            li.setSpeed(loc.getSpeed());
            li.setTime(loc.getTime());
            li.setAccuracy(loc.getAccuracy());
            li.setLocType(LocationManager.GPS_PROVIDER.equals(loc.getProvider()) ? LocationInfo.LOCAL_TYPE_GPS
                    : (LocationManager.NETWORK_PROVIDER.equals(loc.getProvider()) ? LocationInfo.LOCAL_TYPE_NET
                    : LocationInfo.LOCAL_TYPE_CATCHE));
            locinfo = li;
        }
        return locinfo;
    }
}
