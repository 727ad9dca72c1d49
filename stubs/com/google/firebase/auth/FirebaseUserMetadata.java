// Stand-in for Firebase Auth's FirebaseUserMetadata: when the local account was first and last
// signed in (milliseconds).
package com.google.firebase.auth;

public class FirebaseUserMetadata {
    private final long creationTimestamp, lastSignInTimestamp;

    FirebaseUserMetadata(long creationTimestamp, long lastSignInTimestamp) {
        this.creationTimestamp = creationTimestamp;
        this.lastSignInTimestamp = lastSignInTimestamp;
    }

    public long getCreationTimestamp() { return creationTimestamp; }
    public long getLastSignInTimestamp() { return lastSignInTimestamp; }
}
