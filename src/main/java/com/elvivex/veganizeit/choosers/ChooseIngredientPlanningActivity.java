/*
 * Lets the user pick ingredients for one day of a meal plan and give each a quantity, unit and
 * servings count, then writes them and the updated nutrient totals to Firebase. onCreate reads the
 * plan key, day key and nutrients JSON from the intent extra. It sorts the ingredient list by the
 * current locale's names and attaches an adapter that the SearchView filters as the user types.
 * Tapping a row either removes its MealItem from selectedIngredients or opens the quantity dialog
 * that adds one. The floating button runs saveSelection, which converts each quantity with
 * toBaseQuantity, adds it to nutrients, sends one multi-path update and returns the nutrients
 * string to the caller.
 */
package com.elvivex.veganizeit.choosers;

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
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.model.FoodItem;
import com.elvivex.veganizeit.model.MealItem;
import com.elvivex.veganizeit.model.MealNutrients;
import com.elvivex.veganizeit.viewholder.IngredientViewHolder;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseIngredientPlanningActivity extends AppCompatActivity implements
        SearchView.OnQueryTextListener,
        View.OnClickListener {

    // conversion factor per unit, indexed by (unit position - 1)
    private static final double[] unitFactors = {225.0, 15.0, 5.0, 1.0,
            1000,
            28.3495, 453.592, 1,
            29.5735, 1000, 3785.41, 1e-3};

    /**
     * Ingredient list obtained from the application and sorted in onCreate; filtering reads it but
     * never changes it.
     */
    private ArrayList<FoodItem> ingredients;
    /**
     * Locale code from the application; it picks the sort key and the name that each row shows and
     * that the search matches against.
     */
    private String locale;
    /**
     * MealItems chosen in this session, at most one per ingredient key, because a click on a key
     * that is already chosen removes it instead of adding another.
     */
    private ArrayList<MealItem> selectedIngredients;

    private SearchView searchView;
    private RecyclerView ingredientList;

    /**
     * First '#'-separated field of the intent extra; together with dayKey it forms the database
     * path under the current user.
     */
    private String planKey;
    private String dayKey;
    private String[] unitAbbreviations;

    /**
     * Built in onCreate, shown while the save runs, and dismissed when the write completes or in
     * onDestroy.
     */
    private AlertDialog progressDialog;

    /**
     * Starts from the JSON in the intent extra and gains every saved ingredient for dayKey; it is
     * then written to the database and also returned to the caller as a string.
     */
    private MealNutrients nutrients;

    private IngredientAdapter adapter;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so resources such as unit names and hints resolve in the locale
        // chosen by LocaleHelper.
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(base));
    }

    /**
     * Shows visibleIngredients, which starts as the same list object as ingredients and is
     * replaced by the filter with either that list or a new filtered one. Selection marks come
     * from selectedIngredients, not from the list itself.
     */
    private class IngredientAdapter extends RecyclerView.Adapter implements Filterable {

        private ArrayList<FoodItem> visibleIngredients;

        public IngredientAdapter(){
            super();
            visibleIngredients = ingredients;
        }

        @Override
        public int getItemCount() {
            if (visibleIngredients!=null){
                return visibleIngredients.size();
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View ingredientRow = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_ingredient_choose, parent, false);

            IngredientViewHolder ingredientHolder = new IngredientViewHolder(ingredientRow);

            ingredientHolder.setListener(new IngredientViewHolder.IngredientClickListener(){
                @Override
                public void onItemClick(View view, int position) {
                    // Items are matched by the key the application finds for the FoodItem, so a
                    // click works the same on the filtered list as on the full one.
                    String key = ((ThisApp)getApplication()).findIngredientKey(visibleIngredients.get(position));
                    int size = selectedIngredients.size();
                    int index = 0;
                    //select/deselect
                    while((index<size)){
                        if (selectedIngredients.get(index).getKey().equals(key)){
                            selectedIngredients.remove(index);
                            break;
                        }
                        ++index;
                    }
                    // index equals size only when the loop ran to the end without a match, meaning
                    // the ingredient wasn't selected yet. The MealItem is added later, and only if
                    // the dialog's input passes validation.
                    if (index==size){
                        // ask for the ingredient quantity (or amount)
                        showQuantityDialog(key);
                    }
                }
                @Override
                public void onItemLongClick(View view, int position) {
                    // nothing
                }
            });
            return ingredientHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            IngredientViewHolder ingredientHolder = (IngredientViewHolder) holder;

            String name = visibleIngredients.get(position).retrieveLocaleName(locale);

            int size = selectedIngredients.size();
            int index = 0;
            String key = ((ThisApp)getApplication()).findIngredientKey(visibleIngredients.get(position));

            // Same linear search decides the mark. For example, with two selected items and no key
            // match, index reaches 2 and the row is bound as unselected.
            while((index<size)){
                if (selectedIngredients.get(index).getKey().equals(key)){
                    ingredientHolder.bind(name, true);
                    break;
                }
                ++index;
            }
            if (index==size){
                ingredientHolder.bind(name, false);
            }
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // A null or empty query restores the full list.
                    if (constraint==null){
                        results.values =ingredients;
                    }
                    else {
                        String query = constraint.toString();

                        if (query.isEmpty()) {
                            results.values = ingredients;
                        } else {
                            ArrayList<FoodItem> filteredIngredients = new ArrayList<FoodItem>();
                            for (FoodItem food : ingredients) {
                                // Case-insensitive substring match on the locale name, so the
                                // query "tof" matches "Tofu".
                                if (food.retrieveLocaleName(locale).toLowerCase().contains(query.toLowerCase())  ){
                                    filteredIngredients.add(food);
                                }
                            }
                            results.values = filteredIngredients;
                        }
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    visibleIngredients = (ArrayList<FoodItem>) results.values;
                    // The filtered list may differ in length and order from the old one, so
                    // recycled views are dropped and every row is rebound.
                    ingredientList.getRecycledViewPool().clear();
                    notifyDataSetChanged();
                }
            };
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to the SearchView's default handling, since filtering
        // already happens on every change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The Filter runs performFiltering on a worker thread and publishResults back on the main
        // thread.
        adapter.getFilter().filter(newText);
        return true;
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.fab_choose_ingredient) {
            saveSelection();
        }
    }

    /**
     * Builds a dialog asking for the quantity per serving, the unit and the number of servings. A
     * MealItem for ingredientKey is appended to selectedIngredients only when the positive button
     * sees valid input.
     */
    private void showQuantityDialog(final String ingredientKey){
        View customDialogView = getLayoutInflater().
                inflate(R.layout.dialog_ingredient_quantity_unity_serving, null, false);

        final EditText quantity = (EditText)customDialogView.findViewById(R.id.enter_textspinner_dialog_text_1);
        final EditText numserv = (EditText)customDialogView.findViewById(R.id.enter_textspinner_dialog_text_2);

        final Spinner unitySpinner = (Spinner)customDialogView.findViewById(R.id.enter_textspinner_dialog_spinner);
        quantity.setHint(getResources().getString(R.string.hint_ingredient_quantity));
        numserv.setHint(getResources().getString(R.string.associate_servings_number_to_date));


        // Spinner adapter with the unity names
        ArrayAdapter<String> unityAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item);

        for (String unity : unitAbbreviations){
            unityAdapter.add(unity);
        }
        unitySpinner.setAdapter(unityAdapter);


        // create a dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getResources().getString(R.string.enter_quantity_unity)
                        +" "+getResources().getString(R.string.per_serving)
        );
        dialogBuilder.setView(customDialogView);
        // The null listener is replaced after show(), so the default dismiss-on-click never runs.
        dialogBuilder.setPositiveButton(getResources().getString(R.string.validate), null);

        final AlertDialog quantityDialog = dialogBuilder.create();

        quantityDialog.setCancelable(false);
        quantityDialog.setCanceledOnTouchOutside(false);
        // getButton returns the positive button only after the dialog has been shown, so show()
        // must come before the listener is attached.
        quantityDialog.show();

        //this disables dismissing the dialog when clicking on the positive button.
        //so we can check the input first
        Button okButton = quantityDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty and differ from their hint text; otherwise the
                // click does nothing and the dialog stays open.
                if (!quantity.getText().toString().isEmpty() &&
                        !quantity.getText().toString().equalsIgnoreCase(getResources().
                                getString(R.string.hint_ingredient_quantity)) &&
                        !numserv.getText().toString().isEmpty() &&
                        !numserv.getText().toString().equalsIgnoreCase(getResources().
                                getString(R.string.associate_servings_number_to_date)))
                {
                    String quantityValue = quantity.getText().toString();

                    // A lone separator would make Double.valueOf throw, so it is read as zero.
                    // Otherwise a decimal comma becomes a dot, so "1,5" gives 1.5.
                    if (quantityValue.equalsIgnoreCase(",")||quantityValue.equalsIgnoreCase(".")){
                        quantityValue = "0.0";
                    }
                    double quantity_value = Double.valueOf(quantityValue.replace(',', '.'));
                    // The spinner position is stored as the unit; toBaseQuantity treats 0 as the
                    // food's mean weight.
                    int quantity_unity = unitySpinner.getSelectedItemPosition();
                    String servingsValue = numserv.getText().toString();
                    if (servingsValue.equalsIgnoreCase(",")||servingsValue.equalsIgnoreCase(".")){
                        servingsValue = "0.0";
                    }
                    double serving_value = Double.valueOf(servingsValue.replace(',', '.'));

                    MealItem mi = new MealItem(ingredientKey, serving_value,false,
                            quantity_value, quantity_unity,false);
                    selectedIngredients.add(mi);

                    // Cancel and outside touches are disabled, so this valid entry is the only way
                    // the dialog closes.
                    quantityDialog.dismiss();
                }
            }
        });

    }


    private void setupAdapter(){
        adapter = new IngredientAdapter();
        ingredientList.setAdapter(adapter);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_ingredient);
        setSupportActionBar((Toolbar) findViewById(R.id.choose_ingredient_toolbar));

        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear);
            getSupportActionBar().setTitle(getString(R.string.title_activity_choose_ingredient));
        }

        // Unit names fill the spinner in this order, and their positions index unitFactors through
        // toBaseQuantity.
        unitAbbreviations = getResources().getStringArray(R.array.unities_abbreviation);

        ingredients = ((ThisApp)getApplication()).getIngredientList();
        locale = ((ThisApp)getApplication()).getLocale();

        // The extra is expected as planKey#dayKey#nutrientsJSON, and the three parts are read by
        // index from split("#").
        String input = getIntent().getStringExtra("com.elvivex.veganizeitcode_string_key");


        planKey = input.split("#")[0];
        dayKey = input.split("#")[1];

        // If the third part isn't valid JSON, a fresh MealNutrients(true) is used instead.
        try {
            nutrients = new MealNutrients(new JSONObject(input.split("#")[2]));
        } catch (JSONException e) {
            nutrients = new MealNutrients(true);
        }

        // Sorts by the name shown for the locale. "fre"/"fra" and "ger"/"deu" accept either code,
        // and any other locale uses English names. This runs before setupAdapter, so the adapter
        // starts with the ordered list.
        if (locale.equalsIgnoreCase("eng")){
            Collections.sort(ingredients, new Comparator<FoodItem>(){
                @Override
                public int compare(FoodItem e1, FoodItem e2){
                    return e1.getEnglishname().compareTo(e2.getEnglishname());
                }
            });
        }
        else if (locale.equalsIgnoreCase("spa")){
            Collections.sort(ingredients, new Comparator<FoodItem>(){
                @Override
                public int compare(FoodItem e1, FoodItem e2){
                    return e1.getSpanishname().compareTo(e2.getSpanishname());
                }
            });
        }
        else if (locale.equalsIgnoreCase("fre")||locale.equalsIgnoreCase("fra")){
            Collections.sort(ingredients, new Comparator<FoodItem>(){
                @Override
                public int compare(FoodItem e1, FoodItem e2){
                    return e1.getFrenchname().compareTo(e2.getFrenchname());
                }
            });
        }
        else if (locale.equalsIgnoreCase("ita")){
            Collections.sort(ingredients, new Comparator<FoodItem>(){
                @Override
                public int compare(FoodItem e1, FoodItem e2){
                    return e1.getItalianname().compareTo(e2.getItalianname());
                }
            });
        }
        else if (locale.equalsIgnoreCase("por")){
            Collections.sort(ingredients, new Comparator<FoodItem>(){
                @Override
                public int compare(FoodItem e1, FoodItem e2){
                    return e1.getPortuname().compareTo(e2.getPortuname());
                }
            });
        }
        else if (locale.equalsIgnoreCase("ger")||locale.equalsIgnoreCase("deu")){
            Collections.sort(ingredients, new Comparator<FoodItem>(){
                @Override
                public int compare(FoodItem e1, FoodItem e2){
                    return e1.getGermanname().compareTo(e2.getGermanname());
                }
            });
        }
        else{
            Collections.sort(ingredients, new Comparator<FoodItem>() {
                @Override
                public int compare(FoodItem e1, FoodItem e2) {
                    return e1.getEnglishname().compareTo(e2.getEnglishname());
                }
            });
        }

        ingredientList = (RecyclerView)findViewById(R.id.choose_ingredients_list);
        ingredientList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        // Each launch starts with nothing selected.
        selectedIngredients = new ArrayList<>();

        setupAdapter();
        FloatingActionButton fabSave = (FloatingActionButton)findViewById(R.id.fab_choose_ingredient);
        fabSave.setOnClickListener(this);

        // This only builds the dialog; showProgress displays it when saveSelection starts writing.
        showProgressDialog(getResources().getString(R.string.saving_data));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_choose_ingredient, menu);
        MenuItem menuSearch = menu.findItem(R.id.choose_ingredient_action_search);
        searchView = (SearchView)menuSearch.getActionView();
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        ingredientList = null;
        if (adapter!=null){
            adapter = null;
        }

        if (selectedIngredients!=null && !selectedIngredients.isEmpty()){
            selectedIngredients.clear();
            selectedIngredients.trimToSize();
        }

        selectedIngredients = null;
        nutrients = null;
        dayKey = null;
        unitAbbreviations = null;
        hideProgress();
        progressDialog = null;

        if (searchView!=null){
            searchView.setOnQueryTextListener(null);
        }
        searchView = null;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up button cancels without saving anything.
        if (id == android.R.id.home) {
            Intent backwardIntent = new Intent();
            setResult(RESULT_CANCELED, backwardIntent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Creates the non-cancelable wait dialog with the given title and keeps it in progressDialog
     * without showing it.
     */
    private void showProgressDialog(String title){
        View progressView = getLayoutInflater().
                inflate(R.layout.dialog_wait_information, null, false);
        TextView DialogText = (TextView)progressView.findViewById(R.id.dialog_text_title);
        DialogText.setText(title);

        AlertDialog.Builder progressDialogBuilder = new AlertDialog.Builder(this);

        progressDialogBuilder.setView(progressView);

        progressDialog = progressDialogBuilder.create();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

    }

    /**
     * Converts every selected MealItem into a nutrient contribution and a database entry, then
     * writes all of them plus the updated nutrients in one call. It returns to the caller only
     * when that write completes.
     */
    private void saveSelection(){
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        // With no signed-in user or no selection, the activity finishes without setResult, so the
        // caller receives RESULT_CANCELED.
        if (currentUser == null ||selectedIngredients.isEmpty()) {
            finish();
        }
        else{

            showProgress();

            Map<String, Object> updates = new HashMap<>();

            for (MealItem foodItem : selectedIngredients){

                FoodItem mi = ((ThisApp)getApplication()).getIngredient(foodItem.getKey());


                    // Example: quantity 3 at spinner position 2 gives 3 × 15.0 = 45, and dividing
                    // by 100 passes 0.45. At position 0 with mean weight 50 and quantity 2, the
                    // result is 100 / 100 = 1.
                    Double amount = toBaseQuantity(foodItem.getUnity(), mi.getMeanweight(), foodItem.getQuantity())/100;
                    nutrients.addIngredient(mi, amount, dayKey);
                    String childUpdate = "userplanningadvanced/" + currentUser.getUid() + "/"
                            + planKey + "/" +dayKey;
                    // push().getKey() makes a unique child key locally without writing; the entry
                    // is only stored by the batch update below.
                    String key = FirebaseDatabase.getInstance().getReference(childUpdate).push().getKey();

                    updates.put(childUpdate + "/" + key, foodItem);

            }

            String nutrientsUpdate = "userplanningadvanced/"+currentUser.getUid()+"/"
                    +planKey+"/nutrients";
            updates.put(nutrientsUpdate, nutrients);

            // One updateChildren call applies all ingredient entries and the nutrients together,
            // so the plan's day and its totals are written as a single update.
            FirebaseDatabase.getInstance().getReference().updateChildren(updates)
                    .addOnCompleteListener(
                            new OnCompleteListener<Void>(){
                                @Override
                                public void onComplete(Task<Void> task){
                                    // Remove the progress dialog
                                    hideProgress();
                                    // onDestroy may already have cleared nutrients by the time the
                                    // write completes, so an empty one is created to keep toString
                                    // from failing.
                                    if (nutrients==null){
                                        nutrients = new MealNutrients(true);
                                    }
                                    // Create a new Intent to send back the result message
                                    Intent dataBack = new Intent();
                                    dataBack.putExtra("com.elvivex.veganizeitcode_string_key", nutrients.toString());
                                    // Now, send the result back to the calling activity
                                    setResult(RESULT_OK, dataBack);
                                    finish();
                                }
                            }
                    );

        }
    }


    private void showProgress(){
        if (progressDialog!=null && !progressDialog.isShowing()){
            progressDialog.show();
        }
    }

    private void hideProgress(){
        if (progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Returns quantity × unitFactors[unity-1] for unity 1 or more, and quantity × meanWeight for
     * unity 0 or below. For example, toBaseQuantity(4, 0, 10) returns 10 × 1.0 = 10.
     */
    public static double toBaseQuantity(int unity, double meanWeight, double quantity)
    {
        if (unity>=1){
            return quantity*unitFactors[unity-1];
        }
        else{
            return quantity*meanWeight;
        }
    }



}
