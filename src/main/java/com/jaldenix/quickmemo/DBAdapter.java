/*
 * Wraps the app's SQLite database, which holds a memo table plus alarm and label tables. The
 * constructor builds the CREATE statements and then opens one writable handle, kept in sqlite,
 * which every later read and write uses. Opening that handle runs onCreate on a new install or
 * onUpgrade on an older VERSION. restoreRow inserts a full memo row, the getAll overloads all lead
 * to one query builder that filters by category and keyword and sorts by id or text, and getRange
 * reads an id span; both readers turn cursor rows into TableRow_memo objects.
 */
package com.jaldenix.quickmemo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DBAdapter extends SQLiteOpenHelper {

    private static final String DB_NAME = "veloxmemo.db";
    private static String TABLE_NAME = "memo";
    private static String TABLE_ALARM = "alarm";
    private static String TABLE_LABEL = "label";

    /**
     * Assigned in the constructor and read by onCreate and onUpgrade, so they must be set before
     * the database is first opened.
     */
    private static String CREATE_TABLE;
    private static String CREATE_ALARM;
    private static String CREATE_LABEL;

    private SQLiteDatabase sqlite;
    /**
     * Raising this makes Android call onUpgrade on existing installs, passing the stored version
     * as oldVersion.
     */
    private static final int VERSION = 12;

    public DBAdapter(Context context) {
        super(context, DB_NAME, null, VERSION);

        // Memo rows: category, alarm, alarmtime, label and lock default to 0, while reallabel and
        // color default to -1; restoreRow writes and the readers read the same eleven columns.
        CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + DBAdapter.TABLE_NAME + " (" +
                "id integer primary key autoincrement, " +
                "regtime text not null, " +
                "category integer default 0, " +
                "memotext text null, " +
                "filename char(8) null, " +
                "alarm integer default 0, " +
                "alarmtime integer default 0, " +
                "label integer default 0, " +
                "reallabel integer default -1, " +
                "color integer default -1, " +
                "lock integer default 0" +
                ")";

        CREATE_ALARM = "CREATE TABLE IF NOT EXISTS " + DBAdapter.TABLE_ALARM + " (" +
                "code integer primary key autoincrement, " +
                "alarm_id integer not null, " +
                "ts integer default 0" +
                ")";

        CREATE_LABEL = "CREATE TABLE IF NOT EXISTS " + DBAdapter.TABLE_LABEL + " (" +
                "code integer primary key autoincrement, " +
                "name text not null, " +
                "color int default -1" +
                ")";



        // Must come after the three CREATE strings are assigned, because this call is what runs
        // onCreate or onUpgrade, and both execute those strings.
        sqlite = getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        sqlite.close();
        super.close();
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The three tables are created in one transaction, so a failing statement leaves none of
        // them created.
        db.beginTransaction();
        try {
            db.execSQL(CREATE_TABLE);
            db.execSQL(CREATE_ALARM);
            db.execSQL(CREATE_LABEL);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.w(DBAdapter.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion);

        // Databases older than version 3 lack the label column and the alarm table.
        if(oldVersion < 3) {
            db.execSQL("ALTER TABLE " + DBAdapter.TABLE_NAME + " ADD COLUMN 'label' INTEGER DEFAULT 0");
            db.execSQL(CREATE_ALARM);
        }

        // Before version 9 the label table is rebuilt empty, discarding stored labels, and a table
        // named optional is dropped.
        if(oldVersion < 9) {
            db.execSQL("DROP TABLE IF EXISTS optional");
            db.execSQL("DROP TABLE IF EXISTS " + DBAdapter.TABLE_LABEL );
            db.execSQL(CREATE_LABEL);
        }

        // Columns may already exist; failures are ignored
        try {
            // These three run on every upgrade, whatever oldVersion is; SQLite rejects adding a
            // column that already exists, so each ALTER only succeeds where that column is still
            // missing.
            db.execSQL("ALTER TABLE " + DBAdapter.TABLE_NAME + " ADD COLUMN 'reallabel' INTEGER DEFAULT -1");
        } catch (Exception e) {

        }

        try {
            db.execSQL("ALTER TABLE " + DBAdapter.TABLE_NAME + " ADD COLUMN 'color' INTEGER DEFAULT -1");
        } catch (Exception e) {

        }

        try {
            db.execSQL("ALTER TABLE " + DBAdapter.TABLE_NAME + " ADD COLUMN 'lock' INTEGER DEFAULT 0");
        } catch (Exception e) {

        }
    }

    /**
     * Erases all memos by dropping the memo table and recreating it through onCreate; alarm and
     * label rows survive because their CREATE statements use IF NOT EXISTS.
     */
    public void resetTable() {
        sqlite.beginTransaction();
        try {
            sqlite.execSQL("DROP TABLE IF EXISTS " + DBAdapter.TABLE_NAME);
            sqlite.setTransactionSuccessful();
        } finally {
            sqlite.endTransaction();
        }

        onCreate(sqlite);
    }

    /**
     * Inserts a memo with every column except id, which SQLite assigns, so restoring the same data
     * twice gives two rows. Returns false when insert reports -1, meaning nothing was written.
     */
    public boolean restoreRow(String regtime, int category, String memotext, String filename, int alarm, long alarmtime, int label, long reallabel, int color, int lock) {

        ContentValues cv = new ContentValues();
        cv.put("regtime", regtime);
        cv.put("category", category);
        cv.put("memotext", memotext);
        cv.put("filename", filename);
        cv.put("alarm", alarm);
        cv.put("alarmtime", alarmtime);
        cv.put("label", label);
        cv.put("reallabel", reallabel);
        cv.put("color", color);
        cv.put("lock", lock);


        sqlite.beginTransaction();
        Long result = sqlite.insert(DBAdapter.TABLE_NAME, null, cv);
        sqlite.setTransactionSuccessful();
        sqlite.endTransaction();
        return result != -1;
    }

    /**
     * Newest first: descending id, with no category or keyword filter.
     */
    public ArrayList<TableRow_memo> getAll()
    {
        return DBAdapter.this.getAll(false,-1, 0);
    }

    public ArrayList<TableRow_memo> getAll(boolean sortasc) { return DBAdapter.this.getAll(sortasc,-1, 0); }

    /**
     * A category of -1 means every category; 0 or above filters on an exact match.
     */
    public ArrayList<TableRow_memo> getAll(int category)
    {
        return DBAdapter.this.getAll(false, category, 0);
    }

    public ArrayList<TableRow_memo> getAll(int category, int sort)
    {
        return DBAdapter.this.getAll(false, category, sort);
    }

    /**
     * except_category3 drops rows whose category equals Const.RECORDING, after the query, in Java.
     */
    public ArrayList<TableRow_memo> getAll(int category, int sort, boolean except_category3)
    {
        return DBAdapter.this.getAll(false, category, sort, null, except_category3);
    }

    public ArrayList<TableRow_memo> getAll(boolean sortasc, int category, int sort)
    {
        return DBAdapter.this.getAll(sortasc, category, sort, null, false);
    }

    public ArrayList<TableRow_memo> getAll(boolean sortasc, int category, int sort, String keyword)
    {
        return DBAdapter.this.getAll(sortasc, category, sort, keyword, false);
    }

    /**
     * Sorts by id, descending unless sortasc is set; sort == 1 switches to memotext ascending and
     * overrides sortasc. A non-null keyword is split on single spaces and matches memos containing
     * any of the words. A category of 0 or more adds an exact category match. A read error is
     * logged, and the rows read up to that point are returned.
     */
    public ArrayList<TableRow_memo> getAll(boolean sortasc, int category, int sort, String keyword, boolean except_category3) {

        ArrayList<TableRow_memo> list_memo = new ArrayList<>();

        String cols[] = {"id", "regtime", "category", "memotext", "filename", "alarm", "alarmtime", "label", "reallabel", "color", "lock"};
        String sortby = "id";
        String ascdesc = "DESC";

        String keyword_str = "";
        ArrayList<String> keyword_args = new ArrayList<>();
        if(keyword != null) {

            // Each word becomes one LIKE clause with wildcards on both ends, joined by OR; "buy
            // milk" gives memotext like ? or memotext like ? with the arguments %buy% and %milk%.
            String[] keyword_str_split = keyword.split(" ");

            for (int i = 0; i < keyword_str_split.length; i++) {
                keyword_str += "memotext like ? or ";
                keyword_args.add("%" + keyword_str_split[i] + "%");
            }

            keyword_str = keyword_str.substring(0, keyword_str.length() - 4); //Remove the last ' or ' from the string
        }

        if(sortasc) ascdesc = "ASC";

        if(sort == 1) {
            sortby = "memotext";
            ascdesc = "ASC";
        }

        sqlite.beginTransaction();
        Cursor c;
        // The four branches cover each mix of category filter and keyword; category 0 counts as a
        // filter because the test is > -1.
        if(category < 0 && keyword == null) {
            c = sqlite.query(DBAdapter.TABLE_NAME, cols, null, null, null, null, sortby + " " + ascdesc);
        } else if(category < 0 && keyword != null) {
            c = sqlite.query(DBAdapter.TABLE_NAME, cols, keyword_str, keyword_args.toArray(new String[0]), null, null, sortby + " " + ascdesc);
        } else if(category > -1 && keyword == null) {
            c = sqlite.query(DBAdapter.TABLE_NAME, cols, "category=?", new String[]{Integer.toString(category)}, null, null, sortby + " " + ascdesc);
        } else {
            // The category goes first so that it binds to the first ? in the selection; category 2
            // with "buy milk" gives the arguments 2, %buy%, %milk%.
            keyword_args.add(0, Integer.toString(category));
            c = sqlite.query(DBAdapter.TABLE_NAME, cols, "category=? and (" + keyword_str + ")", keyword_args.toArray(new String[0]), null, null, sortby + " " + ascdesc);
        }
        sqlite.setTransactionSuccessful();
        sqlite.endTransaction();

        try {
            if (c.moveToFirst()) {

                int id_index = c.getColumnIndex("id");
                int regtime_index = c.getColumnIndex("regtime");
                int category_index = c.getColumnIndex("category");
                int memotext_index = c.getColumnIndex("memotext");
                int filename_index = c.getColumnIndex("filename");
                int alarm_index = c.getColumnIndex("alarm");
                int alarmtime_index = c.getColumnIndex("alarmtime");
                int label_index = c.getColumnIndex("label");
                int reallabel_index = c.getColumnIndex("reallabel");
                int color_index = c.getColumnIndex("color");
                int lock_index = c.getColumnIndex("lock");

                do {
                    long alarmtime;
                    int alarm;

                    int label = c.getInt(label_index);
                    int id = c.getInt(id_index);
                    String regtime = c.getString(regtime_index);
                    int cat = c.getInt(category_index);
                    String memotext = c.getString(memotext_index);
                    String filename = c.getString(filename_index);
                    alarm = c.getInt(alarm_index);
                    alarmtime = c.getLong(alarmtime_index);
                    long reallabel = c.getLong(reallabel_index);
                    int color = c.getInt(color_index);
                    int lock = c.getInt(lock_index);

                    // A row is kept unless except_category3 is set and its category equals
                    // Const.RECORDING.
                    if(!except_category3 || cat != Const.RECORDING)
                        list_memo.add(new TableRow_memo(id, regtime, cat, memotext, filename, alarm, alarmtime, label, reallabel, color, lock));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // The loop stops at the failing row, but list_memo keeps the rows added before it.
            Procedure.stackTrace(e);
        } finally {
            c.close();
        }

        return list_memo;
    }

    /**
     * Returns memos whose id lies between start_id and end_id, both ends included, in ascending
     * order; 5 and 7 give ids 5, 6 and 7 where they exist, and a start above the end gives an
     * empty list.
     */
    public ArrayList<TableRow_memo> getRange(int start_id, int end_id) {

        ArrayList<TableRow_memo> list_memo = new ArrayList<>();

        String cols[] = {"id", "regtime", "category", "memotext", "filename", "alarm", "alarmtime", "label", "reallabel", "color", "lock"};

        sqlite.beginTransaction();
        Cursor c = sqlite.query(DBAdapter.TABLE_NAME, cols, "id >= ? and id <= ?", new String[] { Integer.toString(start_id), Integer.toString(end_id) }, null, null, "id ASC");
        sqlite.setTransactionSuccessful();
        sqlite.endTransaction();

        try {
            if (c.moveToFirst()) {

                int id_index = c.getColumnIndex("id");
                int regtime_index = c.getColumnIndex("regtime");
                int category_index = c.getColumnIndex("category");
                int memotext_index = c.getColumnIndex("memotext");
                int filename_index = c.getColumnIndex("filename");
                int alarm_index = c.getColumnIndex("alarm");
                int alarmtime_index = c.getColumnIndex("alarmtime");
                int label_index = c.getColumnIndex("label");
                int reallabel_index = c.getColumnIndex("reallabel");
                int color_index = c.getColumnIndex("color");
                int lock_index = c.getColumnIndex("lock");

                do {
                    long alarmtime;
                    int alarm;

                    int label = c.getInt(label_index);
                    int id = c.getInt(id_index);
                    String regtime = c.getString(regtime_index);
                    int category = c.getInt(category_index);
                    String memotext = c.getString(memotext_index);
                    String filename = c.getString(filename_index);
                    alarm = c.getInt(alarm_index);
                    alarmtime = c.getLong(alarmtime_index);
                    long reallabel = c.getLong(reallabel_index);
                    int color = c.getInt(color_index);
                    int lock = c.getInt(lock_index);

                    list_memo.add(new TableRow_memo(id, regtime, category, memotext, filename, alarm, alarmtime, label, reallabel, color, lock));

                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // A read error ends the loop, and the rows gathered so far are still returned.
            Procedure.stackTrace(e);
        } finally {
            c.close();
        }

        return list_memo;
    }
}
