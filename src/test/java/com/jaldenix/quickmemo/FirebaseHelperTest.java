/*
 * Tests FirebaseHelper, obtained from Procedure.fbh, against the signed-in user: writing, reading,
 * updating and deleting notes, and checking that the elasticsearch callable's search follows
 * updates and deletions. It also covers retrieve with category, sort, exact text, limit and a
 * paging cursor, file upload, download and delete, and reading and updating the user document.
 * Callbacks store their result in the shared got[0] array, and AppHost.idle() lets them run before
 * the value is read.
 */
package com.jaldenix.quickmemo;

import static org.junit.Assert.*;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.jaldenix.quickmemo.model.Note;
import com.jaldenix.quickmemo.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirebaseHelperTest {
    FirebaseHelper fbh;
    /**
     * A one-element array lets the lambdas store a result; each callback overwrites it.
     */
    Object[] got = new Object[1];

    @Before
    public void setUp() throws Exception {
        AppHost.signedIn();
        fbh = Procedure.fbh;
    }

    private Note get(String id) {
        // Returns null when the document does not exist, which the deletion check relies on.
        fbh.get(id, s -> got[0] = ((DocumentSnapshot) s).toObject(Note.class));
        AppHost.idle();
        return (Note) got[0];
    }

    /**
     * Calls the elasticsearch function with method "search" for the current user; the tests only
     * check whether a note id appears in the returned text.
     */
    private static String search(String q) {
        Map<String, Object> query = new HashMap<>();
        query.put("method", "search");
        query.put("q", q);
        query.put("userID", Procedure.userId);
        return FirebaseFunctions.getInstance().getHttpsCallable("elasticsearch").call(query).getResult().getData().toString();
    }

    @Test
    public void writeUpdateDeleteNote() {
        Date alarm = new Date(1500000000000L);
        // Creates a category 0 note with an alarm date and color 3; the callback receives the new
        // DocumentReference.
        fbh.writeNewNote(0, "buy milk", null, 1, alarm, 3, ref -> got[0] = ref, null);
        AppHost.idle();
        String id = ((DocumentReference) got[0]).getId();
        Note note = get(id);
        assertEquals("buy milk", note.getMemotext());
        assertEquals(alarm, note.getAlarm_at());
        assertEquals(3, note.getColor());

        // updateNote works from the note's id, so the id is set from the reference before the text
        // is changed.
        note.setId(id);
        note.setMemotext("buy oat milk");
        fbh.updateNote(note);
        assertEquals("buy oat milk", get(id).getMemotext());
        // The search index reflects the update, and after deletion it no longer returns the id.
        assertTrue(search("oat").contains(id));

        fbh.deleteNote(note);
        assertNull(get(id));
        assertFalse(search("oat").contains(id));
    }

    private QuerySnapshot retrieve(int cat, int sort, String exact, int limit, DocumentSnapshot after) {
        fbh.retrieve(cat, sort, exact, limit, after, s -> got[0] = s, t -> {});
        AppHost.idle();
        return (QuerySnapshot) got[0];
    }

    private static String ids(QuerySnapshot found) {
        List<String> ids = new ArrayList<>();
        for (DocumentSnapshot d : found) ids.add(d.getId());
        return String.join(",", ids);
    }

    @Test
    public void retrieveOrdersFiltersAndPages() {
        String[][] notes = {{"n1", "0", "b text"}, {"n2", "1", "a text"}, {"n3", "0", "c text"}, {"n4", "0", "d"}};
        for (int i = 0; i < 4; i++) {
            // Creation times are 0, 1000, 2000 and 3000 ms; only n2 is category 1, and only n3
            // gets true for the last constructor argument, which puts it first in every ordering
            // below.
            Note n = new Note(new Date(1000L * i), Integer.parseInt(notes[i][1]), notes[i][2], null, 0, null, -1, i == 2);
            n.setId(notes[i][0]);
            fbh.updateNote(n);
        }
        // Sort 0 lists newest first after n3: n4 (3000), n2 (1000), n1 (0); a limit of 0 returns
        // all four.
        assertEquals("n3,n4,n2,n1", ids(retrieve(-1, 0, null, 0, null)));
        // Sort 1 orders by text after n3: "a text" (n2), "b text" (n1), "d" (n4).
        assertEquals("n3,n2,n1,n4", ids(retrieve(-1, 1, null, 50, null)));
        assertEquals("n3,n4,n1", ids(retrieve(0, 0, null, 50, null)));
        // An exact text match returns only n1.
        assertEquals("n1", ids(retrieve(0, 0, "b text", 50, null)));
        QuerySnapshot page = retrieve(-1, 0, null, 2, null);
        assertEquals("n3,n4", ids(page));
        // Passing the last document of the first two-item page returns the next two.
        assertEquals("n2,n1", ids(retrieve(-1, 0, null, 2, page.getDocuments().get(1))));
    }

    @Test
    public void uploadDownloadAndDeleteFiles() throws Exception {
        File file = new File(Procedure.STUFFS_DIR, "fbh-test.png");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        List<Object> events = new ArrayList<>();
        fbh.upload("fbh-test.png", s -> events.add("uploaded"));
        AppHost.idle();
        // The local copy is deleted, so the bytes read afterward can only come from the download.
        file.delete();
        fbh.download("fbh-test.png", s -> events.add("downloaded"));
        AppHost.idle();
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
        fbh.fileDelete("fbh-test.png", s -> events.add("deleted"), e -> events.add("failed"));
        // The second delete fails because the first one already removed the file, so the events
        // end with deleted and then failed.
        fbh.fileDelete("fbh-test.png", s -> events.add("deleted"), e -> events.add("failed"));
        AppHost.idle();
        assertEquals("[uploaded, downloaded, deleted, failed]", events.toString());
    }

    @Test
    public void getAndUpdateUser() {
        // A blank User document is written first, so updateUser changes a single field of an
        // existing document.
        Procedure.db.collection("users").document(Procedure.userId).set(new User());
        fbh.updateUser("is_migrated", true);
        fbh.getUser(t -> got[0] = ((DocumentSnapshot) t.getResult()).toObject(User.class));
        AppHost.idle();
        assertTrue(((User) got[0]).isIs_migrated());
    }
}
