/*
 * Keeps one process-wide location source. getInstance returns the provider bound to the
 * application context. addListener registers a weakly held listener, reads every enabled
 * provider's last known fix and asks each for one new fix. deliver stores the newest fix as
 * lastInfo and passes it to every live listener. Fixes from requestSingleUpdate arrive on the main
 * looper through updateListener and take the same deliver path.
 */
package com.sina.weibo.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The device's location from Android's LocationManager, for the whole process. A listener added
 * gets the last location known at once, and each newer one; adding a listener also asks every
 * enabled provider for one fresh fix. Without the location permission no location is known.
 */
@SuppressWarnings("deprecation")
public class LocationProvider {

    private static LocationProvider instance;

    private final Context context;

    private final LocationManager locationManager;

    /** Held weakly: nothing removes a listener, so one goes with the screen that holds it. */
    private final Set<LocationListener> listeners =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<LocationListener, Boolean>()));

    private LocationInfo lastInfo;

    private final android.location.LocationListener updateListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationProvider(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The provider of the context's application. */
    public static synchronized LocationProvider getInstance(Context context) {
        Context application = context.getApplicationContext();
        // A different application context replaces the instance, so the cached LocationManager
        // always belongs to the current context; lastInfo starts empty again.
        if (instance == null || instance.context != application) {
            instance = new LocationProvider(application);
        }
        return instance;
    }

    public void addListener(LocationListener listener) {
        this.listeners.add(listener);
        // With no location service the listener stays registered, but nothing is ever asked for or
        // delivered.
        if (this.locationManager == null) {
            return;
        }
        Location newest = null;
        for (String provider : this.locationManager.getProviders(true)) {
            try {
                Location known = this.locationManager.getLastKnownLocation(provider);
                // Keeps the fix with the latest timestamp; e.g. a GPS fix at time 1000 and a
                // network fix at time 2000 picks the network fix.
                if (known != null && (newest == null || known.getTime() > newest.getTime())) {
                    newest = known;
                }
                this.locationManager.requestSingleUpdate(provider, this.updateListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission for, or no such, provider: it gives no location
            }
        }
        // A found fix goes through deliver and so reaches every listener, not only the new one;
        // with none, only the new listener gets the stored lastInfo, if there is one.
        if (newest != null) {
            deliver(newest);
        } else if (this.lastInfo != null) {
            listener.onLocationChanged(this.lastInfo);
        }
    }

    private void deliver(Location location) {
        this.lastInfo = new LocationInfo(location);
        ArrayList<LocationListener> current;
        synchronized (this.listeners) {
            // Copied under the set's lock so a listener added or collected during the callbacks
            // cannot disturb the loop.
            current = new ArrayList<LocationListener>(this.listeners);
        }
        for (LocationListener listener : current) {
            listener.onLocationChanged(this.lastInfo);
        }
    }
}
