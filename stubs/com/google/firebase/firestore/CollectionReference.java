// Stand-in for Cloud Firestore's CollectionReference: the documents directly under a path of the
// in-memory database (see FirebaseFirestore); new documents get random 20-character ids.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StandIn;

import java.security.SecureRandom;
import java.util.Map;

public class CollectionReference extends Query {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(String path) {
        super(path);
    }

    /** A reference to a new document with a generated id; nothing is written yet. */
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        return document(id.toString());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(path + "/" + documentPath);
    }

    /** Writes the object as a new document with a generated id. */
    public Task<DocumentReference> add(Object data) {
        DocumentReference ref = document();
        Map<String, Object> fields = FirebaseFirestore.toData(data);
        return StandIn.run(() -> { ref.write(fields, false); return ref; });
    }
}
