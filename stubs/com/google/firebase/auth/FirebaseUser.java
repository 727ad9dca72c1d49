// Stand-in for Firebase Auth's FirebaseUser: the local account that the sign-in stand-in signs in.
package com.google.firebase.auth;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

public class FirebaseUser {
    private final String uid, displayName, email;
    private final FirebaseUserMetadata metadata;

    FirebaseUser(String uid, String displayName, String email, FirebaseUserMetadata metadata) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
        this.metadata = metadata;
    }

    public String getUid() { return uid; }
    public String getDisplayName() { return displayName; }
    public String getEmail() { return email; }
    /** The local account has no photo. */
    public Uri getPhotoUrl() { return null; }
    public FirebaseUserMetadata getMetadata() { return metadata; }

    /** One entry: the local account's own provider, "local". */
    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(() -> "local");
    }
}
