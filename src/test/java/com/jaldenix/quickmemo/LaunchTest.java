/*
 * Drives the Splash launch flow under Robolectric. It covers the permission-agreement dialog, the
 * sign-in request and its result, the user document kept in Firestore under users/<uid>, and the
 * DO_MIGRATION flag handed to Entrance. It also checks the widget buttons that reopen Splash with
 * a MEMO_ID extra. Helpers launch Splash, tap the dialog's positive button, preset
 * PERMISSION_AGREE and read back the stored user. signIn chains them in a fixed order: agree,
 * launch, catch the request for a result, run the sign-in activity, seed the stored user, then
 * feed the result back to Splash and expect Entrance to start.
 */
package com.jaldenix.quickmemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.firebase.ui.auth.SignInStandInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.jaldenix.quickmemo.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Application context whose shadow records started activities and granted permissions; it is
     * also what the tests pass to Procedure.getSharedPreferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before each test and again between the two sign-ins of
        // returningUserMigratesOnlyWhenNotMigrated, so each launch in signIn begins with no
        // signed-in user.
        AppHost.freshProcess();
    }

    private Splash launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so whatever Splash does on
        // launch (dialog, sign-in request or forwarding) has already run when the instance is
        // returned.
        return Robolectric.buildActivity(Splash.class, intent).setup().get();
    }

    private Splash agreeOnFirstLaunch() {
        // Needs PERMISSION_AGREE unset, so that the latest dialog is the agreement AlertDialog
        // whose positive button is clicked next.
        Splash splash = launch(AppHost.launchIntent());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click queued, such as the permission check or its toast, before the
        // caller asserts.
        AppHost.idle();
        return splash;
    }

    private void agreed() {
        // commit() writes synchronously, so the flag is in place before Splash is launched and
        // Splash goes straight to the sign-in request, as signIn expects.
        Procedure.getSharedPreferences(app).edit().putBoolean("PERMISSION_AGREE", true).commit();
    }

    private static DocumentReference userDoc() {
        // Throws NullPointerException if nobody is signed in, so it may only be called after the
        // sign-in activity has run.
        return FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    private static User storedUser() {
        // getResult() only works on a completed Task, which these tests rely on; toObject gives
        // null when the document does not exist.
        return userDoc().get().getResult().toObject(User.class);
    }

    /** Launches Splash with no user, signs in on the sign-in screen (finding storedUser, if any) and returns the screen Splash opens. */
    private Intent signIn(Map<String, Object> storedUser) {
        agreed();
        Splash splash = launch(AppHost.launchIntent());
        ShadowActivity.IntentForResult request = shadowOf(splash).getNextStartedActivityForResult();
        // 123 is the request code Splash uses for sign-in; the same request intent is used below
        // to return the result.
        assertEquals(123, request.requestCode);
        assertEquals(SignInStandInActivity.class.getName(), request.intent.getComponent().getClassName());
        // Running the sign-in activity through setup lets it set its own result code and data,
        // which are handed back to Splash unchanged.
        ShadowActivity signIn = shadowOf(Robolectric.buildActivity(SignInStandInActivity.class, request.intent).setup().get());
        // Written after sign-in so that the uid exists, and before Splash gets the result so that
        // Splash finds it; null leaves the user with no document.
        if (storedUser != null) userDoc().set(storedUser);
        shadowOf(splash).receiveResult(request.intent, signIn.getResultCode(), signIn.getResultIntent());
        // Runs the work Splash queued on receiving the result: the user lookup, the document
        // writes and the start of Entrance.
        AppHost.idle();
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Entrance.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void firstLaunchAgreedAndGrantedGoesToSignIn() {
        // Granting storage up front makes agreeing lead straight on to sign-in;
        // deniedPermissionToastsAndSplashStays leaves it ungranted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Splash splash = launch(AppHost.launchIntent());
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.permission_description);
        // The description is the two string parts joined with nothing between them.
        assertEquals(app.getString(R.string.permission_description_part1) + app.getString(R.string.permission_description_part2), text.getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The same positive click both stores the agreement and continues to sign-in.
        assertTrue(Procedure.getSharedPreferences(app).getBoolean("PERMISSION_AGREE", false));
        assertEquals(SignInStandInActivity.class.getName(), shadowOf(splash).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void deniedPermissionToastsAndSplashStays() {
        Splash splash = agreeOnFirstLaunch();
        // Without the permission, the toast names it in brackets on a second line, e.g.
        // "Permission Denied\n[android.permission.WRITE_EXTERNAL_STORAGE]", and nothing is
        // started.
        assertEquals("Permission Denied\n[" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "]", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void newUserSignsInAndOpensEntranceToMigrate() {
        DBAdapter sqlite = new DBAdapter(app);
        // One local SQLite row with text "old memo" is what the new user document must report as
        // olddata_count 1 and olddata_first "old memo".
        sqlite.restoreRow("2015-01-02 03:04:05", 0, "old memo", null, 0, 0, 0, -1, -1, 0);
        sqlite.close();
        Intent next = signIn(null);
        assertTrue(next.getBooleanExtra("DO_MIGRATION", false));
        // no stored document: the new user's document is written, counting the memos to migrate
        User stored = storedUser();
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getDisplayName(), stored.getFullname());
        // provider_id is a list whose first entry is "local".
        assertEquals("local", stored.getProvider_id().get(0));
        assertFalse(stored.isIs_migrated());
        assertNotNull(stored.getCreated_at());
        assertEquals(1, stored.getOlddata_count());
        assertEquals("old memo", stored.getOlddata_first());
    }

    @Test
    public void returningUserMigratesOnlyWhenNotMigrated() throws Exception {
        // For an already migrated user DO_MIGRATION is absent rather than false, hence hasExtra.
        assertFalse(signIn(Map.of("is_migrated", true)).hasExtra("DO_MIGRATION"));
        AppHost.freshProcess();
        // The stored fullname "old" is replaced below by the display name, so Splash also rewrites
        // an existing document.
        assertTrue(signIn(Map.of("is_migrated", false, "fullname", "old")).getBooleanExtra("DO_MIGRATION", false));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getDisplayName(), storedUser().getFullname());
    }

    @Test
    public void resetUserEmptiesOldMemos() {
        DBAdapter sqlite = new DBAdapter(app);
        sqlite.restoreRow("2015-01-02 03:04:05", 0, "old memo", null, 0, 0, 0, -1, -1, 0);
        sqlite.close();
        // With do_reset true, Splash empties the SQLite table and clears do_reset, olddata_count
        // and olddata_first in the stored document, as checked below.
        assertFalse(signIn(Map.of("is_migrated", true, "do_reset", true, "olddata_count", 1, "olddata_first", "old memo")).hasExtra("DO_MIGRATION"));
        sqlite = new DBAdapter(app);
        assertEquals(0, sqlite.getAll().size());
        sqlite.close();
        User stored = storedUser();
        assertFalse(stored.isDo_reset());
        assertEquals(0, stored.getOlddata_count());
        assertNull(stored.getOlddata_first());
    }

    @Test
    public void widgetButtonsOpenSplashWithTheirIds() throws Exception {
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
        // Creates a widget from widget_full and inflates its views, so each button's click sends
        // its pending intent.
        View widget = manager.getViewFor(manager.createWidget(WidgetProviderFull.class, R.layout.widget_full));
        // buttons and ids are parallel arrays: a click on buttons[i] must start Splash with
        // MEMO_ID ids[i].
        int[] buttons = {R.id.callWriting, R.id.callDrawing, R.id.callPhoto, R.id.callRecording, R.id.callMemobox};
        String[] ids = {"WIDGET_WRITING", "WIDGET_DRAWING", "WIDGET_PHOTO", "WIDGET_RECORDING", "WIDGET_MEMOBOX"};
        Intent writing = null, photo = null;
        for (int i = 0; i < buttons.length; i++) {
            widget.findViewById(buttons[i]).performClick();
            Intent sent = shadowOf(app).getNextStartedActivity();
            assertEquals(Splash.class.getName(), sent.getComponent().getClassName());
            assertEquals(ids[i], sent.getStringExtra("MEMO_ID"));
            // The writing and photo intents are kept so they can be replayed through Splash once
            // signed in.
            if (i == 0) writing = sent;
            if (i == 2) photo = sent;
        }
        AppHost.signedIn();
        // With a user signed in and the agreement stored, Splash forwards widget intents without
        // the dialog or the sign-in screen.
        agreed();
        launch(writing);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MemoWriting.class.getName(), next.getComponent().getClassName());
        // The writing button opens MemoWriting with MODE 0.
        assertEquals(0, next.getIntExtra("MODE", -1));
        launch(photo);
        StringBuilder opened = new StringBuilder();
        // Drains the queue until it is empty; short class names are relative to the package and
        // start with a dot, so the names join back to back.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) opened.append(i.getComponent().getShortClassName());
        assertEquals(".Entrance.Entrance.PhotoReceiver", opened.toString()); // newest first
    }
}
