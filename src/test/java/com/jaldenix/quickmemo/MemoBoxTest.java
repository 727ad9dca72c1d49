/*
 * Exercises MemoBox, the paged list of a user's notes. It covers how the screen is reached, the
 * premium layout, paging, the sort and type filters, the per-row menu, and search through the
 * elasticsearch callable. Notes are seeded straight into Firestore with put and save. open and box
 * start MemoBox, and await polls until it is idle with the expected row count. rows reads the
 * preview texts on screen. Dialog helpers click the latest alert or a view in a dialog and then
 * idle the main looper, so the handlers' effects land before the asserts.
 */
package com.jaldenix.quickmemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldenix.quickmemo.model.Note;
import com.jaldenix.quickmemo.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MemoBoxTest {
    @Before
    public void setUp() throws Exception {
        AppHost.signedIn();
    }

    static Note put(String id, int cat, String text, long created, boolean star) {
        // Category 0 gets a null file name; any other category gets id + ".png", e.g. put("b", 1,
        // ...) stores b.png.
        Note n = new Note(new Date(created), cat, text, cat > 0 ? id + ".png" : null, 0, null, 0, star);
        n.setId(id);
        return save(n);
    }

    static Note save(Note n) {
        // Written under the note's own id, so saving the same id again replaces it.
        AppHost.notes().document(n.getId()).set(n);
        return n;
    }

    static Note stored(String id) {
        // Gives null once the document is deleted, which the delete checks rely on.
        return AppHost.notes().document(id).get().getResult().toObject(Note.class);
    }

    static MemoBox open(Intent intent, int rows) throws Exception {
        MemoBox box = Robolectric.buildActivity(MemoBox.class, intent).setup().get();
        await(box, rows);
        return box;
    }

    /** MemoBox opened as the app opens it, once it shows the rows. */
    static MemoBox box(int rows) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), MemoBox.class), rows);
    }

    static void await(MemoBox box, int rows) throws Exception {
        // Idle means under_retrieving is false, an adapter is set and the count matches; checking
        // under_retrieving keeps a reload still in progress from passing on the count alone.
        assertTrue(AppHost.await(() -> !box.under_retrieving && box.list.getAdapter() != null && box.list.getCount() == rows));
    }

    static CharSequence row(MemoBox box, int i) {
        // getChildAt counts only the row views laid out on screen, so i indexes visible rows, not
        // adapter positions.
        return ((TextView) box.list.getChildAt(i).findViewById(R.id.preview)).getText();
    }

    /** The texts of the rows on screen. */
    static String rows(MemoBox box) {
        StringBuilder s = new StringBuilder();
        // Joins the texts with single spaces, e.g. " second first", and the trim below drops the
        // leading space.
        for (int i = 0; i < box.list.getChildCount(); i++) s.append(' ').append(row(box, i));
        return s.toString().trim();
    }

    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok() {
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's handler finish its write or reload.
        AppHost.idle();
    }

    static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        AppHost.idle();
    }

    static <T extends Activity> T start(Class<T> c, Intent i) {
        // is() fails fast if the intent does not target c, before the activity is built from it.
        return Robolectric.buildActivity(c, is(c, i)).setup().get();
    }

    static Intent is(Class<?> c, Intent i) {
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void memoBoxOpensFromEntranceWidgetAndGateWithAds() throws Exception {
        put("a", 0, "first", 1000, false);
        // b is newer (2000 > 1000), so it is listed first.
        put("b", 1, "second", 2000, false);
        Activity entrance = Robolectric.buildActivity(Entrance.class).setup().get();
        AppHost.clickLabel(entrance, R.string.label_memo_box);
        is(MemoBox.class, next());

        Procedure.getSharedPreferences(entrance).edit().putBoolean("PERMISSION_AGREE", true).commit();
        AppWidgetManager widgets = AppWidgetManager.getInstance(entrance);
        int widget = shadowOf(widgets).createWidget(WidgetProviderFull.class, R.layout.widget_full);
        // The widget tap only queues an intent to Splash; the activities along the chain are built
        // by hand from the queued intents.
        shadowOf(widgets).getViewFor(widget).findViewById(R.id.callMemobox).performClick();
        start(Splash.class, next());
        next(); // the second Entrance, with MEMO_ID WIDGET_MEMOBOX
        start(Entrance.class, next());
        is(MemoBox.class, next());

        start(MemoBoxGate.class, new Intent(entrance, MemoBoxGate.class));
        // MemoBoxGate also leads to MemoBox.
        MemoBox box = open(next(), 2);
        assertEquals("second first", rows(box));
        // Without premium, the layout keeps adWrapper, whose first child shows "Ad".
        assertEquals("Ad", ((TextView) ((ViewGroup) box.findViewById(R.id.adWrapper)).getChildAt(0)).getText());
    }

    @Test
    public void premiumUserGetsTheLayoutWithoutAds() throws Exception {
        Procedure.userData = new User();
        Procedure.db.collection("users").document(Procedure.userId).set(Procedure.userData);
        // A stored user plus is_premium true in preferences selects the layout without adWrapper.
        Procedure.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("is_premium", true).commit();
        put("a", 0, "first", 1000, false);
        MemoBox box = box(1);
        assertNull(box.findViewById(R.id.adWrapper));
        assertEquals("first", rows(box));
        // The stored user document, written blank above, now reports premium after MemoBox ran.
        assertTrue(Procedure.db.collection("users").document(Procedure.userId).get().getResult().toObject(User.class).isPremium());
    }

    @Test
    public void scrollingLoadsPagesOf50UntilAShortPage() throws Exception {
        // 120 notes created at 1000..1119, so "memo 119" is the newest and "memo 0" the oldest.
        for (int i = 0; i < 120; i++) put("n" + (1000 + i), 0, "memo " + i, 1000 + i, false);
        // The first page holds 50 rows.
        MemoBox box = box(50);
        assertEquals("memo 119", row(box, 0));
        // Each scroll to the last row loads one more page: 50 to 100, then 120 with a short page
        // of 20, and a further scroll stays at 120.
        for (int rows : new int[]{100, 120, 120}) {
            box.list.setSelection(box.list.getCount() - 1);
            await(box, rows);
        }
        HashSet<String> ids = new HashSet<>();
        for (Note n : Procedure.notes) ids.add(n.getId());
        // 120 distinct ids in Procedure.notes show that no page was loaded twice.
        assertEquals(120, ids.size());
        assertEquals("memo 0", row(box, box.list.getChildCount() - 1));
    }

    @Test
    public void sortAndTypeButtonsReorderAndFilterTheList() throws Exception {
        put("a", 0, "banana", 3000, false);
        put("b", 2, "apple", 1000, false);
        put("c", 0, "cherry", 2000, true);
        MemoBox box = box(3);
        // The starred cherry comes first, then the rest from newest to oldest.
        assertEquals("cherry banana apple", rows(box));
        box.findViewById(R.id.sort).performClick();
        // Item 1 of the sort dialog gives the order cherry apple banana.
        shadowOf(alert()).clickOnItem(1);
        // Waits up to about 5 s (500 × 10 ms) for Procedure.notes to empty, the sign the reload
        // began, so the tap below lands during it.
        for (int i = 0; i < 500 && !Procedure.notes.isEmpty(); i++) Thread.sleep(10);
        press(box, 0, 0); // a tap while it reloads
        await(box, 3);
        assertEquals("cherry apple banana", rows(box));
        box.findViewById(R.id.type).performClick();
        // Type item 3 keeps only the category-2 note, apple; item 4 brings back all three and
        // stores filterMedia -1.
        shadowOf(alert()).clickOnItem(3);
        await(box, 1);
        assertEquals("apple", rows(box));
        box.findViewById(R.id.type).performClick();
        shadowOf(alert()).clickOnItem(4);
        await(box, 3);
        assertEquals("cherry apple banana", rows(box));
        assertEquals(-1, box.pref.getInt("filterMedia", 0));
    }

    @Test
    public void rowMenuStarsRenamesAndDeletes() throws Exception {
        put("t", 0, "text", 1000, false);
        String sticker = RuntimeEnvironment.getApplication().getString(R.string.title_memo_draw);
        // A category-1 note titled with the draw title, alarm 1, an alarm time an hour (3600000
        // ms) ahead, and created 2000 so that it is listed first.
        Note d = new Note(new Date(2000), 1, sticker, "d.png", 1, new Date(System.currentTimeMillis() + 3600000), 0, false);
        d.setId("d");
        save(d);
        File file = new File(Procedure.STUFFS_DIR, "d.png");
        file.createNewFile();
        MemoBox box = box(2);
        // MemoBox schedules one alarm for d's future alarm time.
        assertEquals(1, shadowOf(box.am).getScheduledAlarms().size());

        box.list.getChildAt(1).findViewById(R.id.optionIcon).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // Row 1 is the text note t, whose menu keeps the rename entry unclickable.
        assertFalse(menu.findViewById(R.id.editTitle).isClickable());
        click(menu, R.id.markStar);
        assertTrue(stored("t").getStar());
        // Starring t sets it in Firestore and puts a drawable in its row's star icon.
        assertNotNull(((android.widget.ImageView) box.list.getChildAt(1).findViewById(R.id.starIcon)).getDrawable());

        // A 1000 ms hold on row 0 fires the long press, which opens d's menu only.
        press(box, 0, 1000);
        assertNull(next()); // the press opens only the menu
        click(menu, R.id.markStar);
        // The search index has no hit for the draw title.
        assertEquals("[]", search(sticker));
        // Calls the long-click listener directly to reopen the menu for d, where rename is
        // enabled.
        box.list.getOnItemLongClickListener().onItemLongClick(box.list, box.list.getChildAt(0), 0, 0);
        assertTrue(menu.findViewById(R.id.editTitle).isClickable());
        click(menu, R.id.editTitle);
        ((EditText) alert().findViewById(R.id.pscript)).setText("renamed");
        ok();
        assertEquals("renamed", stored("d").getMemotext());
        assertEquals("renamed text", rows(box));
        // Renaming updates Firestore and the row, and d is indexed under its new title as {_id=d}.
        assertEquals("[{_id=d}]", search("renamed"));

        box.list.getChildAt(0).findViewById(R.id.optionIcon).performClick();
        // Delete asks for confirmation; OK removes the document, the file in STUFFS_DIR, the
        // scheduled alarm and the search hit.
        click(menu, R.id.delete);
        ok();
        assertNull(stored("d"));
        assertFalse(file.exists());
        assertEquals(0, shadowOf(box.am).getScheduledAlarms().size());
        assertEquals("[]", search("renamed"));
        assertEquals("text", rows(box));
    }

    /** Holds a finger on the row for ms (1000 fires the long press), then lifts it. */
    static void press(MemoBox box, int i, long ms) {
        View row = box.list.getChildAt(i);
        // The row's centre in list coordinates, so the events land on that row.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        box.list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // idleFor advances the main looper's clock so the long-press timeout can fire between down
        // and up; with ms 0 the press is a plain tap.
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        box.list.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle();
    }

    static String search(String q) {
        Map<String, Object> data = new HashMap<>();
        data.put("method", "search");
        data.put("q", q);
        data.put("userID", Procedure.userId);
        // The callable's result is a map whose hits entry holds a hits list; its toString gives
        // e.g. "[]" or "[{_id=d}]".
        return ((Map<?, ?>) ((Map<?, ?>) Procedure.ff.getHttpsCallable("elasticsearch").call(data).getResult().getData()).get("hits")).get("hits").toString();
    }

    static void search(MemoBox box, String q) throws Exception {
        box.findViewById(R.id.search).performClick();
        ((EditText) alert().findViewById(R.id.inputLine)).setText(q);
        ok();
        // Waits for progDialog to close, which it does even when a query is refused.
        assertTrue(AppHost.await(() -> !box.progDialog.isShowing()));
    }

    @Test
    public void noteTextIsItsId() {
        Note n = new Note();
        assertEquals("null", n.toString());
        n.setId("50%off");
        // toString returns the id as is, "null" when unset, so an id containing % prints
        // unchanged.
        assertEquals("50%off", n.toString());
    }

    @Test
    public void searchShowsMatchesOrTheFullList() throws Exception {
        put("a", 0, "alpha memo", 1000, false);
        put("b", 0, "beta memo", 2000, false);
        put("c", 0, "gamma", 3000, false);
        MemoBox box = box(3);
        search(box, "m");
        // A one-letter query is refused with msg_moreChar and does not filter the list.
        assertEquals(box.getString(R.string.msg_moreChar), ShadowToast.getTextOfLatestToast());
        search(box, "memo");
        await(box, 2);
        // "memo" matches beta and alpha, newest first.
        assertEquals("beta memo alpha memo", rows(box));
        box.list.performItemClick(null, 1, 0);
        Intent alpha = next();
        assertEquals("a", ((Note) alpha.getSerializableExtra("NOTE")).getId());
        // Row 1 is alpha; POSITION 2 is its place in the full list of three, not in the two
        // results.
        assertEquals(2, alpha.getIntExtra("POSITION", -1));
        box.list.getChildAt(0).findViewById(R.id.optionIcon).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.delete);
        ok();
        // Deleting from the results also removes the document.
        assertNull(stored("b"));
        search(box, "zz");
        // No match shows msg_noResult; after OK the full list comes back, now gamma and alpha.
        assertEquals(box.getString(R.string.msg_noResult), shadowOf(alert()).getMessage());
        ok();
        await(box, 2);
        assertEquals("gamma alpha memo", rows(box));
    }
}
