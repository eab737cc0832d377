/*
 * Shows one user's records for a recovery step as a list fetched from a server. It lets the owner
 * add records, open them and delete a selection, and lets a sponsor open a sponsee's records and
 * send a reminder. onCreateView reads the arguments into mStep and the sponsor fields, then wires
 * the add button, the delete bar and the bell, and calls getData, which posts to getlist.php and
 * rebuilds the adapter and title from the JSON array. The add button and item clicks both navigate
 * through actionToPerform and bundleToExecute: these are stored first, then startNextAction runs
 * at once, or an interstitial is shown and the "ADMOB"/"FINISHED" bus event runs it later.
 * mRecordID is shared with the adapter and maps its selection flags back to server ids for
 * deletion.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import es.dmoral.toasty.Toasty;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * Serves as its own adapter's click listener after every successful load. It is the long-click
 * listener only for the owner, so sponsors never reach delete mode.
 */
public class InventoryListFragment extends Fragment implements InventoryListAdapter.ItemClickListener,
        InventoryListAdapter.ItemLongClickListener{
    private FloatingActionButton fab;
    /**
     * Holds the step from the arguments, with 8 stored as 89. The values 4, 5, 10, 89, 11, 13, 14
     * and 15 each choose a title, a row layout, an add destination and a server type code.
     */
    private int mStep = 0;
    /**
     * Read after a successful load: getData hides the spinner only while this is false.
     */
    private Boolean showAdvert = false;
    /**
     * Together with actionToPerform, this holds the next navigation. Both must be set before
     * startNextAction runs, whether it runs directly or after the interstitial's finish event.
     */
    private Bundle bundleToExecute;
    private int actionToPerform;
    private View mLoginFormView;
    protected int[] recordID;
    private TextView textViewTitleToolBarLight;
    /**
     * Server ids of the rows, in row order, and the same list object is given to the adapter.
     * Index i here matches index i of adapter.mToDelete when the delete condition is built. It is
     * cleared at the start of each response.
     */
    ArrayList<Integer> mRecordID = new ArrayList<>();
    private RecyclerView recyclerView;
    private View root;
    /**
     * Self reference, used inside the request lambdas to register this fragment as the adapter's
     * listener.
     */
    private InventoryListFragment inventoryListFragment;
    private Context mContext;
    /**
     * Set by the comment refresh event so the next getData skips the spinner; showProgress clears
     * it once it hides the spinner.
     */
    private boolean silentRefresh = false;
    /**
     * Account whose list getParams sends: the stored account id, or userid when viewing as a
     * sponsor.
     */
    private int accountid;
    private int userid;
    private boolean isSponsor;
    private int icon;
    private String nickname;
    private ImageView imageViewCancel, imageViewToolBarBell;
    private InventoryListAdapter adapter;
    /**
     * Once true, showProgress returns at once, so reloads neither toggle the spinner nor repeat
     * the tip. It is reset in onCreateView and whenever the list comes back empty.
     */
    private boolean dataLoaded = false;

    /**
     * Runs on the main thread. "ADMOB"/"FINISHED" continues a navigation that was deferred for an
     * interstitial, and "COMMENT"/"REFRESH" reloads the list without the spinner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if(event.message.equals("ADMOB")){
            if(event.action.equals("FINISHED"))
                startNextAction();
        }else if(event.message.equals("COMMENT")){
            if(event.action.equals("REFRESH")){
                silentRefresh = true;
                getData();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_inventory_list, container, false);
        mContext = root.getContext();
        dataLoaded = false;
        // EventBus throws if an already registered subscriber registers again, so the check guards
        // a view that is recreated. onDestroyView unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        inventoryListFragment = this;
        mLoginFormView = root.findViewById(R.id.login_form);
        fab = root.findViewById(R.id.fab);
        imageViewToolBarBell = root.findViewById(R.id.imageViewToolBarBell);
        imageViewToolBarBell.setOnClickListener(v -> sendNudge());
        // setupToolbar sets textViewTitleToolBarLight, which every non-empty getData response
        // writes its counted title into.
        setupToolbar();

        // getArguments is dereferenced without a check, so the fragment needs an arguments bundle;
        // a missing "step" key reads as 0.
        Bundle args = this.getArguments();
        mStep = args.getInt("step");

        // The sponsor keys are optional, and absent ones leave isSponsor false and userid and icon
        // at 0.
        if(args.containsKey("isSponsor")){
            isSponsor = args.getBoolean("isSponsor");
        }
        if(args.containsKey("userid")){
            userid = args.getInt("userid");
        }
        if(args.containsKey("icon")){
            icon = args.getInt("icon");
        }
        // userid must already be read at this point, because an empty or single-space nickname is
        // replaced by the encoded user id.
        if(args.containsKey("nickname")){
            nickname = args.getString("nickname");
            if(nickname.isEmpty() || nickname.equals(" "))
                nickname = _Functions.encodeID(mContext, userid);
        }
        // For a sponsee's list, the header is filled and the add button hidden; getData hides it
        // again after each load for sponsors.
        if(isSponsor){
            setupSponseeDetails();
            fab.hide();
        }

        mStep = this.getArguments().getInt("step");
        // Steps 8 and 9 share one list
        if(mStep == 8)
            mStep = 89;
        // Each branch picks an add destination and the sku whose status decides, through
        // canShowAdvert, whether an interstitial comes first. The sku stays empty for steps up to
        // 5 and for 15.
        fab.setOnClickListener(view -> {
            String sku = "";
            Bundle bundle = new Bundle();

            // Steps up to 5 reuse the spot-check add screen in mode 1.
            if(mStep <= 5){
                bundle.putInt("step", mStep);
                bundle.putInt("theMode", 1);
                bundleToExecute = bundle;
                actionToPerform = R.id.action_list_to_spotCheckAdd;
                sku = "";

            }else if(mStep == 10){
                bundle.putInt("step", mStep);
                bundle.putInt("theMode", 1);
                bundleToExecute = bundle;
                actionToPerform = R.id.action_list_to_spotCheckAdd;
                sku = "subscribed_10AND11";

            }else if(mStep == 11){
                // Before a new night inventory, the twelve sw and desc answer slots in default
                // preferences are blanked so the add screen starts empty. Each pass also clears
                // navigateHomeFrom11 and applies its own editor.
                for(int i=1; i<=12; i++){
                    SharedPreferences.Editor editor = PreferenceManager.
                            getDefaultSharedPreferences(mContext).edit();
                    editor.putString("sw"+i, "");
                    editor.putString("desc"+i, "");
                    editor.putBoolean("navigateHomeFrom11", false);
                    editor.apply();
                }
                bundle.putInt("theMode", 1);
                bundle.putInt("qNo", 1);
                bundleToExecute = bundle;
                actionToPerform = R.id.action_list_to_nightTimeAdd;
                sku = "subscribed_10AND11";

            }else if(mStep == 13 || mStep == 14){
                bundle.putInt("theMode", 1);
                bundle.putInt("step", mStep);
                bundleToExecute = bundle;
                actionToPerform = R.id.action_inventoryList_to_notesAddFragment;
                sku = "subscribed_other";

            }else if(mStep == 15){
                // Before a new on-awakening entry, morning switches 2 to 5 are reset to 0, the
                // notes cleared and the icon list set to "0". The temp text key is also emptied,
                // and the screen opens at question 1.
                SharedPreferences.Editor editor = PreferenceManager.
                        getDefaultSharedPreferences(mContext).edit();
                for(int i=2; i<=5; i++){
                    editor.putInt("swMorning"+i, 0);
                    editor.putString("notesMorning", "");
                }
                editor.putString("morningIcons", "0");
                editor.apply();
                _Functions.setKeyData(mContext, "key_temp_text", "");
                bundle.putInt("theMode", 1);
                bundle.putInt("step", mStep);
                bundle.putInt("qNo", 1);
                bundleToExecute = bundle;
                actionToPerform = R.id.action_inventoryList_to_onAwakeningFragment;

            }else if(mStep == 89){
                bundle.putInt("theMode", 1);
                bundleToExecute = bundle;
                actionToPerform = R.id.amendsAdd;
                sku = "subscribed_8AND9";
            }
            // When an advert may show, navigation is deferred, and onMessageEvent calls
            // startNextAction when the "ADMOB"/"FINISHED" event arrives.
            if(_Functions.canShowAdvert(mContext, sku)){
                ((MainActivity)getActivity()).showInterstitial();
            }else{
                startNextAction();
            }
        });

        // The layout manager is set before getData, whose response attaches the adapter.
        recyclerView = root.findViewById(R.id.rvList);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        getData();
        // The banner check uses the sku passed in the arguments, not the per-click sku values
        // chosen above.
        String sku = this.getArguments().getString("sku");
        if(_Functions.canShowBanner(mContext, sku)){
            LinearLayout linearLayoutAds = root.findViewById(R.id.banner_container);
            _Functions.showAdvertBanner(root, recyclerView, mContext, linearLayoutAds);
        }
        
        imageViewCancel = root.findViewById(R.id.imageViewCancel);
        // Leaves delete mode, hides the delete bar and redraws the rows so selection is cleared.
        imageViewCancel.setOnClickListener(v -> {
            adapter.deleteMode(false);
            root.findViewById(R.id.layoutListButtons).setVisibility(View.GONE);
            root.findViewById(R.id.layoutListButtons).animate().alpha(0);
            updateUI();
        });

        ImageView imageViewSelect = root.findViewById(R.id.imageViewSelect);
        // Builds an SQL-style condition from the selected rows. With flags [true, false, true] and
        // ids [7, 9, 12], it gives "(id = 7 or id = 12" and count 2, and the account clause below
        // completes it as "(id = 7 or id = 12) and accountid = N".
        imageViewSelect.setOnClickListener(v -> {
            String builder = "(";
            int count = 0;
            for(int i=0; i<adapter.mToDelete.size(); i++){
                if(adapter.mToDelete.get(i)){
                    // builder starts as "(", length 1, so " or " goes only between ids and never
                    // before the first.
                    if(builder.length() > 1){
                        builder += " or ";
                    }
                    count ++;
                    builder += "id = " + mRecordID.get(i);
                }
            }
            // Nothing selected means nothing is sent; only a warning toast shows.
            if(count == 0){
                Toasty.warning(mContext,
                        "Please select items to delete", Toasty.LENGTH_SHORT).show();
            }else{
                showDeleteConfirmation(builder + ") and accountid = "
                        + _Functions.getAccountID(mContext), count);
            }
        });

        return root;
    }

    private void showDeleteConfirmation(String input, int count){
        String msg = "Delete this item permanently?";
        // A single selected record produces no " or ", so the singular text is used; otherwise
        // count fills the message, for example "Delete 2 items permanently?".
        if(input.contains(" or ")){
            msg = "Delete " + count + " items permanently?";
        }
        new MaterialDialog.Builder(mContext)
                .title("CONFIRMATION")
                .content(msg)
                .backgroundColor(Color.WHITE)
                .contentColor(getResources().getColor(R.color.coal))
                .positiveColor(getResources().getColor(R.color.PastelRed))
                .negativeColor(getResources().getColor(R.color.coal))
                .positiveText("Yes")
                .negativeText("No")
                .onPositive((dialog, which) -> deleteRecords(input))
                .icon(getResources().getDrawable(R.drawable.v_delete))
                .maxIconSize(50)
                .show();
    }

    /**
     * Posts the condition to deleterecord.php with mode 1 and the step's type code. Any response
     * containing "success" counts as deleted, and any other body or a network error just leaves
     * delete mode.
     */
    private void deleteRecords(String records){
        StringRequest request = new StringRequest(Request.Method.POST,
                AppConfig.getInstance().baseUrl + "deleterecord.php",
                response -> {
                    if(response.contains("success")){
                        // animateMode stays on during the 400 ms before the reload. After that
                        // delay the list is re-requested, animateMode is switched off on the
                        // adapter current at that moment, and cancel is disabled until the next
                        // long click.
                        adapter.animateMode = true;
                        root.findViewById(R.id.layoutListButtons).setVisibility(View.GONE);
                        root.findViewById(R.id.layoutListButtons).animate().alpha(0);
                        updateUI();
                        Toasty.success(mContext, "Deleted!", Toasty.LENGTH_SHORT,
                                true).show();
                        Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            getData();
                            adapter.animateMode = false;
                            imageViewCancel.setEnabled(false);
                            updateUI();
                        }, 400);
                    }else{
                        _Functions.toastyWarning(mContext);
                        adapter.deleteMode(false);
                        updateUI();
                    }
                },
                error -> {
                    adapter.deleteMode(false);
                    updateUI();
                }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("mode", String.valueOf(1));
                params.put("serversecret", "YOUR_SERVER_SECRET");
                params.put("records", records);
                // Uses the same step-to-type mapping as getData: 4, 5 and 10 give 1, amends 5,
                // night 2, gratitude 4, journal 3 and on-awakening 15. Other steps send no type.
                if(mStep == 4 || mStep == 5 || mStep == 10){
                    params.put("type", "1");
                }else if(mStep == 89){
                    params.put("type", "5");
                }else if(mStep == 11){
                    params.put("type", "2");
                }else if(mStep == 13){
                    params.put("type", "4");
                }else if(mStep == 14){
                    params.put("type", "3");
                }else if(mStep == 15) {
                    params.put("type", "15");
                }
                return params;
            }
        };
        // Builds a new queue for this request. It retries at most once after a 5-second timeout,
        // with response caching off.
        RequestQueue queue = Volley.newRequestQueue(mContext);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    private void updateUI(){
        // Redraws the list and tells the adapter its data changed, so delete-mode and animation
        // flags take effect.
        recyclerView.invalidate();
        adapter.notifyDataSetChanged();
    }

    /**
     * Requests the list from getlist.php and rebuilds the parallel lists, the adapter and the
     * title. A sponsor fetches for the sponsee by using userid as the account id.
     */
    private void getData() {
        showProgress(true);
        accountid = _Functions.getAccountID(mContext);
        if(isSponsor){
            accountid = userid;
        }
        // These parallel lists are indexed by row, and each branch fills only the ones its step
        // uses. For example, mInvType is filled only for steps 4, 5 and 10, and mTime stays empty
        // for night and on-awakening rows.
        ArrayList<String> mDate = new ArrayList<>();
        ArrayList<String> mTime = new ArrayList<>();
        ArrayList<Integer> mNotificationCount = new ArrayList<>();
        ArrayList<Integer> mInvType = new ArrayList<>();
        ArrayList<Integer> mShared = new ArrayList<>();
        ArrayList<Integer> mIcon = new ArrayList<>();
        StringRequest request = new StringRequest(Request.Method.POST,
                AppConfig.getInstance().baseUrl + "getlist.php",
                response -> {
                    mRecordID.clear();
                    // A body of 5 characters or fewer counts as an empty list and shows the info
                    // panel; for example "[]" has length 2.
                    if(response.length() > 5){
                        root.findViewById(R.id.relativeLayoutInfo).setVisibility(View.GONE);
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            recordID = new int[jsonArray.length()];
                            // Inventories for steps 4, 5 and 10 share one loop, and the step
                            // chooses the title and icon.
                            if(mStep == 4 || mStep == 5 || mStep == 10){
                                String title;
                                if(mStep == 4){
                                    title = "Step 4 Inventories (" + jsonArray.length() + ")";
                                    textViewTitleToolBarLight.setText(title);
                                }else if(mStep == 5){
                                    title = "Step 5 Inventories (" + jsonArray.length() + ")";
                                    textViewTitleToolBarLight.setText(title);
                                    fab.hide();
                                }else{
                                    title = "Step 10 Inventories (" + jsonArray.length() + ")";
                                    textViewTitleToolBarLight.setText(title);
                                }
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                                    mInvType.add(Integer.parseInt(jsonObj.getString("invtype")));
                                    mDate.add(jsonObj.getString("invtitle"));
                                    mTime.add(_Functions.getTimtStampFromJSON(jsonObj));
                                    if(mStep == 4){
                                        mIcon.add(R.drawable.icon_step4);
                                    }else if(mStep == 5){
                                        mIcon.add(R.drawable.icon_step4);
                                    }else if(mStep == 10){
                                        mIcon.add(R.drawable.icon_step10);
                                    }
                                    mRecordID.add(Integer.valueOf(jsonObj.getString("id")));
                                    // shared is read for steps 4 and 5, while step 10 rows get -1
                                    // so mShared still holds one entry per row.
                                    if(mStep == 4 || mStep == 5)
                                        mShared.add(Integer.parseInt(jsonObj.getString("shared")));
                                    else if(mStep == 10)
                                        mShared.add(-1);
                                    mNotificationCount.add(jsonObj.getInt("notifications"));
                                }
                            }else if(mStep == 89){
                                String title = "Amends List (" + jsonArray.length() + ")";
                                textViewTitleToolBarLight.setText(title);
                                for(int i=0; i< jsonArray.length(); i++){
                                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                                    // The amends-done flag is carried in the mShared list for
                                    // these rows.
                                    mShared.add(Integer.parseInt(jsonObj.getString("amendsdone")));
                                    mIcon.add(R.drawable.icon_step8);
                                    mDate.add(jsonObj.getString("amendstitle"));
                                    mTime.add(_Functions.getTimtStampFromJSON(jsonObj));
                                    mRecordID.add(Integer.valueOf(jsonObj.getString("id")));
                                    mNotificationCount.add(jsonObj.getInt("notifications"));
                                }
                            }else if(mStep == 11){
                                String title = "Night Inventories (" + jsonArray.length() + ")";
                                textViewTitleToolBarLight.setText(title);
                                for(int i=0; i< jsonArray.length(); i++){
                                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                                    // Night rows show only the date from the record, so mTime
                                    // stays empty.
                                    mDate.add(_Functions.getDatetStampFromJSON(jsonObj));
                                    mIcon.add(R.drawable.icon_step11);
                                    mRecordID.add(Integer.valueOf(jsonObj.getString("id")));
                                    mNotificationCount.add(jsonObj.getInt("notifications"));
                                }
                                adapter = new InventoryListAdapter(mContext, mDate, mTime, mIcon,
                                        mInvType, mShared, mRecordID, mStep, mNotificationCount,
                                        isSponsor);
                            }else if(mStep == 13){
                                String title = "Gratitude Lists (" + jsonArray.length() + ")";
                                textViewTitleToolBarLight.setText(title);
                                for(int i=0; i< jsonArray.length(); i++){
                                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                                    // The description's chars are taken as ISO-8859-1 bytes and
                                    // decoded as UTF-8, which turns UTF-8 text read one byte per
                                    // char back into proper characters. Newlines become spaces so
                                    // the preview fits on one line.
                                    String preview = new String(jsonObj.getString("description").
                                            getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).
                                            replace("\n", " ");
                                    // Previews are cut to their first 30 chars, and shorter text
                                    // is kept whole.
                                    if(preview.length() > 30)
                                        preview = preview.substring(0, 30);
                                    mDate.add(preview);
                                    mTime.add(_Functions.getTimtStampFromJSON(jsonObj));
                                    mIcon.add(R.drawable.ic_gratitude);
                                    mRecordID.add(Integer.valueOf(jsonObj.getString("id")));
                                    mNotificationCount.add(0);
                                }
                            }else if(mStep == 14){
                                String title = "Journal Entries (" + jsonArray.length() + ")";
                                textViewTitleToolBarLight.setText(title);
                                for(int i=0; i< jsonArray.length(); i++){
                                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                                    String preview = (jsonObj.getString("description"));
                                    if(preview.length() > 30)
                                        preview = preview.substring(0, 30);
                                    mDate.add(preview);
                                    mTime.add(_Functions.getTimtStampFromJSON(jsonObj));
                                    mIcon.add(R.drawable.ic_journals);
                                    mRecordID.add(Integer.valueOf(jsonObj.getString("id")));
                                    mNotificationCount.add(0);
                                }
                            }else if(mStep == 15){
                                String title = "On Awakening Lists (" + jsonArray.length() + ")";
                                textViewTitleToolBarLight.setText(title);
                                for(int i=0; i< jsonArray.length(); i++){
                                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                                    mDate.add(_Functions.getDatetStampFromJSON(jsonObj));
                                    // The first entry of the comma-separated icons value names the
                                    // drawable, so "3,5" gives "icon_emoji_3". getIdentifier
                                    // returns 0 when no such drawable exists.
                                    String[] icons = (jsonObj.getString("icons")).split(",");
                                    String emoji = "icon_emoji_" + Arrays.asList(icons).get(0);
                                    int resourceId = mContext.getResources().
                                            getIdentifier(emoji, "drawable", mContext.getPackageName());
                                    mIcon.add(resourceId);
                                    mRecordID.add(Integer.valueOf(jsonObj.getString("id")));
                                    mNotificationCount.add(0);
                                }
                            }
                            adapter = new InventoryListAdapter(mContext, mDate, mTime, mIcon,
                                    mInvType, mShared, mRecordID, mStep, mNotificationCount,
                                    isSponsor);
                            // Every load makes a new adapter, so the listeners are attached again
                            // each time, long click only for the owner.
                            adapter.setClickListener(inventoryListFragment);
                            if(!isSponsor){
                                // Owners get notice 7 after 1.5 seconds.
                                Handler handler = new Handler();
                                handler.postDelayed(() -> _Functions.showNoticeOnce(mContext,
                                        7), 1500);
                            }
                            if(!isSponsor)
                                adapter.setLongClickListener(inventoryListFragment);
                            // Swapping in the new adapter drops any delete-mode selection from
                            // before the load.
                            recyclerView.setAdapter(adapter);
                            if(isSponsor){
                                fab.hide();
                            }else{
                                fab.show();
                            }
                            if(!showAdvert){
                                showProgress(false);
                            }
                            adapter.deleteMode(false);
                            updateUI();
                        } catch (JSONException e) {
                            _Functions.toastyWarning(mContext);
                            showProgress(false);
                        }
                    }else{
                        // Empty list: showProgress sets dataLoaded, but it is cleared again right
                        // away so the next load can show the spinner. The list and delete bar are
                        // hidden behind the info panel.
                        showProgress(false);
                        dataLoaded = false;
                        root.findViewById(R.id.relativeLayoutInfo).setVisibility(View.VISIBLE);
                        mLoginFormView.setVisibility(View.GONE);
                        root.findViewById(R.id.layoutListButtons).setVisibility(View.GONE);
                        root.findViewById(R.id.layoutListButtons).animate().alpha(0);
                    }
                },
                error -> {
                    // A network failure or the single retry timing out shows the generic warning
                    // and stops the spinner.
                    _Functions.toastyWarning(mContext);
                    showProgress(false);
                }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("accountid", String.valueOf(accountid));
                params.put("serversecret", "YOUR_SERVER_SECRET");
                params.put("issponsor", String.valueOf(isSponsor ? 1 : 0));
                params.put("userid", String.valueOf(userid));
                // For a sponsor, sponsorid is this account, and userid names the sponsee. For the
                // owner, it is the sponsor id stored on the device.
                if(isSponsor){
                    params.put("sponsorid", String.valueOf(_Functions.getAccountID(mContext)));
                }else {
                    params.put("sponsorid", String.valueOf(_Functions.getSponsorID(mContext)));
                }
                if(mStep == 4 || mStep == 5 || mStep == 10){
                    params.put("type", "1");
                }else if(mStep == 89){
                    params.put("type", "5");
                }else if(mStep == 11){
                    params.put("type", "2");
                }else if(mStep == 13){
                    params.put("type", "4");
                }else if(mStep == 14){
                    params.put("type", "3");
                }else if(mStep == 15) {
                    params.put("type", "15");
                }
                // Step 5 lists are requested as step 4, so "5" is sent as "4"; 89 and other steps
                // are sent as they are.
                params.put("step", String.valueOf(mStep == 5 ? 4 : mStep));
                return params;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(mContext);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Toggles the spinner against the list only until the first hide. That hide clears
     * silentRefresh, runs shakeItUp with false on the bell and shows the nudge tip, then sets
     * dataLoaded so later calls return at once.
     */
    private void showProgress(final boolean show) {
        if(dataLoaded){
            return;
        }
        final SpinKitView spinKitView = root.findViewById(R.id.spin_kit);
        // With silentRefresh set, even a show request falls into the hide branch, so the list
        // stays visible.
        if(show && !silentRefresh){
            spinKitView.setVisibility(View.VISIBLE);;
            mLoginFormView.setVisibility(View.GONE);
        }else{
            silentRefresh = false;
            spinKitView.setVisibility(View.GONE);;
            mLoginFormView.setVisibility(View.VISIBLE);
            _Functions.shakeItUp(mContext, imageViewToolBarBell, false);
            _Functions.showTip(mContext, imageViewToolBarBell, "You can nudge " +
                    "your sponsees from here & remind them to work this step.");
            dataLoaded = true;
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so events stop reaching a view that no
        // longer exists.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Ignores rapid repeat taps and adds the sponsee fields for sponsors. It then picks the
     * destination from the bundle's step and gates it on the sku, like the add button.
     */
    @Override public void onItemClick(View view, int position, Bundle bundle) {
        if(_Functions.doubleClicked(mContext)){
            return;
        }
        if(isSponsor){
            bundle.putInt("userid", userid);
            bundle.putInt("icon", icon);
            bundle.putBoolean("isSponsor", isSponsor);
            bundle.putString("nickname", nickname);
        }
        _Functions.addToTapCount(mContext);
        String sku = "";
        // Steps 4 and 5 open the detail screen with an empty sku, so canShowAdvert gets the same
        // input as for the spot-check add.
        if(bundle.getInt("step") == 4 || bundle.getInt("step") == 5){
            actionToPerform = R.id.action_list_to_stepDetail;
            sku = "";
        }else if(bundle.getInt("step") == 10){
            actionToPerform = R.id.action_list_to_stepDetail;
            sku = "subscribed_10AND11";
        }else if(bundle.getInt("step") == 89){
            actionToPerform = R.id.action_list_to_stepDetail;
            sku = "subscribed_8AND9";
        }else if(bundle.getInt("step") == 11){
            // Opening a night record resets navigateHomeFrom11 before moving to its detail.
            SharedPreferences.Editor editor = PreferenceManager.
                    getDefaultSharedPreferences(mContext).edit();
            editor.putBoolean("navigateHomeFrom11", false);
            editor.apply();
            actionToPerform = R.id.action_list_to_stepDetail;
            sku = "subscribed_10AND11";
        }else if(bundle.getInt("step") == 13 || bundle.getInt("step") == 14){
            actionToPerform = R.id.action_inventoryList_to_notesAddFragment;
            sku = "subscribed_other";
        }else if(bundle.getInt("step") == 15){
            actionToPerform = R.id.action_inventoryList_to_morningDetailFragment;
        }
        bundleToExecute = bundle;
        // The destination receives the sku along with the record fields in the bundle.
        bundleToExecute.putString("sku", sku);
        if(_Functions.canShowAdvert(mContext, sku)){
            ((MainActivity)getActivity()).showInterstitial();
        }else{
            startNextAction();
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // Shows the delete bar and re-enables cancel, which a successful delete had disabled.
        imageViewCancel.setEnabled(true);
        root.findViewById(R.id.layoutListButtons).setVisibility(View.VISIBLE);
        root.findViewById(R.id.layoutListButtons).animate().alpha(100);
    }

    private void startNextAction(){
        // Navigates with whatever destination and bundle were stored last, whether the call comes
        // directly or from the advert finish event.
        Navigation.findNavController(root).navigate(actionToPerform, bundleToExecute);
    }
    
    /**
     * Posts BOTTOM_NAV_HIDE and installs this toolbar as the action bar with an up arrow; the
     * activity must be a MainActivity. The tint comes after setDisplayHomeAsUpEnabled because the
     * toolbar has a navigation icon only once up is enabled, and requireNonNull would throw
     * otherwise.
     */
    private void setupToolbar(){
        textViewTitleToolBarLight = root.findViewById(R.id.textViewTitleToolBarLight);
        EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_HIDE", "", new Bundle()));
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        textViewTitleToolBarLight.setText("");
        ((MainActivity)getActivity()).setSupportActionBar(toolbar);
        Objects.requireNonNull(((MainActivity) getActivity()).
                getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        textViewTitleToolBarLight.setText("");
       
        Objects.requireNonNull(toolbar.getNavigationIcon()).setColorFilter(getResources().
                getColor(R.color.coal), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Fills the sponsee header with the rounded icon and nickname, shows the bell used for
     * nudging, and hides the reviewed checkbox.
     */
    private void setupSponseeDetails(){
        LinearLayout linearLayout = root.findViewById(R.id.layoutSponseeDetails);
        CheckBox checkBoxReviewed = root.findViewById(R.id.checkBoxReviewed);
        ImageView imageViewSponseeDP = root.findViewById(R.id.imageViewSponseeDP);
        ImageView imageViewToolBarBell = root.findViewById(R.id.imageViewToolBarBell);
        Button buttonCodeSponseeNickname = root.findViewById(R.id.buttonCodeSponseeNickname);
        imageViewSponseeDP.setImageDrawable(_Functions.getRoundedIcon(mContext, icon,
                true, true));
        buttonCodeSponseeNickname.setText(nickname);
        linearLayout.setVisibility(View.VISIBLE);
        imageViewToolBarBell.setVisibility(View.VISIBLE);
        checkBoxReviewed.setVisibility(View.GONE);
    }

    /**
     * Asks notify.php to remind the sponsee about this step, and repeat taps are ignored. It is
     * rate-limited per user and step by a key such as "42_89" over a 60-minute window.
     */
    private void sendNudge(){
        if(_Functions.doubleClicked(mContext)){
            return;
        }
        // The text names the step in the toast and the request, and 89 reads as "Steps 8 & 9".
        String textSteps = "Step "+mStep;
        if(mStep == 89){
            textSteps = "Steps 8 & 9";
        }
        if(!_Functions.getCanNotifyAgain(mContext, userid+"_"+mStep, 60)){
            Toasty.normal(mContext, "You can only nudge " + nickname +
                    " for " + textSteps + " once every 60 minutes",
                    Toasty.LENGTH_SHORT).show();
            return;
        }
        // The text is copied to an effectively final variable so the response lambda and getParams
        // can capture it.
        String finalTextSteps = textSteps;
        StringRequest request = new StringRequest(Request.Method.POST,
                AppConfig.getInstance().baseUrl + "notify.php",
                response -> {
                    Toasty.success(mContext, "You nudged " +
                            nickname + " for working " + finalTextSteps,
                            Toasty.LENGTH_SHORT).show();
                    _Functions.playJingleSound(mContext, 1);
                    _Functions.shakeItUp(mContext, imageViewToolBarBell, true);
                    // The window starts only on a successful send, so a failed request can be
                    // retried at once.
                    _Functions.setLastNotified(mContext, userid+"_"+mStep);
                },
                error -> _Functions.toastyWarning(mContext)){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("serversecret", "YOUR_SERVER_SECRET");
                params.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
                params.put("userid", String.valueOf(userid));
                params.put("textSteps", finalTextSteps);
                params.put("action", "2");
                return params;
            }
        };

        RequestQueue queue = Volley.newRequestQueue(mContext);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }
}
