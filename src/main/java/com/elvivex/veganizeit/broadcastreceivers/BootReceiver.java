package com.elvivex.veganizeit.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvivex.veganizeit.servicesalarms.BootService;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        // After BOOT_COMPLETED, BootService runs as a job in a window of 0 to 10 seconds and puts
        // the alarms back, since AlarmManager drops them on reboot.
        Job jobInfo = dispatcher.newJobBuilder()
                .setService(BootService.class)
                .setTag("BootService")
                .setTrigger(Trigger.executionWindow(0, 10))
                .build();

        dispatcher.mustSchedule(jobInfo);
    }
}
