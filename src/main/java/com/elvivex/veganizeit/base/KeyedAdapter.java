/*
 * RecyclerView adapter that shows RecipeData in the order a ChildEventList reports child keys,
 * while the data for each key comes from the LatestRecipesFeed singleton. Child events arrive
 * through onItemChanged; a key whose data the feed already has is appended at once, otherwise it
 * waits in pendingPositions and the subclass is asked to load more. Feed events arrive through
 * onItemEvent, which inserts waiting keys and applies updates and removals. Every 20 adds it asks
 * again for any keys still waiting. Subclasses supply binding and the ready, waiting, load and
 * error hooks; cleanup and reattach pair up to drop and restore both sources.
 */
package com.elvivex.veganizeit.base;

import android.support.v7.widget.RecyclerView;

import com.elvivex.veganizeit.firebase.ChildEventList;
import com.elvivex.veganizeit.model.RecipeData;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.firestore.FirebaseFirestoreException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class KeyedAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements ChildEventList.ChildListListener, ItemCallback<RecipeData> {

    private static final String TAG = "e";

    /**
     * Display order: row i shows keys.get(i), and items holds the data for every key listed here.
     */
    private ArrayList<String> keys;
    private Map<String, RecipeData> items;
    /**
     * Keys reported by the loader whose data was not yet in the feed, mapped to the loader's
     * index. The index is only tested for being non-negative; waiting keys are appended at the end
     * when their data arrives.
     */
    private Map<String, Integer> pendingPositions;
    private ChildEventList loader;
    /**
     * Feed add events counted since the last reset; it goes back to 0 on reaching 20.
     */
    private int eventCount = 0;
    /**
     * hasData turns true with the first inserted item, so onItemsReady fires for that once;
     * awaitingData limits onAwaitData to one call before any data exists.
     */
    private boolean hasData=false, awaitingData=false;
    /**
     * Keeps onLoadRequested from firing for every missing key; onItemAdded clears it after 20 feed
     * adds.
     */
    private boolean loadRequested = false;
    private Query reference;

    public KeyedAdapter(Query reference, int loadAmount) {
        super();

        pendingPositions = new HashMap<>();
        keys = new ArrayList<>();
        items = new HashMap<>();
        this.reference = reference;

        eventCount = 0;

        loader = new ChildEventList(reference, loadAmount, ChildEventList.MODE_BACKWARD);
        loader.setListener(this);

        // Registers with the feed so its onItemEvent, onError and onRefresh calls reach this
        // adapter; reattach repeats this after cleanup.
        LatestRecipesFeed.getInstance().attach(this);
    }

    private RecipeData lookupItem(String key) {
        return LatestRecipesFeed.getInstance().getByKey(key);
    }

    private void onChildAdded(DataSnapshot snapshot, int index) {
        String key = snapshot.getKey();

        // A key already listed is ignored, so a repeated add event neither duplicates a row nor
        // replaces its data.
        if(indexOfKey(key) < 0) {
            RecipeData data = lookupItem(key);
            if(data != null) {
                keys.add(key);
                items.put(key, data);
                // New rows always go to the end, whatever index the loader reported.
                notifyItemInserted(keys.size() - 1);

                if(!hasData) {
                    hasData = true;
                    onItemsReady();
                }
            } else {
                // The data is not in the feed yet, so the key waits until onItemAdded sees it or a
                // remove drops it.
                pendingPositions.put(key, index);
                if(!loadRequested) {
                    onLoadRequested();
                    loadRequested = true;
                }
                if(!hasData && !awaitingData) {
                    awaitingData = true;
                    onAwaitData();
                }
            }
        }
    }

    private void onChildMoved(DataSnapshot snapshot, int newIndex, int oldIndex) {
        String key = snapshot.getKey();
        // A move applies only when the key really sits at oldIndex, so keys still waiting or out
        // of step are left alone. Example: keys [a, b, c] with c moving from 2 to 0 gives [c, a,
        // b] and notifyItemMoved(2, 0).
        if(isKeyAt(key, oldIndex)) {
            keys.remove(oldIndex);
            keys.add(newIndex, key);
            notifyItemMoved(oldIndex, newIndex);
        }
    }

    private boolean isKeyAt(String key, int index) {
        return (index >= 0 && index < keys.size()) && keys.get(index).equals(key);
    }

    private int indexOfKey(String key)
    {
        return keys.lastIndexOf(key);
    }

    private void onChildRemoved(DataSnapshot snapshot, int index) {
        String key = snapshot.getKey();
        int i = indexOfKey(key);
        if(i >= 0) {
            keys.remove(i);
            items.remove(key);
            notifyItemRemoved(i);
        }
        // Clearing the waiting entry too means a later feed add for a removed key is not inserted.
        pendingPositions.remove(key);
    }

    private int pendingPosition(String key) {
        if(pendingPositions.containsKey(key)) {
            return pendingPositions.get(key);
        }

        return -1;
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    /**
     * Code 1 is ignored; any code outside 0 to 3 throws.
     */
    @Override
    public void onItemChanged(int event, DataSnapshot snapshot, int index, int oldIndex) {
        // Routes loader events with the same numbering ItemCallback documents; index is used only
        // by moves.
        switch(event) {
            case 0:
                onChildAdded(snapshot, index);
                break;
            case 3:
                onChildMoved(snapshot, index, oldIndex);
                break;
            case 2:
                onChildRemoved(snapshot, index);
                break;
            case 1:
                break;
            default:
                throw new IllegalStateException("Incomplete case statement");
        }
    }

    /**
     * Inserts a key only if onChildAdded left it waiting, appending it at the end; feed items the
     * loader never reported are not shown.
     */
    public void onItemAdded(int index, String key, RecipeData data) {
        if(pendingPosition(key) >= 0) {
            keys.add(key);
            items.put(key, data);
            pendingPositions.remove(key);
            notifyItemInserted(keys.size() - 1);
            if (!hasData) {
                hasData = true;
                onItemsReady();
            }
        }

        // Every feed add counts, whether or not it inserted a row.
        eventCount++;

        // Example: on the 20th add, the counter returns to 0 and loadRequested to false, and
        // onLoadRequested fires again if any key still waits. loadRequested stays false after that
        // call, so the next missing key in onChildAdded also fires it.
        if(eventCount >= 20) {
            loadRequested = false;
            eventCount = 0;

            if(!pendingPositions.isEmpty()) {
                onLoadRequested();
            }
        }
    }

    protected abstract void onItemsReady();
    protected abstract void onAwaitData();
    protected abstract void onLoadRequested();

    protected abstract void onDatabaseError(DatabaseError error);
    protected abstract void onLoadError(FirebaseFirestoreException e);

    @Override
    public void onItemEvent(int event, String key, RecipeData data, int index, int oldIndex) {
        // A feed removal uses oldIndex, and a feed move goes to the empty onItemChanged overload,
        // so feed moves never reorder rows. Codes outside 0 to 3 are ignored here, while the
        // loader switch throws on them.
        switch(event) {
            case 0:
                onItemAdded(index, key, data);
                break;
            case 1:
                onItemUpdated(index, key, data);
                break;
            case 2:
                onItemRemoved(oldIndex, key, data);
                break;
            case 3:
                onItemChanged(oldIndex, index, key, data);
                break;
        }
    }

    public void onItemChanged(int oldIndex, int newIndex, String key, RecipeData data) {

    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // position must be below getItemCount(); key and data come from the same slot.
        bindItem(holder, getKeyAt(position), getItemAt(position), position);
    }

    protected abstract void bindItem(VH holder, String key, RecipeData data, int position);

    @Override
    public void onError(FirebaseFirestoreException e) {
        onLoadError(e);
    }

    @Override
    public long getItemId(int position) {
        // The ID is the key's String hashCode widened to long, so it stays the same while a key
        // moves.
        return keys.get(position).hashCode();
    }

    public void onItemUpdated(int index, String key, RecipeData data) {
        // Updates apply only to listed keys; a waiting key stays waiting and its new data is not
        // kept.
        int i = indexOfKey(key);
        if(i >= 0) {
            items.put(key, data);
            notifyItemChanged(i);
        }
    }

    @Override
    public void onError(DatabaseError error) {
        onDatabaseError(error);
    }

    public void onItemRemoved(int index, String key, RecipeData data) {
        // The index argument is unused; the row is found by key.
        int i = indexOfKey(key);

        if(i >= 0) {
            keys.remove(i);
            items.remove(key);

            notifyItemRemoved(i);
        } else if(pendingPosition(key) >= 0) {
            pendingPositions.remove(key);
        }
    }

    @Override
    public void onRefresh() {
        // Asks the subclass to show data again only when there is at least one row.
        if(!keys.isEmpty()) {
            onItemsReady();
        }
    }

    public RecipeData getItemAt(int position) {
        return items.get(keys.get(position));
    }

    public String getKeyAt(int position) {
        return keys.get(position);
    }

    /**
     * Detaches from the feed and stops the loader; listed keys and data stay, so reattach can
     * resume on the same rows.
     */
    public void cleanup() {
        clearCache();
        loader.cleanup();
    }

    public void clearCache() {
        // Only detaches from the feed; keys, items and waiting keys are not cleared.
        LatestRecipesFeed.getInstance().detach();
    }

    public void reattach() {
        LatestRecipesFeed.getInstance().attach(this);
        loader.listenTo(reference);
    }
}
