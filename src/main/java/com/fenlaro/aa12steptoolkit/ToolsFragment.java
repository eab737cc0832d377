/*
 * Builds the Tools screen from two parts. Four layouts open store listings, and a RecyclerView
 * shows three fixed rows (gratitude lists, notes and on-awakening journals) with counts read from
 * saved key data. Taps on the list come back through InventoryListAdapter.ItemClickListener. The
 * callback blocks users without an account id and otherwise navigates to the inventory list with
 * the bundle the adapter supplies. From onCreateView until onDestroyView the fragment is
 * subscribed to the event bus. A COMMENT/REFRESH event calls the data helper, and ADD_ON_AWAKENING
 * resets morning answers before opening the morning add screen.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the adapter's click interface; getData registers this fragment with setClickListener
 * so row taps arrive in onItemClick.
 */
public class ToolsFragment extends Fragment implements InventoryListAdapter.ItemClickListener {


    private static final String TAG = "ToolsFragment";
    private View root;
    private RecyclerView recyclerView;
    private Context mContext;





    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) { //////////////////////////////////////////////////////////////////EVENT BUS
        if ((messageEvent.message).equals("COMMENT") && (messageEvent.action).equals("REFRESH")) {
            // Calls the static helper in _Functions, not this fragment's private getData, so the
            // three rows here are not rebuilt by this event.
            _Functions.getData(mContext);
        } else if ((messageEvent.message).equals("ADD_ON_AWAKENING")) /////////////////////////	ON AWAKENING
        {
            // Same reset as the toolkit list: swMorning2 to swMorning5 set to 0, key_temp_text
            // blanked, morningIcons set to "0", one apply.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            for (int i = 2; i <= 5; i++) {
                editor.putInt("swMorning" + i, 0);
                editor.putString("key_temp_text", "");
            }
            editor.putString("morningIcons", "0");

            editor.apply();

            // theMode 3, step 15 and qNo 1 open the morning add screen at its first question.
            Bundle b = new Bundle();
            b.putInt("theMode", 3);
            b.putInt("step", 15);
            b.putInt("qNo", 1);
            Navigation.findNavController(root).navigate(R.id.action_global_morningAddFragment, b);
        }
    }



    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_tools, container, false);
        mContext = root.getContext();

        // Guarded because EventBus throws on a second register of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);


        // Each of the four layouts opens a market: URI for one package; these taps skip the
        // account check the list rows use.
        root.findViewById(R.id.layoutJoeAndCharlie).setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.joeandcharliefree"));
            startActivity(intent);
        });

        root.findViewById(R.id.layoutBigBook).setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.thebigbookofaafree"));
            startActivity(intent);
        });

        root.findViewById(R.id.layout12StepGuide).setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.aa12stepguide"));
            startActivity(intent);
        });

        root.findViewById(R.id.layoutMeetingFinder).setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.meetingfinder"));
            startActivity(intent);
        });


        recyclerView = root.findViewById(R.id.rvList);
        recyclerView.setLayoutManager(_Functions.getNoScrollLinearLayoutManager(mContext));

        // Also posted in onStart, so the bottom navigation is requested on every start, not only
        // when the view is created.
        EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_SHOW", "", new Bundle()));
        getData();





        return root;
    }

    /**
     * Builds parallel lists where index i in every list describes row i; each block below adds
     * exactly one entry to each list, giving three rows.
     */
    private void getData() {

        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> descriptions = new ArrayList<>();
        ArrayList<Integer> counts = new ArrayList<>();
        ArrayList<Integer> id = new ArrayList<>();
        ArrayList<Integer> icons = new ArrayList<>();
        ArrayList<Integer> step = new ArrayList<>();
        ArrayList<Integer> notifications = new ArrayList<>();
        ArrayList<Drawable> lockIconArrayList = new ArrayList<>();


        titles.add("Gratitude Lists");
        descriptions.add("A feeling of appreciation or thanks. So simple, yet so powerful");
        // The stored value must be decimal integer text, or Integer.parseInt throws
        // NumberFormatException and the screen fails to build.
        counts.add(Integer.parseInt(_Functions.getKeyData(mContext, "gratitudes")));
        // Step and id are equal for each row: 13, 14 and 15, the same step numbers the toolkit
        // list sends for gratitude, journals and on awakening.
        step.add(13);
        id.add(13);
        icons.add(R.drawable.ic_gratitude);
        notifications.add(0);

        titles.add("Notes");
        descriptions.add("Scribble down your thoughts. Label your emotions. Writing down stuff helps more than you can imagine.");
        counts.add(Integer.parseInt(_Functions.getKeyData(mContext, "journals")));
        step.add(14);
        id.add(14);
        icons.add(R.drawable.ic_journals);
        notifications.add(0);

        titles.add("On Awakening Journals");
        descriptions.add("Start your day with this review as suggested on Page 86");
        counts.add(Integer.parseInt(_Functions.getKeyData(mContext, "mornings")));
        step.add(15);
        id.add(15);
        icons.add(R.drawable.icon_on_awakening);
        notifications.add(0);


        // The lists go in the order the adapter constructor expects; titles and icons are not
        // positioned as their names pair them, so changing this call needs the constructor
        // signature.
        InventoryListAdapter adapter = new InventoryListAdapter(mContext, titles, descriptions, icons, counts, id, step, 0, notifications, false);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);

    }




    @Override
    public void onItemClick(View view, int position, Bundle b) {
        // Logs the adapter's bundle before any check, including taps that the account check then
        // stops.
        Log.d(TAG, "onItemClick: " + b.toString());

        // Account id zero or less shows a non-cancelable sign-up dialog whose positive button goes
        // to settings; return keeps the tap from navigating.
        if (_Functions.getAccountID(mContext) <= 0) {
            new MaterialDialog.Builder(mContext)
                    .title("Sign Up")
                    .titleColor(getResources().getColor(R.color.PastelRed))
                    .dividerColor(Color.RED)
                    .content("You need to create an account to work the steps.\n\nSign up is free and allows you to sponsor and interact with other users.\n\nYou have full control over what you share with other users.")
                    .backgroundColor(Color.WHITE)
                    .contentColor(getResources().getColor(R.color.coal))
                    .positiveColor(getResources().getColor(R.color.colorAccent))
                    .negativeColor(getResources().getColor(R.color.gray))
                    .positiveText("Sign Up")
                    .negativeText("Not Now")
                    .cancelable(false)
                    .onPositive((MaterialDialog dialog, DialogAction which) -> {
                        Navigation.findNavController(root).navigate(R.id.action_tools_to_settings);
                    })
                    .icon(getResources().getDrawable(R.drawable.login))
                    .maxIconSize(100)
                    .show();
            return;
        }



        // The adapter's bundle is passed on unchanged as the navigation arguments.
        Navigation.findNavController(root).navigate(R.id.action_mytools_to_inventoryList, b);



    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * onStart runs on every return to the fragment, even when the view was not rebuilt, so the
     * bottom navigation is requested again.
     */
    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_SHOW", "", new Bundle()));
    }
}
