/*
 * Tests the shopping-list page of the calendar tab and ShoppingListActivity against the realtime
 * database under Robolectric. Before each test the calendar's pager is moved to its second page,
 * where the lists of the current month are shown. create makes a list through the menu dialog and
 * records its database path in the path field, which stored and the assertions read;
 * openRecipesTab instead stores a prepared list under a fixed path. Ingredients are added by
 * answering the chooser intent with a JSON array, without running the chooser screen. The tests
 * cover month navigation, opening, deletion, merging, statistics, bought ticks, quantity edits,
 * recipe components and reminders.
 */
package com.elvivex.veganizeit.calendar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvivex.veganizeit.Launch;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.MainActivity;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.broadcastreceivers.ShoppingAlarmReceiver;
import com.elvivex.veganizeit.choosers.ChooseIngredientActivity;
import com.elvivex.veganizeit.model.IngredientQuantity;
import com.elvivex.veganizeit.model.LocalizedText;
import com.elvivex.veganizeit.model.Recipe;
import com.elvivex.veganizeit.model.FullRecipe;
import com.elvivex.veganizeit.model.ShoppingList;
import com.elvivex.veganizeit.statistics.StatisticsShoppingListActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShoppingListTest {
    /**
     * Extra key under which activities receive the list's code string.
     */
    private static final String CODE = "com.elvivex.veganizeitcode_string_key";
    private MainActivity main;
    /**
     * Database path of the list under test, set by create or openRecipesTab; stored reads it, so
     * one of them must run first.
     */
    private String path;

    @Before
    public void openTheShoppingListsTab() {
        main = Launch.main();
        main.<BottomNavigationView>findViewById(R.id.main_navigation).setSelectedItemId(R.id.navigation_calendar);
        ShadowLooper.idleMainLooper();
        // Page 1 of the pager holds the shopping lists.
        main.<ViewPager>findViewById(R.id.calendar_container).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
    }

    /** Creates a list from the tab's menu, keeps its database path and returns the intent that opens it. */
    private Intent create(String name) {
        shadowOf(main).clickMenuItem(R.id.fragment_planning_shoppinglist_action_create_list);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.<EditText>findViewById(R.id.dialog_create_shopping_list_listname).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The code splits on "#µ#" into the list key and the month key, and the path puts the
        // month first.
        String[] code = intent.getStringExtra(CODE).split("#\u00b5#");
        path = "usershoppinglistadvanced/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/" + code[1] + "/" + code[0];
        return intent;
    }

    private static ShoppingListActivity open(Intent intent) {
        ShoppingListActivity list = Robolectric.buildActivity(ShoppingListActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return list;
    }

    private static View row(Activity activity, int recycler, int position) {
        RecyclerView list = activity.findViewById(recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Measures and lays the list out so that a holder exists at the given position.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Adds ingredients through the menu, as the ingredient chooser returns them. */
    private static void add(ShoppingListActivity list, IngredientQuantity... chosen) throws Exception {
        shadowOf(list).clickMenuItem(R.id.action_shopping_list_add_ingredient);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(ChooseIngredientActivity.class.getName(), chooser.getComponent().getClassName());
        JSONArray result = new JSONArray();
        for (IngredientQuantity one : chosen) {
            // Each chosen ingredient goes into the array in the JSON form the chooser would
            // return.
            result.put(one.toJSON());
        }
        // Delivers RESULT_OK with the array under the key the list screen reads.
        shadowOf(list).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("com.elvivex.veganizeit.return_ingredientdraft_list_key", result.toString()));
        ShadowLooper.idleMainLooper();
    }

    private ShoppingListActivity withTofu() throws Exception {
        ShoppingListActivity list = open(create("Week"));
        // 200 of tofu in unit 4; later tests compare against this 200.
        add(list, new IngredientQuantity("tofu", 200, 4));
        return list;
    }

    private double stored(String field) {
        // Reads the value as a Number so a stored Long or Double both work.
        return ((Number) Launch.value(path + "/" + field)).doubleValue();
    }

    private int lists() {
        return main.<RecyclerView>findViewById(R.id.calendar_list_shopping_recycler).getAdapter().getItemCount();
    }

    @Test
    public void monthsMoveBackAndForth() {
        create("Week");
        TextView title = main.findViewById(R.id.calendar_list_current_month);
        String now = title.getText().toString();
        // The new list is in the current month, the previous month shows a different title and no
        // lists, and moving forward again restores both.
        assertEquals(1, lists());
        main.findViewById(R.id.calendar_list_previous_month).performClick();
        ShadowLooper.idleMainLooper();
        assertNotEquals(now, title.getText().toString());
        assertEquals(0, lists());
        main.findViewById(R.id.calendar_list_next_month).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(now, title.getText().toString());
        assertEquals(1, lists());
    }

    @Test
    public void aNewListIsStoredAndOpensFromItsRow() {
        Intent created = create("Week");
        assertEquals(ShoppingListActivity.class.getName(), created.getComponent().getClassName());
        assertEquals("Week", Launch.value(path + "/listname"));
        row(main, R.id.calendar_list_shopping_recycler, 0).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        // Only the part before the first "#", the list key, is compared, since the two code
        // strings may differ after it.
        assertEquals(created.getStringExtra(CODE).split("#")[0], opened.getStringExtra(CODE).split("#")[0]);
        assertEquals("Week", open(opened).getSupportActionBar().getTitle());
    }

    @Test
    public void aListIsDeletedAfterConfirmation() {
        create("Old");
        // A long click on the row asks for confirmation before the list is deleted.
        row(main, R.id.calendar_list_shopping_recycler, 0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(Launch.value(path));
        assertEquals(0, lists());
    }

    @Test
    public void chosenIngredientsAreAdded() throws Exception {
        ShoppingListActivity list = open(create("Week"));
        // Two distinct ingredients give totalItems 2, and soymilk's 0.5 in unit 10 is stored as
        // 500.
        add(list, new IngredientQuantity("tofu", 200, 4), new IngredientQuantity("soymilk", 0.5, 10));
        assertEquals(2, stored("totalItems"), 0);
        assertEquals(500, stored("ingredients/soymilk/quantity"), 0);
        assertEquals("Tofu", ((TextView) row(list, R.id.shopping_list_activity_ingredients, 0)
                .findViewById(R.id.shopping_list_ingredient_name)).getText().toString());
    }

    @Test
    public void theSameIngredientTwiceMergesIntoOneItem() throws Exception {
        ShoppingListActivity list = withTofu();
        // Adding 1 of tofu in unit 0 to the existing 200 gives a single item of 600, so that
        // amount counts as 400 in the stored unit.
        add(list, new IngredientQuantity("tofu", 1, 0));
        assertEquals(1, stored("totalItems"), 0);
        assertEquals(600, stored("ingredients/tofu/quantity"), 0.001);
        assertEquals(1, list.<RecyclerView>findViewById(R.id.shopping_list_activity_ingredients).getAdapter().getItemCount());
    }

    @Test
    public void theStatisticsCountTheIngredientsOfEveryList() throws Exception {
        // Two lists with tofu, soymilk and spinach give three distinct ingredients in the
        // statistics.
        add(withTofu(), new IngredientQuantity("soymilk", 0.5, 10));
        add(open(create("Greens")), new IngredientQuantity("spinach", 300, 4));
        shadowOf(main).clickMenuItem(R.id.fragment_planning_shoppinglist_action_statistics);
        Activity statistics = Robolectric.buildActivity(StatisticsShoppingListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(3, statistics.<RecyclerView>findViewById(R.id.statistics_shopping_list_activity_ingredients).getAdapter().getItemCount());
    }

    @Test
    public void tickingAnItemMarksItBought() throws Exception {
        ShoppingListActivity list = withTofu();
        // Ticking sets the item's bought flag and raises buyedItems to 1.
        row(list, R.id.shopping_list_activity_ingredients, 0).findViewById(R.id.shopping_list_ingredient_checkbox).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(true, Launch.value(path + "/ingredients/tofu/bought"));
        assertEquals(1, stored("buyedItems"), 0);
    }

    /** Taps the item and enters a quantity in its unit; the button adds it or takes it off. */
    private void quantity(ShoppingListActivity list, String amount, int button) {
        row(list, R.id.shopping_list_activity_ingredients, 0).findViewById(R.id.shopping_list_click_view).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.<EditText>findViewById(R.id.enter_textspinner_dialog_text).setText(amount);
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aQuantityIsAddedToOrTakenFromAnItem() throws Exception {
        ShoppingListActivity list = withTofu();
        // Positive adds to the item: 200 + 100 = 300; negative then takes off: 300 − 50 = 250.
        quantity(list, "100", AlertDialog.BUTTON_POSITIVE);
        assertEquals(300, stored("ingredients/tofu/quantity"), 0.001);
        quantity(list, "50", AlertDialog.BUTTON_NEGATIVE);
        assertEquals(250, stored("ingredients/tofu/quantity"), 0.001);
    }

    @Test
    public void aQuantityThatIsNoNumberChangesNothingAndKeepsTheDialog() throws Exception {
        ShoppingListActivity list = withTofu();
        // "." is no number, so after positive the dialog is still showing, negative leaves it
        // open, and the quantity stays 200.
        quantity(list, ".", AlertDialog.BUTTON_POSITIVE);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(200, stored("ingredients/tofu/quantity"), 0.001);
    }

    @Test
    public void anItemIsRemovedAfterConfirmation() throws Exception {
        ShoppingListActivity list = withTofu();
        row(list, R.id.shopping_list_activity_ingredients, 0).findViewById(R.id.shopping_list_click_view).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation shows the delete-ingredient message before anything is removed.
        assertEquals(list.getString(R.string.delete_ingredient_dialog_msg), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(Launch.value(path + "/ingredients/tofu"));
        // Removing the only ingredient brings totalItems back to 0.
        assertEquals(0, stored("totalItems"), 0);
    }

    @Test
    public void removingARecipeTakesOffItsIngredients() {
        FullRecipe recipe = new FullRecipe();
        recipe.setRecipename(new LocalizedText("Scramble", null, null, null, null, null));
        recipe.setServings(2);
        recipe.setIngredientsquantity(Collections.singletonMap("tofu", 200.0));
        recipe.setIngredientsunity(Collections.singletonMap("tofu", 4));
        // The recipe is written to both recipes and recipeslight under the same id.
        FirebaseFirestore.getInstance().collection("recipes").document("scramble").set(recipe);
        FirebaseFirestore.getInstance().collection("recipeslight").document("scramble").set(recipe);
        ShoppingList planned = new ShoppingList("Week");
        // The component brings the recipe's tofu into the list, so deleting it must take the tofu
        // off as well.
        planned.addComponent("c1", recipe, "scramble", 2, System.currentTimeMillis(), ((ThisApp) main.getApplication()).getIngredients());
        ShoppingListActivity list = openRecipesTab(planned);
        row(list, R.id.shopping_list_activity_dates, 0).findViewById(R.id.shopping_list_component_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(Launch.value(path + "/components/c1"));
        assertNull(Launch.value(path + "/ingredients/tofu"));
    }

    @Test
    public void recipesDeletedSinceTheyWereAddedLeaveTheirRowsBlank() {
        FullRecipe published = new FullRecipe();
        published.setRecipename(new LocalizedText("Scramble", null, null, null, null, null));
        published.setServings(2);
        published.setIngredientsquantity(Collections.singletonMap("tofu", 200.0));
        published.setIngredientsunity(Collections.singletonMap("tofu", 4));
        Recipe own = new Recipe();
        own.setRecipename("Bowl");
        own.setServings(2);
        own.setIngredientsquantity(Collections.singletonMap("tofu", 100.0));
        own.setIngredientsunity(Collections.singletonMap("tofu", 4));
        ShoppingList planned = new ShoppingList("Week");
        planned.addComponent("c1", published, "scramble", 2, System.currentTimeMillis(), ((ThisApp) main.getApplication()).getIngredients());
        planned.addComponent("c2", own, "bowl", 2, System.currentTimeMillis(), ((ThisApp) main.getApplication()).getIngredients());
        ShoppingListActivity list = openRecipesTab(planned);
        View first = row(list, R.id.shopping_list_activity_dates, 0);
        View second = row(list, R.id.shopping_list_activity_dates, 1);
        // The rows are bound first and the idle lets the failed lookups finish afterwards.
        ShadowLooper.idleMainLooper();
        assertEquals("", ((TextView) first.findViewById(R.id.shopping_list_component_recipename)).getText().toString());
        assertEquals("", ((TextView) second.findViewById(R.id.shopping_list_component_recipename)).getText().toString());
    }

    @Test
    public void aReminderIsSetAndCancelled() {
        ShoppingListActivity list = open(create("Week"));
        shadowOf(list).clickMenuItem(R.id.action_shopping_list_alarm);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The reminder date is set to tomorrow in the date dialog.
        date.getDatePicker().updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) list.getApplicationContext().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is scheduled with the RTC type.
        assertEquals(AlarmManager.RTC, alarm.type);
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ShoppingAlarmReceiver.class.getName(), fire.getComponent().getClassName());
        // The alarm's extra begins with the list key, the last segment of path.
        assertTrue(fire.getStringExtra("com.elvivex.veganizeit.shopping_list_key").startsWith(path.substring(path.lastIndexOf('/') + 1)));
        // Choosing the alarm action again cancels the reminder, leaving no scheduled alarms.
        shadowOf(list).clickMenuItem(R.id.action_shopping_list_alarm);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /** Stores the list as this month's "planned" list and opens it on its recipes tab. */
    private ShoppingListActivity openRecipesTab(ShoppingList planned) {
        Calendar now = Calendar.getInstance();
        // The list is stored under the key "planned" in the current year and zero-based month.
        path = "usershoppinglistadvanced/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/" + now.get(Calendar.YEAR) + "-" + now.get(Calendar.MONTH) + "/planned";
        FirebaseDatabase.getInstance().getReference(path).setValue(planned);
        ShadowLooper.idleMainLooper();
        // The stored list is the month's only one, so it is the first row.
        row(main, R.id.calendar_list_shopping_recycler, 0).performClick();
        ShoppingListActivity list = open(shadowOf(main).getNextStartedActivity());
        list.findViewById(R.id.shopping_list_activity_dates_tab2).performClick();
        return list;
    }
}
