/*
 * Keeps one shared cache of a thumbnail string per recipe category, fills it with asynchronous
 * Firestore queries on the "recipeslight" collection, and pushes the results to a single
 * registered ThumbnailListener. Callers get the shared object through getInstance and then call
 * setListener. That call either replays cached thumbnails or starts queries, depending on how long
 * ago lastLoadTime was set. releaseListener detaches the listener and leaves the cache alone. Each
 * category query takes a random end of the ordering by that category's field and one of the first
 * two results. Completion callbacks later write the cache field and notify whatever listener is
 * set at that moment.
 */
package com.elvivex.veganizeit.categories;

import com.elvivex.veganizeit.model.RecipeData;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Calendar;
import java.util.Random;

/**
 * Only getInstance can create it, because the constructor is private, so every caller shares one
 * cache, one lastLoadTime and one listener slot.
 */
public class CategoryThumbnailLoader {
    /**
     * Has one callback per category. Each receives exactly what RecipeData.getThumbnail returned
     * for the picked recipe. It fires either at once from the cache inside setListener or later,
     * when that category's query completes.
     */
    public interface ThumbnailListener {
        void onBreakfastThumbnail(String thumbnailUrl);
        void onStarterThumbnail(String thumbnailUrl);
        void onSaladThumbnail(String thumbnailUrl);
        void onSoupThumbnail(String thumbnailUrl);
        void onAppetizerThumbnail(String thumbnailUrl);
        void onMainDishThumbnail(String thumbnailUrl);
        void onDessertThumbnail(String thumbnailUrl);
        void onSnackThumbnail(String thumbnailUrl);
        void onDrinkThumbnail(String thumbnailUrl);
        void onSmoothieThumbnail(String thumbnailUrl);
        void onLowCaloriesThumbnail(String thumbnailUrl);
        void onGlutenFreeThumbnail(String thumbnailUrl);
        void onSoyFreeThumbnail(String thumbnailUrl);
        void onGrainFreeThumbnail(String thumbnailUrl);
    }

    /**
     * Created lazily on first use; getInstance and releaseListener both hold the class lock while
     * touching it.
     */
    private static CategoryThumbnailLoader instance = null;
    // After this time all thumbnails are fetched again
    private final static long THUMBNAIL_LOAD_THRESHOLD = 1000L * 60 * 30;
    /**
     * Milliseconds at which setListener last started a query. It starts at 0, so on the first
     * setListener call the elapsed time equals the current epoch milliseconds, far above the
     * 30-minute threshold, and every category is loaded.
     */
    private long lastLoadTime;

    /**
     * Cached thumbnail per category. Empty means not loaded yet, and setListener also treats null
     * that way. A failed, empty or too-short query result leaves the previous value in place, so
     * an older thumbnail survives a failed refresh.
     */
    private String breakfastThumbnail = "";
    private String starterThumbnail = "";
    private String saladThumbnail = "";
    private String soupThumbnail = "";
    private String appetizerThumbnail = "";
    private String mainDishThumbnail = "";
    private String dessertThumbnail = "";
    private String snackThumbnail = "";
    private String drinkThumbnail = "";
    private String smoothieThumbnail = "";
    private String lowCaloriesThumbnail = "";
    private String glutenFreeThumbnail = "";
    private String soyFreeThumbnail = "";
    private String grainFreeThumbnail = "";

    /**
     * Single receiver of callbacks, replaced by each setListener call. Query callbacks read this
     * field when they finish, so results of queries started for an earlier listener go to the
     * current one, or only into the cache when it is null.
     */
    private ThumbnailListener listener;

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private CategoryThumbnailLoader() {
    }

    /**
     * Creates the object on the first call. Synchronized so that two threads calling at once
     * cannot each build their own copy and split the cache.
     */
    public synchronized static CategoryThumbnailLoader getInstance() {
        if (instance == null) {
            instance = new CategoryThumbnailLoader();
        }
        return instance;
    }

    /**
     * Static, so callers can detach without creating the object. It clears only the listener and
     * keeps the cached thumbnails and lastLoadTime, so a later setListener within 30 minutes
     * replays the cache. Queries still in flight keep filling the cache but notify no one.
     */
    public synchronized static void releaseListener() {
        if (instance != null) {
            instance.listener = null;
        }
    }

    /**
     * Starts all fourteen category queries back to back without waiting. Each completes on its
     * own, so callbacks arrive in the order the server answers, not in this call order.
     */
    private void loadAllThumbnails() {
        loadBreakfastThumbnail();
        loadStarterThumbnail();
        loadSaladThumbnail();
        loadSoupThumbnail();
        loadAppetizerThumbnail();
        loadMainDishThumbnail();
        loadDessertThumbnail();
        loadSnackThumbnail();
        loadDrinkThumbnail();
        loadSmoothieThumbnail();
        loadLowCaloriesThumbnail();
        loadGlutenFreeThumbnail();
        loadSoyFreeThumbnail();
        loadGrainFreeThumbnail();
    }

    /**
     * Asks Firestore for up to two breakfast recipes at a random end of the ordering by their
     * breakfast value, then caches the thumbnail of one of them. Each load method below follows
     * these steps with its own category field, cache field and callback.
     */
    private void loadBreakfastThumbnail() {
        // nextInt(101) yields 0 to 100, and 50 to 100 covers 51 of those 101 values, so DESCENDING
        // is picked slightly more often than ASCENDING.
        Query.Direction direction = new Random().nextInt(101) >= 50 ? Query.Direction.DESCENDING : Query.Direction.ASCENDING;
        // Drawn independently of the direction, so the four combinations pick the first or second
        // document from either the lowest or the highest values. For example, DESCENDING with
        // index 1 takes the recipe with the second highest breakfast value. It is final because
        // the callback reads it.
        final int index = new Random().nextInt(101) >= 50 ? 1 : 0;
        // The >= 0 filter keeps only documents whose breakfast field holds a number of at least 0.
        // Firestore requires the first orderBy to use the same field as that inequality. limit(2)
        // keeps at most two results, which index 0 or 1 then chooses between.
        FirebaseFirestore.getInstance()
                .collection("recipeslight")
                .whereGreaterThanOrEqualTo("categories.breakfast", 0)
                .orderBy("categories.breakfast", direction)
                .limit(2)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        // Completion listeners added without an executor run on the main thread,
                        // so the cache write and the listener call happen there.
                        if (task.isSuccessful()) {
                            QuerySnapshot querySnapshot = task.getResult();
                            // Guards against fewer results than the chosen index. If only one
                            // breakfast recipe matches and index is 1, size 1 is not above 1, and
                            // nothing is cached or reported for this load.
                            if (querySnapshot != null && !querySnapshot.isEmpty() && querySnapshot.size() > index) {
                                // Maps the chosen document onto RecipeData; a null mapping leaves
                                // the cache untouched.
                                RecipeData recipe = querySnapshot.getDocuments().get(index).toObject(RecipeData.class);
                                if (recipe != null) {
                                    // Stored even when no listener is set, so a later setListener
                                    // can replay it without a query.
                                    breakfastThumbnail = recipe.getThumbnail();
                                    // Reads the field at completion time, so a listener released
                                    // in the meantime gets nothing.
                                    if (listener != null) {
                                        listener.onBreakfastThumbnail(breakfastThumbnail);
                                    }
                                }
                            }
                        }
                        else {
                            // Only a failed query is reported. A successful but empty result
                            // passes silently. In both cases the earlier cached value stays, so an
                            // empty one triggers another query on the next setListener.
                            Crashlytics.logException(task.getException());
                        }
                    }
                });
    }

    /**
     * Starter counterpart of loadBreakfastThumbnail, querying categories.starter and filling
     * starterThumbnail.
     */
    private void loadStarterThumbnail() {
        // Each call builds new Random objects, so the starter pick is independent of every other
        // category's pick.
        Query.Direction direction = new Random().nextInt(101) >= 50 ? Query.Direction.DESCENDING : Query.Direction.ASCENDING;
        final int index = new Random().nextInt(101) >= 50 ? 1 : 0;
        FirebaseFirestore.getInstance()
                .collection("recipeslight")
                .whereGreaterThanOrEqualTo("categories.starter", 0)
                .orderBy("categories.starter", direction)
                .limit(2)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            QuerySnapshot querySnapshot = task.getResult();
                            // One matching starter recipe combined with index 1 produces no update
                            // and no callback.
                            if (querySnapshot != null && !querySnapshot.isEmpty() && querySnapshot.size() > index) {
                                RecipeData recipe = querySnapshot.getDocuments().get(index).toObject(RecipeData.class);
                                if (recipe != null) {
                                    starterThumbnail = recipe.getThumbnail();
                                    if (listener != null) {
                                        listener.onStarterThumbnail(starterThumbnail);
                                    }
                                }
                            }
                        }
                        else {
                            // Failures are logged, and starterThumbnail keeps whatever it held
                            // before.
                            Crashlytics.logException(task.getException());
                        }
                    }
                });
    }

    /**
     * Salad counterpart, querying categories.salad and filling saladThumbnail.
     */
    private void loadSaladThumbnail() {
        Query.Direction direction = new Random().nextInt(101) >= 50 ? Query.Direction.DESCENDING : Query.Direction.ASCENDING;
        final int index = new Random().nextInt(101) >= 50 ? 1 : 0;
        FirebaseFirestore.getInstance()
                .collection("recipeslight")
                .whereGreaterThanOrEqualTo("categories.salad", 0)
                .orderBy("categories.salad", direction)
                .limit(2)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            QuerySnapshot querySnapshot = task.getResult();
                            // With no salad recipe holding a number of at least 0, the snapshot is
                            // empty and saladThumbnail stays as it was.
                            if (querySnapshot != null && !querySnapshot.isEmpty() && querySnapshot.size() > index) {
                                RecipeData recipe = querySnapshot.getDocuments().get(index).toObject(RecipeData.class);
                                if (recipe != null) {
                                    saladThumbnail = recipe.getThumbnail();
                                    if (listener != null) {
                                        // Goes to the listener current at completion time, which
                                        // may differ from the one set when the query began.
                                        listener.onSaladThumbnail(saladThumbnail);
                                    }
                                }
                            }
                        }
                        else {
                            Crashlytics.logException(task.getException());
                        }
                    }
                });
    }

    /**
     * Soup counterpart, querying categories.soup and filling soupThumbnail.
     */
    private void loadSoupThumbnail() {
        Query.Direction direction = new Random().nextInt(101) >= 50 ? Query.Direction.DESCENDING : Query.Direction.ASCENDING;
        final int index = new Random().nextInt(101) >= 50 ? 1 : 0;
        FirebaseFirestore.getInstance()
                .collection("recipeslight")
                .whereGreaterThanOrEqualTo("categories.soup", 0)
                .orderBy("categories.soup", direction)
                .limit(2)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            QuerySnapshot querySnapshot = task.getResult();
                            // Requires more documents than the chosen index; with index 0 a single
                            // soup result is enough.
                            if (querySnapshot != null && !querySnapshot.isEmpty() && querySnapshot.size() > index) {
                                RecipeData recipe = querySnapshot.getDocuments().get(index).toObject(RecipeData.class);
                                if (recipe != null) {
                                    soupThumbnail = recipe.getThumbnail();
                                    if (listener != null) {
                                        listener.onSoupThumbnail(soupThumbnail);
                                    }
                                }
                            }
                        }
                        else {
                            // A failed soup query leaves soupThumbnail unchanged, so an empty
                            // value is retried on the next setListener.
                            Crashlytics.logException(task.getException());
                        }
                    }
                });
    }

    /**
     * Appetizer counterpart, querying categories.appetizer and filling appetizerThumbnail.
     */
    private void loadAppetizerThumbnail() {
        Query.Direction direction = new Random().nextInt(101) >= 50 ? Query.Direction.DESCENDING : Query.Direction.ASCENDING;
        final int index = new Random().nextInt(101) >= 50 ? 1 : 0;
        FirebaseFirestore.getInstance()
                .collection("recipeslight")
                .whereGreaterThanOrEqualTo("categories.appetizer", 0)
                .orderBy("categories.appetizer", direction)
                .limit(2)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            QuerySnapshot querySnapshot = task.getResult();
                            // Same size guard as breakfast; the index must fall inside the at most
                            // two returned documents.
                            if (querySnapshot != null && !querySnapshot.isEmpty() && querySnapshot.size() > index) {
                                RecipeData recipe = querySnapshot.getDocuments().get(index).toObject(RecipeData.class);
                                if (recipe != null) {
                                    // Written on the main thread, the same thread that runs the
                                    // other completion callbacks.
                                    appetizerThumbnail = recipe.getThumbnail();
                                    if (listener != null) {
                                        listener.onAppetizerThumbnail(appetizerThumbnail);
                                    }
                                }
                            }
                        }
                        else {
                            Crashlytics.logException(task.getException());
                        }
                    }
                });
    }

    /**
     * Main-dish counterpart, querying the field categories.maindish and filling mainDishThumbnail.
     */
    private void loadMainDishThumbnail() {
        Query.Direction direction = new Random().nextInt(101) >= 50 ? Query.Direction.DESCENDING : Query.Direction.ASCENDING;
        final int index = new Random().nextInt(101) >= 50 ? 1 : 0;
        FirebaseFirestore.getInstance()
                .collection("recipeslight")
                .whereGreaterThanOrEqualTo("categories.maindish", 0)
                .orderBy("categories.maindish", direction)
                .limit(2)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            QuerySnapshot querySnapshot = task.getResult();
                            // Nothing is cached unless the document at the chosen index exists.
                            if (querySnapshot != null && !querySnapshot.isEmpty() && querySnapshot.size() > index) {
                                RecipeData recipe = querySnapshot.getDocuments().get(index).toObject(RecipeData.class);
                                if (recipe != null) {
                                    mainDishThumbnail = recipe.getThumbnail();
                                    if (listener != null) {
                                        // Skipped after releaseListener, but mainDishThumbnail was
                                        // already updated for later replay.
                                        listener.onMainDishThumbnail(mainDishThumbnail);
                                    }
                                }
                            }
                        }
                        else {
                            Crashlytics.logException(task.getException());
                        }
                    }
                });
    }

    /**
     * Dessert counterpart, querying categories.dessert and filling dessertThumbnail.
     */
    private void loadDessertThumbnail() {
        Query.Direction direction = new Random().nextInt(101) >= 50 ? Query.Direction.DESCENDING : Query.Direction.ASCENDING;
        final int index = new Random().nextInt(101) >= 50 ? 1 : 0;
        FirebaseFirestore.getInstance()
                .collection("recipeslight")
                .whereGreaterThanOrEqualTo("categories.dessert", 0)
                .orderBy("categories.dessert", direction)
                .limit(2)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            QuerySnapshot querySnapshot = task.getResult();
                            // An empty or one-document result with index 1 leaves dessertThumbnail
                            // unchanged.
                            if (querySnapshot != null && !querySnapshot.isEmpty() && querySnapshot.size() > index) {
                                RecipeData recipe = querySnapshot.getDocuments().get(index).toObject(RecipeData.class);
                                if (recipe != null) {
                                    dessertThumbnail = recipe.getThumbnail();
                                    if (listener != null) {
                                        listener.onDessertThumbnail(dessertThumbnail);
                                    }
                                }
                            }
                        }
                        else {
                            // A failed query keeps the earlier dessertThumbnail.
                            Crashlytics.logException(task.getException());
                        }
                    }
                });
    }

    /**
     * Snack counterpart, querying categories.snack and filling snackThumbnail.
     */
    private void loadSnackThumbnail() {
        Query.Direction direction = new Random().nextInt(101) >= 50 ? Query.Direction.DESCENDING : Query.Direction.ASCENDING;
        final int index = new Random().nextInt(101) >= 50 ? 1 : 0;
        FirebaseFirestore.getInstance()
                .collection("recipeslight")
                .whereGreaterThanOrEqualTo("categories.snack", 0)
                .orderBy("categories.snack", direction)
                .limit(2)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            QuerySnapshot querySnapshot = task.getResult();
                            // The same size guard as the other categories protects the get(index)
                            // call below from a short list.
                            if (querySnapshot != null && !querySnapshot.isEmpty() && querySnapshot.size() > index) {
                                RecipeData recipe = querySnapshot.getDocuments().get(index).toObject(RecipeData.class);
                                if (recipe != null) {
                                    snackThumbnail = recipe.getThumbnail();
                                    if (listener != null) {
                                        // Notifies only while a listener is set.
                                        listener.onSnackThumbnail(snackThumbnail);
                                    }
                                }
                            }
                        }
                        else {
                            Crashlytics.logException(task.getException());
                        }
                    }
                });
    }

    /**
     * Drink counterpart, querying categories.drink and filling drinkThumbnail.
     */
    private void loadDrinkThumbnail() {
        Query.Direction direction = new Random().nextInt(101) >= 50 ? Query.Direction.DESCENDING : Query.Direction.ASCENDING;
        final int index = new Random().nextInt(101) >= 50 ? 1 : 0;
        FirebaseFirestore.getInstance()
                .collection("recipeslight")
                .whereGreaterThanOrEqualTo("categories.drink", 0)
                .orderBy("categories.drink", direction)
                .limit(2)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            QuerySnapshot querySnapshot = task.getResult();
                            // The chosen index must be below the number of returned drink
                            // documents.
                            if (querySnapshot != null && !querySnapshot.isEmpty() && querySnapshot.size() > index) {
                                RecipeData recipe = querySnapshot.getDocuments().get(index).toObject(RecipeData.class);
                                if (recipe != null) {
                                    drinkThumbnail = recipe.getThumbnail();
                                    if (listener != null) {
                                        listener.onDrinkThumbnail(drinkThumbnail);
                                    }
                                }
                            }
                        }
                        else {
                            // Failure is logged, and drinkThumbnail stays as it was.
                            Crashlytics.logException(task.getException());
                        }
                    }
                });
    }

    /**
     * Smoothie counterpart, querying categories.smoothie and filling smoothieThumbnail.
     */
    private void loadSmoothieThumbnail() {
        Query.Direction direction = new Random().nextInt(101) >= 50 ? Query.Direction.DESCENDING : Query.Direction.ASCENDING;
        final int index = new Random().nextInt(101) >= 50 ? 1 : 0;
        FirebaseFirestore.getInstance()
                .collection("recipeslight")
                .whereGreaterThanOrEqualTo("categories.smoothie", 0)
                .orderBy("categories.smoothie", direction)
                .limit(2)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            QuerySnapshot querySnapshot = task.getResult();
                            // Too few smoothie documents for the chosen index means no update this
                            // time.
                            if (querySnapshot != null && !querySnapshot.isEmpty() && querySnapshot.size() > index) {
                                RecipeData recipe = querySnapshot.getDocuments().get(index).toObject(RecipeData.class);
                                if (recipe != null) {
                                    smoothieThumbnail = recipe.getThumbnail();
                                    if (listener != null) {
                                        // Receives the value just cached, whatever getThumbnail
                                        // returned.
                                        listener.onSmoothieThumbnail(smoothieThumbnail);
                                    }
                                }
                            }
                        }
                        else {
                            Crashlytics.logException(task.getException());
                        }
                    }
                });
    }

    /**
     * Low-calorie counterpart, querying the field categories.lowcalories and filling
     * lowCaloriesThumbnail.
     */
    private void loadLowCaloriesThumbnail() {
        Query.Direction direction = new Random().nextInt(101) >= 50 ? Query.Direction.DESCENDING : Query.Direction.ASCENDING;
        final int index = new Random().nextInt(101) >= 50 ? 1 : 0;
        FirebaseFirestore.getInstance()
                .collection("recipeslight")
                .whereGreaterThanOrEqualTo("categories.lowcalories", 0)
                .orderBy("categories.lowcalories", direction)
                .limit(2)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            QuerySnapshot querySnapshot = task.getResult();
                            // The same guard as breakfast; a short or empty result changes
                            // nothing.
                            if (querySnapshot != null && !querySnapshot.isEmpty() && querySnapshot.size() > index) {
                                RecipeData recipe = querySnapshot.getDocuments().get(index).toObject(RecipeData.class);
                                if (recipe != null) {
                                    lowCaloriesThumbnail = recipe.getThumbnail();
                                    if (listener != null) {
                                        listener.onLowCaloriesThumbnail(lowCaloriesThumbnail);
                                    }
                                }
                            }
                        }
                        else {
                            // Failure is logged, and the earlier lowCaloriesThumbnail is kept.
                            Crashlytics.logException(task.getException());
                        }
                    }
                });
    }

    /**
     * Gluten-free counterpart, querying the field categories.glutenfree and filling
     * glutenFreeThumbnail.
     */
    private void loadGlutenFreeThumbnail() {
        Query.Direction direction = new Random().nextInt(101) >= 50 ? Query.Direction.DESCENDING : Query.Direction.ASCENDING;
        final int index = new Random().nextInt(101) >= 50 ? 1 : 0;
        FirebaseFirestore.getInstance()
                .collection("recipeslight")
                .whereGreaterThanOrEqualTo("categories.glutenfree", 0)
                .orderBy("categories.glutenfree", direction)
                .limit(2)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            QuerySnapshot querySnapshot = task.getResult();
                            // Needs more results than the chosen index before reading a document.
                            if (querySnapshot != null && !querySnapshot.isEmpty() && querySnapshot.size() > index) {
                                RecipeData recipe = querySnapshot.getDocuments().get(index).toObject(RecipeData.class);
                                if (recipe != null) {
                                    glutenFreeThumbnail = recipe.getThumbnail();
                                    if (listener != null) {
                                        // Notifies the listener set at completion time, if any.
                                        listener.onGlutenFreeThumbnail(glutenFreeThumbnail);
                                    }
                                }
                            }
                        }
                        else {
                            Crashlytics.logException(task.getException());
                        }
                    }
                });
    }

    /**
     * Soy-free counterpart, querying the field categories.soyfree and filling soyFreeThumbnail.
     */
    private void loadSoyFreeThumbnail() {
        Query.Direction direction = new Random().nextInt(101) >= 50 ? Query.Direction.DESCENDING : Query.Direction.ASCENDING;
        final int index = new Random().nextInt(101) >= 50 ? 1 : 0;
        FirebaseFirestore.getInstance()
                .collection("recipeslight")
                .whereGreaterThanOrEqualTo("categories.soyfree", 0)
                .orderBy("categories.soyfree", direction)
                .limit(2)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            QuerySnapshot querySnapshot = task.getResult();
                            // A result too short for the chosen index leaves soyFreeThumbnail
                            // untouched.
                            if (querySnapshot != null && !querySnapshot.isEmpty() && querySnapshot.size() > index) {
                                RecipeData recipe = querySnapshot.getDocuments().get(index).toObject(RecipeData.class);
                                if (recipe != null) {
                                    soyFreeThumbnail = recipe.getThumbnail();
                                    if (listener != null) {
                                        listener.onSoyFreeThumbnail(soyFreeThumbnail);
                                    }
                                }
                            }
                        }
                        else {
                            // Failure is logged, and the cached soy-free value is kept.
                            Crashlytics.logException(task.getException());
                        }
                    }
                });
    }

    /**
     * Grain-free counterpart, querying the field categories.grainfree and filling
     * grainFreeThumbnail.
     */
    private void loadGrainFreeThumbnail() {
        Query.Direction direction = new Random().nextInt(101) >= 50 ? Query.Direction.DESCENDING : Query.Direction.ASCENDING;
        final int index = new Random().nextInt(101) >= 50 ? 1 : 0;
        FirebaseFirestore.getInstance()
                .collection("recipeslight")
                .whereGreaterThanOrEqualTo("categories.grainfree", 0)
                .orderBy("categories.grainfree", direction)
                .limit(2)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            QuerySnapshot querySnapshot = task.getResult();
                            // The same size guard as the other categories, so get(index) only runs
                            // on an existing document.
                            if (querySnapshot != null && !querySnapshot.isEmpty() && querySnapshot.size() > index) {
                                RecipeData recipe = querySnapshot.getDocuments().get(index).toObject(RecipeData.class);
                                if (recipe != null) {
                                    grainFreeThumbnail = recipe.getThumbnail();
                                    if (listener != null) {
                                        listener.onGrainFreeThumbnail(grainFreeThumbnail);
                                    }
                                }
                            }
                        }
                        else {
                            // Failure is logged, and grainFreeThumbnail keeps its previous value.
                            Crashlytics.logException(task.getException());
                        }
                    }
                });
    }

    /**
     * Registers the listener and gives it every category once, either from the cache or through a
     * fresh query. Elapsed time since lastLoadTime decides the path: under 1,800,000 ms (30
     * minutes), cached values are replayed and only missing ones are queried; otherwise everything
     * is queried again. Example: with lastLoadTime at T, a call at T+10 min gives 600,000 and
     * takes the cached path, while a call at T+31 min gives 1,860,000 and reloads everything.
     */
    public void setListener(ThumbnailListener listener) {
        // A null argument returns without changing anything; detaching goes through
        // releaseListener instead.
        if (listener == null)
            return;

        // Set before any query starts, so the query callbacks, which read this field, reach this
        // listener.
        this.listener = listener;

        // Wall-clock milliseconds, shared by every category check in this call.
        long timeNow = Calendar.getInstance().getTimeInMillis();
        // Strictly less than: an elapsed time of exactly 1,800,000 ms already takes the full
        // reload path.
        if (timeNow - lastLoadTime < THUMBNAIL_LOAD_THRESHOLD) {
            // Null or empty means breakfast was never loaded or its last query produced nothing
            // usable, so it is queried again instead of replayed. Each category below uses this
            // same check.
            if (breakfastThumbnail == null || breakfastThumbnail.isEmpty()) {
                // Any single missing category resets lastLoadTime, which restarts the 30-minute
                // window for all categories, including those replayed from cache in this call.
                lastLoadTime = timeNow;
                loadBreakfastThumbnail();
            }
            else {
                // Replayed synchronously, before setListener returns, while queried categories
                // report later through their callbacks.
                if (listener != null) {
                    listener.onBreakfastThumbnail(breakfastThumbnail);
                }
            }

            if (starterThumbnail == null || starterThumbnail.isEmpty()) {
                lastLoadTime = timeNow;
                loadStarterThumbnail();
            }
            else {
                if (listener != null) {
                    listener.onStarterThumbnail(starterThumbnail);
                }
            }

            if (saladThumbnail == null || saladThumbnail.isEmpty()) {
                lastLoadTime = timeNow;
                loadSaladThumbnail();
            }
            else {
                if (listener != null) {
                    listener.onSaladThumbnail(saladThumbnail);
                }
            }

            if (soupThumbnail == null || soupThumbnail.isEmpty()) {
                lastLoadTime = timeNow;
                loadSoupThumbnail();
            }
            else {
                if (listener != null) {
                    listener.onSoupThumbnail(soupThumbnail);
                }
            }

            if (appetizerThumbnail == null || appetizerThumbnail.isEmpty()) {
                lastLoadTime = timeNow;
                loadAppetizerThumbnail();
            }
            else {
                if (listener != null) {
                    listener.onAppetizerThumbnail(appetizerThumbnail);
                }
            }

            if (mainDishThumbnail == null || mainDishThumbnail.isEmpty()) {
                lastLoadTime = timeNow;
                loadMainDishThumbnail();
            }
            else {
                if (listener != null) {
                    listener.onMainDishThumbnail(mainDishThumbnail);
                }
            }

            if (dessertThumbnail == null || dessertThumbnail.isEmpty()) {
                lastLoadTime = timeNow;
                loadDessertThumbnail();
            }
            else {
                if (listener != null) {
                    listener.onDessertThumbnail(dessertThumbnail);
                }
            }

            if (snackThumbnail == null || snackThumbnail.isEmpty()) {
                lastLoadTime = timeNow;
                loadSnackThumbnail();
            }
            else {
                if (listener != null) {
                    listener.onSnackThumbnail(snackThumbnail);
                }
            }

            if (drinkThumbnail == null || drinkThumbnail.isEmpty()) {
                lastLoadTime = timeNow;
                loadDrinkThumbnail();
            }
            else {
                if (listener != null) {
                    listener.onDrinkThumbnail(drinkThumbnail);
                }
            }

            if (smoothieThumbnail == null || smoothieThumbnail.isEmpty()) {
                lastLoadTime = timeNow;
                loadSmoothieThumbnail();
            }
            else {
                if (listener != null) {
                    listener.onSmoothieThumbnail(smoothieThumbnail);
                }
            }

            if (lowCaloriesThumbnail == null || lowCaloriesThumbnail.isEmpty()) {
                lastLoadTime = timeNow;
                loadLowCaloriesThumbnail();
            }
            else {
                if (listener != null) {
                    listener.onLowCaloriesThumbnail(lowCaloriesThumbnail);
                }
            }

            if (glutenFreeThumbnail == null || glutenFreeThumbnail.isEmpty()) {
                lastLoadTime = timeNow;
                loadGlutenFreeThumbnail();
            }
            else {
                if (listener != null) {
                    listener.onGlutenFreeThumbnail(glutenFreeThumbnail);
                }
            }

            if (soyFreeThumbnail == null || soyFreeThumbnail.isEmpty()) {
                lastLoadTime = timeNow;
                loadSoyFreeThumbnail();
            }
            else {
                if (listener != null) {
                    listener.onSoyFreeThumbnail(soyFreeThumbnail);
                }
            }

            // Last category. If none of the fourteen was missing, lastLoadTime keeps its earlier
            // value, so the window keeps counting from the earlier load.
            if (grainFreeThumbnail == null || grainFreeThumbnail.isEmpty()) {
                lastLoadTime = timeNow;
                loadGrainFreeThumbnail();
            }
            else {
                if (listener != null) {
                    listener.onGrainFreeThumbnail(grainFreeThumbnail);
                }
            }
        }
        else {
            // Stamped when the queries are requested, not when they finish, so the 30 minutes
            // count from the request.
            lastLoadTime = timeNow;
            // On this path nothing is replayed at once. The listener only hears from categories
            // whose queries succeed with a usable result, and the others keep their older cached
            // values for the next call.
            loadAllThumbnails();
        }
    }
}
