/*
 * Splash is the entry activity: it applies the stored theme, asks once for storage-permission
 * consent and makes sure a Firebase user is signed in. It then loads or creates that user's
 * Firestore record and opens Entrance or a widget's target screen before finishing. Control runs
 * from onCreate, through the consent dialog and TedPermission, to app_start. app_start either
 * launches the sign-in UI, which comes back through onActivityResult, or calls initialize(false)
 * directly. All state passes through Procedure's shared fields (user, userId, userData,
 * remoteConfig, db), which must be filled before initialize and the screens it starts read them.
 */
package com.jaldenix.quickmemo

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.firebase.ui.auth.AuthUI
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermission
import com.jaldenix.quickmemo.model.User

class Splash : Activity() {

    /**
     * Set first thing in onCreate; being lateinit, any read before that throws.
     */
    internal lateinit var preference: SharedPreferences

    override fun onCreate(savedinstance: Bundle?) {
        super.onCreate(savedinstance)

        // The preferences are loaded before anything else because the theme and the consent flag
        // are both read from them.
        preference = Procedure.getSharedPreferences(baseContext)
        Procedure.setTheme(this, preference)

        // This listener is reached only through the Agree button below; on denial it only toasts,
        // so app_start never runs and Splash stays open.
        val listener: PermissionListener = object : PermissionListener {
            override fun onPermissionGranted() {
                app_start()
            }

            override fun onPermissionDenied(deniedPermissions: ArrayList<String>) {
                Procedure.toastMsg(baseContext, java.lang.String.format("Permission Denied\n%s", deniedPermissions.toString()))
            }
        }


        // The flag is saved when Agree is tapped, before the permission result is known, so later
        // launches go straight to app_start even if the permission was denied.
        if (!preference.getBoolean("PERMISSION_AGREE", false)) {

            val permissionMessage = getString(R.string.permission_description_part1) + getString(R.string.permission_description_part2)

            val inflater = baseContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout = inflater.inflate(R.layout.permission_preview, findViewById<View>(R.id.permissionLayout1) as? ViewGroup)
            layout.findViewById<TextView>(R.id.permission_description).text = permissionMessage

            val builder = AlertDialog.Builder(this)
            // The dialog offers only this button; commit writes synchronously, so the flag is
            // stored before the permission request starts.
            builder.setPositiveButton(getString(R.string.agree), DialogInterface.OnClickListener { dialog, id ->
                preference.edit().putBoolean("PERMISSION_AGREE", true).commit()

                TedPermission.with(applicationContext)
                        .setPermissionListener(listener)
                        .setDeniedMessage("If you reject permission, you can't use this service\nPlease turn on permissions at [Setting] > [Permission]")
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .check()
            })
                    .setTitle(getString(R.string.permission_title))
                    .setView(layout)
                    .setIcon(android.R.drawable.ic_input_get)
            builder.create().show()
        } else {
            app_start()
        }
    }

    protected fun app_start() {
        // Procedure.init runs at most once per process, guarded by its initialized flag.
        if (!Procedure.initialized) {
            Procedure.init(baseContext)
        }

        Procedure.user = FirebaseAuth.getInstance().currentUser

        if (Procedure.user == null) {
            // The first try enables Smart Lock; if building or launching that intent throws, the
            // catch sends the same three providers with Smart Lock credentials off but hints still
            // on.
            try {
                startActivityForResult(
                        AuthUI.getInstance().createSignInIntentBuilder().setAvailableProviders(
                                listOf(
                                        AuthUI.IdpConfig.GoogleBuilder().build(),
                                        AuthUI.IdpConfig.FacebookBuilder().build(),
                                        AuthUI.IdpConfig.EmailBuilder().build()
                                )
                        ).setIsSmartLockEnabled(true).build(),
                        Splash.RC_SIGN_IN)
            } catch (e1: Exception) {
                startActivityForResult(
                        AuthUI.getInstance().createSignInIntentBuilder().setAvailableProviders(
                                listOf(
                                        AuthUI.IdpConfig.GoogleBuilder().build(),
                                        AuthUI.IdpConfig.FacebookBuilder().build(),
                                        AuthUI.IdpConfig.EmailBuilder().build()
                                )
                        ).setIsSmartLockEnabled(false, true).build(),
                        Splash.RC_SIGN_IN)
            }

        } else {
            // An existing session skips the Firestore read in onActivityResult, so no migration or
            // reset check happens on this path.
            Procedure.userId = Procedure.user.uid
            initialize(false)
        }
    }

    protected fun initialize(doMigration: Boolean) {
        // A negative network value only shows a toast; routing continues offline.
        if (Procedure.getNetworkInfo(this) < 0) {
            Procedure.toastMsg(this, R.string.no_network)
        }

        // FireBase Remote Config
        Procedure.remoteConfig = FirebaseRemoteConfig.getInstance()
        // Only settings and XML defaults are applied here; no fetch is started.
        val configSettings = FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build()
        Procedure.remoteConfig.setConfigSettings(configSettings)
        Procedure.remoteConfig.setDefaults(R.xml.remote_config_defaults)

        val memoId = intent.getStringExtra("MEMO_ID")
        // When clicking AppWidget
        if (memoId != null) {
            // A widget tap arrives with MEMO_ID holding a widget key. For example, "WIDGET_PHOTO"
            // starts PhotoReceiver, then Entrance with OPEN_MEMOBOX, then Entrance again with
            // MEMO_ID set to "WIDGET_PHOTO". Any unmatched value is handed to Entrance as a memo
            // id.
            when (memoId) {
                "WIDGET_MEMOBOX" -> {
                    val intent = Intent(this, Entrance::class.java)
                    intent.putExtra("OPEN_MEMOBOX", true)
                    startActivity(intent)
                    val intent2 = Intent(this, Entrance::class.java)
                    intent2.putExtra("MEMO_ID", memoId)
                    startActivity(intent2)
                }
                "WIDGET_WRITING" -> {
                    val intent = Intent(this, MemoWriting::class.java)
                    intent.putExtra("MODE", 0)
                    startActivity(intent)
                }
                "WIDGET_DRAWING" -> startActivity(Intent(this, MemoDrawing::class.java))
                "WIDGET_RECORDING" -> {
                    startActivity(Intent(this, MemoRecording::class.java))
                    val intent = Intent(this, Entrance::class.java)
                    intent.putExtra("OPEN_MEMOBOX", true)
                    startActivity(intent)
                    val intent2 = Intent(this, Entrance::class.java)
                    intent2.putExtra("MEMO_ID", memoId)
                    startActivity(intent2)
                }
                "WIDGET_PHOTO" -> {
                    startActivity(Intent(this, PhotoReceiver::class.java))
                    val intent = Intent(this, Entrance::class.java)
                    intent.putExtra("OPEN_MEMOBOX", true)
                    startActivity(intent)
                    val intent2 = Intent(this, Entrance::class.java)
                    intent2.putExtra("MEMO_ID", memoId)
                    startActivity(intent2)
                }
                else -> {
                    val intent = Intent(this, Entrance::class.java)
                    intent.putExtra("MEMO_ID", memoId)
                    startActivity(intent)
                }
            }
        } else {
            // doMigration reaches Entrance only when no MEMO_ID extra is present; widget launches
            // drop it.
            if(doMigration) {
                val intent = Intent(this, Entrance::class.java)
                intent.putExtra("DO_MIGRATION", true)
                startActivity(intent)
            } else {
                val intent = Intent(this, Entrance::class.java)
                startActivity(intent)
            }
        }
        // finish comes after every startActivity, so Splash does not remain in the back stack.
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Continues only for a successful sign-in with this request code; a cancelled sign-in
        // leaves Splash open with nothing started.
        if (resultCode != Activity.RESULT_OK || requestCode != Splash.RC_SIGN_IN) return

        // A RESULT_OK result for this request code is taken to mean a signed-in user exists, so
        // uid is read without a null check.
        Procedure.user = FirebaseAuth.getInstance().currentUser
        Procedure.userId = Procedure.user.uid

        // Procedure.db is available because app_start runs Procedure.init before launching
        // sign-in.
        val userRef = Procedure.db.collection("users").document(Procedure.userId)

        userRef.get().addOnCompleteListener(object : OnCompleteListener<DocumentSnapshot> {

            override fun onComplete(task: Task<DocumentSnapshot>) {
                // A read that finds no document is a first login and a fresh user object is
                // written; a failed read leaves the stored one alone and goes on to Entrance.
                if (task.isSuccessful && task.result?.exists() == true) {
                    if (task.result != null) {
                        Procedure.userData = task.result!!.toObject(User::class.java)
                        // SetOptions.merge writes only the fields in getUpdatedUser's object and
                        // keeps the rest of the stored document; routing waits for this write to
                        // succeed.
                        userRef.set(Procedure.getUpdatedUser(baseContext), SetOptions.merge())
                                .addOnSuccessListener(object : OnSuccessListener<Void> {
                                    override fun onSuccess(v: Void?) {
                                        try {
                                            // A user not yet migrated gets initialize(true); a
                                            // migrated user with do_reset set has SQLite reset
                                            // first, and a reset failure is ignored. If this
                                            // decision throws, it falls back to migration, then to
                                            // a plain start if that throws too.
                                            if (!Procedure.userData.isIs_migrated) {
                                                initialize(true)
                                            } else {
                                                try {
                                                    if(Procedure.userData.isDo_reset) {
                                                        Procedure.resetSQLite(baseContext, userRef)
                                                    }
                                                } catch (e: Exception) {}
                                                initialize(false)
                                            }
                                        } catch (e: Exception) {
                                            try {
                                                Procedure.stackTrace(e)
                                                initialize(true)
                                            } catch (e1: Exception) {
                                                initialize(false)
                                            }
                                        }
                                    }
                                })
                    }
                } else if (task.isSuccessful) {
                    // First Login
                    Procedure.userData = Procedure.createNewUser(baseContext)

                    // A first login writes the whole new user object without merge, then always
                    // requests migration.
                    userRef.set(Procedure.userData).addOnSuccessListener(object : OnSuccessListener<Void> {
                        override fun onSuccess(v: Void?) {
                            initialize(true)
                        }
                    })
                } else {
                    initialize(false)
                }
            }
        })
    }

    companion object {
        /**
         * The same request code is used when launching sign-in and when filtering the result in
         * onActivityResult.
         */
        private var RC_SIGN_IN = 123
    }
}
