/*
 * Shows the toolkit menu as a ListView and decides what each tap does. Titles come from a string
 * array and are paired by index with a fixed icon array. A tap first passes a double-click guard
 * and an account check. If those pass, the tap either builds a navigation bundle holding a step
 * and a sku, or opens a store listing for positions 10 to 14. For rows that set a sku, the tap
 * either shows an interstitial or navigates straight away. In the interstitial case, navigation
 * waits for an "ADMOB"/"FINISHED" event, and the handler then reuses the stored bundle. The same
 * handler resets saved answers before opening the morning or nighttime add screens, and it is
 * registered from onCreateView until onDestroyView.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ToolkitFragment extends Fragment {
    private View root;
    /**
     * Filled in onCreateView and read by index alongside img, so row i gets titles[i] and img[i].
     */
    private String[] titles;
    private int[] img;

    /**
     * Icons by list position, 17 entries: indexes 0, 9 and 15 use the blank drawable, and indexes
     * 10 to 14 are the rows whose taps open store listings; the title array must not be longer, or
     * the fill loop reads past the end.
     */
    private int[] imgaa = new int[]{R.drawable.ic_blank, R.drawable.ic_inventory, R.drawable.ic_inventory_done, R.drawable.ic_amendsdone, R.drawable.ic_spotcheck,
            R.drawable.ic_nighttime, R.drawable.icon_on_awakening, R.drawable.ic_journals, R.drawable.ic_gratitude,
            R.drawable.ic_blank, R.drawable.ic_x12joeandcharlie, R.drawable.ic_x12stepguide, R.drawable.ic_xmeetingfinder, R.drawable.ic_xaabigbook,
            R.drawable.ic_xsobertoday, R.drawable.ic_blank, R.drawable.ic_help};
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Bundle built by the latest tap; kept as a field so the event handler can navigate with it
     * after the interstitial finishes.
     */
    private Bundle b;

    /**
     * Taken from the inflated root in onCreateView; the click listener, dialogs and preference
     * edits all read it.
     */
    private Context mContext;



    /**
     * MAIN thread mode delivers events on the UI thread, which the navigation and view calls below
     * require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) { //////////////////////////////////////////////////////////////////EVENT BUS
        // Completes a tap that was held back for an interstitial, using the step and sku stored in
        // the field b.
        if ((messageEvent.message).equals("ADMOB") && (messageEvent.action).equals("FINISHED")) {
            Navigation.findNavController(root).navigate(R.id.action_home_to_inventoryList, b);
        } else if ((messageEvent.message).equals("ADD_ON_AWAKENING")) /////////////////////////	ON AWAKENING
        {
            // One editor sets swMorning2 to swMorning5 to 0, blanks key_temp_text and sets
            // morningIcons to "0", then commits once with apply, so the morning add screen opens
            // with no earlier answers.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            for (int i = 2; i <= 5; i++) {
                editor.putInt("swMorning" + i, 0);
                editor.putString("key_temp_text", "");
            }
            editor.putString("morningIcons", "0");

            editor.apply();

            // A local bundle shadows the field, so the bundle stored by the last tap is left
            // unchanged.
            Bundle b = new Bundle();
            b.putInt("theMode", 3);
            // Step 15 is the same step the list sends for the on-awakening row; qNo 1 starts at
            // the first question.
            b.putInt("step", 15);
            b.putInt("qNo", 1);
            Navigation.findNavController(root).navigate(R.id.action_global_morningAddFragment, b);
        }
        else if ((messageEvent.message).equals("ADD_ON_RETIRING")) /////////////////////////	RETIRING
        {
            // Blanks sw1 to sw12 and desc1 to desc12 and clears navigateHomeFrom11; each pass
            // applies its own editor before the nighttime add screen opens.
            for (int i = 1; i <= 12; i++) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                editor.putString("sw" + i, "");
                editor.putString("desc" + i, "");
                editor.putBoolean("navigateHomeFrom11", false);
                editor.apply();
            }
            Bundle b = new Bundle();
            b.putInt("theMode", 3);
            b.putInt("qNo", 1);
            Navigation.findNavController(root).navigate(R.id.action_global_nightTimeAdd, b);
        }
    }


    /**
     * Stores the index in the arguments bundle, which Android keeps when it recreates the
     * fragment, unlike a constructor parameter.
     */
    public static ToolkitFragment newInstance(int index) {
        ToolkitFragment fragment = new ToolkitFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        root = inflater.inflate(R.layout.fragment_home_old, container, false);
        mContext = root.getContext();


        // EventBus throws if the same subscriber registers twice, so registration is skipped when
        // the view is rebuilt while still registered.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        // Broadcast to any subscriber on the bus, with an empty action and bundle.
        EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_SHOW", "", new Bundle()));

        titles = getResources().getStringArray(R.array.toolkitstringsaa);
        img = imgaa;




        HomeFragmentListAdapter adapter = new HomeFragmentListAdapter(root.getContext(), R.layout.row_layout);
        ListView listView = root.findViewById(R.id.listView);

        listView.setAdapter(adapter);
        // One adapter row per title, passing the index i and the constant 2 with the icon and
        // text.
        for (int i = 0; i < titles.length; i++) {
            adapter.add(new HomeFragmentListData(img[i], titles[i], i, 2));
        }


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.v("Position Clicked", String.valueOf(position));
            }
        });


        //Listener Click Event
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Returns early when the helper reports a double click, so a quick repeat tap does
                // nothing.
                if (_Functions.doubleClicked(mContext)) { return; }


                // An account id of zero or less shows a non-cancelable sign-up dialog whose
                // positive button goes to settings; the return stops the tap from navigating.
                if (_Functions.getAccountID(mContext) <= 0) {
                    new MaterialDialog.Builder(mContext)
                            .title("Sign Up")
                            .titleColor(getResources().getColor(R.color.PastelRed))
                            .dividerColor(Color.RED)
                            .content("Please sign in to get started. This is a multi-platform app that saves your data on our encrypted & secure servers. ")
                            .backgroundColor(Color.WHITE)
                            .contentColor(getResources().getColor(R.color.coal))
                            .positiveColor(getResources().getColor(R.color.colorAccent))
                            .negativeColor(getResources().getColor(R.color.gray))
                            .positiveText("Sign Up")
                            .negativeText("Not Now")
                            .cancelable(false)
                            .onPositive((MaterialDialog dialog, DialogAction which) -> {
                                Navigation.findNavController(root).navigate(R.id.action_home_to_settings);
                            })
                            .icon(getResources().getDrawable(R.drawable.login))
                            .maxIconSize(100)
                            .show();
                    return;
                }


                // A fresh bundle per tap with theMode 1; it replaces the field so the event
                // handler later sees only this tap.
                b = new Bundle();
                b.putInt("theMode", 1);
                view.setSelected(true);
                // Stays empty for rows that set no sku (0, 9 and 10 to 16), so those rows skip the
                // advert-or-navigate block below.
                String sku = "";

                // Positions 1 and 2 are separate ifs before the else-if chain; for example,
                // position 2 puts step 5 and sku NOTAPPLICABLE.
                if (position == 1) { //=============== INVENTORY CLICKED =======================================
                    b.putInt("step", 4);
                    sku = "NOTAPPLICABLE";
                    b.putString("sku", "NOTAPPLICABLE");
                }


                if (position == 2) {
                    b.putInt("step", 5);
                    sku = "NOTAPPLICABLE";
                    b.putString("sku", "NOTAPPLICABLE");
                }


                // The sku groups rows: step 8 alone, steps 10 and 11 share subscribed_10AND11, and
                // steps 13 to 15 share subscribed_other.
                if (position == 3) { //=============== AMENDS CLICKED =======================================
                    b.putInt("step", 8);
                    sku = "subscribed_8AND9";
                    b.putString("sku", "subscribed_8AND9");
                } else if (position == 4) { //=============== SPOT CHECK CLICKED =======================================
                    b.putInt("step", 10);
                    sku = "subscribed_10AND11";
                    b.putString("sku", "subscribed_10AND11");
                } else if (position == 5) { //=============== NIGHT TIME CLICKED ==================================
                    b.putInt("step", 11);
                    sku = "subscribed_10AND11";
                    b.putString("sku", "subscribed_10AND11");
                } else if (position == 6) { //=============== ON AWAKENING CLICKED =======================================
                    b.putInt("step", 15);
                    sku = "subscribed_other";
                    b.putString("sku", "subscribed_other");
                } else if (position == 7) { //=============== JOURNALS CLICKED =======================================
                    b.putInt("step", 14);
                    sku = "subscribed_other";
                    b.putString("sku", "subscribed_other");
                } else if (position == 8) {  //=============== GRATITUDE CLICKED =======================================
                    b.putInt("step", 13);
                    sku = "subscribed_other";
                    b.putString("sku", "subscribed_other");
                } else if (position == 10) {
                    // The market: URI is handed to whatever app handles it; the bundle is built
                    // but unused, and sku stays empty.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.joeandcharliefree"));
                    startActivity(intent);
                } else if (position == 11) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.aa12stepguide"));
                    startActivity(intent);
                } else if (position == 12) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.meetingfinder"));
                    startActivity(intent);
                } else if (position == 13) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.thebigbookofaafree"));
                    startActivity(intent);
                } else if (position == 14) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.sobertoday"));
                    startActivity(intent);
                }


                // Example: position 4 sets step 10 and sku subscribed_10AND11; if canShowAdvert is
                // true the interstitial shows and navigation waits for the event, otherwise it
                // navigates now with b.
                if (!sku.isEmpty()) {
                    if (_Functions.canShowAdvert(mContext, sku)) {
                        ((MainActivity) getActivity()).showInterstitial();
                    } else {
                        Navigation.findNavController(root).navigate(R.id.action_home_to_inventoryList, b);
                    }
                }


            }
        });


        return root;
    }

    /**
     * Pairs with the registration in onCreateView, so events stop reaching this fragment once its
     * root view is gone.
     */
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }


}
