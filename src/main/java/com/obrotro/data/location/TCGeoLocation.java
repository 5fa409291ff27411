/*
 * Keeps one process-wide listener that asks the GPS and network providers for updates at most
 * every 30 seconds on the main looper. It stores the newest fix and feeds it into a Kalman filter
 * before posting the fix and the filter together. start does nothing while a manager is held, so
 * reset is the way to restart with a fresh filter and no stored fix. stop drops the manager so
 * that a later start subscribes again. The stored fix serves the string coordinates and the
 * reverse-geocoded address.
 */
package com.obrotro.data.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.obrotro.data.DataManager;
import com.obrotro.data.base.TCObject;
import com.obrotro.data.connection.Connection;
import com.obrotro.data.model.address.TCAddress;
import com.obrotro.utilities.calculation.Kalman;

import java.util.HashMap;

/**
 * Location tracking: updates from the platform's LocationManager are smoothed by a Kalman filter
 * and posted to the server (Connection.postLocation).
 */
public class TCGeoLocation extends TCObject implements LocationListener {
    private static final TCGeoLocation instance = new TCGeoLocation();
    /**
     * Minimum interval between updates per provider. The distance is passed as 0, so only this
     * interval throttles them.
     */
    private static final long MIN_TIME_MS = 30000;

    private LocationManager locationManager;
    private Location location;
    private Kalman filter = new Kalman(1);

    public static TCGeoLocation getInstance() {
        return instance;
    }

    public void start(Context context) {
        // A non-null manager marks an active subscription; this guard keeps a second start from
        // registering the listener again.
        if (locationManager != null) return;
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Both providers feed the same listener, so a fix from either one overwrites location and
        // advances the same filter.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // Providers the device lacks are skipped instead of being handed to
                // requestLocationUpdates.
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, this, Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                // Without permission the provider is only logged. The manager stays set, so a
                // later start does nothing until stop or reset clears it.
                log("no location permission: " + e.getMessage());
            }
        }
    }

    public void stop() {
        if (locationManager != null) locationManager.removeUpdates(this);
        // Clearing the manager lets the next start subscribe again.
        locationManager = null;
    }

    /** Starts over for a new scan: forgets the last position and the filter. */
    public void reset(Context context) {
        // stop has to come first because start returns early while a manager is held.
        stop();
        location = null;
        initFilter();
        start(context);
    }

    public void initFilter() {
        filter = new Kalman(1);
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        location = newLocation;
        // The first fix after a new filter only seeds it with position, accuracy and time; later
        // fixes update it and also pass the speed.
        if (filter.isInitialized()) {
            filter.update(newLocation.getLatitude(), newLocation.getLongitude(), newLocation.getAccuracy(), newLocation.getSpeed(), newLocation.getTime());
        } else {
            filter.init(newLocation.getLatitude(), newLocation.getLongitude(), newLocation.getAccuracy(), newLocation.getTime());
        }
        // Every fix is posted: the raw location goes alongside the filter state.
        Connection.getInstance().postLocation(newLocation, filter, false);
    }

    public String getLatString() {
        // Without a fix this reads "0.0", which is a valid coordinate, not an empty value.
        return String.valueOf(location == null ? 0.0 : location.getLatitude());
    }

    public String getLongString() {
        return String.valueOf(location == null ? 0.0 : location.getLongitude());
    }

    /** The address at the current position, or null without a position or address. */
    public TCAddress getCurrentAddress() {
        if (location == null) return null;
        // The lookup is read under the keys street, city, zipcode, state, country and additional;
        // a missing key yields null for that field.
        HashMap<String, String> found = DataManager.getInstance().getAddressFromLocation(location);
        if (found == null || found.isEmpty()) return null;
        TCAddress address = new TCAddress();
        address.setStreet(found.get("street"));
        address.setCity(found.get("city"));
        address.setZip(found.get("zipcode"));
        address.setState(found.get("state"));
        address.setCountry(found.get("country"));
        address.setAdditional(found.get("additional"));
        return address;
    }

    /**
     * Provider status and enable changes are ignored; the subscriptions made in start stay as they
     * are.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
