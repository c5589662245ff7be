/*
 * Checks that SortedQueryList keeps the items of a Firestore collection ordered by their
 * "timestamp" field, newest first, under Robolectric. Each document holds a "data" map of keyed
 * items, and the list is built directly on the collection. After the main looper idles, the test
 * reads the list back as "key:timestamp " pairs. One test checks ordering and removal when a
 * document is deleted; the other checks paging by two while an already loaded document changes.
 */
package com.elvivex.veganizeit.base;

import com.elvivex.veganizeit.model.RecipeData;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class SortedQueryListTest {

    /**
     * Turns alternating key and timestamp strings into a document body, e.g. items("k1", "10",
     * "k3", "30") gives {data: {k1: {timestamp: 10}, k3: {timestamp: 30}}}; an odd argument count
     * throws when the missing timestamp is indexed.
     */
    private static Map<String, Object> items(String... keysAndTimes) {
        Map<String, Object> items = new LinkedHashMap<>();
        for (int i = 0; i < keysAndTimes.length; i += 2) {
            items.put(keysAndTimes[i], Collections.singletonMap("timestamp", Long.parseLong(keysAndTimes[i + 1])));
        }
        return Collections.<String, Object>singletonMap("data", items);
    }

    /**
     * Each position adds "key:timestamp " with a trailing space, so expected strings end in a
     * space and an empty list gives "".
     */
    private static String keys(SortedQueryList<RecipeData> list) {
        String keys = "";
        for (int i = 0; i < list.size(); i++) {
            keys += list.getKeyAt(i) + ":" + list.getItemAt(i).getTimestamp() + " ";
        }
        return keys;
    }

    @Test
    public void keepsItemsNewestFirstAndRemovesTheRightRows() {
        CollectionReference feed = FirebaseFirestore.getInstance().collection("sortedfeed");
        feed.document("a").set(items("k1", "10", "k3", "30"));
        feed.document("b").set(items("k2", "20"));
        // With -1 here, all three items are expected without any loadNextPage call.
        SortedQueryList<RecipeData> list = new SortedQueryList<>(feed, -1, RecipeData.class, "timestamp");
        // Runs the queued main-thread callbacks so that the snapshot results are in the list
        // before it is read.
        idleMainLooper();
        assertEquals("k3:30 k2:20 k1:10 ", keys(list));

        // Document a held both k1 and k3, so both must go while k2 from document b stays.
        feed.document("a").delete();
        idleMainLooper();
        assertEquals("k2:20 ", keys(list));
    }

    @Test
    public void aChangeOnTheFirstPageWhileTheNextLoadsStillLetsTheFeedAdvance() {
        CollectionReference feed = FirebaseFirestore.getInstance().collection("pagedfeed");
        for (int i = 1; i <= 5; i++) {
            feed.document("d" + i).set(items("k" + i, i + "0"));
        }
        // Five documents with timestamps 10 to 50, read two at a time.
        SortedQueryList<RecipeData> list = new SortedQueryList<>(feed, 2, RecipeData.class, "timestamp");
        idleMainLooper();
        // d1 is rewritten to 15 before the next page is requested; after two more pages all five
        // items must be present, with k1 now carrying 15.
        feed.document("d1").set(items("k1", "15"));
        list.loadNextPage();
        idleMainLooper();
        list.loadNextPage();
        idleMainLooper();
        assertEquals("k5:50 k4:40 k3:30 k2:20 k1:15 ", keys(list));
    }
}
