/*
 * Shows five tabs of literature lists and swaps the RecyclerView's adapter whenever a tab is
 * selected, loading titles, subtitles and file names from string array resources. A tap stores the
 * row's title and file name in bundleToExecute. It then either opens the entry at once or first
 * asks the activity to show an interstitial advert; in the second case the EventBus event "ADMOB"
 * with action "FINISHED" later runs the same startNextAction. The file name "reflections" opens a
 * web page in a browser, and any other entry navigates to another destination with the bundle as
 * arguments.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.ViewPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.ViewPagerItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiteratureFragment extends Fragment implements LiteratureAdapter.ItemClickListener {

    private View root;
    private RecyclerView recyclerView;
    private ArrayList<String> mTitles;
    private ArrayList<String> mSubTitles;
    private ArrayList<String> mFileNames;
    private LiteratureAdapter adapter;
    private Context mContext;
    /**
     * Tab last loaded, or -1 before the first load. It outlives the view, so a recreated view
     * reloads that tab's list.
     */
    private int mLastPosition = -1;
    /**
     * Set by the latest tap and read by startNextAction, so the advert-finished event acts on the
     * most recently tapped row.
     */
    private Bundle bundleToExecute;

    /**
     * Static reference to the latest instance. onCreateView sets it before setData uses it as the
     * click listener.
     */
    private static LiteratureFragment literatureFragment;

    /**
     * Delivered on the main thread, because startNextAction starts activities or navigates.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.message.equals("ADMOB")) {
            if (event.action.equals("FINISHED")) {
                startNextAction();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_literature, container, false);
        mContext = root.getContext();

        // The guard avoids registering the same subscriber twice, which EventBus rejects;
        // onDestroyView unregisters it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_SHOW", "", new Bundle()));

        literatureFragment = this;

        ViewPagerItemAdapter adapter = new ViewPagerItemAdapter(ViewPagerItems.with(root.getContext())
                .add("Prayers", R.layout.layout_blank)
                .add("Readings", R.layout.layout_blank)
                .add("Big Book", R.layout.layout_blank)
                .add("Stories Edition 1", R.layout.layout_blank)
                .add("Stories Edition 2", R.layout.layout_blank)
                .create());

        final ViewPager viewPager = root.findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);

        final SmartTabLayout viewPagerTab = root.findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(viewPager);

        // Tab positions map to setData indexes: 0 prayers, 1 readings, 2 Big Book, 3 and 4 the two
        // story editions.
        viewPagerTab.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                setData(position);
            }
        });

        recyclerView = root.findViewById(R.id.rvAnimals);

        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(root.getContext());
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);
        recyclerView.setLayoutManager(layoutManager);

        if (mLastPosition == -1) {
            setData(0);
        } else {
            setData(mLastPosition);
        }

        // adapter here is the field assigned by setData, not the local pager adapter declared
        // above.
        this.adapter.setClickListener(this);

        EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_SHOW", "", new Bundle()));

        return root;
    }

    @Override
    public void onItemClick(View view, int position) {
        // A quick second tap returns without acting.
        if (_Functions.doubleClicked(mContext)) {
            return;
        }

        bundleToExecute = adapter.getItem(position);

        // When an advert is shown, the action does not run here; it waits for the advert-finished
        // event.
        if (_Functions.canShowLiteratureAdvert(mContext)) {
            ((MainActivity) Objects.requireNonNull(getActivity())).showInterstitial();
        } else {
            startNextAction();
        }

    }

    private void startNextAction() {
        if (Objects.equals(bundleToExecute.getString("filename"), "reflections")) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://www.recovery-app.example/reflections.php/"));
            startActivity(i);
        } else {
            Navigation.findNavController(root).navigate(R.id.action_leaderboard_to_userProfile, bundleToExecute);
        }
    }

    /**
     * Each call builds a new adapter from fresh copies of the resource arrays. Prayers and
     * readings share one subtitle array.
     */
    private void setData(int position) {
        if (position == 2) {
            mTitles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_bigbook)));
            mSubTitles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_bigbook_pages)));
            mFileNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_bigbook_files)));
        } else if (position == 3) {
            mTitles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_bigbook_stories1)));
            mSubTitles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_bigbook_stories1_pages)));
            mFileNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_bigbook_stories1_files)));
        } else if (position == 4) {
            mTitles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_bigbook_stories2)));
            mSubTitles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_bigbook_stories2_pages)));
            mFileNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_bigbook_stories2_files)));
        } else if (position == 0) {
            mTitles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_prayers)));
            mSubTitles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_blank_pages)));
            mFileNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_prayers_files)));
        } else if (position == 1) {
            mTitles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_readings)));
            mSubTitles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_blank_pages)));
            mFileNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_readings_files)));
        }

        adapter = new LiteratureAdapter(root.getContext(), mTitles, mSubTitles, mFileNames);
        recyclerView.setAdapter(adapter);
        adapter.setClickListener(literatureFragment);

        // The list animation runs only when the tab changes. The first load from -1 therefore
        // animates, and reloading the same tab does not.
        if (mLastPosition != position) {
            runLayoutAnimation(recyclerView);
            mLastPosition = position;
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so events stop reaching a fragment that has
        // no view.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Sets the layout animation, rebinds all rows and schedules the animation, so items animate in
     * on the next layout.
     */
    private void runLayoutAnimation(final RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();
        final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_from_bottom);

        recyclerView.setLayoutAnimation(controller);
        Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }
}
