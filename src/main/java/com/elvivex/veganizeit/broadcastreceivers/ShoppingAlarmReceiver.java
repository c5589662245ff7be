/*
 * Relays a shopping alarm into a scheduled job. The list, year, month and list-name extras are
 * copied from the broadcast intent into a Bundle. That Bundle becomes the extras of a
 * FirebaseJobDispatcher job that runs ShoppingAlarmNotification. The keys are reused unchanged, so
 * the service reads the same names the sender wrote.
 */
package com.elvivex.veganizeit.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvivex.veganizeit.servicesalarms.ShoppingAlarmNotification;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;

public class ShoppingAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Job extras take a Bundle, so each value the service needs is copied across under its
        // original key.
        Bundle bundle = new Bundle();
        String shoppingList = intent.getStringExtra("com.elvivex.veganizeit.shopping_list_key");
        // A missing year or month extra reads as 0 and is passed on as 0, while a missing string
        // extra is passed on as null.
        int shoppingYearReference = intent.getIntExtra("com.elvivex.veganizeit.shopping_currentear_key", 0);
        int shoppingMonthReference = intent.getIntExtra("com.elvivex.veganizeit.shopping_currentmonth_key", 0);
        String listName = intent.getStringExtra("com.elvivex.veganizeit.code_listname_key");
        bundle.putString("com.elvivex.veganizeit.shopping_list_key", shoppingList);
        bundle.putInt("com.elvivex.veganizeit.shopping_currentear_key", shoppingYearReference);
        bundle.putInt("com.elvivex.veganizeit.shopping_currentmonth_key", shoppingMonthReference);
        bundle.putString("com.elvivex.veganizeit.code_listname_key", listName);
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job jobInfo = dispatcher.newJobBuilder()
                .setService(ShoppingAlarmNotification.class)
                .setTag("ShoppingAlarmService")
                .setExtras(bundle)
                .setTrigger(Trigger.executionWindow(0, 10))
                .build();

        // Throws if scheduling fails, so the copied extras are never silently dropped.
        dispatcher.mustSchedule(jobInfo);
    }
}
