/*
 * Shows a staggered grid of recipes read from the shared LatestRecipesFeed singleton, with a
 * search box above it. The search box offers ingredient and recipe-category suggestions through a
 * PagedSearchAdapter that also holds a Firestore query. Choosing a suggestion switches the feed to
 * a field search, and clearing it returns to the latest feed; both paths detach the feed,
 * re-attach this fragment and replace the grid's pagination scroll listener. The feed reports
 * changes back through onItemEvent, onNoResults and onRefresh, which become adapter notifications
 * and toggle the empty-state view. Tapping a thumbnail fetches its description from the Realtime
 * Database behind a wait dialog, then opens the detail screen. Calls run in a fixed order:
 * onCreateView builds views, the dialog and search, onResume builds the grid, and onDestroyView
 * releases all of it.
 */
package com.elvivex.veganizeit.favorites;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvivex.searchautocompleteview.SearchAutoCompleteView;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.base.ItemCallback;
import com.elvivex.veganizeit.base.LatestRecipesFeed;
import com.elvivex.veganizeit.base.PagedSearchAdapter;
import com.elvivex.veganizeit.categories.CategoriesActivity;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.firebase.PaginationScrollListener;
import com.elvivex.veganizeit.model.FoodItem;
import com.elvivex.veganizeit.model.FullRecipe;
import com.elvivex.veganizeit.model.RecipeData;
import com.elvivex.veganizeit.model.RecipeDraft;
import com.elvivex.veganizeit.model.ValueCount;
import com.elvivex.veganizeit.recipes.RecipeDetailActivity;
import com.elvivex.veganizeit.suggestion.SuggestionViewHolder;
import com.elvivex.veganizeit.utilities.CountryCodes;
import com.elvivex.veganizeit.viewholder.RecipeThumbnailViewHolder;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as listener for the categories button, the search view's selection and clear
 * events, the feed's item callbacks and thumbnail clicks, so it is passed to each of these
 * sources.
 */
public class SearchFragment extends Fragment implements View.OnClickListener, SearchAutoCompleteView.SearchListener, SearchAutoCompleteView.DisabledTouchListener, ItemCallback<RecipeData>, RecipeThumbnailViewHolder.ImageItemListener {

    /**
     * Used only as the log tag for the two Log.e calls below.
     */
    private final static String TAG = "e";

    /**
     * Locale code read from the application in onCreateView and passed to retrieveLocaleName for
     * every ingredient suggestion label.
     */
    private String       language;
    /**
     * Also queried by onCategorySelected to resolve the keys of category 13450 suggestions.
     */
    private PagedSearchAdapter suggestionAdapter;
    private SearchAutoCompleteView searchView;
    private RecyclerView recipeGrid;
    /**
     * Holds no list of its own: count and items are read from the LatestRecipesFeed singleton, so
     * each feed change has to be reported through the notify calls in onItemEvent.
     */
    private RecyclerView.Adapter<RecipeThumbnailViewHolder> recipeAdapter;
    private StaggeredGridLayoutManager gridLayoutManager;
    private RelativeLayout emptyContainer;
    /**
     * Chooses the empty-state message in updateEmptyText; set true when a suggestion is chosen or
     * the feed reports no results, false on clear and on each new view.
     */
    private boolean isSearching;
    private TextView emptyText;
    /**
     * Created in onCreateView by showWaitDialog but shown only while a recipe description is being
     * fetched.
     */
    private AlertDialog progressDialog;

    public SearchFragment() {
        // Required empty public constructor
    }

    /**
     * Hands the version to the application's uploadIngredientsVersion; loadIngredients passes the
     * highest version it found, or 0 when the JSON cannot be parsed.
     */
    private void saveVersion(long version) {
        if (getActivity() == null)
            return;
        ThisApp app = (ThisApp) getActivity().getApplication();
        app.uploadIngredientsVersion(version);
    }

    /**
     * The full recipe is stored on the application object and only its key goes into the intent
     * extra. The isAdded check stops startActivity when the fragment left the screen while the
     * database read was pending.
     */
    private void openRecipe(FullRecipe recipe, String recipeKey) {
        if (getActivity() == null || !isAdded())
            return;

        ThisApp app = (ThisApp) getActivity().getApplication();
        app.setCachedRecipe(recipe);

        // Opening detail
        Intent intent = new Intent(getActivity(), RecipeDetailActivity.class);
        intent.putExtra("com.elvivex.veganizeit.keyrefrecipe", recipeKey);
        startActivity(intent);

        // Hiding progress
        hideProgress();
    }

    /**
     * Reads recipesdescription/<key> once, e.g. key abc reads recipesdescription/abc. Every
     * failure path (no snapshot, unmappable draft, null recipeData, cancelled read) hides the wait
     * dialog and shows the error dialog. On success, openRecipe hides the dialog after starting
     * the detail screen.
     */
    private void fetchRecipeDescription(final RecipeData recipeData, final String recipeKey) {
        // Showing progress
        showProgress();

        // Listening for data
        FirebaseDatabase.getInstance().getReference("recipesdescription/" + recipeKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Cant get description, show error
                if (dataSnapshot == null || !dataSnapshot.exists()) {
                    hideProgress();
                    showErrorDialog();
                    return;
                }

                // A snapshot that cannot be mapped onto RecipeDraft gives null, handled below like
                // a missing snapshot.
                RecipeDraft draftRecipe = dataSnapshot.getValue(RecipeDraft.class);

                // Handling data
                if (draftRecipe == null || recipeData == null) {
                    hideProgress();
                    showErrorDialog();
                }
                else {
                    // Combines the thumbnail data from the feed with the fetched description into
                    // one FullRecipe.
                    openRecipe(new FullRecipe(recipeData, draftRecipe), recipeKey);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                hideProgress();
                showErrorDialog();
            }
        });
    }

    /**
     * Decodes Base64 text into a JSON object whose keys are ingredient ids and whose values become
     * FoodItem entries on the application. The resulting version is the largest of all item
     * versions and dbVsersion: items at 3 and 7 with dbVsersion 5 give 7, and with dbVsersion 9
     * give 9. Only the asset path passes needsUpdate true, so only it saves the version locally,
     * and both paths then call saveVersion.
     */
    private void loadIngredients(String encodedData, long dbVsersion, boolean needsUpdate) {

        // Validating activity
        if (getActivity() == null)
            return;

        // Try to read ingredients
        String decodedData = new String(Base64.decode(encodedData, Base64.DEFAULT));
        try {
            // Reading json
            JSONObject jsonObject    = new JSONObject(decodedData);
            // Starts at 0, so an empty JSON object leaves the result at dbVsersion, which is 0 on
            // the asset path.
            long       localVsersion = 0;

            // Looping
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String     ikey       = keys.next();
                // getJSONObject throws JSONException when a value is not an object, which ends the
                // loop early; items stored before that stay on the application.
                FoodItem foodItem   = new FoodItem(jsonObject.getJSONObject(ikey));

                // Updating local version
                if (foodItem.getVersion() > localVsersion)
                    localVsersion = foodItem.getVersion();

                // Saving food item
                ((ThisApp) getActivity().getApplication()).putIngredient(foodItem, ikey);
            }

            // Updating local version to db version
            if (dbVsersion > localVsersion)
                localVsersion = dbVsersion;

            // Skipped for the cached-preferences path, whose version is already stored there.
            if (needsUpdate) {
                // Saving result
                ThisApp app = (ThisApp) getActivity().getApplication();
                app.saveIngredientsVersion(localVsersion);
            }

            saveVersion(localVsersion);
        }
        catch (JSONException e) {
            // A parse failure reports version 0 and saves nothing locally.
            saveVersion(0);
        }
    }

    /**
     * Builds the suggestion list in two groups: one entry for each stored ingredient, labelled in
     * the fragment's language, then a fixed list of recipe categories labelled from device-locale
     * resources. Both groups go into a PagedSearchAdapter together with a Firestore query. It
     * needs searchView and language, so onCreateView calls it only after setting both.
     */
    private void setupSearch() {

        // Validating activity
        if (getActivity() == null)
            return;

        // The suggestion adapter is built once per view, because onDestroyView() sets it to null. The
        // listeners below are therefore attached only on that first build.
        if (suggestionAdapter == null) {

            // Loading ingredients when missing
            if (!((ThisApp) getActivity().getApplication()).hasIngredients()) {
                // Cached ingredients are used only when both the encoded text and a positive
                // version are stored; a missing version (-1) or 0 falls back to the bundled asset.
                SharedPreferences preferences = getActivity().getSharedPreferences("com.elvivex.veganizeit.shared_recipes_advanced_information.xml", Context.MODE_PRIVATE);
                String encodedData = preferences.getString("recipe_ingredients", null);
                long dbVersion = preferences.getLong("recipe_ingredients_version", -1);

                if (encodedData != null && dbVersion > 0)
                    loadIngredients(encodedData, dbVersion, false);
                else
                    loadIngredientsFromAssets();
            }

            // The keys are read after the loading above, so ingredients just loaded from
            // preferences or the asset appear in the suggestions.
            ArrayList<String> ingredientsSet =  new ArrayList<>(((ThisApp) getActivity().getApplication()).getIngredients().keySet());
            ArrayList<SearchAutoCompleteView.SearchSuggestion> suggestions = new ArrayList<>();

            for (String key :ingredientsSet) {
                // Ingredient entries carry 1, 1 and category entries 2, 2; bindViewHolder and
                // onCategorySelected tell the kinds apart by category values 1 and 2.
                suggestions.add(new SearchAutoCompleteView.SearchSuggestion(key, ((ThisApp) getActivity().getApplication()).getIngredient(key).retrieveLocaleName(this.language), 1, 1));
            }

            // Categories
            // Creating a language context for RES
            Context languageContext = LocaleHelper.applyDeviceLocale(getActivity());
            // Category labels come from device-locale resources, while ingredient labels use the
            // language field from the application, so the two groups can differ in language.
            Resources resources = languageContext.getResources();

            // When a category-2 suggestion is chosen, onCategorySelected passes its value to
            // searchByTertiaryField.
            suggestions.add(new SearchAutoCompleteView.SearchSuggestion("breakfast", resources.getString(R.string.breakfast), 2, 2));
            suggestions.add(new SearchAutoCompleteView.SearchSuggestion("starter", resources.getString(R.string.categories_entree), 2, 2));
            suggestions.add(new SearchAutoCompleteView.SearchSuggestion("maindish", resources.getString(R.string.categories_dish), 2, 2));
            suggestions.add(new SearchAutoCompleteView.SearchSuggestion("dessert", resources.getString(R.string.categories_dessert), 2, 2));
            suggestions.add(new SearchAutoCompleteView.SearchSuggestion("drink", resources.getString(R.string.categories_drink), 2, 2));
            suggestions.add(new SearchAutoCompleteView.SearchSuggestion("salad", resources.getString(R.string.categories_salad), 2, 2));
            suggestions.add(new SearchAutoCompleteView.SearchSuggestion("soup", resources.getString(R.string.categories_soup), 2, 2));
            suggestions.add(new SearchAutoCompleteView.SearchSuggestion("smoothie", resources.getString(R.string.categories_smoothie), 2, 2));
            suggestions.add(new SearchAutoCompleteView.SearchSuggestion("lowcalories", resources.getString(R.string.categories_lowcalorie), 2, 2));
            suggestions.add(new SearchAutoCompleteView.SearchSuggestion("glutenfree", resources.getString(R.string.categories_glutenfree), 2, 2));
            suggestions.add(new SearchAutoCompleteView.SearchSuggestion("soyfree", resources.getString(R.string.categories_soyfree), 2, 2));
            suggestions.add(new SearchAutoCompleteView.SearchSuggestion("grainfree", resources.getString(R.string.categories_grainfree), 2, 2));
            suggestions.add(new SearchAutoCompleteView.SearchSuggestion("appetizer", resources.getString(R.string.categories_appetizer), 2, 2));
            suggestions.add(new SearchAutoCompleteView.SearchSuggestion("snack", resources.getString(R.string.snacks), 2, 2));

            // Creating firebase query
            String          path  = CountryCodes.getSearchCollection();
            String          name  = CountryCodes.getSearchOrderField();
            // Orders the collection named by CountryCodes newest-first on its configured field;
            // the adapter receives this query next to the fixed suggestions.
            Query searchQuery = FirebaseFirestore.getInstance().collection(path).orderBy(name, Query.Direction.DESCENDING);

            // Given the application context rather than the activity, so the adapter holds no
            // reference to the activity through its context.
            suggestionAdapter = new PagedSearchAdapter(getActivity().getApplicationContext(), suggestions, searchQuery) {
                @Override
                public View createItemView(ViewGroup parent, int viewType) {
                    return LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_suggestion_ingredient, parent, false);
                }

                @Override
                public SearchAutoCompleteView.ViewHolder createViewHolder(View item, int viewType) {
                    return new SuggestionViewHolder(item, viewType);
                }

                @Override
                public void bindViewHolder(SearchAutoCompleteView.ViewHolder holder, int position) {
                    // Category 1 rows show the ingredient's photo, passing its version along with
                    // the URL; category 2 rows show only the label; category 13450 rows are filled
                    // from the adapter's own getByKey lookup. Other category values bind nothing.
                    if (getItemCategory(position) == 1) {
                        FoodItem ingredient = ((ThisApp) getActivity().getApplication()).getIngredient(getItemValue(position));
                        ((SuggestionViewHolder) holder).bindImage(ingredient.getPhotourl(), ingredient.getVersion(), getItemLabel(position));
                    }
                    else if (getItemCategory(position) == 2) {
                        ((SuggestionViewHolder) holder).bindCategory(getItemLabel(position));
                    }
                    else if (getItemCategory(position) == 13450) {
                        ((SuggestionViewHolder) holder).bindTag(getByKey(getItemValue(position)));
                    }
                }

                // Firestore paging errors from the suggestion query are only reported to
                // Crashlytics here.
                @Override
                public void onError(FirebaseFirestoreException e) {
                    // Handle error
                    Crashlytics.logException(e);
                }
            };

            // Registers this fragment for the view's search and disabled-touch events before
            // handing over the adapter.
            searchView.setListener(this);
            searchView.setEnabledInterface(this);
            searchView.setSearchAdapter(suggestionAdapter);
        }
    }

    /**
     * Passes database version 0 and needsUpdate true, so the highest item version in the asset
     * becomes the stored version.
     */
    private void loadIngredientsFromAssets() {

        // Validating activity
        if (getActivity() == null)
            return;

        String encodedData = readIngredientsFile(getActivity().getApplicationContext());
        loadIngredients(encodedData, 0, true);
    }

    /**
     * Needs emptyText, so it works only between onCreateView and the end of the view's life.
     */
    private void updateEmptyText() {

        if (getActivity() == null)
            return;

        Context c           = LocaleHelper.applyDeviceLocale(getActivity());
        Resources resources = c.getResources();

        // True shows the search-specific message, false the plain no-recipes message.
        if (isSearching)
            emptyText.setText(resources.getString(R.string.no_recipe_found_search));
        else
            emptyText.setText(resources.getString(R.string.no_recipe_found));
    }

    /**
     * Runs from onResume() on every pass. The first pass builds the adapter and the pagination. Later
     * passes reload the latest feed only when the app flags a refresh or a loaded profile, and
     * then clear both flags.
     */
    private void setupRecipeGrid() {

        // Validating activity
        if (getActivity() == null)
            return;

        // Setting adapter
        if (recipeAdapter == null) {
            // The layout manager was set in onCreateView; it is set again here just before the
            // adapter is attached.
            recipeGrid.setLayoutManager(gridLayoutManager);
            recipeGrid.clearOnScrollListeners();

            recipeAdapter = new RecyclerView.Adapter<RecipeThumbnailViewHolder>() {
                @Override
                public int getItemCount() {
                    // The feed size is read on every call, so the adapter always reflects the
                    // singleton's current list.
                    return LatestRecipesFeed.getInstance().size();
                }

                @Override
                public RecipeThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_image, parent, false);
                    RecipeThumbnailViewHolder viewHolder = new RecipeThumbnailViewHolder(view);

                    StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) viewHolder.image.getLayoutParams();
                    // The column count comes from resources and can change with screen
                    // configuration.
                    int columns = getResources().getInteger(R.integer.grid_columns);

                    // Grid layouts
                    int recipeWidth = getResources().getDisplayMetrics().widthPixels;
                    // Square tiles: screen width minus two margins per column, divided by the
                    // columns. With 1080 px, 2 columns and an 8 px margin: (1080 - 2*2*8) / 2 =
                    // 524 px for width and height.
                    layoutParams.width = layoutParams.height = (recipeWidth - (columns * 2 * (int) getResources().getDimension(R.dimen.grid_margin)))/columns;

                    viewHolder.image.setLayoutParams(layoutParams);
                    // Clicks come back to onItemClick with the adapter position, which indexes
                    // the feed.
                    viewHolder.setListener(SearchFragment.this);

                    // Returning view
                    return viewHolder;
                }

                @Override
                public void onBindViewHolder(RecipeThumbnailViewHolder holder, int position) {
                    holder.bind(LatestRecipesFeed.getInstance().getItem(position));
                }
            };

            // Appending pagination
            LatestRecipesFeed.getInstance().attach(this);
            // Each onLoadMore asks the feed for its next page; onCategorySelected and onCleared
            // build the same listener again after removing the old ones, so only one is attached
            // at a time.
            PaginationScrollListener scrollListener = new PaginationScrollListener(gridLayoutManager) {

                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    LatestRecipesFeed.getInstance().loadMore();
                }
            };

            recipeGrid.setAdapter(recipeAdapter);
            recipeGrid.addOnScrollListener(scrollListener);

            // Change view visibility
            if (recipeAdapter.getItemCount() > 0)
                setEmptyVisibility(RelativeLayout.GONE);
            else if (recipeAdapter.getItemCount() == 0)
                setEmptyVisibility(RelativeLayout.VISIBLE);
            }

        else if (((ThisApp) getActivity().getApplication()).isNeedsRefresh() || ((ThisApp) getActivity().getApplication()).isProfileLoaded()) {
            // Reuses onCleared, which also resets isSearching and the empty-state text before
            // reloading the latest feed.
            onCleared();
            ((ThisApp) getActivity().getApplication()).setNeedsRefresh(false);
            ((ThisApp) getActivity().getApplication()).setProfileLoaded(false);
        }
    }

    /**
     * progressDialog exists only between onCreateView and onDestroyView(), so both helpers do nothing outside
     * that window.
     */
    private void showProgress() {
        // The isShowing check keeps a second tap from calling show on a dialog that is already
        // visible.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Returns early once the fragment is detached, since the database callback can arrive after
     * the user has left. Each call builds a new dialog that cannot be cancelled, so the OK button
     * is the only way to close it.
     */
    private void showErrorDialog() {

        if (getActivity() == null || !isAdded())
            return;

        // Getting error message
        Context context     = LocaleHelper.applyDeviceLocale(getActivity());
        AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());

        builder.setMessage(context.getResources().getString(R.string.setting_contact_form_dialog_error_msg)).setTitle(context.getResources().getString(R.string.unexpected_error));
        builder.setPositiveButton(context.getResources().getString(R.string.dialogOkButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog ad = builder.create();
        // Back presses and outside touches do not close the dialog; only the OK handler dismisses
        // it.
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        ad.show();
    }

    /**
     * Opens the bundled ingredients asset as UTF-8 text; any IOException while opening or reading
     * returns null.
     */
    private static String readIngredientsFile(Context context) {

        StringBuilder  sb         = new StringBuilder();
        BufferedReader buffReader = null;
        InputStream is;

        try {
            // Reading file
            is = context.getAssets().open("ingredients/ingredients.data");
            buffReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String s;

            // Reading content
            while ((s = buffReader.readLine()) != null) {
                // Lines are appended without separators, so the returned text has the file's line
                // breaks removed.
                sb.append(s);
            }

            buffReader.close();
        }

        // Error
        catch (IOException e) {
            return null;
        }

        return sb.toString();
    }

    /**
     * Only creates and configures the dialog; showProgress displays it later. It calls
     * getLayoutInflater and getActivity, so it runs from onCreateView while the fragment is
     * attached.
     */
    private void showWaitDialog(String text) {

        // Inflating wait view
        View linearRoot = getLayoutInflater().inflate(R.layout.dialog_wait_information, null, false);

        // Settings dialog
        TextView dialogTextTitle = linearRoot.findViewById(R.id.dialog_text_title);
        dialogTextTitle.setText(text);

        // Creating builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(linearRoot);

        // Getting dialog
        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Launches the categories screen as a separate activity; the search state here is left
     * unchanged.
     */
    private void openCategories() {

        // Validating activity
        if (getActivity() == null)
            return;

        Intent categoriesPage = new Intent(getActivity(), CategoriesActivity.class);
        startActivity(categoriesPage);
    }

    /**
     * Callers pass GONE when the feed has items and VISIBLE when it is empty, checking the adapter
     * count after each change.
     */
    private void setEmptyVisibility(int visibility) {
        emptyContainer.setVisibility(visibility);
    }

    // <editor-fold desc="Fragment lifecycle">

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Hands the destroyed fragment to the application's reference watcher.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Watching fragment references
        ThisApp.getRefWatcher(getActivity()).watch(this);
    }

    /**
     * Order matters: widgets and the grid layout manager first, then the language, then the wait
     * dialog, and last setupSearch, which needs searchView and language. The grid adapter is not
     * built here but in onResume through setupRecipeGrid.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Hidding origin tab bar
        if (getActivity() != null)
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // Inflating the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        // Retrieve widgets
        searchView  = view.findViewById(R.id.fragment_bottomnavigation_search_textview);
        ImageButton categoriesButton = view.findViewById(R.id.fragment_bottomnavigation_search_categories);

        // Setting attributes
        setHasOptionsMenu(true);
        categoriesButton.setOnClickListener(this);

        // image grid
        int columns = getResources().getInteger(R.integer.grid_columns);
        gridLayoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
        recipeGrid = view.findViewById(R.id.recipegrid);
        recipeGrid.setLayoutManager(gridLayoutManager);
        // Each new view starts with the latest-feed empty message.
        isSearching = false;

        // Retrieve states
        emptyContainer = view.findViewById(R.id.fragment_bottomnavigation_search_no_item_container);
        emptyText      = view.findViewById(R.id.fragment_bottomnavigation_search_no_item_text);

        // Retrieve language
        language    = ((ThisApp) getActivity().getApplication()).getLocale();
        Context c    = LocaleHelper.applyDeviceLocale(getActivity());
        String title = c.getResources().getString(R.string.caching_information);
        // The dialog is titled from device-locale resources and stays hidden until a thumbnail is
        // tapped.
        showWaitDialog(title);

        // setting up search and recipes
        setupSearch();

        return view;
    }

    /**
     * Switches the shared feed to a search: detach stops updates to this fragment, the category
     * picks which field is searched, then attach and replay register it again. A new scroll
     * listener pages the search results. Example: the dessert suggestion (category 2) calls
     * searchByTertiaryField with its value. An unknown category runs no search but still
     * re-attaches.
     */
    @Override
    public void onCategorySelected(int category, String value) {

        // Cleaning request
        LatestRecipesFeed.getInstance().detach();
        isSearching = true;
        updateEmptyText();

        // Clean list
        recipeGrid.clearOnScrollListeners();

        // Searching category
        if (category == 13450) {
            // For category 13450 the key is resolved through suggestionAdapter to a ValueCount,
            // and that object's value is searched rather than the key.
            ValueCount suggestion = suggestionAdapter.getByKey(value);
            LatestRecipesFeed.getInstance().searchByPrimaryField(suggestion.getValue());
        } else if (category == 1) {
            LatestRecipesFeed.getInstance().searchBySecondaryField(value);
        } else if (category == 2) {
            LatestRecipesFeed.getInstance().searchByTertiaryField(value);
        }

        // Appending pagination
        LatestRecipesFeed.getInstance().attach(this);
        // Called after attach, so this fragment is registered when the feed replays.
        LatestRecipesFeed.getInstance().replay();

        // Loading more
        PaginationScrollListener scrollListener = new PaginationScrollListener(gridLayoutManager) {

            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                LatestRecipesFeed.getInstance().loadMore();
            }
        };

        // Requesting
        recipeGrid.addOnScrollListener(scrollListener);

        // A full refresh, since the whole list has changed; the empty view then follows the new
        // count, which can still be 0 while results are loading.
        recipeAdapter.notifyDataSetChanged();
        if (recipeAdapter.getItemCount() > 0)
            setEmptyVisibility(RelativeLayout.GONE);
        else if (recipeAdapter.getItemCount() == 0)
            setEmptyVisibility(RelativeLayout.VISIBLE);
    }

    /**
     * Event codes: 0 and 1 carry one position in index, 2 uses oldIndex, 3 moves from
     * oldIndex to index. Bounds are checked against the feed's current size.
     */
    @Override
    public void onItemEvent(int eventType, String ikey, RecipeData item, int index, int oldIndex) {
        // Notifying adapter changes, refreshing all when an index is out of range
        switch (eventType)
        {
            case 0:

                // The feed has already grown, so a valid insert index is below the new count:
                // going from 4 to 5 items with index 4 passes, while index 5 falls back to a full
                // refresh.
                if (index < 0 || index >= recipeAdapter.getItemCount()) {
                    recipeAdapter.notifyDataSetChanged();
                    break;
                }

                // Animates a single insert instead of rebinding every visible tile.
                recipeAdapter.notifyItemInserted(index);
                break;

            case 1:

                if (index < 0 || index >= recipeAdapter.getItemCount()) {
                    recipeAdapter.notifyDataSetChanged();
                    break;
                }

                recipeAdapter.notifyItemChanged(index);
                break;

            case 2:

                // oldIndex is checked against the feed's size at the time of the call; with 3
                // items, oldIndex 3 falls back to notifyDataSetChanged.
                if (oldIndex < 0 || oldIndex >= recipeAdapter.getItemCount()) {
                    recipeAdapter.notifyDataSetChanged();
                    break;
                }

                recipeAdapter.notifyItemRemoved(oldIndex);
                break;

            case 3:

                // A move is animated only when both ends are inside the current list; otherwise
                // the whole grid is refreshed.
                if (index < 0 || index >= recipeAdapter.getItemCount() || oldIndex < 0 || oldIndex >= recipeAdapter.getItemCount()) {
                    recipeAdapter.notifyDataSetChanged();
                    break;
                }

                recipeAdapter.notifyItemMoved(oldIndex, index);
                break;
        }

        // View visibility
        if (recipeAdapter.getItemCount() > 0)
            setEmptyVisibility(RelativeLayout.GONE);
        else if (recipeAdapter.getItemCount() == 0)
            setEmptyVisibility(RelativeLayout.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // </editor-fold>

    // <editor-fold desc="RecipeThumbnailViewHolder.ImageItemListener">

    @Override
    public void onItemClick(View view, final int position) {
        // The position indexes the same feed the adapter reads, so item and key refer to the same
        // recipe while the feed is unchanged.
        RecipeData recipe    = LatestRecipesFeed.getInstance().getItem(position);
        String    recipeKey  = LatestRecipesFeed.getInstance().getKeyAt(position);
        fetchRecipeDescription(recipe, recipeKey);
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // Intentionally blank
    }

    @Override
    public void onError(FirebaseFirestoreException e) {
        // Feed errors are written to the log and reported to Crashlytics; the grid keeps what it
        // already shows.
        Log.e(TAG, e.toString());
        Crashlytics.logException(e);
    }

    // </editor-fold>

    @Override
    public void onDisabledTouch() {
        Log.e(TAG, "onDisableClick");
    }

    /**
     * Same steps as onCategorySelected but with no search call and no replay: detach, reset the
     * search state, re-attach for the latest feed, replace the scroll listener and refresh fully.
     * setupRecipeGrid also calls it when the application flags a refresh or a loaded profile.
     */
    @Override
    public void onCleared() {

        // Cleaning request
        LatestRecipesFeed.getInstance().detach();
        isSearching = false;
        updateEmptyText();

        // Appending pagination
        LatestRecipesFeed.getInstance().attach(this);

        // Clean list
        recipeGrid.clearOnScrollListeners();

        // Loading more
        PaginationScrollListener scrollListener = new PaginationScrollListener(gridLayoutManager) {

            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                LatestRecipesFeed.getInstance().loadMore();
            }
        };

        // Requesting
        recipeGrid.addOnScrollListener(scrollListener);

        // The whole list is rebound because the feed switched back from a search to the latest
        // recipes.
        recipeAdapter.notifyDataSetChanged();
        if (recipeAdapter.getItemCount() > 0)
            setEmptyVisibility(RelativeLayout.GONE);
        else if (recipeAdapter.getItemCount() == 0)
            setEmptyVisibility(RelativeLayout.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Stores tab index 0 on the application each time the host activity is created.
        super.onActivityCreated(savedInstanceState);
        ((ThisApp) getActivity().getApplication()).setTabIndex(0);
    }

    /**
     * Shows the search message and the empty view without checking the adapter count.
     */
    @Override
    public void onNoResults() {
        isSearching = true;
        updateEmptyText();
        setEmptyVisibility(RelativeLayout.VISIBLE);
    }

    /**
     * Only updates the empty view from the current feed size; adapter notifications arrive through
     * onItemEvent.
     */
    @Override
    public void onRefresh() {
        if (recipeAdapter.getItemCount() > 0)
            setEmptyVisibility(RelativeLayout.GONE);
        else if (recipeAdapter.getItemCount() == 0)
            setEmptyVisibility(RelativeLayout.VISIBLE);
    }

    /**
     * Releases everything tied to the old view so the next onCreateView and onResume rebuild it.
     * Setting recipeAdapter and suggestionAdapter to null is what sends setupRecipeGrid and
     * setupSearch back into their first-build branches.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Displaying origin tab bar
        if (getActivity() != null)
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        // The adapter is removed before the grid reference is dropped, so the grid stops holding
        // view holders whose click listener is this fragment.
        recipeGrid.setAdapter(null);
        recipeGrid         = null;
        gridLayoutManager  = null;

        emptyContainer     = null;

        // A dialog created for the old view is not reused; the next onCreateView builds a new one.
        progressDialog     = null;
        recipeAdapter      = null;

        if (suggestionAdapter != null) {
            suggestionAdapter.loadMore();
            suggestionAdapter = null;
        }

        // The view's adapter and listeners are cleared before its reference is dropped, so it
        // keeps no link to this fragment.
        searchView.setSearchAdapter(null);
        searchView.setListener(null);
        searchView.setEnabledInterface(null);
        searchView  = null;

        // Stops feed callbacks to this fragment, whose adapter is now null.
        LatestRecipesFeed.getInstance().detach();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fragment_bottomnavigation_search_categories)
            openCategories();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, after onCreateView has set recipeGrid and gridLayoutManager, so
        // the grid is either built or refreshed each time the screen returns.
        setupRecipeGrid();
    }
}
