/*
 * Holds one ingredient entry and turns it into and out of a flat JSON object whose three keys
 * match the field names, so toJSON output feeds straight back into the JSONObject constructor.
 */
package com.elvivex.veganizeit.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ingredient line of a recipe being written: the food's key, its quantity and unity index.
 */
public class IngredientQuantity {
    public String ingredientkey;
    public double ingredientquantity;
    public int ingredientunity;

    public IngredientQuantity(String ingredientkey, double ingredientquantity, int ingredientunity) {
        this.ingredientkey = ingredientkey;
        this.ingredientquantity = ingredientquantity;
        this.ingredientunity = ingredientunity;
    }

    /**
     * All three keys are required: a missing or mistyped one throws JSONException before any field
     * is set.
     */
    public IngredientQuantity(JSONObject json) throws JSONException {
        this(json.getString("ingredientkey"), json.getDouble("ingredientquantity"), json.getInt("ingredientunity"));
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ingredientkey", ingredientkey);
        json.put("ingredientquantity", ingredientquantity);
        json.put("ingredientunity", ingredientunity);
        return json;
    }
}
