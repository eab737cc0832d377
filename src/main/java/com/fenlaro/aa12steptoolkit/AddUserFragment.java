/*
 * Lets the user enter an 8-character account code, look up that account on the server, and send a
 * sponsorship request in either direction. The "action" argument picks sponsor or sponsee mode,
 * which sets the title, the help text, whether the online-sponsor wall is shown, and which side of
 * the relationship each ID goes to. Entering a code and tapping GO validates it locally, then
 * getSponsorDetails fetches the nickname and icon; only a successful lookup re-enables the action
 * button, which then calls addSponsor. Editing the code disables the button again, so a request is
 * always sent for the last account looked up. An EventBus subscription receives the result of the
 * terms dialog.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.hashids.Hashids;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import network.AppConfig;

/**
 * Fragment for adding a sponsor or a sponsee; it registers with EventBus in onCreateView and
 * unregisters in onDestroyView.
 */
public class AddUserFragment extends Fragment {

    private SpinKitView spinKitView;
    private Button buttonAction;
    private ImageView imageViewGO, imageViewIcon;
    private EditText editTextID;
    /**
     * Decoded numeric ID of the account being looked up; set by the GO handler and read later by
     * both request parameter builders.
     */
    private int mUserIDToAdd;
    private Context mContext;
    private View root;
    private TextView tvNickName, tvInfo;
    /**
     * mAccountID first holds the optional "accountid" argument used to prefill the code, then
     * whatever the user typed; mAction holds "sponsor" or "sponsee".
     */
    private String mAccountID, mAction;

    /**
     * --------------------------------------------------
     * onCreateView
     * --------------------------------------------------
     */

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_add_user, container, false);
        mContext = root.getContext();
        // The check prevents registering twice when the view is recreated while the fragment
        // instance is kept.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Tells other subscribers to hide the bottom navigation while this screen is open.
        EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_HIDE", "", new Bundle()));
        imageViewGO = root.findViewById(R.id.imageViewGo);
        editTextID = root.findViewById(R.id.editText);
        TextView textViewAddTitle = root.findViewById(R.id.textViewAddTitle);
        final TextView tvOnlineSponsorsCount = root.findViewById(R.id.tvOnlineSponsorsCount);
        tvInfo = root.findViewById(R.id.textViewInfo);
        tvNickName = root.findViewById(R.id.textViewNickName);
        imageViewIcon = root.findViewById(R.id.imageIcon);
        spinKitView = root.findViewById(R.id.spin_kit);
        Button buttonCancel = root.findViewById(R.id.buttonCancel);
        buttonAction = root.findViewById(R.id.buttonAction);
        mAction = getArguments().getString("action");
        mAccountID = getArguments().getString("accountid");

        // Also disables the action button, because showProgress always does; nothing can be sent
        // until a lookup succeeds.
        showProgress(false);

        buttonCancel.setOnClickListener(v -> Navigation.findNavController(root).navigate(R.id.action_addUser_to_sponsorship));
        buttonAction.setOnClickListener(v -> {
            showProgress(true);
            buttonAction.setEnabled(false);
            addSponsor();
        });

        editTextID.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit makes the previous lookup stale, so the button is disabled and the
                // account preview hidden until GO is tapped again.
                buttonAction.setEnabled(false);
                tvNickName.setVisibility(View.GONE);
                imageViewIcon.setVisibility(View.GONE);
                tvInfo.setVisibility(View.VISIBLE);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        if(mAction.equals("sponsor")){
            textViewAddTitle.setText(getString(R.string.add_sponsor));
            tvInfo.setText(getString(R.string.ask_sponsor_for_code));
            // The wall is shown unless the stored count is exactly "0": "0" hides it, "5" reads
            // "Choose from 5 online sponsors.", and an empty stored value still shows it with no
            // number.
            if(_Functions.getKeyData(mContext, "online_sponsors_count").isEmpty()
                        || !_Functions.getKeyData(mContext, "online_sponsors_count").equals("0")){
                    String mHTML = "Don't have a sponsor code? <br/><br/> Choose from  " +
                            "<strong>" + _Functions.getKeyData(mContext, "online_sponsors_count") +
                            "</strong> online sponsors.";
                    // FROM_HTML_MODE_COMPACT exists only from API 24, so older devices use the
                    // single-argument fromHtml.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tvOnlineSponsorsCount.setText(Html.fromHtml(mHTML,
                                Html.FROM_HTML_MODE_COMPACT));
                    } else{
                        tvOnlineSponsorsCount.setText(Html.fromHtml(mHTML));
                    }
            } else{
                root.findViewById(R.id.layoutSponsorWall).setVisibility(View.GONE);
            }

            root.findViewById(R.id.layoutSponsorWall).setOnClickListener(
                    v -> {
                        // Until the terms flag is set, the notice is shown instead; acceptance
                        // arrives through onMessageEvent, which sets the flag and navigates.
                        if (!_Functions.getFlag(mContext, "terms_sponsorship")) {
                            _Functions.showAcceptanceNotice(mContext, 6);
                        } else {
                            Navigation.findNavController(root).navigate(R.id.action_global_profileslist);
                        }
                    }
            );

        } else if(mAction.equals("sponsee")) {
            root.findViewById(R.id.layoutSponsorWall).setVisibility(View.GONE);
            textViewAddTitle.setText(getString(R.string.add_sponsee));
            tvInfo.setText(getString(R.string.ask_sponsee_for_code));
        }

        imageViewGO.setOnClickListener(v ->{
            mAccountID = editTextID.getText().toString();
            tvNickName.setVisibility(View.GONE);
            imageViewIcon.setVisibility(View.GONE);

            // Codes are rejected before decoding unless exactly 8 characters, e.g. "abc" fails
            // here.
            if(mAccountID.length() != 8) {
                Toasty.error(mContext, "Invalid User Code!", Toast.LENGTH_SHORT).show();
                return;
            }
            mUserIDToAdd = _Functions.decodeAccountID(mAccountID);
            // decodeAccountID signals an undecodable code with -1.
            if(mUserIDToAdd == -1){
                Toasty.error(mContext, "Invalid User Code!", Toast.LENGTH_SHORT).show();
                return;
            }
            // Comparing against the signed-in account's ID stops a user from adding themselves.
            if(mUserIDToAdd == _Functions.getAccountID(mContext)){
                Toasty.error(mContext, "You cannot add yourself.", Toast.LENGTH_SHORT).show();
                return;
            }
            getSponsorDetails();
        });

        // Prefills the code from the argument; setText fires the TextWatcher, then performClick
        // runs the same validation and lookup as a tap on GO.
        if (mAccountID != null && mAccountID.length() == 8) {
                editTextID.setText(mAccountID);
                imageViewGO.performClick();
        }
        return root;
    }

    /**
     * --------------------------------------------------
     * Get user details
     * --------------------------------------------------
     */

    private void getSponsorDetails(){
        // Fetches the record for mUserIDToAdd and, on success, shows its nickname and icon and
        // enables the action button.
        showProgress(true);
        StringRequest sr = new StringRequest(Request.Method.POST,
                AppConfig.getInstance().baseUrl + "getrecorddetail.php",
                response -> {
                    // Replies of 5 characters or fewer, such as "[]", are treated as no matching
                    // account.
                    if(response.length() > 5) {
                        tvNickName.setVisibility(View.VISIBLE);
                        imageViewIcon.setVisibility(View.VISIBLE);

                        try{
                            JSONArray jsonArray = new JSONArray(response);
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            String mNickName = jsonObject.getString("nickname");
                            if(mNickName.isEmpty()){
                                // An account without a nickname is shown as an 8-character hash of
                                // its numeric ID rather than the raw ID.
                                Hashids hashids = new Hashids("YOUR_HASHIDS_SALT", 8);
                                mNickName = hashids.encode(jsonObject.getInt("id"));
                            }
                            tvNickName.setText(mNickName);
                            int iconRes = _Functions.getDPIconFromID(mContext,
                                    Integer.parseInt(jsonObject.getString("icon")));
                            imageViewIcon.setBackgroundResource(iconRes);
                            tvInfo.setVisibility(View.GONE);
                            // showProgress(false) disables the button, so it must come before
                            // setEnabled(true) here.
                            showProgress(false);
                            buttonAction.setEnabled(true);
                            // The view's context stays valid if the fragment has left its
                            // activity before the reply arrives.
                            InputMethodManager imm = (InputMethodManager)
                                    mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editTextID.getWindowToken(), 0);
                        }catch (JSONException e){
                            // A malformed reply stops the spinner but leaves the button disabled,
                            // so no request can be sent for it.
                            showProgress(false);
                        }

                    }else{
                        Toasty.error(mContext, "Account not found! " +
                                                   "Please check user code!", Toast.LENGTH_SHORT, true).show();
                        showProgress(false);
                    }
                },
                error -> {
                    _Functions.toastyWarning(mContext);
                    showProgress(false);
                } ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<>();
                MyData.put("id", String.valueOf(mUserIDToAdd));
                MyData.put("serversecret", "YOUR_SERVER_SECRET");
                MyData.put("type", "5");
                return MyData;
            }
        };

        // A new request queue is created for each call; the same pattern is used in addSponsor.
        RequestQueue rq = Volley.newRequestQueue(mContext);
        sr.setShouldCache(false);
        // 5000 ms timeout with one retry and a backoff multiplier of 1.0, so the retry also waits
        // 5000 ms.
        sr.setRetryPolicy(new DefaultRetryPolicy(
                5000, 1, 1.0f));
        rq.add(sr);
    }

    /**
     * --------------------------------------------------
     * Send sponsorship request
     * --------------------------------------------------
     */

    private void addSponsor(){
        // Sends the request once the button is tapped; the button stays disabled until a failure
        // or warning re-enables it.
        showProgress(true);
        StringRequest sr = new StringRequest(Request.Method.POST,
                AppConfig.getInstance().baseUrl + "sponsorship.php",
                response -> {
                    // Any reply containing "success" counts as sent; any other reply text is shown
                    // to the user as a warning.
                    if(response.contains("success")) {
                        Toasty.info(mContext, "Request sent!", Toast.LENGTH_SHORT).show();
                        Navigation.findNavController(root).navigate(R.id.action_addUser_to_sponsorship);
                        tvNickName.setVisibility(View.VISIBLE);
                        imageViewIcon.setVisibility(View.VISIBLE);
                    }else{
                        Toasty.warning(mContext, response, Toast.LENGTH_LONG, true).show();
                        showProgress(false);
                        buttonAction.setEnabled(true);
                    }
                },
                error -> {
                    _Functions.toastyWarning(mContext);
                    showProgress(false);
                    buttonAction.setEnabled(true);
                } ){
            @Override
            protected Map<String, String> getParams() {
                // The local mAction shadows the field, which is why the field is read through
                // AddUserFragment.this; the "action" parameter is therefore always sent as "0".
                int mSponsor = 0, mSponsee = 0, mRelDir = 0, mAction = 0;
                // In sponsor mode the looked-up account is the sponsor and the current user the
                // sponsee, with direction 2; sponsee mode swaps them and sends direction 1.
                if(AddUserFragment.this.mAction.equals("sponsor")){
                    mSponsor = mUserIDToAdd;
                    mSponsee = _Functions.getAccountID(mContext);
                    mRelDir = 2;
                } else if (AddUserFragment.this.mAction.equals("sponsee")) {
                    mSponsor = _Functions.getAccountID(mContext);
                    mSponsee = mUserIDToAdd;
                    mRelDir = 1;
                }
                Map<String, String> MyData = new HashMap<>();
                MyData.put("serversecret", "YOUR_SERVER_SECRET");
                MyData.put("sponsorid", String.valueOf(mSponsor));
                MyData.put("sponseeid", String.valueOf(mSponsee));
                MyData.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
                MyData.put("relationship_direction", String.valueOf(mRelDir));
                MyData.put("tstamp", _Functions.getTStamp());
                MyData.put("action", String.valueOf(mAction));
                return MyData;
            }
        };

        RequestQueue rq = Volley.newRequestQueue(mContext);
        sr.setShouldCache(false);
        sr.setRetryPolicy(new DefaultRetryPolicy(
                5000, 1, 1.0f));
        rq.add(sr);
    }

    /**
     * --------------------------------------------------
     * Show progress
     * --------------------------------------------------
     */

    private void showProgress(Boolean show){
        // Always disables the action button, in both states; callers that want it usable must
        // enable it afterwards.
        buttonAction.setEnabled(false);
        if(show){
            spinKitView.setVisibility(View.VISIBLE);
            imageViewGO.setVisibility(View.GONE);
        }else {
            spinKitView.setVisibility(View.GONE);
            imageViewGO.setVisibility(View.VISIBLE);
        }
    }

    /**
     * --------------------------------------------------
     * Event - Terms acceptance
     * --------------------------------------------------
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only these two messages are handled; other events posted on the bus, such as
        // BOTTOM_NAV_HIDE, are ignored here.
        if(event.message.equals("ACCEPTED")) {
            // Storing the flag lets later taps on the sponsor wall navigate straight away.
            _Functions.setFlag(mContext, "terms_sponsorship", true);
            Navigation.findNavController(root).navigate(R.id.action_global_profileslist);
        } else if(event.message.equals("NOT_ACCEPTED")) {
            Toasty.warning(mContext, "Try again by accepting our terms &" +
                    " conditions ", Toast.LENGTH_SHORT).show();
        }
    }

    public void onDestroyView() {
        // Pairs with the registration in onCreateView so that a destroyed view receives no more
        // events.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
    public void onDetach() {
        super.onDetach();
    }

}
