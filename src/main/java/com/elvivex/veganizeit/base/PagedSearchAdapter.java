/*
 * Turns a paged Firestore query into autocomplete suggestions. A SortedQueryList of ValueCount
 * items calls back into this adapter, and each added item becomes a suggestion keyed by its
 * document key and labelled with its value. Each time the view checks the filter, more pages are
 * requested while the suggestion count stays within the limit.
 */
package com.elvivex.veganizeit.base;

import android.content.Context;

import com.elvivex.searchautocompleteview.SearchAutoCompleteView;
import com.elvivex.veganizeit.model.ValueCount;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;

public abstract class PagedSearchAdapter extends SearchAutoCompleteView.SearchAdapter implements ItemCallback<ValueCount> {

    private static final String TAG = PagedSearchAdapter.class.getSimpleName();
    private SortedQueryList<ValueCount> store;
    private int limit;

    public PagedSearchAdapter(Context context, ArrayList<SearchAutoCompleteView.SearchSuggestion> initialSuggestionsList) {
        super(context, initialSuggestionsList);
    }

    public PagedSearchAdapter(Context context, ArrayList<SearchAutoCompleteView.SearchSuggestion> initialSuggestionsList, Query query) {
        // Defaults to a store page size of 1 and a limit of 10.
        this(context, initialSuggestionsList, query, 1, 10);
    }

    public PagedSearchAdapter(Context context, ArrayList<SearchAutoCompleteView.SearchSuggestion> initialSuggestionsList, Query query, int pageSize, int limit) {
        this(context, initialSuggestionsList);
        store = new SortedQueryList<ValueCount>(query, pageSize, ValueCount.class, null);
        store.setCallback(this);
        this.limit = limit;
    }

    @Override
    public void onItemEvent(int type, String key, ValueCount item, int addedIndex, int previousIndex) {
        // Only additions become suggestions; changes, removals and moves leave existing
        // suggestions untouched.
        if (type == 0) {
            addItem(new SearchAutoCompleteView.SearchSuggestion(key, item.getValue(), 13450, 5431));
        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public boolean isFilterActive() {
        // Counts suggestions under the same constant onItemEvent gives each one, fetching another
        // page while that count is at most limit, and always reports the filter as active.
        if (countItemsInCategory(13450) <= limit) {
            store.loadNextPage();
        }
        return true;
    }

    public ValueCount getByKey(String key) {
        return store.getItemByKey(key);
    }

    public void loadMore() {
        if (store != null) {
            store.release();
        }
    }
}
