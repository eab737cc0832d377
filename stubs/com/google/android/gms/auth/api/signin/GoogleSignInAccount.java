package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Sign-In's account (play-services-auth, given a stand-in here): the id of the
 * Google account and, if it was asked for, its email address.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String email;

    GoogleSignInAccount(String id, String email) {
        this.id = id;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }
}
