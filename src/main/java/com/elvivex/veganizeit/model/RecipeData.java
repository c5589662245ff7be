package com.elvivex.veganizeit.model;

import java.util.Map;

import org.json.JSONObject;

import com.elvivex.veganizeit.base.JsonModel;

/**
 * Partial Recipe object: Includes only the recipe main information. The whole Recipe
 *                        information, including the detailed recipe preparation steps,
 *                        is included in the FullRecipe class.
 */
public class RecipeData extends JsonModel{

    /**
     * Has no step count, description or steps. FullRecipe takes those from a RecipeDraft or starts
     * them empty.
     */
    private boolean isAdmin;
    private int photoversion;
    private int servings;
    private long timestamp;
    private String thumbnail;
    private String fullsize;
    private String sourceUrl;
    private String usersource;
    private LocalizedText recipename;
    /**
     * A FullRecipe built from this object keeps these same map instances, so edits through either one
     * show in both.
     */
    private Map<String, Double> ingredientsquantity; //key: ingredient key, value: quantity
    private Map<String, Integer> ingredientsunity; //key: ingredient key, value: unit index of quantity
    private Map<String, Long> categories; //key: category key
    private Map<String, Long> tags;   //key: tag key


    /**
     * This constructor sets nothing itself. retrieveCategory needs categories to be non-null
     * before it is called.
     */
    public RecipeData() {
    }

    public RecipeData(boolean createObjectMap) {
        super(createObjectMap);
    }

    public RecipeData(Map<String,Object> map) {
        super(map);
    }

    public RecipeData(String jsonString) {
        super(jsonString);
    }

    public RecipeData(JSONObject jsonObject) {
        super(jsonObject);
    }


    public boolean isAdmin() { return isAdmin; }

    public int getPhotoversion() { return photoversion;}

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
     * True for any key present, whatever value it maps to.
     */
    public boolean retrieveCategory(String key){
        return categories.containsKey(key);
    }


    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public void setPhotoversion(int photoversion) { this.photoversion = photoversion; }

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

    public void setIngredientsquantity(Map<String, Double> ingredientsquantity) { this.ingredientsquantity = ingredientsquantity; }

    public void setIngredientsunity(Map<String, Integer> ingredientsunity) { this.ingredientsunity = ingredientsunity; }

    public void setCategories(Map<String, Long> categories) {
        this.categories = categories;
    }

    public void setTags(Map<String, Long> tags) {
        this.tags = tags;
    }


}
