/*
 * Builds the settings screen. onCreateView inflates the layout, registers for EventBus messages,
 * sets up the toolbar and wires the click and switch listeners, then refreshUI fills every control
 * from values stored through _Functions. The switch listeners write those stored flags or hand off
 * to PinActivity, and refreshUI reads them back, so the stored values, not the widgets, decide
 * what is shown. The flagRefreshing field is raised while refreshUI sets switches, so their
 * listeners ignore those programmatic changes. profileCompleteChecker runs on each resume and on a
 * REFRESHHOME event; it scores how much of the profile is filled in and drives the progress bar.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dmoral.toasty.Toasty;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends Fragment {

    private static final String TAG = "SettingsFragment";

    private Context mContext;
    private View root;
    /**
     * These widgets are found once in onCreateView and then reused by refreshUI, which resets
     * their checked state and visibility on every pass.
     */
    private Switch switchSteps, switchPIN, switchLegacyLayout;
    private Button buttonChangePIN;
    /**
     * This is true only while refreshUI runs. Calling setChecked fires the checked-change
     * listeners, and this guard stops them from writing flags, restarting the activity or opening
     * PinActivity in response.
     */
    private Boolean flagRefreshing = false;
    private TextView tvPinText;

    /**
     * Starts empty and is set to "App Version: " plus the package version by refreshUI. The
     * contact email body appends this text, so it carries the version once refreshUI has run.
     */
    private String versionName = "";

    /**
     * Runs on the main thread, so it can touch views. It is only registered between onCreateView
     * and onDestroyView, so root is set whenever an event arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

        // Both fields must match: message "COMMENT" with action "REFRESHHOME". Every other event
        // is ignored.
        if (event.message.equals("COMMENT")) {

            if (event.action.equals("REFRESHHOME")) {
                profileCompleteChecker();
                refreshUI();
            }

        }
    }

    // Override the normal onCreate Method

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Let's set some fun up as starting the Fragment runs

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Setup the Parent Layout Of This Fragment

        root = inflater.inflate(R.layout.settings_fragment, container, false);

        // This context comes from the inflated view and is the one passed to all _Functions reads
        // and writes in this class.
        mContext = root.getContext();

        // Register this classes EventBus

        if (!EventBus.getDefault().isRegistered(this)) {
            // The isRegistered check keeps the fragment from registering twice if onCreateView
            // runs again before onDestroyView has unregistered it.
            EventBus.getDefault().register(this);
        }

        // Sub-function to setup the app toolbar specific to this screen

        setupToolbar();

        // Link the GUI code to local Class GUI variables for easier use

        LinearLayout layoutNickName = root.findViewById(R.id.layoutNickName);
        RelativeLayout layoutNotifications = root.findViewById(R.id.layoutNotifications);
        RelativeLayout layoutRateApp = root.findViewById(R.id.layoutRateApp);
        RelativeLayout layoutShareApp = root.findViewById(R.id.layoutShareApp);
        RelativeLayout layoutContact = root.findViewById(R.id.layoutContact);
        RelativeLayout layoutPrivacy = root.findViewById(R.id.layoutPrivacy);
        RelativeLayout layoutAppleApp = root.findViewById(R.id.layoutAppleApp);
        RelativeLayout layoutTerms = root.findViewById(R.id.layoutTerms);
        RelativeLayout layoutSubscribe = root.findViewById(R.id.layoutSubscribe);
        LinearLayout layoutIcon = root.findViewById(R.id.layoutIcon);
        buttonChangePIN = root.findViewById(R.id.buttonChangePIN);
        switchSteps = root.findViewById(R.id.switchSteps);
        switchLegacyLayout = root.findViewById(R.id.switchLegacyLayout);
        switchPIN = root.findViewById(R.id.switchPIN);
        tvPinText = root.findViewById(R.id.textViewPinText);

        // OnClickListeners

        // Switch Steps

        switchSteps.setOnCheckedChangeListener((buttonView, isChecked) -> {

            // Skips changes made by refreshUI itself, so only a user tap stores the flag.
            if (flagRefreshing) {
                return;
            }

            _Functions.setFlag(mContext, "showsteps", isChecked);

            // Refreshes so the rest of the screen matches the new flag straight away.
            refreshUI();

        });

        // Switch Legacy Layout

        switchLegacyLayout.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (flagRefreshing) {
                return;
            }

            // The new value takes effect when MainActivity is rebuilt just below.
            _Functions.setFlag(mContext, "show_legacy_layout", isChecked);

            // Turning the legacy layout on also marks its notice as shown. Turning it off leaves
            // that flag as it is.
            if (isChecked) {
                _Functions.setFlag(mContext, "has_shown_legacy_layout_notice", true);
            }

            Toasty.success(mContext, "Switching View...", Toast.LENGTH_LONG, false).show();

            Intent intent = new Intent(getActivity(), MainActivity.class);
            // NEW_TASK together with CLEAR_TASK drops the current task, so MainActivity starts
            // fresh and builds its layout from the updated flag.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        });

        // Switch PIN Lock

        switchPIN.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (flagRefreshing) {
                return;
            }

            // The switch does not store anything itself. PinActivity gets an action code chosen by
            // the new switch state, and the result comes back through onActivityResult.
            Intent intent = new Intent(getContext(), PinActivity.class);

            if (isChecked) {
                intent.putExtra("action", 1);
            } else {
                intent.putExtra("action", 3);
            }

            // onActivityResult ignores this request code and refreshes anyway. If the user backs
            // out, the switch snaps back to whatever PIN is actually stored.
            startActivityForResult(intent, 999);

        });

        // OnClick Change PIN Button

        buttonChangePIN.setOnClickListener(v -> {

            // Each click handler bails out early when _Functions.doubleClicked reports a repeated
            // tap, so one navigation or launch happens per tap.
            if (_Functions.doubleClicked(mContext)) {
                return;
            }

            Intent intent = new Intent(getContext(), PinActivity.class);
            intent.putExtra("action", 4);
            startActivity(intent);

        });

        // OnClick Notifications

        layoutNotifications.setOnClickListener(v -> {

            if (_Functions.doubleClicked(mContext)) {
                return;
            }

            Navigation.findNavController(root).navigate(R.id.action_settings_to_notifications);

        });

        // OnClick Subscribe

        layoutSubscribe.setOnClickListener(v -> {

            if (_Functions.doubleClicked(mContext)) {
                return;
            }

            // An account ID of 1 or more counts as signed in. Anything lower gets a toast asking
            // the user to sign in instead of navigating.
            if (_Functions.getAccountID(mContext) >= 1) {
                Navigation.findNavController(root).navigate(R.id.action_settings_to_store);
            } else {
                Toasty.info(mContext, "Please sign in first...", Toast.LENGTH_SHORT, false).show();
            }

        });

        // OnClick Display Picture

        layoutIcon.setOnClickListener(v -> {

            if (_Functions.doubleClicked(mContext)) {
                return;
            }

            if (_Functions.getAccountID(mContext) >= 1) {
                Navigation.findNavController(root).navigate(R.id.action_settings_to_dp);
            } else {
                Toasty.info(mContext, "Please sign in first...", Toast.LENGTH_SHORT, false).show();
            }

        });

        // OnClick Nick Name

        layoutNickName.setOnClickListener(v -> {

            if (_Functions.doubleClicked(mContext)) {
                return;
            }

            if (_Functions.getAccountID(mContext) >= 1) {
                Navigation.findNavController(root).navigate(R.id.action_settings_to_nickname);
            } else {
                Toasty.info(mContext, "Please sign in first...", Toast.LENGTH_SHORT, false).show();
            }

        });

        // OnClick Rate App

        layoutRateApp.setOnClickListener(v -> {

            if (_Functions.doubleClicked(mContext)) {
                return;
            }

            // Builds a store link from this app's package name. The "ratedapp" flag below is set
            // as soon as the view intent starts, whether or not a rating follows.
            final Uri uri = Uri.parse("market://details?id=" + Objects.requireNonNull(getActivity()).getPackageName());
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            _Functions.setFlag(mContext, "ratedapp", true);
        });

        // OnClick Share App

        layoutShareApp.setOnClickListener(v -> {

            if (_Functions.doubleClicked(mContext)) {
                return;
            }

            String shareText = "I'm using this great 12 Step Toolkit App on my android device." +
                    "\n\n------------\n\n" +
                    " Sent by 12 Step Toolkit" +
                    "\n\nGoogle App: https://bit.ly/2QDgiiM" +
                    "\n\nApple App: https://apple.co/2rMlgRM";
            ((MainActivity) Objects.requireNonNull(getActivity())).share("12 Step Toolkit", shareText);
        });

        // OnClick My Profile

        root.findViewById(R.id.layoutMyProfile).setOnClickListener(v -> {

            if (_Functions.doubleClicked(mContext)) {
                return;
            }

            // Unlike the other account-gated rows, this one returns silently when there is no
            // account, with no toast.
            if (_Functions.getAccountID(mContext) <= 0) {
                return;
            }

            Navigation.findNavController(root).navigate(R.id.action_settings_to_profile);

        });

        // OnClick Contact Dev

        layoutContact.setOnClickListener(v -> {

            if (_Functions.doubleClicked(mContext)) {
                return;
            }

            // The body begins with blank lines so the user types above a footer holding the
            // account ID and version text.
            String emailBody = "\n\n-----------------\n" +
                    "App - 12 Step Toolkit (Android)\n" +
                    "Account ID: " + _Functions.getAccountID(mContext) + "\n" +
                    versionName;

            // This mailto SENDTO intent is used only as the selector. Setting it on the SEND
            // intent limits the chooser to email apps while the recipient, subject and body extras
            // stay on the SEND intent.
            Intent emailIntent2 = new Intent(Intent.ACTION_SENDTO);
            emailIntent2.setData(Uri.parse("mailto:"));

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@recovery-app.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "12 Step Toolkit Support");
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
            emailIntent.setSelector(emailIntent2);

            startActivity(Intent.createChooser(emailIntent, "Send email..."));
        });

        // OnClick Apple Apps

        layoutAppleApp.setOnClickListener(v -> {

            if (_Functions.doubleClicked(mContext)) {
                return;
            }

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.apple.com/app/recovery-box-12-step-toolbox/id1452072215")));
        });

        // OnClick Privacy Policy

        layoutPrivacy.setOnClickListener(v -> {

            if (_Functions.doubleClicked(mContext)) {
                return;
            }

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.recovery-app.example/privacy-policy/")));
        });

        // OnClick Terms

        layoutTerms.setOnClickListener(v -> {

            if (_Functions.doubleClicked(mContext)) {
                return;
            }

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.recovery-app.example/terms-of-service/")));
        });

        // Setup Billing Information

        if (_Functions.getFlag(mContext, "subscribed")) {
            // Filled only here, at view creation and only for subscribers. The stored subscription
            // text is rendered as HTML, and refreshUI does not update it.
            TextView tvBilling = root.findViewById(R.id.textViewTitleCart_1);
            tvBilling.setText(Html.fromHtml(_Functions.getKeyData(mContext, "subscription_details")));
        }

        // Refresh/Update UI

        refreshUI();

        // Done, so let's return this layout for display

        return root;
    }

    //////////////////////////////////////////////////////////////////////////////////////

    private void profileCompleteChecker() {

        // Assumes onCreateView has already set root. It is called from onResume and from the event
        // handler, both of which come after that.
        TextView tvMyProfileComplete = root.findViewById(R.id.tvMyProfileComplete);
        NumberProgressBar numberProgressBar = root.findViewById(R.id.number_progress_bar);
        // Resets the bar before either branch, so a signed-out user never sees a score left over
        // from before.
        numberProgressBar.setProgress(0);

        // Signed-out users get no completeness indicator at all.
        if (_Functions.getAccountID(mContext) <= 0) {
            tvMyProfileComplete.setVisibility(View.GONE);
            numberProgressBar.setVisibility(View.GONE);
            return;
        }

        numberProgressBar.setProgress(0);

        // Each missing item costs 10%, a missing phone number 20%
        Integer incompleteCount = 0;

        // The display-picture setting is read straight from default shared preferences; 0 or less
        // counts as no picture.
        if (PreferenceManager.getDefaultSharedPreferences(mContext).getInt("displayPicture_12StepToolkit", 0) <= 0) {
            incompleteCount += 1;
        }

        if (_Functions.getKeyData(mContext, "email").isEmpty()) {
            incompleteCount += 1;
        }

        // The nickname is trimmed first, so a name made only of spaces still counts as missing.
        if (_Functions.getKeyData(mContext, "nickname").trim().isEmpty()) {
            incompleteCount += 1;
        }

        // The sobriety date counts as missing when it is empty or the string "0".
        if (_Functions.getKeyData(mContext, "sobrietydate").isEmpty() || _Functions.getKeyData(mContext, "sobrietydate").equals("0")) {
            incompleteCount += 1;
        }

        // For age, gender and profession, a stored "-1" means not chosen.
        if (_Functions.getKeyData(mContext, "age").equals("-1")) {
            incompleteCount += 1;
        }

        if (_Functions.getKeyData(mContext, "gender").equals("-1")) {
            incompleteCount += 1;
        }

        if (_Functions.getKeyData(mContext, "profession").equals("-1")) {
            incompleteCount += 1;
        }

        if (_Functions.getKeyData(mContext, "phonenumber").isEmpty()) {
            incompleteCount += 2;
        }

        if (_Functions.getKeyData(mContext, "about").isEmpty()) {
            incompleteCount += 1;
        }

        // The deductions total 10 at most (eight single items plus 2 for the phone), so the score
        // stays between 0 and 100. For example, a missing phone and an empty about field give 3
        // points, so 100 - 30 = 70.
        int progress = 100 - (incompleteCount * 10);

        // A complete profile hides the indicator, just like being signed out.
        if (progress == 100) {
            tvMyProfileComplete.setVisibility(View.GONE);
            numberProgressBar.setVisibility(View.GONE);
        } else {

            // At 20 or below, the first message is shown. Otherwise, the second message appears
            // only when both the sobriety date and the phone number are non-empty. If neither
            // applies, the text already set stays.
            if (progress <= 20) {
                tvMyProfileComplete.setText(R.string.completing_your_profile_0);
            } else if (!_Functions.getKeyData(mContext, "sobrietydate").isEmpty() && !_Functions.getKeyData(mContext, "phonenumber").isEmpty()) {
                tvMyProfileComplete.setText(R.string.completing_your_profile_2);
            }

            tvMyProfileComplete.setVisibility(View.VISIBLE);
            numberProgressBar.setVisibility(View.VISIBLE);
            numberProgressBar.setProgress(progress);

            // Score bands: 50 or below is red; 51 to 70 gives a blue bar with gray text; above 70
            // gives a green bar and leaves the text color as it was.
            if (progress <= 50) {
                numberProgressBar.setReachedBarColor(getResources().getColor(R.color.PastelRed));
                numberProgressBar.setProgressTextColor(getResources().getColor(R.color.PastelRed));
                tvMyProfileComplete.setTextColor(getResources().getColor(R.color.PastelRed));
            } else if (progress <= 70) {
                numberProgressBar.setReachedBarColor(getResources().getColor(R.color.PastelBlue));
                numberProgressBar.setProgressTextColor(getResources().getColor(R.color.PastelBlue));
                tvMyProfileComplete.setTextColor(getResources().getColor(R.color.gray));
            } else {
                numberProgressBar.setReachedBarColor(getResources().getColor(R.color.green_500));
                numberProgressBar.setProgressTextColor(getResources().getColor(R.color.green_500));
            }

        }

    }

    private void refreshUI() {

        // Setup Profile Information

        flagRefreshing = true;

        // Reads everything from stored values each time, so it can be called again after any
        // change: from the switches, after PinActivity, or on a REFRESHHOME event.
        TextView tvMyProfileTitle = root.findViewById(R.id.tvMyProfileInfo);

        if (_Functions.getAccountID(mContext) > 0) {
            tvMyProfileTitle.setText(R.string.manage_your_display);
            root.findViewById(R.id.buttonSignIn).setVisibility(View.GONE);
            root.findViewById(R.id.imageIconDisclosure0).setVisibility(View.VISIBLE);
        } else {
            tvMyProfileTitle.setText(R.string.please_sign_in_to_get_started);
            root.findViewById(R.id.buttonSignIn).setVisibility(View.VISIBLE);
            root.findViewById(R.id.imageIconDisclosure0).setVisibility(View.INVISIBLE);
            // The sign-in listener is attached only while signed out, on the same button this
            // branch makes visible.
            root.findViewById(R.id.buttonSignIn).setOnClickListener(v -> {

                if (_Functions.doubleClicked(mContext)) {
                    return;
                }

                Navigation.findNavController(root).navigate(R.id.action_settings_to_signin);

            });
        }

        // Steps

        switchSteps.setChecked(_Functions.getFlag(mContext, "showsteps"));

        // Legacy Toggle Switch

        switchLegacyLayout.setChecked(_Functions.getFlag(mContext, "show_legacy_layout"));
        // The steps row is hidden whenever the legacy layout is on.
        LinearLayout layoutSteps = root.findViewById(R.id.layoutSteps);

        if (_Functions.getFlag(mContext, "show_legacy_layout")) {
            layoutSteps.setVisibility(View.GONE);
        } else {
            layoutSteps.setVisibility(View.VISIBLE);
        }

        // PIN Lock

        if (_Functions.getFlag(mContext, "subscribed") || _Functions.getFlag(mContext, "subscribed_other")) {
            // The PIN controls are offered only when either subscription flag is set. Otherwise
            // the switch and the change button are both hidden and the text prompts the user to
            // subscribe.
            switchPIN.setVisibility(View.VISIBLE);
            // A stored PIN of exactly 4 characters counts as a PIN being set. That turns the
            // switch on and shows the change button; any other length shows it as off.
            if (_Functions.getKeyData(mContext, "PIN").length() == 4) {
                tvPinText.setText(getString(R.string.tap_switch_remove_pin));
                switchPIN.setChecked(true);
                buttonChangePIN.setVisibility(View.VISIBLE);
            } else {
                tvPinText.setText(getString(R.string.tap_switch_new_pin));
                switchPIN.setChecked(false);
                buttonChangePIN.setVisibility(View.GONE);
            }
        } else {
            tvPinText.setText(getString(R.string.subscribe_to_lock_with_pin));
            switchPIN.setVisibility(View.GONE);
            buttonChangePIN.setVisibility(View.GONE);
        }

        // Notification Ticks

        ImageView imageViewTick1 = root.findViewById(R.id.imageViewTick1);
        // There are seven notification rows, flags "notification1" to "notification7", each with
        // its own tick view.
        setupNotificationTicks(imageViewTick1, _Functions.getFlag(mContext, "notification1"));

        ImageView imageViewTick2 = root.findViewById(R.id.imageViewTick2);
        setupNotificationTicks(imageViewTick2, _Functions.getFlag(mContext, "notification2"));

        ImageView imageViewTick3 = root.findViewById(R.id.imageViewTick3);
        setupNotificationTicks(imageViewTick3, _Functions.getFlag(mContext, "notification3"));

        ImageView imageViewTick4 = root.findViewById(R.id.imageViewTick4);
        setupNotificationTicks(imageViewTick4, _Functions.getFlag(mContext, "notification4"));

        ImageView imageViewTick5 = root.findViewById(R.id.imageViewTick5);
        setupNotificationTicks(imageViewTick5, _Functions.getFlag(mContext, "notification5"));

        ImageView imageViewTick6 = root.findViewById(R.id.imageViewTick6);
        setupNotificationTicks(imageViewTick6, _Functions.getFlag(mContext, "notification6"));

        ImageView imageViewTick7 = root.findViewById(R.id.imageViewTick7);
        setupNotificationTicks(imageViewTick7, _Functions.getFlag(mContext, "notification7"));

        // App Version Number

        try {

            TextView tvAppVersion = root.findViewById(R.id.tvAppVersion);
            // The version is looked up with flags 0, since only versionName is needed.
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionName = pInfo.versionName;
            versionName = "App Version: " + versionName;
            tvAppVersion.setText(versionName);

        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version label is left unchanged and versionName
            // keeps its earlier value.
            FirebaseCrashlytics.getInstance().log("SettingsFragment -versionName - " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // Cleared at the end so that later user taps on the switches are acted on again.
        flagRefreshing = false;

    }

    /**
     * Tints the tick blue when its notification flag is set and gray when it is not.
     */
    private void setupNotificationTicks(@NonNull ImageView imageView, boolean isTinted) {
        if (isTinted) {
            _Functions.setBlueTint(mContext, imageView);
        } else {
            _Functions.setGrayTint(mContext, imageView);
        }
    }

    private void setupToolbar() {

        TextView textViewTitleToolBarLight = root.findViewById(R.id.textViewTitleToolBarLight);

        // With the modern layout this screen hides the bottom navigation. onResume may show it
        // again.
        if (!_Functions.getFlag(mContext, "show_legacy_layout")) {
            EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_HIDE", "", new Bundle()));
        }

        Toolbar toolbarHome = root.findViewById(R.id.toolbar);
        NavController navController = Navigation.findNavController(Objects.requireNonNull(getActivity()), R.id.nav_host_container);

        // When settings is the graph's start destination, it acts as a top-level screen and the
        // toolbar is hidden. Otherwise, the toolbar becomes the action bar with an up arrow and a
        // "Settings" title.
        if (navController.getGraph().getStartDestination() == R.id.settingsFragment) {
            toolbarHome.setVisibility(View.GONE);
        } else {

            // The built-in title is cleared because the title appears in a separate TextView.
            toolbarHome.setTitle("");
            ((MainActivity) getActivity()).setSupportActionBar(toolbarHome);
            Objects.requireNonNull(((MainActivity) getActivity()).getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            textViewTitleToolBarLight.setText(getString(R.string.settings));

            // Change navigation icon color

            Objects.requireNonNull(toolbarHome.getNavigationIcon()).setColorFilter(getResources().getColor(R.color.coal), PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public void onDestroyView() {
        // Matches the register call in onCreateView, so events stop once the view and root are
        // gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        profileCompleteChecker();

        NavController navController = Navigation.findNavController(Objects.requireNonNull(getActivity()), R.id.nav_host_container);

        // The bottom navigation is shown again when settings is the start destination, or when the
        // legacy layout is on.
        if (navController.getGraph().getStartDestination() == R.id.settingsFragment) {
            EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_SHOW", "", new Bundle()));
        } else if (_Functions.getFlag(mContext, "show_legacy_layout")) {
            EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_SHOW", "", new Bundle()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Refreshes for any request or result code, so the PIN switch and its text match the
        // stored PIN after PinActivity returns.
        refreshUI();
    }
}
