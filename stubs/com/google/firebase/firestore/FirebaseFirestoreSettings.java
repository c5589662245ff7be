// Stand-in for Cloud Firestore (not served here): client settings, kept as given.
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {
    /**
     * Never read: documents stay in memory, unlike real Firestore's disk cache when true.
     */
    private final boolean persistenceEnabled;

    private FirebaseFirestoreSettings(Builder builder) {
        persistenceEnabled = builder.persistenceEnabled;
    }

    public static final class Builder {
        private boolean persistenceEnabled = true;

        public Builder setPersistenceEnabled(boolean enabled) {
            persistenceEnabled = enabled;
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings(this);
        }
    }
}
