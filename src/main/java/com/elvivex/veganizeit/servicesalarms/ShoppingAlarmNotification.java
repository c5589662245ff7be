/*
 * Shows the grocery-shopping reminder when its job runs and lets the user open the related list.
 * onStartJob reads the list key from the job extras and wraps an intent for ShoppingListActivity
 * in a TaskStackBuilder back stack. It then removes the shopping alarm due now from the saved
 * alarms JSON and posts a notification on the shared channel, tagged with the job's tag.
 */
package com.elvivex.veganizeit.servicesalarms;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.MainActivity;
import com.elvivex.veganizeit.calendar.ShoppingListActivity;
import com.elvivex.veganizeit.model.Alarms;
import com.elvivex.veganizeit.model.ListAlarm;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.util.Calendar;

public class ShoppingAlarmNotification extends JobService {

    @Override
    public boolean onStartJob(JobParameters job) {
        Bundle extras = job.getExtras();
        String list = "";
        // A job with no extras posts nothing and reports itself finished.
        if (extras == null)
            return false;

        // The value is read under one key from the job extras and passed on under a different key
        // in the activity intent; it may be null.
        list = extras.getString("com.elvivex.veganizeit.shopping_list_key");
        Intent intent = new Intent(this, ShoppingListActivity.class);
        intent.putExtra("com.elvivex.veganizeitcode_string_key", list);

        PendingIntent startMainActivity;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // addParentStack puts the parent chain declared in the manifest for MainActivity before
        // the list screen, which decides where Back leads from it.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        // The request code is taken from the list, so reminders for different lists keep
        // their own PendingIntent and list extra.
        startMainActivity = stackBuilder.getPendingIntent(list != null ? list.hashCode() : 0,PendingIntent.FLAG_UPDATE_CURRENT);

        SharedPreferences settings = getSharedPreferences("com.elvivex.veganizeitshared_planning_alarms.xml",Context.MODE_PRIVATE);
        String alarmsjson = settings.getString("alarms_set",null);
        Alarms alarms = new Alarms(alarmsjson);
        // The due alarm is found by the current time, as in the meal reminder. Removing it by list
        // reference and saving keeps BootService from setting it again.
        ListAlarm listAlarm = alarms.getCurrentAlarmShoppingList(Calendar.getInstance().getTimeInMillis());
        int alarmid = 1;
        if(listAlarm != null){
            alarmid = listAlarm.getRequestid();
            alarms.removeAlarmForShoppingList(listAlarm.getListref());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("alarms_set",alarms.toString());
            editor.apply();
        }

        // Channel settings take effect on Android 8 and later; the meal reminder uses the same id.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "my_channel_01";
            CharSequence channelName = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel =  new NotificationChannel(channelId,channelName,importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100,200,300,400,500,400,300,200,400});

            if(notificationManager != null){
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }


        // Tapping opens the list screen through the PendingIntent built above, and setAutoCancel
        // dismisses the notification on that tap.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,"my_channel_01")
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle((CharSequence) getString(R.string.go_crocery_store))
                .setContentText(getString(R.string.time_go_grocery_store))
                .setContentIntent(startMainActivity)
                .setAutoCancel(true);

        // Before Android 8, the lights (200 ms on, 2000 ms off) and the vibration pattern are set
        // on the notification itself.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            notificationBuilder.setLights(Color.BLUE,200,2000);
            notificationBuilder.setVibrate(new long[]{100,200,300,400,500,400,300,200,400});
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // With no due alarm the id falls back to 1, the same fallback the meal reminder uses; the
        // job's tag keeps list reminders apart from meal reminders with the same id.
        notificationManager.notify(job.getTag(),alarmid,notificationBuilder.build());

        // false: all work is done before returning.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
