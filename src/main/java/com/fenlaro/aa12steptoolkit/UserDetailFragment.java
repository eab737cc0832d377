/*
 * Shows the profile of one connected user, either a sponsee or a sponsor, picked by the accountid,
 * transactionid and SponsorOrSponsee fragment arguments. onCreateView wires the wave, remove and
 * upgrade controls and calls getData. getData posts to the server, fills the parallel lists
 * mSubTitles, mExtraInfo and mNotifications from the first JSON object returned, and binds them to
 * the RecyclerView when the viewed user is a sponsee. For a sponsee with no gift and no
 * subscription, getData2 looks up the current account's pre-purchased sponsee subscriptions and
 * shows either gift buttons or the upgrade price. EventBus messages re-run getData, and the
 * remove, gift and wave actions post to the server and then reload or navigate up.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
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
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.ybq.android.spinkit.SpinKitView;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * Implements the adapter's click listener so that tapping a step row opens either the inventory
 * list or the step detail screen for the viewed user.
 */
public class UserDetailFragment extends Fragment implements UserDetailAdapter.ItemClickListener {


    /**
     * Inflated layout that every findViewById and Navigation call goes through, so any method that
     * touches views must run after onCreateView has set it.
     */
    private View root;
    private RecyclerView recyclerView;
    private UserDetailAdapter adapter;
    private ImageView imageViewWave;
    /**
     * layoutSponseeSubscriptions holds the quarterly and annual gift buttons; layoutUpgrade is
     * shown only from getData2 or showSubsriptionPrice, and getData hides it again on every load.
     */
    private LinearLayout layoutSponseeSubscriptions,layoutUpgrade;
    private TextView textViewSubscriptions;
    /**
     * Formatted sobriety date from the latest response; only written here, never read back.
     */
    private String soberSince = "";
    /**
     * True when the SponsorOrSponsee argument equals 1; the toolbar then names the viewed user
     * "Sponsor", the remove dialog uses sponsor wording, the step list is not built and the
     * subscription section stays hidden.
     */
    private boolean isSponsor=false;
    /**
     * Starts empty and is filled by the first successful getData response, so the remove and gift
     * dialogs show an empty name if they open before that.
     */
    private String nickname ="";
    /**
     * Drawable resource id derived from the server's icon number; passed on to the next screen in
     * onItemClick.
     */
    private int icon=0;
    /**
     * Account id of the viewed user, read from the "accountid" argument; sent with getData, gift,
     * delete and wave requests and used in the wave rate-limit key.
     */
    int userid;
    /**
     * Read from the "transactionid" argument; sent with getData and as the "id" field of the
     * delete request.
     */
    private int transactionid;
    /**
     * Row titles, replaced in onCreateView by the string array; onItemClick indexes it by adapter
     * position, so it must line up with the eight slots of mSubTitles.
     */
    private  List<String> mTitles = new ArrayList<>();
    /**
     * Eight HTML subtitles by index: 0 sobriety, 1 step 2, 2 step 3, 3 step 4, 4 steps 6 and 7, 5
     * steps 8 and 9, 6 step 10, 7 step 11.
     */
    private List<String> mSubTitles = new ArrayList<>();
    /**
     * Same eight slots as mSubTitles; only indexes 3, 5, 6 and 7 receive the server's
     * "notreviewed" values, the rest stay empty strings.
     */
    private List<String> mExtraInfo = new ArrayList<>();
    /**
     * Comment counts appended in row order (step 1, 2, 3, 4, 6, 8, 10, 11), so the adapter reads
     * them by the same position as the subtitles.
     */
    private ArrayList<Integer> mNotifications = new ArrayList<>();
    private static final String TAG = "UserDetailFragment";
    /**
     * Set by a SPONSORSHIP event so that the next showProgress(true) keeps the content visible
     * instead of showing the spinner; cleared whenever showProgress takes its else branch.
     */
    private boolean silentRefresh = false;

    Context mContext;

    /**
     * Runs on the main thread, so the view updates below are allowed; it only works while the
     * fragment is registered, between onCreateView and onDestroyView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // USERDETAIL reloads the profile, and any action other than REFRESH also opens the
        // add-user screen with the action lowercased, so an action of "Xy" is passed on as "xy"
        // together with the bundle's userhashid.
        if(event.message.equals("USERDETAIL")){
            getData();
            refreshUI();
            String action = event.action;
            if(!action.equals("REFRESH")) {
                final String userhashid = event.bundle.getString("userhashid");
                addUser(action.toLowerCase(), userhashid);
            }
        }else if(event.message.equals("SPONSORSHIP")){
            // The flag must be set before getData, because getData calls showProgress(true) first
            // and that call is what checks it.
            silentRefresh=true;
            getData();
            refreshUI();
        }
        // Checked independently of the branches above, so a PURCHASED billing event reloads the
        // counts and subscription section after a purchase.
        if(event.message.equals("BILLING")){
            if(event.action.equals("PURCHASED")) getData();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // EventBus throws when the same subscriber registers twice, and onCreateView can run again
        // for the same fragment instance; onDestroyView unregisters to keep this balanced.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        root = inflater.inflate(R.layout.fragment_user_detail, container, false);
        // Kept for the Volley callbacks, which run later and use it for toasts, resources and the
        // request queues.
        mContext = getContext();
        ImageView imageViewUpgrade = root.findViewById(R.id.imageViewUpgrade);
        ImageView imageViewUnFriend = root.findViewById(R.id.imageViewUnfriend);
        imageViewUpgrade.setOnClickListener(view -> Navigation.findNavController(root).navigate(R.id.action_global_subscribe));
        mTitles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_user_detail_steps)));
        imageViewWave=root.findViewById(R.id.imageViewWave);
        layoutUpgrade=root.findViewById(R.id.layoutUpgrade);
        _Functions.setupExtraLightToolbar(root, getActivity(),"");
        // getArguments() must be non-null here; absent keys read as 0 through Bundle's default.
        userid = getArguments().getInt("accountid");
        transactionid = getArguments().getInt("transactionid");
        isSponsor = getArguments().getInt("SponsorOrSponsee") ==1;
        recyclerView = root.findViewById(R.id.rvList);
        // Non-scrolling layout manager, so the list is laid out at full height inside the page.
        recyclerView.setLayoutManager(_Functions.getNoScrollLinearLayoutManager(mContext));
        imageViewWave.setOnClickListener(v -> sendWave());
        // The dialog text is built at click time, so it uses whatever nickname the last response
        // supplied.
        imageViewUnFriend.setOnClickListener(v -> {
            String msg1 = "Sponsee";
            String msg2 = "By removing your sponsee, you will not be able to see their inventories any more or give any feedback.<br/><br/>" +
                    "You can add back <b>"+nickname+"</b> in the future, but you will have to review their inventories again. Your comments with " +
                    nickname+ " will be restored if you reconnect with them.";
            if (isSponsor){
                msg1="Sponsor";
                msg2 = "By removing your sponsor, they will not be able to see your inventories any more or give any feedback.<br/><br/>" +
                        "You can add back <b>"+nickname+"</b> in the future, but they will have to review your inventories again. Your comments with " +
                        nickname+ " will be restored if you reconnect with them.";
            }
            // Html.fromHtml below turns the <br/> and <b> tags into line breaks and bold text.
            msg2 = msg2 +"<br/><br/>Are you sure you want to perform this action?";
            new MaterialDialog.Builder(mContext)
                    .title("Delete Your "+msg1)
                    .content(Html.fromHtml(msg2))
                    .backgroundColor(Color.WHITE)
                    .contentColor(getResources().getColor(R.color.coal))
                    .positiveColor(getResources().getColor(R.color.PastelRed))
                    .negativeColor(getResources().getColor(R.color.coal))
                    .positiveText("Yes")
                    .negativeText("No")
                    .onPositive((dialog, which) -> performDelete())
                    .icon(getResources().getDrawable(R.drawable.v_alert))
                    .maxIconSize(50)
                    .show();
        });
        // Loads the data and then sets the notifications label; refreshUI depends only on
        // isSponsor, which is already set from the arguments above.
        getData();
        refreshUI();
        return root;
    }

    /**
     * The parameter shadows the userid field; the hashed id from the event is passed as the
     * "accountid" string argument of the add-user destination.
     */
    private void addUser(String action, String userid) {
        Bundle b = new Bundle();
        b.putString("action",action);
        b.putString("accountid",userid);
        Navigation.findNavController(root).navigate(R.id.action_sponsorship_to_addUser, b);
    }

    /**
     * The notifications label is visible only when the viewed user is the current user's sponsor.
     */
    private void refreshUI() {
        TextView textViewNotifications =root.findViewById(R.id.textViewNotifications);
        if(isSponsor){
            textViewNotifications.setVisibility(View.VISIBLE);
        }else{
            textViewNotifications.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the lists to eight blank subtitles and extra-info entries so that the set(index, ...)
     * calls in the response handler cannot go out of range; mNotifications starts empty and is
     * filled with add in row order.
     */
    private void getData() {
        mSubTitles.clear();
        mExtraInfo.clear();
        mNotifications.clear();
        // Runs for i = 0 through 7, giving eight entries that match the indexes 0 to 7 set below.
        for(int i =0;i<=7;i++){
            mSubTitles.add("");
            mExtraInfo.add("");
        }
        ImageView imageViewDP=root.findViewById(R.id.imageViewDP);
        TextView textViewSince=root.findViewById(R.id.textViewSince);
        TextView textViewNickname=root.findViewById(R.id.textViewNickname);
        textViewSubscriptions =root.findViewById(R.id.textViewSubscriptions);
        layoutSponseeSubscriptions=root.findViewById(R.id.layoutSponseeSubscriptions);
        // Hides the content behind the spinner unless silentRefresh is set; the response and error
        // handlers below show it again.
        showProgress(true);
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                AppConfig.getInstance().baseUrl + "getcounts_sponsee.php",
                response -> {
                    Log.d(TAG, "getData: " + response);
                    // Bodies of five characters or fewer, such as "[]", count as failure and only
                    // show the warning toast.
                    if(response.length()>5){
                        try{
                            JSONArray data = new JSONArray(response);
                            // Only the first object of the array is read; all counts and dates
                            // come from it.
                            JSONObject o = data.getJSONObject(0);
                            nickname = o.getString("nickname");
                            // A blank or single-space nickname is replaced by the encoded form of
                            // the viewed user's id.
                            if(nickname.isEmpty() || nickname.equals(" ")) nickname= _Functions.encodeID(mContext,userid);
                            String sponseeSince = "Being sponsored since "+ _Functions.getDateStampString(o.getString("accepted_tstamp"));
                            String nicknameSince = nickname+" is your ";
                            nicknameSince += isSponsor ? " Sponsor":"Sponsee";
                            icon=_Functions.getDPIconFromID(mContext,o.getInt("icon"));
                            imageViewDP.setImageDrawable(_Functions.getRoundedIcon(mContext,icon,true,true));
                            // All subscription views are hidden first, so a reload starts from a
                            // clean state and the sponsee branch below shows only what applies.
                            layoutSponseeSubscriptions.setVisibility(View.GONE);
                            textViewSubscriptions.setVisibility(View.GONE);
                            layoutUpgrade.setVisibility(View.GONE);
                            if(!isSponsor){
                                layoutSponseeSubscriptions.setVisibility(View.GONE);
                                // A value longer than eight characters is read as the gift end
                                // date; shorter values such as an empty string or "0" mean no
                                // gift, and the subscription flags are checked instead.
                                if(o.getString("sponsee_orders").length()>8){
                                    String msg = nickname+" has a subscription gift till : " +_Functions.getDateStampString(o.getString("sponsee_orders"));
                                    textViewSubscriptions.setText(msg);
                                    textViewSubscriptions.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                                    textViewSubscriptions.setTextColor(mContext.getResources().getColor(R.color.coal));
                                    textViewSubscriptions.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                    textViewSubscriptions.setVisibility(View.VISIBLE);
                                    layoutUpgrade.setVisibility(View.GONE);
                                }else{
                                    //Only show if not subscribed;
                                    if(o.getInt("subscribed")==0 && o.getInt("profeatures")==0){
                                        // Reached only when both subscribed and profeatures are 0;
                                        // getData2 then offers gifts or the upgrade price.
                                        getData2();
                                    }else{
                                        String msg = nickname+" is subscribed";
                                        textViewSubscriptions.setText(msg);
                                        textViewSubscriptions.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                                        textViewSubscriptions.setTextColor(mContext.getResources().getColor(R.color.coal));
                                        textViewSubscriptions.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                        textViewSubscriptions.setVisibility(View.VISIBLE);
                                        layoutUpgrade.setVisibility(View.GONE);
                                    }
                                }
                            }
                            textViewSince.setText(sponseeSince);
                            textViewNickname.setText(nickname);
                            // Puts "<nickname> is your Sponsor" or "... Sponsee" in the toolbar
                            // title.
                            _Functions.setupExtraLightToolbar(root, getActivity(),nicknameSince);
                            String sobrietyData = o.getString("sobrietydate");
                            // An empty sobriety date gets the fallback sentence; otherwise the
                            // date is formatted and shown in bold.
                            if(!sobrietyData.isEmpty()) {
                                soberSince = _Functions.getFormattedDate(sobrietyData);
                                sobrietyData = nickname+" is sober since  <b>" + soberSince+"</b>";
                            }else{
                                sobrietyData = nickname+" has not worked set their recovery time data";
                            }
                            mSubTitles.set(0,sobrietyData);
                            String step2data = o.getString("step2");
                            // For each step date, an empty string or "0" means the step has not
                            // been worked; anything else is formatted as a date.
                            if(step2data.isEmpty() || step2data.equals("0")){
                                step2data = nickname+" has not worked step <b>2</b> yet";
                            }else{
                                step2data = (nickname+" came to believe on <b>" + _Functions.getFormattedDate(step2data)+"</b>");
                            }
                            mSubTitles.set(1,step2data);
                            String step3data = o.getString("step3");
                            if(step3data.isEmpty() || step3data.equals("0")){
                                step3data = nickname+" has not worked step <b>3</b> yet";
                            }else{
                                step3data = (nickname+" made this decision on <b>" + _Functions.getFormattedDate(step3data)+"</b>");
                            }
                            mSubTitles.set(2,step3data);
                            final String step4data = o.getString("step4");
                            if(step4data.isEmpty() || step4data.equals("0")){
                                mSubTitles.set(3, nickname+" has not written any moral inventories yet");
                            }else{
                                // Step 4, 10 and 11 values are counts shown as-is in bold, not
                                // dates.
                                mSubTitles.set(3, nickname+" has written <b>"+step4data+"</b> moral inventories");
                            }
                            // The unreviewed count for this row goes into the same index of
                            // mExtraInfo for the adapter.
                            mExtraInfo.set(3,o.getString("step4notreviewed"));
                            final String step6data = o.getString("step6");
                            if(step6data.isEmpty() || step6data.equals("0")){
                                mSubTitles.set(4, nickname+" has not worked steps <b>6</b> & <b>7</b> yet");
                            }else{
                                mSubTitles.set(4, nickname+" worked steps <b>6</b> & <b>7</b> on <b>"+_Functions.getFormattedDate(step6data)+"</b>");
                            }
                            // Starts from the "not worked" sentence and only replaces it when
                            // step8 holds a non-zero amends total.
                            String step89=nickname+" has not worked steps <b>8</b> & <b>9</b> yet";
                            String step8data = o.getString("step8");
                            if(!step8data.isEmpty() && !step8data.equals("0")){
                                step89 = nickname+" owes a total of <b>"+step8data+"</b> amends";
                                String step9data = o.getString("step9");
                                if(step9data.isEmpty() || step9data.equals("0")){
                                    step89 += " <b>none</b> of which are pending";
                                }else if(step9data.equals(step8data)){
                                    step89 += " <b>all</b> of which are pending";
                                }else{
                                    step89 += " <b>"+step9data+"</b> of which are pending";
                                }
                            }
                            mSubTitles.set(5,step89);
                            mExtraInfo.set(5,o.getString("step89notreviewed"));
                            final String step10data = o.getString("step10");
                            if(step10data.isEmpty() || step10data.equals("0")){
                                mSubTitles.set(6, nickname+" has not written any spot check inventories yet");
                            }else{
                                mSubTitles.set(6, nickname+" has written <b>"+step10data+"</b> spot check inventories");
                            }
                            mExtraInfo.set(6,o.getString("step10notreviewed"));
                            final String step11data = o.getString("step11");
                            if(step11data.isEmpty() || step11data.equals("0")){
                                mSubTitles.set(7, nickname+" has not written any night time inventories yet");
                            }else{
                                mSubTitles.set(7, nickname+" has written <b>"+step11data+"</b> night time inventories");
                            }
                            mExtraInfo.set(7,o.getString("step11notreviewed"));
                            // Each comment count arrives as a string and is parsed into an
                            // Integer; the eight adds follow the row order of the subtitles.
                            mNotifications.add(Integer.valueOf(o.getString("step1_comments")));
                            mNotifications.add(Integer.valueOf(o.getString("step2_comments")));
                            mNotifications.add(Integer.valueOf(o.getString("step3_comments")));
                            mNotifications.add(Integer.valueOf(o.getString("step4_comments")));
                            mNotifications.add(Integer.valueOf(o.getString("step6_comments")));
                            mNotifications.add(Integer.valueOf(o.getString("step8_comments")));
                            mNotifications.add(Integer.valueOf(o.getString("step10_comments")));
                            mNotifications.add(Integer.valueOf(o.getString("step11_comments")));
                            showProgress(false);
                        }catch (JSONException e){
                            Log.d(TAG, "getData: "+e);
                        }
                        // Only a sponsee's steps are listed; each load creates a new adapter,
                        // replaces the old one and sets this fragment as its click listener again.
                        if(!isSponsor){
                            adapter = new UserDetailAdapter(mContext, mTitles, mSubTitles,mExtraInfo,mNotifications);
                            recyclerView.setAdapter(adapter);
                            adapter.setClickListener(this);
                        }
                        _Functions.shakeItUp(mContext,imageViewWave,false);
                    }else{
                        showProgress(false);
                        _Functions.toastyWarning(mContext);
                    }
                    // Runs after both the success and short-response branches, so the content is
                    // shown even after a JSON error.
                    showProgress(false);
                },
                error -> {
                    showProgress(false);
                    _Functions.toastyWarning(mContext);
                }
        ) {
            // Form fields of the POST body; Volley calls this when it sends the request.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("accountid", String.valueOf(userid));
                params.put("serversecret", "YOUR_SERVER_SECRET");
                params.put("transactionid",String.valueOf(transactionid));
                params.put("type","1");
                return params;
            }
        };
        // A new queue per request, stopped by the finished listener once its one request
        // completes; the listener is added before the request so it cannot miss the finish.
        RequestQueue requestQueue = Volley.newRequestQueue(mContext);
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
        // Caching is off so each reload fetches fresh counts from the server.
        stringRequest.setShouldCache(false);
        // Timeout of 5000 ms with Volley's default retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Hides the subscription text and both gift buttons, wires the buttons to giftSubscription,
     * then asks the server for the purchases of the current account, not the viewed user; the
     * buttons reappear only for purchases with units left.
     */
    private void getData2() {
        textViewSubscriptions.setVisibility(View.GONE);
        Button buttonQuarterly=root.findViewById(R.id.buttonQuarterly);
        Button buttonAnnual=root.findViewById(R.id.buttonAnnual);
        buttonQuarterly.setOnClickListener(v -> giftSubscription("quarterly"));
        buttonAnnual.setOnClickListener(v -> giftSubscription("annual"));
        buttonAnnual.setVisibility(View.GONE);
        buttonQuarterly.setVisibility(View.GONE);
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                AppConfig.getInstance().baseUrl + "getsponseepurchases.php",
                response -> {
                    // Bodies of twenty characters or fewer mean no purchases, and the upgrade
                    // price is shown instead.
                    if(response.length()>20){
                        try {
                            boolean sponseeCount = false;
                            JSONArray data = new JSONArray(response);
                            String purchaseStrings="You have ";
                            for(int i=0;i<data.length();i++) {
                                if(i>0) purchaseStrings+=" and ";
                                JSONObject o = data.getJSONObject(i);
                                // Units left are quantity minus used, so quantity 3 with used 1
                                // gives 2 and an "Annual (2)" or "Quarterly (2)" label.
                                int availability = (o.getInt("quantity")-o.getInt("used"));
                                // The sku is checked for "annual" first, so a row matching both
                                // words only enables the annual button.
                                if(o.getString("sku").contains("annual") && availability>0){
                                    sponseeCount=true;
                                    buttonAnnual.setVisibility(View.VISIBLE);
                                    purchaseStrings="Annual ("+availability+")";
                                    buttonAnnual.setText(purchaseStrings);
                                }else if(o.getString("sku").contains("quarterly") && availability>0){
                                    sponseeCount=true;
                                    buttonQuarterly.setVisibility(View.VISIBLE);
                                    purchaseStrings="Quarterly ("+availability+")";
                                    buttonQuarterly.setText(purchaseStrings);
                                }
                            }
                            // True if at least one row had units left; then the tip and both
                            // layouts are shown, otherwise the price message.
                            if(sponseeCount){
                                _Functions.showTip(mContext, layoutSponseeSubscriptions, "You can apply pre-purchased sponsee subscriptions here");
                                layoutSponseeSubscriptions.setVisibility(View.VISIBLE);
                                layoutUpgrade.setVisibility(View.VISIBLE);
                            }else{
                                showSubsriptionPrice();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else{
                        showSubsriptionPrice();//This tells the user to subscribe, by the way
                    }
                },
                error -> Toasty.warning(mContext, "Error, please try again...", Toast.LENGTH_SHORT, true).show()
        ) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("serversecret", "YOUR_SERVER_SECRET");
                // The purchases belong to the signed-in account, read through
                // _Functions.getAccountID.
                params.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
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
        requestQueue.add(stringRequest);
    }

    /**
     * Shows the stored quarterly sponsee price and makes the text a link to the subscribe screen;
     * the gift layout is hidden since there is nothing to apply.
     */
    private void showSubsriptionPrice() {
        layoutSponseeSubscriptions.setVisibility(View.GONE);
        String msg="You can upgrade "+nickname+" from "+ _Functions.getKeyData(mContext,"sponsee_1_quarterlyprice");
        textViewSubscriptions.setText(msg);
        textViewSubscriptions.setVisibility(View.VISIBLE);
        textViewSubscriptions.setOnClickListener(view -> Navigation.findNavController(root).navigate(R.id.action_global_subscribe));
        layoutUpgrade.setVisibility(View.VISIBLE);
    }

    /**
     * msg is "quarterly" or "annual" from the gift buttons; it is shown in the dialog and sent as
     * the request's "type" field.
     */
    private void giftSubscription(String msg) {
            new MaterialDialog.Builder(mContext)
                    .title("Confirm Action")
                    .content("Apply pre-purchased "+msg+" upgrade to "+nickname+"s' account? "+
                            "\n\nOnce applied this benefit cannot be revoked.\n\n" +
                            " After the upgrade term has ended, you can manually apply this upgrade again or your sponsee can upgrade themselves.")
                    .backgroundColor(Color.WHITE)
                    .contentColor(getResources().getColor(R.color.coal))
                    .positiveColor(getResources().getColor(R.color.PastelRed))
                    .negativeColor(getResources().getColor(R.color.coal))
                    .positiveText("Yes")
                    .negativeText("No")
                    .onPositive((dialog, which) -> {
                        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                                AppConfig.getInstance().baseUrl + "giftsubscription.php",
                                response -> {
                                    // A body containing "sqlsuccess" reloads the profile, which
                                    // re-runs getData2 only if the sponsee is still unsubscribed.
                                    if(response.contains("sqlsuccess")){
                                        getData();
                                    }else{
                                        _Functions.toastyWarning(mContext);
                                    }
                                },
                                error -> _Functions.toastyWarning(mContext)
                        ) {
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                params.put("serversecret", "YOUR_SERVER_SECRET");
                                params.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
                                params.put("userid",String.valueOf(userid));
                                params.put("type",msg);
                                params.put("tstamp",_Functions.getTStamp());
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
                        requestQueue.add(stringRequest);
                    })
                    .icon(getResources().getDrawable(R.drawable.v_alert))
                    .maxIconSize(50)
                    .show();
    }

    /**
     * Shows the spinner only when wait is true and silentRefresh is false; every other call shows
     * the content, clears silentRefresh and shows the wave tip, so with silentRefresh set,
     * getData's opening call skips the spinner entirely.
     */
    private void showProgress(boolean wait){
        SpinKitView mSpinKitView = root.findViewById(R.id.spin_kit);
        RelativeLayout layout = root.findViewById(R.id.layout);
        if(wait & !silentRefresh) {
            mSpinKitView.setVisibility(View.VISIBLE);
            layout.setVisibility(View.GONE);
        }else{
            silentRefresh=false;
            mSpinKitView.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
            _Functions.showTip(mContext,imageViewWave,"You can wave to your connections from here");
        }
    }

    /**
     * Unregisters before the view goes away, matching the register in onCreateView, so no event
     * handler runs against a destroyed view.
     */
    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Posts action 3 for this transaction with the current account as both byid and accountid; on
     * a body containing "success" it reloads shared data through _Functions.getData and leaves the
     * screen.
     */
    private void performDelete() {
        showProgress(true);
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                AppConfig.getInstance().baseUrl + "sponsorship.php",
                response -> {
                    showProgress(false);
                    if(response.contains("success")){
                        _Functions.getData(mContext);
                        // Navigation up is delayed by 300 ms on a Handler bound to the main
                        // looper, where Volley delivers this callback.
                        new Handler().postDelayed(() -> Navigation.findNavController(root).navigateUp(),300);
                    }else{
                        _Functions.toastyWarning(mContext);
                    }
                },
                error -> {
                    showProgress(false);
                    _Functions.toastyWarning(mContext);
                }
        ) { protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<>();
            params.put("serversecret", "YOUR_SERVER_SECRET");
            params.put("id", String.valueOf(transactionid));
            params.put("byid",String.valueOf(_Functions.getAccountID(mContext)));
            params.put("accountid",String.valueOf(_Functions.getAccountID(mContext)));
            params.put("userid", String.valueOf(userid));
            params.put("tstamp",_Functions.getTStamp());
            params.put("action", String.valueOf(3));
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
        requestQueue.add(stringRequest);
    }

    /**
     * Ignores double taps and enforces a per-user cooldown stored under "WAVE" plus the user id,
     * for example "WAVE42"; the toast text describes the limit passed as 5 as minutes.
     */
    private void sendWave(){
        if (_Functions.doubleClicked(mContext)) {
            return;
        }
        if(!_Functions.getCanNotifyAgain(mContext,"WAVE"+userid,5)) {
            Toasty.normal(mContext,"You can wave at "+nickname+" once every 5 minutes",Toast.LENGTH_SHORT).show();
            return;
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                AppConfig.getInstance().baseUrl + "notify.php",
                response -> {
                    Toasty.success(mContext,"You waved at "+nickname,Toast.LENGTH_SHORT).show();
                    _Functions.playJingleSound(mContext,1);
                    _Functions.shakeItUp(mContext,imageViewWave,true);
                    // Any successful response is treated as a sent wave, and the cooldown starts
                    // only here, so a failed request leaves the user free to wave again.
                    _Functions.setLastNotified(mContext,"WAVE"+userid);
                },
                error -> _Functions.toastyWarning(mContext)
        ) { protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<>();
            params.put("serversecret", "YOUR_SERVER_SECRET");
            params.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
            params.put("userid", String.valueOf(userid));
            params.put("action","1");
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
        requestQueue.add(stringRequest);
    }

    /**
     * Adds isSponsor true, the viewed user's id, icon and nickname to the adapter's bundle before
     * navigating.
     */
    @Override
    public void onItemClick(View view, int position, Bundle bundle) {
        int step = bundle.getInt("step");
        bundle.putBoolean("isSponsor",true);
        bundle.putInt("userid",userid);
        bundle.putInt("icon",icon);
        bundle.putString("nickname",nickname);
        // Step codes 4, 10, 89 and 11 are the inventory rows and open the inventory list; every
        // other code opens the step detail screen.
        if(step==4 || step==10 || step==89 || step==11){
            Navigation.findNavController(root).navigate(R.id.action_userDetail_to_inventoryList,bundle);
        }else{
            // Title and subtitle are taken by adapter position, which must be within both lists.
            bundle.putString("stepTitle", mTitles.get(position));
            bundle.putString("stepData", mSubTitles.get(position));
            Navigation.findNavController(root).navigate(R.id.action_userDetail_to_StepDetailFragment,bundle);
        }
    }
}
