/*
 * Shows the signed-in user's per-ingredient shopping list statistics as a scrolling list, fetching
 * them from Firebase once when the local store reports an error. onResume calls loadIngredients,
 * which creates the IngredientStatistics store on first use. If the store's error flag is set and
 * a user is signed in, it shows the wait dialog built in onCreate, starts a single read of that
 * user's statistics node and returns. The listener merges each child into the store, clears the
 * error flag and, on success, caches the store. It then calls loadIngredients again, which now
 * builds the adapter, and dismisses the dialog.
 */
package com.elvivex.veganizeit.statistics;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.model.FoodItem;
import com.elvivex.veganizeit.model.IngredientStat;
import com.elvivex.veganizeit.model.IngredientStatistics;
import com.elvivex.veganizeit.model.UnitSystemPrefs;
import com.elvivex.veganizeit.viewholder.ShoppingListStatisticsViewHolder;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Purpose: Shows the statistics of the user's shopping list history
 */
public class StatisticsShoppingListActivity extends AppCompatActivity implements ShoppingListStatisticsViewHolder.StatisticsListener {

  //lists
  private ArrayList<String> ingredientKeys;

  //variables
  private String language;
  /**
   * Set once in onCreate and passed unchanged to every row's quantity formatter, so a change of
   * unit preference only shows after the activity is recreated.
   */
  private int unitSystem;

  //class
  private IngredientStatistics ingredientStore;

  //views
  private RecyclerView ingredientsList;
  /**
   * Built in onCreate but shown only while a Firebase read is pending; set to null in onDestroy,
   * which is why showDialog and dismissDialog check for null.
   */
  private AlertDialog waitDialog;

  //adapters
  private RecyclerView.Adapter<ShoppingListStatisticsViewHolder> adapter;

  //data listeners
  ValueEventListener dataListener = new ValueEventListener() {
    // Runs once per read because it is registered with addListenerForSingleValueEvent.
    @Override
    public void onDataChange(DataSnapshot ingredientsSnap) {

      //read the ingredient statistics
      if (ingredientsSnap != null) {
        // A missing node leaves the store as it was, and the code below still clears the error and
        // builds the list.
        if (ingredientsSnap.exists()) {
          for (DataSnapshot ingreSnap : ingredientsSnap.getChildren()) {
            // Children that do not map to an IngredientStat give null and are skipped; the child
            // key is used as the ingredient key for the store and the list rows.
            IngredientStat tempStats = ingreSnap.getValue(IngredientStat.class);

            if (tempStats != null) {
              ingredientStore.addIngredient(ingreSnap.getKey(), tempStats);
            }
          }
        }
      }

      //set error as false
      ingredientStore.setError(false);

      //cache ingredients
      FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
      // The current user is read again here rather than carried over from loadIngredients.
      ingredientStore.saveClass(StatisticsShoppingListActivity.this, user);

      //set ingredients
      loadIngredients();

      //dismiss dialog
      dismissDialog();
    }

    // On a failed read the error flag is still cleared, so the following loadIngredients builds
    // the list from what the store holds instead of starting another read.
    @Override
    public void onCancelled(DatabaseError databaseError) {
      //set error flag to false
      ingredientStore.setError(false);

      //set ingredients
      loadIngredients();

      //dismiss dialog
      dismissDialog();
    }
  };

  //============================================================================================
  //activity's life cycle

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(LocaleHelper.applyDeviceLocale(base));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_statistics_shopping_list);

    //get views
    ingredientsList = (RecyclerView) findViewById(R.id.statistics_shopping_list_activity_ingredients);

    //get language
    language = ((ThisApp) getApplication()).getLocale();
    // The user's unit system, as the shopping list shows it: imperial selects index 1, international index 0.
    if (UnitSystemPrefs.getInstance(this).isImperialSystem(language)) {
      unitSystem = UnitSystemPrefs.IMPERIAL_SYSTEM;
    } else unitSystem = UnitSystemPrefs.INTERNATIONAL_SYSTEM;

    //create dialog
    String message = getString(R.string.caching_information);
    // The dialog is only built here; onResume runs after onCreate, so it exists before
    // loadIngredients may show it.
    showWaitDialog(message);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    //release resources
    ThisApp.getRefWatcher(this).watch(this);
    // Dismissed before the reference is cleared, so a dialog still open at destruction is closed
    // instead of being left attached to a finished activity.
    dismissDialog();
    waitDialog= null;
    ingredientsList= null;
    adapter=null;
  }

  @Override
  public void onPause() {
    super.onPause();

  }

  @Override
  public void onResume(){
    // Runs on every resume, but after the first setup the adapter check in loadIngredients skips
    // rebuilding the list.
    super.onResume();

    //get ingredients
    loadIngredients();
  }

  @Override
  //============================================================================================
  //item click listener
  public void onItemClick(View itemView, int position) {

  }

  //=============================================================================================
  //helper functions

  /**
   * Purpose: creates the waiting dialog with the given message
   *
   * @param message the message to be shown
   */
  private void showWaitDialog(String message) {
    LayoutInflater inflater = getLayoutInflater();
    // The dialog is made non-cancelable below, so only dismissDialog closes it once the read ends.
    View information = inflater.inflate(R.layout.dialog_wait_information, null, false);
    TextView textMessage = (TextView) information.findViewById(R.id.dialog_text_title);
    textMessage.setText(message);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(information);
    waitDialog = builder.create();
    waitDialog.setCancelable(false);
    waitDialog.setCanceledOnTouchOutside(false);
  }

  /**
   * Purpose: loads the ingredient statistics, fetching them from firebase if needed,
   * and sets up the list
   */
  private void loadIngredients() {
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

    //get ingredients statistics list
    if (ingredientStore == null) {
      // One store per activity instance; later calls reuse it, so its error flag decides whether a
      // fetch happens.
      ingredientStore = new IngredientStatistics(StatisticsShoppingListActivity.this, user);
    }

    //check if ingredients are ready
    if (ingredientStore.isError()) {
      //get information from firebase
      if (user != null) {
        // The early return keeps the list from being built before the read finishes; the listener
        // calls loadIngredients again. With no signed-in user, the error is cleared and the list
        // is built from the local store.
        showDialog();
        FirebaseDatabase.getInstance().getReference("usershoppingliststatistics/" + user.getUid()).addListenerForSingleValueEvent(dataListener);
        return;
      } else ingredientStore.setError(false);
    }

    //set layout recycler
    if (adapter == null && ingredientsList != null) {
      // Runs only once, and not after onDestroy has cleared ingredientsList.
      LinearLayoutManager manager = new LinearLayoutManager(StatisticsShoppingListActivity.this);
      ingredientsList.setLayoutManager(manager);

      //create array of ingredient keys
      if (ingredientKeys == null) ingredientKeys = ingredientStore.retrieveIngredientsKeys();

      // The keys are taken from the store once, so statistics added to the store later do not add
      // rows.
      adapter = new RecyclerView.Adapter() {
        @Override
        public int getItemCount() {

          if (ingredientKeys != null) return ingredientKeys.size();
          else return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
          return createStatsViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
          bindStats((ShoppingListStatisticsViewHolder) holder, position);
        }

        //helper functions
        public void bindStats(ShoppingListStatisticsViewHolder holder, int position) {

          // Stats and food item are looked up by the same key at that position, so the row pairs
          // the counted quantity with its ingredient's name and photo.
          IngredientStat stats = ingredientStore.retrieveIngredientStats(ingredientKeys.get(position));
          FoodItem item = ((ThisApp) getApplication()).getIngredient(ingredientKeys.get(position));

          //info
          String info = stats.retrieveLocaleFormatter(getResources().getStringArray(R.array.unities_abbreviation), unitSystem, item.retrieveIsSolid(), language) +
              " " + getString(R.string.added_in_shopping_list);
          // The number of samples is inserted into the localized format string.
          String info2 = String.format(getString(R.string.used_in_shopping_list), stats.getSamples());

          holder.bind(item.retrieveLocaleName(language), info, info2, item.getPhotourl(),
              StatisticsShoppingListActivity.this);
        }

        public ShoppingListStatisticsViewHolder createStatsViewHolder(ViewGroup parent, int viewType) {
          View itemView = LayoutInflater.from(parent.getContext()).
              inflate(R.layout.item_list_shopping_list_statistics, parent, false);
          ShoppingListStatisticsViewHolder holder = new ShoppingListStatisticsViewHolder(itemView);
          // Each holder reports clicks to this activity's onItemClick.
          holder.setListener(StatisticsShoppingListActivity.this);
          return holder;
        }
      };

      ingredientsList.setAdapter(adapter);
    }
  }

  /**
   * Purpose: Shows the waiting dialog
   */
  private void showDialog() {

    if (waitDialog != null) {
      // The isShowing checks let showDialog and dismissDialog be called repeatedly without error.
      if (!waitDialog.isShowing()) waitDialog.show();
    }
  }

  /**
   * Purpose: Dismisses the waiting dialog
   */
  private void dismissDialog() {

    if (waitDialog != null) {
      if (waitDialog.isShowing()) waitDialog.dismiss();
    }
  }

}
