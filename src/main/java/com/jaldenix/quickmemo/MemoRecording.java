/*
 * Records a voice memo and saves it as a note. onCreate asks for the microphone permission, and
 * each button tap flips on whether recorder is null: the first tap sets up and starts a
 * MediaRecorder writing into STUFFS_DIR, and the second stops it and hands the file name to
 * saveMedia. Any failure, or leaving mid-recording, goes through discard. saveMedia is static and
 * PhotoReceiver calls it too: it writes the note through Procedure.fbh, uploads the file to
 * Firebase Storage, then opens MemoBox and finishes the calling activity.
 */
package com.jaldenix.quickmemo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;

/**
 * Voice memo: the button starts recording into STUFFS_DIR/<millis>.3gp and stops it, and stopping
 * saves the file as a category-3 note. Leaving while recording keeps nothing.
 */
public class MemoRecording extends Activity implements View.OnClickListener {

    /**
     * Non-null only while recording; onClick tests it to start or stop, and onDestroy tests it to
     * decide whether to discard.
     */
    MediaRecorder recorder;
    /**
     * Only the file name, <millis>.3gp, kept from the start tap to the stop tap so that saving and
     * deleting act on the same file.
     */
    String filename;
    Button recordBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Procedure.setTheme(this, Procedure.getSharedPreferences(this));
        setContentView(R.layout.memo_recording);
        recordBtn = findViewById(R.id.record_btn);
        recordBtn.setOnClickListener(this);
        // The microphone is a runtime permission that no other screen asks for.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, 0);
    }

    @Override
    public void onClick(View v) {
        if (recorder == null) {
            filename = System.currentTimeMillis() + ".3gp";
            try {
                recorder = new MediaRecorder();
                // MediaRecorder needs this order: source, format, encoder, output file, prepare,
                // start; calling them out of order throws IllegalStateException.
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setOutputFile(Procedure.STUFFS_DIR + "/" + filename);
                recorder.prepare();
                recorder.start();
                recordBtn.setText(R.string.label_record_stop);
            } catch (Exception e) {
                Procedure.stackTrace(e);
                Procedure.toastMsg(this, R.string.msg_query_fail);
                // Releases the half-built recorder, deletes whatever file was created and leaves
                // recorder null, so the next tap starts over.
                discard();
            }
        } else {
            try {
                // stop must come before release, which frees the native recorder.
                recorder.stop();
                recorder.release();
                // Cleared before saveMedia, so the onDestroy that follows finish does not discard
                // and delete the file being uploaded.
                recorder = null;
                saveMedia(this, Const.RECORDING, R.string.title_memo_record, filename);
            } catch (Exception e) {
                // stop() throws when nothing was recorded
                Procedure.stackTrace(e);
                Procedure.toastMsg(this, R.string.msg_query_fail);
                discard();
                // recorder is null again after discard, so the button must show the start label.
                recordBtn.setText(R.string.label_record);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After a save or a failure recorder is already null, so only a recording still running is
        // discarded.
        if (recorder != null) discard();
    }

    // releases the recorder and removes the unfinished file
    private void discard() {
        try {
            // A recorder in a bad state can throw on release; the error is ignored so that the
            // field is still cleared and the file still deleted.
            recorder.release();
        } catch (Exception e) {
        }
        recorder = null;
        new File(Procedure.STUFFS_DIR + "/" + filename).delete();
    }

    /**
     * Saves a file of STUFFS_DIR as Entrance saves a photo: a new note of category cat titled
     * title, its id copied into the document, the file put to {userId}/fname, then MemoBox opens
     * and the activity finishes.
     */
    static void saveMedia(final Activity activity, int cat, int title, final String fname) {
        // The spinner stays up until one of the two listeners below dismisses it.
        final ProgressDialog progDialog = new ProgressDialog(activity);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setMessage(activity.getString(R.string.msg_wait));
        progDialog.show();

        // The first listener gets the new document's reference when the note is written, the
        // second gets the error when it is not.
        Procedure.fbh.writeNewNote(cat, activity.getString(title), fname, 0, null, -1,
                new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        // The update is not waited on; the upload starts at once and reads the
                        // local file through the Uri from Procedure.getUri.
                        documentReference.update("id", documentReference.getId());
                        // The memo box opens after the upload whether it succeeded or not.
                        Procedure.fbh.storage.getReference().child(Procedure.userId + "/" + fname)
                                .putFile(Procedure.getUri(activity, new File(Procedure.STUFFS_DIR + "/" + fname)))
                                .addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                                        // With the globalquery preference on, the file is also
                                        // passed to Procedure.copyGeneric.
                                        if (Procedure.getSharedPreferences(activity).getBoolean("globalquery", false))
                                            Procedure.copyGeneric(fname);
                                        Procedure.openMemoBox(activity);
                                        Procedure.toastMsg(activity, R.string.msg_query_ok);
                                        progDialog.dismiss();
                                        // Finishing closes the recording or photo screen; MemoBox
                                        // has already been started over it.
                                        activity.finish();
                                    }
                                });
                    }
                }, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // On failure nothing is uploaded and the local file stays in STUFFS_DIR.
                        Procedure.toastMsg(activity, R.string.msg_query_fail);
                        progDialog.dismiss();
                        activity.finish();
                    }
                });
    }
}
