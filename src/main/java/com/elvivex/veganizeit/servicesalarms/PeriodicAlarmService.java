/*
 * Uploads the signed-in user's statistics to Firebase and refreshes the cached world and country
 * statistics when run as a job. If Play services is available and the user is signed in, not
 * anonymous and email-verified, onStartJob calls syncUser. When online, syncUser writes the user's
 * nutrient and ingredient statistics under the uid and, if the session is enabled, starts two
 * single-value reads under globalstatistics. The two listeners fill a shared
 * CountryWorldStatistics through applyWorld and applyCountry. Each answer, whether data or
 * cancellation, counts down pendingReads in readDone, which finishes the job at zero.
 */
package com.elvivex.veganizeit.servicesalarms;

import android.content.SharedPreferences;

import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.model.CountryWorldStatistics;
import com.elvivex.veganizeit.model.GeoTag;
import com.elvivex.veganizeit.model.IngredientStatistics;
import com.elvivex.veganizeit.model.RealNutrition;
import com.elvivex.veganizeit.model.UserStatistics;
import com.elvivex.veganizeit.utilities.AppUtils;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class PeriodicAlarmService extends JobService {

    private static final String LOG_TAG = "PeriodicAlarmService";
    private CountryWorldStatistics dataStore;
    private boolean worldLoaded;
    private boolean countryLoaded;
    private JobParameters jobParameters;
    private int pendingReads;

    @Override
    public boolean onStartJob(JobParameters job) {
        jobParameters = job;
        // Reset on each run, so a run that starts no reads returns false and ends at once.
        pendingReads = 0;
        int playStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (playStatus == ConnectionResult.SUCCESS) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // Signed-out, anonymous or unverified users are skipped, which leaves pendingReads at
            // 0.
            if (user != null && !user.isAnonymous() && user.isEmailVerified()) {
                syncUser(user);
            }
        }
        // true reports that work is still running after return while the world and country reads,
        // which complete asynchronously, are pending; readDone ends the job once both have answered.
        return pendingReads > 0;
    }

    ValueEventListener worldListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // A missing node, or a value that maps to null, leaves worldLoaded false, so nothing
            // is saved this run. readDone still counts the answer.
            if(dataSnapshot != null && dataSnapshot.exists()){
                final RealNutrition world = dataSnapshot.getValue(RealNutrition.class);
                if(world != null){applyWorld(world);}
            }
            readDone();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            readDone();
        }
    };

    ValueEventListener countryListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if(dataSnapshot != null && dataSnapshot.exists()){
                final RealNutrition country = dataSnapshot.getValue(RealNutrition.class);
                if(country != null){
                    applyCountry(country);
                }
                else {
                    // Unlike the world read, an existing country node that maps to null is
                    // replaced by a RealNutrition built with true, so the country half still
                    // counts as loaded.
                    applyCountry(new RealNutrition(true));
                }
            }
            readDone();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            readDone();
        }
    };

    private void applyWorld(RealNutrition real){
        // dataStore is created in syncUser before either listener is attached, so both apply
        // methods write into that run's fresh object.
        this.dataStore.setWorld(real);
        worldLoaded = true;
        saveIfReady();
    }

    private void applyCountry(RealNutrition real){
        this.dataStore.setCountry(real);
        countryLoaded = true;
        saveIfReady();
    }

    // Saves only once both the world and the country statistics have arrived
    private void saveIfReady(){
        if(worldLoaded && countryLoaded){
            dataStore.saveClass(this);
        }
    }

    private void readDone(){
        // Each single-value listener answers once and pendingReads was set to 2 before the reads.
        // The second answer therefore reaches 0 and finishes the job without a reschedule.
        pendingReads--;
        if(pendingReads == 0){
            jobFinished(jobParameters, false);
        }
    }

    /**
     * Uploads only when online. Offline, it records user.getUid() in the sync_pending preferences
     * instead.
     */
    private void syncUser(FirebaseUser user) {

        if(user != null && AppUtils.isNetworkAvailable(this)){

            GeoTag session = ((ThisApp)getApplication()).getSession();
            UserStatistics userStatistics = new UserStatistics(this,user);
            IngredientStatistics ingredientStatistics = new IngredientStatistics(this,user);

            if(!userStatistics.isError()){
                // These writes are neither awaited nor counted in pendingReads.
                FirebaseDatabase.getInstance().getReference("userstatistics" + "/" + user.getUid()).setValue(userStatistics.getNutrients());
            }

            if(!ingredientStatistics.isError()){
                FirebaseDatabase.getInstance().getReference("usershoppingliststatistics" + "/" + user.getUid()).setValue((Object) ingredientStatistics.getIngredientsUsed());
            }
            if(session.enabled()){
                // Flags and counter are reset before either listener is attached, so no answer can
                // see values from an earlier run.
                dataStore = new CountryWorldStatistics(true);
                worldLoaded = false;
                countryLoaded = false;
                pendingReads = 2;
                FirebaseDatabase.getInstance().getReference("globalstatistics/world").addListenerForSingleValueEvent(worldListener);
                // The country read sits under the same globalstatistics node as the world read,
                // keyed by the session's country code.
                FirebaseDatabase.getInstance().getReference("globalstatistics/" + session.getCountrycode()).addListenerForSingleValueEvent(countryListener);
            }

        }
        else if(user != null){
            SharedPreferences settings = getSharedPreferences("com.elvivex.veganizeit.sync_pending.xml",MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("com.elvivex.veganizeit.string_extra",user.getUid());
            // commit returns false when the write failed, and apply is then tried as an
            // asynchronous second attempt.
            boolean result = editor.commit();

            if(!result){
                editor.apply();
            }
        }
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // false: an interrupted sync is not rescheduled.
        return false;
    }
}
