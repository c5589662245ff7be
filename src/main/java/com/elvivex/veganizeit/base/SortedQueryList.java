/*
 * Turns a paged Firestore query into one ordered list of items: each document is converted to a
 * DataCollection, and every entry of its data map becomes an item of type T under its own key.
 * When sortField is set, items in keys are kept with the largest sort value first, and each
 * insert, update and removal reaches the ItemCallback with a code from 0 to 3. onEvent feeds every
 * document change into onAdded, onRemoved or onModified, while the first snapshot of the newest
 * page sets the cursor that loadNextPage uses to attach the following page. The path-matching
 * helpers read nested declared fields by reflection and touch none of the list state; release
 * removes all listeners and clears every map.
 */
package com.elvivex.veganizeit.base;

import android.util.Log;

import com.elvivex.veganizeit.model.DataCollection;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SortedQueryList<T> implements EventListener<QuerySnapshot> {
    private static final String TAG = "c";

    private Query query;
    private int pageSize;
    private Map<Query, ListenerRegistration> registrations;
    /**
     * Last document of the newest page's first snapshot; attachNextPage starts the next page after
     * it.
     */
    private DocumentSnapshot lastVisible;
    /**
     * Query of the newest page; only its snapshots may set lastVisible.
     */
    private Query lastPage;
    /**
     * True once any snapshot returns at least pageSize documents; only attachNextPage clears it.
     */
    private boolean fullPage;
    private boolean initialized;
    private Class<T> type;
    /**
     * Index an item was given when it was added; onRemoved and onModified check its key is here.
     */
    private Map<String, Integer> positions;
    private Map<String, T> items;
    private ArrayList<String> keys;
    /**
     * Maps each item key to the ID of the document that holds it.
     */
    private Map<String, String> sourceIds;
    private ItemCallback<T> callback;
    /**
     * Name of the property whose getter orders items; null or empty keeps arrival order.
     */
    private String sortField;

    public SortedQueryList(Query query, int pageSize, Class<T> type, String sortField) {
        this.pageSize = pageSize;
        this.query = query;
        registrations = new HashMap<>();
        positions = new HashMap<>();
        fullPage = false;
        initialized = false;
        this.type = type;
        items = new HashMap<>();
        keys = new ArrayList<>();
        sourceIds = new HashMap<>();
        this.sortField = sortField;
        attachListener();
    }

    /**
     * Returns where a new item goes, or -1 to append. Anything not above the last item's value is
     * appended, otherwise the item goes before the first item whose value it equals or exceeds.
     * Example: values [30, 20, 10] and a new 25 skips index 0 (25 < 30) and returns 1, giving [30,
     * 25, 20, 10]; a new 10 is appended after the old 10.
     */
    private int findInsertIndex(T item) {
        if(sortField == null || sortField.isEmpty()) {
            return -1;
        }

        if(keys.isEmpty()) {
            return -1;
        }

        long time = getSortValue(item);

        String key = keys.get(keys.size() - 1);
        T current = items.get(key);
        long itemTime = getSortValue(current);

        // Checking the tail first skips the scan for any item not above the last value.
        if(time <= itemTime) {
            return -1;
        }

        for(int i = 0; i < keys.size(); i++) {
            String newKey = keys.get(i);
            T newItem = items.get(newKey);
            long newItemTime = getSortValue(newItem);

            if(time >= newItemTime) {
                return i;
            }
        }

        // After the tail check this line is not reached, since the last item already meets time >=
        // its value.
        return -1;
    }

    private void onAdded(DocumentChange event, Query original) {
        if (event != null) {
            // One document holds many items; each key of its data map is handled on its own.
            DataCollection collection = event.getDocument().toObject(DataCollection.class);
            for(String newKey : collection.getData().keySet()) {
                // Ignore added documents if they're already in list
                if(keys.contains(newKey)) {
                    continue;
                }
                T item = collection.getDataItem(newKey, type);
                if(item != null) {
                    int index = findInsertIndex(item);
                    if(index >= 0) {
                        keys.add(index, newKey);
                        // positions records the index at insert time only and is not shifted when
                        // later items go in front, so onRemoved and onModified look up current
                        // indices with indexOf.
                        positions.put(newKey, index);
                    } else {
                        index = keys.size();
                        positions.put(newKey, index);
                        // add new item
                        keys.add(newKey);
                    }

                    items.put(newKey, item);
                    // Remembers which document supplied the item.
                    sourceIds.put(newKey, event.getDocument().getId());
                    // Code 0 with oldIndex -1; newIndex is the slot just filled.
                    onItemEvent(0, newKey, item, index, -1);
                } else {
                    // Entries that don't convert to type are logged and skipped.
                    Log.e(TAG, newKey + "::" + "item is null");
                }
            }
        }
    }

    /**
     * Only a Long result is accepted; a null item, no sortField, or any failure to find, call or
     * cast the getter gives -1, which places the item among the smallest values.
     */
    private long getSortValue(T item) {
        if(sortField == null || sortField.isEmpty() || item == null) {
            return -1;
        }
        long retVal = -1;
        // Example: sortField "createdAt" gives "getCreatedAt". getMethod finds public getters,
        // inherited ones too; if none exists, the declared methods are searched for that name
        // ignoring case and the first match is tried once.
        String methodName = "get" + sortField.substring(0, 1).toUpperCase() + sortField.substring(1);
        try {
            Method getter = type.getMethod(methodName);
            getter.setAccessible(true);
            retVal = (long)getter.invoke(item);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, e.toString() + "::" + e.getCause());

            Method[] methods = type.getDeclaredMethods();

            for(Method method : methods) {
                if(method.getName().equalsIgnoreCase(methodName)) {
                    method.setAccessible(true);

                    try {
                        retVal = (long)method.invoke(item);
                        return retVal;
                    } catch (IllegalAccessException ex) {
                        Log.e(TAG, ex.toString() + "::" + ex.getCause());
                    } catch (InvocationTargetException ex) {
                        Log.e(TAG, ex.toString() + "::" + ex.getCause());
                    } catch (Exception ex) {
                        Log.e(TAG, ex.toString() + "::" + ex.getCause());
                    }

                    break;
                }
            }

        } catch (IllegalAccessException e) {
            Log.e(TAG, e.toString() + "::" + e.getCause());
        } catch (InvocationTargetException e) {
            Log.e(TAG, e.toString() + "::" + e.getCause());
        } catch (Exception e) {
            Log.e(TAG, e.toString() + "::" + e.getCause());
        }

        return retVal;
    }

    /**
     * Removal uses the key's current position. The item leaves every map even when that
     * position is out of range. Event 2 carries newIndex -1 and that position.
     */
    private void onRemoved(DocumentChange event, Query original) {
        if (event != null) {
            DataCollection collection = event.getDocument().toObject(DataCollection.class);
            // This local keys list shadows the field, so the list of shown keys is reached as
            // this.keys below.
            ArrayList<String> keys = collection.getSortedKeys(sortField);
            for(String key : keys) {
                T item = items.get(key);
                // Only keys present both in items and in the shown list are removed; others are
                // logged.
                if(item != null && this.keys.contains(key)) {
                    if(positions.containsKey(key)) {
                        int pos = this.keys.indexOf(key);
                        if(pos < this.keys.size() && pos >= 0) {
                            this.keys.remove(pos);
                        }
                        positions.remove(key);
                        items.remove(key);
                        sourceIds.remove(key);
                        // Code 2 reports the index the key had just before removal.
                        onItemEvent(2, key, item, -1, pos);
                    }
                } else {
                    Log.e(TAG, key + "::" + "item is null");
                }
            }
        }
    }

    private void onModified(DocumentChange event, Query original) {
        if (event != null) {
            // Only documents whose index in the snapshot did not change are handled; a modified
            // document that also moved in the query results changes nothing here.
            if (event.getOldIndex() == event.getNewIndex()) {
                DataCollection collection = event.getDocument().toObject(DataCollection.class);
                ArrayList<String> modifiedKeys = collection.getSortedKeys(sortField);

                // The changed document holds a collection of items; update the ones already in the list
                for(String modifiedKey : modifiedKeys) {
                    T item = collection.getDataItem(modifiedKey, type);
                    // Only items already shown are updated: new keys in the document are not added
                    // and keys dropped from it are not removed.
                    if(item != null && keys.contains(modifiedKey) && positions.containsKey(modifiedKey)) {
                        int pos = keys.indexOf(modifiedKey);
                        items.put(modifiedKey, item);
                        sourceIds.put(modifiedKey, event.getDocument().getId());
                        // Code 1 with the current index as both new and old position; the order is
                        // not recomputed even if the sort value changed.
                        onItemEvent(1, modifiedKey, item, pos, pos);
                    }
                }
            }
        }
    }

    private void attachListener() {
        Query page;
        // pageSize -1 listens to the whole query without a limit.
        if(pageSize != -1) {
            page = query.limit(pageSize);
        } else {
            page = query;
        }

        // Marks the first page as newest so its first snapshot sets lastVisible.
        lastPage = page;
        registrations.put(page, page.addSnapshotListener(this));
    }

    /**
     * The next page starts after the cursor taken from the previous page. Clearing initialized
     * makes the new page's first snapshot record a new cursor. Clearing fullPage stops loadNextPage from firing
     * again until a snapshot fills a page.
     */
    private void attachNextPage() {
        // Construct a new query starting after this document,
        // get the next few items.
        if(lastVisible != null) {
            // Built from the stored query, so each page is the next pageSize documents after the
            // cursor.
            Query next = query.startAfter(lastVisible).limit(pageSize);
            lastPage = next;

            initialized = false;
            fullPage = false;

            // Attach the next page
            if(registrations == null) {
                registrations = new HashMap<>();
            }

            // put returns any registration held for an equal query; removing it keeps one listener
            // per query. Earlier pages keep their listeners and keep sending live updates.
            ListenerRegistration previous = registrations.put(next, next.addSnapshotListener(this));
            if(previous != null) {
                previous.remove();
            }
        }
    }

    public T getItemAt(int index) {
        // index must be below size(); the key at that slot picks the item.
        String key = keys.get(index);
        return items.get(key);
    }

    public T getItemByKey(String key) {
        // Null when the key is not shown.
        return items.get(key);
    }

    /**
     * Removes every snapshot listener and empties keys, items, sourceIds and positions; the
     * callback and cursor stay set.
     */
    public void release() {
        if(registrations != null) {
            for(Query query : registrations.keySet()) {
                registrations.get(query).remove();
            }
            registrations.clear();
            registrations = null;
        }

        if(items != null) {
            items.clear();
        }

        if(sourceIds != null) {
            sourceIds.clear();
        }

        if(keys != null) {
            keys.clear();
            // trimToSize also releases the list's spare capacity.
            keys.trimToSize();
        }

        if(positions != null) {
            positions.clear();
        }
    }

    protected void onItemEvent(int event, String key, T item, int newIndex, int oldIndex) {
        // Events raised while no callback is set are dropped.
        if(callback != null) {
            callback.onItemEvent(event, key, item, newIndex, oldIndex);
        }
    }

    public void setCallback(ItemCallback<T> callback) {
        this.callback = callback;
    }

    protected void onError(FirebaseFirestoreException e) {
        if(callback != null) {
            callback.onError(e);
        }
    }

    @Override
    public void onEvent(QuerySnapshot data, FirebaseFirestoreException e) {
        if(e != null) {
            onError(e);
            return;
        }

        if(data == null) {
            return;
        }

        // Any snapshot with at least pageSize documents sets fullPage, not only the newest page's.
        // With pageSize -1 it never turns true, so no next page is attached.
        if(!data.isEmpty()) {
            if(pageSize != -1 && data.size() >= pageSize) {
                fullPage = true;
            }
        }

        // The cursor is taken only from the newest page's first snapshot after initialized is
        // cleared; other snapshots are live updates. Example: a first snapshot of 20 documents sets
        // the cursor to document index 19.
        if(!initialized && data.getQuery().equals(lastPage)) {
            if(!data.isEmpty()) {
                int idx = Math.max(data.size() - 1, 0);
                lastVisible = data.getDocuments().get(idx);
            }

            initialized = true;
        }

        // onRefresh fires only for non-empty snapshots, and before this snapshot's changes are
        // applied.
        if(!data.isEmpty()) {
            notifyDataChanged();
        }

        for (DocumentChange event: data.getDocumentChanges()) {
            switch (event.getType()) {
                case ADDED:
                    onAdded(event, data.getQuery());
                    break;
                case REMOVED:
                    onRemoved(event, data.getQuery());
                    break;
                case MODIFIED:
                    onModified(event, data.getQuery());
                    break;
            }
        }
    }

    /**
     * Example: path "info.name" splits on dots into [info, name]; the path helpers step through
     * one declared field per part.
     */
    public boolean matchesStringField(Object data, String path, String target) {
        String[] pathParts = path.split("\\.");
        ArrayList<String> paths = new ArrayList<String>(Arrays.asList(pathParts));
        return matchesStringPath(data, paths, target);
    }

    /**
     * Same splitting as matchesStringField; op is one of =, >=, >, <=, < and anything else gives
     * false.
     */
    public boolean compareDoubleField(Object data, String path, String op, double target) {
        String[] pathParts = path.split("\\.");
        ArrayList<String> paths = new ArrayList<String>(Arrays.asList(pathParts));
        return compareDoublePath(data, paths, op, target);
    }

    public boolean compareIntField(Object data, String path, String op, int target) {
        String[] pathParts = path.split("\\.");
        ArrayList<String> paths = new ArrayList<String>(Arrays.asList(pathParts));
        return compareIntPath(data, paths, op, target);
    }

    public boolean compareLongField(Object data, String path, String op, long target) {
        String[] pathParts = path.split("\\.");
        ArrayList<String> paths = new ArrayList<String>(Arrays.asList(pathParts));
        return compareLongPath(data, paths, op, target);
    }

    public boolean matchesBooleanField(Object data, String path, boolean target) {
        String[] pathParts = path.split("\\.");
        ArrayList<String> paths = new ArrayList<String>(Arrays.asList(pathParts));
        return matchesBooleanPath(data, paths, target);
    }

    /**
     * Each step reads a field declared by the current object's own class, so inherited fields are
     * not found, and private ones are opened with setAccessible. The last field must be declared
     * as String and is compared ignoring case. Any failure, such as a missing field, a null object
     * on the way or a null value, is caught and gives false.
     */
    public boolean matchesStringPath(Object data, ArrayList<String> paths, String target) {
        try {
            Field field = data.getClass().getDeclaredField(paths.get(0));
            field.setAccessible(true);

            if(paths.size() > 1) {
                ArrayList<String> nextPaths = new ArrayList(paths.subList(1, paths.size()));
                return matchesStringPath(field.get(data), nextPaths, target);
            } else {
                if(field.getType().equals(String.class)) {
                    String rawValue = (String) field.get(data);
                    return rawValue.equalsIgnoreCase(target);
                }

                return false;
            }
        } catch(NoSuchFieldException e) {
            return false;
        } catch(IllegalAccessException e) {
            return false;
        } catch(Exception e) {
            return false;
        }
    }

    public boolean compareDoublePath(Object data, ArrayList<String> paths, String op, double target) {
        try {
            Field field = data.getClass().getDeclaredField(paths.get(0));
            field.setAccessible(true);

            if(paths.size() > 1) {
                ArrayList<String> nextPaths = new ArrayList(paths.subList(1, paths.size()));
                return compareDoublePath(field.get(data), nextPaths, op, target);
            } else {
                // The last field must be declared as primitive double; a Double or int field gives
                // false.
                if(field.getType().equals(double.class)) {
                    if(op.equalsIgnoreCase("=")) {
                        return field.getDouble(data) == target;
                    } else if(op.equalsIgnoreCase(">=")) {
                        return field.getDouble(data) >= target;
                    } else if(op.equalsIgnoreCase(">")) {
                        return field.getDouble(data) > target;
                    } else if(op.equalsIgnoreCase("<=")) {
                        return field.getDouble(data) <= target;
                    } else if(op.equalsIgnoreCase("<")) {
                        return field.getDouble(data) < target;
                    }
                }

                return false;
            }
        } catch(NoSuchFieldException e) {
            return false;
        } catch(IllegalAccessException e) {
            return false;
        } catch(Exception e) {
            return false;
        }
    }

    public boolean compareIntPath(Object data, ArrayList<String> paths, String op, int target) {
        try {
            Field field = data.getClass().getDeclaredField(paths.get(0));
            field.setAccessible(true);

            if(paths.size() > 1) {
                ArrayList<String> nextPaths = new ArrayList(paths.subList(1, paths.size()));
                return compareIntPath(field.get(data), nextPaths, op, target);
            } else {
                // Only a field declared as primitive int is compared; an Integer or long field
                // gives false.
                if(field.getType().equals(int.class)) {
                    if(op.equalsIgnoreCase("=")) {
                        return field.getInt(data) == target;
                    } else if(op.equalsIgnoreCase(">=")) {
                        return field.getInt(data) >= target;
                    } else if(op.equalsIgnoreCase(">")) {
                        return field.getInt(data) > target;
                    } else if(op.equalsIgnoreCase("<=")) {
                        return field.getInt(data) <= target;
                    } else if(op.equalsIgnoreCase("<")) {
                        return field.getInt(data) < target;
                    }
                }

                return false;
            }
        } catch(NoSuchFieldException e) {
            return false;
        } catch(IllegalAccessException e) {
            return false;
        } catch(Exception e) {
            return false;
        }
    }

    public boolean compareLongPath(Object data, ArrayList<String> paths, String op, long target) {
        try {
            Field field = data.getClass().getDeclaredField(paths.get(0));
            field.setAccessible(true);

            if(paths.size() > 1) {
                ArrayList<String> nextPaths = new ArrayList(paths.subList(1, paths.size()));
                return compareLongPath(field.get(data), nextPaths, op, target);
            } else {
                // Only a field declared as primitive long is compared.
                if(field.getType().equals(long.class)) {
                    if(op.equalsIgnoreCase("=")) {
                        return field.getLong(data) == target;
                    } else if(op.equalsIgnoreCase(">=")) {
                        return field.getLong(data) >= target;
                    } else if(op.equalsIgnoreCase(">")) {
                        return field.getLong(data) > target;
                    } else if(op.equalsIgnoreCase("<=")) {
                        return field.getLong(data) <= target;
                    } else if(op.equalsIgnoreCase("<")) {
                        return field.getLong(data) < target;
                    }
                }

                return false;
            }
        } catch(NoSuchFieldException e) {
            return false;
        } catch(IllegalAccessException e) {
            return false;
        } catch(Exception e) {
            return false;
        }
    }

    public boolean matchesBooleanPath(Object data, ArrayList<String> paths, boolean target) {
        try {
            Field field = data.getClass().getDeclaredField(paths.get(0));
            field.setAccessible(true);

            if(paths.size() > 1) {
                ArrayList<String> nextPaths = new ArrayList(paths.subList(1, paths.size()));
                return matchesBooleanPath(field.get(data), nextPaths, target);
            } else {
                // Only a field declared as primitive boolean is compared with target.
                if(field.getType().equals(boolean.class)) {
                    return field.getBoolean(data) == target;
                }

                return false;
            }
        } catch(NoSuchFieldException e) {
            return false;
        } catch(IllegalAccessException e) {
            return false;
        } catch(Exception e) {
            return false;
        }
    }

    public String getKeyAt(int position) {
        return keys.get(position);
    }

    /**
     * Needs the newest page's first snapshot to have set the cursor and some snapshot to have come
     * back full. attachNextPage clears both flags, so a second call does nothing until that holds
     * again.
     */
    public void loadNextPage() {
        if(fullPage && initialized) {
            attachNextPage();
        }
    }

    /**
     * Same dot-path walk; the last field must be declared with type Map exactly, so a field
     * declared as HashMap gives false.
     */
    public boolean mapFieldHasKey(Object data, String path, String key) {
        String[] pathParts = path.split("\\.");
        ArrayList<String> paths = new ArrayList<String>(Arrays.asList(pathParts));
        return mapPathHasKey(data, paths, key);
    }

    public boolean mapPathHasKey(Object data, ArrayList<String> paths, String key) {
        try {
            Field field = data.getClass().getDeclaredField(paths.get(0));
            field.setAccessible(true);

            if(paths.size() > 1) {
                ArrayList<String> nextPaths = new ArrayList(paths.subList(1, paths.size()));
                return mapPathHasKey(field.get(data), nextPaths, key);
            } else {
                if(field.getType().equals(Map.class)) {
                    Map mapValue = (Map) field.get(data);
                    // The value is copied into a HashMap before containsKey; a null value throws
                    // here and gives false.
                    Map<String, Object> map = new HashMap<>(mapValue);
                    return map.containsKey(key);
                }

                return false;
            }
        } catch(NoSuchFieldException e) {
            return false;
        } catch(IllegalAccessException e) {
            return false;
        } catch(Exception e) {
            return false;
        }
    }

    public boolean isReady() {
        // Same test loadNextPage makes before attaching a page.
        return hasMore() && initialized;
    }

    public boolean hasMore() {
        return fullPage;
    }

    public int size() {
        return keys.size();
    }

    protected void notifyDataChanged() {
        if(callback != null) {
            callback.onRefresh();
        }
    }
}
