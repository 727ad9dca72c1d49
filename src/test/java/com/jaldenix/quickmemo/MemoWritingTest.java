/*
 * Tests MemoWriting in each of its uses. New text memos start from Entrance, the widget and a
 * shared ACTION_SEND; existing notes are read and edited from MemoBox; the option panel is
 * exercised; and leaving with changes brings a prompt. Results are checked in Firestore through
 * stored() and MemoBoxTest.stored, and a new memo also through the elasticsearch callable.
 * answer() checks the latest alert's message, clicks a button and idles the looper, so saves,
 * deletes and navigation finish before the asserts. box() seeds three notes and opens MemoBox, and
 * edit() opens a row in the reading layout (MODE 2) and switches it to writing.
 */
package com.jaldenix.quickmemo;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.firestore.DocumentSnapshot;
import com.jaldenix.quickmemo.model.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MemoWritingTest {
    /**
     * Used for strings, preferences, the package manager and the clipboard.
     */
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.signedIn();
    }

    /** The stored notes' texts, sorted. */
    static List<String> stored() {
        List<String> texts = new ArrayList<>();
        for (DocumentSnapshot d : AppHost.notes().get().getResult())
            texts.add(d.toObject(Note.class).getMemotext());
        // Sorted so that the asserts do not depend on Firestore's query order.
        Collections.sort(texts);
        return texts;
    }

    static MemoWriting writing(Intent intent) {
        return Robolectric.buildActivity(MemoWriting.class, intent).setup().get();
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        AppHost.idle();
    }

    static void answer(String message, int button) {
        // null skips the message check, for alerts that show an input line instead of a message.
        if (message != null) assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppHost.idle();
    }

    void toast(int res) {
        assertEquals(app.getString(res), ShadowToast.getTextOfLatestToast());
    }

    void pref(String key) {
        // Sets a boolean option such as autoSave or enterSave; commit() lands it before the next
        // activity reads it.
        Procedure.getSharedPreferences(app).edit().putBoolean(key, true).commit();
    }

    static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** MemoBox listing alpha, beta, gamma (newest first). */
    static MemoBox box() throws Exception {
        String[] texts = {"alpha", "beta", "gamma"};
        for (int i = 0; i < 3; i++) {
            // Created at 3000, 2000 and 1000 for alpha, beta and gamma with ids n0..n2, so row i
            // shows note ni.
            Note n = new Note(new Date(3000 - i * 1000), 0, texts[i], null, 0, null, Color.WHITE, false);
            n.setId("n" + i);
            AppHost.notes().document(n.getId()).set(n);
        }
        MemoBox box = Robolectric.buildActivity(MemoBox.class).setup().get();
        // Counts the adapter's entries, not the row views laid out.
        assertTrue(AppHost.await(() -> !box.under_retrieving && box.list.getAdapter() != null && box.list.getAdapter().getCount() == 3));
        return box;
    }

    /** Taps the row, then the reading layout's edit button or text. */
    static MemoWriting edit(MemoBox box, int row, int way) {
        box.list.performItemClick(null, row, 0);
        MemoWriting w = writing(shadowOf(box).getNextStartedActivity());
        // Opening a row gives MODE 2, the reading layout.
        assertEquals(2, w.MODE);
        tap(w, way);
        return w;
    }

    @Test
    public void writeTextMemoFromEachStart() throws Exception {
        Activity entrance = Robolectric.buildActivity(Entrance.class).setup().get();
        AppHost.clickLabel(entrance, R.string.label_write);
        MemoWriting w = writing(shadowOf(entrance).getNextStartedActivity());
        w.writingText.setText("Buy milk today");
        tap(w, R.id.save_btn);
        // Only one document exists at this point, so the first one is the new memo.
        Note note = AppHost.notes().get().getResult().getDocuments().get(0).toObject(Note.class);
        assertEquals(0, note.getCategory());
        assertEquals("Buy milk today", MemoBoxTest.stored(note.getId()).getMemotext());
        Map<String, String> search = new HashMap<>();
        search.put("method", "search");
        search.put("q", "milk");
        search.put("userID", Procedure.userId);
        Map<?, ?> hits = (Map<?, ?>) ((Map<?, ?>) Procedure.ff.getHttpsCallable("elasticsearch").call(search).getResult().getData()).get("hits");
        // The new memo is indexed: the first hit's _id is the note's id.
        assertEquals(note.getId(), ((Map<?, ?>) ((List<?>) hits.get("hits")).get(0)).get("_id"));
        toast(R.string.msg_query_ok);
        assertEquals(MemoBox.class.getName(), started(w));
        // Saving starts MemoBox and finishes the writer.
        assertTrue(w.isFinishing());

        pref("PERMISSION_AGREE");
        Activity splash = Robolectric.buildActivity(Splash.class, new Intent(app, Splash.class).putExtra("MEMO_ID", "WIDGET_WRITING")).setup().get();
        Intent widget = shadowOf(splash).getNextStartedActivity();
        assertEquals(MemoWriting.class.getName(), widget.getComponent().getClassName());
        // The widget's MEMO_ID WIDGET_WRITING makes Splash open MemoWriting in MODE 0.
        assertEquals(0, writing(widget).MODE);

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Hello").putExtra(Intent.EXTRA_TEXT, "world");
        ResolveInfo target = app.getPackageManager().resolveActivity(send, 0);
        // The manifest routes text/plain ACTION_SEND to MemoWriting.
        assertEquals(MemoWriting.class.getName(), target.activityInfo.name);
        Procedure.initialized = false; // QuickMemo isn't running when the text is shared
        Procedure.userId = null;
        w = writing(send.setClassName(app, target.activityInfo.name));
        // Subject and text are joined with " : ", e.g. "Hello : world", and the writer stays open
        // with no user id.
        assertEquals("Hello : world", w.writingText.getText().toString());
        assertFalse(w.isFinishing());

        pref("enterSave");
        w = writing(new Intent(app, MemoWriting.class));
        w.writingText.setText("By enter");
        // With enterSave on, Enter saves the text as typed and finishes the writer.
        w.writingText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        w.writingText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        AppHost.idle();
        // The shared text was never saved: only the two saved memos exist.
        assertEquals(Arrays.asList("Buy milk today", "By enter"), stored());
        assertTrue(w.isFinishing());
    }

    @Test
    public void readEditDeleteTextMemo() throws Exception {
        MemoBox box = box();
        box.list.performItemClick(null, 1, 0);
        MemoWriting w = writing(shadowOf(box).getNextStartedActivity());
        assertEquals("beta", w.readingText.getText().toString());
        // Row 1 is beta, shown in the reading layout, which has no writingText.
        assertNull(w.findViewById(R.id.writingText));
        tap(w, R.id.btnNext);
        Intent next = shadowOf(w).getNextStartedActivity();
        assertEquals("gamma", ((Note) next.getSerializableExtra("NOTE")).getMemotext());
        // btnNext opens the following note, gamma, and finishes this writer.
        assertTrue(w.isFinishing());

        w = writing(next);
        // gamma is the last note, so next is disabled and previous stays enabled.
        assertFalse(w.findViewById(R.id.btnNext).isClickable());
        assertTrue(w.findViewById(R.id.btnPrev).isClickable());
        // Tapping the text switches to writing with the note's text filled in.
        tap(w, R.id.readingText);
        assertEquals("gamma", w.writingText.getText().toString());
        w.writingText.setText("");
        tap(w, R.id.save_btn);
        toast(R.string.msg_not_content);
        // Saving empty text only toasts msg_not_content and keeps the writer open.
        assertFalse(w.isFinishing());
        w.writingText.setText("gamma edited");
        tap(w, R.id.save_btn);
        assertEquals("gamma edited", MemoBoxTest.stored("n2").getMemotext());
        // The open MemoBox row shows the edit too.
        assertEquals("gamma edited", MemoBoxTest.row(box, 2));
        assertTrue(w.isFinishing());

        // Both ways into editing allow delete with confirmation; row 0 is alpha at first, then
        // beta once alpha is gone.
        for (int way : new int[]{R.id.edit, R.id.readingText}) {
            w = edit(box, 0, way);
            tap(w, R.id.btnTrash);
            answer(app.getString(R.string.msg_delete), BUTTON_POSITIVE);
            assertTrue(w.isFinishing());
        }
        assertNull(MemoBoxTest.stored("n0"));
        assertNull(MemoBoxTest.stored("n1"));
        // Only gamma is left in Procedure.notes.
        assertEquals(1, Procedure.notes.size());
    }

    @Test
    public void writingOptions() throws Exception {
        MemoWriting w = writing(new Intent(app, MemoWriting.class).putExtra("MODE", 0));
        w.writingText.setText("line one\nline two");
        tap(w, R.id.option_btn);
        assertEquals(View.VISIBLE, w.findViewById(R.id.show_option_layout).getVisibility());

        tap(w, R.id.fontsize);
        ((EditText) w.dialogMenu.findViewById(R.id.size)).setText("30");
        w.dialogMenu.findViewById(R.id.confirm).performClick();
        // Confirming the font size dialog sets a text size of 30.
        assertEquals(30f, w.writingText.getTextSize(), 0.01);
        tap(w, R.id.bgcolor);
        w.dialogMenu.findViewById(R.id.black).performClick();
        assertEquals(Color.BLACK, ((ColorDrawable) w.writingText.getBackground()).getColor());
        // A black background switches the text colour to white.
        assertEquals(Color.WHITE, w.writingText.getCurrentTextColor());

        tap(w, R.id.clipboard);
        answer(app.getString(R.string.msg_copyclipboard), BUTTON_POSITIVE);
        assertEquals("line one\nline two", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        // Copying needs confirmation and then toasts msg_success_clipboard.
        toast(R.string.msg_success_clipboard);

        tap(w, R.id.share);
        Intent chooser = shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Share wraps a text/plain ACTION_SEND in a chooser.
        assertEquals("text/plain", send.getType());

        File file = new File(Procedure.GENERIC_DIR, "options memo.txt");
        // Deleted first so that a file left from an earlier run cannot pass the check.
        file.delete();
        tap(w, R.id.save_to_file);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.inputLine)).setText("options memo");
        answer(null, BUTTON_POSITIVE);
        // The file is named from the input plus ".txt" in GENERIC_DIR, and its content gets a
        // trailing newline.
        assertEquals("line one\nline two\n", new String(Files.readAllBytes(file.toPath())));

        tap(w, R.id.setting_alarm);
        ShadowActivity.IntentForResult request = shadowOf(w).getNextStartedActivityForResult();
        assertEquals(SettingAlarm.class.getName(), request.intent.getComponent().getClassName());
        // The alarm screen is started for a result with request code 1002, and its result is
        // handed back as the system would.
        assertEquals(1002, request.requestCode);
        Activity alarm = Robolectric.buildActivity(SettingAlarm.class, request.intent).setup().get();
        tap(alarm, R.id.set_btn);
        shadowOf(w).receiveResult(request.intent, shadowOf(alarm).getResultCode(), shadowOf(alarm).getResultIntent());
        tap(w, R.id.save_btn);
        Note note = AppHost.notes().get().getResult().getDocuments().get(0).toObject(Note.class);
        assertEquals(1, note.getAlarm());
        assertNotNull(note.getAlarm_at());
        // The saved note keeps alarm 1, an alarm time and the black background colour.
        assertEquals(Color.BLACK, note.getColor());
    }

    @Test
    public void leavingAsksToSaveIgnoreOrDelete() throws Exception {
        MemoBox box = box();
        MemoWriting w = edit(box, 1, R.id.readingText);
        w.writingText.setText("beta saved");
        tap(w, R.id.cancel_btn);
        // Cancel with changes asks questing_modify; the positive button saves and finishes.
        answer(app.getString(R.string.questing_modify), BUTTON_POSITIVE);
        assertEquals("beta saved", MemoBoxTest.stored("n1").getMemotext());
        assertTrue(w.isFinishing());

        w = edit(box, 1, R.id.readingText);
        w.writingText.setText("beta ignored");
        tap(w, R.id.btnNext);
        answer(app.getString(R.string.questing_modify), BUTTON_NEGATIVE);
        assertEquals("beta saved", MemoBoxTest.stored("n1").getMemotext());
        // The negative button drops the change and still moves on to the next note, gamma.
        assertEquals("gamma", ((Note) shadowOf(w).getNextStartedActivity().getSerializableExtra("NOTE")).getMemotext());

        w = edit(box, 1, R.id.readingText);
        w.writingText.setText("");
        tap(w, R.id.cancel_btn);
        // Emptied text asks question_delete instead; the positive button deletes the note.
        answer(app.getString(R.string.question_delete), BUTTON_POSITIVE);
        assertNull(MemoBoxTest.stored("n1"));
        assertTrue(w.isFinishing());

        w = writing(new Intent(app, MemoWriting.class));
        w.writingText.setText("dropped");
        tap(w, R.id.cancel_btn);
        // With autoSave off, a new memo is dropped on cancel without a prompt.
        assertTrue(w.isFinishing());
        assertFalse(stored().contains("dropped"));
        pref("autoSave");
        w = writing(new Intent(app, MemoWriting.class));
        w.writingText.setText("kept");
        tap(w, R.id.cancel_btn);
        // With autoSave on, cancel saves the memo and opens MemoBox.
        assertTrue(stored().contains("kept"));
        assertEquals(MemoBox.class.getName(), started(w));
    }
}
