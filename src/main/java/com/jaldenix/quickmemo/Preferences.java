/*
 * Themes itself, then builds the settings list from the XML through PreferenceActivity's
 * deprecated call.
 */
package com.jaldenix.quickmemo;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen for the preferences the app reads (res/xml/preferences.xml).
 */
public class Preferences extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window the framework creates already uses
        // it.
        Procedure.setTheme(this, Procedure.getSharedPreferences(this));
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
