package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for FCM's FirebaseMessagingService (firebase-messaging, not served here): the app's
 * service, declared in its manifest with the intent filter for ACTION, gets each message in
 * onMessageReceived. deliver(context, message) sends a message to it as FCM would: it starts the
 * app's service with an ACTION intent carrying the message's data, and onStartCommand hands that
 * to onMessageReceived. A new token made by FirebaseMessaging is also reported to it, in
 * onNewToken.
 */
public class FirebaseMessagingService extends Service {
    public static final String ACTION = "com.google.firebase.MESSAGING_EVENT";
    private static final String EXTRA_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    /** Sends the message to this app's messaging service. */
    public static void deliver(Context context, RemoteMessage message) {
        context.startService(new Intent(ACTION).setPackage(context.getPackageName()).putExtras(message.toBundle()));
    }

    static void deliverNewToken(Context context, String token) {
        context.startService(new Intent(ACTION).setPackage(context.getPackageName()).putExtra(EXTRA_NEW_TOKEN, token));
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION.equals(intent.getAction())) {
            String token = intent.getStringExtra(EXTRA_NEW_TOKEN);
            if (token != null) {
                onNewToken(token);
            } else {
                onMessageReceived(RemoteMessage.fromBundle(intent.getExtras() == null ? new Bundle() : intent.getExtras()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
