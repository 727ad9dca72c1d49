/*
 * Robolectric tests of ViewImage, the picture viewer that opens when a memo row is tapped, run
 * with a user signed in through AppHost.signedIn. The MediaMemoTest helpers make the pictures,
 * store the memos, tap rows, read the notes back and look up stored files. view, click and confirm
 * open the viewer, press a view and accept the latest alert, running posted work after each press.
 * One test goes through downloading, the caption, editing it, sharing and deleting. The other
 * checks the previous and next buttons.
 */
package com.jaldenix.quickmemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.storage.FirebaseStorage;
import com.jaldenix.quickmemo.model.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewImageTest {
    @Before
    public void setUp() throws Exception {
        AppHost.signedIn();
    }

    /**
     * Fails at once if the tap opened some other screen than ViewImage.
     */
    static ViewImage view(Intent intent) {
        assertEquals(ViewImage.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ViewImage.class, intent).setup().get();
    }

    /**
     * AppHost.idle after the click lets work the listener posted finish before the caller asserts.
     */
    static void click(View view) {
        view.performClick();
        AppHost.idle();
    }

    /**
     * Presses the positive button of the most recent alert dialog and returns that dialog.
     */
    static AlertDialog confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        return dialog;
    }

    @Test
    public void viewPictureMemo() throws Exception {
        byte[] image = MediaMemoTest.picture("photo.jpg", 60, 80);
        MediaMemoTest.put(Const.SHOTING, "at the beach", "photo.jpg", 1000);
        // The picture is uploaded under the user's id, where the viewer is expected to find it.
        FirebaseStorage.getInstance().getReference().child(Procedure.userId + "/photo.jpg").putBytes(image);
        Intent open = MediaMemoTest.tapRow(0, 1);
        File local = new File(Procedure.STUFFS_DIR, "photo.jpg");
        assertTrue(local.delete());
        ViewImage viewer = view(open);
        // Retries in 50 ms steps of main-looper time until the picture is shown.
        assertTrue(AppHost.await(() -> { // Picasso hands its results on after a short delay
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return viewer.drawshot.getDrawable() != null;
        }));
        assertArrayEquals(image, Files.readAllBytes(local.toPath()));

        TextView caption = viewer.findViewById(R.id.comment);
        // Each tap on the image toggles the caption between shown and gone.
        click(viewer.findViewById(R.id.viewImage));
        assertEquals(View.VISIBLE, caption.getVisibility());
        assertEquals("at the beach", caption.getText().toString());
        click(viewer.findViewById(R.id.viewImage));
        assertEquals(View.GONE, caption.getVisibility());

        click(viewer.findViewById(R.id.option_btn));
        click(viewer.findViewById(R.id.edit_caption));
        // The caption dialog starts with the current text; confirming saves the new text to the
        // note and shows it.
        EditText text = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pscript);
        assertEquals("at the beach", text.getText().toString());
        text.setText("sunset");
        confirm();
        assertEquals("sunset", MediaMemoTest.notes().get(0).getMemotext());
        assertEquals("sunset", caption.getText().toString());

        click(viewer.findViewById(R.id.option_btn));
        click(viewer.findViewById(R.id.share));
        // Share starts a chooser whose EXTRA_INTENT is the SEND intent, carrying the caption and a
        // stream that reads back the same image bytes.
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("sunset", send.getStringExtra(Intent.EXTRA_TEXT));
        try (InputStream in = viewer.getContentResolver().openInputStream(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(image, in.readAllBytes());
        }

        // Deleting after confirmation finishes the viewer and removes the note, the local file and
        // the stored copy.
        click(viewer.findViewById(R.id.btnTrash));
        confirm();
        assertTrue(viewer.isFinishing());
        assertTrue(MediaMemoTest.notes().isEmpty());
        assertFalse(local.exists());
        assertNull(MediaMemoTest.stored("photo.jpg"));
    }

    @Test
    public void prevAndNextOpenTheNeighbours() throws Exception {
        // Only b.png is made as a picture. The expectations below match rows listed by the last
        // put() argument, highest first, so row 1 is "middle".
        MediaMemoTest.picture("b.png", 10, 10);
        MediaMemoTest.put(Const.SHOTING, "newest", "a.png", 3000);
        MediaMemoTest.put(Const.DRAWING, "middle", "b.png", 2000);
        MediaMemoTest.put(Const.CAMMING, "video", "c.3gp", 1000);
        Intent open = MediaMemoTest.tapRow(1, 3);
        // Two viewers on the same intent, because pressing prev finishes the first and next is
        // then tested on the second.
        ViewImage viewer = view(open), again = view(open);

        click(viewer.btnPrev);
        assertTrue(viewer.isFinishing());
        // The neighbour is started through the application context, so its intent is read from the
        // application's shadow.
        Intent prev = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("newest", ((Note) prev.getSerializableExtra("NOTE")).getMemotext());
        // The newest memo has no previous one, so its prev button gets no listener.
        assertFalse(view(prev).btnPrev.hasOnClickListeners());

        click(again.btnNext);
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
    }
}
