/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. A message carrying any data
 * schedules a MyWorker job, then reads title, body, icon and deepLink from the data map. The deep
 * link's "action" query parameter together with stored user flags decides whether the message is
 * dropped, shown as a system notification, broadcast to the running app, or only refreshes data.
 * Token refreshes are handed to _Functions.checkFCMToken.
 */
package com.fenlaro.aa12steptoolkit;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("ALL")
@SuppressLint("DefaultLocale")
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived: ");

        // Starts true; only the "comment" case can clear it.
        boolean showNotification = true;

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Hand the work off to WorkManager
            scheduleJob();

        }

        String message = remoteMessage.getData().get("body");
        String title = remoteMessage.getData().get("title");
        // Icon id defaults to 1 when the key is absent; a non-numeric value makes Integer.valueOf
        // throw.
        int messageIcon = 1;
        if (remoteMessage.getData().containsKey("icon"))
            messageIcon = Integer.valueOf(remoteMessage.getData().get("icon"));

        int messageDPIcon = _Functions.getDPIconFromID(MyFirebaseMessagingService.this, messageIcon);
        String deepLink = remoteMessage.getData().get("deepLink");
        // A missing deep link parses as an empty Uri, whose action is null, so the switch is
        // skipped and the message goes straight to display.
        Uri uri = Uri.parse(deepLink == null ? "" : deepLink);
        String action = uri.getQueryParameter("action");
        Log.d(TAG, "onMessageReceived: " + action + "\n\n" + deepLink);
        Bundle bundle = new Bundle();

        if (action != null) {
            // Each case returns early when its flag is off, dropping the message; actions not
            // listed here fall through to display.
            switch (action) {

                case "info":
                case "urltoopen":
                    if (!_Functions.getFlag(MyFirebaseMessagingService.this, "notification7")) return;

                    break;
                case "appupdate":
                    if (!_Functions.getFlag(MyFirebaseMessagingService.this, "notification6")) return;
                    break;
                case "comment":

                    if (!_Functions.getFlag(MyFirebaseMessagingService.this, "notification4")) return;
                    // step, recordid and silent must all be present and numeric, or
                    // Integer.valueOf throws.
                    int step = Integer.valueOf(uri.getQueryParameter("step"));
                    int recordid = Integer.valueOf(uri.getQueryParameter("recordid"));
                    int silent = Integer.valueOf(uri.getQueryParameter("silent"));
                    bundle.putInt("silent", silent);
                    bundle.putInt("step", step);
                    bundle.putInt("recordid", recordid);
                    // When _Functions.getCurrentRecord is true for this step and record, the
                    // notification is shown only while the app is in the background, and the
                    // bundle is posted as an event either way.
                    if (_Functions.getCurrentRecord(MyFirebaseMessagingService.this, step, recordid)) {
                        if (!_Functions.applicationInForeground(MyFirebaseMessagingService.this)) {
                            showNotification = true;
                        } else {
                            showNotification = false;
                        }
                        EventBus.getDefault().post(new MessageEvent("", action, bundle));
                    } else {
                        showNotification = true;
                    }

                    // silent = 1 overrides the choice above and hides the notification; otherwise
                    // a COMMENT/REFRESH event is posted.
                    if (silent == 1) {
                        showNotification = false;
                    } else {
                        EventBus.getDefault().post(new MessageEvent("COMMENT", "REFRESH", new Bundle()));
                    }
                    break;
                case "rateapp":
                    // Dropped when the flag is off or when the "ratedapp" flag is already set.
                    if (!_Functions.getFlag(MyFirebaseMessagingService.this, "notification7") || _Functions.getFlag(MyFirebaseMessagingService.this, "ratedapp"))
                        return;
                    break;
            }
        }

        if (showNotification) {
            // In the foreground no system notification is made; the fields go out in a
            // "SPONSORSHIP" broadcast instead.
            if (_Functions.applicationInForeground(this)) {
                Log.d(TAG, "onMessageReceived: Sending Notification 1");
                Intent intent1 = new Intent("SPONSORSHIP");
                intent1.putExtra("title", title);
                intent1.putExtra("body", message);
                intent1.putExtra("icon", messageIcon);
                intent1.putExtra("deepLink", deepLink);
                intent1.putExtra("click_action", "MainActivity");
                sendBroadcast(intent1);
            } else {
                if (remoteMessage.getData() != null) {
                    // In the background a notification is posted only when the title is non-empty.
                    if (title != null && !title.isEmpty()) {
                        Log.d(TAG, "onMessageReceived: Sending Notification 2");
                        sendNotification(title, message, deepLink, messageDPIcon);
                    }
                }
            }
        } else if (_Functions.applicationInForeground(this)) {
            // A suppressed message still triggers _Functions.getData while the app is in the
            // foreground.
            Log.d(TAG, "onMessageReceived: Sending Notification 3");
            _Functions.getData(this);
        }
    }

    /**
     * Called when the registration token is updated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");

        sendRegistrationToServer(token);
    }

    /**
     * Schedule a job using WorkManager.
     */
    private void scheduleJob() {
        // One-time work with no constraints, enqueued on the default WorkManager instance.
        final OneTimeWorkRequest myTask = new OneTimeWorkRequest.Builder(MyWorker.class).build();
        WorkManager.getInstance().beginWith(myTask)
                .enqueue();
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendRegistrationToServer(String token) {
        // Delegates to _Functions.checkFCMToken with false.
        _Functions.checkFCMToken(this, false);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageTitle FCM message title received.
     */
    private void sendNotification(String messageTitle, String messageBody, String deepLink, int messageIcon) {
        // The deep link travels as an extra, as the action and as the data Uri; CLEAR_TOP reuses
        // an existing MainActivity instead of stacking another.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(Intent.EXTRA_TEXT, deepLink);
        intent.setAction(deepLink);
        intent.setData(deepLink == null ? null : Uri.parse(deepLink));
        // FLAG_ONE_SHOT lets the intent fire once; FLAG_IMMUTABLE is required on Android 12 and
        // later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(messageIcon)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.default_notification_channel_id),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the previous one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
