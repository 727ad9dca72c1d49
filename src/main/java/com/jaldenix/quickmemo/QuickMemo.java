package com.jaldenix.quickmemo;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's Application. It holds the analytics tracker that the screens share.
 */
public class QuickMemo extends Application {
    private FirebaseAnalytics mTracker;

    /**
     * The tracker is made on the first call and kept for the later ones.
     */
    synchronized public FirebaseAnalytics getDefaultTracker() {
        if (mTracker == null) {
            mTracker = FirebaseAnalytics.getInstance(this);
        }
        return mTracker;
    }
}
