// Stand-in for Cloud Firestore's FirebaseFirestoreSettings (see FirebaseFirestore).
package com.google.firebase.firestore;

/**
 * Ignores the flag, unlike Firestore's builder.
 */
public class FirebaseFirestoreSettings {
    public static class Builder {
        public Builder setTimestampsInSnapshotsEnabled(boolean enabled) { return this; }
        public FirebaseFirestoreSettings build() { return new FirebaseFirestoreSettings(); }
    }
}
