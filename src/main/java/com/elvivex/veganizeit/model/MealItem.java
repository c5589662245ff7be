/*
 * Describes one entry of a meal: a key, a serving count, a quantity, an int named unity, and two
 * flags telling whether the key names a recipe and whether that recipe is public. The entry
 * converts to and from a JSONObject using the keys recipe, unity, quantity, servings, key and
 * publicrecipe.
 */
package com.elvivex.veganizeit.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MealItem {
    private boolean recipe;
    private int unity;
    private double quantity, servings;
    private String key;
    private boolean publicrecipe;

    public MealItem(String key, double servings, boolean recipe, double quantity, int unity, boolean publicrecipe) {
        this.key = key;
        this.servings = servings;
        this.recipe = recipe;
        this.quantity = quantity;
        this.unity = unity;
        this.publicrecipe = publicrecipe;
    }

    public MealItem() {
    }

    /**
     * Reads the six keys in order. If any key is missing or mistyped, the catch sets recipe to
     * false, unity to 0, quantity and servings to 0.0 and key to the empty string. publicrecipe is
     * read last, so after any failure it keeps its default false.
     */
    public MealItem(final JSONObject json){
        try {
            this.recipe = json.getBoolean("recipe");
            this.unity = json.getInt("unity");
            this.quantity = json.getDouble("quantity");
            this.servings = json.getDouble("servings");
            this.key = json.getString("key");
            this.publicrecipe = json.getBoolean("publicrecipe");
        } catch (JSONException ex) {
            this.recipe = false;
            this.unity = 0;
            this.quantity = 0.0;
            this.servings = 0.0;
            this.key = "";
        }
    }

    public String getKey() {
        return key;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getServings() {
        return servings;
    }

    public int getUnity() {
        return unity;
    }

    public boolean isPublicrecipe() {
        return publicrecipe;
    }

    public boolean isRecipe() {
        return recipe;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setPublicrecipe(boolean publicrecipe) {
        this.publicrecipe = publicrecipe;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setRecipe(boolean recipe) {
        this.recipe = recipe;
    }

    public void setServings(double servings) {
        this.servings = servings;
    }

    public void setUnity(int unity) {
        this.unity = unity;
    }

    /**
     * Writes the same six keys the JSON constructor reads. org.json drops a key whose value is
     * null, so an item built with the no-arg constructor serializes without "key", and reading
     * that back takes the constructor's default path.
     */
    public JSONObject toJSON() throws JSONException{
        JSONObject json = new JSONObject();
        json.put("recipe", this.recipe);
        json.put("unity", this.unity);
        json.put("quantity", this.quantity);
        json.put("servings", this.servings);
        json.put("key", this.key);
        json.put("publicrecipe", this.publicrecipe);

        return json;
    }
}
