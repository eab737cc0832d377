/*
 * Tests the reminder alarms end to end under Robolectric, using the shadow AlarmManager and
 * NotificationManager. Each test schedules reminders through Schedule.setAlarm and reads back the
 * scheduled alarms. It then fires them by handing each alarm's saved intent straight to
 * Schedule.onReceive. The notification that results is looked up by the intent's NOTIFICATION_ID
 * extra. Two tests then feed the notification's content intent to MainActivity to check where a
 * tap on it leads.
 */
package com.fenlaro.aa12steptoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.navigation.Navigation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;

public class ReminderTest extends AppTestBase {

    /**
     * The shadow is re-read on each call, so it always reflects the alarms scheduled so far in the
     * current test.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    /** Fires the alarm as AlarmManager would and returns the notification it made. */
    private Notification fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The saved intent is the one the PendingIntent wraps, so onReceive sees the same extras
        // the system would deliver.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        new Schedule().onReceive(context, intent);
        // If the intent has no NOTIFICATION_ID, id 0 is looked up.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(intent.getIntExtra("NOTIFICATION_ID", 0));
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void eachReminderFiresItsNotification() {
        new Schedule().setAlarm(context, true, "7:30", "", 2);
        new Schedule().setAlarm(context, true, "22:00", "", 3);
        new Schedule().setAlarm(context, true, "8:00", "10:00", 1);

        List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
        // The three calls together must leave exactly five alarms; the test checks the total, not
        // which call made which alarm.
        assertEquals(5, set.size());
        List<String> quotes = Arrays.asList(context.getResources().getStringArray(R.array.array_quotes));
        int random = 0;
        // Every notification must match one of four shapes: the awakening or inventory title with
        // its fixed text, a line from array_quotes, or a text starting "Good Morning" or "Hand It
        // Over"; anything else fails the last assertTrue with the text as its message.
        for (ShadowAlarmManager.ScheduledAlarm alarm : set) {
            Notification shown = fire(alarm);
            String title = shown.extras.getString(Notification.EXTRA_TITLE);
            if (title.equals("On Awakening")) assertEquals("It's time for your morning inventory \u2600", text(shown));
            else if (title.equals("Inventory Time")) assertEquals("It's time for your night time inventory \uD83C\uDF19", text(shown));
            else if (quotes.contains(text(shown))) random++;
            else assertTrue(text(shown), text(shown).startsWith("Good Morning") || text(shown).startsWith("Hand It Over"));
        }
        // Exactly one of the five notifications may be a quote.
        assertEquals(1, random);
    }

    @Test
    public void turningOffCancelsTheAlarms() {
        new Schedule().setAlarm(context, true, "8:00", "10:00", 1);
        // Calling again with false and the same times must remove every alarm the first call set.
        new Schedule().setAlarm(context, false, "8:00", "10:00", 1);

        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void openingTheAwakeningReminderStartsTheMorningReview() throws Exception {
        new Schedule().setAlarm(context, true, "7:30", "", 2);
        Notification shown = fire(alarms().getScheduledAlarms().get(0));

        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("onawakening", tapped.getAction());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();

        // MainActivity has to act on the "onawakening" action by navigating to the morning add
        // screen, which may happen after setup returns, hence the wait.
        waitFor(() -> Navigation.findNavController(activity, R.id.nav_host_container).getCurrentDestination().getId()
                == R.id.morningAddFragment);
    }

    @Test
    public void openingAQuoteShowsItInFull() {
        new Schedule().setAlarm(context, true, "8:00", "10:00", 1);
        // Index 1 relies on the second alarm of this call being the one that shows a quote.
        Notification shown = fire(alarms().getScheduledAlarms().get(1));

        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        // MainActivity is expected to pass the tap on to ActivityNotifications, which is then
        // built from that started intent.
        Intent quote = shadowOf(activity).getNextStartedActivity();
        ActivityNotifications viewer = Robolectric.buildActivity(ActivityNotifications.class, quote).setup().get();

        assertTrue(texts(viewer).contains(text(shown)));
        viewer.findViewById(R.id.imageViewClose).performClick();
        assertTrue(viewer.isFinishing());
    }
}
