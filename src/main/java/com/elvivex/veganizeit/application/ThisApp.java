/*
 * Keeps the app's process-wide state: user data cached in memory and in private SharedPreferences,
 * the ingredient catalogue, the paged list of the user's private recipes, the locale, and live
 * Firebase listeners. Getters fill a null field from its Base64-encoded preference entry and fall
 * back to a default object when that read fails, while the save methods write the in-memory object
 * back. Firestore snapshots of newer ingredients and Realtime Database profile changes flow into
 * the same fields and are persisted. ActivityTracker counts started activities, releases the
 * listeners after a long stay in the background, and reattaches the profile listener when the app
 * comes back.
 */
package com.elvivex.veganizeit.application;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.multidex.MultiDexApplication;
import android.util.Base64;

import com.elvivex.veganizeit.base.LatestRecipesFeed;
import com.elvivex.veganizeit.base.PagedQueryList;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.model.NutrientRecommendation;
import com.elvivex.veganizeit.model.PurchaseSet;
import com.elvivex.veganizeit.model.GeoTag;
import com.elvivex.veganizeit.model.UserDetails;
import com.elvivex.veganizeit.model.UserProfile;
import com.elvivex.veganizeit.model.UserStatistics;
import com.elvivex.veganizeit.model.NotificationSettings;
import com.elvivex.veganizeit.model.FoodItem;
import com.elvivex.veganizeit.model.Recipe;
import com.elvivex.veganizeit.model.FullRecipe;
import com.elvivex.veganizeit.utilities.AppUtils;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activities reach the single instance through get(Activity) or the application context, so every
 * field here is shared by all screens of the process.
 */
public class ThisApp extends MultiDexApplication {

    /**
     * These fields stay null until their getter loads them from shared_user_data.xml or a setter
     * fills them, and clearUserData resets them to null.
     */
    private NutrientRecommendation advised;
    private UserStatistics accountStore;
    private PurchaseSet userContent;
    private UserProfile userPublic;
    private UserDetails userPrivate;
    private NotificationSettings userTopics;
    private GeoTag session;

    /**
     * Holds the registration from uploadIngredientsVersion so that removeIngredientsListener can
     * stop that snapshot listener.
     */
    private ListenerRegistration ingredientsRegistration;
    /**
     * Keyed by ingredient document id. An empty map is treated like an unloaded one, so each
     * ingredient accessor reloads it from preferences when it is empty.
     */
    private Map<String, FoodItem> ingredients;
    /**
     * currentRecipeState and ownerUid are set together by setCurrentRecipe.
     */
    private Recipe currentRecipeState;
    private boolean recipesListening;
    private String ownerUid;
    /**
     * Static, so the value survives across instances and is shared by every caller of getLocale.
     */
    private static String locale;
    /**
     * Lazily read from the recipe_cached entry and stays null when nothing has been stored.
     */
    private FullRecipe cachedRecipe;
    private boolean profileLoaded;

    /**
     * The last query built by startPrivateRecipes, reused by restartPrivateRecipes.
     */
    private Query recipesQuery;
    /**
     * Stays null until startPrivateRecipes runs with a signed-in user, and every recipe accessor
     * checks for that null.
     */
    private PagedQueryList<Recipe> recipesPager;

    /**
     * Points at userspublic/<uid> for the user it was last built for, and its key is compared with
     * the current uid to decide whether it can be reused.
     */
    private DatabaseReference profileReference;
    /**
     * Set true by ActivityTracker when it releases listeners after the background timeout, and
     * read when the first activity starts again to decide whether to reattach the profile
     * listener.
     */
    private boolean needsRefresh;

    private int tabIndex;

    /**
     * Stays null when onCreate returns early in the LeakCanary analyzer process.
     */
    private RefWatcher refWatcher;

    /**
     * Goes through getApplicationContext so that any Context, including an activity, resolves to
     * this application instance.
     */
    public static RefWatcher getRefWatcher(Context context) {
        ThisApp application = (ThisApp) context.getApplicationContext();
        return application.refWatcher;
    }

    public static ThisApp get(Activity activity) {
        return (ThisApp) activity.getApplication();
    }

    /**
     * Hands a fragment that is being destroyed to LeakCanary's watcher.
     */
    public void registerFragment(Fragment fragment) {
        refWatcher.watch(fragment);
    }

    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    /**
     * Serialises the whole in-memory ingredient map, not just newer items, as one JSON object
     * keyed by document id. It stores that object Base64-encoded next to the given version number,
     * which uploadIngredientsVersion can later use as its lower bound. A JSONException from any
     * item aborts the write, and the failure is only logged.
     */
    public void saveIngredientsVersion(long version) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            // ingredients must be non-null here, because the loop reads it without a check.
            for (String recipeKey : ingredients.keySet()) {
                FoodItem recipe = ingredients.get(recipeKey);
                jsonObject.put(recipeKey, recipe.toJSON());
            }
            String encoded = jsonObject.toString();

            SharedPreferences prefs = getSharedPreferences("com.elvivex.veganizeit.shared_recipes_advanced_information.xml", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("recipe_ingredients_version", version);
            editor.putString("recipe_ingredients", Base64.encodeToString(encoded.getBytes(), Base64.DEFAULT));
            // If the synchronous commit reports failure, apply queues the same edits to be written
            // asynchronously.
            if (!editor.commit())
                editor.apply();
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
    }

    public void setAdvised(NutrientRecommendation advised) {
        this.advised = advised;
    }

    /**
     * A missing entry makes getString return null, and Base64.decode then throws. That failure,
     * like a decode or JSON error, is caught and yields NutrientRecommendation(true), which stays
     * cached in the field until it is replaced.
     */
    public NutrientRecommendation getAdvised() {
        if (advised == null) {
            try {
                SharedPreferences prefs = getSharedPreferences("com.elvivex.veganizeit.shared_user_data.xml", MODE_PRIVATE);
                String encoded = prefs.getString("uadvised", null);
                String decoded = new String(Base64.decode(encoded, Base64.DEFAULT));
                advised = new NutrientRecommendation(new JSONObject(decoded));
            } catch (Exception e) {
                advised = new NutrientRecommendation(true);
            }
        }
        return advised;
    }

    /**
     * The in-memory fields are cleared, so the getters read preferences again. The stored user
     * data and the sign-up details are cleared with them.
     */
    public void clearUserData() {
        // Only the user objects are reset. Ingredients, the cached recipe, the recipe pager and
        // the listeners keep their state.
        userContent = null;
        userPrivate = null;
        userPublic = null;
        userTopics = null;
        session = null;
        accountStore = null;
        advised = null;

        SharedPreferences prefs = getSharedPreferences("com.elvivex.veganizeit.shared_user_data.xml", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        // After the clear this is the only entry left in shared_user_data.xml, and getUserPrivate
        // falls back to UserDetails(true) when it cannot decode or parse a stored value.
        editor.putString("uprivate", "-1");
        if(!editor.commit())
            editor.apply();
        // The sign-up preferences are cleared with a synchronous commit whose result is ignored.
        getSharedPreferences("com.elvivex.veganizeit.shared_create_user.xml", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Built from the current FirebaseUser, which can be null when nobody is signed in.
     */
    public UserStatistics getAccountStore() {
        if (accountStore == null)
            accountStore = new UserStatistics(this, FirebaseAuth.getInstance().getCurrentUser());
        return accountStore;
    }

    /**
     * Caches the object and persists it at once through its own saveClass for the current user,
     * unlike the user-detail setters, which wait for a save method.
     */
    public void setAccountStore(UserStatistics accountStore) {
        this.accountStore = accountStore;
        this.accountStore.saveClass(this, FirebaseAuth.getInstance().getCurrentUser());
    }

    public GeoTag getSession() {
        if (session == null)
            session = new GeoTag(this);
        return session;
    }

    /**
     * A null argument is ignored, so a cached session cannot be cleared through this setter.
     */
    public void setSession(GeoTag session) {
        if (session != null) {
            this.session = session;
            this.session.saveClass(this);
        }
    }

    public void setUserTopics(NotificationSettings userTopics) {
        this.userTopics = userTopics;
    }

    /**
     * Reads the uprivate entry. A missing, undecodable or unparsable value falls back to
     * UserDetails(true).
     */
    public UserDetails getUserPrivate() {
        if (userPrivate == null) {
            try {
                SharedPreferences prefs = getSharedPreferences("com.elvivex.veganizeit.shared_user_data.xml", MODE_PRIVATE);
                String encoded = prefs.getString("uprivate", null);
                String decoded = new String(Base64.decode(encoded, Base64.DEFAULT));
                userPrivate = new UserDetails(decoded);
            } catch (Exception e) {
                userPrivate = new UserDetails(true);
            }
        }
        return userPrivate;
    }

    public void setUserPrivate(UserDetails userPrivate) {
        this.userPrivate = userPrivate;
    }

    /**
     * Same lazy pattern for upublic, falling back to the no-argument UserProfile when reading
     * fails.
     */
    public UserProfile getUserPublic() {
        if (userPublic == null) {
            try {
                SharedPreferences prefs = getSharedPreferences("com.elvivex.veganizeit.shared_user_data.xml", MODE_PRIVATE);
                String encoded = prefs.getString("upublic", null);
                String decoded = new String(Base64.decode(encoded, Base64.DEFAULT));
                userPublic = new UserProfile(decoded);
            } catch (Exception e) {
                userPublic = new UserProfile();
            }
        }
        return userPublic;
    }

    public void setUserPublic(UserProfile userPublic) {
        this.userPublic = userPublic;
    }

    /**
     * Reads the utopics entry and falls back to NotificationSettings(true) when reading fails.
     */
    public NotificationSettings getUserTopics() {
        if (userTopics == null) {
            try {
                SharedPreferences prefs = getSharedPreferences("com.elvivex.veganizeit.shared_user_data.xml", MODE_PRIVATE);
                String encoded = prefs.getString("utopics", null);
                String decoded = new String(Base64.decode(encoded, Base64.DEFAULT));
                userTopics = new NotificationSettings(decoded);
            } catch (Exception e) {
                userTopics = new NotificationSettings(true);
            }
        }
        return userTopics;
    }

    /**
     * Reads the ucontent entry and falls back to PurchaseSet(true) when reading fails.
     */
    public PurchaseSet getUserContent() {
        if (userContent == null) {
            try {
                SharedPreferences prefs = getSharedPreferences("com.elvivex.veganizeit.shared_user_data.xml", MODE_PRIVATE);
                String encoded = prefs.getString("ucontent", null);
                String decoded = new String(Base64.decode(encoded, Base64.DEFAULT));
                userContent = new PurchaseSet(decoded);
            } catch (Exception e) {
                userContent = new PurchaseSet(true);
            }
        }
        return userContent;
    }

    public void setUserContent(PurchaseSet userContent) {
        this.userContent = userContent;
    }

    /**
     * Does nothing until startPrivateRecipes has created the pager, so a listener set before that
     * is dropped.
     */
    public void setPagedQueryListener(PagedQueryList.PagedQueryListener listener) {
        if (recipesPager != null)
            recipesPager.setListener(listener);
    }

    public void attachProfileListener() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // The reference is created per signed-in user and reused by syncPublicProfile and
        // detachProfileListener.
        if (user != null && !user.isAnonymous()) {
            updateProfileReference(user);
            profileReference.addValueEventListener(profileListener);
        }
    }

    /**
     * Keeps the existing reference when its key already equals the user's uid. Otherwise the
     * shared listener is removed from the old reference before the field is replaced, so it does
     * not keep firing for the previous user.
     */
    private void updateProfileReference(FirebaseUser user) {
        if (profileReference != null && user.getUid().equals(profileReference.getKey()))
            return;
        if (profileReference != null)
            profileReference.removeEventListener(profileListener);
        profileReference = FirebaseDatabase.getInstance().getReference("userspublic").child(user.getUid());
    }

    /**
     * Persists four user objects plus the uid, each Base64-encoded, in one commit. The advised
     * recommendation is saved separately by saveAdvised.
     */
    public void saveUserData(String uid) {
        // If any of the four objects was never loaded or set, nothing is written, so callers
        // should use the getters or setters first.
        if (userContent == null || userPrivate == null || userPublic == null || userTopics == null)
            return;

        String contentData = userContent.toString();
        String privateData = userPrivate.toString();
        String publicData = userPublic.toString();
        String topicsData = userTopics.toString();

        SharedPreferences prefs = getSharedPreferences("com.elvivex.veganizeit.shared_user_data.xml", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ucontent", Base64.encodeToString(contentData.getBytes(), Base64.DEFAULT));
        editor.putString("uprivate", Base64.encodeToString(privateData.getBytes(), Base64.DEFAULT));
        editor.putString("upublic", Base64.encodeToString(publicData.getBytes(), Base64.DEFAULT));
        editor.putString("utopics", Base64.encodeToString(topicsData.getBytes(), Base64.DEFAULT));
        editor.putString("uid", Base64.encodeToString(uid.getBytes(), Base64.DEFAULT));
        if (!editor.commit())
            editor.apply();
    }

    /**
     * Applies a remote change to the public profile in memory and in preferences. Passing false
     * keeps the update from being pushed back to the database as a new transaction.
     */
    private ValueEventListener profileListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // A missing node or a value that does not map to UserProfile leaves the local copy
            // unchanged.
            if (dataSnapshot.exists()) {
                UserProfile userProfile = dataSnapshot.getValue(UserProfile.class);
                if (userProfile == null)
                    return;
                setUserPublic(userProfile);
                syncPublicProfile(false);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    public void detachProfileListener() {
        if (profileReference != null)
            profileReference.removeEventListener(profileListener);
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    public boolean isNeedsRefresh() {
        return needsRefresh;
    }

    /**
     * Requires userTopics to be non-null, so call getUserTopics or setUserTopics first. The same
     * holds for the field used by each single-object save below.
     */
    public void saveUserTopics() {
        String topicsData = userTopics.toString();
        SharedPreferences prefs = getSharedPreferences("com.elvivex.veganizeit.shared_user_data.xml", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("utopics", Base64.encodeToString(topicsData.getBytes(), Base64.DEFAULT));
        if (!editor.commit())
            editor.apply();
    }

    public void saveUserContent() {
        String contentData = userContent.toString();
        SharedPreferences prefs = getSharedPreferences("com.elvivex.veganizeit.shared_user_data.xml", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ucontent", Base64.encodeToString(contentData.getBytes(), Base64.DEFAULT));
        if (!editor.commit())
            editor.apply();
    }

    /**
     * A JSONException stores an encoded "-1", which getAdvised cannot parse as a JSON object, so
     * the next load from preferences returns default recommendations.
     */
    public void saveAdvised() {
        String contentData;
        try {
            contentData = advised.toJSON().toString();
        } catch (JSONException e) {
            contentData = "-1";
        }
        SharedPreferences prefs = getSharedPreferences("com.elvivex.veganizeit.shared_user_data.xml", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("uadvised", Base64.encodeToString(contentData.getBytes(), Base64.DEFAULT));
        if (!editor.commit())
            editor.apply();
    }

    public void saveUserPrivate() {
        String privateData = userPrivate.toString();
        SharedPreferences prefs = getSharedPreferences("com.elvivex.veganizeit.shared_user_data.xml", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("uprivate", Base64.encodeToString(privateData.getBytes(), Base64.DEFAULT));
        if (!editor.commit())
            editor.apply();
    }

    /**
     * Always writes the public profile to preferences. The cloud write runs only when syncToCloud
     * is true and the signed-in user is neither null nor anonymous.
     */
    public void syncPublicProfile(boolean syncToCloud) {
        String publicData = userPublic.toString();
        SharedPreferences prefs = getSharedPreferences("com.elvivex.veganizeit.shared_user_data.xml", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("upublic", Base64.encodeToString(publicData.getBytes(), Base64.DEFAULT));
        if (!editor.commit())
            editor.apply();

        if (syncToCloud) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            if (user == null || user.isAnonymous())
                return;

            updateProfileReference(user);

            // Runs as a transaction so the merge is applied to the latest server value of the
            // node.
            profileReference.runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    // Set value and report transaction success
                    UserProfile userProfile = mutableData.getValue(UserProfile.class);
                    // An absent node receives the whole local profile.
                    if (userProfile == null) {
                        mutableData.setValue(userPublic);
                    } else {
                        // Only these four fields are copied onto the server's copy, so any other
                        // fields already on the node are kept.
                        userProfile.nickname = userPublic.nickname;
                        userProfile.photoUrl = userPublic.photoUrl;
                        userProfile.description = userPublic.description;
                        userProfile.profileimageversion = userPublic.profileimageversion;
                        mutableData.setValue(userProfile);
                    }
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                    // Failures are only logged, and the local preference copy written above stays
                    // as it is.
                    if (databaseError != null)
                        Crashlytics.log(databaseError.getMessage());
                }
            });
        }
    }

    /**
     * Receives snapshots from the query registered by uploadIngredientsVersion and hands each one
     * to handleIngredientsUpdate.
     */
    EventListener<QuerySnapshot> recipesListener = new EventListener<QuerySnapshot>() {
        @Override
        public void onEvent(QuerySnapshot value, FirebaseFirestoreException e) {
            handleIngredientsUpdate(value, e);
        }
    };

    /**
     * Merges every document of a snapshot into the ingredient map under its document id and then
     * persists the map with the highest version seen. For example, documents with versions 3 and 7
     * store version 7. An error is only logged, and an empty snapshot returns early, so the stored
     * version stays unchanged.
     */
    private void handleIngredientsUpdate(QuerySnapshot value, FirebaseFirestoreException e) {
        if (e != null) {
            Crashlytics.logException(e);
            return;
        }

        if (value.isEmpty())
            return;

        long version = 0;

        // ingredients must already be non-null here, which onCreate guarantees in the main
        // process.
        for (DocumentSnapshot snapshot : value) {
            String key = snapshot.getId();
            FoodItem FoodItem = snapshot.toObject(FoodItem.class);

            if (FoodItem.getVersion() > version)
                version = FoodItem.getVersion();

            putIngredient(FoodItem, key);
        }

        saveIngredientsVersion(version);
    }

    public void putIngredient(FoodItem FoodItem, String key) {
        ingredients.put(key, FoodItem);
    }

    /**
     * Loads the map from preferences when it is null or empty, then looks the key up, returning
     * null for an unknown key.
     */
    public FoodItem getIngredient(String ingredientKey) {
        // On load the highest item version is written back by saveIngredientsVersion, which also
        // re-encodes the map just read.
        if (ingredients == null || ingredients.isEmpty()) {
            ingredients = new HashMap<>();
            SharedPreferences prefs = getSharedPreferences("com.elvivex.veganizeit.shared_recipes_advanced_information.xml", MODE_PRIVATE);
            String encoded = prefs.getString("recipe_ingredients", null);

            if (encoded == null) {
                ingredients = new HashMap<>();
            } else {
                String decoded = new String(Base64.decode(encoded, Base64.DEFAULT));
                JSONObject json;
                try {
                    json = new JSONObject(decoded);
                    Iterator it = json.keys();
                    long version = 0;
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        FoodItem FoodItem = new FoodItem(json.getJSONObject(key));
                        if (FoodItem.getVersion() > version)
                            version = FoodItem.getVersion();
                        putIngredient(FoodItem, key);
                    }
                    saveIngredientsVersion(version);
                } catch (JSONException e1) {
                    // A parse failure resets the map, including any items already added in the
                    // loop, so the lookup below finds nothing.
                    ingredients = new HashMap<>();
                }
            }
        }

        if (ingredients.containsKey(ingredientKey))
            return ingredients.get(ingredientKey);

        return null;
    }

    public void removeIngredientsListener() {
        if (ingredientsRegistration != null)
            ingredientsRegistration.remove();
    }

    /**
     * Returns the live map, not a copy, after the same lazy load from preferences, so changes made
     * by callers alter the cached catalogue.
     */
    public Map<String, FoodItem> getIngredients() {
        if (ingredients == null || ingredients.isEmpty()) {
            ingredients = new HashMap<>();
            SharedPreferences prefs = getSharedPreferences("com.elvivex.veganizeit.shared_recipes_advanced_information.xml", MODE_PRIVATE);
            String encoded = prefs.getString("recipe_ingredients", null);

            if (encoded == null) {
                ingredients = new HashMap<>();
            } else {
                String decoded = new String(Base64.decode(encoded, Base64.DEFAULT));
                JSONObject json;
                try {
                    json = new JSONObject(decoded);
                    Iterator it = json.keys();
                    long version = 0;
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        FoodItem FoodItem = new FoodItem(json.getJSONObject(key));
                        if (FoodItem.getVersion() > version)
                            version = FoodItem.getVersion();
                        putIngredient(FoodItem, key);
                    }
                    saveIngredientsVersion(version);
                } catch (JSONException e) {
                    ingredients = new HashMap<>();
                }
            }
        }

        return ingredients;
    }

    /**
     * Returns a new list, so callers may change it without touching the map. Its order follows the
     * HashMap and is not stable.
     */
    public ArrayList<FoodItem> getIngredientList() {

        if (ingredients == null || ingredients.isEmpty()) {
            ingredients = new HashMap<>();
            SharedPreferences prefs = getSharedPreferences("com.elvivex.veganizeit.shared_recipes_advanced_information.xml", MODE_PRIVATE);
            String encoded = prefs.getString("recipe_ingredients", null);

            if (encoded == null) {
                ingredients = new HashMap<>();
            } else {
                String decoded = new String(Base64.decode(encoded, Base64.DEFAULT));
                JSONObject json;
                try {
                    json = new JSONObject(decoded);
                    Iterator it = json.keys();
                    long version = 0;
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        FoodItem FoodItem = new FoodItem(json.getJSONObject(key));
                        if (FoodItem.getVersion() > version)
                            version = FoodItem.getVersion();
                        putIngredient(FoodItem, key);
                    }
                    saveIngredientsVersion(version);
                } catch (JSONException e) {
                    ingredients = new HashMap<>();
                }
            }
        }
        return new ArrayList<>(ingredients.values());
    }

    /**
     * getCachedRecipe parses this string as a JSONObject. If parsing fails, it returns a blank
     * FullRecipe. Unlike the user data, the string is not Base64-encoded.
     */
    public void setCachedRecipe(FullRecipe recipe) {
        this.cachedRecipe = recipe;
        SharedPreferences settings = getSharedPreferences("com.elvivex.veganizeit.shared_recipes_advanced_information.xml", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("recipe_cached", cachedRecipe.toString());
        if (!editor.commit())
            editor.apply();
    }

    public boolean isRecipesListening() {
        return recipesListening;
    }

    public void setCurrentRecipe(Recipe recipe, String uid) {
        this.currentRecipeState = recipe;
        this.ownerUid = uid;
    }

    public String getOwnerUid() {
        return ownerUid;
    }

    public Recipe getCurrentRecipeState() {
        if (currentRecipeState == null)
            currentRecipeState = new Recipe(true);
        return currentRecipeState;
    }

    /**
     * Returns null when no recipe has been cached. Unparsable stored JSON yields an empty
     * FullRecipe instead.
     */
    public FullRecipe getCachedRecipe() {
        if (cachedRecipe == null) {
            SharedPreferences settings = getSharedPreferences("com.elvivex.veganizeit.shared_recipes_advanced_information.xml", MODE_PRIVATE);
            String recipeString = settings.getString("recipe_cached", null);
            if (recipeString != null) {
                try {
                    cachedRecipe = new FullRecipe(new JSONObject(recipeString));
                } catch (JSONException e) {
                    cachedRecipe = new FullRecipe();
                }
            }
        }
        return cachedRecipe;
    }

    /**
     * Without a signed-in user this does nothing, so the pager stays null and the recipe accessors
     * return empty results.
     */
    public void startPrivateRecipes() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            // Path privaterecipes/<uid>/recipes, ordered newest first by timestamp.
            recipesQuery = FirebaseFirestore.getInstance().collection("privaterecipes").document(user.getUid()).collection("recipes").orderBy("timestamp", Query.Direction.DESCENDING);
            // Pages are requested 20 documents at a time. A new pager replaces any earlier one
            // without stopping it here.
            recipesPager = new PagedQueryList<>(recipesQuery, 20, Recipe.class);
            recipesListening = true;
        }
    }

    /**
     * Reuses the query of the last startPrivateRecipes call, so it keeps the uid that was signed
     * in then.
     */
    public void restartPrivateRecipes() {
        if (recipesPager != null)
            recipesPager.restart(recipesQuery);
    }

    public List<DocumentSnapshot> getRecipeDocuments() {
        if (recipesPager != null)
            return recipesPager.getDocuments();
        return new ArrayList<>();
    }

    public Recipe getRecipeById(String currentRecipeId) {
        if (recipesPager != null)
            return recipesPager.getItemByKey(currentRecipeId);
        return null;
    }

    /**
     * Converts each loaded document and keeps those whose state is at least the threshold. For
     * example, a threshold of 2 keeps states 2 and 3 and drops 1. Only documents the pager has
     * already loaded are checked.
     */
    public List<DocumentSnapshot> getRecipesAtLeastState(int state) {
        List<DocumentSnapshot> finalList = new ArrayList<>();
        if (recipesPager != null) {
            List<DocumentSnapshot> recipes = recipesPager.getDocuments();
            for (DocumentSnapshot recipe : recipes) {
                Recipe profile = recipe.toObject(Recipe.class);
                if (profile.getState() >= state)
                    finalList.add(recipe);
            }
        }
        return finalList;
    }

    /**
     * Listens for ingredient documents newer than the given version. For example, version 7
     * queries version >= 8. The new registration replaces the field, so only the latest one can be
     * removed by removeIngredientsListener.
     */
    public void uploadIngredientsVersion(long version) {
        ingredientsRegistration = FirebaseFirestore.getInstance()
                .collection("ingredients")
                .whereGreaterThanOrEqualTo("version", version + 1)
                .addSnapshotListener(recipesListener);
    }

    public void stopRecipes() {
        if (recipesPager != null)
            recipesPager.stop();
    }

    public void setLocale(String locale) {
        ThisApp.locale = locale;
    }

    /**
     * Resolves the static locale. default_locale defaults to true, so unless it is false and
     * locale_value is non-empty, the device locale is used. For example, false with "de" selects
     * "de".
     */
    public void loadLocale() {
        SharedPreferences prefs = getSharedPreferences("com.elvivex.veganizeit.shared_locale.xml", MODE_PRIVATE);

        boolean defaultlocale = prefs.getBoolean("default_locale", true);
        String locale = prefs.getString("locale_value", null);

        String localedevice = prefs.getString("locale_device", null);
        // The stored device locale is refreshed whenever it differs, ignoring case, from the
        // current device locale.
        if (localedevice == null || !localedevice.equalsIgnoreCase(AppUtils.getDeviceLocale(this))) {
            localedevice = AppUtils.getDeviceLocale(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("locale_device", localedevice);
            if (!editor.commit())
                editor.apply();
        }

        if (defaultlocale || locale == null || locale.isEmpty())
            ThisApp.locale = localedevice;
        else
            ThisApp.locale = locale;
    }

    /**
     * The preference read runs only while the static field is null, so later calls skip it until
     * setLocale or loadLocale changes the value.
     */
    public String getLocale() {
        if (locale == null) {
            SharedPreferences prefs = getSharedPreferences("com.elvivex.veganizeit.shared_locale.xml", MODE_PRIVATE);

            boolean defaultlocale = prefs.getBoolean("default_locale", true);
            String locale = prefs.getString("locale_value", null);

            String localedevice = prefs.getString("locale_device", null);
            if (localedevice == null || !localedevice.equalsIgnoreCase(AppUtils.getDeviceLocale(this))) {
                localedevice = AppUtils.getDeviceLocale(this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("locale_device", localedevice);
                if (!editor.commit())
                    editor.apply();
            }

            if (defaultlocale || locale == null || locale.isEmpty())
                ThisApp.locale = localedevice;
            else
                ThisApp.locale = locale;
        }

        return locale;
    }

    public void setProfileLoaded(boolean profileLoaded) {
        this.profileLoaded = profileLoaded;
    }

    public boolean isProfileLoaded() {
        return profileLoaded;
    }

    /**
     * Scans the map with FoodItem.equals and returns the key of the first match in HashMap order,
     * or null when nothing matches or the map could not be loaded.
     */
    public String findIngredientKey(FoodItem food) {
        if (ingredients == null || ingredients.isEmpty()) {
            ingredients = new HashMap<>();
            SharedPreferences prefs = getSharedPreferences("com.elvivex.veganizeit.shared_recipes_advanced_information.xml", MODE_PRIVATE);
            String encoded = prefs.getString("recipe_ingredients", null);

            if (encoded == null) {
                ingredients = new HashMap<>();
            } else {
                String decoded = new String(Base64.decode(encoded, Base64.DEFAULT));
                JSONObject json;
                try {
                    json = new JSONObject(decoded);
                    Iterator it = json.keys();
                    long version = 0;
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        FoodItem FoodItem = new FoodItem(json.getJSONObject(key));
                        if (FoodItem.getVersion() > version)
                            version = FoodItem.getVersion();
                        putIngredient(FoodItem, key);
                    }
                    saveIngredientsVersion(version);
                } catch (JSONException e1) {
                    ingredients = new HashMap<>();
                }
            }
        }

        for (String ingredientKey : ingredients.keySet()) {
            FoodItem FoodItem = ingredients.get(ingredientKey);

            if (FoodItem.equals(food)) {
                return ingredientKey;
            }
        }

        return null;
    }

    /**
     * Checks only the in-memory map and, unlike the accessors above, never loads from preferences.
     */
    public boolean hasIngredients() {
        return ingredients != null && !ingredients.isEmpty();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The LeakCanary analysis process returns here, leaving refWatcher and ingredients null,
        // so none of this setup runs in that process.
        if (LeakCanary.isInAnalyzerProcess(this))
            return;
        refWatcher = LeakCanary.install(this);

        ingredients = new HashMap<>();
        recipesListening = false;

        // Firestore settings have to be applied before the instance is used for anything else,
        // which is why this runs during application start.
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(false)
                .build();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.setFirestoreSettings(settings);

        // Starts counting started activities, which drives the background release of listeners and
        // their later reattachment.
        registerActivityLifecycleCallbacks(new ActivityTracker());

        needsRefresh = false;
        profileLoaded = false;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the device locale from AppUtils, not the stored preference
        // read by getLocale.
        super.attachBaseContext(LocaleHelper.applyLocale(base, AppUtils.getDeviceLocale(this)));
    }

    /**
     * Android calls onTerminate only in emulated processes, so on devices the same release happens
     * through ActivityTracker's delayed task.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        // Stops the latest recipes feed, the private recipe pager and the ingredient listener. The
        // profile listener is not detached here.
        LatestRecipesFeed.clearInstance();
        stopRecipes();
        removeIngredientsListener();
    }

    /**
     * Lifecycle callbacks run on the main thread, which keeps startedCount consistent without
     * locking.
     */
    private class ActivityTracker implements ActivityLifecycleCallbacks {

        /**
         * The number of activities started and not yet stopped, where 0 means the app is in the
         * background.
         */
        private int startedCount;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        /**
         * Reattaches the profile listener only when the first activity starts after the timeout
         * has released it. needsRefresh is not reset here.
         */
        @Override
        public void onActivityStarted(Activity activity) {
            if (startedCount == 0 && needsRefresh)
                attachProfileListener();
            startedCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        /**
         * Every drop to zero posts its own delayed task on the main thread's looper, so several
         * may be pending at once.
         */
        @Override
        public void onActivityStopped(Activity activity) {
            startedCount--;
            if (startedCount == 0) {
                // Release listeners once the app has stayed in the background for 20 minutes
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The count is checked again when the task runs, so an app that came back
                        // to the foreground in the meantime keeps its listeners.
                        if (startedCount == 0) {
                            LatestRecipesFeed.clearInstance();
                            stopRecipes();
                            removeIngredientsListener();
                            detachProfileListener();
                            // Flags the release so that the next first activity start calls
                            // attachProfileListener.
                            needsRefresh = true;
                        }
                    }
                }, 1200000);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
