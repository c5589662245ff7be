/*
 * Shows one shopping list handed over in the intent as a single string, with its ingredients and
 * its recipe components in two tabbed RecyclerViews. The user can tick ingredients as bought,
 * change their quantities, add ingredients from a chooser, remove a component together with its
 * ingredients, and set or cancel a reminder alarm. onCreate splits the string into list key, list
 * type and JSON, builds the ShoppingList, and copies its key sets into the two lists that back the
 * adapters. Each change updates the ShoppingList, notifies the adapter and writes the whole list
 * to the Realtime Database under the user id, list type and key. Ingredient quantity changes also
 * update an IngredientStatistics store, and alarms live both in shared preferences and as a
 * PendingIntent for ShoppingAlarmReceiver.
 */
package com.elvivex.veganizeit.calendar;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.broadcastreceivers.ShoppingAlarmReceiver;
import com.elvivex.veganizeit.choosers.ChooseIngredientActivity;
import com.elvivex.veganizeit.base.LatestRecipesFeed;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.model.Alarms;
import com.elvivex.veganizeit.model.FoodItem;
import com.elvivex.veganizeit.model.IngredientQuantity;
import com.elvivex.veganizeit.model.IngredientStat;
import com.elvivex.veganizeit.model.IngredientStatistics;
import com.elvivex.veganizeit.model.ListAlarm;
import com.elvivex.veganizeit.model.PurchaseSet;
import com.elvivex.veganizeit.model.Recipe;
import com.elvivex.veganizeit.model.FullRecipe;
import com.elvivex.veganizeit.model.RecipeData;
import com.elvivex.veganizeit.model.RecipeServings;
import com.elvivex.veganizeit.model.ShoppingItem;
import com.elvivex.veganizeit.model.ShoppingList;
import com.elvivex.veganizeit.model.UnitSystemPrefs;
import com.elvivex.veganizeit.viewholder.ShoppingListIngredientViewHolder;
import com.elvivex.veganizeit.viewholder.ShoppingListRecipeViewHolder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for the tab views and the row listener for both view holder
 * types, so every position reported back to it indexes ingredientKeys or componentKeys.
 */
@SuppressWarnings("unchecked")
public class ShoppingListActivity extends AppCompatActivity implements View.OnClickListener, ShoppingListRecipeViewHolder.ShoppingListRecipeListener, ShoppingListIngredientViewHolder.IngredientListener{
    /**
     * Unit system for the current locale, read in onCreate and passed to ShoppingItem formatting
     * each time an ingredient row is bound.
     */
    private int unitType;
    /**
     * listKey and listType come from the intent string and form the last two segments of every
     * database path written here; listKey also identifies this list's alarm in alarmsSet.
     */
    private String localeName, listKey, listType;
    /**
     * Loaded only in onCreateOptionsMenu, so the alarm actions rely on the menu having been
     * created before they run.
     */
    private Alarms alarmsSet;
    /**
     * Kept so cancelAlarm and scheduleAlarm can swap the alarm icon after the menu was inflated;
     * cleared in onDestroy.
     */
    private Menu menu;
    private ShoppingList shoppingList;
    /**
     * Keys in adapter order, so row p shows the entry stored under key p. They are copies of the
     * map key sets and must be updated by hand alongside every add or remove on shoppingList, or
     * rows and entries drift apart.
     */
    private ArrayList<String> componentKeys, ingredientKeys;
    RecyclerView.Adapter<ShoppingListIngredientViewHolder> ingredientsAdapter;
    RecyclerView.Adapter<ShoppingListRecipeViewHolder> componentsAdapter;
    private AdView adView;
    /**
     * Ingredient usage statistics, created lazily with the current user and passed into
     * ShoppingList add and remove calls so both change together.
     */
    private IngredientStatistics shoppingListStore;
    private LinearLayout adContainer;
    private RecyclerView ingredientsRecycler, datesRecycler;
    private View ingredientBar, datesBar;
    /**
     * Built once by showWaitDialog and reused by showProgress and hideProgress; it is null after
     * onDestroy, which both helpers tolerate.
     */
    private AlertDialog progressDialog;

/**Lifecycle**/
@Override
protected void attachBaseContext(Context base) {
    //Apply the application locale to the base context.
    super.attachBaseContext(LocaleHelper.applyDeviceLocale(base));
}

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_shopping_list);
    Toolbar toolbar = findViewById(R.id.toolbarshoppinglist);
    setSupportActionBar(toolbar);
    // The extra holds three segments joined by the "#µ#" separator: list key, list type and the
    // list serialized as JSON. scheduleAlarm builds the same format for the alarm broadcast.
    String stringcode = getIntent().getStringExtra("com.elvivex.veganizeitcode_string_key");
    if(stringcode == null){
        //No shopping list was passed.
        finish();
        // Returning here keeps the rest of onCreate from running with no list; the activity closes
        // without showing anything.
        return;
    }

    //Get the container for the banner ad.
    adContainer = findViewById(R.id.shopping_list_activity_ad_container);

    //Get the string code for the shopping list. It is formed by the shopping list reference, the list type and a serialization of the class in JSON.
    listKey = stringcode.split("#\u00b5#")[0];
    // Segments 1 and 2 are read without a length check, so the extra must always carry all three
    // segments.
    listType = stringcode.split("#\u00b5#")[1];

    try{
        // Malformed JSON falls back to an empty ShoppingList instead of closing, so the title and
        // both tabs then show nothing.
        shoppingList = new ShoppingList(new JSONObject(stringcode.split("#\u00b5#")[2]));
    }catch (JSONException je){
        shoppingList = new ShoppingList();
    }

    if(getSupportActionBar() != null){
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The action bar title is the list name, and the up arrow is handled as the home case in
        // onOptionsItemSelected.
        getSupportActionBar().setTitle(shoppingList.getListname());
    }

    ThisApp myApp = (ThisApp) getApplication();
    localeName = myApp.getLocale();
    // The unit system is picked per locale, so the same stored quantity can be formatted
    // differently depending on the language in use.
    unitType = UnitSystemPrefs.getInstance(this).getType(localeName);

    //Keep a reference for each key of ingredient or component to use it on the adapters functions.
    ingredientKeys = new ArrayList<>(shoppingList.getIngredients().keySet());
    // The order of both key lists is the iteration order of the maps' key sets; the adapters only
    // index into these lists.
    componentKeys = new ArrayList<>(shoppingList.getComponents().keySet());

    //Find Views.
    RelativeLayout ingredienttab, datestab;
    ingredienttab = findViewById(R.id.shopping_list_activity_ingredient_tab);
    datestab = findViewById(R.id.shopping_list_activity_dates_tab);

    ImageButton ingredienttabbutton, datestabbutton;
    ingredienttabbutton = findViewById(R.id.shopping_list_activity_ingredient_tab2);
    datestabbutton = findViewById(R.id.shopping_list_activity_dates_tab2);

    datesRecycler = findViewById(R.id.shopping_list_activity_dates);
    ingredientsRecycler = findViewById(R.id.shopping_list_activity_ingredients);

    ingredientBar = findViewById(R.id.shopping_list_activity_ingredient_bar);
    datesBar = findViewById(R.id.shopping_list_activity_dates_bar);

    //Adjust listeners.
    ingredienttab.setOnClickListener(this);
    datestab.setOnClickListener(this);
    ingredienttabbutton.setOnClickListener(this);
    datestabbutton.setOnClickListener(this);
    // The ingredients tab is visible at start; the dates recycler and its underline bar stay
    // hidden until a dates tab is clicked.
    datesRecycler.setVisibility(View.GONE);
    datesBar.setVisibility(View.GONE);

    //Set lists for ingredients and components.
    setupIngredientsList();
    // Both setup calls need the recyclers found above, so they must run after the findViewById
    // calls.
    setupComponentsList();

    //Prepare the waiting dialog.
    showWaitDialog(getResources().getString(R.string.caching_information));
}
@Override
public boolean onCreateOptionsMenu(Menu menu) {

    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_shopping_list, menu);
    this.menu = menu;

    // All alarms are stored as one serialized string under "alarms_set" in a private preferences
    // file; the value is null when nothing was saved yet.
    SharedPreferences dataStorage = getSharedPreferences("com.elvivex.veganizeitshared_planning_alarms.xml", Context.MODE_PRIVATE);
    String alarmstring = dataStorage.getString("alarms_set",null);
    //Set style for alarm icon depending on the application has an alarm set for this shopping list.
    alarmsSet = new Alarms(alarmstring);
    // The same test as toggleAlarm picks the icon, so the icon and the action taken on tap agree:
    // ic_notifications when no alarm exists for this key, ic_notifications_off when one does.
    if(listKey == null || listKey.isEmpty() || !alarmsSet.isAlarmForShoppingList(listKey)){
        this.menu.findItem(R.id.action_shopping_list_alarm).setIcon(AppCompatResources.getDrawable(ShoppingListActivity.this, R.drawable.ic_notifications));
    }else{
        this.menu.findItem(R.id.action_shopping_list_alarm).setIcon(AppCompatResources.getDrawable(ShoppingListActivity.this, R.drawable.ic_notifications_off));
    }

    return true;
}

@Override
public void onDestroy() {
    // References are cleared so pending Firestore callbacks, which check componentsAdapter for
    // null, skip their work once the activity is gone.
    super.onDestroy();
    //Release the references held by the activity.
    ingredientsRecycler = null;
    datesRecycler = null;
    ingredientBar = null;
    datesBar = null;
    menu = null;
    ingredientsAdapter = null;
    componentsAdapter = null;
    // hideProgress must run before progressDialog is set to null, otherwise a dialog still on
    // screen would never be dismissed.
    hideProgress();
    progressDialog = null;
    // The AdView exists only for users without either purchase, so the teardown runs only when
    // onResume created one.
    if (adView != null) {
        adView.setAdListener(null);
        adContainer.removeAllViews();
        adView.destroyDrawingCache();
        adView.destroy();
    }
    adView = null;
    adContainer = null;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
        case android.R.id.home:
            // The caller receives RESULT_OK with an empty intent whenever the user leaves by the
            // up arrow.
            setResult(RESULT_OK,new Intent());
            finish();
            break;
        case R.id.action_shopping_list_alarm:
            //Set or cancel the alarm for this shopping list.
            toggleAlarm();
            break;
        case R.id.action_shopping_list_add_ingredient:
            openIngredientChooser();
            break;
        default:
            return super.onOptionsItemSelected(item);
    }
    return true;
}

@Override
public void onResume() {
    super.onResume();
    ThisApp myApp = (ThisApp) getApplication();
    PurchaseSet purchaseSet = myApp.getUserContent();

    //Manage ads view presence.
    if(purchaseSet.getShoppingbuy().isPurchaseditem() || purchaseSet.getPremium().isPurchaseditem()){
        //User has removed ads or bought the full version
        adContainer.setVisibility(View.GONE);
    }else{
        //User has NOT removed ads
        if (adView == null){
            adView = new AdView(getApplicationContext());

            //Prepare ad container size.
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            float widthPixels = displayMetrics.widthPixels;
            float density = displayMetrics.density;
            // Width in density-independent pixels; for example 1080 px at density 3.0 gives 360 dp
            // and a large banner, while 1600 px at density 2.0 gives 800 dp and a leaderboard.
            float adWidth = widthPixels/density;
            //Choose the ad size depending on the screen width.
            if(adWidth < 710.0F){
                adView.setAdSize(AdSize.LARGE_BANNER);
            }else{
                adView.setAdSize(AdSize.LEADERBOARD);
            }
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adContainer.addView(adView);
        }
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

    //Start ingredients statistics store only if is being used on a shopping list view.
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    // The store is created once per activity instance with the user signed in at that moment,
    // possibly null.
    if(shoppingListStore == null)shoppingListStore = new IngredientStatistics(ShoppingListActivity.this,user);

    // An error state triggers a one-shot read of the user's statistics; ingredientsListener
    // refills the store, clears the flag and hides the progress dialog.
    if(shoppingListStore.isError()){
        //Try to reconnect to the server and retrieve last statistics.
        if(user != null){
            showProgress();
            FirebaseDatabase data = FirebaseDatabase.getInstance();
            DatabaseReference ref = data.getReference("usershoppingliststatistics/" + user.getUid());
            ref.addListenerForSingleValueEvent(ingredientsListener);
        }else{
            // With no signed-in user there is nothing to reload, so only the flag is cleared and
            // no progress dialog is shown.
            shoppingListStore.setError(false);
        }
    }
}
/**Lifecycle**/

public void setupIngredientsList() {
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    ingredientsRecycler.setLayoutManager(layoutManager);

    ingredientsAdapter = new RecyclerView.Adapter<ShoppingListIngredientViewHolder>() {
        @Override
        public int getItemCount() {
            // Returns 0 while the key list is null, so the adapter is safe to attach before the
            // keys exist.
            if(ingredientKeys != null){
                return ingredientKeys.size();
            }else{
                return 0;
            }
        }

        @Override
        public ShoppingListIngredientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_shopping_list_ingredient, parent, false);
            ShoppingListIngredientViewHolder viewHolder = new ShoppingListIngredientViewHolder(view);
            // The holder reports check and row clicks back to the activity with the adapter
            // position, which the callbacks below use as an index into ingredientKeys.
            viewHolder.setListener(ShoppingListActivity.this);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ShoppingListIngredientViewHolder holder, int position) {
            // Quantity comes from the shopping list and the FoodItem from the application's
            // ingredient catalog by the same key, so every key in ingredientKeys must exist in
            // both.
            ShoppingItem quantity = shoppingList.getIngredients().get(ingredientKeys.get(position));
            FoodItem item = ((ThisApp) getApplication()).getIngredient(ingredientKeys.get(position));
            holder.bind(item.retrieveLocaleName(localeName), quantity.retrieveLocaleFormatter(getResources().getStringArray(R.array.unities_abbreviation),unitType,item.retrieveIsSolid(),localeName), quantity.isBought(),item.getPhotourl());
        }

    };
        ingredientsRecycler.setAdapter(ingredientsAdapter);
    }

/**Components List**/
public void setupComponentsList() {
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    datesRecycler.setLayoutManager(layoutManager);

    componentsAdapter = new RecyclerView.Adapter<ShoppingListRecipeViewHolder>() {
        @Override
        public int getItemCount() {
            if(componentKeys != null){
                return componentKeys.size();
            }else{
                return 0;
            }
        }

        @Override
        public ShoppingListRecipeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_shopping_list_component, parent, false);
            ShoppingListRecipeViewHolder viewHolder = new ShoppingListRecipeViewHolder(view);
            // Holder callbacks for component rows arrive in the same listener methods;
            // onDeleteClick is the one that acts, through openComponent.
            viewHolder.setListener(ShoppingListActivity.this);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ShoppingListRecipeViewHolder holder, int position) {
            RecipeServings component = shoppingList.getComponents().get(componentKeys.get(position));
            // Each component row is bound from its RecipeServings entry with the current locale
            // and the activity as context.
            holder.bind(component, localeName, ShoppingListActivity.this);
        }
    };
    datesRecycler.setAdapter(componentsAdapter);
    // Kept hidden until the dates tab is chosen, matching the initial state set in onCreate.
    datesRecycler.setVisibility(View.GONE);
}

/**Component List*/

/**Ingredient List**/

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 80 matches openIngredientChooser; the result extra is a JSON array of
    // IngredientQuantity objects.
    if(requestCode == 80 && resultCode == RESULT_OK) {
        //It is assumed that if this case, we are adding an ingredient not a component from ChooseIngredientActivity.
        String str = data.getStringExtra("com.elvivex.veganizeit.return_ingredientdraft_list_key");
        ArrayList<IngredientQuantity> marklist = new ArrayList<>();
        //Load back the chosen ingredients from a JSONArray.
        try {
            JSONArray jil;
            jil = new JSONArray(str);
            for(int c = 0;c < jil.length();c++){
                try {
                    // A malformed element is logged and skipped, so the remaining chosen
                    // ingredients are still added.
                    marklist.add(new IngredientQuantity(jil.getJSONObject(c)));
                }catch(JSONException je){
                    Crashlytics.logException(je);
                }
            }
        } catch (JSONException e) {
            // If the whole string is not a JSON array, nothing is added and nothing is saved.
            return;
        }
        for (IngredientQuantity foodquantity: marklist) {
            FoodItem ingredient = ((ThisApp) getApplication()).getIngredient(foodquantity.ingredientkey);
            // Only ingredients known to the application catalog are added; unknown keys are
            // skipped silently.
            if(ingredient != null){
                shoppingList.addIngredient(foodquantity.ingredientkey,foodquantity.ingredientunity,foodquantity.ingredientquantity,ingredient,shoppingListStore);
                // A key already listed has its row refreshed in place; a new key is appended at
                // the end, which is why the insert notice uses size minus one.
                if(ingredientKeys.contains(foodquantity.ingredientkey)){
                    ingredientsAdapter.notifyItemChanged(ingredientKeys.indexOf(foodquantity.ingredientkey));
                }else{
                    ingredientKeys.add(foodquantity.ingredientkey);
                    ingredientsAdapter.notifyItemInserted(ingredientKeys.size() -1);
                }
            }
        }

        //Save ingredients stats and shopping list.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Statistics and the list are saved once after the loop, even when no chosen ingredient
        // was recognized.
        shoppingListStore.saveClass(ShoppingListActivity.this, user);
        if(user != null){
            FirebaseDatabase db = FirebaseDatabase.getInstance();
            DatabaseReference ref = db.getReference("usershoppinglistadvanced/" + user.getUid() +"/"+listType+"/"+listKey);
            // setValue replaces the whole list node with the current serialization of
            // shoppingList; every write in this activity works the same way.
            ref.setValue(shoppingList);
        }
    }
}

@Override
public void onClick(View v) {
    switch (v.getId()){
        // Each tab has a layout and an image button that fall through to the same branch, so
        // either one switches the tab.
        case R.id.shopping_list_activity_ingredient_tab:

        case R.id.shopping_list_activity_ingredient_tab2:

            // The underline bar and the recycler of the chosen tab are shown and the other pair
            // hidden, keeping exactly one list visible.
            ingredientBar.setVisibility(View.VISIBLE);
            datesBar.setVisibility(View.GONE);
            datesRecycler.setVisibility(View.GONE);
            ingredientsRecycler.setVisibility(View.VISIBLE);
            break;
        case R.id.shopping_list_activity_dates_tab:

        case R.id.shopping_list_activity_dates_tab2:

            ingredientBar.setVisibility(View.GONE);
            datesBar.setVisibility(View.VISIBLE);
            ingredientsRecycler.setVisibility(View.GONE);
            datesRecycler.setVisibility(View.VISIBLE);
            break;
        default:

            break;
    }
}

/**Ingredient List**/
@Override
public void onCheckClick(View view, int position) {
    //Mark as bought
    setIngredientBought(position,((CheckBox) view).isChecked());
}

/**
 * Long presses on the check box are ignored.
 */
@Override
public void onCheckLongClick(View view, int position) {
    //Do nothing
}

/**
 * A row tap opens the quantity dialog, from which addIngredient or removeIngredient is called with
 * the same position.
 */
@Override
public void onRowClick(View view, int position) {
    //Show the quantity dialog to add or remove quantity
    showIngredientQuantityDialog(position);
}

/**
 * A long press asks for confirmation before deleteIngredient removes the whole entry.
 */
@Override
public void onRowLongClick(View view, int position) {
    //Show delete dialog
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.delete_ingredient_dialog_msg))
            .setTitle(getString(R.string.delete_ingredient));

    builder.setPositiveButton(R.string.delete_draft_dialog_positive, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            // User confirmed the deletion
            deleteIngredient(position);
            dialog.dismiss();
        }
    });

    builder.setNegativeButton(R.string.delete_draft_dialog_negative, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            // User cancelled the dialog
            dialog.dismiss();
        }
    });

    builder.create().show();
}

/**
 * The delete button of a component row resolves the component's recipe first, because removing it
 * needs the recipe to know which ingredients to subtract.
 */
@Override
public void onDeleteClick(View view, int position) {
    //Remove the component and its ingredients from the list
    openComponent(position);
}

/**
 * Long presses on the delete button are ignored.
 */
@Override
public void onDeleteLongClick(View view, int position) {
    //Do nothing
}
/**Ingredient List**/

/**Actions**/
private void addIngredient(int position, double quantity, int unity){
    // Adds the entered quantity, in the chosen unit index, to the ingredient at position,
    // refreshes that row and saves the list and the statistics. The progress dialog is shown and
    // dismissed within this call, since neither save is waited on.
    showProgress();
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    String key = ingredientKeys.get(position);
    // Guards against a store not yet created, so ShoppingList.addIngredient never receives null.
    if(shoppingListStore == null)shoppingListStore = new IngredientStatistics(ShoppingListActivity.this,user);
    FoodItem ingredient = ((ThisApp) getApplication()).getIngredient(key);
    // An ingredient missing from the catalog leaves the list, the row and both saves untouched.
    if(ingredient != null){
        shoppingList.addIngredient(key,unity,quantity,ingredient,shoppingListStore);
        ingredientsAdapter.notifyItemChanged(position);
        if(user != null){
            FirebaseDatabase db = FirebaseDatabase.getInstance();
            DatabaseReference ref = db.getReference("usershoppinglistadvanced/" + user.getUid() +"/"+listType+"/"+listKey);
            ref.setValue(shoppingList);
        }
        shoppingListStore.saveClass(ShoppingListActivity.this, user);
    }
    hideProgress();
}

private void showTimePickerDialog(final int year, final int month, final int day ){
    // Builds a 24-hour time picker preset to the current time; year, month and day come from
    // showDatePicker, with month counted from 0 as Calendar expects.
    View wholetimedialog = getLayoutInflater().inflate(R.layout.dialog_time_picker, null);
    final TimePicker timepicker = (TimePicker) wholetimedialog.findViewById(R.id.dialog_timepicker);
    // API 23 and later use setHour and setMinute; older versions use the deprecated setCurrentHour
    // and setCurrentMinute, and the positive button reads back in the same way.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        timepicker.setHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        timepicker.setMinute(Calendar.getInstance().get(Calendar.MINUTE));
    }else{
        timepicker.setCurrentHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        timepicker.setCurrentMinute(Calendar.getInstance().get(Calendar.MINUTE));
    }

    timepicker.setIs24HourView(true);

    AlertDialog.Builder timebuilder = new AlertDialog.Builder(this);
    timebuilder.setView(wholetimedialog)
            .setPositiveButton(getResources().getString(R.string.validate), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Schedule the alarm with the chosen time
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        // scheduleAlarm checks that the chosen moment lies in the future; this
                        // dialog closes either way.
                        scheduleAlarm(listKey,day,month,year,timepicker.getHour(),timepicker.getMinute());
                    }else{
                        scheduleAlarm(listKey,day,month,year,timepicker.getCurrentHour(),timepicker.getCurrentMinute());
                    }
                    dialog.dismiss();
                }
            });
    timebuilder.setNegativeButton(getResources().getString(R.string.close_button_reset_password), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            // User cancelled the dialog
            dialog.dismiss();
        }
    });
    timebuilder.create().show();
}

private void setIngredientBought(int position, boolean b) {
    // Only the bought flag changes and the list is written; the adapter is not notified because
    // the check box already shows the new state, and statistics are not touched.
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    String key = ingredientKeys.get(position);
    shoppingList.setIngredientBuyState(key,b);
    if(user != null){
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        DatabaseReference ref = db.getReference("usershoppinglistadvanced/" + user.getUid() +"/"+listType+"/"+listKey);
        ref.setValue(shoppingList);
    }
}

private void cancelAlarm(String key) {
    // Null when no alarm is stored for this key, in which case nothing is cancelled and the icon
    // stays as it is.
    ListAlarm listAlarm = alarmsSet.getAlarmForShoppingList(key);
    if(listAlarm != null){
        // get the alarm manager object from the context
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        // create the intent for the alarmNotificationIntent
        Intent alarmNotificationIntent = new Intent(getApplicationContext(), ShoppingAlarmReceiver.class);

        // create the pending intent and cancel it on the alarm manager
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ShoppingListActivity.this, listAlarm.getRequestid(), alarmNotificationIntent, 0);

        // Cancelling matches the PendingIntent made in scheduleAlarm because it targets the same
        // receiver with the same request code; Android ignores extras when matching, so they need
        // not be rebuilt.
        alarmManager.cancel(pendingIntent);
        //Remove for the preferences list and re-serialize them.
        alarmsSet.removeAlarmForShoppingList(listAlarm.getListref());

        // Save to shared preferences
        SharedPreferences dataStorage = getSharedPreferences("com.elvivex.veganizeitshared_planning_alarms.xml", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = dataStorage.edit();
        prefEditor.putString("alarms_set", alarmsSet.toString());
        // The preference string is rewritten without the removed alarm, so onCreateOptionsMenu
        // later shows the set-alarm icon.
        prefEditor.apply();

        // Icon back to ic_notifications, telling the user a new alarm can be set.
        menu.findItem(R.id.action_shopping_list_alarm).setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_notifications));
    }
}

private void scheduleAlarm(String key,int day, int month,int year,int hour,int minute) {
    Calendar alarmCal = Calendar.getInstance();
    // Seconds and milliseconds stay those of the current moment; only date, hour and minute are
    // overwritten.
    alarmCal.setTimeInMillis(System.currentTimeMillis());
    alarmCal.set(Calendar.DAY_OF_MONTH, day);
    alarmCal.set(Calendar.MONTH, month);
    alarmCal.set(Calendar.YEAR, year);
    alarmCal.set(Calendar.HOUR_OF_DAY, hour);
    alarmCal.set(Calendar.MINUTE, minute);

    // A moment now or earlier is rejected; for example, choosing today at the current minute
    // fails, because alarmCal holds the seconds of a moment that has already passed by this check.
    if(Calendar.getInstance().getTimeInMillis() >= alarmCal.getTimeInMillis()){
        showInvalidTimeDialog();
        return;
    }
    // The request id is one more than the highest stored, so with ids 1 and 3 stored the new
    // one gets id 4; cancelAlarm rebuilds the pending intent from this id.
    ListAlarm listAlarm = new ListAlarm(2,alarmsSet.nextShoppinglistRequestid(),alarmCal.getTimeInMillis());
    // The list key is stored on the alarm so isAlarmForShoppingList and getAlarmForShoppingList
    // can find it later.
    listAlarm.setListref(key);
    alarmsSet.addShoppinglistAlarm(listAlarm);

    // Save to shared preferences
    SharedPreferences dataStorage = getSharedPreferences("com.elvivex.veganizeitshared_planning_alarms.xml", Context.MODE_PRIVATE);
    SharedPreferences.Editor prefEditor = dataStorage.edit();
    prefEditor.putString("alarms_set", alarmsSet.toString());
    // The alarm is saved to preferences before it is handed to AlarmManager, so it is stored even
    // if the AlarmManager is missing below.
    prefEditor.apply();

    // get the alarm manager object from the context
    AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

    // create the intent for the alarmNotificationIntent
    Intent alarmNotificationIntent = new Intent(getApplicationContext(), ShoppingAlarmReceiver.class);
    // The broadcast carries the same three-segment string that onCreate parses, holding the list
    // as it is at scheduling time.
    alarmNotificationIntent.putExtra("com.elvivex.veganizeit.shopping_list_key", listKey + "#\u00b5#" + listType + "#\u00b5#" + shoppingList.toString());

    // create the pending intent and set it to alarm manager
    PendingIntent pendingIntent = PendingIntent.getBroadcast(ShoppingListActivity.this, listAlarm.getRequestid(), alarmNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    if (alarmManager != null) {
        // An RTC alarm does not wake the device; the broadcast arrives once the device is awake
        // after the set time.
        alarmManager.set(AlarmManager.RTC,alarmCal.getTimeInMillis(), pendingIntent);
        menu.findItem(R.id.action_shopping_list_alarm).setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_notifications_off));
    }

}

/**
 * Recipe and FullRecipe versions differ only in the recipe type passed to the list.
 */
private void removeComponent(String key, final int position, Recipe recipe) {
    // Removes a component whose recipe came from the application or a private Firestore document;
    // the ShoppingList subtracts its ingredients using the application ingredient catalog.
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    shoppingList.removeComponent(key,recipe,((ThisApp) getApplication()).getIngredients());
    componentKeys.remove(position);
    componentsAdapter.notifyItemRemoved(position);
    // Any number of ingredient rows may change or disappear, so the key list is rebuilt from the
    // map and the whole ingredients adapter refreshed.
    ingredientKeys = new ArrayList<>(shoppingList.getIngredients().keySet());
    if(ingredientsAdapter != null)ingredientsAdapter.notifyDataSetChanged();
    if(user != null){
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        DatabaseReference ref = db.getReference("usershoppinglistadvanced/" + user.getUid() +"/"+listType+"/"+listKey);
        ref.setValue(shoppingList);
    }
}

private void removeComponent(String key, final int position, FullRecipe fullRecipe) {
    // Same steps as the Recipe version, used for public recipes from the feed or the recipes
    // collection.
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    shoppingList.removeComponent(key,fullRecipe,((ThisApp) getApplication()).getIngredients());
    componentKeys.remove(position);
    componentsAdapter.notifyItemRemoved(position);
    ingredientKeys = new ArrayList<>(shoppingList.getIngredients().keySet());
    if(ingredientsAdapter != null)ingredientsAdapter.notifyDataSetChanged();
    if(user != null){
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        DatabaseReference ref = db.getReference("usershoppinglistadvanced/" + user.getUid() +"/"+listType+"/"+listKey);
        ref.setValue(shoppingList);
    }
}

private void removeIngredient(int position, double quantity, int unity){
    // Subtracts the entered quantity from the ingredient at position and saves the list and
    // statistics, showing the progress dialog only for the length of this call.
    showProgress();
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    String key = ingredientKeys.get(position);
    if(shoppingListStore == null)shoppingListStore = new IngredientStatistics(ShoppingListActivity.this,user);
    FoodItem ingredient = ((ThisApp) getApplication()).getIngredient(key);
    if(ingredient != null){
        shoppingList.removeIngredient(key,unity,quantity,ingredient,shoppingListStore);
        // If some quantity remains the row is refreshed; if the subtraction removed the entry, its
        // key and row are removed so positions stay aligned with the map.
        if(shoppingList.getIngredients().containsKey(key)){
            ingredientsAdapter.notifyItemChanged(position);
        }else{
            ingredientKeys.remove(position);
            ingredientsAdapter.notifyItemRemoved(position);
        }

        if(user != null){
            FirebaseDatabase db = FirebaseDatabase.getInstance();
            DatabaseReference ref = db.getReference("usershoppinglistadvanced/" + user.getUid() +"/"+listType+"/"+listKey);
            ref.setValue(shoppingList);
        }
        shoppingListStore.saveClass(ShoppingListActivity.this, user);
    }
    hideProgress();
}

private void deleteIngredient(int position){
    // Deletes the whole entry whatever its quantity, after first telling the statistics store how
    // much is being taken off.
    showProgress();
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    String key = ingredientKeys.get(position);
    if(shoppingListStore == null)shoppingListStore = new IngredientStatistics(ShoppingListActivity.this,user);
    // The unit and quantity must be read before deleteIngredient below, since after that the entry
    // no longer exists to read them from.
    shoppingListStore.removeIngredient(key,shoppingList.getIngredients().get(key).getUnity(),shoppingList.getIngredients().get(key).getQuantity(),((ThisApp) getApplication()).getIngredient(key),true);
    shoppingList.deleteIngredient(key);
    ingredientKeys.remove(position);
    // The key is removed from the list before the adapter is told, so getItemCount already matches
    // during the removal animation.
    ingredientsAdapter.notifyItemRemoved(position);
    if(user != null){
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        DatabaseReference ref = db.getReference("usershoppinglistadvanced/" + user.getUid() +"/"+listType+"/"+listKey);
        ref.setValue(shoppingList);
    }
    shoppingListStore.saveClass(ShoppingListActivity.this, user);
    hideProgress();
}

private void openComponent(int position){
    // A stale position, for instance from a row removed while a lookup was pending, is ignored.
    if(position >= componentKeys.size())return;
    RecipeServings component;
    final String componentKey = componentKeys.get(position);
    // Key and position are captured before the asynchronous branches, so callbacks remove the
    // component that was tapped even if the field values change.
    final int index = position;
    component = shoppingList.getComponents().get(componentKey);
    // Public recipes are looked up first in the cached latest-recipes feed and otherwise in the
    // "recipes" Firestore collection.
    if(component.isPublicrecipe()){
        LatestRecipesFeed recipesFeed = LatestRecipesFeed.getInstance();
        RecipeData recipeData = recipesFeed.getByKey(component.getKey());
        if(recipeData != null){
            removeComponent(componentKey,index,new FullRecipe(recipeData));
        }else{
            showProgress();
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            DocumentReference docref = db.collection("recipes").document(component.getKey());
            docref.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task) {
                    hideProgress();
                    // A null componentsAdapter means onDestroy has run, so a late result is
                    // dropped instead of touching released views.
                    if (componentsAdapter != null && task.isSuccessful() && task.getResult() != null) {
                        FullRecipe recipeData = task.getResult().toObject(FullRecipe.class);
                        if (recipeData != null) removeComponent(componentKey,index,recipeData);
                    }
                }
            });
        }
    }else{
        // Private recipes are looked up first in the application cache and otherwise in the
        // signed-in user's privaterecipes subcollection.
        ThisApp myApp = (ThisApp) getApplication();
        Recipe recipe = myApp.getRecipeById(component.getKey());
        if(recipe != null){
            removeComponent(componentKey,index,recipe);
        }else{
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // Without a signed-in user and a cached recipe, the tap does nothing.
            if(user != null){
                showProgress();
                FirebaseFirestore db = FirebaseFirestore.getInstance();
                DocumentReference docref = db.collection("privaterecipes").document(user.getUid()).collection("recipes").document(component.getKey());
                docref.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        hideProgress();
                        if (componentsAdapter != null && task.isSuccessful() && task.getResult() != null) {
                            Recipe recipe = task.getResult().toObject(Recipe.class);
                            if (recipe != null) removeComponent(componentKey,index,recipe);
                        }
                    }
                });
            }
        }
    }
}

private void openIngredientChooser() {
    Intent intent = new Intent(ShoppingListActivity.this, ChooseIngredientActivity.class);
    // Request code 80 is the one onActivityResult checks for.
    startActivityForResult(intent, 80);
}

private void toggleAlarm() {
    // Any missing key, or a key without a stored alarm, starts the date and time pickers;
    // otherwise the tap cancels the existing alarm.
    if (listKey == null || listKey.isEmpty() || !alarmsSet.isAlarmForShoppingList(listKey)) {

        //Shows a Dialog for date picker and then for time picker and only then it allows to create an alarm for the date.
        showDatePicker();

    } else {
        cancelAlarm(listKey);
    }
}

private void showIngredientQuantityDialog(final int position) {
    // Get the layout inflater
    View quantityview = getLayoutInflater().inflate(R.layout.dialog_ingredient_quantity_unity, null,false);
    // Quantity text and unit spinner share one dialog, whose add and remove buttons lead to
    // addIngredient or removeIngredient.
    final EditText quantityedittext = quantityview.findViewById(R.id.enter_textspinner_dialog_text);
    final Spinner unityspinner = quantityview.findViewById(R.id.enter_textspinner_dialog_spinner);

    quantityedittext.setHint(getResources().getString(R.string.hint_ingredient_quantity));

    //Initialize spinner for ingredient unity.
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
    // Spinner positions follow the unities_abbreviation array, so the selected position is the
    // unit index stored on the shopping item.
    String[] array = getResources().getStringArray(R.array.unities_abbreviation);
    for (String anArray : array) {
        adapter.add(anArray);
    }
    //Initialize unity as it comes in the shopping list.
    final String key = ingredientKeys.get(position);
    unityspinner.setAdapter(adapter);
    // The spinner starts on the unit already stored for this ingredient.
    unityspinner.setSelection(shoppingList.getIngredients().get(key).getUnity());

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getResources().getString(R.string.enter_quantity_unity))
            .setView(quantityview)
            // Add action buttons
            .setPositiveButton(getResources().getString(R.string.add_ingredient), null)
            .setNegativeButton(getResources().getString(R.string.remove_ingredient), null)
            .setNeutralButton(getResources().getString(R.string.close_button_reset_password), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
    final AlertDialog dialog = builder.create();
    // Not cancellable, so only the three buttons close the dialog.
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
    // getButton returns a button only once the dialog is shown, which is why show comes before
    // these listeners.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Empty text, or text equal to the hint, is ignored and the dialog stays open.
            if (!quantityedittext.getText().toString().isEmpty() && !quantityedittext.getText().toString().equalsIgnoreCase(getResources().getString(R.string.hint_ingredient_quantity))) {
                double quantity;
                // Commas become dots, so "1,5" parses as 1.5; text that still fails to parse
                // leaves the dialog open.
                String quantitystr = quantityedittext.getText().toString().replace(",",".");
                try {
                    quantity = Double.valueOf(quantitystr);
                } catch (NumberFormatException nfe) {
                    return;
                }
                int unityselection = unityspinner.getSelectedItemPosition();
                addIngredient(position,quantity,unityselection);
                dialog.dismiss();
            }
        }
    });

    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same validation as the add button, then removeIngredient subtracts the quantity in
            // the chosen unit.
            if (!quantityedittext.getText().toString().isEmpty() && !quantityedittext.getText().toString().equalsIgnoreCase(getResources().getString(R.string.hint_ingredient_quantity))) {
                double quantity;
                String quantitystr = quantityedittext.getText().toString().replace(",",".");
                try {
                    quantity = Double.valueOf(quantitystr);
                } catch (NumberFormatException nfe) {
                    return;
                }
                int unityselection = unityspinner.getSelectedItemPosition();
                removeIngredient(position,quantity,unityselection);
                dialog.dismiss();
            }
        }
    });
}
/**Actions**/

/**Streaming**/
ValueEventListener ingredientsListener = new ValueEventListener() {
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // A missing or empty node leaves the store as it is but still clears the error below.
        if(dataSnapshot != null && dataSnapshot.exists()){
            Iterator<DataSnapshot> ingredientsiterator = dataSnapshot.getChildren().iterator();
            while(ingredientsiterator.hasNext()){
                DataSnapshot ingredientslistsnapshot = ingredientsiterator.next();
                //Add each IngredientStat to the ingredient store.
                IngredientStat ingredientStat = ingredientslistsnapshot.getValue(IngredientStat.class);
                // Children that cannot be converted to IngredientStat are skipped.
                if(ingredientStat != null){
                    shoppingListStore.addIngredient(ingredientslistsnapshot.getKey(),ingredientStat);
                }
            }
        }
        // The flag is cleared and the store saved for the current user whether or not anything was
        // read, so the reload is not retried on the next resume.
        shoppingListStore.setError(false);
        shoppingListStore.saveClass(ShoppingListActivity.this,FirebaseAuth.getInstance().getCurrentUser());
        hideProgress();
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        //Network or server error: clear the error flag and hide the progress dialog.
        shoppingListStore.setError(false);
        hideProgress();
    }
};
/**Streaming**/

/**Utilities and dialogs**/
private void showProgress() {
    // Does nothing before showWaitDialog has built the dialog or after onDestroy has cleared it,
    // and never shows it twice.
    if(progressDialog != null && !progressDialog.isShowing()) {
        progressDialog.show();
    }
}

private void hideProgress() {
    // Safe to call when nothing is showing, which the action methods and onDestroy rely on.
    if(progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
    }
}

private void showWaitDialog(String message) {
    // Only builds the shared wait dialog with the given message; showProgress is what puts it on
    // screen.
    View waitview = getLayoutInflater().inflate(R.layout.dialog_wait_information, null,false);
    ((TextView) waitview.findViewById(R.id.dialog_text_title)).setText(message);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(waitview);
    progressDialog = builder.create();
    // The wait dialog cannot be dismissed by the user; only hideProgress closes it.
    progressDialog.setCancelable(false);
    progressDialog.setCanceledOnTouchOutside(false);
}

private void showInvalidTimeDialog() {
    // Shown by scheduleAlarm when the chosen moment is not in the future; no alarm is stored in
    // that case.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.time_not_correct)
            .setTitle(R.string.alarm_error);
    builder.setPositiveButton(R.string.content_no_available_need_to_buy_close, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    });
    builder
            .create()
            .show();
}

private void showDatePicker(){
    // The date is read from the picker in the positive button handler below instead of through
    // this listener.
    DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        }
    }, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    dpd.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(R.string.validate), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface datedialog, int which) {
            final DatePicker datePicker = ((DatePickerDialog)datedialog).getDatePicker();
            // Year, month counted from 0 and day go on to the time picker, which then leads to
            // scheduleAlarm.
            showTimePickerDialog(datePicker.getYear(),datePicker.getMonth(),datePicker.getDayOfMonth());
            datedialog.dismiss();
        }
    });
    // Closing the date picker ends the flow without opening the time picker or storing an alarm.
    dpd.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.close_button_reset_password), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    });
    dpd.show();
}
/**Utilities and dialogs**/
}
