/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which can't be had here. It locates
 * through the device's own LocationManager (a test sets the location there): the last GPS fix
 * when the option opens GPS, else the last network fix, else "no fix" (type 62).
 */
package com.baidu.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private final Context context;
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private String accessKey;
    private boolean started;
    private BDLocation last;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setAK(String key) {
        accessKey = key;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * This stub only sets a flag, so listeners hear nothing until requestLocation; Baidu's start()
     * launches its location service, which then delivers fixes by itself.
     */
    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** Locates once and tells the listeners; 0 when asked, 1 when the client isn't started. */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        last = locate();
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(last);
        }
        return 0;
    }

    public BDLocation getLastKnownLocation() {
        return last;
    }

    @SuppressLint("MissingPermission")
    private BDLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        int type = BDLocation.TypeCriteriaException;
        try {
            if (option.openGps) {
                fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                type = BDLocation.TypeGpsLocation;
            }
            if (fix == null) {
                fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                type = BDLocation.TypeNetWorkLocation;
            }
        } catch (SecurityException e) {
            fix = null;
        }
        String time = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(fix == null ? System.currentTimeMillis() : fix.getTime()));
        if (fix == null) {
            return new BDLocation(BDLocation.TypeCriteriaException, 0, 0, 0, 0, 0, time);
        }
        // Returns the device's coordinates unchanged whatever coorType was set, unlike Baidu,
        // which converts them.
        return new BDLocation(type, fix.getLatitude(), fix.getLongitude(), fix.getAltitude(),
                fix.getAccuracy(), fix.getSpeed(), time);
    }
}
