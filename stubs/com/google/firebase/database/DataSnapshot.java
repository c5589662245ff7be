// Stand-in for Firebase Realtime Database (not served here): an unchanging copy of a location's data.
package com.google.firebase.database;

import com.google.firebase.internal.BeanMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return node != null;
    }

    /** String, Long, Double, Boolean, HashMap, ArrayList (for children keyed 0..n), or null. */
    public Object getValue() {
        return Repo.toJava(node, true);
    }

    public <T> T getValue(Class<T> valueType) {
        return BeanMapper.toBean(Repo.toJava(node, false), valueType);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), Repo.nodeAt(node, path));
    }

    public boolean hasChild(String path) {
        return Repo.nodeAt(node, path) != null;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    /** In the order of the query that gave this snapshot (key order for a plain location). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }
}
