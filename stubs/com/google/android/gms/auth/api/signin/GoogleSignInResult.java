package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Sign-In's result (play-services-auth, given a stand-in here): the account
 * signed in, or none when the sign-in was cancelled.
 */
public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
