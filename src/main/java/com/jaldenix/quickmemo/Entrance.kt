/*
 * Runs the app's start screen: it sets up shared state in Procedure, applies the theme and makes
 * sure a Firebase user is signed in. When a user is present, signedUserRun syncs that user's
 * Firestore document, which may start a migration or a SQLite reset, and otherwise fetches remote
 * config to show a notice. onResume starts FirebaseUI sign-in when there is no user, and the
 * result comes back to onActivityResult, which creates or refreshes the user document; with a user
 * it handles the OPEN_MEMOBOX and MEMO_ID extras. Button handlers start memo activities or capture
 * intents. Photo, video and gallery results become a new note through Procedure.fbh and are
 * uploaded to Firebase Storage on a worker thread while progDialog shows.
 */
package com.jaldenix.quickmemo

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.firebase.ui.auth.AuthUI
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.SetOptions
import com.jaldenix.quickmemo.model.Note
import com.jaldenix.quickmemo.model.User
import com.jaldenix.quickmemo.util.RealPathUtil
import com.squareup.picasso.Picasso

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Arrays

class Entrance : AppCompatActivity(), View.OnClickListener {
    private var note: Note? = null
    /**
     * Set when a capture starts or an import is handled, then read by the result handler to name
     * both the local file under STUFFS_DIR and the Storage path userId/filename.
     */
    var filename: String? = null
    var activity: AppCompatActivity? = null
    private lateinit var tracker: FirebaseAnalytics
    /**
     * One dialog is reused for migration and for every upload; upload callbacks dismiss it, and
     * onDestroy dismisses it if it is still showing.
     */
    private lateinit var progDialog: ProgressDialog
    private lateinit var preference: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Procedure.init(this)
        Procedure.sentry(this)

        (application as QuickMemo).defaultTracker.also { tracker = it }

        preference = Procedure.getSharedPreferences(this)

        progDialog = ProgressDialog(this)

        // The theme is applied before setContentView because Android uses the theme that is active
        // when the layout is inflated.
        Procedure.setTheme(this, preference)
        setContentView(R.layout.main)

        (findViewById<View>(R.id.openInfo)).setOnClickListener(this)
        (findViewById<View>(R.id.preference)).setOnClickListener(this)

        // userId is kept in Procedure, so it outlives this activity instance. When it is absent
        // the current Firebase user is read; with no user only a toast appears here, and onResume
        // starts the actual sign-in.
        if (Procedure.userId == null) {
            Procedure.user = FirebaseAuth.getInstance().currentUser

            if (Procedure.user == null) {
                Procedure.toastMsg(this, R.string.need_signin)
            } else {
                Procedure.userId = Procedure.user.uid
                signedUserRun()
            }
        } else {
            signedUserRun()
        }
    }

    /**
     * Refreshes the user record first. Then it either migrates, when the launching intent asks for
     * it, or fetches remote config; the notice is shown only on the remote-config path, and only
     * after the fetch finishes.
     */
    protected fun signedUserRun() {
        updateUser()

        if (intent.getBooleanExtra("DO_MIGRATION", false))
            migrate()
        else if (Procedure.remoteConfig != null) {
            val configSettings = Procedure.remoteConfig!!.info.configSettings

            // Fetched values are cached for 3600 seconds (one hour); developer mode drops this to
            // 0, so each fetch goes to the server.
            var cacheExpiration = 3600L

            if (configSettings.isDeveloperModeEnabled) {
                cacheExpiration = 0
            }

            Procedure.remoteConfig.fetch(cacheExpiration)
                    .addOnCompleteListener(this, OnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // Only a successful fetch is activated. showNotice still runs after a
                            // failed fetch, using whatever values were active before.
                            Procedure.remoteConfig.activateFetched()
                        }

                        showNotice()
                    })
        }
    }

    /**
     * Reads the user document, refreshes it with getUpdatedUser, then decides between migration
     * and reset from the stored flags. retry allows one more read after provider_id is rewritten.
     */
    protected fun updateUser(retry: Boolean = true) {
        // The document key is the Firebase uid, the same key under which onActivityResult creates
        // documents for new users.
        val dbUserRef = Procedure.db.collection("users").document(Procedure.userId)

        dbUserRef.get().addOnCompleteListener(OnCompleteListener<DocumentSnapshot> { task ->
            if (task.isSuccessful) {
                if (task.result != null) {
                    try {
                        // A document that cannot be mapped to User gets the signed-in account's
                        // provider ids written to provider_id, and the read is then repeated once
                        // from the start, which does the rest; a second failure stops there.
                        Procedure.userData = task.result!!.toObject(User::class.java)
                    } catch (e: Exception) {
                        if (!retry) return@OnCompleteListener
                        val providerId = ArrayList<String>()

                        for (userInfo in Procedure.user.providerData)
                            providerId.add(userInfo.providerId)

                        dbUserRef.update("provider_id", providerId)
                        this@Entrance.updateUser(false)
                        return@OnCompleteListener
                    }

                    // The refreshed fields are merged, so fields that getUpdatedUser does not
                    // return stay in the document. The flag checks that follow use userData as it
                    // was read before this write.
                    dbUserRef.set(Procedure.getUpdatedUser(baseContext), SetOptions.merge()).addOnSuccessListener {
                        try {
                            // Migration comes first: a user who is not yet migrated is never reset
                            // in the same pass. Any exception, such as a null userData, is
                            // swallowed and neither action runs.
                            if (!Procedure.userData!!.isIs_migrated) {
                                // with DO_MIGRATION, signedUserRun has started it already
                                if (!intent.getBooleanExtra("DO_MIGRATION", false)) migrate()
                            } else if (Procedure.userData!!.isDo_reset) {
                                Procedure.resetSQLite(baseContext, dbUserRef)
                            }
                        } catch (e: Exception) {
                        }
                    }

                }
            }
        })
    }

    override fun onResume() {
        super.onResume()

        if (Procedure.user == null) {
            // With no signed-in user, FirebaseUI offers Google, Facebook and email sign-in, and
            // the result comes back under RC_SIGN_IN.
            val providers = Arrays.asList(
                    AuthUI.IdpConfig.GoogleBuilder().build(),
                    AuthUI.IdpConfig.FacebookBuilder().build(),
                    AuthUI.IdpConfig.EmailBuilder().build())

            try {
                startActivityForResult(
                        AuthUI.getInstance()
                                .createSignInIntentBuilder()
                                .setAvailableProviders(providers)
                                .setIsSmartLockEnabled(true)
                                .build(),
                        RC_SIGN_IN)
            } catch (e: Exception) {
                // Reached only if building or starting the Smart Lock request throws; the same
                // providers are then requested with Smart Lock turned off.
                startActivityForResult(
                        AuthUI.getInstance()
                                .createSignInIntentBuilder()
                                .setAvailableProviders(providers)
                                .setIsSmartLockEnabled(false, true)
                                .build(),
                        RC_SIGN_IN)
            }

        } else {
            if (intent.getBooleanExtra("OPEN_MEMOBOX", false)) {
                // Cleared from this activity's own intent before MemoBox opens, so the request is
                // acted on once.
                intent.removeExtra("OPEN_MEMOBOX")
                val memoBoxIntent = Intent(this, MemoBox::class.java)
                memoBoxIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(memoBoxIntent)

            }

            if (intent.getStringExtra("MEMO_ID") != null) {
                val id = intent.getStringExtra("MEMO_ID")
                // Removed as OPEN_MEMOBOX is, so later resumes do not open the memo again.
                intent.removeExtra("MEMO_ID")
                notification(id)
            }

        }
    }

    /**
     * Back deletes the temporary file at STUFFS_DIR plus Const.TEMPFILE, if it exists, and then
     * finishes. A failed delete is only logged, so finish always runs.
     */
    override fun onBackPressed() {
        try {
            val f = File(Procedure.STUFFS_DIR + Const.TEMPFILE)

            if (f.exists())
                f.delete()
        } catch (e: Exception) {
            Procedure.stackTrace(e)
        }

        finish()
    }

    override fun onDestroy() {
        super.onDestroy()

        try {
            // A dialog still showing when its activity is destroyed leaks its window, so it is
            // dismissed here. Afterwards ActivityManager is asked to kill background processes for
            // this app's own package.
            if (progDialog!!.isShowing)
                progDialog!!.dismiss()

            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            am?.killBackgroundProcesses(packageName)
        } catch (e: Exception) {
            Procedure.stackTrace(e)
        }

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.openInfo -> {
                startActivity(Intent(this, Info::class.java))
            }
            R.id.preference -> {
                startActivity(Intent(this, Preferences::class.java))
            }
        }
    }

    private fun showNotice() {
        // Reads values from the active remote config: global_notice_active decides whether
        // NoticeFragment shows global_notice_message under the tag notice.
        if (Procedure.remoteConfig.getBoolean("global_notice_active")) {
            val fm = supportFragmentManager
            val dialog = NoticeFragment.newInstance(Procedure.remoteConfig.getString("global_notice_message"))
            dialog.show(fm, "notice")
        }
    }

    private fun notification(id: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels the notification whose id is the memo id's hashCode, then opens MemoBox in a new
        // task with OPEN_ID set to that memo id.
        notificationManager.cancel(id.hashCode())

        val intent = Intent(baseContext, MemoBox::class.java)
        intent.putExtra("OPEN_ID", id)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    fun onClickOpenWriting(v: View?) {
        val intent = Intent(this, MemoWriting::class.java)
        intent.putExtra("MODE", 0)
        startActivity(intent)
    }

    fun onClickOpenDrawing(v: View?) {
        startActivity(Intent(this, MemoDrawing::class.java))
    }

    fun onClickAddDrawing(v: View?) {
        // Lets the user pick an image from external media; the chosen URI comes back under
        // Const.REQUEST_IMPORT.
        startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), Const.REQUEST_IMPORT)
    }

    fun onClickOpenCamming(v: View?) {
        // The name is the current time in milliseconds, so captures started in different
        // milliseconds get different files.
        filename = System.currentTimeMillis().toString() + ".3gp"

        val file = File(Procedure.STUFFS_DIR + "/" + filename)

        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        // Quality 0 asks the recorder for low quality, and recording is capped at 60 seconds. The
        // recorder writes into the file under STUFFS_DIR through the URI from Procedure.getUri.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Procedure.getUri(this, file))
        // Assigning flags grants the capturing app read access to the output URI.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        startActivityForResult(intent, Const.REQUEST_VIDEO)
    }

    fun onClickOpenShooting(v: View?) {
        filename = System.currentTimeMillis().toString() + ".jpg"
        val file = File(Procedure.STUFFS_DIR + "/" + filename)

        val mShootingIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, Procedure.getUri(this@Entrance, file))
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }

        // The result comes back under Const.REQUEST_CAMERA, where the file saved under this
        // filename is uploaded.
        startActivityForResult(mShootingIntent, Const.REQUEST_CAMERA)
    }


    fun onClickOpenRecord(v: View?) {
        startActivity(Intent(this, MemoRecording::class.java))
    }

    fun onClickMemoBox(v: View?) {
        Procedure.openMemoBox(this)
    }

    protected fun migrate() {
        // A value from getNetworkInfo below 0 means no network; the user gets a toast and nothing
        // else happens. Otherwise the spinner shows and firebaseMigrateRealtime runs on a new
        // thread and receives the dialog.
        if (Procedure.getNetworkInfo(this) < 0)
            Procedure.toastMsg(this, R.string.no_network)
        else {
            progDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progDialog!!.setMessage("마이그레이션중입니다. 잠시만 기다려주세요")
            progDialog!!.show()

            Thread(Runnable { Procedure.firebaseMigrateRealtime(baseContext, progDialog) }).start()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK results are handled, so a cancelled sign-in, capture or pick does nothing
        // here.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RC_SIGN_IN) {
                Procedure.user = FirebaseAuth.getInstance().currentUser
                // The uid stored here is what every later Firestore document path and Storage path
                // in this activity uses.
                Procedure.userId = Procedure.user.uid

                val docRef = Procedure.db.collection("users").document(Procedure.userId)

                docRef.get().addOnCompleteListener(OnCompleteListener<DocumentSnapshot> { task ->
                    if (task.isSuccessful && task.result?.exists() == true) {
                        if (task.result != null) {
                            Procedure.userData = task.result!!.toObject(User::class.java)
                            docRef.set(Procedure.getUpdatedUser(baseContext), SetOptions.merge())
                                    .addOnSuccessListener {
                                        // unreadable user data also leads to migration
                                        try {
                                            if (!Procedure.userData!!.isIs_migrated) {
                                                migrate()
                                                return@addOnSuccessListener
                                            }
                                        } catch (e: Exception) {
                                            migrate()
                                            return@addOnSuccessListener
                                        }

                                        try {
                                            if (Procedure.userData!!.isDo_reset) {
                                                Procedure.resetSQLite(baseContext, docRef)
                                            }
                                        } catch (e: Exception) {
                                        }
                                    }
                        }
                    } else if (task.isSuccessful) {
                        // A missing document is a new user: a fresh document is written, then
                        // migration starts. A failed read leaves the stored document alone.
                        Procedure.userData = Procedure.createNewUser(baseContext)
                        docRef.set(Procedure.userData).addOnSuccessListener { migrate() }
                    }
                })

            } else if (requestCode == Const.REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
                // On the worker thread, writeNewNote first creates the note document. Its success
                // callback copies the generated document id into the note's id field and then
                // uploads the file from STUFFS_DIR to userId/filename.
                progDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                progDialog!!.setMessage(getString(R.string.msg_wait))
                progDialog!!.show()

                Thread(Runnable {
                    Procedure.fbh.writeNewNote(Const.SHOTING, getString(R.string.title_memo_photo), filename, 0, null, -1, OnSuccessListener { documentReference ->
                        documentReference.update("id", documentReference.id)
                        Procedure.fbh.storage.getReference().child(Procedure.userId + "/" + filename).putFile(Procedure.getUri(baseContext, File(Procedure.STUFFS_DIR + "/" + filename)))
                                .addOnCompleteListener { task ->
                                    if (preference!!.getBoolean("globalquery", false))
                                        Procedure.copyGeneric(filename)

                                    Procedure.openMemoBox(baseContext)
                                    Procedure.toastMsg(baseContext, R.string.msg_query_ok)
                                    progDialog!!.dismiss()
                                }
                    }, OnFailureListener {
                        // If the note document cannot be written, nothing is uploaded; the failure
                        // toast shows and the dialog closes.
                        Procedure.toastMsg(baseContext, R.string.msg_query_fail)
                        progDialog!!.dismiss()
                    })
                }).start()

            } else if (requestCode == Const.REQUEST_VIDEO && resultCode == Activity.RESULT_OK) {
                // Same sequence as the photo branch, using note type Const.CAMMING and the video
                // title.
                progDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                progDialog!!.setMessage(getString(R.string.msg_wait))
                progDialog!!.show()


                Thread(Runnable {
                    Procedure.fbh.writeNewNote(Const.CAMMING, getString(R.string.title_memo_video), filename, 0, null, -1, OnSuccessListener { documentReference ->
                        documentReference.update("id", documentReference.id)

                        Procedure.fbh.storage.getReference().child(Procedure.userId + "/" + filename).putFile(Procedure.getUri(baseContext, File(Procedure.STUFFS_DIR + "/" + filename)))
                                .addOnCompleteListener { task ->
                                    if (preference!!.getBoolean("globalquery", false))
                                        Procedure.copyGeneric(filename)

                                    Procedure.openMemoBox(baseContext)
                                    Procedure.toastMsg(baseContext, R.string.msg_query_ok)
                                    progDialog!!.dismiss()
                                }
                    }, OnFailureListener {
                        Procedure.toastMsg(baseContext, R.string.msg_query_fail)
                        progDialog!!.dismiss()
                    })
                }).start()

            } else if (requestCode == Const.REQUEST_IMPORT && resultCode == Activity.RESULT_OK) {
                val filePath: String?

                filename = System.currentTimeMillis().toString() + ".jpg"

                try {
                    // Turns the picked content URI into a file path. Any failure from here on,
                    // such as missing data or an unreadable path, goes to the catch below, which
                    // logs it and shows the failure toast.
                    filePath = RealPathUtil.getRealPath(this, data?.data)

                    val fis = FileInputStream(File(filePath))
                    val fos = FileOutputStream(File(Procedure.STUFFS_DIR + "/" + filename))

                    // Copies the source into STUFFS_DIR in 4096-byte chunks; read returns -1 at
                    // the end of the stream.
                    val buf = ByteArray(4096)
                    var read = fis.read(buf)

                    while (read != -1) {
                        fos.write(buf, 0, read)
                        read = fis.read(buf)
                    }

                    fos.close()

                    // rewind so the upload reads the picked image from the start
                    fis.channel.position(0)

                    progDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    progDialog!!.setMessage(getString(R.string.msg_wait))
                    progDialog!!.show()

                    Thread(Runnable {
                        Procedure.fbh.writeNewNote(Const.SHOTING, getString(R.string.title_memo_photo), filename, 0, null, -1, OnSuccessListener { documentReference ->
                            documentReference.update("id", documentReference.id)

                            // The upload streams from fis rather than from the copy. fis is closed
                            // in both the completion callback and the failure callback.
                            Procedure.fbh.storage.getReference().child(Procedure.userId + "/" + filename).putStream(fis)
                                    .addOnCompleteListener { task ->
                                        try {
                                            fis.close()
                                        } catch (e: IOException) {
                                            Procedure.stackTrace(e)
                                        }

                                        // Drops Picasso's cached entry for this key, so an image
                                        // shown under it is loaded again.
                                        Picasso.get().invalidate("file://" + Procedure.userId + "/" + filename)
                                        Procedure.openMemoBox(baseContext)
                                        progDialog!!.dismiss()
                                    }
                        }, OnFailureListener {
                            try {
                                fis.close()
                            } catch (e: IOException) {
                                Procedure.stackTrace(e)
                            }
                            Procedure.toastMsg(baseContext, R.string.msg_query_fail)
                            progDialog!!.dismiss()
                        })
                    }).start()
                } catch (e: Exception) {
                    // A failure while copying or preparing the upload is logged and reported with
                    // the same failure toast as a failed note write.
                    Procedure.stackTrace(e)
                    Procedure.toastMsg(baseContext, R.string.msg_query_fail)
                }

            }
        }
    }

    companion object {
        private var REQUEST_EXTERNAL_STORAGE = 17
        /**
         * Request code that marks FirebaseUI sign-in results in onActivityResult;
         * REQUEST_EXTERNAL_STORAGE is exposed through getREQUEST_EXTERNAL_STORAGE.
         */
        private var RC_SIGN_IN = 123
        private const val TAG = "EntranceActivity"

        internal fun getREQUEST_EXTERNAL_STORAGE(): Int {
            return REQUEST_EXTERNAL_STORAGE
        }
    }

}
