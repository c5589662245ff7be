/*
 * Checks that ChildEventList, and a FirebaseListAdapter and a ChildListSync built on queries,
 * follow a Realtime Database location as children are added, changed, reordered and removed. They
 * must keep query order, honour a size limit and load another page on each listenTo call. Data is
 * written first and lists attached after. The main looper is idled after every change so events
 * have been delivered before anything is read.
 */
package com.elvivex.veganizeit.firebase;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class ChildEventListTest {

    private static DatabaseReference filled(String path, Map<String, Object> values) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(path);
        ref.setValue(values);
        return ref;
    }

    /**
     * Joins the keys in list order, each followed by a space, so expected strings end with a
     * space.
     */
    private static String keys(ChildEventList list) {
        String keys = "";
        for (int i = 0; i < list.size(); i++) {
            keys += list.getItem(i).getKey() + " ";
        }
        return keys;
    }

    @Test
    public void listsFollowAddedChangedMovedAndRemovedChildrenInQueryOrder() {
        Map<String, Object> values = new HashMap<>();
        for (int i = 1; i <= 3; i++) {
            values.put("abc".substring(i - 1, i), Collections.singletonMap("n", i));
        }
        DatabaseReference ref = filled("adapter", values);
        final StringBuilder log = new StringBuilder();
        FirebaseListAdapter<Map, RecyclerView.ViewHolder> adapter = new FirebaseListAdapter<Map, RecyclerView.ViewHolder>(
                Map.class, 0, RecyclerView.ViewHolder.class, ref.orderByChild("n"), 10) {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }
            protected void populateViewHolder(RecyclerView.ViewHolder x, Map model, int position, DataSnapshot snapshot) { }
            protected void onDataChanged(boolean indicate) { }
        };
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            // Logs insert, change and removal notifications as a sign plus position, and moves as
            // from>to, so the whole sequence compares as one string.
            public void onItemRangeInserted(int start, int count) { log.append(" +").append(start); }
            public void onItemRangeChanged(int start, int count) { log.append(" ~").append(start); }
            public void onItemRangeRemoved(int start, int count) { log.append(" -").append(start); }
            public void onItemRangeMoved(int from, int to, int count) { log.append(" ").append(from).append(">").append(to); }
        });
        ChildListSync sync = new ChildListSync(ref.orderByChild("n"), ref, 10);
        idleMainLooper();
        ref.child("c/n").setValue(0);
        idleMainLooper();
        ref.child("a").removeValue();
        idleMainLooper();
        ref.child("d/n").setValue(200);
        idleMainLooper();

        // Trace: a, b and c insert at 0, 1 and 2. Setting c to 0 moves it from 2 to 0 and changes
        // it there. Removing a, now at 1 in c a b, gives -1. d with 200 sorts last and inserts at
        // 2, leaving c b d.
        assertEquals(" +0 +1 +2 2>0 ~0 -1 +2", log.toString());
        assertEquals("c", adapter.getItemKey(0));
        assertEquals("c", sync.getItem(0).getKey());
        assertEquals((Long) 200L, adapter.getItem(2).get("n"));
    }

    @Test
    public void aChildMovedAfterOneBeyondTheLimitGoesLast() {
        Map<String, Object> values = new HashMap<>();
        for (int i = 1; i <= 3; i++) {
            values.put("abc".substring(i - 1, i), Collections.singletonMap("n", i));
        }
        DatabaseReference ref = filled("beyond", values);
        // Limit 2 keeps a and b. When a's n becomes 5 it sorts after c, which lies beyond the
        // limit, so the list places it last.
        ChildEventList list = new ChildEventList(ref.orderByChild("n"), 2);
        idleMainLooper();
        assertEquals("a b ", keys(list));
        ref.child("a/n").setValue(5);
        idleMainLooper();
        assertEquals("b a ", keys(list));
    }

    @Test
    public void pagesForwardAndBack() {
        Map<String, Object> values = new HashMap<>();
        for (int i = 1; i <= 5; i++) {
            values.put("k" + i, i);
        }
        DatabaseReference ref = filled("pages", values);
        ChildEventList forward = new ChildEventList(ref, 2);
        // With the extra argument the list starts from the end of the data, showing k4 and k5
        // first.
        ChildEventList backward = new ChildEventList(ref, 2, 10);
        idleMainLooper();
        assertEquals("k1 k2 ", keys(forward));
        assertEquals("k4 k5 ", keys(backward));
        // Each listenTo call loads one more page of two. Four calls exceed the three pages that
        // five children need, and the final checks show the spare call adds no duplicates. The
        // backward list appends older children in descending order.
        for (int page = 0; page < 4; page++) {
            forward.listenTo(ref);
            backward.listenTo(ref);
            idleMainLooper();
        }
        assertEquals("k1 k2 k3 k4 k5 ", keys(forward));
        assertEquals("k4 k5 k3 k2 k1 ", keys(backward));
    }
}
