/*
 * Runs the sign-in screen as a small state machine held in step: 1 asks the server to email a
 * code, 2 checks that code, 3 fetches the account once it is verified, and 4 fetches it after a
 * Google one-tap sign-in. sendLoginRequest posts the current step as the mode together with the
 * shared fields. handleServerResponse reads the reply and either moves to the next step or, for
 * steps 3 and 4, stores the account and closes the screen. Editing the email resets the flow to
 * step 1, and a deep link or an EventBus message can jump straight to step 2 or step 3.
 */
package com.fenlaro.aa12steptoolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.revenuecat.purchases.Purchases;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.AppConfig;
import app.RequestManager;
import app.UserState;

import prefs.PrefsStore;

import toast.ToastHelper;

import utils.AppUtils;
import utils.EventMessage;

/**
 * The result extra LOGIN is 1 after a successful sign-in and 0 when the screen closes without one.
 */
public class OB3LoginActivity extends AppCompatActivity {
    /**
     * Static, so getEmail can read it without an instance and the value outlives this activity
     * instance.
     */
    private static String userEmail = "";
    /**
     * Package-private so ResendTimer can update the countdown text and re-enable this layout.
     */
    LinearLayout resendLayout;
    TextView resendTimerText;
    Button signUpButton;
    private EditText emailInput, codeInput;
    // 1 = email entry, 2 = code entry, 3 = verified account login, 4 = Google sign-in
    private AtomicInteger step;
    private Context appContext;
    private SignInClient signInClient;
    private BeginSignInRequest signInOptions;
    /**
     * Stays empty until the user types a code or a deep link supplies one; onResume ignores deep
     * links once this holds 4 or more characters.
     */
    private String verificationCode = "";
    /**
     * Sent as account_id; it is zeroed at the start of every reply and set only from a CodeMatched
     * reply or an EVENT_VALIDATE_USER message.
     */
    private int accountId = 0;
    /**
     * Set to 0 on every submit and sent as bypassverificationcode.
     */
    private int bypassVerificationCode;
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED.
     */
    final ActivityResultLauncher<IntentSenderRequest> signInLauncher = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            this::onSignInResult
    );

    /**
     * Handles every successful server reply: steps 3 and 4 expect a JSON array holding one
     * account, and the other steps expect one of the Code* status words.
     */
    private void handleServerResponse(String response) {
        setLoading(false);
        emailInput.setEnabled(true);
        codeInput.setEnabled(true);
        // Cleared so a stale id is not sent with the next request, unless the CodeMatched branch
        // sets it again.
        accountId = 0;

        if (step.get() == 3 || step.get() == 4) {
            // handleAccountData stores the full profile and finishes the activity on success, so
            // the second parse below only repeats the core fields and skips its own toast and
            // finish.
            handleAccountData(response);

            int id;
            String email, nickname, msg;

            try {
                JSONArray jsonArray = new JSONArray(response);
                JSONObject jsonObject = jsonArray.getJSONObject(0);

                id = jsonObject.getInt("id");
                email = jsonObject.getString("email");
                nickname = jsonObject.getString("nickname");

                // Prepare local storage values
                AppUtils.setAccountId(appContext, id);
                AppUtils.saveString(appContext, "email", email);
                AppUtils.saveString(appContext, "nickname", nickname);
                SharedPreferences.Editor editor = PrefsStore.getPreferences(appContext).edit();
                editor.putInt("accountid", id);
                editor.apply();

                // Prepare correct welcome message and show it, unless handleAccountData already
                // did and closed this activity
                if (!isFinishing()) {
                    if (nickname.length() > 1) {
                        msg = "Welcome back " + nickname + "!";
                        ToastHelper.success(appContext,msg).show();
                    } else {
                        ToastHelper.success(appContext,"Signed in!").show();
                    }
                }

                // The billing login only happens when purchases are enabled, but email and display
                // name are still passed to the shared Purchases instance.
                if (UserState.getInstance().purchasesEnabled) {
                    Purchases.getSharedInstance().logIn(String.valueOf(id));
                }

                if (!email.isEmpty()) {
                    Purchases.getSharedInstance().setEmail(email);
                }

                if (!nickname.isEmpty()) {
                    Purchases.getSharedInstance().setDisplayName(nickname);
                }

                // Close this activity, unless handleAccountData already did
                if (!isFinishing()) {
                    Intent intent = new Intent();
                    intent.putExtra("LOGIN", 1);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }

            } catch (JSONException e) {
                // Reached when the reply is not the expected array, for example a plain error
                // text, which is then shown to the user as it is.
                e.printStackTrace();
                ToastHelper.errorWithIcon(appContext,response, Toast.LENGTH_SHORT, true).show();
            }

            // Step 3 or 4 ends here
            return;
        }

        // The checks below use contains, so the status word may sit anywhere in the reply, except
        // CodeMatched, which must lead because the id follows it.
        if (response.contains("CodeSent")) {
            ToastHelper.success(appContext,"Please check your email for the verification code. Do not forget your spam folders!").show();
            codeInput.setVisibility(View.VISIBLE);
            signUpButton.setText(R.string.validate_code);
            step.set(2);
            resendLayout.setVisibility(View.VISIBLE);
            resendLayout.setEnabled(false);
            resendTimerText.setVisibility(View.VISIBLE);
            resendLayout.setAlpha(0.5f);
            resendLayout.setOnClickListener(this::onResendClicked);

            // Keeps resend disabled for 5 seconds and updates the countdown once per second.
            new ResendTimer(this, 5000, 1000).start();
        } else if (response.contains("CodeSendError")) {
            ToastHelper.errorWithIcon(appContext,"Error. If error persists, contact developers or simply skip this step!", Toast.LENGTH_SHORT, true).show();
            emailInput.requestFocus();
            emailInput.setEnabled(true);
        } else if (response.contains("CodeMisMatched")) {
            ToastHelper.errorWithIcon(appContext,"The verification code is not valid!", Toast.LENGTH_SHORT, true).show();
            codeInput.requestFocus();
            codeInput.setEnabled(true);
        } else if (response.startsWith("CodeMatched")) { // if code matched return action and instantly sign in (step = 3)
            try {
                // "CodeMatched" is 11 characters long, so a reply of "CodeMatched57" yields id 57;
                // a missing or non-numeric tail throws and lands in the catch below.
                accountId = Integer.parseInt(response.substring(11));
                AppUtils.setAccountId(appContext, accountId);
                AppUtils.saveString(appContext, "email", userEmail);
                step.set(3);
                // Fetches the account right away as step 3, using the accountId just parsed.
                sendLoginRequest();
            } catch (NumberFormatException e) {
                ToastHelper.error(appContext,"An error occurred, contact developers!", Toast.LENGTH_LONG).show();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            // Any other reply text is shown to the user unchanged.
            ToastHelper.errorWithIcon(appContext,response, Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Saves the profile from the first object of the JSON array, marks the user signed in,
     * refreshes user data and settings, and closes the screen with LOGIN=1.
     */
    private void handleAccountData(String response) {
        SharedPreferences.Editor editor = PrefsStore.getPreferences(appContext).edit();
        try {
            JSONArray jsonArray = new JSONArray(response);
            JSONObject jsonObject = jsonArray.getJSONObject(0);

            // Reading id as a string before parsing it accepts both a JSON number and a numeric
            // string.
            int id = Integer.parseInt(jsonObject.getString("id"));

            // Only the value 1 writes the flag, so any other value leaves an existing stored flag
            // as it is.
            if (Integer.parseInt(jsonObject.getString("free_upgrade")) == 1) {
                editor.putBoolean("free_upgrade", true);
            }

            String nickname = jsonObject.getString("nickname");
            AppUtils.saveString(appContext, "nickname", nickname);
            AppUtils.saveString(appContext, "hp", String.valueOf(jsonObject.getInt("hp")));
            AppUtils.saveString(appContext, "email", jsonObject.getString("email"));
            AppUtils.saveIcon(appContext, (jsonObject.getInt("icon")));

            String msg;
            if (nickname.length() > 1) {
                msg = "Welcome back " + nickname + "!";
                ToastHelper.success(appContext,msg).show();
            } else {
                ToastHelper.success(appContext,"Signed in!").show();
            }

            // These calls run after the profile fields are saved, so the refresh and sign-in hooks
            // see the new values.
            AppUtils.setSignedIn(appContext, true);
            AppUtils.refreshUserData(appContext);
            AppUtils.refreshUserSettings(appContext);
            AppUtils.saveDate(appContext, "lastseen", AppUtils.getCurrentDate());
            AppUtils.onUserSignedIn(appContext);

            editor.putInt("accountid", id);
            editor.apply();

            // Close this activity
            Intent intent = new Intent();
            intent.putExtra("LOGIN", 1);
            setResult(Activity.RESULT_OK, intent);
            finish();

        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Volley calls this on network or HTTP failures; the current step is left unchanged, so the
     * user can retry.
     */
    private void onRequestError(VolleyError error) {
        ToastHelper.errorWithIcon(appContext,"Error, please try again...", Toast.LENGTH_SHORT, true).show();
        FirebaseCrashlytics.getInstance().recordException(error);
    }

    // GOOGLE SIGN-IN CALLBACK
    private void onSignInError(Exception e) {
        FirebaseCrashlytics.getInstance().log("ActivityResultLauncher" + e);
        FirebaseCrashlytics.getInstance().recordException(e);
        ToastHelper.error(appContext,"OneTap Oops, something went wrong. Please try again or manually type in an email address!", Toast.LENGTH_LONG).show();
    }

    private void onGoogleSignInClicked(View view) {
        if (AppUtils.isClickBlocked(appContext)) {
            return;
        }
        // The listeners are bound to this activity, so they are dropped if the activity stops
        // before the task completes.
        signInClient.beginSignIn(signInOptions)
                .addOnSuccessListener(this, this::launchSignInIntent)
                .addOnFailureListener(this, this::onSignInError);
    }

    /**
     * Wraps the pending intent from Google so the registered launcher can start it and deliver the
     * result to onSignInResult.
     */
    private void launchSignInIntent(BeginSignInResult beginSignInResult) {
        IntentSenderRequest intentSenderRequest = new IntentSenderRequest
                .Builder(beginSignInResult.getPendingIntent()
                .getIntentSender()
        ).build();
        signInLauncher.launch(intentSenderRequest);
    }

    /**
     * Sends the current step to login.php; inputs stay disabled and the loading overlay stays up
     * until handleServerResponse runs.
     */
    private void sendLoginRequest() {
        emailInput.setEnabled(false);
        codeInput.setEnabled(false);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "login.php", this::handleServerResponse, this::onRequestError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("serversecret", "SERVER_SECRET_PLACEHOLDER");
                params.put("fcm", AppUtils.getString(appContext, "FCM_TOKEN"));
                params.put("account_id", String.valueOf(accountId));
                params.put("email", getEmail());
                params.put("verificationcode", verificationCode);
                // Sends the step number as text, for example "2" while a code is being checked.
                params.put("mode", step.toString());
                params.put("bypassverificationcode", String.valueOf(bypassVerificationCode));
                return params;
            }
        };

        setLoading(true);
        RequestManager.getInstance(appContext).addToRequestQueue(stringRequest);
    }

    private void setupGoogleSignIn() {

        signInClient = Identity.getSignInClient(this);

        // Offers both saved passwords and Google ID tokens; filterByAuthorizedAccounts false lists
        // every Google account on the device, and auto-select lets a single eligible account sign
        // in without a chooser.
        signInOptions = BeginSignInRequest.builder()
                .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
                        .setSupported(true)
                        .build())
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        .setServerClientId(getString(R.string.default_web_client_id))
                        .setFilterByAuthorizedAccounts(false)
                        .build())
                .setAutoSelectEnabled(true)
                .build();

        SignInButton signInButton = findViewById(R.id.sign_in_button);
        signInButton.setColorScheme(SignInButton.COLOR_DARK);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        // The later setSize call is the one that takes effect, so the button is wide.
        signInButton.setSize(SignInButton.SIZE_WIDE);
        signInButton.setOnClickListener(this::onGoogleSignInClicked);

    }

    static String getEmail() {
        return userEmail;
    }

    /**
     * A result other than RESULT_OK, such as the user dismissing the chooser, is ignored and
     * leaves the screen as it is.
     */
    private void onSignInResult(ActivityResult result) {
        if(result.getResultCode() == Activity.RESULT_OK) {
            SignInCredential credentials = null;
            try {
                credentials = signInClient.getSignInCredentialFromIntent(result.getData());
                // The credential id becomes the email sent with step 4.
                userEmail = credentials.getId();
                step.set(4);
                sendLoginRequest();
            } catch (ApiException e) {
                FirebaseCrashlytics.getInstance().log("ActivityResultLauncher" + result.getResultCode());
                FirebaseCrashlytics.getInstance().recordException(e);
                ToastHelper.error(appContext,"Oops, something went wrong. Please try again or manually type in an email address!", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Closes the screen without signing in and reports LOGIN=0.
     */
    private void onCloseClicked(View view) {
        Intent intent = new Intent();
        intent.putExtra("LOGIN", 0);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Handles the main button for whichever step is active, validates only what that step needs,
     * and then sends the request.
     */
    private void onSubmitClicked(View view) {
        bypassVerificationCode = 0;

        // Both fields are read on every click, so a request carries the current text of both
        // inputs whatever the step.
        userEmail = emailInput.getText().toString();
        verificationCode = codeInput.getText().toString();

        if (step.get() == 1) {
            if (userEmail.isEmpty()) {
                ToastHelper.warning(appContext,"Email address cannot be empty").show();
                emailInput.requestFocus();
                return;
            } else if (! AppUtils.isValidEmail(userEmail)) {
                ToastHelper.warning(appContext,"Email address is not valid").show();
                emailInput.requestFocus();
                return;
            }
        } else if (step.get() == 2) {
            // The code input stays disabled on success, until the reply re-enables it; on a failed
            // check it is re-enabled below.
            codeInput.setEnabled(false);
            // The check uses the trimmed text, so " 1234 " passes, but the untrimmed text is what
            // gets sent.
            if (verificationCode.trim().length() != 4) {
                ToastHelper.warning(appContext,"Please enter a valid verification code").show();
                codeInput.requestFocus();
                codeInput.setEnabled(true);
                return;
            }
        }

        sendLoginRequest();
    }

    /**
     * Only reachable when SHOW_INSTANT_CHAT_SUPPORT_IN_LOGIN is 1; the link opens in whichever app
     * handles the URL.
     */
    private void openMessenger(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.me/example-page/"));
        startActivity(browserIntent);
    }

    private void openWhatsApp(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/message/EXAMPLE"));
        startActivity(browserIntent);
    }

    /**
     * Opens an email composer prefilled with the account id and the app version so support can
     * identify the user.
     */
    private void sendSupportEmail(View view) {
        // Get the current app version name
        String appVersion = "";
        try {
            appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up this app's own package is expected to succeed, so a failure is rethrown
            // as unchecked.
            throw new RuntimeException(e);
        }

        // Add app version to the body of the email
        String appVersionString = "App Version: " + appVersion;
        String emailBody = "\n\n-----------------\nApp - AA 12 Step Toolkit (Android)\nAccount ID: " + AppUtils.getAccountId(appContext) + "\n" + appVersionString;

        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
        selectorIntent.setData(Uri.parse("mailto:"));

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "AA 12 Step Toolkit - Support");
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
        // The mailto selector limits the chooser to email apps, while the ACTION_SEND intent
        // carries the recipient, subject and body.
        emailIntent.setSelector(selectorIntent);

        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    /**
     * Sends step 1 again with the stored email; a CodeSent reply then moves back to step 2 and
     * restarts the countdown.
     */
    private void onResendClicked(View view) {
        step.set(1);
        sendLoginRequest();
    }

    /**
     * Shows or hides the blocking overlay and its animation; the overlay becomes INVISIBLE while
     * the animation becomes GONE.
     */
    void setLoading(Boolean isLoading) {
        LinearLayout overlay = findViewById(R.id.linearLayoutOverlay);
        LottieAnimationView animation = findViewById(R.id.lottieAnimation);

        if (isLoading == true) {
            overlay.setVisibility(View.VISIBLE);
            animation.setVisibility(View.VISIBLE);
        } else {
            overlay.setVisibility(View.INVISIBLE);
            animation.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ob_login);
        // The activity itself serves as the context for all helpers and requests.
        appContext = this;

        setLoading(false);

        setFinishOnTouchOutside(false);
        try {
            // Flags the login screen as open for the rest of the app until onDestroy clears it.
            MyApplication.loginActivityOpen = true;
        } catch (NullPointerException ignored) {}

        AppConfig config = AppConfig.getInstance();
        // finish only schedules the close, so the setup below still runs.
        if (! config.isLoginEnabled(appContext)) {
            Intent intent = new Intent();
            intent.putExtra("LOGIN", 0);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        // Created before any listener is attached, because every click and text handler reads it.
        step = new AtomicInteger(1);
        signUpButton = findViewById(R.id.buttonSignUp);
        emailInput = findViewById(R.id.editTextEmailAddress);
        codeInput = findViewById(R.id.editVerificationCode);
        resendTimerText = findViewById(R.id.tvResendTime);
        resendLayout = findViewById(R.id.llResendCode);
        ImageView modalCloseCross = findViewById(R.id.imageViewCross);

        modalCloseCross.setOnClickListener(this::onCloseClicked);
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change to the email, including text set by code, returns to step 1 and hides
                // the code and resend controls, so a code is never checked against a different
                // email.
                step.set(1);
                signUpButton.setText(R.string.email_sign_up);
                codeInput.setVisibility(View.INVISIBLE);
                resendLayout.setVisibility(View.GONE);
            }
        });
        signUpButton.setOnClickListener(this::onSubmitClicked);
        setupGoogleSignIn();

        // Chat icons are shown and wired only when the stored flag equals 1; any other value hides
        // them.
        int msgFlag = AppUtils.getInt(appContext, "SHOW_INSTANT_CHAT_SUPPORT_IN_LOGIN");
        if (msgFlag == 1) {
            findViewById(R.id.imageViewMessengerIcon).setVisibility(View.VISIBLE);
            findViewById(R.id.imageViewWhatsAppIcon).setVisibility(View.VISIBLE);

            findViewById(R.id.imageViewMessengerIcon).setOnClickListener(this::openMessenger);
            findViewById(R.id.imageViewWhatsAppIcon).setOnClickListener(this::openWhatsApp);
        } else {
            findViewById(R.id.imageViewMessengerIcon).setVisibility(View.GONE);
            findViewById(R.id.imageViewWhatsAppIcon).setVisibility(View.GONE);
        }

        findViewById(R.id.imageViewEmailIcon).setOnClickListener(this::sendSupportEmail);
    }

    @Override
    protected void onDestroy() {
        // Unregisters here because onResume registers, which keeps one registration for the
        // activity's lifetime.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        try {
            MyApplication.loginActivityOpen = false;
        } catch (NullPointerException ignored) {}

        super.onDestroy();
    }

    /**
     * Another part of the app can post EVENT_VALIDATE_USER with an accountid to skip code entry
     * and fetch that account as step 3.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventMessage event)  {
        if(event.name.contentEquals("EVENT_VALIDATE_USER")) {
            accountId = event.data.getInt("accountid");
            step.set(3);
            sendLoginRequest();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The isRegistered check prevents registering twice, since onResume runs on every return
        // to the screen.
        if (! EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // A stored account id above 0 means the user is already signed in, so the screen closes at
        // once.
        if (AppUtils.getAccountId(appContext) > 0) {
            ToastHelper.success(appContext,"Already signed in!").show();
            finish();
        }

        Intent intent = getIntent();
        Uri data = intent.getData();
        // Handles a deep link carrying the emailed code; once a code of 4 or more characters is
        // held, the link is not processed again.
        if (data != null && verificationCode.length() < 4) {
            String currentUrl = data.toString();

            if (currentUrl.contains("verificationcode")) {
                // Turns the fragment into a query so getQueryParameter can read it, for example
                // "x#verificationcode=1234" becomes "x?verificationcode=1234".
                currentUrl = currentUrl.replace("#", "?");
                Uri modifiedUri = Uri.parse(currentUrl);
                verificationCode = modifiedUri.getQueryParameter("verificationcode");
                step.set(2);
                sendLoginRequest();

                // Clearing the intent data keeps the next onResume from sending the same code
                // again.
                intent.setAction(null);
                intent.setData(null);
                intent.setFlags(0);
            }
        }
    }

}
