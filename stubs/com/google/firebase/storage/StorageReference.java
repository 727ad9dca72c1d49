// Stand-in for Firebase Storage's StorageReference: one path of the object store (see
// FirebaseStorage). Uploads and downloads happen at once; the tasks report them.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StandIn;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import static com.google.firebase.storage.FirebaseStorage.OBJECTS;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference((path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    /** Reads a file: or content: Uri through the app's ContentResolver. */
    public UploadTask putFile(Uri uri) {
        return new UploadTask(StandIn.run(() -> {
            try (InputStream in = StandIn.context().getContentResolver().openInputStream(uri)) {
                return store(in.readAllBytes());
            }
        }));
    }

    /** Reads the stream to its end; the caller closes it. */
    public UploadTask putStream(InputStream stream) {
        return new UploadTask(StandIn.run(() -> store(stream.readAllBytes())));
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(StandIn.run(() -> store(bytes.clone())));
    }

    /** Writes the stored bytes to the file; fails when there is no object here. */
    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(StandIn.run(() -> {
            byte[] bytes;
            synchronized (OBJECTS) { bytes = OBJECTS.get(path); }
            if (bytes == null) throw missing();
            try (OutputStream out = new FileOutputStream(destinationFile)) {
                out.write(bytes);
            }
            return new FileDownloadTask.TaskSnapshot();
        }));
    }

    /** Fails when there is no object here. */
    public Task<Void> delete() {
        return StandIn.run(() -> {
            synchronized (OBJECTS) {
                if (OBJECTS.remove(path) == null) throw missing();
            }
            return null;
        });
    }

    private UploadTask.TaskSnapshot store(byte[] bytes) {
        synchronized (OBJECTS) { OBJECTS.put(path, bytes); }
        return new UploadTask.TaskSnapshot();
    }

    private IOException missing() {
        return new FileNotFoundException("Object does not exist at location: " + path);
    }
}
