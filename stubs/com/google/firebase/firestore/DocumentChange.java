// Stand-in for Cloud Firestore (not served here): one change of a query's results between two snapshots.
package com.google.firebase.firestore;

public class DocumentChange {
    public enum Type { ADDED, MODIFIED, REMOVED }

    private final Type type;
    private final DocumentSnapshot document;
    private final int oldIndex;
    private final int newIndex;

    DocumentChange(Type type, DocumentSnapshot document, int oldIndex, int newIndex) {
        this.type = type;
        this.document = document;
        this.oldIndex = oldIndex;
        this.newIndex = newIndex;
    }

    public Type getType() {
        return type;
    }

    public DocumentSnapshot getDocument() {
        return document;
    }

    /** Index before this change, once the changes listed before it are applied; -1 when added. */
    public int getOldIndex() {
        return oldIndex;
    }

    /** Index after this change; -1 when removed. */
    public int getNewIndex() {
        return newIndex;
    }
}
