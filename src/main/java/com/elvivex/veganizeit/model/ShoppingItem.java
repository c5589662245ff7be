package com.elvivex.veganizeit.model;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.elvivex.veganizeit.utilities.CountryCodes;

/**
 * This class retains information about a specific "shopping item"
 */
public class ShoppingItem {

    // Unity identifier
    private int unity;

    // Unity quantity
    private double quantity;

    // Is food item bought?
    private boolean bought;

    /**
     * Empty constructor
     */
    public ShoppingItem() {}

    /**
     * Complete constructor
     * @param unity      unit identifier
     * @param quantity   quantity
     * @param bought     is bought?
     */
    public ShoppingItem(int unity, double quantity, boolean bought) {
        this.unity = unity;
        this.quantity = quantity;
        this.bought = bought;
    }

    /**
     * Create from JSONObject
     * @param jobject   JSONObject that contains all information
     */
    public ShoppingItem(JSONObject jobject) {
        // Any missing or mistyped field resets all three to zero or false, even those already
        // read.
        try {
            this.unity = jobject.getInt("unity");
            this.quantity = jobject.getDouble("quantity");
            this.bought = jobject.getBoolean("bought");
        } catch (JSONException e) {
            this.unity = 0;
            this.quantity = 0;
            this.bought = false;
        }
    }

    /**
     * Get quantity
     * @return quantity value
     */
    public double getQuantity() {
        return quantity;
    }

    /**
     * Get unity identifier
     * @return unity identifier
     */
    public int getUnity() {
        return unity;
    }

    /**
     * Is food item bought?
     * @return true if this food item is bought, otherwise false
     */
    public boolean isBought() {
        return bought;
    }

    /**
    * Select label in the correct language
    * @param unitylabels   array of measure units labels
    * @param unitsystem    normal 0 | imperial 1
    * @param issolid       true when food item is available at a solid state
    * @param language      language used to format the number
    * @return quantityString    String with correct format number and a word
    */
    public String retrieveLocaleFormatter(String[] unitylabels,
                                          int unitsystem,
                                          boolean issolid,
                                          String language) {

        double selectedquantity;
        int selectedunity;
        // Only positive identifiers are converted; zero or below is printed as stored, with its
        // own label.
        if (unity > 0) {
            // Unit system 0: solids go through solidGrams into label 4, liquids through liquidMl
            // into label 8. At 1000 or more they switch to the larger label, e.g. 2500 becomes
            // 2.50 with label 5. unity must be a valid index into each conversion array.
            if (unitsystem == 0) {
                if (issolid) {
                    selectedunity = 4;
                    selectedquantity = quantity * (CountryCodes.solidGrams[unity]);
                    if (selectedquantity >= 1000) {
                        selectedunity = 5;
                        selectedquantity = selectedquantity / 1000.0;
                    }
                } else {
                    selectedunity = 8;
                    selectedquantity = quantity * (CountryCodes.liquidMl[unity]);
                    if (selectedquantity >= 1000) {
                        selectedunity = 10;
                        selectedquantity = selectedquantity / 1000.0;
                    }
                }
            }
            else if (unitsystem == 1) {
                // Unit system 1: solids at or below 6 move to label 6 at 16 per unit, e.g. 2.5
                // becomes 40.00. Liquids at 128 or more move to label 11, e.g. 256 becomes 2.00.
                if (issolid) {
                    selectedunity = 7;
                    selectedquantity = quantity * (CountryCodes.solidPounds[unity]);
                    if (selectedquantity <= 6) {
                        selectedunity = 6;
                        selectedquantity = selectedquantity * 16;
                    }
                } else {
                    selectedunity = 9;
                    selectedquantity = quantity * (CountryCodes.liquidOunces[unity]);
                    if (selectedquantity >= 128) {
                        selectedunity = 11;
                        selectedquantity = selectedquantity/128;
                    }
                }
            }
            else { // any other unit system keeps the stored unity
                selectedunity = unity;
                selectedquantity = quantity;
            }
        } else {
            selectedunity = unity;
            selectedquantity = quantity;
        }

        // The locale built from the language code sets the decimal separator, so "fr" prints 2,50
        // where "en" prints 2.50. unitylabels must hold the chosen index, up to 11 here.
        Locale currentLocale = new Locale( language );
        return String.format(currentLocale, "%.2f", selectedquantity) + " " + unitylabels[selectedunity];
    }

    /**
     * Set food item bought
     * @param bought true if this food item is bought, otherwise false
     */
    public void setBought(boolean bought) {
        this.bought = bought;
    }

    /**
     * Set food item quantity
     * @param quantity food item quantity
     */
    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    /**
     * Set food unity identifier
     * @param unity   food item unity identifier
     */
    public void setUnity(int unity) {
        this.unity = unity;
    }

    /**
     * Transform current class into its correspondent JSONObject representation
     * @return JSONObject representation
     * @throws JSONException
     */
    public JSONObject toJSON() throws JSONException {

        JSONObject jobject = new JSONObject();

        jobject.put("unity", this.unity);
        jobject.put("quantity", this.quantity);
        jobject.put("bought", this.bought);

        return jobject;
    }
}
