/*
 * Exercises the reminder broadcast receivers and the services they start. Alarms are saved as a
 * serialized Alarms string in a shared-preferences file, then a broadcast is sent. runJob then
 * builds and starts whichever service the receiver asked for. The tests then check posted
 * notifications, the rewritten preferences and the AlarmManager entries. Reminders set a minute in
 * the past are expected to fire, and those set hours ahead to stay stored or be rescheduled. The
 * daily periodic job is checked for uploading statistics and for stopping itself once its work is
 * done.
 */
package com.elvivex.veganizeit.servicesalarms;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvivex.veganizeit.Launch;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.broadcastreceivers.PeriodicAlarmReceiver;
import com.elvivex.veganizeit.broadcastreceivers.PlanningAlarmReceiver;
import com.elvivex.veganizeit.broadcastreceivers.ShoppingAlarmReceiver;
import com.elvivex.veganizeit.calendar.ShoppingListActivity;
import com.elvivex.veganizeit.model.Alarms;
import com.elvivex.veganizeit.model.GeoTag;
import com.elvivex.veganizeit.model.IngredientStat;
import com.elvivex.veganizeit.model.IngredientStatistics;
import com.elvivex.veganizeit.model.ListAlarm;
import com.elvivex.veganizeit.model.MealAlarm;
import com.elvivex.veganizeit.model.ShoppingList;
import com.elvivex.veganizeit.model.UserStatistics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    /**
     * now is taken when the test instance is created, and JUnit creates one instance per test
     * method, so each test's offsets start from that test's own start.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();

    private SharedPreferences store() {
        // Mode 0 is MODE_PRIVATE; the receivers must read this same file under the key alarms_set
        // for the setup to reach them.
        return app.getSharedPreferences("com.elvivex.veganizeitshared_planning_alarms.xml", 0);
    }

    /** Records a meal reminder as the calendar does. */
    private static void meal(Alarms alarms, int id, long time, String type) {
        // The id given here is the one the notification is posted under, so id 2 below is read
        // back with getNotification(2).
        MealAlarm alarm = new MealAlarm(1, id, time);
        alarm.setMealtype(type);
        alarm.setMealdate("2030-0-5");
        alarms.addPlanningAlarm(alarm);
    }

    /** Delivers a broadcast as the system does, then runs the job its receiver schedules. */
    private void deliver(Intent broadcast) throws Exception {
        // The receiver does not run until runJob idles the main looper.
        app.sendBroadcast(broadcast);
        runJob();
    }

    /** What the dispatcher does at the job's window: its service runs the job. */
    private Service runJob() throws Exception {
        ShadowLooper.idleMainLooper();
        // If the receiver started no service, job is null and the next line throws, failing the
        // test.
        Intent job = shadowOf(app).getNextStartedService();
        // The service class is loaded by the name in the intent's component and then created and
        // started with flags 0 and start id 1.
        Service service = Robolectric.buildService(Class.forName(job.getComponent().getClassName()).asSubclass(Service.class), job)
                .create().startCommand(0, 1).get();
        // A second idle lets work the service posted finish before the caller asserts on its
        // results.
        ShadowLooper.idleMainLooper();
        return service;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void theMealReminderNamesTheDueMealAndDropsItsAlarm() throws Exception {
        Alarms alarms = new Alarms();
        // Lunch is due in 5 hours (5 × 3,600,000 ms) and the snack was due a minute ago, so only
        // the snack should fire.
        meal(alarms, 1, now + 5 * 3600000L, "lunch");
        meal(alarms, 2, now - 60000L, "snack");
        store().edit().putString("alarms_set", alarms.toString()).commit();

        deliver(new Intent(app, PlanningAlarmReceiver.class));

        Notification shown = notifications().getNotification(2);
        // The text joins the prepare-meal string, a space and the snacks string that the snack
        // type maps to.
        assertEquals(app.getString(R.string.time_prepare_meal) + " " + app.getString(R.string.snacks),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Parsing the stored string again shows that the fired snack alarm was removed and the
        // future lunch kept.
        Alarms left = new Alarms(store().getString("alarms_set", null));
        assertEquals(1, left.getPlanningalarms().size());
        assertEquals("lunch", left.getPlanningalarms().get(0).getMealtype());
    }

    @Test
    public void theListReminderKeepsApartFromTheMealOneAndOpensItsList() throws Exception {
        Alarms alarms = new Alarms();
        meal(alarms, 1, now - 60000L, "breakfast");
        // The list alarm has id 1, the same as the breakfast meal alarm, so both notifications can
        // coexist only because the list one carries a tag.
        ListAlarm listAlarm = new ListAlarm(2, 1, now - 60000L);
        listAlarm.setListref("list-alarm");
        alarms.addShoppinglistAlarm(listAlarm);
        store().edit().putString("alarms_set", alarms.toString()).commit();
        // The extra joins the list reference, a month text and the serialized list with a
        // separator string; the opened screen takes its title from the list's name.
        String code = "list-alarm#\u00b5#2030-0#\u00b5#" + new ShoppingList("Market").toString();

        deliver(new Intent(app, PlanningAlarmReceiver.class));
        deliver(new Intent(app, ShoppingAlarmReceiver.class).putExtra("com.elvivex.veganizeit.shopping_list_key", code));

        assertEquals(2, notifications().getAllNotifications().size());
        assertTrue(new Alarms(store().getString("alarms_set", null)).getShoppinglistalarms().isEmpty());
        // The list notification is looked up by tag and id 1; firing its content intent records
        // the activity it starts.
        notifications().getNotification("ShoppingAlarmService", 1).contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        ShoppingListActivity list = Robolectric.buildActivity(ShoppingListActivity.class, opened).setup().get();
        assertEquals("Market", list.getSupportActionBar().getTitle());
    }

    @Test
    public void twoListRemindersEachOpenTheirOwnList() throws Exception {
        Alarms alarms = new Alarms();
        String[] names = {"Market", "Bakery"};
        for (int id = 1; id <= 2; id++) {
            ListAlarm listAlarm = new ListAlarm(2, id, now - 60000L);
            listAlarm.setListref("list-" + id);
            alarms.addShoppinglistAlarm(listAlarm);
        }
        store().edit().putString("alarms_set", alarms.toString()).commit();
        // Both lists are delivered before either is opened, so each notification's pending intent
        // must keep its own extra; the set comparison ignores order.
        for (String name : names) {
            String code = "list-" + name + "#\u00b5#2030-0#\u00b5#" + new ShoppingList(name).toString();
            deliver(new Intent(app, ShoppingAlarmReceiver.class).putExtra("com.elvivex.veganizeit.shopping_list_key", code));
        }

        Set<CharSequence> opened = new HashSet<>();
        for (int id = 1; id <= 2; id++) {
            notifications().getNotification("ShoppingAlarmService", id).contentIntent.send();
            Intent intent = shadowOf(app).getNextStartedActivity();
            opened.add(Robolectric.buildActivity(ShoppingListActivity.class, intent).setup().get().getSupportActionBar().getTitle());
        }
        assertEquals(new HashSet<CharSequence>(Arrays.asList(names)), opened);
    }

    @Test
    public void afterRebootTheRemindersComeBackAndTheDailyJobUploads() throws Exception {
        String email = "alarms-daily@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        user.sendEmailVerification();
        // A verified, signed-in account is needed for the daily job to upload anything under its
        // uid.
        FirebaseUser.followVerificationLink(email);
        ((ThisApp) app).setAccountStore(new UserStatistics(true));
        IngredientStatistics used = new IngredientStatistics(true);
        used.addIngredient("tofu", new IngredientStat(1, 200, 4));
        // One ingredient statistic is saved locally so the daily job has a shopping-list entry to
        // upload.
        used.saveClass(app, user);
        Alarms alarms = new Alarms();
        meal(alarms, 1, now + 3600000L, "lunch");
        // Two future meals, due in 1 and 2 hours, which a reboot must schedule again.
        meal(alarms, 2, now + 7200000L, "diner");
        store().edit().putString("alarms_set", alarms.toString()).commit();

        // This broadcast has no component, so it reaches the receivers registered for the boot
        // action.
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));

        Map<Integer, Long> reminders = new HashMap<>();
        ScheduledAlarm daily = null;
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The repeating entry with a one-day interval is the daily job; every other entry is a
            // reminder keyed by its pending intent's request code.
            if (alarm.interval == AlarmManager.INTERVAL_DAY) {
                daily = alarm;
            } else {
                reminders.put(shadowOf(alarm.operation).getRequestCode(), alarm.triggerAtTime);
            }
        }
        assertEquals(2, reminders.size());
        // The meal with id 2 is rescheduled at its stored time: now + 7,200,000 ms, two hours
        // ahead.
        assertEquals(now + 7200000L, (long) reminders.get(2));
        assertNotNull(daily);
        // Firing the daily alarm's pending intent reaches its receiver, and runJob then starts the
        // service that receiver asked for.
        daily.operation.send();
        runJob();
        assertNotNull(Launch.value("userstatistics/" + user.getUid()));
        assertNotNull(Launch.value("usershoppingliststatistics/" + user.getUid() + "/tofu"));
    }

    @Test
    public void theDailyJobEndsWhenItsUploadsAndReadsAreDone() throws Exception {
        String email = "alarms-ends@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification();
        FirebaseUser.followVerificationLink(email);
        ((ThisApp) app).setAccountStore(new UserStatistics(true));

        // Runs once with no session set; the job must still stop itself.
        app.sendBroadcast(new Intent(app, PeriodicAlarmReceiver.class));
        assertTrue(shadowOf(runJob()).isStoppedBySelf());
        ((ThisApp) app).setSession(new GeoTag("Lyon", "Auvergne-Rhone-Alpes", "France", "FR", "69001", now));
        app.sendBroadcast(new Intent(app, PeriodicAlarmReceiver.class));
        assertTrue(shadowOf(runJob()).isStoppedBySelf());
    }
}
