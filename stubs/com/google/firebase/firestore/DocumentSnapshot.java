// Stand-in for Cloud Firestore's DocumentSnapshot: a document's fields as they were read.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference reference;
    /** The fields, or null when the document does not exist. */
    final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public boolean exists() {
        return data != null;
    }

    /** The fields mapped onto a new object of the class by field name; null for a missing document. */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : FirebaseFirestore.toObject(data, valueType);
    }
}
