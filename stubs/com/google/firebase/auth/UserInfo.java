// Stand-in for Firebase Auth's UserInfo: the provider an account signed in with.
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
