/*
 * Shows the meal-preparation reminder when its job runs. onStartJob looks up the planning alarm
 * due at the current time in the alarms JSON from shared preferences, removes it and writes the
 * list back. It then posts a notification whose text names the meal type, creating the
 * notification channel first on Android 8 and later.
 */
package com.elvivex.veganizeit.servicesalarms;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.model.Alarms;
import com.elvivex.veganizeit.model.MealAlarm;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.util.Calendar;

public class PlanningAlarmNotification extends JobService {
    @Override
    public boolean onStartJob(JobParameters job) {

        SharedPreferences settings = getSharedPreferences("com.elvivex.veganizeitshared_planning_alarms.xml",Context.MODE_PRIVATE);
        String alarmsjson = settings.getString("alarms_set",null);

        Alarms alarms = new Alarms(alarmsjson);
        // When no alarm matches the current time, the notification is still posted, with id 1 and
        // no meal name.
        MealAlarm mealAlarm = alarms.getCurrentAlarmPlanning(Calendar.getInstance().getTimeInMillis());
        String alarmType = "";
        int alarmid = 1;

        if(mealAlarm != null){

            alarmid = mealAlarm.getRequestid();

            // Meal types are compared ignoring case. A type outside these four leaves alarmType
            // empty, so the text ends with a trailing space.
            if(mealAlarm.getMealtype().equalsIgnoreCase("breakfast")){
                alarmType = getString(R.string.breakfast);
            }
            else if(mealAlarm.getMealtype().equalsIgnoreCase("lunch")){
                alarmType = getString(R.string.planning_lunch_title);
            }
            else if(mealAlarm.getMealtype().equalsIgnoreCase("diner")){
                alarmType = getString(R.string.planning_diner_title);
            }
            else if(mealAlarm.getMealtype().equalsIgnoreCase("snack")){
                alarmType = getString(R.string.snacks);
            }
            // Removing the fired alarm and saving the list keeps BootService, which rebuilds
            // alarms from the same alarms_set key, from setting it again.
            alarms.removeAlarmForPlanningMeal(mealAlarm.getMealtype(),mealAlarm.getMealdate());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("alarms_set",alarms.toString());
            editor.apply();

        }

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The shopping reminder posts on this same channel id, so both reminders share one
            // channel.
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

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,"my_channel_01")
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle((CharSequence) getString(R.string.prepare_meal))
                .setContentText((getString(R.string.time_prepare_meal) + " " + alarmType))
                .setAutoCancel(true);

        // Before Android 8 there are no channels, so lights and vibration are set on each
        // notification; later versions take them from the channel.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            // The arguments are the colour, then 200 ms on and 2000 ms off.
            notificationBuilder.setLights(Color.BLUE,200,2000);
            notificationBuilder.setVibrate(new long[]{100,200,300,400,500,400,300,200,400});
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // Using the alarm's request id as the notification id keeps reminders for different meals
        // apart, while a repeated id replaces the earlier notification.
        notificationManager.notify(alarmid,notificationBuilder.build());


        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
