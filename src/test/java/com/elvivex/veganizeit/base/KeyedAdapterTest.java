/*
 * KeyedAdapter takes its row keys from a favourites node ordered by child "t", but shows a row
 * only once recipe data for that key has reached LatestRecipesFeed. Each test writes keys under
 * its own uid, builds the adapter, idles so the key query delivers, and then pushes data through
 * onItemEvent. The row count and getKeyAt show which keys have a row and in what order.
 */
package com.elvivex.veganizeit.base;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.elvivex.veganizeit.model.RecipeData;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestoreException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class KeyedAdapterTest {

    private static KeyedAdapter<RecyclerView.ViewHolder> adapter(DatabaseReference favorites) {
        // Every hook is a no-op and no holder is created, because the tests read only the count
        // and the keys.
        return new KeyedAdapter<RecyclerView.ViewHolder>(favorites.orderByChild("t"), 15) {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }
            protected void bindItem(RecyclerView.ViewHolder holder, String key, RecipeData data, int position) { }
            protected void onItemsReady() { }
            protected void onAwaitData() { }
            protected void onLoadRequested() { }
            protected void onDatabaseError(DatabaseError error) { }
            protected void onLoadError(FirebaseFirestoreException e) { }
        };
    }

    @Test
    public void showsKeyedRowsOnceTheirDataArrivesInTheListOrder() {
        DatabaseReference favorites = FirebaseDatabase.getInstance().getReference("userfavoritesrecipes/uid1");
        favorites.child("r1/t").setValue(1);
        favorites.child("r2/t").setValue(2);
        favorites.child("r3/t").setValue(3);
        KeyedAdapter<RecyclerView.ViewHolder> adapter = adapter(favorites);
        idleMainLooper();
        // The three keys are loaded, but with no recipe data yet there are no rows.
        assertEquals(0, adapter.getItemCount());

        // The feed finds nothing here (its collection name is hidden), so its list's events are given by hand.
        for (String key : new String[] {"r1", "r2", "r3"}) {
            LatestRecipesFeed.getInstance().onItemEvent(0, key, new RecipeData(true), 0, -1);
        }
        favorites.child("r1/t").setValue(4);
        favorites.child("r2").removeValue();
        // r1's t becomes 4 and r2 is removed, so ordering by t gives r3 (t 3) first and r1 (t 4)
        // second, two rows.
        idleMainLooper();
        assertEquals(2, adapter.getItemCount());
        assertEquals("r3", adapter.getKeyAt(0));
        assertEquals("r1", adapter.getKeyAt(1));
    }

    @Test
    public void aKeyRemovedBeforeItsDataArrivesStaysOut() {
        DatabaseReference favorites = FirebaseDatabase.getInstance().getReference("userfavoritesrecipes/uid2");
        favorites.child("r4/t").setValue(1);
        KeyedAdapter<RecyclerView.ViewHolder> adapter = adapter(favorites);
        idleMainLooper();
        favorites.child("r4").removeValue();
        idleMainLooper();
        // Data arriving for a key already removed from the list must not bring its row back.
        LatestRecipesFeed.getInstance().onItemEvent(0, "r4", new RecipeData(true), 0, -1);
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void aKeyStillWaitingGetsItsRowAfterAPauseAndALoadMore() {
        DatabaseReference favorites = FirebaseDatabase.getInstance().getReference("userfavoritesrecipes/uid3");
        favorites.child("r5/t").setValue(1);
        KeyedAdapter<RecyclerView.ViewHolder> adapter = adapter(favorites);
        idleMainLooper();
        // Clearing the cache and reattaching while r5 still waits for data must keep r5 waiting,
        // so the data arriving afterwards still gets a row.
        adapter.clearCache();
        adapter.reattach();
        idleMainLooper();
        LatestRecipesFeed.getInstance().onItemEvent(0, "r5", new RecipeData(true), 0, -1);
        assertEquals(1, adapter.getItemCount());
        assertEquals("r5", adapter.getKeyAt(0));
    }
}
