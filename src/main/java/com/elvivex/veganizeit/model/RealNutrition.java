package com.elvivex.veganizeit.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains real nutrient intake information
 */
public class RealNutrition {

    // Total calories intake
    private AgeRangeStatistics realintake;

    // Proteins intake
    private AgeRangeStatistics realproteins;

    // Fats intake
    private AgeRangeStatistics realfats;

    // Carbohydrates intake
    private AgeRangeStatistics realcarbohydrates;

    // Fibers intake
    private AgeRangeStatistics realfibers;

    // Sugars intake
    private AgeRangeStatistics realsugars;

    // Saturated fats intake
    private AgeRangeStatistics realsaturated;

    /**
     * Empty constructor
     */
    public RealNutrition() {
    }

    /**
     * Constructor that initialize fields from a JSONObject
     * @param jobject  JSONObject that contains all the information to initialize class
     */
    public RealNutrition(JSONObject jobject) {
        initializeClass(jobject);
    }

    /**
     * Constructor that initialize fields with default values
     * @param empty true to initialize with default values
     */
    public RealNutrition(boolean empty) {
        // With false every field stays null, as with the no-argument constructor. toJSON
        // dereferences all seven, so only the JSON or true path gives an object that can be
        // serialized.
        if (empty) {
            initializeClass();
        }
    }

    /**
     * Set default values to all class fields
     */
    private void initializeClass() {
        // Each statistic gets its own default instance; none are shared.
        this.realintake = new AgeRangeStatistics(true);
        this.realproteins = new AgeRangeStatistics(true);
        this.realfats = new AgeRangeStatistics(true);
        this.realcarbohydrates = new AgeRangeStatistics(true);
        this.realfibers = new AgeRangeStatistics(true);
        this.realsugars = new AgeRangeStatistics(true);
        this.realsaturated = new AgeRangeStatistics(true);

    }

    /**
     * Set values in to all fields contained in a JSONObject
     * @param jobject JSONObject that contains all fields to be copied
     */
    private void initializeClass(JSONObject jobject) {

        // All seven keys must be present as objects. One missing key replaces every field with
        // defaults, dropping those already read, so stored and default values are never mixed.
        try {
            this.realintake = new AgeRangeStatistics(jobject.getJSONObject("realintake"));
            this.realproteins = new AgeRangeStatistics(jobject.getJSONObject("realproteins"));
            this.realfats = new AgeRangeStatistics(jobject.getJSONObject("realfats"));
            this.realcarbohydrates = new AgeRangeStatistics(jobject.getJSONObject("realcarbohydrates"));
            this.realfibers = new AgeRangeStatistics(jobject.getJSONObject("realfibers"));
            this.realsugars = new AgeRangeStatistics(jobject.getJSONObject("realsugars"));
            this.realsaturated = new AgeRangeStatistics(jobject.getJSONObject("realsaturated"));
        } catch (JSONException e) {
            initializeClass();
        }
    }

    /**
     * Get carbohydrates used
     * @return carbohydrates used
     */
    public AgeRangeStatistics getRealcarbohydrates() {
        // Getters return the held instances, not copies.
        return realcarbohydrates;
    }

    /**
     * Get total fats amount
     * @return total fats amount
     */
    public AgeRangeStatistics getRealfats() {
        return realfats;
    }

    /**
     * Get fibers amount used
     * @return fibers amount used
     */
    public AgeRangeStatistics getRealfibers() {
        return realfibers;
    }

    /**
     * Get total calories intake
     * @return calories intake
     */
    public AgeRangeStatistics getRealintake() {
        return realintake;
    }

    /**
     * Get proteins amount inside intake
     * @return proteins amount inside intake
     */
    public AgeRangeStatistics getRealproteins() {
        return realproteins;
    }

    /**
     * Get saturated fats intake
     * @return saturated fats intake
     */
    public AgeRangeStatistics getRealsaturated() {
        return realsaturated;
    }

    /**
     * Get amount of sugars inside total intake
     * @return sugars intake
     */
    public AgeRangeStatistics getRealsugars() {
        return realsugars;
    }

    /**
     * Transform class into its correspondent JSONObject representation
     * @return JSONObject with class fields
     * @throws JSONException
     */
    public JSONObject toJSON() throws JSONException {

        JSONObject jobject = new JSONObject();

        // Key names must match those read in initializeClass(JSONObject). A renamed key here would
        // make the next load fall back to defaults for all seven.
        jobject.put("realintake", this.realintake.toJSON());
        jobject.put("realproteins", this.realproteins.toJSON());
        jobject.put("realfats", this.realfats.toJSON());
        jobject.put("realcarbohydrates", this.realcarbohydrates.toJSON());
        jobject.put("realfibers", this.realfibers.toJSON());
        jobject.put("realsugars", this.realsugars.toJSON());
        jobject.put("realsaturated", this.realsaturated.toJSON());

        return jobject;
    }
}
