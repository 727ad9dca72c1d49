/*
 * Themes itself from the shared preferences, inflates the info layout and puts
 * Procedure.version_name into its version text.
 */
package com.jaldenix.quickmemo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Info screen with the app's name and version.
 */
public class Info extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView for the inflated views to use it.
        Procedure.setTheme(this, Procedure.getSharedPreferences(this));
        setContentView(R.layout.info);
        ((TextView) findViewById(R.id.version)).setText(Procedure.version_name);
    }
}
