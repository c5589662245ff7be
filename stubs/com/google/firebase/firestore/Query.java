// Stand-in for Cloud Firestore (not served here): filters, orderings, limit and cursor over the documents of a collection.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private static final Object MISSING = new Object();

    final FirebaseFirestore firestore;
    final String path;
    private final List<String> orderFields;
    private final List<Boolean> descending;
    private final List<Object[]> filters;
    private final long limit;
    private final DocumentSnapshot after;

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, new ArrayList<String>(), new ArrayList<Boolean>(), new ArrayList<Object[]>(), -1, null);
    }

    private Query(FirebaseFirestore firestore, String path, List<String> orderFields, List<Boolean> descending,
                  List<Object[]> filters, long limit, DocumentSnapshot after) {
        this.firestore = firestore;
        this.path = path;
        this.orderFields = orderFields;
        this.descending = descending;
        this.filters = filters;
        this.limit = limit;
        this.after = after;
    }

    public Query orderBy(String field, Direction direction) {
        List<String> fields = new ArrayList<>(orderFields);
        List<Boolean> directions = new ArrayList<>(descending);
        fields.add(field);
        directions.add(direction == Direction.DESCENDING);
        return new Query(firestore, path, fields, directions, filters, limit, after);
    }

    /**
     * Unlike Firestore, the filtered field is not added to the order, so with no orderBy the
     * results here sort by document id alone.
     */
    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        List<Object[]> where = new ArrayList<>(filters);
        where.add(new Object[] {field, value});
        return new Query(firestore, path, orderFields, descending, where, limit, after);
    }

    /**
     * Firestore throws for a limit that is not positive; here zero gives no results and a negative
     * value means no limit.
     */
    public Query limit(long limit) {
        return new Query(firestore, path, orderFields, descending, filters, limit, after);
    }

    /** Starts after the given document's place in this query's order. */
    public Query startAfter(DocumentSnapshot document) {
        return new Query(firestore, path, orderFields, descending, filters, limit, document);
    }

    public Task<QuerySnapshot> get() {
        return firestore.read(this);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(this, listener);
    }

    /** The documents of the collection at path that this query returns, in its order. */
    List<DocumentSnapshot> run(Map<String, Map<String, Object>> documents) {
        List<DocumentSnapshot> results = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            String docPath = entry.getKey();
            if (docPath.lastIndexOf('/') == path.length() && docPath.startsWith(path + "/") && matches(entry.getValue())) {
                results.add(new DocumentSnapshot(docPath.substring(path.length() + 1), entry.getValue()));
            }
        }
        Comparator<DocumentSnapshot> order = order();
        Collections.sort(results, order);
        List<DocumentSnapshot> page = new ArrayList<>();
        for (DocumentSnapshot document : results) {
            if ((after == null || order.compare(document, after) > 0) && (limit < 0 || page.size() < limit)) {
                page.add(document);
            }
        }
        return page;
    }

    private boolean matches(Map<String, Object> data) {
        for (Object[] filter : filters) {
            Object value = field(data, (String) filter[0]);
            if (value == MISSING || rank(value) != rank(filter[1]) || compare(value, filter[1]) < 0) {
                return false;
            }
        }
        for (String field : orderFields) {
            if (field(data, field) == MISSING) {
                return false;
            }
        }
        return true;
    }

    /** Ordered fields in turn, then the document id in the direction of the last ordering. */
    private Comparator<DocumentSnapshot> order() {
        return new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot a, DocumentSnapshot b) {
                for (int i = 0; i < orderFields.size(); i++) {
                    int result = Query.compare(field(a.data(), orderFields.get(i)), field(b.data(), orderFields.get(i)));
                    if (result != 0) {
                        return descending.get(i) ? -result : result;
                    }
                }
                int result = a.getId().compareTo(b.getId());
                return !descending.isEmpty() && descending.get(descending.size() - 1) ? -result : result;
            }
        };
    }

    /** A dotted path ("a.b") walks nested maps. */
    private static Object field(Map<String, Object> data, String fieldPath) {
        Object value = data;
        for (String part : fieldPath.split("\\.", -1)) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(part)) {
                return MISSING;
            }
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    /** Values of different kinds sort null, booleans, numbers, strings, then the rest. */
    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof String) {
            return 3;
        }
        // Firestore ranks timestamps between numbers and strings, and orders bytes, references,
        // geopoints, arrays and maps after strings; here every such kind shares one rank, and
        // compare orders them as Comparable or treats them as equal.
        return 4;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0 || a == null) {
            return rank;
        }
        if (a instanceof Long && b instanceof Long) {
            return ((Long) a).compareTo((Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return 0;
    }
}
