/*
 * Unit checks of the nutrition model classes, built around the oat food item from food(). They
 * cover per-serving recipe nutrients and unit conversion, the checks a recipe passes through, meal
 * and day totals feeding running statistics, and shopping-list merging. They also save classes to
 * preferences and load them back. Recipe units are indexes into UNITS.
 */
package com.elvivex.veganizeit.model;

import android.app.Activity;

import com.elvivex.veganizeit.application.ThisApp;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /**
     * Order matters: index 4 is g, so recipe quantities given with unit 4 are grams, and converted
     * lines use names from this array.
     */
    private static final String[] UNITS = {"pc", "cup", "tbsp", "tsp", "g", "kg", "oz", "lb", "ml", "fl oz", "l", "gal", "mg"};

    static FoodItem food(String state, double energy, double meanweight) {
        FoodItem food = new FoodItem();
        food.setEnglishname("oat");
        food.setState(state);
        food.setEnergy(energy);
        food.setMeanweight(meanweight);
        food.setMacronutrients(new Macronutrients(10, 60, 1, 7, 1, 10));
        food.setVitamins(new Vitamins(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        food.setMinerals(new Minerals(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        return food;
    }

    @Test
    public void recipeGivesNutrientsPerServingAndConvertsUnits() {
        ((ThisApp) RuntimeEnvironment.getApplication()).putIngredient(food("solide", 400, 0), "oat");
        // Oat is registered as a solid with 400 energy. 500 g over 2 servings gives 1000 energy
        // and 25 proteins per serving, that is 400 and 10 times 500/100, divided by 2.
        Recipe recipe = new Recipe();
        recipe.setServings(2);
        recipe.setIngredientsquantity(Collections.singletonMap("oat", 500.0));
        recipe.setIngredientsunity(Collections.singletonMap("oat", 4));
        RecipeNutrients view = new RecipeNutrients(recipe, "eng", UNITS, Robolectric.buildActivity(Activity.class).get());

        assertEquals(1000, Double.valueOf(view.mRecipeEnergy), 1e-9);
        assertEquals(25, view.mRecipeMacronutrients.getProteins(), 1e-9);
        Ingredient line = view.mRecipeIngredientList.get(0);
        // The first argument is the servings to show for. At 2 the 500 g stay 500 g, shown as 1.10
        // lb or 2.11 cup. 8 servings give 2000 g and 1 serving gives 250 g.
        view.setToImperialUnits(2, UNITS);
        assertEquals("1.10 lb oat", line.ingredientPublishLine);
        view.setToCupsAndSpoons(2, UNITS);
        assertEquals("2.11 cup oat", line.ingredientPublishLine);
        view.setToMetriclUnits(8, UNITS);
        assertEquals("2000.00 g oat", line.ingredientPublishLine);
        view.setToDefaultRecipeUnities(1);
        assertEquals("250.00 g oat", line.ingredientPublishLine);
    }

    @Test
    public void recipeChecksForDraftPrivateAndPublicStates() {
        // verifyDataAvailable passes once a name, servings and one ingredient are set.
        // verifyPrivateState fails with one ingredient and passes with two.
        // verifyForPublicSubmission still fails with every field set below until photoversion is
        // 1.
        Recipe recipe = new Recipe(true);
        assertFalse(recipe.verifyDataAvailable());
        recipe.setRecipename("Soup");
        recipe.setServings(2);
        recipe.addIngredient("oat", 100, 4);
        assertTrue(recipe.verifyDataAvailable());
        assertFalse(recipe.verifyPrivateState());
        recipe.addIngredient("tofu", 200, 4);
        assertTrue(recipe.verifyPrivateState());

        recipe.setDescription("Warm");
        recipe.addCategory("soup", 1L);
        recipe.setLanguage("eng");
        recipe.setStep1("Cook");
        recipe.setFullsize("f.jpg");
        recipe.setThumbnail("t.jpg");
        assertFalse(recipe.verifyForPublicSubmission());
        recipe.setPhotoversion(1);
        assertTrue(recipe.verifyForPublicSubmission());
    }

    @Test
    public void dayTotalsAddByMealAndFeedStatistics() {
        MealNutrients day = new MealNutrients(true);
        // Half a unit of the 400-energy food gives 200 at breakfast, and the negative quantity
        // adds nothing to lunch. The recipe taken twice adds 600, for a day total of 800.
        day.addIngredient(food("solide", 400, 0), 0.5, "breakfast");
        day.addIngredient(food("solide", 400, 0), -2, "lunch");
        RecipeNutrients recipe = new RecipeNutrients();
        recipe.mRecipeEnergy = "300";
        recipe.mRecipeMacronutrients = new Macronutrients(4, 0, 0, 0, 0, 0);
        recipe.mRecipeVitamins = new Vitamins(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        recipe.mRecipeMinerals = new Minerals(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        day.addRecipe(recipe, 2, "diner");

        assertEquals(200, day.getBreakfastenergy(), 1e-9);
        assertEquals(0, day.getLunchenergy(), 1e-9);
        assertEquals(800, day.retrieveTotalEnergy(), 1e-9);
        assertEquals(8, day.getMacronutrients().getProteins(), 1e-9);

        // One day of 800 and one empty day average to a mean of 400 over 2 samples.
        NutrientTotals totals = new NutrientTotals(true);
        totals.addNutientsValue(day, System.currentTimeMillis());
        totals.addNutientsValue(new MealNutrients(true), System.currentTimeMillis());
        assertEquals(400, totals.getIntake().getTotal().getMean(), 1e-9);
        assertEquals(2, totals.getIntake().getTotal().getSamples());
    }

    @Test
    public void shoppingListMergesUnitsAndDropsEmptiedItems() {
        ShoppingList list = new ShoppingList("week");
        FoodItem oat = food("solide", 0, 0);
        FoodItem milk = food("liquide", 0, 0);
        FoodItem apple = food("solide", 0, 150);
        // The two oat entries merge into one item stored with unit 4. The apple entries merge to
        // 550, and liquid milk ends up with unit 8, leaving 3 items.
        list.addIngredient("oat", 5, 1, oat);
        list.addIngredient("oat", 7, 1, oat);
        list.addIngredient("milk", 10, 1, milk);
        list.addIngredient("apple", 0, 3, apple);
        list.addIngredient("apple", 4, 100, apple);

        assertEquals(3, list.getTotalItems());
        assertEquals(4, list.getIngredients().get("oat").getUnity());
        assertEquals(1453.592, list.getIngredients().get("oat").getQuantity(), 1e-6);
        assertEquals(550, list.getIngredients().get("apple").getQuantity(), 1e-9);
        assertEquals(8, list.getIngredients().get("milk").getUnity());

        // Removing the second oat amount brings oat back to 1000. Removing 8 of unit 1000 takes
        // milk out of the map and the count down to 2.
        list.removeIngredient("oat", 7, 1, oat);
        list.removeIngredient("milk", 8, 1000, milk);
        assertEquals(1000, list.getIngredients().get("oat").getQuantity(), 1e-6);
        assertFalse(list.getIngredients().containsKey("milk"));
        assertEquals(2, list.getTotalItems());
    }

    @Test
    public void storedClassesComeBackFromPreferences() throws Exception {
        Activity context = Robolectric.buildActivity(Activity.class).get();
        // Creates a user first, because saveClass and the loading constructors take the current
        // user.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("a@b.example", "secret");

        UserStatistics statistics = new UserStatistics(true);
        MealNutrients day = new MealNutrients(true);
        day.addIngredient(food("solide", 400, 0), 1, "lunch");
        statistics.addNutientsValue(day, System.currentTimeMillis());
        // A day holding one unit of the 400-energy food keeps its mean of 400 after it is saved
        // and reloaded, with no error reported.
        statistics.saveClass(context, FirebaseAuth.getInstance().getCurrentUser());
        UserStatistics loaded = new UserStatistics(context, FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(loaded.isError());
        assertEquals(400, loaded.getNutrients().getIntake().getTotal().getMean(), 1e-9);

        IngredientStatistics shopping = new IngredientStatistics(true);
        // 5 of unit 2 oat reloads as 2000 in unit 4.
        shopping.addIngredient("oat", 5, 2, food("solide", 0, 0));
        shopping.saveClass(context, FirebaseAuth.getInstance().getCurrentUser());
        IngredientStat stat = new IngredientStatistics(context, FirebaseAuth.getInstance().getCurrentUser())
                .getIngredientsUsed().get("oat");
        assertEquals(2000, stat.getQuantity(), 1e-9);
        assertEquals(4, stat.getUnity());

        // GeoTag is saved to and read back from the context. Its toString output is JSON that the
        // JSONObject constructor reads back with the same postal code.
        new GeoTag("Lyon", "Rhone", "France", "FR", "69001", 5).saveClass(context);
        GeoTag tag = new GeoTag(context);
        assertEquals("FR", tag.getCountrycode());
        assertEquals(5, tag.getTimestamp());
        assertEquals("69001", new GeoTag(new JSONObject(tag.toString())).getPostalcode());
        assertTrue(tag.enabled());
    }
}
