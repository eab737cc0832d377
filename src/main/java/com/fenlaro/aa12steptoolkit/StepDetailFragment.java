/*
 * Shows one saved recovery record and lets the user or their sponsor act on it, choosing a layout
 * and loader from the "step" argument: spot-check inventories (4, 5, 10), amends inventory (89),
 * night-time inventory (11), or the date and higher-power helper for any other step. Each loader
 * posts to the server with Volley, fills the views from the first JSON object returned, builds the
 * plain-text share summary in strShare, then calls showProgress(false), which loads the comment
 * thread and wires the comment bar. Sponsors get a reviewed checkbox and a nudge bell, while
 * owners get edit, delete and share buttons. EventBus messages reload comments on arrival and
 * start sharing after an ad finishes.
 */
package com.fenlaro.aa12steptoolkit;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.andrognito.flashbar.Flashbar;
import com.andrognito.flashbar.anim.FlashAnim;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.ybq.android.spinkit.SpinKitView;

import es.dmoral.toasty.Toasty;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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
 * Implements the comment adapter's long-click callback so a long press on a comment opens a delete
 * prompt; setupAdapterClickListner must attach it again each time loadComments builds a new
 * adapter.
 */
public class StepDetailFragment extends Fragment implements CommentAdapter.ItemLongClickListener {
    private static final String TAG = "StepDetailFragment";
    private View root;

    /**
     * mStep selects the layout and every server call; mMonth, mDate and mYear hold the step-5
     * shared-date picker state with a 0-based month, where 0 in mDate or mYear means unset; shared
     * is the 0/1 flag sent by writeToDatabase.
     */
    private int mStep = 0, mMonth = 0, mDate = 0, mYear = 0, mHPToSave, shared = 0;
    /**
     * theDate is the field sent as "shareddate" and is set only by the step-5 picker; mDateToSave
     * and mTimeToSave are the helper-step values written to local keys and to the server, where
     * "0" or an empty string means unset.
     */
    private String theDate = "", stringAffectsMyInt = "", mDateToSave = "", mTimeToSave = "", mTimeStamp;
    private TextView tvStepHelperDate, tvStepHelperTime, tvHPSelector;
    private CheckBox checkBoxReviewed, checkBox;
    private NightTimeDetailAdapter adapter;
    private List<String> mSubtitles = new ArrayList<>(), mExtraInfo = new ArrayList<>();
    private Context mContext;

    /**
     * isLoading stays true until the first showProgress(false), so checkBoxReviewed changes made
     * while loading data do not send a review update; isSponsor switches the whole screen between
     * the sponsor view and the owner view.
     */
    private boolean isLoading = true, isSponsor;
    private ImageView imageViewToolBarBell;

    private RecyclerView rvComments;
    private CommentAdapter commentAdapter;
    /**
     * Set before a comment reload so the new list is scrolled into view; cleared after the scroll
     * runs.
     */
    private boolean shouldScrollToBottom = false;
    private int recordID,icon, userid;
    private String nickname, mSKU;
    /**
     * True only while getData4And10's request is in flight, so checkbox changes made by the loader
     * itself do not write back to the server.
     */
    private Boolean fetchingData;
    private View mFormView;
    private EditText editTextComment;

    /**
     * Holds the helper step's chosen date; the date picker opens on it and the set listener
     * updates it, so reopening shows the last choice.
     */
    private Calendar myCalendar = Calendar.getInstance();
    /**
     * Plain-text summary built by each loader and sent by startNextAction; stays null until a
     * loader finishes successfully.
     */
    private String strShare ;

    /**
     * Scrolls the outer ScrollView to the bottom edge of the comment list after 500 ms;
     * rvComments.getBottom() is read when the delayed task runs, so it uses the layout at that
     * moment rather than at posting time.
     */
    private void scrollDown() {
        if (rvComments!=null) {
            final ScrollView scrollView = root.findViewById(R.id.scrollView);
            new Handler().postDelayed(
                    () -> {
                        scrollView.smoothScrollTo(0, rvComments.getBottom());
                        shouldScrollToBottom=false;
                    }
                    , 500);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Undoes the setup from onCreateView: the current record is reset to step 0, record 0, and the
     * EventBus subscription is removed so events stop reaching a view that no longer exists.
     */
    @Override
    public void onDestroyView() {
        _Functions.getData(mContext);
        _Functions.setCurrentRecord(mContext,0,0);
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // EventBus refuses to register the same subscriber twice, and onCreateView can run again
        // on the same fragment instance, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Arguments carry which record to show and, for a sponsor viewing a sponsee, who owns it;
        // keys that are absent keep the field defaults (false, 0, null).
        Bundle bundle = getArguments();
        if (bundle!=null) {
            mStep = bundle.getInt("step");
            recordID = bundle.getInt("recordID");

            if (bundle.containsKey("isSponsor")) isSponsor = bundle.getBoolean("isSponsor");

            if (bundle.containsKey("userid")) userid=bundle.getInt("userid");

            if (bundle.containsKey("icon")) icon = bundle.getInt("icon");

            // A blank or single-space nickname is replaced by _Functions.encodeID of userid, so
            // userid has to be read before this line.
            if (bundle.containsKey("nickname")) {
                nickname= bundle.getString("nickname");
                if (nickname.isEmpty() || nickname.equals(" ")) nickname=_Functions.encodeID(mContext,userid);
            }
        }

        // Layout choice by step: 4, 5 and 10 share the spot-check layout, 89 uses the amends
        // layout, 11 the night-time layout, and all others the steps-helper layout, with 67 folded
        // into 6 before inflating.
        if (mStep==4||mStep==5||mStep==10) root = inflater.inflate(R.layout.fragment_spot_check_detail, container, false);
        else {
            if (mStep == 89){
                root = inflater.inflate(R.layout.fragment_amends_detail, container, false);
                mStep=89;
            }
            else {
                if (mStep == 11)
                    root = inflater.inflate(R.layout.fragment_night_detail, container, false);
                else {
                    if (mStep == 67)
                        mStep=6;

                    root = inflater.inflate(R.layout.fragment_steps_helper, container, false);
                }
            }
        }

        // mContext comes from the inflated view, so every later helper call that takes mContext
        // depends on inflation having happened first.
        mContext = root.getContext();

        mFormView = root.findViewById(R.id.theform);

        // Marks this step and record as the one on screen; onDestroyView resets it to 0, 0.
        _Functions.setCurrentRecord(mContext,mStep, recordID);
        rvComments = root.findViewById(R.id.rvListComment);
        
        // Runs before the data loaders because setupExtendedToolbar assigns checkBoxReviewed,
        // which the loaders' response handlers and getOtherSteps use when isSponsor is true.
        setupToolbar("");

        setupExtendedToolbar();

        // Same step grouping as the layout choice above, so each loader finds the view IDs it
        // expects in the inflated layout.
        if (mStep==4||mStep==5||mStep==10)  getData4And10();
        else {
            if (mStep==11) getData11();
            else {
                if (mStep==89) getData89();
                else getOtherSteps();
            }
        }

        // The banner container is filled only when _Functions.canShowBanner allows it for this
        // SKU; otherwise the ad view is hidden so it takes no space.
        mSKU = getArguments().getString("sku");
        if (_Functions.canShowBanner(mContext,mSKU)){
            LinearLayout bannerContainer = root.findViewById(R.id.banner_container);
            _Functions.showAdvertBanner(root,rvComments,mContext,bannerContainer);
        }
        else root.findViewById(R.id.adView).setVisibility(GONE);
        return root;
    }

    /**
     * Loads an amends record by posting request type "7" for recordID, fills the title, cause,
     * notes and progress views, and builds the amends share text.
     */
    @SuppressWarnings("ConstantConditions")
    private void getData89() {

        final TextView tvTimeStamp = root.findViewById(R.id.textViewTimeStamp);
        final TextView tvInvTitle = root.findViewById(R.id.tvInvTitle);
        final TextView tvInvDescription = root.findViewById(R.id.tvInvDescription);
        final TextView tvAffectsMy = root.findViewById(R.id.tvAffectsMy);
        final TextView tvMyFault = root.findViewById(R.id.tvMyFault);

        showProgress(true);
        //Get Data
        StringRequest postRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "getrecorddetail.php",
                response -> {

                    // A response of five characters or fewer counts as no record: the user gets a
                    // warning and the spinner is hidden, but the screen stays open.
                    if (response.length()>5){
                        try {
                            JSONArray jArray = new JSONArray(response);
                            JSONObject json_data = jArray.getJSONObject(0);

                            setupToolbar("Amends Inventory");

                            // Each text is turned back into bytes as Windows-1252 and decoded as
                            // UTF-8, which restores characters whose UTF-8 bytes were read as
                            // single-byte characters; for example the two characters "Ã©" come
                            // back as "é".
                            tvInvTitle.setText(new String(json_data.getString("amendstitle").getBytes("Windows-1252"),StandardCharsets.UTF_8));
                            tvInvDescription.setText(new String(json_data.getString("amendsfor").getBytes("Windows-1252"),StandardCharsets.UTF_8));
                            tvAffectsMy.setText(new String(json_data.getString("amendsnotes").getBytes("Windows-1252"),StandardCharsets.UTF_8));

                            tvTimeStamp.setText(_Functions.getTimtStampFromJSON(json_data));

                            //Done
                            if (Integer.parseInt(json_data.getString("amendsdone"))== 1) {
                                // Filled only when the stored date parses, giving "Done - On
                                // November 2nd, <year>"; otherwise the view shows just "Done".
                                String theDate="";
                                // Indexed directly by day of month, so index 0 is never used and
                                // 1, 21 and 31 give "st", 2 and 22 "nd", and 3 and 23 "rd".
                                final String[] suffixes = {"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "st"};
                                final String[] months = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

                                String storedDate = json_data.getString("amendsdate");
                                // Stored dates of six characters or fewer, such as "0", are
                                // treated as not set.
                                if (storedDate.length() > 6) {
                                    // Matches the day-month-year strings the pickers save; numeric
                                    // fields also accept single digits, so "2-11-<year>" parses as
                                    // well.
                                    DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                                    Date myDate = null;
                                    try {
                                        myDate = formatter.parse(storedDate);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(myDate);
                                    int month = cal.get(Calendar.MONTH);
                                    int day = cal.get(Calendar.DAY_OF_MONTH);
                                    int year = cal.get(Calendar.YEAR);
                                    // month is 0-based from Calendar, so month 10 with day 2
                                    // yields " - On November 2nd, " followed by the year.
                                    theDate = " - On " + months[month] + " " + day + suffixes[day] +", "+ year;
                                }
                                tvMyFault.setText("Done" + theDate);
                            } else tvMyFault.setText(getString(R.string.pending));

                            //Sponsors Section
                            if (isSponsor){
                                // isLoading is still true here, so the setChecked calls below do
                                // not fire saveDataReviewed; showProgress(false) afterwards clears
                                // the flag.
                                checkBoxReviewed.setVisibility(VISIBLE);
                                _Functions.showTip(mContext,checkBoxReviewed,"Don't forget to tick this box upon reviewing the inventory");
                                if (json_data.getInt("reviewed")==0) checkBoxReviewed.setChecked(false);
                                else checkBoxReviewed.setChecked(true);
                            }

                            // Hiding the spinner also starts the comment load and sets up the
                            // comment bar.
                            showProgress(false);
                            // Built from the views' text after re-encoding, so the shared summary
                            // shows the same characters as the screen.
                            strShare="Amends Inventory\n------------\n\n";
                            strShare+=json_data.getString("timestamp")+"\n\n";
                            strShare+="I Owe Amends To: "+ tvInvTitle.getText()+"\n";
                            strShare+="\nThe Cause: "+ tvInvDescription.getText()+"\n";
                            strShare+="\nNotes: "+ tvAffectsMy.getText()+"\n";
                            strShare+="\nProgress: "+tvMyFault.getText()+"\n";

                        }catch (JSONException e) {
                            // A malformed JSON reply only hides the spinner, leaving whatever the
                            // views held before.
                            showProgress(false);

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        _Functions.toastyWarning(mContext);
                        showProgress(false);
                    }

                },
                error -> {
                    //Failed
                    _Functions.toastyWarning(mContext);
                    // A network or server error warns the user and returns to the previous screen.
                    showProgress(false);
                    NavController navController = Navigation.findNavController(root);
                    navController.navigateUp();
                }) {
            // The record is identified by recordID; type selects which kind of record the server
            // returns.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", String.valueOf(recordID));
                params.put("serversecret", "SERVER_SECRET_PLACEHOLDER");
                params.put("type", "7");
                return params;
            }
        };
        // A fresh queue is made for every request and stopped by the finished listener once the
        // request completes, so no queue is kept between calls; the same pattern is used for every
        // request in this class.
        RequestQueue requestQueue= Volley.newRequestQueue(mContext);
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
        postRequest.setShouldCache(false);
        // 5000 ms timeout per attempt, with Volley's default retry count and backoff multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(postRequest);
    }

    /**
     * Loads a step 4, 5 or 10 inventory with request type "1", sets up the step-5 shared checkbox
     * and date picker, and shows the apology section only for step 10.
     */
    @SuppressWarnings("ConstantConditions")
    private void getData4And10() {
        final View viewApologySeparator = root.findViewById(R.id.viewApologySeparator);
        final TextView tvApologyHint = root.findViewById(R.id.textViewApologyHint);
        final TextView tvApology = root.findViewById(R.id.textViewApology);

        final TextView tvTimeStampHint = root.findViewById(R.id.tvTimeStamp);

        final TextView tvTimeStamp = root.findViewById(R.id.textViewTimeStamp);
        final TextView tvInvTitle = root.findViewById(R.id.tvInvTitle);
        final TextView tvInvDescription = root.findViewById(R.id.tvInvDescription);
        final TextView tvAffectsMy = root.findViewById(R.id.tvAffectsMy);
        final TextView tvMyFault = root.findViewById(R.id.tvMyFault);
        final TextView tvSharedDate = root.findViewById(R.id.textViewSharedDate);
        final TextView tvSharedHint = root.findViewById(R.id.textViewSharedHint);
        checkBox = root.findViewById(R.id.checkBox);

        // The apology views are hidden for steps 4 and 5 before loading; for step 10 they stay as
        // laid out and the response handler makes them visible when an apology was owed.
        if (mStep!=10){
            View viewApologySeparator2 = root.findViewById(R.id.viewApologySeparator);
            TextView tvApologyHint2 = root.findViewById(R.id.textViewApologyHint);
            tvApologyHint2.setVisibility(GONE);
            tvApology.setVisibility(GONE);
            viewApologySeparator2.setVisibility(GONE);
        }

        // Only step 5 lets the owner mark the inventory as shared; every toggle writes the shared
        // flag and the field theDate through writeToDatabase.
        if (mStep==5) {
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    tvSharedDate.setVisibility(VISIBLE);
                    tvSharedHint.setVisibility(VISIBLE);
                    shared = 1;
                } else {
                    tvSharedDate.setVisibility(View.INVISIBLE);
                    tvSharedHint.setVisibility(View.INVISIBLE);
                    shared = 0;
                }
                writeToDatabase();
            });

            // When no date has been chosen yet, the picker opens on today's date.
            tvSharedDate.setOnClickListener(view -> {

                Calendar newCalendar = Calendar.getInstance();
                if (mDate==0||mYear==0){
                    mYear=newCalendar.get(Calendar.YEAR);
                    mMonth=newCalendar.get(Calendar.MONTH);
                    mDate=newCalendar.get(Calendar.DAY_OF_MONTH);
                }

                // The picker gives a 0-based month; for month 2, day 22 the label reads "March
                // 22nd, <year>" and theDate is saved as "22-3-<year>".
                DatePickerDialog dialog = new DatePickerDialog(mContext, (datePicker, year, month, day) -> {
                    final String[] suffixes = { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "st"};
                    final String[] months = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

                    tvSharedDate.setText( months[month] +" "+ day+suffixes[day] +", "+ year);
                    // Incremented so the saved string uses a 1-based month matching the dd-MM-yyyy
                    // format used when reading it back.
                    month=month+1;
                    theDate = day+"-"+(month)+"-"+year;

                    // Converted back to 0-based so the next time the picker opens it starts on the
                    // same month.
                    mMonth=month-1;
                    mDate=day;
                    mYear=year;

                    writeToDatabase();

                },mYear,mMonth,mDate);
                // The picker's maximum is the current time, so a future shared date cannot be
                // chosen.
                dialog.getDatePicker().setMaxDate (new Date().getTime());
                dialog.show();
            });
        }

        //Get Data
        showProgress(true);
        // Set after the checkbox listener is attached so the loader's own setChecked(true) below
        // does not trigger writeToDatabase.
        fetchingData =true;
        StringRequest postRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "getrecorddetail.php",
                response -> {
                    if (response.length()>5){
                        try {
                            JSONArray jArray = new JSONArray(response);
                            JSONObject json_data = jArray.getJSONObject(0);

                            setupToolbar("Step "+(mStep==89?8:mStep)+" Inventory ");

                            // invtype 1 to 4 maps to a label; any other value leaves "Error" as
                            // the label shown and shared.
                            int invType = Integer.parseInt(json_data.getString("invtype"));
                            String type="Error";
                            switch (invType){
                                case 1:
                                    type="Resentment";break;
                                case 2:
                                    type="Fear";break;
                                case 3:
                                    type="Harm";break;
                                case 4:
                                    type="Sex Conduct";break;
                            }

                            final LinearLayout linearLayoutShared = root.findViewById(R.id.linearLayoutShared);
                            // Hidden for every step here and shown again only for step 5 below.
                            linearLayoutShared.setVisibility(View.GONE);
                            String theDate="";
                            // This local shares its name with the field, so the field is set
                            // explicitly through StepDetailFragment.this when the record is
                            // already shared.
                            int shared = Integer.parseInt(json_data.getString("shared"));
                            if (shared == 1){
                                // For step 5 this fires the checkbox listener, but fetchingData is
                                // still true so writeToDatabase returns without sending.
                                checkBox.setChecked(true);
                                // The placeholder stays when the stored shared date is missing or
                                // too short to parse.
                                tvSharedDate.setText(R.string.tap_to_set_date);
                                StepDetailFragment.this.shared =1;
                                final String[] suffixes = {"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "st"};
                                final String[] months = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

                                String storedDate = json_data.getString("shareddate");
                                if (storedDate.length()>6){
                                    DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                                    Date myDate = null;
                                    try {
                                        myDate = formatter.parse(storedDate);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(myDate);
                                    int month = cal.get(Calendar.MONTH);
                                    int day = cal.get(Calendar.DAY_OF_MONTH);
                                    int year = cal.get(Calendar.YEAR);
                                    // Assigns the local theDate declared in this handler; the
                                    // field theDate that writeToDatabase sends is not touched.
                                    theDate = months[month] +" "+ day+ suffixes[day] +", "+ year;
                                    tvSharedDate.setText(theDate);
                                }
                            }

                            // Step 10 text has three cases: no amends owed, owed and done (with
                            // the date when stored), or owed and still pending.
                            if (mStep==10){
                                String msg = "I did not owe any amends.";

                                int apologyOwed = Integer.parseInt(json_data.getString("apologyowed"));
                                if (apologyOwed == 1){
                                    viewApologySeparator.setVisibility(VISIBLE);
                                    tvApologyHint.setVisibility(VISIBLE);
                                    tvApology.setVisibility(VISIBLE);

                                    int apologyDone = Integer.parseInt(json_data.getString("apologydone"));
                                    if (apologyDone == 1){
                                        final String[] suffixes = {"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "st"};
                                        final String[] months = { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

                                        String storedDate = json_data.getString("apologydate");
                                        if (storedDate.length()>6){
                                            DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                                            Date myDate = null;
                                            try {
                                                myDate = formatter.parse(storedDate);
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                            Calendar cal = Calendar.getInstance();
                                            cal.setTime(myDate);
                                            int month = cal.get(Calendar.MONTH);
                                            int day = cal.get(Calendar.DAY_OF_MONTH);
                                            int year = cal.get(Calendar.YEAR);
                                            theDate = months[month] +" "+ day+suffixes[day] +", "+ year;
                                            msg = "You owed amends and you have done them on " + theDate+".";

                                        }
                                        else msg = "You owed amends and you have done them.";
                                    } else msg = "You owed amends and they are still pending.";
                                }
                                tvApology.setText(msg);
                            }
                            if (mStep==5){
                                linearLayoutShared.setVisibility(View.VISIBLE);
                            }

                            // The view with ID tvTimeStamp is used as the heading and shows the
                            // inventory type label.
                            tvTimeStampHint.setText(type);

                            tvInvTitle.setText(new String(json_data.getString("invtitle").getBytes("Windows-1252"),StandardCharsets.UTF_8));
                            tvInvDescription.setText(new String(json_data.getString("invdescription").getBytes("Windows-1252"),StandardCharsets.UTF_8));
                            tvAffectsMy.setText(new String(json_data.getString("affectsmy").getBytes("Windows-1252"),StandardCharsets.UTF_8));
                            tvMyFault.setText(new String(json_data.getString("myfault").getBytes("Windows-1252"),StandardCharsets.UTF_8));

                            //Sponsors Section
                            if (isSponsor){
                                checkBoxReviewed.setVisibility(VISIBLE);
                                _Functions.showTip(mContext,checkBoxReviewed,"Don't forget to tick this box upon reviewing the inventory");
                                if (json_data.getInt("reviewed")==0) checkBoxReviewed.setChecked(false);
                                else checkBoxReviewed.setChecked(true);
                            }

                            // Kept so the edit button can pass it on to the spot-check edit
                            // screen.
                            stringAffectsMyInt = json_data.getString("affectsmyint");
                            String timeStamp=json_data.getString("timestamp");

                            if (StepDetailFragment.this.shared ==1) timeStamp+="\n\nYou have shared this inventory with your sponsor";
                            // When a shared date was parsed, " on <date>" is added after the
                            // timestamp text, including after the shared note when that was
                            // appended.
                            tvTimeStamp.setText(theDate.length()>0?timeStamp + " on "+ theDate:timeStamp);

                            showProgress(false);
                            // Uses the raw step number in the heading and the server's timestamp
                            // rather than the formatted one on screen.
                            strShare="Step "+mStep+" Inventory\n------------\n\n";
                            strShare+=json_data.getString("timestamp")+"\n";
                            strShare+="Type: "+type+"\n";
                            strShare+="For: "+ tvInvTitle.getText()+"\n";
                            strShare+="\nThe Cause: "+ tvInvDescription.getText()+"\n";
                            strShare+="\nAffects My: "+ tvAffectsMy.getText()+"\n";
                            strShare+="\nMy Fault: "+tvMyFault.getText()+"\n";

                        }catch (JSONException e) {
                            _Functions.toastyWarning(mContext);
                            showProgress(false);

                        } catch (UnsupportedEncodingException e) {
                            _Functions.toastyWarning(mContext);
                            e.printStackTrace();
                        }
                    }
                    else {
                        // Unlike a parse failure, an empty reply closes this screen and returns to
                        // the previous one.
                        _Functions.toastyWarning(mContext);
                        showProgress(false);
                        NavController navController = Navigation.findNavController(root);
                        navController.navigateUp();
                    }
                    // Cleared after the reply is handled, so later checkbox changes by the user
                    // are written.
                    fetchingData =false;
                },
                error -> {
                    //Failed
                    fetchingData =false;
                    _Functions.toastyWarning(mContext);
                    showProgress(false);
                    NavController navController = Navigation.findNavController(root);
                    navController.navigateUp();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", String.valueOf(recordID));
                params.put("serversecret", "SERVER_SECRET_PLACEHOLDER");
                // Request type "1" fetches the details of a spot-check inventory.
                params.put("type", "1");//Get Details
                return params;
            }
        };
        RequestQueue requestQueue= Volley.newRequestQueue(mContext);
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(postRequest);
    }

    /**
     * Loads a night-time inventory with request type "2" and shows each question with its answer
     * in a list, building the share text in the same loop.
     */
    @SuppressWarnings("ConstantConditions")
    private void getData11() {
        showProgress(true);
        final TextView textViewTimeStamp = root.findViewById(R.id.textViewTimeStamp);
        // Question texts come from a resource array and are matched to answers by position, so the
        // array needs at least maxQ entries.
        List<String> mQuestions = new ArrayList<>( Arrays.asList(getResources().getStringArray(R.array.array_inventory_questions)));

        // The number of questions depends on the record, as worked out by
        // _Functions.getNightTimeTotalQuestions from recordID.
        int maxQ = _Functions.getNightTimeTotalQuestions(recordID);

        final RecyclerView rvList = root.findViewById(R.id.rvList);
        rvList.setLayoutManager(_Functions.getNoScrollLinearLayoutManager(mContext));

        // The lists are fields reused by the edit button, so old answers are cleared before a
        // reload appends new ones.
        mSubtitles.clear();
        mExtraInfo.clear();
        //Get Data
        StringRequest postRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "getrecorddetail.php",
                response -> {
                    if (response.length()>5){
                        try {
                            JSONArray jArray = new JSONArray(response);
                            JSONObject json_data = jArray.getJSONObject(0);
                            mTimeStamp = _Functions.getDatetStampFromJSON(json_data);

                            setupToolbar(mTimeStamp);
                            textViewTimeStamp.setText(_Functions.getTimtStampFromJSON(json_data));

                            strShare="Night Time  Inventory\n------------\n\n";
                            strShare+=mTimeStamp+"\n\n";

                            // Questions are numbered from 1 on the server (desc1, sw1, ...) but
                            // stored 0-based in the lists, so question 3 becomes "Q3. <text>
                            // (<sw3>)" followed by desc3.
                            for (int i=1;i<=maxQ;i++){
                                String sw="";
                                mSubtitles.add(new String(json_data.getString("desc"+i).getBytes("Windows-1252"), StandardCharsets.UTF_8));
                                // Question 8 has no "sw" value; an empty string is still added to
                                // mExtraInfo so it stays aligned with mSubtitles by index.
                                if (i!=8) {
                                    sw = json_data.getString("sw"+i);
                                    strShare+="Q"+i+". "+ mQuestions.get(i-1)+" ("+sw+") \n"+mSubtitles.get(i-1)+"\n\n";
                                }
                                else strShare+="Q"+i+". "+ mQuestions.get(i-1)+" \n"+mSubtitles.get(i-1)+"\n\n";

                                mExtraInfo.add(sw);
                            }
                            // The adapter gets the three parallel lists, where position i holds
                            // question i+1.
                            adapter = new NightTimeDetailAdapter(mContext, mQuestions,mSubtitles,mExtraInfo);
                            rvList.setAdapter(adapter);
                            
                            //Sponsors Section
                            if (isSponsor){
                                checkBoxReviewed.setVisibility(VISIBLE);
                                _Functions.showTip(mContext,checkBoxReviewed,"Don't forget to tick this box upon reviewing the inventory");
                                if (json_data.getInt("reviewed")==0) checkBoxReviewed.setChecked(false);
                                else checkBoxReviewed.setChecked(true);
                            }

                            showProgress(false);

                        }catch (JSONException e) {
                            showProgress(false);

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        _Functions.toastyWarning(mContext);
                        showProgress(false);
                    }

                },
                error -> {
                    //Failed
                    _Functions.toastyWarning(mContext);
                    showProgress(false);
                    NavController navController = Navigation.findNavController(root);
                    navController.navigateUp();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", String.valueOf(recordID));
                params.put("serversecret", "SERVER_SECRET_PLACEHOLDER");
                // Request type "2" returns the night-time answers for this record.
                params.put("type", "2");//Get Responses for Steps 11
                return params;
            }
        };
        RequestQueue requestQueue= Volley.newRequestQueue(mContext);
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(postRequest);
    }

    /**
     * Sets up a helper step from locally stored values without a detail request; a sponsor sees
     * the step text passed in the arguments, and the owner can set and reset the date, the time
     * for step 1 and the higher power for step 3.
     */
    @SuppressWarnings("ConstantConditions")
    private void getOtherSteps() {
        final LinearLayout linearLayoutSponsor = root.findViewById(R.id.stepsHelperSponsor);
        final RelativeLayout relativeLayoutSponsee = root.findViewById(R.id.stepsHelperSponsee);

        ImageView imageViewTime = root.findViewById(R.id.imageViewReset2) , imageViewDate = root.findViewById(R.id.imageViewReset1);

        String stepTitle = getArguments().getString("stepTitle");
        setupToolbar(stepTitle);

        // A sponsor only reads the step content as HTML; the owner's date controls and the
        // reviewed checkbox stay hidden.
        if (isSponsor){
            relativeLayoutSponsee.setVisibility(GONE);
            linearLayoutSponsor.setVisibility(VISIBLE);
            String htmlData = getArguments()!=null?getArguments().getString("stepData"):"";
            TextView tvStepData = root.findViewById(R.id.textViewStepData);
            tvStepData.setText(Html.fromHtml(htmlData));
            checkBoxReviewed.setVisibility(GONE);

        } else {
            relativeLayoutSponsee.setVisibility(VISIBLE);
            linearLayoutSponsor.setVisibility(GONE);

            //Hint
            TextView hint = root.findViewById(R.id.textViewHint);

            String[]HPs = getResources().getStringArray(R.array.array_hp);
            mStep = getArguments().getInt("step");

            //Load Data
            if (mStep==1){
                // Step 1 uses the sobriety date and time keys; slashes are replaced so a value
                // like "05/03/<year>" becomes "05-03-<year>" and matches the dd-MM-yyyy parser
                // below.
                mDateToSave = _Functions.getKeyData(mContext,"sobrietydate");
                mDateToSave = mDateToSave.replace("/","-");
                mTimeToSave = _Functions.getKeyData(mContext,"sobrietytime");
                Log.d("getOtherSteps", "getOtherSteps: mTimeToSave"+mTimeToSave);
            }
            else mDateToSave = _Functions.getKeyData(mContext,"step"+mStep);
            // The "hp" key must hold an integer string; values of 0 or less mean no higher power
            // has been chosen.
            mHPToSave = Integer.parseInt(_Functions.getKeyData(mContext,"hp"));

            final TextView tvHeading = root.findViewById(R.id.textView);
            tvStepHelperDate = root.findViewById(R.id.textViewDate);
            tvStepHelperTime = root.findViewById(R.id.textViewTime);
            tvHPSelector = root.findViewById(R.id.textViewSelector2);

            //Set Title Text
            if (mStep==1||mStep==2||mStep==3) {
                tvHeading.setText("When did you take step " +mStep+ "?");
                setupToolbar("Step "+mStep);
            }
            else {
                if (mStep==6) {
                    setupToolbar("Steps 6 & 7");
                    tvHeading.setText("When did you take steps 6 & 7?");
                }
            }

            //Parse Date for DatePicker,Init
            if (!mDateToSave.equals("0") && !mDateToSave.isEmpty()) {
                // A value that fails to parse leaves myCalendar at the current time, so the picker
                // opens on today.
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                    myCalendar =  Calendar.getInstance();
                    Date myDate = sdf.parse(mDateToSave);
                    myCalendar.setTime(myDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            else {
                Date date = myCalendar.getTime();
                myCalendar.setTime(date);
            }
            // Shows the stored date or the tap-to-set prompt before any user action.
            updateLabelHelperStep();

            //Update Hint
            String hintName = "hint_step"+mStep;
            // Looks up a string resource named from the step, for example "hint_step3" for step 3,
            // so each step that reaches this screen needs a matching resource.
            int hintId = getResources().getIdentifier(hintName, "string", Objects.requireNonNull(getActivity()).getPackageName());
            hint.setText(Html.fromHtml("<b>Hint: </b> "));
            hint.append(getString(hintId));


            //DatePicker OnDateSet Listener
            DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {
                // The calendar is updated so the picker reopens on the chosen date; monthOfYear is
                // 0-based here and is made 1-based for the stored string.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                monthOfYear=monthOfYear+1;
                mDateToSave = dayOfMonth+"-"+monthOfYear+"-"+year;
                updateLabelHelperStep();
                // false means the request sends the step type rather than a higher-power value.
                saveDataStepHelper(false);
            };

            //DatePicker Launcher
            LinearLayout selector = root.findViewById(R.id.layoutDate);
            selector.setOnClickListener(v -> {

                DatePickerDialog dialog = new DatePickerDialog(root.getContext(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                dialog.getDatePicker().setMaxDate (new Date().getTime());
                dialog.show();

                // _Functions.showNoticeOnce is called each time the picker opens, with notice
                // number 2.
                _Functions.showNoticeOnce(mContext,2);
            });

            final LinearLayout layoutTime = root.findViewById(R.id.layoutTime);
            // A time can be set only for step 1, where it goes with the sobriety date.
            if (mStep==1) {
                layoutTime.setVisibility(VISIBLE);
                layoutTime.setOnClickListener(v -> {
                    final Calendar mcurrentTime = Calendar.getInstance();
                    int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                    int minute = mcurrentTime.get(Calendar.MINUTE);
                    // A saved "HH:mm" value opens the picker on that time; otherwise it opens on
                    // the current time.
                    if (!mTimeToSave.equals("0") && !mTimeToSave.isEmpty()){
                        String[] time = mTimeToSave.split(":");
                        hour = Integer.parseInt(String.format("%02d", Integer.parseInt(time[0])));
                        minute = Integer.parseInt(String.format("%02d", Integer.parseInt(time[1])));
                    }

                    TimePickerDialog mTimePicker;
                    mTimePicker = new TimePickerDialog(mContext, (timePicker, selectedHour, selectedMinute) -> {

                        // Stored zero-padded in 24-hour form, so 7 hours and 5 minutes becomes
                        // "07:05".
                        mTimeToSave = String.format("%02d:%02d",selectedHour,selectedMinute);
                        saveDataStepHelper(false);

                    }, hour, minute, true);//Yes 24 hour time
                    mTimePicker.show();
                });
            }
            else layoutTime.setVisibility(GONE);


            LinearLayout selector2 = root.findViewById(R.id.layoutSelector2);
            // Step 3 adds the higher-power selector; its label reads the stored "hp" key, which is
            // 1-based, so value 2 shows HPs[1].
            if (mStep==3) {
                //Update Text View
                if (mHPToSave<=0) tvHPSelector.setText(getString(R.string.tap_to_choose_higher_power));
                else {
                    int hp = Integer.parseInt(_Functions.getKeyData(mContext,"hp"));
                    tvHPSelector.setText(HPs[hp-1]);
                }

                selector2.setVisibility(VISIBLE);
                selector2.setOnClickListener(v ->
                    //Show HP options
                    new MaterialDialog.Builder(mContext)
                            .title("Choose one")
                            .content("This is a higher power of your own understanding")
                            .positiveColor(getResources().getColor(R.color.PastelRed))
                            .positiveText("Cancel")
                            .cancelable(true)
                            .icon(getResources().getDrawable(R.drawable.icon_step2))
                            .maxIconSize(50)
                            .items(HPs)
                            .itemsCallback((dialog, view, which, text) -> {

                                //Update Text View
                                mHPToSave = which+1;

                                // which is 0-based in the dialog, so mHPToSave is one higher to
                                // match the stored 1-based value.
                                tvHPSelector.setText(text);
                                // true sends the chosen higher power in place of the step type,
                                // and the local "hp" key is updated only once the server reports
                                // success.
                                saveDataStepHelper(true);

                            })
                            .show());
            } else {
                TextView tvAlert = root.findViewById(R.id.textView4);
                tvAlert.setVisibility(GONE);
                selector2.setVisibility(GONE);
            }

            //Reset Date
            imageViewDate.setOnClickListener(view -> {
                // Resetting a set step-1 date needs confirmation because it clears the sobriety
                // time too; other steps reset right away.
                boolean resetTime = false;
                if (!mDateToSave.equals("0") && !mDateToSave.isEmpty()) {
                    if (mStep == 1 && mDateToSave.length() > 1) resetTime = true;
                }

                if (resetTime){
                    new MaterialDialog.Builder(mContext)
                            .title("Confirm Reset")
                            .content("Resetting your sobriety date will also reset the sobriety time.\n\nDo you wish to continue?")
                            .backgroundColor(Color.WHITE)
                            .contentColor(getResources().getColor(R.color.coal))
                            .positiveColor(getResources().getColor(R.color.PastelRed))
                            .negativeColor(getResources().getColor(R.color.coal))
                            .positiveText("Yes")
                            .negativeText("No")
                            .onPositive((dialog, which) -> {
                                //Reset Date
                                mDateToSave="0";
                                // Both keys are written locally before the server call, and
                                // saveDataStepHelper writes them again and refreshes the labels
                                // from them.
                                mTimeToSave="0";
                                _Functions.setKeyData(mContext,"sobrietydate",mDateToSave);
                                _Functions.setKeyData(mContext,"sobrietytime",mTimeToSave);

                                saveDataStepHelper(false);

                                tvStepHelperDate.setText(R.string.tap_to_set_date);
                                tvStepHelperTime.setText(getString(R.string.tap_to_set_time));
                            })
                            .icon(getResources().getDrawable(R.drawable.v_alert))
                            .maxIconSize(50)
                            .show();
                }
                else {
                    // Nothing happens when the date is already unset, so no needless request is
                    // sent.
                    if (!mDateToSave.equals("0") && !mDateToSave.isEmpty()) {
                        //Reset Date
                        mDateToSave="0";
                        _Functions.setKeyData(mContext,"step"+mStep,mDateToSave);
                        tvStepHelperDate.setText(R.string.tap_to_set_date);

                        saveDataStepHelper(false);
                    }
                }
            });

            //Reset Time
            imageViewTime.setOnClickListener(view -> {
                // The cleared time is stored as an empty string, which every check in this class
                // treats the same as "0".
                if (!mTimeToSave.equals("0") && !mTimeToSave.isEmpty()) {
                    mTimeToSave="";
                    saveDataStepHelper(false);
                }
            });
        }
        // Runs for sponsor and owner alike, so the comment thread loads even though no detail
        // request was made.
        showProgress(false);
    }

    /**
     * Whether a date is set is decided from the stored key, not from mDateToSave, so callers must
     * write the key first; saveDataStepHelper does so before calling here.
     */
    private void updateLabelHelperStep() {
        if (mStep==1){
            if (_Functions.getKeyData(mContext,"sobrietydate").equals("0")||_Functions.getKeyData(mContext,"sobrietydate").isEmpty())
                tvStepHelperDate.setText(R.string.tap_to_set_date);
            else {
                tvStepHelperDate.setText(_Functions.getFormattedDate(mDateToSave));
                if (_Functions.getKeyData(mContext, "sobrietytime").equals("0")||_Functions.getKeyData(mContext,"sobrietytime").isEmpty())
                    tvStepHelperTime.setText(R.string.tap_to_set_time);
                else tvStepHelperTime.setText(mTimeToSave);
            }
        }
        else {
            if (_Functions.getKeyData(mContext,"step"+mStep).equals("0")||_Functions.getKeyData(mContext,"step"+mStep).isEmpty())
                tvStepHelperDate.setText(R.string.tap_to_set_date);
            else tvStepHelperDate.setText(_Functions.getFormattedDate(mDateToSave));
        }
    }

    /**
     * Saves the helper values locally first, then posts them to the server; a failed request shows
     * a warning but does not roll back the local values.
     */
    private void saveDataStepHelper(final Boolean isHPSet) {
        if (mStep==1) {
            //Save Date
            _Functions.setKeyData(mContext, "sobrietydate", mDateToSave);
            _Functions.setKeyData(mContext, "sobrietytime", mTimeToSave);

        }else {
            //Save Date
            _Functions.setKeyData(mContext, "step" + mStep, mDateToSave);
        }

        updateLabelHelperStep();
        //Sync with Server
        StringRequest postRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "writedate.php",
                response -> {
                    // The "hp" key is written only when the response contains "success", while
                    // mHPToSave has already been changed by the selector.
                    if (response.contains("success")) {
                        if (isHPSet) {
                            _Functions.setKeyData(mContext,"hp",String.valueOf(mHPToSave));
                        }
                    }
                    else _Functions.toastyWarning(mContext);
                },
                error -> {
                    _Functions.toastyWarning(mContext);
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("serversecret", "SERVER_SECRET_PLACEHOLDER");
                params.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
                params.put("mydate",mDateToSave);
                // Only step 1 sends a time; the request carries either "hp" or "type", never both.
                if (mStep==1) params.put("mytime",mTimeToSave);
                if (isHPSet){
                    params.put("hp",String.valueOf(mHPToSave));
                }else {
                    params.put("type",String.valueOf(mStep));
                }
                return params;
            }
        };
        RequestQueue requestQueue= Volley.newRequestQueue(mContext);
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(postRequest);
    }

    /**
     * Showing hides the form; hiding shows the form, clears isLoading, and reloads comments and
     * rebinds the comment bar each time it is called.
     */
    private void showProgress(boolean show) {
        SpinKitView spinKitView = root.findViewById(R.id.spin_kit);
        if (show){
            spinKitView.setVisibility(VISIBLE);
            mFormView.setVisibility(GONE);

        }else {
            spinKitView.setVisibility(GONE);
            mFormView.setVisibility(VISIBLE);

            isLoading=false;
            loadComments();
            setupCommentsBar();
        }
    }

    /**
     * Wires the comment input, send and quick-reply buttons; listeners are replaced, not added, so
     * calling this more than once is harmless.
     */
    private void setupCommentsBar() {
        ImageView imageViewSend = root.findViewById(R.id.imageViewSendComment);
        ImageView buttonThumbsUp = root.findViewById(R.id.imageViewThumbsUp);

        editTextComment = root.findViewById(R.id.editTextComment);
        editTextComment.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) scrollDown();
        });

        // Returning false lets the back key carry on after the keyboard is hidden, so the usual
        // back handling still runs.
        editTextComment.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        editTextComment.clearFocus();
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editTextComment.getWindowToken(), 0);
                        break;
                }
            }
            return false;
        });

        // sendComment reads the input's current text, so the text is set to the single character
        // for code point 128077 (a UTF-16 surrogate pair), sent, and the previous draft is put
        // back.
        buttonThumbsUp.setOnClickListener(view -> {
            if (_Functions.doubleClicked(mContext)) return;
            Editable currentText = editTextComment.getText();

            editTextComment.setText(new String(Character.toChars( 128077)));
            sendComment();
            editTextComment.setText(currentText);

            _Functions.playJingleSound(mContext,3);
            _Functions.shakeItUp(mContext,buttonThumbsUp,true);
        });

        imageViewSend.setOnClickListener(view -> {
            if (_Functions.doubleClicked(mContext)) return;
            sendComment();
        });
    }

    private void sendComment(){
        // Commenting needs someone on the other side: an owner with no sponsor (ID 0 or less) only
        // gets an information dialog.
        if (_Functions.getSponsorID(mContext)<=0 && !isSponsor) {
            new MaterialDialog.Builder(mContext)
                    .iconRes(R.drawable.v_alert)
                    .limitIconToDefaultSize()
                    .title("Information")
                    .content(Html.fromHtml("Commenting is only available when you have a sponsor!<br/><br/>To get started, add a sponsor from the <b>Home => Sponsorship</b> tab."))
                    .positiveText("Got It")
                    .show();
        }
        else {
            // Empty input is ignored; otherwise the text is taken, the field cleared and the
            // keyboard hidden before the request is sent.
            if (editTextComment.getText().length()==0) return;
            final Editable commentToSave = editTextComment.getText();
            editTextComment.setText("");
            editTextComment.clearFocus();
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editTextComment.getWindowToken(), 0);

            //Sync with Server
            StringRequest postRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "comment.php",
                    response -> {
                        // On "sqlsuccess" the thread is reloaded and scrolled to the bottom so the
                        // new comment shows.
                        if (response.contains("sqlsuccess")) {
                            shouldScrollToBottom=true;
                            loadComments();
                        }
                        else {
                            _Functions.toastyWarning(mContext);
                            showProgress(false);
                        }
                    },
                    error -> {

                    }) {
                @Override
                protected Map<String, String> getParams() {
                    // Action 1 saves the captured text as a new comment.
                    return getCommentParameters(1,commentToSave.toString());
                }
            };
            RequestQueue requestQueue= Volley.newRequestQueue(mContext);
            requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
            postRequest.setShouldCache(false);
            postRequest.setRetryPolicy(new DefaultRetryPolicy(5000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(postRequest);
        }
    }

    /**
     * Rebuilds the whole comment thread with action 0, filling seven parallel lists indexed by
     * comment and handing them to a new CommentAdapter.
     */
    private void loadComments() {
        final List<String> mComment = new ArrayList<>();
        final List<String> mTStamp = new ArrayList<>();
        final List<String> mDateHeader = new ArrayList<>();
        final List<Integer> mDeleteFlag = new ArrayList<>();
        final List<Integer> mSeen = new ArrayList<>();
        final List<Integer> mID = new ArrayList<>();
        final List<Integer> mDirection = new ArrayList<>();

        //Sync with Server
        StringRequest postRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "comment.php",
                response -> {
                    // A reply of five characters or fewer leaves the current list unchanged.
                    if (response.length()>5){
                        try {
                            JSONArray jArray = new JSONArray(response);
                            String prevTimeStamp = "";

                            for(int i=0;i<jArray.length();i++){
                                JSONObject json_data = jArray.getJSONObject(i);
                                mComment.add(new String(json_data.getString("comment").getBytes("Windows-1252"),StandardCharsets.UTF_8));
                                mDeleteFlag.add(json_data.getInt("deleted"));
                                mSeen.add(json_data.getInt("seen"));
                                mTStamp.add(_Functions.getTimeStampStringTimeOnly(json_data.getString("tstamp")));

                                String commentDate=_Functions.getTimeStampStringDateOnly(json_data.getString("tstamp"));

                                // A date header is kept only for the first comment of each date,
                                // so dates d1, d1, d1, d2 give headers d1, "", "", d2; this
                                // assumes the server returns comments in date order.
                                if (commentDate.equals(prevTimeStamp)) mDateHeader.add("");
                                else {
                                    mDateHeader.add(commentDate);
                                    prevTimeStamp=commentDate;
                                }

                                // 2 marks comments written by this account and 1 marks comments
                                // from the other party, so the adapter can place them on different
                                // sides.
                                if (json_data.getInt("byid")== _Functions.getAccountID(mContext))mDirection.add(2);
                                else mDirection.add(1);
                                mID.add(json_data.getInt("id"));

                            }

                            commentAdapter = new CommentAdapter(mContext,mComment,mTStamp,mDirection,mID,mDeleteFlag,mSeen,mDateHeader);
                            rvComments.setAdapter(commentAdapter);
                            // A new adapter is built on every load, so the long-click listener has
                            // to be attached again each time.
                            setupAdapterClickListner();
                            rvComments.setLayoutManager(_Functions.getNoScrollLinearLayoutManager(mContext));
                            if (shouldScrollToBottom) {
                                scrollDown();
                                shouldScrollToBottom = false;
                            }

                        }catch (JSONException e) {
                            _Functions.toastyWarning(mContext);
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                },
                error -> {

                }) {
            @Override
            protected Map<String, String> getParams() {
                return getCommentParameters(0);
            }
        };
        RequestQueue requestQueue= Volley.newRequestQueue(mContext);
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(postRequest);
    }

    /**
     * Action codes are 0 load, 1 save and 2 delete; param[0] is the comment text for a save and
     * the comment ID for a delete, and it fills the "comment" field in both cases.
     */
    private Map getCommentParameters(final int action,  String...  param) {
        //0- Load, 1- Save, 2-Delete
        String commentId="";
        if (action==2 && param.length>=1)
            commentId = param[0];

        // "byid" is always the signed-in account, while the account and sponsor IDs swap with
        // role: a sponsor sends the sponsee's userid as accountid and their own ID as sponsorid.
        int sponsorid,thecurrentaccountid = _Functions.getAccountID(mContext);
        int accountid;
        if (isSponsor) {
            sponsorid = _Functions.getAccountID(mContext);
            accountid = userid;
        } else {
            sponsorid = _Functions.getSponsorID(mContext);
            accountid = _Functions.getAccountID(mContext);
        }

        String comment="";
        if (param.length>=1) comment = param[0];


        Map<String, String> params = new HashMap<>();
        params.put("serversecret", "SERVER_SECRET_PLACEHOLDER");
        params.put("accountid", String.valueOf(accountid));
        params.put("id", commentId);
        params.put("sponsorid", String.valueOf(sponsorid));
        params.put("byid", String.valueOf(thecurrentaccountid));
        params.put("step", String.valueOf(mStep));
        params.put("recordid",String.valueOf(recordID));
        params.put("action", String.valueOf(action));
        params.put("comment", comment);
        params.put("tstamp", _Functions.getTStamp());

        return params;
    }

    /**
     * Deletes the whole record; the request type follows the step (5 for amends, 2 for night-time,
     * 1 otherwise), and on success the screen closes.
     */
    private void deleteRecord() {
        showProgress(true);
        StringRequest postRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "deleterecord.php",
                response -> {
                    if (response.contains("success")){

                        Toasty.success(mContext,"Deleted!",Toast.LENGTH_SHORT,true).show();
                        NavController navController = Navigation.findNavController(root);
                        navController.navigateUp();
                    }
                    else {
                        _Functions.toastyWarning(mContext);
                        showProgress(false);
                    }
                },
                error -> {
                    _Functions.toastyWarning(mContext);
                    showProgress(false);
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", String.valueOf(recordID));
                params.put("serversecret", "SERVER_SECRET_PLACEHOLDER");

                if (mStep==89)params.put("type", "5");//Delete Amends
                else {
                    if (mStep==11)params.put("type", "2");//Delete NightTime Inv
                    else params.put("type", "1");
                }
                params.put("step", String.valueOf(mStep));
                return params;
            }
        };
        RequestQueue requestQueue= Volley.newRequestQueue(mContext);
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(postRequest);
    }

    /**
     * Asks before deleting; only the positive button calls deleteRecord.
     */
    private void showDeleteConfirmation() {
        new MaterialDialog.Builder(mContext)
                .title("CONFIRMATION")
                .content("Delete this item permanently?")
                .backgroundColor(Color.WHITE)
                .contentColor(getResources().getColor(R.color.coal))

                .positiveColor(getResources().getColor(R.color.PastelRed))
                .negativeColor(getResources().getColor(R.color.coal))

                .positiveText("Yes")
                .negativeText("No")
                .onPositive((dialog, which) -> {
                    deleteRecord();
                })
                .icon(getResources().getDrawable(R.drawable.v_delete))
                .maxIconSize(50)
                .show();
    }

    /**
     * Sends the sponsor's reviewed flag; when the reply also contains "fcmsuccess" the
     * notification time for this sponsee, step and record is saved and a toast confirms it.
     */
    private void saveDataReviewed(final int reviewed) {
        StringRequest postRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "reviewed.php",
                response -> {
                    if (response.contains("sqlsuccess")){
                        if (response.contains("fcmsuccess")){
                            _Functions.setLastNotified(mContext,userid+"_"+mStep+"_"+recordID);
                            Toasty.success(mContext,nickname+" notified",Toast.LENGTH_SHORT).show();
                            _Functions.playJingleSound(mContext,1);
                        }
                    }
                    else {
                        _Functions.toastyWarning(mContext);
                    }
                },
                error -> {
                    _Functions.toastyWarning(mContext);
                }) {
            @Override
            protected Map<String, String> getParams() {
                int notifyNeeded = 0;
                // Decided when Volley builds the request body, using the key userid_step_recordID
                // with a 0-minute limit.
                if (_Functions.getCanNotifyAgain(mContext,userid+"_"+mStep+"_"+recordID,0))notifyNeeded=1;

                Map<String, String> params = new HashMap<>();
                params.put("serversecret", "SERVER_SECRET_PLACEHOLDER");
                params.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
                params.put("userid", String.valueOf(userid));
                params.put("tstamp", _Functions.getTStamp());
                params.put("id", String.valueOf(recordID));
                params.put("step", String.valueOf(mStep));
                params.put("reviewed", String.valueOf(reviewed));
                params.put("notify", String.valueOf(notifyNeeded));

                return params;
            }
        };
        RequestQueue requestQueue= Volley.newRequestQueue(mContext);
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(postRequest);
    }

    //Writes Records
    private void writeToDatabase() {

        // Skips writes caused by the loader setting the checkbox while getData4And10's request is
        // running.
        if (fetchingData) return;

        StringRequest postRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "writerecord.php",
                response -> {
                    if (response.contains("success")){
                        Toasty.success(mContext,"Saved!",Toast.LENGTH_SHORT,true).show();

                    }
                    else {
                        _Functions.toastyWarning(mContext);
                        showProgress(false);
                    }
                },
                error -> {
                    _Functions.toastyWarning(mContext);
                    showProgress(false);
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Always writes as step 5, mode 3, type 1, sending the shared flag and the field
                // theDate for this record.
                params.put("shared", String.valueOf(shared));
                params.put("shareddate", theDate);
                params.put("id", String.valueOf(recordID));
                params.put("step", "5");
                params.put("mode", "3");//Write To Sponsee Shared Checkbox Data
                params.put("type","1");//Spot Checks
                params.put("serversecret", "SERVER_SECRET_PLACEHOLDER");

                return params;
            }
        };

        RequestQueue requestQueue= Volley.newRequestQueue(mContext);

        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(postRequest);
    }

    /**
     * Posts an event asking for the bottom navigation to be hidden, then installs this layout's
     * toolbar as the activity's action bar with a back arrow; the visible title goes in a separate
     * text view.
     */
    private void setupToolbar(String title) {
        //Hide the Bottom Nav Bar
        TextView tvTitleToolBarLight = root.findViewById(R.id.textViewTitleToolBarLight);

        EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_HIDE", "",new Bundle()));
        final Toolbar tb = root.findViewById(R.id.toolbar);

        // The toolbar's own title is cleared so only the custom text view shows a title.
        tb.setTitle("");

        tvTitleToolBarLight.setText("");
        try {
            ((MainActivity) Objects.requireNonNull(getActivity())).setSupportActionBar(tb);
            Objects.requireNonNull(((MainActivity) getActivity()).getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            Objects.requireNonNull(tb.getNavigationIcon()).setColorFilter(getResources().getColor(R.color.coal), PorterDuff.Mode.SRC_ATOP);
        }catch (Exception e){
            e.printStackTrace();
        }

        tvTitleToolBarLight.setText(title);
    }

    /**
     * Builds the header for the viewer's role: a sponsor sees the sponsee's picture, nickname,
     * reviewed checkbox and bell, while the owner sees edit, delete and share actions.
     */
    private void setupExtendedToolbar() {
        RelativeLayout layoutActionButtons = root.findViewById(R.id.layoutActionButtons);
        final LinearLayout linearLayoutSponseeDetails  = root.findViewById(R.id.layoutSponseeDetails);

        if (isSponsor) {
            ImageView imageViewSponseeDP = root.findViewById(R.id.imageViewSponseeDP);
            imageViewToolBarBell= root.findViewById(R.id.imageViewToolBarBell);

            Button buttonNickName = root.findViewById(R.id.buttonCodeSponseeNickname);

            imageViewSponseeDP.setImageDrawable(_Functions.getRoundedIcon(mContext,icon,true,true));
            buttonNickName.setText(nickname);

            linearLayoutSponseeDetails.setVisibility(VISIBLE);
            layoutActionButtons.setVisibility(GONE);

            checkBoxReviewed = root.findViewById(R.id.checkBoxReviewed);
            // Ignores changes while data is still loading, so only the sponsor's own taps send a
            // review update.
            checkBoxReviewed.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isLoading)return;
                _Functions.showNoticeOnce(mContext,1);
                int reviewed=0;
                if (isChecked) reviewed = 1;
                saveDataReviewed(reviewed);
            });

            // The nudge bell is shown for every step other than 4, 10, 89 and 11.
            if (mStep==4||mStep==10||mStep==89||mStep==11) imageViewToolBarBell.setVisibility(GONE);
            else {
                imageViewToolBarBell.setVisibility(VISIBLE);
                imageViewToolBarBell.setOnClickListener(v -> sendNudge());
            }
        }else {
            linearLayoutSponseeDetails.setVisibility(GONE);
            // The action row is made visible only for record-type steps; step 5 then hides edit,
            // share and delete.
            if (mStep==4||mStep==5||mStep==10||mStep==89||mStep==11) layoutActionButtons.setVisibility(VISIBLE);

            ImageView imageViewEdit = root.findViewById(R.id.imageViewEdit);
            ImageView imageViewDelete = root.findViewById(R.id.imageViewDelete);
            ImageView imageViewShare = root.findViewById(R.id.imageViewShare);

            imageViewDelete.setOnClickListener(v -> showDeleteConfirmation());

            if (mStep==5) {
                imageViewEdit.setVisibility(GONE);
                imageViewShare.setVisibility(GONE);
                imageViewDelete.setVisibility(GONE);
            }

            // theMode 2 and recordID open the matching add screen for editing this record.
            imageViewEdit.setOnClickListener(view -> {
                Bundle bundle = new Bundle();
                bundle.putInt("step", mStep);
                bundle.putInt("theMode", 2);

                bundle.putInt("recordID", recordID);

                if (mStep==4||mStep==5||mStep==10){
                    bundle.putString("stringAffectsMyInt", stringAffectsMyInt);

                    NavController navController = Navigation.findNavController(root);
                    navController.navigate(R.id.action_detail_to_spotCheckAdd, bundle);
                } else {
                    if (mStep==11){
                        bundle.putInt("qNo", 1);

                        // Copies each answer into default shared preferences as sw<i> and desc<i>
                        // for the edit screen; this relies on getData11 having filled both lists
                        // up to the same question count.
                        for (int i = 1; i <= _Functions.getNightTimeTotalQuestions(recordID);i++){
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                            editor.putString("sw" + i, mExtraInfo.get(i-1));
                            editor.putString("desc" + i, mSubtitles.get(i-1));
                            editor.apply();
                        }

                        NavController navController = Navigation.findNavController(root);
                        navController.navigate(R.id.action_detail_to_nightTimeAdd, bundle);
                    } else {
                        if (mStep==89){
                            NavController navController = Navigation.findNavController(root);
                            navController.navigate(R.id.action_detail_to_AmendsAdd, bundle);
                        }
                    }
                }
            });

            // Both branches call startNextAction; sharing also starts from onMessageEvent when an
            // "ADMOB" "FINISHED" event arrives.
            imageViewShare.setOnClickListener(view -> {
                if (_Functions.canShowAdvert(mContext,mSKU))
                    startNextAction();
                else startNextAction();
            });
        }
    }

    /**
     * Shares strShare with a footer added through MainActivity.share, so a loader must have built
     * strShare first.
     */
    private void startNextAction(){
        ((MainActivity)Objects.requireNonNull(getActivity())).share("12 Step Toolkit", strShare+"\n\n------------\n\n"+
                " Sent by 12 Step Toolkit\n\n"+
                "Google App: https://bit.ly/2QDgiiM\n\n" +
                "Apple App: https://apple.co/2rMlgRM");
    }

    /**
     * Sends a nudge to the sponsee for this step at most once per 60 minutes, tracked under the
     * key userid_step; the time is recorded only after a server reply.
     */
    private void sendNudge() {

        String textSteps=getArguments().getString("stepTitle");

        if (!_Functions.getCanNotifyAgain(mContext,userid+"_"+mStep,60)){
            Toasty.normal(mContext,"You can only nudge "+nickname+ " for "+textSteps+" once every 60 minutes",Toast.LENGTH_SHORT).show();
        }
        else {
            StringRequest postRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "notify.php",
                    response -> {
                        // Any reply counts as success here; only a Volley error shows a warning.
                        Toasty.success(mContext,"You nudged "+nickname+ " for working "+textSteps,Toast.LENGTH_SHORT).show();
                        _Functions.playJingleSound(mContext,1);
                        _Functions.shakeItUp(mContext,imageViewToolBarBell,true);
                        _Functions.setLastNotified(mContext,userid+"_"+mStep);
                    },
                    error -> {
                        _Functions.toastyWarning(mContext);
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("serversecret", "SERVER_SECRET_PLACEHOLDER");
                    params.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
                    params.put("userid", String.valueOf(userid));
                    params.put("textSteps", textSteps);
                    params.put("action", "2");
                    return params;
                }
            };

            RequestQueue requestQueue= Volley.newRequestQueue(mContext);

            requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
            postRequest.setShouldCache(false);
            postRequest.setRetryPolicy(new DefaultRetryPolicy(5000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(postRequest);
        }
    }


    /**
     * Called after each new CommentAdapter is created so long presses reach onItemLongClick.
     */
    private void setupAdapterClickListner() {
        if (commentAdapter!=null) commentAdapter.setOnLongClickListener(this); //Required to receive onItemLongClick
    }

    /**
     * Shakes the pressed comment, then shows a five-second bottom bar; tapping "Yes" dismisses it
     * and deletes the comment by ID.
     */
    @Override
    public void onItemLongClick(View view, int commentId) {
        YoYo.with(Techniques.Shake).duration(500)
                .playOn(view);

        new Flashbar.Builder(Objects.requireNonNull(getActivity()))
                .gravity(Flashbar.Gravity.BOTTOM)
                .title("Delete")
                .vibrateOn(Flashbar.Vibration.SHOW, Flashbar.Vibration.DISMISS)
                .message("Delete this message?")

                .backgroundColorRes(R.color.colorPrimary)
                .showIcon()
                .iconColorFilter(Color.TRANSPARENT)
                .duration(5000)
                .enableSwipeToDismiss()
                .enableSwipeToDismiss()

                .primaryActionText("Yes")
                .primaryActionTapListener(bar -> {
                    bar.dismiss();
                    deleteComment(commentId);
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
                .build()
                .show();
    }

    /**
     * Deletes one comment with action 2, then reloads the thread and scrolls to the bottom on
     * "sqlsuccess".
     */
    private void deleteComment(final int commentid) {
        //Sync with Server
        StringRequest postRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "comment.php",
                response -> {
                    if (response.contains("sqlsuccess")) {
                        shouldScrollToBottom=true;
                        loadComments();
                    }
                    else _Functions.toastyWarning(mContext);
                },
                error -> {
                    _Functions.toastyWarning(mContext);
                }) {
            @Override
            protected Map<String, String> getParams() {
                return getCommentParameters(2,String.valueOf(commentid));
            }
        };

        RequestQueue requestQueue= Volley.newRequestQueue(mContext);

        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(postRequest);
    }


    /**
     * Delivered on the main thread; a "comment" action reloads the thread and plays a sound when
     * the app is in the foreground, unless the event's bundle has "silent" set to 1, while an
     * "ADMOB" message with action "FINISHED" starts sharing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event){
        if(event.action.equals("comment")) {
            shouldScrollToBottom=true;
            loadComments();

            if (_Functions.applicationInForeground(mContext)) {
                Bundle args = event.bundle;
                if (args.getInt("silent") != 1)_Functions.playJingleSound(mContext, 2);
            }
        }else {
            if (event.message.equals("ADMOB")){
                if (event.action.equals("FINISHED")){
                    startNextAction();
                }
            }
        }
    }
}
