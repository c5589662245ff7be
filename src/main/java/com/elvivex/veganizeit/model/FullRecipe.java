/*
 * Joins a published recipe's data with a localized description and eight-slot preparation steps,
 * and converts the whole to and from JSON. It can be built empty, from a RecipeData alone (no
 * steps yet), from a RecipeData plus a RecipeDraft, or from a JSON object or string that uses the
 * same keys toJSON writes. The ingredient quantity and unit maps are paired by ingredient key:
 * reading and writing both walk the quantity keys and look up the unit under the same key. Steps
 * are reached by zero-based index through retrieveStepIndex, and retriveStepIndexLocale narrows
 * one step to a single language.
 */
package com.elvivex.veganizeit.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * full Recipe object: Includes the recipe info from RecipeData, but also includes
 *                     the full preparation steps.
 */

public class FullRecipe {
    /**
     * The quantity and unit maps share their keys. Both JSON directions iterate the quantity keys
     * and fetch the unit for each, so a key found only in the unit map is never written.
     */
    private Map<String, Double> ingredientsquantity; //key: ingredient key, value: quantity
    private Map<String, Integer> ingredientsunity; //key: ingredient key, value: unit index of quantity
    /**
     * Only key presence is queried, by retrieveCategory. The Long values are carried through JSON
     * unchanged, as are those of tags.
     */
    private Map<String, Long> categories; //key: category key
    private Map<String, Long> tags;   //key: tag key

    private boolean isAdmin;
    private int photoversion;
    /**
     * Not checked by retrieveStepIndex. The steps object has eight slots whatever this count
     * holds.
     */
    private int stepnumber;  //number of steps
    private int servings;
    private long timestamp;
    private String thumbnail;
    private String fullsize;
    private String sourceUrl;
    private String usersource;
    private LocalizedText recipename;
    private LocalizedText description;
    private RecipeSteps steps;


    /**
     * Only the four maps are created here. The strings, recipename, description and steps stay
     * null and the numbers stay zero until set.
     */
    public FullRecipe() {
        ingredientsquantity =  new HashMap<String, Double>();
        ingredientsunity =  new HashMap<String, Integer>();
        categories =  new HashMap<String, Long>();
        tags =  new HashMap<String, Long>();
    }

    //constructor to transform a recipe public into a FullRecipe
    public FullRecipe(RecipeData recipe) {
        // Every value here is taken as the reference that recipe's getter returns. The four maps
        // at the end are therefore the recipe's own instances, and a change made through either
        // object shows in both.
        isAdmin = recipe.isAdmin();
        photoversion = recipe.getPhotoversion();
        // Zero because no draft supplies steps. The description and steps objects start new and
        // empty.
        stepnumber = 0;
        servings = recipe.getServings();
        timestamp = recipe.getTimestamp();
        thumbnail = recipe.getThumbnail();
        fullsize = recipe.getFullsize();
        sourceUrl = recipe.getSourceUrl();
        usersource = recipe.getUsersource();
        recipename = recipe.getRecipename();

        //new entries
        description = new LocalizedText();
        steps = new RecipeSteps();

        ingredientsquantity = recipe.getIngredientsquantity();
        ingredientsunity = recipe.getIngredientsunity();
        categories = recipe.getCategories();
        tags = recipe.getTags();
    }

    //constructor to transform a recipe publish plus a recipe draft into a Full Recipe object
    public FullRecipe(RecipeData recipe, RecipeDraft draft) {
        // Published fields come from recipe, and the step count, description and steps come from
        // draft, all by reference.
        isAdmin = recipe.isAdmin();
        photoversion = recipe.getPhotoversion();
        stepnumber = draft.getStepnumber();
        servings = recipe.getServings();
        timestamp = recipe.getTimestamp();
        thumbnail = recipe.getThumbnail();
        fullsize = recipe.getFullsize();
        sourceUrl = recipe.getSourceUrl();
        usersource = recipe.getUsersource();
        recipename = recipe.getRecipename();
        description = draft.getDescription();
        steps = draft.getSteps();
        ingredientsquantity = recipe.getIngredientsquantity();
        ingredientsunity = recipe.getIngredientsunity();
        categories = recipe.getCategories();
        tags = recipe.getTags();
    }


    /**
     * Parses the text and hands the result to the JSONObject constructor, so malformed text also
     * surfaces as JSONException.
     */
    public FullRecipe(String jsonSerialized) throws JSONException {
        this(new JSONObject(jsonSerialized));
    }

    /**
     * Every key that toJSON writes is required here. A missing key or a value of the wrong type
     * makes the matching getX call throw JSONException.
     */
    public FullRecipe(JSONObject jsonObject) throws JSONException {
        isAdmin = jsonObject.getBoolean("isAdmin");
        photoversion = jsonObject.getInt("photoversion");
        stepnumber = jsonObject.getInt("stepnumber");
        servings = jsonObject.getInt("servings");
        timestamp = jsonObject.getLong("timestamp");
        thumbnail = jsonObject.getString("thumbnail");
        fullsize = jsonObject.getString("fullsize");
        sourceUrl = jsonObject.getString("sourceUrl");
        usersource = jsonObject.getString("usersource");

        recipename = new LocalizedText(jsonObject.getJSONObject("recipename"));
        description = new LocalizedText(jsonObject.getJSONObject("description"));
        steps = new RecipeSteps(jsonObject.getJSONObject("steps"));

        // New maps are created here, unlike in the RecipeData constructors, so nothing is shared
        // with the parsed input.
        ingredientsquantity = new HashMap<>();
        ingredientsunity = new HashMap<>();
        categories = new HashMap<>();
        tags = new HashMap<>();

        JSONObject ingredientsquantityJObj = jsonObject.getJSONObject("ingredientsquantity");
        JSONObject ingredientsunityJObj = jsonObject.getJSONObject("ingredientsunity");
        JSONObject categoriesJObj = jsonObject.getJSONObject("categories");
        JSONObject tagsJObj = jsonObject.getJSONObject("tags");

        Iterator<String> ingredientQuantityKeys = ingredientsquantityJObj.keys();
        Iterator<String> categoriesKeys = categoriesJObj.keys();
        Iterator<String> tagsKeys = tagsJObj.keys();

        // Units are looked up by the quantity keys. Every key in "ingredientsquantity" must also
        // appear in "ingredientsunity", or getInt throws. Extra keys in the unit object are
        // ignored.
        while (ingredientQuantityKeys.hasNext()) {
            String key = ingredientQuantityKeys.next();
            ingredientsquantity.put(key, ingredientsquantityJObj.getDouble(key));
            ingredientsunity.put(key, ingredientsunityJObj.getInt(key));
        }

        while (categoriesKeys.hasNext()) {
            String key = categoriesKeys.next();
            categories.put(key, categoriesJObj.getLong(key));
        }

        while (tagsKeys.hasNext()) {
            String key = tagsKeys.next();
            tags.put(key, tagsJObj.getLong(key));
        }
    }

    public boolean isAdmin() { return isAdmin; }

    public int getPhotoversion() { return photoversion;}

    public int getStepnumber() { return stepnumber; }

    public int getServings() { return servings;  }

    public long getTimestamp() {
        return timestamp;
    }

    public String getThumbnail() { return thumbnail; }

    public String getFullsize() { return fullsize; }

    public String getSourceUrl() { return sourceUrl; }

    public String getUsersource() { return usersource;  }

    public LocalizedText getRecipename() {
        return recipename;
    }

    public LocalizedText getDescription() { return description; }

    public RecipeSteps getSteps() { return steps; }

    public Map<String, Double> getIngredientsquantity() {
        return ingredientsquantity;
    }

    public Map<String, Integer> getIngredientsunity() { return ingredientsunity; }

    public Map<String, Long> getCategories() {
        return categories;
    }

    public Map<String, Long> getTags() {
        return tags;
    }

    /**
     * True when the key is present, whatever Long value it maps to.
     */
    public boolean retrieveCategory(String key){
        return categories.containsKey(key);
    }

    //method to retrieve values using step's index
    public LocalizedText retrieveStepIndex(int index){
        // Zero-based: index 0 gives step1, index 3 gives step4 and index 7 gives step8.
        LocalizedText step;
        switch (index){
            case 0:
                step = steps.getStep1();
                break;
            case 1:
                step = steps.getStep2();
                break;
            case 2:
                step = steps.getStep3();
                break;
            case 3:
                step = steps.getStep4();
                break;
            case 4:
                step = steps.getStep5();
                break;
            case 5:
                step = steps.getStep6();
                break;
            case 6:
                step = steps.getStep7();
                break;
            case 7:
                step = steps.getStep8();
                break;
            // Any other index, negative or above 7, also yields step8. For example, 9 and -1 both
            // return the same slot as 7.
            default:
                step = steps.getStep8();
                break;
        }
        return step;
    }

    //method to retrieve the locale value for a given index
    public String retriveStepIndexLocale(int index, String languageCode){
        // Throws NullPointerException when the chosen slot is null, as it is for an index into a
        // RecipeSteps built with no slots filled.
        LocalizedText step = retrieveStepIndex(index);
        return  step.retrieveLocaleValue(languageCode);
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public void setPhotoversion(int photoversion) { this.photoversion = photoversion; }

    public void setStepnumber(int stepnumber) { this.stepnumber = stepnumber;  }

    public void setServings(int servings) { this.servings = servings; }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }

    public void setFullsize(String fullsize) { this.fullsize = fullsize; }

    public void setSourceUrl(String sourceUrl) { this.sourceUrl = sourceUrl; }

    public void setUsersource(String usersource) { this.usersource = usersource; }

    public void setRecipename(LocalizedText recipename) {
        this.recipename = recipename;
    }

    public void setDescription(LocalizedText description) { this.description = description; }

    public void setSteps(RecipeSteps steps) { this.steps = steps; }

    public void setIngredientsquantity(Map<String, Double> ingredientsquantity) { this.ingredientsquantity = ingredientsquantity; }

    public void setIngredientsunity(Map<String, Integer> ingredientsunity) { this.ingredientsunity = ingredientsunity; }

    public void setCategories(Map<String, Long> categories) {
        this.categories = categories;
    }

    public void setTags(Map<String, Long> tags) {
        this.tags = tags;
    }


    /**
     * Writes exactly the keys the JSONObject constructor reads, so the output can rebuild an
     * equivalent recipe. recipename, description and steps are serialized by their own toJSON, so
     * each must be non-null.
     */
    public JSONObject toJSON() throws JSONException {
        final JSONObject jsonObject = new JSONObject();

        jsonObject.put("isAdmin", isAdmin);
        jsonObject.put("photoversion", photoversion);
        jsonObject.put("stepnumber", stepnumber);
        jsonObject.put("servings", servings);
        jsonObject.put("timestamp", timestamp);
        jsonObject.put("thumbnail", thumbnail);
        jsonObject.put("fullsize", fullsize);
        jsonObject.put("sourceUrl", sourceUrl);
        jsonObject.put("usersource", usersource);

        jsonObject.put("recipename", recipename.toJSON());
        jsonObject.put("description", description.toJSON());
        jsonObject.put("steps", steps.toJSON());

        JSONObject ingredientQuantityJO = new JSONObject();
        JSONObject ingredientUnityJO = new JSONObject();
        JSONObject categoriesJO = new JSONObject();
        JSONObject tagsJO = new JSONObject();

        // Unit entries are written only for keys of the quantity map, which matches the reading
        // side.
        for (String key : ingredientsquantity.keySet() ){
            ingredientQuantityJO.put(key,ingredientsquantity.get(key));
            ingredientUnityJO.put(key, ingredientsunity.get(key));
        }
        jsonObject.put("ingredientsquantity", ingredientQuantityJO);
        jsonObject.put("ingredientsunity", ingredientUnityJO);

        for (String key : categories.keySet() ){
            categoriesJO.put(key,categories.get(key));
        }
        jsonObject.put("categories", categoriesJO);

        for (String key : tags.keySet() ){
            tagsJO.put(key,tags.get(key));
        }
        jsonObject.put("tags", tagsJO);

        return jsonObject;

    }

    /**
     * On JSONException this returns the text "-1" instead of throwing, so callers must check for
     * that value.
     */
    @Override
    public String toString() {
        try {
            return toJSON().toString();
        } catch (JSONException e){
            return "-1";
        }
    }


}
