/*
 * Public profile summary of a user: nickname, photo URL, description, four recipe counts kept as
 * strings and an integer image version. The JSONObject constructor fills each field separately, so
 * absent keys get defaults one at a time, and it never throws. toJSON writes the same keys back.
 */
package com.elvivex.veganizeit.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
    public String nickname;
    public String photoUrl;
    public String description;
    public String nbRecipesCreated;
    public String nbRecipesCooked;
    public String nbRecipesFavorites;
    public String nbRecipesLovedByOthers;
    public int profileimageversion;

    public UserProfile() {
    }

    /**
     * Only text that is not a JSON object throws here; problems with individual fields are handled
     * by the delegated constructor.
     */
    public UserProfile(String json)throws JSONException{
        this(new JSONObject(json));
    }

    public UserProfile(String nickname, String photoUrl, String description, String nbRecipesCreated, String nbRecipesCooked, String nbRecipesFavorites, String nbRecipesLovedByOthers,int profileimageversion) {
        this.nickname = nickname;
        this.photoUrl = photoUrl;
        this.description = description;
        this.nbRecipesCreated = nbRecipesCreated;
        this.nbRecipesCooked = nbRecipesCooked;
        this.nbRecipesFavorites = nbRecipesFavorites;
        this.nbRecipesLovedByOthers = nbRecipesLovedByOthers;
        this.profileimageversion = profileimageversion;
    }

    public UserProfile(JSONObject jsonObject) {
        try {
            // isNull is true both for an absent key and for a JSON null value, so either case
            // takes the default instead of reaching getString.
            if (!jsonObject.isNull("nickname")){
                this.nickname = jsonObject.getString("nickname");
            }
            else{
                this.nickname = "user";
            }
            if (!jsonObject.isNull("photoUrl")){
                this.photoUrl = jsonObject.getString("photoUrl");
            }
            else{
                this.photoUrl = "";
            }
            if (!jsonObject.isNull("description")) {
                this.description = jsonObject.getString("description");
            }
            else{
                this.description = "";
            }
            if (!jsonObject.isNull("nbRecipesCreated")) {
                this.nbRecipesCreated = jsonObject.getString("nbRecipesCreated");
            }
            else{
                this.nbRecipesCreated = "0";
            }
            if (!jsonObject.isNull("nbRecipesCooked")) {
                this.nbRecipesCooked = jsonObject.getString("nbRecipesCooked");
            }
            else{
                this.nbRecipesCooked = "0";
            }
            if (!jsonObject.isNull("nbRecipesFavorites")) {
                this.nbRecipesFavorites = jsonObject.getString("nbRecipesFavorites");
            }
            else{
                this.nbRecipesFavorites = "0";
            }
            if (!jsonObject.isNull("nbRecipesLovedByOthers")) {
                this.nbRecipesLovedByOthers = jsonObject.getString("nbRecipesLovedByOthers");
            }
            else{
                this.nbRecipesLovedByOthers = "0";
            }
            // When absent, the image version defaults to 1, not 0.
            if (!jsonObject.isNull("profileimageversion")) {
                this.profileimageversion = jsonObject.getInt("profileimageversion");
            }
            else{
                this.profileimageversion = 1;
            }
        } catch (JSONException e) {
            this.nickname = "user";
            this.photoUrl = "";
            this.description = "";
            this.nbRecipesCreated = "0";
            this.nbRecipesCooked = "0";
            this.nbRecipesFavorites = "0";
            this.nbRecipesLovedByOthers = "0";
            this.profileimageversion = 1;
        }
    }

    /**
     * The no-arg constructor leaves the strings null and the version 0. put drops null values, so
     * that JSON reads back with the default strings while the version stays 0.
     */
    public JSONObject toJSON()throws JSONException{
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("nickname",this.nickname);
        jsonObject.put("photoUrl",this.photoUrl);
        jsonObject.put("description",this.description);
        jsonObject.put("nbRecipesCreated",this.nbRecipesCreated);
        jsonObject.put("nbRecipesCooked",this.nbRecipesCooked);
        jsonObject.put("nbRecipesFavorites",this.nbRecipesFavorites);
        jsonObject.put("nbRecipesLovedByOthers",this.nbRecipesLovedByOthers);
        jsonObject.put("profileimageversion",profileimageversion);
        return jsonObject;
    }

    @Override
    public String toString(){
        try{
            return this.toJSON().toString();
        }catch (JSONException e){
            // Only a toJSON failure produces this; passing "-1" to the String constructor throws.
            return "-1";
        }
    }
}
