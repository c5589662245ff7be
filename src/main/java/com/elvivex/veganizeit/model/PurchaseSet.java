/*
 * Bundles five PurchaseInfo records and moves them to and from JSON under the keys premium,
 * nutrientsbuy, shoppingbuy, nutrientscoin and shoppingcoin. Instances come from explicit records,
 * from built-in defaults, or from a JSON object or its string form. toJSON fills any null record
 * with a default before writing, so a partly filled set can still be written.
 */
package com.elvivex.veganizeit.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that retains the current purchases of the user.
 */
public class PurchaseSet {
    /**
     * Public and also exposed through getters. Any of them is null after the no-argument
     * constructor or a false flag, until toJSON fills it in.
     */
    public PurchaseInfo premium, nutrientsbuy, nutrientscoin, shoppingbuy, shoppingcoin;

    public PurchaseSet()
    {

    }

    /**
     * The parameter order differs from the field order: the third argument becomes shoppingbuy and
     * the fourth nutrientscoin.
     */
    public PurchaseSet(PurchaseInfo prem, PurchaseInfo nutrients, PurchaseInfo shopping, PurchaseInfo nutrientscoins, PurchaseInfo shoppingcoins)
    {
        this.premium = prem;
        this.nutrientsbuy = nutrients;
        this.nutrientscoin = nutrientscoins;
        this.shoppingbuy = shopping;
        this.shoppingcoin = shoppingcoins;
    }

    /**
     * The two coin records differ from the others only by a true second flag.
     */
    public PurchaseSet(boolean initialize) {
        if (initialize == true) {
            this.premium = new PurchaseInfo(false, false, "0", "0", "0", "0");
            this.nutrientsbuy = new PurchaseInfo(false, false, "0", "0", "0", "0");
            this.nutrientscoin = new PurchaseInfo(false, true, "0", "0", "0", "0");
            this.shoppingbuy = new PurchaseInfo(false, false, "0", "0", "0", "0");
            this.shoppingcoin = new PurchaseInfo(false, true, "0", "0", "0", "0");
        }
    }

    /**
     * There is no fallback: a malformed string or a missing key throws JSONException to the
     * caller.
     */
    public PurchaseSet(String jsbk) throws JSONException {
        this(new JSONObject(jsbk));
    }

    public PurchaseSet(JSONObject totalsjs) throws JSONException {
        this.premium = new PurchaseInfo(totalsjs.getJSONObject("premium"));
        this.nutrientsbuy = new PurchaseInfo(totalsjs.getJSONObject("nutrientsbuy"));
        this.shoppingbuy = new PurchaseInfo(totalsjs.getJSONObject("shoppingbuy"));
        this.nutrientscoin = new PurchaseInfo(totalsjs.getJSONObject("nutrientscoin"));
        this.shoppingcoin = new PurchaseInfo(totalsjs.getJSONObject("shoppingcoin"));
    }

    public PurchaseInfo getNutrientsbuy() {
        return nutrientsbuy;
    }

    public PurchaseInfo getNutrientscoin() {
        return nutrientscoin;
    }

    public PurchaseInfo getPremium() {
        return premium;
    }

    public PurchaseInfo getShoppingbuy() {
        return shoppingbuy;
    }

    public PurchaseInfo getShoppingcoin() {
        return shoppingcoin;
    }

    /**
     * Has a side effect: null records are replaced in the fields themselves, so after one call the
     * getters return these defaults instead of null.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsobj = new JSONObject();
        if(this.premium == null)
            this.premium = new PurchaseInfo(false, false, "0", "0", "0", "0");
        if(this.nutrientsbuy == null)
            this.nutrientsbuy = new PurchaseInfo(false, false, "0", "0", "0", "0");
        if(this.shoppingbuy == null)
            this.shoppingbuy = new PurchaseInfo(false, false, "0", "0", "0", "0");
        if(this.nutrientscoin == null)
            this.nutrientscoin = new PurchaseInfo(false, false, "0", "0", "0", "0");
        if(this.shoppingcoin == null)
            this.shoppingcoin = new PurchaseInfo(false, false, "0", "0", "0", "0");
        jsobj.put("premium", this.premium.toJSON());
        jsobj.put("nutrientsbuy", this.nutrientsbuy.toJSON());
        jsobj.put("shoppingbuy", this.shoppingbuy.toJSON());
        jsobj.put("nutrientscoin", this.nutrientscoin.toJSON());
        jsobj.put("shoppingcoin", this.shoppingcoin.toJSON());
        return jsobj;
    }

    @Override
    public String toString()
    {
        // Stays "-1" when toJSON throws, so callers get that marker instead of an exception.
        String purchaseset = "-1";
        try {
            purchaseset = toJSON().toString();
        } catch (JSONException e) {

        }
        return purchaseset;
    }
}
