package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.login.LoginManager;

import java.util.Arrays;

/**
 * Stand-in for the Facebook SDK's LoginButton (facebook-login, given a stand-in here), for layouts:
 * a button that logs in through LoginManager from its activity, asking for the public profile and
 * the email address.
 */
public class LoginButton extends Button {

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Continue with Facebook");
        setAllCaps(false);
        setOnClickListener(v -> LoginManager.getInstance().logInWithReadPermissions(activity(),
                Arrays.asList("public_profile", "email")));
    }

    private Activity activity() {
        Context context = getContext();
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }
}
