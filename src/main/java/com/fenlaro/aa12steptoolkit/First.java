/*
 * Runs at launch and decides where the app goes next. It first records the launch count and time,
 * turns on two notification flags when their preference keys are missing, and runs either
 * first-run or repeat-launch setup. It then takes one of four routes: onboarding for early
 * launches, an upgrade screen, a fetch of the account's stored values, or straight on. Each route,
 * including every failure branch of the fetch, ends by calling startNextAction. That method opens
 * the PIN screen or MainActivity in a fresh task.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import network.AppConfig;

public class First extends AppCompatActivity {

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = First.this;

        _Functions.addToLaunchCount(First.this);

        // If either preference key is absent, both flags are set on together.
        if (!PreferenceManager.getDefaultSharedPreferences(mContext).contains("notification6_12StepToolkit") ||
                !PreferenceManager.getDefaultSharedPreferences(mContext).contains("notification7_12StepToolkit")) {
            com.fenlaro.aa12steptoolkit._Functions.setFlag(mContext, "notification6", true);
            com.fenlaro.aa12steptoolkit._Functions.setFlag(mContext, "notification7", true);
        }

        _Functions.setKeyDataLong(mContext, "launch_time", System.currentTimeMillis());

        // Hide the Title Bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_first);

        _Functions.setCurrentRecord(mContext, 0, 0);

        // The first_run flag chooses between one-time setup and the routine run for later
        // launches.
        if (!com.fenlaro.aa12steptoolkit._Functions.getFlag(mContext, "first_run")) {
            com.fenlaro.aa12steptoolkit._Functions.firstRun(mContext);
        } else {
            com.fenlaro.aa12steptoolkit._Functions.runAfter(mContext);
        }

        // Onboarding shows only while its flag is unset and launch_count is below 3. With a count
        // of 2 it shows, and at 3 it is skipped even if the flag was never set. Request code 1112
        // matches the check in onActivityResult.
        if (!com.fenlaro.aa12steptoolkit._Functions.getFlag(mContext, "onboarding") &&
                com.fenlaro.aa12steptoolkit._Functions.getKeyDataInt(mContext, "launch_count") < 3) {
            startActivityForResult(new Intent(First.this, OnBoardingActivity.class), 1112);
        } else {
            // The upgrade screen replaces the layout, and the flag is cleared at once so the next
            // launch skips this screen. The return stops the account fetch below, so moving on
            // waits for the Continue button.
            if (com.fenlaro.aa12steptoolkit._Functions.getFlag(mContext, "onupgrade")) {
                setContentView(R.layout.activity_first_on_upgrade);
                _Functions.checkFCMToken(mContext, true);
                _Functions.getData(mContext);
                Button buttonContinue = findViewById(R.id.buttonContinue);
                buttonContinue.setOnClickListener(view -> {
                    startNextAction();
                });
                com.fenlaro.aa12steptoolkit._Functions.setFlag(mContext, "onupgrade", false);

                return;
            }

            // Only an account ID above 0 triggers the fetch. Otherwise the app goes straight on.
            if (_Functions.getAccountID(mContext) > 0) {
                com.fenlaro.aa12steptoolkit._Functions.checkFCMToken(mContext, true);
                getData();

            } else {
                startNextAction();
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result code, including a cancelled onboarding, moves on.
        if (requestCode == 1112) {
            startNextAction();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts the account and sponsor IDs and stores each key of the first returned object in local
     * preferences.
     */
    private void getData() {

        @SuppressWarnings("unchecked")
        final StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, AppConfig.getInstance().baseUrl + "getcounts.php", response -> {
            // A reply of 5 characters or fewer is treated as no data. The app warns and goes on.
            if (response.length() > 5) {
                try {
                    // Only the first element of the returned array is read.
                    JSONArray jArray = new JSONArray(response);
                    JSONObject json = jArray.getJSONObject(0);
                    JSONArray jsonArray;
                    int i = 0;

                    // Walks every key of the first object. The do-while reads index 0 before
                    // checking the length, so an object with no keys throws (names() is null).
                    do  {
                        String key;
                        String value;

                        jsonArray = json.names();
                        Objects.requireNonNull(jsonArray);
                        key = jsonArray.getString(i);
                        jsonArray = json.names();
                        Objects.requireNonNull(jsonArray);
                        value = String.valueOf(json.get(jsonArray.getString(i)));
                        // Matching uses contains, and sponsor_online is tested before sponsorid. A
                        // null value becomes 0, and a non-numeric value throws
                        // NumberFormatException into the catch. In that case the keys after it are
                        // not stored.
                        if (key.contains("sponsor_online")) {
                            if (value.contains("null")) value = "0";
                            com.fenlaro.aa12steptoolkit._Functions.setKeyDataInt(mContext, "sponsor_online", Integer.parseInt(value));

                        } else if (key.contains("sponsorid")) {
                            if (value.contains("null")) value = "0";
                            com.fenlaro.aa12steptoolkit._Functions.setKeyDataInt(mContext, "sponsorid", Integer.parseInt(value));

                        } else if (key.equals("icon")) {
                            com.fenlaro.aa12steptoolkit._Functions.putIcon(mContext, Integer.parseInt(value));

                        } else if (key.equals("id")) {
                            // the record id is not stored locally

                        } else {
                            // String.valueOf turns a JSON null into the text null, which is stored
                            // as an empty string.
                            if (value.contains("null")) value = "";
                            com.fenlaro.aa12steptoolkit._Functions.setKeyData(mContext, key, value);
                        }

                        i++;

                    } while (i < jsonArray.length());

                    // This runs only after every key has been stored.
                    startNextAction();

                } catch (JSONException | NullPointerException | NumberFormatException e) {
                    com.fenlaro.aa12steptoolkit._Functions.toastyWarning(mContext);
                    startNextAction();
                    FirebaseCrashlytics.getInstance().log("Checkpoint 111");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            } else {
                com.fenlaro.aa12steptoolkit._Functions.toastyWarning(mContext);
                startNextAction();
                FirebaseCrashlytics.getInstance().log("Checkpoint 222 - no response");
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException());
            }

        }, error -> {
            com.fenlaro.aa12steptoolkit._Functions.toastyWarning(mContext);
            startNextAction();
            FirebaseCrashlytics.getInstance().log("Checkpoint 333");
            FirebaseCrashlytics.getInstance().recordException(error);
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
                params.put("serversecret", "YOUR_SERVER_SECRET");
                params.put("sponsorid", String.valueOf(com.fenlaro.aa12steptoolkit._Functions.getKeyDataInt(mContext, "sponsorid")));
                params.put("type", "1");
                return params;
            }
        };

        // A new queue is made for each call, and nothing here stops it.
        RequestQueue requestQueue = Volley.newRequestQueue(mContext);
        stringRequest.setShouldCache(false);
        // 5000 ms timeout with one retry at the same timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        requestQueue.add(stringRequest);

    }

    private void startNextAction() {
        // The server settings, IP address and device type updates run on every route out of this
        // activity.
        com.fenlaro.aa12steptoolkit._Functions.getServerSettings(mContext);

        com.fenlaro.aa12steptoolkit._Functions.updateIPAddress(mContext);
        com.fenlaro.aa12steptoolkit._Functions.updateDeviceType(mContext);

        Intent intent;
        // A stored PIN of exactly 4 characters opens PinActivity with action 5. An empty or longer
        // PIN goes to MainActivity.
        if (com.fenlaro.aa12steptoolkit._Functions.getKeyData(mContext, "PIN").length() == 4) {
            intent = new Intent(mContext, PinActivity.class);
            intent.putExtra("action", 5);

        } else {
            intent = new Intent(First.this, MainActivity.class);
            if (getIntent().getExtras() != null) {
                Bundle extras = getIntent().getExtras();

                if (extras != null) {
                    // Each extra is forwarded as value.toString(), so MainActivity receives every
                    // launch extra as a String. A null extra value throws NullPointerException
                    // here.
                    for (String key : extras.keySet()) {
                        Object value = extras.get(key);
                        Objects.requireNonNull(value);
                        intent.putExtra(key, value.toString());
                    }
                }
            }
        }

        // NEW_TASK with CLEAR_TASK removes this activity and anything under it, so Back does not
        // return to the launch screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

    }


}
