/*
 * Schedules and shows reminder notifications through AlarmManager broadcasts. setAlarm turns
 * "H:MM" strings into a Calendar and, depending on intentFor, registers one alarm or an hourly
 * series through finaliseAlarm, which either arms or cancels a broadcast back to this class. When
 * an alarm fires, onReceive reads the id, title and text extras, picks a random quote if the text
 * is RANDOM, and posts a notification whose tap opens MainActivity with an action chosen from the
 * id or text. The Calendar passed to finaliseAlarm is shared across the hourly loop, so
 * finaliseAlarm restores any day it adds.
 */
package com.fenlaro.aa12steptoolkit;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

public class Schedule extends BroadcastReceiver {
    private static final String TAG = "Schedule";

    /**
     * Builds and posts the notification for one fired alarm while holding a partial wake lock, so
     * the device stays awake until notify has been called.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XX:");
        wl.acquire();

        // The extras are the ones finaliseAlarm put on the broadcast; a missing id falls back to
        // 0.
        int notificationId = intent.getIntExtra("NOTIFICATION_ID",0);
        String titleText = intent.getStringExtra("TITLE_TEXT");

        String bigText = intent.getStringExtra("BIG_TEXT");

        Log.d(TAG, "onReceive: " + notificationId);
//--------------------------------------------------------------------------------------------------
        // Generate Random Quote
        if (bigText.equals("RANDOM")) {
            final ArrayList<String> quotes = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.array_quotes)));
            int max = quotes.size() - 1;
            int min = 0;
            // nextInt(max - min + 1) + min reduces to nextInt(size), giving an index from 0 to
            // size - 1; with 5 quotes, nextInt(5) returns 0 to 4.
            bigText = quotes.get(new Random().nextInt(max - min + 1) + min);
        }
//--------------------------------------------------------------------------------------------------
        // Action that opens the PendingIntent
        Intent resultIntent = new Intent(context, MainActivity.class);

        // When app is open (any page) from notification, determined which page to go
        if (intent.getStringExtra("BIG_TEXT").equals("RANDOM")) {
            // The extra is read again here because bigText already holds the chosen quote, so
            // comparing bigText to RANDOM would no longer match.
            resultIntent.setAction("notifications");
        } else if (notificationId == 11985) {
            // 11985 and 11986 are the request codes setAlarm passes for the awakening and retiring
            // alarms.
            resultIntent.setAction("onawakening");
        } else if (notificationId == 11986) {
            resultIntent.setAction("onretiring");
        }

        // The possibly replaced bigText is forwarded, so the activity receives the same quote the
        // notification shows.
        resultIntent.putExtra("NOTIFICATION_ID", notificationId);
        resultIntent.putExtra("TITLE_TEXT", titleText);
        resultIntent.putExtra("BIG_TEXT", bigText);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
//--------------------------------------------------------------------------------------------------
        intent.putExtra( Intent.EXTRA_TEXT, "https://www.sample-apps.example/notifications/");
        intent.setData(Uri.parse("https://www.sample-apps.example/notifications/"));

        // Using notificationId as the request code keeps one PendingIntent per reminder;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with this call's values.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context,
                        notificationId,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
//--------------------------------------------------------------------------------------------------
        String channelId =  context.getString(R.string.default_notification_channel_id);
        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification); //sound url
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel = null;

        // Channels exist only from Android O, so channel stays null on older versions and is only
        // used in the O branch below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            channel = new NotificationChannel(channelId, "Kit", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLightColor(Color.GRAY);
            channel.enableLights(true);
            channel.setDescription("MyKit Channel");
            channel.setSound(soundUri, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.icon_notification)
                .setTicker(titleText)
                .setContentTitle(titleText)
                .setContentText(bigText)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(bigText))
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentIntent(resultPendingIntent);
        // Below O the sound is set on the builder, while from O it comes from the channel, which
        // must be registered before notify.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            notificationBuilder.setSound(soundUri, AudioManager.STREAM_NOTIFICATION);
        } else {
            notificationManager.createNotificationChannel(channel);

        }

        notificationManager.notify(notificationId, notificationBuilder.build());
//--------------------------------------------------------------------------------------------------
        wl.release();
        // Only on M and later, where finaliseAlarm sets one-shot exact alarms rather than
        // repeating ones, is _Functions.runAfter called.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            _Functions.runAfter(context);

        }
    }

    /**
     * Parses time and endTime as "H:MM" (an empty string leaves 0), sets today's date at that
     * start time with zero seconds, then schedules by intentFor: 3 for retiring, 2 for awakening,
     * 1 for the hourly series; other values schedule nothing.
     */
    public void setAlarm(Context context, boolean on, String time, String endTime, int intentFor) {

        int hour = 0;
        int minute = 0;

        if (!time.isEmpty()) {
            String [] timeArray = time.split(":");
            // "07:30" splits into ["07", "30"], giving hour 7 and minute 30.
            hour = Integer.valueOf(timeArray[0]);
            minute = Integer.valueOf(timeArray[1]);
        }

        int hourEnd = 0;
        int minuteEnd = 0;

        if (!endTime.isEmpty()) {
            String [] timeArray2 = endTime.split(":");
            hourEnd = Integer.valueOf(timeArray2[0]);
            minuteEnd = Integer.valueOf(timeArray2[1]);
        }
//--------------------------------------------------------------------------------------------------
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
//------------------------------------------------------------------------
        if ( intentFor == 3 ) {
            //ONRETIRING
            finaliseAlarm(context,"Inventory Time",  "It's time for your night time inventory " + new String(Character.toChars(0x1F319)), 11986, calendar, on, time, endTime, intentFor);
        } else if ( intentFor == 2 ) {
            //ONAWAKENING
            finaliseAlarm(context,"On Awakening","It's time for your morning inventory " + new String(Character.toChars(0x2600)), 11985, calendar, on, time, endTime, intentFor);
        } else if ( intentFor == 1 ) {
            // Hourly alarms use request codes 12084, 12085 and up, one per hour, so turning the
            // series off with the same times rebuilds matching PendingIntents to cancel.
            int incRequestCode = 1;
            // With start 7:00 and end 9:00 the loop runs for 7, 8 and 9: 7 gets the morning text,
            // 9 the goodnight text, 8 a random quote. If both hours are equal only the morning
            // text is used, and if the end hour is earlier no alarm is set.
            for (int i = hour; i<=hourEnd; i++) {
                String notiText;
                if (i==hour) { // Starting
                    notiText = "Good Morning - One Day At A Time ";
                }
                else if (i==hourEnd) { //Ending
                    notiText = "Hand It Over - Goodnight ";
                }
                else
                {
                    notiText = "RANDOM";
                }
                finaliseAlarm(context,"Hourly Consciousness Reminder", notiText, 12083+incRequestCode, calendar, on, time, endTime, intentFor);
                incRequestCode++;
                // The same Calendar moves one hour per pass, which is why finaliseAlarm undoes any
                // day it adds before returning.
                calendar.add(Calendar.HOUR_OF_DAY, +1); //Add Hour
            }
        }
    }

    /**
     * Builds a broadcast to this receiver carrying the id, title and text; the request code plus
     * the intent identify the PendingIntent, so the off path can cancel an alarm set earlier with
     * the same reqCode.
     */
    private void finaliseAlarm(Context context,String notiTitle, String notiText, int reqCode, Calendar calendar, boolean on, String time, String endTime, int intentFor){
        AlarmManager alarmManager;
        PendingIntent alarmIntent;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, Schedule.class);
        intent.putExtra("NOTIFICATION_ID", reqCode);
        intent.putExtra("TITLE_TEXT", notiTitle);
        intent.putExtra("BIG_TEXT", notiText);


        alarmIntent = PendingIntent.getBroadcast
                (context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        if (on) {

            boolean forTomorrow = false;
            // If time has passed, set alarm to trigger starting tomorrow
            if (Calendar.getInstance().after(calendar)) {
                //Add 1 day to current date
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                forTomorrow = true;
            }

            // setExactAndAllowWhileIdle fires once, even in Doze; older versions use daily
            // repeating alarms instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // use setExactAndAllowWhileIdle when alarm needs to bypass Doze
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),alarmIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, alarmIntent);
            }
            else {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, alarmIntent);
            }
            // substring(0, 6) keeps the first six characters of the title for a short log tag.
            Log.d(TAG, "finaliseAlarm: " + " " + notiTitle.substring(0, 6) + " - " + reqCode + " = " + _Functions.getTimeStampString(String.valueOf(calendar.getTimeInMillis() /1000L )) + " / " + time +"<<<  ");

            // Set the calendar to back to current day and time
            if (forTomorrow)
            {
                // Restores the shared Calendar to today so the next hour in setAlarm's loop is
                // tested against the current time again.
                calendar.add(Calendar.DAY_OF_MONTH,-1);
            }

        }
        else if (!on) {
            // Cancel matches any alarm whose PendingIntent has the same request code and an equal
            // intent; extras are not part of that match.
            alarmManager.cancel(alarmIntent);
            Log.d(TAG, "setAlarm: Cancelled");
        }
    }

}
