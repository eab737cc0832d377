/*
 * Builds the screen for adding or editing one inventory entry. Four tabs pick the inventory type,
 * text fields hold the title, cause and faults, six toggle buttons hold the "affects my" choices,
 * and for step 10 there are extra controls for whether an apology is owed, done and dated. In edit
 * mode, setData first fetches the stored record by POST and fills the form, with fetchingData
 * muting the listeners while it does so. The save button, or a "SAVENOTES" event, validates the
 * fields and then saveData posts every field to the server. On success the screen navigates back.
 */
package com.fenlaro.aa12steptoolkit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.viewpager.widget.ViewPager;

import com.andrognito.flashbar.Flashbar;
import com.andrognito.flashbar.anim.FlashAnim;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.textfield.TextInputLayout;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.ViewPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.ViewPagerItems;

import es.dmoral.toasty.Toasty;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import network.AppConfig;

/**
 * Fields here are shared by the view listeners, the two network callbacks and the helper methods,
 * so saveData reads whatever state the listeners left behind.
 */
public class SpotcheckAddFragment extends Fragment {

    private static final String TAG = "SpotcheckAddFragment";
    /**
     * Step number read from the arguments. 4, 5 and 10 choose the toolbar title, 10 alone shows
     * the apology section, and the value is sent as "step".
     */
    private int mStep = 0;
    private View mFormView;
    /**
     * Digits of the selected affects buttons in button order, e.g. "25" when buttons 2 and 5 are
     * selected. An empty value blocks saving.
     */
    private String strAffectsMy = "";
    private View root;
    private int accountid;
    /**
     * Inventory type sent as "invtype": tab position plus one, so Resentment is 1 and Sex is 4.
     */
    private int invtype = 1;
    private String invtitle;
    private String invdescription;
    private String myfaults;
    private TextInputLayout tvinvtitlehint;
    private TextView tvTitle;
    private TextView tvaffectsmy;
    private TextView tvDescription;
    private TextView tvmyfaults;
    private AppCompatButton buttonAffects1;
    private AppCompatButton buttonAffects2;
    private AppCompatButton buttonAffects3;
    private AppCompatButton buttonAffects4;
    private AppCompatButton buttonAffects5;
    private AppCompatButton buttonAffects6;
    /**
     * Comma-joined labels of the selected affects buttons, sent as "affectsmy" alongside the digit
     * string.
     */
    private String strAffectsMyText;
    /**
     * Mode from the arguments. 2 means editing an existing record, and the value is sent unchanged
     * as "mode".
     */
    private int theMode;
    /**
     * Id of the record being edited. It stays 0 when adding, and that 0 is still sent as "id".
     */
    private int recordID = 0;
    private ViewPager viewPager;
    private SmartTabLayout viewPagerTab;
    private CheckBox checkBoxOweApology;
    private CheckBox checkBoxApologyDone;
    /**
     * Sent as 0 or 1. Unticking "owe apology" resets both this and apologyDone to 0.
     */
    private int apologyOwed = 0;
    private int apologyDone = 0;
    private TextView textViewApologyDate;
    private TextView textViewApologyHint;
    TextView textViewTitleToolBarLight;
    private Context mContext;
    /**
     * Last picked apology date, with the month stored 1-based. Any zero part makes the picker
     * start at today.
     */
    private int mMonth = 0;
    private int mDate = 0;
    private int mYear = 0;
    /**
     * Apology date as sent to the server, in "d-M-yyyy" form, e.g. "22-3-" plus the year. It is
     * emptied when "owe apology" is unticked.
     */
    private String theDate = "";
    /**
     * Digit string of preselected affects buttons, read from the arguments only in edit mode. It
     * stays "" when adding, so the restore loop below does nothing.
     */
    private String stringAffectsMyInt = "";
    /**
     * True while setData is loading a record. The checkbox listeners and the selection rebuild in
     * buttonAffectsTapped return early, so programmatic changes do not alter the saved state.
     */
    private Boolean fetchingData = false;
    private Toolbar toolbar;

    /**
     * Lets another component trigger a save from outside. It clicks the real save button so the
     * same validation runs, and it is delivered on the main thread as view access requires.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.message.equals("SAVENOTES")) {
            root.findViewById(R.id.butSaveInventory).performClick();
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_spot_check_add, container, false);
        mContext = root.getContext();
        // The guard avoids a double registration when the view is recreated for the same fragment
        // instance. onDestroyView unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Arguments are required. getArguments() returning null would throw here.
        mStep = getArguments().getInt("step");

        // Clears the unsaved-notes flag on entry. The text watchers added near the end of this
        // method are passed the same context, and saving clears the flag again.
        _Functions.setFlag(mContext, "has_not_saved_notes_data", false);

        mFormView = root.findViewById(R.id.theform);
        Button mButtonSave = root.findViewById(R.id.butSaveInventory);
        tvinvtitlehint = root.findViewById(R.id.invtitlehint);
        tvTitle = root.findViewById(R.id.invtitle);
        tvaffectsmy = root.findViewById(R.id.textViewAffectsMy);
        tvDescription = root.findViewById(R.id.invdescription);
        tvmyfaults = root.findViewById(R.id.myfaults);
        theMode = getArguments().getInt("theMode");

        // Each tab uses a blank page layout. Only the tab strip is used, and its position selects
        // invtype and the title hint, while the form itself sits outside the pager.
        ViewPagerItemAdapter adapter = new ViewPagerItemAdapter(ViewPagerItems.with(root.getContext())
                .add("Resentment", R.layout.layout_blank)
                .add("Fear", R.layout.layout_blank)
                .add("Harm", R.layout.layout_blank)
                .add("Sex", R.layout.layout_blank)
                .create());

        viewPager = root.findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);

        viewPagerTab = root.findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(viewPager);

        //listener for each of the viewpager page selections
        viewPagerTab.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Selecting any tab other than Resentment without the "subscribed" flag shows a prompt
            // that leads to the subscribe screen and forces the pager back to tab 0. Otherwise the
            // tab sets invtype and the title hint.
            @Override
            public void onPageSelected(int position) {

                //NO SUBSCRIPTION? GET OUT!
                if (position > 0 && !_Functions.getFlag(mContext, "subscribed")) {
                    Activity activity = (Activity) getActivity();
                    new Flashbar.Builder(Objects.requireNonNull(activity))
                            .gravity(Flashbar.Gravity.BOTTOM)
                            .title("Subscription Required")
                            .vibrateOn(Flashbar.Vibration.SHOW, Flashbar.Vibration.DISMISS)
                            .message("Check out subscription options?")
                            .backgroundColorRes(R.color.colorPrimary)
                            .showIcon()
                            .iconColorFilter(0)
                            .duration(3500)
                            .enableSwipeToDismiss()
                            .primaryActionText("OK")
                            .primaryActionTapListener(bar_ -> {
                                bar_.dismiss();
                                NavController navController = Navigation.findNavController(root);
                                navController.navigate(R.id.subscribe, new Bundle());
                            })
                            .enterAnimation(FlashAnim.with(mContext)
                                    .animateBar()
                                    .duration(550)
                                    .alpha()
                                    .overshoot())
                            .exitAnimation(FlashAnim.with(mContext)
                                    .animateBar()
                                    .duration(500)
                                    .alpha()
                                    .overshoot())
                            .castShadow(true, 4)
                            .build().show();

                    // Moving back to page 0 fires this listener again with position 0, which
                    // resets invtype to 1 and restores the resentment hint.
                    viewPager.setCurrentItem(0);
                    return;
                }

                showProgress(false);
                // For example, the Harm tab at position 2 gives invtype 3.
                invtype = position + 1;//inventory types relate to position + 1

                switch (position) {
                    case 0:
                        tvinvtitlehint.setHint("I am resentful at");
                        break;
                    case 1:
                        tvinvtitlehint.setHint("I am fearful of");
                        break;
                    case 2:
                        tvinvtitlehint.setHint("I have harmed");
                        break;
                    case 3:
                        tvinvtitlehint.setHint("I have shown sexual misconduct towards");
                        break;
                }

                super.onPageSelected(position);
            }
        });

        //--------SETTING UP THE CATEGORY AFFECTS BUTTONS
        buttonAffects1 = root.findViewById(R.id.buttonAffects1);
        // Each button toggles itself. With no explicit state, buttonAffectsTapped flips it based
        // on its current text colour.
        buttonAffects1.setOnClickListener(v -> buttonAffectsTapped(buttonAffects1));

        buttonAffects2 = root.findViewById(R.id.buttonAffects2);
        buttonAffects2.setOnClickListener(v -> buttonAffectsTapped(buttonAffects2));

        buttonAffects3 = root.findViewById(R.id.buttonAffects3);
        buttonAffects3.setOnClickListener(v -> buttonAffectsTapped(buttonAffects3));

        buttonAffects4 = root.findViewById(R.id.buttonAffects4);
        buttonAffects4.setOnClickListener(v -> buttonAffectsTapped(buttonAffects4));

        buttonAffects5 = root.findViewById(R.id.buttonAffects5);
        buttonAffects5.setOnClickListener(v -> buttonAffectsTapped(buttonAffects5));

        buttonAffects6 = root.findViewById(R.id.buttonAffects6);
        buttonAffects6.setOnClickListener(v -> buttonAffectsTapped(buttonAffects6));

        // Draws all six buttons as unselected. Because fetchingData is still false, each call also
        // rebuilds strAffectsMy and strAffectsMyText, both empty at this point.
        buttonAffectsTapped(buttonAffects1, false);
        buttonAffectsTapped(buttonAffects2, false);
        buttonAffectsTapped(buttonAffects3, false);
        buttonAffectsTapped(buttonAffects4, false);
        buttonAffectsTapped(buttonAffects5, false);
        buttonAffectsTapped(buttonAffects6, false);

        tvinvtitlehint.setHint("I'm resentful at");

        // setData sets fetchingData to true synchronously before its request is sent. The restore
        // loop below therefore only restyles buttons and leaves strAffectsMy to be filled from the
        // server response.
        if (theMode == 2) {//editing
            recordID = getArguments().getInt("recordID");
            setData();
            stringAffectsMyInt = getArguments().getString("stringAffectsMyInt");
        }

        // Validation runs in a fixed order: title, cause, faults, then affects. Focus goes to the
        // first failing text field, and the affects check runs only when all text fields passed,
        // so at most one extra toast appears.
        mButtonSave.setOnClickListener(view -> {

            boolean cancel = false;
            View focusView = null;

            //reset errors
            tvTitle.setError(null);
            tvDescription.setError(null);
            tvmyfaults.setError(null);

            invtitle = tvTitle.getText().toString();
            invdescription = tvDescription.getText().toString();
            myfaults = tvmyfaults.getText().toString();

            //check for a valid inventory name
            if (TextUtils.isEmpty(invtitle)) {
                tvTitle.setError("Inventory title is required");
                focusView = tvTitle;
                cancel = true;
            }
            //check for a cause
            if (TextUtils.isEmpty(invdescription)) {
                tvDescription.setError("'The cause' is required");
                if (!cancel) {
                    focusView = tvDescription;
                    cancel = true;
                }
            }
            //check for my faults
            if (TextUtils.isEmpty(myfaults)) {
                tvmyfaults.setError("'My faults' is required");
                if (!cancel) {
                    focusView = tvmyfaults;
                    cancel = true;
                }
            }
            //check that at least one 'affects my' option is selected
            if (strAffectsMy.isEmpty() && !cancel) {
                tvaffectsmy.setError("'Affects my' is required");
                Toasty.error(mContext, "Please select 'Affects My'", Toast.LENGTH_SHORT, true).show();
                cancel = true;
                focusView = tvaffectsmy;
            }

            // focusView is set whenever cancel is set, so requestFocus never runs on null.
            if (cancel) {
                focusView.requestFocus();
            } else {
                saveData();
            }
        });

        // Restores the selection one character at a time. For "25", buttons 2 and 5 are forced on.
        // Characters other than 1 to 6 are ignored, and a null argument skips the loop.
        if (stringAffectsMyInt != null) {

            Log.v("CHIPSX", "Length - " + stringAffectsMyInt.length());
            for (int n = 0; n < stringAffectsMyInt.length(); n++) {
                String currentChipType = stringAffectsMyInt.substring(n, n + 1);
                Log.v("CHIPSX", "Current Chip - " + n + "---" + currentChipType + "---   " + stringAffectsMyInt);
                switch (currentChipType) {
                    case "1":
                        buttonAffectsTapped(buttonAffects1, true);
                        break;
                    case "2":
                        buttonAffectsTapped(buttonAffects2, true);
                        break;
                    case "3":
                        buttonAffectsTapped(buttonAffects3, true);
                        break;
                    case "4":
                        buttonAffectsTapped(buttonAffects4, true);
                        break;
                    case "5":
                        buttonAffectsTapped(buttonAffects5, true);
                        break;
                    case "6":
                        buttonAffectsTapped(buttonAffects6, true);
                        break;
                }
            }
        }

        // The apology section starts hidden and is shown only for step 10. Inside it, "apology
        // done" and the date controls also start hidden.
        LinearLayout linearLayoutApology = root.findViewById(R.id.linearLayoutApology);
        linearLayoutApology.setVisibility(View.GONE);
        if (mStep == 10) {
            linearLayoutApology.setVisibility(View.VISIBLE);
        }

        //checkboxes to show apology options
        checkBoxOweApology = root.findViewById(R.id.checkBoxOweApolgy);
        checkBoxApologyDone = root.findViewById(R.id.checkBoxApologyDone);
        checkBoxApologyDone.setVisibility(View.GONE);

        textViewApologyDate = root.findViewById(R.id.textViewApologyDate);
        textViewApologyHint = root.findViewById(R.id.textViewApologyHint);
        textViewApologyDate.setVisibility(View.GONE);
        textViewApologyHint.setVisibility(View.GONE);

        // Ticking reveals "apology done". Unticking hides it and its date controls, and resets
        // apologyOwed, apologyDone, theDate and the date label so nothing stale is saved.
        checkBoxOweApology.setOnCheckedChangeListener((buttonView, isChecked) -> {

            // Ignored while setData ticks the boxes for a loaded record. setData sets the matching
            // fields and visibility itself.
            if (fetchingData) return;

            if (isChecked) {
                //show the apology done checkbox option
                checkBoxApologyDone.setVisibility(View.VISIBLE);
                apologyOwed = 1;
            } else {
                //hide the apology done checkbox option
                checkBoxApologyDone.setVisibility(View.GONE);

                apologyOwed = 0;
                //hide the date book button
                textViewApologyDate.setVisibility(View.GONE);
                textViewApologyHint.setVisibility(View.GONE);

                //reset 'apology done'
                checkBoxApologyDone.setChecked(false);
                // The setChecked(false) above also fires the "apology done" listener, which hides
                // the date controls and sets apologyDone to 0 again.
                textViewApologyDate.setText(getString(R.string.tap_to_set_date));
                theDate = "";
                apologyDone = 0;
            }
        });

        //checkboxes to show apology options
        checkBoxApologyDone.setOnCheckedChangeListener((buttonView, isChecked) -> {

            // The same load guard as the "owe apology" listener, for the same reason.
            if (fetchingData) return;

            if (isChecked) {
                //show the date book button
                textViewApologyDate.setVisibility(View.VISIBLE);
                textViewApologyHint.setVisibility(View.VISIBLE);
                apologyDone = 1;
            } else {
                //hide the date book button
                textViewApologyDate.setVisibility(View.GONE);
                textViewApologyHint.setVisibility(View.GONE);
                apologyDone = 0;
            }

        });

        //date picker for the apology date
        textViewApologyDate.setOnClickListener(view -> {

            Calendar current = Calendar.getInstance();
            // mMonth holds a 1-based month, so today's 0-based month gets +1 here and -1 when
            // passed to the dialog.
            if (mMonth == 0 || mDate == 0 || mYear == 0) {
                mYear = current.get(Calendar.YEAR);
                mMonth = current.get(Calendar.MONTH) + 1;
                mDate = current.get(Calendar.DAY_OF_MONTH);
            }

            // Launch Date Picker Dialog
            DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, (datePicker, year, month, dayOfMonth) -> {
                // Suffix indexed directly by day of month (1 to 31). Index 0 is never used for a
                // real day. For example, 22 maps to "nd" and 31 to "st".
                String[] mNumberSuffixes = {"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "st"};
                String[] monthsList = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};


                // dayOfMonth is 1 to 31 and month is 0 to 11, so both arrays are indexed in range.
                // Day 22 in month index 2 shows as "March 22nd, " plus the year.
                String suffix = mNumberSuffixes[dayOfMonth];
                String formattedDate = monthsList[month] + " " + dayOfMonth + suffix + ", " + year;
                //set the label to the selected date
                textViewApologyDate.setText(formattedDate);
                //month is 0-11, so +1
                Integer intMonth = month;
                intMonth = intMonth + 1;
                // Stored without zero padding, e.g. "7-3-" plus the year. setData later parses
                // that form with "dd-MM-yyyy".
                theDate = dayOfMonth + "-" + intMonth + "-" + year;
                mMonth = month + 1;
                mDate = dayOfMonth;
                mYear = year;

            }, mYear, mMonth - 1, mDate);

            // Dates after today cannot be picked.
            datePickerDialog.getDatePicker().setMaxDate(new Date().getTime()); //set max date to today
            datePickerDialog.show();
        });

        // These watchers are given the context as well as each text field, the same context under
        // which the unsaved-notes flag was cleared at the start of this method.
        _Functions.addCustomTextViewChangedListener(mContext, tvTitle);
        _Functions.addCustomTextViewChangedListener(mContext, tvDescription);
        _Functions.addCustomTextViewChangedListener(mContext, tvmyfaults);

        //sort the toolbar
        setupToolbar("");

        //set the activity title
        setActivityTitle();

        // setupToolbar runs before setActivityTitle because it assigns textViewTitleToolBarLight,
        // which setActivityTitle and the setData callback both write to.
        return root;
    }

    /**
     * Shows the spinner in place of the form while a request is running, and switches back when it
     * finishes or fails.
     */
    private void showProgress(boolean show) {
        SpinKitView spinKitView = root.findViewById(R.id.spin_kit);
        if (show) {
            spinKitView.setVisibility(View.VISIBLE);
            mFormView.setVisibility(View.GONE);
        } else {
            spinKitView.setVisibility(View.GONE);
            mFormView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts every form field to the server, using whatever values the listeners and the save
     * handler last stored in the fields.
     */
    private void saveData() {

        // The account id is read at save time rather than at view creation.
        accountid = _Functions.getAccountID(mContext);

        showProgress(true);

        StringRequest mStringRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "writerecord.php",

                response -> {

                    // Any response containing "success" counts as saved. Any other response leaves
                    // the form visible with a warning.
                    if (response.contains("success")) {
                        _Functions.setFlag(mContext, "has_not_saved_notes_data", false);

                        Toasty.success(mContext, "Saved!", Toast.LENGTH_SHORT, true).show();
                        // Returns to the previous screen, then calls _Functions.getData with the
                        // context.
                        NavController navController = Navigation.findNavController(root);
                        navController.navigateUp();
                        _Functions.getData(mContext);
                    } else {
                        _Functions.toastyWarning(mContext);
                        showProgress(false);
                    }

                },

                error -> {
                    Toasty.error(mContext, "Error, please check all fields!", Toast.LENGTH_SHORT, true).show();
                    showProgress(false);
                }) {

            @Override
            protected Map<String, String> getParams() {

                // All values are strings. strAffectsMy is the digit string and strAffectsMyText
                // the comma-joined labels. strAffectsMyText is rebuilt each time a button is
                // tapped while no load is running, and setData sets it from the server when
                // editing.
                Map<String, String> parameters = new HashMap<>();
                parameters.put("accountid", String.valueOf(accountid));
                parameters.put("invtype", String.valueOf(invtype));
                parameters.put("step", String.valueOf(mStep));
                parameters.put("invtitle", invtitle);
                parameters.put("invdescription", invdescription);
                parameters.put("myfault", myfaults);
                parameters.put("affectsmyint", strAffectsMy);
                parameters.put("affectsmy", strAffectsMyText);
                parameters.put("apologyowed", String.valueOf(apologyOwed));
                parameters.put("apologydone", String.valueOf(apologyDone));
                // theDate is "" unless a date was picked or loaded.
                parameters.put("apologydate", String.valueOf(theDate));
                parameters.put("tstamp", _Functions.getTStamp());
                // With mode 2 this carries the edited record's id. When adding it is 0.
                parameters.put("id", String.valueOf(recordID));
                parameters.put("type", "1");
                parameters.put("mode", String.valueOf(theMode));
                parameters.put("serversecret", "YOUR_SERVER_SECRET");

                return parameters;
            }

        };

        // A fresh queue is created per request and stopped once that request finishes, so no queue
        // outlives the call.
        RequestQueue mRequestQueue = Volley.newRequestQueue(mContext);
        mRequestQueue.addRequestFinishedListener(r -> mRequestQueue.stop());
        mStringRequest.setShouldCache(false);
        // Five-second timeout with Volley's default retry count and backoff, and no caching, so
        // each save reaches the server.
        mStringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(mStringRequest);

    }

    /**
     * Only steps 4, 5 and 10 set a title. Any other step leaves the empty title that setupToolbar
     * wrote.
     */
    private void setActivityTitle() {
        if (mStep == 4) {
            textViewTitleToolBarLight.setText("Step 4 Inventory ");
        } else if (mStep == 5) {
            textViewTitleToolBarLight.setText("Step 4 Inventory ");
        } else if (mStep == 10) {
            textViewTitleToolBarLight.setText("Step 10 Inventory ");
        }
    }

    /**
     * Styles a button as selected (white text, ticked icon) or unselected (dark grey text,
     * unticked icon). An explicit first argument forces the state, and no argument toggles it.
     * Unless a record is loading, it then hides the keyboard and rebuilds both selection strings
     * from every button.
     */
    @SuppressWarnings("ConstantConditions")
    private void buttonAffectsTapped(AppCompatButton button, Boolean... colourActive) {

        //an explicit state wins, otherwise the button toggles
        Boolean colorActiveYes;
        // Only the first extra argument is used, and any further ones are ignored.
        if (colourActive.length >= 1) {
            colorActiveYes = colourActive[0];
        } else {
            // Text colour is the only selection state. A button with white text is treated as
            // selected, so toggling turns it off.
            colorActiveYes = button.getCurrentTextColor() != 0xFFFFFFFF;
        }

        if (colorActiveYes) {
            button.setTextColor(0xFFFFFFFF);
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.checkbox_on_background, 0);
            button.getBackground().setColorFilter(button.getContext().getResources().getColor(R.color.light_hint), PorterDuff.Mode.MULTIPLY);//bubble in
        } else {
            button.setTextColor(0xFF444444);
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.checkbox_off_background, 0);
            button.getBackground().setColorFilter(button.getContext().getResources().getColor(R.color.light_gray), PorterDuff.Mode.MULTIPLY);//bubble in
        }

        // During a load only the styling changes. strAffectsMy comes from the server in setData
        // and must not be overwritten from partly restored buttons.
        if (fetchingData) return;

        _Functions.hideKeyboard(Objects.requireNonNull(getActivity()));

        //-------------------------SETTING MULTIPLE OPTIONS FOR AFFECTS BUTTONS--------------------------------
        //------------WE RESET TAGS EACH TIME A BUTTON IS PRESSED-------------
        strAffectsMy = "";
        // Both strings are rebuilt from scratch by scanning the buttons in order 1 to 6. If
        // buttons 2 and 5 are white, strAffectsMy becomes "25" and the text becomes label 2, then
        // ", ", then label 5.
        strAffectsMyText = "";
        TextView tvaffectsmy = root.findViewById(R.id.textViewAffectsMy);
        tvaffectsmy.setError(null);
        //white text marks a selected button
        if (buttonAffects1.getCurrentTextColor() == 0xFFFFFFFF) {
            strAffectsMy = "1";
            strAffectsMyText = buttonAffects1.getText().toString();
        }
        if (buttonAffects2.getCurrentTextColor() == 0xFFFFFFFF) {
            strAffectsMy += "2";
            // A separator is added only when the text built so far is longer than one character.
            if (strAffectsMyText.length() > 1) strAffectsMyText += ", ";
            strAffectsMyText += buttonAffects2.getText().toString();
        }
        if (buttonAffects3.getCurrentTextColor() == 0xFFFFFFFF) {
            strAffectsMy += "3";
            if (strAffectsMyText.length() > 1) strAffectsMyText += ", ";
            strAffectsMyText += buttonAffects3.getText().toString();
        }
        if (buttonAffects4.getCurrentTextColor() == 0xFFFFFFFF) {
            strAffectsMy += "4";
            if (strAffectsMyText.length() > 1) strAffectsMyText += ", ";
            strAffectsMyText += buttonAffects4.getText().toString();
        }
        if (buttonAffects5.getCurrentTextColor() == 0xFFFFFFFF) {
            strAffectsMy += "5";
            if (strAffectsMyText.length() > 1) strAffectsMyText += ", ";
            strAffectsMyText += buttonAffects5.getText().toString();
        }
        if (buttonAffects6.getCurrentTextColor() == 0xFFFFFFFF) {
            strAffectsMy += "6";
            if (strAffectsMyText.length() > 1) strAffectsMyText += ", ";
            strAffectsMyText += buttonAffects6.getText().toString();
        }
        //---------------------------ALL CATEGORY AFFECTED BUTTONS END HERE-------------------------
    }

    /**
     * Loads the record recordID by POST and fills the form. fetchingData stays true until the
     * response is handled, so the listeners ignore the programmatic changes.
     */
    private void setData() {

        //SHOW PBAR
        showProgress(true);
        // Set before the request is queued, so code that runs afterwards in onCreateView already
        // sees it as true.
        fetchingData = true;

        StringRequest mStringRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "getrecorddetail.php",

                response -> {

                    // A response of five characters or fewer is treated as no record. The callback
                    // warns and restores the form.
                    if (response.length() > 5) {

                        Log.d(TAG, "setData: " + response);

                        try {
                            JSONArray mJsonArray = new JSONArray(response);
                            JSONObject mJsonObject = mJsonArray.getJSONObject(0);

                            int pageNumber = Integer.parseInt(mJsonObject.getString("invtype")) - 1;
                            // Moving the pager fires the page listener, which sets invtype and the
                            // title hint from the loaded type, e.g. invtype "3" gives page 2.
                            viewPager.setCurrentItem(pageNumber);

                            //disabling clicking on tabs while editing something already saved
                            viewPagerTab.getTabAt(0).setClickable(false);
                            // The tabs are locked so an existing record keeps the type it was
                            // loaded with.
                            viewPagerTab.getTabAt(1).setClickable(false);
                            viewPagerTab.getTabAt(2).setClickable(false);
                            viewPagerTab.getTabAt(3).setClickable(false);

                            String invTitleEncoded = mJsonObject.getString("invtitle");
                            // Text is turned back into bytes as Windows-1252 and read again as
                            // UTF-8, which undoes UTF-8 text that was read as Windows-1252.
                            String title = new String(invTitleEncoded.getBytes("Windows-1252"), StandardCharsets.UTF_8);
                            textViewTitleToolBarLight.setText(title);
                            tvTitle.setText(title);
                            tvDescription.setText(new String(mJsonObject.getString("invdescription").getBytes("Windows-1252"), StandardCharsets.UTF_8));
                            tvaffectsmy.setText(new String(mJsonObject.getString("affectsmy").getBytes("Windows-1252"), StandardCharsets.UTF_8));
                            // Kept as received, without re-decoding, so a save without touching
                            // the buttons sends the same value back.
                            strAffectsMyText = mJsonObject.getString("affectsmy");//for proper retention on save
                            // Set directly because buttonAffectsTapped skips its rebuild during
                            // the load.
                            strAffectsMy = mJsonObject.getString("affectsmyint");
                            tvaffectsmy.setTextColor(Color.BLUE);
                            tvmyfaults.setText(new String(mJsonObject.getString("myfault").getBytes("Windows-1252"), StandardCharsets.UTF_8));
                            //----------SETTING THE APOLOGY CHECKBOXES IF APOLOGY IS GOING ON---------------------------
                            checkBoxOweApology.setVisibility(View.VISIBLE);
                            String apologyowed = mJsonObject.getString("apologyowed");
                            // The checkboxes are set while fetchingData is true, so their
                            // listeners return early. This block therefore sets apologyOwed,
                            // apologyDone and visibility itself.
                            if (Integer.valueOf(apologyowed) == 1) {
                                //this means we have to show apology checkbox
                                checkBoxApologyDone.setVisibility(View.VISIBLE);
                                checkBoxOweApology.setChecked(true);
                                apologyOwed = 1;
                                String apologydone = mJsonObject.getString("apologydone");
                                if (Integer.valueOf(apologydone) == 1) {
                                    textViewApologyHint.setVisibility(View.VISIBLE);
                                    textViewApologyDate.setVisibility(View.VISIBLE);
                                    checkBoxApologyDone.setChecked(true);
                                    apologyDone = 1;

                                    String[] mNumberSuffixes = {"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "st"};
                                    String[] monthsList = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

                                    String retrievedDateFromServer = mJsonObject.getString("apologydate");
                                    // Stored dates of six characters or fewer are left unparsed,
                                    // and the label keeps its default text.
                                    if (retrievedDateFromServer.length() > 6) {

                                        SimpleDateFormat format;
                                        Date date = null;
                                        Calendar cal;
                                        int intmonth, intday, intyear;
                                        // "dd-MM-yyyy" also accepts the unpadded "d-M-yyyy" form
                                        // that the date picker produces.
                                        format = new SimpleDateFormat("dd-MM-yyyy");
                                        try {
                                            date = format.parse(retrievedDateFromServer);
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        cal = Calendar.getInstance();
                                        // setTime is called even when parsing failed and date is
                                        // still null.
                                        cal.setTime(date);
                                        intmonth = cal.get(Calendar.MONTH);
                                        intday = cal.get(Calendar.DAY_OF_MONTH);
                                        intyear = cal.get(Calendar.YEAR);

                                        String suffix = mNumberSuffixes[intday];
                                        String formattedDate = monthsList[intmonth] + " " + intday + suffix + ", " + intyear;
                                        //keep the server format for saving, show the readable one
                                        theDate = retrievedDateFromServer;
                                        // theDate keeps the server's string so a save sends the
                                        // date back unchanged, while the label shows e.g. "March
                                        // 22nd, " plus the year.
                                        textViewApologyDate.setText(formattedDate);

                                    }
                                }
                            }

                            // The form is shown again only after all fields are filled. A JSON
                            // error also restores the form but leaves fetchingData to be cleared
                            // below.
                            showProgress(false);

                        } catch (JSONException e) {
                            showProgress(false);
                        } catch (UnsupportedEncodingException e) {
                            // An encoding exception does not call showProgress(false) here.
                            e.printStackTrace();
                        }


                    } else {
                        _Functions.toastyWarning(mContext);
                        showProgress(false);
                    }
                    // Cleared after any response handled by this callback, so later taps and
                    // checkbox changes are recorded again. The error callback does not clear it
                    // and navigates away instead.
                    fetchingData = false;

                },

                error -> {
                    // A network failure while loading leaves the screen instead of showing an
                    // empty edit form.
                    _Functions.toastyWarning(mContext);
                    showProgress(false);
                    NavController navController = Navigation.findNavController(root);
                    navController.navigateUp();
                }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> parameters = new HashMap<>();
                // Only the id and the request type are sent with the secret field. The record
                // comes back as a JSON array whose first object is used.
                parameters.put("id", String.valueOf(recordID));
                parameters.put("serversecret", "YOUR_SERVER_SECRET");
                parameters.put("type", "1");

                return parameters;
            }

        };

        RequestQueue mRequestQueue = Volley.newRequestQueue(mContext);
        mRequestQueue.addRequestFinishedListener(r -> mRequestQueue.stop());
        mStringRequest.setShouldCache(false);
        mStringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(mStringRequest);

    }

    /* ---------------------------CONFIGURE TOOLBAR---------------------------------*/
    private void setupToolbar(String title) {

        // Assigned here, and setActivityTitle and the setData callback rely on that.
        textViewTitleToolBarLight = root.findViewById(R.id.textViewTitleToolBarLight);

        // Asks another component to hide the bottom navigation while this screen is open.
        EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_HIDE", "", new Bundle()));

        //Action bar stuff
        toolbar = root.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        // Assumes the host activity is MainActivity and installs this fragment's toolbar as its
        // action bar with the up arrow shown.
        ActionBar actionbar = ((MainActivity) getActivity()).getSupportActionBar();
        Objects.requireNonNull(actionbar).setDisplayHomeAsUpEnabled(true);

        //set the toolbar title actionbar
        textViewTitleToolBarLight.setText(title);

        //set the color of the navigation icon
        Objects.requireNonNull(toolbar.getNavigationIcon()).setColorFilter(getResources().getColor(R.color.coal), PorterDuff.Mode.SRC_ATOP);

    }//end setupToolbar


    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so the save event no longer reaches a
        // fragment whose view is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

}
