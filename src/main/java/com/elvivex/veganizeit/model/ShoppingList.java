/*
 * Keeps a named shopping list of ingredient entries keyed by ID, the recipe components whose
 * ingredients were added to it, and two counters for bought and total entries. Recipe and
 * component calls scale each recipe ingredient by the requested servings over the recipe's own
 * servings. They then pass it to addIngredient or removeIngredient, which merge amounts in
 * different unities by converting through CountryCodes factors or the food's mean weight.
 * Overloads that take an IngredientStatistics forward each change to it as well. toJSON and the
 * JSONObject constructor write and read the same keys, so a list can round-trip through JSON.
 */
package com.elvivex.veganizeit.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.elvivex.veganizeit.utilities.CountryCodes;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingList {

    /**
     * Name of the list; it stays null when the no-argument constructor is used.
     */
    private String listname;
    /**
     * Ingredient entries by ingredient ID. An ID appears at most once, so repeated additions are
     * merged into its single ShoppingItem.
     */
    private Map<String, ShoppingItem> ingredients = new HashMap<>();
    /**
     * Recipe components by caller-chosen key, each remembering the servings that were added so
     * removeComponent can subtract the same scaled amounts later.
     */
    private Map<String, RecipeServings> components = new HashMap<>();
    /**
     * Number of entries in ingredients whose bought flag is set. Add, remove, delete and
     * setIngredientBuyState keep it in step, while the setter and the JSON constructor take the
     * value as given.
     */
    private int buyedItems;
    /**
     * Number of entries in ingredients; it rises only when addIngredient creates a new ID and
     * falls only when an entry is removed.
     */
    private int totalItems;

    /* constructors */

    public ShoppingList(String listname) {
        this.listname = listname;
        this.buyedItems = 0;
        this.totalItems = 0;
    }
    /**
     * Leaves listname null, both counters at 0 and both maps empty, for callers that fill the list
     * through the setters.
     */
    public ShoppingList (){
    }

    /**
     * Rebuilds a list from the shape toJSON writes; a null or absent ingredients or components key
     * simply leaves that map empty.
     */
    public ShoppingList(JSONObject object) {
        try {
            listname = object.getString("listname");
            buyedItems = object.getInt("buyedItems");
            totalItems = object.getInt("totalItems");

            if (!object.isNull("ingredients")) {
                JSONObject aux = object.getJSONObject("ingredients");
                // Each key is an ingredient ID and each value the JSON of one ShoppingItem,
                // mirroring the loop in toJSON.
                Iterator keys = aux.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    ShoppingItem shoppingItemaux = new ShoppingItem(aux.getJSONObject(key));
                    ingredients.put(key, shoppingItemaux);
                }
            }

            if (!object.isNull("components")) {
                JSONObject aux = object.getJSONObject("components");
                Iterator keys = aux.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    RecipeServings recipeServingsaux = new RecipeServings(aux.getJSONObject(key));
                    components.put(key, recipeServingsaux);
                }
            }

        } catch (JSONException e) {
            // On a parse error the name and counters are reset, but any entries already placed in
            // the maps before the failure remain.
            listname = "";
            buyedItems = 0;
            totalItems = 0;
        }
    }

    /* remove methods*/

    public void removeIngredient(String ID, int unity, double quantity, FoodItem foodItem) {
        // Unknown IDs are ignored. When the removed amount is in the stored unity it is subtracted
        // directly; otherwise both sides are brought to a common amount and the entry is rewritten
        // in unity 4 or 8. Example: stored 5 in unity 2, remove 2 in unity 2, leaving 3 in unity
        // 2.
        if (ingredients.containsKey(ID)) {

            ShoppingItem item = ingredients.get(ID);
            int uni = item.getUnity();
            double partialQuantity = item.getQuantity();
            double finalQuantity;

            if (uni == unity)
                finalQuantity = partialQuantity - quantity;
            else if (uni == 0) {
                // Stored in units: the stored count is turned into weight through the food's mean
                // weight, and the removed amount through its solid factor. For example, 3 units
                // with mean weight 120 give 360, minus solidFactors[unity] times the removed
                // quantity.
                finalQuantity = (partialQuantity * foodItem.getMeanweight()) - (CountryCodes.solidFactors[unity] * quantity);
                uni = 4;
            } else if (!foodItem.getState().equalsIgnoreCase("solide")) {
                // Foods whose state is not "solide" (ignoring case) are compared through liquid
                // factors. A removed amount given in units (unity 0) is converted with the mean
                // weight instead of a factor, and the remainder is stored as unity 8.
                finalQuantity = (partialQuantity * CountryCodes.liquidFactors[uni]) - ((unity == 0 ? foodItem.getMeanweight() : CountryCodes.liquidFactors[unity]) * quantity);
                uni = 8;
            } else {
                // Solid foods follow the same pattern with solid factors and end in unity 4.
                finalQuantity = (partialQuantity * CountryCodes.solidFactors[uni]) - ((unity == 0 ? foodItem.getMeanweight() : CountryCodes.solidFactors[unity]) * quantity);
                uni = 4;
            }
            // Zero or less means everything was removed, so the entry is dropped and totalItems is
            // lowered, along with buyedItems if the entry was bought. A positive remainder
            // overwrites the quantity and unity of the existing item.
            if (finalQuantity <= 0.0) {
                // if the quantity is 0 or less the ingredient is removed from the list
                if (item.isBought())
                    buyedItems--;
                totalItems--;
                ingredients.remove(ID);
            } else {
                // the ingredient quantity is modified
                item.setQuantity(finalQuantity);
                // the ingredient unity is modified
                item.setUnity(uni);
                // ingredient is updated in the list
                ingredients.put(ID, item);
            }
        }
    }
    /**
     * Same conversion and removal as the four-argument version, then reports to the statistics the
     * caller's original unity and quantity, not the converted ones. It passes true when the entry
     * was dropped and false when some remains; a null statistics object is skipped.
     */
    public void removeIngredient(String ID, int unity, double quantity, FoodItem foodItem, IngredientStatistics ingredientStatistics) {
        if (ingredients.containsKey(ID)) {

            ShoppingItem item = ingredients.get(ID);
            int uni = item.getUnity();
            double partialQuantity = item.getQuantity();
            double finalQuantity;

            if (uni == unity)
                finalQuantity = partialQuantity - quantity;
            else if (uni == 0) {
                finalQuantity = (partialQuantity * foodItem.getMeanweight()) - (CountryCodes.solidFactors[unity] * quantity);
                uni = 4;
            } else if (!foodItem.getState().equalsIgnoreCase("solide")) {
                finalQuantity = (partialQuantity * CountryCodes.liquidFactors[uni]) - ((unity == 0 ? foodItem.getMeanweight() : CountryCodes.liquidFactors[unity]) * quantity);
                uni = 8;
            } else {
                finalQuantity = (partialQuantity * CountryCodes.solidFactors[uni]) - ((unity == 0 ? foodItem.getMeanweight() : CountryCodes.solidFactors[unity]) * quantity);
                uni = 4;
            }
            if (finalQuantity <= 0.0) {
                // if the quantity is 0 or less the ingredient is removed from the list
                if (item.isBought())
                    buyedItems--;
                totalItems--;
                ingredients.remove(ID);
                // the statistics of the ingredient are updated
                if (ingredientStatistics != null)
                    ingredientStatistics.removeIngredient(ID, unity, quantity, foodItem, true);

            } else {
                // the ingredient quantity is modified
                item.setQuantity(finalQuantity);
                // the ingredient unity is modified
                item.setUnity(uni);
                // ingredient is updated in the list
                ingredients.put(ID, item);
                // the statistics of the ingredient are updated
                if (ingredientStatistics != null)
                    ingredientStatistics.removeIngredient(ID, unity, quantity, foodItem, false);
            }
        }
    }

    public void removeRecipe(Recipe recipe, double servings, Map<String, FoodItem> foodItemMap) {
        // Scale factor from the recipe's own servings to the requested ones: a recipe for 4
        // removed at 6 servings gives c = 1.5, so 200 of an ingredient becomes 300 removed.
        double c = servings / (recipe.getServings());
        for (String x: recipe.getIngredientsquantity().keySet()) {
            // Each ingredient's unity and quantity come from the recipe's two maps under the same
            // key, and its FoodItem from foodItemMap. A missing FoodItem is only read when a unity
            // conversion is needed, and there it throws NullPointerException.
            removeIngredient(x, recipe.getIngredientsunity().get(x), recipe.getIngredientsquantity().get(x)*c, foodItemMap.get(x));
        }
    }
    /**
     * Same as the Recipe overload but for a FullRecipe, which exposes the same servings and
     * ingredient maps.
     */
    public void removeRecipe(FullRecipe recipe, double servings, Map<String, FoodItem> foodItemMap) {
        double c = servings / (recipe.getServings());
        for (String x: recipe.getIngredientsquantity().keySet()) {
            removeIngredient(x, recipe.getIngredientsunity().get(x), recipe.getIngredientsquantity().get(x)*c, foodItemMap.get(x));
        }
    }
    /**
     * Overloads with statistics route each scaled ingredient through the statistics-aware
     * removeIngredient, so every ingredient change is reported individually.
     */
    public void removeRecipe(Recipe recipe, double servings, Map<String, FoodItem> foodItemMap, IngredientStatistics ingredientStatistics) {
        double c = servings / (recipe.getServings());
        for (String x: recipe.getIngredientsquantity().keySet()) {
            removeIngredient(x, recipe.getIngredientsunity().get(x), recipe.getIngredientsquantity().get(x)*c, foodItemMap.get(x), ingredientStatistics);
        }
    }
    public void removeRecipe(FullRecipe recipe, double servings, Map<String, FoodItem> foodItemMap, IngredientStatistics ingredientStatistics) {
        double c = servings / (recipe.getServings());
        for (String x: recipe.getIngredientsquantity().keySet()) {
            removeIngredient(x, recipe.getIngredientsunity().get(x), recipe.getIngredientsquantity().get(x)*c, foodItemMap.get(x), ingredientStatistics);
        }
    }

    public void removeComponent(String component, Recipe recipe, Map<String, FoodItem> foodItemMap){
        if(components.containsKey(component)){
            double servings;
            // Uses the servings stored when the component was added, so the amounts subtracted
            // equal those addComponent added for the same recipe; a missing key leaves the list
            // unchanged.
            servings = components.get(component).getServings();
            removeRecipe(recipe, servings, foodItemMap);
            components.remove(component);
        }
    }
    public void removeComponent(String component, FullRecipe recipe, Map<String, FoodItem> foodItemMap){
        if(components.containsKey(component)){
            double servings;
            servings = components.get(component).getServings();
            removeRecipe(recipe, servings, foodItemMap);
            components.remove(component);
        }
    }
    public void removeComponent(String component, Recipe recipe, Map<String, FoodItem> foodItemMap, IngredientStatistics ingredientStatistics){
        if(components.containsKey(component)){
            double servings;
            servings = components.get(component).getServings();
            removeRecipe(recipe, servings, foodItemMap, ingredientStatistics);
            components.remove(component);
        }
    }
    public void removeComponent(String component, FullRecipe recipe, Map<String, FoodItem> foodItemMap, IngredientStatistics ingredientStatistics){
        if(components.containsKey(component)){
            double servings;
            servings = components.get(component).getServings();
            removeRecipe(recipe, servings, foodItemMap, ingredientStatistics);
            components.remove(component);
        }
    }


    public void safeDeleteList(Map<String, FoodItem> foodItemMap, IngredientStatistics ingredientStatistics){
        // The list is removed ingredient by ingredient so that the statistics are updated
        List<String> keys = new ArrayList<>(ingredients.keySet());
        // The keys were copied first because removeIngredient deletes from ingredients, and
        // removing while iterating the live key set would throw ConcurrentModificationException.
        for (String ID: keys) {
            ShoppingItem item = ingredients.get(ID); // shopping item in the list
            FoodItem foodItem = foodItemMap.get(ID); // food item from where to get the mean weight per unit
            // Removing the stored quantity in its own unity takes the same-unity branch and gives
            // exactly 0, so every entry takes the drop path and the statistics receive the true
            // flag for it.
            removeIngredient(ID, item.getUnity(), item.getQuantity(), foodItem, ingredientStatistics); // the item is removed from the list and updates the statistics
        }
    }

    /* add method*/

    public void addIngredient(String ID, int unity, double quantity, FoodItem foodItem) {

        ShoppingItem aux;
        // Existing IDs keep totalItems unchanged and merge quantities. In the same unity the
        // amounts simply add: 2 plus 1.5 in unity 3 gives 3.5 in unity 3.
        if (ingredients.containsKey(ID)) {
            ShoppingItem shoppingItem = ingredients.get(ID);
            // The item built below is always created with bought false, so adding more of a bought
            // ingredient makes it unbought again, and its share of buyedItems is released here to
            // match.
            if (shoppingItem.isBought())
                buyedItems--;
            // if the ingredient is already in the list with the same unity the quantities are added
            if (shoppingItem.getUnity() == unity)
                aux = new ShoppingItem(unity, shoppingItem.getQuantity() + quantity, false);
                // if the ingredient is in the ingredient list in units
            else if (shoppingItem.getUnity() == 0) {
                // Existing entry in units: its count is turned into weight with the mean weight
                // and the added amount with its solid factor, and the sum is stored as unity 4.
                // For example, 2 units at mean weight 50 give 100, plus solidFactors[unity] times
                // quantity.
                double finalQuantity = (CountryCodes.solidFactors[unity] * quantity) + (shoppingItem.getQuantity() * foodItem.getMeanweight());
                aux = new ShoppingItem(4, finalQuantity, false);
            } else if (!foodItem.getState().equalsIgnoreCase("solide")) {
                // Non-solid food: both amounts are brought through liquid factors, or an added
                // amount in units through the mean weight, and the sum is stored as unity 8.
                double finalQuantity = ((unity == 0 ? foodItem.getMeanweight() : CountryCodes.liquidFactors[unity]) * quantity) + (CountryCodes.liquidFactors[shoppingItem.getUnity()] * shoppingItem.getQuantity());
                aux = new ShoppingItem(8, finalQuantity, false);
            } else {
                // Solid food with a stored non-unit unity: both amounts go through solid factors,
                // or the mean weight for units, and the sum is stored as unity 4.
                double finalQuantity = ((unity == 0 ? foodItem.getMeanweight() : CountryCodes.solidFactors[unity]) * quantity) + (shoppingItem.getQuantity() * CountryCodes.solidFactors[shoppingItem.getUnity()]);
                aux = new ShoppingItem(4, finalQuantity, false);
            }
        } else {
            // A new ID's first amount decides its stored unity. Solid foods given in units stay as
            // units, and other foods given in units are converted with the mean weight to unity 8.
            // Any other unity is converted with the solid or liquid factor to unity 4 or 8.
            if (unity == 0) {
                if(foodItem.getState().equalsIgnoreCase("solide")){
                    aux = new ShoppingItem(unity, quantity, false);
                }
                else {
                    // For example, 2 units of a liquid with mean weight 250 store 500 in unity 8.
                    double finalQuantity = quantity * foodItem.getMeanweight();
                    aux = new ShoppingItem(8, finalQuantity, false);
                }
            } else if (foodItem.getState().equalsIgnoreCase("solide")) {
                double finalQuantity = quantity * CountryCodes.solidFactors[unity];
                aux = new ShoppingItem(4, finalQuantity, false);
            } else {
                double finalQuantity = quantity * CountryCodes.liquidFactors[unity];
                aux = new ShoppingItem(8, finalQuantity, false);
            }
            // Only a new ID increases the entry count; merges above leave it unchanged.
            totalItems++;
        }
        ingredients.put(ID, aux); // ingredient updated or added
    }

    /**
     * Same merging rules as the four-argument addIngredient. The statistics receive the caller's
     * original unity and quantity, with false for an ID already in the list and true for a new
     * one, and a null statistics object is skipped.
     */
    public void addIngredient(String ID, int unity, double quantity, FoodItem foodItem, IngredientStatistics ingredientStatistics) {
        ShoppingItem aux;

        if (ingredients.containsKey(ID)) {
            ShoppingItem shoppingItem= ingredients.get(ID);
            if (shoppingItem.isBought())
                buyedItems--;
            // if the ingredient is already in the list with the same unity the quantities are added
            if (shoppingItem.getUnity() == unity)
                aux = new ShoppingItem(unity, shoppingItem.getQuantity() + quantity, false);
                // if the ingredient is in the ingredient list in units
            else if (shoppingItem.getUnity() == 0) {
                double finalQuantity = (CountryCodes.solidFactors[unity] * quantity) + (shoppingItem.getQuantity() * foodItem.getMeanweight());
                aux = new ShoppingItem(4, finalQuantity, false);
            } else if (!foodItem.getState().equalsIgnoreCase("solide")) {
                double finalQuantity = ((unity == 0 ? foodItem.getMeanweight() : CountryCodes.liquidFactors[unity]) * quantity) + (CountryCodes.liquidFactors[shoppingItem.getUnity()] * shoppingItem.getQuantity());
                aux = new ShoppingItem(8, finalQuantity, false);
            } else {
                double finalQuantity = ((unity == 0 ? foodItem.getMeanweight() : CountryCodes.solidFactors[unity]) * quantity) + (shoppingItem.getQuantity() * CountryCodes.solidFactors[shoppingItem.getUnity()]);
                aux = new ShoppingItem(4, finalQuantity, false);
            }
            // the ingredient already exists, so the statistics are updated as not new
            if (ingredientStatistics != null)
                ingredientStatistics.addIngredient(ID, unity, quantity, foodItem, false); // false states that the ingredient was already introduced
        } else {
            if (unity == 0)
                if(foodItem.getState().equalsIgnoreCase("solide")){
                    aux = new ShoppingItem(unity, quantity, false);
                }
                else {
                    double finalQuantity = quantity * foodItem.getMeanweight();
                    aux = new ShoppingItem(8, finalQuantity, false);
                }
            else if (foodItem.getState().equalsIgnoreCase("solide")) {
                double finalQuantity = quantity * CountryCodes.solidFactors[unity];
                aux = new ShoppingItem(4, finalQuantity, false);
            } else {
                double finalQuantity = quantity * CountryCodes.liquidFactors[unity];
                aux = new ShoppingItem(8, finalQuantity, false);
            }

            totalItems++;
            if (ingredientStatistics != null)
                ingredientStatistics.addIngredient(ID, unity, quantity, foodItem, true); // true states that it is the first time the ingredient is introduced
        }
        ingredients.put(ID, aux); // ingredient updated or added
    }

    public void addRecipe(Recipe recipe, double servings, Map<String, FoodItem> foodItemMap){
        // Same servings scaling as removeRecipe, so adding and later removing the same recipe at
        // the same servings passes identical amounts to both paths.
        double c = servings / (recipe.getServings());
        for(String x: recipe.getIngredientsquantity().keySet()){
            addIngredient(x, recipe.getIngredientsunity().get(x), recipe.getIngredientsquantity().get(x)*c, foodItemMap.get(x));
        }
    }
    public void addRecipe(FullRecipe recipe, double servings, Map<String, FoodItem> foodItemMap){
        double c = servings / (recipe.getServings());
        for(String x: recipe.getIngredientsquantity().keySet()){
            addIngredient(x, recipe.getIngredientsunity().get(x), recipe.getIngredientsquantity().get(x)*c, foodItemMap.get(x));
        }
    }
    public void addRecipe(Recipe recipe, double servings, Map<String, FoodItem> foodItemMap, IngredientStatistics ingredientStatistics){
        double c = servings / (recipe.getServings());
        for(String x: recipe.getIngredientsquantity().keySet()){
            addIngredient(x, recipe.getIngredientsunity().get(x), recipe.getIngredientsquantity().get(x)*c, foodItemMap.get(x), ingredientStatistics);
        }
    }
    public void addRecipe(FullRecipe recipe, double servings, Map<String, FoodItem> foodItemMap, IngredientStatistics ingredientStatistics){
        double c = servings / (recipe.getServings());
        for(String x: recipe.getIngredientsquantity().keySet()){
            addIngredient(x, recipe.getIngredientsunity().get(x), recipe.getIngredientsquantity().get(x)*c, foodItemMap.get(x), ingredientStatistics);
        }
    }

    public void addComponent(String key, Recipe recipe, String componentname,  double servings, long calories, Map<String, FoodItem> foodItemMap){
        // Records the component under key with the FullRecipe flag false, then adds its scaled
        // ingredients; the stored servings are what removeComponent later subtracts.
        RecipeServings recipeServings = new RecipeServings(componentname, false, calories, servings);
        components.put(key, recipeServings);
        addRecipe(recipe, servings, foodItemMap);
    }
    public void addComponent(String key, Recipe recipe, String componentname, double servings, long calories, Map<String, FoodItem> foodItemMap, IngredientStatistics ingredientStatistics){
        RecipeServings recipeServings = new RecipeServings(componentname, false, calories, servings);
        components.put(key, recipeServings);
        addRecipe(recipe, servings, foodItemMap, ingredientStatistics);
    }
    /**
     * FullRecipe components are flagged true in RecipeServings.
     */
    public void addComponent(String key, FullRecipe recipe, String componentname,  double servings, long calories, Map<String, FoodItem> foodItemMap){
        RecipeServings recipeServings = new RecipeServings(componentname, true, calories, servings);
        components.put(key, recipeServings);
        addRecipe(recipe, servings, foodItemMap);
    }
    public void addComponent(String key, FullRecipe recipe, String componentname, double servings, long calories, Map<String, FoodItem> foodItemMap, IngredientStatistics ingredientStatistics){
        RecipeServings recipeServings = new RecipeServings(componentname, true, calories, servings);
        components.put(key, recipeServings);
        addRecipe(recipe, servings, foodItemMap, ingredientStatistics);
    }

    /**
     * Drops an entry outright whatever its quantity, adjusting both counters, without touching
     * components or any statistics.
     */
    public void deleteIngredient(String ingredientUID) {
        if (ingredients.containsKey(ingredientUID)) {
            if (ingredients.get(ingredientUID).isBought())
                buyedItems--;
            totalItems--;
            ingredients.remove(ingredientUID);
        }

    }
    
    public int getBuyedItems() {
        return buyedItems;
    }

    public Map<String, RecipeServings> getComponents() {
        return components;
    }

    /**
     * Returns the live map, so changes made through it bypass both counters.
     */
    public Map<String, ShoppingItem> getIngredients() {
        return ingredients;
    }

    public String getListname() {
        return listname;
    }

    public int getTotalItems() {
        return totalItems;
    }

    public void setBuyedItems(int buyedItems) {
        this.buyedItems = buyedItems;
    }

    public void setComponents(Map<String, RecipeServings> components) {
        this.components = components;
    }

    /**
     * Replaces the map as given without recounting totalItems or buyedItems, so callers must set
     * those to match.
     */
    public void setIngredients(Map<String, ShoppingItem> ingredients) {
        this.ingredients = ingredients;
    }

    public void setListname(String listname) {
        this.listname = listname;
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    public void setIngredientBuyState(String ingredientUID, boolean state) {
        if (ingredients.containsKey(ingredientUID)) {
            ShoppingItem item = ingredients.get(ingredientUID);
            // The counter changes only when the flag actually flips, so setting the same state
            // twice leaves buyedItems unchanged.
            if (item.isBought() && !state)
                buyedItems--;
            else if (!item.isBought() && state)
                buyedItems++;

            // set the buy state of the item
            item.setBought(state);
            // put the new item in the list
            ingredients.put(ingredientUID, item);
        }
    }


    /**
     * Writes the keys the JSONObject constructor reads, with each ingredient and component
     * serialized by its own toJSON under its map key.
     */
    public JSONObject toJSON() throws JSONException {

        JSONObject object = new JSONObject();
        object.put("listname", listname);
        object.put("buyedItems", buyedItems);
        object.put("totalItems", totalItems);

        JSONObject aux = new JSONObject();
        Set<String> keys = ingredients.keySet();
        for (String key : keys) {
            aux.put(key, (ingredients.get(key)).toJSON());
        }
        object.put("ingredients", aux);

        JSONObject aux2 = new JSONObject();
        Set<String> keys2 = components.keySet();
        for (String key : keys2) {
            aux2.put(key, (components.get(key)).toJSON());
        }
        object.put("components", aux2);

        return object;
    }

    @Override
    public String toString() {
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            // A serialization failure is reported as the string "-1" instead of an exception.
            return "-1";
        }
    }

}
