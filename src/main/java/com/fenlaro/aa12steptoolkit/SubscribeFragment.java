/*
 * Shows purchase options for the user's own plan and for sponsee plans, fills cards and buttons
 * with stored price strings, and passes each buy button's SKU name to
 * MainActivity.attemptPurchase. Purchase results come back as BILLING events on EventBus, and both
 * success and error show a toast and navigate back up. The sponsor card unfolds only when
 * showUpgradeOptions is true, which onCreateView sets when there is no subscription or the stored
 * details contain "gift".
 */
package com.fenlaro.aa12steptoolkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.ramotion.foldingcell.FoldingCell;

import es.dmoral.toasty.Toasty;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SubscribeFragment extends Fragment {

    private static final String TAG = "SubscribeFragment";
    private Context mContext;
    private View root;
    /**
     * Looked up by id in onCreateView; the click listeners unfold them through the show methods
     * below.
     */
    FoldingCell sponsorCell;
    FoldingCell sponseeCell;

    /**
     * False only for a subscription whose details lack "gift"; in that case it blocks unfolding
     * the sponsor card and replaces its price with "SUBSCRIBED".
     */
    boolean showUpgradeOptions = false;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only PURCHASED and ERROR actions leave this screen; any other billing action is ignored.
        if (event.message.equals("BILLING")) {
            if (event.action.equals("PURCHASED")) {
                Toasty.success(mContext, "Thank you for subscribing").show();
                NavController nc = Navigation.findNavController(root);
                nc.navigateUp();

            } else if (event.action.equals("ERROR")) {
                Toasty.info(mContext, "Please consider subscribing in the future").show();
                NavController nc = Navigation.findNavController(root);
                nc.navigateUp();
            }
        }
    }

    public SubscribeFragment() {
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_subscribe, container, false);

        // Paired with the unregister in onDestroyView, so billing events reach this fragment only
        // while its view exists.
        EventBus.getDefault().register(this);

        // Asks the host to hide the bottom navigation while this screen is shown; the event
        // carries an empty action and an empty bundle.
        EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_HIDE", "", new Bundle()));

        mContext = root.getContext();

        if (_Functions.getFlag(mContext, "subscribed")) {
            String subscription_details = _Functions.getKeyData(mContext, "subscription_details");
            // A substring check, so details containing "gifted" also count as a gift.
            if (subscription_details.contains("gift")) {
                showUpgradeOptions = true;
            }
        } else {
            showUpgradeOptions = true;
        }

        sponsorCell = root.findViewById(R.id.folding_cell);
        sponseeCell = root.findViewById(R.id.folding_cell2);

        sponsorCell.setOnClickListener(v -> {
            if (showUpgradeOptions) {
                showSponorDetail();
            }
        });

        sponseeCell.setOnClickListener(v -> {
            showSponseeDetail();
        });

        root.findViewById(R.id.textViewPrivacyPolicy).setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sample-site.example/privacy-policy/")));
        });

        root.findViewById(R.id.textViewTermsOfService).setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sample-site.example/terms-of-service/")));
        });

        // Tapping restore purchases only writes a log line.
        root.findViewById(R.id.textViewRestorePurchases).setOnClickListener(v -> {
            Log.d(TAG, "onCreateView: Restore Purchases");
        });

        root.findViewById(R.id.imageViewClose).setOnClickListener(v -> {
            NavController nc = Navigation.findNavController(root);
            nc.navigateUp();
        });

        String quarterlyprice = _Functions.getKeyData(mContext, "quarterlyprice");
        String annualprice = _Functions.getKeyData(mContext, "annualprice");
        String sponsee_1_annualprice = _Functions.getKeyData(mContext, "sponsee_1_annualprice");
        String sponsee_1_quarterlyprice = _Functions.getKeyData(mContext, "sponsee_1_quarterlyprice");

        // Each stored price gets a period suffix; for example, a stored "4.99" becomes "4.99 / 3
        // months".
        quarterlyprice += " / 3 months";
        annualprice += " / year";
        sponsee_1_annualprice += " / year";
        sponsee_1_quarterlyprice += " / 3 months";

        TextView one = root.findViewById(R.id.one_title_price_1);
        one.setText(quarterlyprice);
        // Overrides the price set just above when the user already holds a paid subscription.
        if (!showUpgradeOptions) {
            one.setText("SUBSCRIBED");
        }
        TextView two = root.findViewById(R.id.two_title_price_1);
        two.setText(sponsee_1_quarterlyprice);

        Button buttonBuyQuarterly = root.findViewById(R.id.buttonBuyQuarterly);
        buttonBuyQuarterly.setText(quarterlyprice);
        // requireNonNull throws if the fragment is detached, and the cast requires the host
        // activity to be MainActivity.
        buttonBuyQuarterly.setOnClickListener(v -> {
            ((MainActivity) Objects.requireNonNull(getActivity())).attemptPurchase("quarterly");
        });

        Button buttonBuyAnnual = root.findViewById(R.id.buttonBuyAnnual);
        buttonBuyAnnual.setText(annualprice);
        buttonBuyAnnual.setOnClickListener(v -> {
            ((MainActivity) Objects.requireNonNull(getActivity())).attemptPurchase("annual");
        });

        Button buttonBuySponseeQuarterly = root.findViewById(R.id.buttonBuySponseeQuarterly);
        buttonBuySponseeQuarterly.setText(sponsee_1_quarterlyprice);
        buttonBuySponseeQuarterly.setOnClickListener(v -> {
            ((MainActivity) Objects.requireNonNull(getActivity())).attemptPurchase("sponsee_1_quarterly");
        });

        Button buttonBuySponseeAnnual = root.findViewById(R.id.buttonBuySponseeAnnual);
        buttonBuySponseeAnnual.setText(sponsee_1_annualprice);
        buttonBuySponseeAnnual.setOnClickListener(v -> {
            ((MainActivity) Objects.requireNonNull(getActivity())).attemptPurchase("sponsee_1_annual");
        });

        return root;
    }

    /**
     * Unfolds the card without animation. If toggle throws, the extender view is made 5 pixels
     * taller than its current height and the unfold is retried by calling this method again, so
     * each failure adds another 5 pixels.
     */
    private void showSponorDetail() {

        try {
            sponsorCell.toggle(false);
        } catch (Exception e) {
            // Grow the extender view and retry the unfold
            View viewExtender = root.findViewById(R.id.viewExtender);
            int height = viewExtender.getHeight() + 5;
            viewExtender.setMinimumHeight(height);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height);
            viewExtender.setLayoutParams(params);
            showSponorDetail();
            e.printStackTrace();
        }
    }

    private void showSponseeDetail() {

        try {
            sponseeCell.toggle(false);
        } catch (Exception e) {
            // Same grow-and-retry step as the sponsor card, using the extender with id
            // viewExtenders.
            View viewExtender = root.findViewById(R.id.viewExtenders);
            int height = viewExtender.getHeight() + 5;
            viewExtender.setMinimumHeight(height);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height);
            viewExtender.setLayoutParams(params);
            showSponseeDetail();
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
}
