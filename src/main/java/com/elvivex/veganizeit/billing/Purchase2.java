package com.elvivex.veganizeit.billing;

/**
 * An in-app product's listing, filed in the {@link Inventory} by its SKU.
 */
public class Purchase2 {
    String sku;

    public String getSku() {
        return sku;
    }
}
