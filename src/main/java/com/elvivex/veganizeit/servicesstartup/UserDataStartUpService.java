/*
 * Loads the signed-in user's data from Firebase into the application object when the service
 * handles an intent, creating the data when it is missing. onHandleIntent starts a chain of
 * single-read listeners: content distribution, then private profile, then topics, then recommended
 * intake. Each listener stores its result on ThisApp before calling the next step. When any of the
 * first three reads finds no node or cannot map it, CreateUserDataStandAlone is started and the
 * chain stops there. The last step schedules the daily statistics alarm and the geotag job, then
 * saves the user data for the uid.
 */
package com.elvivex.veganizeit.servicesstartup;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.elvivex.veganizeit.alarms.StatisticalAlarmSettings;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.broadcastreceivers.PeriodicAlarmReceiver;
import com.elvivex.veganizeit.model.GeoTag;
import com.elvivex.veganizeit.model.NotificationSettings;
import com.elvivex.veganizeit.model.NutrientRecommendation;
import com.elvivex.veganizeit.model.PurchaseSet;
import com.elvivex.veganizeit.model.UserDetails;
import com.elvivex.veganizeit.services.CreateUserDataStandAlone;
import com.elvivex.veganizeit.servicesgeotag.GeotagService;
import com.elvivex.veganizeit.utilities.AppUtils;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.security.SecureRandom;

/**
 * Service for collecting data of the user and saving locally
 */

public class UserDataStartUpService extends IntentService {

    /**
     * IntentService uses this name for its worker thread; the string is passed through as given.
     */
    public UserDataStartUpService() {
        super("Function:Code:U");
    }

    /**
     * Load User Content
     */
    private void loadUserContent() {
        // Every step re-reads the current user and ends the chain quietly when nobody is signed
        // in, because sign-out can happen between asynchronous callbacks.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) return;
        final String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        // Reads the node once with a single-value listener, so later server changes do not
        // re-trigger the chain.
        DatabaseReference mDatabaseReference = mFirebaseDatabase.getReference("usercontentdistribution/" + uid);
        mDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node means the user's data was never created, so creation is handed to
                // the standalone service instead of continuing the chain.
                if (dataSnapshot == null || !dataSnapshot.exists()) {
                    startCreateUserData();
                } else {
                    // A node that exists but fails to map to PurchaseSet is treated like a missing
                    // one.
                    PurchaseSet purchaseSet = dataSnapshot.getValue(PurchaseSet.class);
                    if (purchaseSet != null) {
                        ((ThisApp) getApplication()).setUserContent(purchaseSet);
                        // The next read starts only after the content is stored, which keeps the
                        // four loads strictly in order.
                        loadUserPrivate();
                    } else startCreateUserData();
                }
            }

            // A cancelled read ends the chain at this step, with no fallback to the create service
            // and no retry.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Retrieve the private profile of the user
     */
    private void loadUserPrivate() {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) return;
        final String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference mDatabaseReference = mFirebaseDatabase.getReference("usersprivate/" + uid);
        mDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot == null || !dataSnapshot.exists()) {
                    startCreateUserData();
                } else {
                    UserDetails userDetails = dataSnapshot.getValue(UserDetails.class);
                    if (userDetails != null) {
                        ((ThisApp) getApplication()).setUserPrivate(userDetails);

                        // The locale is written only once a valid private profile is cached, so
                        // the write always goes under a profile that exists.
                        saveUserLocale();
                    } else startCreateUserData();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Save locale on private user profile
     */
    private void saveUserLocale() {
        // Writes the app's current locale into the private profile and attaches the application's
        // profile listener. It then moves on to topics without waiting for the write to complete.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) return;
        String localeValue = ((ThisApp) getApplication()).getLocale();
        final String uid = currentUser.getUid();
        FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference dbRef = mFirebaseDatabase.getReference("usersprivate/" + uid);
        // cast selects the value setter instead of the child lookup
        dbRef.child("userlocale").setValue((Object) localeValue);
        ((ThisApp) getApplication()).attachProfileListener();

        // The topics read follows immediately; the locale write and this read run independently.
        loadUserTopics();
    }

    /**
     * Load all topics that user is subscribed to
     */
    private void loadUserTopics() {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) return;
        final String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference mDatabaseReference = mFirebaseDatabase.getReference("userstopics/" + uid);
        mDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot == null || !dataSnapshot.exists()) {
                    startCreateUserData();
                } else {
                    // Topics map into NotificationSettings; a null mapping restarts user-data
                    // creation just as a missing node does.
                    NotificationSettings topics = dataSnapshot.getValue(NotificationSettings.class);
                    if (topics != null) {
                        ((ThisApp) getApplication()).setUserTopics(topics);
                        loadRecommendedIntake();
                    } else startCreateUserData();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Load the nutrient recommendation of the user; if none is stored on the server, upload the local one
     */
    private void loadRecommendedIntake() {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) return;
        final String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference mDatabaseReference = mFirebaseDatabase.getReference("userrecommendedintakeadvanced/" + uid);
        mDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot == null || !dataSnapshot.exists()) {
                    // When the server has no recommendation, the local one from getAdvised is
                    // uploaded, so the server copy is seeded from the device.
                    mFirebaseDatabase.getReference("userrecommendedintakeadvanced/" + uid).setValue(((ThisApp) getApplication()).getAdvised());
                } else {
                    NutrientRecommendation nutrients = dataSnapshot.getValue(NutrientRecommendation.class);
                    // A node that cannot be mapped leaves the local recommendation unchanged and
                    // is not overwritten.
                    if (nutrients != null) ((ThisApp) getApplication()).setAdvised(nutrients);
                }

                // Scheduling and saving run after either branch, so they happen whether the
                // recommendation was uploaded or downloaded.
                scheduleDailyAlarm();
                scheduleGeotagJob();

                ((ThisApp) getApplication()).saveUserData(uid);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void scheduleGeotagJob() {
        // check geotag session properties
        GeoTag geotagSession = ((ThisApp) getApplication()).getSession();
        // The job is skipped only when the session is enabled and does not need a refresh; a
        // disabled session, or an enabled one flagged for refresh, schedules it.
        if (geotagSession.enabled() && !geotagSession.toRefresh()) return;

        // schedule job to verify the validity of the geotag
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new com.firebase.jobdispatcher.GooglePlayDriver(getApplicationContext()));

        // mustSchedule throws if the Play-services driver cannot schedule the job, rather than
        // returning a result code.
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                // the JobService that will be called
                .setService(GeotagService.class)
                // uniquely identifies the job
                .setTag("GeotagService")
                .build());
    }

    /**
     * Start a daily repeating alarm for showing the user his/her statistics of the day
     */
    private void scheduleDailyAlarm() {

        // check alarm
        final StatisticalAlarmSettings statAlarm = new StatisticalAlarmSettings(this);
        // The alarm is set up once; after the flag is saved, later runs of the service return
        // here.
        if (statAlarm.isStatisticalAlarmSet()) return;

        // the current clock system
        AlarmManager alarmManager;
        // A random id from 0 to 999 becomes the PendingIntent request code, and it is kept in
        // settings so the same PendingIntent can be rebuilt later.
        statAlarm.setStatisticalAlarmId(new SecureRandom().nextInt(1000));
        statAlarm.setStatisticalAlarmSet(true);

        // create intent
        alarmManager = (AlarmManager) getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);
        Intent intentToPeriodicAlarmReceiver = new Intent(getApplicationContext(),
                PeriodicAlarmReceiver.class);
        // The request code is the stored id, so a PendingIntent built with the same id and
        // receiver intent matches this one.
        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(getApplicationContext(),
                statAlarm.getStatisticalAlarmId(), intentToPeriodicAlarmReceiver, 0);
        if (alarmManager != null) {
            // Repeats roughly every 24 hours on the elapsed-realtime clock and wakes the device.
            // The first trigger comes from AppUtils.getFirstTriggerTime, read on that same clock.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, AppUtils.getFirstTriggerTime(),
                    AlarmManager.INTERVAL_DAY, pendingAlarmIntent);
        }

        // update preference
        statAlarm.save(this);
    }

    /**
     * Start the service that creates the data of the user
     */
    private void startCreateUserData() {
        // Starts a separate service, so user-data creation runs outside this chain.
        startService(new Intent(this, CreateUserDataStandAlone.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ((ThisApp) getApplication()).startPrivateRecipes();
        // Returns once the first listener is registered; every later step runs in Firebase
        // callbacks after onHandleIntent has returned.
        loadUserContent();
    }
}
