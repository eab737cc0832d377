/*
 * Verifies the user's phone number with an SMS code and saves it on the app's server. An int state
 * drives the screen: onCreateView wires the views, then either shows the already-verified screen
 * from stored key data or starts phone entry. In state 1, Continue asks the server whether the
 * number is taken, then sendCode starts Firebase phone verification. onCodeSent moves to code
 * entry, and a full six-digit code becomes a credential that is signed in. A successful sign-in or
 * automatic verification calls updateServerPhone, whose success reply stores the number locally
 * and shows the verified screen; most visual changes go through updateUI, often after short
 * Handler delays.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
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
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.hbb20.CountryCodePicker;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import es.dmoral.toasty.Toasty;

import network.AppConfig;

/**
 * Every view field is assigned in onCreateView, and the click handlers, text watchers and Firebase
 * callbacks that use those fields are registered there too.
 */
public class OTPFragment extends Fragment {
    private View rootView;
    private Context context;
    /**
     * Screen state read by updateUI and onContinueClicked: 0 initializing, 1 entering the number,
     * 2 entering the code, 3 finished (Continue navigates up), 4 number already stored at load, 5
     * just verified, 6 code being validated. States 4 and 5 reach 3 inside their delayed show
     * methods.
     */
    private int state = 0;
    private TextView infoText, actionText;
    private CountryCodePicker countryPicker;
    private EditText editPhoneNumber;
    private EditText editCode1;
    private EditText editCode2;
    private EditText editCode3;
    private EditText editCode4;
    private EditText editCode5;
    private EditText editCode6;
    private LinearLayout  codeLayout;
    private LinearLayout continueLayout;
    private FirebaseAuth firebaseAuth;
    /**
     * Id received in onCodeSent and paired with the typed code in verifyCode; it stays null until
     * a code has been sent.
     */
    private String verificationId;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks
            verificationCallbacks;
    /**
     * Token from onCodeSent that resendCode hands back to Firebase so the SMS is sent again for
     * the same number.
     */
    private PhoneAuthProvider.ForceResendingToken resendToken;
    /**
     * The six boxes joined in order; only a length of exactly 6 leads to verification.
     */
    private String enteredCode;
    private boolean verified = false;
    /**
     * Set in onContinueClicked to the dialling code with plus, a hyphen, then the typed text, e.g.
     * "+1" and "555 0100" give "+1-555 0100".
     */
    private String phoneNumber;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_otp, container, false);
        context = rootView.getContext();
        _Functions.setupExtraLightToolbar(rootView, requireActivity(),"Verify Your Identity");

        // Starts at 0 on every view build, so the first updateUI shows "Initializing..." with
        // inputs disabled until the delayed check below picks state 1 or 4.
        state = 0;

        infoText = rootView.findViewById(R.id.tvInfo);
        actionText = rootView.findViewById(R.id.tvAction);
        countryPicker = rootView.findViewById(R.id.ccp);
        editPhoneNumber = rootView.findViewById(R.id.editPhoneNumber);
        codeLayout = rootView.findViewById(R.id.layoutCode);
        continueLayout = rootView.findViewById(R.id.layout_Continue);
        editCode1 = rootView.findViewById(R.id.editCode1);
        editCode2 = rootView.findViewById(R.id.editCode2);
        editCode3 = rootView.findViewById(R.id.editCode3);
        editCode4 = rootView.findViewById(R.id.editCode4);
        editCode5 = rootView.findViewById(R.id.editCode5);
        editCode6 = rootView.findViewById(R.id.editCode6);
        resendButton = rootView.findViewById(R.id.btnResendCode);
        lottieView = rootView.findViewById(R.id.lottieAnimation);

        countryPicker.registerCarrierNumberEditText(editPhoneNumber);
        firebaseAuth = FirebaseAuth.getInstance();
        updateUI();

        // Shared by sendCode and resendCode; Firebase reports the outcome of each
        // verifyPhoneNumber call through these methods.
        verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // Instant or automatic verification goes straight to saving the number on the
                // server and skips signInWithCredential. The verified guard in updateServerPhone
                // keeps a later manual code from posting again once the number is saved.
                updateServerPhone();
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // Only these two failure types get a toast; any other failure goes back to phone
                // entry without a message.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    Toasty.error(context,"Invalid mobile number", Toast.LENGTH_SHORT).show();
                }else if(e instanceof FirebaseTooManyRequestsException)
                {
                    Toasty.error(context,"Unexpected error, please try again later", Toast.LENGTH_SHORT).show();
                }
                // Returning to state 1 re-enables the inputs so the number can be corrected and
                // sent again.
                state = 1;
                updateUI();
            }

            @Override
            public void onCodeSent(String s,
                                   PhoneAuthProvider.ForceResendingToken token) {
                // Both values are kept for verifyCode and resendCode; state 2 then clears the
                // boxes and shows code entry.
                verificationId = s;
                resendToken = token;
                state = 2;
                updateUI();
            }
        };


        continueLayout.setOnClickListener(view -> onContinueClicked(view));
        resendButton.setOnClickListener(view -> onResendClicked(view));

        editPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Any edit to the number drops back to state 1 and hides the code boxes, so a changed
            // number needs a fresh code before Continue can verify one.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                state = 1;
                codeLayout.setVisibility(View.INVISIBLE);
                infoText.setText(R.string.we_will_send_a_code);
                actionText.setText(R.string.send_verification_code);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editCode1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Box 1 has no backward step; boxes 2 to 6 move focus back one box when emptied,
                // which gives backspace-style movement across the six fields.
                if (editCode1.getText().toString().length() == 1) {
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
                if (editCode2.getText().toString().length() == 1) {
                    editCode3.requestFocus();
                } else {
                    // Emptying this box, for instance by deleting its digit, moves focus to the
                    // box before it.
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
                if (editCode3.getText().toString().length() == 1) {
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
                if (editCode4.getText().toString().length() == 1) {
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
                if (editCode5.getText().toString().length() == 1) {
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
                // Filling the last box tries the whole code at once, so a typed code does not need
                // the Continue tap.
                if (editCode6.getText().toString().length() == 1) {
                    enteredCode = editCode1.getText().toString() +
                            editCode2.getText().toString() +
                            editCode3.getText().toString() +
                            editCode4.getText().toString() +
                            editCode5.getText().toString() +
                            editCode6.getText().toString();
                    // If an earlier box is still empty, the joined string is shorter than 6 and
                    // nothing is sent, e.g. "1","2","","4","5","6" join to "12456".
                    if (enteredCode.length() == 6) {
                        verifyCode(verificationId, enteredCode);
                        // State 6 schedules showValidating, which keeps the inputs disabled while
                        // sign-in runs.
                        state = 6;
                        updateUI();
                    }
                } else {
                    // Emptying box 6 steps focus back to box 5.
                    editCode5.requestFocus();
                }
            }
        });

            // This code does some initial checking to see if we already have a saved phone number
            // If a phone number is already saved we set the state to phone already validated

            try {
               // The check runs on the main looper after onCreateView has returned; the
               // surrounding try covers only the posting, so errors inside the runnable are
               // handled by the inner catch or nowhere.
               new Handler().postDelayed(() -> {

                        // A non-empty stored number means a number was verified before on this
                        // device, so number entry is skipped.
                        if (!(_Functions.getKeyData(context, "phonenumber").isEmpty())) {
                            state = 4;// Phone already validated  first set the state
                            updateUI();
                            try {
                            // The stored value is the picker's name code saved in
                            // handleVerifyResponse; substring(0,2) throws on anything shorter than
                            // two characters, which lands in the catch below.
                            String cc = _Functions.getKeyData(context, "countrycode").substring(0,2);
                            countryPicker.setFullNumber(_Functions.getKeyData(context, "phonenumber"));
                            countryPicker.setCountryForNameCode(cc);}catch(Exception e){

                                FirebaseCrashlytics.getInstance().log("Account ID : " + _Functions.getAccountID(context) + e);
                                FirebaseCrashlytics.getInstance().recordException(e);
                                Toasty.warning(context, "Unknown error occurred, please contact support for further action.", Toast.LENGTH_LONG).show();

                                Log.d("OTP","onCreateView: 2 "+e);
                            }
                        } else {
                            state = 1; // Phone number not previously entered
                            // Without a stored number the picker defaults to the country of the
                            // device's configured locale.
                            countryPicker.setCountryForNameCode(context.getResources().getConfiguration().locale.getCountry());
                        }

                        // Runs for both branches; for state 1 this is what enables the inputs.
                        updateUI();
                    }, 1);

            } catch (Exception e) {
                Toasty.warning(context, "Unexpected error, developers notified").show();
                FirebaseCrashlytics.getInstance().log("checkIfNumberValidated() \n\n Account ID + " + _Functions.getAccountID(context));
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.d("OTP", "onCreateView: 1 " + e);
            }

        return rootView;
    }

    /**
     * Continue does different work per state: 1 checks and sends the number, 2 verifies the typed
     * code, 3 leaves the screen; in states 0, 4, 5 and 6 a tap does nothing.
     */
    private void onContinueClicked(View view) {
        if (state == 1) {
            phoneNumber = String.valueOf(editPhoneNumber.getText());
            // Text of four characters or fewer is rejected, e.g. "1234" fails and "12345" passes;
            // no other format check happens here.
            if (phoneNumber.length() > 4) {
                phoneNumber = countryPicker.getSelectedCountryCodeWithPlus() + "-" + phoneNumber;
                checkNumberAvailable();
            } else {
                Toasty.error(context,
                        "Please enter a valid mobile number", Toast.LENGTH_LONG).show();
            }
        } else if (state == 2) {
            enteredCode = editCode1.getText().toString() +
                    editCode2.getText().toString() +
                    editCode3.getText().toString() +
                    editCode4.getText().toString() +
                    editCode5.getText().toString() +
                    editCode6.getText().toString();
            // Same joined-length rule as the last box's watcher, so a partial code only produces a
            // toast.
            if (enteredCode.length() != 6) {
                Toasty.error(context, "Please enter code", Toast.LENGTH_SHORT).show();
            } else {
                // verifyCode only starts the asynchronous sign-in; state 6 then schedules the
                // validating screen while it runs.
                verifyCode(verificationId, enteredCode);
                state = 6;
                updateUI();
            }
        } else if (state == 3) {
            Navigation.findNavController(rootView).navigateUp();
        }
    }

    private void checkNumberAvailable() {
        // check=1 asks the server whether the number is already taken before any SMS is sent. On a
        // network error a warning shows and the screen stays in state 1.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                AppConfig.getInstance().baseUrl + "updatedetails.php", response -> {
            handleNumberCheckResponse(response);
        }, this::onCheckError) {

            @Override
            protected Map<String, String> getParams() {
                final String Server_secret = "YOUR_SERVER_SECRET";
                // Sending parameters to the server
                String phonenumber = phoneNumber.replaceAll("[()\\s-]+", "").trim();

                Map<String, String> params = new HashMap<>();
                params.put("serversecret", Server_secret);
                params.put("option_value", phonenumber);
                params.put("option_name", "phonenumber");
                // check=1 separates this availability query from the save in updateServerPhone,
                // which sends no check parameter.
                params.put("check", "1");
                return params;

            }
        };
        Volley.newRequestQueue(context).add(stringRequest);
    }

    /**
     * The state stays at 1, so the user can tap Continue again.
     */
    private void onCheckError(VolleyError error) {
        _Functions.toastyWarning(context);
    }

    private void handleNumberCheckResponse(String response) {
        // Any reply containing "error" is treated as a number already in use; any other reply goes
        // straight to sending the code.
        if (response.contains("error")) {
            MaterialDialog alert = new MaterialDialog.Builder(context)
                    .title("Number Already In Use")
                    .content("This phone number is already connected to " +
                            "another account.\n\n" +
                            "If you have forgotten your password and wish to retrieve your password or want to try a different number, select NO.\n\n " +
                            "If you wish to continue anyway, select YES")
                    .positiveColor(ContextCompat.getColor(context, R.color.PastelRed))
                    .negativeColor(ContextCompat.getColor(context, R.color.disabledItem))
                    .positiveText("Yes")
                    .negativeText("No")
                    .onPositive(this::onContinueAnyway)
                    .icon(Objects.requireNonNull(ResourcesCompat.getDrawable(requireActivity().getResources(),
                            R.drawable.v_alert, null)))
                    .maxIconSize(50)
                    .build();
            alert.show();
            return;
        }
        sendCode(phoneNumber);
    }

    private void onContinueAnyway(MaterialDialog dialog, DialogAction which) {
        sendCode(phoneNumber);
    }

    private void signInWithCredential(PhoneAuthCredential credential) {
        infoText.setText("Validating your number...");

        // Passing the activity ties the listener to the activity's lifecycle, as the Tasks API
        // defines for this overload.
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(
                requireActivity(), task -> onSignInComplete(task)
        );
    }

    private void onSignInComplete(Task<AuthResult> task) {
        // On success only the server save follows; the AuthResult itself is not read here.
        if (task.isSuccessful()) {
            updateServerPhone();
        } else {
            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                Log.d("FirebaseAuthInvalidCredentialsException", "onComplete: " + "Invalid Code");
            }
            // A rejected code returns to state 2, which clears all six boxes and shows code entry
            // again with a new resend countdown.
            state = 2;
            updateUI();
            Toasty.warning(this.context,
                    "Invalid Code", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Most branches defer their work with Handler delays, so state can change again before the
     * delayed method runs; state 3 has no branch and leaves the screen as it is.
     */
    private void updateUI() {
        Log.d("OTP","updateUI: "+state);

        if (state == 0) {
            codeLayout.setVisibility(View.INVISIBLE);
            infoText.setText("Initializing...");
            showProgress(true);
        } else if (state == 1) {
            // Passing false here enables the inputs and hides the spinner (see showProgress).
            showProgress(false);
            infoText.setText("We will send a code to your mobile number");
        } else if (state == 2) {
            // Clearing the boxes fires each box's watcher, which walks focus backward;
            // showCodeEntry later puts focus back on box 1.
            showProgress(true);
            editCode1.setText("");
            editCode2.setText("");
            editCode3.setText("");
            editCode4.setText("");
            editCode5.setText("");
            editCode6.setText("");
            // showCodeEntry runs 500 ms later, fading the boxes in and starting a 30-second resend
            // countdown.
            new Handler().postDelayed(() -> {
                showCodeEntry();
            }, 500);
            showProgress(false);
        } else if (state == 4) {
            // showAlreadyVerified sets state 3, so after this delay Continue leaves the screen.
            new Handler().postDelayed(() -> {
                showAlreadyVerified();
            }, 300);
        } else if (state == 5) {
            // The code boxes start fading out at 1000 ms, and the verified screen replaces them
            // 500 ms later.
            new Handler().postDelayed(() -> {
                hideCodeLayout();
            }, 1000);
            new Handler().postDelayed(() -> {
                showVerifiedState();
            }, 1500);
        } else if (state == 6) {
            new Handler().postDelayed(() -> {
                // A 100 ms delay before the validating text and disabled inputs appear.
                showValidating();
            }, 100);
        }

    }

    private void hideCodeLayout(){
        codeLayout.animate().alpha(0.00f);
    }

    /**
     * Sets state 3 so the next Continue tap navigates up.
     */
    private void showVerifiedState() {
        codeLayout.setVisibility(View.GONE);
        infoText.setText("Your identity has been verified");
        lottieView.setVisibility(View.VISIBLE);
        lottieView.animate().alpha(1.00f);
        lottieView.animate();
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        tvTitle.setText("Verification Complete");
        showProgress(false);
        // showProgress(false) just enabled every input, so the number field and picker are
        // disabled again after it to lock the verified number; swapping the order would leave them
        // editable.
        editPhoneNumber.setEnabled(false);
        countryPicker.setEnabled(false);
        actionText.setText("Continue");
        state = 3;
    }

    /**
     * Same screen as showVerifiedState with different info text, used when a stored number is
     * found at load.
     */
    private void showAlreadyVerified() {
        codeLayout.setVisibility(View.GONE);
        infoText.setText("Your identity has already been verified");
        lottieView.setVisibility(View.VISIBLE);
        lottieView.animate().alpha(1.00f);
        lottieView.animate();
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        tvTitle.setText("Verification Complete");
        showProgress(false);
        editPhoneNumber.setEnabled(false);
        countryPicker.setEnabled(false);
        actionText.setText("Continue");
        state = 3;
    }

    private void showValidating() {
        showProgress(true);
        infoText.setText("Validating your code");
        editPhoneNumber.setEnabled(false);
        countryPicker.setEnabled(false);
    }

    /**
     * phonenumber is the stripped number captured in updateServerPhone, so the stored key data
     * holds the same form that was sent.
     */
    private void handleVerifyResponse(String phonenumber, String response) {
        if (response.contains("success")) {
            // Set once the number is saved, so the guard in updateServerPhone blocks every later
            // post from this fragment.
            verified = true;
            state = 5;
            _Functions.setFlag(context, "phonenumberverfied", Boolean.TRUE);
            _Functions.setKeyData(context, "phonenumber", phonenumber);
            _Functions.setKeyData(context, "countrycode", countryPicker.getSelectedCountryNameCode());
            updateUI();
        } else {
            // A reply without "success" returns to code entry and leaves verified false, so a
            // later attempt can post again.
            state = 2;
            updateUI();
            Toasty.error(context, "Server error, please try again", Toast.LENGTH_LONG, true).show();
        }
    }

    /**
     * A network failure is handled like a server-side failure: back to code entry with a warning.
     */
    private void onSendError(VolleyError error) {
        state = 2;
        updateUI();
        _Functions.toastyWarning(context);
    }

    /**
     * Uses the number and token from the last send; showCodeEntry keeps the button disabled until
     * the countdown finishes.
     */
    private void onResendClicked(View view) {
        resendCode(phoneNumber, resendToken);
    }

    /**
     * Differs from sendCode only by the token, which makes Firebase send the SMS again rather than
     * start a new verification.
     */
    private void resendCode(String phoneNumber, PhoneAuthProvider.ForceResendingToken token) {
        infoText.setText("Resending your code now...");
        InputMethodManager inputMethodManager = (InputMethodManager)
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        showProgress(true);

        // Results come back through verificationCallbacks, the same as for the first send.
        PhoneAuthOptions options = PhoneAuthOptions.newBuilder(firebaseAuth)
                .setPhoneNumber(phoneNumber)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(requireActivity())
                .setCallbacks(verificationCallbacks)
                .setForceResendingToken(token)
                .build();
        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    private void sendCode(String phoneNumber) {
        infoText.setText("Sending your code now...");
        InputMethodManager inputMethodManager = (InputMethodManager)
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        showProgress(true);

        // A 60-second timeout, after which Firebase stops trying automatic retrieval for this
        // request.
        PhoneAuthOptions options = PhoneAuthOptions.newBuilder(firebaseAuth)
                .setPhoneNumber(phoneNumber)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(requireActivity())
                .setCallbacks(verificationCallbacks)
                .build();
        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    /**
     * codeId is the verificationId from onCodeSent.
     */
    private void verifyCode(String codeId, String enteredCode) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        showProgress(true);
        // If getCredential rejects its arguments with IllegalArgumentException, the error and
        // account id go to Crashlytics and no sign-in starts.
        try {
        PhoneAuthCredential credential =
                PhoneAuthProvider.getCredential(codeId, enteredCode);
        signInWithCredential(credential);
        }catch(IllegalArgumentException e){
            FirebaseCrashlytics.getInstance().log("Account ID : " + _Functions.getAccountID(context) + e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * True disables every input and shows the spinner, false enables them and hides it.
     */
    private void showProgress(boolean useProgress) {
        countryPicker.setEnabled(!useProgress);
        editPhoneNumber.setEnabled(!useProgress);
        continueLayout.setEnabled(!useProgress);
        editCode1.setEnabled(!useProgress);
        editCode2.setEnabled(!useProgress);
        editCode3.setEnabled(!useProgress);
        editCode4.setEnabled(!useProgress);
        editCode5.setEnabled(!useProgress);
        editCode6.setEnabled(!useProgress);

        if (useProgress)
            rootView.findViewById(R.id.spin_kit).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.spin_kit).setVisibility(View.GONE);
    }

    private LottieAnimationView lottieView;
    /**
     * Saves the verified number on the server. Once it is saved it returns at once, so the
     * auto-verification path and the manual-code path cannot both post.
     */
    private void updateServerPhone() {
        if (verified)
            return;
        final String Server_secret = "YOUR_SERVER_SECRET";

        // Sending parameters to the server
        String phonenumber = phoneNumber.replaceAll("[()\\s-]+", "").trim();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                AppConfig.getInstance().baseUrl + "updatedetails.php", response -> {
            handleVerifyResponse(phonenumber, response);
        }, this::onSendError) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("serversecret", Server_secret);
                params.put("accountid", String.valueOf(_Functions.getAccountID(context)));
                params.put("option_value", phonenumber);
                params.put("option_name", "phonenumber");
                // Country name code and name are read from the picker when Volley builds the
                // request body.
                params.put("countrycode", countryPicker.getSelectedCountryNameCode());
                params.put("country", countryPicker.getSelectedCountryName());
                return params;

            }
        };
        Volley.newRequestQueue(context).add(stringRequest);
}

/**
 * Package-private so CountdownResendTimer can relabel and enable it.
 */
Button resendButton;

/**
 * Runs 500 ms after state 2 begins.
 */
private void showCodeEntry() {
    codeLayout.setVisibility(View.VISIBLE);
    codeLayout.setVisibility(View.VISIBLE);
    // Alpha is reset to 0 before animating to 1, so the boxes fade in every time code entry is
    // shown.
    codeLayout.setAlpha(0f);
    codeLayout.animate()
            .translationY(0)
            .alpha(1f)
            .setListener(null);
    // The number is wrapped in strong tags, which Html.fromHtml renders bold.
    String text = "Enter code sent to <strong>" +
            phoneNumber +
            "</strong>";
    // The overload with flags exists only from API 24 (N); older releases use the single-argument
    // form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        infoText.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
    } else {
        infoText.setText(Html.fromHtml(text));
    }
    editCode1.requestFocus();
    actionText.setText("Verify Code");
    resendButton.setEnabled(false);
    // Ticks every 1000 ms for 30000 ms; onFinish restores the label and enables the button.
    new CountdownResendTimer(this, 30000, 1000).start();
}
}
