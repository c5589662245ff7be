/*
 * Five on/off notification flags that round-trip through JSON, with matching key names in the
 * JSONObject constructor and toJSON. Parsing has no fallback: the String and JSONObject
 * constructors pass any JSONException on to the caller.
 */
package com.elvivex.veganizeit.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettings {
    public boolean comments;
    public boolean favorites;
    public boolean recipecreated;
    public boolean admin;
    public boolean message;

    public NotificationSettings() {
        this.comments = false;
        this.favorites = false;
        this.recipecreated = false;
        this.admin = false;
        this.message = false;
    }

    public NotificationSettings(String json) throws JSONException{
        this(new JSONObject(json));
    }

    /**
     * Each of the five keys must be present with a boolean value, or getBoolean throws and no
     * object is created.
     */
    public NotificationSettings(JSONObject jsonObject)throws JSONException{
        this.comments = jsonObject.getBoolean("comments");
        this.favorites = jsonObject.getBoolean("favorites");
        this.recipecreated = jsonObject.getBoolean("recipecreated");
        this.admin = jsonObject.getBoolean("admin");
        this.message = jsonObject.getBoolean("message");
    }

    /**
     * False leaves every flag at Java's default false, matching the no-arg constructor; only true
     * turns every flag on.
     */
    public NotificationSettings(boolean status) {
        if (status){
            this.comments = true;
            this.favorites = true;
            this.recipecreated = true;
            this.admin = true;
            this.message = true;
        }
    }

    public NotificationSettings(boolean comments, boolean favorites, boolean recipecreated, boolean admin, boolean message) {
        this.comments = comments;
        this.favorites = favorites;
        this.recipecreated = recipecreated;
        this.admin = admin;
        this.message = message;
    }

    public JSONObject toJSON()throws JSONException{
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("comments",comments);
        jsonObject.put("favorites",favorites);
        jsonObject.put("recipecreated",recipecreated);
        jsonObject.put("admin",admin);
        jsonObject.put("message",message);
        return jsonObject;
    }

    @Override
    public String toString(){
        try {
            return this.toJSON().toString();
        } catch (JSONException e) {
            // Returned only when toJSON throws; the String constructor throws if given this value
            // back.
            return "-1";
        }
    }
}
