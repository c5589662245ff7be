// Stand-in for Cloud Firestore (not served here): a query's results and their changes since the last snapshot.
package com.google.firebase.firestore;

import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<DocumentSnapshot> {
    private final Query query;
    private final List<DocumentSnapshot> documents;
    private final List<DocumentChange> changes;

    QuerySnapshot(Query query, List<DocumentSnapshot> documents, List<DocumentChange> changes) {
        this.query = query;
        this.documents = documents;
        this.changes = changes;
    }

    public Query getQuery() {
        return query;
    }

    /**
     * Returns the list the snapshot holds, not a copy; Firestore builds a fresh list on each call.
     */
    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }

    public List<DocumentChange> getDocumentChanges() {
        return changes;
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public int size() {
        return documents.size();
    }

    @Override
    public Iterator<DocumentSnapshot> iterator() {
        return documents.iterator();
    }
}
