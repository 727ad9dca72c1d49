// Stand-in for FirebaseUI's sign-in screens: sign-in services are not rebuilt. This activity
// shows nothing: it signs the device's local account in (uid from ANDROID_ID) and returns
// RESULT_OK to the requester.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.auth.FirebaseAuth;

public class SignInStandInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        FirebaseAuth.getInstance().signInLocalAccount("local-" + (androidId != null ? androidId : "device"),
                "Local user", "local@localhost");
        setResult(RESULT_OK);
        finish();
    }
}
