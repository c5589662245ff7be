package com.elvivex.veganizeit.model;

//Ingredient Object: keeps the ingredient, its quantity and unit, and the line shown for it.

public class Ingredient {
    private final static double nutrionalScale = 100.0;  //nutritional info is based on this scale of grams
    /**
     * Indexed by unit index minus one, so only unit indexes 1 through 12 use this table.
     */
    private final static double[] convertionUnits =      //conversion units for convertoToGrams method
            new double[]{225,15,5,1,1000, 28.3495, 453.592,1, 29.5735, 1000, 3785.41, 1E-3};

    public long ingredientIndex;                     //key index index, used to retrieve dictionary index
    public double ingredientQuantity;                //input ingredient quantity
    public int unityIndex;                           //unity index
    public double averageWeight;
    public double percentNutrientComposition;

    public String ingredientPublishLine;              //line displayed for the ingredient

    //initial input, kept to reset to it
    public int defaultUnityIndex;
    public double defaultIngredientQuantity;
    public String ingredientLocaleName;
    public String defaultUnityAbbreviation;
    public String ingredientUnityAbbreviation;       //unity abbreviation used in the input and in the ingredient line
    public String ingredientkey;


    public Ingredient() { }

    public Ingredient(String key, long index, int unity, double quantity, String name, String abbreviation, double weight) {
        ingredientIndex = index;
        unityIndex = unity;
        ingredientQuantity = quantity;
        ingredientLocaleName = name;
        averageWeight = weight;
        // For example, unity 2 and quantity 2 give 2 * 15 = 30, and 30 / 100 = 0.3. This is
        // computed once, so changing the public fields later updates neither this value nor the
        // publish line.
        percentNutrientComposition = convertoToGrams(unity, weight, quantity) / nutrionalScale;
        ingredientUnityAbbreviation = abbreviation;
        // String.valueOf on a double always shows a decimal part, so quantity 2 prints as "2.0".
        ingredientPublishLine = String.valueOf(ingredientQuantity) + " " + ingredientUnityAbbreviation + " " + ingredientLocaleName;

        //template
        defaultUnityIndex = unity;
        defaultIngredientQuantity = ingredientQuantity;
        defaultUnityAbbreviation = ingredientUnityAbbreviation;
        ingredientkey = key;
    }

    //method to convert to grams; unit indexes from 1 on map to convertionUnits shifted by one
    public double convertoToGrams(int unity, double average, double input){
        if(unity >= 1){
            return input * convertionUnits[unity-1];
        }
        return average * input; //other unit indexes are scaled by the average weight
    }

}
