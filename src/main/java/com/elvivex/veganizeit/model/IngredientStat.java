package com.elvivex.veganizeit.model;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.elvivex.veganizeit.utilities.CountryCodes;

/**
 * Class used to store information about a food item when included in to a shopping statistics
 */
public class IngredientStat {

    // Number of samples included were collected
    private long samples;

    // Total quantity used
    private double quantity;

    // Unity identifier
    private int unity;

    /**
     * Empty constructor
     */
    public IngredientStat() {}

    /**
     * Complete constructor
     * @param samples     samples collected
     * @param quantity    total quantity
     * @param unity       quantity unity
     */
    public IngredientStat(long samples, double quantity, int unity) {
        this.samples = samples;
        this.quantity = quantity;
        this.unity = unity;
    }

    /**
     * Constructor that initialize fields from a JSONObject
     * @param jobject JSONObject that contains all the information
     */
    public IngredientStat(JSONObject jobject) {
        initializeClass(jobject);
    }

    /**
     * Constructor
     * @param empty true to initialize with default values
     */
    public IngredientStat(boolean empty) {
        if (empty) {
            initializeClass();
        }
    }

    /**
     * Initialize class with default values
     */
    private void initializeClass() {
        this.samples = 0;
        this.quantity = 0;
        this.unity = 0;
    }

    /**
     * Initialize class with values contained in a JSONObject
     * @param jobject JSONObject that contains all default values
     */
    private void initializeClass(JSONObject jobject) {
        // Any missing or mistyped field resets all three to zero, even those already read.
        try {
            this.samples = jobject.getLong("samples");
            this.quantity = jobject.getDouble("quantity");
            this.unity = jobject.getInt("unity");
        } catch (JSONException e) {
            initializeClass();
        }
    }

    /**
     * Add specified quantity to the existing one
     * @param quantity quantity to add
     */
    public void addQuantity(double quantity) {
        this.quantity += quantity;
    }

    /**
     * Add a new sample for the existing ingredient
     * @param quantity    quantity collected
     */
    public void addSample(double quantity) {
        // One call counts a sample and adds its quantity; addQuantity alone leaves samples
        // unchanged.
        this.samples = this.samples + 1;
        this.quantity += quantity;
    }

    /**
     * Get quantity registered
     * @return quantity value
     */
    public double getQuantity() {
        return quantity;
    }

    /**
     * Get samples collected
     * @return samples collected
     */
    public long getSamples() {
        return samples;
    }

    /**
     * Get unit identifier
     * @return unit identifier
     */
    public int getUnity() {
        return unity;
    }

    /**
     * Subtract specified quantity to the existing one
     * @param quantity quantity to subtract
     */
    public void removeQuantity(double quantity) {
        this.quantity -= quantity;
    }

    /**
     * Remove a sample from the existing ingredient
     * @param quantity quantity collected
     */
    public void removeSample(double quantity) {
        // samples has no lower bound and can go below zero. IngredientStatistics drops an entry
        // once samples reach zero or below.
        this.samples = this.samples - 1;
        this.quantity -= quantity;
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

            if (unitsystem == 0) {

                if (issolid) {
                    selectedunity = 4;
                    // Unit system 0, solid: converted through solidGrams into label 4. At 1000 or
                    // more it moves to label 5 divided by 1000 (2500 gives 2.50). At 0.01 or less
                    // it moves to label 12 times 1000 (0.005 gives 5.00). Zero and negative
                    // amounts also land on label 12.
                    selectedquantity = quantity * (CountryCodes.solidGrams[unity]);
                    if (selectedquantity >= 1000) {
                        selectedunity = 5;
                        selectedquantity = selectedquantity / 1000.0;
                    } else if (selectedquantity <= 0.01) {
                        selectedunity = 12;
                        selectedquantity = selectedquantity * 1000.0;
                    }
                } else {
                    selectedunity = 8;
                    // Liquids use liquidMl into label 8 and switch to label 10 from 1000 up (1500
                    // gives 1.50). Small liquid amounts have no smaller label.
                    selectedquantity = quantity * (CountryCodes.liquidMl[unity]);
                    if (selectedquantity >= 1000) {
                        selectedunity = 10;
                        selectedquantity = selectedquantity / 1000.0;
                    }
                }

            }
            else if (unitsystem == 1) {

                if (issolid) {
                    selectedunity = 7;
                    selectedquantity = quantity * (CountryCodes.solidPounds[unity]);
                    // Imperial solids at or below 6 switch to label 6 at 16 per unit, e.g. 2.5
                    // gives 40.00; above 6 they stay on label 7.
                    if (selectedquantity <= 6) {
                        selectedunity = 6;
                        selectedquantity = selectedquantity * 16;
                    }
                } else {
                    selectedunity = 9;
                    selectedquantity = quantity * (CountryCodes.liquidOunces[unity]);
                    // 128 or more become label 11, e.g. 256 gives 2.00.
                    if (selectedquantity >= 128) {
                        selectedunity = 11;
                        selectedquantity = selectedquantity / 128;
                    }
                }

            } else {
                selectedunity = unity;
                selectedquantity = quantity;
            }

        } else {
            selectedunity = unity;
            selectedquantity = quantity;
        }

        // The locale sets only the decimal separator, so "fr" prints 2,50. unitylabels must reach
        // index 12 here, and must also cover unity itself for unconverted values.
        Locale currentLocale = new Locale( language );
        return String.format(currentLocale, "%.2f", selectedquantity) + " " + unitylabels[selectedunity];
    }

    /**
     * Set quantity value
     * @param quantity quantity value
     */
    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    /**
     * Set samples value
     * @param samples samples value
     */
    public void setSamples(long samples) {
        this.samples = samples;
    }

    /**
     * Set unity identifier
     * @param unity unit identifier
     */
    public void setUnity(int unity) {
        this.unity = unity;
    }

    /**
     * Transform current class into its correspondent JSONObject representation
     * @return JSONObject with all information
     * @throws JSONException
     */
    public JSONObject toJSON() throws JSONException {

        JSONObject jobject = new JSONObject();

        jobject.put("samples", this.samples);
        jobject.put("quantity", this.quantity);
        jobject.put("unity", this.unity);

        return jobject;
    }

    /**
     * Transform current class into its correspondent String representation
     * @return String that contains all class information
     */
    @Override
    public String toString() {
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            // "-1" marks a serialization failure, not a stat.
            return "-1";
        }
    }
}
