/*
 * Keeps a user's accumulated nutrient totals in a NutrientTotals object and stores them in shared
 * preferences as Base64-encoded JSON under a single key. The Context constructor loads that entry
 * and saveClass writes it. The add, modify and remove methods pass straight through to
 * NutrientTotals with the same arguments, so totals change only in memory until saveClass is
 * called. The error flag records that stored or supplied data could not be used and defaults were
 * substituted.
 */
package com.elvivex.veganizeit.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStatistics {

    private NutrientTotals nutrients;

    private boolean error;

    public UserStatistics() {
    }

    /**
     * Uses the shared statistics file when firebaseUser is null or isAnonymous() returns true, and otherwise
     * a file named with getUid(). saveClass makes the same choice, so change both together.
     */
    public UserStatistics(Context context, com.google.firebase.auth.FirebaseUser firebaseUser) {
        SharedPreferences sharedPreferences;
        String saveStatistics;
        if (firebaseUser == null || firebaseUser.isAnonymous()) {
            sharedPreferences = context.getSharedPreferences("com.elvivex.veganizeit.shared_user_statistics.xml", Context.MODE_PRIVATE);
            saveStatistics = sharedPreferences.getString("com.elvivex.veganizeit.string_extra", null);
        } else {
            String userStaticsShrnam = "com.elvivex.veganizeit.shared_user_statistics." + firebaseUser.getUid() +".xml";
            sharedPreferences = context.getSharedPreferences(userStaticsShrnam, Context.MODE_PRIVATE);
            saveStatistics = sharedPreferences.getString("com.elvivex.veganizeit.string_extra", null);
        }
        // A failed toString is saved as the encoded form of "-1", which passes this check, decodes
        // to "-1" and fails JSON parsing, so that case also ends with error set.
        if (saveStatistics != null && !saveStatistics.equalsIgnoreCase("-1")) {
            saveStatistics = new String(Base64.decode(saveStatistics, Base64.DEFAULT));
            try {
                JSONObject results = new JSONObject(saveStatistics);
                initializeClass(results);
            } catch (JSONException e) {
                error = true;
                initializeClass();
            }
        } else {
            // An absent entry, as before any save to this file, is flagged as an error too, so
            // isError() does not separate it from unreadable data.
            error = true;
            initializeClass();
        }
    }

    /**
     * error keeps its default false unless the nutrients key is missing or not an object.
     */
    public UserStatistics (JSONObject jsonObject) {
        initializeClass(jsonObject);
    }

    /**
     * With false, nutrients stays null, as with the no-arg constructor. setNutrients must supply a
     * value before the delegating methods, toJSON or saveClass are used.
     */
    public UserStatistics (boolean status) {
        if (status) {
            initializeClass();
        }
    }

    /**
     * Replaces nutrients with a NutrientTotals from its true-flag constructor, discarding any
     * earlier value.
     */
    private void initializeClass() {
        nutrients = new NutrientTotals(true);
    }

    private void initializeClass(JSONObject jsonObject) {
        try {
            nutrients = new NutrientTotals(jsonObject.getJSONObject("nutrients"));
        } catch (JSONException e) {
            error = true;
            initializeClass();
        }
    }

    /**
     * Delegates without a null check, so nutrients must already be set; the same holds for the
     * modify and remove methods.
     */
    public void addNutientsValue(MealNutrients mealNutrients, long nbCookedAndFavorite) {
        nutrients.addNutientsValue(mealNutrients, nbCookedAndFavorite);
    }

    public NutrientTotals getNutrients() {
        return nutrients;
    }

    public boolean isError() {
        return error;
    }

    public void modifyNutrientsValue(MealNutrients oldValue, MealNutrients newValue, long nbCookedAndFavorite) {
        nutrients.modifyNutrientsValue(oldValue,newValue,nbCookedAndFavorite);
    }

    public void removeNutrientsValue(MealNutrients mealNutrients, long nbCookedAndFavorite) {
        nutrients.removeNutrientsValue(mealNutrients,nbCookedAndFavorite);
    }

    /**
     * Picks the file by the same null-or-anonymous test as the loading constructor, so a value
     * saved under one user is read back only for that user.
     */
    public void saveClass(Context context, com.google.firebase.auth.FirebaseUser firebaseUser){
        SharedPreferences sharedPreferences;
        if (firebaseUser == null || firebaseUser.isAnonymous()) {
            sharedPreferences = context.getSharedPreferences("com.elvivex.veganizeit.shared_user_statistics.xml", Context.MODE_PRIVATE);
        } else {
            String userStaticsShrnam = "com.elvivex.veganizeit.shared_user_statistics." + firebaseUser.getUid() +".xml";
            sharedPreferences = context.getSharedPreferences(userStaticsShrnam, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.elvivex.veganizeit.string_extra", Base64.encodeToString(this.toString().getBytes(),Base64.DEFAULT));
        // A false result from commit triggers apply as a second, asynchronous attempt.
        if (!editor.commit()) editor.apply();
    }

    /**
     * Only this setter can clear the flag; the loading paths only ever set it to true.
     */
    public void setError(boolean error) {
        this.error = error;
    }

    public void setNutrients(NutrientTotals nutrients) {
        this.nutrients = nutrients;
    }

    public JSONObject toJSON() throws JSONException{
        JSONObject jsonObject = new JSONObject();
        // Throws NullPointerException rather than JSONException when nutrients is null, so
        // toString's catch does not cover that case.
        jsonObject.put("nutrients",nutrients.toJSON());
        return jsonObject;
    }

    @Override
    public String toString(){
        try {
            return this.toJSON().toString();
        } catch (JSONException e) {
            return "-1";
        }
    }
}
