/*
 * Lets the user pick a recipe from one of three tabs (latest feed, favorites, own recipes) and
 * appends it to one slot of a meal plan, then returns the updated meal to the caller. onCreate
 * splits the incoming "planId#recipeId#json" extra into planId, recipeId and a MealNutrients
 * object, then opens the search tab. Each tab switch sets mode, stops the other tabs' data sources
 * and installs its own adapter, and onItemClick uses mode to pick the source for the clicked
 * position. Both add paths write a new MealItem and the updated nutrients in one updateChildren
 * call. The list path then bumps a counter under usercookedrecipes before finishing with RESULT_OK
 * and nutrients.toString() as the result extra.
 */
package com.elvivex.veganizeit.choosers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.base.ItemCallback;
import com.elvivex.veganizeit.base.KeyedAdapter;
import com.elvivex.veganizeit.base.LatestRecipesFeed;
import com.elvivex.veganizeit.base.PagedQueryList;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.firebase.PaginationScrollListener;
import com.elvivex.veganizeit.model.FullRecipe;
import com.elvivex.veganizeit.model.MealItem;
import com.elvivex.veganizeit.model.MealNutrients;
import com.elvivex.veganizeit.model.RecipeNutrients;
import com.elvivex.veganizeit.model.Recipe;
import com.elvivex.veganizeit.model.RecipeData;
import com.elvivex.veganizeit.viewholder.DraftRecipeViewHolder;
import com.crashlytics.android.Crashlytics;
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
import com.google.firebase.firestore.FirebaseFirestoreException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for choosing a recipe to add to a meal.
 * <p>
 * It allows paged browsing of the latest recipes, the user's favorites, and the user's own recipes.
 * Once an item is clicked, it is added to the current meal.
 */
public class ChooseRecipeActivity extends AppCompatActivity implements View.OnClickListener, PagedQueryList.PagedQueryListener, ItemCallback<RecipeData>, DraftRecipeViewHolder.DraftRecipeClickListener {

    // Adapter for the RecyclerView list
    private KeyedAdapter<DraftRecipeViewHolder> favoritesAdapter;
    /**
     * Reads its size and items straight from the LatestRecipesFeed singleton, so it holds no data
     * of its own. It is built on the first visit to the search tab and reused on later visits.
     */
    private RecyclerView.Adapter<DraftRecipeViewHolder> searchAdapter;
    /**
     * Backed by the userRecipes list. It is nulled by releaseUserRecipesList, and
     * clearUserRecipesListener checks that null to tell whether the user tab was ever opened.
     */
    private RecyclerView.Adapter<DraftRecipeViewHolder> userRecipesAdapter;

    // UI References and behavior variables
    private ImageButton favoriteButton;
    private ImageButton searchButton;
    private ImageButton userButton;

    private View favoriteBar;
    private View searchBar;
    private View userBar;

    private CardView noDataCard;
    private ProgressBar progressBar;
    private LinearLayoutManager layoutManager;

    private RecyclerView recipeList;
    private AlertDialog waitDialog;

    /**
     * 1 = search feed, 2 = favorites, 3 = user recipes. onItemClick picks its data source from
     * this value, so it must always match the adapter currently set on recipeList.
     */
    private int mode;
    private boolean isLoading;

    /**
     * First '#'-separated part of the intent extra. It is the plan node under
     * userplanningadvanced/<uid> that both add paths write into.
     */
    private String planId;
    /**
     * Second part of the intent extra. It names the child node under the plan that receives the
     * new MealItem, and it is the slot key given to nutrients.addRecipe. It differs from the
     * recipeKey arguments, which identify the chosen recipe.
     */
    private String recipeId;
    /**
     * Parsed from the third part of the intent extra. addRecipe updates it in memory before the
     * database write, and toString() of it becomes the result extra.
     */
    private MealNutrients nutrients;

    /**
     * Snapshots of the user's own recipes with state at least 2. The list starts from ThisApp on
     * each visit to the user tab, and onChanged keeps it in sync afterwards.
     */
    private List<DocumentSnapshot> userRecipes;

    /**
     * Locale code from ThisApp. It selects the localized recipe name for the feed and favorites
     * rows and is passed to RecipeNutrients.
     */
    private String languageCode;

    /**
     * Shows an error dialog, should that occur
     */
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

        AlertDialog dialog = builder.create();
        // Back press and outside touches are both disabled, so only the OK button closes the
        // dialog. The activity itself stays open.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Add one of the user's own recipes into the meal
     * @param recipe - @see Recipe object with recipe info from database
     * @param recipeKey - Identifier of this recipe.
     */
    private void addUserRecipe(@NonNull Recipe recipe, String recipeKey) {

        // With no signed-in user the activity finishes without calling setResult, so the caller
        // receives RESULT_CANCELED and nothing is written.
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            finish();
            return;
        }

        showWaitDialog();

        // The unit abbreviation array is passed in so RecipeNutrients can read the recipe's units.
        // nutrients is updated here, before the write, so the map below carries the new totals.
        RecipeNutrients mealRecipe = new RecipeNutrients(recipe, languageCode, getResources().getStringArray(R.array.unities_abbreviation), this);
        nutrients.addRecipe(mealRecipe, recipeId);

        // Same arguments as in addRecipeFromList except for the last flag, which is false for the
        // user's own recipes and true for feed or favorite recipes.
        MealItem newItem = new MealItem(recipeKey,
                2d,
                true,
                0d,
                0,
                false);

        Map<String, Object> updateQuery = new HashMap<>();

        // push().getKey() creates a unique, time-ordered child key on the client without writing
        // anything. The key only names the path of the new item.
        String newKey = FirebaseDatabase.getInstance().getReference("userplanningadvanced/" + user.getUid() + "/" + planId + "/" + recipeId).push().getKey();
        updateQuery.put("userplanningadvanced/" + user.getUid() + "/" + planId + "/" + recipeId + "/" + newKey, newItem);
        // Both paths go into one updateChildren map, so the new item and the nutrients are written
        // together as a single multi-path update.
        updateQuery.put("userplanningadvanced/" + user.getUid() + "/" + planId + "/nutrients", nutrients);

        // onComplete runs whether or not the write succeeded, and in both cases the dialog is
        // hidden and the activity returns RESULT_OK.
        FirebaseDatabase.getInstance().getReference().updateChildren(updateQuery).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                hideWaitDialog();

                if (nutrients == null)
                    nutrients = new MealNutrients(true);

                // Return from activity with filled meal
                Intent returnIntent = new Intent();

                // The result uses the same extra key that onCreate reads. The value is only the
                // serialized nutrients, not the full "plan#slot#json" form.
                returnIntent.putExtra("com.elvivex.veganizeitcode_string_key", nutrients.toString());
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    /**
     * Add a meal item from the database recipe lists to the user's meal.
     * Besides appending the item key to the Meal, a record indicating the recipe was cooked is added
     * to the database.
     * @param recipe - @see FullRecipe - recipe information
     * @param recipeKey - Identifier of this recipe.
     *
     */
    private void addRecipeFromList(@NonNull FullRecipe recipe, String recipeKey) {

        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            finish();
            return;
        }

        showWaitDialog();

        // The recipe comes from the feed or from favorites as a FullRecipe. Apart from that, the
        // steps up to the write match addUserRecipe.
        RecipeNutrients mealRecipe = new RecipeNutrients(recipe, languageCode, getResources().getStringArray(R.array.unities_abbreviation), this);
        nutrients.addRecipe(mealRecipe, recipeId);

        MealItem newItem = new MealItem(recipeKey,
                2d,
                true,
                0d,
                0,
                true);

        Map<String, Object> updateQuery = new HashMap<>();

        String newKey = FirebaseDatabase.getInstance().getReference("userplanningadvanced/" + user.getUid() + "/" + planId + "/" + recipeId).push().getKey();
        updateQuery.put("userplanningadvanced/" + user.getUid() + "/" + planId + "/" + recipeId + "/" + newKey, newItem);
        updateQuery.put("userplanningadvanced/" + user.getUid() + "/" + planId + "/nutrients", nutrients);

        // Unlike addUserRecipe, the wait dialog stays up in this callback. markRecipeCooked hides
        // it and finishes the activity once the cooked counter has been handled.
        FirebaseDatabase.getInstance().getReference().updateChildren(updateQuery).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                if (nutrients == null)
                    nutrients = new MealNutrients(true);

                // Mark recipe as cooked
                markRecipeCooked(recipeKey);
            }
        });

    }

    /**
     * Update database to store the number of times a recipe was added to be cooked by an end user.
     * @param recipeKey - String containing the Id for the recipe just added to the meal
     */
    private void markRecipeCooked(String recipeKey) {
        // The user can sign out between the write and this call. In that case the dialog is closed
        // and the activity finishes without a result.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            hideWaitDialog();
            finish();
            return;
        }

        final String uid = user.getUid();
        // The result is taken now, as onDestroy may clear nutrients before the read returns.
        final String meal = nutrients.toString();
        // addListenerForSingleValueEvent delivers the current value once and then removes the
        // listener, so the counter is read only once for this add.
        FirebaseDatabase.getInstance().getReference("usercookedrecipes/" + uid + "/" + recipeKey).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // dataSnapshot.exists() separates an existing counter from the first add
                        // of this recipe. If the counter exists it is incremented; otherwise the
                        // else branch writes 1.
                        if (dataSnapshot != null && dataSnapshot.exists()) {
                            // Need to increase the number of times the recipe was added to the meal

                            Integer value = dataSnapshot.getValue(Integer.class);
                            if (value != null) {
                                value++;
                                // Read, add one, write back to the same node through the
                                // snapshot's ref. For example, a stored 3 becomes 4.
                                dataSnapshot.getRef().setValue(value);
                            }
                        } else {
                            // Create first entry for this recipe

                            FirebaseDatabase.getInstance().getReference("usercookedrecipes/" + uid + "/" + recipeKey).setValue(1);
                        }

                        // Return from activity with updated meal data
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("com.elvivex.veganizeitcode_string_key", meal);
                        // The result is set before finish() so the caller receives the updated
                        // meal together with RESULT_OK.
                        setResult(Activity.RESULT_OK, returnIntent);
                        hideWaitDialog();
                        finish();
                    }

                    // A failed read leaves the counter unchanged. The meal was already written, so
                    // the activity still returns it with RESULT_OK.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        // Database error, but the item was already added to the meal

                        // Return from activity with updated meal data
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("com.elvivex.veganizeitcode_string_key", meal);
                        setResult(Activity.RESULT_OK, returnIntent);
                        hideWaitDialog();
                        finish();
                    }
                });
    }

    /**
     * Create a wait dialog, that blocks the UI while processing the addition of the recipe to the meal.
     * @param title - Dialog text to be shown to the end user
     */
    private void createWaitDialog(String title) {
        LayoutInflater inflater = getLayoutInflater();
        // The view is inflated with a null parent because the AlertDialog provides its own
        // container once setView is called.
        View dialogContainer = inflater.inflate(R.layout.dialog_wait_information, null, false);
        TextView dialogTitleView = (TextView) dialogContainer.findViewById(R.id.dialog_text_title);
        dialogTitleView.setText(title);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogContainer);

        // Created once in onCreate. showWaitDialog and hideWaitDialog only toggle this instance,
        // and both skip it once onDestroy has set it to null.
        this.waitDialog = builder.create();
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Setup RecyclerView list containing paged items from the database, dedicated to listing searched items.
     */
    private void setupSearchList() {
        // Registers this activity as the feed listener. Feed changes then arrive through
        // onItemEvent and onError until stopSearchListening detaches it.
        LatestRecipesFeed.getInstance().attach(ChooseRecipeActivity.this);

        // The adapter's data lives in the feed singleton, so a reused adapter still reflects what
        // the feed loaded while the tab was hidden.
        if (searchAdapter == null) {
            searchAdapter = new RecyclerView.Adapter<DraftRecipeViewHolder>() {
                @Override
                public int getItemCount() {
                    return LatestRecipesFeed.getInstance().size();
                }

                @Override
                public DraftRecipeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    return createDraftViewHolder(parent, viewType);
                }

                @Override
                public void onBindViewHolder(DraftRecipeViewHolder holder, int position) {
                    bindDraftItem(holder, position);
                }

                public void bindDraftItem(@NonNull DraftRecipeViewHolder viewHolder, int i) {
                    // The position is the feed's own index. onItemEvent keeps adapter positions
                    // aligned with the feed by sending the matching notify calls.
                    RecipeData recipeData = LatestRecipesFeed.getInstance().getItem(i);
                    viewHolder.bind(recipeData.getThumbnail(), recipeData.getRecipename().retrieveLocaleValue(languageCode), recipeData.getPhotoversion());
                }

                public DraftRecipeViewHolder createDraftViewHolder(ViewGroup viewGroup, int i) {
                    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_recipe_chooser, viewGroup, false);
                    DraftRecipeViewHolder viewHolder = new DraftRecipeViewHolder(view);
                    // Every row reports clicks to this activity. onItemClick then resolves the
                    // position against the source chosen by mode.
                    viewHolder.setListener(ChooseRecipeActivity.this);
                    return viewHolder;
                }

            };
        }

        // Each onLoadMore from the pagination listener asks the shared feed for its next page. New
        // rows then arrive through onItemEvent.
        PaginationScrollListener paginationScrollListener = new PaginationScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentItems, int totalItemsCount, RecyclerView view) {
                LatestRecipesFeed.getInstance().loadMore();
            }
        };

        recipeList.setAdapter(searchAdapter);
        // Removes the paging listener of the previous tab, so scrolling only triggers loads for
        // the source now on screen.
        recipeList.clearOnScrollListeners();
        recipeList.addOnScrollListener(paginationScrollListener);
    }

    /**
     * Stop feeding the RecyclerView adapter with items loaded from the database.
     */
    private void stopSearchListening() {
        // Called on every switch to another tab and in onDestroy. After this, feed changes stop
        // reaching onItemEvent.
        LatestRecipesFeed.getInstance().detach();
    }

    /**
     * Setup RecyclerView list for listing the user's favorite recipes.
     */
    private void setupFavoritesList() {
        // With no signed-in user the error dialog is shown and recipeList keeps its previous
        // adapter, while mode has already been set to 2.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            showErrorDialog();
            return;
        }

        // The no-data card is shown first. It is hidden below when cached items exist, or later by
        // onItemsReady or onAwaitData.
        noDataCard.setVisibility(View.VISIBLE);
        recipeList.clearOnScrollListeners();

        if (favoritesAdapter == null) {

            // Favorites are read from the node userfavoritesrecipes/<uid>, together with the 15
            // passed to the KeyedAdapter constructor.
            DatabaseReference baseRef = FirebaseDatabase.getInstance().getReference("userfavoritesrecipes/" + user.getUid());

            // Built only on the first visit. pauseFavoritesList keeps this instance across tab
            // switches, and only releaseFavoritesList discards it.
            favoritesAdapter = new KeyedAdapter<DraftRecipeViewHolder>(baseRef, 15) {
                @Override
                public DraftRecipeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    return createDraftViewHolder(parent, viewType);
                }

                @Override
                protected void bindItem(DraftRecipeViewHolder holder, String key, RecipeData item, int position) {
                    bindDraftItem(holder, key, item, position);
                }

                protected void bindDraftItem(@NonNull DraftRecipeViewHolder viewHolder, String key, RecipeData draftRecipe, int i) {

                    viewHolder.bind(draftRecipe.getThumbnail(), draftRecipe.getRecipename().retrieveLocaleValue(languageCode), draftRecipe.getPhotoversion());
                }

                // Database errors and load errors both lead to the same blocking error dialog.
                @Override
                protected void onDatabaseError(DatabaseError error) {
                    ChooseRecipeActivity.this.showErrorDialog();
                }

                @Override
                protected void onLoadError(FirebaseFirestoreException error) {
                    ChooseRecipeActivity.this.showErrorDialog();
                }

                public DraftRecipeViewHolder createDraftViewHolder(ViewGroup viewGroup, int i) {
                    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_recipe_chooser, viewGroup, false);
                    DraftRecipeViewHolder viewHolder = new DraftRecipeViewHolder(view);
                    viewHolder.setListener(ChooseRecipeActivity.this);
                    return viewHolder;
                }

                // The null checks matter because onDestroy nulls the views while adapter callbacks
                // may still arrive.
                @Override
                protected void onItemsReady() {
                    if (noDataCard != null)
                        noDataCard.setVisibility(View.GONE);

                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                }

                // While data is awaited the spinner replaces the no-data card.
                @Override
                protected void onAwaitData() {
                    if (noDataCard != null)
                        noDataCard.setVisibility(View.GONE);

                    if (progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);
                }

                // A load request from the adapter is forwarded to the shared latest-recipes feed's
                // loadMore.
                @Override
                protected void onLoadRequested() {
                    LatestRecipesFeed.getInstance().loadMore();
                }
            };
        } else {
            // A reused adapter may already hold items, in which case the no-data card that was
            // just shown is hidden again.
            if (favoritesAdapter.getItemCount() > 0 && noDataCard != null) {
                noDataCard.setVisibility(View.GONE);
            }
            // Leaving the tab detached the feed; it is attached again so that favorites still
            // waiting for their data get it.
            LatestRecipesFeed.getInstance().attach(favoritesAdapter);
        }

        recipeList.setAdapter(favoritesAdapter);
        // Forces a rebind of whatever the adapter holds now, since pauseFavoritesList cleared its
        // cache while the tab was hidden.
        favoritesAdapter.notifyDataSetChanged();

        recipeList.addOnScrollListener(new PaginationScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentItems, int totalItemsCount, RecyclerView view) {
                // Scrolling near the end makes the adapter reattach, which is how the favorites
                // list pages.
                favoritesAdapter.reattach();
            }
        });
    }

    /**
     * Pause the favorites adapter, but keep it in case the user returns to the list
     */
    private void pauseFavoritesList() {
        // Only the cache is cleared; the adapter object survives for the next visit.
        // releaseFavoritesList calls cleanup and drops the adapter.
        if (favoritesAdapter != null) {
            favoritesAdapter.clearCache();
        }
    }

    /**
     * Free resources used by list.
     * Should be called as the activity is destroyed
     */
    private void releaseFavoritesList() {
        if (favoritesAdapter != null) {
            favoritesAdapter.cleanup();
            favoritesAdapter = null;
        }
    }

    /**
     * Setup RecyclerView list with items owned by the user.
     * Items come from the list kept by the application, which notifies this activity of changes.
     */
    private void setupUserRecipesList() {
        noDataCard.setVisibility(View.VISIBLE);

        recipeList.clearOnScrollListeners();

        // The list is fetched again on every visit. Argument 2 matches the state > 1 filter in
        // onChanged, because for integer states both mean 2 or higher.
        userRecipes = ((ThisApp) getApplication()).getRecipesAtLeastState(2);

        // Setup view depending whether or not the list has items to be shown to the user
        updateEmptyView();

        if (userRecipesAdapter == null) {

            userRecipesAdapter = new RecyclerView.Adapter<DraftRecipeViewHolder>() {
                @Override
                public int getItemCount() {
                    // Returns 0 before any list is assigned, so binding is never attempted on a
                    // null list.
                    return userRecipes != null ? userRecipes.size() : 0;
                }

                @Override
                public DraftRecipeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    return createDraftViewHolder(parent, viewType);
                }

                @Override
                public void onBindViewHolder(DraftRecipeViewHolder holder, int position) {
                    bindDraftItem(holder, position);
                }

                public void bindDraftItem(@NonNull DraftRecipeViewHolder viewHolder, int i) {

                    DocumentSnapshot documentSnapshot = userRecipes.get(i);
                    // The snapshot is converted to a Recipe on each bind, so rows always show the
                    // snapshot that onChanged stored last.
                    Recipe userRecipe = documentSnapshot.toObject(Recipe.class);

                    // Unlike the other two tabs, the name is passed as stored, with no locale
                    // lookup through languageCode.
                    viewHolder.bind(userRecipe.getThumbnail(), userRecipe.getRecipename(), userRecipe.getPhotoversion());
                }

                public DraftRecipeViewHolder createDraftViewHolder(ViewGroup viewGroup, int i) {
                    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_recipe_chooser, viewGroup, false);
                    DraftRecipeViewHolder viewHolder = new DraftRecipeViewHolder(view);
                    viewHolder.setListener(ChooseRecipeActivity.this);
                    return viewHolder;
                }

            };
        } else {
            if (userRecipesAdapter.getItemCount() > 0 && noDataCard != null) {
                noDataCard.setVisibility(View.GONE);
            }
        }

        recipeList.setAdapter(userRecipesAdapter);
        userRecipesAdapter.notifyDataSetChanged();

        // Setup the shared listener
        ((ThisApp) ChooseRecipeActivity.this.getApplication()).setPagedQueryListener(this);

        recipeList.addOnScrollListener(new PaginationScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentItems, int totalItemsCount, RecyclerView view) {
                ((ThisApp) ChooseRecipeActivity.this.getApplication()).restartPrivateRecipes();
            }
        });
    }

    /**
     * Clear the listener attached to the RecyclerView adapter.
     * This stops the adapter to be feeded with new recipes from the database
     */
    private void clearUserRecipesListener() {
        // The adapter is non-null only after the user tab was opened once. Before that, the shared
        // listener is left unchanged.
        if (userRecipesAdapter != null) {
            ((ThisApp) ChooseRecipeActivity.this.getApplication()).setPagedQueryListener(null);
        }
    }

    /**
     * Free resources used by list
     */
    private void releaseUserRecipesList() {
        if (userRecipesAdapter != null) {
            ((ThisApp) ChooseRecipeActivity.this.getApplication()).setPagedQueryListener(null);

            userRecipesAdapter = null;
            // The list is cleared after the adapter is dropped, so no adapter is left reading the
            // emptied list.
            userRecipes.clear();
        }
    }

    /**
     * Setup the list empty hint to be hidden or visible, depending on the presence of user items.
     */
    private void updateEmptyView() {
        // Called after every insert, removal or data change, so the hint tracks the list size. For
        // example, removing the last of 1 item shows the card again.
        if (this.userRecipes.isEmpty()) {
            if (noDataCard != null) {
                noDataCard.setVisibility(View.VISIBLE);
            }
        } else {
            if (noDataCard != null) {
                noDataCard.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Display the tab with favorites items
     */
    private void showFavoritesTab() {
        // All three show*Tab methods follow the same order: set the bars, set mode, stop the other
        // two sources, then install their own adapter. mode is set before the adapter so clicks
        // resolve against the new source.
        favoriteBar.setVisibility(View.VISIBLE);
        searchBar.setVisibility(View.GONE);
        userBar.setVisibility(View.GONE);

        isLoading = false;
        mode = 2;

        stopSearchListening();
        clearUserRecipesListener();
        setupFavoritesList();
    }

    /**
     * Display the tab with search results
     */
    private void showSearchTab() {
        favoriteBar.setVisibility(View.GONE);
        searchBar.setVisibility(View.VISIBLE);
        userBar.setVisibility(View.GONE);

        // Search mode. The favorites cache is cleared and the ThisApp listener dropped before the
        // feed is attached again.
        mode = 1;

        isLoading = false;

        pauseFavoritesList();
        clearUserRecipesListener();
        setupSearchList();
    }

    /**
     * Display the tab with items owned by the user
     */
    private void showUserTab() {
        favoriteBar.setVisibility(View.GONE);
        searchBar.setVisibility(View.GONE);
        userBar.setVisibility(View.VISIBLE);

        isLoading = false;
        // User-recipes mode. The feed is detached so its events no longer reach onItemEvent while
        // this tab shows.
        mode = 3;

        pauseFavoritesList();
        stopSearchListening();
        setupUserRecipesList();
    }

    /**
     * Show dialog to block the UI while processing the new item addition.
     */
    private void showWaitDialog() {
        // The guard avoids showing the dialog twice and does nothing once onDestroy has nulled it.
        if (waitDialog != null && !waitDialog.isShowing())
            waitDialog.show();
    }

    /**
     * Hide the dialog that blocks the UI while processing the new item addition.
     */
    private void hideWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing())
            waitDialog.dismiss();
    }

    // RecyclerListener Callbacks
    @Override
    public void onChanged(int operation, DocumentSnapshot snapshot, int oldIndex, int newIndex) {

        // The list is created lazily in case ThisApp reports a change before setupUserRecipesList
        // has assigned it.
        if (userRecipes == null)
            userRecipes = new ArrayList<>();

        int index;

        // Operation 0 appends, 1 replaces in place and 2 removes. Each operation only applies to
        // snapshots whose state is above 1.
        switch (operation) {
            case 0:
                if (snapshot.toObject(Recipe.class).getState() > 1) {
                    userRecipes.add(snapshot);
                    // New items are always appended, so the inserted position is the new size
                    // minus one. For example, with 4 items the new one goes to index 4.
                    userRecipesAdapter.notifyItemInserted(userRecipes.size() - 1);
                    updateEmptyView();
                }
                break;
            case 1:
                if (snapshot.toObject(Recipe.class).getState() > 1) {
                    index = 0;
                    // Linear search by document id. If no item matches, nothing changes and no
                    // notify call is made.
                    for (DocumentSnapshot item : userRecipes) {
                        if (item.getId().equals(snapshot.getId())) {
                            userRecipes.set(index, snapshot);
                            userRecipesAdapter.notifyItemChanged(index);
                            break;
                        }
                        index++;
                    }
                }
                break;
            case 2:
                // The removed snapshot must itself have state above 1, matching the filter used
                // when items were added.
                if (snapshot.toObject(Recipe.class).getState() > 1) {
                    index = 0;
                    for (DocumentSnapshot item : userRecipes) {
                        if (item.getId().equals(snapshot.getId())) {
                            userRecipes.remove(index);
                            userRecipesAdapter.notifyItemRemoved(index);
                            updateEmptyView();
                            break;
                        }
                        index++;
                    }
                }
                break;
        }
    }

    @Override
    public void onQueryError(FirebaseFirestoreException exception) {
        // No dialog is shown for errors from the user recipe source.
        Crashlytics.logException(exception);
    }

    @Override
    public void onError(FirebaseFirestoreException exception) {
        // Shows the same blocking error dialog and leaves the current tab and the activity open.
        showErrorDialog();
    }

    @Override
    public void onDataChanged() {
        updateEmptyView();
    }

    @Override
    public void onItemEvent(int operation, String key, RecipeData item, int index, int oldIndex) {
        // Operations 0 to 3 are insert, change, remove and move, each mapped to the matching
        // RecyclerView notify call.
        switch (operation) {
            case 0:
                // An index outside the adapter's range triggers a full refresh instead of the
                // targeted notify call.
                if (index < 0 || index >= searchAdapter.getItemCount()) {
                    searchAdapter.notifyDataSetChanged();
                    break;
                }
                // The insert and change operations use index, removal uses oldIndex, and a move
                // goes from oldIndex to index.
                searchAdapter.notifyItemInserted(index);
                break;
            case 1:
                if (index < 0 || index >= searchAdapter.getItemCount()) {
                    searchAdapter.notifyDataSetChanged();
                    break;
                }
                searchAdapter.notifyItemChanged(index);
                break;
            case 2:
                if (oldIndex < 0 || oldIndex >= searchAdapter.getItemCount()) {
                    searchAdapter.notifyDataSetChanged();
                    break;
                }
                searchAdapter.notifyItemRemoved(oldIndex);
                break;
            case 3:
                // Both ends of a move must be in range. For example, in an 8-item list a move from
                // 2 to 5 calls notifyItemMoved(2, 5), while a move from 2 to 8 refreshes
                // everything.
                if (index < 0 || index >= searchAdapter.getItemCount()
                        || oldIndex < 0 || oldIndex >= searchAdapter.getItemCount()) {
                    searchAdapter.notifyDataSetChanged();
                    break;
                }
                searchAdapter.notifyItemMoved(oldIndex, index);
                break;
        }
    }

    // Layout interaction listener callbacks
    @Override
    public void onItemClick(View view, int position) {
        // The position refers to the adapter currently shown. The key sent on is the favorites
        // key, the feed key or the document id, depending on mode.
        switch (mode) {
            case 2:
                // Favorites and feed entries are RecipeData wrapped in a FullRecipe. Both go
                // through addRecipeFromList, which also counts the recipe as cooked.
                this.addRecipeFromList(new FullRecipe(favoritesAdapter.getItemAt(position)), favoritesAdapter.getKeyAt(position));
                break;
            case 1:
                this.addRecipeFromList(new FullRecipe(LatestRecipesFeed.getInstance().getItem(position)), LatestRecipesFeed.getInstance().getKeyAt(position));
                break;
            case 3:
                // Own recipes go through addUserRecipe, which does not touch the cooked counter.
                this.addUserRecipe(userRecipes.get(position).toObject(Recipe.class), userRecipes.get(position).getId());
                break;
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onClick(View v) {

        // Tapping the tab that is already shown runs its setup again, which resets its scroll
        // listener and rebinds its adapter.
        switch (v.getId()) {

            case R.id.choose_recipe_by_favorite:
                showFavoritesTab();
                break;

            case R.id.choose_recipe_by_search:
                showSearchTab();
                break;

            case R.id.choose_recipe_by_user:
                showUserTab();
                break;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is replaced before onCreate, so resources of this activity resolve
        // through the context LocaleHelper.applyDeviceLocale returns.
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_recipe);

        this.languageCode = ((ThisApp) getApplication()).getLocale();

        Intent intent = getIntent();
        // The expected format is "planId#recipeId#mealJson". For example, "p1#r2#{...}" gives
        // planId p1, recipeId r2 and the JSON for nutrients.
        String meal = intent.getStringExtra("com.elvivex.veganizeitcode_string_key");
        // Without the extra the method returns after setContentView, before any view is wired, any
        // tab is shown or the wait dialog is created.
        if (meal == null) {
            return;
        }

        planId = meal.split("#")[0];
        recipeId = meal.split("#")[1];

        try {
            nutrients = new MealNutrients(new JSONObject(meal.split("#")[2]));
        } catch (JSONException e) {
            // If the JSON is malformed, the meal starts from a fresh MealNutrients(true) instead
            // of failing.
            nutrients = new MealNutrients(true);
        }

        // UI Elements References
        favoriteButton = (ImageButton) findViewById(R.id.choose_recipe_by_favorite);
        searchButton = (ImageButton) findViewById(R.id.choose_recipe_by_search);
        userButton = (ImageButton) findViewById(R.id.choose_recipe_by_user);

        noDataCard = (CardView) findViewById(R.id.recipe_choose_no_data_available);
        progressBar = (ProgressBar) findViewById(R.id.recipes_choose_progress_bar);

        // UI Behavior setup
        progressBar.setVisibility(View.GONE);
        noDataCard.setVisibility(View.GONE);

        favoriteButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        userButton.setOnClickListener(this);

        favoriteBar = findViewById(R.id.choose_recipe_by_favorite_bar);
        searchBar = findViewById(R.id.choose_recipe_by_search_bar);
        userBar = findViewById(R.id.choose_recipe_by_user_bar);

        favoriteBar.setVisibility(View.GONE);
        // The search bar starts visible to match the showSearchTab call at the end of onCreate.
        searchBar.setVisibility(View.VISIBLE);
        userBar.setVisibility(View.GONE);

        // Recycler View Setup
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recipeList = (RecyclerView) findViewById(R.id.choose_recipe_list_search);
        recipeList.setLayoutManager(layoutManager);

        // Pagination Setup
        mode = 1;
        isLoading = false;

        // Progress dialog UI creation
        this.createWaitDialog(getString(R.string.saving_data));

        this.showSearchTab();
    }

    @Override
    public void onDestroy() {
        // Views and state are nulled so callbacks that arrive late hit the null checks in the
        // favorites callbacks and in the wait-dialog helpers.
        super.onDestroy();

        this.layoutManager = null;

        this.favoriteButton = null;
        this.searchButton = null;
        this.userButton = null;

        this.favoriteBar = null;
        this.searchBar = null;
        this.userBar = null;
        this.recipeList = null;

        this.noDataCard = null;

        this.recipeId = null;
        this.nutrients = null;

        this.layoutManager = null;
        // The dialog is dismissed before its reference is dropped, so a showing dialog is not left
        // attached to the destroyed window.
        hideWaitDialog();
        this.waitDialog = null;
        this.progressBar = null;

        // The three sources are released last: the feed is detached, the favorites adapter cleaned
        // up and the ThisApp listener cleared.
        this.stopSearchListening();
        this.releaseFavoritesList();
        this.releaseUserRecipesList();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
