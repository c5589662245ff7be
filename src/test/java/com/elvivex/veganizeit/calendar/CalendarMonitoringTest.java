/*
 * Drives the calendar tab of MainActivity under Robolectric, seeding day plans in the realtime
 * database under userplanningadvanced/<uid>/<day>/nutrients and then clicking the tab's controls.
 * The assertions cover the energy label against the advised target, the activities started for a
 * meal, for monitoring and for goals, the alarms scheduled through AlarmManager with their record
 * in shared preferences, and the shopping lists written back to the database. startApp launches
 * the app through Launch.main before each test and reads the signed-in uid used in every path.
 * Every write, click and dialog confirmation is followed by idling the main looper, so listeners
 * and dialogs have run before anything is asserted.
 */
package com.elvivex.veganizeit.calendar;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elvivex.veganizeit.Launch;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.MainActivity;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.broadcastreceivers.PlanningAlarmReceiver;
import com.elvivex.veganizeit.model.Macronutrients;
import com.elvivex.veganizeit.model.MealItem;
import com.elvivex.veganizeit.model.MealNutrients;
import com.elvivex.veganizeit.model.Minerals;
import com.elvivex.veganizeit.model.FullRecipe;
import com.elvivex.veganizeit.model.Vitamins;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarMonitoringTest {
    /**
     * Set anew by startApp before each test.
     */
    private MainActivity main;
    /**
     * Current user's id; every database path in these tests includes it.
     */
    private String uid;

    @Before
    public void startApp() {
        main = Launch.main();
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * The tests write their plans first and open the tab afterwards.
     */
    private void showCalendar() {
        main.<BottomNavigationView>findViewById(R.id.main_navigation).setSelectedItemId(R.id.navigation_calendar);
        ShadowLooper.idleMainLooper();
    }

    /** Today plus offset days as the planning keys it: year, zero-based month, day, unpadded. */
    private static String day(int offset) {
        Calendar date = Calendar.getInstance();
        // Calendar.add rolls over month and year ends, so an offset of 1 on a month's last day
        // gives the next month's first day.
        date.add(Calendar.DATE, offset);
        return date.get(Calendar.YEAR) + "-" + date.get(Calendar.MONTH) + "-" + date.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Idles after the write so database listeners have delivered the new value.
     */
    private void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Writes one day's totals with breakfast and lunch energy and proteins set and every other
     * amount zero; the shown energy is their sum, e.g. plan(0, 300, 200, 12.5) shows "500 / target
     * kcal".
     */
    private void plan(int offset, double breakfast, double lunch, double proteins) {
        write("userplanningadvanced/" + uid + "/" + day(offset) + "/nutrients", new MealNutrients(breakfast, lunch, 0, 0,
                new Macronutrients(proteins, 0, 0, 0, 0, 0), new Vitamins(), new Minerals()));
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String energy() {
        return ((TextView) main.findViewById(R.id.monitoring_fragment_energy_value)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Confirms with the positive button, then idles so the click's work has finished.
     */
    private static void validate(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theDayShowsItsPlanAgainstTheTargetsAndOpensItsScreens() throws Exception {
        plan(0, 300, 200, 12.5);
        plan(1, 0, 800, 0);
        showCalendar();
        // Expected suffix built from the application's advised energy, rounded as the label shows
        // it.
        String target = " / " + Math.round(((ThisApp) main.getApplication()).getAdvised().getEnergy()) + " kcal";
        // 300 breakfast plus 200 lunch.
        assertEquals("500" + target, energy());
        assertEquals("12.5 g", ((TextView) main.findViewById(R.id.monitoring_fragment_proteins_value)).getText().toString());
        // Tomorrow was planned with 800 of lunch only.
        click(R.id.monitoring_fragment_next_day);
        assertEquals("800" + target, energy());
        click(R.id.monitoring_fragment_previous_day);
        assertEquals("500" + target, energy());

        // Picking tomorrow in the date dialog must reach the same plan as the next-day button.
        click(R.id.monitoring_fragment_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        picker.getDatePicker().updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("800" + target, energy());

        click(R.id.monitoring_fragment_lunch);
        Intent meal = shadowOf(main).getNextStartedActivity();
        assertEquals(MealPlanningActivity.class.getName(), meal.getComponent().getClassName());
        // The extra splits on "#" into the day key, the meal type and the day's nutrients as JSON.
        String[] code = meal.getStringExtra("com.elvivex.veganizeitcode_string_key").split("#");
        assertEquals(day(1) + "#lunch", code[0] + "#" + code[1]);
        assertEquals(800, new MealNutrients(new JSONObject(code[2])).getLunchenergy(), 0);
        // Rewriting tomorrow's plan while it is shown updates the label without any navigation.
        plan(1, 0, 950, 0);
        assertEquals("950" + target, energy());

        click(R.id.monitoring_fragment_monitor_button);
        ShadowActivity.IntentForResult monitoring = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MonitoringActivity.class.getName(), monitoring.intent.getComponent().getClassName());
        // Only the low 16 bits are compared, because the request code the activity records can
        // carry extra bits above the fragment's own code.
        assertEquals(2356, monitoring.requestCode & 0xffff);
        assertEquals(950, new MealNutrients(new JSONObject(monitoring.intent.getStringExtra("com.elvivex.veganizeitcode_string_key"))).getLunchenergy(), 0);

        // The goal action in the menu opens the target intake screen.
        shadowOf(main).clickMenuItem(R.id.fragment_planning_monitoring_action_goal);
        assertEquals(TargetIntakeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBellSetsAMealReminderAndASecondTapCancelsIt() {
        // Tomorrow is planned so the reminder is due on day(1) at the chosen time.
        plan(1, 300, 600, 0);
        showCalendar();
        click(R.id.monitoring_fragment_next_day);
        click(R.id.monitoring_fragment_lunch_alarm_button);
        TimePicker time = dialog().findViewById(R.id.dialog_timepicker);
        time.setHour(12);
        time.setMinute(30);
        validate(dialog());

        ShadowAlarmManager alarms = shadowOf(main.getApplicationContext().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The trigger time is written in the same unpadded, zero-based-month format as day(), so
        // it must read day(1) plus " 12:30".
        assertEquals(day(1) + " 12:30", at.get(Calendar.YEAR) + "-" + at.get(Calendar.MONTH) + "-" + at.get(Calendar.DAY_OF_MONTH)
                + " " + at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        assertEquals(PlanningAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The reminder is also stored as JSON in shared preferences, with its meal type and date.
        String stored = main.getSharedPreferences("com.elvivex.veganizeitshared_planning_alarms.xml", 0).getString("alarms_set", "");
        assertTrue(stored.contains("\"mealtype\":\"lunch\"") && stored.contains("\"mealdate\":\"" + day(1) + "\""));

        // A breakfast reminder is set with the picker's default time; tapping the lunch bell again
        // then cancels lunch, leaving one alarm and no lunch entry in preferences.
        click(R.id.monitoring_fragment_breakfast_alarm_button);
        validate(dialog());
        click(R.id.monitoring_fragment_lunch_alarm_button);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertFalse(main.getSharedPreferences("com.elvivex.veganizeitshared_planning_alarms.xml", 0).getString("alarms_set", "").contains("lunch"));

        // A new reminder takes an id no set reminder has, so the breakfast one stays.
        click(R.id.monitoring_fragment_lunch_alarm_button);
        validate(dialog());
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> list() {
        // Shopping lists are grouped by year and zero-based month; exactly one list must exist
        // this month, and it is returned whatever its generated key.
        Calendar now = Calendar.getInstance();
        Map<String, Object> lists = (Map<String, Object>) Launch.value("usershoppinglistadvanced/" + uid + "/" + now.get(Calendar.YEAR) + "-" + now.get(Calendar.MONTH));
        assertEquals(1, lists.size());
        return (Map<String, Object>) lists.values().iterator().next();
    }

    @SuppressWarnings("unchecked")
    private static double tofu(Map<String, Object> list) {
        return ((Number) ((Map<String, Object>) ((Map<String, Object>) list.get("ingredients")).get("tofu")).get("quantity")).doubleValue();
    }

    @Test
    public void theCartCopiesTheMealIntoANewListThenMergesIntoThatList() {
        // Two servings holding 100 of tofu in unit 4, stored under a document id that includes the
        // uid.
        FullRecipe recipe = new FullRecipe();
        recipe.setServings(2);
        recipe.setIngredientsquantity(Collections.singletonMap("tofu", 100.0));
        recipe.setIngredientsunity(Collections.singletonMap("tofu", 4));
        FirebaseFirestore.getInstance().collection("recipes").document("stew-" + uid).set(recipe);
        String meal = "userplanningadvanced/" + uid + "/" + day(0) + "/lunch/";
        // Today's lunch gets a direct tofu item of 200 and an item pointing at the stew recipe
        // above.
        write(meal + "a", new MealItem("tofu", 1, false, 200, 4, false));
        write(meal + "b", new MealItem("stew-" + uid, 2, true, 0, 0, true));
        plan(0, 0, 400, 0);
        showCalendar();

        // The first tap on the cart asks for a name and creates a new list holding the meal's
        // ingredients.
        click(R.id.monitoring_fragment_lunch_shopping_button);
        AlertDialog name = dialog();
        ((EditText) name.findViewById(R.id.dialog_create_shopping_list_listname)).setText("Week");
        validate(name);
        Map<String, Object> list = list();
        assertEquals("Week", list.get("listname"));
        // The direct 200 and the stew's 100 of tofu add up to 300.
        assertEquals(300, tofu(list), 0.001);
        assertEquals(1, ((Map<?, ?>) list.get("components")).size());

        // The second tap offers the existing lists; choosing position 0 merges into the list made
        // above, so tofu doubles to 600 and a second component is added.
        click(R.id.monitoring_fragment_lunch_shopping_button);
        dialog().getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        list = list();
        assertEquals(600, tofu(list), 0.001);
        assertEquals(2, ((Map<?, ?>) list.get("components")).size());
    }
}
