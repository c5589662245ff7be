/*
 * Collects a recipe's description inputs (photo, title, description, source URL, language,
 * category checkboxes and tags) and passes the user's choices to the host activity through
 * FragmentCommunicator. onAttach casts the host to that interface, so the host must implement it,
 * and onDetach clears it again. onCreateView inflates the layout and builds the language spinner.
 * When the application's current recipe has a state above zero, it refills every input from that
 * recipe, and only then registers the listeners. onClick and onItemSelected turn view ids and
 * spinner positions into communicator calls, and the host keeps the resulting recipe data.
 */
package com.elvivex.veganizeit.createrecipe;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.customviews.ChipsEditText;
import com.elvivex.veganizeit.glide.GlideApp;
import com.elvivex.veganizeit.model.Recipe;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

/**
 * Fragment for Creating a Recipe
 */

public class CreateRecipeFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    /***************************************************************
     ***********************   Fields     **************************
     **************************************************************/

    public FragmentCommunicator communicator;
    /**
     * Kept as a field, unlike the other inputs, and set back to null in onDestroyView so no
     * destroyed view is held between view recreations.
     */
    private ChipsEditText tagsInput;

    /***************************************************************
     ***********************  Interfaces   **************************
     **************************************************************/

    public interface FragmentCommunicator {
        /**
         * Receives a three-letter code from onLanguageSelected, or null when the spinner's
         * placeholder entry at position 0 is chosen.
         */
        void setLanguage(String language);

        /**
         * tag is one of the fixed category keys used in onClick; isSelected is the checkbox state
         * after the click.
         */
        void setCategory(String tag, boolean isSelected);

        /**
         * Called from the add-photo button in onClick.
         */
        void addPhoto();

        /**
         * Fired by the right-rotate button, which onCreateView hides, so it only arrives once that
         * button is made visible.
         */
        void rotatePhotoRight();

        /**
         * Fired by the left-rotate button, which onCreateView also hides.
         */
        void rotatePhotoLeft();
    }

    /***************************************************************
     ***********************  Methods   **************************
     **************************************************************/

    /**
     * Pass the checked state of a category checkbox to the activity
     */
    private void toggleCategory(String category, View v) {
        // Only reached from category cases in onClick, whose views are checkboxes, so the cast
        // holds. A CheckBox toggles before its click listener runs, so isChecked is already the
        // new state.
        communicator.setCategory(category, ((CheckBox) v).isChecked());
    }

    /**
     * Call the activity to set the language chosen in the spinner
     *
     * @param select index for language
     */
    private void onLanguageSelected(int select) {
        // Positions follow the order in which onCreateView adds entries to the spinner adapter.
        // For example, position 3 is the spanish entry and sends "spa". A position outside 0 to 6
        // makes no call.
        switch (select) {
            case 0:
                // Position 0 is the input_language prompt, not a language, so the host receives
                // null.
                communicator.setLanguage(null);
                break;
            case 1:
                communicator.setLanguage("ger");
                break;
            case 2:
                communicator.setLanguage("eng");
                break;
            case 3:
                communicator.setLanguage("spa");
                break;
            case 4:
                communicator.setLanguage("fre");
                break;
            case 5:
                communicator.setLanguage("ita");
                break;
            case 6:
                communicator.setLanguage("por");
                break;
        }
    }

    /***************************************************************
     ***********************  Overridden Methods   **************************
     **************************************************************/

    /**
     * Hand this fragment to the application's reference watcher
     */
    @Override
    public void onDestroy() {
        // The reference watcher is handed the fragment after super.onDestroy has run.
        super.onDestroy();
        // getActivity is still attached here because onDetach runs after onDestroy.
        ThisApp.getRefWatcher(getActivity()).watch(this);
    }

    /**
     * Create the view and initialize the recipe input fields
     *
     * @param inflater           layout inflater
     * @param container          view group container
     * @param savedInstanceState bundle for saved instance state
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_create_recipe_description, container, false);
        ImageButton rotateRightPhoto = ((ImageButton) view.findViewById(R.id.createrecipe_rotate_right_photo));
        ImageButton rotateLeftPhoto = ((ImageButton) view.findViewById(R.id.createrecipe_rotate_left_photo));
        // Both rotate buttons start hidden, but they still get click listeners so they work if
        // shown later.
        rotateRightPhoto.setVisibility(View.GONE);
        rotateLeftPhoto.setVisibility(View.GONE);
        rotateRightPhoto.setOnClickListener(this);
        rotateLeftPhoto.setOnClickListener(this);

        // Initialize fields
        tagsInput = (ChipsEditText) view.findViewById(R.id.create_recipe_tags);
        EditText titleInput = (EditText) view.findViewById(R.id.create_recipe_title);
        EditText descriptionInput = (EditText) view.findViewById(R.id.create_recipe_description);
        EditText srcUrlInput = (EditText) view.findViewById(R.id.create_recipe_source_url);
        ImageView photoInput = (ImageView) view.findViewById(R.id.create_recipe_photo);

        //Language Spinner
        Spinner spinnerLanguage = (Spinner) view.findViewById(R.id.input_language_spinner);
        // The adapter is filled by hand, so the order of the add calls below must match the switch
        // in onLanguageSelected.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter
                <>(getActivity(), R.layout.item_list_spinner);
        spinnerArrayAdapter.add(getResources().getString(R.string.input_language));
        spinnerArrayAdapter.add(getResources().getString(R.string.german));
        spinnerArrayAdapter.add(getResources().getString(R.string.english));
        spinnerArrayAdapter.add(getResources().getString(R.string.spanish));
        spinnerArrayAdapter.add(getResources().getString(R.string.french));
        spinnerArrayAdapter.add(getResources().getString(R.string.italian));
        spinnerArrayAdapter.add(getResources().getString(R.string.portuguese));
        spinnerLanguage.setAdapter(spinnerArrayAdapter);
        // Starts on the placeholder entry, which maps to a null language.
        spinnerLanguage.setSelection(0);

        // The recipe is shared through the application object. A state above zero fills the inputs
        // from it; otherwise the fields keep their layout defaults.
        Recipe recipe = ((ThisApp) getActivity().getApplication()).getCurrentRecipeState();
        if (recipe.getState() > 0) {
            // Only a non-null, non-empty path is loaded. It is resolved as a child of the storage
            // root, and Glide loads it into the photo view without a fade animation.
            if (recipe.getFullsize() != null && !recipe.getFullsize().isEmpty()) {
                StorageReference storageReference =
                        FirebaseStorage.getInstance().getReference().child(recipe.getFullsize());
                // Uses the application context so the image request is not tied to this activity's
                // lifecycle.
                GlideApp.with(getActivity().getApplicationContext())
                        .load(storageReference).withDontAnimate().into(photoInput);
            }
            // Each text field is only set when its stored value is non-empty, so blank values
            // leave the layout's hint visible.
            if (recipe.getRecipename() != null && !recipe.getRecipename().isEmpty()) {
                titleInput.setText(recipe.getRecipename());
            }
            if (recipe.getDescription() != null && !recipe.getDescription().isEmpty()) {
                descriptionInput.setText(recipe.getDescription());
            }
            // The returned index must fall within the seven spinner entries built above.
            spinnerLanguage.setSelection(recipe.retrieveLanguagePosition());
            if (recipe.getSourceUrl() != null && !recipe.getSourceUrl().isEmpty()) {
                srcUrlInput.setText(recipe.getSourceUrl());
            }
            ((CheckBox) view.findViewById(R.id.createrecipe_categories_appetizer)).setChecked(recipe.retrieveCategory("appetizer"));
            ((CheckBox) view.findViewById(R.id.createrecipe_categories_snack)).setChecked(recipe.retrieveCategory("snack"));
            ((CheckBox) view.findViewById(R.id.createrecipe_categories_lowcalories)).setChecked(recipe.retrieveCategory("lowcalories"));
            ((CheckBox) view.findViewById(R.id.createrecipe_categories_soup)).setChecked(recipe.retrieveCategory("soup"));
            ((CheckBox) view.findViewById(R.id.createrecipe_categories_salad)).setChecked(recipe.retrieveCategory("salad"));
            ((CheckBox) view.findViewById(R.id.createrecipe_categories_glutenfree)).setChecked(recipe.retrieveCategory("glutenfree"));
            ((CheckBox) view.findViewById(R.id.createrecipe_categories_soyfree)).setChecked(recipe.retrieveCategory("soyfree"));
            ((CheckBox) view.findViewById(R.id.createrecipe_categories_grainfree)).setChecked(recipe.retrieveCategory("grainfree"));
            ((CheckBox) view.findViewById(R.id.createrecipe_categories_starter)).setChecked(recipe.retrieveCategory("starter"));
            ((CheckBox) view.findViewById(R.id.createrecipe_categories_maindish)).setChecked(recipe.retrieveCategory("maindish"));
            ((CheckBox) view.findViewById(R.id.createrecipe_categories_dessert)).setChecked(recipe.retrieveCategory("dessert"));
            ((CheckBox) view.findViewById(R.id.createrecipe_categories_drink)).setChecked(recipe.retrieveCategory("drink"));
            ((CheckBox) view.findViewById(R.id.createrecipe_categories_breakfast)).setChecked(recipe.retrieveCategory("breakfast"));
            ((CheckBox) view.findViewById(R.id.createrecipe_categories_smoothie)).setChecked(recipe.retrieveCategory("smoothie"));

            // Each tag key is appended followed by a comma. Tags "soup" and "quick" give
            // "soup,quick," in the map's key order, which the chips view then shows.
            for (String tag : recipe.getTags().keySet()) {
                tagsInput.append(tag + ",");
            }

        }
        //Listeners
        spinnerLanguage.setOnItemSelectedListener(this);
        // Listeners are registered after prefilling, and setChecked on the checkboxes above does
        // not fire click listeners, so restoring state sends no setCategory calls.
        view.findViewById(R.id.create_recipe_add_photo).setOnClickListener(this);
        view.findViewById(R.id.createrecipe_categories_appetizer).setOnClickListener(this);
        view.findViewById(R.id.createrecipe_categories_breakfast).setOnClickListener(this);
        view.findViewById(R.id.createrecipe_categories_snack).setOnClickListener(this);
        view.findViewById(R.id.createrecipe_categories_lowcalories).setOnClickListener(this);
        view.findViewById(R.id.createrecipe_categories_salad).setOnClickListener(this);
        view.findViewById(R.id.createrecipe_categories_soup).setOnClickListener(this);
        view.findViewById(R.id.createrecipe_categories_smoothie).setOnClickListener(this);
        view.findViewById(R.id.createrecipe_categories_glutenfree).setOnClickListener(this);
        view.findViewById(R.id.createrecipe_categories_soyfree).setOnClickListener(this);
        view.findViewById(R.id.createrecipe_categories_grainfree).setOnClickListener(this);
        view.findViewById(R.id.createrecipe_categories_starter).setOnClickListener(this);
        view.findViewById(R.id.createrecipe_categories_maindish).setOnClickListener(this);
        view.findViewById(R.id.createrecipe_categories_dessert).setOnClickListener(this);
        view.findViewById(R.id.createrecipe_categories_drink).setOnClickListener(this);
        return view;
    }

    /**
     * When attached, cast the host activity to the communicator interface
     *
     * @param context parent context
     */
    @Override
    public void onAttach(Context context) {
        // The fragment is only usable with a host that implements FragmentCommunicator; every
        // click handler calls through it.
        super.onAttach(context);
        try {
            // The host is read from getActivity rather than the context parameter.
            communicator = (FragmentCommunicator) getActivity();
        } catch (ClassCastException e) {
            // The exception is rethrown with the host's name so a misconfigured host is easy to
            // identify.
            throw new ClassCastException(getActivity().toString()
                    + " must implement FragmentCommunicator");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Drop the reference to the host activity
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached fragment holds no activity.
        communicator = null;
    }

    /**
     * Release the tags input view
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view hierarchy is gone at this point, so the tags input reference is released with
        // it.
        tagsInput = null;
    }

    /**
     * Switch to respond to onClick Listeners
     *
     * @param v view
     */
    @Override
    public void onClick(View v) {
        // Every button and checkbox in the layout shares this one listener, and the view id
        // selects the action.
        switch (v.getId()) {

            // Photo actions are forwarded as-is; the host decides how to pick or rotate the image.
            case R.id.create_recipe_add_photo:
                communicator.addPhoto();
                break;

            case R.id.createrecipe_rotate_left_photo:
                communicator.rotatePhotoLeft();
                break;

            case R.id.createrecipe_rotate_right_photo:
                communicator.rotatePhotoRight();
                break;

            //MealType
            case R.id.createrecipe_categories_appetizer:
                toggleCategory("appetizer", v);
                break;
            case R.id.createrecipe_categories_breakfast:
                toggleCategory("breakfast", v);
                break;
            case R.id.createrecipe_categories_snack:
                toggleCategory("snack", v);
                break;
            case R.id.createrecipe_categories_lowcalories:
                toggleCategory("lowcalories", v);
                break;
            case R.id.createrecipe_categories_salad:
                toggleCategory("salad", v);
                break;
            case R.id.createrecipe_categories_soup:
                toggleCategory("soup", v);
                break;
            case R.id.createrecipe_categories_smoothie:
                toggleCategory("smoothie", v);
                break;
            //Intolerances
            case R.id.createrecipe_categories_glutenfree:
                toggleCategory("glutenfree", v);
                break;
            case R.id.createrecipe_categories_soyfree:
                toggleCategory("soyfree", v);
                break;
            case R.id.createrecipe_categories_grainfree:
                toggleCategory("grainfree", v);
                break;
            //Dish Type
            case R.id.createrecipe_categories_starter:
                toggleCategory("starter", v);
                break;
            case R.id.createrecipe_categories_maindish:
                toggleCategory("maindish", v);
                break;
            case R.id.createrecipe_categories_dessert:
                toggleCategory("dessert", v);
                break;
            case R.id.createrecipe_categories_drink:
                toggleCategory("drink", v);
                break;
        }
    }

    /**
     * Call for setting the language chosen for the recipe
     *
     * @param parent   Spinner adapter view
     * @param view     View
     * @param position position on the list
     * @param id       long id
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The raw spinner position is passed through, so it depends on the adapter order built in
        // onCreateView.
        onLanguageSelected(position);
    }

    /**
     * Do nothing -> Not needed
     *
     * @param parent Spinner adapter view
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // DO NOTHING
    }

}
