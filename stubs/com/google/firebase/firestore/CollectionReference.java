// Stand-in for Cloud Firestore (not served here): a collection, as a query over its documents and a maker of their references.
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    /** A reference under a new random id; nothing is written until the caller sets it. */
    public DocumentReference document() {
        return document(java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 20));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, path + "/" + documentPath);
    }
}
