// Stand-in for Google Play services location's update callback (needs the services app on a device).
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
