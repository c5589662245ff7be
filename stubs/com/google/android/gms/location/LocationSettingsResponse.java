// Stand-in for Google Play services location's settings response (needs the services app on a device): the settings answer the request.
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
