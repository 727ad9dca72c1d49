package com.jaldenix.quickmemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.firebase.ui.auth.SignInStandInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a launch that Robolectric leaves out (the manifest's content providers, mounted
 * shared storage, the launcher's intent), and a fresh process for each test: Robolectric keeps the
 * static state of the app and of the stand-ins from one test to the next.
 */
public class AppHost {
    /** One new folder a run: FileProvider keeps the storage root it saw first. */
    public static final File SD_CARD = newFolder();

    public static void startProviders() {
        Robolectric.setupContentProvider(FileProvider.class);
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** The intent Android's launcher sends: the package's MAIN/LAUNCHER activity. */
    public static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** A new process on a device with mounted storage: no user, no data, nothing initialised. */
    public static void freshProcess() throws Exception {
        clear(FirebaseFirestore.class, "DOCS");
        clear(FirebaseStorage.class, "OBJECTS");
        clear(Class.forName("com.google.firebase.functions.Callables"), "INDEX");
        Field user = FirebaseAuth.class.getDeclaredField("currentUser");
        user.setAccessible(true);
        user.set(FirebaseAuth.getInstance(), null);
        Procedure.initialized = false;
        Procedure.user = null;
        Procedure.userId = null;
        Procedure.userData = null;
        Procedure.remoteConfig = null;
        Procedure.resetPassword = false;
        Procedure.notes.clear();
        Procedure.neighbors = new String[]{null, null};
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(SD_CARD.toPath());
        startProviders();
    }

    /** A fresh process whose user has signed in through the sign-in screen, with Procedure set up as Splash does. */
    public static String signedIn() throws Exception {
        freshProcess();
        Procedure.init(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(SignInStandInActivity.class).setup();
        Procedure.user = FirebaseAuth.getInstance().getCurrentUser();
        return Procedure.userId = Procedure.user.getUid();
    }

    /** The signed-in user's notes in the Firestore stand-in. */
    public static CollectionReference notes() {
        return Procedure.db.collection("users").document(Procedure.userId).collection("notes");
    }

    /** Taps the view that shows the label, as a user finds a button by its word. */
    public static void clickLabel(Activity activity, int label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    private static File newFolder() {
        try {
            return Files.createTempDirectory("quickmemo-sdcard").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        ((Map<?, ?>) field.get(null)).clear();
    }
}
