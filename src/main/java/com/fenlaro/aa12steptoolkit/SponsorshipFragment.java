/*
 * Shows the signed-in account's sponsorship links as two lists: the sponsors of this account and
 * the sponsees it sponsors. getData posts the account id to get_sponsees.php and splits each
 * returned row by whether the account matches its sponsorid or its sponseeid. It then builds one
 * SponseeAdapter per group and calls refreshUI, which attaches the adapters and switches between
 * lists and empty-state layouts once onCreateView has set root and isVisible. Item clicks come
 * back through onItemClick, which either opens a detail screen or sends the action to
 * sponsorship.php through saveData; a successful save reloads the lists. EventBus messages from
 * other screens trigger reloads, the add-user screen, or the result of the terms prompt.
 */
package com.fenlaro.aa12steptoolkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.hashids.Hashids;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import network.AppConfig;

/**
 * Both adapters report clicks back to this fragment through onItemClick, because refreshUI sets it
 * as their listener.
 */
public class SponsorshipFragment extends Fragment implements SponseeAdapter.ItemClickListener {

    private static final String TAG = "SponsorshipFragment";
    private Context mContext;
    private View root;
    private Button buttonCode;
    private RecyclerView recyclerView;
    private RecyclerView recyclerView2;
    /**
     * Holds the rows where this account is the sponsee, so it lists its sponsors in recyclerView;
     * null when there are none or before the first response.
     */
    private SponseeAdapter adapter;
    /**
     * Holds the rows where this account is the sponsor, so it lists its sponsees in recyclerView2;
     * null when there are none.
     */
    private SponseeAdapter adapter2;
    /**
     * Set true in onCreateView and false in onDetach; refreshUI returns at once while it is false,
     * because getData callbacks can arrive when root and the list views are not yet assigned.
     */
    private boolean isVisible = false;
    private RelativeLayout layoutNoSponsee;
    private RelativeLayout layoutNoSponsor;

    /**
     * Delivered on the main thread, so the handler may touch views and navigate directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent object) {
        // refreshUI here shows the adapters already held, and getData's callback later calls
        // refreshUI again with fresh rows. For any action other than REFRESH, the action is
        // lowercased and used as the add-user role. For example, SPONSEE opens the add-user screen
        // with action "sponsee" and the bundle's userhashid.
        if (object.message.equals("SPONSORSHIP")) {
            getData();
            refreshUI();

            String action = object.action;
            // action must be non-null here, since equals is called on it.
            if (!action.equals("REFRESH")) {
                String userhashid = object.bundle.getString("userhashid");
                addUser(action.toLowerCase(), userhashid);
            }
        }
        // Storing terms_sponsorship makes later clicks on the sponsor wall skip the acceptance
        // notice and navigate straight to the profiles list.
        if (object.message.equals("ACCEPTED")) {
            _Functions.setFlag(mContext, "terms_sponsorship", true);
            Navigation.findNavController(root).navigate(R.id.action_global_profileslist);
        }
        if (object.message.equals("NOT_ACCEPTED")) {
            Toasty.warning(mContext, "Try again by accepting our terms & conditions ").show();
        }

    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is captured once and used by every later call, including network callbacks.
        mContext = getContext();
        int accountID = _Functions.getAccountID(mContext);
        // Loads early only when the stored account id is positive. refreshUI ignores this result
        // until the view exists, and onCreateView requests the data again for the same accounts.
        if (accountID > 0)
            getData();

    }


    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // EventBus throws if the same subscriber registers twice, and onCreateView can run again
        // for a recreated view.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_SHOW", "", new Bundle()));

        root = inflater.inflate(R.layout.fragment_sponsorship, container, false);
        isVisible = true;
        LinearLayout layoutSponsorship;
        layoutSponsorship = root.findViewById(R.id.layoutSponsorship);
        TextView tvSponseeInfo = root.findViewById(R.id.tvSponseeInfo);

        ConstraintLayout layoutSignIn;
        layoutSignIn = root.findViewById(R.id.layoutSignIn);

        int accountID = _Functions.getAccountID(mContext);
        // An account id of zero or less shows only the sign-in prompt. The bottom layouts, the
        // lists and the sponsor wall are hidden, so the later code still wires listeners on views
        // the user cannot see.
        if (accountID <= 0) {
            layoutSignIn.setVisibility(View.VISIBLE);
            root.findViewById(R.id.layoutBottoms).setVisibility(View.GONE);
            layoutSponsorship.setVisibility(View.GONE);
            Button buttonSignIn = root.findViewById(R.id.buttonSignIn);
            buttonSignIn.setVisibility(View.VISIBLE);
            buttonSignIn.setEnabled(true);
            buttonSignIn.setOnClickListener(view -> {
                if (_Functions.doubleClicked(mContext)) return;
                Navigation.findNavController(root).navigate(R.id.action_sponsorship_to_settings);
            });
            root.findViewById(R.id.layoutSponsorWall).setVisibility(View.GONE);
            // The Handler is bound to the calling thread's looper, which is the main thread here,
            // and the tip runs 1000 ms later.
            new Handler().postDelayed(() -> _Functions.showTip(mContext, buttonSignIn, "Sign In Here"), 1000);
        } else {
            root.findViewById(R.id.buttonSignIn).setVisibility(View.GONE);
            root.findViewById(R.id.layoutBottoms).setVisibility(View.VISIBLE);
            getData();

            layoutSignIn.setVisibility(View.GONE);
            layoutSponsorship.setVisibility(View.VISIBLE);
            root.findViewById(R.id.layoutSponsorWall).setVisibility(View.VISIBLE);
        }
        EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_SHOW", "", new Bundle()));

        LinearLayout layoutAddSponsor;
        LinearLayout layoutAddSponsee;
        layoutAddSponsor = root.findViewById(R.id.layoutAddSponsor);
        layoutAddSponsee = root.findViewById(R.id.layoutAddSponsee);
        buttonCode = root.findViewById(R.id.buttonCode);
        ImageView imageViewShare = root.findViewById(R.id.imageViewShare);
        TextView tvOnlineSponsorsCount = root.findViewById(R.id.tvOnlineSponsorsCount);


        imageViewShare.setOnClickListener(view -> _Functions.showShareCodeDialog(mContext, Objects.requireNonNull(getActivity())));

        // The button shows the encoded account id, and clicking it copies exactly that text to the
        // clipboard.
        buttonCode.setText(_Functions.encodeAccountID(mContext));
        buttonCode.setOnClickListener(view -> {
            if (_Functions.doubleClicked(mContext)) return;
            _Functions.setClipboard(mContext, buttonCode.getText().toString());
            Toasty.normal(mContext, "Copied to clipboard").show();
        });

        layoutNoSponsee = root.findViewById(R.id.layoutNoSponsee);
        layoutNoSponsor = root.findViewById(R.id.layoutNoSponsor);
        recyclerView = root.findViewById(R.id.rvList);
        recyclerView2 = root.findViewById(R.id.rvList2);
        // Buttons open the add-user screen with an empty account id. Only the SPONSORSHIP event
        // path supplies a userhashid.
        layoutAddSponsor.setOnClickListener(view -> {
            if (_Functions.doubleClicked(mContext)) return;
            addUser("sponsor", "");
        });
        layoutAddSponsee.setOnClickListener(view -> {
            if (_Functions.doubleClicked(mContext)) return;
            addUser("sponsee", "");
        });
        recyclerView.setLayoutManager(_Functions.getNoScrollLinearLayoutManager(mContext));
        recyclerView2.setLayoutManager(_Functions.getNoScrollLinearLayoutManager(mContext));

        boolean phoneNumberEntered = !_Functions.getKeyData(mContext, "phonenumber").isEmpty();

        // Example: with account id 5, an empty phonenumber and the flag unset, the notice is
        // shown. Clicking it navigates to the OTP screen and sets the flag, so later views hide
        // the notice even if no phone number is saved.
        boolean showOnlineSponsorNotice = accountID>=1 && !phoneNumberEntered && !_Functions.getFlag(mContext, "sponsorshipfragmentauthnotice");
        if (showOnlineSponsorNotice) {
            root.findViewById(R.id.layoutOnlineSponsor).setVisibility(View.VISIBLE);
            root.findViewById(R.id.layoutOnlineSponsor).setOnClickListener(view -> {
                if (_Functions.doubleClicked(mContext)) return;
                Navigation.findNavController(root).navigate(R.id.action_global_otp);
                _Functions.setFlag(mContext, "sponsorshipfragmentauthnotice", true);
            });
        } else
            root.findViewById(R.id.layoutOnlineSponsor).setVisibility(View.GONE);

        // The wall is hidden only when the stored count is exactly "0". An empty stored value
        // takes the else branch and renders the sentence with nothing between the strong tags. The
        // else branch never makes the wall visible, so signed-out accounts keep it hidden.
        if (!_Functions.getKeyData(mContext, "online_sponsors_count").isEmpty() && _Functions.getKeyData(mContext, "online_sponsors_count").equals("0")) {
            root.findViewById(R.id.layoutSponsorWall).setVisibility(View.GONE);
        } else {
            String text = "There Are <strong>" +
                    _Functions.getKeyData(mContext, "online_sponsors_count") +
                    "</strong> Online Sponsors Available.";
            // API 24 and newer use the overload with a mode flag; older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                tvOnlineSponsorsCount.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
            else
                tvOnlineSponsorsCount.setText(Html.fromHtml(text));

        }

        // Without the stored terms flag the acceptance notice opens instead. The ACCEPTED handler
        // in onMessageEvent sets that flag and performs the same navigation.
        root.findViewById(R.id.layoutSponsorWall).setOnClickListener(view -> {
            if (!_Functions.getFlag(mContext, "terms_sponsorship")) {
                _Functions.showAcceptanceNotice(mContext, 6);
            } else
                Navigation.findNavController(root).navigate(R.id.action_global_profileslist);
        });

        // The adapters stay null until a getData response arrives, so this first call shows the
        // empty-state layouts unless an earlier response already filled them.
        refreshUI();
        // Three cases: no saved phone number gives you_can_start; a phone number with
        // accept_new_sponsees equal to "false" gives profile_not_visible; anything else gives
        // profile_visible.
        if (_Functions.getKeyData(mContext, "phonenumber").isEmpty())
            tvSponseeInfo.setText(R.string.you_can_start);
        else if (_Functions.getKeyData(mContext, "accept_new_sponsees").equals("false"))
            tvSponseeInfo.setText(R.string.profile_not_visible);
        else
            tvSponseeInfo.setText(R.string.profile_visible);


        root.findViewById(R.id.buttonProfile).setOnClickListener(view -> Navigation.findNavController(root).navigate(R.id.action_global_myprofile));

        return root;
    }

    /**
     * who is "sponsor", "sponsee" or a lowercased event action, and hashID is empty when the add
     * buttons start the flow.
     */
    private void addUser(String who, String hashID) {
        Bundle bundle = new Bundle();
        bundle.putString("action", who);
        bundle.putString("accountid", hashID);
        Navigation.findNavController(root).navigate(R.id.action_sponsorship_to_addUser, bundle);
    }

    private void refreshUI() {
        if (!isVisible) return;
        ImageView imageViewDP = root.findViewById(R.id.imageViewDP);
        imageViewDP.setBackgroundResource(_Functions.getIcon(mContext));

        imageViewDP.setOnClickListener(view -> Navigation.findNavController(root).navigate(R.id.action_global_myprofile));

        // The sponsor list shows when adapter has rows, and the code tip is shown on every refresh
        // that finds sponsors.
        if (adapter != null && adapter.getItemCount() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            layoutNoSponsor.setVisibility(View.GONE);
            root.findViewById(R.id.textViewTitleSponsor).setVisibility(View.VISIBLE);
            // The listener is set on each refresh because getData replaces the adapter objects on
            // every successful response.
            adapter.setClickListener(this);
            _Functions.showTip(mContext, buttonCode, "Share this code to add a sponsor or sponsees");
        } else {
            root.findViewById(R.id.textViewTitleSponsor).setVisibility(View.GONE);
            layoutNoSponsor.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        if (adapter2 != null && adapter2.getItemCount() > 0) {
            recyclerView2.setVisibility(View.VISIBLE);
            adapter2.setClickListener(this);
            layoutNoSponsee.setVisibility(View.GONE);
        } else {
            recyclerView2.setVisibility(View.GONE);
            layoutNoSponsee.setVisibility(View.VISIBLE);
        }
        // setAdapter also runs with null adapters, which detaches the previous adapter so rows no
        // longer returned by the server disappear.
        recyclerView.setAdapter(adapter);
        recyclerView2.setAdapter(adapter2);
        recyclerView.invalidate();
        recyclerView2.invalidate();
    }

    private void getData() {
        // On a network error the error callback does nothing, so the lists keep their last state.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "get_sponsees.php",
                response -> {
                    // A response of five characters or fewer counts as no relationships and clears
                    // both adapters; for example "[]" has length 2.
                    if (response.length() > 5) {
                        try {
                            JSONArray jsonarray = new JSONArray(response);
                            List<String> nicknames = new ArrayList<>();
                            List<String> requestDates = new ArrayList<>();
                            List<Integer> icons = new ArrayList<>();
                            List<Integer> accountIDs = new ArrayList<>();
                            List<Integer> statuses = new ArrayList<>();
                            List<Integer> directions = new ArrayList<>();
                            List<Integer> ids = new ArrayList<>();
                            ArrayList<Integer> commentCounts = new ArrayList<>();
                            List<String> sponseeNicknames = new ArrayList<>();
                            List<String> sponseeRequestDates = new ArrayList<>();
                            List<Integer> sponseeIcons = new ArrayList<>();
                            List<Integer> sponseeAccountIDs = new ArrayList<>();
                            List<Integer> sponseeStatuses = new ArrayList<>();
                            List<Integer> sponseeDirections = new ArrayList<>();
                            List<Integer> sponseeIDs = new ArrayList<>();
                            ArrayList<Integer> sponseeCommentCounts = new ArrayList<>();

                            for (int i = 0; i < jsonarray.length(); i++) {
                                JSONObject jo;
                                jo = jsonarray.getJSONObject(i);
                                String requestDateStamp = "";
                                String nickname;
                                String icon = "0";

                                int sponsorID = jo.getInt("sponsorid");
                                int sponseeID = jo.getInt("sponseeid");
                                int status = jo.getInt("status");

                                // Rows with a status above 1 match neither branch and are skipped.
                                // A row reaches the sponsee branch only when its sponsorid differs
                                // from this account.
                                int accountID = _Functions.getAccountID(mContext);
                                // this account is the sponsor: the row describes one of its sponsees
                                if (sponsorID == accountID && status <= 1) {
                                    // Each matched row appends one entry to every list of its
                                    // group, so all parallel lists in a group share the same index
                                    // for the same relationship.
                                    ids.add(jo.getInt("id")); //relationship id
                                    nickname = jo.getString("nickname");
                                    // A blank or single-space nickname is replaced by a Hashids
                                    // encoding of the sponsee id with a minimum length of 8.
                                    if (nickname.isEmpty() || nickname.equals(" "))
                                        nickname = new Hashids("HASHIDS_SALT_PLACEHOLDER", 8).encode(jo.getInt("sponseeid"));
                                    nicknames.add(nickname); //sponsee name
                                    icon = jo.getString("icon"); //sponsee icon
                                    // A JSON null arrives from getString as the text "null", so
                                    // the icon falls back to 0 before it is parsed as an integer.
                                    if (icon == null || icon.equals("null")) icon = "0";
                                    icons.add(Integer.valueOf(icon)); //sponsee icon
                                    accountIDs.add(jo.getInt("sponseeid"));
                                    statuses.add(jo.getInt("status"));
                                    directions.add(jo.getInt("relationship_direction"));
                                    // Status 0 shows the requested timestamp and status 1 the
                                    // accepted timestamp.
                                    if (status == 0) {
                                        requestDateStamp = _Functions.getDateStampString(jo.getString("requested_tstamp"));
                                    } else if (status == 1) {
                                        requestDateStamp = _Functions.getDateStampString(jo.getString("accepted_tstamp"));
                                    }
                                    requestDates.add(requestDateStamp);
                                    // The sponsor view of a sponsee row shows sponsee_comments,
                                    // while the sponsee branch reads sponsor_comments.
                                    commentCounts.add(jo.getInt("sponsee_comments"));

                                } else if (sponseeID == _Functions.getAccountID(mContext) && status <= 1) {
                                    // this account is the sponsee: the row describes its sponsor

                                    sponseeIDs.add(jo.getInt("id")); //relationship id
                                    nickname = jo.getString("nickname");
                                    if (nickname.isEmpty() || nickname.equals(" "))
                                        nickname = new Hashids("HASHIDS_SALT_PLACEHOLDER", 8).encode(jo.getInt("sponsorid"));
                                    sponseeNicknames.add(nickname); //sponsor name
                                    icon = jo.getString("icon"); //sponsor icon
                                    if (icon.equals("null")) icon = "0";
                                    sponseeIcons.add(Integer.valueOf(icon));
                                    sponseeAccountIDs.add(jo.getInt("sponsorid"));
                                    sponseeStatuses.add(jo.getInt("status"));
                                    sponseeDirections.add(jo.getInt("relationship_direction"));


                                    // Only accepted rows store sponsorid. If several accepted rows
                                    // match, the last one in the array is the value kept.
                                    if (jo.getInt("status") == 1)
                                        _Functions.setKeyDataInt(mContext, "sponsorid", jo.getInt("sponsorid"));

                                    if (status == 0) {
                                        requestDateStamp = _Functions.getDateStampString(jo.getString("requested_tstamp"));
                                    } else if (status == 1) {
                                        requestDateStamp = _Functions.getDateStampString(jo.getString("accepted_tstamp"));
                                    }
                                    sponseeRequestDates.add(requestDateStamp);
                                    sponseeCommentCounts.add(jo.getInt("sponsor_comments"));
                                }
                            }
                            // The sponsee list gets mode argument 2 and the sponsor list mode 1,
                            // so one adapter class serves both lists.
                            if (nicknames.size() > 0) {
                                adapter2 = new SponseeAdapter(mContext, nicknames, icons, accountIDs, statuses, directions, requestDates, ids, 2, commentCounts);
                            } else
                                adapter2 = null;

                            if (sponseeNicknames.size() > 0) {
                                adapter = new SponseeAdapter(mContext, sponseeNicknames, sponseeIcons, sponseeAccountIDs, sponseeStatuses, sponseeDirections, sponseeRequestDates, sponseeIDs, 1, sponseeCommentCounts);
                            } else {
                                // With no sponsor rows the stored sponsorid is reset to 0. The
                                // short-response branch below does not reset it.
                                _Functions.setKeyDataInt(mContext, "sponsorid", 0);
                                adapter = null;
                            }
                            refreshUI();
                        } catch (JSONException e) {
                            // A parse failure leaves both adapters as they were and shows only a
                            // warning, with no refresh.
                            _Functions.toastyWarning(mContext);
                        }
                    } else {
                        adapter = null;
                        adapter2 = null;
                        refreshUI();
                    }

                },
                error -> { }
        ) {

            // Sent as POST form fields: the current account id and the server secret.
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
                params.put("serversecret", "SERVER_SECRET_PLACEHOLDER");
                return params;
            }
        };

        // A new queue is made for each call and stopped once its single request finishes, whether
        // it succeeded or failed.
        RequestQueue requestQueue = Volley.newRequestQueue(mContext);
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
        stringRequest.setShouldCache(false);
        // Timeout is 5000 ms with Volley's default retry count and backoff. Caching is off so
        // every call reaches the server.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * getData runs for every click, before the action is known, and a successful saveData reloads
     * again. Action -1 opens the detail screen with the item's bundle, action 2 asks for
     * confirmation first, and any other value is sent to the server at once.
     */
    @Override
    public void onItemClick(View view, int position, Bundle bundle) {
        getData();
        int mAction = bundle.getInt("action");
        if (mAction == -1) {
            Navigation.findNavController(root).navigate(R.id.action_sponsorship_to_userDetail, bundle);
        } else if (mAction == 2) {
            // The delete request is sent only when the user taps Yes; No just closes the dialog.
            new MaterialDialog.Builder(mContext)
                    .title("Confirm Delete")
                    .content("Are you sure you want to perform this action?")
                    .backgroundColor(Color.WHITE)
                    .contentColor(getResources().getColor(R.color.coal))
                    .positiveColor(getResources().getColor(R.color.PastelRed))
                    .negativeColor(getResources().getColor(R.color.coal))
                    .positiveText("Yes")
                    .negativeText("No")
                    .onPositive((dialog1, which) -> saveData(bundle, mAction))
                    .icon(getResources().getDrawable(R.drawable.v_alert))
                    .maxIconSize(50)
                    .show();
        } else saveData(bundle, mAction);

    }


    /**
     * Posts one relationship change: the bundle's transactionid as id, the current account as both
     * byid and accountid, a fresh timestamp and the action code.
     */
    private void saveData(final Bundle bundle, final int mAction) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "sponsorship.php",
                response -> {
                    // Any response containing "success" counts as done and triggers a reload;
                    // every other response and any network error show the same warning.
                    if (response.contains("success")) {
                        getData();
                    } else {
                        Toasty.warning(mContext, "Error, please try again...", Toast.LENGTH_SHORT, true).show();

                    }
                },
                error -> Toasty.warning(mContext, "Error, please try again...", Toast.LENGTH_SHORT, true).show()
        ) {

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("serversecret", "SERVER_SECRET_PLACEHOLDER");
                // Bundle.getInt returns 0 when transactionid is missing, so such a click sends id
                // 0.
                params.put("id", String.valueOf(bundle.getInt("transactionid")));
                params.put("byid", String.valueOf(_Functions.getAccountID(mContext)));
                params.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
                params.put("tstamp", _Functions.getTStamp());
                params.put("action", String.valueOf(mAction));
                return params;
            }
        };

        RequestQueue requestQueue = Volley.newRequestQueue(mContext);
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }


    @Override
    public void onDestroyView() {
        // This matches the registration in onCreateView; a recreated view registers again through
        // the isRegistered check.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // From this point refreshUI stops touching views, even if a request started earlier still
        // completes.
        isVisible = false;
        super.onDetach();
    }
}
