package com.elvivex.veganizeit.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchase details.
 */
public class Inventory {
    //SKUs & Details
    Map<String, Purchase> skuDetails;

    //Purchases
    Map<String, Purchase2> purchases;

    Inventory() {
        skuDetails = new HashMap<String, Purchase>();
        purchases = new HashMap<String, Purchase2>();
    }

    /**
     * Returns the listing details for an in-app product
     *
     * @param sku the in-app product ID
     * @return the details for an in-app product ID
     */
    public Purchase getSkuDetails(String sku) {
        // Returns null for an SKU that was never added.
        return skuDetails.get(sku);
    }

    /**
     * Add a {@link Purchase} to the list of details of SKUs.
     *
     * @param d the {@link Purchase} to add
     */
    void addSkuDetails(Purchase d) {
        // Keyed by SKU, so adding details for an SKU that is already present replaces the earlier
        // entry.
        skuDetails.put(d.getSku(), d);
    }

    /**
     * Adds a {@link Purchase2} to the list of purchases.
     *
     * @param p the {@link Purchase2} to add
     */
    void addPurchase(Purchase2 p) {
        // Same rule for purchases: one entry per SKU, and the last one added wins.
        purchases.put(p.getSku(), p);
    }

    /**
     * Retrieves a list of SKUs of a particular type.
     *
     * @param itemType the type to filter results by
     * @return a list of SKUs.
     */
    List<String> getSkusOfType(String itemType) {
        // A new list every call, empty when nothing matches; its order follows the HashMap and is
        // unspecified.
        List<String> result = new ArrayList<>();
        for (Purchase d : skuDetails.values()) {
            if (d.getItemType().equals(itemType)) {
                result.add(d.getSku());
            }
        }
        return result;
    }
}
