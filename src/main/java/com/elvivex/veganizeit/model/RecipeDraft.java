/*
 * Holds a recipe's draft parts (a step count, a localized description and eight step slots) and
 * converts them to and from JSON under the keys "stepnumber", "description" and "steps". Steps are
 * looked up by zero-based index in the same way FullRecipe does it.
 */
package com.elvivex.veganizeit.model;

import org.json.JSONException;
import org.json.JSONObject;

//recipe draft object, which includes recipe description and step preparation.
public class RecipeDraft {

    /**
     * Holds only the parts FullRecipe adds to a published RecipeData. FullRecipe(RecipeData,
     * RecipeDraft) takes these three fields by reference.
     */
    private int stepnumber;  //number of steps
    private LocalizedText description;
    private RecipeSteps steps;

    /**
     * Leaves description and steps null. toJSON and the step lookups need both of them set first.
     */
    public RecipeDraft() {
    }

    public RecipeDraft(String jsonSerialized) throws JSONException {
        this(new JSONObject(jsonSerialized));
    }

    /**
     * All three keys are required. A missing key or a value of the wrong type throws
     * JSONException.
     */
    public RecipeDraft(JSONObject jsonObject) throws JSONException {
        stepnumber = jsonObject.getInt("stepnumber");
        description = new LocalizedText(jsonObject.getJSONObject("description"));
        steps = new RecipeSteps(jsonObject.getJSONObject("steps"));
    }

    public int getStepnumber() { return stepnumber; }

    public LocalizedText getDescription() { return description; }

    public RecipeSteps getSteps() { return steps; }

    //method to retrieve values using step's index
    public LocalizedText retrieveStepIndex(int index){
        LocalizedText step;
        // Index 0 maps to step1 through index 7 to step8. stepnumber is not consulted.
        switch (index){
            case 0:
                step = steps.getStep1();
                break;
            case 1:
                step = steps.getStep2();
                break;
            case 2:
                step = steps.getStep3();
                break;
            case 3:
                step = steps.getStep4();
                break;
            case 4:
                step = steps.getStep5();
                break;
            case 5:
                step = steps.getStep6();
                break;
            case 6:
                step = steps.getStep7();
                break;
            case 7:
                step = steps.getStep8();
                break;
            // Out-of-range indexes fall back to step8. Both -1 and 12 return the same slot as 7.
            default:
                step = steps.getStep8();
                break;
        }
        return step;
    }

    //method to retrieve the locale value for a given index
    public String retriveStepIndexLocale(int index, String languageCode){
        // A null step slot makes this throw NullPointerException.
        LocalizedText step = retrieveStepIndex(index);
        return  step.retrieveLocaleValue(languageCode);
    }


    public void setStepnumber(int stepnumber) { this.stepnumber = stepnumber;  }

    public void setDescription(LocalizedText description) { this.description = description; }

    public void setSteps(RecipeSteps steps) { this.steps = steps; }

    /**
     * Writes the same three keys the JSONObject constructor reads, so the result round-trips.
     */
    public JSONObject toJSON() throws JSONException {
        final JSONObject jsonObject = new JSONObject();

        jsonObject.put("stepnumber", stepnumber);
        jsonObject.put("description", description.toJSON());
        jsonObject.put("steps", steps.toJSON());

        return jsonObject;

    }

    /**
     * Returns the text "-1" when serialization throws JSONException.
     */
    @Override
    public String toString() {
        try {
            return toJSON().toString();
        } catch (JSONException e){
            return "-1";
        }
    }
}
