/*
 * Builds and submits the form for one amends record. onCreateView wires the views and listeners,
 * then reads "theMode" from the arguments. For mode 2 it calls setData, which posts the record id
 * to getrecorddetail.php and fills the fields, checkbox and date from the first element of the
 * returned JSON array; any other mode just shows the form. The save button checks that the first
 * two fields are filled and calls saveData, which posts every field with the same mode and id to
 * writerecord.php and leaves the screen on a reply containing "success". The picker and the loader
 * share mMonth, mDate and mYear, so the picker opens on the stored day.
 */
package com.fenlaro.aa12steptoolkit;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.ybq.android.spinkit.SpinKitView;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import network.AppConfig;

/**
 * Form for adding or editing one amends record (steps 8 and 9): to whom, the cause, notes, and
 * whether and when the amends were made. "theMode" 2 loads the record named by "recordID" first;
 * the save sends the same mode to writerecord.php.
 */
public class AmendsAddFragment extends Fragment {
    /**
     * The inflated layout; showProgress and setupToolbar look their views up in it, so
     * onCreateView sets it before calling either.
     */
    private View root;
    private View mFormView;
    private Context mContext;
    private TextView tvTitle, tvFor, tvNotes, textViewAmendsDate, textViewAmendsDateHint;
    private CheckBox checkBoxDone;
    private int theMode; // 2 - Edit, anything else - New
    /**
     * Stays 0 for a new record, and is sent as "id" on save in both modes.
     */
    private int recordID = 0;
    /**
     * 1 while the checkbox is ticked, else 0; only the checkbox listener changes it, including
     * when setData ticks the box.
     */
    private int amendsDone = 0;
    /**
     * mMonth is 0-based, as Calendar and DatePicker use it; all three at 0 means no date has been
     * picked or loaded, since a real day of month is never 0.
     */
    private int mMonth = 0, mDate = 0, mYear = 0;
    /**
     * The day the amends were made as day-month-year without padding, or "" when none is set.
     */
    private String theDate = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_amends_add, container, false);
        mContext = root.getContext();

        mFormView = root.findViewById(R.id.theform);
        tvTitle = root.findViewById(R.id.amendstitle);
        tvFor = root.findViewById(R.id.amendsfor);
        tvNotes = root.findViewById(R.id.amendsnotes);
        checkBoxDone = root.findViewById(R.id.checkBoxAmendsDone);
        textViewAmendsDate = root.findViewById(R.id.textViewAmendsDate);
        textViewAmendsDateHint = root.findViewById(R.id.textViewAmendsDateHint);

        setupToolbar(getString(R.string.amends_title));

        // This also runs when setData calls setChecked, which is how a loaded record's amendsDone
        // and date visibility are restored; unticking hides the date but keeps theDate, which
        // saveData then leaves out.
        checkBoxDone.setOnCheckedChangeListener((buttonView, isChecked) -> {
            amendsDone = isChecked ? 1 : 0;
            textViewAmendsDate.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            textViewAmendsDateHint.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });

        textViewAmendsDate.setOnClickListener(view -> {
            // No date picked or loaded yet, so the picker opens on today.
            if (mMonth == 0 && mDate == 0 && mYear == 0) {
                Calendar current = Calendar.getInstance();
                mYear = current.get(Calendar.YEAR);
                mMonth = current.get(Calendar.MONTH);
                mDate = current.get(Calendar.DAY_OF_MONTH);
            }
            DatePickerDialog dialog = new DatePickerDialog(mContext, (datePicker, year, month, day) -> {
                // month arrives 0-based, so picking 5 March 2024 gives month 2 and stores
                // "5-3-2024"; the three fields keep the pick so the next opening starts on it.
                theDate = day + "-" + (month + 1) + "-" + year;
                textViewAmendsDate.setText(_Functions.getFormattedDate(theDate));
                mMonth = month;
                mDate = day;
                mYear = year;
            }, mYear, mMonth, mDate);
            // Amends cannot be made in the future.
            dialog.getDatePicker().setMaxDate(new Date().getTime());
            dialog.show();
        });

        // Errors left from an earlier tap are cleared, then the checks run in order and stop at
        // the first empty field, which gets the error and the focus.
        root.findViewById(R.id.butSaveAmends).setOnClickListener(view -> {
            tvTitle.setError(null);
            tvFor.setError(null);
            if (TextUtils.isEmpty(tvTitle.getText())) {
                tvTitle.setError("Please say to whom you owe amends");
                tvTitle.requestFocus();
            } else if (TextUtils.isEmpty(tvFor.getText())) {
                tvFor.setError("'The cause' is required");
                tvFor.requestFocus();
            } else {
                saveData();
            }
        });

        // requireNonNull throws when the fragment is opened without arguments; a missing "theMode"
        // reads as 0 and so means a new record.
        theMode = Objects.requireNonNull(getArguments()).getInt("theMode");
        if (theMode == 2) {
            recordID = getArguments().getInt("recordID");
            setData();
        } else {
            showProgress(false);
        }
        return root;
    }

    /**
     * Swaps the spinner and the form so that only one is visible; called with true before each
     * request and with false once a reply lets the user work with the form again.
     */
    private void showProgress(boolean show) {
        SpinKitView spinKitView = root.findViewById(R.id.spin_kit);
        spinKitView.setVisibility(show ? View.VISIBLE : View.GONE);
        mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void saveData() {
        showProgress(true);
        StringRequest request = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "writerecord.php",
                response -> {
                    // Any reply containing "success" counts as saved; any other reply, or a
                    // network error, warns and shows the form again with its input intact.
                    if (response.contains("success")) {
                        Toasty.success(mContext, "Saved!", Toast.LENGTH_SHORT, true).show();
                        Navigation.findNavController(root).navigateUp();
                        _Functions.getData(mContext);
                    } else {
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
                params.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
                params.put("amendstitle", tvTitle.getText().toString());
                params.put("amendsfor", tvFor.getText().toString());
                params.put("amendsnotes", tvNotes.getText().toString());
                params.put("amendsdone", String.valueOf(amendsDone));
                // The date is sent only for amends marked done, so a record saved unticked gets an
                // empty date even if one was picked earlier.
                params.put("amendsdate", amendsDone == 1 ? theDate : "");
                params.put("tstamp", _Functions.getTStamp());
                params.put("id", String.valueOf(recordID));
                params.put("type", "5");
                params.put("mode", String.valueOf(theMode));
                params.put("serversecret", "SERVER_SECRET_PLACEHOLDER");
                return params;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(mContext);
        request.setShouldCache(false);
        // A 5000 ms timeout per attempt, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    private void setData() {
        showProgress(true);
        StringRequest request = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "getrecorddetail.php",
                response -> {
                    // Replies of five characters or fewer, such as the empty JSON array "[]", are
                    // treated as no record: the user gets a warning and an empty form.
                    if (response.length() > 5) {
                        try {
                            JSONObject json = new JSONArray(response).getJSONObject(0);
                            // getBytes("Windows-1252") turns each character back into one byte and
                            // those bytes are decoded as UTF-8, so text whose UTF-8 bytes were
                            // read as Windows-1252 shows as written; the cause and the notes get
                            // the same treatment.
                            String title = new String(json.getString("amendstitle").getBytes("Windows-1252"), StandardCharsets.UTF_8);
                            // The toolbar then shows the record's title in place of the screen
                            // name.
                            setupToolbar(title);
                            tvTitle.setText(title);
                            tvFor.setText(new String(json.getString("amendsfor").getBytes("Windows-1252"), StandardCharsets.UTF_8));
                            tvNotes.setText(new String(json.getString("amendsnotes").getBytes("Windows-1252"), StandardCharsets.UTF_8));
                            checkBoxDone.setChecked(Integer.parseInt(json.getString("amendsdone")) == 1);
                            String date = json.getString("amendsdate");
                            // Shorter values, such as an empty string, leave the date unset; the
                            // shortest full date, as "1-1-2024", has 8 characters.
                            if (date.length() > 6) {
                                Calendar cal = Calendar.getInstance();
                                // When parsing, SimpleDateFormat ignores the count of pattern
                                // letters for numbers, so the unpadded "5-3-2024" parses like
                                // "05-03-2024"; the string itself is kept as theDate for the next
                                // save.
                                cal.setTime(Objects.requireNonNull(new SimpleDateFormat("dd-MM-yyyy").parse(date)));
                                theDate = date;
                                mYear = cal.get(Calendar.YEAR);
                                mMonth = cal.get(Calendar.MONTH);
                                mDate = cal.get(Calendar.DAY_OF_MONTH);
                                textViewAmendsDate.setText(_Functions.getFormattedDate(date));
                            }
                            showProgress(false);
                        } catch (JSONException | ParseException e) {
                            showProgress(false);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        _Functions.toastyWarning(mContext);
                        showProgress(false);
                    }
                },
                error -> {
                    _Functions.toastyWarning(mContext);
                    // A network failure while loading leaves the screen after the warning, rather
                    // than showing an empty form.
                    Navigation.findNavController(root).navigateUp();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", String.valueOf(recordID));
                params.put("serversecret", "SERVER_SECRET_PLACEHOLDER");
                params.put("type", "7");
                return params;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(mContext);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Called once with the screen name and again with the loaded title. Each call hides the bottom
     * navigation through MainActivity's event handler, makes this layout's toolbar the activity's
     * action bar with a coal-tinted up arrow, and shows the title in a separate text view while
     * the toolbar's own title stays blank; the cast requires MainActivity as the host.
     */
    private void setupToolbar(String title) {
        TextView textViewTitleToolBarLight = root.findViewById(R.id.textViewTitleToolBarLight);
        EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_HIDE", "", new Bundle()));
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((MainActivity) Objects.requireNonNull(getActivity())).setSupportActionBar(toolbar);
        Objects.requireNonNull(((MainActivity) getActivity()).getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(toolbar.getNavigationIcon()).setColorFilter(getResources().getColor(R.color.coal), PorterDuff.Mode.SRC_ATOP);
        textViewTitleToolBarLight.setText(title);
    }
}
