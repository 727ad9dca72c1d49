// Stand-in for Google Analytics v3's EasyTracker (libGoogleAnalyticsServices, not served by Maven
// Central): analytics is not rebuilt; hits are only written to the log.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
    private static EasyTracker instance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) instance = new EasyTracker();
        return instance;
    }

    public void activityStart(Activity activity) {
        Log.d("EasyTracker", "start " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.d("EasyTracker", "stop " + activity.getClass().getName());
    }

    public void send(Map<String, String> params) {
        Log.d("EasyTracker", "send " + params);
    }
}
