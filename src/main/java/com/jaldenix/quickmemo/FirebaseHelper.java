/*
 * Reads and writes one user's data in Firebase: the profile document users/{Procedure.userId},
 * notes in its notes subcollection, and attachment files in Cloud Storage under a folder named by
 * the same id, copied to and from Procedure.STUFFS_DIR. Every path depends on Procedure.userId, so
 * it must be set before these methods are called. Each method starts an asynchronous task and
 * returns at once, and results reach only the listeners passed in. Note updates and deletes also
 * update Procedure's search index.
 */
package com.jaldenix.quickmemo;

import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.jaldenix.quickmemo.model.Note;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class FirebaseHelper {

    Boolean saved = null;
    ArrayList<Note> notes = new ArrayList<>();
    FirebaseFirestore db;
    FirebaseStorage storage;

    public FirebaseHelper(FirebaseFirestore db) {
        this.db = db;
        this.storage = FirebaseStorage.getInstance();
        // Also sets the shared static Procedure.ff to the FirebaseFunctions instance.
        Procedure.ff = FirebaseFunctions.getInstance();
    }

    public void getUser(OnCompleteListener listener) {
        DocumentReference docRef = db.collection("users").document(Procedure.userId);
        Task<DocumentSnapshot> task = docRef.get();
        // Without a listener the read is still sent, but its result is dropped.
        if (listener != null) {
            task.addOnCompleteListener(listener);
        }
    }

    public void updateUser(String key, boolean value) {
        // No write happens while Procedure.isset_userid() is false.
        if (Procedure.isset_userid()) {
            DocumentReference docRef = db.collection("users").document(Procedure.userId);
            docRef.update(key, value);
        }
    }

    public void download(String fname, OnSuccessListener os) {
        this.download(fname, os, null);
    }

    /**
     * Fetches userId/fname from Storage into the file of the same name in Procedure.STUFFS_DIR;
     * either listener may be null.
     */
    public void download(String fname, OnSuccessListener os, OnFailureListener of) {
        StorageReference fileRef = storage.getReference().child(Procedure.userId + "/" + fname);
        FileDownloadTask task = fileRef.getFile(new File(Procedure.STUFFS_DIR + "/" + fname));
        if (os != null) {
            task.addOnSuccessListener(os);
        }
        if (of != null) {
            task.addOnFailureListener(of);
        }
    }

    /**
     * Sends the local file of that name to userId/fname; only a success listener can be attached,
     * so failures reach no caller.
     */
    public void upload(String fname, OnSuccessListener os) {
        StorageReference fileRef = storage.getReference().child(Procedure.userId + "/" + fname);
        UploadTask task = fileRef.putFile(Uri.fromFile(new File(Procedure.STUFFS_DIR + "/" + fname)));
        if (os != null) {
            task.addOnSuccessListener(os);
        }
    }

    public void fileDelete(String fname, OnSuccessListener os, OnFailureListener of) {
        //delete from firebase storage
        StorageReference fileRef = storage.getReference().child(Procedure.userId + "/" + fname);
        Task task = fileRef.delete();
        if (os != null) {
            task.addOnSuccessListener(os);
        }
        if (of != null) {
            task.addOnFailureListener(of);
        }
    }

    public void fileDelete(String fname)
    {
        this.fileDelete(fname, null, null);
    }

    public void writeNewNote(int cat, String memotext, String filename, int alarm, Date alarm_time, int label, OnSuccessListener<DocumentReference> os, OnFailureListener of) {
        // write user notes to firestore
        Date created_at = new Date(System.currentTimeMillis());
        Note newNote = new Note(created_at, cat, memotext, filename, alarm, alarm_time, label, false);
        Task t = db.collection("users").document(Procedure.userId).collection("notes").add(newNote);
        if (os != null) {
            t.addOnSuccessListener(os);
        }
        if (of != null) {
            t.addOnFailureListener(of);
        }
    }

    public void writeNewNote(int cat, String memotext, String filename, int alarm, Date alarm_time, int label) {
        this.writeNewNote(cat, memotext, filename, alarm, alarm_time, label, null, null);
    }

    public void updateNote(Note note) {
        DocumentReference ref = db.collection("users").document(Procedure.userId).collection("notes").document(note.getId());
        // merge keeps stored fields that the Note object does not set. The index update runs at
        // once, without waiting for the write.
        ref.set(note, SetOptions.merge());
        Procedure.updateIndex(note.getMemotext(), note.getId());
    }

    public void deleteNote(Note note){
        // The index entry is removed at once, without waiting for the Firestore delete.
        db.collection("users").document(Procedure.userId).collection("notes").document(note.getId()).delete();
        Procedure.deleteIndex(note.getId());
    }


    public void get(String id, OnSuccessListener os)
    {
        DocumentReference docRef = Procedure.db.collection("users").document(Procedure.userId).collection("notes").document(id);
        if (os == null) {
            docRef.get();
        } else {
            docRef.get().addOnSuccessListener(os);
        }
    }

    /**
     * Queries one page of notes. With exact_memotext set, cat and sort are ignored and only notes
     * whose text equals it match. Otherwise notes are ordered by star descending, then by text
     * when sort is 1 or newest first otherwise, with an optional category filter. Pass the last
     * snapshot of the previous page as doc to continue after it, and a positive limit to cap the
     * page size.
     */
    public void retrieve(int cat, int sort, String exact_memotext, int limit, DocumentSnapshot doc, OnSuccessListener os, OnCompleteListener oc) {
        CollectionReference collRef = Procedure.db.collection("users").document(Procedure.userId).collection("notes");
        Query fs_query;
        if (exact_memotext != null) {
            fs_query = collRef.orderBy("memotext").whereEqualTo("memotext", exact_memotext);
        }
        else {
            fs_query = collRef.orderBy("star", Query.Direction.DESCENDING);
            if (sort == 1) {
                fs_query = fs_query.orderBy("memotext");
            } else {
                fs_query = fs_query.orderBy("created_at", Query.Direction.DESCENDING);
            }
            if (cat > -1) {
                fs_query = fs_query.whereEqualTo("category", cat);
            }
        }

        if (doc != null) {
            fs_query = fs_query.startAfter(doc);
        }

        if (limit > 0) {
            fs_query.limit(limit).get().addOnSuccessListener(os).addOnCompleteListener(oc);
        } else {
            fs_query.get().addOnSuccessListener(os).addOnCompleteListener(oc);
        }
    }
}
