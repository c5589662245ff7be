/*
 * Stores eleven mineral amounts as doubles and accumulates them across foods, in the same way as
 * Macronutrients. Values enter through the constructors or through a JSONObject keyed by calcium,
 * cooper, iron, iodine, magnesium, manganese, phosphorus, potassium, selenium, sodium and zinc.
 * toJSON writes those same keys, and MealNutrients calls the two addMinerals methods to build its
 * running totals.
 */
package com.elvivex.veganizeit.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Minerals {
    private double calcium, cooper, iron, iodine, magnesium, manganese, phosphorus, potassium, selenium, sodium, zinc;

    /**
     * Arguments bind positionally to the eleven fields, so swapping two of them, say iron and
     * iodine, compiles without error; MealNutrients passes eleven zeros here.
     */
    public Minerals(double calcium, double cooper, double iron,
                    double iodine, double magnesium,
                    double manganese, double phosphorus,
                    double potassium, double selenium,
                    double sodium, double zinc) {
        this.calcium = calcium;
        this.cooper = cooper;
        this.iron = iron;
        this.iodine = iodine;
        this.magnesium = magnesium;
        this.manganese = manganese;
        this.phosphorus = phosphorus;
        this.potassium = potassium;
        this.selenium = selenium;
        this.sodium = sodium;
        this.zinc = zinc;
    }

    public Minerals() {
    }

    /**
     * Parses the text and delegates to the JSONObject constructor, so malformed text throws
     * JSONException before any field is read.
     */
    public Minerals(final String jsonString) throws JSONException {
        this(new JSONObject(jsonString));
    }

    /**
     * Each key is mandatory: getDouble throws JSONException on a missing or non-numeric value. The
     * key spelled "cooper" must stay identical to the one toJSON writes.
     */
    public Minerals(final JSONObject json) throws JSONException {
        this.calcium = json.getDouble("calcium");
        this.cooper = json.getDouble("cooper");
        this.iron = json.getDouble("iron");
        this.iodine = json.getDouble("iodine");
        this.magnesium = json.getDouble("magnesium");
        this.manganese = json.getDouble("manganese");
        this.phosphorus = json.getDouble("phosphorus");
        this.potassium = json.getDouble("potassium");
        this.selenium = json.getDouble("selenium");
        this.sodium = json.getDouble("sodium");
        this.zinc = json.getDouble("zinc");
    }

    /**
     * Exact double comparison of the eleven fields in turn, returning false at the first mismatch.
     */
    private boolean equalmineral(final Minerals other) {
        if (calcium != other.getCalcium()) {
            return false;
        }

        if (cooper != other.getCooper()) {
            return false;
        }

        if (iron != other.getIron()) {
            return false;
        }

        if (iodine != other.getIodine()) {
            return false;
        }

        if (magnesium != other.getMagnesium()) {
            return false;
        }

        if (manganese != other.getManganese()) {
            return false;
        }

        if (phosphorus != other.getPhosphorus()) {
            return false;
        }

        if (potassium != other.getPotassium()) {
            return false;
        }

        if (selenium != other.getSelenium()) {
            return false;
        }

        if (sodium != other.getSodium()) {
            return false;
        }

        if (zinc != other.getZinc()) {
            return false;
        }

        return true;
    }

    /**
     * Unscaled field-by-field sum with no floor at zero.
     */
    public void addMinerals(final Minerals min) {
        calcium = calcium + min.calcium;
        cooper = cooper + min.cooper;
        iron = iron + min.iron;
        iodine = iodine + min.iodine;
        magnesium = magnesium + min.magnesium;
        manganese = manganese + min.manganese;
        phosphorus = phosphorus + min.phosphorus;
        potassium = potassium + min.potassium;
        selenium = selenium + min.selenium;
        sodium = sodium + min.sodium;
        zinc = zinc + min.zinc;
    }

    /**
     * Scales the argument by quantity and floors each sum at 0.0. With calcium 120, min.calcium 40
     * and quantity 2.5, the result is 120 + 100 = 220, while quantity -4 gives max(120 - 160, 0.0)
     * = 0.0.
     */
    public void addMinerals(final Minerals min, final double quantity) {
        calcium = Math.max(calcium + (min.calcium * quantity), 0.0);
        cooper = Math.max(cooper + (min.cooper * quantity), 0.0);
        iron = Math.max(iron + (min.iron * quantity), 0.0);
        iodine = Math.max(iodine + (min.iodine * quantity), 0.0);
        magnesium = Math.max(magnesium + (min.magnesium * quantity), 0.0);
        manganese = Math.max(manganese + (min.manganese * quantity), 0.0);
        phosphorus = Math.max(phosphorus + (min.phosphorus * quantity), 0.0);
        potassium = Math.max(potassium + (min.potassium * quantity), 0.0);
        selenium = Math.max(selenium + (min.selenium * quantity), 0.0);
        sodium = Math.max(sodium + (min.sodium * quantity), 0.0);
        zinc = Math.max(zinc + (min.zinc * quantity), 0.0);
    }

    /**
     * Only another Minerals passes the type check; null and other types return false because
     * instanceof is false for null.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof Minerals) {
            return equalmineral((Minerals) obj);
        }

        return false;
    }

    public double getCalcium() {
        return calcium;
    }

    public double getCooper() {
        return cooper;
    }

    public double getIodine() {
        return iodine;
    }

    public double getIron() {
        return iron;
    }

    public double getMagnesium() {
        return magnesium;
    }

    public double getManganese() {
        return manganese;
    }

    public double getPhosphorus() {
        return phosphorus;
    }

    public double getPotassium() {
        return potassium;
    }

    public double getSelenium() {
        return selenium;
    }

    public double getSodium() {
        return sodium;
    }

    public double getZinc() {
        return zinc;
    }

    public void setCalcium(double calcium) {
        this.calcium = calcium;
    }

    public void setCooper(double cooper) {
        this.cooper = cooper;
    }

    public void setIodine(double iodine) {
        this.iodine = iodine;
    }

    public void setIron(double iron) {
        this.iron = iron;
    }

    public void setMagnesium(double magnesium) {
        this.magnesium = magnesium;
    }

    public void setManganese(double manganese) {
        this.manganese = manganese;
    }

    public void setPhosphorus(double phosphorus) {
        this.phosphorus = phosphorus;
    }

    public void setPotassium(double potassium) {
        this.potassium = potassium;
    }

    public void setSelenium(double selenium) {
        this.selenium = selenium;
    }

    public void setSodium(double sodium) {
        this.sodium = sodium;
    }

    public void setZinc(double zinc) {
        this.zinc = zinc;
    }

    /**
     * Output keys match those the JSON constructor reads, so a serialized instance can be parsed
     * back by it.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("calcium", this.calcium);
        json.put("cooper", this.cooper);
        json.put("iron", this.iron);
        json.put("iodine", this.iodine);
        json.put("magnesium", this.magnesium);
        json.put("manganese", this.manganese);
        json.put("phosphorus", this.phosphorus);
        json.put("potassium", this.potassium);
        json.put("selenium", this.selenium);
        json.put("sodium", this.sodium);
        json.put("zinc", this.zinc);

        return json;
    }

    /**
     * Returns "-1" rather than propagating a JSONException from toJSON.
     */
    @Override
    public String toString() {
        String resultString;
        try {
            resultString = this.toJSON().toString();
        } catch (JSONException ex) {
            resultString = "-1";
        }
        return resultString;
    }
}
