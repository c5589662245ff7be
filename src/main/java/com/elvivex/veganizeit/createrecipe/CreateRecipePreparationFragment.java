/*
 * Shows eight text fields for a recipe's preparation steps and fills them from the application's
 * current recipe state when a draft exists. Only steps with non-empty text are written into their
 * fields, so fields without saved text keep their layout content. The field references are held
 * from onCreateView until onDestroyView, which clears them.
 */
package com.elvivex.veganizeit.createrecipe;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.model.Recipe;
import com.squareup.leakcanary.RefWatcher;

public class CreateRecipePreparationFragment extends Fragment
{
    /**
     * Step fields in order, from step 1 to step 8; each one is valid only while the view exists.
     */
    private EditText stepOne;
    private EditText stepTwo;
    private EditText stepThree;
    private EditText stepFour;
    private EditText stepFive;
    private EditText stepSix;
    private EditText stepSeven;
    private EditText stepEight;

    public CreateRecipePreparationFragment() {}

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Hands the fragment to the leak watcher once it is destroyed.
        RefWatcher refWatcher = ThisApp.getRefWatcher(getActivity());
        refWatcher.watch(this);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(
                R.layout.fragment_create_recipe_preparation, container, false);

        stepOne   = (EditText) view.findViewById(R.id.create_recipe_step_1);
        stepTwo   = (EditText) view.findViewById(R.id.create_recipe_step_2);
        stepThree = (EditText) view.findViewById(R.id.create_recipe_step_3);
        stepFour  = (EditText) view.findViewById(R.id.create_recipe_step_4);
        stepFive  = (EditText) view.findViewById(R.id.create_recipe_step_5);
        stepSix   = (EditText) view.findViewById(R.id.create_recipe_step_6);
        stepSeven = (EditText) view.findViewById(R.id.create_recipe_step_7);
        stepEight = (EditText) view.findViewById(R.id.create_recipe_step_8);

        // The draft is read from the application object and shared with the ingredient fragment,
        // which restores from the same object.
        Recipe state = ((ThisApp)getActivity().getApplication()).getCurrentRecipeState();

        // A state above 0 marks an existing draft; otherwise all fields are left as the layout
        // defines them.
        if(state.getState() > 0)
        {
            // Each step is checked for null and for empty text, so a missing step never overwrites
            // its field.
            if(state.getStep1() != null && !state.getStep1().isEmpty())
            {
                stepOne.setText(state.getStep1());
            }

            if(state.getStep2() != null && !state.getStep2().isEmpty())
            {
                stepTwo.setText(state.getStep2());
            }

            if(state.getStep3() != null && !state.getStep3().isEmpty())
            {
                stepThree.setText(state.getStep3());
            }

            if(state.getStep4() != null && !state.getStep4().isEmpty())
            {
                stepFour.setText(state.getStep4());
            }

            if(state.getStep5() != null && !state.getStep5().isEmpty())
            {
                stepFive.setText(state.getStep5());
            }

            if(state.getStep6() != null && !state.getStep6().isEmpty())
            {
                stepSix.setText(state.getStep6());
            }

            if(state.getStep7() != null && !state.getStep7().isEmpty())
            {
                stepSeven.setText(state.getStep7());
            }

            if(state.getStep8() != null && !state.getStep8().isEmpty())
            {
                stepEight.setText(state.getStep8());
            }
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Only delegates; this fragment keeps no state outside its view.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Drops the view references so the destroyed view hierarchy can be collected; they are
        // reassigned on the next onCreateView.
        stepOne     = null;
        stepTwo     = null;
        stepThree   = null;
        stepFour    = null;
        stepFive    = null;
        stepSix     = null;
        stepSeven   = null;
        stepEight   = null;
    }
}
