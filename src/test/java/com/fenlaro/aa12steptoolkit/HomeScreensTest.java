/*
 * Drives MainActivity by signing in through post, storing the account id, and sometimes launching
 * through First. Tests then switch bottom items, click rows and read the NavController's current
 * destination and back-stack arguments. Each helper acts on a view and then idles the main looper
 * or polls with waitFor, so navigation and fragment transactions settle before any assertion.
 * Legacy-layout tests set show_legacy_layout before building MainActivity, which makes the toolkit
 * the start destination.
 */
package com.fenlaro.aa12steptoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.List;

/**
 * The top-level screens: launch, the bottom items of both layouts, the home, tools, toolkit and
 * literature rows, and the HTML reader.
 */
public class HomeScreensTest extends AppTestBase {

    // ---------------------------------------------------------------- fixtures and helpers

    /** Signs up on the stand-in and stores the account id as the app does after sign-in. */
    private int signIn(String email) {
        // login.php with mode 1 returns a JSON array whose first object carries the new account's
        // id.
        try {
            int id = new JSONArray(post("login.php", "email", email, "password", "secret", "mode", "1"))
                    .getJSONObject(0).getInt("id");
            // Storing accountid and marking onboarding done makes First go on to MainActivity
            // rather than to onboarding.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("accountid", id).apply();
            _Functions.setFlag(context, "onboarding", true);
            return id;
        } catch (org.json.JSONException e) {
            // A malformed reply fails the test as an assertion instead of surfacing as a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /** Starts the app at First and opens the MainActivity it goes on to. */
    private MainActivity launch() {
        // Going through First runs its start-up work. Its next intent is then used to build
        // MainActivity, so any extras First put on it are kept.
        First first = Robolectric.buildActivity(First.class).setup().get();
        waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static NavController nav(MainActivity main) {
        // Destination ids and back-stack arguments in these tests come from the controller hosted
        // in nav_host_container.
        return Navigation.findNavController(main, R.id.nav_host_container);
    }

    private static Fragment screen(MainActivity main) {
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_container);
        // The primary navigation fragment of the host's child manager is the screen currently
        // shown.
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static void tab(MainActivity main, int id) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
        // Idling lets the navigation that the selection posts complete before the caller inspects
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out at the position and returns the row shown there. */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Scrolling alone only requests a layout. The explicit measure and layout at the list's
        // own size bind the holder; without them findViewHolderForAdapterPosition returns null and
        // reading itemView throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void clickRow(ListView list, int position) {
        // A fresh row view is taken from the adapter, because performItemClick needs a view even
        // if the list has not laid out. The position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int destination(MainActivity main) {
        return nav(main).getCurrentDestination().getId();
    }

    // ---------------------------------------------------------------- launch and bottom items

    @Test
    public void launchShowsTheNewHomeWithTheRecoveryCalculator() {
        int id = signIn("home@example.com");
        // The type 1 date and time feed the calculator on home, and the type 2 date feeds step 2's
        // row. Dates are day-month-year, so 05-03-2020 is shown as March 5th, 2020.
        post("writedate.php", "accountid", String.valueOf(id), "type", "1", "mydate", "05-03-2020", "mytime", "10:30");
        post("writedate.php", "accountid", String.valueOf(id), "type", "2", "mydate", "07-04-2020");
        // The showsteps flag is set before launch, so the step-row checks below run with it on.
        _Functions.setFlag(context, "showsteps", true);

        MainActivity main = launch();

        assertEquals(R.id.home, destination(main));
        assertTrue(screen(main) instanceof HomeFragment);
        assertTrue(texts(main).contains("March 5th, 2020"));
        assertTrue(texts(main).contains("10:30"));
        // Adapter position 1 holds step 2, so a row's position is its step number minus one.
        List<String> step2 = texts(row(main.findViewById(R.id.rvSteps), 1));
        assertTrue(step2.contains("You came to believe on April 7th, 2020"));
        assertTrue(step2.contains("Step 2: the text of the step goes here."));
    }

    @Test
    public void bottomItemsOfTheNewLayoutOpenTheirScreens() {
        // Built directly, with no sign-in: the bottom items open their screens while signed out.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        tab(main, R.id.mytools);
        assertTrue(screen(main) instanceof ToolsFragment);
        // The leaderboard item opens LiteratureFragment, so item ids do not match the names of the
        // screens they open.
        tab(main, R.id.leaderboard);
        assertTrue(screen(main) instanceof LiteratureFragment);
        tab(main, R.id.sponsorship);
        assertTrue(screen(main) instanceof SponsorshipFragment);
        tab(main, R.id.settingsFragment);
        assertTrue(screen(main) instanceof SettingsFragment);
        tab(main, R.id.home);
        assertTrue(screen(main) instanceof HomeFragment);
    }

    @Test
    public void settingsLayoutSwitchMakesTheToolkitTheHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, R.id.settingsFragment);

        // The switch starts a fresh MainActivity intent. Building an activity from that intent
        // gives the legacy layout, whose start destination is titleScreen.
        main.findViewById(R.id.switchLegacyLayout).performClick();
        Intent restart = shadowOf(main).getNextStartedActivity();
        MainActivity legacy = Robolectric.buildActivity(MainActivity.class, restart).setup().get();

        assertEquals(R.id.titleScreen, destination(legacy));
        assertTrue(screen(legacy) instanceof ToolkitFragment);
        // The legacy layout replaces home with homeOLD. The other items open the same screens as
        // in the new layout.
        tab(legacy, R.id.homeOLD);
        assertTrue(screen(legacy) instanceof HomeFragmentOld);
        tab(legacy, R.id.leaderboard);
        assertTrue(screen(legacy) instanceof LiteratureFragment);
        tab(legacy, R.id.sponsorship);
        assertTrue(screen(legacy) instanceof SponsorshipFragment);
        tab(legacy, R.id.settingsFragment);
        assertTrue(screen(legacy) instanceof SettingsFragment);
    }

    // ---------------------------------------------------------------- literature and the reader

    @Test
    public void literatureRowOpensItsPageInTheReader() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, R.id.leaderboard);

        // Row 0 of the literature list opens the reader at destination userProfile. The navigation
        // happens later, so the test polls for it.
        row(main.findViewById(R.id.rvAnimals), 0).performClick();
        waitFor(() -> destination(main) == R.id.userProfile);

        assertTrue(screen(main) instanceof ShowHTMLFragment);
        WebView page = main.findViewById(R.id.wvHTML);
        // The reader loads its page from the app's assets folder.
        assertEquals("file:///android_asset/aa/serenity.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(texts(main).contains("Serenity Prayer"));
    }

    @Test
    public void readerFontSizeChoiceZoomsThePage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, R.id.leaderboard);
        row(main.findViewById(R.id.rvAnimals), 1).performClick();
        waitFor(() -> destination(main) == R.id.userProfile);

        shadowOf(main).clickMenuItem(R.id.menuitem_fontsize);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The option in the font-size dialog is chosen by its visible text.
        clickText(dialog.getWindow().getDecorView(), "Larger Size");

        // Choosing Larger Size stores htmlsize 3 and applies it to the WebView as a text zoom of
        // 130.
        assertEquals(3, _Functions.getKeyDataInt(context, "htmlsize"));
        assertEquals(130, ((WebView) main.findViewById(R.id.wvHTML)).getSettings().getTextZoom());
    }

    @Test
    public void literatureCardOfABlankSubtitleReusedForASubtitledRowIsNoLongerCentred() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, R.id.leaderboard);
        clickText(main.findViewById(R.id.viewpagertab), "Readings");
        RecyclerView list = main.findViewById(R.id.rvAnimals);
        // The title view of row 0, bound once, serves as the reference layout.
        TextView fresh = row(list, 0).findViewById(R.id.tvTitle);

        // The holder of row 1 is rebound with row 0's data, as RecyclerView does when it recycles
        // a holder. Its title must then take row 0's gravity and layout rules rather than keep the
        // ones set for row 1.
        LiteratureAdapter.ViewHolder centred = (LiteratureAdapter.ViewHolder) list.findViewHolderForAdapterPosition(1);
        ((LiteratureAdapter) list.getAdapter()).bindViewHolder(centred, 0);

        assertEquals(fresh.getGravity(), centred.myTextView.getGravity());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) centred.myTextView.getLayoutParams();
        // CENTER_IN_PARENT must read 0, meaning cleared, and the title must be placed left of
        // tvSerial again.
        assertEquals(0, params.getRule(RelativeLayout.CENTER_IN_PARENT));
        assertEquals(R.id.tvSerial, params.getRule(RelativeLayout.LEFT_OF));
    }

    @Test
    public void everyLiteratureFileIsInTheAssets() throws IOException {
        int[] lists = {R.array.array_prayers_files, R.array.array_readings_files, R.array.array_bigbook_files,
                R.array.array_bigbook_stories1_files, R.array.array_bigbook_stories2_files};
        for (int list : lists) {
            for (String file : context.getResources().getStringArray(list)) {
                // Each asset is opened and closed at once; a missing file raises IOException and
                // fails the test. The reflections entry is left out of the check.
                if (!file.equals("reflections")) context.getAssets().open(file).close();
            }
        }
    }

    // ---------------------------------------------------------------- toolkit and home rows

    @Test
    public void toolkitRowAsksToSignUpWhileSignedOut() {
        // Without signIn there is no accountid, so the toolkit row shows the sign-up dialog
        // instead of navigating.
        _Functions.setFlag(context, "show_legacy_layout", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        clickRow(main.findViewById(R.id.listView), 1);

        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Sign Up"));
        assertEquals(R.id.titleScreen, destination(main));
    }

    @Test
    public void toolkitStoreRowOpensTheStorePage() {
        signIn("toolkit@example.com");
        _Functions.setFlag(context, "show_legacy_layout", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Row 14 of the toolkit list starts an intent whose data is a market URI for a store page.
        clickRow(main.findViewById(R.id.listView), 14);

        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.example.sobertoday"), store.getData());
    }

    @Test
    public void homeCalculatorShareSendsThePictureOfTheCard() {
        int id = signIn("share@example.com");
        post("writedate.php", "accountid", String.valueOf(id), "type", "1", "mydate", "05-03-2020");
        MainActivity main = launch();

        // layoutAction on row 0, the calculator card, shares the card as an image.
        row(main.findViewById(R.id.rvSteps), 0).findViewById(R.id.layoutAction).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The started intent is a chooser, and the actual send intent is carried in its
        // EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is exposed through the app's file provider under images/image.png. The
        // provider must also report a MIME type for it.
        assertEquals("content://com.fenlaro.aa12steptoolkit.fileprovider/images/image.png", picture.toString());
        assertNotNull(context.getContentResolver().getType(picture));
    }

    @Test
    public void toolkitRowsOpenTheListsOfTheirSteps() {
        signIn("lists@example.com");
        _Functions.setFlag(context, "show_legacy_layout", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // These are the expected step arguments for toolkit rows 1 to 8, in order. Rows do not map
        // to steps in sequence.
        int[] steps = {4, 5, 8, 10, 11, 15, 14, 13};

        for (int position = 1; position <= steps.length; position++) {
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 2000); // past the double-tap guard
            clickRow(main.findViewById(R.id.listView), position);
            waitFor(() -> destination(main) == R.id.inventoryList);
            assertEquals(steps[position - 1], nav(main).getBackStackEntry(R.id.inventoryList).getArguments().getInt("step"));
            // Popping and idling returns to the toolkit, so the next row is clicked from the list.
            nav(main).popBackStack();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void toolsRowsShowTheirCountsAndOpenTheirLists() {
        int id = signIn("tools@example.com");
        // Two type 4 records are written so that the first tools row shows a count of 2.
        for (String note : new String[]{"rain", "friends"}) {
            post("writerecord.php", "accountid", String.valueOf(id), "type", "4", "mode", "1", "description", note);
        }
        MainActivity main = launch();
        tab(main, R.id.mytools);

        View gratitude = row(main.findViewById(R.id.rvList), 0);
        // The count is shown padded with three spaces on each side.
        assertTrue(texts(gratitude).contains("   2   "));
        gratitude.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.id.inventoryList, destination(main));
        // The first tools row opens inventoryList with step 13.
        assertEquals(13, nav(main).getBackStackEntry(R.id.inventoryList).getArguments().getInt("step"));
    }

    @Test
    public void toolsRowAsksToSignUpWhileSignedOut() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, R.id.mytools);

        // Row 1 needs an account. While signed out it shows the sign-up dialog, and the screen
        // stays on mytools.
        row(main.findViewById(R.id.rvList), 1).performClick();

        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Sign Up"));
        assertEquals(R.id.mytools, destination(main));
    }

    @Test
    public void homeStepRowsOpenTheirDateHelperOrList() {
        signIn("steps@example.com");
        MainActivity main = launch();
        RecyclerView steps = main.findViewById(R.id.rvSteps);

        // layoutAction2 on a step row opens stepDetail with that row's step: row 0 gives step 1,
        // and row 5 gives step 6.
        row(steps, 0).findViewById(R.id.layoutAction2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.stepDetail, destination(main));
        assertEquals(1, nav(main).getBackStackEntry(R.id.stepDetail).getArguments().getInt("step"));
        nav(main).popBackStack();
        shadowOf(Looper.getMainLooper()).idle();

        // The list is looked up again after the pop, since the home view may have been recreated.
        row(main.findViewById(R.id.rvSteps), 5).findViewById(R.id.layoutAction2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, nav(main).getBackStackEntry(R.id.stepDetail).getArguments().getInt("step"));
        nav(main).popBackStack();
        shadowOf(Looper.getMainLooper()).idle();

        // On row 6 (step 7), layoutAction opens inventoryList with step 8, not a detail screen.
        row(main.findViewById(R.id.rvSteps), 6).findViewById(R.id.layoutAction).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.inventoryList, destination(main));
        assertEquals(8, nav(main).getBackStackEntry(R.id.inventoryList).getArguments().getInt("step"));
    }

    @Test
    public void legacyStepsTabShowsTheSobrietyDateAndOpensPrayers() {
        int id = signIn("legacy@example.com");
        post("writedate.php", "accountid", String.valueOf(id), "type", "1", "mydate", "05-03-2020");
        _Functions.setFlag(context, "show_legacy_layout", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, R.id.homeOLD);

        ListView list = main.findViewById(R.id.listView);
        // Row 2 of the legacy list fills in its sobriety date after the server replies, so the row
        // is rebuilt from the adapter until the text appears.
        waitFor(() -> texts(list.getAdapter().getView(2, null, list)).contains("Sober Since: March 5th, 2020"));
        // Row 5 opens the reader on the same serenity page that literature row 0 opens.
        clickRow(main.findViewById(R.id.listView), 5);
        waitFor(() -> destination(main) == R.id.userProfile);

        WebView page = main.findViewById(R.id.wvHTML);
        assertEquals("file:///android_asset/aa/serenity.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void newsletterCardSubscribesTheStoredEmail() throws Exception {
        int id = signIn("news@example.com");
        // The email is stored locally, and the subscribe button sends that stored value.
        _Functions.setKeyData(context, "email", "news@example.com");
        _Functions.setFlag(context, "show_legacy_layout", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, R.id.homeOLD);
        View card = main.findViewById(R.id.cardViewSubscribe);
        // The subscribe card becomes visible only after its state loads. The test polls for it to
        // appear before clicking, and for it to disappear afterwards.
        waitFor(() -> card.getVisibility() == View.VISIBLE);

        main.findViewById(R.id.buttonSubscribe).performClick();
        waitFor(() -> card.getVisibility() == View.GONE);

        // The type 5 record detail reports newsletter_subscribed as 1 once the subscription has
        // reached the server.
        assertEquals(1, new JSONArray(post("getrecorddetail.php", "id", String.valueOf(id), "type", "5"))
                .getJSONObject(0).getInt("newsletter_subscribed"));
    }
}
