// Stand-in for FirebaseUI Auth (not served by Maven Central): sign-in services are not rebuilt.
// The sign-in intent opens SignInStandInActivity, which signs a local account in whatever
// providers are offered; there is no Smart Lock credential store or hint service here.
package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.StandIn;

import java.util.List;

public class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /** A sign-in provider offered on the sign-in screen. */
    public static class IdpConfig {
        public static class GoogleBuilder {
            public IdpConfig build() { return new IdpConfig(); }
        }

        public static class FacebookBuilder {
            public IdpConfig build() { return new IdpConfig(); }
        }

        public static class EmailBuilder {
            public IdpConfig build() { return new IdpConfig(); }
        }
    }

    public static class SignInIntentBuilder {
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) { return this; }
        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) { return this; }
        public SignInIntentBuilder setIsSmartLockEnabled(boolean credentials, boolean hints) { return this; }

        public Intent build() {
            return new Intent(StandIn.context(), SignInStandInActivity.class);
        }
    }
}
