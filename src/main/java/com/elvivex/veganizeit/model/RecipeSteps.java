/*
 * Stores a recipe's preparation steps in exactly eight named LocalizedText slots. It converts them
 * to and from JSON, with each slot under "step1" to "step8" handled by LocalizedText's own JSON
 * conversion. The number of steps in use lives outside this class, in the stepnumber field of
 * FullRecipe and RecipeDraft. Slots past that count still exist and are still serialized.
 */
package com.elvivex.veganizeit.model;

import org.json.JSONException;
import org.json.JSONObject;

//recipe step object, which includes all steps
public class RecipeSteps {

    private LocalizedText step1;
    private LocalizedText step2;
    private LocalizedText step3;
    private LocalizedText step4;
    private LocalizedText step5;
    private LocalizedText step6;
    private LocalizedText step7;
    private LocalizedText step8;

    /**
     * Leaves all eight slots null. toJSON and the step lookups in FullRecipe and RecipeDraft need
     * them set first.
     */
    public RecipeSteps() {
    }

    /**
     * Stores the eight references as given, with no null check. A null passed here later makes
     * toJSON fail.
     */
    public RecipeSteps(LocalizedText step1,LocalizedText step2,LocalizedText step3,LocalizedText step4,LocalizedText step5,LocalizedText step6,
                       LocalizedText step7,LocalizedText step8) {
        this.step1 = step1;
        this.step2 = step2;
        this.step3 = step3;
        this.step4 = step4;
        this.step5 = step5;
        this.step6 = step6;
        this.step7 = step7;
        this.step8 = step8;
    }

    public RecipeSteps(String jsonSerialized) throws JSONException {
        this(new JSONObject(jsonSerialized));
    }

    /**
     * All eight keys must be present and hold JSON objects, even for steps a recipe does not use.
     * Otherwise getJSONObject throws JSONException.
     */
    public RecipeSteps(JSONObject jsonObject) throws JSONException {
        step1 = new LocalizedText(jsonObject.getJSONObject("step1"));
        step2 = new LocalizedText(jsonObject.getJSONObject("step2"));
        step3 = new LocalizedText(jsonObject.getJSONObject("step3"));
        step4 = new LocalizedText(jsonObject.getJSONObject("step4"));
        step5 = new LocalizedText(jsonObject.getJSONObject("step5"));
        step6 = new LocalizedText(jsonObject.getJSONObject("step6"));
        step7 = new LocalizedText(jsonObject.getJSONObject("step7"));
        step8 = new LocalizedText(jsonObject.getJSONObject("step8"));
    }

    public LocalizedText getStep1() { return step1;}
    public LocalizedText getStep2() { return step2; }
    public LocalizedText getStep3() { return step3; }
    public LocalizedText getStep4() { return step4; }
    public LocalizedText getStep5() { return step5; }
    public LocalizedText getStep6() { return step6; }
    public LocalizedText getStep7() { return step7; }
    public LocalizedText getStep8() { return step8; }

    public void setStep1(LocalizedText step) { this.step1 = step; }
    public void setStep2(LocalizedText step) { this.step2 = step; }
    public void setStep3(LocalizedText step) { this.step3 = step; }
    public void setStep4(LocalizedText step) { this.step4 = step; }
    public void setStep5(LocalizedText step) { this.step5 = step; }
    public void setStep6(LocalizedText step) { this.step6 = step; }
    public void setStep7(LocalizedText step) { this.step7 = step; }
    public void setStep8(LocalizedText step) { this.step8 = step; }

    public JSONObject toJSON() throws JSONException {
        final JSONObject jsonObject = new JSONObject();

        // toJSON is called on each slot, so all eight must be non-null. An unused step still needs
        // some LocalizedText.
        jsonObject.put("step1", step1.toJSON());
        jsonObject.put("step2", step2.toJSON());
        jsonObject.put("step3", step3.toJSON());
        jsonObject.put("step4", step4.toJSON());
        jsonObject.put("step5", step5.toJSON());
        jsonObject.put("step6", step6.toJSON());
        jsonObject.put("step7", step7.toJSON());
        jsonObject.put("step8", step8.toJSON());

        return jsonObject;
    }

    /**
     * Gives the text "-1" when serialization throws JSONException, which matches FullRecipe and
     * RecipeDraft.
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
