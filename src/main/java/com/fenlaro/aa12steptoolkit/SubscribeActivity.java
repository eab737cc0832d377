/*
 * Shows subscription plans held by the BillingManager singleton and starts purchases for them.
 * onCreate closes at once unless billing is ready and plans exist. It then registers on the event
 * bus, reads an optional sponsee id and nickname from the intent, binds views and calls
 * refreshPlans. With no sponsee, a horizontal plan list lets a tap select and centre a plan and a
 * second tap buy it, and a bottom price layout appears once the list scrolls off screen. With a
 * sponsee, only the plans at indexes 4 and 5 are offered, as quarterly and annual buttons. Billing
 * events posted on the bus refresh the plans, show messages, or close the screen after a purchase.
 */
package com.fenlaro.aa12steptoolkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.revenuecat.purchases.ProductType;

import java.util.Objects;

import adapters.SubscribeAdapter;

import utils.EventMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;

import subscription.SpacingItemDecoration;
import subscription.SubscriptionPlan;

import managers.BillingManager;

import w9.e_2;

import org.greenrobot.eventbus.Subscribe;

/********************************************************************************************
 This is where we manage the elements of managing subscriptions.

 *******************************************************************************************/
public class SubscribeActivity extends AppCompatActivity implements SubscribeAdapter.OnItemClickListener {

    /**
     * Assigned only in initPlanList, so it stays null in sponsee mode; centerItem and
     * onScrollChanged are reached only from the plan-list mode.
     */
    private RecyclerView planList;
    private LinearLayout quarterlyLayout, annualLayout;
    private TextView annualPriceView, quarterlyPriceView;
    RelativeLayout meLayout;
    private LinearLayout finalPriceLayout, continueLayout;
    private Context context;
    /**
     * Starts at 0, matching the first updatePlanInfo(0) call, and is the index into plans that the
     * continue button buys.
     */
    private int selectedIndex;
    /**
     * Zero means the plans are for the user; any other "userid" extra switches refreshPlans to the
     * sponsee layout.
     */
    private int sponseeId = 0;

    /**
     * Example: a list 1000 px wide and an item 300 px wide give an offset of (1000 - 300) / 2 =
     * 350, placing the item in the middle. The item must be laid out, since a null view makes
     * requireNonNull throw.
     */
    private void centerItem(int index) {
        LinearLayoutManager lm = (LinearLayoutManager) planList.getLayoutManager();
        if(lm==null)return;
        View mid = lm.findViewByPosition(index);
        int midPointInset = (planList.getWidth() - Objects.requireNonNull(mid).getWidth()) / 2;
        lm.scrollToPositionWithOffset(index, midPointInset );
    }


    private void onCloseClick(View v) {finish();}
    private void onContinueClick(View v){
        // Buys whichever plan the user last selected in the list.
        BillingManager.getInstance().purchase(SubscribeActivity.this,BillingManager.getInstance().plans.get(selectedIndex).rcPackage);
    }
    private void onQuarterlyClick(View view) {
        // Quarterly and annual are fixed at plan indexes 4 and 5, so plans must hold at least six
        // entries in sponsee mode.
        BillingManager.getInstance().purchase(SubscribeActivity.this, BillingManager.getInstance().plans.get(4).rcPackage);

    }
    private void onAnnualClick(View view) {
        BillingManager.getInstance().purchase(SubscribeActivity.this, BillingManager.getInstance().plans.get(5).rcPackage);

    }
    /**
     * getLocalVisibleRect refills rect and returns whether any part of the plan list is on screen,
     * which decides if the bottom price layout shows.
     */
    private void onScrollChanged(View view,int i,int i1,int i2,int i3) {
        final Rect rect = new Rect();
        ((LinearLayout)(planList.getParent())).getHitRect(rect);

        // If the plan list is still visible, then we don't need the bottom layout
         if (planList.getLocalVisibleRect(rect)){
            // Checking the current visibility makes each change happen once per crossing instead
            // of on every scroll event.
            if (finalPriceLayout.getVisibility()==View.VISIBLE){
                finalPriceLayout.animate().alpha(0.0f);
                finalPriceLayout.setVisibility(View.GONE);
            }
        } else {    // The planlist is not visible, lets make the bottom layout visible
            if (finalPriceLayout.getVisibility()==View.GONE) {
                finalPriceLayout.animate().alpha(1.0f);
                finalPriceLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void onPurchaseSuccess(){
        // Shows the thank-you message, then closes the screen.
        e_2.e(this, R.string.thank_you_for, Toast.LENGTH_LONG).show();
        finish();
    }


    /**
     * Example: a subscription priced "4.99" is shown as "4.99/" after the duration text, while a
     * non-subscription product keeps "4.99". The terms text is swapped for the chosen plan's
     * terms.
     */
    private void updatePlanInfo(int index){

        SubscriptionPlan sp = BillingManager.getInstance().plans.get(index);
        ((TextView) findViewById(R.id.tvLengthBottom)).setText(sp.duration);
        String ss = sp.rcPackage.getProduct().getPrice().getFormatted();
        ss = (sp.rcPackage.getProduct().getType()== ProductType.SUBS? ss +"/": ss);
        ((TextView) findViewById(R.id.tvMonthlyPriceBottom)).setText(ss);
        makeTermsClickable(sp.terms);
    }

    private void refreshPlans() {
        // If billing is not ready, the user is asked to try again.
        try {
            // A billing state that is not ready is sent to the same catch as real null failures,
            // so the user gets the retry message and the exception is recorded.
            if (!BillingManager.getInstance().billingReady) {
                throw new NullPointerException();
            }
            if (sponseeId==0) {
                initPlanList();
                meLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.tvSelectPlan).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutSponsee).setVisibility(View.GONE);

                // The terms of the first plan are shown until the user picks another.
                makeTermsClickable(BillingManager.getInstance().plans.get(0).terms);
                final ScrollView scrollView = findViewById(R.id.scrollView);
                // The scroll-change listener needs API 23, so on older devices the bottom price
                // layout is simply left visible.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    scrollView.setOnScrollChangeListener((view, i, i1, i2, i3) -> onScrollChanged(view,i,i1,i2,i3));
                } else {  // Below Build version 23 - for older versions
                    finalPriceLayout.setVisibility(View.VISIBLE);
                }
                continueLayout.setOnClickListener(view -> onContinueClick(view));

            } else { // SPONSEE
                meLayout.setVisibility(View.GONE);
                findViewById(R.id.layoutSponsee).setVisibility(View.VISIBLE);
                // Sponsee mode shows fixed sponsee terms rather than the terms of any single plan.
                makeTermsClickable(getString(R.string.sponsee_upgrades_are));
                annualPriceView.setText(BillingManager.getInstance().plans.get(5).rcPackage.getProduct().getPrice().getFormatted());
                quarterlyPriceView.setText(BillingManager.getInstance().plans.get(4).rcPackage.getProduct().getPrice().getFormatted());
                quarterlyLayout.setOnClickListener(view -> onQuarterlyClick(view));
                annualLayout.setOnClickListener(view -> onAnnualClick(view));
            }
        } catch (NullPointerException nullPointerException) {
            e_2.f(context,"Billing not activated, try again!").show();
            FirebaseCrashlytics.getInstance().log("Caught - Delete the recording for firebase");
            FirebaseCrashlytics.getInstance().recordException(nullPointerException);
        }
    }
    /**
     * The text must contain the exact word "Terms": indexOf gives -1 otherwise, and setSpan
     * rejects that range. The span covers those five characters and opens the terms page in a
     * browser.
     */
    private void makeTermsClickable(String s) {
        SpannableString ss = new SpannableString(s);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/terms.php")));}

                @Override
                public void updateDrawState(TextPaint ds) {super.updateDrawState(ds);ds.setUnderlineText(true);}
            };
            int i1 = s.indexOf("Terms");
            // Because we are not sure where in the string the word Terms occur we have to find the indexOf
            ss.setSpan(clickableSpan, i1, i1 + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Both the user and sponsee modes write their terms into this same view.
            TextView tv = findViewById(R.id.textViewSponseeInfo);
            tv.setText(ss);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Sets up a horizontal list with button-margin spacing and this activity as click listener,
     * and hides the bottom price layout until scrolling reveals it.
     */
    private void initPlanList(){

        planList = findViewById(R.id.rvSubscribe);
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        planList.setLayoutManager(layoutManager);
        planList.setLayoutManager(layoutManager);
        int i1= getResources().getDimensionPixelSize(R.dimen.button_margin);
        planList.addItemDecoration(new SpacingItemDecoration(i1));

        SubscribeAdapter subscribeAdapter = new SubscribeAdapter(context);
        planList.setAdapter(subscribeAdapter);
        subscribeAdapter.setOnItemClickListener(this);
        finalPriceLayout.setVisibility(View.GONE);

    }

    @Override
    public void onItemClick(View view, int position) {
        // A second click on the selected plan continues; otherwise the plan is selected and centred
        if (selectedIndex==position){
            continueLayout.performClick();
        } else {
            selectedIndex = position;
            centerItem(position);
        }
        // Runs in both cases, so the bottom price and terms always match the clicked plan.
        updatePlanInfo(position);

    }

    // Activity Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_subscribe);
        context = this;

        // Both checks are needed because updatePlanInfo(0) below reads the first plan straight
        // away.
        if (!(BillingManager.getInstance().billingReady && BillingManager.getInstance().plans.size()!=0)) {
            e_2.n(context,"Billing not activated yet. Please try again").show();
            FirebaseCrashlytics.getInstance().log("Billing not activated yet. Please try again");
            finish();
            return;
        }

        try {
            MyApplication.subscribeScreenOpen = true;
        } catch (RuntimeException ignored){}

        // Hides the bottom navigation while this screen is open; onDestroy posts the matching show
        // event.
        EventBus.getDefault().post(new EventMessage("BOTTOM_NAV_HIDE", "", null));
        // The isRegistered check is needed because EventBus throws if the same subscriber
        // registers twice, and onResume registers again.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        TextView tv = findViewById(R.id.textViewMiddle);
        if (getIntent().hasExtra("userid")){
            sponseeId = Objects.requireNonNull(getIntent().getExtras()).getInt("userid");
            tv.setText(" " + getIntent().getExtras().getString("nickname") + " ");
        } else {
            // With no sponsee, selectedSubscription is set to -1 to mark that the plans are for
            // the user.
            BillingManager.getInstance().selectedSubscription = -1; // No sponsee, the plans are for the user
            tv.setText(" ");
        }
        findViewById(R.id.imageViewClose).setOnClickListener(v -> onCloseClick(v));
        meLayout = findViewById(R.id.layoutMe);
        finalPriceLayout = findViewById(R.id.layoutFinalPrice);
        quarterlyLayout = findViewById(R.id.layoutQuarterly);
        annualLayout = findViewById(R.id.layoutAnnual);
        annualPriceView = findViewById(R.id.textViewAnnualPrice);
        quarterlyPriceView = findViewById(R.id.textViewQuarterlyPrice);
        continueLayout = findViewById(R.id.layoutContinue);
        // Fills the bottom price and terms with the first plan before refreshPlans picks the
        // layout.
        updatePlanInfo(0);
        refreshPlans();

    }

    @Override
    protected void onDestroy() {

        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        EventBus.getDefault().post(new EventMessage("BOTTOM_NAV_SHOW", "", null));
        try {
            MyApplication.subscribeScreenOpen = false;
        } catch (RuntimeException ignored) { }
        super.onDestroy();
    }

    /**
     * MAIN thread mode delivers events on the UI thread, so the view work in refreshPlans and the
     * toasts can run directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("ClickableViewAccessibility")
    public void onMessageEvent(EventMessage eventMessage) {
        if (eventMessage.type.equals("BILLING")) {
            // Data values other than the four handled here are ignored.
            switch (eventMessage.data) {
                case "SKU_REFRESHED":
                    refreshPlans();
                    break;
                case "ERROR":
                    e_2.b(this,"Something went wrong. If the error persists, please contact us at support@mail.example",Toast.LENGTH_LONG).show();
                    break;
                case "PURCHASED":
                    // The thank-you message and finish are delayed by 200 ms.
                    new Handler().postDelayed(this::onPurchaseSuccess,200);
                    break;
                case "USER_CANCELLED":
                    e_2.g(this,"Your support fuels our innovation and ensures a brighter future for more suffering alcoholics.",Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Registers again if the bus lost this subscriber, so billing events keep arriving after
        // the screen resumes.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }
}
