package com.jaldenix.quickmemo;

import android.appwidget.AppWidgetProvider;

/**
 * Base of the home-screen widgets. WidgetProviderFull builds the views; the callbacks it passes
 * up are AppWidgetProvider's own.
 */
public class WidgetProvider extends AppWidgetProvider {
}
