// Stand-in for Cloud Firestore (not served here): documents in memory for the process by path, snapshot listeners told of every change, Tasks and callbacks on the main looper.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.internal.BeanMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    /** Document path ("privaterecipes/uid/recipes/id") to its fields; touched on the main looper only. */
    private final Map<String, Map<String, Object>> documents = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private FirebaseFirestoreSettings settings;

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    Task<DocumentSnapshot> read(final String path) {
        final TaskCompletionSource<DocumentSnapshot> source = new TaskCompletionSource<>();
        main.post(new Runnable() {
            @Override
            public void run() {
                source.setResult(new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), documents.get(path)));
            }
        });
        return source.getTask();
    }

    /** One read of a query's results, each an addition. */
    Task<QuerySnapshot> read(final Query query) {
        final TaskCompletionSource<QuerySnapshot> source = new TaskCompletionSource<>();
        main.post(new Runnable() {
            @Override
            public void run() {
                source.setResult(snapshot(query, null));
            }
        });
        return source.getTask();
    }

    /** Null data deletes the document. */
    @SuppressWarnings("unchecked")
    Task<Void> write(final String path, Object data) {
        final Map<String, Object> fields = (Map<String, Object>) BeanMapper.toPlain(data);
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (fields == null) {
                    documents.remove(path);
                } else {
                    documents.put(path, fields);
                }
                for (Listener listener : new ArrayList<>(listeners)) {
                    if (!listener.removed) {
                        listener.update();
                    }
                }
                source.setResult(null);
            }
        });
        return source.getTask();
    }

    /** Listens from its first snapshot on, which comes after the writes asked for before it. */
    ListenerRegistration listen(Query query, EventListener<QuerySnapshot> callback) {
        final Listener listener = new Listener(query, callback);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!listener.removed) {
                    listeners.add(listener);
                    listener.update();
                }
            }
        });
        return new ListenerRegistration() {
            @Override
            public void remove() {
                listener.removed = true;
                listeners.remove(listener);
            }
        };
    }

    /** A query's listener with the results it was last given. */
    private class Listener {
        private final Query query;
        private final EventListener<QuerySnapshot> callback;
        private List<DocumentSnapshot> last;
        private boolean removed;

        Listener(Query query, EventListener<QuerySnapshot> callback) {
            this.query = query;
            this.callback = callback;
        }

        /** Sends the first snapshot, then one per change of the results. */
        void update() {
            QuerySnapshot snapshot = snapshot(query, last);
            if (last == null || !snapshot.getDocumentChanges().isEmpty()) {
                last = snapshot.getDocuments();
                callback.onEvent(snapshot, null);
            }
        }
    }

    /**
     * The query's results with their changes since last (all additions when last is null): removals first, then
     * additions and modifications in the new order, each index counted with the changes before it applied.
     */
    private QuerySnapshot snapshot(Query query, List<DocumentSnapshot> last) {
        List<DocumentSnapshot> results = query.run(documents);
        List<DocumentChange> changes = new ArrayList<>();
        List<String> current = new ArrayList<>();
        Map<String, DocumentSnapshot> before = new HashMap<>();
        if (last != null) {
            for (DocumentSnapshot document : last) {
                before.put(document.getId(), document);
                current.add(document.getId());
            }
        }
        Map<String, DocumentSnapshot> after = new HashMap<>();
        for (DocumentSnapshot document : results) {
            after.put(document.getId(), document);
        }
        for (String id : new ArrayList<>(current)) {
            if (!after.containsKey(id)) {
                int index = current.indexOf(id);
                current.remove(index);
                changes.add(new DocumentChange(DocumentChange.Type.REMOVED, before.get(id), index, -1));
            }
        }
        for (int i = 0; i < results.size(); i++) {
            DocumentSnapshot document = results.get(i);
            DocumentSnapshot old = before.get(document.getId());
            if (old != null && old.data().equals(document.data())) {
                continue;
            }
            int oldIndex = current.indexOf(document.getId());
            if (oldIndex >= 0) {
                current.remove(oldIndex);
            }
            // Right after the document that precedes it in the new order, so the list ends up in that order.
            int newIndex = i == 0 ? 0 : current.indexOf(results.get(i - 1).getId()) + 1;
            current.add(newIndex, document.getId());
            changes.add(new DocumentChange(old == null ? DocumentChange.Type.ADDED : DocumentChange.Type.MODIFIED,
                    document, oldIndex, newIndex));
        }
        return new QuerySnapshot(query, results, changes);
    }
}
