/*
 * Reschedules the app's alarms from saved settings when run as a job. Only when Google Play
 * services is available, onStartJob reads the planning alarms stored as JSON in shared preferences
 * and sets a one-shot RTC alarm for each. It then arms a daily inexact repeating alarm for
 * statistics, first creating and saving a random alarm id if none is recorded yet. All work is
 * synchronous, so the job reports itself finished on return.
 */
package com.elvivex.veganizeit.servicesalarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvivex.veganizeit.alarms.StatisticalAlarmSettings;
import com.elvivex.veganizeit.broadcastreceivers.PeriodicAlarmReceiver;
import com.elvivex.veganizeit.broadcastreceivers.PlanningAlarmReceiver;
import com.elvivex.veganizeit.model.Alarms;
import com.elvivex.veganizeit.model.MealAlarm;
import com.elvivex.veganizeit.utilities.AppUtils;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.security.SecureRandom;

public class BootService extends JobService {

    private static final String LOG_TAG = "BootService";

    @Override
    public boolean onStartJob(JobParameters job) {
        int playStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (playStatus == ConnectionResult.SUCCESS) {
            StatisticalAlarmSettings statisticalAlarmSettings = new StatisticalAlarmSettings(this);
            SharedPreferences settings = getSharedPreferences("com.elvivex.veganizeitshared_planning_alarms.xml",Context.MODE_PRIVATE);
            // A missing key gives null here, which is handed straight to the Alarms constructor.
            String alarmsjson = settings.getString("alarms_set",null);
            Alarms alarms = new Alarms(alarmsjson);
            if(!alarms.getPlanningalarms().isEmpty()){
                for(MealAlarm next : alarms.getPlanningalarms()){
                    AlarmManager planningAlarm = (AlarmManager) this.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                    Intent planningAlarmReceiverIntent = new Intent(getApplicationContext(), PlanningAlarmReceiver.class);
                    // Each meal alarm's request id becomes the PendingIntent request code, so
                    // alarms for different meals stay separate broadcasts instead of replacing
                    // each other. With flags 0, an existing matching PendingIntent is reused.
                    PendingIntent planningAlarmReceiverPendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                            next.getRequestid(),planningAlarmReceiverIntent,0);
                    if (planningAlarm != null) {
                        // RTC uses the stored wall-clock timestamp and does not wake the device,
                        // so the broadcast is delivered at the next wake-up after that time.
                        planningAlarm.set(AlarmManager.RTC,next.getTimestamp(),planningAlarmReceiverPendingIntent);
                    }
                }
            }

            if(!statisticalAlarmSettings.isStatisticalAlarmSet()){
                // The id is drawn from 0 to 999 and saved, so later runs rebuild a PendingIntent
                // with the same request code and the repeating alarm is replaced instead of
                // duplicated.
                statisticalAlarmSettings.setStatisticalAlarmId(new SecureRandom().nextInt(1000));
                statisticalAlarmSettings.setStatisticalAlarmSet(true);
                AlarmManager statisticAlarm = (AlarmManager) this.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                Intent statisticAlarmIntent = new Intent(getApplicationContext(), PeriodicAlarmReceiver.class);
                PendingIntent statisticAlarmPendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                        statisticalAlarmSettings.getStatisticalAlarmId(),statisticAlarmIntent,0);
                if (statisticAlarm != null) {
                    // Repeat alarm once every day
                    statisticAlarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            AppUtils.getFirstTriggerTime(),
                            AlarmManager.INTERVAL_DAY,
                            statisticAlarmPendingIntent);
                }
                // Saving after setting the flag and id makes the next run take the else branch
                // with this same id.
                statisticalAlarmSettings.save(this);
            }
            else {
                // With an id already saved, the same intent and request code match the earlier
                // PendingIntent, so setting the repeating alarm again replaces the old schedule.
                AlarmManager statisticAlarm = (AlarmManager) this.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                Intent statisticAlarmIntent = new Intent(getApplicationContext(), PeriodicAlarmReceiver.class);
                PendingIntent statisticAlarmPendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                        statisticalAlarmSettings.getStatisticalAlarmId(),statisticAlarmIntent,0);
                if (statisticAlarm != null) {
                    // Repeat alarm once every day
                    statisticAlarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            AppUtils.getFirstTriggerTime(),
                            AlarmManager.INTERVAL_DAY,
                            statisticAlarmPendingIntent);
                }
            }

        }
        // false tells the dispatcher that no work continues after return.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
