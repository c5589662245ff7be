/*
 * Turns any received broadcast into a one-off FirebaseJobDispatcher job that runs
 * PlanningAlarmNotification, going through the Google Play driver.
 */
package com.elvivex.veganizeit.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvivex.veganizeit.servicesalarms.PlanningAlarmNotification;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;

public class PlanningAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        // Same 0 to 10 second window as the other alarm receivers, so the notification job starts
        // right after the alarm fires.
        Job jobInfo = dispatcher.newJobBuilder()
                .setService(PlanningAlarmNotification.class)
                .setTag("PlanningAlarmService")
                .setTrigger(Trigger.executionWindow(0, 10))
                .build();

        // Throws rather than returning an error code if the job cannot be scheduled.
        dispatcher.mustSchedule(jobInfo);
    }
}
