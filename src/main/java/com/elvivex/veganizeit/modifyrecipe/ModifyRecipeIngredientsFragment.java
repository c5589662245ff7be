/*
 * Runs the ingredients tab of the recipe editor. It copies the draft's servings and ingredient
 * quantities into a local list that a RecyclerView shows. Tapping a row opens an action dialog
 * (show detail, edit quantity and unit, delete), and the add button starts the ingredient chooser
 * for a result. The returned JSON list is merged into the local list, skipping keys already
 * present. Every change is applied to the local list, sent to the host activity through
 * IngredientsListener and then announced to the adapter. The list, the adapter and the unit labels
 * exist only between onCreateView and onDestroyView.
 */
package com.elvivex.veganizeit.modifyrecipe;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.choosers.ChooseIngredientActivity;
import com.elvivex.veganizeit.ingredients.IngredientDetailActivity;
import com.elvivex.veganizeit.model.IngredientQuantity;
import com.elvivex.veganizeit.model.FullRecipe;
import com.elvivex.veganizeit.viewholder.IngredientDraftViewHolder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ModifyRecipeIngredientsFragment extends Fragment implements View.OnClickListener {

    private RecyclerView ingredientsList;
    private RecyclerView.Adapter adapter;
    private ArrayList<IngredientQuantity> ingredients;
    /**
     * Unit labels from a resource array. IngredientQuantity.ingredientunity is an index into it,
     * both when binding rows and when the edit dialog stores the spinner position.
     */
    private String[] unities;
    private String languageKey;

    /**
     * actionindex is the tapped item's index in the options array built by showIngredientActions:
     * 0 shows, 1 edits and 2 deletes. The two orders must stay in step, and any other index does
     * nothing.
     */
    private void onIngredientActionSelected(int position, int actionindex){
        switch(actionindex){
            case 0:
                showIngredientDetail(position);
                break;
            case 1:
                editIngredientQuantity(position);
                break;
            case 2:
                deleteIngredient(position);
                break;
            default:
                break;
        }
    }

    /**
     * A linear scan comparing keys with equals, used to keep each ingredient key at most once in
     * the list.
     */
    private boolean hasIngredient(String ingredientkey){
        for(IngredientQuantity iq : ingredients){
            if(iq.ingredientkey.equals(ingredientkey)) return true;
        }
        return false;
    }

    //FOR COMMUNICATION WITH PARENT ACTIVITY
    public interface IngredientsListener {
        void onIngredientAdded(IngredientQuantity ingredient);
        void onIngredientRemoved(IngredientQuantity ingredient);
        void onIngredientUpdated(IngredientQuantity ingredient);
    }
    public IngredientsListener listener;

    private void openIngredientChooser(){
        Intent intent = new Intent(getActivity(), ChooseIngredientActivity.class);
        // Request code 80 must match the check in onActivityResult(int, int, Intent), or the result is ignored.
        startActivityForResult(intent, 80);
    }

    /**
     * Returns early if the fragment is no longer attached, since building the dialog needs the
     * activity. The dialog captures the adapter position as it was when the row was tapped.
     */
    private void showIngredientActions(int position){
        if(getActivity() == null || !isAdded()) return;
        String[] options = {
                getActivity().getString(R.string.show_ingredient),
                getActivity().getString(R.string.modify_quantity_unity),
                getActivity().getString(R.string.delete_ingredient)
        };
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.choose_action))
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        onIngredientActionSelected(position,index);
                        dialogInterface.dismiss();
                    }
                });
        // Despite being the positive button, it only closes the dialog.
        builder.setPositiveButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens the detail screen for the row's ingredient key, which is passed under a fixed extra
     * name.
     */
    private void showIngredientDetail(int position){
        if(getActivity() == null || !isAdded()) return;
        String ingredientkey = ingredients.get(position).ingredientkey;
        Intent intent = new Intent(getActivity(), IngredientDetailActivity.class);
        intent.putExtra("com.elvivex.veganizeitingredient_detail_for_activity_code", ingredientkey);
        startActivity(intent);
    }

    /**
     * Opens a dialog with a number field and a unit spinner. The spinner is filled from unities in
     * array order, so the selected position is directly a valid unit index.
     */
    private void editIngredientQuantity(final int position){
        if(getActivity() == null || !isAdded()) return;
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View textspinner = inflater.inflate(R.layout.dialog_ingredient_quantity_unity,null,false);
        final EditText textview = (EditText)textspinner.findViewById(R.id.enter_textspinner_dialog_text);
        final Spinner unitiesSpinner = (Spinner)textspinner.findViewById(R.id.enter_textspinner_dialog_spinner);
        textview.setHint(getResources().getString(R.string.hint_ingredient_quantity));
        ArrayAdapter<String> spinneradapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_spinner_item);
        for(String u : unities){
            spinneradapter.add(u);
        }
        unitiesSpinner.setAdapter(spinneradapter);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.enter_quantity_unity))
                .setView(textspinner)
                .setPositiveButton(getResources().getString(R.string.validate),null)
                .setNegativeButton(getResources().getString(R.string.unsigned_user_comments_dlg_ng), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        final android.support.v7.app.AlertDialog dialog = builder.create();
        // Neither back nor an outside touch closes the dialog, so only Validate or the negative
        // button ends it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The button is overridden after show() because AlertDialog creates its buttons only then.
        // A listener set through the builder would close the dialog on every press, even on bad
        // input.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Empty input keeps the dialog open with no change.
                if(textview.getText().toString().isEmpty()) return;
                double quantity;
                try {
                    // Parsed as a Java double: "1.5" gives 1.5, while "1,5" throws and the dialog
                    // simply stays open.
                    quantity = Double.valueOf(textview.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                int unity = unitiesSpinner.getSelectedItemPosition();
                String ingredientkey = ingredients.get(position).ingredientkey;
                // A new object with the same key replaces the old entry at the same position. The
                // host receives the new object and the adapter redraws only that row.
                IngredientQuantity iq = new IngredientQuantity(ingredientkey,quantity,unity);
                ingredients.set(position,iq);
                listener.onIngredientUpdated(iq);
                adapter.notifyItemChanged(position);
                dialog.dismiss();
            }
        });
    }

    /**
     * The host is told first, while the element is still in the list. After the removal,
     * notifyItemRemoved lets the RecyclerView shift the rows below it.
     */
    private void deleteIngredient(int position){
        listener.onIngredientRemoved(ingredients.get(position));
        ingredients.remove(position);
        adapter.notifyItemRemoved(position);
    }

    @Override public void onCreate(Bundle savedInstance){ super.onCreate(savedInstance); }

    /**
     * Sets up the language key, the unit labels and the ingredient list before the adapter is
     * created, because binding a row reads all three.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState) {

        //RETRIEVE LANGUAGE KEY
        languageKey  = ((ThisApp) getActivity().getApplication()).getLocale();

        //RETRIEVE VIEW
        View mview = inflater.inflate(R.layout.fragment_modifyrecipe_ingredients,container,false);
        EditText servings = (EditText)mview.findViewById(R.id.modify_recipe_servings);
        Button addIngredientButton = (Button)mview.findViewById(R.id.modify_recipe_add_ingredient);

        ingredientsList = (RecyclerView)mview.findViewById(R.id.modify_recipe_ingredients);
        ingredientsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        unities = getActivity().getResources().getStringArray(R.array.unities_abbreviation);

        //RETRIEVE DRAFT
        FullRecipe draft = ((ThisApp)getActivity().getApplication()).getCachedRecipe();
        // The list is rebuilt from the cached draft every time the view is created. It starts
        // empty when there is no draft.
        ingredients = new ArrayList<>();
        if(draft != null){
            servings.setText(String.valueOf(draft.getServings()));
            for(String key : draft.getIngredientsquantity().keySet()){
                // Quantity and unit come from two maps read with the same ingredient key, so each
                // entry pairs that key's quantity with its unit index.
                ingredients.add(new IngredientQuantity(key,
                        draft.getIngredientsquantity().get(key),
                        draft.getIngredientsunity().get(key)));
            }
        }
        // An anonymous adapter that reads the fragment's ingredients field directly, so it
        // reflects the list's changes once notified.
        adapter = new RecyclerView.Adapter() {
            @Override public int getItemCount() { return ingredients.size(); }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) { return createDraftViewHolder(parent, i); }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindIngredient((IngredientDraftViewHolder) holder, position);
            }

            // Gets the display name by looking up the ingredient key in the application's
            // ingredient store for the current language. For example, a row with quantity 2.0 and
            // unit index 1 shows "2.0" and unities[1].
            public void bindIngredient(IngredientDraftViewHolder v, int position) {
                v.bind(((ThisApp)ModifyRecipeIngredientsFragment.this.getActivity().getApplication())
                                .getIngredient(ingredients.get(position).ingredientkey).retrieveLocaleName(languageKey),
                        String.valueOf(ingredients.get(position).ingredientquantity),
                        unities[ingredients.get(position).ingredientunity]);
            }

            public IngredientDraftViewHolder createDraftViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_list_ingredient_draft, parent, false);
                IngredientDraftViewHolder viewHolder = new IngredientDraftViewHolder(view);
                viewHolder.setListener(new IngredientDraftViewHolder.IngredientDraftClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // position is whatever the view holder reports for the tapped row, and it
                        // indexes the ingredients list.
                        showIngredientActions(position);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                });
                return viewHolder;
            }
        };
        ingredientsList.setAdapter(adapter);

        addIngredientButton.setOnClickListener(this);

        return mview;
    }

    /**
     * Only a result for request code 80 with RESULT_OK is handled. If the extra is not a JSON
     * array the whole result is dropped, while a bad element is logged to Crashlytics and skipped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 80 && resultCode == Activity.RESULT_OK){
            String returnJson = data.getStringExtra("com.elvivex.veganizeit.return_ingredientdraft_list_key");

            //PARSING
            JSONArray array;
            // This local list shadows the field, which is why the merge below uses
            // this.ingredients.
            ArrayList<IngredientQuantity> ingredients = new ArrayList<>();
            try {
                array = new JSONArray(returnJson);
            }catch(JSONException e){
                return;
            }
            for(int i=0; i<array.length();i++){
                try {
                    ingredients.add(new IngredientQuantity(array.getJSONObject(i)));
                } catch (JSONException e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                }
            }

            // hasIngredient checks the growing field list, so keys already shown and repeats
            // within the returned list are both skipped. With [a] shown and [a, b, b] returned,
            // only b is added, at index 1.
            for(IngredientQuantity q : ingredients){
                if(hasIngredient(q.ingredientkey)) continue;
                this.ingredients.add(q);
                // The new item is always appended, so its index is size - 1 right after the add.
                adapter.notifyItemInserted(this.ingredients.size() -1);
                listener.onIngredientAdded(q);
            }
        }
    }

    @Override
    public void onAttach(Context mcontext) {
        super.onAttach(mcontext);
        try {
            // As in the description tab, the host activity itself must implement the listener, or
            // attaching fails with a ClassCastException.
            listener = (IngredientsListener)getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement FragmentCommunicator");
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
        listener = null;
    }

    /**
     * Releases the view-bound state. The list is emptied and trimmed before it is dropped, and the
     * next onCreateView rebuilds everything from the draft.
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        ingredientsList = null;
        adapter = null;
        if(ingredients != null && !ingredients.isEmpty()){
            ingredients.clear();
            ingredients.trimToSize();
        }
        ingredients = null;
        unities = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // The add button is the only view wired to this listener.
        if(view.getId() == R.id.modify_recipe_add_ingredient){
            openIngredientChooser();
        }
    }
}
