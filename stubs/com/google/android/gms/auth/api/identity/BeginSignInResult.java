package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

/**
 * Stand-in for one-tap sign-in's begin result (play-services-auth, given a stand-in here): the
 * pending intent that opens the account chooser.
 */
public class BeginSignInResult {
    private final PendingIntent pendingIntent;

    BeginSignInResult(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }
}
