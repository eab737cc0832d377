/*
 * Edits one note record, or for step 13 a bulleted gratitude list, that is loaded from and written
 * to a server over Volley POST requests. onCreateView reads the "step" and "theMode" arguments,
 * picks the table type and sets the length limit from the subscription flags. It then either
 * fetches the record through setData (mode 2) or starts a blank one titled with the current time.
 * Save, delete and share come from the toolbar icons, and save and share also come from EventBus
 * messages, so the fragment stays registered on the bus from onCreateView until onDestroyView. The
 * "has_not_saved_notes_data" flag is cleared on open and after a successful save, and is set again
 * by any edit made once the text has finished loading.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.ybq.android.spinkit.SpinKitView;

import es.dmoral.toasty.Toasty;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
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

public class NotesAddFragment extends Fragment implements View.OnFocusChangeListener {
    private View root;
    private Context mContext;
    private View mFormView;
    private TextView tvDescription;
    /**
     * recordID stays 0 unless setData reads one from the arguments. mTableType is 3 for step 14
     * and 4 for step 13, and otherwise keeps the default 0; it is sent as "type" in every request.
     */
    private int recordID = 0, mTableType;
    private int mStep;
    private int theMode; // 2 - Edit, anything else - New
    /**
     * Stays false until the initial text is in place, so text set while loading does not mark the
     * note as unsaved; if the load fails it never turns true.
     */
    private boolean dataLoadComplete = false;

    /**
     * Runs on the main thread because both handlers touch views. An "ADMOB"/"FINISHED" pair shares
     * the text, and any "SAVENOTES" message saves it whatever its action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.message.equals("ADMOB") && event.action.equals("FINISHED")) {
            share();
        } else if (event.message.equals("SAVENOTES")) {
            saveData();
        }
    }

    /**
     * Builds the share body from a header chosen by step ("Gratitude List" for 13, "Notes"
     * otherwise), a dashed rule, the current text and a fixed footer, and hands it to
     * MainActivity.share.
     */
    private void share() {
        String data = "Notes";
        if (mStep == 13) {
            data = "Gratitude List";
        }

        data += "\n----------\n\n" + tvDescription.getText();
        ((MainActivity) Objects.requireNonNull(getActivity())).share("12 Step Toolkit", data + "\n\n------------\n\n Sent by 12 Step Toolkit\n\nGoogle App: https://app-links.example/android\n\nApple App: https://app-links.example/ios");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_notes, container, false);
        mContext = root.getContext();

        // The guard keeps a recreated view from registering a second time; the matching unregister
        // is in onDestroyView.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // getArguments() must carry "step"; any step other than 13 or 14 leaves mTableType at 0.
        mStep = getArguments().getInt("step");

        if (mStep == 14) {
            mTableType = 3;
        } else if (mStep == 13) {
            mTableType = 4;
        }

        // Opening the screen starts from a saved state; the text watcher sets the flag again once
        // the user edits.
        _Functions.setFlag(mContext, "has_not_saved_notes_data", false);

        mFormView = root.findViewById(R.id.theform);

        tvDescription = root.findViewById(R.id.tvDescription);
        tvDescription.setOnFocusChangeListener(this);

        tvDescription.setOnEditorActionListener((v, actionId, event) -> false);

        if (mStep == 13) {
            // The first bullet is set before the watcher is attached, so it triggers neither a new
            // bullet nor the unsaved flag.
            tvDescription.setText("\u2022 ");
        }

        // In the gratitude list, a newline typed at the end starts a new bullet
        tvDescription.addTextChangedListener(new TextWatcher() {
                                                 // editing guards against re-entry, because s.replace
                                                 // in afterTextChanged fires this watcher again.
                                                 // start holds the offset of the change, or -1 when
                                                 // no bullet should be added.
                                                 boolean editing = false;
                                                 int start;

                                                 @Override
                                                 public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                 }

                                                 @Override
                                                 public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                     // Records a position only when the whole text now
                                                     // ends in a newline, so pressing Enter in the middle
                                                     // of the list adds no bullet.
                                                     if (mStep == 13) {
                                                         String cs = s.toString();
                                                         this.start = -1;
                                                         if (cs.length() > 0 && cs.charAt(cs.length() - 1) == '\n') {
                                                             this.start = start;
                                                         }
                                                     }
                                                 }

                                                 @Override
                                                 public void afterTextChanged(Editable s) {
                                                     // Replaces the single newline just typed with a
                                                     // newline plus a bullet. Pressing Enter after "•
                                                     // milk" gives start 6 and turns "• milk\n" into "•
                                                     // milk\n• ".
                                                     if (!editing && start >= 0 && mStep == 13) {
                                                         editing = true;
                                                         if (start < s.length()) {
                                                             s.replace(start, start + 1, "\n" + "\u2022 ");
                                                         }
                                                         editing = false;
                                                     }

                                                     // Changes made before dataLoadComplete, such as the
                                                     // setText in setData, leave the unsaved flag alone.
                                                     if (dataLoadComplete) {
                                                         _Functions.setFlag(mContext, "has_not_saved_notes_data", true);
                                                     }
                                                 }
                                             }
        );

        ImageView imageViewSave = root.findViewById(R.id.imageViewSave);
        ImageView imageViewShare = root.findViewById(R.id.imageViewShare);
        ImageView imageViewDelete = root.findViewById(R.id.imageViewDelete);

        imageViewShare.setOnClickListener(v -> {
            if (_Functions.getFlag(mContext, "subscribed") || _Functions.getFlag(mContext, "subscribed_other")) {
                share();
            } else {
                share();
            }
        });

        TextView textViewUpgrade = root.findViewById(R.id.textViewUpgrade);

        // Subscribers, by either flag, get a 2000-character limit and no upgrade banner; everyone
        // else gets 200 characters and sees the banner.
        if (_Functions.getFlag(mContext, "subscribed") || _Functions.getFlag(mContext, "subscribed_other")) {
            textViewUpgrade.setVisibility(View.GONE);

            int MAX_LENGTH = 2000;
            tvDescription.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(MAX_LENGTH)
            });

        } else {
            textViewUpgrade.setVisibility(View.VISIBLE);

            int MAX_LENGTH = 200;
            tvDescription.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(MAX_LENGTH)
            });
        }

        theMode = getArguments().getInt("theMode");
        // Mode 2 loads an existing record and defers the toolbar and form until the reply arrives.
        // Any other mode is a new record with recordID 0 that is ready at once, titled with the
        // current time.
        if (theMode == 2) {
            setData();
        } else {
            dataLoadComplete = true;
            setupToolbar(_Functions.getCurrentTimeStampString());
            showProgress(false);
        }

        imageViewSave.setOnClickListener(v -> saveData());

        imageViewDelete.setOnClickListener(v -> showDeleteConfirmation());

        // The tip checks only "subscribed", so a user who has only "subscribed_other" still sees
        // it.
        if (!_Functions.getFlag(mContext, "subscribed")) {
            _Functions.showTip(mContext, imageViewShare, "You can share from here after watch an advert, this helps us " +
                    "keep going");
        }

        return root;
    }

    /**
     * Only the positive button acts; "No" simply dismisses the dialog.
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
                .maxIconSize(50).show();
    }

    @Override
    public void onFocusChange(View view, boolean focus) {

    }

    /**
     * Posts the record id, table type and server secret to deleterecord.php. A reply containing
     * "success" navigates back, while any other reply or a network error shows a warning and
     * restores the form.
     */
    private void deleteRecord() {
        showProgress(true);
        String url = AppConfig.getInstance().baseUrl + "deleterecord.php";
        StringRequest sr = new StringRequest(Request.Method.POST,
                url, response -> {
            if (response.contains("success")) {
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
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", String.valueOf(recordID));
                params.put("serversecret", "SERVER_SECRET_PLACEHOLDER");
                params.put("type", String.valueOf(mTableType));
                return params;
            }
        };

        // Each request gets its own queue, which the finished listener stops once the request
        // completes. The retry policy gives a 5 second timeout and one retry; Volley adds timeout
        // times multiplier, so with a multiplier of 1 the retry waits 10 seconds.
        RequestQueue queue = Volley.newRequestQueue(mContext);
        queue.addRequestFinishedListener(r -> queue.stop());
        sr.setShouldCache(false);
        sr.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1f));
        queue.add(sr);
    }

    /**
     * Posts a "BOTTOM_NAV_HIDE" event on the bus and installs this fragment's toolbar as the
     * action bar with a coal-tinted up arrow. It then shows the title and the action buttons.
     */
    private void setupToolbar(String toolbarTitle) {
        TextView textViewTitleToolBarLight;
        textViewTitleToolBarLight = root.findViewById(R.id.textViewTitleToolBarLight);

        EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_HIDE", "", new Bundle()));
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setTitle("");

        textViewTitleToolBarLight.setText("");

        // Failures while installing the toolbar are only printed, so the title and action buttons
        // are still shown.
        try {
            ((MainActivity) Objects.requireNonNull(getActivity())).setSupportActionBar(toolbar);
            Objects.requireNonNull(((MainActivity) Objects.requireNonNull(getActivity())).getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            Objects.requireNonNull(toolbar.getNavigationIcon()).setColorFilter(getResources().getColor(R.color.coal), PorterDuff.Mode.SRC_ATOP);

        } catch (Exception e) {
            e.printStackTrace();
        }

        textViewTitleToolBarLight.setText(toolbarTitle);

        RelativeLayout layoutActionButtons = root.findViewById(R.id.layoutActionButtons);

        layoutActionButtons.setVisibility(View.VISIBLE);

    }

    /**
     * Swaps the spinner and the form so that exactly one of them is visible.
     */
    private void showProgress(final boolean show) {
        SpinKitView mProgressView = root.findViewById(R.id.spin_kit);

        if (show) {
            mProgressView.setVisibility(View.VISIBLE);
            mFormView.setVisibility(View.GONE);
        } else {
            mProgressView.setVisibility(View.GONE);
            mFormView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the text with the account id, timestamp, record id, type and mode to writerecord.php.
     * Volley calls getParams when it sends the request, so the text is read at that moment. On
     * success the unsaved flag is cleared, _Functions.getData is called and the screen navigates
     * back; on failure a warning is shown and the form returns.
     */
    private void saveData() {
        showProgress(true);
        tvDescription.clearFocus();

        String url = AppConfig.getInstance().baseUrl + "writerecord.php";
        StringRequest sr = new StringRequest(Request.Method.POST,
                url, response -> {
            if (response.contains("success")) {
                _Functions.setFlag(mContext, "has_not_saved_notes_data", false);
                _Functions.getData(mContext);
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
                params.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
                params.put("description", String.valueOf(tvDescription.getText()));
                params.put("tstamp", _Functions.getTStamp());
                params.put("id", String.valueOf(recordID));
                params.put("type", String.valueOf(mTableType));
                params.put("mode", String.valueOf(theMode));
                params.put("serversecret", "SERVER_SECRET_PLACEHOLDER");
                return params;
            }
        };

        RequestQueue queue = Volley.newRequestQueue(mContext);
        queue.addRequestFinishedListener(r -> queue.stop());
        sr.setShouldCache(false);
        sr.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1f));
        queue.add(sr);
    }

    /**
     * Fetches the record named by the "recordID" argument from getrecorddetail.php and fills the
     * title and text from the first object of the JSON array reply.
     */
    private void setData() {
        showProgress(true);

        recordID = getArguments().getInt("recordID");

        String url = AppConfig.getInstance().baseUrl + "getrecorddetail.php";
        StringRequest sr = new StringRequest(Request.Method.POST,
                url, response -> {

            // A reply of five characters or fewer is treated as no record: a warning is shown, the
            // form stays empty and dataLoadComplete stays false.
            if (response.length() > 5) {
                try {
                    JSONArray jsonarray = new JSONArray(response);
                    JSONObject jsonobject = jsonarray.getJSONObject(0);

                    String tstamp = jsonobject.getString("tstamp");

                    // An empty "tstamp" falls back to the raw "timestamp" field as the title;
                    // otherwise tstamp is formatted by _Functions.getTimeStampString.
                    if (tstamp.isEmpty()) {
                        setupToolbar(jsonobject.getString("timestamp"));
                    } else {
                        setupToolbar(_Functions.getTimeStampString(tstamp));
                    }

                    String description = jsonobject.getString("description");

                    // Re-encodes the description's characters as Windows-1252 bytes and decodes
                    // those bytes as UTF-8. For example, "Ã©" becomes bytes C3 A9 and reads back
                    // as "é".
                    tvDescription.setText(new String(description.getBytes("Windows-1252"), StandardCharsets.UTF_8));

                    tvDescription.clearFocus();

                    // Set only after setText, so the watcher's call for the loaded text does not
                    // raise the unsaved flag.
                    dataLoadComplete = true;

                    showProgress(false);

                } catch (JSONException e) {
                    // A malformed reply shows the form, but dataLoadComplete stays false, so later
                    // edits do not set the unsaved flag.
                    showProgress(false);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                _Functions.toastyWarning(mContext);
                showProgress(false);
            }

        }, error -> {
            // A network error leaves the screen altogether rather than showing an empty form.
            _Functions.toastyWarning(mContext);
            Navigation.findNavController(root).navigateUp();

        }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", String.valueOf(recordID));
                params.put("serversecret", "SERVER_SECRET_PLACEHOLDER");
                params.put("type", String.valueOf(mTableType));
                return params;
            }
        };

        RequestQueue queue = Volley.newRequestQueue(mContext);
        queue.addRequestFinishedListener(r -> queue.stop());
        sr.setShouldCache(false);
        sr.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1f));
        queue.add(sr);
    }

    /**
     * Unregistering here stops bus events from reaching views that are being destroyed.
     */
    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
}
