// Stand-in for Firebase Storage's UploadTask (see StorageReference).
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    UploadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    /** What a finished upload gives its success listeners. */
    public static class TaskSnapshot {}
}
