/*
 * Receives Firebase Cloud Messaging pushes and turns each message's data map into an in-app alert,
 * a system notification, an EventBus event, or nothing. onMessageReceived reads title, body, icon
 * and deepLink from the data and takes the action query parameter from deepLink. Before going on,
 * it checks the user's preference for that action through AppUtils.readBoolean. When the app is in
 * the foreground, the message goes out as a SPONSORSHIP broadcast; otherwise showNotification
 * builds a system notification that opens MainActivity with the deep link. Any message that
 * carries data also enqueues a MyWorker job.
 */
package com.fenlaro.aa12steptoolkit.extras;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenlaro.aa12steptoolkit.MainActivity;
import com.fenlaro.aa12steptoolkit.R;

import java.util.Objects;

import o9.AppUtils;
import o9.EventMessage;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import org.greenrobot.eventbus.EventBus;

/** A service that process FCM messages. */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Builds a new request on each call and submits it as one MyWorker run to WorkManager, so each
     * data push adds its own job.
     */
    private void enqueueSyncWorker() {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MyWorker.class).build();

        WorkManager.getInstance(getApplicationContext()).beginWith(request).enqueue();
    }
    
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppUtils.log("MyFirebaseMsgService", "onMessageReceived: ");
        
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            AppUtils.log("MyFirebaseMsgService","Message data payload: " + remoteMessage.getData());

            enqueueSyncWorker();
        }
        
        // Title and body are null when the data lacks those keys. A null title later blocks the
        // background notification, but it is still put into the foreground broadcast.
        String messageBody = remoteMessage.getData().get("body");
        String messageTitle = remoteMessage.getData().get("title");

        // Defaults to 1 when no icon key is sent. A non-numeric icon value makes parseInt throw
        // NumberFormatException, which ends the method before anything is shown.
        int messageIcon = 1;
        if (remoteMessage.getData().containsKey("icon")) {
            messageIcon = Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("icon")));
        }

        // Maps the numeric icon code to a drawable resource, which only the background
        // notification uses; the broadcast carries the raw code instead.
        int notificationIcon = AppUtils.getNotificationIcon(this,messageIcon);
        String deepLink = remoteMessage.getData().get("deepLink");

        // Parse deepLink URL and read the action parameter
        Uri deepLinkUri = Uri.parse(deepLink == null ? "" : deepLink);
        // A missing deepLink is parsed as an empty URI, which has no query, so action is null and
        // the switch is skipped. For example, a deepLink whose query is
        // action=comment&step=4&recordid=17&silent=0 gives action comment.
        String action = deepLinkUri.getQueryParameter("action");
        AppUtils.log("MyFirebaseMsgService", "onMessageReceived: " + action + "\n\n" + deepLink);
    
         // Shared by the validate and comment cases, which use it to carry their query values to
         // EventBus subscribers.
         Bundle bundle = new Bundle();
        // check message action category before firing off broadcast receiver
        if(action != null) {
            // Each preference case returns early, showing nothing, when the user's setting is off.
            // Cases that break, and actions not listed, go on to the alert logic below with no
            // preference check.
            switch(action) {
                case ("appupdate") : {
                    // check if user wants notification
                    if(!AppUtils.readBoolean(this,"notification6")) {
                        return;
                    }
                }
                break;
                
                case ("info") :
                case ("urltoopen") : {
                    // check if user wants notification
                    if(!AppUtils.readBoolean(this,"notification7")) {
                        return;
                    }
                }
                break;
                
                case ("validate") : {
                    // tell listeners to validate the user account
                    int accountID = Integer.parseInt(deepLinkUri.getQueryParameter("accountID"));
                    // accountID comes from the deep link query; if it is missing, parseInt(null)
                    // throws NumberFormatException before the event is posted. After posting,
                    // validate still reaches the alert logic below.
                    bundle.putInt("accountid",accountID);
                    EventBus.getDefault().post(new EventMessage("EVENT_VALIDATE_USER", null, bundle));
                    AppUtils.log("MyFirebaseMsgService", "onMessageReceived Validating");
                }
                break;
                
                case ("rateapp") : {
                    // only when notifications are wanted and the app has not been rated yet
                    if(!AppUtils.readBoolean(this,"notification7") || AppUtils.readBoolean(this,"ratedapp")) {
                        return;
                    }
                }
                break;
                
                case ("comment") : {
                    // check if user wants notification
                    if(!AppUtils.readBoolean(this,"notification4")) {
                        return;
                    }
                    
                    // get step number and comment recordid from deep link params
                    int stepnumber = Integer.parseInt(deepLinkUri.getQueryParameter("step"));
                    // step, recordid and silent must all be integers in the query; if any one is
                    // missing, parseInt throws and nothing is posted or shown.
                    int recordid = Integer.parseInt(deepLinkUri.getQueryParameter("recordid"));
                    int silent = Integer.parseInt(deepLinkUri.getQueryParameter("silent"));
                    bundle.putInt("silent",silent);
                    bundle.putInt("step",stepnumber);
                    bundle.putInt("recordid",recordid);
                    
                    // if the record is open, refresh views
                    boolean recordOpen = AppUtils.isRecordOpen(this,stepnumber,recordid);
                    // Stays true when the record is not open, so a non-silent comment on a closed
                    // record takes the ordinary alert path. It turns false only when the record is
                    // open and the app is visible.
                    boolean appInBackground = true;
                    if(recordOpen) {
                        appInBackground = !AppUtils.isAppInForeground(this);
                        // tell the open views to refresh
                        EventBus.getDefault().post(new EventMessage("", action, bundle));
                    }
    
                    // ask the comment views to refresh
                    if(silent != 1) {
                        // This refresh is posted for every non-silent comment, whether or not its
                        // record is open.
                        EventBus.getDefault().post(new EventMessage("COMMENT", "REFRESH", new Bundle()));
                        // show the usual alert unless the record is open in the foreground
                        if (appInBackground) {
                            // break leaves the switch for the alert logic below: a broadcast if
                            // the app is visible, otherwise a system notification. For example,
                            // with the record open, the app visible and silent 0, appInBackground
                            // is false, so control skips this and only plays the sound.
                            break;
                        }
                    }
    
                    // only play the notification sound
                    if(AppUtils.isAppInForeground(this)) {
                        // Reached for silent comments and for non-silent ones whose record is open
                        // in the foreground. With the app in the background, a silent comment ends
                        // with no sound and no notification.
                        AppUtils.log("MyFirebaseMsgService","onMessageReceived: Sending Notification 3");
                        AppUtils.playNotificationSound(this);
                    }
    
                    // no popup notification
                    return;
                }
            }
        }
        
        // app is visible so use broadcast receiver to pop up in app alerts
        if(AppUtils.isAppInForeground(this)) {
            AppUtils.log("MyFirebaseMsgService","onMessageReceived: Sending Notification 1");
            // Receivers registered for the SPONSORSHIP action get the raw fields. The empty-title
            // check used for background notifications does not apply on this path.
            Intent i = new Intent("SPONSORSHIP");
            i.putExtra("title", messageTitle);
            i.putExtra("body", messageBody);
            i.putExtra("icon", messageIcon);
            i.putExtra("deepLink", deepLink);
            i.putExtra("click_action", "MainActivity");
            this.sendBroadcast(i);
        }
        else {
            remoteMessage.getData();
    
            // app is in the background, so build the notification here
            if (messageTitle != null && !messageTitle.isEmpty()) {
                AppUtils.log("MyFirebaseMsgService","onMessageReceived: Sending Notification 2");
                showNotification(messageTitle, messageBody, deepLink, notificationIcon);
            }
        }
    }
    
    /**
     * Builds a system notification whose tap opens MainActivity, passing the deep link as action,
     * data and EXTRA_TEXT so the activity can route by any of them.
     */
    private void showNotification(String messageTitle, String messageBody, String deepLink, int notificationIcon) {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.putExtra(Intent.EXTRA_TEXT, deepLink);
        // Using the deep link as action and data makes intents with different links unequal. With
        // request code 0 and FLAG_UPDATE_CURRENT, each distinct link therefore gets its own
        // PendingIntent instead of replacing another's extras.
        mainIntent.setAction(deepLink);
        mainIntent.setData(deepLink == null ? null : Uri.parse(deepLink));
        PendingIntent pendingIntent;
        // Android 12 (S) and above requires every PendingIntent to declare its mutability, hence
        // FLAG_IMMUTABLE on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(notificationIcon)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
        
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not make a second channel, so this
            // runs on every notification. The channel id string also serves as the visible channel
            // name.
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.default_notification_channel_id),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        
        // The fixed id 0 means each new push notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
    
    @Override
    public void onNewToken(String token) {
        // The refreshed token is only logged; nothing here stores it or sends it anywhere.
        AppUtils.log("MyFirebaseMsgService", "Refreshed token: " + token);
    }

}
