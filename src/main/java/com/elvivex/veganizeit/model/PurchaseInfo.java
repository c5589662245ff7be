/*
 * Carries one purchase record as six public fields and maps it to and from a JSON object with the
 * same six key names. toJSON and the JSONObject constructor are written as a matching pair.
 */
package com.elvivex.veganizeit.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entitlement of a PurchaseSet: whether it is bought, whether it is paid with coins, and the
 * purchase's code, order id, token and time as given by the store ("0" when none).
 */
public class PurchaseInfo {
    public boolean purchaseditem, coinitem;
    public String purchasecode, orderid, purchasetoken, purchasetime;

    /**
     * Leaves both flags false and all four strings null. In org.json, put with a null value stores
     * no key, so toJSON output from such an object lacks those keys and the JSON constructor then
     * throws.
     */
    public PurchaseInfo() {
    }

    public PurchaseInfo(boolean purchaseditem, boolean coinitem, String purchasecode, String orderid, String purchasetoken, String purchasetime) {
        this.purchaseditem = purchaseditem;
        this.coinitem = coinitem;
        this.purchasecode = purchasecode;
        this.orderid = orderid;
        this.purchasetoken = purchasetoken;
        this.purchasetime = purchasetime;
    }

    /**
     * Each of the six keys must be present, or JSONException is thrown and no object is built.
     */
    public PurchaseInfo(JSONObject json) throws JSONException {
        this(json.getBoolean("purchaseditem"), json.getBoolean("coinitem"), json.getString("purchasecode"),
                json.getString("orderid"), json.getString("purchasetoken"), json.getString("purchasetime"));
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("purchaseditem", purchaseditem);
        json.put("coinitem", coinitem);
        json.put("purchasecode", purchasecode);
        json.put("orderid", orderid);
        json.put("purchasetoken", purchasetoken);
        json.put("purchasetime", purchasetime);
        return json;
    }

    public boolean isPurchaseditem() { return purchaseditem; }
    public boolean isCoinitem() { return coinitem; }
    public String getPurchasecode() { return purchasecode; }
    public String getOrderid() { return orderid; }
    public String getPurchasetoken() { return purchasetoken; }
    public String getPurchasetime() { return purchasetime; }
}
