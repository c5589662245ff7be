/*
 * Loads a Firestore query of private recipes through PagedQueryList with two documents per page
 * and checks the combined document list. After construction, each restart with the same query is
 * idled so its page arrives before the next step. The tests expect a deletion to drop its document
 * and an edit on an earlier page to leave one copy of that document.
 */
package com.elvivex.veganizeit.base;

import com.elvivex.veganizeit.model.Recipe;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class PagedQueryListTest {

    @Test
    public void pagesPrivateRecipesNewestFirstAndFollowsRemovals() {
        CollectionReference recipes = fiveRecipes("uid1");
        Query query = recipes.orderBy("timestamp", Query.Direction.DESCENDING);
        PagedQueryList<Recipe> pager = new PagedQueryList<>(query, 2, Recipe.class);
        idleMainLooper();
        pager.restart(query);
        idleMainLooper();
        // r3 is deleted after its page was loaded, so the list must lose it.
        recipes.document("r3").delete();
        idleMainLooper();

        String names = "";
        for (DocumentSnapshot document : pager.getDocuments()) {
            names += document.toObject(Recipe.class).getRecipename() + " ";
        }
        // Newest first by timestamp, with each name followed by one space.
        assertEquals("r5 r4 r2 r1 ", names);
        // getItemByKey looks a document up by its id and returns it as a Recipe.
        assertEquals(4, pager.getItemByKey("r4").getTimestamp());
    }

    @Test
    public void aChangeOnTheFirstPageWhileTheNextLoadsLeavesNoDuplicates() {
        CollectionReference recipes = fiveRecipes("uid2");
        Query query = recipes.orderBy("timestamp", Query.Direction.DESCENDING);
        PagedQueryList<Recipe> pager = new PagedQueryList<>(query, 2, Recipe.class);
        idleMainLooper();
        Recipe renamed = new Recipe(true);
        renamed.setRecipename("r5 renamed");
        renamed.setTimestamp(5);
        // r5 is renamed on the first page just before the next page is asked for; the list must
        // show the new name once.
        recipes.document("r5").set(renamed);
        pager.restart(query);
        idleMainLooper();
        pager.restart(query);
        idleMainLooper();

        String names = "";
        for (DocumentSnapshot document : pager.getDocuments()) {
            names += document.toObject(Recipe.class).getRecipename() + ", ";
        }
        assertEquals("r5 renamed, r4, r3, r2, r1, ", names);
    }

    /** Writes private recipes r1 to r5, with timestamps 1 to 5, for the user. */
    private static CollectionReference fiveRecipes(String uid) {
        // Each test passes its own uid, so the collections do not share documents.
        CollectionReference recipes = FirebaseFirestore.getInstance().collection("privaterecipes").document(uid).collection("recipes");
        for (int i = 1; i <= 5; i++) {
            Recipe recipe = new Recipe(true);
            recipe.setRecipename("r" + i);
            recipe.setTimestamp(i);
            recipes.document("r" + i).set(recipe);
        }
        return recipes;
    }
}
