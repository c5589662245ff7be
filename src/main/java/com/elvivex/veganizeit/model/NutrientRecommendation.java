/*
 * Holds daily reference amounts: energy and salt as plain numbers, plus Macronutrients, Minerals
 * and Vitamins groups. An instance is filled in one of three ways: by copying another one, by
 * parsing JSON with the five keys that toJSON writes, or with the built-in defaults in initClass.
 * The no-argument constructor and the false flag leave the three groups null, so they must be set
 * before toJSON is called or the instance is copied.
 */
package com.elvivex.veganizeit.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the daily nutritional recommendations used as reference values.
 *
 */
public class NutrientRecommendation {

    private Vitamins vitamins;
    private Minerals minerals;
    private Macronutrients macronutrients;
    private double energy, salt;

    public NutrientRecommendation()
    {

    }

    /**
     * The Macronutrients, Minerals and Vitamins objects are new ones holding copy's amounts, so
     * changing them through one object does not show in the other.
     */
    public NutrientRecommendation(NutrientRecommendation copy)
    {
        this.energy = copy.getEnergy();
        this.salt = copy.getSalt();
        this.macronutrients = new Macronutrients();
        this.macronutrients.addMacronutrients(copy.getMacronutrients());
        this.minerals = new Minerals();
        this.minerals.addMinerals(copy.getMinerals());
        this.vitamins = new Vitamins();
        this.vitamins.addVitamins(copy.getVitamins());
    }

    public NutrientRecommendation(JSONObject backupjs)
    {
        // Any missing key or wrong type throws, and the catch replaces every field with defaults,
        // including fields already read. With "vitamins" absent, an energy of 1800 read from the
        // JSON ends up as 2000.0.
        try {
            this.energy = backupjs.getDouble("energy");
            this.salt = backupjs.getDouble("salt");
            this.macronutrients = new Macronutrients(backupjs.getJSONObject("macronutrients"));
            this.minerals = new Minerals(backupjs.getJSONObject("minerals"));
            this.vitamins = new Vitamins(backupjs.getJSONObject("vitamins"));
        }
        catch(JSONException je)
        {
            initClass();
        }
    }

    public NutrientRecommendation(boolean writedefaults)
    {
        if(writedefaults)
        {
            initClass();
        }
    }

    /**
     * Fixed default reference values. The nested groups are created here, so every field is
     * non-null afterwards.
     */
    private void initClass()
    {
        energy = 2000.0; //kcal/day
        salt = 3.75;
        macronutrients = new Macronutrients(50.0, 260.0, 90.0, 70.0, 20.0, 30.0);
        minerals = new Minerals(800.0, 1.0, 14.0, 0.150, 375.0, 2.0, 700.0, 2000.0, 0.055, 1500.0, 10.0);
        vitamins = new Vitamins(0.8, 0.8, 1.1, 1.4, 16.0, 6.0, 1.4, 0.2, 0.0024, 80.0, 0.005, 12.0, 0.75);
    }

    public double getEnergy() {
        return energy;
    }

    public Macronutrients getMacronutrients() {
        return macronutrients;
    }

    public Minerals getMinerals() {
        return minerals;
    }

    public double getSalt() {
        return salt;
    }

    public Vitamins getVitamins() {
        return vitamins;
    }

    public void setEnergy(double energy) {
        this.energy = energy;
    }

    public void setMacronutrients(Macronutrients macronutrients) {
        this.macronutrients = macronutrients;
    }

    public void setMinerals(Minerals minerals) {
        this.minerals = minerals;
    }

    public void setSalt(double salt) {
        this.salt = salt;
    }

    public void setVitamins(Vitamins vitamins) {
        this.vitamins = vitamins;
    }

    /**
     * The key names must stay equal to those read by the JSON constructor; otherwise saved data
     * falls back to defaults when read back.
     */
    public JSONObject toJSON() throws JSONException
    {
        JSONObject njin = new JSONObject();
        njin.put("energy", energy);
        njin.put("salt", salt);
        njin.put("macronutrients", macronutrients.toJSON());
        njin.put("minerals", minerals.toJSON());
        njin.put("vitamins", vitamins.toJSON());
        return njin;
    }
}
