/*
 * Covers memos backed by a media file: camera and gallery photos from Entrance, widget photos
 * through Splash and PhotoReceiver, video, and voice recording in MemoRecording. Each capture path
 * is checked the same way. answer replies to the activity's request for a result the way the
 * camera or gallery would. saved then waits for exactly one note in Firestore with its id written,
 * its file in STUFFS_DIR and in Firebase Storage under the user's id, and MemoBox started. Other
 * helpers seed notes, write PNGs and tap MemoBox rows to see which viewer intent a row starts.
 */
package com.jaldenix.quickmemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.jaldenix.quickmemo.model.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaMemoTest {
    /**
     * Fixed bytes used as the content of every captured or recorded file here; files and uploads
     * are compared against them byte for byte.
     */
    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    @Before
    public void setUp() throws Exception {
        // Every test starts signed in, since notes are read through AppHost.notes() and uploads
        // are looked up under Procedure.userId.
        AppHost.signedIn();
    }

    static List<Note> notes() {
        List<Note> list = new ArrayList<>();
        // Reads the whole notes collection synchronously; getResult needs the query to have
        // completed already.
        for (DocumentSnapshot d : AppHost.notes().get().getResult()) list.add(d.toObject(Note.class));
        return list;
    }

    /** A stored note whose file is in STUFFS_DIR. */
    static Note put(int category, String text, String file, long created) {
        Note n = new Note(new Date(created), category, text, file, 0, null, 0, false);
        // The id is the file name with dots turned to underscores, e.g. "a.png" becomes "a_png",
        // and the note is stored under it.
        n.setId(file.replace('.', '_'));
        AppHost.notes().document(n.getId()).set(n);
        return n;
    }

    /** A blue PNG of the given size written to STUFFS_DIR (needs native graphics). */
    static byte[] picture(String name, int width, int height) throws Exception {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The same PNG bytes are written to the file and returned, so callers can compare other
        // copies against them.
        Files.write(new File(Procedure.STUFFS_DIR, name).toPath(), out.toByteArray());
        return out.toByteArray();
    }

    /** Opens MemoBox and taps the row; gives what the tap started. */
    static Intent tapRow(int row, int rows) throws Exception {
        MemoBox box = Robolectric.buildActivity(MemoBox.class).setup().get();
        // MemoBox fills its list after setup returns, so this waits until the adapter is set and
        // holds exactly rows entries before tapping.
        assertTrue(AppHost.await(() -> box.list.getAdapter() != null && box.list.getCount() == rows));
        // A null view still reaches the item-click listener for position row.
        box.list.performItemClick(null, row, 0);
        return shadowOf(box).getNextStartedActivity();
    }

    static byte[] stored(String name) throws Exception {
        File f = File.createTempFile("stored", null);
        // Downloads into a temp file and checks isSuccessful at once, so the result is null unless
        // the download has already finished successfully.
        return FirebaseStorage.getInstance().getReference().child(Procedure.userId + "/" + name).getFile(f).isSuccessful()
                ? Files.readAllBytes(f.toPath()) : null;
    }

    /** Answers the activity's request as the camera or gallery does. */
    static void answer(Activity activity, String action, int result, Uri picked) throws Exception {
        // Takes the latest request for a result and fails if its action is not the expected one.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        Uri out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Camera requests carry an EXTRA_OUTPUT uri, and writing JPEG there acts as the shot;
        // gallery requests have none and rely on the picked uri in the result.
        if (out != null)
            try (OutputStream os = activity.getContentResolver().openOutputStream(out)) { os.write(JPEG); }
        // The reply's data is picked; with null, only the file written to the output uri matters.
        shadowOf(activity).receiveResult(request.intent, result, new Intent().setData(picked));
    }

    /** The one note saved, with its file kept and uploaded, and MemoBox opened. */
    static Note saved(int category, byte[] content) throws Exception {
        // A new note's id is "" until the add's listener writes it, just before the upload.
        assertTrue(AppHost.await(() -> notes().size() == 1 && !"".equals(notes().get(0).getId())));
        Note note = notes().get(0);
        assertEquals(category, note.getCategory());
        // The file must match JPEG both in STUFFS_DIR and in Storage at userId/filename.
        assertArrayEquals(content, Files.readAllBytes(new File(Procedure.STUFFS_DIR, note.getFilename()).toPath()));
        assertArrayEquals(content, stored(note.getFilename()));
        // Saving also starts MemoBox.
        assertEquals(MemoBox.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        return note;
    }

    Note capture(int label, String action, int category, Uri picked) throws Exception {
        Entrance entrance = Robolectric.buildActivity(Entrance.class).setup().get();
        // Tapping the label makes Entrance issue the request that answer then replies to with
        // RESULT_OK.
        AppHost.clickLabel(entrance, label);
        answer(entrance, action, Activity.RESULT_OK, picked);
        return saved(category, JPEG);
    }

    @Test
    public void cameraPhoto() throws Exception {
        capture(R.string.label_photo, MediaStore.ACTION_IMAGE_CAPTURE, Const.SHOTING, null);
    }

    @Test
    public void galleryPhoto() throws Exception {
        File picked = new File(Procedure.GENERIC_DIR, "picked.jpg");
        Files.write(picked.toPath(), JPEG);
        // The picked file sits in GENERIC_DIR and is passed as the uri from Procedure.getUri; the
        // saved note must hold a copy of its bytes.
        capture(R.string.label_gallery, Intent.ACTION_PICK, Const.SHOTING, Procedure.getUri(RuntimeEnvironment.getApplication(), picked));
    }

    @Test
    public void widgetPhoto() throws Exception {
        // With the agreement stored, Splash skips the dialog.
        Procedure.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("PERMISSION_AGREE", true).commit();
        Activity splash = Robolectric.buildActivity(Splash.class, AppHost.launchIntent().putExtra("MEMO_ID", "WIDGET_PHOTO")).setup().get();
        Intent widget;
        // Takes started activities one by one until the PhotoReceiver intent comes up.
        do widget = shadowOf(splash).getNextStartedActivity(); // the latest first
        while (!PhotoReceiver.class.getName().equals(widget.getComponent().getClassName()));
        PhotoReceiver cancelled = Robolectric.buildActivity(PhotoReceiver.class, widget).setup().get();
        answer(cancelled, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_CANCELED, null);
        // A cancelled capture finishes PhotoReceiver and leaves no file under the name it picked.
        assertTrue(cancelled.isFinishing());
        assertFalse(new File(Procedure.STUFFS_DIR, cancelled.filename).exists());
        // The same widget intent is replayed for a fresh receiver whose capture succeeds.
        PhotoReceiver receiver = Robolectric.buildActivity(PhotoReceiver.class, widget).setup().get();
        answer(receiver, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, null);
        saved(Const.SHOTING, JPEG);
        assertTrue(receiver.isFinishing());
    }

    @Test
    public void videoPlaysWhenOpened() throws Exception {
        // The video capture action is passed as its literal string.
        Note video = capture(R.string.label_video, "android.media.action.VIDEO_CAPTURE", Const.CAMMING, null);
        Intent play = tapRow(0, 1);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(Procedure.getUri(RuntimeEnvironment.getApplication(), new File(Procedure.STUFFS_DIR, video.getFilename())), play.getData());
    }

    @Test
    public void voiceMemo() throws Exception {
        Entrance entrance = Robolectric.buildActivity(Entrance.class).setup().get();
        AppHost.clickLabel(entrance, R.string.label_record);
        Intent open = shadowOf(entrance).getNextStartedActivity();
        // A controller is kept so this recording can be torn down midway.
        ActivityController<MemoRecording> left = Robolectric.buildActivity(MemoRecording.class, open).setup();
        left.get().recordBtn.performClick();
        File unfinished = new File(Procedure.STUFFS_DIR, left.get().filename);
        Files.write(unfinished.toPath(), JPEG); // what the recorder writes
        // Leaving mid-recording must delete the unfinished file and save no note.
        left.pause().stop().destroy();
        assertFalse(unfinished.exists());
        assertTrue(notes().isEmpty());

        MemoRecording recording = Robolectric.buildActivity(MemoRecording.class, open).setup().get();
        recording.recordBtn.performClick();
        // The first tap starts recording and relabels the button to label_record_stop; the second
        // tap stops and saves.
        assertEquals(recording.getString(R.string.label_record_stop), recording.recordBtn.getText().toString());
        // Writes the file the recorder would have written under the chosen name.
        Files.write(new File(Procedure.STUFFS_DIR, recording.filename).toPath(), JPEG);
        recording.recordBtn.performClick();
        Note voice = saved(Const.RECORDING, JPEG);
        assertTrue(voice.getFilename().endsWith(".3gp"));
        assertTrue(recording.isFinishing());
        Intent play = tapRow(0, 1);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
    }
}
