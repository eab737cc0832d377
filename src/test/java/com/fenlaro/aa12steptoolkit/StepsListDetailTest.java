/*
 * Exercises the step-list and record screens of MainActivity end to end. Each test creates its own
 * accounts and records by posting straight to the backend, stores the account id in default
 * preferences, launches MainActivity and navigates with a bundle built by go. It then drives the
 * UI through taps, long presses, date pickers and confirm dialogs, waiting on screens, row counts
 * and toasts. Each outcome is checked on screen and again by querying the backend with list or
 * getrecorddetail.php. Accounts get unique emails, so each test works only on accounts it made
 * itself.
 */
package com.fenlaro.aa12steptoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/**
 * The step lists and the record screen: records of each kind listed, opened, edited and deleted,
 * comments, the sponsor's view (reviewed, nudge), the amends form and the step date helper.
 */
public class StepsListDetailTest extends StepsTestBase {

    // ---------------------------------------------------------------- fixtures through the stand-in

    /** A new account with a nickname, as sign-up and the nickname screen make it. */
    private static int account(String nickname) throws Exception {
        // The nanoTime suffix gives each call a new email, so a nickname used by several tests
        // still signs up separate accounts; the type 99 write then stores the nickname under the
        // returned id.
        int id = signUpOnServer(nickname + System.nanoTime() + "@example.com", "secret");
        post("writerecord.php", "accountid", String.valueOf(id), "nickname", nickname, "type", "99");
        return id;
    }

    /** The sponsee asks, the sponsor accepts. */
    private static void link(int sponsor, int sponsee) throws Exception {
        // The sponsee's request is posted with direction 2 and action 0.
        post("sponsorship.php", "accountid", String.valueOf(sponsee), "sponsorid", String.valueOf(sponsor),
                "sponseeid", String.valueOf(sponsee), "relationship_direction", "2", "action", "0");
        // Takes element 0 of the sponsor's sponsee list, which is this request when both accounts
        // are new; an empty list throws JSONException.
        JSONObject request = new JSONArray(post("get_sponsees.php", "accountid", String.valueOf(sponsor))).getJSONObject(0);
        // Accepts the request with action 1, giving its row id and the sponsor as the acting
        // account.
        post("sponsorship.php", "accountid", String.valueOf(sponsor), "id", String.valueOf(request.getInt("id")),
                "byid", String.valueOf(sponsor), "action", "1");
    }

    /** A step 4 or 10 inventory as the inventory form saves it. */
    private static void inventory(int accountid, int step, String title) throws Exception {
        // Every inventory saved here is a resentment (invtype 1) with one affected area, so record
        // screens showing it read "Resentment"; the step is stored as given.
        post("writerecord.php", "accountid", String.valueOf(accountid), "type", "1", "mode", "1", "step", String.valueOf(step),
                "invtype", "1", "invtitle", title, "invdescription", "He took my seat", "myfault", "I was proud",
                "affectsmyint", "1", "affectsmy", "Self-esteem");
    }

    /**
     * Tests call this with type 1 and a step for inventories, and with type 5 and step 89 for
     * amends, then read the length or the first element.
     */
    private static JSONArray list(int accountid, int type, int step) throws Exception {
        return new JSONArray(post("getlist.php", "accountid", String.valueOf(accountid), "type", String.valueOf(type),
                "step", String.valueOf(step), "issponsor", "0"));
    }

    private void signIn(int id) {
        // Written before launch so MainActivity starts signed in as this account; apply() updates
        // the in-memory preferences at once, so the app reads the id even though the disk write is
        // asynchronous.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("accountid", id).apply();
    }

    // ---------------------------------------------------------------- driving the app

    private void launch() {
        // setup() runs create, start and resume, so the nav host exists by the time go or nav() is
        // called.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * keyValues alternates keys and values: go(id, "step", 8, "theMode", 1) puts two ints. Integer
     * and Boolean values keep their type and anything else is cast to String, so a Long value, a
     * non-String key or an odd argument count throws.
     */
    private void go(int action, Object... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof Integer) b.putInt((String) keyValues[i], (Integer) v);
            else if (v instanceof Boolean) b.putBoolean((String) keyValues[i], (Boolean) v);
            else b.putString((String) keyValues[i], (String) v);
        }
        // Accepts either an action id or a destination id; the bundle becomes the destination
        // fragment's arguments.
        nav().navigate(action, b);
        waitFor(() -> true);
    }

    /** Taps the view a moment after the last tap, as the app ignores double taps. */
    private void click(int id) {
        tap(view(id));
    }

    /** A finger held on the view for ms and lifted, as a touch screen delivers it. */
    private void press(View view, long ms) {
        // Idles past a second first, as tap does, so this press is not taken as a repeat of the
        // previous tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        long down = SystemClock.uptimeMillis();
        // DOWN and UP share one downTime, so they form a single gesture at (1, 1) inside the view;
        // the clock moves on by ms between them, so 1000 gives a long press and 50 a plain tap.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(() -> true);
    }

    private void waitRows(int n) {
        // A matching count is not enough: for n above zero the first row must also be laid out, so
        // callers can use findViewHolderForAdapterPosition(0) straight after; for zero no row is
        // needed.
        waitFor(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == n
                && (n == 0 || rows().findViewHolderForAdapterPosition(0) != null));
    }

    private void pickDate(int year, int month, int day) {
        // Months are zero-based in the picker: pickDate(2023, 2, 5) is shown as March 5th, 2023.
        DatePickerDialog dialog = datePicker();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returns only once the dialog has closed, so the next click reaches the screen beneath
        // it.
        waitFor(() -> !dialog.isShowing());
    }

    // ---------------------------------------------------------------- tests

    @Test
    public void amendsAreAddedListedEditedAndDeleted() throws Exception {
        int me = account("Alex");
        signIn(me);
        launch();
        // Step 8 in mode 1 opens the amends list, which for a new account shows its empty-state
        // layout.
        go(R.id.action_home_to_inventoryList, "step", 8, "theMode", 1);
        waitFor(() -> view(R.id.relativeLayoutInfo).getVisibility() == View.VISIBLE);

        click(R.id.fab);
        waitOn(R.id.amendsAdd);
        // Saving the empty form must flag the title and store no amends for the account.
        click(R.id.butSaveAmends);
        assertNotNull(((TextView) view(R.id.amendstitle)).getError());
        assertEquals(0, list(me, 5, 89).length());

        ((TextView) view(R.id.amendstitle)).setText("My brother");
        ((TextView) view(R.id.amendsfor)).setText("I borrowed money");
        click(R.id.butSaveAmends);
        waitOn(R.id.inventoryList);
        waitRows(1);
        // The toolbar title carries the row count, here one.
        assertEquals("Amends List (1)", text(R.id.textViewTitleToolBarLight));
        assertTrue(texts(rows()).contains("My brother"));

        tap(rows().findViewHolderForAdapterPosition(0).itemView);
        waitOn(R.id.stepDetail);
        waitText(R.id.tvInvTitle, "My brother");
        // An amends not yet marked done reads Pending in this field.
        assertEquals("Pending", text(R.id.tvMyFault));

        click(R.id.imageViewEdit);
        waitOn(R.id.amendsAdd);
        waitText(R.id.amendsfor, "I borrowed money");
        // Ticking done and picking a date makes the detail read "Done - On" plus the date; month 2
        // is March.
        click(R.id.checkBoxAmendsDone);
        click(R.id.textViewAmendsDate);
        pickDate(2023, 2, 5);
        click(R.id.butSaveAmends);
        waitOn(R.id.stepDetail);
        waitText(R.id.tvMyFault, "Done - On March 5th, 2023");

        // After confirming, the app returns to the list, which shows its empty state, and the
        // server holds no amends for the account.
        click(R.id.imageViewDelete);
        confirm();
        waitOn(R.id.inventoryList);
        waitFor(() -> view(R.id.relativeLayoutInfo).getVisibility() == View.VISIBLE);
        assertEquals(0, list(me, 5, 89).length());
    }

    @Test
    public void commentIsAddedAndDeletedAndTheRecordShared() throws Exception {
        int sponsor = account("Pat"), me = account("Sam");
        link(sponsor, me);
        signIn(me);
        // getData loads the account's data into the app; the wait holds until it reports the
        // sponsor linked above, before the record screen is opened.
        _Functions.getData(context);
        waitFor(() -> _Functions.getSponsorID(context) == sponsor);
        inventory(me, 4, "My neighbour");
        launch();
        go(R.id.action_home_to_inventoryList, "step", 4, "theMode", 1);
        waitRows(1);
        assertEquals("Step 4 Inventories (1)", text(R.id.textViewTitleToolBarLight));
        tap(rows().findViewHolderForAdapterPosition(0).itemView);
        waitOn(R.id.stepDetail);
        waitText(R.id.tvInvTitle, "My neighbour");
        // inventory() saves invtype 1, which this field shows as Resentment.
        assertEquals("Resentment", text(R.id.tvTimeStamp));
        // Dispatcher count taken before commenting; once the deleted comment shows, the test waits
        // for the count to fall back to it, so work started by sending and deleting has ended
        // before sharing.
        long threads = dispatchers();

        ((TextView) view(R.id.editTextComment)).setText("Shall we talk it through?");
        click(R.id.imageViewSendComment);
        RecyclerView comments = activity.findViewById(R.id.rvListComment);
        waitFor(() -> comments.getAdapter() != null && comments.findViewHolderForAdapterPosition(0) != null);
        assertTrue(texts(comments).contains("Shall we talk it through?"));
        // A long click on the comment asks whether to delete it; "Yes" confirms, and the row stays
        // in the list, reading "This message was deleted!".
        comments.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        clickText(activity.getWindow().getDecorView(), "Yes");
        waitFor(() -> comments.findViewHolderForAdapterPosition(0) != null
                && texts(comments).contains("This message was deleted!"));
        waitFor(() -> dispatchers() <= threads);

        click(R.id.imageViewShare);
        // Sharing starts a chooser whose EXTRA_INTENT carries the record as text, including a
        // "For:" line with the title.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains("For: My neighbour"));
    }

    @Test
    public void sponsorNudgesAndMarksReviewed() throws Exception {
        int sponsor = account("Pat"), sponsee = account("Sam");
        link(sponsor, sponsee);
        inventory(sponsee, 4, "Losing my job");
        signIn(sponsor);
        launch();
        // Signed in as the sponsor, the list is opened for the sponsee (isSponsor true, userid),
        // so it shows the sponsee's header and hides the add button.
        go(R.id.action_userDetail_to_inventoryList, "step", 4, "isSponsor", true, "userid", sponsee, "icon", 0, "nickname", "Sam");
        waitRows(1);
        assertEquals(View.VISIBLE, view(R.id.layoutSponseeDetails).getVisibility());
        assertEquals(View.GONE, view(R.id.fab).getVisibility());

        // The bell sends a push to the sponsee, which pushed() then finds in the server's outbox.
        click(R.id.imageViewToolBarBell);
        waitFor(() -> lastToast().contains("You nudged Sam for working Step 4"));
        assertTrue(pushed(sponsee, "Pat nudged you"));

        tap(rows().findViewHolderForAdapterPosition(0).itemView);
        waitOn(R.id.stepDetail);
        waitText(R.id.tvInvTitle, "Losing my job");
        // On a sponsee's record the sponsor sees the reviewed box, and the edit and delete buttons
        // are hidden.
        CheckBox reviewed = (CheckBox) view(R.id.checkBoxReviewed);
        assertEquals(View.VISIBLE, reviewed.getVisibility());
        assertEquals(View.GONE, view(R.id.layoutActionButtons).getVisibility());
        click(R.id.checkBoxReviewed);
        waitFor(() -> lastToast().contains("Sam notified"));
        // Reads the record back from the server to check that ticking the box stored reviewed as
        // 1.
        int id = list(sponsee, 1, 4).getJSONObject(0).getInt("id");
        assertEquals(1, new JSONArray(post("getrecorddetail.php", "id", String.valueOf(id), "type", "1")).getJSONObject(0).getInt("reviewed"));
        assertTrue(pushed(sponsee, "Pat reviewed your inventory"));
    }

    /**
     * Scans the server's outbox for a message addressed to this account id with exactly this
     * title; true on the first match, false when none matches.
     */
    private static boolean pushed(int to, String title) {
        for (Map<String, String> m : server.outbox())
            if (m.get("to").equals(String.valueOf(to)) && m.get("title").equals(title)) return true;
        return false;
    }

    @Test
    public void recordsAreDeletedTogetherFromTheList() throws Exception {
        int me = account("Sam");
        signIn(me);
        inventory(me, 10, "My boss");
        inventory(me, 10, "My sister");
        inventory(me, 10, "The bank");
        launch();
        go(R.id.action_home_to_inventoryList, "step", 10, "theMode", 1);
        waitRows(3);

        // A long click enters selection with row 0 marked; the wait also makes sure row 2 is laid
        // out before it is tapped into the selection.
        rows().findViewHolderForAdapterPosition(0).itemView.performLongClick();
        waitFor(() -> view(R.id.layoutListButtons).getVisibility() == View.VISIBLE
                && rows().findViewHolderForAdapterPosition(2) != null);
        tap(rows().findViewHolderForAdapterPosition(2).itemView);
        // Deletes both selected records after confirming; of boss, sister and bank, rows 0 and 2
        // go, leaving My sister as the only record in the app and on the server.
        click(R.id.imageViewSelect);
        confirm();
        waitFor(() -> lastToast().contains("Deleted!"));
        // Idles half a second after the toast so the list has reloaded before its count is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitRows(1);
        assertEquals("Step 10 Inventories (1)", text(R.id.textViewTitleToolBarLight));
        assertEquals("My sister", list(me, 1, 10).getJSONObject(0).getString("invtitle"));
    }

    @Test
    public void stepHelperSavesTheDateAndHigherPower() throws Exception {
        int me = account("Sam");
        signIn(me);
        launch();
        // Goes straight to the record screen in its step form for step 3, which asks for the date
        // the step was taken.
        go(R.id.action_homeOLD_to_stepDetailFragment, "step", 3, "isSponsor", false, "stepTitle", "Step 3", "stepData", "xx");
        waitOn(R.id.stepDetail);
        assertEquals("When did you take step 3?", text(R.id.textView));
        click(R.id.layoutDate);
        pickDate(2024, 0, 15);
        waitText(R.id.textViewDate, "January 15th, 2024");
        // The second selector opens a list of choices; picking position 2 stores "3" under hp,
        // locally and on the server.
        click(R.id.layoutSelector2);
        MaterialDialog choices = (MaterialDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> choices.getRecyclerView().findViewHolderForAdapterPosition(2) != null);
        choices.getRecyclerView().findViewHolderForAdapterPosition(2).itemView.performClick();
        waitFor(() -> _Functions.getKeyData(context, "hp").equals("3"));
        JSONObject counts = new JSONArray(post("getcounts.php", "accountid", String.valueOf(me), "type", "1")).getJSONObject(0);
        // The server keeps the date as day-month-year with a one-based month: January 15th, 2024
        // is 15-1-2024.
        assertEquals("15-1-2024", counts.getString("step3"));
        assertEquals("3", counts.getString("hp"));
    }

    @Test
    public void sharedDatePickerReopensOnThePickedMonth() throws Exception {
        int me = account("Sam");
        signIn(me);
        // The step 4 inventory is opened from the step 5 list, whose record screen has the shared
        // box and date.
        inventory(me, 4, "My boss");
        launch();
        go(R.id.action_home_to_inventoryList, "step", 5, "theMode", 1);
        waitRows(1);
        tap(rows().findViewHolderForAdapterPosition(0).itemView);
        waitText(R.id.tvInvTitle, "My boss");
        // Ticks shared, then picks January 10th, 2024; no save button is pressed, and the Saved
        // toast confirms the write.
        click(R.id.checkBox);
        click(R.id.textViewSharedDate);
        pickDate(2024, 0, 10);
        waitText(R.id.textViewSharedDate, "January 10th, 2024");
        waitFor(() -> lastToast().contains("Saved"));

        click(R.id.textViewSharedDate);
        // Reopening the picker must start on January (month 0), the picked month.
        assertEquals(0, datePicker().getDatePicker().getMonth());
        JSONObject record = new JSONArray(post("getrecorddetail.php", "id", String.valueOf(list(me, 1, 4).getJSONObject(0).getInt("id")),
                "type", "1")).getJSONObject(0);
        assertEquals("10-1-2024", record.getString("shareddate"));
    }

    @Test
    public void longPressMarksTheRowAndCancelStillWorksAfterADelete() throws Exception {
        int me = account("Sam");
        signIn(me);
        inventory(me, 10, "My boss");
        inventory(me, 10, "My sister");
        launch();
        go(R.id.action_home_to_inventoryList, "step", 10, "theMode", 1);
        waitRows(2);

        // A held touch rather than performLongClick, so the row's long press comes from real touch
        // events; mToDelete then marks position 0.
        press(rows().findViewHolderForAdapterPosition(0).itemView, 1000);
        waitFor(() -> view(R.id.layoutListButtons).getVisibility() == View.VISIBLE);
        assertTrue(((InventoryListAdapter) rows().getAdapter()).mToDelete.get(0));
        click(R.id.imageViewSelect);
        confirm();
        waitFor(() -> lastToast().contains("Deleted!"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitRows(1);

        // With one row left after the delete, a new long press must enter selection again, and a
        // short 50 ms press on cancel must leave it with nothing deleted.
        press(rows().findViewHolderForAdapterPosition(0).itemView, 1000);
        waitFor(() -> view(R.id.layoutListButtons).getVisibility() == View.VISIBLE);
        press(view(R.id.imageViewCancel), 50);
        assertEquals(View.GONE, view(R.id.layoutListButtons).getVisibility());
        assertEquals(1, list(me, 1, 10).length());
    }

    @Test
    public void deletingWithoutNetworkShowsTheNoteOrRecordAgain() throws Exception {
        int me = account("Sam");
        signIn(me);
        // A journal note (type 3), the only row of the step 14 list; the inventory is used in the
        // second half of the test.
        post("writerecord.php", "accountid", String.valueOf(me), "type", "3", "mode", "1", "description", "Called my sponsor");
        inventory(me, 4, "My boss");
        String warning = context.getString(R.string.functions_warning);
        launch();
        go(R.id.action_home_to_inventoryList, "step", 14, "theMode", 1);
        waitRows(1);
        tap(rows().findViewHolderForAdapterPosition(0).itemView);
        waitText(R.id.tvDescription, "Called my sponsor");
        // cutNetwork returns the backend address so pointAt can restore it; the delete then fails,
        // shows the warning toast and leaves the form on screen.
        String backend = cutNetwork();
        click(R.id.imageViewDelete);
        confirm();
        waitFor(() -> lastToast().contains(warning));
        assertEquals(View.VISIBLE, view(R.id.theform).getVisibility());

        pointAt(backend);
        // Clears recorded toasts, so the next wait needs a new warning instead of matching the
        // earlier one.
        ShadowToast.reset();
        // Opens the inventory by id in mode 2 on the record screen and repeats the offline delete
        // there.
        go(R.id.stepDetail, "step", 4, "theMode", 2, "recordID", list(me, 1, 4).getJSONObject(0).getInt("id"));
        waitText(R.id.tvInvTitle, "My boss");
        cutNetwork();
        click(R.id.imageViewDelete);
        confirm();
        waitFor(() -> lastToast().contains(warning));
        assertEquals(View.VISIBLE, view(R.id.theform).getVisibility());
    }
}
