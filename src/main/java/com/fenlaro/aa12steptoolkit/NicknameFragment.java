/*
 * Lets the user change their nickname. The text field starts with the locally stored "nickname"
 * value, and both the go image and the cancel button run validateForm. A non-empty value is posted
 * to writerecord.php through Volley. Only a reply containing "success" writes the new value back
 * to local storage and closes the screen with navigateUp; any other reply or a network error shows
 * a warning and leaves the screen open.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import network.AppConfig;

public class NicknameFragment extends Fragment {
        private static final String TAG = "NicknameFragment";
        private View root;
        private Context mContext;
        private EditText editText;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // root is kept in a field because setupToolbar and the Volley callbacks in saveData
            // look up views and the NavController from it after this method has returned.
            root = inflater.inflate(R.layout.fragment_nickname, container, false);
            mContext = root.getContext();
            setupToolbar();
            Button buttonCancel = root.findViewById(R.id.buttonCancel);
            ImageView go = root.findViewById(R.id.imageViewGo);
            editText = root.findViewById(R.id.editText);
            buttonCancel.setOnClickListener(view -> {
                if (_Functions.doubleClicked(mContext)) return;
                validateForm();
            });
            // set the value
            editText.setText(_Functions.getKeyData(mContext, "nickname"));
            // listen to typed text
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            go.setOnClickListener(view -> {
                if (_Functions.doubleClicked(mContext)) return;
                validateForm();
            });
            return root;
        }

        private void validateForm() {
            // Only a zero-length value is rejected; the text is not trimmed, so a name made only
            // of spaces goes on to saveData.
            if (editText.getText().toString().isEmpty()) {
                Toasty.warning(mContext, "Nickname cannot be empty").show();
            } else {
                saveData();
            }
        }

        private void setupToolbar() {
            TextView toolbarTitle = root.findViewById(R.id.textViewTitleToolBarLight);
            EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_HIDE", "", new Bundle()));
            Toolbar toolbar = root.findViewById(R.id.toolbar);
            toolbar.setTitle("");
            // The host must be a MainActivity with this fragment attached; otherwise the cast
            // throws ClassCastException or requireNonNull throws NullPointerException.
            Objects.requireNonNull(((MainActivity) getActivity())).setSupportActionBar(toolbar);
            Objects.requireNonNull(((MainActivity) getActivity()).getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            toolbarTitle.setText("");
            // This must follow setDisplayHomeAsUpEnabled(true), which gives the toolbar the
            // navigation icon tinted here; without it getNavigationIcon() returns null and
            // requireNonNull throws.
            Objects.requireNonNull(toolbar.getNavigationIcon()).setColorFilter(
                    getResources().getColor(R.color.coal), PorterDuff.Mode.SRC_ATOP);
        }

        private void saveData() {
            StringRequest stringRequest;
            stringRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "writerecord.php", response -> {
                // Any reply body that contains "success" anywhere counts as accepted.
                if (response.contains("success")) {
                    // Local storage changes only after the server accepts, so a failed post leaves
                    // the stored nickname as it was.
                    _Functions.setKeyData(mContext, "nickname", editText.getText().toString());
                    try {
                        // findNavController throws IllegalStateException when root has no
                        // NavController; the catch records it to Crashlytics rather than letting
                        // it escape the Volley callback.
                        Navigation.findNavController(root).navigateUp();
                    } catch (Exception e) {
                        // if for some reason the navController can't be found, log it here.
                        FirebaseCrashlytics.getInstance().log("NicknameFragment IllegalStateException " + e.toString());
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                } else {
                    _Functions.toastyWarning(mContext);
                }


            }, error -> {

                _Functions.toastyWarning(mContext);

            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley calls this while building the POST body, so the nickname is read from
                    // editText at send time, not when saveData was called.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("serversecret", "SERVER_SECRET_PLACEHOLDER");
                    params.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
                    params.put("nickname", editText.getText().toString());
                    params.put("type", "99");
                    return params;
                }
            };


            // Instantiate the RequestQueue.
            RequestQueue queue = Volley.newRequestQueue(mContext);
            // Each save creates its own queue; stopping it once its single request finishes lets
            // the queue's dispatcher threads end instead of idling.
            queue.addRequestFinishedListener(r -> queue.stop());
            // don't cache data
            stringRequest.setShouldCache(false);
            // The first attempt gets 5000 ms and there is one retry. Volley adds timeout ×
            // multiplier for each retry, so with 1.0 the retry waits 10000 ms.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
            queue.add(stringRequest);
        }
    }
