/*
 * Builds the launcher's activity from the class named in AppHost.launchIntent(), after
 * AppHost.startProviders(), and lets the main looper run. It then draws the window's decor view
 * into a bitmap. If a dialog is showing, it dims the bitmap and draws the dialog centred on top
 * before writing the PNG.
 */
package com.jaldenix.quickmemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): launches the app as Android's launcher does, under Robolectric, and
 * saves what the screen shows to target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.startProviders();
        // The class name from the launch intent is loaded by reflection; asSubclass throws
        // ClassCastException if it does not name an Activity.
        Activity activity = Robolectric.buildActivity(
                Class.forName(AppHost.launchIntent().getComponent().getClassName()).asSubclass(Activity.class),
                AppHost.launchIntent()).setup().get();
        // Runs work posted to the main thread, such as a dialog shown after startup, before the
        // screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so a view that has no size yet is
        // drawn into a 320 by 480 bitmap instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 320), Math.max(screen.getHeight(), 480), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View box = dialog.getWindow().getDecorView();
            // A black layer at alpha 128 dims the screen behind the dialog by about half.
            canvas.drawARGB(128, 0, 0, 0);
            // Centres the dialog: with a 320-pixel bitmap and a 280-pixel dialog, x shifts by (320
            // - 280) / 2 = 20.
            canvas.translate((bitmap.getWidth() - box.getWidth()) / 2f, (bitmap.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        File out = new File(System.getProperty("user.dir"), "target/screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so Android ignores the quality of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + " saved to " + out);
    }
}
