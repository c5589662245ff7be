/*
 * Turns any received broadcast into a one-off job that runs PeriodicAlarmService, handed to
 * FirebaseJobDispatcher through the Google Play driver.
 */
package com.elvivex.veganizeit.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvivex.veganizeit.servicesalarms.PeriodicAlarmService;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;

public class PeriodicAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        // The window of 0 to 10 seconds asks for the service to run soon after the broadcast
        // rather than later.
        Job jobInfo = dispatcher.newJobBuilder()
                .setService(PeriodicAlarmService.class)
                .setTag("PeriodicService")
                .setTrigger(Trigger.executionWindow(0, 10))
                .build();

        // mustSchedule throws when scheduling fails instead of returning a result code, so a
        // failure surfaces here in onReceive.
        dispatcher.mustSchedule(jobInfo);
    }
}
