package com.elvivex.veganizeit.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.base.LatestRecipesFeed;
import com.elvivex.veganizeit.choosers.ChooseIngredientPlanningActivity;
import com.elvivex.veganizeit.choosers.ChooseRecipeActivity;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.model.FoodItem;
import com.elvivex.veganizeit.model.MealItem;
import com.elvivex.veganizeit.model.MealNutrients;
import com.elvivex.veganizeit.model.Recipe;
import com.elvivex.veganizeit.model.FullRecipe;
import com.elvivex.veganizeit.model.RecipeNutrients;
import com.elvivex.veganizeit.model.RecipeData;
import com.elvivex.veganizeit.viewholder.PlanningViewHolder;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The items planned for one meal of one day. It takes the code "date#meal#nutrients JSON" that
 * the calendar builds, passes the same code to ChooseRecipeActivity and
 * ChooseIngredientPlanningActivity to add an item, and removes an item by taking back from the
 * day's nutrients what the chooser added for it. The day's nutrients are handed back under the
 * same extra key.
 */
public class MealPlanningActivity extends AppCompatActivity implements View.OnClickListener, PlanningViewHolder.PlanningClickListener {

    private String planKey;
    private String mealType;
    private MealNutrients nutrients;
    private String locale;

    private ArrayList<MealItem> items;
    private ArrayList<String> itemKeys;
    private RecyclerView.Adapter<PlanningViewHolder> adapter;
    private DatabaseReference mealQuery;

    ValueEventListener mealListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // The whole meal is read again on every change, keeping each item's key for removal.
            items.clear();
            itemKeys.clear();
            for (DataSnapshot childDataSnapshot : dataSnapshot.getChildren()) {
                items.add(childDataSnapshot.getValue(MealItem.class));
                itemKeys.add(childDataSnapshot.getKey());
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            showErrorDialog();
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meal_planning);

        locale = ((ThisApp) getApplication()).getLocale();

        // Same layout as the choosers read: date, meal, then the day's nutrients.
        String code = getIntent().getStringExtra("com.elvivex.veganizeitcode_string_key");
        planKey = code.split("#")[0];
        mealType = code.split("#")[1];
        try {
            nutrients = new MealNutrients(new JSONObject(code.split("#")[2]));
        } catch (JSONException e) {
            nutrients = new MealNutrients(true);
        }

        setTitle(getMealTitle());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.meal_planning_add_recipe).setOnClickListener(this);
        findViewById(R.id.meal_planning_add_ingredient).setOnClickListener(this);

        items = new ArrayList<>();
        itemKeys = new ArrayList<>();
        RecyclerView itemList = (RecyclerView) findViewById(R.id.meal_planning_list);
        itemList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        adapter = new RecyclerView.Adapter<PlanningViewHolder>() {
            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public PlanningViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_planning, parent, false);
                PlanningViewHolder viewHolder = new PlanningViewHolder(view);
                viewHolder.setListener(MealPlanningActivity.this);
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(PlanningViewHolder holder, int position) {
                holder.bind(items.get(position), locale, MealPlanningActivity.this);
            }
        };
        itemList.setAdapter(adapter);

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            mealQuery = FirebaseDatabase.getInstance().getReference("userplanningadvanced/" + currentUser.getUid() + "/" + planKey + "/" + mealType);
            mealQuery.addValueEventListener(mealListener);
        }

        returnNutrients();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mealQuery != null) {
            mealQuery.removeEventListener(mealListener);
        }
        mealQuery = null;
        adapter = null;
        nutrients = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Both choosers take the code this screen was started with, holding the current nutrients.
        String code = planKey + "#" + mealType + "#" + nutrients.toString();
        switch (v.getId()) {
            case R.id.meal_planning_add_recipe:
                Intent recipeIntent = new Intent(this, ChooseRecipeActivity.class);
                recipeIntent.putExtra("com.elvivex.veganizeitcode_string_key", code);
                startActivityForResult(recipeIntent, 1);
                break;
            case R.id.meal_planning_add_ingredient:
                Intent ingredientIntent = new Intent(this, ChooseIngredientPlanningActivity.class);
                ingredientIntent.putExtra("com.elvivex.veganizeitcode_string_key", code);
                startActivityForResult(ingredientIntent, 2);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both choosers return the day's nutrients with the added item under the same key.
        if (resultCode == RESULT_OK && data != null && data.getStringExtra("com.elvivex.veganizeitcode_string_key") != null) {
            try {
                nutrients = new MealNutrients(new JSONObject(data.getStringExtra("com.elvivex.veganizeitcode_string_key")));
                returnNutrients();
            } catch (JSONException e) {
                showErrorDialog();
            }
        }
    }

    @Override
    public void onItemClick(View view, final int position) {
        final String clickedKey = itemKeys.get(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.planning_remove_item_title)
                .setMessage(R.string.planning_remove_item_msg)
                .setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int current = itemKeys.indexOf(clickedKey);
                        if (current >= 0) {
                            removeItem(items.get(current), clickedKey);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }

    /**
     * Takes back what the chooser added: one serving of a recipe, or the quantity per serving of
     * an ingredient in hundreds of grams or millilitres.
     */
    private void removeItem(MealItem item, final String itemKey) {
        if (!item.isRecipe()) {
            FoodItem food = ((ThisApp) getApplication()).getIngredient(item.getKey());
            double amount = ChooseIngredientPlanningActivity.toBaseQuantity(item.getUnity(), food.getMeanweight(), item.getQuantity()) / 100;
            nutrients.addIngredient(food, -amount, mealType);
            saveRemoval(itemKey);
        } else if (item.isPublicrecipe()) {
            // Public recipes come from the feed first and from the "recipes" collection on a miss.
            RecipeData recipeData = LatestRecipesFeed.getInstance().getByKey(item.getKey());
            if (recipeData != null) {
                removeRecipe(new RecipeNutrients(new FullRecipe(recipeData), locale, getResources().getStringArray(R.array.unities_abbreviation), this), itemKey);
            } else {
                FirebaseFirestore.getInstance().collection("recipes").document(item.getKey()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        FullRecipe recipe = task.isSuccessful() ? task.getResult().toObject(FullRecipe.class) : null;
                        if (recipe != null && nutrients != null) {
                            removeRecipe(new RecipeNutrients(recipe, locale, getResources().getStringArray(R.array.unities_abbreviation), MealPlanningActivity.this), itemKey);
                        } else {
                            showErrorDialog();
                        }
                    }
                });
            }
        } else {
            // The user's own recipes come from the application first, then from privaterecipes.
            Recipe recipe = ((ThisApp) getApplication()).getRecipeById(item.getKey());
            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            if (recipe != null) {
                removeRecipe(new RecipeNutrients(recipe, locale, getResources().getStringArray(R.array.unities_abbreviation), this), itemKey);
            } else if (currentUser != null) {
                FirebaseFirestore.getInstance().collection("privaterecipes").document(currentUser.getUid()).collection("recipes").document(item.getKey())
                        .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                            @Override
                            public void onComplete(Task<DocumentSnapshot> task) {
                                Recipe recipe = task.isSuccessful() ? task.getResult().toObject(Recipe.class) : null;
                                if (recipe != null && nutrients != null) {
                                    removeRecipe(new RecipeNutrients(recipe, locale, getResources().getStringArray(R.array.unities_abbreviation), MealPlanningActivity.this), itemKey);
                                } else {
                                    showErrorDialog();
                                }
                            }
                        });
            }
        }
    }

    private void removeRecipe(RecipeNutrients recipe, String itemKey) {
        nutrients.addRecipe(recipe, -1d, mealType);
        saveRemoval(itemKey);
    }

    /**
     * The item and the day's nutrients go in one updateChildren call, as the choosers write them.
     */
    private void saveRemoval(String itemKey) {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) {
            return;
        }
        String dayPath = "userplanningadvanced/" + currentUser.getUid() + "/" + planKey;
        Map<String, Object> updates = new HashMap<>();
        updates.put(dayPath + "/" + mealType + "/" + itemKey, null);
        updates.put(dayPath + "/nutrients", nutrients);
        FirebaseDatabase.getInstance().getReference().updateChildren(updates);
        returnNutrients();
    }

    private void returnNutrients() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("com.elvivex.veganizeitcode_string_key", nutrients.toString());
        setResult(RESULT_OK, returnIntent);
    }

    private String getMealTitle() {
        if (mealType.equalsIgnoreCase("breakfast")) {
            return getString(R.string.breakfast);
        } else if (mealType.equalsIgnoreCase("lunch")) {
            return getString(R.string.planning_lunch_title);
        } else if (mealType.equalsIgnoreCase("diner")) {
            return getString(R.string.planning_diner_title);
        }
        return getString(R.string.snacks);
    }

    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.setting_contact_form_dialog_error_msg))
                .setTitle(getString(R.string.unexpected_error));
        builder.setPositiveButton(getString(R.string.dialogOkButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
