/*
 * Robolectric tests of the Password lock activity, run against the app state that
 * AppHost.freshProcess and Procedure.init set up before each test. Each test opens the lock
 * through open(), whose intent holds the mode, the stored password "1234", the activity to start
 * next and extras the tests later find on that next intent. type() enters a whole entry, runs the
 * delayed check and returns whatever activity the lock started. The tests cover a wrong then a
 * right password, the change flow, a METHOD of 1 that deletes a memo and its file, and the forgot
 * button.
 */
package com.jaldenix.quickmemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    /**
     * The activity under test; open() sets it, and type() and the assertions read it.
     */
    Password screen;

    @Before
    public void setUp() throws Exception {
        AppHost.freshProcess();
        Procedure.init(RuntimeEnvironment.getApplication());
    }

    /** Opens the lock as a caller does: mode, password, and the memo to open after it. */
    private void open(int mode, int method, int category) {
        // "MODE", "ID", "CATEGORY" and "URI" are plain extras that the tests expect to reappear on
        // the intent Password starts, so they must be set here even when a test ignores them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Password.class)
                .putExtra(Password.MODE, mode).putExtra(Password.PASSWORD, "1234")
                .putExtra(Password.NEXT_ACTIVITY, MemoWriting.class.getName())
                .putExtra("METHOD", method).putExtra("ID", 1).putExtra("CATEGORY", category)
                .putExtra("MODE", 1).putExtra("URI", "file:///voice.3gp");
        // setup() runs create, start and resume, so the views looked up by id exist before type()
        // is called.
        screen = Robolectric.buildActivity(Password.class, intent).setup().get();
    }

    /** Types a whole entry; the check runs 200 ms after the last digit. */
    private Intent type(String digits) {
        ((EditText) screen.findViewById(R.id.password)).setText(digits);
        // Advances the main looper by the full 200 ms so the posted check runs; idling for less
        // would return before any result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Robolectric removes the intent it returns from its queue, so each call sees only what
        // this entry started, and it gives null when nothing was started.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void rightPasswordOpensTheMemo() {
        open(Password.MODE_CHECK_PASSWORD, 0, 0);
        // A wrong entry starts nothing, leaves the lock open and clears the field, as the next two
        // lines check.
        assertNull(type("0000"));
        assertFalse(screen.isFinishing());
        assertEquals("", ((EditText) screen.findViewById(R.id.password)).getText().toString());
        // The right entry starts MemoWriting with the forwarded MODE and ID, adds the entered
        // password as RESULT_PASSWORD and finishes the lock.
        Intent next = type("1234");
        assertEquals(MemoWriting.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("MODE", 0));
        assertEquals(1, next.getIntExtra("ID", 0));
        assertEquals("1234", next.getStringExtra(Password.RESULT_PASSWORD));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void changeAsksOldThenNewTwice() {
        // Trace: 4321 is a wrong old password, 1234 is the right one, and 5678 is the new one; the
        // confirmation 1234 does not match and starts nothing; 5678 entered again then completes
        // the change.
        open(Password.MODE_CHANGE_PASSWORD, 0, 2);
        assertNull(type("4321"));
        assertNull(type("1234"));
        assertNull(type("5678"));
        assertNull(type("1234"));
        Intent next = type("5678");
        assertEquals("5678", next.getStringExtra(Password.RESULT_PASSWORD));
        // CATEGORY 2 from open() is passed through to the started activity.
        assertEquals(2, next.getIntExtra("CATEGORY", 0));
    }

    @Test
    public void methodOneDeletesTheOldMemo() throws Exception {
        // An empty file in STUFFS_DIR named like the first row's file, so the test can see whether
        // the lock removes it.
        File voice = new File(Procedure.STUFFS_DIR, "v.3gp");
        new FileOutputStream(voice).close();
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
        db.restoreRow("2014-01-01 10:00:00", 3, "voice", "v.3gp", 0, 0, 0, -1, -1, 0);
        db.restoreRow("2014-01-02 10:00:00", 0, "keep", null, 0, 0, 0, -1, -1, 0);
        db.close();

        // With METHOD 1, the right password deletes the memo and its file, then views the URI
        // extra instead of starting MemoWriting.
        open(Password.MODE_CHECK_PASSWORD, 1, 3);
        Intent next = type("1234");
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(Uri.parse("file:///voice.3gp"), next.getData());
        db = new DBAdapter(RuntimeEnvironment.getApplication());
        // Only the "keep" row is left after the delete.
        assertEquals("keep", db.getAll().get(0).getMemotext());
        assertEquals(1, db.getAll().size());
        db.close();
        assertFalse(voice.exists());
    }

    @Test
    public void forgotClosesAndAsksForReset() {
        open(Password.MODE_CHECK_PASSWORD, 0, 0);
        // Forgot sets Procedure.resetPassword, finishes the lock and starts no activity.
        screen.findViewById(R.id.forgot).performClick();
        assertTrue(Procedure.resetPassword);
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
