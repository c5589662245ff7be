package com.elvivex.veganizeit.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import com.elvivex.veganizeit.utilities.CountryCodes;
import com.google.firebase.auth.FirebaseUser;

/**
 * Class that contains all ingredients used in a shopping list
 */
public class IngredientStatistics {

    // Map that contains all ingredients
    private Map<String, IngredientStat> ingredientsUsed;

    // Is error present?
    private boolean error;

    /**
     * Empty constructor
     */
    public IngredientStatistics() {}

    /**
     * Load class content from the shared preferences
     * @param context     application context
     * @param firebaseUser current firebase user
     */
    public IngredientStatistics(Context context, FirebaseUser firebaseUser) {

        // Without a context or user nothing is read. error is set and the map starts empty, so
        // later calls can still add to it.
        if (context == null || firebaseUser == null) {
            error = true;
            initializeClass();
            return;
        }

        SharedPreferences prefs;
        // The file name carries firebaseUser.getUid(), so each user gets its own store; an
        // anonymous user's name has no suffix, as saveClass writes it. Mode 0 is
        // Context.MODE_PRIVATE.
        prefs = context.getSharedPreferences("com.elvivex.veganizeit.shared_user_shopping_statistics" +
                        (firebaseUser.isAnonymous() ? "" : "." + firebaseUser.getUid()) + ".xml",
                0);

        String encodedstats = prefs.getString("com.elvivex.veganizeit.string_extra", null);
        // A missing value or a raw "-1" counts as an error. The map still starts empty, so later
        // calls do not meet a null map.
        if (encodedstats == null || encodedstats.equalsIgnoreCase("-1")) {
            error = true;
            initializeClass();
            return;
        }

        // Flag 0 is Base64.DEFAULT, as in saveClass. Both the decoding here and the encoding there
        // use the platform default charset for the string.
        byte[] decoded = Base64.decode(encodedstats, 0);
        String jsonstring = new String(decoded);
        // A failure here or inside initializeClass(JSONObject) sets error and leaves an empty map.
        try {
            JSONObject jobject = new JSONObject(jsonstring);
            initializeClass(jobject);
        } catch (JSONException e) {
            error = true;
            initializeClass();
        }
    }

    /**
     * Constructor
     * @param empty true to initialize with default values
     */
    public IngredientStatistics(boolean empty) {
        // With false the map stays null, as with the no-argument constructor. add, remove and
        // toJSON then need setIngredientsUsed first.
        if (empty) {
            initializeClass();
        }
    }

    /**
     * Initialize class with default values
     */
    private void initializeClass() {
        ingredientsUsed = new HashMap<>();
    }

    /**
     * Initialize class with values contained in a JSONObject
     * @param jobject JSONObject that contains all default values
     */
    private void initializeClass(JSONObject jobject) {
        // Each top-level key is an ingredient key whose value is one stat object, the shape toJSON
        // writes. A value that is not an object clears every entry read so far.
        ingredientsUsed = new HashMap<>();
        try {
            Iterator iterator = jobject.keys();
            while (iterator.hasNext()) {
                String ingredient = (String) iterator.next();
                IngredientStat istat = new IngredientStat(jobject.getJSONObject(ingredient));
                ingredientsUsed.put(ingredient, istat);
            }
        } catch (JSONException e) {
            error = true;
            initializeClass();
        }
    }

    /**
     * Add a new ingredient from a specified food item
     * @param key        container key value
     * @param unity      unit identifier
     * @param quantity   quantity that was added
     * @param fooditem   food item to retrieve information
     */
    public void addIngredient(String key, int unity, double quantity, FoodItem fooditem) {
        // A matching unity is added as given. Otherwise the amount is converted first: unity 0
        // scales by the food's mean weight, and other units go through solidGrams or liquidMl by
        // state. The converted amount is added to whatever unit the entry holds. This overload
        // never changes the sample count of an existing entry.
        if (ingredientsUsed.containsKey(key)) {
            IngredientStat ingredientStat = ingredientsUsed.get(key);
            if (unity == ingredientStat.getUnity())  {
                ingredientStat.addQuantity(quantity);
            } else  {
                if (unity == 0) {
                    ingredientStat.addQuantity(quantity * fooditem.getMeanweight());
                } else if (fooditem.getState().equalsIgnoreCase("solide")) {
                    ingredientStat.addQuantity(quantity * (CountryCodes.solidGrams[unity]));
                } else {
                    ingredientStat.addQuantity(quantity * (CountryCodes.liquidMl[unity]));
                }
            }
            ingredientsUsed.put(key, ingredientStat);
        }

        else {

            // New entries start with one sample. Only unity 4 for solids and 8 for others are
            // stored as given; every other unity is converted, so new entries always hold 4
            // (solid) or 8 (other). E.g. 3 of unity 0 with mean weight 50 stores 150 under unity 4
            // for a solid.
            if (unity == 4 && fooditem.getState().equalsIgnoreCase("solide")) {
                IngredientStat ingredientStat = new IngredientStat(1, quantity, unity);
                ingredientsUsed.put(key, ingredientStat);
            } else if (unity == 8 && !fooditem.getState().equalsIgnoreCase("solide")) {
                IngredientStat ingredientStat = new IngredientStat(1, quantity, unity);
                ingredientsUsed.put(key, ingredientStat);
            } else {

                if (unity == 0) {
                    if (fooditem.getState().equalsIgnoreCase("solide")) {
                        IngredientStat ingredientStat = new IngredientStat(1, quantity * fooditem.getMeanweight(), 4);
                        ingredientsUsed.put(key, ingredientStat);
                    } else {
                        IngredientStat ingredientStat = new IngredientStat(1, quantity * fooditem.getMeanweight(), 8);
                        ingredientsUsed.put(key, ingredientStat);
                    }
                } else if (fooditem.getState().equalsIgnoreCase("solide")) {
                    double solidquantity = quantity * CountryCodes.solidGrams[unity];
                    IngredientStat ingredientStat = new IngredientStat(1, solidquantity, 4);
                    ingredientsUsed.put(key, ingredientStat);
                } else {
                    double liquidquantity = quantity * CountryCodes.liquidMl[unity];
                    IngredientStat ingredientStat = new IngredientStat(1, liquidquantity, 8);
                    ingredientsUsed.put(key, ingredientStat);
                }
            }
        }
    }

    /**
     * Add a new or increase a sample for an existing ingredient
     * @param key        container key
     * @param unity      unit identifier
     * @param quantity   quantity that was added
     * @param fooditem   food item to retrieve information
     * @param addsample  true when adding a complete sample, otherwise false
     */
    public void addIngredient(String key, int unity, double quantity, FoodItem fooditem, boolean addsample) {
        // Same conversion as the four-argument version. With addsample the sample count rises by
        // one along with the quantity; otherwise only the quantity grows.
        if (ingredientsUsed.containsKey(key)) {
            IngredientStat ingredientStat = ingredientsUsed.get(key);
            if (unity == ingredientStat.getUnity())  {
                if (addsample) {
                    ingredientStat.addSample(quantity);
                } else {
                    ingredientStat.addQuantity(quantity);
                }
            } else  {
                if (unity == 0) {
                    if (addsample) {
                        ingredientStat.addSample(quantity * fooditem.getMeanweight());
                    } else {
                        ingredientStat.addQuantity(quantity * fooditem.getMeanweight());
                    }
                } else if (fooditem.getState().equalsIgnoreCase("solide")) {
                    if (addsample) {
                        ingredientStat.addSample(quantity * (CountryCodes.solidGrams[unity]));
                    } else {
                        ingredientStat.addQuantity(quantity * (CountryCodes.solidGrams[unity]));
                    }
                } else {
                    if (addsample) {
                        ingredientStat.addSample(quantity * (CountryCodes.liquidMl[unity]));
                    } else {
                        ingredientStat.addQuantity(quantity * (CountryCodes.liquidMl[unity]));
                    }
                }
            }
            ingredientsUsed.put(key, ingredientStat);
        }

        else {

            // New entries are built as in the four-argument version, with one sample whether or
            // not addsample is set.
            if (unity == 4 && fooditem.getState().equalsIgnoreCase("solide")) {
                IngredientStat ingredientStat = new IngredientStat(1, quantity, unity);
                ingredientsUsed.put(key, ingredientStat);
            } else if (unity == 8 && !fooditem.getState().equalsIgnoreCase("solide")) {
                IngredientStat ingredientStat = new IngredientStat(1, quantity, unity);
                ingredientsUsed.put(key, ingredientStat);
            } else {

                if (unity == 0) {
                    if (fooditem.getState().equalsIgnoreCase("solide")) {
                        IngredientStat ingredientStat = new IngredientStat(1, quantity * fooditem.getMeanweight(), 4);
                        ingredientsUsed.put(key, ingredientStat);
                    } else {
                        IngredientStat ingredientStat = new IngredientStat(1, quantity * fooditem.getMeanweight(), 8);
                        ingredientsUsed.put(key, ingredientStat);
                    }
                } else if (fooditem.getState().equalsIgnoreCase("solide")) {
                    double solidquantity = quantity * CountryCodes.solidGrams[unity];
                    IngredientStat ingredientStat = new IngredientStat(1, solidquantity, 4);
                    ingredientsUsed.put(key, ingredientStat);
                } else {
                    double liquidquantity = quantity * CountryCodes.liquidMl[unity];
                    IngredientStat ingredientStat = new IngredientStat(1, liquidquantity, 8);
                    ingredientsUsed.put(key, ingredientStat);
                }
            }
        }
    }

    /**
     * Add a new ingredient
     * @param key              container key
     * @param ingredientStat   Ingredient stats
     */
    public void addIngredient(String key, IngredientStat ingredientStat) {
        ingredientsUsed.put(key, ingredientStat);
    }

    /**
     * Get map that contains all ingredients stats
     * @return map containing ingredients stats
     */
    public Map<String, IngredientStat> getIngredientsUsed() {
        return ingredientsUsed;
    }

    /**
     * Is there any error present?
     * @return true when error is present, otherwise false
     */
    public boolean isError() {
        return error;
    }

    /**
     * Remove specified quantity of a specific ingredient
     * @param key        container key
     * @param unity      unit identifier
     * @param quantity   quantity to remove
     * @param fooditem   food item to retrieve information
     */
    public void removeIngredient(String key, int unity, double quantity, FoodItem fooditem) {
        // Unknown keys are ignored. Amounts are converted as in addIngredient before they are
        // subtracted.
        IngredientStat ingredientStat;
        if (ingredientsUsed.containsKey(key)) {
            ingredientStat = ingredientsUsed.get(key);
            if (unity == ingredientStat.getUnity())  {
                ingredientStat.removeQuantity(quantity);
            } else  {
                if (unity == 0) {
                    ingredientStat.removeQuantity(quantity * fooditem.getMeanweight());
                } else if (fooditem.getState().equalsIgnoreCase("solide")) {
                    ingredientStat.removeQuantity(quantity * (CountryCodes.solidGrams[unity]));
                } else {
                    ingredientStat.removeQuantity(quantity * (CountryCodes.liquidMl[unity]));
                }
            }
            boolean removeingredient = false;
            // The entry is dropped once samples or quantity reach zero or below, e.g. removing 200
            // from 150 leaves -50 and deletes it. This overload never touches samples, so only the
            // quantity can trigger removal.
            if (ingredientStat.getSamples() <= 0 || ingredientStat.getQuantity() <= 0.0) {
                removeingredient = true;
            }
            if (removeingredient) {
                ingredientsUsed.remove(key);
            } else {
                ingredientsUsed.put(key, ingredientStat);
            }
        }
    }

    /**
     * Decrease specified ingredient and if required remove it from the container
     * @param key        container key
     * @param unity      unit identifier
     * @param quantity   quantity to remove
     * @param fooditem   food item to retrieve information
     * @param removesample   true when removing a complete sample, otherwise false
     */
    public void removeIngredient(String key, int unity, double quantity, FoodItem fooditem, boolean removesample) {
        IngredientStat ingredientStat;
        if (ingredientsUsed.containsKey(key)) {
            ingredientStat = ingredientsUsed.get(key);
            if (unity == ingredientStat.getUnity())  {
                if (removesample) {
                    ingredientStat.removeSample(quantity);
                } else {
                    ingredientStat.removeQuantity(quantity);
                }
            } else  {
                if (unity == 0) {
                    if (removesample) {
                        ingredientStat.removeSample(quantity * fooditem.getMeanweight());
                    } else {
                        ingredientStat.removeQuantity(quantity * fooditem.getMeanweight());
                    }
                } else if (fooditem.getState().equalsIgnoreCase("solide")) {
                    if (removesample) {
                        ingredientStat.removeSample(quantity * (CountryCodes.solidGrams[unity]));
                    } else {
                        ingredientStat.removeQuantity(quantity * (CountryCodes.solidGrams[unity]));
                    }
                } else {
                    if (removesample) {
                        ingredientStat.removeSample(quantity * (CountryCodes.liquidMl[unity]));
                    } else {
                        ingredientStat.removeQuantity(quantity * (CountryCodes.liquidMl[unity]));
                    }
                }
            }
            // With removesample one call can delete an entry: one sample drops to 0 and the entry
            // goes even if quantity remains.
            boolean removeingredient = false;
            if (ingredientStat.getSamples() <= 0 || ingredientStat.getQuantity() <= 0.0) {
                removeingredient = true;
            }
            if (removeingredient) {
                ingredientsUsed.remove(key);
            } else {
                ingredientsUsed.put(key, ingredientStat);
            }
        }
    }

    /**
     * Reset statistics for all ingredients
     */
    public void resetStatistics() {
        this.ingredientsUsed = new HashMap<>();
    }

    /**
     * Retrieve specified IngredientStat
     * @param key container key
     * @return specified ingredient stat
     */
    public IngredientStat retrieveIngredientStats(String key) {
        return ingredientsUsed.get(key);
    }

    /**
     * Retrieve a list that contains all ingredients keys
     * @return list that contains all keys
     */
    public ArrayList<String> retrieveIngredientsKeys() {
        // The returned list is a copy, unlike getIngredientsUsed, which returns the live map.
        return new ArrayList<>(ingredientsUsed.keySet());
    }

    /**
     * Save class content to the shared preferences
     * @param context          application context
     * @param currentUser      current firebase user
     */
    public void saveClass(Context context, FirebaseUser currentUser) {

        SharedPreferences prefs;
        // A null user, or one whose isAnonymous() is true, writes to the name without a user suffix.
        // Otherwise the suffix uses currentUser.getUid(), as the loading constructor does.
        if (currentUser == null || currentUser.isAnonymous()) {
            prefs = context.getSharedPreferences("com.elvivex.veganizeit.shared_user_shopping_statistics" + ".xml", Context.MODE_PRIVATE);
        } else {
            prefs = context.getSharedPreferences("com.elvivex.veganizeit.shared_user_shopping_statistics" + "." +
                            currentUser.getUid() + ".xml",
                    0);
        }

        SharedPreferences.Editor prefseditor;
        prefseditor = prefs.edit();
        // If toJSON fails, toString gives "-1", and that text is what gets encoded and stored.
        String contentstring = this.toString();
        String encodedcontent = Base64.encodeToString(contentstring.getBytes(), 0);
        prefseditor.putString("com.elvivex.veganizeit.string_extra", encodedcontent);

        // commit writes synchronously and reports failure. apply then writes again asynchronously,
        // without a result.
        if (!prefseditor.commit()) {
            prefseditor.apply();
        }
    }

    /**
     * Set error
     * @param error true when error is present, otherwise false
     */
    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * Set map that contains all ingredients stats
     * @param ingredientsUsed map containing ingredients stats
     */
    public void setIngredientsUsed(Map<String, IngredientStat> ingredientsUsed) {
        this.ingredientsUsed = ingredientsUsed;
    }

    /**
     * Transform current class into its correspondent JSONObject representation
     * @return JSONObject with every ingredient stat stored under its key
     * @throws JSONException
     */
    public JSONObject toJSON() throws JSONException {

        // Needs a non-null map. Each entry is stored under its key, the shape
        // initializeClass(JSONObject) reads back.
        Set<String> keys = ingredientsUsed.keySet();
        JSONObject statistics = new JSONObject();
        for (String key : keys) {
            IngredientStat istat = ingredientsUsed.get(key);
            statistics.put(key, istat.toJSON());
        }

        return statistics;
    }

    /**
     * Transform current class into its correspondent String representation
     * @return String that contain all class information
     */
    @Override
    public String toString() {
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            return "-1";
        }
    }

}
