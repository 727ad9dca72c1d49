// Stand-in for Cloud Firestore's DocumentReference: reads and writes one document of the
// in-memory database (see FirebaseFirestore). Writes apply at once; the tasks report them.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StandIn;

import java.util.Collections;
import java.util.Map;

import static com.google.firebase.firestore.FirebaseFirestore.DOCS;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(path + "/" + collectionPath);
    }

    /** A missing document gives a snapshot whose toObject is null. */
    public Task<DocumentSnapshot> get() {
        return StandIn.run(() -> {
            synchronized (DOCS) {
                Map<String, Object> data = DOCS.get(path);
                return new DocumentSnapshot(this, data == null ? null : FirebaseFirestore.toData(data));
            }
        });
    }

    public Task<Void> set(Object data) {
        Map<String, Object> fields = FirebaseFirestore.toData(data);
        return StandIn.run(() -> { write(fields, false); return null; });
    }

    public Task<Void> set(Object data, SetOptions options) {
        Map<String, Object> fields = FirebaseFirestore.toData(data);
        return StandIn.run(() -> { write(fields, true); return null; });
    }

    public Task<Void> update(String field, Object value) {
        return update(Collections.singletonMap(field, value));
    }

    /** Fails when the document does not exist. */
    public Task<Void> update(Map<String, Object> data) {
        Map<String, Object> fields = FirebaseFirestore.toData(data);
        return StandIn.run(() -> {
            synchronized (DOCS) {
                if (!DOCS.containsKey(path)) throw new IllegalStateException("NOT_FOUND: No document to update: " + path);
                write(fields, true);
            }
            return null;
        });
    }

    public Task<Void> delete() {
        return StandIn.run(() -> {
            synchronized (DOCS) { DOCS.remove(path); }
            return null;
        });
    }

    /** Replaces the document, or with merge adds the fields to it (creating it if missing). */
    void write(Map<String, Object> fields, boolean merge) {
        synchronized (DOCS) {
            Map<String, Object> doc = DOCS.get(path);
            if (doc == null || !merge) DOCS.put(path, fields);
            else doc.putAll(fields);
        }
    }
}
