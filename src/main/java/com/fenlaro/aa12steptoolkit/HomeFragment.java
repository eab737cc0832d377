/*
 * Builds the home list from two parallel resource arrays, the step numbers in home_steps and their
 * titles in home_steps_titles. For each step it gives a HomeStepsAdapter a status line, an empty
 * second line and a comment count, plus the calculator texts when a sobriety date can be parsed.
 * All values are read from _Functions.getKeyData when the view is created, so the screen shows
 * what was stored at that moment. Clicks come back through onItemClick, which maps the row's
 * position to a step number through the same array and picks a destination.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Home of the newer layout: the recovery calculator (step 1, from the sobriety date) and one row
 * per step, with what the stored counts say about it. Rows open the step's date helper or its
 * list; the calculator's share action sends a picture of the card.
 */
public class HomeFragment extends Fragment implements HomeStepsAdapter.ItemClickListener {

    private View root;
    private Context mContext;
    /**
     * steps and titles come from resources in the same order, so one index is valid for both and
     * matches the adapter's row positions.
     */
    private int[] steps;
    private String[] titles;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_home, container, false);
        mContext = root.getContext();

        // Shows the bottom navigation, which AmendsAddFragment hides while it is open.
        EventBus.getDefault().post(new MessageEvent("BOTTOM_NAV_SHOW", "", new Bundle()));

        steps = getResources().getIntArray(R.array.home_steps);
        titles = getResources().getStringArray(R.array.home_steps_titles);
        List<String> text1 = new ArrayList<>();
        List<String> text2 = new ArrayList<>();
        List<Integer> notifications = new ArrayList<>();
        for (int step : steps) {
            text1.add(stepStatus(step));
            text2.add("");
            // Each row's badge is the number stored under "stepN_comments", or 0 when it is absent
            // or not a number.
            notifications.add(count("step" + step + "_comments"));
        }

        HomeStepsAdapter adapter = new HomeStepsAdapter(mContext, Arrays.asList(titles), text1, text2,
                Arrays.asList(getResources().getStringArray(R.array.home_steps_line1)),
                Arrays.asList(getResources().getStringArray(R.array.home_steps_line2)),
                steps, _Functions.getFlag(mContext, "showsteps"), notifications);
        List<String> calculator = calculatorData();
        // With no usable sobriety date, the adapter gets no calculator texts.
        if (calculator != null) adapter.setCalculatorData(calculator);
        adapter.setClickListener(this);

        RecyclerView recyclerView = root.findViewById(R.id.rvSteps);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setAdapter(adapter);
        return root;
    }

    /**
     * Steps 2, 3 and 6 keep the date they were taken; the others keep how many records were
     * written (8: amends owed, 9: those still pending).
     */
    private String stepStatus(int step) {
        // The date and the count are both read from the same "stepN" key; a stored date such as
        // "5-3-2024" is not all digits, so its count is 0.
        String date = _Functions.getFormattedDate(_Functions.getKeyData(mContext, "step" + step));
        int n = count("step" + step);
        switch (step) {
            case 2:
                return date.isEmpty() ? "You have not worked step <b>2</b> yet" : "You came to believe on <b>" + date + "</b>";
            case 3:
                return date.isEmpty() ? "You have not worked step <b>3</b> yet" : "You made this decision on <b>" + date + "</b>";
            case 6:
                return date.isEmpty() ? "You have not worked steps <b>6</b> &amp; <b>7</b> yet" : "You worked steps <b>6</b> &amp; <b>7</b> on <b>" + date + "</b>";
            case 4:
                return n == 0 ? "You have not written any moral inventories yet" : "You have written <b>" + n + "</b> moral inventories";
            case 5:
                return n == 0 ? "You have not shared any inventories yet" : "You have shared <b>" + n + "</b> inventories";
            case 8:
                // The pending figure is the count stored under "step9".
                return n == 0 ? "You have not worked steps <b>8</b> &amp; <b>9</b> yet" : "You owe a total of <b>" + n + "</b> amends, <b>" + count("step9") + "</b> of which are pending";
            case 10:
                return n == 0 ? "You have not written any spot check inventories yet" : "You have written <b>" + n + "</b> spot check inventories";
            case 11:
                return n == 0 ? "You have not written any night time inventories yet" : "You have written <b>" + n + "</b> night time inventories";
            // Steps not listed, such as 1, 7, 9 and 12, get an empty status line.
            default:
                return "";
        }
    }

    private int count(String key) {
        String value = _Functions.getKeyData(mContext, key);
        // Only plain digit strings count, so "", "-2" and "3.5" all give 0.
        return value.matches("\\d+") ? Integer.parseInt(value) : 0;
    }

    /**
     * The calculator's texts, in the order HomeStepsAdapter shows them: heading, date, time, days,
     * hours, minutes and seconds sober, then the chip (number, unit, drawable id). Null while no
     * sobriety date is set.
     */
    private List<String> calculatorData() {
        // Slashes become dashes, so "5/3/2024" and "5-3-2024" parse the same.
        String date = _Functions.getKeyData(mContext, "sobrietydate").replace("/", "-");
        String time = _Functions.getKeyData(mContext, "sobrietytime");
        // A time that is not shaped like "7:30" or "07:30" is dropped; the parse then uses
        // midnight, and the time text stays empty.
        if (!time.matches("\\d{1,2}:\\d{2}")) time = "";
        Calendar since = Calendar.getInstance();
        try {
            since.setTime(new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(date + " " + (time.isEmpty() ? "00:00" : time)));
        } catch (ParseException e) {
            // An empty or malformed date means there is no calculator.
            return null;
        }
        Calendar now = Calendar.getInstance();
        // A sobriety moment in the future counts as 0 elapsed, so every counter shows 0.
        long elapsed = Math.max(0, now.getTimeInMillis() - since.getTimeInMillis());

        // Whole calendar months: the month difference, less one if today's day of month is before
        // the start day. From 20 Jan 2023 to 10 Mar 2024 that is 12 + 2 - 0 = 14, less 1 = 13.
        int months = (now.get(Calendar.YEAR) - since.get(Calendar.YEAR)) * 12 + now.get(Calendar.MONTH) - since.get(Calendar.MONTH);
        if (now.get(Calendar.DAY_OF_MONTH) < since.get(Calendar.DAY_OF_MONTH)) months--;
        long days = TimeUnit.MILLISECONDS.toDays(elapsed);
        String chipNumber, chipText;
        int chip;
        // A year or more shows whole years (13 months gives "1 Year", 24 gives "2 Years"), one to
        // eleven months show months, and less than a month shows days: from 20 Feb to 10 Mar 2024
        // the months are 0 and the chip reads 19 Days.
        if (months >= 12) {
            chipNumber = String.valueOf(months / 12);
            chipText = months < 24 ? "Year" : "Years";
            chip = R.drawable.chip_years;
        } else if (months >= 1) {
            chipNumber = String.valueOf(months);
            chipText = months == 1 ? "Month" : "Months";
            chip = R.drawable.chip_months;
        } else {
            chipNumber = String.valueOf(days);
            chipText = days == 1 ? "Day" : "Days";
            chip = R.drawable.chip_days;
        }

        // Hours, minutes and seconds are the remainders after whole days, hours and minutes, so 1
        // day, 3 h and 5 min reads 1, 3, 5, 0; the drawable id is passed as a decimal string.
        return Arrays.asList("Sober since", _Functions.getFormattedDate(date), time,
                String.valueOf(days),
                String.valueOf(TimeUnit.MILLISECONDS.toHours(elapsed) % 24),
                String.valueOf(TimeUnit.MILLISECONDS.toMinutes(elapsed) % 60),
                String.valueOf(TimeUnit.MILLISECONDS.toSeconds(elapsed) % 60),
                chipNumber, chipText, String.valueOf(chip));
    }

    /**
     * Row 0: type 0 shares the card, type 1 sets the sobriety date. Other rows: steps 2, 3 and 6
     * open their date helper, step 12 has no screen, the rest open the step's list.
     */
    @Override
    public void onItemClick(View view, int position, int type) {
        int step = steps[position];
        // Position 0 with any other type falls through to the step checks below.
        if (position == 0 && type == 0) {
            // The adapter writes the picture after this call returns.
            view.post(this::shareCard);
        } else if (step == 1 || step == 2 || step == 3 || step == 6) {
            Bundle bundle = new Bundle();
            bundle.putInt("step", step);
            // Step 1's screen gets a fixed title; the other steps use the row's title.
            bundle.putString("stepTitle", step == 1 ? "Step 1" : titles[position]);
            Navigation.findNavController(root).navigate(R.id.action_homeOLD_to_stepDetailFragment, bundle);
        } else if (step != 12) {
            Bundle bundle = new Bundle();
            bundle.putInt("step", step);
            Navigation.findNavController(root).navigate(R.id.action_home_to_inventoryList, bundle);
        }
    }

    private void shareCard() {
        // The picture in the cache's images folder is shared through this FileProvider authority,
        // which has to match a provider the app declares or getUriForFile throws; the read grant
        // lets the chosen app open it.
        File file = new File(new File(mContext.getCacheDir(), "images"), "image.png");
        Uri uri = FileProvider.getUriForFile(mContext, "com.fenlaro.aa12steptoolkit.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "Share"));
    }
}
