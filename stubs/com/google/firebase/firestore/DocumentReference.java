// Stand-in for Cloud Firestore (not served here): one document by path; reads and writes go through FirebaseFirestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return firestore.read(path);
    }

    /** Replaces the document's fields with those of data, a map or a bean. */
    public Task<Void> set(Object data) {
        return firestore.write(path, data);
    }

    public Task<Void> delete() {
        return firestore.write(path, null);
    }
}
