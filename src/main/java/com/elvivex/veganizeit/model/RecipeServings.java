package com.elvivex.veganizeit.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class retains information regarding current recipes servings
 */
public class RecipeServings {

    // Recipe key
    private String key;

    // Is a public recipe?
    private boolean publicrecipe;

    // Last time was modified
    private long timestamp;

    // Servings value
    private double servings;

    /**
     * Empty constructor
     */
    public RecipeServings() {
    }

    /**
     * Complete constructor
     * @param key           recipe key
     * @param publicrecipe  public recipe?
     * @param timestamp     milliseconds when were guarded
     * @param servings      servings value
     */
    public RecipeServings(String key, boolean publicrecipe, long timestamp, double servings) {
        this.key = key;
        this.publicrecipe = publicrecipe;
        this.timestamp = timestamp;
        this.servings = servings;
    }

    /**
     * Create class from JSONObject
     * @param jobject JSONObject representation
     */
    public RecipeServings(JSONObject jobject) {

        // Fields are read in this order. If any is missing or of the wrong type, all four fall
        // back to defaults, dropping values already read. The key then becomes an empty string,
        // not null.
        try {
            this.publicrecipe = jobject.getBoolean("publicrecipe");
            this.servings = jobject.getDouble("servings");
            this.timestamp = jobject.getLong("timestamp");
            this.key = jobject.getString("key");
        } catch (JSONException e) {
            this.publicrecipe = false;
            this.servings=0;
            this.timestamp=0;
            this.key="";
        }
    }

    /**
     * Get recipe key
     * @return recipe key
     */
    public String getKey() {
        return key;
    }

    /**
     * Get servings value
     * @return servings value
     */
    public double getServings() {
        return servings;
    }

    /**
     * Get milliseconds that timestamp was updated
     * @return milliseconds that timestamp was updated
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Is public recipe
     * @return true if is public, otherwise false
     */
    public boolean isPublicrecipe() {
        return publicrecipe;
    }

    /**
     * Set recipe key
     * @param key recipe key
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Is public recipe?
     * @param publicrecipe true if is public, otherwise false
     */
    public void setPublicrecipe(boolean publicrecipe) {
        this.publicrecipe = publicrecipe;
    }

    /**
     * Set servings value
     * @param servings servings value
     */
    public void setServings(double servings) {
        this.servings = servings;
    }

    /**
     * Set last timestamps
     * @param timestamp last timestamp
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Transform current class in to his correspondent JSON representation
     * @return JSONObject that contain all the information
     */
    public JSONObject toJSON() throws JSONException {

        JSONObject jobject = new JSONObject();

        jobject.put("publicrecipe", this.publicrecipe);
        jobject.put("servings", this.servings);
        jobject.put("timestamp", this.timestamp);
        // org.json drops a key whose value is null, so a null key leaves "key" out. Reading that
        // object back then hits the fallback and loses the other three values too.
        jobject.put("key", this.key);

        return jobject;
    }
}
