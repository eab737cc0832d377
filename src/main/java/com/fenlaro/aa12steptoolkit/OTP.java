/*
 * Runs phone-number verification as a fragment driven by one integer state field, mAction. On open
 * it shows a loading state and then checks locally stored key data: a stored phone number marks
 * the identity as already verified, otherwise the user types a number. Continue first asks the
 * server whether the number is taken, then starts Firebase phone verification; the code-sent
 * callback reveals six one-character boxes, and signing in with the entered code (or automatic
 * completion) leads to writeValue, which posts the number to the server and stores it locally.
 * updateUI draws each state, often after a short Handler delay, and showSpinKit locks input while
 * work is pending.
 */
package com.fenlaro.aa12steptoolkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.afollestad.materialdialogs.MaterialDialog;
import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.hbb20.CountryCodePicker;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import network.AppConfig;

public class OTP extends Fragment {

    // Conditionals to show different screens //
    private static int mTimeOut = 30;
    /**
     * Possible values of mAction. updateUI picks a screen by comparing against them, and the
     * Continue handler acts only on SEND_CODE, VERIFY_CODE and NEXT_ACTION. NEXT_ACTION is set
     * only inside the delayed completion blocks of updateUI.
     */
    private static int ISLOADING = 0;
    private static int SEND_CODE = 1;
    private static int VERIFY_CODE = 2;
    private static int NEXT_ACTION = 3;
    private static int ALREADY_VERIFIED = 4;
    private static int VERIFICATION_COMPLETE = 5;
    private static int VERIFYING_CODE = 6;
    private int mAction = ISLOADING;
    /**
     * Set once the server confirms the write, so a later call to writeValue returns at once
     * instead of posting the number again.
     */
    private boolean mValueWritten = false;

    // Verification related variables //
    private String strNumber;
    /**
     * Set in onCodeSent; verifyPhoneNumberWithCode needs it together with the six entered
     * characters to build a credential.
     */
    private String mVerificationId;
    private String strEnteredCode;
    private FirebaseAuth mAuth;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    /**
     * Also set in onCodeSent, and null until a code has been sent; the resend button passes it
     * back to Firebase.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;

    // Views //
    private View root;
    private Context mContext;
    private CountryCodePicker ccp;
    private EditText editPhoneNumber;
    private TextView tvAction, tvInfo;
    private LinearLayout layoutCode, layout_Continue;
    private LottieAnimationView lottie;

    // Code views //
    private EditText editCode1;
    private EditText editCode2;
    private EditText editCode3;
    private EditText editCode4;
    private EditText editCode5;
    private EditText editCode6;
    /**
     * Package-visible because OtpCountdownTimer updates its label and enables it again when the
     * countdown ends.
     */
    Button btnResendCode;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_otp, container, false);
        mContext = root.getContext();
        _Functions.setupExtraLightToolbar(root, getActivity(), "Verify Your Identity");

        // The real starting state is chosen later, by checkIfNumberValidated.
        mAction = ISLOADING;
        tvInfo = root.findViewById(R.id.tvInfo);
        tvAction = root.findViewById(R.id.tvAction);
        ccp = root.findViewById(R.id.ccp);
        editPhoneNumber = root.findViewById(R.id.editPhoneNumber);
        layoutCode = root.findViewById(R.id.layoutCode);
        layout_Continue = root.findViewById(R.id.layout_Continue);

        // Code related fields //
        editCode1 = root.findViewById(R.id.editCode1);
        editCode2 = root.findViewById(R.id.editCode2);
        editCode3 = root.findViewById(R.id.editCode3);
        editCode4 = root.findViewById(R.id.editCode4);
        editCode5 = root.findViewById(R.id.editCode5);
        editCode6 = root.findViewById(R.id.editCode6);
        btnResendCode = root.findViewById(R.id.btnResendCode);

        lottie = root.findViewById(R.id.lottieAnimation);
        // Links the number field to the country picker, which checkIfNumberValidated relies on
        // when it calls setFullNumber.
        ccp.registerCarrierNumberEditText(editPhoneNumber);

        mAuth = FirebaseAuth.getInstance();
        // In ISLOADING this shows the spinner and disables every input until the stored-number
        // check runs.
        updateUI();

        // One set of callbacks is shared by sendCode and resendVerificationCode. Automatic
        // completion goes straight to writeValue without signing in with the credential it
        // receives.
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // Verification completed automagically
                writeValue();
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // Only these two failure types show a message; any other failure quietly returns
                // to SEND_CODE.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    // Invalid request
                    Toasty.error(mContext, "Invalid mobile number", Toasty.LENGTH_SHORT).show();
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                    Toasty.error(mContext, "Unexpected error, please try again later", Toasty.LENGTH_SHORT).show();
                }
                mAction = SEND_CODE;
                updateUI();
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                // The id and token are stored before the state changes, because the VERIFY_CODE
                // screen, code verification and the resend button all read them.
                mVerificationId = verificationId;
                mResendToken = token;
                mAction = VERIFY_CODE;
                updateUI();
            }
        };


        layout_Continue.setOnClickListener(v -> {

            // Clicks do nothing in ISLOADING, ALREADY_VERIFIED, VERIFYING_CODE and
            // VERIFICATION_COMPLETE.
            if (mAction == SEND_CODE) {

                strNumber = String.valueOf(editPhoneNumber.getText());
                // Length above 4 is the only local check. Any other bad format is left to
                // Firebase, whose invalid-credential failure shows "Invalid mobile number".
                if (strNumber.length() > 4) {
                    // The hyphen stays in strNumber for display and for Firebase. Both server
                    // requests strip it, along with parentheses and whitespace.
                    strNumber = ccp.getSelectedCountryCodeWithPlus() + "-" + strNumber;
                    checkIfNumberExists();
                } else {
                    Toasty.error(mContext, "Please enter a valid mobile number", Toasty.LENGTH_LONG).show();
                }

            } else if (mAction == VERIFY_CODE) {
                //check if code is correct
                strEnteredCode = editCode1.getText().toString()
                        + editCode2.getText().toString()
                        + editCode3.getText().toString()
                        + editCode4.getText().toString()
                        + editCode5.getText().toString()
                        + editCode6.getText().toString();

                // The six boxes are joined, so any empty box makes the length fall short of 6.
                if (strEnteredCode.length() != 6) {
                    Toasty.error(mContext, "Please enter code", Toasty.LENGTH_SHORT).show();
                } else {
                    verifyPhoneNumberWithCode(mVerificationId, strEnteredCode);
                    // Verification runs asynchronously; the VERIFYING_CODE render locks the number
                    // field and picker after 100 ms.
                    mAction = VERIFYING_CODE;
                    updateUI();
                }
            } else if (mAction == NEXT_ACTION) {
                // After completion, Continue leaves the screen by navigating up.
                Navigation.findNavController(root).navigateUp();
            }
        });

        // Relies on strNumber and mResendToken from an earlier send. The button stays disabled
        // until the countdown ends.
        btnResendCode.setOnClickListener(v -> resendVerificationCode(strNumber, mResendToken));

        // Add watchers //

        editPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit, including setFullNumber filling the field, resets the state to
                // SEND_CODE and hides the code boxes, so a fresh code must be requested for the
                // changed number.
                mAction = SEND_CODE;
                layoutCode.setVisibility(View.INVISIBLE);
                tvInfo.setText(R.string.we_will_send_a_code);
                tvAction.setText(R.string.send_verification_code);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // The box watchers move focus forward when a box holds one character. Boxes 2 to 6 move
        // focus back when emptied, so deleting steps backwards through the boxes.
        editCode1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // There is no else branch here, because box 1 has no earlier box to return to.
                if (editCode1.getText().toString().length() == (1))
                {
                    editCode2.requestFocus();
                }
            }
        });
        editCode2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editCode2.getText().toString().length() == (1))
                {
                    editCode3.requestFocus();
                } else {
                    editCode1.requestFocus();
                }
            }
        });

        editCode3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editCode3.getText().toString().length() == (1))
                {
                    editCode4.requestFocus();
                } else {
                    editCode2.requestFocus();
                }
            }
        });

        editCode4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editCode4.getText().toString().length() == (1))
                {
                    editCode5.requestFocus();
                } else {
                    editCode3.requestFocus();
                }
            }
        });

        editCode5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editCode5.getText().toString().length() == (1))
                {
                    editCode6.requestFocus();
                } else {
                    editCode4.requestFocus();
                }
            }
        });

        editCode6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filling the last box starts verification without a Continue click, but only if
                // all six joined characters reach length 6.
                if (editCode6.getText().toString().length() == (1))
                {
                    // Verify directly //
                    strEnteredCode = editCode1.getText().toString()
                            + editCode2.getText().toString()
                            + editCode3.getText().toString()
                            + editCode4.getText().toString()
                            + editCode5.getText().toString()
                            + editCode6.getText().toString();

                    if (strEnteredCode.length() == 6) {
                        verifyPhoneNumberWithCode(mVerificationId, strEnteredCode);
                        mAction = VERIFYING_CODE;
                        updateUI();
                    }
                } else {
                    // Emptying the last box returns focus to box 5.
                    editCode5.requestFocus();
                }
            }
        });


        /* Check if number is already validated, then show success */
        try {
            // Posting defers the check to a later message on the main thread, after onCreateView
            // has returned. The catch covers only the posting; exceptions thrown inside
            // checkIfNumberValidated are not caught here.
            new Handler().postDelayed(this::checkIfNumberValidated, 1);
        } catch (Exception e) {
            Toasty.warning(mContext, "Unexpected error, developers notified").show();
            FirebaseCrashlytics.getInstance().log("checkIfNumberValidated() \n\n Account ID + " + _Functions.getAccountID(mContext));
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.d("OTP", "onCreateView: 1 " + e.toString());

        }

        return root;
    }

    /**
     * Picks ALREADY_VERIFIED or SEND_CODE from locally stored key data. A non-empty "phonenumber"
     * value counts as verified, and the stored number and country are put back into the picker;
     * otherwise the picker defaults to the device locale's country.
     */
    private void checkIfNumberValidated() {
        if (!_Functions.getKeyData(mContext, "phonenumber").isEmpty()) {
            mAction = ALREADY_VERIFIED;
            updateUI();
            try {
                // The first two characters of the stored country code are used as the picker's
                // name code. A value shorter than 2 characters throws, and the catch below logs it
                // while the verified state stays set.
                String countryCode = _Functions.getKeyData(mContext, "countrycode").substring(0, 2);
                ccp.setFullNumber(_Functions.getKeyData(mContext, "phonenumber"));
                ccp.setCountryForNameCode(countryCode);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log("Account ID : " + _Functions.getAccountID(mContext) + e.toString());
                FirebaseCrashlytics.getInstance().recordException(e);
                Toasty.warning(mContext, "Unknown error occurred, please contact support for further action.", Toasty.LENGTH_LONG).show();
                Log.d("OTP", "onCreateView: 2 " + e.toString());

            }
        } else {
            mAction = SEND_CODE;
            ccp.setCountryForNameCode(mContext.getResources().getConfiguration().locale.getCountry());
        }
        // In the unverified branch this is the render of SEND_CODE, which hides the spinner and
        // enables input again.
        updateUI();


    }

    /**
     * Posts the stripped number with check=1 to ask the server whether it is already stored. A
     * reply containing "error" opens a dialog: YES sends the code, and NO only closes the dialog,
     * leaving the state at SEND_CODE. Any other reply sends the code at once, and a network error
     * only shows a warning.
     */
    private void checkIfNumberExists() {
        StringRequest sr = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "updatedetails.php", response -> {
            if (response.contains("error")) {
                new MaterialDialog.Builder(mContext)
                        .title("Number Already In Use")
                        .content("This phone number is already connected to another account.\n\n" +
                                "If you have forgotten your password and wish to retrieve your password or want to try a different number, select NO.\n\n" +
                                " If you wish to continue anyway, select YES")
                        .backgroundColor(Color.WHITE)
                        .contentColor(getResources().getColor(R.color.coal))
                        .positiveColor(getResources().getColor(R.color.PastelRed))
                        .negativeColor(getResources().getColor(R.color.coal))
                        .positiveText("Yes").negativeText("No")
                        .onPositive((dialog, which) -> sendCode(strNumber))
                        .icon(getResources().getDrawable(R.drawable.v_alert))
                        .maxIconSize(50)
                        .show();
            } else {
                sendCode(strNumber);
            }
        }, error -> _Functions.toastyWarning(mContext)) {
            @Override
            protected Map<String, String> getParams() {
                // Removes parentheses, whitespace and hyphens, so "+1-555 1234" is sent as
                // "+15551234".
                String number = strNumber.replaceAll("[()\\s-]+", "").trim();
                Map<String, String> params = new HashMap<>();
                params.put("serversecret", "SERVER_SECRET_PLACEHOLDER");
                params.put("option_value", number);
                params.put("option_name", "phonenumber");
                params.put("check", "1");
                return params;
            }
        };

        // Each call builds a new request queue.
        RequestQueue rq = Volley.newRequestQueue(mContext);
        sr.setShouldCache(false);
        // Each attempt times out after 5 s, with Volley's default retry count and backoff.
        sr.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        rq.add(sr);
    }


    /**
     * Called after automatic completion or a successful sign-in. On a reply containing "success"
     * it sets the flag and stores the number and country code (which checkIfNumberValidated reads
     * on the next open), then shows completion. Any other reply or a network error returns to
     * VERIFY_CODE, which clears the boxes and restarts the countdown.
     */
    private void writeValue() {
        if (mValueWritten) return;

        // Write successfully validated number to database //
        String phNo = strNumber.replaceAll("[()\\s-]+", "").trim();

        StringRequest sr = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "updatedetails.php", response -> {
            if (response.contains("success")) {
                mValueWritten = true;
                mAction = VERIFICATION_COMPLETE;
                _Functions.setFlag(mContext, "phonenumberverfied", true);
                _Functions.setKeyData(mContext, "phonenumber", phNo);
                _Functions.setKeyData(mContext, "countrycode", ccp.getSelectedCountryNameCode());
                updateUI();
            } else {
                mAction = VERIFY_CODE;
                updateUI();
                Toasty.error(mContext, "Server error, please try again", Toasty.LENGTH_LONG, true).show();
            }

        }, error -> {
            mAction = VERIFY_CODE;
            updateUI();
            _Functions.toastyWarning(mContext);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("serversecret", "SERVER_SECRET_PLACEHOLDER");
                params.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
                params.put("option_value", phNo);
                params.put("option_name", "phonenumber");
                params.put("countrycode", ccp.getSelectedCountryNameCode());
                params.put("country", ccp.getSelectedCountryName());
                return params;
            }
        };

        RequestQueue rq = Volley.newRequestQueue(mContext);
        sr.setShouldCache(false);
        sr.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        rq.add(sr);


    }


    /**
     * Hides the keyboard and locks input; the spinner stays until one of mCallbacks' methods
     * changes the state. requireNonNull throws if the fragment is not attached to an activity.
     */
    private void sendCode(String phoneNumber) {
        tvInfo.setText("Sending your code now...");
        ((InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(
                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(root.getWindowToken(), 0);
        showSpinKit(true);

        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, mTimeOut, TimeUnit.SECONDS, getActivity(), mCallbacks);
    }


    private void resendVerificationCode(String phoneNumber, PhoneAuthProvider.ForceResendingToken token) {
        tvInfo.setText("Resending your code now...");
        ((InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(
                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(root.getWindowToken(), 0);
        showSpinKit(true);

        // Passes the token from the earlier onCodeSent to ask Firebase to resend. The same
        // callbacks run, so a new onCodeSent stores a fresh id and token.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, mTimeOut, TimeUnit.SECONDS, getActivity(), mCallbacks, token);
    }

    //Verify the phone number with the code //
    private void verifyPhoneNumberWithCode(String verificationId, String code) {
        ((InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(
                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(root.getWindowToken(), 0);
        showSpinKit(true);

        // An IllegalArgumentException from building the credential is only logged. The caller
        // still sets VERIFYING_CODE, and the spinner stays shown.
        try {
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
            signInWithPhoneAuthCredential(credential);
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().log("Account ID : " + _Functions.getAccountID(mContext) + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        tvInfo.setText("Validating your number...");
        // Sign-in failure returns to VERIFY_CODE, which clears the boxes for another try.
        mAuth.signInWithCredential(credential).addOnCompleteListener(Objects.requireNonNull(getActivity()), task -> {
            if (task.isSuccessful()) {
                // Sign in success
                writeValue();
            } else {
                // Sign in failure
                mAction = VERIFY_CODE;
                updateUI();
                Toasty.warning(mContext, "Invalid Code", Toasty.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Draws the screen for mAction, and several branches apply their changes after a Handler
     * delay. ALREADY_VERIFIED and VERIFICATION_COMPLETE switch mAction to NEXT_ACTION only when
     * their delayed block runs, so Continue does nothing until then. NEXT_ACTION has no branch of
     * its own.
     */
    @SuppressLint({"SetTextI18n", "ObjectAnimatorBinding"})
    private void updateUI() {
        Log.d("OTP", "updateUI: " + mAction);
        if (mAction == ISLOADING) {
            layoutCode.setVisibility(View.INVISIBLE);
            tvInfo.setText("Initializing...");
            showSpinKit(true);
        } else if (mAction == SEND_CODE) {
            showSpinKit(false);
            tvInfo.setText("We will send a code to your mobile number");
        } else if (mAction == ALREADY_VERIFIED) {
            new Handler().postDelayed(() -> {
                layoutCode.setVisibility(View.GONE);
                tvInfo.setText("Your identity has already been verified");
                lottie.setVisibility(View.VISIBLE);
                lottie.animate().alpha(100);
                lottie.animate();
                ((TextView) root.findViewById(R.id.tvTitle)).setText("Verification Complete");
                showSpinKit(false);
                editPhoneNumber.setEnabled(false);
                ccp.setEnabled(false);
                tvAction.setText("Continue");
                mAction = NEXT_ACTION;
            }, 300);
        } else if(mAction == VERIFYING_CODE){
            new Handler().postDelayed(() -> {
                showSpinKit(true);
                tvInfo.setText("Validating your code");
                editPhoneNumber.setEnabled(false);
                ccp.setEnabled(false);
            }, 100);
        } else if (mAction == VERIFY_CODE) {
            // Clearing the boxes fires their watchers, and each emptied box from 2 to 6 pulls
            // focus back one step. The delayed block then puts focus on box 1.
            showSpinKit(true); // Because we will delay it by a few ms
            editCode1.setText("");
            editCode2.setText("");
            editCode3.setText("");
            editCode4.setText("");
            editCode5.setText("");
            editCode6.setText("");
            new Handler().postDelayed(() -> {
                layoutCode.setVisibility(View.VISIBLE);
                layoutCode.setVisibility(View.VISIBLE);
                layoutCode.setAlpha(0f);
                layoutCode.animate()
                        .translationY(0)
                        .alpha(1.0f)
                        .setListener(null);
                // The number is shown in bold through Html. The flag-taking fromHtml exists from
                // API 24 (N), so older versions use the one-argument form.
                String dataToSend = "Enter code sent to <strong>" + strNumber + "</strong>";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    tvInfo.setText(Html.fromHtml(dataToSend, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    tvInfo.setText(Html.fromHtml(dataToSend));
                }
                editCode1.requestFocus();
                tvAction.setText("Verify Code");
                // The button stays off for mTimeOut seconds: 30 × 1000 ms, ticking every 1000 ms.
                btnResendCode.setEnabled(false);
                new OtpCountdownTimer(OTP.this, mTimeOut * 1000L, 1000L).start();

            }, 500);
            // This runs straight away, before the delayed block, so inputs are enabled again as
            // soon as the boxes are cleared.
            showSpinKit(false);
        } else if (mAction == VERIFICATION_COMPLETE) {
            // The code boxes fade out at 1 s; at 1.5 s they are removed and the success animation
            // is shown.
            new Handler().postDelayed(() -> layoutCode.animate().alpha(0), 1000);
            new Handler().postDelayed(() -> {
                layoutCode.setVisibility(View.GONE);
                tvInfo.setText("Your identity has been verified");
                lottie.setVisibility(View.VISIBLE);
                lottie.animate().alpha(100);
                lottie.animate();
                ((TextView) root.findViewById(R.id.tvTitle)).setText("Verification Complete");
                showSpinKit(false);
                editPhoneNumber.setEnabled(false);
                ccp.setEnabled(false);
                tvAction.setText("Continue");
                mAction = NEXT_ACTION;
            }, 1500);
        }


    }

    /**
     * Shows or hides the spin_kit view and gives every input the opposite enabled state, so true
     * locks the picker, the number field, Continue and all six boxes.
     */
    private void showSpinKit(boolean shouldShow) {
        ccp.setEnabled(!shouldShow);
        editPhoneNumber.setEnabled(!shouldShow);
        layout_Continue.setEnabled(!shouldShow);

        editCode1.setEnabled(!shouldShow);
        editCode2.setEnabled(!shouldShow);
        editCode3.setEnabled(!shouldShow);
        editCode4.setEnabled(!shouldShow);
        editCode5.setEnabled(!shouldShow);
        editCode6.setEnabled(!shouldShow);
        if (shouldShow) root.findViewById(R.id.spin_kit).setVisibility(View.VISIBLE);
        else root.findViewById(R.id.spin_kit).setVisibility(View.GONE);
    }


}
