/*
 * Shows and edits the signed-in user's profile. Values read through _Functions.getKeyData fill the
 * views, and edits go to the server through updateField or updateDetails. Both write the value to
 * local storage only after the server answers with a success text. Text fields are saved late:
 * their listeners set the three changed flags, and the global layout listener sends pending edits
 * once the soft keyboard is gone. Selector dialogs, the date picker and the sponsee switch send
 * changes at once, and sign-out clears local profile data and the Facebook and Google sessions.
 */
package com.fenlaro.aa12steptoolkit;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import es.dmoral.toasty.Toasty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import stream.customalert.CustomAlertDialogue;
import network.AppConfig;

public class MyProfile extends   Fragment {

    private TextView tvSobrietyDate;
    private Context mContext;
    private EditText editEmail;
    private EditText editNickName;

    private EditText editAbout;
    private View root;
    private SwitchCompat switchAccept;

    /**
     * Set by the text and key listeners and cleared after the layout listener sends the edit, so
     * each edit is sent once per keyboard close.
     */
    private boolean mAboutChanged = false;
    private boolean mNickNameChanged = false;
    private boolean mEmailChanged = false;
    /**
     * Kept in a field so onDestroyView can pass the same instance to removeOnGlobalLayoutListener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        root = inflater.inflate(R.layout.fragment_my_profile, container, false);
        mContext = root.getContext();
        // Runs on every layout pass of the view tree, not only when the keyboard moves; the
        // changed flags keep it from sending anything when nothing was edited.
        root.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener = () -> {
            Rect r = new Rect();
            root.getWindowVisibleDisplayFrame(r);
            int screenHeight = root.getRootView().getHeight();

            // a small difference means the soft keyboard is hidden
            int heightDiff = screenHeight - (r.bottom - r.top);
            if (heightDiff >= 100) return; // the keyboard is shown: save once it hides
            if (mAboutChanged) {
                // The about text goes through updateDetails, while nickname and email go through
                // updateField, and the two post to different server scripts.
                updateDetails("about", editAbout.getText().toString(), null);
                mAboutChanged = false;
                editAbout.clearFocus();
            }
            if (mNickNameChanged) {
                updateField("nickname", editNickName.getText().toString());
                mNickNameChanged = false;
                editNickName.clearFocus();
            }
            if (mEmailChanged) {
                // An invalid email is not sent, but the flag is still cleared below, so the
                // warning shows once and the email is only checked again after another change to
                // the field.
                if (!_Functions.isEmailValid(editEmail.getText().toString())) {
                    Toasty.warning(mContext, "Please enter a valid email address!", Toast.LENGTH_SHORT).show();
                } else {
                    updateField("email", editEmail.getText().toString());
                }

                mEmailChanged = false;
                editEmail.clearFocus();
            }
            // Also clears focus from fields that were not edited, so the cursor leaves them once
            // the keyboard hides.
            if (heightDiff < 100) {
                if (editEmail.hasFocus()) {

                    editEmail.clearFocus();
                }
                if (editNickName.hasFocus()) {
                    editNickName.clearFocus();

                }

            }
        });

        TextView tvAccountID = root.findViewById(R.id.tvAccountID);
        tvAccountID.setText("Account # 1" + _Functions.getAccountID(mContext));
        _Functions.setupExtraLightToolbar(root, getActivity(), "My Profile");

        editAbout = root.findViewById(R.id.editAbout);
        editNickName = root.findViewById(R.id.editNickname);
        editEmail = root.findViewById(R.id.editEmail);
        TextView tvAboutLength = root.findViewById(R.id.tvAboutLength);
        TextView tvPhoneNumber = root.findViewById(R.id.tvPhoneNumber);
        TextView tvUniqueCode = root.findViewById(R.id.tvUniqueCode);
        TextView tvAge = root.findViewById(R.id.tvAge);
        TextView tvGender = root.findViewById(R.id.tvGender);
        TextView tvProfession = root.findViewById(R.id.tvProfession);
        tvSobrietyDate = root.findViewById(R.id.tvSobrietyDate);

        switchAccept = root.findViewById(R.id.switchAccept);
        // The switch starts from the stored text; parseBoolean gives false for anything but "true"
        // (ignoring case), including an empty value.
        switchAccept.setChecked(Boolean.parseBoolean(_Functions.getKeyData(mContext, "accept_new_sponsees")));

        // Each selector passes its string array, the label to update and the option name that
        // updateDetails sends; the chosen position is stored as the value.
        root.findViewById(R.id.layoutGender).setOnClickListener(view -> showAlertDialogue(R.array.gender, tvGender, "gender"));
        root.findViewById(R.id.layoutProfession).setOnClickListener(view -> showAlertDialogue(R.array.profession, tvProfession, "profession"));
        root.findViewById(R.id.layoutAge).setOnClickListener(view -> showAlertDialogue(R.array.age, tvAge, "age"));
        root.findViewById(R.id.layoutPhoneNumber).setOnClickListener(view ->
                Navigation.findNavController(root).navigate(R.id.action_global_otp));

        tvUniqueCode.setText(_Functions.encodeAccountID(mContext));

        // Stored selector values are index strings and must parse as integers. A negative one,
        // such as the "-1" written at sign-out, means not set and leaves the label's default text,
        // while "2" shows the third entry of the array.
        if (Integer.parseInt(_Functions.getKeyData(mContext, "gender")) >= 0) {
            final List<String> genderList = new ArrayList<>();
            Collections.addAll(genderList, getResources().getStringArray(R.array.gender));
            tvGender.setText(genderList.get(Integer.parseInt(_Functions.getKeyData(mContext, "gender"))));
        }
        if (Integer.parseInt(_Functions.getKeyData(mContext, "age")) >= 0) {
            final List<String> ageList = new ArrayList<>();
            Collections.addAll(ageList, getResources().getStringArray(R.array.age));
            tvAge.setText(ageList.get(Integer.parseInt(_Functions.getKeyData(mContext, "age"))));
        }
        if (Integer.parseInt(_Functions.getKeyData(mContext, "profession")) >= 0) {
            final List<String> professionList = new ArrayList<>();
            Collections.addAll(professionList, getResources().getStringArray(R.array.profession));
            tvProfession.setText(professionList.get(Integer.parseInt(_Functions.getKeyData(mContext, "profession"))));
        }
        if (!_Functions.getKeyData(mContext, "phonenumber").isEmpty()) {
            tvPhoneNumber.setText(_Functions.getKeyData(mContext, "phonenumber"));
        }

        editAbout.setText(_Functions.getKeyData(mContext, "about"));
        // Remaining characters out of 100: an about text of 30 characters shows 70.
        tvAboutLength.setText(String.valueOf(100 - editAbout.getText().toString().length()));
        editNickName.setText(_Functions.getKeyData(mContext, "nickname").trim());
        String _email = "";
        // A stored email that fails validation appears as an empty field.
        if (_Functions.isEmailValid(_Functions.getKeyData(mContext, "email")))
            _email = _Functions.getKeyData(mContext, "email");
        editEmail.setText(_email);

        editNickName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Any change, deleting text included, marks the nickname for sending when the keyboard
            // next hides.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mNickNameChanged = true;
            }
        });
        editEmail.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mEmailChanged = true;
            }
        });
        // Every key event on the about field, key-up included, marks it changed. Enter on key-down
        // hides the keyboard, which lets the layout listener send the text, and is consumed.
        editAbout.setOnKeyListener((v, keyCode, event) -> {
            mAboutChanged = true;
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                _Functions.hideKeyboard(Objects.requireNonNull(getActivity()));
                editAbout.clearFocus();
                return true;
            }

            return false;
        });

        // Stores the new switch state locally before any check, then decides whether the server is
        // told.
        switchAccept.setOnCheckedChangeListener((compoundButton, b) -> {
            _Functions.setKeyData(mContext,
                    "accept_new_sponsees",
                    String.valueOf(b));

            String myDate;
            // 1: older than three months, 0: not older, -1: date could not be parsed
            int threeMonthsAgo;
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

            // The cutoff is now minus three months. A sobriety date four months back gives 1 and
            // one month back gives 0. An empty or unparsable stored value gives -1 through the
            // ParseException.
            Calendar mDoNotDate = Calendar.getInstance();
            int benefitsNoticeCount = 3;
            mDoNotDate.add(Calendar.MONTH, -benefitsNoticeCount);
            Date mDoNotDisplayBenefits = mDoNotDate.getTime();

            try {
                myDate = _Functions.getKeyData(mContext, "sobrietydate");
                Date dt = sdf.parse(myDate);

                if (dt.before(mDoNotDisplayBenefits)) {
                    System.out.println(sdf.format(dt) + " is older than " + benefitsNoticeCount + " Months threeMonthsAgo");
                    threeMonthsAgo = 1;

                } else {
                    System.out.println(sdf.format(dt) + " is NOT older than " + benefitsNoticeCount + " Months threeMonthsAgo");
                    threeMonthsAgo = 0;
                }


            } catch (ParseException e) {
                e.printStackTrace();
                threeMonthsAgo = -1;

            }


            // Each rejection below sets the switch back to false. That calls this listener again
            // with b false, so the stored value becomes "false", the server is sent false and
            // notice 5 is shown.
            if (b) {
                // check whether the user is eligible to sponsor, i.e. 3 months sober
                if (_Functions.getKeyData(mContext, "sobrietydate").equals("0") || _Functions.getKeyData(mContext, "sobrietydate").isEmpty()) {
                    Toasty.warning(mContext, "Please set your sobriety date").show();
                    switchAccept.setChecked(false);
                }
                else if (_Functions.getKeyData(mContext, "phonenumber").equals("0") || _Functions.getKeyData(mContext, "phonenumber").isEmpty()) {
                    Toasty.warning(mContext, "Please verify your phone number").show();
                    switchAccept.setChecked(false);
                }
                else {
                    if (threeMonthsAgo == 0) {
                        Toasty.warning(mContext, "You must be at least 3 months sober to sponsor others", Toast.LENGTH_LONG).show();
                        switchAccept.setChecked(false);
                    }
                    else if (threeMonthsAgo == 1) {
                        // Only this branch sends true to the server; the local "true" was already
                        // written above.
                        updateDetails("accept_new_sponsees", "true", null);

                    }
                    else{
                        Toasty.warning(mContext, "Error fetching sobriety date, please contact developers :(", Toast.LENGTH_LONG).show();
                   switchAccept.setChecked(false);
                    }
                }
            } else {
                // stop accepting new sponsees
                updateDetails("accept_new_sponsees", "false", null);
                _Functions.showNoticeOnce(mContext, 5);
            }
        });
        root.findViewById(R.id.buttonSignIn).setOnClickListener(view -> {
            // Returns early when _Functions.doubleClicked reports a repeated tap.
            if (_Functions.doubleClicked(mContext)) return;

            // The confirmation appears only for an account ID of 1 or more; otherwise the tap does
            // nothing.
            if (_Functions.getAccountID(mContext) >= 1) {
                new MaterialDialog.Builder(mContext)
                        .title("Confirm Sign Out")
                        .content("Are you sure you want to sign out?\n\n" +
                                "Your data is stored on our secured servers and can be accessed at a later date.")
                        .backgroundColor(Color.WHITE)
                        .contentColor(getResources().getColor(R.color.coal))
                        .positiveColor(getResources().getColor(R.color.PastelRed))
                        .negativeColor(getResources().getColor(R.color.coal))
                        .positiveText("Yes")
                        .negativeText("No")
                        .onPositive((dialog, which) -> performSignOut())
                        .icon(getResources().getDrawable(R.drawable.v_alert))
                        .maxIconSize(50)
                        .show();
            }
        });

        int icon_number = _Functions.getIcon(mContext);

        ImageView imageViewDP = root.findViewById(R.id.imageViewDP);
        imageViewDP.setImageDrawable(_Functions.getRoundedIcon(mContext, icon_number, true, true));
        imageViewDP.setOnClickListener(view -> Navigation.findNavController(root).navigate(R.id.action_profile_to_dp));

        root.findViewById(R.id.imageViewInfo).setOnClickListener(view -> {
            String title = "Why we need this information";
            String info = "Sponsorship is a sensitive issue and by sharing your basic information with others, they will have a chance to pick a sponsor best suited to them.\n" +
                    "\n" +
                    "We need your phone number to verify your identity. Your phone number is never displayed to other app users.\n" +
                    "\n" +
                    " All of your information will be treated in accordance with our strict privacy policy.";
            _Functions.showDialog(mContext, title, info);
        });
        root.findViewById(R.id.layoutUniqueCode).setOnClickListener(v -> _Functions.showShareCodeDialog(mContext, Objects.requireNonNull(getActivity())));

        // Leaves the edit flags false after the fields are filled, so a layout pass sends nothing
        // until the user edits.
        mNickNameChanged = false;
        mEmailChanged = false;
        mAboutChanged = false;
        // Called last because it uses tvSobrietyDate and root, both set above.
        setupDateHandler();
        return root;

    }

    @Override
    public void onDestroyView() {
        // the listener went to the window's observer when the view was attached
        getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        super.onDestroyView();
    }

    /**
     * Starts the picker calendar at the stored date when one is set, else at today, and shows the
     * formatted date. Picking a date sends it with updateField and updates the label, but the
     * stored copy changes only once the server confirms.
     */
    private void setupDateHandler() {
        final Calendar myCalendar = Calendar.getInstance();
        if (!(_Functions.getKeyData(mContext, "sobrietydate").equals("0") || _Functions.getKeyData(mContext, "sobrietydate").isEmpty())) {
            tvSobrietyDate.setText(_Functions.getFormattedDate(_Functions.getKeyData(mContext, "sobrietydate")));
            SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");

            try {
                // If parsing fails the calendar keeps today's date, so the picker opens on today.
                myCalendar.setTime(sdfDate.parse(_Functions.getKeyData(mContext, "sobrietydate")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Writes the pick into myCalendar, so reopening the picker starts from the last chosen
        // date even before the server answers.
        DatePickerDialog.OnDateSetListener date1 = (view, year, monthOfYear, dayOfMonth) -> {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            // The picker's month is zero-based, hence the +1, and no part is zero-padded. Day 5 of
            // month index 2 gives "5-3-" followed by the year, which the dd-MM-yyyy parsing in the
            // switch listener still reads.
            String dateinput = dayOfMonth + "-" + (monthOfYear + 1) + "-" + year;
            updateField("sobrietydate", dateinput);
            String formatttedDate = _Functions.getFormattedDate(dateinput);
            tvSobrietyDate.setText(formatttedDate);
        };
        LinearLayout layoutDate = root.findViewById(R.id.layoutDate);
        layoutDate.setOnClickListener(view -> {
            DatePickerDialog mDatePickerDialog =
                    new DatePickerDialog(root.getContext(), date1, myCalendar.get(Calendar.YEAR),
                            myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));

            // Limits the picker to today or earlier.
            mDatePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
            mDatePickerDialog.show();
            _Functions.showNoticeOnce(mContext, 2);

        });

    }

    /**
     * Builds a selector from the string array. On a choice it closes the dialog, shows the text at
     * once and sends the index as the value. It passes tv so that a failed request resets the
     * label.
     */
    private void showAlertDialogue(int arrayID, TextView tv, String option) {
        final List<String> _List = new ArrayList<>();
        Collections.addAll(_List, getResources().getStringArray(arrayID));

        final CustomAlertDialogue.Builder alert = new CustomAlertDialogue.Builder(mContext)
                .setStyle(CustomAlertDialogue.Style.SELECTOR)
                .setOthers(_List)
                .setOnItemClickListener((parent, view, position, id) -> {
                    CustomAlertDialogue.getInstance().dismiss();
                    tv.setText(_List.get(position));
                    updateDetails(option, String.valueOf(position), tv);
                });

        alert.setDecorView(getActivity().getWindow().getDecorView()).build().show();
    }

    /**
     * Posts one field to updatefield.php. Only when the response body contains "success" is the
     * value stored locally; any other body or a network error shows a toast and leaves the stored
     * value as it was.
     */
    private void updateField(String field, String field_value) {

        StringRequest postRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "updatefield.php",
                response -> {
                    if (response.contains("success")) {
                        _Functions.setKeyData(mContext, field, field_value);
                    } else {
                        Toasty.error(mContext, "Server error, please try again", Toast.LENGTH_LONG, true).show();
                    }

                },
                error -> Toasty.error(mContext, "Server error, please try again", Toast.LENGTH_LONG, true).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("serversecret", "YOUR_SERVER_SECRET");
                params.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
                params.put("field", field);
                params.put("field_value", field_value);
                return params;
            }
        };
        // Each call builds its own queue and stops it when its request finishes, so the queue
        // lasts for just that request.
        RequestQueue requestQueue = Volley.newRequestQueue(mContext);
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
        postRequest.setShouldCache(false);
        // A 5000 ms initial timeout, with Volley's default retry count and backoff multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(postRequest);
    }

    /**
     * Works like updateField but posts option_name and option_value to updatedetails.php. On
     * failure it also resets tv, when given, to the not_set string, because showAlertDialogue has
     * already shown the chosen text.
     */
    private void updateDetails(String option_name, String option_value, TextView tv) {

        StringRequest postRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "updatedetails.php",
                response -> {
                    if (response.contains("success")) {
                        _Functions.setKeyData(mContext, option_name, option_value);
                    } else {
                        if (tv != null) tv.setText(R.string.not_set);
                        Toasty.error(mContext, "Server error, please try again", Toast.LENGTH_LONG, true).show();
                    }
                },
                error -> {
                    if (tv != null) tv.setText(R.string.not_set);
                    Toasty.error(mContext, "Server error, please try again", Toast.LENGTH_LONG, true).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("serversecret", "YOUR_SERVER_SECRET");
                params.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
                params.put("option_name", option_name);
                params.put("option_value", option_value);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(mContext);
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(postRequest);
    }

    /**
     * Shows a progress dialog for 1500 ms and then navigates up; the clearing below runs at once,
     * and the network sign-outs are started without being waited for.
     */
    private void performSignOut() {
        final ProgressDialog progress = ProgressDialog.show(mContext, "Signing out", "", true);
        new Handler().postDelayed(() -> {
            progress.dismiss();
            Navigation.findNavController(root).navigateUp();
        }, 1500);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();

        // Writes accountid 0 through the default SharedPreferences editor, which is applied below,
        // while the profile keys go through setKeyData. The selectors get "-1" so onCreateView
        // treats them as not set.
        editor.putInt("accountid", 0);
        _Functions.setKeyData(mContext, "nickname", "");
        _Functions.setKeyData(mContext, "email", "");
        _Functions.setKeyData(mContext, "sobrietydate", "");
        _Functions.setKeyData(mContext, "sobrietytime", "");
        _Functions.setKeyData(mContext, "age", "-1");
        _Functions.setKeyData(mContext, "profession", "-1");
        _Functions.setKeyData(mContext, "gender", "-1");
        _Functions.setKeyData(mContext, "about", "");

        editor.apply();
        // Revokes the app's Facebook permissions with a Graph DELETE request and logs out in its
        // callback.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE,
                response -> LoginManager.getInstance().logOut()).executeAsync();

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(mContext, gso);
        googleSignInClient.signOut();
        _Functions.putIcon(mContext, 0);
        _Functions.setKeyData(mContext, "hp", "0");
        _Functions.setFlag(mContext, "FLAG_FCM_TOKEN_12StepToolkit", false);
        _Functions.checkFCMToken(mContext, false);

    }
}
