/*
 * Edits a recipe's preparation steps as a column of up to eight text fields. The first field comes
 * from the layout. onCreateView fills it from the application's cached FullRecipe, populateSteps
 * appends fields for steps 2 onward, and the add-step button appends empty ones. Every field
 * carries its zero-based position in the tag_position tag, and stepInputs holds the fields in step
 * order for callers of getStepInputs. onDestroyView removes the fields from the container and
 * drops the list.
 */
package com.elvivex.veganizeit.modifyrecipe;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.content.res.AppCompatResources;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.model.FullRecipe;

import java.util.ArrayList;

public class ModifyPreparationFragment extends Fragment implements View.OnClickListener{

    // ui
    private LinearLayout stepsContainer;

    // data
    private ArrayList<EditText> stepInputs;

    /**
     * Returns null when there is no activity or the isAdded() check fails, so callers must handle a null
     * field. The bottom margin is 20 dp in pixels; for example, density 2.0 gives 40 px. Text is
     * capped at 400 characters.
     */
    private EditText createStepField(String text, int position, String hint) {
        if (getActivity() == null || !isAdded()) {
            return null;
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        float d = getActivity().getResources().getDisplayMetrics().density;
        int margin = (int)(20 * d);
        layoutParams.setMargins(0,0,0,margin);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(400);

        EditText editText = new EditText(getActivity());
        editText.setLayoutParams(layoutParams);
        // Multi-line text input; with horizontal scrolling off, long text wraps within the 5 to 10
        // visible lines.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
        editText.setHorizontallyScrolling(false);
        editText.setMinLines(5);
        editText.setLines(8);
        editText.setMaxLines(10);
        editText.setFilters(FilterArray);
        editText.setGravity(Gravity.TOP | Gravity.START);
        editText.setHint(hint);
        editText.setTextSize(16);
        editText.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.selector_edit_text));
        if (text != null && !text.isEmpty()) {
            editText.setText(text);
        }
        // The zero-based tag matches the field's index in stepInputs; for example, step 3 is
        // tagged 2.
        editText.setTag(R.id.tag_position, position);
        return editText;
    }

    /**
     * Adds fields for steps 2 through stepnumber in order, each with its locale text and hint. For
     * example, stepnumber 4 adds fields tagged 1, 2 and 3, leaving stepInputs with four entries.
     * Step 8 is added only when stepnumber is exactly 8, and a value of 1 or less adds nothing.
     */
    private void populateSteps(FullRecipe fullRecipe, String locale) {
        int number = fullRecipe.getStepnumber();
        if (number >= 2) {
            String text2 = fullRecipe.getSteps().getStep2().retrieveLocaleValue(locale);
            EditText step2 = createStepField(text2, 1, getStepHint(1));
            stepInputs.add(step2);
            stepsContainer.addView(step2);
        }

        if (number >= 3) {
            String text3 = fullRecipe.getSteps().getStep3().retrieveLocaleValue(locale);
            EditText step3 = createStepField(text3, 2, getStepHint(2));
            stepInputs.add(step3);
            stepsContainer.addView(step3);
        }

        if (number >= 4) {
            String text4 = fullRecipe.getSteps().getStep4().retrieveLocaleValue(locale);
            EditText step4 = createStepField(text4, 3, getStepHint(3));
            stepInputs.add(step4);
            stepsContainer.addView(step4);
        }

        if (number >= 5) {
            String text5 = fullRecipe.getSteps().getStep5().retrieveLocaleValue(locale);
            EditText step5 = createStepField(text5, 4, getStepHint(4));
            stepInputs.add(step5);
            stepsContainer.addView(step5);
        }
        if (number >= 6) {
            String text6 = fullRecipe.getSteps().getStep6().retrieveLocaleValue(locale);
            EditText step6 = createStepField(text6, 5, getStepHint(5));
            stepInputs.add(step6);
            stepsContainer.addView(step6);
        }
        if (number >= 7) {
            String text7 = fullRecipe.getSteps().getStep7().retrieveLocaleValue(locale);
            EditText step7 = createStepField(text7, 6, getStepHint(6));
            stepInputs.add(step7);
            stepsContainer.addView(step7);
        }
        if (number == 8) {
            String text8 = fullRecipe.getSteps().getStep8().retrieveLocaleValue(locale);
            EditText step8 = createStepField(text8, 7, getStepHint(7));
            stepInputs.add(step8);
            stepsContainer.addView(step8);
        }
    }

    /**
     * Maps a zero-based position to the hint for the matching step, so position 0 gives the step-1
     * hint and 7 gives the step-8 hint. Positions of 8 or more, and negative positions, give null.
     */
    private String getStepHint(int position) {
        if (position >= 8) {
            return null;
        } else {
            String hint;
            switch (position) {
                case 0:
                    hint = getActivity().getString(R.string.hint_recipe_step1);
                    break;
                case 1:
                    hint = getActivity().getString(R.string.hint_recipe_step2);
                    break;
                case 2:
                    hint = getActivity().getString(R.string.hint_recipe_step3);
                    break;
                case 3:
                    hint = getActivity().getString(R.string.hint_recipe_step4);
                    break;
                case 4:
                    hint = getActivity().getString(R.string.hint_recipe_step5);
                    break;
                case 5:
                    hint = getActivity().getString(R.string.hint_recipe_step6);
                    break;
                case 6:
                    hint = getActivity().getString(R.string.hint_recipe_step7);
                    break;
                case 7:
                    hint = getActivity().getString(R.string.hint_recipe_step8);
                    break;
                default:
                    hint = null;
                    break;
            }
            return hint;
        }
    }

    private void addStepField() {
        // at most eight steps
        if (stepInputs.size() >= 8) {
            return;
        }
        // The new field's position is the current list size; for example, with three fields it is
        // tagged 3 and gets the step-4 hint.
        EditText nextStep = createStepField(null, stepInputs.size(), getStepHint(stepInputs.size()));
        // Skipped when createStepField returns null because the fragment is detached.
        if (nextStep != null) {
            stepInputs.add(nextStep);
            stepsContainer.addView(nextStep);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_modifyrecipe_preparation, container, false);
        // The locale selects which language value of each stored step is shown.
        final String locale = ((ThisApp)getActivity().getApplication()).getLocale();
        Button addStep = (Button) rootView.findViewById(R.id.modify_recipe_add_step);
        EditText step1 = (EditText) rootView.findViewById(R.id.modify_recipe_step_1);
        // The layout's first field is tagged 0 and placed first in stepInputs, so added fields
        // start at position 1.
        step1.setTag(R.id.tag_position, 0);
        stepsContainer = (LinearLayout) rootView.findViewById(R.id.modify_recipe_steps_container);

        stepInputs = new ArrayList<>();
        stepInputs.add(step1);

        FullRecipe fullRecipe = ((ThisApp) getActivity().getApplication()).getCachedRecipe();
        // Without a cached recipe, only the empty first field is shown.
        if (fullRecipe != null) {
            String text1 = fullRecipe.getSteps().getStep1().retrieveLocaleValue(locale);
            step1.setText(text1);
            populateSteps(fullRecipe, locale);
        }

        addStep.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns the list the fragment uses, not a copy. It can be null once onDestroyView() has run on a
     * non-empty list.
     */
    public ArrayList<EditText> getStepInputs() {
        return stepInputs;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fields are removed and the list emptied and nulled only when it has entries; an
        // empty list is kept.
        if (stepInputs != null && !stepInputs.isEmpty()) {
            for (EditText stepField: stepInputs) {
                stepsContainer.removeView(stepField);
            }
            stepInputs.clear();
            stepInputs.trimToSize();
            stepInputs = null;
        }
        if (stepsContainer != null) {
            stepsContainer = null;
        }

    }
    @Override
    public void onClick(View v) {
        // Only the add-step button is handled; other clicks are ignored.
        if (v.getId() == R.id.modify_recipe_add_step) {
            addStepField();
        }
    }

}
