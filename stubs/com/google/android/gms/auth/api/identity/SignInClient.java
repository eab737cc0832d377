package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.AccountChooserActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for one-tap sign-in's client (play-services-auth, given a stand-in here). beginSignIn
 * offers the Google account on the device (GoogleSignIn.setAccountOnDevice) through the account
 * chooser; with no account that fits (none on the device, Google accounts not asked for, or only
 * accounts already used with this app asked for and none was) it fails with ApiException
 * CANCELED. No saved passwords exist here.
 */
public class SignInClient {
    private final Activity activity;

    SignInClient(Activity activity) {
        this.activity = activity;
    }

    public Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
        boolean fits = request.googleIdTokensSupported && GoogleSignIn.accountOnDevice() != null
                && (!request.filterByAuthorizedAccounts || GoogleSignIn.signedIn() != null);
        if (!fits) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED,
                    "No credential to offer")));
        }
        Intent chooser = new Intent(activity, AccountChooserActivity.class)
                .putExtra(AccountChooserActivity.EXTRA_REQUEST_EMAIL, true);
        return Tasks.forResult(new BeginSignInResult(PendingIntent.getActivity(activity, 0, chooser,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));
    }

    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
        String email = data == null ? null : data.getStringExtra(AccountChooserActivity.EXTRA_EMAIL);
        if (email == null) {
            throw new ApiException(new Status(CommonStatusCodes.CANCELED, "No account was chosen"));
        }
        return new SignInCredential(email);
    }
}
