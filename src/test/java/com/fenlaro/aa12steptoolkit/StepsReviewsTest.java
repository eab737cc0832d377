/*
 * Drives the add, edit, detail and delete paths of the inventory form, the morning and night
 * reviews and the notes screens through MainActivity, then reads the records back from the backend
 * with stored and detail to check what each screen saved. Each test first calls launch, which
 * signs up a new account, keeps its id in me and in the default preferences, and starts the
 * activity with the given intent. stored and detail read me, so they need launch to have run.
 * Screens are reached through openList or the intent's action; rows and the night review's Next
 * button go through tap, other controls through click.
 */
package com.fenlaro.aa12steptoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;


/**
 * The inventory form (steps 4/5/10), the on-awakening and night-time reviews and the notes screen:
 * records of each kind added, edited and deleted through the app against the backend stand-in.
 */
public class StepsReviewsTest extends StepsTestBase {
    /**
     * Set by launch and read by stored; zero until launch runs.
     */
    private int me;

    /** The signed-in user's records of a type (and step, for inventories), as the list screen asks for them. */
    private JSONArray stored(int type, int step) throws Exception {
        return new JSONArray(post("getlist.php", "accountid", String.valueOf(me), "type", String.valueOf(type),
                "step", String.valueOf(step), "issponsor", "0"));
    }

    /**
     * First element of the server's detail array for one record; an empty answer throws
     * JSONException.
     */
    private JSONObject detail(int type, int id) throws Exception {
        return new JSONArray(post("getrecorddetail.php", "id", String.valueOf(id), "type", String.valueOf(type))).getJSONObject(0);
    }

    private void launch(Intent intent) throws Exception {
        // A new email per call, so every test starts with an account without records.
        me = signUpOnServer("steps" + System.nanoTime() + "@example.com", "secret");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("accountid", me).apply();
        // The tests start the morning review with action "onawakening" and the night review with
        // "onretiring"; the rest pass a plain Intent.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Opens a step's list as the home and tools screens do. */
    private void openList(int step) {
        Bundle b = new Bundle();
        b.putInt("step", step);
        // The step picks the list: the tests use 10 for inventories, 11 for night reviews, 13 for
        // gratitude, 14 for notes and 15 for morning reviews.
        nav().navigate(R.id.action_home_to_inventoryList, b);
        waitOn(R.id.inventoryList);
    }

    private void type(int id, String s) {
        ((TextView) view(id)).setText(s);
    }

    private void click(int id) {
        // Clicks at once, without the idle second that tap adds, so controls inside one form can
        // be pressed in quick succession.
        view(id).performClick();
        waitFor(() -> true);
    }

    /** Taps row n once the list (or detail) shows it. */
    private void tapRow(int n) {
        // The list may not exist yet while the screen is changing, so both the view and the holder
        // are checked before tapping.
        waitFor(() -> rows() != null && rows().findViewHolderForAdapterPosition(n) != null);
        tap(rows().findViewHolderForAdapterPosition(n).itemView);
    }

    private void waitEmptyList() {
        // The view may be missing while navigation is under way; the empty-state layout showing
        // means the list has no records.
        waitFor(() -> view(R.id.relativeLayoutInfo) != null && view(R.id.relativeLayoutInfo).getVisibility() == View.VISIBLE);
    }

    @Test
    public void inventoryIsAddedWithItsApologyDateEditedAndDeleted() throws Exception {
        launch(new Intent());
        openList(10);
        waitEmptyList();
        click(R.id.fab);
        waitOn(R.id.spotCheckAdd);

        // Saving with no title must set an error on it and store nothing.
        click(R.id.butSaveInventory);
        assertNotNull(((TextView) view(R.id.invtitle)).getError());
        assertEquals(0, stored(1, 10).length());

        type(R.id.invtitle, "My boss");
        type(R.id.invdescription, "He shouted at me");
        type(R.id.myfaults, "Selfish");
        // Buttons 2 and 5 are saved as affectsmyint "25", with the names Security and Sex
        // relations in affectsmy.
        click(R.id.buttonAffects2);
        click(R.id.buttonAffects5);
        click(R.id.checkBoxOweApolgy);
        click(R.id.checkBoxApologyDone);
        // Month 2 is March; reopening the picker must start on March, and the dialog is then
        // dismissed without a second pick.
        click(R.id.textViewApologyDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2023, 2, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitText(R.id.textViewApologyDate, "March 3rd, 2023");
        click(R.id.textViewApologyDate);
        assertEquals(2, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMonth());
        ShadowDialog.getLatestDialog().dismiss();
        click(R.id.butSaveInventory);
        waitOn(R.id.inventoryList);

        tapRow(0);
        waitOn(R.id.stepDetail);
        waitText(R.id.tvInvTitle, "My boss");
        click(R.id.imageViewEdit);
        waitOn(R.id.spotCheckAdd);
        waitText(R.id.invtitle, "My boss");
        type(R.id.invtitle, "My manager");
        click(R.id.butSaveInventory);
        waitOn(R.id.stepDetail);
        waitText(R.id.tvInvTitle, "My manager");
        // Reads the saved record to check the affected areas and that the apology date, 3-3-2023,
        // survived the edit.
        JSONObject saved = detail(1, stored(1, 10).getJSONObject(0).getInt("id"));
        assertEquals("25 Security, Sex relations 3-3-2023", saved.getString("affectsmyint") + " "
                + saved.getString("affectsmy") + " " + saved.getString("apologydate"));

        click(R.id.imageViewDelete);
        confirm();
        waitOn(R.id.inventoryList);
        waitEmptyList();
        assertEquals(0, stored(1, 10).length());
    }

    @Test
    public void morningReviewIsSavedThroughItsSixPagesShownAndDeleted() throws Exception {
        launch(new Intent());
        openList(15);
        waitEmptyList();
        click(R.id.fab);
        waitOn(R.id.morningAddFragment);

        // Next without a mood only warns and stays on the first page.
        click(R.id.butNext);
        assertEquals("Warning: Please select mood icon.", lastToast());
        RecyclerView moods = (RecyclerView) view(R.id.rvEmojis);
        waitFor(() -> moods.findViewHolderForAdapterPosition(2) != null);
        // Positions 0 and 2 are ticked, and the scroll away and back and the double click check
        // the choice survives rebinding; the icons field then reads 1,3, each position plus one.
        moods.findViewHolderForAdapterPosition(0).itemView.performClick();
        moods.findViewHolderForAdapterPosition(2).itemView.performClick();
        moods.scrollToPosition(15); // the chosen rows are bound again on the way back, then 3 is unticked and ticked
        waitFor(() -> moods.findViewHolderForAdapterPosition(0) == null);
        moods.scrollToPosition(0);
        waitFor(() -> moods.findViewHolderForAdapterPosition(2) != null);
        moods.findViewHolderForAdapterPosition(2).itemView.performClick();
        moods.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Pages 2 to 5 alternate Yes on even and No on odd pages, so q2 to q5 are saved as 1, 0,
        // 1, 0; page 1 gets no answer, and the sixth page is headed Item, not Question.
        for (int page = 1; page <= 5; page++) {
            if (page > 1) click(page % 2 == 0 ? R.id.layoutYes : R.id.layoutNo);
            click(R.id.butNext);
            waitText(R.id.tvQuestionNo, (page < 5 ? "Question " : "Item ") + (page + 1) + " of 6");
        }
        assertEquals("", text(R.id.tvDescription));
        type(R.id.tvDescription, "One day at a time");
        click(R.id.butNext);
        waitOn(R.id.inventoryList);
        // After saving, no swMorning1 preference is left behind.
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(context).contains("swMorning1"));

        tapRow(0);
        waitOn(R.id.morningDetailFragment);
        waitFor(() -> rows().getAdapter() != null && rows().findViewHolderForAdapterPosition(4) != null);
        assertTrue(texts(rows()).containsAll(Arrays.asList("Yes", "No", "One day at a time")));
        JSONObject saved = detail(15, stored(15, 15).getJSONObject(0).getInt("id"));
        assertEquals("1,3 1 0 1 0", saved.getString("icons") + " " + saved.getString("q2") + " "
                + saved.getString("q3") + " " + saved.getString("q4") + " " + saved.getString("q5"));

        // The first delete runs with the network cut: the spinner stops and the toast, with its
        // Warning prefix removed, equals functions_warning; once pointAt restores the address the
        // second delete succeeds.
        String server = cutNetwork();
        click(R.id.imageViewDelete);
        confirm();
        waitFor(() -> view(R.id.spin_kit).getVisibility() == View.GONE);
        assertEquals(context.getString(R.string.functions_warning), lastToast().replace("Warning: ", ""));
        pointAt(server);
        click(R.id.imageViewDelete);
        confirm();
        waitOn(R.id.inventoryList);
        waitEmptyList();
        assertEquals(0, stored(15, 15).length());
    }

    @Test
    public void morningReviewSavedWithoutMoodsIsShown() throws Exception {
        launch(new Intent());
        // A morning review written straight to the server with an empty mood list and sw2 set to
        // 1, which the detail must still show as Yes in its first row.
        post("writerecord.php", "type", "15", "mode", "1", "accountid", me, "sw2", "1", "q1_icons", "");
        openList(15);
        tapRow(0);
        waitOn(R.id.morningDetailFragment);
        waitFor(() -> rows().getAdapter() != null && rows().findViewHolderForAdapterPosition(0) != null);
        assertTrue(texts(rows().findViewHolderForAdapterPosition(0).itemView).contains("Yes"));
    }

    @Test
    public void morningReviewFromTheReminderStartsWithoutTheLastNotes() throws Exception {
        // Notes left under key_temp_text must not prefill the review opened from the reminder; the
        // description is checked empty on the last page.
        _Functions.setKeyData(context, "key_temp_text", "Yesterday's notes");
        launch(new Intent("onawakening"));
        waitOn(R.id.morningAddFragment);
        RecyclerView moods = (RecyclerView) view(R.id.rvEmojis);
        waitFor(() -> moods.findViewHolderForAdapterPosition(1) != null);
        // Mood position 1 is saved as icons "2".
        moods.findViewHolderForAdapterPosition(1).itemView.performClick();
        for (int page = 1; page <= 5; page++) {
            click(R.id.butNext);
            waitText(R.id.tvQuestionNo, (page < 5 ? "Question " : "Item ") + (page + 1) + " of 6");
        }
        assertEquals("", text(R.id.tvDescription));
        click(R.id.butNext);
        // Finishing a review started from the reminder leads to the tools screen, not the list.
        waitOn(R.id.mytools);
        assertEquals("2", stored(15, 15).getJSONObject(0).getString("icons"));
    }

    @Test
    public void nightReviewIsSavedThroughItsTwelvePagesEditedAndDeleted() throws Exception {
        launch(new Intent("onretiring"));
        // Question 1 is answered Yes and question 8 gets a description; the others are left as
        // they open.
        for (int q = 1; q <= 12; q++) {
            waitOn(R.id.nightTimeAdd);
            waitText(R.id.tvQuestionNo, "Question " + q + " of 12");
            if (q == 1) click(R.id.layoutYes);
            if (q == 8) type(R.id.tvDescription, "Listened more");
            tap(view(R.id.butNext));
        }
        waitOn(R.id.home);

        openList(11);
        tapRow(0);
        waitOn(R.id.stepDetail);
        // The detail has one row per question, twelve in all; row 7 is question 8, scrolled into
        // view before its text is read.
        waitFor(() -> rows() != null && rows().getAdapter() != null && rows().getAdapter().getItemCount() == 12);
        rows().scrollToPosition(7);
        waitFor(() -> rows().findViewHolderForAdapterPosition(7) != null);
        assertTrue(texts(rows().findViewHolderForAdapterPosition(7).itemView).contains("Listened more"));
        click(R.id.imageViewEdit);
        for (int q = 1; q <= 12; q++) {
            waitOn(R.id.nightTimeAdd);
            waitText(R.id.tvQuestionNo, "Question " + q + " of 12");
            // Editing reopens the saved answers: question 1 must still be selected, and question 2
            // is switched to Yes.
            if (q == 1) assertTrue(view(R.id.layoutYes).isSelected());
            if (q == 2) click(R.id.layoutYes);
            tap(view(R.id.butNext));
        }
        waitOn(R.id.stepDetail);
        JSONObject saved = detail(2, stored(2, 11).getJSONObject(0).getInt("id"));
        // Night answers are stored as the words Yes and No, unlike the morning review's 1 and 0;
        // sw3 was never chosen and reads No.
        assertEquals("Yes Yes No Listened more", saved.getString("sw1") + " " + saved.getString("sw2") + " "
                + saved.getString("sw3") + " " + saved.getString("desc8"));

        click(R.id.imageViewDelete);
        confirm();
        waitOn(R.id.inventoryList);
        waitEmptyList();
        assertEquals(0, stored(2, 11).length());
    }

    @Test
    public void journalNoteIsAddedEditedAndDeleted() throws Exception {
        launch(new Intent());
        openList(14);
        waitEmptyList();
        click(R.id.fab);
        waitOn(R.id.notesAddFragment);
        type(R.id.tvDescription, "Called my sponsor");
        click(R.id.imageViewSave);
        waitOn(R.id.inventoryList);

        // Tapping a note's row opens the same add screen, where the note is edited and later
        // deleted.
        tapRow(0);
        waitOn(R.id.notesAddFragment);
        waitText(R.id.tvDescription, "Called my sponsor");
        type(R.id.tvDescription, "Called my sponsor twice");
        click(R.id.imageViewSave);
        waitOn(R.id.inventoryList);
        assertEquals("Called my sponsor twice", stored(3, 14).getJSONObject(0).getString("description"));

        tapRow(0);
        waitOn(R.id.notesAddFragment);
        waitText(R.id.tvDescription, "Called my sponsor twice");
        click(R.id.imageViewDelete);
        confirm();
        waitOn(R.id.inventoryList);
        waitEmptyList();
        assertEquals(0, stored(3, 14).length());
    }

    @Test
    public void gratitudeListStartsEachLineWithABullet() throws Exception {
        launch(new Intent());
        openList(13);
        waitEmptyList();
        click(R.id.fab);
        waitOn(R.id.notesAddFragment);
        TextView list = (TextView) view(R.id.tvDescription);
        // The gratitude form starts with a bullet and each appended newline gets one too, so the
        // saved text holds one bullet per line.
        assertEquals("\u2022 ", list.getText().toString());
        list.append("My sponsor");
        list.append("\n");
        list.append("Today");
        click(R.id.imageViewSave);
        waitOn(R.id.inventoryList);
        tapRow(0);
        waitOn(R.id.notesAddFragment);
        waitText(R.id.tvDescription, "\u2022 My sponsor\n\u2022 Today");
    }
}
