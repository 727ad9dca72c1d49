/*
 * Exercises DBAdapter, the local SQLite memo store, under Robolectric. One test seeds five memos
 * with restoreRow and checks how the getAll overloads and getRange order, filter, search and page
 * them. The other writes raw database files at schema versions 2 and 10 and then opens them
 * through DBAdapter. That test checks that the file ends at version 12 and that the old memo
 * survives with default values in the newer columns.
 */
package com.jaldenix.quickmemo;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {
    /**
     * The Robolectric application context, used both to open DBAdapter and to write raw database
     * files directly.
     */
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the exact lists asserted below only hold if the memo table
        // starts empty.
        AppHost.freshProcess();
    }

    /**
     * Joins memotext values in list order with commas, so one string compare checks both contents
     * and order; an empty list gives "".
     */
    static String texts(List<TableRow_memo> rows) {
        List<String> t = new ArrayList<>();
        for (TableRow_memo r : rows) t.add(r.getMemotext());
        return String.join(",", t);
    }

    @Test
    public void getAllFiltersSortsAndPages() {
        DBAdapter db = new DBAdapter(context);
        String[] texts = {"banana milk", "apple", "milk sketch", "voice milk", "cherry eggs"};
        // Memo i+1 is dated 2014-01-0(i+1), so "banana milk" is oldest (01) and "cherry eggs"
        // newest (05).
        int[] categories = {0, 0, 1, 3, 0};
        for (int i = 0; i < 5; i++)
            assertTrue(db.restoreRow("2014-01-0" + (i + 1) + " 10:00:00", categories[i], texts[i], null, 0, 0, 0, -1, -1, 0));
        // A row without a date is rejected: restoreRow returns false, and the five-item lists
        // below show it was not stored.
        assertFalse(db.restoreRow(null, 0, "no date", null, 0, 0, 0, -1, -1, 0));

        // With no arguments, the newest memos come first: dates 05, 04, 03, 02, 01.
        assertEquals("cherry eggs,voice milk,milk sketch,apple,banana milk", texts(db.getAll()));
        assertEquals("banana milk,apple,milk sketch,voice milk,cherry eggs", texts(db.getAll(true)));
        assertEquals(texts(db.getAll()), texts(db.getAll(false)));
        // Only category 0 is kept, newest first: dates 05, 02 and 01.
        assertEquals("cherry eggs,apple,banana milk", texts(db.getAll(0)));
        // Category -1 keeps all five memos, and a sort argument of 1 orders them alphabetically by
        // text.
        assertEquals("apple,banana milk,cherry eggs,milk sketch,voice milk", texts(db.getAll(-1, 1)));
        // With true as the third argument, the category 3 memo ("voice milk") is left out here,
        // while the category 0 and 1 memos remain.
        assertEquals("cherry eggs,milk sketch,apple,banana milk", texts(db.getAll(-1, 0, true)));
        // A memo matches if it contains any word of the query: "banana milk" has only milk and
        // "cherry eggs" only eggs, while "apple" has neither; they are listed oldest first.
        assertEquals("banana milk,cherry eggs", texts(db.getAll(true, 0, 0, "eggs milk")));
        assertEquals("voice milk,milk sketch,banana milk", texts(db.getAll(false, -1, 0, "milk")));
        // The range is inclusive and follows insertion order: 2..4 yields the second through
        // fourth rows; a reversed range yields nothing.
        assertEquals("apple,milk sketch,voice milk", texts(db.getRange(2, 4)));
        assertEquals("", texts(db.getRange(4, 2)));

        db.resetTable();
        assertEquals(0, db.getAll().size());
        db.close();
    }

    /** A database file left by an older version of the app: its memo table, one memo, and its other tables. */
    private void oldDatabase(int version, String columns, String... tables) {
        // The old file is removed first, so the second loop pass builds its raw schema from
        // scratch instead of opening the file upgraded in the first pass.
        context.deleteDatabase("veloxmemo.db");
        SQLiteDatabase old = context.openOrCreateDatabase("veloxmemo.db", 0, null);
        // The columns argument is appended inside the parentheses, so it must start with a comma
        // or be empty.
        old.execSQL("CREATE TABLE memo (id integer primary key autoincrement, regtime text not null, "
                + "category integer default 0, memotext text null, filename char(8) null, alarm integer default 0, "
                + "alarmtime integer default 0" + columns + ")");
        // Each extra table string has the form "name (column definitions)".
        for (String table : tables) old.execSQL("CREATE TABLE " + table);
        old.execSQL("INSERT INTO memo (regtime, category, memotext) VALUES ('2012-05-01 09:00:00', 0, 'old memo')");
        // Stamping the old version makes DBAdapter run its upgrade on open, which the later check
        // expects to reach 12.
        old.setVersion(version);
        old.close();
    }

    @Test
    public void upgradeKeepsOldMemos() {
        // Version 2 lacks the label, reallabel and color columns and has an extra "optional"
        // table; version 10 has those columns plus alarm and label tables.
        for (int version : new int[]{2, 10}) {
            if (version == 2) oldDatabase(2, "", "optional (x integer)");
            else oldDatabase(10, ", label integer default 0, reallabel integer default -1, color integer default -1",
                    "alarm (code integer primary key autoincrement, alarm_id integer not null, ts integer default 0)",
                    "label (code integer primary key autoincrement, name text not null, color int default -1)");
            DBAdapter db = new DBAdapter(context);
            // Writing all ten fields right after the upgrade shows that every newer column exists.
            assertTrue(db.restoreRow("2014-01-01 10:00:00", 1, "new memo", "d.png", 1, 5, 2, 7, 3, 1));
            // Oldest first, so the 2012 memo is at index 0 and the new 2014 memo at index 1.
            List<TableRow_memo> rows = db.getAll(true);
            TableRow_memo old = rows.get(0);
            assertEquals("old memo", old.getMemotext());
            // The migrated memo takes the defaults label 0, reallabel -1, color -1 and lock 0.
            assertEquals(0, old.getLabel());
            assertEquals(-1, old.getReallabel());
            assertEquals(-1, old.getColor());
            assertEquals(0, old.getLock());
            // rowCSV lists the fields in the same order as the restoreRow arguments.
            assertEquals("2014-01-01 10:00:00,1,new memo,d.png,1,5,2,7,3,1", rows.get(1).rowCSV());
            SQLiteDatabase sql = db.getReadableDatabase();
            assertEquals(12, sql.getVersion());
            // Both passes end with empty alarm and label tables and no "optional" table; for
            // version 2 the two tables did not exist before opening.
            assertEquals(0, sql.rawQuery("SELECT * FROM alarm", null).getCount());
            assertEquals(0, sql.rawQuery("SELECT * FROM label", null).getCount());
            assertEquals(0, sql.rawQuery("SELECT * FROM sqlite_master WHERE name='optional'", null).getCount());
            db.close();
        }
    }
}
