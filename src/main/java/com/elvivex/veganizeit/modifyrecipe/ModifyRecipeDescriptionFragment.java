/*
 * Builds the description tab of the recipe editor. If the application holds a cached draft recipe,
 * it fills the photo, title, description, category boxes, tags and source URL from it. Clicks on
 * the change-photo button, the rotation buttons and the fourteen category boxes all go to onClick,
 * which forwards them to the hosting activity through DescriptionListener. The host must implement
 * that interface, because onAttach casts it and onDetach clears it again. Category changes are
 * reported one click at a time, each with the box's new checked state.
 */
package com.elvivex.veganizeit.modifyrecipe;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.customviews.ChipsEditText;
import com.elvivex.veganizeit.glide.GlideApp;
import com.elvivex.veganizeit.model.FullRecipe;
import com.google.firebase.storage.StorageReference;

public class ModifyRecipeDescriptionFragment extends Fragment implements View.OnClickListener {

    /**
     * This is the only view kept as a field. onDestroyView sets it to null so the fragment does
     * not hold the view tree after the view is gone.
     */
    private ChipsEditText tagsEditor;

    /**
     * Only called from onClick for the category box ids, so the cast to CheckBox holds. A CheckBox
     * toggles before its click listener runs, so isChecked() is already the new state: clicking an
     * unchecked "soup" box reports ("soup", true).
     */
    private void onCategoryToggled(String category, View v){
        CheckBox checkBox = (CheckBox) v;
        listener.onCategoryChecked(category, checkBox.isChecked());
    }

    //FOR COMMUNICATION WITH PARENT ACTIVITY
    public interface DescriptionListener {
        void onChangePhoto();
        void onRotateRight();
        void onRotateLeft();
        /**
         * The category key is the same plain string that FullRecipe.retrieveCategory is queried
         * with when the draft is restored, for example "maindish".
         */
        void onCategoryChecked(String category, boolean checked);
    }
    /**
     * Set in onAttach(Context) and cleared in onDetach(). onClick uses it without a check, so clicks are
     * expected only while it is set.
     */
    public DescriptionListener listener;

    @Override public void onCreate(Bundle savedInstance){ super.onCreate(savedInstance); }

    /**
     * Inflates the layout without attaching it to the container, restores any draft into the
     * views, then wires every clickable view to this fragment. Listeners are attached after the
     * draft values are set, so restoring the draft reports nothing to the host.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState) {

        //RETRIEVE VIEW
        View mview = inflater.inflate(R.layout.fragment_modifyrecipe_description,container,false);

        //RETRIEVE LANGUAGE KEY
        String LANGUAGE_KEY  = ((ThisApp)getActivity().getApplication()).getLocale();

        // All lookups run on the inflated view, not on the activity, because the view is not
        // attached yet.
        ImageView recipePhoto = (ImageView)mview.findViewById(R.id.modify_recipe_photo);
        Button changePhotoButton = (Button)mview.findViewById(R.id.modify_recipe_change_photo);
        EditText recipeTitleEditText = (EditText)mview.findViewById(R.id.modify_recipe_title);
        EditText recipeDescEditText = (EditText)mview.findViewById(R.id.modify_recipe_description);
        EditText recipeSourceEditText = (EditText)mview.findViewById(R.id.modify_recipe_source_url);
        tagsEditor = (ChipsEditText)mview.findViewById(R.id.modify_recipe_tags);
        ImageButton mRotateRight = (ImageButton)mview.findViewById(R.id.modifyrecipe_rotate_right_photo);
        ImageButton mRotateLeft = (ImageButton)mview.findViewById(R.id.modifyrecipe_rotate_left_photo);

        //HIDE ROTATION BUTTONS
        mRotateRight.setVisibility(View.GONE);
        // Hidden with GONE, so they take no space. They still get listeners below, so they route
        // to onClick if they are ever made visible.
        mRotateLeft.setVisibility(View.GONE);

        //SET ROTATION LISTENERS
        mRotateRight.setOnClickListener(this);
        mRotateLeft.setOnClickListener(this);

        //SET CHANGE PHOTO LISTENER
        changePhotoButton.setOnClickListener(this);

        //RETRIEVE DRAFT
        FullRecipe draftRecipe = ((ThisApp)getActivity().getApplication()).getCachedRecipe();
        // With no cached draft every field keeps what the layout gives it. The category listeners
        // further down are attached in both cases.
        if(draftRecipe != null){

            // The draft's thumbnail value is used as a child path under the root of the default
            // Firebase Storage bucket.
            StorageReference storageRef = com.google.firebase.storage.FirebaseStorage.getInstance().getReference().child(draftRecipe.getThumbnail());

            // Glide loads straight from the StorageReference. The signature built from the photo
            // version is part of Glide's cache key, so a new version is fetched again instead of
            // showing the cached old image. No fade animation is used.
            GlideApp.with(getActivity().getApplicationContext()).load(storageRef).withDontAnimate()
                    .withSignature(new com.bumptech.glide.signature.ObjectKey(Integer.valueOf(draftRecipe.getPhotoversion())))
                    .into(recipePhoto);

            //DRAFT - NAME AND DESCR
            recipeTitleEditText.setText(draftRecipe.getRecipename().retrieveLocaleValue(LANGUAGE_KEY));
            // Title and description are multilingual values, and the one for the app's current
            // locale key is shown.
            recipeDescEditText.setText(draftRecipe.getDescription().retrieveLocaleValue(LANGUAGE_KEY));

            //DRAFT - CATEGORIES
            CheckBox checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_appetizer);
            // setChecked does not fire the OnClickListener, so restoring the fourteen boxes sends
            // no onCategoryChecked calls. Each id must be paired with the same key string that
            // onClick uses for it.
            checkBox.setChecked(draftRecipe.retrieveCategory("appetizer"));

            checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_snack);
            checkBox.setChecked(draftRecipe.retrieveCategory("snack"));

            checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_lowcalories);
            checkBox.setChecked(draftRecipe.retrieveCategory("lowcalories"));

            checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_soup);
            checkBox.setChecked(draftRecipe.retrieveCategory("soup"));

            checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_salad);
            checkBox.setChecked(draftRecipe.retrieveCategory("salad"));

            checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_glutenfree);
            checkBox.setChecked(draftRecipe.retrieveCategory("glutenfree"));

            checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_soyfree);
            checkBox.setChecked(draftRecipe.retrieveCategory("soyfree"));

            checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_grainfree);
            checkBox.setChecked(draftRecipe.retrieveCategory("grainfree"));

            checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_starter);
            checkBox.setChecked(draftRecipe.retrieveCategory("starter"));

            checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_maindish);
            checkBox.setChecked(draftRecipe.retrieveCategory("maindish"));

            checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_dessert);
            checkBox.setChecked(draftRecipe.retrieveCategory("dessert"));

            checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_drink);
            checkBox.setChecked(draftRecipe.retrieveCategory("drink"));

            checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_breakfast);
            checkBox.setChecked(draftRecipe.retrieveCategory("breakfast"));

            checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_smoothie);
            checkBox.setChecked(draftRecipe.retrieveCategory("smoothie"));

            //DRAFT - TAGS
            for(String tag : draftRecipe.getTags().keySet()){
                // Each tag key is appended followed by a comma, so tags a and b give "a,b,". Their
                // order follows the iteration order of the tags map's keys.
                tagsEditor.append(tag + ",");
            }

            //DRAFT - SOURCE URL
            recipeSourceEditText.setText(draftRecipe.getSourceUrl());

        }

        /**
         * SETTING CATEGORIES CHECKED LISTENERS
         */
        CheckBox checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_appetizer);
        // The same fourteen boxes that were restored above are wired to this fragment, whether or
        // not a draft existed.
        checkBox.setOnClickListener(this);

        checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_breakfast);
        checkBox.setOnClickListener(this);

        checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_snack);
        checkBox.setOnClickListener(this);

        checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_lowcalories);
        checkBox.setOnClickListener(this);

        checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_salad);
        checkBox.setOnClickListener(this);

        checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_soup);
        checkBox.setOnClickListener(this);

        checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_smoothie);
        checkBox.setOnClickListener(this);

        checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_glutenfree);
        checkBox.setOnClickListener(this);

        checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_soyfree);
        checkBox.setOnClickListener(this);

        checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_grainfree);
        checkBox.setOnClickListener(this);

        checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_starter);
        checkBox.setOnClickListener(this);

        checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_maindish);
        checkBox.setOnClickListener(this);

        checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_dessert);
        checkBox.setOnClickListener(this);

        checkBox = (CheckBox)mview.findViewById(R.id.modifyrecipe_categories_drink);
        checkBox.setOnClickListener(this);

        return mview;
    }

    /**
     * Casts getActivity() rather than the Context argument. A host that does not implement
     * DescriptionListener fails right away with a ClassCastException carrying the host's name.
     */
    @Override
    public void onAttach(Context mcontext) {
        super.onAttach(mcontext);
        try {
            listener = (DescriptionListener)getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement FragmentCommunicator");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstaceState){
        super.onActivityCreated(savedInstaceState);
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // Cleared so the fragment does not keep the activity. Any click delivered after this point
        // would reach a null listener.
        listener = null;
    }

 @Override
    public void onDestroyView(){
        super.onDestroyView();
        tagsEditor = null;
 }

    @Override
    public void onDestroy() {
        super.onDestroy();
     }

    /**
     * Dispatches on the clicked view's id. Each category case passes the key that matches its box,
     * and ids not listed are ignored.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.modify_recipe_change_photo:
                listener.onChangePhoto();
                break;
            //LISTENING CATEGORIES
            case R.id.modifyrecipe_categories_appetizer:
                onCategoryToggled("appetizer",view);
                break;
            case R.id.modifyrecipe_categories_breakfast:
                onCategoryToggled("breakfast",view);
                break;
            case R.id.modifyrecipe_categories_snack:
                onCategoryToggled("snack",view);
                break;
            case R.id.modifyrecipe_categories_lowcalories:
                onCategoryToggled("lowcalories",view);
                break;
            case R.id.modifyrecipe_categories_salad:
                onCategoryToggled("salad",view);
                break;
            case R.id.modifyrecipe_categories_soup:
                onCategoryToggled("soup",view);
                break;
            case R.id.modifyrecipe_categories_smoothie:
                onCategoryToggled("smoothie",view);
                break;
            case R.id.modifyrecipe_categories_glutenfree:
                onCategoryToggled("glutenfree",view);
                break;
            case R.id.modifyrecipe_categories_soyfree:
                onCategoryToggled("soyfree",view);
                break;
            case R.id.modifyrecipe_categories_grainfree:
                onCategoryToggled("grainfree",view);
                break;
            case R.id.modifyrecipe_categories_starter:
                onCategoryToggled("starter",view);
                break;
            case R.id.modifyrecipe_categories_maindish:
                onCategoryToggled("maindish",view);
                break;
            case R.id.modifyrecipe_categories_dessert:
                onCategoryToggled("dessert",view);
                break;
            case R.id.modifyrecipe_categories_drink:
                onCategoryToggled("drink",view);
                break;
            // Only reachable if the hidden rotation buttons are made visible somewhere.
            case R.id.modifyrecipe_rotate_left_photo:
                listener.onRotateLeft();
                break;
            case R.id.modifyrecipe_rotate_right_photo:
                listener.onRotateRight();
                break;
        }
    }
}
