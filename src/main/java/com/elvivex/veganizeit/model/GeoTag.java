/*
 * Holds a user's location as five text parts plus a millisecond timestamp, and persists it in the
 * app's shared preferences as Base64-encoded JSON under one key. The Context constructor reads
 * that entry and saveClass writes it. Reading goes through initializeClass(JSONObject) and writing
 * goes through toString and toJSON, so the key names in those two methods must stay identical. Any
 * unreadable or incomplete stored value falls back to empty strings and timestamp 0, which
 * enabled() reports as false and toRefresh() reports as due.
 */
package com.elvivex.veganizeit.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoTag {
    private String locality;
    private String region;
    private String country;
    private String countrycode;
    private String postalcode;
    private long timestamp;

    public GeoTag() {
    }

    public GeoTag(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.elvivex.veganizeit.shared_user_data.xml", Context.MODE_PRIVATE);
        String saveUserGeoTag = preferences.getString("ugeotag",null);
        // The sentinel test runs on the still-encoded text. A "-1" from toString is saved
        // Base64-encoded, so it passes this check, decodes back to "-1", fails JSON parsing and
        // ends in the catch below.
        if (saveUserGeoTag != null && !saveUserGeoTag.equalsIgnoreCase("-1")){
            saveUserGeoTag = new String(Base64.decode(saveUserGeoTag,Base64.DEFAULT));
            try {
                JSONObject results = new JSONObject(saveUserGeoTag);
                initializeClass(results);
            } catch (JSONException e) {
                initializeClass();
            }
        }
        else{
            initializeClass();
        }
    }

    public GeoTag(String locality, String region, String country, String countrycode, String postalcode, long timestamp) {
        this.locality = locality;
        this.region = region;
        this.country = country;
        this.countrycode = countrycode;
        this.postalcode = postalcode;
        this.timestamp = timestamp;
    }

    public GeoTag(JSONObject jsonObject) {
        initializeClass(jsonObject);
    }

    /**
     * With false no field is set: the strings stay null and timestamp stays 0, so enabled()
     * returns false. toJSON then omits those keys, because put with a null value removes the key.
     */
    public GeoTag(boolean status){
        if (status){
            initializeClass();
        }
    }

    private void initializeClass(){
        locality = "";
        region = "";
        country = "";
        countrycode = "";
        postalcode = "";
        timestamp = 0;
    }

    /**
     * Reads are all-or-nothing: if any key is missing, the fields already read are overwritten
     * with the empty defaults too, so a partial object yields an empty tag.
     */
    private void initializeClass(JSONObject jsonObject){
        try {
            locality = jsonObject.getString("locality");
            region = jsonObject.getString("region");
            country = jsonObject.getString("country");
            countrycode = jsonObject.getString("countrycode");
            postalcode = jsonObject.getString("postalcode");
            timestamp = jsonObject.getLong("timestamp");
        } catch (JSONException e) {
            initializeClass();
        }
    }

    public boolean enabled() {
        // Example: a tag from initializeClass() has timestamp 0 and empty strings, so this returns
        // false. A single empty postalcode is enough to disable an otherwise full tag.
        return (timestamp > 0 && locality != null && !locality.isEmpty() && region != null && !region.isEmpty() && country != null && !country.isEmpty()
                && countrycode != null && !countrycode.isEmpty() && postalcode != null && !postalcode.isEmpty());
    }

    public String getCountry() {
        return country;
    }

    public String getCountrycode() {
        return countrycode;
    }

    public String getLocality() {
        return locality;
    }

    public String getPostalcode() {
        return postalcode;
    }

    public String getRegion() {
        return region;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void saveClass(Context context){
        SharedPreferences preferences = context.getSharedPreferences("com.elvivex.veganizeit.shared_user_data.xml", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ugeotag", Base64.encodeToString(this.toString().getBytes(),Base64.DEFAULT));
        // commit writes synchronously and returns false on failure; only then is apply called to
        // queue an asynchronous write of the same edit.
        if (!editor.commit()) editor.apply();
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountrycode(String countrycode) {
        this.countrycode = countrycode;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public void setPostalcode(String postalcode) {
        this.postalcode = postalcode;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public JSONObject toJSON() throws JSONException{
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("locality",locality);
        jsonObject.put("region",region);
        jsonObject.put("country",country);
        jsonObject.put("countrycode",countrycode);
        jsonObject.put("postalcode",postalcode);
        jsonObject.put("timestamp",timestamp);
        return jsonObject;
    }

    public boolean toRefresh(){
        // Measured against the device clock. With timestamp 0 the difference equals the current
        // epoch time, so a never-set tag is always due. A timestamp in the future gives a negative
        // difference and returns false.
        long diff = Calendar.getInstance().getTimeInMillis() - timestamp;
        return (diff >= 172800000);//2 days
    }


    @Override
    public String toString(){
        try {
            return this.toJSON().toString();
        } catch (JSONException e) {
            // saveClass stores whatever this returns, so a failure here is saved as the encoded
            // form of "-1", which later reads back as an empty tag.
            return "-1";
        }
    }
}
