/*
 * Holds one memo record as eleven mutable fields, set together by the constructor and changed one
 * at a time through setters. Nothing here checks or converts a value, so getters return exactly
 * what was last stored. Two methods turn the record into text: rowCSV gives a comma-separated line
 * of every field but the id, and exportText gives a short two-line form.
 */
package com.jaldenix.quickmemo;

public class TableRow_memo {
    private int id;
    private String regtime;     // 메모 날짜
    private int category;       // 카테고리
    private String memotext;
    private String filename;
    private int alarm;
    private long alarmtime;
    private int label;
    private long reallabel;
    private int color;
    private int lock;

    /**
     * Arguments follow the order in which the fields are declared, so callers must keep that
     * order. id comes first here but never appears in rowCSV output.
     */
    public TableRow_memo(int id, String regtime, int category, String memotext,
                         String filename, int alarm, long alarmtime, int label, long reallabel, int color, int lock) {
        this.id = id;
        this.regtime = regtime;
        this.category = category;
        this.memotext = memotext;
        this.filename = filename;
        this.alarm = alarm;
        this.alarmtime = alarmtime;
        this.label = label;
        this.reallabel = reallabel;
        this.color = color;
        this.lock = lock;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRegtime() {
        return regtime;
    }

    public void setRegtime(String regtime) {
        this.regtime = regtime;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getMemotext() {
        return memotext;
    }

    public void setMemotext(String memotext) {
        this.memotext = memotext;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getAlarm() {
        return alarm;
    }

    public void setAlarm(int alarm) {
        this.alarm = alarm;
    }

    public long getAlarmtime() {
        return alarmtime;
    }

    public void setAlarmtime(long alarmtime) {
        this.alarmtime = alarmtime;
    }

    public int getLabel() {
        return label;
    }

    public void setLabel(int label) {
        this.label = label;
    }

    public long getReallabel() {
        return reallabel;
    }

    public void setReallabel(long reallabel) {
        this.reallabel = reallabel;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
    public int getLock() {
        return lock;
    }

    public void setLock(int lock) {
        this.lock = lock;
    }


    /**
     * Joins ten fields, all but id, with commas in declaration order and writes strings as they
     * are. For regtime "t", category 2, memotext "hi", filename "f", alarm 0, alarmtime 5, label
     * 1, reallabel 7, color 3 and lock 0, the result is "t,2,hi,f,0,5,1,7,3,0". A null string
     * field prints as "null".
     */
    public String rowCSV() {
        return String.format("%s,%d,%s,%s,%d,%d,%d,%d,%d,%d", regtime, category, memotext, filename, alarm,
                alarmtime, label, reallabel, color, lock);
    }

    /**
     * Puts the registration time on the first line and the memo text on the second, with a single
     * newline between them.
     */
    public String exportText() {
        return String.format("%s\n%s", regtime, memotext);
    }

}
