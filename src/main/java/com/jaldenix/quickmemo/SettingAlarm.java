/*
 * Reads the starting time from the intent, fills the date and time pickers from a Calendar, and on
 * either button tap builds a result intent and finishes, leaving the caller's onActivityResult to
 * act on it.
 */
package com.jaldenix.quickmemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.jaldenix.quickmemo.model.Note;

import java.util.Calendar;

/**
 * Picks a memo's alarm (request code 1002). It opens at the ALARMTIME extra, else at the alarm of
 * the NOTE extra, else now. Set returns RESULT_OK with ALARM 1 and ALARMTIME in ms, clear returns
 * RESULT_OK with ALARM 0, and back cancels.
 */
public class SettingAlarm extends Activity implements View.OnClickListener {

    DatePicker datePicker;
    TimePicker timePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Procedure.setTheme(this, Procedure.getSharedPreferences(this));
        setContentView(R.layout.setting_alarm);

        long time = getIntent().getLongExtra("ALARMTIME", 0);
        Note note = (Note) getIntent().getSerializableExtra("NOTE");
        // ALARMTIME takes precedence over the note; with no time from either, the calendar keeps
        // the current moment.
        if (time == 0 && note != null && note.getAlarm_at() != null)
            time = note.getAlarm_at().getTime();
        Calendar cal = Calendar.getInstance();
        if (time != 0) cal.setTimeInMillis(time);

        datePicker = findViewById(R.id.date_picker);
        datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        timePicker = findViewById(R.id.time_picker);
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

        findViewById(R.id.set_btn).setOnClickListener(this);
        findViewById(R.id.clear_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent result = new Intent();
        if (v.getId() == R.id.set_btn) {
            Calendar cal = Calendar.getInstance();
            // Seconds are zeroed here and milliseconds on the next line, so the result falls on a
            // whole minute: picking tomorrow at 9:30 returns that day's 09:30:00.000 local time in
            // ms.
            cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                    timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
            // The six-field set leaves the milliseconds of getInstance's current time, which would
            // otherwise add up to 999 ms.
            cal.set(Calendar.MILLISECOND, 0);
            result.putExtra("ALARM", 1);
            result.putExtra("ALARMTIME", cal.getTimeInMillis());
        } else {
            // Clearing sends no ALARMTIME.
            result.putExtra("ALARM", 0);
        }
        // Both buttons return RESULT_OK; only the back key gives RESULT_CANCELED, the Activity
        // default.
        setResult(RESULT_OK, result);
        finish();
    }
}
