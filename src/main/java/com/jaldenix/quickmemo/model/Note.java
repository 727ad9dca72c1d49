/*
 * Holds one memo as a serializable record: its text, creation time, category, file name, alarm
 * settings, colour and star flag. Every field is public and also has a getter and setter pair, so
 * callers can read or write the same state either way. The full constructor fills everything
 * except id and alarm_setted, which are set afterwards through their setters.
 */
package com.jaldenix.quickmemo.model;

import java.io.Serializable;
import java.util.Date;

public class Note implements Serializable {
    public String id;
    public Date created_at;
    public int category;
    public String memotext;
    public String filename;
    public int alarm;
    public Date alarm_at;
    public Date alarm_setted;
    public int color;
    public boolean star;

    /**
     * Leaves every field at its Java default: null for id, text, file name and dates, 0 for the
     * ints and false for star.
     */
    public Note(){}

    public Note(Date created_at, int category, String memotext, String filename,
                int alarm, Date alarm_at,
                int color, boolean star) {
        // Starts id as an empty string rather than null, and alarm_setted as null, whatever the
        // caller passes.
        this.id = "";
        this.created_at = created_at;
        this.category = category;
        this.memotext = memotext;
        this.filename = filename;
        this.alarm = alarm;
        this.alarm_at = alarm_at;
        this.alarm_setted = null;
        this.color = color;
        this.star = star;
    }

    public String getId(){ return id; }
    public void setId(String id){ this.id = id; }
    public Date getCreated_at(){ return  created_at; }
    public void setCreated_at(Date created_at){ this.created_at = created_at; }
    public int getCategory(){ return category; }
    public void setCategory(int category){ this.category = category; }
    public String getMemotext(){ return memotext; }
    public void setMemotext(String memotext){ this.memotext = memotext; }
    public String getFilename(){ return filename; }
    public void setFilename(String filename){ this.filename = filename; }
    public int getAlarm(){ return alarm; }
    public void setAlarm(int alarm){ this.alarm = alarm; }
    public Date getAlarm_at(){ return alarm_at; }
    public void setAlarm_at(Date alarm_at){ this.alarm_at = alarm_at; }
    public Date getAlarm_setted(){ return alarm_setted; }
    public void setAlarm_setted(Date alarm_setted){ this.alarm_setted = alarm_setted; }
    public int getColor(){ return color; }
    public void setColor(int color){ this.color = color;}
    public boolean getStar(){ return star; }
    public void setStar(boolean star){ this.star = star; }

    /**
     * Returns only the id, for example an empty string for a note built by the full constructor
     * before setId is called.
     */
    @Override
    public String toString() {
        return String.format("%s", id);
    }
}
