/*
 * Builds the subscription management screen. On view creation, and again whenever a
 * completed-purchase billing event arrives over EventBus, refreshUI does three things: it rebuilds
 * the list of one-time in-app purchases recorded as local flags, starts a server request for
 * sponsee packages, and shows either the stored subscription details or the features panel. The
 * sponsee request runs asynchronously through Volley, so its response fills the sponsee section
 * after refreshUI has returned. The fragment registers with the default EventBus when its view is
 * created and unregisters when the view is destroyed, so events reach it only while a view exists.
 */
package com.fenlaro.aa12steptoolkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import network.AppConfig;

public class StoreFragment extends Fragment {

    /**
     * Taken from the inflated root view in onCreateView; the helpers, the toasts and the Volley
     * queue all use it, so none of them may run before the view exists.
     */
    private Context mContext;
    private View root;

    /**
     * Display strings such as "Annual (3)" built from the sponsee response; they stay empty until
     * a response reports an unused package of that kind, and their length decides whether the
     * matching label is shown.
     */
    private String annualPackages = "";
    private String quarterlyPackages = "";

    public StoreFragment() {
    }

    /**
     * EventBus delivers this on the main thread, so refreshUI may touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only a completed purchase triggers a rebuild; errors and other billing actions are
        // ignored here.
        if (event.message.equals("BILLING") && event.action.equals("PURCHASED")) {
            refreshUI();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_store, container, false);
        mContext = root.getContext();

        // The guard skips a second registration of the same instance, which EventBus would
        // otherwise reject with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        _Functions.setupExtraLightToolbar(root, getActivity(), "Manage Subscriptions");

        // Must come after root and mContext are set, since every step of the refresh reads them.
        refreshUI();

        return root;
    }

    @SuppressLint("SetTextI18n")
    private void refreshUI() {

        // The legacy list is built synchronously, while the sponsee section is filled later by the
        // network callback.
        checkLegacy();

        getSponseePurchases();

        Button btnSubscriptitons = root.findViewById(R.id.buttonSubscriptitons);

        // Each refresh sets a new listener, which replaces the one from the previous refresh.
        btnSubscriptitons.setOnClickListener(v -> {

            // A rapid second tap returns early, so the subscribe destination is not pushed twice.
            if (_Functions.doubleClicked(mContext)) {
                return;
            }

            NavController nc = Navigation.findNavController(root);
            nc.navigate(R.id.action_global_subscribe);
        });

        LinearLayout layoutFeatures = root.findViewById(R.id.layoutFeatures);

        if (_Functions.getFlag(mContext, "subscribed")) {

            String subscription_details = _Functions.getKeyData(mContext, "subscription_details");
            String subscription_expiry = _Functions.getKeyData(mContext, "subscription_expiry");

            String info = "<br/><br/><b>You are subscribed to the app</b><br/><br/>"
                    + subscription_details + "<br/><br/>"
                    + "<b>Upgrade Expires: </b>" + subscription_expiry;

            // The renewal note is added only for paid, expiring subscriptions; details containing
            // "gifted" or an expiry containing "Never" skip it.
            if (!subscription_details.contains("gifted") && !subscription_expiry.contains("Never")) {

                info += "<br/><br/>" + "You will automatically be billed again at the end" +
                        " of your billing cycle if you do not cancel your subscription. Subscriptions can be" +
                        " managed through your google account.";
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 10, 10, 10);

            TextView textView = new TextView(mContext);
            // Html.fromHtml turns the br and b tags in info into line breaks and bold text.
            textView.setText(Html.fromHtml(info));

            LinearLayout layout = root.findViewById(R.id.layoutSubs);
            layout.addView(textView);
            // When subscribed, the features panel is hidden; the else branch shows it again for
            // users without a subscription.
            layoutFeatures.setVisibility(View.GONE);

        } else {
            layoutFeatures.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the sponsee section first, then posts the account id to the server. The section
     * becomes visible again only if the response lists a package with unused quantity, so errors
     * and empty replies leave it hidden.
     */
    private void getSponseePurchases() {

        LinearLayout layoutSponseeSubscriptions = root.findViewById(R.id.layoutSponseeSubscriptions);
        layoutSponseeSubscriptions.setVisibility(View.GONE);

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                AppConfig.getInstance().baseUrl + "getsponseepurchases.php",
                response -> {
                    // Responses of 20 characters or fewer are treated as having no purchases, and
                    // nothing below runs.
                    if (response.length() > 20) {
                        try {

                            String result = "You have ";

                            JSONArray jsonarray = new JSONArray(response);

                            for (int i = 0; i < jsonarray.length(); i++) {

                                if (i > 0) {
                                    result += " and ";
                                }

                                JSONObject jsonObject = jsonarray.getJSONObject(i);

                                int quantity = jsonObject.getInt("quantity");
                                int used = jsonObject.getInt("used");

                                // Remaining count is bought minus used; for example, quantity 5
                                // with used 2 gives 3, and a result of 0 or less shows nothing for
                                // that entry.
                                quantity = quantity - used;

                                // The sku is matched by substring, so any sku containing "annual"
                                // counts as annual; if several entries match, the last one's count
                                // is what gets displayed.
                                if (jsonObject.getString("sku").contains("annual") && quantity > 0) {
                                    annualPackages = "Annual (" + quantity + ")";
                                    result = annualPackages;
                                } else if (jsonObject.getString("sku").contains("quarterly") && quantity > 0) {
                                    quarterlyPackages = "Quarterly (" + quantity + ")";
                                    result = quarterlyPackages;
                                }
                            }

                            TextView textAnnualPackages = root.findViewById(R.id.textAnnualPackages);
                            TextView textQuarterlyPackages = root.findViewById(R.id.textQuarterlyPackages);

                            // Both labels start hidden and are shown only for package kinds whose
                            // string is non-empty.
                            textAnnualPackages.setVisibility(View.GONE);
                            textQuarterlyPackages.setVisibility(View.GONE);

                            if (annualPackages.length() > 0) {
                                textAnnualPackages.setText(annualPackages);
                                layoutSponseeSubscriptions.setVisibility(View.VISIBLE);
                                textAnnualPackages.setVisibility(View.VISIBLE);
                            }
                            if (quarterlyPackages.length() > 0) {
                                textQuarterlyPackages.setText(quarterlyPackages);
                                layoutSponseeSubscriptions.setVisibility(View.VISIBLE);
                                textQuarterlyPackages.setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException e) {
                            // A malformed response is only logged, and the sponsee section keeps
                            // whatever visibility it had.
                            e.printStackTrace();
                        }
                    }
                },
                error -> {
                    // Network or server failures show a warning toast, and the sponsee section
                    // stays hidden.
                    Toasty.warning(mContext, "Error, please try again...", Toast.LENGTH_SHORT, true).show();
                }) {
            @Override
            protected Map<String, String> getParams() {

                // Sent as the form body of the POST: a server secret and the current account id.
                Map<String, String> params = new HashMap<>();
                params.put("serversecret", "YOUR_SERVER_SECRET");
                params.put("accountid", String.valueOf(_Functions.getAccountID(mContext)));
                return params;
            }
        };

        RequestQueue requestQueue = Volley.newRequestQueue(mContext);
        stringRequest.setShouldCache(false);
        // Each attempt times out after 5000 ms; the retry count and backoff multiplier use
        // Volley's defaults.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Rebuilds the list of purchased in-app items from three parallel resource arrays, which must
     * share order and length because index i in sku selects the title and subtitle at the same
     * index. An item is listed when its flag "<sku>purchased" is set and its sku does not contain
     * "sponsee". Each listed item adds three views: a bold title, a subtitle and a divider.
     */
    private void checkLegacy() {

        LinearLayout layout_inapps = root.findViewById(R.id.layout_inapps);
        LinearLayout layoutLegacy = root.findViewById(R.id.layoutLegacy);

        // Clearing first keeps repeated refreshes from appending the same items again.
        layout_inapps.removeAllViews();

        ArrayList<String> sku = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_in_app_sku)));
        ArrayList<String> sku_title = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_in_app_sku_title)));
        ArrayList<String> sku_subtitle = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_in_app_sku_subtitle)));

        for (int i = 0; i < sku.size(); i++) {

            if (_Functions.getFlag(mContext, sku.get(i) + "purchased") && !sku.get(i).contains("sponsee")) {

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(10, 10, 10, 15);

                TextView textView = new TextView(mContext);
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                textView.setText(sku_title.get(i));
                textView.setLayoutParams(params);
                layout_inapps.addView(textView);

                TextView textView2 = new TextView(mContext);
                textView2.setText(sku_subtitle.get(i));
                textView2.setLayoutParams(params);
                layout_inapps.addView(textView2);

                View view = new View(mContext);
                view.setBackgroundColor(getResources().getColor(R.color.gray));
                // Divider height is one density-independent pixel truncated to int; for example, a
                // density of 2.75 gives 2 pixels.
                int LayoutHeight = (int) mContext.getResources().getDisplayMetrics().density;
                view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutHeight));
                layout_inapps.addView(view);
            }
        }

        // Drop the divider that follows the last item
        int childCount = layout_inapps.getChildCount();
        // With one item the layout holds three children, and removing index 2 leaves the title and
        // subtitle; with no items the count is 0 and nothing is removed.
        if (childCount >= 2) {
            layout_inapps.removeViewAt(childCount - 1);
        }


        // The legacy section is shown only when at least one item view remains.
        if (layout_inapps.getChildCount() >= 1) {
            layoutLegacy.setVisibility(View.VISIBLE);
        } else {
            layoutLegacy.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDestroyView() {
        // Matches the registration in onCreateView, so no events arrive for a destroyed view.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

}
