package com.google.android.gms.auth.api.identity;

/**
 * Stand-in for one-tap sign-in's credential (play-services-auth, given a stand-in here): its id
 * is the Google account's email address.
 */
public class SignInCredential {
    private final String id;

    SignInCredential(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
