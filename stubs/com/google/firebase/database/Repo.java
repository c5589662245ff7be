// Stand-in for Firebase Realtime Database (not served here): the in-memory tree, its writes and the event raising behind the public classes.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.internal.BeanMapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * One tree of TreeMaps (children in key order) and leaves (String, Long, Double, Boolean). A write
 * copies the maps along its path, so a map once stored never changes and snapshots can share it.
 */
final class Repo {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    /** Keys that are 32-bit integers come first, in numeric order, then the others as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = intKey(a);
            Integer y = intKey(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            if (x != null || y != null) {
                return x != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private final int[] lastRandom = new int[12];
    private long lastPushTime;
    private Object root;

    /** A listener on a query and what it was last told. */
    static final class Registration {
        final Query query;
        final Object listener;
        final boolean once;
        boolean active = true;
        LinkedHashMap<String, Object> children;
        Object value;

        Registration(Query query, Object listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    private static Integer intKey(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    static String join(String path, String child) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : child.split("/")) {
            if (!segment.isEmpty()) {
                joined.append(joined.length() > 0 ? "/" : "").append(segment);
            }
        }
        return joined.toString();
    }

    static Object nodeAt(Object node, String path) {
        for (String segment : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    /** Bean or plain value to a stored node: maps and lists become key-ordered maps, empty ones and nulls vanish. */
    static Object normalize(Object value) {
        Object plain = BeanMapper.toPlain(value);
        if (plain instanceof List) {
            Map<String, Object> map = new LinkedHashMap<>();
            List<?> list = (List<?>) plain;
            for (int i = 0; i < list.size(); i++) {
                map.put(String.valueOf(i), list.get(i));
            }
            plain = map;
        }
        if (plain instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) plain).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    node.put((String) entry.getKey(), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (plain instanceof Double) {
            double number = (Double) plain;
            if (number == Math.rint(number) && Math.abs(number) < 1e15) {
                return (long) number;
            }
        }
        return plain;
    }

    /** A stored node as the plain Java value snapshots hand out: HashMap, or ArrayList where the keys are 0..n. */
    static Object toJava(Object node, boolean arrays) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        boolean array = arrays;
        int max = -1;
        for (Object key : map.keySet()) {
            Integer index = intKey((String) key);
            if (index == null || index < 0) {
                array = false;
                break;
            }
            max = Math.max(max, index);
        }
        if (array && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) {
                list.add(toJava(map.get(String.valueOf(i)), true));
            }
            return list;
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            copy.put((String) entry.getKey(), toJava(entry.getValue(), arrays));
        }
        return copy;
    }

    private static Object set(Object node, String[] path, int index, Object value) {
        if (index == path.length) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                copy.put((String) entry.getKey(), entry.getValue());
            }
        }
        Object child = set(copy.get(path[index]), path, index + 1, value);
        if (child == null) {
            copy.remove(path[index]);
        } else {
            copy.put(path[index], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    synchronized Object get(String path) {
        return nodeAt(root, path);
    }

    /** Writes each path (value already normalized, null removes) and raises the events of every listener whose view changed. */
    synchronized void write(Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            root = set(root, segments(entry.getKey()), 0, entry.getValue());
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            raise(registration, false);
        }
    }

    synchronized String nextPushId() {
        long now = System.currentTimeMillis();
        if (now <= lastPushTime) {
            now = lastPushTime;
            int i = lastRandom.length - 1;
            while (lastRandom[i] == PUSH_CHARS.length() - 1) {
                lastRandom[i--] = 0;
            }
            lastRandom[i]++;
        } else {
            for (int i = 0; i < lastRandom.length; i++) {
                lastRandom[i] = random.nextInt(PUSH_CHARS.length());
            }
        }
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % PUSH_CHARS.length()));
            now /= PUSH_CHARS.length();
        }
        for (int i = 0; i < lastRandom.length; i++) {
            id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        }
        return new String(id);
    }

    synchronized void add(Query query, Object listener, boolean once) {
        Registration registration = new Registration(query, listener, once);
        registrations.add(registration);
        raise(registration, true);
    }

    /** A plain reference drops the listener from every query at its path; a query only from the same query. */
    synchronized void remove(Query query, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.listener == listener && registration.query.path.equals(query.path)
                    && (query.isDefault() || registration.query.sameParams(query))) {
                registration.active = false;
                it.remove();
            }
        }
    }

    /**
     * Listeners here only ever get onDataChange or the child callbacks, never onCancelled, which
     * the real database calls when a read is refused, for example by security rules.
     */
    private void raise(final Registration registration, boolean initial) {
        final Query query = registration.query;
        LinkedHashMap<String, Object> children = query.view(nodeAt(root, query.path));
        if (registration.listener instanceof ValueEventListener) {
            Object value = query.isDefault() ? nodeAt(root, query.path) : (children.isEmpty() ? null : children);
            if (initial || !equal(value, registration.value)) {
                registration.value = value;
                final DataSnapshot snapshot = new DataSnapshot(query.getRef(), value);
                if (registration.once) {
                    registrations.remove(registration);
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (registration.active) {
                            registration.active = !registration.once;
                            ((ValueEventListener) registration.listener).onDataChange(snapshot);
                        }
                    }
                });
            }
            return;
        }
        LinkedHashMap<String, Object> old = registration.children != null ? registration.children : new LinkedHashMap<String, Object>();
        registration.children = children;
        List<Runnable> events = new ArrayList<>();
        for (Map.Entry<String, Object> entry : old.entrySet()) {
            if (!children.containsKey(entry.getKey())) {
                events.add(childEvent(registration, 2, entry.getKey(), entry.getValue(), null));
            }
        }
        List<String> oldCommon = new ArrayList<>();
        for (String key : old.keySet()) {
            if (children.containsKey(key)) {
                oldCommon.add(key);
            }
        }
        List<String> newCommon = new ArrayList<>();
        List<Runnable> moved = new ArrayList<>();
        List<Runnable> changed = new ArrayList<>();
        String previous = null;
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            String key = entry.getKey();
            if (!old.containsKey(key)) {
                events.add(childEvent(registration, 0, key, entry.getValue(), previous));
            } else {
                String oldPrevious = oldCommon.indexOf(key) > 0 ? oldCommon.get(oldCommon.indexOf(key) - 1) : null;
                String newPrevious = newCommon.isEmpty() ? null : newCommon.get(newCommon.size() - 1);
                newCommon.add(key);
                if (!equal(old.get(key), entry.getValue())) {
                    if (oldPrevious == null ? newPrevious != null : !oldPrevious.equals(newPrevious)) {
                        moved.add(childEvent(registration, 3, key, entry.getValue(), previous));
                    }
                    changed.add(childEvent(registration, 1, key, entry.getValue(), previous));
                }
            }
            previous = key;
        }
        events.addAll(moved);
        events.addAll(changed);
        for (Runnable event : events) {
            post(event);
        }
    }

    /** Event types: 0 added, 1 changed, 2 removed, 3 moved. */
    private Runnable childEvent(final Registration registration, final int type, String key, Object node, final String previous) {
        final DataSnapshot snapshot = new DataSnapshot(registration.query.getRef().child(key), node);
        return new Runnable() {
            @Override
            public void run() {
                if (!registration.active) {
                    return;
                }
                ChildEventListener listener = (ChildEventListener) registration.listener;
                if (type == 0) {
                    listener.onChildAdded(snapshot, previous);
                } else if (type == 1) {
                    listener.onChildChanged(snapshot, previous);
                } else if (type == 2) {
                    listener.onChildRemoved(snapshot);
                } else {
                    listener.onChildMoved(snapshot, previous);
                }
            }
        };
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
