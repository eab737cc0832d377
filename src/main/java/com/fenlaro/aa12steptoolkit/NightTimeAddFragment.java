/*
 * Shows one question of a twelve-question yes/no inventory with a free-text answer. The fragment
 * is navigated to again for each following question, with qNo, recordID and theMode passed in its
 * arguments. refreshData loads the question and any stored answer from default SharedPreferences
 * under "sw"+qNo and "desc"+qNo, and updateData writes the page back on every selection, keystroke
 * and button press. On the last question saveData posts all twelve stored answers to
 * writerecord.php and, on success, navigates according to theMode. The mLoading flag shared by
 * refreshData and updateData stops the loading step from writing to storage.
 */
package com.fenlaro.aa12steptoolkit;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.ybq.android.spinkit.SpinKitView;

import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import network.AppConfig;

public class NightTimeAddFragment extends Fragment {
        private static final String TAG = "NightTimeAddFragment";
        private View root;
        private Context mContext;
        private Button buttonNext;
        private Button buttonPrevious;
        private TextView tvQuestion;
        private TextView tvQuestionNo;
        private SharedPreferences preferences;
        private SharedPreferences.Editor editor;
        /**
         * qNo is 1-based and comes from the arguments. It indexes mTitles and mColorCode as qNo -
         * 1, so it must lie in 1..12 or those lookups throw.
         */
        private int qNo;
        private List<String> mTitles;
        private TextView tvDescription;
        /**
         * Both the Next/Save decision and the loop in getParams run up to this count, so the
         * question array resource and mColorCode need at least twelve entries.
         */
        private int totalQuestions = 12;
        private int recordID = 0;
        private String theDate;
        private LinearLayout layoutYes;
        private LinearLayout layoutNo;
        private int theMode;
        private String swState;
        /**
         * Default answer per question, indexed by qNo - 1. Code 1 starts an unanswered question on
         * No and any other code starts it on Yes, so question 7 (code 0) and question 8 (code -1)
         * default to Yes.
         */
        private int[] mColorCode = {1, 1, 1, 1, 1, 1, 0, -1, 1, 0, 1, 1};
        private View mFormView;
        /**
         * True while refreshData fills the page, so the clicks and text changes it triggers do not
         * reach storage through updateData.
         */
        private boolean mLoading = false;


        @Override
        public void onAttach(@NonNull Context context) {

            super.onAttach(context);
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            root = inflater.inflate(R.layout.fragment_night_add, container, false);
            mContext = root.getContext();
            // Resize mode makes the keyboard shrink the window rather than cover it while the
            // description is typed.
            Objects.requireNonNull(getActivity()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_HIDE", "", new Bundle()));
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
            // step list - the questions
            mTitles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_inventory_questions)));
            Log.d(TAG, "onCreateView: " + mTitles.toString());
            // getInt returns 0 when the key is absent; requireNonNull means the fragment must be
            // created with an arguments Bundle.
            recordID = Objects.requireNonNull(getArguments()).getInt("recordID");
            TextView tvYes = root.findViewById(R.id.textViewYes);
            ImageView ivYes = root.findViewById(R.id.imageViewTickYes);
            TextView tvNo = root.findViewById(R.id.textViewNo);
            ImageView ivNo = root.findViewById(R.id.imageViewTickNo);
            // onClickListener for selecting Yes
            layoutYes = root.findViewById(R.id.layoutYes);
            // The selection is set before updateData so that "Yes" is recorded. The colour changes
            // run even while loading, which is how refreshData paints a stored or default choice.
            layoutYes.setOnClickListener(view -> {
                layoutYes.setSelected(true);
                layoutNo.setSelected(false);
                updateData();
                // highlight the selected option by adjusting the text fade and the tick graphics
                tvYes.setTextColor(Color.WHITE);
                ivYes.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                tvNo.setTextColor(Color.LTGRAY);
                ivNo.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
            });
            // onClickListener for selecting No
            layoutNo = root.findViewById(R.id.layoutNo);
            layoutNo.setOnClickListener(view -> {
                layoutYes.setSelected(false);
                layoutNo.setSelected(true);
                updateData();
                // highlight the selected option by adjusting the text fade and the tick graphics
                tvNo.setTextColor(Color.WHITE);
                ivNo.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                tvYes.setTextColor(Color.LTGRAY);
                ivYes.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
            });
            tvDescription.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Every edit saves the description for the current question at once, so
                    // leaving by any route keeps what was typed; during refreshData's setText,
                    // mLoading blocks this write.
                    updateData();
                }
            });
            // The month name follows the device's default locale; the same string is shown here
            // and sent as "thedate".
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMMM-yyyy");
            theDate = sdf.format(new Date());
            tvDate.setText("Date: " + theDate);
            buttonPrevious.setOnClickListener(view -> {
                if (_Functions.doubleClicked(mContext)) return;
                // Saving before navigateUp keeps this page's answer when going back; on question 1
                // the button reads Cancel but does the same thing.
                updateData();
                // Navigate back
                Navigation.findNavController(root).navigateUp();

            });
            buttonNext.setOnClickListener(view -> {
                if (_Functions.doubleClicked(mContext)) return;
                updateData();
                // Questions 1 to 11 open a new page with qNo + 1 (question 11 opens 12); only
                // question 12 posts to the server.
                if (qNo < totalQuestions) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("theMode", theMode);
                    bundle.putInt("qNo", qNo + 1);
                    bundle.putInt("recordID", recordID);
                    Log.d(TAG, "onClick: " + bundle.toString());
                    Navigation.findNavController(root).navigate(R.id.action_nightAdd_to_nightaddAgain, bundle);
                } else {
                    saveData();
                }
            });
            // Must run after both Yes/No listeners are set, because it uses performClick to paint
            // the stored or default choice.
            refreshData();

            if (_Functions.canShowBanner(mContext, "")) {
                LinearLayout banner = root.findViewById(R.id.banner_container);
                _Functions.showAdvertBanner(root, root.findViewById(R.id.layoutButtons), mContext, banner);
            }
            return root;
        }

        private void saveData() {
            // The form stays hidden until a reply arrives; each of the three outcomes below shows
            // it again.
            showProgress(true);
            StringRequest stringRequest;
            stringRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "writerecord.php", response -> {
                if (response.contains("success")) {
                    _Functions.getData(mContext);
                    Toasty.success(mContext, "Saved!", Toast.LENGTH_SHORT, true).show();
                    showProgress(false);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    // Only used when theMode is neither 2 nor 3; the default false leads to the
                    // step-11 inventory list rather than home.
                    boolean navigateHome = prefs.getBoolean("navigateHomeFrom11", false);
                    // go to 11 steps based on working or editing a record

                    if (theMode == 3) {
                        // Mode 3 goes to the title screen when the "show_legacy_layout" flag is
                        // set, otherwise to home.
                        Bundle bundle = new Bundle();
                        bundle.putInt("step", 11);
                        if (_Functions.getFlag(mContext, "show_legacy_layout")) {
                            Navigation.findNavController(root).navigate(R.id.action_global_titleScreen);
                        } else {
                            Navigation.findNavController(root).navigate(R.id.action_nightAdd_to_home);
                        }
                    } else if (theMode == 2) {
                        // editing a record then we go to the detail page
                        Bundle bundle = new Bundle();
                        bundle.putInt("recordID", recordID);
                        bundle.putInt("step", 11);
                        // Mode 2 goes to the detail page of the same recordID.
                        Navigation.findNavController(root).navigate(R.id.action_nightAdd_to_detail, bundle);
                    } else {
                        // working on a record - go to home or the 11 step list
                        if (!navigateHome) {
                            // navigate to 11 step list
                            Bundle bundle = new Bundle();
                            bundle.putInt("step", 11);
                            Navigation.findNavController(root).navigate(R.id.action_nightAdd_to_inventory_list, bundle);
                        } else {
                            // navigate to home screen
                            Navigation.findNavController(root).navigate(R.id.action_nightAdd_to_home);
                        }
                    }

                } else {
                    _Functions.toastyWarning(mContext);
                    Log.d(TAG, "onResponse: " + response);
                    showProgress(false);
                }


            }, error -> {

                _Functions.toastyWarning(mContext);
                Log.d(TAG, "onErrorResponse: " + error.toString());
                showProgress(false);
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley calls this while building the body, so answers are read from
                    // preferences at send time.
                    Map<String, String> params = new HashMap<String, String>();
                    // add all the steps we have
                    for (int i = 1; i <= totalQuestions; i++) {
                        // Keys are sw1..sw12 and ans1..ans12. A question never stored sends "No"
                        // for both; for example, an untouched question 5 gives sw5 = "No" and ans5
                        // = "No".
                        params.put("sw" + i, Objects.requireNonNull(preferences.getString("sw" + i, "No")));
                        params.put("ans" + i, Objects.requireNonNull(preferences.getString("desc" + i, "No")));
                    }
                    // we have everything so lets send it to the server
                    params.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
                    params.put("tstamp", _Functions.getTStamp());
                    params.put("thedate", theDate);
                    params.put("id", String.valueOf(recordID));
                    params.put("type", "2");
                    // Mode 3 is sent to the server as mode 1; any other mode is sent as it is, so
                    // 2 stays "2".
                    if (theMode == 3) {
                        params.put("mode", String.valueOf(1));
                    } else {
                        params.put("mode", String.valueOf(theMode));
                    }
                    Log.d(TAG, "getParams: " + params.toString());
                    params.put("serversecret", "SERVER_SECRET_PLACEHOLDER");
                    return params;
                }
            };


            // Instantiate the RequestQueue.
            RequestQueue queue = Volley.newRequestQueue(mContext);
            queue.addRequestFinishedListener(r -> queue.stop());
            // don't cache data
            stringRequest.setShouldCache(false);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
            queue.add(stringRequest);
        }

        /**
         * Shows or hides the progress spinner and the form.
         */
        private void showProgress(boolean show) {
            // The spinner is looked up on each call, and it swaps places with mFormView, which is
            // found once in onCreateView.
            SpinKitView spinner = root.findViewById(R.id.spin_kit);
            if (show) {
                spinner.setVisibility(View.VISIBLE);
                mFormView.setVisibility(View.GONE);
            } else {
                spinner.setVisibility(View.GONE);
                mFormView.setVisibility(View.VISIBLE);
            }
        }

        private void refreshData() {
            // load data from the stored variable
            mLoading = true;
            editor = preferences.edit();
            qNo = Objects.requireNonNull(getArguments()).getInt("qNo");
            // still needed for any navigation we might need to take
            recordID = Objects.requireNonNull(getArguments()).getInt("recordID");
            theMode = Objects.requireNonNull(getArguments()).getInt("theMode");
            if (theMode == 3) {
                EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_HIDE", "", new Bundle()));
            }
            tvQuestion.setText(mTitles.get(qNo - 1));
            // The total shown comes from _Functions.getNightTimeTotalQuestions(recordID), not from
            // totalQuestions.
            tvQuestionNo.setText(getString(R.string.question) + " " + qNo + " " + getString(R.string.of) + " " + _Functions.getNightTimeTotalQuestions(recordID));

            // need to get the latest data from the shared preferences
            String storedDescription = preferences.getString("desc" + qNo, "");
            // An empty stored description leaves the field's current text as it is.
            if (!storedDescription.equals("")) {
                tvDescription.setText(storedDescription);
            }
            // need to get the latest data from the shared preferences as a string
            // default will be an empty string
            swState = preferences.getString("sw" + qNo, "");
            // if nothing is stored yet, select a default based on the colour code
            if (swState.trim().length() == 0) {
                // colour code 1 defaults to no
                if (mColorCode[qNo - 1] == 1) {
                    // For example, unanswered question 1 has code 1, so No is clicked.
                    // performClick paints the colours (its updateData returns early), and the
                    // setSelected calls then fix the state.
                    layoutNo.performClick();
                    layoutNo.setSelected(true);
                    layoutYes.setSelected(false);

                } else {
                    // otherwise default to yes
                    layoutYes.performClick();
                    layoutYes.setSelected(true);
                    layoutNo.setSelected(false);

                }


            }
            // we need to do this for posting data properly once we have finished
            if (swState.equals(getString(R.string.yes))) {
                // Stored values are compared with the R.string.yes and R.string.no strings. The
                // opposite option is selected first, then performClick moves the selection to the
                // stored one and paints it. A value matching neither leaves the selection set
                // above.
                layoutNo.setSelected(true);
                layoutYes.setSelected(false);
                layoutYes.performClick();

            } else if (swState.equals(getString(R.string.no))) {
                layoutYes.setSelected(true);
                layoutNo.setSelected(false);
                layoutNo.performClick();
            }

            Log.d(TAG, "refreshData: qNo = " + qNo + " / swState = " + swState);
            // change titles and questions for first, last, and middle
            buttonPrevious.setText(getString(R.string.previous_and_chevron));
            buttonNext.setText(getString(R.string.next_and_chevron));
            layoutYes.setVisibility(View.VISIBLE);
            layoutNo.setVisibility(View.VISIBLE);
            // In this else-if order, question 1 only relabels Previous, question 8 only hides the
            // options, and question 12 only relabels Next as Save.
            if (qNo == 1) {
                buttonPrevious.setText(getString(R.string.cancel));
            } else if (qNo == 8) {

                // question 8 has no yes/no answer, so the options are hidden
                layoutYes.setVisibility(View.GONE);
                // Although hidden, question 8 still gets an "sw8" value: with code -1 an
                // unanswered question 8 was selected as Yes above, and that is what Next or
                // Previous stores.
                layoutNo.setVisibility(View.GONE);
            } else if (qNo == totalQuestions) {
                buttonNext.setText(getString(R.string.save));
            }
            // end of data load
            mLoading = false;
        }

        private void updateData() {
            // Skipped while refreshData runs.
            if (mLoading) return;
            editor = preferences.edit();
            // determine the state of yes no

            if (layoutYes.isSelected()) {
                // With neither option selected, swState keeps its last value, which refreshData
                // read from storage.
                swState = "Yes";
            } else if (layoutNo.isSelected()) {
                swState = "No";
            }


            // store the answer for this question number
            editor.putString("desc" + qNo, String.valueOf(tvDescription.getText()));
            editor.putString("sw" + qNo, swState);
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so the reads in saveData's getParams see the latest answer.
            editor.apply();
            Log.d(TAG, "updateData: qNo = " + qNo + " / swState = " + swState);

        }
    }
