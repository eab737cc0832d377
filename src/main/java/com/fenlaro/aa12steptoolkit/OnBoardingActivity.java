/*
 * Shows a full-screen, six-page paper-style onboarding flow and records that it was completed.
 * onCreate builds the page list, adds the onboarding fragment into the layout's container, and
 * installs a listener. Once the user swipes out past the last page, that listener stores the
 * "onboarding" flag through _Functions.setFlag and closes the activity. The fullscreen window flag
 * set on creation is cleared again in onDestroy.
 */
package com.fenlaro.aa12steptoolkit;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ramotion.paperonboarding.PaperOnboardingFragment;
import com.ramotion.paperonboarding.PaperOnboardingPage;

import java.util.ArrayList;

public class OnBoardingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, otherwise the framework
        // throws. The fullscreen flag is applied at the same point so the pages are laid out
        // without the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.fragments_onboarding);
        FragmentManager fm = getSupportFragmentManager();
        // The page list is handed over at creation time. The fragment is then added to
        // R.id.fragment_container and committed straight away.
        PaperOnboardingFragment onBoardingFragment = PaperOnboardingFragment.newInstance(getDataForOnboarding());
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, onBoardingFragment);
        fragmentTransaction.commit();

        // The listener is attached after the commit but still inside onCreate, so it is in place
        // before the user can swipe. The flag is written before finish() so it is stored even
        // though the activity closes right after.
        onBoardingFragment.setOnRightOutListener(() -> {
            _Functions.setFlag(OnBoardingActivity.this, "onboarding", true);
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        // Clears the fullscreen flag before calling through to the superclass teardown.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onDestroy();
    }

    /**
     * Page order in the returned list is the display order. The six pages are appended one after
     * another, so the last one added is the page whose swipe-out triggers completion.
     */
    private ArrayList<PaperOnboardingPage> getDataForOnboarding() {
        // prepare data
        PaperOnboardingPage scr1 = new PaperOnboardingPage("Welcome", "Thank you for downloading AA Toolkit - 2020.\n\nYour Daily Reprieve in one App.",
                Color.parseColor("#678FB4"), R.drawable.onboarding_main1, R.drawable.onboarding_icons1);
        PaperOnboardingPage scr2 = new PaperOnboardingPage("The Toolkit", "Complete your 12 Steps with Sponsorship in the app. Includes instant messaging & comments on your inventories",
                Color.parseColor("#65B0B4"), R.drawable.onboarding_main2, R.drawable.onboarding_icons2);
        // This page reuses the second page's main and icon drawables.
        PaperOnboardingPage scr3 = new PaperOnboardingPage("Two Layouts", "Choose from the legacy layout or the all new beginners layout",
                Color.parseColor("#3FB8CD"), R.drawable.onboarding_main2, R.drawable.onboarding_icons2);
        PaperOnboardingPage scr4 = new PaperOnboardingPage("Literature", "Includes complete AA Big Book, stories & loads of recovery literature",
                Color.parseColor("#9B90BC"), R.drawable.onboarding_main3, R.drawable.onboarding_icons3);
        PaperOnboardingPage scr5 = new PaperOnboardingPage("Ad-Supported", "This app is free and ad-supported.\n\nYou can remove all adverts and unlock more features by upgrading the app.",
                Color.parseColor("#65B0B4"), R.drawable.onboarding_main4, R.drawable.onboarding_icons4);
        PaperOnboardingPage scr6 = new PaperOnboardingPage("All Done!", "We wish you well in your recovery. For any questions or support, feel free to get in touch.\n\n\nSwipe right to start your recovery \u2192",
                Color.parseColor("#678FB4"), R.drawable.onboarding_main5, R.drawable.onboarding_icons5);

        ArrayList<PaperOnboardingPage> elements = new ArrayList<>();
        elements.add(scr1);
        elements.add(scr2);
        elements.add(scr3);
        elements.add(scr4);
        elements.add(scr5);
        elements.add(scr6);
        return elements;
    }
}
