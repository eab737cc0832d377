/*
 * Schedules daily reminder alarms with AlarmManager and, as the BroadcastReceiver those alarms
 * target, turns each firing into a notification. scheduleReminders converts HH:mm strings into a
 * Calendar and calls setAlarm once for a morning or night inventory, or once per hour for the
 * hourly type. setAlarm packs the id, title and text into an intent that comes back to onReceive.
 * handleAlarm reads those extras, swaps the RANDOM marker for a random quote and posts a
 * notification that opens MainActivity. On M and above it then calls AppUtils.rescheduleReminders.
 */
package com.fenlaro.aa12steptoolkit.extras;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenlaro.aa12steptoolkit.MainActivity;
import com.fenlaro.aa12steptoolkit.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

import o9.AppUtils;

public class Schedule extends BroadcastReceiver {

    /**
     * Arms or cancels one alarm. notificationId serves as both the PendingIntent request code and
     * the notification id, so a second call with the same id replaces that alarm's extras and
     * time, and turnOn false cancels exactly the alarm set under that id.
     */
    private void setAlarm(Context context, String titleText, String bigText, int notificationId, Calendar alarmTime, boolean turnOn) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, Schedule.class);
        intent.putExtra("NOTIFICATION_ID", notificationId);
        intent.putExtra("TITLE_TEXT", titleText);
        intent.putExtra("BIG_TEXT", bigText);
        
        PendingIntent alarmIntent ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            alarmIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else{
            alarmIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if (turnOn) {
            boolean alarmSet = false;

            Calendar now = Calendar.getInstance();
            // A time that has already passed today moves to the same time tomorrow; for example,
            // at 14:30 a 09:00 alarm fires at 09:00 the next day.
            if (now.after(alarmTime)) {
                alarmSet = true;
                alarmTime.add(Calendar.DATE, 1);
            }

            // Check if you need to change the alarm to 'setExactAndAllowWhileIdle'
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Android M and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On S and above, if exact alarms are not allowed, an inexact alarm that
                    // repeats daily is used instead.
                    if (alarmMgr.canScheduleExactAlarms()) {

                        alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), alarmIntent);
                    } else {

                        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
                    }
                } else {
                    // setExactAndAllowWhileIdle fires once, even in Doze, and does not repeat.
                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), alarmIntent);
                }
            } else {
                // Below M, an inexact alarm that repeats every day is used.
                alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
            }

            // Undoes the day added above so the caller's Calendar is left as it was passed in. The
            // hourly loop in scheduleReminders relies on this, because it keeps adding one hour to
            // the same object.
            if(alarmSet) {
                alarmTime.add(Calendar.DATE, -1);
            }
        } else {
            alarmMgr.cancel(alarmIntent);
        }
    }

    /**
     * Times are HH:mm strings. An empty start means 00:00, an empty end means hour 0, and only the
     * hour of endTime is used. A string with no colon or with non-digits makes the array index or
     * parseInt throw. scheduleType values other than 1, 2 or 3 set nothing.
     */
    public void scheduleReminders(Context context, boolean turnOn, String startTime, String endTime, int scheduleType) {
        int startHour = 0;
        int startMin = 0;
        if (!startTime.isEmpty()) {
            String[] timeArray = startTime.split(":");
            startHour = Integer.parseInt(timeArray[0]);
            startMin = Integer.parseInt(timeArray[1]);
        }

        int endHour = 0;
        if (!endTime.isEmpty()) {
            endHour = Integer.parseInt(endTime.split(":")[0]);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, startHour);
        calendar.set(Calendar.MINUTE, startMin);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // check schedule type
        if (scheduleType == 3) {
            String bigText = "It's time for your night time inventory " + new String(Character.toChars(0x1F319));
            // Types 3 and 2 each use a fixed id, 11986 and 11985, and handleAlarm also uses these
            // ids to pick the MainActivity action.
            setAlarm(context, "Inventory Time", bigText, 11986, calendar, turnOn);
        }
        else if (scheduleType == 2) {
            String bigText = "It's time for your morning inventory " + new String(Character.toChars(0x2600));
            setAlarm(context, "On Awakening", bigText, 11985, calendar, turnOn);
        }
        else if (scheduleType == 1) {
            // Example: a start of 09:00 and an end of 11:00 give hours 9, 10 and 11, with ids
            // 12084, 12085 and 12086 and texts Good Morning, RANDOM and Hand It Over, each at the
            // start minute. If endHour is below startHour, no alarm is set or cancelled; if the
            // two are equal, a single alarm gets the Good Morning text.
            int idOffset = 1;
            for (int hour = startHour; hour <= endHour; hour++) {
                String bigText = (hour == startHour) ? "Good Morning - One Day At A Time " :
                        (hour == endHour) ? "Hand It Over - Goodnight " : "RANDOM";
                setAlarm(context, "Hourly Consciousness Reminder", bigText, 12083+idOffset, calendar, turnOn);
                idOffset++;
                calendar.add(Calendar.HOUR_OF_DAY, 1);
            }
        }
    }

    /**
     * Takes a partial wake lock so the device stays awake while the notification is built. The
     * 10-minute timeout releases the lock even if release is never called.
     */
    public void handleAlarm(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AA12StepToolkit:");
        wakeLock.acquire(10*60*1000L /*10 minutes*/);

        // The id defaults to 0 when the extra is missing.
        int notificationId = intent.getIntExtra("NOTIFICATION_ID", 0);
        String titleText = intent.getStringExtra("TITLE_TEXT");
        String bigText = intent.getStringExtra("BIG_TEXT");

        AppUtils.log("Schedule", "onReceive: " + notificationId);
        boolean exceptionError = false;
        CustomKeysAndValues customKeysAndValues = new CustomKeysAndValues.Builder()
                .build();
        try {
            // A null BIG_TEXT throws NullPointerException here, and an empty quote array makes
            // nextInt throw IllegalArgumentException. Both are reported to Crashlytics, and the
            // method then returns before building any notification.
            if (bigText.equals("RANDOM")) {
                ArrayList<String> items = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.array_quotes)));
                int listLength = items.size();
                Random random = new Random();
                int chosenIndex = random.nextInt(listLength);
                bigText = items.get(chosenIndex);

                // The custom keys are filled only after a quote has been picked, so a failure
                // report from above carries the empty set built before the try.
                customKeysAndValues = new CustomKeysAndValues.Builder()
                        .putInt("NOTIFY_ID", notificationId)
                        .putString("titleText", titleText)
                        .putString("bigText", bigText)
                        .build();
            }
        }
        catch (NullPointerException exp){
            FirebaseCrashlytics.getInstance().setCustomKeys(customKeysAndValues);
            FirebaseCrashlytics.getInstance().log("onReceive : NullPointerException");
            FirebaseCrashlytics.getInstance().recordException(exp);
            exceptionError = true;
        }
        catch (RuntimeException exp){
            FirebaseCrashlytics.getInstance().setCustomKeys(customKeysAndValues);
            FirebaseCrashlytics.getInstance().log("onReceive : RuntimeException");
            FirebaseCrashlytics.getInstance().recordException(exp);
            exceptionError = true;
        }

        if(exceptionError) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //The user-visible name of the channel.
            CharSequence name = context.getString(R.string.default_notification_channel_name);
            //The user-visible description of the channel.
            String description = context.getString(R.string.default_notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(context.getString(R.string.default_notification_channel_id), name, importance);
            //Configure the notification channel.
            mChannel.setDescription(description);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // create the channel
            notificationManager.createNotificationChannel(mChannel);
        }

        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Reads the original extra rather than bigText, which may already hold the chosen quote.
        // An id that matches none of the branches leaves the intent with no action.
        if(intent.getStringExtra("BIG_TEXT").equals("RANDOM")) {
            mainIntent.setAction("notifications");
        }
        else if(notificationId == 11985){
            mainIntent.setAction("onawakening");
        }
        else if(notificationId == 11986){
            mainIntent.setAction("onretiring");
        }

        mainIntent.putExtra("NOTIFICATION_ID", notificationId);
        mainIntent.putExtra("TITLE_TEXT", titleText);
        mainIntent.putExtra("BIG_TEXT", bigText);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every reminder uses the same notifications URL as data. With request code 0 and
        // FLAG_UPDATE_CURRENT, reminders that share an action share one PendingIntent, whose
        // extras are those of the latest reminder.
        mainIntent.putExtra(Intent.EXTRA_TEXT, "https://www.reminders.example/notifications/");
        mainIntent.setData(Uri.parse("https://www.reminders.example/notifications/"));

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
                        .setSmallIcon(R.drawable.icon_notification)
                        .setContentTitle(titleText)
                        .setContentText(bigText)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        // Set the intent that will fire when the user taps the notification
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // If POST_NOTIFICATIONS has not been granted, the wake lock is released and the method
        // returns, so no notification is shown and rescheduleReminders is not called.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            wakeLock.release();
            return;
        }
        // Using the alarm's id as the notification id keeps each hourly slot as its own
        // notification, while a repeat of the same slot replaces it.
        notificationManagerCompat.notify(notificationId, builder.build());
        wakeLock.release();

        // The exact alarms that setAlarm uses from M on fire only once, so after each shown
        // notification the reminders are handed to AppUtils.rescheduleReminders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppUtils.rescheduleReminders(context);
        }
    }

    /**
     * Runs on the main thread for each alarm broadcast and does all of its work synchronously in
     * handleAlarm.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // show the reminder notification
        handleAlarm(context, intent);
    }
}
