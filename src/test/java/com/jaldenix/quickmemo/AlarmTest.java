/*
 * Tests the alarm path under Robolectric: SettingAlarm's result reaching MemoWriting and MemoBox's
 * AlarmManager, MemoBox's handling of stored alarm times when it opens, and a fired alarm's
 * notification leading back to its note. Each test starts from AppHost.signedIn with an empty
 * store, and scheduled alarms are read from the Robolectric shadow of MemoBox's am field. Helpers
 * such as put, box, start, next, stored and save come from MemoBoxTest.
 */
package com.jaldenix.quickmemo;

import static com.jaldenix.quickmemo.MemoBoxTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.jaldenix.quickmemo.model.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * NOW is taken once when the class loads, so every alarm in a test is placed relative to the
     * same instant; HOUR is one hour in ms.
     */
    static final long NOW = System.currentTimeMillis(), HOUR = 3600000;

    @Before
    public void setUp() throws Exception {
        // A fresh signed-in process for each test, so notes and alarms from an earlier test cannot
        // leak in.
        AppHost.signedIn();
    }

    /**
     * Stores a note whose text is "memo " plus id, with both date arguments at the given time and
     * alarm_setted set to setted (null means never scheduled).
     */
    static Note alarmed(String id, long at, Date setted) {
        Note n = new Note(new Date(at), 0, "memo " + id, null, 1, new Date(at), 0, false);
        n.setId(id);
        n.setAlarm_setted(setted);
        return save(n);
    }

    static List<ShadowAlarmManager.ScheduledAlarm> alarms(MemoBox box) {
        // The alarms MemoBox handed to its AlarmManager, in the order the asserts index them.
        return shadowOf(box.am).getScheduledAlarms();
    }

    /** Opens SettingAlarm from the note's alarm item and returns it with the request that started it. */
    static ShadowActivity.IntentForResult alarmItem(Activity writing) {
        writing.findViewById(R.id.setting_alarm).performClick();
        ShadowActivity.IntentForResult request = shadowOf(writing).getNextStartedActivityForResult();
        // 1002 is the request code SettingAlarm answers.
        assertEquals(1002, request.requestCode);
        return request;
    }

    @Test
    public void alarmItemSetsClearsOrCancelsTheAlarm() throws Exception {
        put("m", 0, "call mom", 1000, false);
        MemoBox box = box(1);
        box.list.performItemClick(box.list.getChildAt(0), 0, 0);
        MemoWriting writing = start(MemoWriting.class, next());

        ShadowActivity.IntentForResult request = alarmItem(writing);
        SettingAlarm picker = start(SettingAlarm.class, request.intent);
        // Tomorrow at 09:30:00.000, the value SettingAlarm must return once it rounds to the
        // minute.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_YEAR, 1);
        at.set(Calendar.HOUR_OF_DAY, 9);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        picker.datePicker.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        // setHour and setMinute set the same values SettingAlarm reads back with getCurrentHour
        // and getCurrentMinute.
        picker.timePicker.setHour(9);
        picker.timePicker.setMinute(30);
        picker.findViewById(R.id.set_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(1, result.getIntExtra("ALARM", -1));
        assertEquals(at.getTimeInMillis(), result.getLongExtra("ALARMTIME", 0));
        // Hands the picker's result to MemoWriting as if the picker had returned.
        shadowOf(writing).receiveResult(request.intent, Activity.RESULT_OK, result);
        // Storing and scheduling finish in callbacks posted back to the main looper, so the test
        // waits for them instead of checking at once.
        assertTrue(AppHost.await(() -> alarms(box).size() == 1));
        assertEquals(at.getTimeInMillis(), alarms(box).get(0).triggerAtTime);
        assertEquals(at.getTime(), stored("m").getAlarm_at());

        // Back press leaves RESULT_CANCELED; this result is never delivered, so the stored alarm
        // is untouched.
        request = alarmItem(writing);
        picker = start(SettingAlarm.class, request.intent);
        picker.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

        // The same request intent opens a new picker, this time to clear the alarm.
        picker = start(SettingAlarm.class, request.intent);
        picker.findViewById(R.id.clear_btn).performClick();
        result = shadowOf(picker).getResultIntent();
        assertEquals(0, result.getIntExtra("ALARM", -1));
        shadowOf(writing).receiveResult(request.intent, Activity.RESULT_OK, result);
        // Clearing must remove the scheduled alarm and set the stored alarm flag to 0.
        assertTrue(AppHost.await(() -> alarms(box).isEmpty()));
        assertEquals(0, stored("m").getAlarm());
    }

    @Test
    public void refreshAlarmSetsMovesAndClearsAlarms() throws Exception {
        // "set" was never scheduled, "moved" was scheduled an hour before its current alarm time,
        // and "past" is already over.
        alarmed("set", NOW + HOUR, null);
        alarmed("moved", NOW + 2 * HOUR, new Date(NOW + HOUR));
        alarmed("past", NOW - HOUR, new Date(NOW - HOUR));
        MemoBox box = box(3);
        // Only the two future alarms are scheduled, each at its alarm time; the past one gets its
        // alarm flag cleared and alarm_at nulled.
        assertEquals(2, alarms(box).size());
        assertEquals(NOW + HOUR, alarms(box).get(0).triggerAtTime);
        assertEquals(NOW + 2 * HOUR, alarms(box).get(1).triggerAtTime);
        // alarm_setted is rewritten to the time now scheduled.
        assertEquals(new Date(NOW + 2 * HOUR), stored("moved").getAlarm_setted());
        assertEquals(0, stored("past").getAlarm());
        assertNull(stored("past").getAlarm_at());
    }

    @Test
    public void alarmNotificationOpensItsNote() throws Exception {
        alarmed("m", NOW + HOUR, null);
        MemoBox box = box(1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(box).get(0);
        // Firing the alarm sends its PendingIntent to NotifyReceiver; idle runs the broadcast.
        shadowOf(box.am).fireAlarm(alarm);
        AppHost.idle();
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The notification id is the note id's hashCode, as NotifyReceiver posts it.
        Notification shown = shadowOf(nm).getNotification("m".hashCode());
        assertEquals("memo m", shown.extras.getString(Notification.EXTRA_TITLE));

        // Sends the notification's intent, sets the PERMISSION_AGREE preference, then starts
        // Splash with the intent that was sent.
        shown.contentIntent.send();
        Procedure.getSharedPreferences(box).edit().putBoolean("PERMISSION_AGREE", true).commit();
        start(Splash.class, next());
        // Entrance is kept as a controller so it can be paused and resumed below.
        ActivityController<Entrance> entrance = Robolectric.buildActivity(Entrance.class, is(Entrance.class, next())).setup();
        // Entrance cancels the note's notification once it opens.
        assertNull(shadowOf(nm).getNotification("m".hashCode()));
        // MemoBox, started by Entrance with one note, opens MemoWriting for note "m".
        open(is(MemoBox.class, next()), 1);
        assertEquals("m", ((Note) is(MemoWriting.class, next()).getSerializableExtra("NOTE")).getId());
        entrance.pause().resume();
        assertNull(next()); // back on Entrance, the memo is not opened again
    }
}
