/*
 * Robolectric tests that drive the settings tab of a real MainActivity against the local
 * BackendServer that AppTestBase points the app at. Each test starts with openSettings, which
 * stores the activity in the shared field main that every other helper reads, so it must run
 * before them. Steps go through tap, which lets time pass on both sides of a click, and through
 * waitFor whenever a server reply must arrive. Outcomes are checked in the app's stored values via
 * _Functions and on the server via post and onServer. Network faults come from cutNetwork or
 * answerEveryRequestWith, and pointAt restores the address afterwards.
 */
package com.fenlaro.aa12steptoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.PhoneAuthProvider;
import com.revenuecat.purchases.BillingForTests;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.time.Duration;
import java.util.Map;

/**
 * Settings and the account screens it opens, from MainActivity's settings tab.
 */
public class AccountTest extends AppTestBase {
    /**
     * Rebuilt by each openSettings call. Later tests create their own activity and never reuse an
     * earlier one.
     */
    private MainActivity main;

    private void openSettings() {
        // setup() runs the activity through create, start and resume, so the views and the
        // navigation host exist before the tab is selected.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.settingsFragment);
        // Lets the tab switch's navigation run before the test looks up any settings view.
        settle();
    }

    /** Lets time pass (taps closer than a second are double clicks) and runs what is due. */
    private static void settle() {
        // Two seconds is more than the one-second double-click window, so the next tap is never
        // swallowed as a repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void tap(int id) {
        // Settling first keeps this click apart from the previous one. Settling afterwards runs
        // the navigation, dialogs or toasts the click posted.
        settle();
        main.findViewById(id).performClick();
        settle();
    }

    private void type(int id, String text) {
        ((TextView) main.findViewById(id)).setText(text);
    }

    private int screen() {
        // This is the destination id shown in the nav host, compared against fragment ids such as
        // R.id.settingsFragment.
        return Navigation.findNavController(main, R.id.nav_host_container).getCurrentDestination().getId();
    }

    /**
     * This assumes the dialog shown last is a MaterialDialog. A plain dialog would fail the cast.
     */
    private static void confirmDialog() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** The activity the screen started for a result, created from that intent. */
    private Activity startedForResult() throws Exception {
        // Peeks without removing the intent, so answer can later take the same intent and reply to
        // it. Call this first, then answer.
        ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
        // The activity class is looked up by the name in the intent's component and built with
        // that same intent, so it sees the screen's extras.
        return Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                .asSubclass(Activity.class), started.intent).setup().get();
    }

    /** Hands the finished activity's result back to the screen that started it. */
    private void answer(Activity finished) {
        // Takes the pending intent off the queue. A second answer without a new start would find
        // nothing.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The finished activity's result code and data reach main's onActivityResult as if the
        // system returned them.
        shadowOf(main).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        settle();
    }

    /** Signs up from settings and waits until the account's data has synced. */
    private int signUp(String email, String password) {
        tap(R.id.buttonSignIn);
        type(R.id.textViewEmailAddress, email);
        type(R.id.textViewPassword1, password);
        type(R.id.textViewPassword2, password);
        tap(R.id.buttonAction);
        // Both parts must hold: the settings screen is back and the stored phone number reads
        // empty.
        waitFor(() -> screen() == R.id.settingsFragment && _Functions.getKeyData(context, "phonenumber").isEmpty());
        return _Functions.getAccountID(context);
    }

    /** A field of the account as the backend stand-in holds it. */
    private static String onServer(int accountId, String key) throws Exception {
        // getcounts.php with type 1 replies with a JSON array, and the account's fields sit in its
        // first object.
        JSONObject account = new JSONArray(post("getcounts.php", "accountid", accountId, "type", 1)).getJSONObject(0);
        return account.getString(key);
    }

    @Test
    public void signUpSignOutAndLogInAgain() {
        openSettings();
        int id = signUp("ann@example.com", "secret1");
        assertTrue(id > 0);
        assertTrue(texts(main).contains(main.getString(R.string.manage_your_display)));

        tap(R.id.layoutMyProfile);
        tap(R.id.buttonSignIn);
        // Confirms the sign-out dialog. The settle that follows lets the account id be cleared to
        // 0.
        confirmDialog();
        settle();
        assertEquals(0, _Functions.getAccountID(context));
        assertEquals(R.id.settingsFragment, screen());

        tap(R.id.buttonSignIn);
        // The sign-in page reads only textViewPassword2, unlike sign-up, which reads both password
        // fields.
        clickText(main.findViewById(R.id.viewpagertab), "Sign In");
        type(R.id.textViewEmailAddress, "ann@example.com");
        type(R.id.textViewPassword2, "wrong12");
        tap(R.id.buttonAction);
        // A wrong password is refused with a toast and leaves the app signed out.
        waitFor(() -> lastToast().contains("Please check username & password!"));
        assertEquals(0, _Functions.getAccountID(context));

        type(R.id.textViewPassword2, "secret1");
        tap(R.id.buttonAction);
        // Signing in again must return the same account id that sign-up created.
        waitFor(() -> _Functions.getAccountID(context) == id);
        assertEquals(R.id.settingsFragment, screen());
    }

    @Test
    public void linksOpenTheirPagesAndSignedOutRoutesAreRefused() {
        openSettings();
        tap(R.id.layoutPrivacy);
        assertEquals("https://www.recovery-app.example/privacy-policy/", shadowOf(main).getNextStartedActivity().getDataString());
        tap(R.id.layoutRateApp);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        // Tapping rate both opens a view intent and stores the ratedapp flag.
        assertTrue(_Functions.getFlag(context, "ratedapp"));
        tap(R.id.layoutContact);
        // The contact intent carries the mail intent in EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("12 Step Toolkit Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Subscribing while signed out is refused with a toast and the screen stays on settings.
        tap(R.id.layoutSubscribe);
        assertTrue(lastToast().contains("Please sign in first..."));
        assertEquals(R.id.settingsFragment, screen());
    }

    @Test
    public void stepsSwitchIsStored() {
        openSettings();
        tap(R.id.switchSteps);
        assertTrue(_Functions.getFlag(context, "showsteps"));
        assertTrue(((CompoundButton) main.findViewById(R.id.switchSteps)).isChecked());
    }

    @Test
    public void forgottenPasswordIsMailed() throws Exception {
        signUpOnServer("fay@example.com", "secret1");
        openSettings();
        tap(R.id.buttonSignIn);
        clickText(main.findViewById(R.id.viewpagertab), "Forgot Password");
        type(R.id.textViewEmailAddress, "fay@example.com");
        tap(R.id.buttonAction);
        waitFor(() -> screen() == R.id.settingsFragment);
        assertTrue(lastToast().contains("Please check spam/junk folders"));
        // The newest entry in the server's outbox is the password mail just sent.
        Map<String, String> mail = server.outbox().get(server.outbox().size() - 1);
        assertEquals("fay@example.com", mail.get("to"));
        assertEquals("Your new password", mail.get("title"));
    }

    @Test
    public void shortSignUpPasswordIsRefused() {
        openSettings();
        tap(R.id.buttonSignIn);
        type(R.id.textViewEmailAddress, "bo@example.com");
        type(R.id.textViewPassword1, "five5");
        type(R.id.textViewPassword2, "five5");
        tap(R.id.buttonAction);
        // String.valueOf turns a missing error into "null", so the assertion fails with a readable
        // message. The five-character "five5" is one short of the six required.
        assertEquals("Password should be at least 6 characters",
                String.valueOf(((TextView) main.findViewById(R.id.textViewPassword1)).getError()));
    }

    @Test
    public void signsInWithGoogle() throws Exception {
        // Puts a device account in place so the sign-in activity started for a result can return
        // it.
        GoogleSignIn.setAccountOnDevice("g-101", "gail@example.com");
        openSettings();
        tap(R.id.buttonSignIn);
        tap(R.id.google_sign_in_button);
        answer(startedForResult());
        waitFor(() -> _Functions.getAccountID(context) > 0);
        assertEquals("gail@example.com", _Functions.getKeyData(context, "email"));
        assertEquals(R.id.settingsFragment, screen());
    }

    @Test
    public void signsInWithFacebook() throws Exception {
        LoginManager.setAccountForLogIn("f-202", "finn@example.com");
        openSettings();
        tap(R.id.buttonSignIn);
        tap(R.id.facebook_login_button);
        answer(startedForResult());
        waitFor(() -> _Functions.getAccountID(context) > 0);
        assertEquals("finn@example.com", _Functions.getKeyData(context, "email"));
        assertEquals(R.id.settingsFragment, screen());
    }

    @Test
    public void verifiesPhoneWithTheTextedCode() throws Exception {
        openSettings();
        int id = signUp("pat@example.com", "secret1");
        tap(R.id.layoutMyProfile);
        tap(R.id.layoutPhoneNumber);
        assertEquals(R.id.otp, screen());

        type(R.id.editPhoneNumber, "2015550123");
        tap(R.id.layout_Continue);
        // The code only exists once the verification request has gone out, and settling then shows
        // the code boxes.
        waitFor(() -> PhoneAuthProvider.getLastSmsCode() != null);
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutCode).getVisibility());
        String code = PhoneAuthProvider.getLastSmsCode();

        // Chooses a code that is sure to differ: "111111" when the real code is "000000", else
        // "000000".
        enterCode(code.equals("000000") ? "111111" : "000000");
        waitFor(() -> lastToast().contains("Invalid Code"));
        settle();
        // With the backend unreachable, a correct code still fails at the server step with a
        // network error toast.
        String backend = cutNetwork();
        enterCode(code);
        waitFor(() -> lastToast().contains("Network error"));
        pointAt(backend);
        // Moves the main looper's clock on 31 seconds before the resend tap. The test relies on
        // resend being usable by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        tap(R.id.btnResendCode);
        waitFor(() -> !code.equals(PhoneAuthProvider.getLastSmsCode()));
        settle();
        enterCode(PhoneAuthProvider.getLastSmsCode());
        // The ten digits typed are stored with a "+1" prefix, giving "+12015550123", both locally
        // and on the server.
        waitFor(() -> "+12015550123".equals(_Functions.getKeyData(context, "phonenumber")));
        assertEquals("+12015550123", onServer(id, "phonenumber"));
    }

    @Test
    public void shortSocialSignInReplyClosesTheDialog() throws Exception {
        GoogleSignIn.setAccountOnDevice("g-103", "gus@example.com");
        openSettings();
        tap(R.id.buttonSignIn);
        tap(R.id.google_sign_in_button);
        // Set after the Google button tap but before the result is handed back, so the sign-in
        // reply is the bare text "none".
        answerEveryRequestWith("none");
        answer(startedForResult());
        waitFor(() -> lastToast().contains("Network error"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, _Functions.getAccountID(context));
    }

    private void enterCode(String code) {
        // Each of the six boxes takes one character, so the code must be at least six characters
        // long or substring throws.
        int[] boxes = {R.id.editCode1, R.id.editCode2, R.id.editCode3, R.id.editCode4, R.id.editCode5, R.id.editCode6};
        for (int i = 0; i < 6; i++) type(boxes[i], code.substring(i, i + 1));
    }

    @Test
    public void profileEditsReachTheServer() throws Exception {
        openSettings();
        int id = signUp("kim@example.com", "secret1");
        tap(R.id.layoutMyProfile);

        type(R.id.editNickname, "Kimmy");
        settle();
        tap(R.id.layoutGender);
        // The gender list lives inside the latest dialog's window and is found by walking its
        // views.
        ListView options = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Clicking item 1 stores gender "1" locally and on the server.
        options.performItemClick(options.getChildAt(1), 1, 1);
        tap(R.id.layoutDate);
        DatePickerDialog picker = datePicker();
        // DatePicker months count from 0, so (2020, 2, 5) is 5 March 2020, stored as "5-3-2020"
        // with day first and no padding.
        picker.updateDate(2020, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> _Functions.getKeyData(context, "sobrietydate").equals("5-3-2020")
                && _Functions.getKeyData(context, "gender").equals("1"));
        assertEquals("Kimmy", onServer(id, "nickname"));
        assertEquals("1", onServer(id, "gender"));
        assertEquals("5-3-2020", onServer(id, "sobrietydate"));
    }

    @Test
    public void acceptingSponseesNeedsASobrietyDate() {
        openSettings();
        signUp("acc@example.com", "secret1");
        tap(R.id.layoutMyProfile);
        tap(R.id.switchAccept);
        assertTrue(lastToast().contains("Please set your sobriety date"));
        // The switch flips back to unchecked when no sobriety date is set.
        assertFalse(((CompoundButton) main.findViewById(R.id.switchAccept)).isChecked());
    }

    /**
     * Depth-first in view order, returning the first match, or null if the tree has none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void deletesTheAccount() throws Exception {
        openSettings();
        signUp("del@example.com", "secret1");
        tap(R.id.layoutMyProfile);
        tap(R.id.buttonDeleteAccount);
        confirmDialog();
        waitFor(() -> _Functions.getAccountID(context) == 0);
        settle();
        assertEquals(R.id.settingsFragment, screen());
        // After deletion, a mode-2 login with the old email and password gets an "account error"
        // reply.
        assertTrue(post("login.php", "email", "del@example.com", "password", "secret1", "mode", 2).contains("account error"));
    }

    @Test
    public void changesNicknameAndPicture() throws Exception {
        openSettings();
        int id = signUp("nick@example.com", "secret1");
        tap(R.id.layoutNickName);
        type(R.id.editText, "Nico");
        tap(R.id.imageViewGo);
        waitFor(() -> screen() == R.id.settingsFragment);
        assertEquals("Nico", _Functions.getKeyData(context, "nickname"));
        assertEquals("Nico", onServer(id, "nickname"));

        tap(R.id.layoutIcon);
        RecyclerView icons = main.findViewById(R.id.rvNotifications);
        // The picture screen lists 40 icons.
        assertEquals(40, icons.getAdapter().getItemCount());
        // The item at adapter position 4 is saved as icon "5", one above its position.
        icons.findViewHolderForAdapterPosition(4).itemView.performClick();
        waitFor(() -> screen() == R.id.settingsFragment);
        assertEquals("5", onServer(id, "icon"));
    }

    @Test
    public void setsAndClearsAPinFromSettings() throws Exception {
        // The PIN lock is for subscribers: the plan is bought through the app from paid billing.
        BillingForTests.sellAndPay("quarterly", "$9.99");
        // A separate MainActivity makes the purchase, before openSettings builds main. Resetting
        // billing afterwards keeps it out of later tests.
        Robolectric.buildActivity(MainActivity.class).setup().get().attemptPurchase("quarterly");
        waitFor(() -> _Functions.getFlag(context, "subscribed"));
        BillingForTests.reset();
        openSettings();
        Switch pin = main.findViewById(R.id.switchPIN);
        assertFalse(pin.isChecked());

        tap(R.id.switchPIN);
        PinActivity set = (PinActivity) startedForResult();
        // Setting a PIN asks for it twice. Clearing it takes one entry.
        typePin(set, "2468");
        typePin(set, "2468");
        answer(set);
        assertTrue(pin.isChecked());
        assertEquals(main.getString(R.string.tap_switch_remove_pin), ((TextView) main.findViewById(R.id.textViewPinText)).getText().toString());

        tap(R.id.switchPIN);
        PinActivity clear = (PinActivity) startedForResult();
        typePin(clear, "2468");
        answer(clear);
        assertFalse(pin.isChecked());
        // Clearing the PIN leaves its stored value empty.
        assertEquals("", _Functions.getKeyData(context, "PIN"));
    }

    private static void typePin(PinActivity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            // Each digit is clicked by the label it shows in the pin pad.
            clickText(activity.findViewById(R.id.pin_lock_view), String.valueOf(digit));
        }
    }

    @Test
    public void reminderAlarmIsSetAndCancelled() {
        openSettings();
        tap(R.id.layoutNotifications);
        RecyclerView rows = main.findViewById(R.id.rvNotifications);
        // The row at position 2 controls the flag "notification3", one above its position.
        Switch retiring = rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.switch1);
        AlarmManager alarms = (AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);

        retiring.performClick();
        assertTrue(_Functions.getFlag(context, "notification3"));
        // Switching the reminder on schedules exactly one alarm. Switching it off cancels it.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        settle();
        // Looked up again after settling, so the click goes to the switch the row shows now.
        retiring = rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.switch1);
        retiring.performClick();
        assertFalse(_Functions.getFlag(context, "notification3"));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    // Profile screens: saving once the keyboard closes, a failed save told, the icon list shown once

    /** An open keyboard covers the lower part of the window: the visible frame shrinks by its height. */
    private void keyboard(boolean open) {
        View decor = main.getWindow().getDecorView();
        // Closing sets the display back to the decor's own height. Opening takes 300 pixels off
        // it.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(decor.getHeight() - (open ? 300 : 0));
        // A layout pass is needed for the app to notice the smaller visible frame.
        decor.requestLayout();
        settle();
    }

    @Test
    public void profileSavesWhenTheKeyboardClosesAndTellsOfAFailedSave() throws Exception {
        openSettings();
        int id = signUp("kay@example.com", "secret1");
        tap(R.id.layoutMyProfile);
        EditText nickname = main.findViewById(R.id.editNickname);
        nickname.requestFocus();
        keyboard(true);
        type(R.id.editNickname, "Ka");
        // A layout pass while the keyboard is still open must neither save nor take focus away.
        nickname.requestLayout(); // a keystroke's layout pass
        settle();
        assertTrue(nickname.hasFocus());
        type(R.id.editNickname, "Kay");
        // Closing the keyboard is what triggers the save and clears the field's focus.
        keyboard(false);
        waitFor(() -> _Functions.getKeyData(context, "nickname").equals("Kay"));
        assertFalse(nickname.hasFocus());
        assertEquals("Kay", onServer(id, "nickname"));

        String backend = cutNetwork();
        tap(R.id.layoutDate);
        DatePickerDialog picker = datePicker();
        picker.updateDate(2020, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The failed save is reported with a toast. Only after the toast is the backend address
        // restored.
        waitFor(() -> lastToast().contains("Server error, please try again"));
        pointAt(backend);
        // The failed save must not leave the new date in the stored values.
        assertFalse(_Functions.getKeyData(context, "sobrietydate").equals("5-3-2020"));
    }

    @Test
    public void pictureScreenShowsEachIconOnceWhenReturnedTo() {
        openSettings();
        signUp("ivy@example.com", "secret1");
        tap(R.id.layoutIcon);
        // The "onretiring" intent moves to the night-time screen. Going back must show the picture
        // list again with still 40 icons, none added twice.
        main.onNewIntent(new Intent("onretiring"));
        settle();
        assertEquals(R.id.nightTimeAdd, screen());
        main.onBackPressed();
        settle();
        assertEquals(R.id.dp, screen());
        assertEquals(40, ((RecyclerView) main.findViewById(R.id.rvNotifications)).getAdapter().getItemCount());
    }
}
