// Stand-in for Google Play services location's request (needs the services app on a device): interval and priority, which pick a LocationManager provider.
package com.google.android.gms.location;

import android.location.LocationManager;

public class LocationRequest {
    static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000;
    private int priority = 102;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** LocationManager has no fastest interval: updates come at the interval. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    long getInterval() {
        return interval;
    }

    String getProvider() {
        return priority == PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }
}
