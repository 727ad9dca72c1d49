/*
 * Tests the Help feedback form, RecommendFB and the Facebook share prompt. Feedback is posted to a
 * local HelpServer on port 18089, which writes each submission to an inbox file. Other cases cover
 * invalid email addresses and an unreachable server, each shown as a dialog. RecommendFB's
 * confirmation either closes it or starts the Facebook login activity. Each test builds a fresh
 * Help activity after AppHost.freshProcess().
 */
package com.jaldenix.quickmemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SessionState;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import helpserver.HelpServer;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * Supplies the inbox file, which is removed after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Help help;

    @Before
    public void setUp() throws Exception {
        AppHost.freshProcess();
        help = Robolectric.buildActivity(Help.class).setup().get();
    }

    /** Fills the form and taps Send; returns the dialog shown by then (or once the server answers). */
    private AlertDialog send(String email, String text, boolean answer) throws Exception {
        help.email.setText(email);
        help.content.setText(text);
        ((ViewGroup) help.content.getParent()).getChildAt(3).performClick();
        // The server's reply arrives asynchronously, so when a reply is expected the helper waits
        // for a dialog instead of only idling.
        if (answer) AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        else AppHost.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppHost.idle();
    }

    @Test
    public void feedbackReachesTheHelpServer() throws Exception {
        File inbox = tmp.newFile();
        // Port 18089 is fixed; the server is stopped in finally so later tests can reuse it.
        HttpServer server = HelpServer.start(18089, inbox);
        try {
            // Empty content shows no dialog, and the single "content:" line checked below shows it
            // was never sent.
            assertNull(send("me@example.com", "", false));
            AlertDialog sent = send("me@example.com", "Please add folders", true);
            assertEquals(help.getString(R.string.sent_feedback), message(sent));
            String kept = new String(Files.readAllBytes(inbox.toPath()), "UTF-8");
            assertTrue(kept, kept.contains("email: me@example.com\n") && kept.contains("content: Please add folders\n"));
            assertEquals(kept.indexOf("content:"), kept.lastIndexOf("content:"));
            tap(sent, DialogInterface.BUTTON_POSITIVE);
            // Confirming the success dialog closes Help.
            assertTrue(help.isFinishing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void badEmailAndServerDownShowDialogs() throws Exception {
        assertFalse(Help.isValidEmail(null));
        assertFalse(Help.isValidEmail("me@"));
        // An invalid address shows plz_valid_email, and confirming it leaves the form open.
        AlertDialog invalid = send("me at example.com", "hi", false);
        assertEquals(help.getString(R.string.plz_valid_email), message(invalid));
        tap(invalid, DialogInterface.BUTTON_POSITIVE);
        assertFalse(help.isFinishing());

        // Clearing the old dialog keeps the wait in send from returning at once on the earlier
        // invalid-email dialog.
        ShadowAlertDialog.reset();
        // No HelpServer is started in this test, so sending fails with the exception message and
        // confirming it closes Help.
        AlertDialog failed = send("me@example.com", "hi", true);
        assertEquals(help.getString(R.string.exception), message(failed));
        tap(failed, DialogInterface.BUTTON_POSITIVE);
        assertTrue(help.isFinishing());
    }

    @Test
    public void recommendOnFacebook() throws Exception {
        RecommendFB cancelled = Robolectric.buildActivity(RecommendFB.class).setup().get();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(cancelled.getString(R.string.r_u_fbshare), message(confirm));
        // Declining the share confirmation closes RecommendFB.
        tap(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());

        RecommendFB ok = Robolectric.buildActivity(RecommendFB.class).setup().get();
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Accepting starts the Facebook LoginActivity for a result and leaves the session in
        // OPENING state.
        ShadowActivity.IntentForResult login = shadowOf(ok).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, login.requestCode);
        assertEquals(SessionState.OPENING, Session.getActiveSession().getState());
        assertFalse(ok.isFinishing());
        // A cancelled login result closes the activity.
        shadowOf(ok).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        AppHost.idle();
        assertTrue(ok.isFinishing());
    }
}
