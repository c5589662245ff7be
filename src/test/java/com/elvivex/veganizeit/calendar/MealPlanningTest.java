/*
 * Exercises MealPlanningActivity and the choosers it opens, always starting from today's lunch
 * entry on the calendar. choose clicks lunch, builds the meal screen from the started intent,
 * presses a chooser button and builds the chooser from the for-result intent, keeping that intent
 * in added; handBack then delivers the chooser's result code and intent back to the meal. The
 * day's totals are read from userplanningadvanced/<uid>/<today>/nutrients, seeded by plan and
 * checked after each add and remove. Other tests cover favourites in the recipe chooser across tab
 * changes and recreation, two delete dialogs open at once, rows for deleted recipes, and the
 * monitoring screen.
 */
package com.elvivex.veganizeit.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvivex.veganizeit.Launch;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.MainActivity;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.base.LatestRecipesFeed;
import com.elvivex.veganizeit.choosers.ChooseIngredientPlanningActivity;
import com.elvivex.veganizeit.choosers.ChooseRecipeActivity;
import com.elvivex.veganizeit.model.Macronutrients;
import com.elvivex.veganizeit.model.MealItem;
import com.elvivex.veganizeit.model.MealNutrients;
import com.elvivex.veganizeit.model.Minerals;
import com.elvivex.veganizeit.model.NutrientRecommendation;
import com.elvivex.veganizeit.model.Recipe;
import com.elvivex.veganizeit.model.RecipeData;
import com.elvivex.veganizeit.model.Vitamins;
import com.elvivex.veganizeit.servicesstartup.UserDataStartUpService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MealPlanningTest {
    /**
     * Main activity, launched again before each test.
     */
    private MainActivity main;
    /**
     * Database path of today's plan, with a zero-based month and no padding.
     */
    private String day;
    /**
     * Meal screen set by choose; handBack and removeAndCheckTotalsReturn need it, so choose must
     * run first.
     */
    private MealPlanningActivity meal;
    /**
     * The for-result intent the meal sent to the chooser; receiveResult matches the reply against
     * it.
     */
    private Intent added;

    @Before
    public void showCalendar() {
        main = Launch.main();
        Calendar today = Calendar.getInstance();
        day = "userplanningadvanced/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/"
                + today.get(Calendar.YEAR) + "-" + today.get(Calendar.MONTH) + "-" + today.get(Calendar.DAY_OF_MONTH);
        main.<BottomNavigationView>findViewById(R.id.main_navigation).setSelectedItemId(R.id.navigation_calendar);
        ShadowLooper.idleMainLooper();
    }

    /** Today's totals as the calendar holds them before a meal is opened: lunch energy and proteins. */
    private void plan(double lunch, double proteins) {
        FirebaseDatabase.getInstance().getReference(day + "/nutrients").setValue(new MealNutrients(0, lunch, 0, 0,
                new Macronutrients(proteins, 0, 0, 0, 0, 0), new Vitamins(), new Minerals()));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Wraps the stored map in a JSONObject so it can be parsed as MealNutrients.
     */
    private MealNutrients planned() throws Exception {
        return new MealNutrients(new JSONObject((Map<?, ?>) Launch.value(day + "/nutrients")));
    }

    /**
     * setup takes the activity through create, start and resume, and the idle lets its first loads
     * arrive.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * A RecyclerView binds no holders until it has been measured and laid out, so the list is
     * given a 480x800 size before the first row is fetched.
     */
    private static RecyclerView.ViewHolder row(Activity activity, int list) {
        RecyclerView view = activity.findViewById(list);
        view.measure(0, 0);
        view.layout(0, 0, 480, 800);
        return view.findViewHolderForAdapterPosition(0);
    }

    private static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    /** Opens today's lunch from the calendar, then the chooser behind the given button. */
    private <T extends Activity> T choose(int button, Class<T> type) {
        main.findViewById(R.id.monitoring_fragment_lunch).performClick();
        meal = start(MealPlanningActivity.class, shadowOf(main).getNextStartedActivity());
        meal.findViewById(button).performClick();
        added = shadowOf(meal).getNextStartedActivityForResult().intent;
        return start(type, added);
    }

    /** Hands the chooser's result back to the meal. */
    private void handBack(Activity chooser) {
        ShadowLooper.idleMainLooper();
        // Replies with whatever result code and intent the chooser set when it finished.
        shadowOf(meal).receiveResult(added, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The day-totals rule: removing the one item added gives back the totals from before it. */
    private void removeAndCheckTotalsReturn() throws Exception {
        // Requires plan(100, 5) before and exactly one lunch item: after confirming the delete,
        // the lunch node must be gone and the totals back at 100 kcal and 5 g.
        row(meal, R.id.meal_planning_list).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(Launch.value(day + "/lunch"));
        assertEquals(100, planned().getLunchenergy(), 0.001);
        assertEquals(5, planned().getMacronutrients().getProteins(), 0.001);
    }

    @Test
    public void anIngredientWithQuantityAndServingsIsPlannedThenRemovedAndTheDayTotalsFollow() throws Exception {
        plan(100, 5);
        planTofu("3");

        // 200 g of tofu (144 kcal, 17.3 g proteins per 100 g) per serving: the day counts one serving.
        assertEquals(388, planned().getLunchenergy(), 0.001);
        assertEquals(39.6, planned().getMacronutrients().getProteins(), 0.001);
        // The calendar label shows the new total against the advised energy.
        assertEquals("388 / " + Math.round(((ThisApp) main.getApplication()).getAdvised().getEnergy()) + " kcal",
                ((TextView) main.findViewById(R.id.monitoring_fragment_energy_value)).getText().toString());
        // The meal screen's result intent carries the updated nutrients back as JSON.
        assertEquals(388, new MealNutrients(new JSONObject(shadowOf(meal).getResultIntent()
                .getStringExtra("com.elvivex.veganizeitcode_string_key"))).getLunchenergy(), 0.001);
        RecyclerView.ViewHolder tofu = row(meal, R.id.meal_planning_list);
        assertEquals("Tofu", text(tofu, R.id.planning_recipe_title));
        // The row shows the entered quantity and servings, each with one decimal.
        assertEquals("Quantity: 200.0 g    Servings: 3.0", text(tofu, R.id.planning_recipe_quantity));
        removeAndCheckTotalsReturn();
    }

    @Test
    public void aLoneDecimalMarkForServingsCountsAsZeroAsItDoesForTheQuantity() {
        // With servings "." the row shows 0.0.
        planTofu(".");
        assertEquals("Quantity: 200.0 g    Servings: 0.0", text(row(meal, R.id.meal_planning_list), R.id.planning_recipe_quantity));
    }

    @Test
    public void anOwnRecipeIsPlannedFromTheOwnRecipesTabThenRemovedAndTheDayTotalsFollow() throws Exception {
        // Runs the startup service's work synchronously before the private recipe is written.
        Robolectric.buildIntentService(UserDataStartUpService.class, new Intent(main, UserDataStartUpService.class)).create().handleIntent();
        Recipe recipe = new Recipe();
        recipe.setRecipename("Tofu bowl");
        recipe.setState(2);
        recipe.setServings(2);
        recipe.setTimestamp(System.currentTimeMillis());
        recipe.setIngredientsquantity(Collections.singletonMap("tofu", 100.0));
        recipe.setIngredientsunity(Collections.singletonMap("tofu", 4));
        // Own recipes sit under privaterecipes/<uid>/recipes.
        FirebaseFirestore.getInstance().collection("privaterecipes").document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .collection("recipes").document("bowl").set(recipe);
        plan(100, 5);
        ChooseRecipeActivity chooser = choose(R.id.meal_planning_add_recipe, ChooseRecipeActivity.class);
        // Switches the chooser to the user's own recipes, where the bowl is the first row.
        chooser.findViewById(R.id.choose_recipe_by_user).performClick();
        row(chooser, R.id.choose_recipe_list_search).itemView.performClick();
        handBack(chooser);

        // One serving of a two-serving recipe with 100 g of tofu.
        assertEquals(172, planned().getLunchenergy(), 0.001);
        assertEquals("Tofu bowl", text(row(meal, R.id.meal_planning_list), R.id.planning_recipe_title));
        removeAndCheckTotalsReturn();
    }

    @Test
    public void aFavouriteStillLoadingWhenItsTabIsLeftShowsOnReturn() {
        // Marks r1 as a favourite; no recipe document for r1 is written.
        FirebaseDatabase.getInstance().getReference("userfavoritesrecipes/" + FirebaseAuth.getInstance().getUid() + "/r1").setValue(true);
        ChooseRecipeActivity chooser = choose(R.id.meal_planning_add_recipe, ChooseRecipeActivity.class);
        // Favourites, then search, then favourites again, idling after each switch.
        for (int tab : new int[]{R.id.choose_recipe_by_favorite, R.id.choose_recipe_by_search, R.id.choose_recipe_by_favorite}) {
            chooser.findViewById(tab).performClick();
            ShadowLooper.idleMainLooper();
        }
        // the feed's collection is hidden, so it is handed the recipe's data
        LatestRecipesFeed.getInstance().onItemEvent(0, "r1", new RecipeData(true), 0, -1);
        // The recipe event that arrived after returning to favourites must show as one row.
        assertEquals(1, chooser.<RecyclerView>findViewById(R.id.choose_recipe_list_search).getAdapter().getItemCount());
    }

    @Test
    public void aFavouritePlannedAsTheChooserIsRecreatedIsStillCountedAsCooked() {
        String uid = FirebaseAuth.getInstance().getUid();
        FirebaseDatabase.getInstance().getReference("userfavoritesrecipes/" + uid + "/r1").setValue(true);
        ChooseRecipeActivity chooser = choose(R.id.meal_planning_add_recipe, ChooseRecipeActivity.class);
        chooser.findViewById(R.id.choose_recipe_by_favorite).performClick();
        ShadowLooper.idleMainLooper();
        // Feeds r1's data to the feed so the favourites tab has a row to tap.
        LatestRecipesFeed.getInstance().onItemEvent(0, "r1", new RecipeData(true), 0, -1);
        row(chooser, R.id.choose_recipe_list_search).itemView.performClick();
        // Rotated after the meal write completes, before the cooked counter is read.
        new Handler(Looper.getMainLooper()).post(chooser::recreate);
        ShadowLooper.idleMainLooper();
        // The database returns the counter as a Long, so 1L is compared.
        assertEquals(1L, Launch.value("usercookedrecipes/" + uid + "/r1"));
    }

    @Test
    public void anItemTappedTwiceAndConfirmedInBothDialogsIsTheOnlyOneRemoved() {
        // Two lunch items, so removing one must leave the other in place.
        FirebaseDatabase.getInstance().getReference(day + "/lunch/a").setValue(new MealItem("tofu", 1, false, 100, 4, false));
        FirebaseDatabase.getInstance().getReference(day + "/lunch/b").setValue(new MealItem("spinach", 1, false, 100, 4, false));
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.monitoring_fragment_lunch).performClick();
        meal = start(MealPlanningActivity.class, shadowOf(main).getNextStartedActivity());
        View tofu = row(meal, R.id.meal_planning_list).itemView;
        // Tapping the same row twice opens two confirmation dialogs before either is answered.
        tofu.performClick();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        tofu.performClick();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming in both dialogs removes a alone; b must survive the second confirmation.
        assertNull(Launch.value(day + "/lunch/a"));
        assertNotNull(Launch.value(day + "/lunch/b"));
    }

    @Test
    public void aPlannedRecipeThatWasDeletedLeavesItsRowBlank() {
        // The item points at a recipe id with no document behind it.
        FirebaseDatabase.getInstance().getReference(day + "/lunch/gone").setValue(new MealItem("deleted", 2, true, 0, 0, true));
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.monitoring_fragment_lunch).performClick();
        meal = start(MealPlanningActivity.class, shadowOf(main).getNextStartedActivity());
        // The row is bound before the idle, so the failed recipe lookup completes after binding.
        RecyclerView.ViewHolder gone = row(meal, R.id.meal_planning_list);
        ShadowLooper.idleMainLooper();
        assertEquals("", text(gone, R.id.planning_recipe_title));
    }

    @Test
    public void theMonitorButtonShowsTheDayAgainstTheTargets() {
        // 950 kcal and 12.5 g proteins, compared with the advised amounts to two decimals.
        plan(950, 12.5);
        main.findViewById(R.id.monitoring_fragment_monitor_button).performClick();
        LinearLayout rows = start(MonitoringActivity.class, shadowOf(main).getNextStartedActivity()).findViewById(R.id.monitoring_activity_rows);
        NutrientRecommendation advised = ((ThisApp) main.getApplication()).getAdvised();
        // Row 0 holds energy and row 1 proteins, each shown as "value / target".
        assertEquals(String.format("950.00 / %.2f", advised.getEnergy()), value(rows, 0));
        assertEquals(String.format("12.50 / %.2f", advised.getMacronutrients().getProteins()), value(rows, 1));
    }

    private static String value(LinearLayout rows, int index) {
        // Reads the value text of the child row at the given index.
        return ((TextView) rows.getChildAt(index).findViewById(R.id.monitoring_item_value)).getText().toString();
    }

    /** Picks tofu in the ingredient chooser, 200 g with the given servings, and hands it back. */
    private void planTofu(String servings) {
        ChooseIngredientPlanningActivity chooser = choose(R.id.meal_planning_add_ingredient, ChooseIngredientPlanningActivity.class);
        Toolbar toolbar = chooser.findViewById(R.id.choose_ingredient_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.choose_ingredient_action_search).getActionView()).setQuery("tof", false);
        ShadowLooper.idleMainLooper();
        // Ticking the row's checkbox opens the quantity dialog read below.
        row(chooser, R.id.choose_ingredients_list).itemView.findViewById(R.id.ingredient_choose_checkbox).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.enter_textspinner_dialog_text_1)).setText("200");
        ((Spinner) dialog.findViewById(R.id.enter_textspinner_dialog_spinner)).setSelection(4);
        ((EditText) dialog.findViewById(R.id.enter_textspinner_dialog_text_2)).setText(servings);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The floating button ends the chooser with the ticked ingredients as its result.
        chooser.findViewById(R.id.fab_choose_ingredient).performClick();
        handBack(chooser);
    }
}
