/*
 * Lets the user pick ingredients from the application's ingredient list and hands them back to the
 * calling activity as a JSON string. onCreate loads the list, sorts it by the current locale's
 * name and attaches an adapter whose visible list is narrowed by the search view's text. Tapping a
 * row either opens a quantity and unit dialog that appends to three parallel selection lists, or
 * removes an already selected ingredient from them. The floating button serializes those lists
 * with RESULT_OK, while the home button finishes with RESULT_CANCELED and no data.
 */
package com.elvivex.veganizeit.choosers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Spinner;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.model.FoodItem;
import com.elvivex.veganizeit.model.IngredientQuantity;
import com.elvivex.veganizeit.viewholder.IngredientViewHolder;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as its own search-text listener and as the click listener of the floating button.
 */
public class ChooseIngredientActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, View.OnClickListener{

    private RecyclerView recyclerView;
    private IngredientListAdapter adapter;
    private SearchView searchView;
    /**
     * Full ingredient list from the application object, sorted in place during onCreate; the
     * adapter filters against it.
     */
    private ArrayList<FoodItem> ingredients;
    /**
     * Three-letter language code that picks the sort key in onCreate and the displayed and
     * searched name of each ingredient.
     */
    private String localeCode;
    /**
     * Chosen ingredients, kept aligned by index with amounts and unitPositions so entry i of each
     * describes one pick.
     */
    private ArrayList<FoodItem> selectedIngredients;
    private ArrayList<IngredientQuantity> quantities;
    /**
     * Unit abbreviations from a string array resource; the spinner lists them in this order, so a
     * stored unit is its index here.
     */
    private String[] unities;
    private ArrayList<Double> amounts;
    private ArrayList<Integer> unitPositions;

    /**
     * Builds a non-cancelable dialog asking for a quantity and a unit for chosenItem; the item is
     * recorded only when the OK handler accepts the input.
     */
    private void addIngredient(final FoodItem chosenItem) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_ingredient_quantity_unity,null,false);
        final EditText quantityEditText = (EditText) dialogView.findViewById(R.id.enter_textspinner_dialog_text);
        final Spinner unitySpinner = (Spinner) dialogView.findViewById(R.id.enter_textspinner_dialog_spinner);
        quantityEditText.setHint(getResources().getString(R.string.hint_ingredient_quantity));
        // The spinner's positions match the indexes of unities, which is why the selected position
        // is stored instead of the unit text.
        ArrayAdapter<String> unitAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item);
        for(String unit : unities){
            unitAdapter.add(unit);
        }
        unitySpinner.setAdapter(unitAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(ChooseIngredientActivity.this);
        builder.setTitle(getResources().getString(R.string.enter_quantity_unity)).setView(dialogView)
                .setPositiveButton(getResources().getString(R.string.validate),null);
        final AlertDialog dialog = builder.create();
        // With cancel and outside-touch dismissal off and no negative button, the dialog closes
        // only through an accepted OK press.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Listener is set after show() so the dialog stays open while the input is invalid
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String quantityString = quantityEditText.getText().toString();
                int unityNumber = unitySpinner.getSelectedItemPosition();
                // Empty text, or text equal to the hint string ignoring case, leaves the dialog
                // open and records nothing.
                if(!(quantityString.isEmpty() || quantityString.equalsIgnoreCase(
                        getResources().getString(R.string.hint_ingredient_quantity)))) {
                    // A lone separator such as "," or "." is read as zero, since Double.valueOf
                    // would not parse it on its own.
                    if (quantityString.equalsIgnoreCase(",") || quantityString.equalsIgnoreCase(".")) {
                        quantityString = "0.0";
                    }
                    // All three parallel lists get one entry here, in the same call, so their
                    // indexes stay aligned.
                    selectedIngredients.add(chosenItem);
                    // Commas become dots so a decimal comma parses, for example "2,5" gives 2.5.
                    amounts.add(Double.valueOf(quantityString.replace(",", ".")));
                    unitPositions.add(unityNumber);
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The superclass gets the context returned by LocaleHelper.applyDeviceLocale, so this
        // activity's resources resolve through that context.
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(newBase));
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to the SearchView's default handling; filtering
        // already happens on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke runs the adapter's filter, which publishes a new visible list
        // asynchronously.
        adapter.getFilter().filter(newText);
        return true;
    }

    @Override
    public void onClick(View v) {
        // Only the floating button is registered with this listener, and it confirms the
        // selection.
        if(v.getId() == R.id.fab_choose_ingredient){
            returnResult();
        }
    }

    /**
     * Adapter over a filtered view of ingredients; selection state is read from the activity's
     * selectedIngredients when a row is bound.
     */
    private class IngredientListAdapter extends RecyclerView.Adapter implements Filterable {

        /**
         * The list currently shown; it starts as the same list object as ingredients and is
         * replaced by each filter result.
         */
        private ArrayList<FoodItem> displayed;

        public IngredientListAdapter(){
            displayed = ingredients;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createIngredientViewHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindIngredient((IngredientViewHolder) holder,position);
        }

        @Override
        public int getItemCount() {
            if(displayed != null){
                return displayed.size();
            } else {
                return 0;
            }
        }

        public IngredientViewHolder createIngredientViewHolder(ViewGroup parent, int viewType){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_ingredient_choose,parent,false);
            IngredientViewHolder holder = new IngredientViewHolder(v);
            // Row taps toggle selection: a selected ingredient is removed from the parallel lists,
            // otherwise the quantity dialog opens for it.
            IngredientViewHolder.IngredientClickListener clickListener = new IngredientViewHolder.IngredientClickListener() {
                @Override
                public void onItemClick(View v, int position){
                    int i = 0;
                    boolean found = false;
                    // Finds the index of the tapped ingredient using equals; if absent, i ends
                    // equal to the list size and found stays false.
                    for(FoodItem ingredient : selectedIngredients){
                        // The tap position indexes displayed, not ingredients, so it refers to the
                        // filtered list the user sees.
                        if(ingredient.equals(displayed.get(position))) {
                            found = true;
                            break;
                        }
                        i++;
                    }
                    if(found){
                        // Removal happens only when i is valid in all three lists, so the same
                        // index is dropped from each and they stay aligned.
                        if(i < selectedIngredients.size() && i < amounts.size() && i < unitPositions.size()) {
                            selectedIngredients.remove(i);
                            amounts.remove(i);
                            unitPositions.remove(i);
                        }
                    } else {
                        addIngredient(displayed.get(position));
                    }
                }
                // Long presses are accepted but do nothing.
                @Override
                public void onItemLongClick(View v, int position){

                }
            };
            holder.setListener(clickListener);
            return holder;
        }

        /**
         * Shows the ingredient's name in the current locale and marks the row as selected when
         * selectedIngredients contains it by equals.
         */
        public void bindIngredient(IngredientViewHolder holder, int position){
            String name = displayed.get(position).retrieveLocaleName(localeCode);
            if(selectedIngredients.contains(displayed.get(position))){
                holder.bind(name,true);
            } else {
                holder.bind(name,false);
            }
        }

        @Override
        public Filter getFilter() {
            // A new Filter is created each call; it matches ingredients by name in the current
            // locale.
            Filter f = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults results = new FilterResults();
                    // A null or empty query restores the full list rather than an empty result.
                    if(charSequence == null){
                        results.values = ingredients;
                        return results;
                    }
                    String query = charSequence.toString();
                    if(query.isEmpty()){ results.values = ingredients; }
                    else {
                        ArrayList<FoodItem> result = new ArrayList<>();
                        for(FoodItem ingredient : ingredients){
                            // Case-insensitive substring match, so the query "tom" matches a name
                            // such as "Tomato".
                            if(ingredient.retrieveLocaleName(localeCode).toLowerCase().contains(query.toLowerCase())){
                                result.add(ingredient);
                            }
                        }
                        results.values = result;
                    }
                    return results;
                }
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // The published value is always an ArrayList of FoodItem, either ingredients
                    // itself or a new result list.
                    displayed = (ArrayList<FoodItem>) filterResults.values;
                    // Cached row views are discarded before the data set changes so every visible
                    // row is created and bound again from the new list.
                    recyclerView.getRecycledViewPool().clear();
                    notifyDataSetChanged();
                }
            };
            return f;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_ingredient);
        Toolbar toolbar = (Toolbar) findViewById(R.id.choose_ingredient_toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear);
            getSupportActionBar().setTitle(getString(R.string.title_activity_choose_ingredient));
        }

        // Loaded before the ingredient list so the quantity dialog can fill its spinner whenever a
        // row is tapped.
        unities = getResources().getStringArray(R.array.unities_abbreviation);
        ingredients = ((ThisApp) getApplication()).getIngredientList();
        localeCode = ((ThisApp) getApplication()).getLocale();

        // Each branch sorts by the name field for the locale; String.compareTo is case-sensitive,
        // so "Zucchini" sorts before "apple".
        if(localeCode.equalsIgnoreCase("eng")){
            Collections.sort(ingredients,new Comparator(){
                @Override
                public int compare(Object object1, Object object2){
                    return compareIngredients((FoodItem)object1,(FoodItem)object2);
                }
                public int compareIngredients(FoodItem o1, FoodItem o2) {
                    return o1.getEnglishname().compareTo(o2.getEnglishname());
                }
            });
        } else if(localeCode.equalsIgnoreCase("spa")){
            Collections.sort(ingredients, new Comparator(){
                @Override
                public int compare(Object object1, Object object2){
                    return compareIngredients((FoodItem)object1,(FoodItem)object2);
                }
                public int compareIngredients(FoodItem o1, FoodItem o2) {
                    return o1.getSpanishname().compareTo(o2.getSpanishname());
                }
            });
        } else if(localeCode.equalsIgnoreCase("fre") || localeCode.equalsIgnoreCase("fra")){
            Collections.sort(ingredients, new Comparator(){
                @Override
                public int compare(Object object1, Object object2){
                    return compareIngredients((FoodItem)object1,(FoodItem)object2);
                }
                public int compareIngredients(FoodItem o1, FoodItem o2) {
                    return o1.getFrenchname().compareTo(o2.getFrenchname());
                }
            });
        } else if(localeCode.equalsIgnoreCase("ita")){
            Collections.sort(ingredients, new Comparator(){
                @Override
                public int compare(Object object1, Object object2){
                    return compareIngredients((FoodItem)object1,(FoodItem)object2);
                }
                public int compareIngredients(FoodItem o1, FoodItem o2) {
                    return o1.getItalianname().compareTo(o2.getItalianname());
                }
            });
        } else if(localeCode.equalsIgnoreCase("por")){
            Collections.sort(ingredients, new Comparator(){
                @Override
                public int compare(Object object1, Object object2){
                    return compareIngredients((FoodItem)object1,(FoodItem)object2);
                }
                public int compareIngredients(FoodItem o1, FoodItem o2) {
                    return o1.getPortuname().compareTo(o2.getPortuname());
                }
            });
        } else if(localeCode.equalsIgnoreCase("ger") || localeCode.equalsIgnoreCase("deu")){
            Collections.sort(ingredients, new Comparator(){
                @Override
                public int compare(Object object1, Object object2){
                    return compareIngredients((FoodItem)object1,(FoodItem)object2);
                }
                public int compareIngredients(FoodItem o1, FoodItem o2) {
                    return o1.getGermanname().compareTo(o2.getGermanname());
                }
            });
        } else {
            Collections.sort(ingredients, new Comparator(){
                @Override
                public int compare(Object object1, Object object2){
                    return compareIngredients((FoodItem)object1,(FoodItem)object2);
                }
                public int compareIngredients(FoodItem o1, FoodItem o2) {
                    return o1.getEnglishname().compareTo(o2.getEnglishname());
                }
            });
        }

        recyclerView = (RecyclerView) findViewById(R.id.choose_ingredients_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // The selection lists are created empty before the adapter, whose bind step reads
        // selectedIngredients.
        selectedIngredients = new ArrayList();
        quantities = new ArrayList();
        amounts = new ArrayList<>();
        unitPositions = new ArrayList<>();

        // The adapter takes ingredients at construction, so the list must already be loaded and
        // sorted here.
        adapter = new IngredientListAdapter();
        recyclerView.setAdapter(adapter);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_choose_ingredient);
        fab.setOnClickListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Wires the menu's search action to this activity, which drives the adapter filter through
        // onQueryTextChange.
        getMenuInflater().inflate(R.menu.menu_choose_ingredient,menu);
        MenuItem searchItem = menu.findItem(R.id.choose_ingredient_action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        recyclerView = null;
        adapter = null;
        // Detaches this activity from the search view before the reference is dropped.
        searchView.setOnQueryTextListener(null);
        searchView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button, shown as a clear icon, abandons the selection and returns
        // RESULT_CANCELED with an empty Intent.
        if(id == android.R.id.home){
            setResult(Activity.RESULT_CANCELED,new Intent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns each selected ingredient into an IngredientQuantity with its key, amount and unit
     * index, then finishes with RESULT_OK.
     */
    private void returnResult(){
        JSONArray array = new JSONArray();
        int i = 0;
        for (FoodItem ingredient : selectedIngredients) {
            IngredientQuantity entry = new IngredientQuantity(
                    ((ThisApp) getApplication()).findIngredientKey(ingredient), amounts.get(i), unitPositions.get(i)
            );
            try{
                // An entry whose JSON conversion fails is logged to Crashlytics and left out,
                // while i still advances.
                array.put(i,entry.toJSON());
            } catch(JSONException e){
                Crashlytics.logException(e);
            }
            i++;
        }
        Intent data = new Intent();
        setResult(Activity.RESULT_OK, data);
        // The caller reads the JSON array under this extra key, one object per selected ingredient
        // in selection order.
        data.putExtra("com.elvivex.veganizeit.return_ingredientdraft_list_key",array.toString());
        finish();
    }
}
