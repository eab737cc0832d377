package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Facebook login screen (facebook-login, given a stand-in here): answers at once
 * with the Facebook account that a run or test supplied (LoginManager.setAccountForLogIn), or
 * RESULT_CANCELED when there is none. Declare it in the manifest.
 */
public class FacebookLoginActivity extends Activity {
    static final String EXTRA_USER_ID = "userId";
    static final String EXTRA_EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] account = LoginManager.accountForLogIn();
        if (account == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_USER_ID, account[0]).putExtra(EXTRA_EMAIL, account[1]));
        }
        finish();
    }
}
