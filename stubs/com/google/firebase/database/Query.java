// Stand-in for Firebase Realtime Database (not served here): a location with an ordering, range and limit, and its listeners.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    private static final int BY_PRIORITY = 0;
    private static final int BY_KEY = 1;
    private static final int BY_CHILD = 2;

    final Repo repo;
    final String path;
    private int orderBy = BY_PRIORITY;
    private String orderChild;
    private boolean hasStart;
    private Object start;
    private boolean hasEnd;
    private Object end;
    private int limit;
    private boolean fromLast;

    Query(Repo repo, String path) {
        this.repo = repo;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(repo, path);
        query.orderBy = orderBy;
        query.orderChild = orderChild;
        query.hasStart = hasStart;
        query.start = start;
        query.hasEnd = hasEnd;
        query.end = end;
        query.limit = limit;
        query.fromLast = fromLast;
        return query;
    }

    /**
     * A later orderBy call here replaces an earlier one; the real Query throws
     * IllegalArgumentException when two orderBy calls are combined.
     */
    public Query orderByKey() {
        Query query = copy();
        query.orderBy = BY_KEY;
        return query;
    }

    public Query orderByChild(String path) {
        Query query = copy();
        query.orderBy = BY_CHILD;
        query.orderChild = path;
        return query;
    }

    /**
     * A second limit call replaces the first here, and a zero or negative limit means no limit in
     * view; the real Query throws IllegalArgumentException for a non-positive limit or when a
     * limit is already set.
     */
    public Query limitToFirst(int limit) {
        Query query = copy();
        query.limit = limit;
        query.fromLast = false;
        return query;
    }

    public Query limitToLast(int limit) {
        Query query = copy();
        query.limit = limit;
        query.fromLast = true;
        return query;
    }

    public Query startAt(String value) {
        return range(true, false, value);
    }

    public Query endAt(String value) {
        return range(false, true, value);
    }

    /**
     * Setting the same bound again overwrites it here; the real Query throws when startAt or endAt
     * is called a second time.
     */
    private Query range(boolean setStart, boolean setEnd, Object value) {
        Query query = copy();
        if (setStart) {
            query.hasStart = true;
            query.start = value;
        }
        if (setEnd) {
            query.hasEnd = true;
            query.end = value;
        }
        return query;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(repo, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        repo.add(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        repo.add(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        repo.add(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        repo.remove(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        repo.remove(this, listener);
    }

    boolean isDefault() {
        return orderBy == BY_PRIORITY && !hasStart && !hasEnd && limit == 0;
    }

    boolean sameParams(Query other) {
        return orderBy == other.orderBy && equal(orderChild, other.orderChild) && hasStart == other.hasStart
                && equal(start, other.start) && hasEnd == other.hasEnd && equal(end, other.end)
                && limit == other.limit && fromLast == other.fromLast;
    }

    /** The children of node that this query selects, in its order. */
    LinkedHashMap<String, Object> view(Object node) {
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                @SuppressWarnings("unchecked")
                Map.Entry<String, Object> child = (Map.Entry<String, Object>) entry;
                if ((!hasStart || compare(child, start) >= 0) && (!hasEnd || compare(child, end) <= 0)) {
                    entries.add(child);
                }
            }
        }
        Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int order = orderBy == BY_KEY ? 0 : compareValues(index(a), index(b));
                return order != 0 ? order : Repo.KEY_ORDER.compare(a.getKey(), b.getKey());
            }
        });
        if (limit > 0 && entries.size() > limit) {
            entries = fromLast ? entries.subList(entries.size() - limit, entries.size()) : entries.subList(0, limit);
        }
        LinkedHashMap<String, Object> children = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            children.put(entry.getKey(), entry.getValue());
        }
        return children;
    }

    private int compare(Map.Entry<String, Object> child, Object bound) {
        if (orderBy == BY_KEY) {
            return Repo.KEY_ORDER.compare(child.getKey(), String.valueOf(bound));
        }
        return compareValues(index(child), bound);
    }

    /** The value a child is ordered by: its child at orderChild, or null (no priorities are kept). */
    private Object index(Map.Entry<String, Object> child) {
        return orderBy == BY_CHILD ? Repo.nodeAt(child.getValue(), orderChild) : null;
    }

    /** null, false, true, numbers, strings, then objects. */
    private static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) {
            return rank;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        return value instanceof String ? 4 : 5;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
