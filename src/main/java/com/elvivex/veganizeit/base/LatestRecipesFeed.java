/*
 * Keeps one shared paged Firestore query over a collection sorted in descending order on a field,
 * with the collection name, sort field and other names given as Base64-decoded text. getInstance
 * creates it lazily and clearInstance releases and drops it. Each of the three search methods sets
 * a filter on a different decoded field name.
 */
package com.elvivex.veganizeit.base;

import android.util.Base64;

import com.elvivex.veganizeit.model.RecipeData;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

public class LatestRecipesFeed extends PagedQuery<RecipeData> {

    public static synchronized LatestRecipesFeed getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LatestRecipesFeed();
        }
        return INSTANCE;
    }

    public static synchronized void clearInstance() {
        if (INSTANCE != null) {
            INSTANCE.release();
            INSTANCE = null;
        }
    }

    private static LatestRecipesFeed INSTANCE;

    /**
     * Decodes Base64 into bytes and builds a String with the platform default charset.
     */
    private static String secpr(String out)
    {
        byte[] data = Base64.decode(out, Base64.DEFAULT);
        return new String(data);
    }

    private LatestRecipesFeed() {
        this(FirebaseFirestore.getInstance().collection(secpr("")).orderBy(secpr(""), Query.Direction.DESCENDING));
    }

    private LatestRecipesFeed(Query query) {
        // Defaults the count argument to 2.
        this(query, 2);
    }

    private LatestRecipesFeed(Query query, int count) {
        super(query, count, 20, RecipeData.class, secpr(""));
    }

    public void searchByPrimaryField(String search) {
        setFilter(secpr(""), search);
    }

    public void searchBySecondaryField(String search) {
        setFilter(secpr(""), search);
    }

    public void searchByTertiaryField(String search) {
        setFilter(secpr(""), search);
    }

}
