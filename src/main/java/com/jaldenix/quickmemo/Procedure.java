/*
 * Holds the app's shared static state and helper routines. init fills in the device ID, version
 * name, storage directory paths and Firestore handle that the other methods read, so it must run
 * before them. The memo list lives in the static notes list: intentView, pushmap and removeData
 * index into it by position, and removeData keeps the list adapter in step. Old SQLite memos leave
 * the device three ways: backup zips them locally with a CSV, backup_to_storage uploads such a
 * zip, and firebaseMigrateRealtime copies each row and its file into Firestore and Storage. Search
 * indexing and failure mail go through callable cloud functions on ff, and caught exceptions go to
 * Sentry through stackTrace.
 */
package com.jaldenix.quickmemo;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.StorageReference;
import com.jaldenix.quickmemo.model.Note;
import com.jaldenix.quickmemo.model.User;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Procedure
{
    /**
     * resultMsg carries the outcome text from the backup worker thread to its Handler, which
     * toasts it. The directory paths stay null unless init found external storage available.
     */
    public static String resultMsg, ANDROID_ID, EXPORT_DIR, GENERIC_DIR, STUFFS_DIR, BACKUP_DIR;
    /**
     * Shared helper built by init around db; removeData uses it for note and file deletion, and
     * backup_to_storage takes its storage reference.
     */
    public static FirebaseHelper fbh;
    // for memo browsing by neighbors
    public static ArrayList<Note> notes = new ArrayList<>();
    /**
     * Slot 0 holds the ID of the note before the selected one and slot 1 the ID of the note after
     * it; either is null at the list's ends (see pushmap).
     */
    public static String[] neighbors = {null,null};
    /**
     * isKakaoInstalled is set only by init's package scan. imageRotated is set by decodeBitmap
     * when it swaps in a rotated bitmap and is never reset here.
     */
    public static boolean isKakaoInstalled = false, imageRotated = false;
    /**
     * Cached Firebase uid; isset_userid and firebaseMigrateRealtime fill it from the signed-in
     * user on first use.
     */
    public static String userId = null;
    public static FirebaseUser user = null;
    public static User userData = null;
    public static String version_name = null;
    public static FirebaseFirestore db = null;
    /**
     * ff is not assigned in this class, so it must hold a FirebaseFunctions instance before
     * mail_me, indexing, deleteIndex or updateIndex run.
     */
    public static FirebaseFunctions ff;
    public static FirebaseRemoteConfig remoteConfig = null;
    public static boolean initialized = false;
    public static boolean resetPassword = false;
    // the application, for the strings that updateIndex compares with
    static Context appContext;

    protected static boolean init(Context context)
    {
        int i;
        // The application context, unlike an activity, lives as long as the process, so
        // updateIndex can later read string resources without a caller-supplied context.
        appContext = context.getApplicationContext();

        // Android ID of the user
        ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // tracking kakao-applications installation
        PackageManager pm = context.getPackageManager();
        // Scans every installed package and sets the flag when the KakaoTalk package name matches.
        // The flag is never cleared here, so a later init call cannot turn it back off.
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        for (i=0; i<packs.size(); i++) {
            PackageInfo p = packs.get(i) ;
            String packageName = p.packageName ;
            if (packageName.equals("com.kakao.talk")) isKakaoInstalled = true;
        }

        // Acquirintg app version name
        try {
            version_name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version_name = "Unknown";
        }

        // initializing the directories below
        if (ExternalStorage.isAvailable()) {
            File sdCard;
            // A removable card is preferred. When only the built-in location exists, the "sdCard"
            // entry is used instead.
            Map<String, File> files = ExternalStorage.getAllStorageLocations();
            if(files.get("externalSdCard") != null) 
                sdCard = files.get("externalSdCard");
            else sdCard = files.get("sdCard");

            STUFFS_DIR = sdCard.getAbsolutePath() + "/Android/data/com.android.jaldenix.quickmemo/stuffs";
            EXPORT_DIR = sdCard.getAbsolutePath() + "/from_quickmemo";
            GENERIC_DIR = sdCard.getAbsolutePath() + "/quickMemo";
            BACKUP_DIR = sdCard.getAbsolutePath() + "/Android/backup";
        
            File stuffs_dir = new File(STUFFS_DIR);
            File nonMedia = new File(STUFFS_DIR + "/.nomedia");
            File backup_dir = new File(BACKUP_DIR);
            File generic_dir = new File(GENERIC_DIR);

            // mkdir is enough for GENERIC_DIR because its parent is the storage root. The other
            // two paths have missing intermediate folders, so they need mkdirs.
            if (!generic_dir.isDirectory()) generic_dir.mkdir();
            if (!stuffs_dir.isDirectory()) stuffs_dir.mkdirs();
            if (!backup_dir.isDirectory()) backup_dir.mkdirs();
            // An empty .nomedia file keeps the media scanner from listing the recordings and
            // photos in STUFFS_DIR in gallery apps. A failure to create it is ignored.
            if (!nonMedia.exists()) try {nonMedia.createNewFile();} catch (IOException e) {}
        }

        // initializing Firestore
        FirebaseFirestore mFirestore = FirebaseFirestore.getInstance();
        // Timestamp fields in snapshots are then read back as Timestamp objects rather than Date.
        // The settings must be applied before the Firestore instance is first used.
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setTimestampsInSnapshotsEnabled(true)
                .build();
        mFirestore.setFirestoreSettings(settings);
        db = mFirestore;
        fbh = new FirebaseHelper(db);

        // Assigns the flag and returns true in one step. No branch returns false, so callers can't
        // use the result to detect a failed setup.
        return initialized = true;
    }

    // get preferences for the app (UI adjustment, )
    protected static SharedPreferences getSharedPreferences(Context context)
    {
        // One shared preferences file per app, so any context gives the same values.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // check network connection state
    static int getNetworkInfo(Context context) 
    {
        // Returns -1 when there is no active network. Otherwise it returns the ConnectivityManager
        // type constant of the active network, such as TYPE_WIFI or TYPE_MOBILE.
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo myNetworkInfo = connManager.getActiveNetworkInfo();
        if (myNetworkInfo == null)
            return -1;
        else
            return myNetworkInfo.getType();
    }

    // confirm userId
    public static boolean isset_userid()
    {
        // Fills user and userId on the first call only, then relies on the cached userId. It
        // returns false only while no one is signed in.
        if (userId == null) {
            if ((user = FirebaseAuth.getInstance().getCurrentUser()) == null) return false;
            userId = user.getUid();
        }
        return true;
    }

    // create the new user in firestore db
    public static User createNewUser(Context context) 
    {
        // Needs the static user to be set (for example by isset_userid), because every field below
        // is read from it.
        String dbFirstData=null;
        // user provider data
        List<String> providers = new ArrayList<>();
        // Keeps one provider ID for each linked sign-in method, in the order Firebase returns
        // them.
        for (UserInfo pi : user.getProviderData()) providers.add(pi.getProviderId());
        Uri usr_photo = user.getPhotoUrl();
        // sign-in meta data
        Date created_at = new Date(user.getMetadata().getCreationTimestamp()),
             lastSignin = new Date(user.getMetadata().getLastSignInTimestamp());
        // device info
        String device = String.format("OS: %s, %s | DEVICE: %s, %s, %s | APP: %s | USER: %s",
                Build.VERSION.CODENAME, Build.VERSION.RELEASE, Build.MANUFACTURER, Build.BRAND, Build.MODEL, version_name, Build.USER);
        // check olddata in sqlite db, if populated, take it to firestore
        int old_count = 0;
        // The old SQLite memos are counted so the new user record can show whether migration is
        // needed. olddata_first keeps the first row's text; it stays null when the table is empty
        // or reading fails, and the count then stays 0.
        try {
            DBAdapter sqlite = new DBAdapter(context);
            ArrayList<TableRow_memo> data = sqlite.getAll();
            old_count = data.size();
            if (old_count > 0) dbFirstData = data.get(0).getMemotext();
            sqlite.close();
        } catch (Exception e) {
            stackTrace(e);
        }
        // Locale
        String locale = String.format("%s_%s",
                context.getResources().getConfiguration().locale.getLanguage(),
                context.getResources().getConfiguration().locale.getCountry()
        );
        // createing a new user in firestore db
        return new User(user.getDisplayName(), user.getEmail(),
                usr_photo != null ? usr_photo.toString() : null, providers, false, false,
                device, created_at, lastSignin, new Date(), old_count, dbFirstData, false, locale);
    }

    // update user info
    public static Map<String, Object> getUpdatedUser(Context context)
    {
        // Returns only the fields to merge into the existing user document. created_at and the
        // old-data fields are added only when they are missing or need a recount.
        Map<String, Object> userObj = new HashMap<>();
        if (userData != null) {
            if (userData.getCreated_at() == null) {
                userObj.put("created_at", new Date(user.getMetadata().getCreationTimestamp()));
            }
            try {
                // A negative olddata_count marks a count still to be done. The old table is read
                // again and the count and first text are stored.
                if (userData.getOlddata_count() < 0) {
                    DBAdapter sqlite = new DBAdapter(context);
                    ArrayList<TableRow_memo> data = sqlite.getAll();
                    userObj.put("olddata_count", data.size());
                    if(data.size() > 0) userObj.put("olddata_first", data.get(0).getMemotext());
                    sqlite.close();
                }
            } catch (Exception e) {
                // Any failure while reading SQLite overwrites olddata_count with -1. That keeps it
                // negative, so the next call retries the count.
                userObj.put("olddata_count", -1);
                stackTrace(e);
            }
            try {
                userObj.put("locale", String.format("%s_%s",
                        context.getResources().getConfiguration().locale.getLanguage(),
                        context.getResources().getConfiguration().locale.getCountry()));
            } catch (Exception e) {
                stackTrace(e);
            }
        }
        // user provider data
        userObj.put("fullname", user.getDisplayName());
        userObj.put("email", user.getEmail());
        if (user.getPhotoUrl() != null)
            userObj.put("photo_url", user.getPhotoUrl().toString());
        List<String> providers = new ArrayList<>();
        for (UserInfo pi : user.getProviderData()) providers.add(pi.getProviderId());
        userObj.put("provider_id", providers);
        // device info
        String device = Build.DEVICE;
        try {
            device = String.format("OS: %s, %s | DEVICE: %s, %s, %s | APP: %s | USER: %s",
                    Build.VERSION.CODENAME,
                    Build.VERSION.RELEASE,
                    Build.MANUFACTURER,
                    Build.BRAND,
                    Build.MODEL,
                    version_name,
                    Build.USER
            );
        } catch (Exception e) {}
        userObj.put("device", device);
        // Update last login and access time
        userObj.put("last_signin", new Date(user.getMetadata().getLastSignInTimestamp()));
        userObj.put("last_access", new Date());

        return userObj;
    }

    // Truncate SQLite and clear firestore value
    public static void resetSQLite(Context context, DocumentReference userRef)
    {
        // Empties the old SQLite table first, then clears the Firestore reset flag and the
        // old-data fields. The update is started but not awaited, so a failed write goes
        // unreported here.
        DBAdapter sqlite = new DBAdapter(context);
        sqlite.resetTable();
        sqlite.close();
        Map<String, Object> map = new HashMap<>();
        map.put("do_reset", false);
        map.put("olddata_count", 0);
        map.put("olddata_first", null);
        userRef.update(map);
    }

    // get theme style
    protected static void setTheme(Context context, SharedPreferences sharedPref)
    {
        // theme style
        if (sharedPref.getString(Const.PREF_THEME_STYLE, "DARK").equals("DARK")) {
            // A missing preference counts as DARK, and any other stored value gives the light
            // AppTheme. Android applies a theme only to views created afterwards, so this runs
            // before the layout is inflated.
            context.setTheme(R.style.AppTheme_Dark);
        } else context.setTheme(R.style.AppTheme);
    }

    // Bug report
    static void stackTrace(Exception e) {Sentry.capture(e);}

    // vibrate phone
    public static void vibe(Context context, long ms)
    {
        // The vibration lasts ms milliseconds. The call needs the VIBRATE permission.
        Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(ms);
    }

    // simple short toast message easy to display
    protected static void toastMsg(Context context, int resourceId)
    {
        // Resolves the string resource and reuses the String overload, so both show the same short
        // toast.
        toastMsg(context, context.getString(resourceId));
    }

    // simple short toast message easy to display
    protected static void toastMsg(Context context, String msg)
    {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    // deleting (removing item from recyclerview's dataset and from Firebase)
    protected static void removeData(int position, Note n, Context context)
    {
        // File obj name to be deleted
        String id = n.getId();

        // A category above 0 marks a note with an attached file. Both the local copy and the
        // remote copy are removed, and a failure in either is reported without stopping the note
        // deletion below.
        if (n.getCategory() > 0) {
            try {
                File fileObj = new File(STUFFS_DIR + "/" + n.getFilename());
                if (fileObj.exists()) fileObj.delete();
                fbh.fileDelete(n.getFilename());
            } catch (Exception e) {stackTrace(e);}
        }
        // delete alarm (cancelling firing the alarm notification)
        if (n.getAlarm() > 0) {
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, NotifyReceiver.class);
            // A cancel matches only a PendingIntent with the same request code and an equal
            // intent. The note ID's hashCode therefore has to be the request code the alarm was
            // set with.
            PendingIntent sender = PendingIntent.getBroadcast(context, id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(sender);
        }
        // delete the note through FirebaseHelper
        fbh.deleteNote(n);
        // delete item from the recyclerview's dataset
        notes.remove(position);
        // refresh recyclerview
        MemoBox.mAdapter.updateResults();
    }

    // deleting a memo row (and its file) from the old SQLite store
    protected static void removeData(DBAdapter sqlite, int id, Context context)
    {
        // Deletes the row's file from STUFFS_DIR before the row itself, because the file name is
        // only known from the row. getRange(id, id) is expected to return just that row.
        for (TableRow_memo row : sqlite.getRange(id, id))
            if (row.getFilename() != null) new File(STUFFS_DIR + "/" + row.getFilename()).delete();
        sqlite.getWritableDatabase().delete("memo", "id=?", new String[]{Integer.toString(id)});
        // Closes the adapter passed in, so the caller must not use it afterwards.
        sqlite.close();
    }

    // absolute URL of the help API; the system property quickmemo.host points it at another host
    protected static String getAbsoluteUrl(String path)
    {
        // Const.HTTP_HOST is used unless the JVM property is set, and the path is appended as
        // given, so it must start with any separator it needs.
        return System.getProperty("quickmemo.host", Const.HTTP_HOST) + path;
    }

    // Wrapping up Intent methods of MemoBox activity
    protected static void openMemoBox(Context context)
    {
        try {
            Intent intent = new Intent(context, MemoBox.class);
            // NEW_TASK lets a non-activity context, such as the application context, start the
            // activity without throwing.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            stackTrace(e);
            Procedure.toastMsg(context, e.toString());
        }
    }

    // copy files generically. with that, we can use the files out of quick memo app
    protected static boolean copyGeneric(String srcFile)
    {
        FileInputStream fi = null;
        FileOutputStream fo = null;
        try {
            fi = new FileInputStream(STUFFS_DIR + "/" + srcFile);
            // The file keeps its name in GENERIC_DIR and overwrites any file of the same name
            // there. A failure is reported and returns false.
            fo = new FileOutputStream(GENERIC_DIR + "/" + srcFile);
            // Copies 4096 bytes at a time until read returns -1 at end of file. Each write uses
            // len so a short final chunk isn't padded.
            byte[] buf = new byte[4096];
            int len;
            while ((len = fi.read(buf)) != -1) fo.write(buf, 0, len);
            return true;
        } catch(Exception e) {
            stackTrace(e);
            return false;
        } finally {
            // The streams are closed in the finally block so a failed copy doesn't leak file
            // handles. Close errors are ignored because the result has already been decided.
            try { if (fo != null) fo.close(); } catch (IOException e) {}
            try { if (fi != null) fi.close(); } catch (IOException e) {}
        }
    }

    // get the URI for a file
    protected static Uri getUri(Context context, File file)
    {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            uri = FileProvider.getUriForFile(context, "com.jaldenix.quickmemo.provider", file);
        else uri = Uri.fromFile(file);

        return uri;
    }

    // intent method to view individual memo or photo
    protected static void intentView(Context context, Note memo, int position)
    {
        // pass the selected Note object and its position to the intent
        Bundle bundle = new Bundle();
        bundle.putSerializable("NOTE", memo);
        // Sets neighbors for the chosen position before any viewer starts, so the opened screen
        // can step to the previous or next note.
        pushmap(position);

        // Text notes open in the editor and other categories go to the image viewer. Recordings
        // and videos are handed to whatever app handles audio or video. The read-grant flag lets
        // that app open the FileProvider URI.
        switch (memo.getCategory()) {
            case Const.WRITING:
                Intent editing = new Intent(context, MemoWriting.class);
                editing.putExtra("MODE", 1); // Editing mode
                editing.putExtras(bundle);
                editing.putExtra("POSITION", position);
                editing.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(editing);
                break;
            case Const.RECORDING:
                Intent playing = new Intent(Intent.ACTION_VIEW);
                Uri playaudio = getUri(context, new File(STUFFS_DIR + "/" + memo.getFilename()));
                playing.setDataAndType(playaudio, "audio/*");
                playing.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(playing);
                break;
            case Const.CAMMING:
                Intent playingVideo = new Intent(Intent.ACTION_VIEW);
                Uri playVideo = getUri(context, new File(STUFFS_DIR + "/" + memo.getFilename()));
                playingVideo.setDataAndType(playVideo, "video/*");
                playingVideo.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(playingVideo);
                break;
            default:
                Intent viewing = new Intent(context, ViewImage.class);
                viewing.putExtras(bundle);
                viewing.putExtra("POSITION", position);
                viewing.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(viewing);
        }
    }

    // set alarm method 
    protected static Intent intentAlarm(Context context, Note n)
    {
        // Only builds the intent with the note attached; the caller starts it, for example with
        // startActivityForResult.
        Intent intent = new Intent(context, SettingAlarm.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("NOTE", n);
        intent.putExtras(bundle);
        return intent;
    }

    // getting neighbors in memo list
    public static void pushmap(int position)
    {
        // Example with three notes: position 0 gives {null, ID of note 1}, position 1 gives {ID of
        // note 0, ID of note 2}, and position 2 gives {ID of note 1, null}. position must be a
        // valid index into notes.
        neighbors = new String[] { 
            position > 0 ? notes.get(position - 1).getId() : null, 
            ((position < notes.size() - 1)) ? notes.get(position + 1).getId() : null
        };
    }

    // exporting all texts to local storage (generic zip file)
    protected static boolean backup(final Context context, final Boolean isAutoBackup)
    {
        final File backup_dir = new File(BACKUP_DIR);
        // The dialog and the Handler below are created on the calling thread. The no-argument
        // Handler constructor needs a Looper there, so backup must be called from the main thread.
        final ProgressDialog progDialog = new ProgressDialog(context);
        if (!backup_dir.isDirectory()) 
            backup_dir.mkdirs();

        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setMessage(context.getString(R.string.msg_wait));
        // The method returns true as soon as the worker thread starts. Success or failure reaches
        // the user only through the toast the Handler shows later.
        progDialog.show(); // show progressbar until backup job is complete.

        // create handler to communicate with UI thread
        final Handler confirmHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                toastMsg(context, resultMsg); // toast
            }
        };

        // start thread to backup
        Thread t = new Thread(new Runnable() {
            public void run()
            {
                File stuffs_dir = new File(STUFFS_DIR);
                // The CSV is written inside STUFFS_DIR so that zipping that folder packs it
                // together with the memo files. It is deleted again after zipping.
                File csv_file = new File(stuffs_dir.toString() + "/quickmemo.csv");

                DBAdapter sqlite = null;
                BufferedWriter bw = null;
                try {
                    sqlite = new DBAdapter(context);
                    FileWriter fw = new FileWriter(csv_file);
                    bw = new BufferedWriter(fw);
                    // Basically, this is redundant backup(zip file contains csv file). Just for the case
                    for (TableRow_memo row : sqlite.getAll(true)) {
                        // URL encoding makes the text fit on one CSV line without breaking the
                        // layout: "a, b" becomes "a%2C+b", and a line break becomes %0A.
                        row.setMemotext(URLEncoder.encode(row.getMemotext(), "UTF-8"));
                        bw.append(row.rowCSV());
                        bw.newLine();
                    }
                    bw.close(); // close file and prepare for compressing

                    // quickmemo.zip is rebuilt on every run, whether manual or automatic,
                    // replacing the previous archive.
                    Compress.createZipFile(stuffs_dir.toString(), backup_dir.toString() + "/quickmemo.zip");

                    // QuickMemo Auto Backup (once quickmemo application launches automatically). 
                    // Just keep for the case that users' data intentionally destroyed of unintentionally.
                    File autozip = new File(backup_dir.toString() + "/quickmemo_auto.zip");
                    // Auto runs create quickmemo_auto.zip if it is missing. Afterwards they
                    // replace it only when the fresh main zip is larger, so a shrunken data set
                    // can't overwrite an older, fuller archive. Manual runs never touch it.
                    if (autozip.exists() && isAutoBackup) {
                        File main_backup = new File(backup_dir.toString() + "/quickmemo.zip");
                        if (main_backup.length() > autozip.length()) {
                            Compress.createZipFile(stuffs_dir.toString(), backup_dir.toString() + "/quickmemo_auto.zip");
                        }
                    } else if (!autozip.exists() && isAutoBackup) {
                        Compress.createZipFile(stuffs_dir.toString(), backup_dir.toString() + "/quickmemo_auto.zip");
                    }

                    csv_file.delete();  // remove redundant csv file from streage
                    resultMsg = context.getString(R.string.msg_completeBackup); // complete
                } catch (Exception e) {
                    stackTrace(e);
                    // Any failure, including one in encoding or zipping, becomes the failure
                    // message. The CSV file may then be left behind in STUFFS_DIR.
                    resultMsg = context.getString(R.string.msg_failedBackup); // abort
                } finally {
                    if (sqlite != null) sqlite.close(); // closing DB
                    if (bw != null) try { bw.close(); } catch (IOException e) {}
                }
                // The Handler reads resultMsg, which was set above before this message was sent.
                confirmHandler.sendEmptyMessage(0); // sending message via MessagePool(see handler above)
                progDialog.dismiss(); // dismiss progressbar
                // An automatic backup ends by killing the app's own process once the message and
                // dismissal have been issued.
                if (isAutoBackup) android.os.Process.killProcess(android.os.Process.myPid());
            }
        }); t.start();

        return true;
    }

    // manual backup (without auto backup)
    protected static boolean backup(Context context) {backup(context, false); return true;}

    // various confirmation dailogs
    public static void dialog(Context context, int message)
    {
        // message is a string resource ID. The single button only closes the dialog.
        AlertDialog.Builder popupDialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setTitle(context.getString(R.string.title_confirm))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(R.string.title_confirm, new android.content.DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) { /* NOOP */ }
                });
        popupDialog.show();
    }

    // initialize Sentry client
    public static void sentry(Context context)
    {
        // Once this runs, stackTrace reports go to this DSN through the Android client factory. It
        // has to run before the first stackTrace call.
        Sentry.init("http://SENTRY_PUBLIC_KEY@sentry.example/3", new AndroidSentryClientFactory(context));
    }

    // Decoding bitmap to ImageView
    protected static Bitmap decodeBitmap(Context context, String path)
    {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the image size, without allocating pixel memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Bounds come from the undecoded file, so width and height are the full-resolution size
        // even when a sample size is used below; the crop uses the decoded bitmap's own size.
        int width = options.outWidth, height = options.outHeight;

        options.inJustDecodeBounds = false;

        try {
            try {
                bitmap = BitmapFactory.decodeFile(path, options);
            } catch (OutOfMemoryError outOfMemory) {
                outOfMemory.printStackTrace();
                // inSampleSize 2 halves each side, so a 4000x3000 photo decodes to 2000x1500, a
                // quarter of the memory. A third OutOfMemoryError at size 4 is an Error, not an
                // Exception, so it escapes this method.
                options.inSampleSize = 2; // shrinking bitmap by 1/2 resolution...
                try {
                    bitmap = BitmapFactory.decodeFile(path, options);
                } catch (OutOfMemoryError m) {
                    m.printStackTrace();
                    options.inSampleSize = 4; // ... and again by 1/4 resolution
                    bitmap = BitmapFactory.decodeFile(path, options);
                }
            }

            // rotating landscape bitmap by 90 degrees
            if (width > height) {
                Matrix matrix = new Matrix();
                matrix.setRotate(90, width, height);
                try {
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    // createBitmap can return the same object when no transform is needed. The
                    // source is recycled only when a new bitmap was made, so the returned one is
                    // never recycled.
                    if (bitmap != rotatedBitmap) {
                        imageRotated = true;
                        bitmap.recycle();
                        bitmap = rotatedBitmap;
                    }
                } catch (OutOfMemoryError outOfMemory) {
                    toastMsg(context, R.string.msg_fail_load);
                }
            }
        } catch (Exception e) {stackTrace(e);}

        // If decoding fails, decodeFile returns null and that null is returned, not the 1x1 bitmap
        // created at the start.
        return bitmap;
    }

    /**
     * Sends subject and body to the "mail_me" callable function. The returned task is not awaited,
     * so delivery failures are not seen here.
     */
    protected static void mail_me(String subject, String body)
    {
        Map<String, String> map = new HashMap<>();
        map.put("subject", subject);
        map.put("body", body);
        ff.getHttpsCallable("mail_me").call(map);
    }

    /**
     * Sends every note's text to the search index in one "bulk" call, keyed by note ID and the
     * current userId. Notes whose text equals one of the four placeholder titles for drawings,
     * photos, recordings and videos are skipped.
     */
    protected static void indexing(Context context)
    {
        Map<String, Object> map;
        try {
            ArrayList<Map<String, Object>> items = new ArrayList<>();
            for (Note note : Procedure.notes) {
                // A note with null text throws here and lands in the catch, so no bulk call is
                // made and the flag stays unset.
                String t = note.getMemotext();
                // Ignore stickers
                if (t.equals(context.getString(R.string.title_memo_draw))) continue;
                if (t.equals(context.getString(R.string.title_memo_photo))) continue;
                if (t.equals(context.getString(R.string.title_memo_record))) continue;
                if (t.equals(context.getString(R.string.title_memo_video))) continue;

                map = new HashMap<>();
                map.put("memotext", t);
                map.put("objectID", note.getId());
                map.put("userID", Procedure.userId);
                items.add(map);
            }
            map = new HashMap<>();
            map.put("method", "bulk");
            map.put("items", items);
            ff.getHttpsCallable("elasticsearch").call(map);

            // saving initialized flag
            Procedure.getSharedPreferences(context).edit().putBoolean(Const.INITIALIZED_ELASTICSEARCH, true).apply();
        } catch (Exception e) {
            Procedure.stackTrace(e);
        }
    }

    protected static void deleteIndex(String id)
    {
        Map<String, String> map = new HashMap<>();
        map.put("method", "delete");
        map.put("objectID", id);

        // Asks the search function to drop the entry with this object ID. Errors thrown while
        // issuing the call are reported; the call's result is not awaited.
        try { ff.getHttpsCallable("elasticsearch").call(map); }
        catch (Exception e) { stackTrace(e); }
    }

    protected static void updateIndex(String t, String id)
    {
        // Reads appContext, so init must have run first. Null text and the four placeholder titles
        // are not indexed.
        try {
            // Ignore stickers
            if (t == null) return;
            if (t.equals(appContext.getString(R.string.title_memo_draw))) return;
            if (t.equals(appContext.getString(R.string.title_memo_photo))) return;
            if (t.equals(appContext.getString(R.string.title_memo_record))) return;
            if (t.equals(appContext.getString(R.string.title_memo_video))) return;

            Map<String, String> map = new HashMap<>();
            map.put("method", "index");
            // Single-note updates send the text under "fulltext", while the bulk request in
            // indexing uses "memotext".
            map.put("fulltext", t);
            map.put("objectID", id);
            map.put("userID", userId);
            ff.getHttpsCallable("elasticsearch").call(map);
        } catch (Exception e) { stackTrace(e); }
    }

    protected static void backup_to_storage(Context context, ProgressDialog progDialog)
    {
        DBAdapter sqlite = new DBAdapter(context);
        File csv_file = new File(STUFFS_DIR + "/quickmemo-texts.csv");
        String backupFile = BACKUP_DIR + "/quickmemo-backup.zip";

        StorageReference storageRef = Procedure.fbh.storage.getReference();

        // Each loop pass asks getRange for the next block. The argument pairs go (1,100),
        // (101,200), (201,300) and so on, since offset becomes limit + 1 and limit becomes offset
        // + 99. The loop stops at the first empty result.
        int offset = 1, limit=100;
        boolean continued = true;
        BufferedWriter bw = null;
        try {
            FileWriter fw = new FileWriter(csv_file);
            bw = new BufferedWriter(fw);

            while (continued) {
                ArrayList<TableRow_memo> rows = sqlite.getRange(offset, limit);
                if (rows.size() > 0) {
                    for (TableRow_memo row : rows) {
                        row.setMemotext(URLEncoder.encode(row.getMemotext(), "UTF-8"));
                        bw.append(row.rowCSV());
                        bw.newLine();
                    }
                    offset = (limit + 1);
                    limit = offset + 99;
                } else continued = false;
            }

            bw.close();
            fw.close();

            // The zip takes all of STUFFS_DIR, including the CSV just written and every attachment
            // file.
            Compress.createZipFile(STUFFS_DIR, backupFile);
            Uri file = getUri(context, new File(backupFile));
            // The upload is only started, not awaited. The dialog is dismissed below while it may
            // still be running, and upload errors aren't reported here.
            storageRef.child(userId + "/PRE_MIGRATE_BACKUP.zip").putFile(file);
        } catch (Exception e) { stackTrace(e); }
        finally { if (bw != null) try { bw.close(); } catch (IOException e) {} }

        sqlite.close(); // closing DB
        // Finialize, dismiss dailog
        csv_file.delete();
        progDialog.dismiss();
    }

    protected static void firebaseMigrateRealtime(Context context, ProgressDialog progDialog)
    {
        DBAdapter sqlite = new DBAdapter(context);
        // A new helper is built from db for this run instead of using the shared static fbh.
        FirebaseHelper fbh = new FirebaseHelper(db);

        // Fills userId from the signed-in user if it is not cached yet. With no one signed in
        // userId stays null, and the document lookup below fails.
        if (userId == null) {
            if ((user = FirebaseAuth.getInstance().getCurrentUser()) != null)
                userId = user.getUid();
        }
        DocumentReference userRef = db.collection("users").document(userId);

        StorageReference storageRef = fbh.storage.getReference();
        // Every upload and commit, so the user is marked migrated only once all have succeeded.
        List<Task<?>> writes = new ArrayList<>();

        // Pages are fetched with the same (1,100), (101,200), … argument sequence as in
        // backup_to_storage. Each page's rows are written in one Firestore WriteBatch.
        int offset = 1, limit=100;
        boolean continued = true;
        while (continued) {
            try {
                ArrayList<TableRow_memo> oldData = sqlite.getRange(offset, limit);
                if (oldData.size() > 0) {
                    Note note;
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Iterator<TableRow_memo> rows = oldData.iterator();
                    // Batch write to Firestore to migrate
                    WriteBatch batch = db.batch();
                    while (rows.hasNext()) {
                        TableRow_memo row = rows.next();
                        // document() with no argument gives a new random ID. That ID is copied
                        // into the note so the stored object knows its own document ID.
                        DocumentReference noteRef = userRef.collection("notes").document();
                        // A regtime that does not match the pattern throws ParseException. That
                        // ends the whole migration through the catch below.
                        Date regtime = fmt.parse(row.getRegtime());
                        Date alarmtime = new Date(row.getAlarmtime());
                        // Any non-zero old label value becomes true.
                        boolean isLabeled = row.getLabel() != 0;
                        note = new Note(
                                regtime, row.getCategory(), row.getMemotext(), row.getFilename(),
                                row.getAlarm(), alarmtime, row.getColor(), isLabeled
                        );
                        note.setId(noteRef.getId());
                        batch.set(noteRef, note);

                        // Migrate file to Firebase Storage
                        if (note.getFilename() != null) {
                            File file = new File(Procedure.STUFFS_DIR + "/" + note.getFilename());
                            if (file.exists()) {
                                // Uploads keep the file name under the user's folder, the same
                                // name the note's filename field holds. A missing local file is
                                // skipped without failing the note.
                                StorageReference fileRef = storageRef.child(userId + "/" + note.getFilename());
                                // The upload is started here and awaited with the commits at the
                                // end, so batch.commit and the loop go on while files upload.
                                try {writes.add(fileRef.putFile(getUri(context, file)));}
                                catch (Exception e) { stackTrace(e); }
                            }
                        }
                    }
                    writes.add(batch.commit());
                    offset = (limit + 1);
                    limit = offset + 99;
                } else {
                    // The migrated flag is written only after every page's commit and every upload
                    // has succeeded: this worker thread waits for each, and a failed one throws
                    // into the failure path below. An empty SQLite table sets it on the first pass.
                    continued = false;
                    // Tasks.await blocks and throws IllegalStateException on the main thread, so
                    // this method must be called from a background thread. A task that failed
                    // makes await throw with its cause.
                    for (Task<?> write : writes) Tasks.await(write);
                    userRef.update("is_migrated", true);
                    sqlite.close(); // closing DB
                    // Finialize, dismiss dailog
                    progDialog.dismiss();
                }
            } catch (Exception e) {
                // Any failure, from reading SQLite through awaiting the writes, closes the
                // database and mails a notice with the userId and the exception message.
                // is_migrated stays unset. break ends the loop so no more pages are tried.
                stackTrace(e);
                sqlite.close(); // closing DB
                mail_me("급메모 이벤트) 마이그레이션 중 실패",
                        String.format("사용자의 마이그레이션 처리가 중간에 실패함: %s\n\n%s", userId, e.getMessage()));
                progDialog.dismiss();
                break;
            }
        }
    }
}
