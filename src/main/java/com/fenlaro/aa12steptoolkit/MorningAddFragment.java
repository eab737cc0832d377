/*
 * Drives one screen of a six-step morning check-in: each step is a fresh navigation to this same
 * fragment, with `qNo`, `theMode` and `recordID` passed as arguments. Step 1 picks mood icons,
 * steps 2–5 are yes/no questions, and step 6 is free-text notes. Answers are kept in default
 * SharedPreferences between steps: icons go under "morningIcons" and each yes/no under "swMorning"
 * plus the step number. The notes draft is kept through `_Functions` key data. After step 6,
 * `saveData` posts every stored answer in one Volley request and then navigates according to
 * `theMode`.
 */
package com.fenlaro.aa12steptoolkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import network.AppConfig;

public class MorningAddFragment extends Fragment implements EmojiAdapter.ItemClickListener {

    private static final String TAG = "MorningAddFragment";
    /**
     * Step count: it sets the last step number (6), the "of N" labels and the range of yes/no
     * steps (2 to `mTotalItems - 1`).
     */
    private int mTotalItems = 6;
    private Context mContext;
    private RecyclerView recyclerView;
    private EmojiAdapter adapter;
    private Button buttonPrevious;
    private Button buttonNext;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private TextView tvQuestion;
    private TextView tvQuestionNo;
    private View mFormView;
    private List<String> mQuestions;
    private LinearLayout layoutYes;
    private LinearLayout layoutNo;
    /**
     * Current yes/no answer, 1 for yes and 0 for no. It is loaded from preferences in
     * `refreshData` and written back in `updateData`.
     */
    private int swState;
    /**
     * Current step, 1 to 6, read from the navigation arguments in `refreshData`. It picks which
     * panel is shown and which preference key is used.
     */
    private int qNo;
    private int recordID = 0;
    /**
     * Caller mode (1, 2 or 3) passed through every step. It decides where a successful save
     * navigates, and mode 3 also hides the bottom navigation.
     */
    private int theMode;
    private View root;
    private TextView tvDescription;
    /**
     * Selection flags handed to `EmojiAdapter`, filled with 16 `false` entries in `onCreateView`
     * before the adapter is built.
     */
    private List<Boolean> mSelected = new ArrayList<Boolean>();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        final List<String> dataset;

        root = inflater.inflate(R.layout.fragment_morning_add, container, false);
        mContext = root.getContext();

        // Adjust-resize makes the window shrink when the keyboard opens, so the notes field and
        // the buttons on step 6 stay reachable.
        Objects.requireNonNull(getActivity()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Log.d(TAG, "onCreateView: KEY_TEMP_TEXT" + _Functions.getKeyData(mContext, "key_temp_text"));

        dataset = new ArrayList<>(
                Arrays.asList(getResources().getStringArray(R.array.array_emoji_moods)));

        recyclerView = root.findViewById(R.id.rvEmojis);
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(root.getContext());
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.CENTER);
        recyclerView.setLayoutManager(layoutManager);

        // The list is filled before it is given to the adapter, so the adapter gets 16 unselected
        // entries from the start.
        for (int i = 0; i < 16; i++) {
            mSelected.add(false);
        }

        adapter = new EmojiAdapter(mContext, dataset, mSelected);
        recyclerView.setAdapter(adapter);
        // Registers this fragment as the click listener. Icon taps then reach `onItemClick`, which
        // stores the selection.
        adapter.setClickListener(this);

        mFormView = root.findViewById(R.id.theform);

        buttonPrevious = root.findViewById(R.id.butPrevious);
        buttonNext = root.findViewById(R.id.butNext);
        tvQuestion = root.findViewById(R.id.tvQuestion);
        tvQuestionNo = root.findViewById(R.id.tvQuestionNo);

        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        editor = preferences.edit();

        tvDescription = root.findViewById(R.id.tvDescription);
        tvDescription.clearFocus();

        TextView tvDate = root.findViewById(R.id.tvDate);

        mQuestions = new ArrayList<>(
                Arrays.asList(getResources().getStringArray(R.array.array_morning_questions)));

        TextView textViewYes = root.findViewById(R.id.textViewYes);
        ImageView imageViewTickYes = root.findViewById(R.id.imageViewTickYes);
        TextView textViewNo = root.findViewById(R.id.textViewNo);
        ImageView imageViewTickNo = root.findViewById(R.id.imageViewTickNo);

        layoutYes = root.findViewById(R.id.layoutYes);
        // The yes and no panels act as a two-way toggle: each click selects one panel, deselects
        // the other and swaps the white and light-gray colours. `updateData` reads `isSelected()`
        // later, so this selected state is the answer that gets saved.
        layoutYes.setOnClickListener(view -> {
            layoutYes.setSelected(true);
            layoutNo.setSelected(false);

            textViewYes.setTextColor(Color.WHITE);
            imageViewTickYes.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            textViewNo.setTextColor(Color.LTGRAY);
            imageViewTickNo.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
        });

        layoutNo = root.findViewById(R.id.layoutNo);
        layoutNo.setOnClickListener(view -> {
            layoutYes.setSelected(false);
            layoutNo.setSelected(true);

            textViewNo.setTextColor(Color.WHITE);
            imageViewTickNo.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            textViewYes.setTextColor(Color.LTGRAY);
            imageViewTickYes.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
        });

        // Formats the date as full month name, two-digit day and four-digit year in the default
        // locale. It is shown only and is not sent with the record.
        String todaysDate = new SimpleDateFormat("MMMM dd yyyy").format(new Date());
        tvDate.setText("Date: " + todaysDate);

        // Stores the current step's answer before going back, so returning to this step later
        // restores it from preferences.
        buttonPrevious.setOnClickListener(v -> {
            updateData();
            Navigation.findNavController(root).navigateUp();
        });

        buttonNext.setOnClickListener(v -> {
            // Step 1 may not advance with no mood icon chosen. The check uses the adapter's live
            // count, not the stored "morningIcons" string.
            if ((adapter.getSelectedIconCount() == 0) && (qNo == 1)) {
                Toasty.warning(mContext, "Please select mood icon.", Toast.LENGTH_SHORT, false).show();
                return;
            }
            updateData();

            // Steps below 6 navigate to a new copy of this fragment with `qNo + 1`, carrying the
            // same mode and record ID. Step 6 saves instead. For example, from `qNo` 5 the next
            // instance opens with `qNo` 6.
            if (qNo < mTotalItems) {
                Bundle mBundle2 = new Bundle();
                mBundle2.putInt("theMode", theMode);
                mBundle2.putInt("qNo", qNo + 1);
                mBundle2.putInt("recordID", recordID);

                Navigation.findNavController(root).navigate(R.id.action_morningAddFragment_to_morningAddFragment_Again, mBundle2);
            } else {
                saveData();
            }
        });

        Log.d(TAG, "onCreateView: KEY_TEMP_TEXT" + _Functions.getKeyData(mContext, "key_temp_text"));

        refreshData();

        return root;
    }

    /**
     * Sends the whole record in one POST and hides the form behind the spinner until the reply
     * arrives. A reply counts as success only if its body contains "success". Any other reply
     * shows a warning, and a network error shows an error toast; both restore the form so the user
     * can press Done again.
     */
    private void saveData() {
        showProgress(true);
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                AppConfig.getInstance().baseUrl + "writerecord.php",
                response -> {
                    if (response.contains("success")) {
                        Toasty.success(mContext, "Saved!", Toast.LENGTH_SHORT, true).show();
                        showProgress(false);

                        Bundle mBundle3 = new Bundle();
                        mBundle3.putInt("step", 15);

                        // Calls `_Functions.getData` after a confirmed save, before leaving the
                        // screen.
                        _Functions.getData(mContext);

                        // Navigation can throw if this fragment is no longer the current
                        // destination when the reply arrives. Such an exception is printed and
                        // reported to Crashlytics rather than crashing the app.
                        try {
                            if (theMode == 1) {
                                Navigation.findNavController(root)
                                        .navigate(R.id.action_morningAddFragment_to_inventoryListFragment, mBundle3);
                            } else if (theMode == 2) {
                                mBundle3.putInt("recordID", recordID);

                                Navigation.findNavController(root)
                                        .navigate(R.id.action_morningAddFragment_to_morningDetailFragment, mBundle3);
                            } else if (theMode == 3) {
                                if (_Functions.getFlag(mContext, "show_legacy_layout")) {
                                    Navigation.findNavController(root).navigate(R.id.action_global_titleScreen, mBundle3);
                                } else {
                                    Navigation.findNavController(root)
                                            .navigate(R.id.action_global_mytools, mBundle3);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("MorningAddFragment IllegalStateException " + ex.toString());
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    } else {
                        _Functions.toastyWarning(mContext);
                        showProgress(false);
                    }
                },
                error -> {
                    Toasty.error(mContext, "Error, please try again!", Toast.LENGTH_SHORT, true).show();
                    showProgress(false);
                }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                // With `mTotalItems` at 6 this sends `sw2` to `sw5`, taken from `swMorning2` to
                // `swMorning5`. An unanswered step is sent as 0.
                for (int i = 2; i <= (mTotalItems - 1); i++) {
                    params.put(("sw" + i),
                            String.valueOf(preferences.getInt(("swMorning" + i), 0)));
                }

                // Sends the comma-joined icon IDs saved by `onItemClick`, or "1" if nothing was
                // ever stored.
                String morningIcons = preferences.getString("morningIcons", "1");
                Objects.requireNonNull(morningIcons);
                params.put("q1_icons", morningIcons);
                // Notes are read from the text view on this instance, which is the step-6 screen
                // when `saveData` runs.
                params.put("q6_notes", tvDescription.getText().toString());

                params.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
                params.put("tstamp", _Functions.getTStamp());
                params.put("id", String.valueOf(recordID));
                params.put("type", "15");

                // Mode 3 is sent to the server as mode 1. Modes 1 and 2 are sent as they are.
                params.put("mode", (theMode != 3) ? String.valueOf(theMode) : "1");

                params.put("serversecret", "SERVER_SECRET_PLACEHOLDER");

                return params;
            }
        };

        // Builds a new queue for each save and stops it once its only request finishes, so no
        // queue is kept between saves.
        RequestQueue requestQueue = Volley.newRequestQueue(mContext);
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
        stringRequest.setShouldCache(false);
        // Uses a 5000 ms timeout with Volley's default retry count and backoff multiplier. Caching
        // is turned off because this is a write.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Shows either the spinner or the form, never both.
     */
    private void showProgress(final boolean show) {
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
     * Sets up the screen for the step in the arguments and restores any answer saved earlier.
     * `getArguments()` must not be null and must hold `qNo`. Missing `recordID` or `theMode`
     * values read as 0.
     */
    private void refreshData() {

        editor = preferences.edit();
        qNo = getArguments().getInt("qNo");

        // On the notes step, every keystroke is copied to "key_temp_text". The draft then survives
        // leaving and re-entering the step, and is restored further down.
        if (qNo == 6) {
            tvDescription.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    _Functions.setKeyData(mContext, "key_temp_text", charSequence.toString());
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }

        recordID = getArguments().getInt("recordID");
        theMode = getArguments().getInt("theMode");

        if (theMode == 3) {
            EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_HIDE", "", new Bundle()));
        }

        RelativeLayout layoutEmojis = root.findViewById(R.id.layoutEmoji);
        RelativeLayout layoutQuestion = root.findViewById(R.id.layoutQuestion);
        RelativeLayout layoutNotes = root.findViewById(R.id.layoutNotes);

        if (qNo == 1) {
            String morningIcons = preferences.getString("morningIcons", "1");
            // Splits the stored icon string and marks each positive ID in the adapter. For
            // example, "3,7" calls `setSelected(3)` then `setSelected(7)`. Every entry must parse
            // as an integer.
            List<String> iconIDs = new ArrayList<String>(Arrays.asList(StringUtils.split(morningIcons, ",")));
            for (int i = 0; i < iconIDs.size(); i++) {
                int id = Integer.parseInt(iconIDs.get(i));
                if (id > 0) {
                    adapter.setSelected(id);
                }
            }
            recyclerView.invalidate();
            adapter.notifyDataSetChanged();

            layoutEmojis.setVisibility(View.VISIBLE);
            layoutQuestion.setVisibility(View.GONE);
            layoutNotes.setVisibility(View.GONE);

            buttonPrevious.setText(getString(R.string.cancel));
        } else if ((qNo >= 2) && (qNo <= 5)) {
            layoutEmojis.setVisibility(View.GONE);
            layoutQuestion.setVisibility(View.VISIBLE);
            layoutNotes.setVisibility(View.GONE);

            // Questions are indexed from zero, so step 3 shows the third array entry and the label
            // "Question 3 of 6".
            tvQuestion.setText(mQuestions.get((qNo - 1)));
            tvQuestionNo.setText("Question " + qNo + " of " + mTotalItems);

            // In mode 1, No is selected first. A stored value of 1 or 0 then overrides it; any
            // other stored value leaves the earlier selection.
            if (theMode == 1) {
                layoutNo.performClick();
            }

            swState = preferences.getInt(("swMorning" + qNo), 0);
            if (swState == 1) {
                layoutYes.performClick();
            } else if (swState == 0) {
                layoutNo.performClick();
            }

            buttonPrevious.setText(getString(R.string.previous_and_chevron));
            buttonNext.setText(getString(R.string._next));
        } else if (qNo == 6) {
            // Restores the draft notes only when the draft is non-empty, so the text view keeps
            // its layout default otherwise.
            if (_Functions.getKeyData(mContext, "key_temp_text").length() > 0) {
                tvDescription.setText(_Functions.getKeyData(mContext, "key_temp_text"));
            }

            buttonNext.setText(getString(R.string.done));
            tvQuestionNo.setText("Item " + qNo + " of " + mTotalItems);

            layoutEmojis.setVisibility(View.GONE);
            layoutQuestion.setVisibility(View.GONE);
            layoutNotes.setVisibility(View.VISIBLE);
        }

        // Runs for every step, including those where the emoji list is hidden.
        runLayoutAnimation(recyclerView);
    }

    /**
     * Sets the bottom-up layout animation and rebinds all items, then schedules it so the
     * animation plays on the next layout pass.
     */
    private void runLayoutAnimation(final RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();
        final LayoutAnimationController controller =
                AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_from_bottom);

        recyclerView.setLayoutAnimation(controller);

        Objects.requireNonNull(Objects.requireNonNull(recyclerView.getAdapter())).notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    /**
     * Saves the yes/no answer only on steps 2 to 5. Steps 1 and 6 store their data elsewhere (icon
     * clicks and the text watcher).
     */
    private void updateData() {
        editor = preferences.edit();

        if ((qNo >= 2) && (qNo <= (mTotalItems - 1))) {
            // If neither panel is selected, `swState` keeps the value loaded in `refreshData`, and
            // that value is written.
            if (layoutYes.isSelected()) {
                swState = 1;
            } else if (layoutNo.isSelected()) {
                swState = 0;
            }

            editor.putInt(("swMorning" + qNo), swState);
            editor.apply();
        }
    }

    /**
     * Stores the adapter's whole current selection each time an icon is tapped, joined with
     * commas. For example, selected IDs 2 and 5 become "2,5", which `refreshData` and `saveData`
     * later read.
     */
    @Override
    public void onItemClick(View view, int position, List<Integer> selected) {
        String value = StringUtils.join(selected, ",");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString("morningIcons", value);
        editor.apply();
    }
}
