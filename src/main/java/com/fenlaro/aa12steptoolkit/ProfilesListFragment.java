/*
 * Shows a filterable list of sponsor profiles fetched from the server and opens a profile's detail
 * screen on tap. onCreateView builds the list, the refresh control and the bottom-sheet filter.
 * Each getData call posts the current country, gender and age filters to getlist.php and hands the
 * parsed rows to a new ProfilesListAdapter, with updateUI switching between the list and an
 * animation. Filter changes from chips, toggle buttons or the country list write the param fields
 * and call getData again. Tapping a profile stores its account id, then navigates either at once
 * or after an ADMOB FINISHED event arrives on EventBus.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.ViewPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.ViewPagerItems;

import es.dmoral.toasty.Toasty;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apmem.tools.layouts.FlowLayout;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;
import network.AppConfig;

public class ProfilesListFragment extends Fragment implements ProfilesListAdapter.ItemClickListener,CountriesAdapter.ItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "ProfilesListFragment";

    private Context mContext;
    private RecyclerView recyclerView,recyclerViewCountries;
    ProfilesListAdapter adapter;
    CountriesAdapter adapterCountries;

    View root;
    LottieAnimationView lottieAnimationView;
    BottomSheetDialog dialog;
    ViewPager viewPager;
    SmartTabLayout viewPagerTab;

    /**
     * Account id of the last tapped profile. startNextAction reads it, possibly only after an
     * interstitial finishes, so it must be set before navigation starts.
     */
    private int mAccountid =0;
    /**
     * An empty string means no filter. Gender and age hold, as text, the index of the chosen entry
     * in the gender or age array. Country holds a country code taken from the countries list.
     */
    private String paramCountry ="",paramGender ="",paramAgeGroup ="";
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Country codes for the filter sheet's list; they are cleared and refilled on each countries
     * response and handed to CountriesAdapter.
     */
    private List<String> mFlags = new ArrayList<>();
    /**
     * Labels for the gender and age indexes, filled once in onCreateView and used by getData to
     * turn a stored index into chip text.
     */
    ArrayList<String> arrayGender = new ArrayList<>();
    ArrayList<String> arrayAgeGroup = new ArrayList<>();


    // This method will be called when a MessageEvent is posted (in the UI thread)
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

        // A SPONSORSHIP message reloads the list with the current filters.
        if(event.message.equals("SPONSORSHIP")){
            getData();
        }

        // Navigation waits here for the interstitial shown in onItemClick to finish; the account
        // id chosen at that point is still held in mAccountid.
        if(event.message.equals("ADMOB") && event.action.equals("FINISHED")){
            startNextAction();
        }

    }

    private void startNextAction() {
        Bundle bundle = new Bundle();
        bundle.putInt("accountid", mAccountid);
        // Passes the selected account id to the detail destination under the key accountid.
        Navigation.findNavController(root).navigate(R.id.action_profilelist_to_profiledetail,bundle);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        root  = inflater.inflate(R.layout.fragment_profiles_list, container, false);
        mContext = root.getContext();

        // register event bus
        if (!EventBus.getDefault().isRegistered(this)) {
            // The check keeps a recreated view from registering twice while still registered;
            // onDestroyView unregisters.
            EventBus.getDefault().register(this);
        }

        // Populate gender and age arrays with strings
        Collections.addAll(arrayGender, getResources().getStringArray(R.array.gender));
        // These are the same resource arrays that setupToggleButtons turns into buttons, so a
        // button's tag index maps to the label at that index here.
        Collections.addAll(arrayAgeGroup, getResources().getStringArray(R.array.age));

        lottieAnimationView = root.findViewById(R.id.lottieAnimation);
        recyclerView = root.findViewById(R.id.rvList);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        // setup toolbar
        String title = "Sponsor Wall";
        _Functions.setupExtraLightToolbar(root,getActivity(),title);

        // setup SwipeRefreshLayout
        mSwipeRefreshLayout = root.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);
        // Posted so setRefreshing runs once the layout is attached, which shows the spinner while
        // this getData call loads.
        mSwipeRefreshLayout.post(() -> {
            mSwipeRefreshLayout.setRefreshing(true);
            getData();
        });

        // get list from server
        getData();

        // show the advert banner if allowed
        if(_Functions.canShowBanner(mContext,"")) {
            LinearLayout layout = root.findViewById(R.id.banner_container);
            _Functions.showAdvertBanner(root,mSwipeRefreshLayout,mContext,layout);
        }

        // setup the toolbar menu
        setHasOptionsMenu(true);
        Toasty.info(mContext,"Showing Last 100 Active Sponsors", Toast.LENGTH_SHORT).show();

        // setup the filter sheet and load the countries
        getDataCountries();


        return root;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.filter, menu);
        // The icon is wrapped with DrawableCompat so the tint applies across API levels, then set
        // back on the menu item.
        Drawable icon = menu.findItem(R.id.menuitem_filter).getIcon();
        icon = DrawableCompat.wrap(icon);
        DrawableCompat.setTint(icon, ContextCompat.getColor(mContext, R.color.my_blue));
        menu.findItem(R.id.menuitem_filter).setIcon(icon);

        // show tip
        Handler handler = new Handler();
        // After three seconds a tip is anchored to textViewDuffFilter in root, so root must still
        // hold that view when the delay ends.
        handler.postDelayed(() -> {
            View targetView = root.findViewById(R.id.textViewDuffFilter);
            String txt = "Filter options are here";
            _Functions.showTip(mContext,targetView,txt);

        }, 3000);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if( item.getItemId() == R.id.menuitem_filter) {
            // dialog is built by getDataCountries during onCreateView, before the menu can be
            // tapped.
            dialog.show();
        }
        return super.onOptionsItemSelected(item);
    }


    private void updateUI(){
        // The click listener is attached only when rows exist. With no adapter or no rows, the
        // list is hidden and the animation is shown instead.
        if(adapter!=null && adapter.getItemCount()>0){
            recyclerView.setVisibility(View.VISIBLE);

            // set the click listener with this line
            adapter.setClickListener(ProfilesListFragment.this);
            lottieAnimationView.setVisibility(View.GONE);
        } else{
            recyclerView.setVisibility(View.GONE);
            lottieAnimationView.setVisibility(View.VISIBLE);
        }
        // The adapter is set even when it is null, which clears any rows left from an earlier
        // response.
        recyclerView.setAdapter(adapter);
        recyclerView.invalidate();

    }

    /**
     * Reflects the current filters as chips, then posts them to getlist.php, and the response
     * replaces the adapter. It runs at startup, on pull-to-refresh, on SPONSORSHIP events and
     * whenever a filter changes or a chip is closed.
     */
    private void getData() {

        // first hide empty message
        lottieAnimationView.setAnimation("card_view_loader.json");
        // Together with the loader animation set above, hiding the oops text resets the empty
        // state left by an earlier empty response.
        root.findViewById(R.id.tvOops).setVisibility(View.GONE);

        // show selected flags, gender and age
        ChipGroup group = root.findViewById(R.id.chipGroup);
        Chip chipCountry = root.findViewById(R.id.chipCountry);
        Chip chipGender = root.findViewById(R.id.chipGender);
        Chip chipAgeGroup = root.findViewById(R.id.chipAgeGroup);

        // set the listener for close button
        chipCountry.setOnCloseIconClickListener(v -> {
            // Closing the country chip clears only that filter and reloads with the others kept;
            // the gender and age chips below do the same for their own filters.
            paramCountry = "";
            getData();
        });
        chipGender.setOnCloseIconClickListener(v -> {
            paramGender = "";
            getData();
        });
        chipAgeGroup.setOnCloseIconClickListener(v -> {
            paramAgeGroup = "";
            getData();
        });

        // hide all visible chips
        chipCountry.setVisibility(View.GONE);
        chipGender.setVisibility(View.GONE);
        chipAgeGroup.setVisibility(View.GONE);
        // if selected show the sections
        if(!paramCountry.isEmpty()) {
            group.setVisibility(View.VISIBLE);
            chipCountry.setVisibility(View.VISIBLE);
            chipCountry.setText(paramCountry);
        }
        if(!paramGender.isEmpty()) {
            group.setVisibility(View.VISIBLE);
            chipGender.setVisibility(View.VISIBLE);
            // The stored index text is parsed back to pick its label. For example, paramGender "1"
            // shows "Gender: " followed by the second entry of the gender array.
            String gender = arrayGender.get(Integer.parseInt(paramGender));
            chipGender.setText(String.format("Gender: %s",gender));
        }
        if(!paramAgeGroup.isEmpty()) {
            group.setVisibility(View.VISIBLE);
            chipAgeGroup.setVisibility(View.VISIBLE);
            String ages = arrayAgeGroup.get(Integer.parseInt(paramAgeGroup));
            chipAgeGroup.setText(String.format("Age: %s",ages));
        }

        StringRequest request = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "getlist.php",
                response -> {

                    // A response of five characters or fewer is handled as an empty result instead
                    // of being parsed.
                    if(response.length()>5){
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            List<String> nicknames = new ArrayList<>();
                            List<String> sobrietyDates = new ArrayList<>();
                            List<String> countries = new ArrayList<>();
                            List<String> countrycodes = new ArrayList<>();
                            List<Integer> icons = new ArrayList<>();
                            List<Integer> lastseens = new ArrayList<>();
                            List<Integer> ids = new ArrayList<>();
                            List<String> extraInfo = new ArrayList<>();

                            // Each JSON object adds one entry to every list at the same index,
                            // giving the parallel lists that the adapter reads by position.
                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject jsonObject  = jsonArray.getJSONObject(i);
                                // The nickname's characters are encoded as Windows-1252 bytes, and
                                // those bytes are decoded as UTF-8; a failure here falls into the
                                // catch below.
                                nicknames.add(new String(jsonObject.getString("nickname").getBytes("Windows-1252"), StandardCharsets.UTF_8));
                                sobrietyDates.add( jsonObject.getString("sobrietydate"));
                                countrycodes.add( jsonObject.getString("countrycode"));
                                countries.add( jsonObject.getString("country"));
                                lastseens.add( jsonObject.getInt("lastseen"));
                                icons.add( jsonObject.getInt("icon"));
                                ids.add( jsonObject.getInt("accountid"));

                                int sponsorxid = jsonObject.getInt("sponsorxid");
                                int sponsorstatus = jsonObject.getInt("sponsorstatus");
                                int sponseexid = jsonObject.getInt("sponseexid");
                                int sponseestatus = jsonObject.getInt("sponseestatus");

                                // Labels are chosen in order: own account first; then the sponsor
                                // link when its id is not -1 and greater than the sponsee id; then
                                // the sponsee link when its id is not -1 and greater; otherwise an
                                // empty label. For example, sponsorxid 12, sponseexid 7 and
                                // sponsorstatus 1 give "My Sponsor", sponsorxid 3, sponseexid 9
                                // and sponseestatus 0 give "Pending - Sponsee", and both ids at -1
                                // give "".
                                if(_Functions.getAccountID(mContext) == jsonObject.getInt("accountid")){
                                    extraInfo.add("My Account");
                                } else if(sponsorxid > sponseexid && sponsorxid!=-1){
                                    if(sponsorstatus==0) extraInfo.add("Pending - Sponsor");
                                    if(sponsorstatus==1) extraInfo.add("My Sponsor");
                                }else {
                                    if(sponseexid!=-1 && sponsorxid < sponseexid){
                                        if(sponseestatus==0) extraInfo.add("Pending - Sponsee");
                                        if(sponseestatus==1) extraInfo.add("My Sponsee");
                                    } else{
                                        extraInfo.add("");
                                    }
                                }


                            }

                            // A new adapter is built from fresh lists on each response, so nothing
                            // is shared with an earlier load.
                            adapter = new ProfilesListAdapter(mContext, nicknames,sobrietyDates, countries,countrycodes,icons,lastseens,ids, extraInfo);
                            updateUI();

                            // stop refreshing
                            mSwipeRefreshLayout.setRefreshing(false);
                        } catch (Exception e)  {
                            // A parse or charset error keeps the previous adapter in place, stops
                            // the spinner and shows a warning.
                            Log.e("ProfilesList", "getData: " + e.toString());
                            mSwipeRefreshLayout.setRefreshing(false);
                            _Functions.toastyWarning(mContext);
                        }

                    } else{
                        // nothing found
                        adapter = null;
                        // The empty branch clears the adapter, so updateUI hides the list while
                        // the empty animation plays beside the oops text.
                        mSwipeRefreshLayout.setRefreshing(false);
                        root.findViewById(R.id.tvOops).setVisibility(View.VISIBLE);
                        lottieAnimationView.setAnimation("empty.json");
                        lottieAnimationView.playAnimation();
                        updateUI();
                    }
                }, error -> {
                    // A network error or timeout after the retry leaves the current list as it was
                    // and only stops the spinner.
                    error.printStackTrace();
                    mSwipeRefreshLayout.setRefreshing(false);
                    _Functions.toastyWarning(mContext);
                }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();

                // The account id is sent with every request; each filter is added only when set,
                // so empty filters are left out of the form.
                params.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
                params.put("serversecret", "YOUR_SERVER_SECRET");

                if(paramCountry.length()>0) params.put("country", paramCountry);
                if(paramGender.length()>0) params.put("gender", paramGender);
                if(paramAgeGroup.length()>0) params.put("age", paramAgeGroup);

                // The countries request in getDataCountries posts a different type value to the
                // same endpoint and parses a different response shape.
                params.put("type","50");

                // log the params without the secret
                Map<String,String> loggedParams = new HashMap<>(params);
                // A copy without serversecret is logged, so the debug output omits that field.
                loggedParams.remove("serversecret");
                Log.d(TAG, "getParams: " + loggedParams.toString());

                return params;
            }
        };
        // A fresh queue is created for each request and stopped once that request finishes.
        RequestQueue queue = Volley.newRequestQueue(mContext);
        queue.addRequestFinishedListener(r -> queue.stop());
        request.setShouldCache(false);
        // The first attempt waits up to 5000 ms. One retry is allowed, and the backoff multiplier
        // of 1 doubles the timeout to 10000 ms for it.
        request.setRetryPolicy(new DefaultRetryPolicy(5000,1,1));
        queue.add(request);

    }

    /**
     * Builds one toggle button per entry of arrayID inside layoutID, with at most one selected at
     * a time, and writes the chosen index into the field named by param. It also sets up the
     * Country / Other Options pager tabs on the shared sheet view. selectedItem, when not empty,
     * must be a valid index into the array.
     */
    private void setupToggleButtons(final View view, int arrayID, int layoutID, String param, String selectedItem){

        // Populate  Array with strings
        ArrayList<String> array = new ArrayList<>();
        Collections.addAll(array, getResources().getStringArray(arrayID));

        final FlowLayout layout = view.findViewById(layoutID);

        ViewPagerItemAdapter adapter = new ViewPagerItemAdapter(
                ViewPagerItems.with(root.getContext())
                .add("Country", R.layout.layout_blank)
                .add("Other Options", R.layout.layout_blank)
                .create());

        viewPager = view.findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);

        viewPagerTab = view.findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(viewPager);

        viewPagerTab.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Page 0 shows the countries list and page 1 shows the gender and age options. The
                // pager pages are blank layouts, so only these visibility switches change what the
                // sheet shows.
                if(position == 0) {
                    view.findViewById(R.id.rvListCountries).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.layoutOtherOptions).setVisibility(View.GONE);
                } else if (position == 1) {
                    view.findViewById(R.id.rvListCountries).setVisibility(View.GONE);
                    view.findViewById(R.id.layoutOtherOptions).setVisibility(View.VISIBLE);
                }

                super.onPageSelected(position);
            }
        });

        final Button[] buttons = new Button[array.size()];

        for (int i = 0; i < array.size(); i++) {

            //Dynamically create buttons according to how many items are in the array
            buttons[i] = new Button(view.getContext());
            buttons[i].setText(array.get(i));

            buttons[i].setPadding(_Functions.dpToPx(8),0,_Functions.dpToPx(8),0);
            // The tag holds the item's index, which becomes the filter value when the button is
            // selected.
            buttons[i].setTag(i);
            buttons[i].setMinWidth(0);
            buttons[i].setMinimumWidth(20);
            FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, _Functions.dpToPx(24));
            params.setMargins(_Functions.dpToPx(0),_Functions.dpToPx(5),_Functions.dpToPx(10),_Functions.dpToPx(5));
            buttons[i].setLayoutParams(params);
            buttons[i].setAllCaps(false);
            buttons[i].setTextColor(mContext.getResources().getColor(R.color.gray));
            buttons[i].setBackgroundResource(R.drawable.x_toggle_button_blue);
            buttons[i].setTextSize(14);
            buttons[i].setTypeface(null, Typeface.NORMAL);

            layout.addView(buttons[i]);
            buttons[i].setOnClickListener(v -> {

                // The filter is cleared before the toggle, so a click on the already selected
                // button leaves it empty.
                if(param.equals("paramGender")) paramGender = "";
                else if(param.equals("paramAgeGroup")) paramAgeGroup = "";

                // This is read before all buttons are deselected, because that loop also resets v.
                boolean isSelected = v.isSelected();

                //Make all sibling buttons deselected
                for (Button button : buttons) {
                    button.setSelected(false);
                    button.setTextColor(mContext.getResources().getColor(R.color.gray));
                }

                //...and then select the button that was clicked!
                if (!isSelected) {
                    ((Button) v).setTextColor(mContext.getResources().getColor(R.color.white));
                    v.setSelected(true);

                    // Only a button that was not already selected becomes selected and stored. For
                    // example, tapping the age button at index 2 sets paramAgeGroup to "2".
                    if(param.equals("paramGender")) paramGender = String.valueOf(v.getTag());
                    else if(param.equals("paramAgeGroup")) paramAgeGroup = String.valueOf(v.getTag());

                }

                // Reloads with the new filter, or without it after a deselect.
                getData();

                Log.d(TAG, "paramGender: = " + paramGender + " / paramAgeGroup = " + paramAgeGroup );

            });
        }

        // Restores a filter that was already chosen when the sheet is built by showing its button
        // as selected.
        if(!selectedItem.isEmpty()){
            // pre select item with tag
            buttons[Integer.parseInt(selectedItem)].setSelected(true);
            buttons[Integer.parseInt(selectedItem)].setTextColor(mContext.getResources().getColor(R.color.white));
        }

    }

    /**
     * Builds the filter bottom sheet and fills its country list from the server. The dialog exists
     * as soon as this returns, but the countries arrive later in the response callback.
     */
    private void getDataCountries() {

        // inflate view
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_filter, null);

        // setup layouts
        setupToggleButtons(view,R.array.gender,R.id.layoutGender,"paramGender",paramGender);
        setupToggleButtons(view,R.array.age,R.id.layoutAgeGroup,"paramAgeGroup",paramAgeGroup);

        recyclerViewCountries = view.findViewById(R.id.rvListCountries);
        recyclerViewCountries.setLayoutManager(new LinearLayoutManager(mContext));

        dialog = new BottomSheetDialog(mContext);
        dialog.setContentView(view);

        // view gets its parent only after setContentView, so the behavior lookup must come after
        // that call.
        BottomSheetBehavior<View> mBehavior = BottomSheetBehavior.from((View) view.getParent());
        // The sheet opens showing 400 dp of its content.
        mBehavior.setPeekHeight(_Functions.dpToPx(400));

        StringRequest request = new StringRequest(Request.Method.POST, AppConfig.getInstance().baseUrl + "getlist.php",
                response -> {

                    if(response.length()>5){
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            mFlags.clear();
                            List<String> country = new ArrayList<>();
                            List<String> totals = new ArrayList<>();
                            List<Boolean> isSelected = new ArrayList<>();



                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject jsonObject  = jsonArray.getJSONObject(i);
                                country.add( jsonObject.getString("country"));
                                totals.add( jsonObject.getString("total"));
                                mFlags.add( jsonObject.getString("countrycode"));

                                // Marks the country whose code matches the current country filter,
                                // so the list shows it as selected.
                                if(jsonObject.getString("countrycode").equals(paramCountry)){
                                    isSelected.add(true);
                                } else {
                                    isSelected.add(false);
                                }

                            }

                            adapterCountries = new CountriesAdapter(view.getContext(), mFlags, country, totals,isSelected);
                            // Country taps come back through onItemClick(View, String) below.
                            adapterCountries.setClickListener(ProfilesListFragment.this);

                            // update UI
                            recyclerViewCountries.setAdapter(adapterCountries);
                            recyclerViewCountries.invalidate();

                        } catch (Exception e)  {
                            e.printStackTrace();
                            _Functions.toastyWarning(mContext);

                        }

                    } else{
                        // nothing found
                        adapter = null;
                        mSwipeRefreshLayout.setRefreshing(false);
                        updateUI();
                    }
                }, Throwable::printStackTrace){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();

                params.put("serversecret", "YOUR_SERVER_SECRET");
                params.put("type","51");

                return params;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(mContext);
        queue.addRequestFinishedListener(r -> queue.stop());
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(5000,1,1));
        queue.add(request);

    }

    @Override
    public void onItemClick(View view, int position, int accountid) {

        // Repeated taps caught by _Functions.doubleClicked are dropped before mAccountid changes.
        if (_Functions.doubleClicked(mContext)) {
            return;
        }

        mAccountid = accountid;

        // When an advert is allowed, the interstitial is shown and navigation waits for its ADMOB
        // FINISHED event; otherwise navigation happens now. The host activity must be a
        // MainActivity for the cast.
        if(_Functions.canShowAdvert(mContext,""))  ((MainActivity) Objects.requireNonNull(getActivity())).showInterstitial();
        else startNextAction();

    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so events stop reaching the fragment once
        // its view is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads with the current filters, and the response handlers turn the
        // spinner off.
        getData();
    }

    @Override
    public void onItemClick(View view, String paramCountry) {
        // The country code chosen in the filter sheet becomes the country filter, and getData
        // reloads the list and shows the code as a chip.
        this.paramCountry = paramCountry;
        getData();
    }
}
