/*
 * Stores six macronutrient amounts as doubles and accumulates them from other instances, either
 * added as-is or scaled by a quantity. Values come from the constructors or from a JSONObject with
 * the keys proteins, carbohydrate, sugar, fat, saturated and fibers. toJSON writes those same keys
 * back, so its output is the format the JSON constructor reads.
 */
package com.elvivex.veganizeit.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Macronutrients {
    private double proteins, carbohydrate, sugar, fat, saturated, fibers;

    public Macronutrients(final double proteins, final double carbohydrate, final double sugar, final double fat, final double saturated, final double fibers) {
        this.proteins = proteins;
        this.carbohydrate = carbohydrate;
        this.sugar = sugar;
        this.fat = fat;
        this.saturated = saturated;
        this.fibers = fibers;
    }

    public Macronutrients() {
    }

    /**
     * Parses the string and delegates to the JSONObject constructor, so malformed text or a
     * missing key throws JSONException.
     */
    public Macronutrients(final String jsonString) throws JSONException {
        this(new JSONObject(jsonString));
    }

    /**
     * Every key is required: getDouble throws JSONException if a value is absent or not numeric,
     * and the constructor then returns no object to the caller.
     */
    public Macronutrients(final JSONObject json) throws JSONException {
        this.proteins = json.getDouble("proteins");
        this.carbohydrate = json.getDouble("carbohydrate");
        this.sugar = json.getDouble("sugar");
        this.fat = json.getDouble("fat");
        this.saturated = json.getDouble("saturated");
        this.fibers = json.getDouble("fibers");
    }

    /**
     * Compares field by field with exact double inequality and returns at the first mismatch, so
     * sums such as 0.1 + 0.2 and a stored 0.3 count as different.
     */
    private boolean equalmacronutrient(final Macronutrients other) {
        if (proteins!= other.getProteins() ) {
            return false;
        }

        if (carbohydrate!= other.getCarbohydrate() ) {
            return false;
        }

        if (sugar!= other.getSugar() ) {
            return false;
        }

        if (fat!= other.getFat() ) {
            return false;
        }

        if (saturated!= other.getSaturated() ) {
            return false;
        }

        if (fibers!= other.getFibers() ) {
            return false;
        }

        return true;
    }

    /**
     * Plain sum of each field with no floor, so negative values in the argument can drive totals
     * below zero.
     */
    public void addMacronutrients(Macronutrients macr){
        proteins = proteins + macr.proteins;
        carbohydrate = carbohydrate + macr.carbohydrate;
        sugar = sugar + macr.sugar;
        fat = fat + macr.fat;
        saturated = saturated + macr.saturated;
        fibers = fibers + macr.fibers;
    }

    /**
     * Scales the other instance by quantity before adding and floors each result at 0.0. For
     * example, proteins 5 plus macr.proteins 2 with quantity -3 gives max(5 - 6, 0.0) = 0.0, so a
     * negative quantity can remove amounts but never makes a total negative.
     */
    public void addMacronutrients(Macronutrients macr, double quantity){
        proteins = Math.max (proteins + (macr.proteins*quantity), 0.0);
        carbohydrate = Math.max (carbohydrate + (macr.carbohydrate*quantity), 0.0);
        sugar = Math.max (sugar + (macr.sugar*quantity), 0.0);
        fat = Math.max (fat + (macr.fat*quantity), 0.0);
        saturated = Math.max (saturated + (macr.saturated*quantity), 0.0);
        fibers = Math.max (fibers + (macr.fibers*quantity), 0.0);
    }

    @Override
    public boolean equals(final Object obj){
        if (obj instanceof Macronutrients) {
            return equalmacronutrient((Macronutrients) obj);
        }
        return false;
    }

    public double getCarbohydrate() {
        return carbohydrate;
    }

    public double getFat() {
        return fat;
    }

    public double getFibers() {
        return fibers;
    }

    public double getProteins() {
        return proteins;
    }

    public double getSaturated() {
        return saturated;
    }

    public double getSugar() {
        return sugar;
    }

    public void setCarbohydrate(double carbohydrate) {
        this.carbohydrate = carbohydrate;
    }

    public void setFat(double fat) {
        this.fat = fat;
    }

    public void setFibers(double fibers) {
        this.fibers = fibers;
    }

    public void setProteins(double proteins) {
        this.proteins = proteins;
    }

    public void setSaturated(double saturated) {
        this.saturated = saturated;
    }

    public void setSugar(final double sugar) {
        this.sugar = sugar;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("proteins", this.proteins);
        json.put("carbohydrate", this.carbohydrate);
        json.put("sugar", this.sugar);
        json.put("fat", this.fat);
        json.put("saturated", this.saturated);
        json.put("fibers", this.fibers);

        return json;
    }

    /**
     * Falls back to the string "-1" when JSON building fails, so callers never receive an
     * exception from toString.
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
