// Stand-in for Google Play services location's settings client (needs the services app on a device): asks LocationManager whether the requested providers are on.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class SettingsClient {
    /** The status the real client gives when the settings can't be changed from the app. */
    private static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(final LocationSettingsRequest request) {
        final TaskCompletionSource<LocationSettingsResponse> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (LocationRequest locationRequest : request.requests) {
                    if (!locationManager.isProviderEnabled(locationRequest.getProvider())) {
                        source.setException(new ApiException(new Status(SETTINGS_CHANGE_UNAVAILABLE)));
                        return;
                    }
                }
                source.setResult(new LocationSettingsResponse());
            }
        });
        return source.getTask();
    }
}
