/*
 * Runs as a scheduled job that finds the device's location once and turns it into a stored geotag.
 * onStartJob asks the fused provider for the last known location. If there is none,
 * startLocationUpdates checks the location settings, and on success requestLocationUpdates
 * subscribes locationCallback, which stops after its first non-null fix. Either fix goes to
 * lookupAddress, which runs a ReverseGeocodeTask whose answer arrives in onAddressResolved. The
 * jobParameters saved in onStartJob are what failureListener and onAddressResolved pass to
 * jobFinished, so onStartJob must run before any callback.
 */
package com.elvivex.veganizeit.servicesgeotag;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.model.GeoTag;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

public class GeotagService
        extends JobService
        implements ReverseGeocodeTask.OnAddressResolvedListener{

    /**
     * Set only in onStartJob when the permission is granted and stays null otherwise, which is why
     * onStopJob checks it; requestLocationUpdates expects it to be set already.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * Built in startLocationUpdates and read by requestLocationUpdates, which runs only after the
     * settings check has succeeded, so it is set by then.
     */
    private LocationRequest locationRequest;
    private JobParameters jobParameters;

    @Override
    public boolean onStartJob(JobParameters params) {
        jobParameters = params;
        int permissionCheckFineLocation = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);

        if(permissionCheckFineLocation == PackageManager.PERMISSION_GRANTED) {
            locationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
            locationClient.getLastLocation().addOnSuccessListener(lastLocationListener).addOnFailureListener(failureListener);
        }

        // Returning true tells the dispatcher the work is still in progress while the asynchronous
        // location and geocoding callbacks run; jobFinished ends it once the address lookup has
        // answered or the location could not be had. Without the permission there is nothing to run.
        return permissionCheckFineLocation == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Unsubscribes the callback so no fix arrives after the job is stopped; returning false
        // asks the dispatcher not to retry the job.
        if(locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
        return false;
    }

    private void startLocationUpdates() {
        // The permission is checked again at this later, asynchronous point; without it no
        // settings check or update request is made.
        int permissionCheckFineLocation = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);

        if(permissionCheckFineLocation == PackageManager.PERMISSION_GRANTED) {

            Log.e("GeotagService", "startLocationUpdates");
            locationRequest = LocationRequest.create();
            // Asks for a fix every 10000 ms and accepts them as often as every 5000 ms, but
            // locationCallback keeps only the first usable one.
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(5000);
            locationRequest.setPriority(102);

            LocationSettingsRequest.Builder locationSettingsRequestBuilder = new LocationSettingsRequest.Builder();
            locationSettingsRequestBuilder.addLocationRequest(locationRequest);
            LocationSettingsRequest locationSettingsRequest = locationSettingsRequestBuilder.build();

            // Updates are requested only if the settings check succeeds. On failure the error is
            // logged, no fix is obtained and the job ends.
            Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(locationSettingsRequest);
            task.addOnSuccessListener(settingsSuccessListener);
            task.addOnFailureListener(failureListener);
        }
    }

    private void lookupAddress(Location location)
    {
        // Runs the lookup on an AsyncTask with this service as listener, so the job ends in
        // onAddressResolved rather than here.
        ReverseGeocodeTask thisTask = new ReverseGeocodeTask(location.getLatitude(), location.getLongitude(), getApplicationContext());
        thisTask.setListener(GeotagService.this);
        thisTask.execute();
    }

    private void requestLocationUpdates() {
        int permissionCheckFineLocation = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);

        if(permissionCheckFineLocation == PackageManager.PERMISSION_GRANTED) {
            // Looper.myLooper() delivers fixes on the looper of the calling thread, here the
            // thread that ran settingsSuccessListener.
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        }
    }

    /**
     * A null location means the provider has no cached fix, so the job falls back to the settings
     * check and live updates.
     */
    OnSuccessListener<Location> lastLocationListener = new OnSuccessListener<Location>() {
        @Override
        public void onSuccess(Location location) {

            if (location != null) {
                lookupAddress(location);
            } else {
                GeotagService.this.startLocationUpdates();
            }
        }
    };

    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location location = locationResult.getLastLocation();
            if (location != null) {
                // A single fix is enough, stop further updates
                locationClient.removeLocationUpdates(locationCallback);
                lookupAddress(location);
            }
        }
    };

    OnSuccessListener<LocationSettingsResponse> settingsSuccessListener = new OnSuccessListener<LocationSettingsResponse>() {
        @Override
        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
            Log.e("GeotagService", locationSettingsResponse.toString());
            requestLocationUpdates();
        }
    };

    /**
     * Shared by the last-location and the settings tasks; either failure logs the exception and
     * ends the job without asking for a retry.
     */
    OnFailureListener failureListener = new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
            Log.e("GeotagService", e.toString());
            jobFinished(jobParameters, false);
        }
    };

    @Override
    public void onAddressResolved(int theResult, GeoTag geotag) {
        // On success the geotag becomes the app session and, if a user is signed in, is written
        // under usergeotag/<uid>, replacing what was there; on failure nothing is stored. Both
        // paths finish the job without a retry.
        if(theResult != ReverseGeocodeTask.ADDRESS_LOOKUP_FAILED){
            ((ThisApp)getApplication()).setSession(geotag);

            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser firebaseUser = auth.getCurrentUser();

            if(firebaseUser!=null) {
                FirebaseDatabase database = FirebaseDatabase.getInstance();
                database.getReference("usergeotag/" + firebaseUser.getUid()).setValue(geotag);
            }
        }
        jobFinished(jobParameters, false);
    }
}
