// Stand-in for Firebase Auth (not served by Maven Central): sign-in is not rebuilt. No user is
// signed in until the sign-in stand-in (com.firebase.ui.auth.SignInStandInActivity) signs the
// local account in; from then on getCurrentUser() answers that account for this process.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Not Firebase API: what the sign-in stand-in activity calls to sign the local account in. */
    public synchronized void signInLocalAccount(String uid, String displayName, String email) {
        long now = System.currentTimeMillis();
        long created = currentUser != null ? currentUser.getMetadata().getCreationTimestamp() : now;
        currentUser = new FirebaseUser(uid, displayName, email, new FirebaseUserMetadata(created, now));
    }
}
