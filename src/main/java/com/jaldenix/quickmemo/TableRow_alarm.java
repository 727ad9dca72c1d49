/*
 * Mutable holder for one alarm row: a code, an alarm id and a long timestamp. They are set by the
 * constructor and exposed through unvalidated getters and setters; the timestamp is named
 * alarmtime in its accessors.
 */
package com.jaldenix.quickmemo;

/**
 * Object of table rows, for Alarm Clock
 */
public class TableRow_alarm {
	private int code;
	private int alarm_id;
	private long ts;

	// constructor
	public TableRow_alarm(int code, int alarm_id, long ts) {
		this.code = code;
		this.alarm_id = alarm_id;
		this.ts = ts;
	}

	public int getCode() {
		return this.code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getAlarmId() {
		return this.alarm_id;
	}

	public void setAlarmId(int alarm_id) {
		this.alarm_id = alarm_id;
	}

	public long getAlarmtime() {
		return this.ts;
	}

	public void setAlarmtime(long ts) {
		this.ts = ts;
	}
}
