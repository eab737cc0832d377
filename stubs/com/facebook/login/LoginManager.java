package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK's LoginManager (facebook-login, given a stand-in here). Logging in
 * opens FacebookLoginActivity for a result; the activity forwards the result to its
 * CallbackManager, which hands it back here: an account (supplied by a run or test with
 * setAccountForLogIn) becomes a new random access token with the permissions asked for, made
 * current, and onSuccess is called; no account means onCancel.
 */
public class LoginManager {
    static final int REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();
    private static final SecureRandom random = new SecureRandom();
    private static String[] accountForLogIn;

    private FacebookCallback<LoginResult> callback;
    private Set<String> permissions = new HashSet<>();

    public static LoginManager getInstance() {
        return instance;
    }

    /** The Facebook account the next login answers with (userId null: none, the login is cancelled). */
    public static synchronized void setAccountForLogIn(String userId, String email) {
        accountForLogIn = userId == null ? null : new String[]{userId, email};
    }

    static synchronized String[] accountForLogIn() {
        return accountForLogIn;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        callbackManager.registerCallback(REQUEST_CODE, this::onLoginResult);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        this.permissions = new HashSet<>(permissions);
        activity.startActivityForResult(new Intent(activity, FacebookLoginActivity.class), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void onLoginResult(int resultCode, Intent data) {
        if (callback == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onCancel();
            return;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        AccessToken accessToken = new AccessToken(token.toString(),
                data.getStringExtra(FacebookLoginActivity.EXTRA_USER_ID),
                data.getStringExtra(FacebookLoginActivity.EXTRA_EMAIL), permissions);
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
    }
}
