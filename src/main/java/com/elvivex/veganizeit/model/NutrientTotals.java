/*
 * Accumulates nutrient statistics across logged meals. Energy intake and six macronutrient amounts
 * are kept in WeekdayStatistics, which take each value together with a meal quantity. Eleven
 * vitamins and eleven minerals are kept in RunningMean objects, which take one sample per meal.
 * addNutientsValue and removeNutrientsValue update all 29 trackers in step, and
 * modifyNutrientsValue combines them to swap one meal's values for another. State is saved and
 * restored through toJSON and the JSON constructor, which share the same 29 keys.
 */
package com.elvivex.veganizeit.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the general class for nutrient values that, given the quantity and the value in the constructor, can modify all of
 * its aggregate statistics for every type of nutrient.
 *
 */
public class NutrientTotals {

    /**
     * Trackers that receive a quantity with each value. Intake comes from the meal's total energy;
     * the other six come from its Macronutrients.
     */
    private WeekdayStatistics intake, proteins, fats, carbohydrates, sugar, fibers, saturatedfats;
    /**
     * Per-nutrient trackers fed from the meal's Vitamins. The field names double as the JSON keys,
     * so renaming a field orphans data saved under the old key.
     */
    private RunningMean vitamina, vitaminb1, vitaminb2, vitaminb3, vitaminb5, vitaminb6, vitaminb9, vitaminc, vitamind, vitamine, vitamink;
    /**
     * Trackers fed from the meal's Minerals, with the field names again serving as JSON keys.
     */
    private RunningMean calcium, cooper, iron, iodine, magnesium, manganese, phosphorus, potassium, selenium, sodium, zinc;

    public NutrientTotals()
    {

    }

    /**
     * Always leaves every tracker non-null: each is either parsed from totalsjs or, on any parse
     * failure, freshly created.
     */
    public NutrientTotals(JSONObject totalsjs)
    {
        initializeClass(totalsjs);
    }

    /**
     * With brandnew false nothing is created, and all 29 trackers stay null until the setters fill
     * them. Any add, remove or toJSON call before that ends in a NullPointerException.
     */
    public NutrientTotals(boolean brandnew)
    {
        if(brandnew)
        {
            initializeClass();
        }
    }

    /**
     * Creates every tracker empty through its true-flag constructor. This is also the fallback
     * when parsing fails.
     */
    private void initializeClass()
    {
        this.intake = new WeekdayStatistics(true);
        this.proteins = new WeekdayStatistics(true);
        this.fats = new WeekdayStatistics(true);
        this.carbohydrates = new WeekdayStatistics(true);
        this.sugar = new WeekdayStatistics(true);
        this.fibers = new WeekdayStatistics(true);
        this.saturatedfats = new WeekdayStatistics(true);
        this.vitamina = new RunningMean(true);
        this.vitaminb1 = new RunningMean(true);
        this.vitaminb2 = new RunningMean(true);
        this.vitaminb3 = new RunningMean(true);
        this.vitaminb5 = new RunningMean(true);
        this.vitaminb6 = new RunningMean(true);
        this.vitaminb9 = new RunningMean(true);
        this.vitaminc = new RunningMean(true);
        this.vitamind = new RunningMean(true);
        this.vitamine = new RunningMean(true);
        this.vitamink = new RunningMean(true);
        this.calcium = new RunningMean(true);
        this.cooper = new RunningMean(true);
        this.iron = new RunningMean(true);
        this.iodine = new RunningMean(true);
        this.magnesium = new RunningMean(true);
        this.manganese = new RunningMean(true);
        this.phosphorus = new RunningMean(true);
        this.potassium = new RunningMean(true);
        this.selenium = new RunningMean(true);
        this.sodium = new RunningMean(true);
        this.zinc = new RunningMean(true);
    }

    /**
     * All-or-nothing: one missing or malformed key makes the catch rebuild all 29 trackers empty,
     * discarding those already parsed. For example, data lacking "zinc", the last key read, loses
     * the intake, protein and vitamin history restored before it.
     */
    private void initializeClass(JSONObject totalsjs)
    {
        try {
            this.intake = new WeekdayStatistics(totalsjs.getJSONObject("intake"));
            this.proteins = new WeekdayStatistics(totalsjs.getJSONObject("proteins"));
            this.fats = new WeekdayStatistics(totalsjs.getJSONObject("fats"));
            this.carbohydrates = new WeekdayStatistics(totalsjs.getJSONObject("carbohydrates"));
            this.sugar = new WeekdayStatistics(totalsjs.getJSONObject("sugar"));
            this.fibers = new WeekdayStatistics(totalsjs.getJSONObject("fibers"));
            this.saturatedfats = new WeekdayStatistics(totalsjs.getJSONObject("saturatedfats"));
            this.vitamina = new RunningMean(totalsjs.getJSONObject("vitamina"));
            this.vitaminb1 = new RunningMean(totalsjs.getJSONObject("vitaminb1"));
            this.vitaminb2 = new RunningMean(totalsjs.getJSONObject("vitaminb2"));
            this.vitaminb3 = new RunningMean(totalsjs.getJSONObject("vitaminb3"));
            this.vitaminb5 = new RunningMean(totalsjs.getJSONObject("vitaminb5"));
            this.vitaminb6 = new RunningMean(totalsjs.getJSONObject("vitaminb6"));
            this.vitaminb9 = new RunningMean(totalsjs.getJSONObject("vitaminb9"));
            this.vitaminc = new RunningMean(totalsjs.getJSONObject("vitaminc"));
            this.vitamind = new RunningMean(totalsjs.getJSONObject("vitamind"));
            this.vitamine = new RunningMean(totalsjs.getJSONObject("vitamine"));
            this.vitamink = new RunningMean(totalsjs.getJSONObject("vitamink"));
            this.calcium = new RunningMean(totalsjs.getJSONObject("calcium"));
            this.cooper = new RunningMean(totalsjs.getJSONObject("cooper"));
            this.iron = new RunningMean(totalsjs.getJSONObject("iron"));
            this.iodine = new RunningMean(totalsjs.getJSONObject("iodine"));
            this.magnesium = new RunningMean(totalsjs.getJSONObject("magnesium"));
            this.manganese = new RunningMean(totalsjs.getJSONObject("manganese"));
            this.phosphorus = new RunningMean(totalsjs.getJSONObject("phosphorus"));
            this.potassium = new RunningMean(totalsjs.getJSONObject("potassium"));
            this.selenium = new RunningMean(totalsjs.getJSONObject("selenium"));
            this.sodium = new RunningMean(totalsjs.getJSONObject("sodium"));
            this.zinc = new RunningMean(totalsjs.getJSONObject("zinc"));
        } catch (JSONException je)
        {
            initializeClass();
        }
    }

    /**
     * It adds every value of MealNutrients with the necessary increase and with the specified quantity.
     * @param singleMeal MealNutrients option from a meal that is being added.
     * @param quantity specifies quantity per meal.
     */
    public void addNutientsValue(MealNutrients singleMeal, long quantity)
    {
        // Intake uses the meal's total energy as returned by retrieveTotalEnergy, not any single
        // Macronutrients entry.
        this.intake.addValue(singleMeal.retrieveTotalEnergy(), quantity);
        this.proteins.addValue(singleMeal.getMacronutrients().getProteins(), quantity);
        this.fats.addValue(singleMeal.getMacronutrients().getFat(), quantity);
        this.carbohydrates.addValue(singleMeal.getMacronutrients().getCarbohydrate(), quantity);
        this.sugar.addValue(singleMeal.getMacronutrients().getSugar(), quantity);
        this.fibers.addValue(singleMeal.getMacronutrients().getFibers(), quantity);
        this.saturatedfats.addValue(singleMeal.getMacronutrients().getSaturated(), quantity);

        // No quantity is passed from here on, so logging a meal with quantity 3 still adds one
        // sample per vitamin and mineral.
        this.vitamina.addSample(singleMeal.getVitamins().getVa());
        this.vitaminb1.addSample(singleMeal.getVitamins().getVb1());
        this.vitaminb2.addSample(singleMeal.getVitamins().getVb2());
        this.vitaminb3.addSample(singleMeal.getVitamins().getVb3());
        this.vitaminb5.addSample(singleMeal.getVitamins().getVb5());
        this.vitaminb6.addSample(singleMeal.getVitamins().getVb6());
        this.vitaminb9.addSample(singleMeal.getVitamins().getVb9());
        this.vitaminc.addSample(singleMeal.getVitamins().getVc());
        this.vitamind.addSample(singleMeal.getVitamins().getVd());
        this.vitamine.addSample(singleMeal.getVitamins().getVe());
        this.vitamink.addSample(singleMeal.getVitamins().getVk());

        this.calcium.addSample(singleMeal.getMinerals().getCalcium());
        this.cooper.addSample(singleMeal.getMinerals().getCooper());
        this.iron.addSample(singleMeal.getMinerals().getIron());
        this.iodine.addSample(singleMeal.getMinerals().getIodine());
        this.magnesium.addSample(singleMeal.getMinerals().getMagnesium());
        this.manganese.addSample(singleMeal.getMinerals().getManganese());
        this.phosphorus.addSample(singleMeal.getMinerals().getPhosphorus());
        this.potassium.addSample(singleMeal.getMinerals().getPotassium());
        this.selenium.addSample(singleMeal.getMinerals().getSelenium());
        this.sodium.addSample(singleMeal.getMinerals().getSodium());
        this.zinc.addSample(singleMeal.getMinerals().getZinc());
    }

    /**
     * Getters return the live tracker objects rather than copies, so changes made through them
     * alter this instance.
     */
    public RunningMean getCalcium() {
        return calcium;
    }

    public WeekdayStatistics getCarbohydrates() {
        return carbohydrates;
    }

    public RunningMean getCooper() {
        return cooper;
    }

    public WeekdayStatistics getFats() {
        return fats;
    }

    public WeekdayStatistics getFibers() {
        return fibers;
    }

    public WeekdayStatistics getIntake() {
        return intake;
    }

    public RunningMean getIodine() {
        return iodine;
    }

    public RunningMean getIron() {
        return iron;
    }

    public RunningMean getMagnesium() {
        return magnesium;
    }

    public RunningMean getManganese() {
        return manganese;
    }

    public RunningMean getPhosphorus() {
        return phosphorus;
    }

    public RunningMean getPotassium() {
        return potassium;
    }

    public WeekdayStatistics getProteins() {
        return proteins;
    }

    public WeekdayStatistics getSaturatedfats() {
        return saturatedfats;
    }

    public RunningMean getSelenium() {
        return selenium;
    }

    public RunningMean getSodium() {
        return sodium;
    }

    public WeekdayStatistics getSugar() {
        return sugar;
    }

    public RunningMean getVitamina() {
        return vitamina;
    }

    public RunningMean getVitaminb1() {
        return vitaminb1;
    }

    public RunningMean getVitaminb2() {
        return vitaminb2;
    }

    public RunningMean getVitaminb3() {
        return vitaminb3;
    }

    public RunningMean getVitaminb5() {
        return vitaminb5;
    }

    public RunningMean getVitaminb6() {
        return vitaminb6;
    }

    public RunningMean getVitaminb9() {
        return vitaminb9;
    }

    public RunningMean getVitaminc() {
        return vitaminc;
    }

    public RunningMean getVitamind() {
        return vitamind;
    }

    public RunningMean getVitamine() {
        return vitamine;
    }

    public RunningMean getVitamink() {
        return vitamink;
    }

    public RunningMean getZinc() {
        return zinc;
    }

    /**
     * This substracts oldNutrients from the calculated nutrients(the class) and then adds newNutrients, both with the specified
     * quantity
     * @param newNutrients MealNutrients representing something that needs to change in the current calculated values.
     * @param oldNutrients MealNutrients representing something that needs to substracted in the current calculated values.
     * @param quantity specifies quantity per meal.
     */
    public void modifyNutrientsValue(MealNutrients newNutrients, MealNutrients oldNutrients, long quantity)
    {
        this.removeNutrientsValue(oldNutrients, quantity);
        this.addNutientsValue(newNutrients, quantity);
    }

    /**
     * This substracts the nutrients of singleMeal from the calculated nutrients(the class) with the specified
     * quantity
     * @param singleMeal MealNutrients representing something that is needed to be substracted in the current calculated values.
     * @param quantity specifies quantity per meal.
     */
    public void removeNutrientsValue(MealNutrients singleMeal, long quantity)
    {
        this.intake.removeValue(singleMeal.retrieveTotalEnergy(), quantity);
        this.proteins.removeValue(singleMeal.getMacronutrients().getProteins(), quantity);
        this.fats.removeValue(singleMeal.getMacronutrients().getFat(), quantity);
        this.carbohydrates.removeValue(singleMeal.getMacronutrients().getCarbohydrate(), quantity);
        this.sugar.removeValue(singleMeal.getMacronutrients().getSugar(), quantity);
        this.fibers.removeValue(singleMeal.getMacronutrients().getFibers(), quantity);
        this.saturatedfats.removeValue(singleMeal.getMacronutrients().getSaturated(), quantity);

        // As when adding, a meal logged with quantity 3 erases just one sample per vitamin and
        // mineral here.
        this.vitamina.eraseSample(singleMeal.getVitamins().getVa());
        this.vitaminb1.eraseSample(singleMeal.getVitamins().getVb1());
        this.vitaminb2.eraseSample(singleMeal.getVitamins().getVb2());
        this.vitaminb3.eraseSample(singleMeal.getVitamins().getVb3());
        this.vitaminb5.eraseSample(singleMeal.getVitamins().getVb5());
        this.vitaminb6.eraseSample(singleMeal.getVitamins().getVb6());
        this.vitaminb9.eraseSample(singleMeal.getVitamins().getVb9());
        this.vitaminc.eraseSample(singleMeal.getVitamins().getVc());
        this.vitamind.eraseSample(singleMeal.getVitamins().getVd());
        this.vitamine.eraseSample(singleMeal.getVitamins().getVe());
        this.vitamink.eraseSample(singleMeal.getVitamins().getVk());

        this.calcium.eraseSample(singleMeal.getMinerals().getCalcium());
        this.cooper.eraseSample(singleMeal.getMinerals().getCooper());
        this.iron.eraseSample(singleMeal.getMinerals().getIron());
        this.iodine.eraseSample(singleMeal.getMinerals().getIodine());
        this.magnesium.eraseSample(singleMeal.getMinerals().getMagnesium());
        this.manganese.eraseSample(singleMeal.getMinerals().getManganese());
        this.phosphorus.eraseSample(singleMeal.getMinerals().getPhosphorus());
        this.potassium.eraseSample(singleMeal.getMinerals().getPotassium());
        this.selenium.eraseSample(singleMeal.getMinerals().getSelenium());
        this.sodium.eraseSample(singleMeal.getMinerals().getSodium());
        this.zinc.eraseSample(singleMeal.getMinerals().getZinc());
    }

    /**
     * Setters replace the whole tracker with the caller's object, which this instance then keeps
     * updating. Passing null makes later add, remove and toJSON calls throw.
     */
    public void setCalcium(RunningMean calcium) {
        this.calcium = calcium;
    }

    public void setCarbohydrates(WeekdayStatistics carbohydrates) {
        this.carbohydrates = carbohydrates;
    }

    public void setCooper(RunningMean cooper) {
        this.cooper = cooper;
    }

    public void setFats(WeekdayStatistics fats) {
        this.fats = fats;
    }

    public void setFibers(WeekdayStatistics fibers) {
        this.fibers = fibers;
    }

    public void setIntake(WeekdayStatistics intake) {
        this.intake = intake;
    }

    public void setIodine(RunningMean iodine) {
        this.iodine = iodine;
    }

    public void setIron(RunningMean iron) {
        this.iron = iron;
    }

    public void setMagnesium(RunningMean magnesium) {
        this.magnesium = magnesium;
    }

    public void setManganese(RunningMean manganese) {
        this.manganese = manganese;
    }

    public void setPhosphorus(RunningMean phosphorus) {
        this.phosphorus = phosphorus;
    }

    public void setPotassium(RunningMean potassium) {
        this.potassium = potassium;
    }

    public void setProteins(WeekdayStatistics proteins) {
        this.proteins = proteins;
    }

    public void setSaturatedfats(WeekdayStatistics saturatedfats) {
        this.saturatedfats = saturatedfats;
    }

    public void setSelenium(RunningMean selenium) {
        this.selenium = selenium;
    }

    public void setSodium(RunningMean sodium) {
        this.sodium = sodium;
    }

    public void setSugar(WeekdayStatistics sugar) {
        this.sugar = sugar;
    }

    public void setVitamina(RunningMean vitamina) {
        this.vitamina = vitamina;
    }

    public void setVitaminb1(RunningMean vitaminb1) {
        this.vitaminb1 = vitaminb1;
    }

    public void setVitaminb2(RunningMean vitaminb2) {
        this.vitaminb2 = vitaminb2;
    }

    public void setVitaminb3(RunningMean vitaminb3) {
        this.vitaminb3 = vitaminb3;
    }

    public void setVitaminb5(RunningMean vitaminb5) {
        this.vitaminb5 = vitaminb5;
    }

    public void setVitaminb6(RunningMean vitaminb6) {
        this.vitaminb6 = vitaminb6;
    }

    public void setVitaminb9(RunningMean vitaminb9) {
        this.vitaminb9 = vitaminb9;
    }

    public void setVitaminc(RunningMean vitaminc) {
        this.vitaminc = vitaminc;
    }

    public void setVitamind(RunningMean vitamind) {
        this.vitamind = vitamind;
    }

    public void setVitamine(RunningMean vitamine) {
        this.vitamine = vitamine;
    }

    public void setVitamink(RunningMean vitamink) {
        this.vitamink = vitamink;
    }

    public void setZinc(RunningMean zinc) {
        this.zinc = zinc;
    }

    /**
     * Writes one nested object per tracker under the field's name, matching the keys
     * initializeClass(JSONObject) reads. A null tracker throws NullPointerException here.
     */
    public JSONObject toJSON() throws JSONException
    {
        JSONObject jsobj = new JSONObject();
        jsobj.put("intake", intake.toJSON());
        jsobj.put("proteins", proteins.toJSON());
        jsobj.put("fats", fats.toJSON());
        jsobj.put("carbohydrates", carbohydrates.toJSON());
        jsobj.put("sugar", sugar.toJSON());
        jsobj.put("fibers", fibers.toJSON());
        jsobj.put("saturatedfats", saturatedfats.toJSON());
        jsobj.put("vitamina", vitamina.toJSON());
        jsobj.put("vitaminb1", vitaminb1.toJSON());
        jsobj.put("vitaminb2", vitaminb2.toJSON());
        jsobj.put("vitaminb3", vitaminb3.toJSON());
        jsobj.put("vitaminb5", vitaminb5.toJSON());
        jsobj.put("vitaminb6", vitaminb6.toJSON());
        jsobj.put("vitaminb9", vitaminb9.toJSON());
        jsobj.put("vitaminc", vitaminc.toJSON());
        jsobj.put("vitamind", vitamind.toJSON());
        jsobj.put("vitamine", vitamine.toJSON());
        jsobj.put("vitamink", vitamink.toJSON());
        jsobj.put("calcium", calcium.toJSON());
        jsobj.put("cooper", cooper.toJSON());
        jsobj.put("iron", iron.toJSON());
        jsobj.put("iodine", iodine.toJSON());
        jsobj.put("magnesium", magnesium.toJSON());
        jsobj.put("manganese", manganese.toJSON());
        jsobj.put("phosphorus", phosphorus.toJSON());
        jsobj.put("potassium", potassium.toJSON());
        jsobj.put("selenium", selenium.toJSON());
        jsobj.put("sodium", sodium.toJSON());
        jsobj.put("zinc", zinc.toJSON());
        return jsobj;
    }

}
