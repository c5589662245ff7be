/*
 * Accumulates the nutrition of a day's meals: one energy total per meal type (breakfast, lunch,
 * diner, snack) plus running Macronutrients, Vitamins and Minerals totals. Callers add single
 * ingredients with addIngredient, recipes with addRecipe, or other MealNutrients with
 * addNutrients, each optionally scaled. The meal-type string only picks which energy bucket grows,
 * while the nested totals grow on every add. Reads go through retrieveMealEnergy and
 * retrieveTotalEnergy, and toJSON and the JSON constructor move the whole tree to and from a
 * JSONObject.
 */
package com.elvivex.veganizeit.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MealNutrients {

    private double breakfastenergy, lunchenergy, dinerenergy, snackenergy;
    private Macronutrients macronutrients;
    private Vitamins vitamins;
    private Minerals minerals;

    public MealNutrients(final double breakfastenergy, final double lunchenergy, final double dinerenergy,
                         double snackenergy, Macronutrients macronutrients, Vitamins vitamins, Minerals minerals) {
        this.breakfastenergy = breakfastenergy;
        this.lunchenergy = lunchenergy;
        this.dinerenergy = dinerenergy;
        this.snackenergy = snackenergy;
        this.macronutrients = macronutrients;
        this.vitamins = vitamins;
        this.minerals = minerals;
    }

    /**
     * Leaves the energies at 0.0 but the three nested totals null, so the add methods and toJSON
     * throw NullPointerException unless the object came from the init(true) or JSON constructor.
     */
    public MealNutrients() {
    }

    /**
     * Passing false behaves like the no-arg constructor; passing true zero-fills everything
     * through initClass.
     */
    public MealNutrients(final boolean init){
        if ( init ) {
            initClass();
        }
    }

    /**
     * Any JSONException, whether from a missing energy key or from the nested Macronutrients or
     * Minerals parse, triggers initClass. That discards values already read and yields a zeroed
     * object instead of throwing.
     */
    public MealNutrients (final JSONObject json) {
        try {
            this.breakfastenergy = json.getDouble("breakfastenergy");
            this.lunchenergy = json.getDouble("lunchenergy");
            this.dinerenergy = json.getDouble("dinerenergy");
            this.snackenergy = json.getDouble("snackenergy");

            macronutrients = new Macronutrients(json.getJSONObject("macronutrients"));
            vitamins = new Vitamins(json.getJSONObject("vitamins"));
            minerals = new Minerals(json.getJSONObject("minerals"));
        } catch (JSONException ex) {
            initClass();
        }
    }

    /**
     * Creates fresh nested objects with every field at zero, so the totals start from a known
     * baseline.
     */
    private void initClass() {
        breakfastenergy = 0.0;
        lunchenergy = 0.0;
        dinerenergy = 0.0;
        snackenergy = 0.0;

        macronutrients = new Macronutrients(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

        vitamins = new Vitamins(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

        minerals = new Minerals(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Meal types are matched case-sensitively, so "Lunch" adds no energy, although the item's
     * macronutrients, vitamins and minerals are still added. Energy grows by item energy times
     * quantity and is floored at 0.0. For example, item energy 100 with quantity -0.5 against a
     * breakfast total of 30 gives max(30 - 50, 0.0) = 0.0.
     */
    public void addIngredient(FoodItem item, final double quantity, String mealType){
        if (mealType.equals("breakfast")) {
            breakfastenergy = Math.max(breakfastenergy + (item.getEnergy() * quantity), 0.0);
        }

        if ( mealType.equals("lunch")) {
            lunchenergy = Math.max (lunchenergy + (item.getEnergy() * quantity), 0.0);
        }

        if ( mealType.equals("diner")) {
            dinerenergy = Math.max(dinerenergy + (item.getEnergy() * quantity), 0.0);
        }

        if ( mealType.equals("snack")) {
            snackenergy = Math.max(snackenergy + (item.getEnergy() * quantity), 0.0);
        }

        macronutrients.addMacronutrients(item.getMacronutrients(), quantity);

        vitamins.addVitamins(item.getVitamins(), quantity);

        minerals.addMinerals(item.getMinerals(), quantity);
    }

    /**
     * Adds another instance's totals unscaled and without any floor; the nested sums use each
     * component's single-argument add.
     */
    public void addNutrients(MealNutrients meal){
        breakfastenergy += meal.getBreakfastenergy();
        lunchenergy += meal.getLunchenergy();
        dinerenergy += meal.getDinerenergy();
        snackenergy += meal.getSnackenergy();

        macronutrients.addMacronutrients( meal.getMacronutrients() );

        vitamins.addVitamins( meal.getVitamins() );

        minerals.addMinerals( meal.getMinerals() );
    }

    /**
     * Scales every value of the other instance by quantity. The four energy sums are not floored
     * here, while Macronutrients and Minerals floor their own sums at 0.0.
     */
    public void addNutrients(MealNutrients meal, final double quantity){
        breakfastenergy += ( meal.getBreakfastenergy() * quantity );
        lunchenergy += ( meal.getLunchenergy() * quantity);
        dinerenergy += (meal.getDinerenergy() * quantity);
        snackenergy += (meal.getSnackenergy() * quantity);

        macronutrients.addMacronutrients( meal.getMacronutrients(), quantity);

        vitamins.addVitamins( meal.getVitamins(), quantity);

        minerals.addMinerals( meal.getMinerals(), quantity);
    }

    /**
     * Same routing as addIngredient, but reads the recipe's public energy field, converted through
     * Double.valueOf, and its nested nutrient fields, multiplying each by factor before adding.
     */
    public void addRecipe(RecipeNutrients recipe, final double factor, String mealtype){
        if ( mealtype.equals("breakfast") ) {
            breakfastenergy = Math.max(breakfastenergy + (Double.valueOf(recipe.mRecipeEnergy) * factor), 0.0);
        }

        if ( mealtype.equals("lunch") ) {
            lunchenergy = Math.max(lunchenergy + (Double.valueOf(recipe.mRecipeEnergy) * factor), 0.0);
        }

        if (mealtype.equals("diner")) {
            dinerenergy = Math.max(dinerenergy + (Double.valueOf(recipe.mRecipeEnergy) * factor), 0.0);
        }

        if ( mealtype.equals("snack") ) {
            snackenergy = Math.max(snackenergy + (Double.valueOf(recipe.mRecipeEnergy) * factor), 0.0);
        }

        macronutrients.addMacronutrients(recipe.mRecipeMacronutrients, factor);

        vitamins.addVitamins(recipe.mRecipeVitamins, factor);

        minerals.addMinerals(recipe.mRecipeMinerals, factor);
    }

    /**
     * Unscaled version: energy is still floored at 0.0, but the nested totals use the
     * single-argument add methods, which apply no floor in Macronutrients and Minerals.
     */
    public void addRecipe(RecipeNutrients recipe, String mealtype){
        if ( mealtype.equals("breakfast") ) {
            breakfastenergy = Math.max(breakfastenergy + Double.valueOf(recipe.mRecipeEnergy), 0.0);
        }

        if ( mealtype.equals("lunch") ) {
            lunchenergy = Math.max(lunchenergy + Double.valueOf(recipe.mRecipeEnergy), 0.0);
        }

        if (mealtype.equals("diner")) {
            dinerenergy = Math.max(dinerenergy + Double.valueOf(recipe.mRecipeEnergy), 0.0);
        }

        if ( mealtype.equals("snack") ) {
            snackenergy = Math.max(snackenergy + Double.valueOf(recipe.mRecipeEnergy), 0.0);
        }

        macronutrients.addMacronutrients(recipe.mRecipeMacronutrients);

        vitamins.addVitamins(recipe.mRecipeVitamins);

        minerals.addMinerals(recipe.mRecipeMinerals);
    }

    public double getBreakfastenergy() {
        return breakfastenergy;
    }

    public double getDinerenergy() {
        return dinerenergy;
    }

    public double getLunchenergy() {
        return lunchenergy;
    }

    public Macronutrients getMacronutrients() {
        return macronutrients;
    }

    public Minerals getMinerals() {
        return minerals;
    }

    public double getSnackenergy() {
        return snackenergy;
    }

    public Vitamins getVitamins() {
        return vitamins;
    }

    /**
     * Unlike the add methods, matching here ignores case, so "Lunch" returns lunchenergy. An
     * unknown type returns 0.0, and a null type throws NullPointerException.
     */
    public double retrieveMealEnergy(String mealType) {
        double energy = 0.0;
        if ( mealType.equalsIgnoreCase("breakfast")) {
            energy = this.breakfastenergy;
        } else {
            if ( mealType.equalsIgnoreCase("lunch")) {
                energy = this.lunchenergy;
            } else {
                if ( mealType.equalsIgnoreCase("diner")) {
                    energy = this.dinerenergy;
                } else {
                    if ( mealType.equalsIgnoreCase("snack")) {
                        energy = this.snackenergy;
                    }
                }
            }
        }
        return (energy);
    }

    /**
     * Sum of the four buckets; for example, 300 + 500 + 700 + 150 = 1650.
     */
    public double retrieveTotalEnergy() {
        return (this.breakfastenergy + this.lunchenergy + this.dinerenergy + this.snackenergy);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("breakfastenergy", this.breakfastenergy);
        json.put("lunchenergy", this.lunchenergy);
        json.put("dinerenergy", this.dinerenergy);
        json.put("snackenergy", this.snackenergy);

        json.put("macronutrients", this.macronutrients.toJSON());
        json.put("vitamins", this.vitamins.toJSON());
        json.put("minerals", this.minerals.toJSON());

        return json;
    }

    /**
     * Returns "-1" instead of throwing when toJSON fails, which also covers failures in the nested
     * toJSON calls.
     */
    @Override
    public String toString() {
        String resultString;
        try {
            resultString = this.toJSON().toString();
        } catch (JSONException ex) {
            resultString = "-1";
        }
        return resultString;
    }
}
