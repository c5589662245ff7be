/*
 * Recipe holds one recipe record: numeric and text fields, up to eight step strings, and four maps
 * keyed by name (ingredient quantities, ingredient unit codes, categories and tags). A recipe is
 * read from a JSON object whose keys run from "code-1" to "code-24" in the JSONObject constructor,
 * and toJSON writes the same layout back. Ingredient quantity and unit entries share the
 * ingredient name as key, and addIngredient, modifyIngredient and removeIngredient change both
 * maps together. equalrecipe and the verify methods read the fields, and the step count is
 * recomputed from the step strings on each read.
 */
package com.elvivex.veganizeit.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.elvivex.veganizeit.utilities.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Recipe {

    /**
     * stepnumber is a stored count that getStepnumber overwrites from the step strings on every
     * call, so a value from setStepnumber or the JSON lasts only until the next read.
     */
    private int photoversion, stepnumber, servings, state;
    private long timestamp;
    private String language, thumbnail, fullsize, sourceUrl, recipename, description,
    step1, step2, step3, step4, step5, step6, step7, step8, errorcause;
    /**
     * ingredientsquantity and ingredientsunity are meant to hold the same ingredient names as
     * keys; the verify methods compare their sizes.
     */
    private Map<String, Double> ingredientsquantity = new HashMap<>();
    private Map<String, Integer> ingredientsunity = new HashMap<>();
    /**
     * Category and tag names map to long values, and setTimestamp overwrites every value with the
     * recipe timestamp.
     */
    private Map<String, Long> categories = new HashMap<>(), tags = new HashMap<>();

    /**
     * Numbers stay zero and every string field stays null; only the maps start out empty, from
     * their field initialisers.
     */
    public Recipe() {

    }

    /**
     * With reinit false this matches the no-argument constructor; with true the strings start
     * empty instead of null.
     */
    public Recipe(boolean reinit) {
        if (reinit) {
            initClass();
        }
    }

    /**
     * Sets every field except timestamp to zero, empty or a new empty map, so the verify methods
     * can call isEmpty on the strings.
     */
    private void initClass() {
        photoversion = 0;
        stepnumber = 0;
        servings = 0;
        state = 0;
        language = "";
        thumbnail = "";
        fullsize = "";
        sourceUrl = "";
        recipename = "";
        description = "";
        step1 = "";
        step2 = "";
        step3 = "";
        step4 = "";
        step5 = "";
        step6 = "";
        step7 = "";
        step8 = "";
        errorcause = "";
        ingredientsquantity = new HashMap<>();
        ingredientsunity = new HashMap<>();
        categories = new HashMap<>();
        tags = new HashMap<>();
    }

    /**
     * Two maps are equal when they hold the same keys and each pair of values is equal by
     * Double.equals. Because the sizes must match and every key of mapa must be in mapb, no extra
     * key in mapb is missed.
     */
    public static boolean equalMapDouble(Map<String, Double> mapa, Map<String, Double> mapb) {
        if (mapa.isEmpty() && mapb.isEmpty()) {
            return true;
        }
        if (mapa.size() != mapb.size()) {
            return false;
        }
        for (String key : mapa.keySet()) {
            if (!mapb.containsKey(key)) {
                return false;
            }
            if (!mapa.get(key).equals(mapb.get(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Works the same way as equalMapDouble, but compares the Integer unit codes.
     */
    public static boolean equalMapInteger(Map<String, Integer> mapa, Map<String, Integer> mapb) {
        if (mapa.isEmpty() && mapb.isEmpty()) {
            return true;
        }
        if (mapa.size() != mapb.size()) {
            return false;
        }
        for (String key : mapa.keySet()) {
            if (!mapb.containsKey(key)) {
                return false;
            }
            if (!mapa.get(key).equals(mapb.get(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares key sets only: {"soup": 1} and {"soup": 99} count as equal, because the long values
     * are timestamps that are not part of recipe identity here.
     */
    public static boolean equalMapKeys(Map<String, Long> mapa, Map<String, Long> mapb) {
        if (mapa.isEmpty() && mapb.isEmpty()) {
            return true;
        }
        if (mapa.size() != mapb.size()) {
            return false;
        }
        for (String key : mapa.keySet()) {
            if (!mapb.containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any missing or mistyped key throws JSONException, and the catch then resets the whole object
     * through initClass. That also drops any map entries read before the failure, so the result is
     * either complete or empty.
     */
    public Recipe(JSONObject object) {
        try {
            photoversion = object.getInt("code-1");
            stepnumber = object.getInt("code-2");
            servings = object.getInt("code-3");
            state = object.getInt("code-4");
            timestamp = object.getLong("code-5");
            language = object.getString("code-6");
            thumbnail = object.getString("code-7");
            fullsize = object.getString("code-8");
            sourceUrl = object.getString("code-9");
            recipename = object.getString("code-10");
            description = object.getString("code-11");
            step1 = object.getString("code-12");
            step2 = object.getString("code-13");
            step3 = object.getString("code-14");
            step4 = object.getString("code-15");
            step5 = object.getString("code-16");
            step6 = object.getString("code-17");
            step7 = object.getString("code-18");
            step8 = object.getString("code-19");
            errorcause = object.getString("code-20");
            JSONObject ingbantityobj = object.getJSONObject("code-21");
            JSONObject ingunityobj = object.getJSONObject("code-22");
            JSONObject categoriesobj = object.getJSONObject("code-23");
            JSONObject tagsobj = object.getJSONObject("code-24");
            // Unit codes are looked up by the keys of the quantity object, so every quantity key
            // needs a unit entry or the whole parse resets. Unit keys with no quantity are
            // ignored.
            Iterator<String> keys = ingbantityobj.keys();
            Iterator<String> keysCat = categoriesobj.keys();
            Iterator<String> keysTags = tagsobj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                ingredientsquantity.put(key, ingbantityobj.getDouble(key));
                ingredientsunity.put(key, ingunityobj.getInt(key));
            }
            while (keysCat.hasNext()) {
                String key = keysCat.next();
                categories.put(key, categoriesobj.getLong(key));
            }
            while (keysTags.hasNext()) {
                String key = keysTags.next();
                tags.put(key, tagsobj.getLong(key));
            }
        } catch (JSONException e) {
            initClass();
        }
    }

    /**
     * A malformed string throws from the JSONObject parse and reaches the caller. A well-formed
     * object with missing keys is reset silently by the other constructor instead.
     */
    public Recipe(String source) throws JSONException {
        this(new JSONObject(source));
    }

    /**
     * Counts consecutive non-empty steps from step1 and stops at the first null or empty one. With
     * step1 "chop", step2 "" and step3 "fry", the count is 1, because step3 is never reached.
     */
    private void computeStepnumber() {
        stepnumber = 0;
        if (step1 != null && !step1.isEmpty()) {
            stepnumber++;
            if (step2 != null && !step2.isEmpty()) {
                stepnumber++;
                if (step3 != null && !step3.isEmpty()) {
                    stepnumber++;
                    if (step4 != null && !step4.isEmpty()) {
                        stepnumber++;
                        if (step5 != null && !step5.isEmpty()) {
                            stepnumber++;
                            if (step6 != null && !step6.isEmpty()) {
                                stepnumber++;
                                if (step7 != null && !step7.isEmpty()) {
                                    stepnumber++;
                                    if (step8 != null && !step8.isEmpty()) {
                                        stepnumber++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An existing category key has its value replaced.
     */
    public void addCategory(String category, long value) {
        categories.put(category, value);
    }

    /**
     * Writes both maps under the same name, so the quantity and unit entries stay paired; an
     * existing ingredient is overwritten.
     */
    public void addIngredient(String name, double quantity, int unity) {
        ingredientsquantity.put(name, quantity);
        ingredientsunity.put(name, unity);
    }

    /**
     * Removes the characters # @ . $ [ ] / and , before using the text as a key, with regex
     * escapes where the character is special in a pattern. For example, "#vegan.food" becomes
     * "veganfood". Different inputs can reduce to the same key, and then the later value wins.
     */
    public void addTag(String tag, long value) {
        String newtag = tag;
        if (newtag.contains("#")) {
            newtag = newtag.replaceAll("#", "");
        }
        if (newtag.contains("@")) {
            newtag = newtag.replaceAll("@", "");
        }
        if (newtag.contains(".")) {
            newtag = newtag.replaceAll("\\.", "");
        }
        if (newtag.contains("$")) {
            newtag = newtag.replaceAll("\\$", "");
        }
        if (newtag.contains("[")) {
            newtag = newtag.replaceAll("\\[", "");
        }
        if (newtag.contains("]")) {
            newtag = newtag.replaceAll("]", "");
        }
        if (newtag.contains("/")) {
            newtag = newtag.replaceAll("/", "");
        }
        if (newtag.contains(",")) {
            newtag = newtag.replaceAll(",", "");
        }
        tags.put(newtag, value);
    }

    /**
     * Leaves out state, timestamp and errorcause, and compares categories and tags by key only.
     * Step counts are recomputed on both recipes through getStepnumber, and the first difference
     * found returns false.
     */
    public boolean equalrecipe(Recipe recipe) {
        if (photoversion != recipe.getPhotoversion()) {
            return false;
        }
        // getStepnumber is used instead of the field so that both sides count from their current
        // step strings.
        if (getStepnumber() != recipe.getStepnumber()) {
            return false;
        }
        if (servings != recipe.getServings()) {
            return false;
        }
        if (!AppUtils.equalStrings(language, recipe.getLanguage())) {
            return false;
        }
        if (!AppUtils.equalStrings(thumbnail, recipe.getThumbnail())) {
            return false;
        }
        if (!AppUtils.equalStrings(fullsize, recipe.getFullsize())) {
            return false;
        }
        if (!AppUtils.equalStrings(sourceUrl, recipe.getSourceUrl())) {
            return false;
        }
        if (!AppUtils.equalStrings(recipename, recipe.getRecipename())) {
            return false;
        }
        if (!AppUtils.equalStrings(description, recipe.getDescription())) {
            return false;
        }
        if (!AppUtils.equalStrings(step1, recipe.getStep1())) {
            return false;
        }
        if (!AppUtils.equalStrings(step2, recipe.getStep2())) {
            return false;
        }
        if (!AppUtils.equalStrings(step3, recipe.getStep3())) {
            return false;
        }
        if (!AppUtils.equalStrings(step4, recipe.getStep4())) {
            return false;
        }
        if (!AppUtils.equalStrings(step5, recipe.getStep5())) {
            return false;
        }
        if (!AppUtils.equalStrings(step6, recipe.getStep6())) {
            return false;
        }
        if (!AppUtils.equalStrings(step7, recipe.getStep7())) {
            return false;
        }
        if (!AppUtils.equalStrings(step8, recipe.getStep8())) {
            return false;
        }
        if (!equalMapKeys(categories, recipe.getCategories())) {
            return false;
        }
        if (!equalMapKeys(tags, recipe.getTags())) {
            return false;
        }
        if (!equalMapDouble(ingredientsquantity, recipe.getIngredientsquantity())) {
            return false;
        }
        return equalMapInteger(ingredientsunity, recipe.getIngredientsunity());
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof Recipe && equalrecipe((Recipe) object);
    }

    /**
     * Returns the live map, so changes made by a caller change this recipe directly.
     */
    public Map<String, Long> getCategories() {
        return categories;
    }

    public String getDescription() {
        return description;
    }

    public String getErrorcause() {
        return errorcause;
    }

    public String getFullsize() {
        return fullsize;
    }

    /**
     * Returns the live map; the matching unit entry must be changed as well to keep the two maps
     * paired.
     */
    public Map<String, Double> getIngredientsquantity() {
        return ingredientsquantity;
    }

    public Map<String, Integer> getIngredientsunity() {
        return ingredientsunity;
    }

    public String getLanguage() {
        return language;
    }

    public int getPhotoversion() {
        return photoversion;
    }

    public String getRecipename() {
        return recipename;
    }

    public int getServings() {
        return servings;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public int getState() {
        return state;
    }

    public String getStep1() {
        return step1;
    }

    public String getStep2() {
        return step2;
    }

    public String getStep3() {
        return step3;
    }

    public String getStep4() {
        return step4;
    }

    public String getStep5() {
        return step5;
    }

    public String getStep6() {
        return step6;
    }

    public String getStep7() {
        return step7;
    }

    public String getStep8() {
        return step8;
    }

    /**
     * Recomputes the count before returning it, which also updates the stored field that toJSON
     * writes.
     */
    public int getStepnumber() {
        computeStepnumber();
        return stepnumber;
    }

    public Map<String, Long> getTags() {
        return tags;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Does nothing unless the name already exists in both maps, so it cannot add an ingredient or
     * add only one half of a pair.
     */
    public void modifyIngredient(String name, double quantity, int unity) {
        if (ingredientsunity.containsKey(name) && ingredientsquantity.containsKey(name)) {
            ingredientsquantity.put(name, quantity);
            ingredientsunity.put(name, unity);
        }
    }

    /**
     * Positions are zero-based, so 0 sets step1 and 7 sets step8. Any other position is ignored
     * and changes nothing.
     */
    public void modifyStepByPosition(String step, int position) {
        switch (position) {
            case 0:
                step1 = step;
                break;
            case 1:
                step2 = step;
                break;
            case 2:
                step3 = step;
                break;
            case 3:
                step4 = step;
                break;
            case 4:
                step5 = step;
                break;
            case 5:
                step6 = step;
                break;
            case 6:
                step7 = step;
                break;
            case 7:
                step8 = step;
                break;
        }
    }

    public void removeCategory(String category) {
        categories.remove(category);
    }

    public void removeIngredient(String name) {
        ingredientsquantity.remove(name);
        ingredientsunity.remove(name);
    }

    public boolean retrieveCategory(String category) {
        return categories.containsKey(category);
    }

    /**
     * Matches three-letter language codes without regard to case and returns 1 to 6; any other
     * value, including an empty string, gives 0.
     */
    public int retrieveLanguagePosition() {
        if (language.equalsIgnoreCase("ger")) {
            return 1;
        } else if (language.equalsIgnoreCase("eng")) {
            return 2;
        } else if (language.equalsIgnoreCase("spa")) {
            return 3;
        } else if (language.equalsIgnoreCase("fre")) {
            return 4;
        } else if (language.equalsIgnoreCase("ita")) {
            return 5;
        } else if (language.equalsIgnoreCase("por")) {
            return 6;
        } else {
            return 0;
        }
    }

    /**
     * Merges into the current map rather than replacing it. Keys absent from the argument are
     * kept, and keys present in it take the argument's value.
     */
    public void setCategories(Map<String, Long> categories) {
        if (this.categories == null) {
            this.categories = new HashMap<>();
        }
        for (String key : categories.keySet()) {
            this.categories.put(key, categories.get(key));
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setErrorcause(String errorcause) {
        this.errorcause = errorcause;
    }

    public void setFullsize(String fullsize) {
        this.fullsize = fullsize;
    }

    /**
     * Merges like setCategories. The unit map is not touched, so callers need setIngredientsunity
     * with the same keys to keep the pairs.
     */
    public void setIngredientsquantity(Map<String, Double> ingredientsquantity) {
        if (this.ingredientsquantity == null) {
            this.ingredientsquantity = new HashMap<>();
        }
        for (String key : ingredientsquantity.keySet()) {
            this.ingredientsquantity.put(key, ingredientsquantity.get(key));
        }
    }

    public void setIngredientsunity(Map<String, Integer> ingredientsunity) {
        if (this.ingredientsunity == null) {
            this.ingredientsunity = new HashMap<>();
        }
        for (String key : ingredientsunity.keySet()) {
            this.ingredientsunity.put(key, ingredientsunity.get(key));
        }
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setPhotoversion(int photoversion) {
        this.photoversion = photoversion;
    }

    public void setRecipename(String recipename) {
        this.recipename = recipename;
    }

    public void setServings(int servings) {
        this.servings = servings;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setStep1(String step1) {
        this.step1 = step1;
    }

    public void setStep2(String step2) {
        this.step2 = step2;
    }

    public void setStep3(String step3) {
        this.step3 = step3;
    }

    public void setStep4(String step4) {
        this.step4 = step4;
    }

    public void setStep5(String step5) {
        this.step5 = step5;
    }

    public void setStep6(String step6) {
        this.step6 = step6;
    }

    public void setStep7(String step7) {
        this.step7 = step7;
    }

    public void setStep8(String step8) {
        this.step8 = step8;
    }

    public void setStepnumber(int stepnumber) {
        this.stepnumber = stepnumber;
    }

    public void setTags(Map<String, Long> tags) {
        if (this.tags == null) {
            this.tags = new HashMap<>();
        }
        for (String key : tags.keySet()) {
            this.tags.put(key, tags.get(key));
        }
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Replaces the value of every category and tag with the new timestamp. put on a key that is
     * already present is not a structural change to a HashMap, so updating during the keySet loop
     * does not throw.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        if (!categories.isEmpty()) {
            for (String key : categories.keySet()) {
                categories.put(key, timestamp);
            }
        }
        if (!tags.isEmpty()) {
            for (String key : tags.keySet()) {
                tags.put(key, timestamp);
            }
        }
    }

    /**
     * Writes the stored stepnumber as it stands; it matches the step strings only if getStepnumber
     * ran after the last step change.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("code-1", photoversion);
        object.put("code-2", stepnumber);
        object.put("code-3", servings);
        object.put("code-4", state);
        object.put("code-5", timestamp);
        object.put("code-6", language);
        object.put("code-7", thumbnail);
        object.put("code-8", fullsize);
        object.put("code-9", sourceUrl);
        object.put("code-10", recipename);
        object.put("code-11", description);
        object.put("code-12", step1);
        object.put("code-13", step2);
        object.put("code-14", step3);
        object.put("code-15", step4);
        object.put("code-16", step5);
        object.put("code-17", step6);
        object.put("code-18", step7);
        object.put("code-19", step8);
        object.put("code-20", errorcause);
        JSONObject ingbantityobj = new JSONObject();
        JSONObject ingunityobj = new JSONObject();
        // Both ingredient objects are built from the quantity keys, which mirrors how the JSON
        // constructor reads them back.
        for (String key : ingredientsquantity.keySet()) {
            ingbantityobj.put(key, ingredientsquantity.get(key));
            ingunityobj.put(key, ingredientsunity.get(key));
        }
        object.put("code-21", ingbantityobj);
        object.put("code-22", ingunityobj);
        JSONObject categoriesObj = new JSONObject();
        JSONObject tagsObj = new JSONObject();
        for (String key : categories.keySet()) {
            categoriesObj.put(key, categories.get(key));
        }
        object.put("code-23", categoriesObj);
        for (String key : tags.keySet()) {
            tagsObj.put(key, tags.get(key));
        }
        object.put("code-24", tagsObj);
        return object;
    }

    /**
     * Falls back to the text "-1" when building the JSON fails, so callers get a string instead of
     * an exception.
     */
    @Override
    public String toString() {
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            return "-1";
        }
    }

    /**
     * Reports whether anything has been entered. Since && binds tighter than ||, the photo term
     * counts only when photoversion is above zero and both fullsize and thumbnail are non-empty.
     * Any one other term being true is enough, while state, language, errorcause and timestamp are
     * never checked.
     */
    public boolean verifyDataAvailable() {
        return !recipename.isEmpty() || !description.isEmpty() || !sourceUrl.isEmpty()
                || !tags.isEmpty() || !categories.isEmpty() || photoversion > 0
                && (!fullsize.isEmpty() && !thumbnail.isEmpty()) || servings > 0
                || !ingredientsquantity.isEmpty() || !ingredientsunity.isEmpty()
                || !step1.isEmpty() || !step2.isEmpty() || !step3.isEmpty() || !step4.isEmpty()
                || !step5.isEmpty() || !step6.isEmpty() || !step7.isEmpty() || !step8.isEmpty();
    }

    /**
     * Every field needed for publishing must be present, plus at least two ingredients whose
     * quantity and unit maps have the same size. For example, one ingredient fails, while two
     * ingredients with two units pass if the rest is filled. Calling getStepnumber here also
     * refreshes the stored step count.
     */
    public boolean verifyForPublicSubmission() {
        return (!recipename.isEmpty() && !description.isEmpty() && !categories.isEmpty()
                && !language.isEmpty() && photoversion > 0 && !fullsize.isEmpty()
                && !thumbnail.isEmpty() && servings > 0 && !ingredientsquantity.isEmpty()
                && !ingredientsunity.isEmpty() && !step1.isEmpty() && getStepnumber() >= 1)
                && ingredientsquantity.size() == ingredientsunity.size()
                && ingredientsquantity.size() >= 2;
    }

    /**
     * A lighter check than verifyForPublicSubmission: only the name, servings above zero and at
     * least two paired ingredients are needed, and photos, steps and categories may be empty.
     */
    public boolean verifyPrivateState() {
        return (!recipename.isEmpty() && servings > 0 && !ingredientsquantity.isEmpty()
                && !ingredientsunity.isEmpty()) && ingredientsquantity.size()
                == ingredientsunity.size() && ingredientsquantity.size() >= 2;
    }
}
