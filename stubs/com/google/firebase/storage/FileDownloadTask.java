// Stand-in for Firebase Storage's FileDownloadTask (see StorageReference).
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    FileDownloadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    /** What a finished download gives its success listeners. */
    public static class TaskSnapshot {}
}
