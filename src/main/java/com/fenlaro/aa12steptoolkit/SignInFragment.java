/*
 * Runs the account screen: three tabs (sign up, log in, forgot password) plus Facebook and Google
 * sign-in buttons. The selected tab sets mAction, which chooses the visible password fields and
 * the button label, and whether a click goes to forgotPassword or attemptLogin. Each path
 * validates the input, then posts form parameters with Volley to a script under AppConfig's base
 * URL. The two social paths first store email, userid and sociallogin in static fields, which
 * checkAccountExists then sends. A successful account reply is parsed by setupAccountOnPhone into
 * shared preferences and key data, after which the fragment navigates up.
 */
package com.fenlaro.aa12steptoolkit;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.ViewPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.ViewPagerItems;

import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import network.AppConfig;

public class SignInFragment extends Fragment {
    private View root;
    private Context mContext;
    private TextView tvEmail, tvPassword1, tvPassword2;
    /**
     * Also read inside the login response handler, so it decides which outcome branch runs when
     * the reply arrives.
     */
    private int mAction = 1; // 1 sign up, 2 log in, 3 forgot password
    private Button buttonAction;
    /**
     * Shown on each action-button click. Every exit of forgotPassword and attemptLogin dismisses
     * it, including validation failures. checkAccountExists uses its own local dialog instead.
     */
    private ProgressDialog progress;
    /**
     * Rebuilt by setupGoogleButton each time the view is created, and read when the sign-in intent
     * is requested.
     */
    private static GoogleApiClient mGoogleApiClient;
    private static final String TAG = "SignInFragment";
    /**
     * Request code that onActivityResult matches to pick out the Google sign-in result.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Static so the Facebook Graph callback and onActivityResult can hand the social account to
     * checkAccountExists, whose getParams reads them. sociallogin is 1 for Facebook and 2 for
     * Google.
     */
    private static String email, userid;
    private static int sociallogin;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        ((MainActivity) getActivity()).checkCallbackManagerNotNull();
        // The view must be inflated first, because each setup method below looks up its widgets
        // through root.
        root = inflater.inflate(R.layout.fragment_signin, container, false);
        mContext = root.getContext();
        setupToolbar();
        setupFaceBookButton();
        setupGoogleButton();
        // Tab positions 0, 1 and 2 become mAction 1, 2 and 3 through the listener below, so the
        // order of these add calls must match the action codes.
        ViewPagerItems.Creator pages =
                ViewPagerItems.with(root.getContext())
                        .add("Sign Up", R.layout.layout_blank)
                        .add("Sign In", R.layout.layout_blank)
                        .add("Forgot Password", R.layout.layout_blank);


        ViewPagerItemAdapter adapter = new ViewPagerItemAdapter(pages.create());
        final ViewPager viewPager = root.findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        SmartTabLayout viewPagerTab = root.findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(viewPager);
        viewPagerTab.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // For example, position 1 ("Sign In") gives mAction 2, and refreshUI then shows
                // only the second password field, hinted as the password.
                mAction = position + 1;
                refreshUI();
            }
        });

        tvEmail = root.findViewById(R.id.textViewEmailAddress);
        tvPassword1 = root.findViewById(R.id.textViewPassword1);
        tvPassword2 = root.findViewById(R.id.textViewPassword2);

        // LengthFilter stops input at 20 characters, so the watcher below never sees a length
        // above 20.
        tvPassword1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        tvPassword2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        tvPassword1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "onTextChanged: " + s.length());
                // Reaching exactly 20 characters shows the error, and a Handler clears it 1.5
                // seconds later. Any other length clears it at once, so deleting a character also
                // removes the message.
                if (s.length() == 20) {
                    tvPassword1.setError("Max length is 20 characters");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvPassword1.setError(null);
                        }
                    }, 1500);
                } else {
                    tvPassword1.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        buttonAction = root.findViewById(R.id.buttonAction);
        buttonAction.setOnClickListener(view -> {
            // Every path through both methods undoes the dialog and the disabled button, so any
            // new return path must also dismiss progress and re-enable the button.
            progress = ProgressDialog.show(mContext, "Just a second...", "", true);
            buttonAction.setEnabled(false);
            // Mode 3 goes to forgotPassword. Modes 1 and 2 share attemptLogin, which tells them
            // apart through mAction.
            if (mAction == 3) // forgot password
            {
                forgotPassword();
            } else {
                attemptLogin();
            }

        }); // perform action

        return root;
    }

    /**
     * Validates the email text, then posts it to forgotpassword.php. A failed check returns early
     * after restoring the button and dialog, and no request is sent.
     */
    private void forgotPassword() {
        String email = tvEmail.getText().toString();

        if (email.isEmpty()) {
            tvEmail.setError("Email is required");
            tvEmail.requestFocus();
            buttonAction.setEnabled(true);
            progress.dismiss();
            return;
        }
        if (!_Functions.isEmailValid(email)) {
            tvEmail.setError("Email not valid");
            tvEmail.requestFocus();
            buttonAction.setEnabled(true);
            progress.dismiss();
            return;
        }

        // Any reply body counts as success and shows the same message, whether or not the address
        // is known. Only a Volley error shows the retry toast.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "forgotpassword.php",
                response -> {


                    Toasty.success(mContext, "Please check spam/junk folders. Password will be sent if e-mail is valid. ", Toast.LENGTH_LONG).show();
                    Navigation.findNavController(root).navigateUp();
                    buttonAction.setEnabled(true);
                    progress.dismiss();

                },
                error -> {
                    Toast.makeText(mContext, "Error, please try again", Toast.LENGTH_LONG).show();
                    buttonAction.setEnabled(true);
                    progress.dismiss();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("accounttype", "1");
                params.put("serversecret", "YOUR_SERVER_SECRET");

                return params;
            }
        };


        // The keyboard is hidden against all three fields, because any of them may hold focus.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tvEmail.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(tvPassword2.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(tvPassword1.getWindowToken(), 0);
        // A new RequestQueue is created just for this request.
        RequestQueue requestQueue = Volley.newRequestQueue(mContext);
        stringRequest.setShouldCache(false);
        // 5000 ms initial timeout, one retry, multiplier 1.0. Volley adds timeout times multiplier
        // before the retry, so the retry waits 10000 ms: about 15 seconds in all before the error
        // handler runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        requestQueue.add(stringRequest);

    }

    /**
     * Validates the fields for sign up or log in, then posts to login.php with mode set to
     * mAction. Every failed field gets an error, but focus goes to the last one checked.
     */
    private void attemptLogin() {
        tvEmail.setError(null);
        tvPassword2.setError(null);
        tvPassword1.setError(null);
        String emailVar = tvEmail.getText().toString();
        String password2 = tvPassword2.getText().toString();
        // password2 and passwordConfirm both read the second field. In sign up the first field
        // holds the password and the second the confirmation. In log in only the second field is
        // visible, and it holds the password.
        String passwordConfirm = tvPassword2.getText().toString();
        String password1 = "";
        View focusView = null;
        boolean cancel = false;


        if (mAction == 1) // sign up, password in tvPassword1
        {
            password1 = tvPassword1.getText().toString();
        } else {
            password1 = password2;
        }

        // Example: a 5-character password in log in puts the error on the second field; in sign up
        // it goes on the first field.
        if (password1.length() < 6) {
            if (mAction == 1) {
                tvPassword1.setError("Password should be at least 6 characters");
                focusView = tvPassword1;
            } else {
                tvPassword2.setError("Password should be at least 6 characters");
                focusView = tvPassword2;
            }
            cancel = true;
        }

        // compare passwords

        if (mAction == 1) {
            // Skipped when the length check already failed, so only one password error shows at a
            // time.
            if (!password1.equals(passwordConfirm) && !cancel) {
                tvPassword2.setError("The passwords do not match");
                focusView = tvPassword2;
                cancel = true;
            }
        }

        // Email is checked last, so when it fails it takes focus over any password field.
        if (emailVar.isEmpty()) {
            tvEmail.setError("Email is required");
            focusView = tvEmail;
            cancel = true;
        } else {
            if (!_Functions.isEmailValid(emailVar)) {
                tvEmail.setError("Email not valid");
                focusView = tvEmail;
                cancel = true;
            }
        }

        if (cancel) {
            buttonAction.setEnabled(true);
            progress.dismiss();
            // Never null here, because each branch that sets cancel also sets focusView.
            focusView.requestFocus();
            return;
        }


        // Final copy so the anonymous request class can read the chosen password.
        final String finalPassword = password1;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "login.php",
                response -> {
                    // Replies of five characters or fewer, such as an empty body or "0", are
                    // treated as failure. Longer replies are either text containing "account
                    // error" or the JSON account array that setupAccountOnPhone parses.
                    if (response.length() > 5) {
                        buttonAction.setEnabled(true);
                        progress.dismiss();
                        if (mAction == 2) // login
                        {
                            // In log in, "account error" means the credentials did not match.
                            if (response.contains("account error")) {
                                Toasty.warning(mContext, "Please check username & password!").show();
                            } else {
                                // Navigates up only when parsing and storing succeeded. Otherwise
                                // setupAccountOnPhone has already shown a warning and the user
                                // stays here.
                                if (setupAccountOnPhone(response))
                                    Navigation.findNavController(root).navigateUp();
                            }
                        } else if (mAction == 1) // sign up
                        {
                            // In sign up, the same "account error" reply means the email is
                            // already registered.
                            if (response.contains("account error")) {
                                tvEmail.setError("Email already registered\nDid you forget your password?");
                                tvEmail.requestFocus();
                            } else {
                                if (setupAccountOnPhone(response))
                                    Navigation.findNavController(root).navigateUp();
                            }
                        }
                    } else {
                        _Functions.toastyWarning(mContext);
                        buttonAction.setEnabled(true);
                        progress.dismiss();
                    }


                },
                error -> {
                    _Functions.toastyWarning(mContext);
                    buttonAction.setEnabled(true);
                    progress.dismiss();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", emailVar);
                params.put("accounttype", String.valueOf(1));
                params.put("serversecret", "YOUR_SERVER_SECRET");
                params.put("password", finalPassword);
                // Tells the script whether this is sign up (1) or log in (2).
                params.put("mode", String.valueOf(mAction));
                // Only sign up sends the device type, a timestamp and a fresh random UUID as
                // verification code.
                if (mAction == 1) {
                    params.put("devicetype", "2"); // 2 = Android
                    String timestamp = "";
                    timestamp = _Functions.getCurrentTimeStampString();
                    params.put("timestamp", timestamp);
                    String verificationCode = UUID.randomUUID().toString();
                    params.put("verificationcode", verificationCode);
                }
                return params;
            }
        };

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tvEmail.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(tvPassword2.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(tvPassword1.getWindowToken(), 0);
        RequestQueue requestQueue = Volley.newRequestQueue(mContext);
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Matches field visibility, hint and button label to mAction. Mode 3 hides both password
     * fields and leaves the hint as the previous mode set it.
     */
    private void refreshUI() {
        if (mAction == 1) // sign up
        {
            tvPassword1.setVisibility(View.VISIBLE);
            tvPassword2.setVisibility(View.VISIBLE);
            tvPassword2.setHint("Confirm Password");
            buttonAction.setText("SIGN UP");
        } else if (mAction == 2) // login
        {
            tvPassword1.setVisibility(View.GONE);
            tvPassword2.setVisibility(View.VISIBLE);
            tvPassword2.setHint("Password");
            buttonAction.setText("LOG IN");
        } else if (mAction == 3) // forgot password
        {
            tvPassword1.setVisibility(View.GONE);
            tvPassword2.setVisibility(View.GONE);
            buttonAction.setText("Request Password");
        }
    }

    /**
     * Posts a BOTTOM_NAV_HIDE MessageEvent on the default EventBus. It then installs this layout's
     * toolbar as the activity's action bar, with up navigation and an empty title.
     */
    private void setupToolbar() {
        // hide bottom navigation
        EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_HIDE", "", new Bundle()));
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("");
        // Relies on up navigation being enabled above for the icon to exist. The icon is then
        // tinted with the coal color.
        Drawable d = toolbar.getNavigationIcon();
        d.setColorFilter(getResources().getColor(R.color.coal), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Builds a Google sign-in client that also requests the email, and wires the button to launch
     * the sign-in intent. The result arrives in onActivityResult under RC_SIGN_IN.
     */
    private void setupGoogleButton() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        SignInButton signInButton = root.findViewById(R.id.google_sign_in_button);
        signInButton.setColorScheme(SignInButton.COLOR_DARK);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        // This second setSize call overrides the first, so the button is drawn wide.
        signInButton.setSize(SignInButton.SIZE_WIDE);
        signInButton.setOnClickListener(view -> {
            Toasty.warning(mContext, "Loading... Google sign in can be a bit slow on some devices", Toast.LENGTH_LONG).show();
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        });
    }

    /**
     * Registers a callback on the activity's shared callbackManager. On success it asks the Graph
     * API for the user's id and email, then hands them to checkAccountExists. An exception during
     * registration is logged to Crashlytics and shown as a toast.
     */
    private void setupFaceBookButton() {
        try {
            LoginManager
                    .getInstance()
                    .registerCallback(((MainActivity) getActivity()).callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            GraphRequest request = GraphRequest.newMeRequest(
                                    loginResult.getAccessToken(),
                                    (jsonObject, response) -> {
                                        if (response.getError() != null) {
                                            _Functions.toastyWarning(mContext);
                                        } else {
                                            userid = jsonObject.optString("id");
                                            email = jsonObject.optString("email");

                                            // optString returns an empty string for a missing
                                            // field. So an account without an email sends its
                                            // Facebook id in its place: no email and id "12345"
                                            // sends "12345" as email.
                                            if (email.isEmpty()) {
                                                email = userid;
                                            }

                                            sociallogin = 1;
                                            checkAccountExists();
                                        }
                                    });

                            Bundle parameters = new Bundle();
                            parameters.putString("fields", "id,email");
                            request.setParameters(parameters);
                            request.executeAsync();
                        }

                        @Override
                        public void onCancel() {
                            Log.d(TAG, "onCancel: ");
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            _Functions.toastyWarning(mContext);
                        }
                    });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(TAG + " -facebookLogin - " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            Toasty.warning(mContext, "Facebook login error, please try again", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    /**
     * Expects a JSON array whose first object carries id, free_upgrade, nickname, hp, email and
     * icon. Stores them, then triggers the follow-up updates in _Functions. Returns true only when
     * all of this ran without a JSONException. Otherwise it shows a warning and returns false.
     */
    private boolean setupAccountOnPhone(String response) {
        Log.d(TAG, "setupAccountOnPhone: " + response);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();


        try {
            JSONArray jsonArray = new JSONArray(response);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            // id and free_upgrade arrive as strings and are parsed to int.
            int accountid = Integer.parseInt(jsonObject.getString("id"));

            int free_upgrade = Integer.parseInt(jsonObject.getString("free_upgrade"));

            // Written only when the value is 1; any other value leaves a stored flag as it was.
            if (free_upgrade == 1) {
                editor.putBoolean("free_upgrade", true);
            }
            _Functions.setKeyData(mContext, "nickname", jsonObject.getString("nickname"));
            _Functions.setKeyData(mContext, "hp", String.valueOf(jsonObject.getInt("hp")));
            _Functions.setKeyData(mContext, "email", jsonObject.getString("email"));
            _Functions.putIcon(mContext, jsonObject.getInt("icon"));

            _Functions.checkFCMToken(mContext, true);
            _Functions.updateIPAddress(mContext);
            _Functions.updateDeviceType(mContext);
            _Functions.updateDetails(mContext, "lastseen", _Functions.getTStamp());
            _Functions.getData(mContext);

            // accountid and free_upgrade are saved together by apply, which writes asynchronously.
            // A JSONException before this point discards both, though setKeyData calls made
            // earlier have already run.
            editor.putInt("accountid", accountid);
            editor.apply();
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            _Functions.toastyWarning(mContext);
            return false;
        }
    }

    /**
     * Posts the social account from the static fields to accountexists.php, with a local dialog
     * that every outcome dismisses. As in attemptLogin, only a reply longer than five characters
     * is parsed as the account array.
     */
    private void checkAccountExists() {
        final ProgressDialog progress = ProgressDialog.show(mContext, "Logging in", "Please wait while we login you in...", true);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "accountexists.php",
                response -> {
                    if (response.length() > 5) {
                        progress.dismiss();
                        if (setupAccountOnPhone(response))
                            Navigation.findNavController(root).navigateUp();
                    } else {
                        progress.dismiss();
                        _Functions.toastyWarning(mContext);
                    }

                },
                error -> {
                    progress.dismiss();
                    _Functions.toastyWarning(mContext);
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Pattern gives the full month name, day, year, 12-hour time with an AM/PM marker,
                // and the weekday name.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM d, yyyy hh:mm aa EEEE");
                // The first 8 characters of a UUID string are hex digits. They are sent as the
                // password, since no password field is read on this path.
                String randomToken = UUID.randomUUID().toString().substring(0, 8);
                // 1 when set by the Facebook callback, 2 when set by the Google result.
                params.put("sociallogin", String.valueOf(sociallogin));
                params.put("email", email);
                params.put("accounttype", String.valueOf(1));
                params.put("password", randomToken);
                params.put("devicetype", "2"); // 2 = Android
                String timestamp = "";
                timestamp = simpleDateFormat.format(new Date());
                params.put("timestamp", timestamp);
                String verificationcode = UUID.randomUUID().toString();
                params.put("verificationcode", verificationcode);
                params.put("verified", "1");
                params.put("userid", userid);
                params.put("serversecret", "YOUR_SERVER_SECRET");
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(mContext);
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        requestQueue.add(stringRequest);


    }

    /**
     * Handles only RC_SIGN_IN. A Google sign-in that does not succeed does nothing further, with
     * no message shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result returned from launching the Google sign-in intent
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                // Google Sign In was successful
                GoogleSignInAccount account = result.getSignInAccount();
                email = account.getEmail();
                userid = account.getId();
                // Marks the account as Google before checkAccountExists reads the static fields.
                sociallogin = 2;
                checkAccountExists();
            }
        }

    }
}
