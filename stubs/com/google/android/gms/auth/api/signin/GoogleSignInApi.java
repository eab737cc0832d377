package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Sign-In's API (play-services-auth, given a stand-in here): the intent that
 * opens the account chooser (AccountChooserActivity, which must be in the manifest), and the
 * result read back from the intent it answers with.
 */
public class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = client.getOptions(Auth.GOOGLE_SIGN_IN_API);
        return new Intent(client.getContext(), AccountChooserActivity.class)
                .putExtra(AccountChooserActivity.EXTRA_REQUEST_EMAIL, options != null && options.requestEmail);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(AccountChooserActivity.EXTRA_ID) == null) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(AccountChooserActivity.EXTRA_ID),
                data.getStringExtra(AccountChooserActivity.EXTRA_EMAIL)));
    }
}
