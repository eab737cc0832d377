package com.google.android.gms.auth.api.signin;

import android.content.Context;

/**
 * Stand-in for Google Sign-In (play-services-auth, given a stand-in here). The Google account on
 * the device is the one a run or test supplies with setAccountOnDevice(id, email); with none, the
 * account chooser answers "cancelled". The account last signed in (until signOut) is kept too.
 */
public final class GoogleSignIn {
    private static GoogleSignInAccount accountOnDevice;
    private static GoogleSignInAccount signedIn;

    private GoogleSignIn() {
    }

    /** Puts a Google account on the device (null takes it off). */
    public static synchronized void setAccountOnDevice(String id, String email) {
        accountOnDevice = id == null ? null : new GoogleSignInAccount(id, email);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** The account on the device, or null. */
    public static synchronized GoogleSignInAccount accountOnDevice() {
        return accountOnDevice;
    }

    /** The account this app last signed in with, or null. */
    public static synchronized GoogleSignInAccount signedIn() {
        return signedIn;
    }

    static synchronized void setSignedIn(GoogleSignInAccount account) {
        signedIn = account;
    }
}
