package com.elvivex.veganizeit.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * A Firestore document holding several items in its "data" map, keyed by item key. Items stay as
 * plain maps until getDataItem builds one.
 */
public class DataCollection {
    private Map<String, Object> data = new HashMap<>();

    public DataCollection() {
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * Built through the class's Map constructor, as the JsonModel classes have. Null when the key
     * holds no map or the class can't be built from one.
     */
    public <T> T getDataItem(String key, Class<T> type) {
        Object item = data.get(key);
        if (!(item instanceof Map)) {
            return null;
        }
        try {
            return type.getConstructor(Map.class).newInstance(item);
        } catch (Exception e) {
            Log.e(DataCollection.class.getSimpleName(), key + "::" + e.toString());
            return null;
        }
    }

    /**
     * Keys by their item's number at sortField, highest first; items without one count as -1.
     * Without a sort field the keys come in map order.
     */
    public ArrayList<String> getSortedKeys(final String sortField) {
        ArrayList<String> keys = new ArrayList<>(data.keySet());
        if (sortField != null && !sortField.isEmpty()) {
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return Long.compare(sortValue(b, sortField), sortValue(a, sortField));
                }
            });
        }
        return keys;
    }

    private long sortValue(String key, String sortField) {
        Object item = data.get(key);
        if (item instanceof Map && ((Map) item).get(sortField) instanceof Number) {
            return ((Number) ((Map) item).get(sortField)).longValue();
        }
        return -1;
    }
}
