package com.jaldenix.quickmemo;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part of a launch that Robolectric leaves out: the manifest's content providers and the launcher's intent. */
public class AppHost {
    public static void startProviders() {
        Robolectric.setupContentProvider(FileProvider.class);
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** The intent Android's launcher sends: the package's MAIN/LAUNCHER activity. */
    public static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }
}
