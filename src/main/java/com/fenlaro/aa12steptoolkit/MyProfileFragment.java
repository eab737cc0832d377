/*
 * Shows the signed-in user's profile and sends each edit to the server. A value is copied into
 * local key data only after the server's reply contains "success". Drop-down choices (gender, age,
 * profession) are stored as their index in a string array, and the sobriety date is stored as a
 * day-month-year string. Text fields are saved by a global layout listener once the soft keyboard
 * closes, reading and clearing dirty flags that the text watchers and a key listener raise.
 * Sign-out and account deletion both end in purgeAccount, which wipes local data and pops the back
 * stack after a short delay.
 */
package com.fenlaro.aa12steptoolkit;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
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
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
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

import network.AppConfig;
import stream.customalert.CustomAlertDialogue;

public class MyProfileFragment extends Fragment {

    /**
     * Taken from the inflated root view and used for every key-data read, toast, dialog and
     * request queue in this fragment.
     */
    private Context context;
    private View rootView;
    private EditText editAbout, editNickname, editEmail;
    private SwitchCompat switchAccept;
    /**
     * Dirty flags that saveChangedFields reads and clears after sending the field. They are reset
     * at the end of onCreateView, so text filled in during setup never counts as an edit.
     */
    private boolean aboutChanged = false, nicknameChanged = false, emailChanged = false;
    private TextView tvSobrietyDate;
    /**
     * Kept in a field so onDestroyView can remove the same listener instance it registered; a new
     * lambda would not match.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_profile, container, false);
        context = rootView.getContext();

        // Runs on every layout pass of the window, which includes the keyboard opening or closing.
        // Saving is tied to keyboard state rather than to a save button.
        keyboardLayoutListener = () -> saveChangedFields();

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

        TextView txtGenderClicked, txtAgeClicked, txtProfessionClicked, txtUniqueCode;
        ImageView imageViewDP = rootView.findViewById(R.id.imageViewDP);

        TextView tv = rootView.findViewById(R.id.tvAccountID);
        tv.setText("Account # 1" + _Functions.getAccountID(context));

        _Functions.setupExtraLightToolbar(
                rootView, requireActivity(),
                "My Profile");

        editAbout = rootView.findViewById(R.id.editAbout);
        editNickname = rootView.findViewById(R.id.editNickname);
        editEmail = rootView.findViewById(R.id.editEmail);
        TextView tvAboutLength = rootView.findViewById(R.id.tvAboutLength);

        TextView tvPhoneNumber = rootView.findViewById(R.id.tvPhoneNumber);

        txtUniqueCode = rootView.findViewById(R.id.tvUniqueCode);

        txtAgeClicked = rootView.findViewById(R.id.tvAge);
        txtGenderClicked = rootView.findViewById(R.id.tvGender);
        txtProfessionClicked = rootView.findViewById(R.id.tvProfession);
        tvSobrietyDate = rootView.findViewById(R.id.tvSobrietyDate);

        switchAccept = rootView.findViewById(R.id.switchAccept);
        // The switch is set before its listener is attached further down, so this initial state
        // does not call onAcceptChanged or send anything to the server.
        switchAccept.setChecked(Boolean.parseBoolean(_Functions.getKeyData(context, "accept_new_sponsees")));

        rootView.findViewById(R.id.layoutGender).setOnClickListener(view -> onGenderClicked(txtGenderClicked, view));

        rootView.findViewById(R.id.layoutProfession).setOnClickListener(view -> onProfessionClicked(txtProfessionClicked, view));

        rootView.findViewById(R.id.layoutAge).setOnClickListener(view -> onAgeClicked(txtAgeClicked, view));

        rootView.findViewById(R.id.layoutPhoneNumber).setOnClickListener(view -> onPhoneNumberClicked(view));


        //DROPDOWN STUFF
        txtUniqueCode.setText(_Functions.encodeAccountID(context));

        // Stored choices are array indexes kept as strings, with -1 meaning not set, as
        // purgeAccount writes. A stored gender of "1" shows the second entry of R.array.gender. A
        // non-numeric stored value would make parseInt throw here.
        if (Integer.parseInt(_Functions.getKeyData(context, "gender")) >= 0) {
            List<String> itemList = new ArrayList<>();
            Collections.addAll(itemList, getResources().getStringArray(R.array.gender));
            txtGenderClicked.setText(itemList.get(Integer.parseInt(_Functions.getKeyData(context, "gender"))));
        }

        if (Integer.parseInt(_Functions.getKeyData(context, "age")) >= 0) {
            List<String> itemList = new ArrayList<>();
            Collections.addAll(itemList, getResources().getStringArray(R.array.age));
            txtAgeClicked.setText(itemList.get(Integer.parseInt(_Functions.getKeyData(context, "age"))));
        }

        if (Integer.parseInt(_Functions.getKeyData(context, "profession")) >= 0) {
            List<String> itemList = new ArrayList<>();
            Collections.addAll(itemList, getResources().getStringArray(R.array.profession));
            txtProfessionClicked.setText(itemList.get(Integer.parseInt(_Functions.getKeyData(context, "profession"))));
        }

        if (!_Functions.getKeyData(context, "phonenumber").isEmpty())
            tvPhoneNumber.setText(_Functions.getKeyData(context, "phonenumber"));

        editAbout.setText(_Functions.getKeyData(context, "about"));
        // Shows how many characters remain out of 100, so an About text of 30 characters shows 70.
        tvAboutLength.setText(String.valueOf(100 - editAbout.getText().toString().length()));

        editNickname.setText(_Functions.getKeyData(context, "nickname").trim());

        // Only a stored address that passes isEmailValid is shown; anything else leaves the email
        // field empty.
        String trueEmail = "";
        if (_Functions.isEmailValid(_Functions.getKeyData(context, "email")))
            trueEmail = _Functions.getKeyData(context, "email");

        editEmail.setText(trueEmail);

        // The watchers are attached after the fields are filled above, so setup text does not
        // raise the flags. The flags are also cleared again before onCreateView returns.
        editNickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                nicknameChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                emailChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // About uses a key listener instead of a text watcher: any key event marks it changed, and
        // Enter closes the keyboard.
        editAbout.setOnKeyListener((view, keyCode, keyevent) -> onAboutKey(view, keyCode, keyevent));

        switchAccept.setOnCheckedChangeListener((buttonView, isChecked) -> onAcceptChanged(buttonView, isChecked));

        rootView.findViewById(R.id.buttonSignIn).setOnClickListener(view -> onSignOutClicked(view));

        rootView.findViewById(R.id.buttonDeleteAccount).setOnClickListener(view -> onDeleteAccountClicked(view));

        int imgDPNumber = _Functions.getIcon(context);
        imageViewDP.setImageDrawable(_Functions.getRoundedIcon(context, imgDPNumber, true, true));
        imageViewDP.setOnClickListener(view -> onDpClicked(view));

        rootView.findViewById(R.id.imageViewInfo).setOnClickListener(view -> onInfoClicked(view));

        rootView.findViewById(R.id.layoutUniqueCode).setOnClickListener(view -> onUniqueCodeClicked(view));

        nicknameChanged = false;
        emailChanged = false;
        aboutChanged = false;

        setupSobrietyDate();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // the listener went to the window's observer when the view was attached
        requireActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        super.onDestroyView();
    }

    /**
     * Each drop-down handler passes its string array, the label that shows the choice, and the
     * option name under which the chosen index is sent to the server and stored locally.
     */
    private void onGenderClicked(TextView txtGenderClicked, View view) {
        showOptionSelector(
                R.array.gender,
                txtGenderClicked,
                "gender"
        );
    }

    private void onProfessionClicked(TextView txtProfessionClicked, View view) {
        showOptionSelector(
                R.array.profession,
                txtProfessionClicked,
                "profession"
        );
    }

    private void onAgeClicked(TextView txtAgeClicked, View view) {
        showOptionSelector(
                R.array.age,
                txtAgeClicked,
                "age"
        );
    }

    private void onUniqueCodeClicked(View view) {
        _Functions.showShareCodeDialog(context, requireActivity());
    }

    private void onInfoClicked(View view) {
        _Functions.showDialog(
                context,
                "Why we need this information",
                "Sponsorship is a sensitive issue and by sharing your basic information with others, they will have a chance to pick a sponsor best suited to them.\n\nWe need your phone number to verify your identity. Your phone number is never displayed to other app users.\n\n All of your information will be treated in accordance with our strict privacy policy.");

    }

    private void onDpClicked(View view) {
        Navigation.findNavController(rootView).navigate(R.id.action_profile_to_dp);
    }

    private void onPhoneNumberClicked(View view) {
        Navigation.findNavController(rootView).navigate(R.id.action_global_otp);
    }

    /**
     * Returning true on an Enter key-down consumes the event; every other key returns false and is
     * handled normally. Clearing focus after hiding the keyboard lets the layout listener see the
     * keyboard closed and save the About text.
     */
    private boolean onAboutKey(View view, int keyCode, KeyEvent event) {
        aboutChanged = true;
        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                && (keyCode == KeyEvent.KEYCODE_ENTER)) {

            _Functions.hideKeyboard(requireActivity());
            editAbout.clearFocus();

            return true;
        }
        return false;
    }

    /**
     * The local key is written before any check. A rejected switch is turned back off with
     * setChecked(false), which fires this listener again with isChecked false. So a rejected
     * attempt ends by sending accept_new_sponsees false to the server and showing notice 5.
     */
    private void onAcceptChanged(CompoundButton buttonView, boolean isChecked) {
        _Functions.setKeyData(context, "accept_new_sponsees", String.valueOf(isChecked));

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -3);
        Date threeMonthsAgo = calendar.getTime();

        // Holds -1 when the stored date cannot be parsed (an empty value included), 1 when it lies
        // more than three months back, and 0 otherwise. A date two months ago gives 0; one four
        // months ago gives 1.
        int dateCheck = -1;

        try {
            Date date = sdf.parse(_Functions.getKeyData(context, "sobrietydate"));
            if (date.before(threeMonthsAgo)) {
                dateCheck = 1; // earlier than 3 months
                System.out.println(sdf.format(date) + " is older than 3 Months threeMonthsAgo");
            } else {
                dateCheck = 0; // not older than 3 months
                System.out.println(sdf.format(date) + " is NOT older than 3 Months threeMonthsAgo");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Checks run in this order: no sobriety date, no phone number, under three months sober,
        // unparsable date. Only when all pass is true sent to the server.
        if (isChecked) {
            if (_Functions.getKeyData(context,
                    "sobrietydate").equals("0") || _Functions.getKeyData(
                    context,
                    "sobrietydate").isEmpty()) {
                Toasty.warning(context, "Please set your sobriety date").show();
                switchAccept.setChecked(false);
            } else if (_Functions.getKeyData(context,
                    "phonenumber").equals("0") || _Functions.getKeyData(
                    context,
                    "phonenumber").isEmpty()) {
                Toasty.warning(context, "Please verify your phone number").show();
                switchAccept.setChecked(false);
            } else if (dateCheck == 0) {
                Toasty
                        .warning(
                                context,
                                "You must be at least 3 months sober to sponsor others",
                                Toast.LENGTH_LONG
                        )
                        .show();
                switchAccept.setChecked(false);
            } else if (dateCheck == -1) {
                Toasty
                        .warning(
                                context,
                                "Error fetching sobriety date, please contact developers :(",
                                Toast.LENGTH_LONG
                        )
                        .show();
                switchAccept.setChecked(false);
            } else
                saveDetail("accept_new_sponsees", "true", null);
        } else {
            saveDetail("accept_new_sponsees", "false", null);
            _Functions.showNoticeOnce(context, 5);
        }
    }

    /**
     * Returns early when doubleClicked reports a repeated tap, or when no account id of at least 1
     * is stored. Otherwise it asks for confirmation and purges with type 1 on Yes.
     */
    private void onSignOutClicked(View v) {
        if (_Functions.doubleClicked(context))
            return;

        if (_Functions.getAccountID(context) < 1)
            return;
        Drawable icon = ResourcesCompat.getDrawable(requireActivity().getResources(), R.drawable.v_alert, null);
        Objects.requireNonNull(icon);
        new MaterialDialog.Builder(context)
                .title("Confirm Sign Out")
                .content("Are you sure you want to sign out?\n\nYour data is stored on our secured servers and can be accessed at a later date.")
                .positiveColor(ContextCompat.getColor(context, R.color.PastelRed))
                .negativeColor(ContextCompat.getColor(context, R.color.disabledItem))
                .positiveText("Yes")
                .negativeText("No")
                .onPositive((dialog, which) -> onSignOutConfirmed(dialog, which))
                .icon(icon)
                .maxIconSize(50)
                .show();
    }

    /**
     * Posts the account id to deleteaccount.php through a fresh request queue. Network errors only
     * print a stack trace, so the user sees no message and local data stays as it is.
     */
    private void deleteAccount() {

        StringRequest request = new StringRequest(
                Request.Method.POST,
                AppConfig.getInstance().baseUrl + "deleteaccount.php",
                response -> {
                    onDeleteAccountResponse(response);
                },
                Throwable::printStackTrace) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("serversecret", "YOUR_SERVER_SECRET");
                params.put("accountid", String.valueOf(_Functions.getAccountID(context)));

                return params;
            }
        };

        Volley.newRequestQueue(context).add(request);
    }

    /**
     * A reply containing "error" shows a failure toast and keeps the account locally. Any other
     * reply, an empty one included, purges with type 2, the deletion path.
     */
    private void onDeleteAccountResponse(String response) {
        if (response.contains("error"))
            Toasty.error(
                    context,
                    "Oops, something went wrong, please email us at support@mail.example",
                    Toast.LENGTH_LONG,
                    true)
                    .show();
        else
            purgeAccount(2);
    }

    /**
     * Keypad height is the root view height minus the visible window frame. With a root of 2000 px
     * and a visible frame of 1200 px it is 800, so the method returns and waits. Once the keyboard
     * closes and the gap drops under 100 px, each dirty field is sent and its flag cleared.
     */
    private void saveChangedFields() {
        Rect r = new Rect();
        //r will be populated with the coordinates of your view that area still visible.
        rootView.getWindowVisibleDisplayFrame(r);

        int screenHeight = rootView.getRootView().getHeight();

        int keypadHeight = screenHeight - (r.bottom - r.top);
        if (keypadHeight >= 100) return; // keyboard is open: save once it closes

        // About goes through saveDetail (updatedetails.php), while nickname and email go through
        // saveField (updatefield.php). In both paths the local copy changes only on a success
        // reply.
        if (aboutChanged) {
            saveDetail("about", editAbout.getText().toString(), null);
            aboutChanged = false;
            editAbout.clearFocus();
        }

        if (nicknameChanged) {
            saveField("nickname", editNickname.getText().toString());
            nicknameChanged = false;
            editNickname.clearFocus();
        }

        if (emailChanged) {
            // An invalid email is not sent and its flag is cleared, so the warning shows once per
            // edit. The field keeps the typed text while local data keeps the previous address.
            if (!_Functions.isEmailValid(editEmail.getText().toString())) {
                Toasty.warning(
                        context,
                        "Please enter a valid email address!",
                        Toast.LENGTH_SHORT
                ).show();
                emailChanged = false;
            } else {
                saveField("email", editEmail.getText().toString());
                emailChanged = false;
                editEmail.clearFocus();
            }
        }

        // keyboard is closed: drop focus from the edit fields
        if (keypadHeight < 100) {
            if (editEmail.hasFocus())
                editEmail.clearFocus();

            if (editNickname.hasFocus())
                editNickname.clearFocus();
        }

    }

    /**
     * Uses the same guards as sign out, but confirming only sends the delete request; purging
     * waits for the server reply. Cancel takes the red colour that sign out gives to Yes.
     */
    private void onDeleteAccountClicked(View view) {
        if (_Functions.doubleClicked(context))
            return;

        if (_Functions.getAccountID(context) < 1)
            return;
        Drawable icon = ResourcesCompat.getDrawable(requireActivity().getResources(), R.drawable.v_alert, null);
        Objects.requireNonNull(icon);
        new MaterialDialog.Builder(context)
                .title("WARNING")
                .content("This irreversible action will delete 100% of your data including inventories, chats, phone number, sobriety stats.\n\nIf you have a sponsor or sponsees, they will not see your connection anymore.\n\nIf you feel we can rectify anything for you, please email us from the app.")
                .positiveColor(ContextCompat.getColor(context, R.color.disabledItem))
                .negativeColor(ContextCompat.getColor(context, R.color.PastelRed))
                .positiveText("CONFIRM DELETE")
                .negativeText("Cancel")
                .onPositive((dialog, which) -> {
                    onDeleteConfirmed(dialog, which);
                })
                .icon(icon)
                .maxIconSize(50)
                .show();
    }

    private void onDeleteConfirmed(MaterialDialog dialog, DialogAction which) {
        deleteAccount();
    }

    private void onSignOutConfirmed(MaterialDialog dialog, DialogAction which) {
        purgeAccount(1);
    }

    /**
     * Runs 1.5 seconds after the progress dialog appears. By then purgeAccount has already cleared
     * local data, and popping the back stack leaves this screen.
     */
    private void dismissProgressAndNavigate(ProgressDialog progressDialog) {
        progressDialog.dismiss();
        Navigation.findNavController(rootView).popBackStack();

    }

    /**
     * Type 1 means sign out; any other value is treated as deletion, which changes the dialog
     * title and adds a snackbar. Local clearing runs immediately on the calling thread, while the
     * dialog dismissal and navigation wait 1500 ms on the Handler.
     */
    private void purgeAccount(int type) {
        String title = "Signing out";
        if (type != 1)
            title = "Deleting Account";

        ProgressDialog progress = ProgressDialog.show(context, title,
                "", true);

        new Handler().postDelayed(() -> dismissProgressAndNavigate(progress), 1500);

        // The account id goes through the default shared preferences editor, which is only applied
        // after the key-data resets below; the other fields go through _Functions.setKeyData.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        e.putInt("accountid", 0);
        _Functions.setKeyData(context, "nickname", "");
        _Functions.setKeyData(context, "email", "");
        _Functions.setKeyData(context, "sobrietydate", "");
        _Functions.setKeyData(context, "sobrietytime", "");
        // The drop-down keys are reset to "-1", the not-set value that onCreateView tests for.
        _Functions.setKeyData(context, "age", "-1");
        _Functions.setKeyData(context, "profession", "-1");
        _Functions.setKeyData(context, "gender", "-1");
        _Functions.setKeyData(context, "about", "");

        e.apply();
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
        GoogleSignInClient gsc = GoogleSignIn.getClient(context, gso);
        gsc.signOut();

        _Functions.putIcon(context, 0);
        _Functions.setKeyData(context, "hp", "0");
        _Functions.setFlag(context, "FLAG_FCM_TOKEN_12StepToolkit", false);
        _Functions.checkFCMToken(context, false);

        if (type != 1)
            _Functions.showSnackbar(context, rootView, "Your account has now been purged from our system!");

    }

    /**
     * sobrietyCalendar starts at today and moves to the stored date when it parses. The same
     * instance is shared by the date listener and showDatePicker, so the picker reopens on the
     * last date chosen.
     */
    private void setupSobrietyDate() {
        final Calendar sobrietyCalendar = Calendar.getInstance();

        // Both "0" and an empty value mean no date is set, the same test that onAcceptChanged
        // uses.
        if (!_Functions.getKeyData(context, "sobrietydate").equals("0") && !_Functions.getKeyData(context, "sobrietydate").isEmpty()) {
            tvSobrietyDate.setText(_Functions.getFormattedDate(
                    _Functions.getKeyData(context, "sobrietydate")));
            try {
                Date aDate = new SimpleDateFormat("dd-MM-yyyy").parse(_Functions.getKeyData(context, "sobrietydate"));
                sobrietyCalendar.setTime(aDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        final DatePickerDialog.OnDateSetListener dateSetListener = (view, year, monthOfYear, dayOfMonth) -> {
            onSobrietyDateSet(sobrietyCalendar, view, year, monthOfYear, dayOfMonth);

        };

        LinearLayout layoutDate = rootView.findViewById(R.id.layoutDate);
        layoutDate.setOnClickListener(v -> showDatePicker(dateSetListener, sobrietyCalendar, v));
    }

    private void onSobrietyDateSet(Calendar sobrietyCalendar, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        sobrietyCalendar.set(Calendar.YEAR, year);
        sobrietyCalendar.set(Calendar.MONTH, monthOfYear);
        sobrietyCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        // Builds day-month-year without zero padding, shifting the picker's 0-based month. Day 5
        // with picker month 2 becomes "5-3-" followed by the year. The calendar above is updated
        // even if the server later rejects the save.
        String date = (dayOfMonth) + "-" + (monthOfYear + 1) + "-" + year;

        // The label changes at once whatever the server replies; the local key changes only on
        // success.
        saveField("sobrietydate", date);
        tvSobrietyDate.setText(_Functions.getFormattedDate(date));
    }

    private void showDatePicker(DatePickerDialog.OnDateSetListener dateSetListener, Calendar sobrietyCalendar, View v) {
        DatePickerDialog sobrietyDatePicker = new DatePickerDialog(rootView.getContext(), dateSetListener,
                // open on the stored sobriety date, or today if none is set
                sobrietyCalendar.get(Calendar.YEAR),
                sobrietyCalendar.get(Calendar.MONTH),
                sobrietyCalendar.get(Calendar.DAY_OF_MONTH));

        // Caps the picker at the current time, so a future sobriety date cannot be chosen.
        sobrietyDatePicker.getDatePicker().setMaxDate(new Date().getTime());
        sobrietyDatePicker.show();

        _Functions.showNoticeOnce(context, 2);
    }

    /**
     * arrayItems is a string-array resource id; optionName is sent as option_name and is also the
     * local key written on success.
     */
    private void showOptionSelector(
            int arrayItems,
            TextView txtDropSelect,
            String optionName) {

        final List<String> itemList = new ArrayList<>();
        Collections.addAll(itemList, getResources().getStringArray(arrayItems));

        new CustomAlertDialogue.Builder(context)
                .setStyle(CustomAlertDialogue.Style.SELECTOR)
                .setOthers(itemList)
                .setOnItemClickListener(
                        (dialogInterface,
                         view,
                         i,
                         s) -> onOptionSelected(txtDropSelect, itemList, optionName, dialogInterface, view, i, s))
                .setDecorView(requireActivity().getWindow().getDecorView())
                .build()
                .show();
    }

    private void onOptionSelected(
            TextView txtDropSelect,
            List<String> itemList,
            String optionName,
            AdapterView<?> adapterView,
            View view,
            int i,
            long l) {
        // The label updates at once. onDetailSaved or onDetailSaveError reset it to the not-set
        // text if the server rejects the choice. The value sent and stored is the index i, not the
        // visible text.
        CustomAlertDialogue.getInstance().dismiss();
        txtDropSelect.setText(itemList.get(i));

        saveDetail(optionName, String.valueOf(i), txtDropSelect);
    }

    /**
     * txtDropSelect is null for the About text and the switch, so failures there only show a
     * toast. Each call builds its own RequestQueue and stops it once its single request finishes.
     */
    private void saveDetail(final String option_name, final String option_value, TextView txtDropSelect) {

        StringRequest request = new StringRequest(
                Request.Method.POST,
                AppConfig.getInstance().baseUrl + "updatedetails.php",
                response -> onDetailSaved(txtDropSelect, option_name, option_value, response),
                error -> onDetailSaveError(txtDropSelect, error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("serversecret", "YOUR_SERVER_SECRET");
                params.put("accountid", String.valueOf(_Functions.getAccountID(context)));
                params.put("option_name", option_name);
                params.put("option_value", option_value);
                return params;
            }
        };

        RequestQueue queue = Volley.newRequestQueue(context);
        queue.addRequestFinishedListener(r -> queue.stop());
        queue.add(request);

    }

    private void onDetailSaveError(TextView txtDropSelect, VolleyError error) {
        if (txtDropSelect != null)
            txtDropSelect.setText(R.string.not_set_text);

        Toasty.error(context, "Server error, please try again", Toast.LENGTH_LONG, true).show();
    }

    private void onDetailSaved(TextView txtDropSelect,
                               final String option_name, final String option_value,
                               String response) {
        // Any body without "success" counts as failure, an empty one included. Since the local key
        // is written only on success, local data does not run ahead of the server.
        if (!response.contains("success")) {
            if (txtDropSelect != null)
                txtDropSelect.setText(R.string.not_set_text);

            Toasty.error(context, "Server error, please try again", Toast.LENGTH_LONG, true).show();
        } else
            _Functions.setKeyData(context, option_name, option_value); //SAVING LOCAL DATA
    }

    private void saveField(final String field, final String value) {
        StringRequest request = new StringRequest(
                Request.Method.POST,
                AppConfig.getInstance().baseUrl + "updatefield.php",
                response -> {
                    onFieldSaved(field, value, response);
                },
                error -> Toasty.error(context, "Server error, please try again", Toast.LENGTH_LONG, true).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("serversecret", "YOUR_SERVER_SECRET");
                params.put("accountid", String.valueOf(_Functions.getAccountID(context)));
                params.put("field", field);
                params.put("field_value", value);
                return params;
            }
        };

        RequestQueue queue = Volley.newRequestQueue(context);
        queue.addRequestFinishedListener(r -> queue.stop());
        queue.add(request);

    }

    /**
     * Uses the same success test as onDetailSaved, but there is no label to reset. A failure
     * leaves the edited text in the field while local data keeps the previous value.
     */
    private void onFieldSaved(final String field, final String value, String response) {
        if (!response.contains("success")) {
            Toasty.error(context, "Server error, please try again", Toast.LENGTH_LONG, true).show();
        } else
            _Functions.setKeyData(context, field, value); //SAVING LOCAL DATA
    }

}
