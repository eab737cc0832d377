/*
 * Drives the sponsorship screens of MainActivity through real fragment navigation while replies
 * come from the server on other threads. Tests create accounts and links by posting straight to
 * the server's scripts, then sign in by writing the account id to preferences and syncing, and
 * open a fresh MainActivity on the sponsorship tab. The helpers screen, tap, confirm and until
 * advance the main looper's clock and poll, so views are read only once navigation and replies
 * have landed. Only one activity is alive at a time: open destroys the previous controller and the
 * @After method destroys the last. Several tests leave a screen before its reply arrives and check
 * that the reply does no harm.
 */
package com.fenlaro.aa12steptoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;


/**
 * The sponsorship screens from the sponsorship tab of MainActivity, with accounts on the backend
 * stand-in: requests by code, accept, cancel, decline, the sponsor wall and a profile, the user
 * detail with wave, gift and removal.
 */
public class SponsorshipTest extends AppTestBase {
    private static int accounts;
    /**
     * Null until the first open; replaced on each open, so a test can switch accounts mid-way.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void closeActivity() {
        // Tears down the activity so its fragments and listeners do not live on into the next
        // test.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void signedOutSeesSignInWithoutTheSponsorWall() {
        // The count is set before opening so the sponsor wall would have something to show; signed
        // out it must still stay hidden.
        _Functions.setKeyData(context, "online_sponsors_count", "3");
        View root = open(0);

        assertEquals(View.VISIBLE, root.findViewById(R.id.layoutSignIn).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.layoutSponsorship).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.layoutSponsorWall).getVisibility());
    }

    @Test
    public void requestBySponsorCodeThenAccept() {
        int sam = account("Sam"), bob = account("Bob");
        View root = open(sam);
        assertEquals(View.VISIBLE, root.findViewById(R.id.layoutOnlineSponsor).getVisibility());
        assertEquals(context.getString(R.string.you_can_start), text(root, R.id.tvSponseeInfo));
        root.findViewById(R.id.buttonCode).performClick();
        // The code copied is the encoded form of the signed-in account's own id.
        assertEquals(_Functions.encodeID(context, sam), clipboard());
        root.findViewById(R.id.imageViewShare).performClick();
        assertTrue(texts(dialogRoot()).stream().anyMatch(t -> t.contains(_Functions.encodeID(context, sam))));
        dismissDialogs();

        // From here the test reaches Bob by his encoded code, as a user typing it would.
        tap(root, "Add Sponsor");
        View add = screen(R.id.addUser);
        ((EditText) add.findViewById(R.id.editText)).setText(_Functions.encodeID(context, bob));
        add.findViewById(R.id.imageViewGo).performClick();
        // The action button is enabled only once the lookup's reply has filled in the account.
        until(() -> add.findViewById(R.id.buttonAction).isEnabled());
        assertEquals("Bob", text(add, R.id.textViewNickName));
        add.findViewById(R.id.buttonAction).performClick();
        until(() -> lastToast().equals("Info: Request sent!"));
        View back = screen(R.id.sponsorship);
        until(() -> texts(back).contains("Bob"));
        assertTrue(texts(back).contains("Cancel"));

        // open destroys Sam's activity and signs in as Bob, who sees Sam's request.
        View bobs = open(bob);
        until(() -> texts(bobs).contains("Sam"));
        tap(bobs, "Accept");
        until(() -> texts(bobs).stream().anyMatch(t -> t.startsWith("Sponsoring since")));
        // After Bob accepts, the link row reports status 1.
        assertEquals(1, first(post("get_sponsees.php", "accountid", sam)).optInt("status"));
    }

    @Test
    public void pendingRequestsAreCancelledAndDeclined() {
        int sam = account("Sam"), bob = account("Bob"), cal = account("Cal");
        // Sam asks Bob to sponsor him, so Sam sees Bob as an outgoing request with Cancel.
        post("sponsorship.php", "action", "0", "sponsorid", bob, "sponseeid", sam, "accountid", sam, "relationship_direction", "2");
        // Cal asks Sam to sponsor him, so Sam sees Cal as an incoming request with Delete.
        post("sponsorship.php", "action", "0", "sponsorid", sam, "sponseeid", cal, "accountid", cal, "relationship_direction", "2");
        View root = open(sam);
        until(() -> texts(root).contains("Bob") && texts(root).contains("Cal"));

        tap(root, "Cancel");
        confirm();
        until(() -> !texts(root).contains("Bob"));
        tap(root, "Delete");
        confirm();
        until(() -> !texts(root).contains("Cal"));
        // Both requests are gone from the server, not only from the list.
        assertEquals("[]", post("get_sponsees.php", "accountid", sam));
    }

    @Test
    public void wrongCodesAreRefused() {
        int sam = account("Sam");
        View root = open(sam);
        // Set after open, so only the add screen sees a zero count and hides its wall.
        _Functions.setKeyData(context, "online_sponsors_count", "0");
        tap(root, "Add Sponsor");
        View add = screen(R.id.addUser);
        assertEquals(View.GONE, add.findViewById(R.id.layoutSponsorWall).getVisibility());

        EditText code = add.findViewById(R.id.editText);
        code.setText("zzzzzzzz");
        add.findViewById(R.id.imageViewGo).performClick();
        // Checked without waiting: a code that does not decode is refused on the device with no
        // request sent.
        assertEquals("Error: Invalid User Code!", lastToast());
        // This code decodes, but no account has that id, so the refusal comes from the server's
        // reply.
        code.setText(_Functions.encodeID(context, 999999));
        add.findViewById(R.id.imageViewGo).performClick();
        until(() -> lastToast().startsWith("Error: Account not found!"));
        assertFalse(add.findViewById(R.id.buttonAction).isEnabled());
    }

    @Test
    public void sponsorWallFiltersByGenderAndCountryAndSendsARequestFromAProfile() {
        // Ann and Tom get gender "1" and Kim "0"; the Female filter is expected to keep the first
        // two and drop Kim.
        int sam = account("Sam"), ann = sponsor("Ann", "Ireland", "IE", "1"), tom = sponsor("Tom", "Canada", "CA", "1");
        sponsor("Kim", "Ireland", "IE", "0");
        // Sam's phone is placed in Ireland, the same country as Ann and Kim.
        post("updatedetails.php", "accountid", sam, "option_name", "phonenumber", "option_value", "+353800000",
                "countrycode", "IE", "country", "Ireland");
        View root = open(sam);
        assertEquals(View.GONE, root.findViewById(R.id.layoutOnlineSponsor).getVisibility());
        root.findViewById(R.id.layoutSponsorWall).performClick();
        // Opening the wall asks first; the dialog must be accepted before the list shows.
        confirm();
        View wall = screen(R.id.profileslist);
        until(() -> texts(wall).containsAll(List.of("Ann", "Tom", "Kim")));

        shadowOf(activity()).clickMenuItem(R.id.menuitem_filter);
        tap(dialogRoot(), "Other Options");
        tap(dialogRoot(), "Female");
        until(() -> !texts(wall).contains("Kim") && texts(wall).contains("Tom"));
        tap(dialogRoot(), "Country");
        tap(dialogRoot(), "Ireland");
        until(() -> !texts(wall).contains("Tom") && texts(wall).contains("Ann"));
        assertTrue(texts(wall).containsAll(List.of("IE", "Gender: Female")));
        dismissDialogs();

        // Leaving for a profile and coming back checks that the country filter survives the round
        // trip.
        tap(wall, "Ann");
        screen(R.id.profiledetail);
        nav().navigateUp();
        View wallAgain = screen(R.id.profileslist);
        shadowOf(activity()).clickMenuItem(R.id.menuitem_filter);
        until(() -> selectedCountries(dialogRoot()).equals(List.of("Ireland")));
        dismissDialogs();

        until(() -> texts(wallAgain).contains("Ann"));
        tap(wallAgain, "Ann");
        View profile = screen(R.id.profiledetail);
        until(() -> profile.findViewById(R.id.buttonSendRequest).getVisibility() == View.VISIBLE);
        assertTrue(texts(profile).contains("Female"));
        profile.findViewById(R.id.buttonSendRequest).performClick();
        until(() -> nav().getCurrentDestination().getId() == R.id.sponsorship);
        // The request reaches Ann only; Tom, filtered out, gets nothing.
        assertTrue(post("get_sponsees.php", "accountid", ann).contains("\"sponseeid\":" + sam));
        assertEquals("[]", post("get_sponsees.php", "accountid", tom));
    }

    @Test
    public void sponseeDetailShowsProgressAndAWaveOnceInFiveMinutes() {
        int sam = account("Sam"), bob = account("Bob");
        link(bob, sam);
        View root = open(bob);
        until(() -> texts(root).contains("Sam"));
        tap(root, "Sam");
        View detail = screen(R.id.userDetail);
        until(() -> texts(detail).contains("Step 4 - Moral Inventories"));
        assertTrue(texts(detail).contains("Sam has not written any moral inventories yet"));

        // The outbox size before the wave, so only messages this test sends are counted.
        int sent = server.outbox().size();
        detail.findViewById(R.id.imageViewWave).performClick();
        until(() -> lastToast().equals("Success: You waved at Sam"));
        // 1.5 s of looper time is well inside the 5-minute limit, so the second wave must be
        // refused.
        idleFor(1500);
        detail.findViewById(R.id.imageViewWave).performClick();
        // Read at once with no wait, so the refusal has to come without a server round trip.
        assertEquals("You can wave at Sam once every 5 minutes", lastToast());
        List<Map<String, String>> outbox = server.outbox();
        assertEquals(sent + 1, outbox.size());
        assertEquals("Bob waved at you", outbox.get(sent).get("title"));
    }

    @Test
    public void sponseeRowsOpenTheirInventoriesAndStepDetail() {
        int sam = account("Sam"), bob = account("Bob");
        link(bob, sam);
        // One step-4 inventory for Sam, so the detail must count 1 and its list must show the
        // title.
        post("writerecord.php", "type", "1", "mode", "1", "accountid", sam, "step", "4", "invtype", "1",
                "invtitle", "Resentment at work", "tstamp", _Functions.getTStamp());
        View root = open(bob);
        until(() -> texts(root).contains("Sam"));
        tap(root, "Sam");
        View detail = screen(R.id.userDetail);
        until(() -> texts(detail).contains("Sam has written 1 moral inventories"));

        tap(detail, "Step 4 - Moral Inventories");
        View list = screen(R.id.inventoryList);
        until(() -> texts(list).contains("Resentment at work"));
        nav().navigateUp();
        View back = screen(R.id.userDetail);
        until(() -> texts(back).contains("Step 1 - Recovery Time"));
        tap(back, "Step 1 - Recovery Time");
        View step = screen(R.id.stepDetail);
        until(() -> texts(step).contains("Sam has not worked set their recovery time data"));
    }

    @Test
    public void sponsorGiftsAPrePurchasedUpgrade() {
        int sam = account("Sam"), bob = account("Bob");
        link(bob, sam);
        // Gives Bob one quarterly purchase not yet used, shown on the detail as "Quarterly (1)".
        server.addPurchase(bob, "sponsee_1_quarterly", 1);
        View root = open(bob);
        until(() -> texts(root).contains("Sam"));
        tap(root, "Sam");
        View detail = screen(R.id.userDetail);
        until(() -> texts(detail).contains("Quarterly (1)"));

        tap(detail, "Quarterly (1)");
        confirm();
        until(() -> texts(detail).stream().anyMatch(t -> t.startsWith("Sam has a subscription gift till : ")));
        // The purchase is now marked used on the server.
        assertTrue(post("getsponseepurchases.php", "accountid", bob).contains("\"used\":1"));
    }

    @Test
    public void sponseeRemovesTheirSponsor() {
        int sam = account("Sam"), bob = account("Bob");
        link(bob, sam);
        View root = open(sam);
        until(() -> texts(root).contains("Bob"));
        tap(root, "Bob");
        View detail = screen(R.id.userDetail);
        until(() -> texts(detail).contains("Bob"));
        // Viewed by the sponsee, the detail shows its notifications label with an empty list.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.textViewNotifications).getVisibility());
        assertEquals(0, ((RecyclerView) detail.findViewById(R.id.rvList)).getChildCount());

        detail.findViewById(R.id.imageViewUnfriend).performClick();
        confirm();
        until(() -> nav().getCurrentDestination().getId() == R.id.sponsorship);
        assertEquals("[]", post("get_sponsees.php", "accountid", bob));
    }

    @Test
    public void lookupWarnsWhenTheNetworkFailsAndItsReplyAfterLeavingIsHarmless() throws Exception {
        int sam = account("Sam"), bob = account("Bob");
        tap(open(sam), "Add Sponsor");
        View add = screen(R.id.addUser);
        ((EditText) add.findViewById(R.id.editText)).setText(_Functions.encodeID(context, bob));
        // Keeps the server address so pointAt can restore it after the failed lookup.
        String backend = cutNetwork();
        add.findViewById(R.id.imageViewGo).performClick();
        // The go button comes back once the failed lookup ends, which is the sign to read the
        // toast.
        until(() -> add.findViewById(R.id.imageViewGo).getVisibility() == View.VISIBLE);
        assertEquals("Warning: Network error, please try again", lastToast());
        pointAt(backend);

        // the user goes back before the lookup's reply comes
        add.findViewById(R.id.imageViewGo).performClick();
        // The second lookup's reply is still due when the add screen is left.
        nav().navigateUp();
        // Forces the add fragment out now, so the reply is sure to arrive after the view is
        // detached.
        navHost().getChildFragmentManager().executePendingTransactions();
        // The reply still fills in the detached view; the test checks it neither crashes nor moves
        // navigation away from sponsorship.
        until(() -> add.findViewById(R.id.buttonAction).isEnabled());
        assertEquals(R.id.sponsorship, nav().getCurrentDestination().getId());
    }

    @Test
    public void staleRowTapsAndADetailLeftBeforeItsReplyAreHarmless() {
        int sam = account("Sam"), bob = account("Bob");
        link(bob, sam);
        server.addPurchase(bob, "sponsee_1_quarterly", 1);
        // The gift is made up front so the detail has subscription text to fill in later.
        post("giftsubscription.php", "accountid", bob, "userid", sam, "type", "quarterly", "tstamp", _Functions.getTStamp());
        View root = open(bob);
        until(() -> texts(root).contains("Sam"));
        // Holds a row view that the refresh below will replace.
        View row = row(root, "Sam");
        EventBus.getDefault().post(new MessageEvent("SPONSORSHIP", "REFRESH", new Bundle()));
        // A tap on the replaced row must leave the app on the sponsorship list.
        row.performClick();
        until(() -> texts(root).contains("Sam"));
        assertEquals(R.id.sponsorship, nav().getCurrentDestination().getId());

        // the user opens the sponsee and goes back before the detail's reply comes
        row(root, "Sam").performClick();
        // Runs the navigation at once so the detail fragment, and its view, exist before its reply
        // arrives.
        navHost().getChildFragmentManager().executePendingTransactions();
        // Kept to read after leaving: the reply should still fill this view without trouble.
        View detail = navHost().getChildFragmentManager().getPrimaryNavigationFragment().getView();
        nav().navigateUp();
        navHost().getChildFragmentManager().executePendingTransactions();
        until(() -> text(detail, R.id.textViewNickname).equals("Sam"));
        assertTrue(text(detail, R.id.textViewSubscriptions).startsWith("Sam has a subscription gift till : "));
    }

    @Test
    public void sponsorWallRefreshesEndTheirThreadsAndARequestThenBackStaysBack() {
        int sam = account("Sam");
        sponsor("Ann", "Ireland", "IE", "1");
        // A phone number with no country is enough here to open the wall.
        post("updatedetails.php", "accountid", sam, "option_name", "phonenumber", "option_value", "+353800001");
        open(sam).findViewById(R.id.layoutSponsorWall).performClick();
        confirm();
        View wall = screen(R.id.profileslist);
        until(() -> texts(wall).contains("Ann"));
        // The count of dispatchers once the list has loaded; refreshes may add to it but must
        // bring it back down.
        long threads = dispatchers();
        ProfilesListFragment list = (ProfilesListFragment) navHost().getChildFragmentManager().getPrimaryNavigationFragment();
        // Three refreshes back to back, each starting its own load.
        for (int i = 0; i < 3; i++) list.onRefresh();
        // Every refresh's work has to end, leaving no more dispatchers than before.
        until(() -> dispatchers() <= threads);

        tap(wall, "Ann");
        View profile = screen(R.id.profiledetail);
        until(() -> profile.findViewById(R.id.buttonSendRequest).getVisibility() == View.VISIBLE);
        // the user goes back as soon as the request is sent
        profile.findViewById(R.id.buttonSendRequest).performClick();
        // Leaves the profile before the request's reply comes.
        nav().navigateUp();
        until(() -> lastToast().equals("Success: Request Sent"));
        // Two seconds of looper time lets any delayed step from the reply run.
        idleFor(2000);
        // The late reply must not navigate away from the list the user went back to.
        assertEquals(R.id.profileslist, nav().getCurrentDestination().getId());
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Signs in as the account (0: signed out), with its details synced as after sign-in, and opens
     * the sponsorship tab of a new MainActivity.
     */
    private View open(int accountid) {
        // Ends any earlier activity first, so switching accounts mid-test leaves only one activity
        // alive.
        if (controller != null) controller.pause().stop().destroy();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("accountid", accountid).apply();
        // Account 0 skips the sync and stays signed out.
        if (accountid > 0) {
            // The email is cleared so that it reappearing shows getData's reply has been stored.
            _Functions.setKeyData(context, "email", "");
            _Functions.getData(context);
            until(() -> !_Functions.getKeyData(context, "email").isEmpty());
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) activity().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.sponsorship);
        // Selecting the tab navigates; screen waits for the fragment's view.
        return screen(R.id.sponsorship);
    }

    private MainActivity activity() {
        return controller.get();
    }

    private NavController nav() {
        return navHost().getNavController();
    }

    private NavHostFragment navHost() {
        return (NavHostFragment) activity().getSupportFragmentManager().findFragmentById(R.id.nav_host_container);
    }

    /** The view of the screen once the destination is shown. */
    private View screen(int destination) {
        // Lets navigation posted by the last click start before polling.
        idleFor(100);
        // The id alone is not enough: the primary fragment and its view must also exist before the
        // view is returned.
        until(() -> nav().getCurrentDestination().getId() == destination
                && navHost().getChildFragmentManager().getPrimaryNavigationFragment() != null
                && navHost().getChildFragmentManager().getPrimaryNavigationFragment().getView() != null);
        Fragment fragment = navHost().getChildFragmentManager().getPrimaryNavigationFragment();
        return fragment.getView();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Says yes to the dialog on top. */
    private static void confirm() {
        // Lets the dialog show before its positive button is clicked.
        idleFor(100);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Lets the click's own posted work run.
        idleFor(100);
    }

    private static View dialogRoot() {
        idleFor(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The decor view holds the whole dialog, so text lookups cover its title, items and
        // buttons.
        return dialog.getWindow().getDecorView();
    }

    private static void dismissDialogs() {
        ShadowDialog.getLatestDialog().dismiss();
        idleFor(100);
    }

    /** Taps the text as a user would: the click goes to the view, or the row, that listens. */
    private static void tap(View root, String text) {
        // Moves the looper clock on 1.1 s first, so work posted with a delay has run and the text
        // shown is current.
        idleFor(1100);
        View view = findText(root, text);
        if (view == null) throw new AssertionError("nothing shows " + text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idleFor(100);
    }

    /** Runs the main looper, with its clock, until the condition holds; replies come from other threads. */
    private static void until(BooleanSupplier condition) {
        // The limit is 10 s of wall time, not looper time, since replies come from real threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round moves the looper clock 50 ms, so a 10 s wait advances about 10000/70 ≈
            // 140 rounds, or some 7 s of looper time.
            idleFor(50);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // Gives the server threads real time to post their replies.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Countries marked as chosen in the filter sheet. */
    private static List<String> selectedCountries(View sheet) {
        RecyclerView list = sheet.findViewById(R.id.rvListCountries);
        List<String> out = new ArrayList<>();
        // Only rows laid out as children are read, so countries scrolled out of view are not
        // counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.imageViewSelected).getVisibility() == View.VISIBLE) out.add(text(row, R.id.tvCountry));
        }
        return out;
    }

    /** The row, or the view in it, that takes a tap on the text. */
    private static View row(View root, String text) {
        // Unlike tap, neither idles nor checks for null, and returns the view without clicking it.
        View view = findText(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads only the first item of the primary clip.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** A new account with a nickname, as sign-up and the nickname screen make it. */
    private static int account(String nickname) {
        // Mode "1" makes sign-in create the account; its reply is a JSON array whose first object
        // carries the new id.
        String reply = post("login.php", "email", "sponsor" + (++accounts) + "@example.com", "password", "secret", "mode", "1");
        int id = first(reply).optInt("id");
        // Sets the nickname separately, as the nickname screen does after sign-up.
        post("updatefield.php", "accountid", id, "field", "nickname", "field_value", nickname);
        return id;
    }

    /** An account on the sponsor wall: verified phone in the country, gender (index), accepting sponsees. */
    private static int sponsor(String nickname, String country, String code, String gender) {
        int id = account(nickname);
        post("updatedetails.php", "accountid", id, "option_name", "gender", "option_value", gender);
        // The phone number is built from the id, for example +142 for account 42, so each
        // sponsor's number differs.
        post("updatedetails.php", "accountid", id, "option_name", "phonenumber", "option_value", "+1" + id,
                "countrycode", code, "country", country);
        post("updatedetails.php", "accountid", id, "option_name", "accept_new_sponsees", "option_value", "true");
        // Sets last seen to now.
        post("updatedetails.php", "accountid", id, "option_name", "lastseen", "option_value", _Functions.getTStamp());
        return id;
    }

    /** An accepted link: the sponsee asks, the sponsor accepts. */
    private static void link(int sponsor, int sponsee) {
        // The sponsee makes the request, with direction "2".
        post("sponsorship.php", "action", "0", "sponsorid", sponsor, "sponseeid", sponsee, "accountid", sponsee, "relationship_direction", "2");
        // Takes the sponsee's first link row, which holds only when this is the sponsee's only
        // link.
        int id = first(post("get_sponsees.php", "accountid", sponsee)).optInt("id");
        // Action "1" by the sponsor accepts the row by its id.
        post("sponsorship.php", "action", "1", "id", id, "byid", sponsor, "accountid", sponsor);
    }

    /** The first row of a JSON array reply. */
    private static JSONObject first(String json) {
        try {
            return new JSONArray(json).getJSONObject(0);
        } catch (Exception e) {
            // A reply that is not an array of objects fails the test with the raw reply as the
            // message.
            throw new AssertionError(json, e);
        }
    }

}
