package com.elvivex.veganizeit.nutrition;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.model.Ingredient;
import com.elvivex.veganizeit.model.FullRecipe;
import com.elvivex.veganizeit.model.RecipeNutrients;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;

/**
 * One TextView is built per step, plus a grid of ingredient TextViews, from the cached recipe.
 * ingredientViews keeps the ingredient views in the same order as
 * ingredientScaler.mRecipeIngredientList, and refreshIngredientTexts relies on that order.
 */
public class RecipeMakingFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
    /**
     * The second tab of the Recipe Detail Activity sliding menu
     * shows the steps and the ingredients of the recipe
     */
    
    //Listener implemented in the host activity
    private IngredientClickListener listener;
    
    //Ingredients and steps containers
    private LinearLayout ingredientsContainer;
    private LinearLayout stepsContainer;

    //Views enumerators of ingredients and steps
    private ArrayList<TextView> ingredientViews;
    private ArrayList<TextView> stepViews;

    //Spinner to change units for the ingredients
    private Spinner unitsSpinner;

    //Unities abbreviations
    private String[] unitAbbreviations;

    //Scales and converts the ingredient quantities of the recipe
    private RecipeNutrients ingredientScaler;

    private TextView servingsText;

    //Dialog used to modify the number of servings, kept to dismiss it with the view
    private AlertDialog servingsDialog;
    
    /*
    * This function determines the number of columns according
    * to the width information gotten from metrics of the screen
    */
    private int columnsForWidth(float dp)
    {
        //We want two columns on low sized screens
        if(dp < 500) return 2;
        //We want 2 colums on usual screens
        else if(dp >= 500 && dp < 750) return 2;
            //Go for 3 columns
        else if(dp >= 750 && dp < 1000) return 3;
            //Go for 3 columns
        else if(dp >= 1000 && dp < 1250) return 3;
            //Go for 4 columns on bigger screens
        else if(dp >= 1250) return 4;
            //Default
        else return 2;
    }

    /*
    * This function is called when changing the number of serves
    * It updates the quantities on the UI
    */
    private void scaleIngredients(double numberOfservings)
    {
        //Scale the ingredients to the new number of servings
        ingredientScaler.setNewIngredientsQuantityFromServings(numberOfservings);
        //Then update the texts
        refreshIngredientTexts();
    }

    /**
     * Notifies the listener when ingredient is clicked.
     */
    private void notifyIngredientClick(String ingredientkey)
    {
        if (getActivity() != null && isAdded()) {
            listener.onIngredientClick(ingredientkey);
        }
    }

    private void refreshIngredientTexts()
    {
        // Views are paired with ingredients by position. ingredientViews must hold exactly one
        // view per entry of mRecipeIngredientList, in the same order, or the texts land on the
        // wrong views.
        int index = 0;
        for (Ingredient ingredient : ingredientScaler.mRecipeIngredientList)
        {
            ingredientViews.get(index).setText(ingredient.ingredientPublishLine);

            index++;
        }
    }

    // This function shows a dialog to Modify the number of servings
    private void showServingsDialog()
    {
        //create a simple Input text component with the number of servings
        View inputView = getActivity().getLayoutInflater().inflate(R.layout.dialog_enter_number, null, false);
        final EditText input = (EditText) inputView.findViewById(R.id.enter_number_dialog_text);
        //Create the alert dialogbuilder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        //Set the hint of the input
        input.setHint(getActivity().getResources().getString(R.string.associate_servings_number_to_date));
        //show the current number of servings
        input.setText(String.valueOf(ingredientScaler.mRecipeServings));
        // The positive button gets null here. Its listener is attached after show(), below.
        builder.setTitle(getActivity().getString(R.string.modify_servings))
                .setView(inputView)
                .setPositiveButton(getResources().getString(R.string.validate), null)
                //To a cancel listener to close the dialog
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });

        final AlertDialog alertDialog = builder.create();
        servingsDialog = alertDialog;
        // Neither back nor an outside touch closes the dialog. Only its two buttons do.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        //finally show the dialog to the user
        alertDialog.show();
        
        //Set the on click listener for the positive button
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String newServingsNumber = input.getText().toString();

                if (!newServingsNumber.isEmpty())
                {
                    //Replace local , by . for the Double value
                    String newServingsNumberWithDot = newServingsNumber;
                    // Accepts a decimal comma: "2,5" becomes "2.5", which is 2.5 servings.
                    // servingsText keeps the text as typed, and onItemSelected normalises it the
                    // same way.
                    newServingsNumberWithDot = newServingsNumberWithDot.replace(",", ".");

                    //get the ner number of servings as a Double
                    double newNumberOfServingsDouble;
                    try
                    {
                        newNumberOfServingsDouble = Double.valueOf(newServingsNumberWithDot);
                    }
                    catch (NumberFormatException e)
                    {
                        alertDialog.dismiss();
                        return;
                    }

                    //Modify the servings number on the main view
                    servingsText.setText(newServingsNumber);
                    
                    //modify the texts on the views 
                    scaleIngredients(newNumberOfServingsDouble);
                } 
                // Closes on every press of the positive button. Empty input leaves the servings
                // and quantities unchanged.
                alertDialog.dismiss();
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ThisApp.getRefWatcher(getActivity()).watch(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_recipe_detail_making, container, false);

        //retrieve the relevant metric to attribute the right layout for the device
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        // Below 750 dp gives 2 columns, 750 to 1249 gives 3, and 1250 and up gives 4. For example,
        // 1080 px at density 2.625 is about 411 dp, which gives 2 columns.
        int columnNb = columnsForWidth(dpWidth);

        //find the containers for the views
        stepsContainer = view.findViewById(R.id.making_fragment_stepslisttext);
        ingredientsContainer = view.findViewById(R.id.making_fragment_ingredientlisttext);
        servingsText = view.findViewById(R.id.ingredient_spinner);

        // The arraylist for views
        stepViews = new ArrayList<>();
        ingredientViews = new ArrayList<>();

        //Get the cached recipe
        String locale = ((ThisApp) getActivity().getApplication()).getLocale();
        FullRecipe recipe = ((ThisApp) getActivity().getApplication()).getCachedRecipe();

        if (recipe != null)
        {
            // for each step, gets the text in the current locale
            // and set the view TextView with the String
            for (int i = 0; i < recipe.getStepnumber(); i++)
            {
                //add each step to the views array
                //add it also to the step container
                stepViews.add(new TextView(getActivity()));
                // The (int) cast applies to density before the multiply. A density of 2.625
                // becomes 2, so each vertical padding is 16 px.
                stepViews.get(i)
                        .setPadding(0, (int) displayMetrics.density * 8, 0, (int) displayMetrics.density * 8);
                stepViews.get(i).setTextSize(14);
                LinearLayout.LayoutParams paramsSteps =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                stepViews.get(i).setLayoutParams(paramsSteps);
                stepViews.get(i).setText(recipe.retriveStepIndexLocale(i, locale));
                stepsContainer.addView(stepViews.get(i));
            }

            // Set the LinearLayout which will be used as the line of ingredients
            LinearLayout horizontalLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams paramsLayout =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
            horizontalLayout.setLayoutParams(paramsLayout);

            //Build the ingredients of the recipe with the units abbreviations so that
            //they can be scaled to the number of servings and converted
            String[] asAbbreviation = getResources().getStringArray(R.array.unities_abbreviation);
            // Built with the same abbreviation array that unitAbbreviations is read from below, so
            // scaling and unit conversion share one table.
            ingredientScaler = new RecipeNutrients(recipe, locale, asAbbreviation, getActivity());
            
            // Set the ingredient layout with some foreach
            int col = 0;
            // Incremented before use, so the index tag of the first ingredient is 1 and that of
            // the last equals the list size.
            int ingredientIndex = 0;
            for (Ingredient ingredient : ingredientScaler.mRecipeIngredientList)
            {
                // A new linear layout is created every columnNb ingredients
                col++;
                // Iterate the ingredient index
                ingredientIndex++;

                // The layout parameters for each text view of the ingredients
                LinearLayout.LayoutParams paramIng = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                paramIng.weight = 1;

                TextView textView = new TextView(getActivity());

                //Add all ingredients (one By One) to the listener for click events
                textView.setTag(R.id.tag_ingredient_clicklistener, ingredientIndex);
                textView.setTag(R.id.tag_ingredient_databaseid, ingredient.ingredientkey);
                textView.setOnClickListener(RecipeMakingFragment.this);

                textView.setPadding((int) displayMetrics.density * 2, (int) displayMetrics.density * 8, (int) displayMetrics.density * 2, (int) displayMetrics.density * 8);
                textView.setTextSize(14);
                textView.setLayoutParams(paramIng);
                textView.setText(ingredient.ingredientPublishLine);
                horizontalLayout.addView(textView);

                ingredientViews.add(textView);

                // Stack the bloc of ingredients in the layout
                if (col == columnNb)
                {
                    // A full row goes into the container and a fresh one is started. With 4
                    // ingredients and 2 columns, rows close after the 2nd and the 4th.
                    ingredientsContainer.addView(horizontalLayout);
                    col = 0;
                    horizontalLayout = new LinearLayout(getActivity());
                    horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                    horizontalLayout.setLayoutParams(paramsLayout);
                }
                // Add the last  bloc of ingredients using the current one which is not empty
                if (ingredientIndex == ingredientScaler.mRecipeIngredientList.size() && col < columnNb && col > 0)
                {
                    // Adds the last, partly filled row: 5 ingredients in 2 columns leave one
                    // ingredient here. When the count divides evenly, col is already back to 0, so
                    // the col > 0 check keeps an empty row from being added.
                    ingredientsContainer.addView(horizontalLayout);
                }
            }

            //Show the relevant number of servings for the views
            servingsText.setText(String.valueOf(ingredientScaler.mRecipeServings));

            //Add the listener to set the cliick event on the servings text
            //that will show the dialog to change the number of servings
            servingsText.setOnClickListener(this);
        }

        //Set the unities spinner to select the preferred unities
        unitsSpinner = view.findViewById(R.id.unities_type_spinner);
        final ArrayAdapter<String> unitsSpinnerAdapter =
                new ArrayAdapter<>(getActivity(), R.layout.item_list_spinner);

        // The order of these entries fixes the positions handled in onItemSelected: 0 recipe
        // units, 1 cups and spoons, 2 US, 3 imperial, 4 metric.
        unitsSpinnerAdapter.add(getResources().getString(R.string.same_as_recipe));
        unitsSpinnerAdapter.add(getResources().getString(R.string.cups_spoons));
        unitsSpinnerAdapter.add(getResources().getString(R.string.us_units));
        unitsSpinnerAdapter.add(getResources().getString(R.string.imperial_system));
        unitsSpinnerAdapter.add(getResources().getString(R.string.metric_system));

        unitsSpinner.setAdapter(unitsSpinnerAdapter);
        unitsSpinner.setSelection(0);
        unitsSpinner.setOnItemSelectedListener(this);

        //Get the abbreviations for their use when the option is change (or just for the init)
        unitAbbreviations = getResources().getStringArray(R.array.unities_abbreviation);

        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // Calls ensure that the interfaces have implemented the callback
            // We use this to send the ingredient key to the host activity
            listener = (IngredientClickListener) getActivity();
        }
        catch (ClassCastException e)
        {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    /**
     * Removes the dynamically added views from their containers, then drops the views, the lists
     * and the scaler. After this, all of these fields are null.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (servingsDialog != null)
        {
            servingsDialog.dismiss();
            servingsDialog = null;
        }

        //free steps
        for (TextView ingredient : stepViews)
        {
            stepsContainer.removeView(ingredient);
        }
        //free ingredients
        for (TextView ingredient : ingredientViews)
        {
            ingredientsContainer.removeView(ingredient);
        }

        //set to null LinearLayout used to place the views
        stepsContainer = null;
        ingredientsContainer = null;

        stepViews.clear();
        ingredientViews.clear();

        stepViews.trimToSize();
        ingredientViews.trimToSize();

        //set the arraylists to null
        stepViews = null;
        ingredientViews = null;

        servingsText = null;
        unitsSpinner = null;

        unitAbbreviations = null;
        ingredientScaler = null;
    }

    /*
    * When clicking on an ingredient, we retrieve
    * the ingredient key from the tag of the view
    * and then we notify the listener to continue the actions
    */
    @Override
    public void onClick(View v)
    {
        FirebaseUser user =  null;
        user = FirebaseAuth.getInstance().getCurrentUser();

        //Modify the number of servings if the Use want to (by clicking on the servings on the main
        //view of the Activity)
        if(v.getId() == R.id.ingredient_spinner)
            showServingsDialog();
        else
        {
            //For each view we check if it is the one
            for (TextView ingredient : ingredientViews)
            {
                // Get the current id tag Of the current textview
                final Object tag = ingredient.getTag(R.id.tag_ingredient_clicklistener);

                // Get if the current tags of the clicked view and the current view is the same
                if (tag == v.getTag(R.id.tag_ingredient_clicklistener))
                {
                    // If the user is not signed in, see only
                    if (user != null && !user.isAnonymous() && user.isEmailVerified())
                    {
                        // Notify the host activity when an ingredient was clicked
                        try
                        {
                            //get the ingredient key
                            String ingredientkey = (String) ingredient
                                    .getTag(R.id.tag_ingredient_databaseid);
                            // Reached only for the view whose index tag matches the clicked one,
                            // and only when the user check above passes.
                            notifyIngredientClick(ingredientkey);
                        }
                        //Display the exception
                        catch (Exception e)
                        {
                            if (getActivity() != null && isAdded())
                            {
                                // The recipe's English name is put before the message, which ties
                                // the log entry to a recipe.
                                Crashlytics.logException(new Exception(((ThisApp)getActivity().getApplication()).getCachedRecipe().getRecipename().getEnglish() + e.getMessage()));
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
    {
        //when changing units of ingredients
        if(servingsText.getText().toString().isEmpty()) return;
        // the servings text may hold a decimal comma entered in the dialog
        double currentServings = Double.valueOf(servingsText.getText().toString().replace(",", "."));
        // Each conversion receives the current servings, so switching units keeps the quantities
        // scaled to the number last set.
        switch (position)
        {
            //Default position is current recipe units
            case 0:
                ingredientScaler.setToDefaultRecipeUnities(currentServings);
                break;
            case 1:
                ingredientScaler.setToCupsAndSpoons(currentServings, unitAbbreviations);
                break;
            case 2:
                ingredientScaler.setToUsImperialUnits(currentServings, unitAbbreviations);
                break;
            case 3:
                ingredientScaler.setToImperialUnits(currentServings, unitAbbreviations);
                break;
            case 4:
                ingredientScaler.setToMetriclUnits(currentServings, unitAbbreviations);
                break;
            default:
                // Any position past 4 falls back to the recipe's own units.
                ingredientScaler.setToDefaultRecipeUnities(currentServings);
                break;
        }

        //Refresh the ingredients texts
        refreshIngredientTexts();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView)
    {

    }

    /*
    * Return the clicked ingredient
    * in order to show a specific description and link
    */
    public interface IngredientClickListener
    {
        /*
        * This method receives the ingredient key
        * and use it to get a full description of the ingredient
         */
        void onIngredientClick(String ingredientKey);
    }
}
