package com.elvivex.veganizeit.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of the food database: names in six languages, state ("solide" or not), mean weight of
 * one piece in grams, and nutrients per 100 g. Kept in Firestore "ingredients" and cached as JSON.
 */
public class FoodItem {
    private long iid, version;
    private String englishname, spanishname, frenchname, italianname, germanname, portuname;
    private String photourl, state;
    private double meanweight, energy;
    private Macronutrients macronutrients;
    private Vitamins vitamins;
    private Minerals minerals;

    public FoodItem() {
    }

    /**
     * Keys match those written by toJSON. A missing key throws JSONException.
     */
    public FoodItem(final JSONObject json) throws JSONException {
        this.iid = json.getLong("iid");
        this.version = json.getLong("version");
        this.englishname = json.getString("englishname");
        this.spanishname = json.getString("spanishname");
        this.frenchname = json.getString("frenchname");
        this.italianname = json.getString("italianname");
        this.germanname = json.getString("germanname");
        this.portuname = json.getString("portuname");
        this.photourl = json.getString("photourl");
        this.state = json.getString("state");
        this.meanweight = json.getDouble("meanweight");
        this.energy = json.getDouble("energy");
        this.macronutrients = new Macronutrients(json.getJSONObject("macronutrients"));
        this.vitamins = new Vitamins(json.getJSONObject("vitamins"));
        this.minerals = new Minerals(json.getJSONObject("minerals"));
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("iid", iid);
        json.put("version", version);
        json.put("englishname", englishname);
        json.put("spanishname", spanishname);
        json.put("frenchname", frenchname);
        json.put("italianname", italianname);
        json.put("germanname", germanname);
        json.put("portuname", portuname);
        json.put("photourl", photourl);
        json.put("state", state);
        json.put("meanweight", meanweight);
        json.put("energy", energy);
        json.put("macronutrients", macronutrients.toJSON());
        json.put("vitamins", vitamins.toJSON());
        json.put("minerals", minerals.toJSON());
        return json;
    }

    /**
     * The name for a three-letter language code, English for any other code (as LocalizedText).
     */
    public String retrieveLocaleName(final String locale) {
        if (locale.equalsIgnoreCase("spa"))
            return spanishname;
        if (locale.equalsIgnoreCase("fre") || locale.equalsIgnoreCase("fra"))
            return frenchname;
        if (locale.equalsIgnoreCase("ita"))
            return italianname;
        if (locale.equalsIgnoreCase("por"))
            return portuname;
        if (locale.equalsIgnoreCase("ger") || locale.equalsIgnoreCase("deu"))
            return germanname;
        return englishname;
    }

    public boolean retrieveIsSolid() {
        return "solide".equalsIgnoreCase(state);
    }

    public long getIid() { return iid; }
    public void setIid(long iid) { this.iid = iid; }
    public long getVersion() { return version; }
    public void setVersion(long version) { this.version = version; }
    public String getEnglishname() { return englishname; }
    public void setEnglishname(String englishname) { this.englishname = englishname; }
    public String getSpanishname() { return spanishname; }
    public void setSpanishname(String spanishname) { this.spanishname = spanishname; }
    public String getFrenchname() { return frenchname; }
    public void setFrenchname(String frenchname) { this.frenchname = frenchname; }
    public String getItalianname() { return italianname; }
    public void setItalianname(String italianname) { this.italianname = italianname; }
    public String getGermanname() { return germanname; }
    public void setGermanname(String germanname) { this.germanname = germanname; }
    public String getPortuname() { return portuname; }
    public void setPortuname(String portuname) { this.portuname = portuname; }
    public String getPhotourl() { return photourl; }
    public void setPhotourl(String photourl) { this.photourl = photourl; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public double getMeanweight() { return meanweight; }
    public void setMeanweight(double meanweight) { this.meanweight = meanweight; }
    public double getEnergy() { return energy; }
    public void setEnergy(double energy) { this.energy = energy; }
    public Macronutrients getMacronutrients() { return macronutrients; }
    public void setMacronutrients(Macronutrients macronutrients) { this.macronutrients = macronutrients; }
    public Vitamins getVitamins() { return vitamins; }
    public void setVitamins(Vitamins vitamins) { this.vitamins = vitamins; }
    public Minerals getMinerals() { return minerals; }
    public void setMinerals(Minerals minerals) { this.minerals = minerals; }
}
