package com.elvivex.searchautocompleteview;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import com.elvivex.veganizeit.R;

import java.util.ArrayList;

/**
 * An auto complete text view whose suggestions are
 * selected & filtered when the user queries the list.
 *
 * Example usage:
 *
 * 1. Add this view to your xml layout:
 * <com.elvivex.searchautocompleteview.SearchAutoCompleteView
 *  android:id="@+id/search"
 *  android:layout_width="match_parent"
 *  android:layout_height="38dp"
 *  android:ellipsize="end"
 *  android:layout_gravity="center_vertical"
 *  android:background="@drawable/custom_search_background_white"
 *  android:singleLine="true"
 *  android:padding="4dp"
 *  android:drawablePadding="8dp"
 *  />
 *
 * 2. Create an adapter that extends
 * {@link SearchAdapter} and override its abstract methods
 * The last step is to set the adapter to the SearchAutoCompleteView, like this:
 * searchAutoCompleteView.setSearchAdapter(adapter);
 *
 * 3. When a user selects a suggestion from the list, the label will appear in the text field
 * and the value will be stored. Tapping the search button reports the selection to the listener
 * and shows the clear search button, which clears the input field.
 */

public class SearchAutoCompleteView extends AppCompatAutoCompleteTextView implements AdapterView.OnItemClickListener {
    private SearchListener listener;
    // If set to false the view is disabled and
    // touches on it are cancelled
    private boolean searchEnabled;
    // Pass a listener if you need to detect when the user attempts
    // to touch the view in disabled state
    private DisabledTouchListener disabledTouchListener;
    // These values are only set if the user has selected an item
    private String value;
    /**
     * performSearch treats this pair as a completed pick only when value is non-null and category
     * >= 0. getItemCategory returns -1 before any filtering, so that case never counts as a pick.
     */
    private int category;
    private SearchAdapter searchAdapter;

    // When searching is active, the clear search button
    // is displayed and visa versa
    private boolean searching;

    /**
     * Implement this to receive some events when the search
     * changes
     */
    public interface SearchListener {
        void onCleared();
        void onCategorySelected(int category, String data);
        void onNoResults();
    }

    public interface DisabledTouchListener {
        void onDisabledTouch();
    }

    /**
     * findItem and performFiltering call getLabel().toLowerCase(), so every suggestion added to an
     * adapter needs a non-null label. The no-arg constructor leaves it null.
     */
    public static class SearchSuggestion {
        private String value;
        private String label;
        private int category;
        private int viewType;
        public SearchSuggestion() {}
        public SearchSuggestion(String value, String label, int category, int viewType) {
            this.value = value;
            this.label = label;
            this.category = category;
            this.viewType = viewType;
        }
        public String getValue() { return value; }
        public String getLabel() { return label; }
        public int getCategory() { return category; }
        public int getViewType() { return viewType; }
    }

    public static abstract class ViewHolder {
        private int viewType;
        /**
         * itemView is only checked, never stored. getView uses viewType to decide whether a
         * recycled row can be reused.
         */
        public ViewHolder(View itemView, int viewType) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.viewType = viewType;
        }
        public int getViewType() { return viewType; }
    }

    /**
     * Data comes from items and filteredItems, not from ArrayAdapter's own list. That list stays
     * empty, so the row resource id passed to super is 0 and getView never inflates through
     * ArrayAdapter.
     */
    public static abstract class SearchAdapter extends ArrayAdapter {
        private SuggestionFilter filter;
        private ArrayList<SearchSuggestion> items;
        private ArrayList<SearchSuggestion> filteredItems;

        public SearchAdapter(Context context, ArrayList<SearchSuggestion> items) {
            super(context, 0);
            // The caller's list is kept by reference, so addItem changes that same list.
            this.items = items;
        }

        public void addItem(SearchSuggestion suggestion) {
            items.add(suggestion);
        }

        /**
         * filteredItems stays null until the first publishResults. Until then the getters return
         * null, "" or -1, and getCount returns 0.
         */
        public SearchSuggestion getItemAt(int position) {
            if (filteredItems != null) {
                return filteredItems.get(position);
            }
            return null;
        }

        public String getItemLabel(int position) {
            if (filteredItems != null) {
                return filteredItems.get(position).getLabel();
            }
            return "";
        }

        public String getItemValue(int position) {
            if (filteredItems != null) {
                return filteredItems.get(position).getValue();
            }
            return "";
        }

        public int getItemCategory(int position) {
            if (filteredItems != null) {
                return filteredItems.get(position).getCategory();
            }
            return -1;
        }

        public int countItemsInCategory(int category) {
            int count = 0;
            if (filteredItems != null) {
                for (SearchSuggestion suggestion : filteredItems) {
                    if (suggestion.category == category) {
                        count++;
                    }
                }
            }
            return count;
        }

        /**
         * Returns the first item whose label equals the given
         * label, ignoring case, or null if there is none.
         */
        public SearchSuggestion findItem(String label) {
            // This is an exact match that ignores case, checked against all items, not just the
            // filtered ones. Typed text "paris" matches the label "Paris" but not "Paris, FR".
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getLabel().toLowerCase().equals(label.toLowerCase())) {
                    return items.get(i);
                }
            }
            return null;
        }

        public abstract View createItemView(ViewGroup viewGroup, int viewType);

        public abstract ViewHolder createViewHolder(View itemView, int viewType);

        public abstract void bindViewHolder(ViewHolder holder, int position);

        @Override
        public int getCount() {
            return (filteredItems != null ? filteredItems.size() : 0);
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows with equal values get equal ids. Every suggestion needs a non-null value, or
            // hashCode() throws.
            return getItemValue(position).hashCode();
        }

        public boolean isFilterActive() {
            return false;
        }

        /**
         * Return the view type of the filtered item at
         * the given position, or -1 if nothing has been filtered yet.
         */
        @Override
        public int getItemViewType(int position) {
            // getView compares this with the recycled holder's type and builds a fresh row when
            // they differ.
            if (filteredItems != null) {
                return filteredItems.get(position).getViewType();
            }
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder;
            int type = getItemViewType(position);
            if (convertView == null) {
                view = createItemView(parent, type);
                holder = createViewHolder(view, type);
                view.setTag(holder);
            } else {
                // Every recycled row must carry the ViewHolder tag set in the branches of this
                // method.
                holder = (ViewHolder) convertView.getTag();
                if (holder.getViewType() != type) {
                    view = createItemView(parent, type);
                    holder = createViewHolder(view, type);
                    view.setTag(holder);
                } else {
                    view = convertView;
                }
            }
            bindViewHolder(holder, position);
            return view;
        }

        @Override
        public Filter getFilter() {
            if (filter == null){
                filter = new SuggestionFilter();
            }
            return filter;
        }

        private class SuggestionFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null or empty constraint returns the items list itself, not a copy.
                if(constraint != null && constraint.length() > 0){
                    // Retrieve the autocomplete results.
                    ArrayList<SearchSuggestion> searchData = new ArrayList<SearchSuggestion>();
                    String lookup = constraint.toString();
                    for(SearchSuggestion item : items) {
                        // This is a substring match that ignores case. "ber" matches both "Berlin"
                        // and "Alberta".
                        if (item.getLabel().toLowerCase().contains(lookup.toLowerCase())) {
                            searchData.add(item);
                        }
                    }
                    // Assign the data to the FilterResults
                    filterResults.values = searchData;
                    filterResults.count = searchData.size();
                } else {
                    filterResults.values = items;
                    filterResults.count = items.size();
                }
                return filterResults;
            }
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter calls this on the UI thread, while performFiltering runs on a worker
                // thread and reads items there.
                filteredItems = (ArrayList<SearchSuggestion>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                    isFilterActive();
                } else {
                    // With zero matches, filteredItems becomes an empty list and the dropdown is
                    // invalidated rather than refreshed.
                    notifyDataSetInvalidated();
                }
            }
        }
    }


    public SearchAutoCompleteView(Context context) {
        super(context);
        init();
    }

    public SearchAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchAutoCompleteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * onTouchEvent reads getCompoundDrawables()[2], so a right-hand drawable must always be set.
     */
    private void init() {
        searchEnabled = true;
        setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(getContext(),
                        R.drawable.ic_search_black_24dp),
                null);
        setOnItemClickListener(this);
    }

    private void performSearch() {
        // The icon and the searching flag switch before any listener call, even when the result is
        // onNoResults. The next tap on the icon therefore clears.
        setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(getContext(),
                        R.drawable.ic_close_black_24dp),
                null);
        searching = true;

        // There is no need to lookup via the adapter interface...
        // the result has already been found, so we reveal it
        if (value != null && category >= 0) {
            if (listener != null) {
                listener.onCategorySelected(category, value);
            }
        // ... otherwise look up the typed text in the adapter
        } else {
            final String query = getText().toString();
            // Empty text reports no results without asking the adapter.
            if (query.isEmpty()) {
                if (listener != null) listener.onNoResults();
                return;
            }
            if (searchAdapter != null) {
                SearchSuggestion suggestion = searchAdapter.findItem(query);
                if (suggestion != null) {
                    if (listener != null) {
                        listener.onCategorySelected(suggestion.getCategory(), suggestion.getValue());
                    }
                } else {
                    if (listener != null) {
                        listener.onNoResults();
                    }
                }
            } else if (listener != null) {
                listener.onNoResults();
            }
        }
    }

    private void clearSearch() {
        searching = false;
        setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(getContext(),
                        R.drawable.ic_search_black_24dp),
                null);
        setText("");
        value = null;
        dismissDropDown();

        if (listener != null) {
            listener.onCleared();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
        // Any adapter attached to this view must be a SearchAdapter, or this cast throws.
        SearchAdapter adapter = (SearchAdapter) parent.getAdapter();
        value = adapter.getItemValue(i);
        category = adapter.getItemCategory(i);
        String newText = adapter.getItemLabel(i);
        // Long labels are cut to 37 characters plus "...", 40 in total. A 50-character label shows
        // its first 37. The shown text may then differ from the label, which is why value and
        // category are stored here.
        if (newText.length() > 40) {
            newText = newText.substring(0,37) + "...";
        }
        setText(newText);
        dismissDropDown();
    }

    /**
     * Handles taps on the right-hand drawable, which toggles between the
     * search button and the clear search button. When the view is disabled,
     * every tap is reported to the disabled touch listener instead. In these
     * cases the touch is cancelled to prevent the view from becoming focused.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // If the view is disabled, we will prevent it from being
            // focused when the user tries to interact with the view
            if (!searchEnabled) {
                if (disabledTouchListener != null) {
                    disabledTouchListener.onDisabledTouch();
                }
                // This line will prevent the view from being focused
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
            else if (event.getRawX() >= (getRight() - getCompoundDrawables()[2].getBounds().width())) {
                if (!searching) {
                    performSearch();
                    // This line will prevent the view from being focused
                    event.setAction(MotionEvent.ACTION_CANCEL);
                } else {
                    clearSearch();
                    // Cancelling the further passing of touch events prevents
                    // the view from being focused in case the clear search icon
                    // was pressed.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
            }
        }
        // The event always reaches super; a rewritten event is handled there as a cancel.
        return super.onTouchEvent(event);
    }

    public void setEnabledInterface(DisabledTouchListener interface_) {
        this.disabledTouchListener = interface_;
    }

    public void setListener(SearchListener interface_) {
        this.listener = interface_;
    }

    public void setSearchAdapter(SearchAdapter adapter) {
        // The adapter is kept so performSearch can use findItem when no row was picked.
        this.searchAdapter = adapter;
        setAdapter(searchAdapter);
    }

    /**
     * onTouchEvent checks searchEnabled, not isEnabled(). Calling setEnabled directly does not
     * route taps to disabledTouchListener.
     */
    public void setSearchEnabled(boolean enabled) {
        this.searchEnabled = enabled;
        setEnabled(enabled);
    }
}
