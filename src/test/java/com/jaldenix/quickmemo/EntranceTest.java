/*
 * Tests the launch flow and Entrance screen while signed in. Splash leads to Entrance, which shows
 * a notice read from a remote-config properties file named by a system property. With
 * DO_MIGRATION, Entrance copies SQLite memos into the user's Firestore notes and uploads their
 * files to Storage. The settings screen offers certain keys, switches theme, and keeps row titles
 * readable in both themes. The info screen shows the version, malformed user documents are
 * handled, and Procedure.pushmap computes neighbours. The helpers entrance() and next() build
 * activities from started intents and idle the main looper.
 */
package com.jaldenix.quickmemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jaldenix.quickmemo.model.Note;
import com.jaldenix.quickmemo.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EntranceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The signed-in user's id, used to build the Firestore and Storage paths.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        uid = AppHost.signedIn();
    }

    /**
     * Attaches Entrance as the intent's component, builds it, and idles the looper so the work it
     * posts during creation runs before any assertion.
     */
    private Entrance entrance(Intent intent) {
        Entrance entrance = Robolectric.buildActivity(Entrance.class, intent.setClass(app, Entrance.class)).setup().get();
        AppHost.idle();
        return entrance;
    }

    /**
     * Asserts that the last activity started from `from` is of the given type, then builds that
     * activity from the same intent.
     */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * A nonzero isLightTheme value from the activity's theme means a light theme.
     */
    private static boolean isLight(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    @Test
    public void splashOpensEntranceWithRemoteNotice() throws Exception {
        File remote = File.createTempFile("remote-config", ".properties");
        Files.writeString(remote.toPath(), "global_notice_active=true\nglobal_notice_message=Server check tonight\n");
        // Remote config values are read from the file named by this property.
        System.setProperty("quickmemo.remoteconfig.file", remote.getPath());
        try {
            // With the agreement stored, Splash finishes during setup and starts Entrance without
            // the DO_MIGRATION extra.
            Procedure.getSharedPreferences(app).edit().putBoolean("PERMISSION_AGREE", true).commit();
            Splash splash = Robolectric.buildActivity(Splash.class, AppHost.launchIntent()).setup().get();
            assertTrue(splash.isFinishing());
            Entrance entrance = next(splash, Entrance.class);
            assertFalse(entrance.getIntent().hasExtra("DO_MIGRATION"));
            AppHost.idle();
            assertTrue(entrance.getSupportFragmentManager().findFragmentByTag("notice") instanceof NoticeFragment);
            // The notice dialog shows the message written to the properties file.
            assertEquals("Server check tonight", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        } finally {
            // The property is cleared and config is fetched and activated again, so the notice
            // values are replaced before later tests run.
            System.clearProperty("quickmemo.remoteconfig.file");
            FirebaseRemoteConfig.getInstance().fetch(0);
            FirebaseRemoteConfig.getInstance().activateFetched();
            remote.delete();
        }
    }

    @Test
    public void entranceMigratesOldMemos() throws Exception {
        DocumentReference user = Procedure.db.collection("users").document(uid);
        // The user document starts unmigrated, and the three-byte file stands in for a drawing's
        // image.
        user.set(Map.of("is_migrated", false));
        Files.write(new File(Procedure.STUFFS_DIR, "old.png").toPath(), new byte[]{1, 2, 3});
        DBAdapter sqlite = new DBAdapter(app);
        sqlite.restoreRow("2015-01-02 03:04:05", 0, "text memo", null, 0, 0, 0, -1, -1, 0);
        // The second memo is a category 1 drawing pointing at old.png.
        sqlite.restoreRow("2015-01-02 03:04:06", 1, "drawing", "old.png", 0, 0, 0, -1, -1, 0);
        sqlite.close();
        entrance(new Intent().putExtra("DO_MIGRATION", true));
        // Migration runs asynchronously, so the test polls until the user document's is_migrated
        // becomes true.
        assertTrue(AppHost.await(() -> user.get().getResult().toObject(User.class).isIs_migrated()));
        // Ordering by created_at puts the text memo (03:04:05) before the drawing (03:04:06).
        List<DocumentSnapshot> notes = user.collection("notes").orderBy("created_at").get().getResult().getDocuments();
        assertEquals(2, notes.size());
        Note text = notes.get(0).toObject(Note.class), drawing = notes.get(1).toObject(Note.class);
        assertEquals("text memo", text.getMemotext());
        assertEquals(0, text.getCategory());
        // Each migrated note stores its own document id in its id field.
        assertEquals(notes.get(0).getId(), text.getId());
        assertEquals(1, drawing.getCategory());
        File downloaded = File.createTempFile("old", ".png");
        // The Storage path is uid/filename, built from the note's stored filename rather than
        // old.png.
        FirebaseStorage.getInstance().getReference().child(uid + "/" + drawing.getFilename()).getFile(downloaded);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(downloaded.toPath()));
        downloaded.delete();
    }

    @Test
    public void settingsOffersTheReadKeysAndThemeApplies() {
        Entrance entrance = entrance(new Intent());
        // The default theme is not light.
        assertFalse(isLight(entrance));
        entrance.findViewById(R.id.preference).performClick();
        Preferences settings = next(entrance, Preferences.class);
        for (String key : new String[]{"theme_style", "boxtextSize", "readingMode", "enterSave", "autoSave", "globalquery", "EMAIL", "EMAILADDR"})
            assertNotNull(key, settings.findPreference(key));
        // is_premium is not offered as a setting.
        assertNull(settings.findPreference("is_premium"));
        ListPreference theme = (ListPreference) settings.findPreference("theme_style");
        assertTrue(theme.findIndexOfValue("LIGHT") >= 0);
        assertReadable(settings);
        // Choosing LIGHT makes newly built activities light, and the settings screen stays
        // readable in that theme.
        theme.setValue("LIGHT");
        assertTrue(isLight(Robolectric.buildActivity(Info.class).setup().get()));
        assertReadable(Robolectric.buildActivity(Preferences.class).setup().get());
    }

    /** Each row's title stands out from the window's background. */
    private static void assertReadable(Preferences settings) {
        // The cast assumes the window background is a plain colour; any other drawable makes the
        // test throw.
        int background = ((ColorDrawable) settings.getWindow().getDecorView().getBackground()).getColor();
        ListView rows = settings.getListView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            int text = ((TextView) rows.getChildAt(i).findViewById(android.R.id.title)).getCurrentTextColor();
            // Luminance runs from 0 to 1, so each title must differ from the background by more
            // than 0.4.
            assertTrue(Math.abs(Color.luminance(text) - Color.luminance(background)) > 0.4f);
        }
        // The row count is checked after the loop, so an empty list fails instead of passing
        // without a check.
        assertTrue(rows.getChildCount() > 0);
    }

    @Test
    public void infoButtonShowsVersion() {
        // The version name is set before Entrance starts, so Info reads "2.3".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.3";
        Entrance entrance = entrance(new Intent());
        entrance.findViewById(R.id.openInfo).performClick();
        ArrayList<View> found = new ArrayList<>();
        next(entrance, Info.class).getWindow().getDecorView().findViewsWithText(found, "2.3", View.FIND_VIEWS_WITH_TEXT);
        assertEquals("2.3", ((TextView) found.get(0)).getText().toString());
    }

    @Test
    public void userDocumentWithBadFieldsIsReadAgainOnce() {
        Entrance entrance = entrance(new Intent());
        DocumentReference user = Procedure.db.collection("users").document(uid);
        user.set(Map.of("provider_id", "local", "is_migrated", true));
        entrance.updateUser(true);
        AppHost.idle();
        // The second set below makes is_migrated a string rather than a boolean.
        assertTrue(Procedure.userData.isIs_migrated()); // read again once provider_id is a list
        user.set(Map.of("provider_id", "local", "is_migrated", "no"));
        entrance.updateUser(true);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // At most 50 tasks are run; if updateUser kept posting new reads, the looper would never
        // go idle and the assertion would fail.
        for (int i = 0; i < 50 && !main.isIdle(); i++) main.runOneTask();
        assertTrue(main.isIdle());
    }

    @Test
    public void neighboursAtBothEnds() {
        for (String id : new String[]{"a", "b", "c"}) {
            Note note = new Note();
            note.setId(id);
            Procedure.notes.add(note);
        }
        // At the first index the previous neighbour is null; at the last index the next one is
        // null.
        Procedure.pushmap(0);
        assertArrayEquals(new String[]{null, "b"}, Procedure.neighbors);
        Procedure.pushmap(2);
        assertArrayEquals(new String[]{"b", null}, Procedure.neighbors);
    }
}
