/*
 * Shows one saved morning inventory record fetched from the server and lets the user share it as
 * text or delete it. onCreateView registers on EventBus, reads recordID from the arguments, loads
 * the question strings and calls getData. The response to getData fills three parallel lists for
 * NightTimeDetailAdapter, adds mood icons to a flexbox and builds strShare. Sharing, whether from
 * the share button or from an "ADMOB"/"FINISHED" event, sends strShare through MainActivity, so it
 * carries record content only after that response has been parsed. deleteRecord posts the same id
 * to a delete endpoint and navigates back on success.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.flexbox.FlexboxLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dmoral.toasty.Toasty;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import network.AppConfig;

public class MorningDetailFragment extends Fragment {

    /**
     * mTitles, mSubtitles and mExtraInfo are parallel: index i in each describes row i of the
     * list, so getData must always add to all three together.
     */
    private List<String> mTitles = new ArrayList<>();
    private List<String> mSubtitles = new ArrayList<>();
    /**
     * mQuestions is assigned in onCreateView; mExtraInfo holds each answer's raw value, or "-1"
     * for the notes row.
     */
    private List<String> mQuestions, mExtraInfo = new ArrayList<>();
    /**
     * Set from the navigation arguments, then overwritten with the id returned by the server.
     */
    private int recordID; //current viewed record id
    private RecyclerView recyclerView;
    private Context mContext;
    private NightTimeDetailAdapter adapter;
    private View root;
    /**
     * strShare is built in getData's response handler and read by startNextAction.
     */
    private String mTimeStamp, icons, strShare;

    public MorningDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Delivered on the main thread, so startNextAction can touch the activity directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.message.equals("ADMOB") && event.action.equals("FINISHED")) {
            startNextAction();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        root = inflater.inflate(R.layout.fragment_morning_detail, container, false);
        // Context is taken from the inflated view and is reused by every toast, request queue and
        // dialog below.
        mContext = root.getContext();

        //display action bar buttons
        RelativeLayout layoutActionButtons = root.findViewById(R.id.layoutActionButtons);
        ImageView imageViewEdit = root.findViewById(R.id.imageViewEdit);
        ImageView imageViewDelete = root.findViewById(R.id.imageViewDelete);
        ImageView imageViewShare = root.findViewById(R.id.imageViewShare);
        imageViewShare.setOnClickListener(v -> {
            if (_Functions.canShowAdvert(mContext, "OTHERFEATURES")) {
                startNextAction();
            } else {
                startNextAction();
            }
        });

        //set visible/invisible buttons
        layoutActionButtons.setVisibility(View.VISIBLE);
        // Only share and delete are offered for this record; editing stays hidden.
        imageViewEdit.setVisibility(View.GONE);

        // Deletion goes through a confirmation dialog first; no request is sent until the user
        // picks Yes.
        imageViewDelete.setOnClickListener(v -> showDeleteConfirmation());

        // getData reads this array at indices 1 to 4 only (i - 1 for i = 2..5), so it must hold at
        // least five entries.
        mQuestions = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_morning_questions)));
        //get the passed record id
        recordID = getArguments().getInt("recordID");

        //set the layout manager on the recycler view
        recyclerView = root.findViewById(R.id.rvList);
        // getData is called after the layout manager is set, because its response attaches the
        // adapter to this RecyclerView.
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        getData();

        return root;
    }

    /**
     * Appends a fixed footer to strShare and hands it to MainActivity; throws if the fragment is
     * not attached to an activity.
     */
    private void startNextAction() {
        ((MainActivity) Objects.requireNonNull(getActivity())).share("12 Step Toolkit", strShare + "\n\n------------\n\n Sent by 12 Step Toolkit" + "\n\nGoogle App: https://recoverytoolkit.example/android\n\nApple App: https://recoverytoolkit.example/ios");
    }

    @Override
    public void onDestroyView() {
        // Paired with the isRegistered check in onCreateView, so a recreated view registers
        // exactly once.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Posts id and type to the delete endpoint. Success is any response containing "success". On
     * success the fragment navigates up without hiding the spinner, since the view is leaving;
     * otherwise a warning is shown and the spinner is hidden.
     */
    private void deleteRecord() {
        showProgress(true);
        StringRequest request = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "deleterecord.php", response -> {
            if (response.contains("success")) {
                //record deleted, go back
                Toasty.success(mContext, "Deleted!", Toast.LENGTH_SHORT, true).show();
                Navigation.findNavController(root).navigateUp();
            } else {
                _Functions.toastyWarning(mContext);
                showProgress(false);
            }
        }, error -> {
            _Functions.toastyWarning(mContext);
            showProgress(false);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", String.valueOf(recordID));
                params.put("serversecret", "YOUR_SERVER_SECRET");
                params.put("type", "15");
                return params;
            }
        };

        // Each request gets its own queue, and the finished listener stops that queue so its
        // threads do not outlive the single request.
        RequestQueue queue = Volley.newRequestQueue(mContext);
        queue.addRequestFinishedListener(r -> queue.stop());
        request.setShouldCache(false);
        // 5000 ms first timeout, one retry, backoff multiplier 1: the retry waits 5000 + 5000 × 1
        // = 10000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
        queue.add(request);
        showProgress(true);

    }

    /**
     * Lists are cleared first so a repeated call does not duplicate rows.
     */
    private void getData() {
        showProgress(true);
        mTitles.clear();
        mSubtitles.clear();
        mExtraInfo.clear();

        //create the volley request engine
        StringRequest request = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "getrecorddetail.php", response -> {
            // A body of five characters or fewer counts as "no record"; for example "[]" shows the
            // error toast and stays on screen.
            if (response.length() > 5) {
                try {
                    //process json returned
                    JSONArray jsonArray = new JSONArray(response);
                    // Only the first object of the returned array is used.
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    recordID = Integer.parseInt(jsonObject.getString("id"));
                    mTimeStamp = _Functions.getDatetStampFromJSON(jsonObject);
                    setupToolbar(mTimeStamp);

                    strShare = "Morning Inventory\n----------\n\n" + mTimeStamp + "\n\n";
                    //question data
                    int length = 5;
                    // Columns q2 to q5 map to questions at indices 1 to 4 and are shared as Q1 to
                    // Q4. "0" becomes No and any other value Yes; for example q2 = "0" gives "Q1.
                    // <question at index 1> (No)".
                    for (int i = 2; i <= length; i++) {
                        String value = jsonObject.getString("q" + i);
                        if (value.equals("0")) value = "No";
                        else value = "Yes";
                        strShare = strShare + "Q" + (i - 1) + ". " + mQuestions.get(i - 1) + " (" + value + ") \n\n";
                        mTitles.add(mQuestions.get(i - 1));
                        mSubtitles.add("");
                        // The raw column value, not Yes or No, goes to the adapter.
                        mExtraInfo.add(jsonObject.getString("q" + i));
                    }

                    //notes
                    String notes = jsonObject.getString("q6_notes");
                    // Re-encodes the characters as ISO-8859-1 bytes and decodes them as UTF-8,
                    // turning UTF-8 text that was read as Latin-1 back into proper characters (for
                    // example "Ã©" becomes "é").
                    notes = new String(notes.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    if (notes.isEmpty()) {
                        notes = "--BLANK--";
                    }
                    strShare = strShare + "Notes:\n----------\n\n" + notes + "\n\n----------";
                    mTitles.add("Notes");
                    mSubtitles.add(notes);
                    // "-1" marks the notes row, distinct from the answer values.
                    mExtraInfo.add("-1");

                    //icons
                    icons = jsonObject.getString("icons");
                    // Icons arrive as comma-separated ids; StringUtils.split drops empty tokens,
                    // so an empty string gives no icons.
                    List<String> iconIDs = new ArrayList<>(Arrays.asList(StringUtils.split(icons, ",")));
                    FlexboxLayout mFlexboxLayout = root.findViewById(R.id.flexlayout);

                    String strIcons = "My Mood: ";
                    for (int i = 0; i < iconIDs.size(); i++) {
                        List<String> mMoodList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_emoji_moods)));
                        String drawableName = "icon_emoji_" + iconIDs.get(i);
                        // getIdentifier returns 0 when no drawable named "icon_emoji_<id>" exists.
                        int id = mContext.getResources().getIdentifier(drawableName, "drawable", mContext.getPackageName());
                        ImageView imageView = new ImageView(mContext);
                        // Size and margins are raw pixels: 50×50 with 10 px on each side.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(50, 50);
                        params.setMargins(10, 10, 10, 10);
                        imageView.setLayoutParams(params);
                        imageView.setImageResource(id);
                        mFlexboxLayout.addView(imageView);
                        // Ids are 1-based: id "3" selects the mood name at index 2.
                        int index = Integer.parseInt(iconIDs.get(i)) - 1;

                        // An id outside the mood list is logged to Crashlytics with account and
                        // record, the user is warned and the fragment navigates up; the loop
                        // itself is not stopped.
                        try {
                            strIcons = strIcons + mMoodList.get(index);
                            // A separator goes between names but not after the last: ids "1,3"
                            // give "My Mood: <mood 1>, <mood 3>".
                            if (i < iconIDs.size() - 1)
                                strIcons = strIcons + ", ";
                        } catch (IndexOutOfBoundsException e) {
                            FirebaseCrashlytics.getInstance().log("MorningDetailFragment- Account ID - " + _Functions.getAccountID(mContext) + " / Record - " + recordID);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            Toasty.warning(mContext, "There was an error and we have been notified. Please try again or contact us for support", Toast.LENGTH_LONG).show();
                            Navigation.findNavController(root).navigateUp();
                        }
                    }

                    strShare = strShare + "\n\n" + strIcons + "\n";
                    // Pass the results into the adapter and set it on the list
                    adapter = new NightTimeDetailAdapter(mContext, mTitles, mSubtitles, mExtraInfo);
                    recyclerView.setAdapter(adapter);
                    showProgress(false);
                } catch (JSONException e) {
                    showProgress(false);
                }
            } else {
                Toast.makeText(mContext, "Error, please try again!", Toast.LENGTH_LONG).show();
                showProgress(false);
            }
        }, error -> {
            // A network failure, unlike a short response, also leaves the screen.
            Toast.makeText(mContext, "Error, please try again", Toast.LENGTH_LONG).show();
            showProgress(false);
            Navigation.findNavController(root).navigateUp();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", String.valueOf(recordID));
                params.put("serversecret", "YOUR_SERVER_SECRET");
                params.put("type", "15");
                return params;
            }
        };

        RequestQueue queue = Volley.newRequestQueue(mContext);
        queue.addRequestFinishedListener(r -> queue.stop());
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
        queue.add(request);
    }

    /**
     * Positive button runs deleteRecord; the negative button just dismisses the dialog.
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
                .onPositive((dialog, which) -> deleteRecord())
                .icon(getResources().getDrawable(R.drawable.v_delete))
                .maxIconSize(50)
                .show();
    }

    /**
     * Looks the spinner up in root on each call, so it needs onCreateView to have run.
     */
    private void showProgress(boolean show) {
        SpinKitView spinKitView = root.findViewById(R.id.spin_kit);
        if (show) {
            spinKitView.setVisibility(View.VISIBLE);
        } else {
            spinKitView.setVisibility(View.GONE);
        }
    }

    /**
     * Posts BOTTOM_NAV_HIDE, installs this toolbar as the activity's action bar with an up arrow,
     * and shows the timestamp in a custom TextView instead of the toolbar title.
     */
    private void setupToolbar(String title) {
        TextView textViewTitle = root.findViewById(R.id.textViewTitleToolBarLight);
        EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_HIDE", "", new Bundle()));
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        textViewTitle.setText("");
        ((MainActivity) Objects.requireNonNull(getActivity())).setSupportActionBar(toolbar);
        Objects.requireNonNull(((MainActivity) getActivity()).getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        textViewTitle.setText(title);
        // The navigation icon exists only after setDisplayHomeAsUpEnabled, so this tint must come
        // after that call.
        Objects.requireNonNull(toolbar.getNavigationIcon()).setColorFilter(getResources().getColor(R.color.coal), PorterDuff.Mode.SRC_ATOP);
    }

}
