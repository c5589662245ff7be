/*
 * Builds per-serving nutrition totals for a recipe and keeps a list of its ingredients whose shown
 * quantity and unit can be switched between unit systems and rescaled to a chosen number of
 * servings. Either data constructor reads the servings and resolves each ingredient key into a
 * FoodItem through the ThisApp application. It then sums energy, macronutrients, vitamins and
 * minerals over that list and divides each total by the servings. The public display methods
 * change the shared Ingredient objects in place and rewrite each ingredientPublishLine as
 * quantity, abbreviation and locale name; the unit-system conversions read each ingredient's
 * default index and quantity. A null Activity yields an empty list and empty or all-zero nutrient
 * values.
 */
package com.elvivex.veganizeit.model;

import android.app.Activity;

import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.utilities.CountryCodes;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Fields are public and read or written directly; within this class the nutrient fields are
 * assigned only by the two data constructors.
 */
public class RecipeNutrients {

    // ========= Attributes ========================================================================

    public ArrayList<Ingredient> mRecipeIngredientList;
    /**
     * Energy per serving as text from String.valueOf, e.g. a total of 500.0 over 2 servings gives
     * "250.0"; empty when no Activity was given.
     */
    public String mRecipeEnergy;
    /**
     * Per-serving nutrient groups; with a null Activity each is an all-zero object, while the
     * no-argument constructor leaves them null.
     */
    public Macronutrients mRecipeMacronutrients;
    public Vitamins mRecipeVitamins;
    public Minerals mRecipeMinerals;
    /**
     * Divisor for every nutrient total and denominator of the serving ratio in the display
     * methods; stays 0 after the no-argument constructor, where those divisions give Infinity or
     * NaN under double arithmetic.
     */
    public double mRecipeServings;

    // ========= Constructor =======================================================================

    public RecipeNutrients() {
        // Only the list is created, so display methods can loop over it, but energy and the
        // nutrient groups remain null.
        mRecipeIngredientList = new ArrayList<>();
    }

    public RecipeNutrients(Recipe recipe, String recipeLocaleCote, String [] unityAbbreviations, Activity activity) {
        // Servings must be set first because every compute step below divides by it, and the
        // ingredient list must exist before the sums read it.
        mRecipeServings = recipe.getServings();
        mRecipeIngredientList = listRecipeIngredient(recipe, unityAbbreviations, activity, recipeLocaleCote);
        mRecipeEnergy = computeRecipeEnergy(mRecipeIngredientList, activity, mRecipeServings);
        mRecipeMacronutrients = computeRecipeMacronutrients(mRecipeIngredientList, activity, mRecipeServings);
        mRecipeVitamins = computeRecipeVitamins(mRecipeIngredientList, activity, mRecipeServings);
        mRecipeMinerals = computeRecipeMinerals(mRecipeIngredientList, activity, mRecipeServings);
    }

    /**
     * Same step order as the Recipe constructor; only the source of servings and ingredient maps
     * differs.
     */
    public RecipeNutrients(FullRecipe fullRecipe, String recipeLocaleCote, String [] unityAbbreviations, Activity activity) {
        mRecipeServings = fullRecipe.getServings();
        mRecipeIngredientList = listRecipeIngredient(fullRecipe, unityAbbreviations, activity, recipeLocaleCote);
        mRecipeEnergy = computeRecipeEnergy(mRecipeIngredientList, activity, mRecipeServings);
        mRecipeMacronutrients = computeRecipeMacronutrients(mRecipeIngredientList, activity, mRecipeServings);
        mRecipeVitamins = computeRecipeVitamins(mRecipeIngredientList, activity, mRecipeServings);
        mRecipeMinerals = computeRecipeMinerals(mRecipeIngredientList, activity, mRecipeServings);
    }

    // ========= Helper functions ==================================================================

    // Nutrients computation ---------------------------------------

    private String computeRecipeEnergy(ArrayList<Ingredient> ingredientArrayList, Activity activity, double recipeServings) {
        // Without an Activity there is no ThisApp to resolve food items, so energy falls back to
        // an empty string.
        if (activity != null) {
            double recipeEnergy = 0;
            for (Ingredient ingredient : ingredientArrayList) {
                // Each ingredient weights its food item's energy by percentNutrientComposition;
                // the list holds only keys that resolved to a FoodItem when it was built, so this
                // repeats a lookup that once succeeded.
                FoodItem foodItem = ((ThisApp) activity.getApplication()).getIngredient(ingredient.ingredientkey);
                recipeEnergy += (ingredient.percentNutrientComposition) * (foodItem.getEnergy());
            }
            // Division happens once after the sum; e.g. contributions of 300 and 500 give 800, and
            // 4 servings give 200.0.
            recipeEnergy = recipeEnergy / recipeServings;
            return String.valueOf(recipeEnergy);
        }
        else {
            return "";
        }
    }

    /**
     * Same weighted sum as energy, done for six macronutrients in a single pass over the list,
     * then each total is divided by servings.
     */
    private Macronutrients computeRecipeMacronutrients(ArrayList<Ingredient> ingredientArrayList, Activity activity, double recipeServings) {
        if (activity != null) {
            double recipeProteins = 0;
            double recipeCarbohydrate = 0;
            double recipeSugar = 0;
            double recipeFat = 0;
            double recipeSaturated = 0;
            double recipeFibers = 0;

            for (Ingredient ingredient : ingredientArrayList) {
                FoodItem foodItem = ((ThisApp) activity.getApplication()).getIngredient(ingredient.ingredientkey);
                recipeProteins += (ingredient.percentNutrientComposition) * (foodItem.getMacronutrients().getProteins());
                recipeCarbohydrate += (ingredient.percentNutrientComposition) * (foodItem.getMacronutrients().getCarbohydrate());
                recipeSugar += (ingredient.percentNutrientComposition) * (foodItem.getMacronutrients().getSugar());
                recipeFat += (ingredient.percentNutrientComposition) * (foodItem.getMacronutrients().getFat());
                recipeSaturated += (ingredient.percentNutrientComposition) * (foodItem.getMacronutrients().getSaturated());
                recipeFibers += (ingredient.percentNutrientComposition) * (foodItem.getMacronutrients().getFibers());
            }

            // An empty list leaves every total at 0, so the result is all zeros as long as
            // servings is non-zero.
            recipeProteins = recipeProteins/recipeServings;
            recipeCarbohydrate = recipeCarbohydrate/recipeServings;
            recipeSugar = recipeSugar/recipeServings;
            recipeFat = recipeFat/recipeServings;
            recipeSaturated = recipeSaturated/recipeServings;
            recipeFibers = recipeFibers/recipeServings;

            return new Macronutrients(recipeProteins, recipeCarbohydrate, recipeSugar, recipeFat, recipeSaturated, recipeFibers);
        }
        else {
            // With no Activity the result is still a non-null object, with all six values at zero.
            return new Macronutrients(0,0,0,0,0,0);
        }
    }

    /**
     * Eleven mineral values follow the same pattern: weight by percentNutrientComposition, sum
     * over the ingredients, divide by servings.
     */
    private Minerals computeRecipeMinerals(ArrayList<Ingredient> ingredientArrayList, Activity activity, double recipeServings) {
        if (activity != null) {
            double recipeCalcium = 0;
            double recipeCopper = 0;
            double recipeIron = 0;
            double recipeIodine = 0;
            double recipeMagnesium = 0;
            double recipeManganese = 0;
            double recipePhosphorus = 0;
            double recipePotassium = 0;
            double recipeSelenium = 0;
            double recipeSodium = 0;
            double recipeZinc = 0;

            for (Ingredient ingredient : ingredientArrayList) {
                FoodItem foodItem = ((ThisApp) activity.getApplication()).getIngredient(ingredient.ingredientkey);
                recipeCalcium += (ingredient.percentNutrientComposition) * (foodItem.getMinerals().getCalcium());
                recipeCopper += (ingredient.percentNutrientComposition) * (foodItem.getMinerals().getCooper());
                recipeIron += (ingredient.percentNutrientComposition) * (foodItem.getMinerals().getIron());
                recipeIodine += (ingredient.percentNutrientComposition) * (foodItem.getMinerals().getIodine());
                recipeMagnesium += (ingredient.percentNutrientComposition) * (foodItem.getMinerals().getMagnesium());
                recipeManganese += (ingredient.percentNutrientComposition) * (foodItem.getMinerals().getManganese());
                recipePhosphorus += (ingredient.percentNutrientComposition) * (foodItem.getMinerals().getPhosphorus());
                recipePotassium += (ingredient.percentNutrientComposition) * (foodItem.getMinerals().getPotassium());
                recipeSelenium += (ingredient.percentNutrientComposition) * (foodItem.getMinerals().getSelenium());
                recipeSodium += (ingredient.percentNutrientComposition) * (foodItem.getMinerals().getSodium());
                recipeZinc += (ingredient.percentNutrientComposition) * (foodItem.getMinerals().getZinc());
            }

            recipeCalcium = recipeCalcium/recipeServings;
            recipeCopper = recipeCopper/recipeServings;
            recipeIron = recipeIron/recipeServings;
            recipeIodine = recipeIodine/recipeServings;
            recipeMagnesium = recipeMagnesium/recipeServings;
            recipeManganese = recipeManganese/recipeServings;
            recipePhosphorus = recipePhosphorus/recipeServings;
            recipePotassium = recipePotassium/recipeServings;
            recipeSelenium = recipeSelenium/recipeServings;
            recipeSodium = recipeSodium/recipeServings;
            recipeZinc = recipeZinc/recipeServings;

            // Arguments are positional, so this order must match the parameter order of the
            // Minerals constructor.
            return new Minerals(recipeCalcium,
                    recipeCopper,
                    recipeIron,
                    recipeIodine,
                    recipeMagnesium,
                    recipeManganese,
                    recipePhosphorus,
                    recipePotassium,
                    recipeSelenium,
                    recipeSodium,
                    recipeZinc);
        }
        else {
            return new Minerals(0,0,0,0,0,0,0,0,0,0,0);
        }
    }

    /**
     * Thirteen values, betacarotene plus twelve V values, use the same weighted-sum-then-divide
     * pattern as the other groups.
     */
    private Vitamins computeRecipeVitamins(ArrayList<Ingredient> ingredientArrayList, Activity activity, double recipeServings) {
        if (activity != null) {
            double recipeBetacarotene = 0;
            double recipeVa = 0;
            double recipeVb1 = 0;
            double recipeVb2 = 0;
            double recipeVb3 = 0;
            double recipeVb5 = 0;
            double recipeVb6 = 0;
            double recipeVb9 = 0;
            double recipeVb12 = 0;
            double recipeVc = 0;
            double recipeVd = 0;
            double recipeVe = 0;
            double recipeVk = 0;

            for (Ingredient ingredient : ingredientArrayList) {
                FoodItem foodItem = ((ThisApp) activity.getApplication()).getIngredient(ingredient.ingredientkey);
                recipeBetacarotene += (ingredient.percentNutrientComposition) * (foodItem.getVitamins().getVbetacarotene());
                recipeVa += (ingredient.percentNutrientComposition) * (foodItem.getVitamins().getVa());
                recipeVb1 += (ingredient.percentNutrientComposition) * (foodItem.getVitamins().getVb1());
                recipeVb2 += (ingredient.percentNutrientComposition) * (foodItem.getVitamins().getVb2());
                recipeVb3 += (ingredient.percentNutrientComposition) * (foodItem.getVitamins().getVb3());
                recipeVb5 += (ingredient.percentNutrientComposition) * (foodItem.getVitamins().getVb5());
                recipeVb6 += (ingredient.percentNutrientComposition) * (foodItem.getVitamins().getVb6());
                recipeVb9 += (ingredient.percentNutrientComposition) * (foodItem.getVitamins().getVb9());
                recipeVb12 += (ingredient.percentNutrientComposition) * (foodItem.getVitamins().getVb12());
                recipeVc += (ingredient.percentNutrientComposition) * (foodItem.getVitamins().getVc());
                recipeVd += (ingredient.percentNutrientComposition) * (foodItem.getVitamins().getVd());
                recipeVe += (ingredient.percentNutrientComposition) * (foodItem.getVitamins().getVe());
                recipeVk += (ingredient.percentNutrientComposition) * (foodItem.getVitamins().getVk());
            }

            recipeBetacarotene = recipeBetacarotene / recipeServings;
            recipeVa = recipeVa / recipeServings;
            recipeVb1 = recipeVb1 / recipeServings;
            recipeVb2 = recipeVb2 / recipeServings;
            recipeVb3 = recipeVb3 / recipeServings;
            recipeVb5 = recipeVb5 / recipeServings;
            recipeVb6 = recipeVb6 / recipeServings;
            recipeVb9 = recipeVb9 / recipeServings;
            recipeVb12 = recipeVb12 / recipeServings;
            recipeVc = recipeVc / recipeServings;
            recipeVd = recipeVd / recipeServings;
            recipeVe = recipeVe / recipeServings;
            recipeVk = recipeVk / recipeServings;

            // Arguments are positional, so this order must match the parameter order of the
            // Vitamins constructor.
            return new Vitamins(recipeBetacarotene,
                    recipeVa,
                    recipeVb1,
                    recipeVb2,
                    recipeVb3,
                    recipeVb5,
                    recipeVb6,
                    recipeVb9,
                    recipeVb12,
                    recipeVc,
                    recipeVd,
                    recipeVe,
                    recipeVk);
        }
        else {
            return new Vitamins(0,0,0,0,0,0,0,0,0,0,0,0,0);
        }
    }

        // Unity conversion to US  --------------------------
    private double convertIngredientToUsPounds(int unityIndex, double ingredientQuantity) {

        // Each converter multiplies the quantity by the factor its CountryCodes table holds for
        // the unity index; an index past the table's end throws ArrayIndexOutOfBoundsException.
        return (ingredientQuantity * CountryCodes.US_POUNDS[unityIndex]);
    }

    private double convertIngredientToUsFluidOunce(int unityIndex, double ingredientQuantity) {

        return (ingredientQuantity * CountryCodes.US_FLUID_OUNCES[unityIndex]);
    }

    // Unity conversion to Imperial Units --------------------------
    private double convertIngredientToImperialPounds(int unityIndex, double ingredientQuantity) {

        return (ingredientQuantity * CountryCodes.IMPERIAL_POUNDS[unityIndex]);
    }

    private double convertIngredientToImperialFluidOunce(int unityIndex, double ingredientQuantity) {

        return (ingredientQuantity * CountryCodes.IMPERIAL_FLUID_OUNCES[unityIndex]);
    }

    // Unity conversion to Metric Units --------------------------
    private double convertIngredientToGrams(int unityIndex, double ingredientQuantity) {

        return (ingredientQuantity * CountryCodes.GRAMS[unityIndex]);
    }

    private double convertIngredientToMl(int unityIndex, double ingredientQuantity) {

        return (ingredientQuantity * CountryCodes.ML[unityIndex]);
    }

    // Unity conversion to Cups ------------------------
    private double convertIngredientToCups(int unityIndex, double ingredientQuantity) {

        // Used by setToCupsAndSpoons, whose thresholds are compared against this cup value before
        // any serving scaling.
        return (ingredientQuantity * CountryCodes.CUPS[unityIndex]);
    }

    // Builds the ingredient list from the recipe's quantities and unities
    private ArrayList<Ingredient> listRecipeIngredient(Recipe recipe, String[] unityAbbreviations,Activity activity, String recipeLocaleCode) {

        // Stays empty when no Activity is given, which makes every later sum zero.
        ArrayList<Ingredient> recipeIngredientList = new ArrayList<>();

        if (activity != null) {
            // Iterates the quantity keys, so a key found only in the unity map is ignored; the
            // unity map must hold every quantity key, because a missing entry unboxes null and
            // throws NullPointerException.
            for (String key : recipe.getIngredientsquantity().keySet()) {

                FoodItem foodItem = ((ThisApp) activity.getApplication()).getIngredient(key);

                // Keys the app cannot resolve are dropped without notice, so the list can be
                // shorter than the recipe's ingredient map.
                if (foodItem != null) {

                    // The recipe's unity index also selects the abbreviation from
                    // unityAbbreviations, so that array must cover every index the recipe uses.
                    Ingredient ingredient = new Ingredient(key,
                            foodItem.getIid(),
                            recipe.getIngredientsunity().get(key),
                            recipe.getIngredientsquantity().get(key),
                            foodItem.retrieveLocaleName(recipeLocaleCode),
                            unityAbbreviations[recipe.getIngredientsunity().get(key)],
                            foodItem.getMeanweight());

                    recipeIngredientList.add(ingredient);
                }
            }
        }
        return recipeIngredientList;
    }

    /**
     * Same as the Recipe overload, reading from a FullRecipe.
     */
    private ArrayList<Ingredient> listRecipeIngredient(FullRecipe fullRecipe, String[] unityAbbreviations,Activity activity, String recipeLocaleCode) {

        ArrayList<Ingredient> recipeIngredientList = new ArrayList<>();

        if (activity != null) {
            for (String key : fullRecipe.getIngredientsquantity().keySet()) {

                FoodItem foodItem = ((ThisApp) activity.getApplication()).getIngredient(key);

                // Unresolved keys are dropped here as well, with the same unity map and
                // abbreviation array requirements as the Recipe overload.
                if (foodItem != null) {

                    Ingredient ingredient = new Ingredient(key,
                            foodItem.getIid(),
                            fullRecipe.getIngredientsunity().get(key),
                            fullRecipe.getIngredientsquantity().get(key),
                            foodItem.retrieveLocaleName(recipeLocaleCode),
                            unityAbbreviations[fullRecipe.getIngredientsunity().get(key)],
                            foodItem.getMeanweight());

                    recipeIngredientList.add(ingredient);
                }
            }
        }
        return recipeIngredientList;
    }

    // ===========================================================================================
    // ======================== Unit conversion functions ========================================
    // ===========================================================================================

    public void setNewIngredientsQuantityFromServings(double serviceValue) {
        // Ratio of wanted to stored servings; e.g. 6 wanted over 4 stored gives 1.5, so a quantity
        // of 200 is shown as "300.00".
        double serviceRatio = serviceValue/mRecipeServings;

        // Uses each ingredient's current quantity and abbreviation, so the unit set by the last
        // conversion call is kept; only the text changes, never the stored quantity.
        for (Ingredient thisIngredient : mRecipeIngredientList) {
            // A fixed locale makes the number format independent of the device's default locale.
            String formattedValue = String.format(new Locale("eng"), "%.2f",
                    thisIngredient.ingredientQuantity * serviceRatio);

            thisIngredient.ingredientPublishLine = formattedValue + " "
                    + thisIngredient.ingredientUnityAbbreviation + " "
                    + thisIngredient.ingredientLocaleName;
        }

    }

    public void setToCupsAndSpoons(double serviceValue, String[] unityAbbreviations){
        // Same serving ratio as the other display methods, applied only when the text is
        // formatted.
        double serviceRatio = serviceValue/mRecipeServings;

        // Ingredients whose default unity index is 3 or lower are skipped, so their unit and
        // publish line stay as the previous call left them.
        for (Ingredient thisIngredient : mRecipeIngredientList) {
            // This test reads the default unity index, so an earlier call does not change which
            // ingredients are converted. The conversion below always starts from the defaults.
            if (thisIngredient.defaultUnityIndex > 3 ) {
                // The cup value comes from the default index and quantity, so calling this again
                // gives the same result rather than converting an already converted amount.
                double localUnity = convertIngredientToCups(thisIngredient.defaultUnityIndex,
                        thisIngredient.defaultIngredientQuantity);
                // Thresholds on the cup value pick one of three display units: up to 0.1042 cups
                // goes to index 3 scaled by 48 (at most about 5.0, since 0.1042 × 48 ≈ 5.0), below
                // 0.5 goes to index 2 scaled by 16 (under 8), otherwise index 1 stays in cups.
                if (localUnity<=0.1042) {
                    thisIngredient.unityIndex = 3;
                    thisIngredient.ingredientQuantity = localUnity * 48;
                    thisIngredient.ingredientUnityAbbreviation = unityAbbreviations[3];
                    if (thisIngredient.ingredientQuantity<0) thisIngredient.ingredientQuantity = 0.5;
                    // Whole numbers only here; e.g. 0.1 cups gives 4.8, which "%.0f" shows as "5"
                    // at a ratio of 1.
                    String formattedValue = String.format(new Locale("eng"), "%.0f",
                            thisIngredient.ingredientQuantity * serviceRatio);
                    thisIngredient.ingredientPublishLine = formattedValue + " "
                            + thisIngredient.ingredientUnityAbbreviation + " "
                            + thisIngredient.ingredientLocaleName;
                    // Needed so the later branches do not overwrite the unit just chosen.
                    continue;
                }
                // Reached only above 0.1042 cups; e.g. 0.25 cups gives 4.0, shown as "4" at a
                // ratio of 1.
                if (localUnity<0.5) {
                    thisIngredient.unityIndex = 2;
                    thisIngredient.ingredientQuantity = localUnity * 16;
                    if (thisIngredient.ingredientQuantity<0) {
                        thisIngredient.ingredientQuantity = thisIngredient.ingredientQuantity * 3;
                        thisIngredient.unityIndex = 3;
                    }
                    thisIngredient.ingredientUnityAbbreviation = unityAbbreviations[thisIngredient.unityIndex];
                    String formattedValue = String.format(new Locale("eng"), "%.0f",
                            thisIngredient.ingredientQuantity * serviceRatio);
                    thisIngredient.ingredientPublishLine = formattedValue + " "
                            + thisIngredient.ingredientUnityAbbreviation + " "
                            + thisIngredient.ingredientLocaleName;
                    continue;
                }
                // Half a cup or more stays in cups with two decimals, e.g. 1.5 becomes "1.50".
                thisIngredient.unityIndex = 1;
                thisIngredient.ingredientQuantity = localUnity;
                thisIngredient.ingredientUnityAbbreviation = unityAbbreviations[1];
                String formattedValue = String.format(new Locale("eng"), "%.2f",
                        thisIngredient.ingredientQuantity * serviceRatio);
                thisIngredient.ingredientPublishLine = formattedValue + " "
                        + thisIngredient.ingredientUnityAbbreviation + " "
                        + thisIngredient.ingredientLocaleName;
            }
        }
    }

    public void setToDefaultRecipeUnities(double serviceValue) {

        // Unlike the conversions, this resets every ingredient whatever its default index, undoing
        // any earlier conversion.
        double serviceRatio = serviceValue/mRecipeServings;

        for (Ingredient thisIngredient : mRecipeIngredientList) {

            // Current fields are overwritten from the defaults, so a later
            // setNewIngredientsQuantityFromServings formats the recipe's own units.
            thisIngredient.unityIndex = thisIngredient.defaultUnityIndex;

            thisIngredient.ingredientQuantity = thisIngredient.defaultIngredientQuantity;

            thisIngredient.ingredientUnityAbbreviation = thisIngredient.defaultUnityAbbreviation;

            String formattedValue = String.format(new Locale("eng"), "%.2f",
                    thisIngredient.ingredientQuantity * serviceRatio);

            thisIngredient.ingredientPublishLine = formattedValue + " "
                    + thisIngredient.ingredientUnityAbbreviation + " "
                    + thisIngredient.ingredientLocaleName;

        }

    }

    /**
     * Only default indices above 3 are converted; indices 8 to 11 use the imperial fluid-ounce
     * table and take index 9, any other index uses the imperial pounds table and takes index 7,
     * with no switch to another unit by size.
     */
    public void setToImperialUnits(double serviceValue, String [] unityAbbreviations) {

        double serviceRatio = serviceValue/mRecipeServings;

        for (Ingredient thisIngredient : mRecipeIngredientList) {
            if (thisIngredient.defaultUnityIndex > 3)  {
                double localUnity;
                if (thisIngredient.defaultUnityIndex == 8 || thisIngredient.defaultUnityIndex == 9 ||
                        thisIngredient.defaultUnityIndex == 10 || thisIngredient.defaultUnityIndex == 11) {
                    localUnity = convertIngredientToImperialFluidOunce(thisIngredient.defaultUnityIndex,
                            thisIngredient.defaultIngredientQuantity);
                    thisIngredient.unityIndex = 9;
                    thisIngredient.ingredientQuantity = localUnity;
                    thisIngredient.ingredientUnityAbbreviation = unityAbbreviations[9];

                }
                else {
                    localUnity = convertIngredientToImperialPounds(thisIngredient.defaultUnityIndex,
                            thisIngredient.defaultIngredientQuantity);
                    thisIngredient.unityIndex = 7;
                    thisIngredient.ingredientQuantity = localUnity;
                    thisIngredient.ingredientUnityAbbreviation = unityAbbreviations[7];
                }

                // The serving ratio is applied only in the text, so ingredientQuantity keeps the
                // amount for the stored servings and repeated calls do not compound.
                String formattedValue = String.format(new Locale("eng"), "%.2f",
                        thisIngredient.ingredientQuantity * serviceRatio);

                thisIngredient.ingredientPublishLine = formattedValue + " "
                        + thisIngredient.ingredientUnityAbbreviation + " "
                        + thisIngredient.ingredientLocaleName;
            }
        }
    }

    /**
     * Indices 8 to 11 convert with the ml table and the rest with the grams table; each moves to
     * index 10 or 5, divided by 1000, once the value reaches 1000.
     */
    public void setToMetriclUnits(double serviceValue, String [] unityAbbreviations) {

        double serviceRatio = serviceValue/mRecipeServings;

        for (Ingredient thisIngredient : mRecipeIngredientList) {
            if (thisIngredient.defaultUnityIndex > 3)  {
                double localUnity;
                if (thisIngredient.defaultUnityIndex == 8 || thisIngredient.defaultUnityIndex == 9 ||
                        thisIngredient.defaultUnityIndex == 10 || thisIngredient.defaultUnityIndex == 11) {
                    localUnity = convertIngredientToMl(thisIngredient.defaultUnityIndex, thisIngredient.defaultIngredientQuantity);
                    // The 1000 threshold is checked before the serving ratio, e.g. 800 at a ratio
                    // of 2 prints "1600.00" at index 8, while 1500 prints "1.50" at index 10.
                    if (localUnity<1000) {
                        thisIngredient.unityIndex = 8;
                        thisIngredient.ingredientQuantity = localUnity;
                        thisIngredient.ingredientUnityAbbreviation = unityAbbreviations[8];
                    }
                    else {
                        thisIngredient.unityIndex = 10;
                        thisIngredient.ingredientQuantity = localUnity/1000;
                        thisIngredient.ingredientUnityAbbreviation = unityAbbreviations[10];
                    }
                }
                else {
                    localUnity = convertIngredientToGrams(thisIngredient.defaultUnityIndex, thisIngredient.defaultIngredientQuantity);
                    // Same rule for the grams table: 2500 becomes 2.5 at index 5, and 999 stays at
                    // index 4.
                    if (localUnity < 1000) {
                        thisIngredient.unityIndex = 4;
                        thisIngredient.ingredientQuantity = localUnity;
                        thisIngredient.ingredientUnityAbbreviation = unityAbbreviations[4];
                    }
                    else {
                        thisIngredient.unityIndex = 5;
                        thisIngredient.ingredientQuantity = localUnity/1000;
                        thisIngredient.ingredientUnityAbbreviation = unityAbbreviations[5];
                    }
                }

                String formattedValue = String.format(new Locale("eng"), "%.2f",
                        thisIngredient.ingredientQuantity * serviceRatio);

                thisIngredient.ingredientPublishLine = formattedValue + " "
                        + thisIngredient.ingredientUnityAbbreviation + " "
                        + thisIngredient.ingredientLocaleName;
            }
        }
    }

    /**
     * Same branching as setToImperialUnits but reading the US tables, so both methods write
     * indices 9 and 7 and differ only in their factors.
     */
    public void setToUsImperialUnits(double serviceValue, String [] unityAbbreviations) {

        double serviceRatio = serviceValue/mRecipeServings;

        for (Ingredient thisIngredient : mRecipeIngredientList) {
            if (thisIngredient.defaultUnityIndex > 3)  {
                double localUnity;
                if (thisIngredient.defaultUnityIndex == 8 || thisIngredient.defaultUnityIndex == 9 ||
                        thisIngredient.defaultUnityIndex == 10 || thisIngredient.defaultUnityIndex == 11) {
                    localUnity = convertIngredientToUsFluidOunce(thisIngredient.defaultUnityIndex,
                            thisIngredient.defaultIngredientQuantity);
                    thisIngredient.unityIndex = 9;
                    thisIngredient.ingredientQuantity = localUnity;
                    thisIngredient.ingredientUnityAbbreviation = unityAbbreviations[9];

                }
                else {
                    localUnity = convertIngredientToUsPounds(thisIngredient.defaultUnityIndex,
                            thisIngredient.defaultIngredientQuantity);
                    thisIngredient.unityIndex = 7;
                    thisIngredient.ingredientQuantity = localUnity;
                    thisIngredient.ingredientUnityAbbreviation = unityAbbreviations[7];
                }

                // Two decimals of the converted amount times the serving ratio, formatted with the
                // same fixed locale as the other display methods.
                String formattedValue = String.format(new Locale("eng"), "%.2f",
                        thisIngredient.ingredientQuantity * serviceRatio);

                thisIngredient.ingredientPublishLine = formattedValue + " "
                        + thisIngredient.ingredientUnityAbbreviation + " "
                        + thisIngredient.ingredientLocaleName;

            }
        }
    }

}
