// Stand-in for Cloud Firestore's WriteBatch: the sets are written together on commit.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.google.firebase.firestore.FirebaseFirestore.DOCS;

public class WriteBatch {
    private final List<Runnable> writes = new ArrayList<>();

    public WriteBatch set(DocumentReference ref, Object data) {
        Map<String, Object> fields = FirebaseFirestore.toData(data);
        writes.add(() -> ref.write(fields, false));
        return this;
    }

    /**
     * Commit can be repeated here; Firestore rejects a batch already committed.
     */
    public Task<Void> commit() {
        return StandIn.run(() -> {
            synchronized (DOCS) {
                for (Runnable write : writes) write.run();
            }
            return null;
        });
    }
}
