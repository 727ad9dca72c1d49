// Stand-in for Firebase Storage (not served by Maven Central): an object store for this process,
// keyed by path (e.g. {uid}/{file name}).
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    /** Every stored object's bytes by path; lock on it for each read or write. */
    static final Map<String, byte[]> OBJECTS = new HashMap<>();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
