package com.google.android.gms.auth.api.signin;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Sign-In's client (play-services-auth, given a stand-in here): signing out
 * forgets the account this app signed in with.
 */
public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    public Task<Void> signOut() {
        GoogleSignIn.setSignedIn(null);
        return Tasks.forResult(null);
    }
}
