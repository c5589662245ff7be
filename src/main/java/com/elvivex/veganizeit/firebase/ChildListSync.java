/*
 * Keeps an ordered list of Realtime Database snapshots. A ChildEventList over a query decides
 * which items are present and in what order, while each item's content comes from a separate value
 * listener on the matching child of another reference. Additions either reuse a snapshot from
 * previousData at once or attach a listener whose first value inserts the item. Moves and removals
 * act on the local list, and every change goes to one ChangeListener as operation 0 add, 1 change,
 * 2 remove or 3 move. findInsertIndex places values that arrive later by their position in the
 * source order.
 */
package com.elvivex.veganizeit.firebase;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChildListSync implements ChildEventList.ChildListListener {

    public interface ChangeListener {
        void onItemChanged(int operation, DataSnapshot snapshot, int index, int oldIndex);
        void onError(DatabaseError error);
    }

    /**
     * Value listener for one child; index starts as the source's position hint and is replaced by
     * each recomputation, so later updates start from where the item was last placed.
     */
    private final class RefListener implements ValueEventListener {

        private int index;
        public RefListener(int index) {
            this.index = index;
        }


        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            String key = dataSnapshot.getKey();
            // The source may have changed while the value was loading, so the position is
            // recomputed; if the key already sits at the hint, the hint is kept.
            index = findInsertIndex(index, key);

            // A non-null getValue() replaces the item if it is already at the index (operation 1) or
            // inserts it (operation 0); a null getValue() removes it (operation 2).
            if (dataSnapshot.getValue() != null) {
                if (matchesAt(key, index)) {
                    items.set(index, dataSnapshot);
                    notifyChange(1, dataSnapshot, index, -1);
                } else {
                    items.add(index, dataSnapshot);
                    notifyChange(0, dataSnapshot, index, -1);
                }

            } else {
                if (matchesAt(key, index)) {
                    items.remove(index);
                    notifyChange(2, dataSnapshot, index, -1);
                } else {
                    // A null value for a key not in the list is only logged, and the list is left
                    // unchanged.
                    Log.e("IIFB", "Key not found at ref: " + dataSnapshot.getRef());
                }

            }
            // The listener stays registered in refListeners, so later changes to this child come
            // back here as replacements or removals.
            pendingKeys.remove(key);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            notifyError(databaseError);
        }
    }

    /* keep a reference to view refs used */
    private DatabaseReference ref;

    private boolean changed;
    private ChangeListener listener;

    private List<DataSnapshot> items;
    private List<String> pendingKeys;

    /**
     * Maps each child reference to the value listener attached to it, so removeItem and detach can
     * take the listeners off again.
     */
    private Map<DatabaseReference, ValueEventListener> refListeners = new HashMap<>();

    private ChildEventList source;

    private List<DataSnapshot> cachedItems;
    /**
     * Set in setup: true only when previousData was non-null and non-empty.
     */
    private boolean usePrevious;

    public ChildListSync(Query query, DatabaseReference ref, int maxSize) {
        this(query, ref, maxSize, null);
    }


    public ChildListSync(Query query, DatabaseReference ref, int maxSize, List<DataSnapshot> previousData) {
        this.items = new ArrayList<>();
        this.pendingKeys = new ArrayList<>();
        this.cachedItems = previousData;
        setup(query, ref, maxSize);
    }


    /**
     * Walks the source order and counts the local items met before the key. Example: source
     * a,b,c,d with items a,c gives 1 for b (a counted, then b stops the walk) and 2 for d (a and c
     * counted, then the count reaches the item total).
     */
    private int findInsertIndex(int index, String key) {
        if (matchesAt(key, index)) {
            return index;
        } else {
            // count the items that precede the key in the source order
            int sourceIndex = 0;
            int itemCount = items.size();
            int count = 0;
            while (count < itemCount && sourceIndex < source.size()) {
                String nextKey = source.getItem(sourceIndex).getKey();
                if (key.equals(nextKey)) {
                    break;
                } else {
                    if (items.get(count).getKey().equals(nextKey)) {
                        count++;
                    }
                }
                sourceIndex++;
            }
            return count;
        }
    }

    /**
     * Linear search returning the position in previousData, or -1 when there is no cache or no
     * match.
     */
    private int indexOfCached(String key) {
        if (cachedItems != null && !cachedItems.isEmpty()) {
            int count = 0;
            for (DataSnapshot item : cachedItems) {
                if (item != null && item.getKey().equals(key)) {
                    return count;
                }
                count++;
            }
        }
        return -1;
    }

    private void addItem(DataSnapshot snapshot, int index) {
        // check if we already have the item available first rather than tapping the db
        String key = snapshot.getKey();
        int cachedIndex = indexOfCached(key);
        // Requires usePrevious and a non-negative index from indexOfCached.
        if (usePrevious && cachedIndex >= 0) {
            // A cached snapshot is inserted and reported at once, without a database read.
            int insertIndex = findInsertIndex(index, key);
            items.add(insertIndex, cachedItems.get(cachedIndex));
            notifyChange(0, cachedItems.get(cachedIndex), insertIndex, -1);

        } else {
            // grab the child at the correct ref
            DatabaseReference defRef =  ref.child(key);
            pendingKeys.add(key);
            ValueEventListener listener = defRef.addValueEventListener(new RefListener(index));
            refListeners.put(defRef, listener);
        }
    }


    private void moveItem(DataSnapshot snapshot, int newIndex, int oldIndex) {
        String key = snapshot.getKey();
        // The move applies only when the key is at oldIndex; an item whose value has not arrived
        // yet is skipped.
        if (matchesAt(key, oldIndex)) {
            DataSnapshot toMove = items.remove(oldIndex);
            int insertIndex = findInsertIndex(newIndex, key);
            changed = true;

            items.add(insertIndex, toMove);
            notifyChange(3, toMove, insertIndex, oldIndex);
        }
    }

    private void setup(Query query, DatabaseReference ref, int maxSize) {
        if (cachedItems != null && !cachedItems.isEmpty()) {
            usePrevious = true;
        } else {
            usePrevious = false;
        }
        this.ref = ref;
        source = new ChildEventList(query, maxSize);
        source.setListener(this);
    }


    private boolean matchesAt(String snapshotKey, int index) {
        return index >= 0 && index < items.size() && items.get(index).getKey().equals(snapshotKey);
    }

    private void removeItem(DataSnapshot snapshot, int index) {
        String key = snapshot.getKey();

        // The child listener is removed before the list changes, so no later value can put the
        // item back.
        ValueEventListener valueListener = refListeners.remove(ref.getRef().child(key));
        // only remove the listener if it is available
        if (valueListener != null) {
            ref.child(key).removeEventListener(valueListener);
        }

        // If the recomputed position does not hold the key, nothing is removed or reported.
        int removeIndex = findInsertIndex(index, key);
        if (matchesAt(key, removeIndex)) {
            DataSnapshot toRemove = items.remove(removeIndex);
            changed = true;
            notifyChange(2, toRemove, removeIndex, -1);
        }
    }

    public DataSnapshot getItem(int index) {
        return items.get(index);
    }


    /**
     * Stops the source and every child listener, but the items list is kept.
     */
    public void detach() {
        source.cleanup();

        for (DatabaseReference ref : refListeners.keySet()){
            ref.removeEventListener(refListeners.get(ref));
        }
        refListeners.clear();
    }

    @Override
    public void onItemChanged(int eventType, DataSnapshot snapshot, int index, int oldIndex) {
        switch (eventType) {
            case 0:
                addItem(snapshot, index);
                break;
            case 3:
                moveItem(snapshot, index, oldIndex);
                break;
            case 2:
                removeItem(snapshot, index);
                break;
            // Operation codes match ChangeListener's: here 3 is a move.
            case 1:
                // value changes arrive through the per-child listeners
                break;
            default:
                // Any code other than 0 to 3 throws.
                throw new IllegalStateException("Incomplete case statement");
        }
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    protected void notifyError(DatabaseError error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    public void setQuery(Query query) {
        // Only the source is redirected; existing items and child listeners stay as they are.
        source.listenTo(query);
    }

    public int size() {
        return items.size();
    }

    protected void notifyChange(int operation, DataSnapshot snapshot, int index, int oldIndex) {
        if (listener != null) {
            listener.onItemChanged(operation, snapshot, index, oldIndex);
        }
    }

    @Override
    public void onError(DatabaseError databaseError) {
        notifyError(databaseError);
    }

}
