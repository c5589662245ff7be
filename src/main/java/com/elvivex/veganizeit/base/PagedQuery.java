/*
 * Wraps a SortedQueryList that pages through a Firestore query and relays its item events to one
 * ItemCallback, optionally narrowing them with a client-side field filter. The store calls back
 * into this object. Without a filter, events pass straight through with the store's own indices.
 * With a filter, only additions are examined, and matches are appended to the parallel results and
 * keys lists, which then back getItem, getKeyAt and size. Events reach the listener only between
 * attach and detach, and a filter takes effect through setFilter followed by replay.
 */
package com.elvivex.veganizeit.base;

import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;

public class PagedQuery<T> implements ItemCallback<T> {

    private static final String TAG = PagedQuery.class.getSimpleName();
    /**
     * results and keys are parallel lists, so entry i of keys is the key of entry i of results;
     * both are filled only while a filter is active.
     */
    private ArrayList<T> results;
    private ArrayList<String> keys;
    private SortedQueryList<T> store;
    private ItemCallback<T> listener;
    private Query query;
    /**
     * pageSize drives the filtered-scan heuristic in forwardAdded and is separate from the
     * storePageSize handed to the store.
     */
    private int pageSize;
    private boolean filtering = false;
    private boolean loadNotified = false;
    /**
     * matchCount and scanCount count matches and examined additions since the last loadMore;
     * onRefresh also zeroes scanCount while filtering.
     */
    private int matchCount;
    private int scanCount;
    private boolean attached;
    private String filterField;
    /**
     * filterType picks the comparison in forwardAdded (0 map key, 1 boolean, 2 int, 3 long, 4
     * double, 5 string), and filterValue must hold the boxed type that branch casts to; reset sets
     * it to -1, which matches no branch.
     */
    private int filterType;
    private Object filterValue;
    private String filterOperator;

    public PagedQuery(Query query, int storePageSize, int pageSize, Class<T> itemClass, String orderField) {
        store = new SortedQueryList<T>(query, storePageSize, itemClass, orderField);
        store.setCallback(this);
        this.query = query;
        this.pageSize = pageSize;
        this.matchCount = 0;
        this.scanCount = 0;
        this.results = new ArrayList<T>();
        this.keys = new ArrayList<String>();
    }

    private void forwardAdded(int type, String key, T item, int index, int oldIndex) {

        scanCount++;
        if (filtering) {
            // Matches are appended, so the listener receives the results size before the add as
            // the new index and -1 as the old one.
            int resultsIncomingCount = results.size();
            boolean itemValue = false;
            if (filterType == 0) {
                itemValue = store.mapFieldHasKey(item, filterField, (String) filterValue);
            } else if (filterType == 1) {
                itemValue = store.matchesBooleanField(item, filterField, (boolean) filterValue);
            } else if (filterType == 2) {
                itemValue = store.compareIntField(item, filterField, filterOperator, (int) filterValue);
            } else if (filterType == 3) {
                itemValue = store.compareLongField(item, filterField, filterOperator, (long) filterValue);
            } else if (filterType == 4) {
                itemValue = store.compareDoubleField(item, filterField, filterOperator, (double) filterValue);
            } else if (filterType == 5) {
                itemValue = store.matchesStringField(item, filterField, (String) filterValue);
            }
            if (itemValue) {
                matchCount++;
                results.add(item);
                keys.add(key);
                if (listener != null) {
                    listener.onItemEvent(type, key, item, resultsIncomingCount, -1);
                }
                // The first match after a reset also triggers a single onRefresh on the listener.
                if (!loadNotified) {
                    loadNotified = true;
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
            }
            // load the next page when two pages were scanned but less than a page matched
            if (scanCount >= 2 * pageSize && matchCount < pageSize && store.hasMore()) {
                // With pageSize 10, once 20 additions are scanned with only 7 matches and the
                // store has more, loadMore zeroes both counters and requests the next page.
                loadMore();
            }
        } else {
            if (listener != null) {
                listener.onItemEvent(type, key, item, index, oldIndex);
            }
        }
    }

    /**
     * While filtering, changes are dropped, as are removals and moves, so entries in results are
     * neither updated nor removed until the next reset.
     */
    private void forwardModified(int type, String key, T value, int index, int oldIndex) {
        if (!filtering) { if (listener != null) {
            listener.onItemEvent(type, key, value, index, oldIndex);
        }
        }
    }

    private void forwardMoved(int type, String key, T value, int index, int oldIndex) {
        if (!filtering) { if (listener != null) {
            listener.onItemEvent(type, key, value, index, oldIndex);
        }
        }
    }

    private void forwardRemoved(int type, String key, T value, int index, int oldIndex) {
        if (!filtering) { if (listener != null) {
            listener.onItemEvent(type, key, value, index, oldIndex);
        }
        }
    }


    /**
     * Always reads the store, so it can return an item that the active filter hides.
     */
    public T getByKey(String key) {
        return store.getItemByKey(key);
    }

    /**
     * The index refers to the filtered list while a filter is active and to the store otherwise.
     */
    public String getKeyAt(int index) {
        if (!filtering) {
            return store.getKeyAt(index);
        } else {
            return keys.get(index);
        }
    }

    /**
     * The call does nothing unless the store reports isReady.
     */
    public void loadMore() {
        if (store != null && query != null) {
                if (store.isReady()) {
                    matchCount = 0;
                    scanCount = 0;
                    store.loadNextPage();
                }
        }
    }

    public void attach(ItemCallback<T> callback) {
        this.setListener(callback);
        attached = true;
    }

    public T getItem(int index) {
        if (!filtering) {
            return store.getItemAt(index);
        } else {
            return results.get(index);
        }
    }

    public void setListener(ItemCallback<T> listener) {
        this.listener = listener;
    }

    /**
     * Events from the store are ignored from now on because attached is false, and any filter is
     * dropped.
     */
    public void detach() {
        attached = false;
        setListener(null);
        reset();
    }

    /**
     * The previous filter and its results are cleared first, and no loaded item is checked until
     * replay runs.
     */
    public void setFilter(String field, String value) {
        reset();
        filtering = true;
        filterType = 0;
        this.filterField = field;
        this.filterValue = value;
        filterOperator = null;
    }

    public void release() {
        detach();
        if (store != null) {
            store.release();
        }
    }

    public void reset() {
        filtering = false;
        loadNotified = false;
        if (results == null) {
            results = new ArrayList<T>();
            keys = new ArrayList<String>();
        } else {
            results.clear();
            keys.clear();
        }
        filterType = -1;
        filterField = null;
        filterValue = null;
        filterOperator = null;
    }

    /**
     * Feeds each loaded item through forwardAdded as an addition without checking attached;
     * results is not cleared here, since setFilter does that beforehand.
     */
    public void replay() {
        // re-apply the current filter to the items already loaded
        if (filtering) {
            for (int i=0; i<store.size(); i++) {
                forwardAdded(0, store.getKeyAt(i), store.getItemAt(i), i, 0);
            }
            // If none of the loaded items match, the next page is requested.
            if (results.isEmpty()) {
                loadMore();
            }
        }
    }

    @Override
    public void onItemEvent(int type, String key, T item, int addedIndex, int previousIndex) {
        // Events are dropped while detached or when the item is null.
        if (attached && item != null) {
            switch (type) {
                case 0:
                    forwardAdded(type, key, item, addedIndex, previousIndex);
                    break;
                case 1:
                    forwardModified(type, key, item, addedIndex, previousIndex);
                    break;
                case 2:
                    forwardRemoved(type, key, item, addedIndex, previousIndex);
                    break;
                case 3:
                    forwardMoved(type, key, item, addedIndex, previousIndex);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onError(FirebaseFirestoreException exception) {
        if (attached && listener != null) {
            listener.onError(exception);
        }
    }

    @Override
    public void onRefresh() {
        if (attached && listener != null) {
            listener.onRefresh();
        }
        // A refresh restarts the scan count that the loadMore check in forwardAdded uses.
        if (filtering) {
            scanCount = 0;
        }
    }

    public int size() {
        if (!filtering) {
            return store.size();
        } else {
            return results.size();
        }
    }

}
