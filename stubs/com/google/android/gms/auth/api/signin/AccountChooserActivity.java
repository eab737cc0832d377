package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Google Sign-In's account chooser screen (play-services-auth, given a stand-in
 * here): answers at once with the Google account on the device (GoogleSignIn.setAccountOnDevice),
 * its email only if asked for, and records it as signed in; with no account on the device it
 * answers RESULT_CANCELED. Declare it in the manifest.
 */
public class AccountChooserActivity extends Activity {
    public static final String EXTRA_REQUEST_EMAIL = "requestEmail";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignInAccount account = GoogleSignIn.accountOnDevice();
        if (account == null) {
            setResult(RESULT_CANCELED);
        } else {
            boolean withEmail = getIntent().getBooleanExtra(EXTRA_REQUEST_EMAIL, false);
            GoogleSignInAccount chosen = new GoogleSignInAccount(account.getId(), withEmail ? account.getEmail() : null);
            GoogleSignIn.setSignedIn(chosen);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ID, chosen.getId()).putExtra(EXTRA_EMAIL, chosen.getEmail()));
        }
        finish();
    }
}
