/*
 * Shows another member's recovery profile and lets the current user send that member a sponsorship
 * request. onCreateView wires the views, registers with EventBus and calls getData. getData posts
 * to the record-detail endpoint, fills the avatar, nickname, sobriety date and profile fields from
 * the first object of the returned JSON array, then shows either an explanatory message or the
 * send button. Pressing the button either asks for phone verification first or calls addSponsor,
 * which posts the request and navigates to the sponsorship screen. A "SPONSORSHIP" event reloads
 * the profile while the view exists.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dmoral.toasty.Toasty;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import network.AppConfig;

public class ProfilesDetailFragment extends Fragment {

    private Context mContext;
    private View root;
    /**
     * Id of the profile being shown, taken from the "accountid" argument. It is distinct from the
     * signed-in user's own id returned by _Functions.getAccountID.
     */
    private int accountid = 0;
    /**
     * Display name after re-decoding, or the encoded account id when the server sends a blank one.
     * It is reused in the status messages.
     */
    private String nickname = "";
    private Button buttonSendRequest;
    private TextView tvInfo;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_profile_detail, container, false);
        mContext = root.getContext();

        // EventBus throws on a second registration of the same subscriber, and each registration
        // is undone only in onDestroyView. The guard therefore keeps a recreated view from
        // failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        tvInfo = root.findViewById(R.id.tvInfo);
        buttonSendRequest = root.findViewById(R.id.buttonSendRequest);
        _Functions.setupExtraLightToolbar(root, getActivity(),"Profile");

        // The spinner covers the scroll view until a response has been parsed.
        showSpinKit(true);

        // Precondition: the arguments bundle must be present and carry an int "accountid".
        accountid = getArguments().getInt("accountid");
        buttonSendRequest.setOnClickListener(view -> {
            // A stored phone number counts as verified identity. With none, the dialog offers
            // navigation to the OTP screen and no request is sent.
            if(_Functions.getKeyData(mContext,"phonenumber").isEmpty()) {
                new MaterialDialog.Builder(mContext)
                        .title("Verify Your Identity")
                        .content("Sponsorship is a sensitive issue and we need to verify your identity by authenticating your phone number.\n\nYou can do it later if you wish from Settings->My Profile.\n\nWould you like to to do this now?")
                        .backgroundColor(Color.WHITE)
                        .contentColor(getResources().getColor(R.color.coal))
                        .positiveColor(getResources().getColor(R.color.PastelRed))
                        .negativeColor(getResources().getColor(R.color.coal))
                        .positiveText("Yes")
                        .negativeText("No")
                        .onPositive((dialog, which) -> Navigation.findNavController(root).navigate(R.id.action_global_otp))
                        .icon(getResources().getDrawable(R.drawable.v_alert))
                        .maxIconSize(50)
                        .show();
            } else {
                addSponsor();
            }
        });

        getData();

        // The banner container and scroll view are handed to _Functions.showAdvertBanner only when
        // canShowBanner allows an advert.
        if(_Functions.canShowBanner(mContext,"")){
            LinearLayout layoutBannerContainer = root.findViewById(R.id.banner_container);
            View scrollView = root.findViewById(R.id.scrollView);
            _Functions.showAdvertBanner(root,scrollView, mContext, layoutBannerContainer);
        }

        return root;
    }

    /**
     * Delivered on the main thread, so getData's follow-up work runs there too. Any other message
     * string is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if(event.message.equals("SPONSORSHIP"))
            getData();
    }

    /**
     * Sends request type 51 with the viewed profile id and the viewer's own id. The reply must be
     * a JSON array whose first element carries both the profile and the relationship fields.
     */
    private void getData() {
        StringRequest postRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "getrecorddetail.php",
                response -> {
                    // Replies of five characters or fewer are treated as failures and only raise a
                    // warning toast.
                    if (response.length() > 5) {
                        try {

                            JSONArray jsonArray = new JSONArray(response);
                            JSONObject jsonObject = jsonArray.getJSONObject(0);

                            int icon = jsonObject.getInt("icon");
                            // The numeric icon id from the server is mapped to a drawable
                            // resource, which is then shown rounded.
                            int iconRes = _Functions.getDPIconFromID(mContext, icon);

                            ((ImageView) root.findViewById(R.id.imageViewDP)).setImageDrawable(_Functions.getRoundedIcon(mContext, iconRes, true, true));

                            TextView tvDate = root.findViewById(R.id.tvSobrietyDate);
                            TextView tvNickName = root.findViewById(R.id.tvNickName);
                            nickname = jsonObject.getString("nickname");

                            // The string's Windows-1252 bytes are re-read as UTF-8. The charset
                            // lookup by name is what can raise the UnsupportedEncodingException
                            // caught below.
                            nickname = new String(nickname.getBytes ("Windows-1252"), StandardCharsets.UTF_8);

                            if (nickname.trim().isEmpty()) {
                                // if user has no nickname
                                nickname = _Functions.encodeID(mContext, accountid);
                            }

                            tvNickName.setText(nickname);

                            // A sobriety date shorter than eight characters, including an empty
                            // one, is shown as not set.
                            if (jsonObject.getString("sobrietydate").length() >= 8) {
                                tvDate.setText(_Functions.getFormattedDate(jsonObject.getString("sobrietydate")));
                            } else {
                                tvDate.setText(getResources().getString(R.string.not_set));
                            }
                            // The three calls with an array id treat the value as an index into
                            // that string array. Country and about are shown as sent.
                            setTextViewData(root.findViewById(R.id.tvAge), jsonObject.getString("age"), R.array.age);
                            setTextViewData(root.findViewById(R.id.tvGender), jsonObject.getString("gender"), R.array.gender);
                            setTextViewData(root.findViewById(R.id.tvProfession), jsonObject.getString("profession"), R.array.profession);
                            setTextViewData(root.findViewById(R.id.tvCountry), jsonObject.getString("country"));
                            setTextViewData(root.findViewById(R.id.tvAbout), jsonObject.getString("about"));

                            //Profile Name with Flag
                            tvNickName.setText(_Functions.getFlagFromCountryCode(jsonObject.getString("countrycode")) + " " + nickname);

                            // This visibility is provisional: the relationship checks below
                            // normally set tvInfo again.
                            if(_Functions.getKeyData(mContext,"phonenumber").isEmpty()){
                                root.findViewById(R.id.tvInfo).setVisibility(View.VISIBLE);
                            } else {
                                root.findViewById(R.id.tvInfo).setVisibility(View.GONE);
                            }

                            int sponsorXId = jsonObject.getInt("sponsorxid");
                            int sponsorStatus = jsonObject.getInt("sponsorstatus");
                            int sponseeXId = jsonObject.getInt("sponseexid");
                            int sponseeStatus = jsonObject.getInt("sponseestatus");
                            int pendingRequest = jsonObject.getInt("pendingrequest");

                            // Checks run in order and the first match wins. The order is: own
                            // profile, a different existing sponsor, the viewed member as sponsor,
                            // the viewed member as sponsee, an outstanding request elsewhere. Only
                            // when none match is the send button shown.
                            if(_Functions.getAccountID(mContext) == accountid){
                                setInfo("This is your own profile");
                            } else if(_Functions.getSponsorID(mContext) > 0 && _Functions.getSponsorID(mContext)  != accountid){
                                setInfo("You can only have one sponsor at one time\n\nYou can delete your current sponsor and then send a new sponsorship request");
                            } else if(sponsorXId > sponseeXId && sponsorXId != -1){
                                if(sponsorStatus == 0){
                                    setInfo("There is a pending sponsorship request for " + nickname);
                                }
                                if(sponsorStatus == 1){
                                    setInfo(nickname +" is your sponsor");
                                }
                            } else if(sponsorXId < sponseeXId && sponseeXId != -1) {
                                if(sponseeStatus == 0){
                                    setInfo("There is a pending sponsorship request for " + nickname);
                                }
                                if(sponseeStatus == 1){
                                    setInfo(nickname +" is your sponsee");
                                }
                            } else if(pendingRequest == 0){
                                setInfo("You have already sent a request to someone else to be your sponsor.\n\nPlease cancel that request if you wish to send a request to another person");
                            } else {
                                //all clear only the button will be shown
                                tvInfo.setVisibility(View.GONE);
                                buttonSendRequest.setVisibility(View.VISIBLE);
                            }

                            // Only this path hides the spinner. On parse or server failure the
                            // spinner stays up and a warning toast is shown.
                            showSpinKit(false);

                        } catch (JSONException e) {
                            _Functions.toastyWarning(mContext);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        _Functions.toastyWarning(mContext);
                    }
                },
                error -> _Functions.toastyWarning(mContext)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("serversecret", "YOUR_SERVER_SECRET");
                params.put("id", String.valueOf(accountid));
                params.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
                params.put("type", "51");
                return params;
            }
        };
        // A fresh queue is created per call and stopped once its single request finishes. Caching
        // is off, and the timeout is 5000 ms with Volley's default retry count and backoff.
        RequestQueue requestQueue = Volley.newRequestQueue(mContext);
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(postRequest);

    }

    /**
     * Any message replaces the send button, so through this method the button and tvInfo are not
     * shown together.
     */
    private void setInfo(String message) {
        tvInfo.setVisibility(View.VISIBLE);
        tvInfo.setText(message);
        buttonSendRequest.setVisibility(View.GONE);
    }

    /**
     * Switches between the loading spinner and the content; after each call exactly one of the two
     * is visible.
     */
    private void showSpinKit(boolean flag) {
        SpinKitView spinKitView = root.findViewById(R.id.spin_kit);
        ScrollView scrollView = root.findViewById(R.id.scrollView);
        if (flag) {
            spinKitView.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
        } else {
            scrollView.setVisibility(View.VISIBLE);
            spinKitView.setVisibility(View.GONE);
        }
    }

    private void addSponsor() {

        // Disabled at once so repeated taps cannot send duplicate requests while one is in flight.
        // It is re-enabled only when the server answers without "success".
        buttonSendRequest.setEnabled(false);

        StringRequest postRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "sponsorship.php",
                response -> {
                    try {
                        // Success is detected by substring, so any reply containing "success"
                        // counts. Any other reply is shown verbatim in a warning toast.
                        if (response.contains("success")) {
                            // The animation starts at 1 s and navigation happens at 2.5 s, leaving
                            // about 1.5 s of animation on screen. Both run on the thread the
                            // response arrives on. Navigation is skipped once the view is gone
                            // (onDestroyView unregisters).
                            new Handler().postDelayed(() -> {
                                root.findViewById(R.id.scrollView).animate().alpha(0.0f);
                                root.findViewById(R.id.lottieAnimation).setVisibility(View.VISIBLE);
                                root.findViewById(R.id.lottieAnimation).animate().alpha(1000.0f);
                                Toasty.success(mContext, "Request Sent", Toast.LENGTH_SHORT).show();
                            }, 1000);

                            new Handler().postDelayed(() -> {
                                if (EventBus.getDefault().isRegistered(this))
                                    Navigation.findNavController(root).navigate(R.id.action_profiledetail_to_sponsorship);
                            }, 2500);

                        } else {
                                buttonSendRequest.setEnabled(true);
                            Toasty.warning(mContext, response, Toast.LENGTH_LONG, true).show();
                        }
                    } catch (Exception e) {
                        // Exceptions thrown while handling the reply are logged to Crashlytics
                        // with both account ids rather than shown to the user.
                        FirebaseCrashlytics.getInstance().log("Account ID : " + _Functions.getAccountID(mContext) + " / for id - " + accountid + "error = " + e.toString());
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                },
                error -> _Functions.toastyWarning(mContext)) {
            @Override
            protected Map<String, String> getParams() {
                // The viewed member is sent as sponsorid and the current user as both sponsee and
                // requester. The request also carries relationship_direction 2, action 0 and a
                // timestamp from _Functions.getTStamp.
                Map<String, String> params = new HashMap<>();
                params.put("serversecret", "YOUR_SERVER_SECRET");
                params.put("sponsorid", String.valueOf(accountid));
                params.put("sponseeid", String.valueOf(_Functions.getAccountID(mContext)));
                params.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
                params.put("relationship_direction", String.valueOf(2));
                params.put("tstamp", _Functions.getTStamp());
                params.put("action", String.valueOf(0));
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(mContext);
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(postRequest);
    }

    @Override
    public void onDestroyView() {
        // Ends the EventBus subscription started in onCreateView, so "SPONSORSHIP" events no
        // longer reload a view that is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * The optional arrayID selects a string array, and only its first element is used. Empty or
     * "-1" data shows not set. With an array, data "2" shows the array's third entry; without one,
     * the text is shown as is. getResources throws IllegalStateException when the fragment is
     * detached, and that case is logged to Crashlytics.
     */
    private void setTextViewData(TextView textView, String data, int... arrayID) {
        try {
            if (data.isEmpty() || data.equals("-1")) {
                textView.setText(getResources().getString(R.string.not_set));
            } else if (arrayID.length > 0) {
                List<String> list = new ArrayList<>();
                Collections.addAll(list, getResources().getStringArray(arrayID[0]));
                textView.setText(list.get(Integer.parseInt(data)));
            } else {
                textView.setText(data);
            }
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().log("Account ID : " + _Functions.getAccountID(mContext) + " / for id - " + accountid + "error = " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

}
