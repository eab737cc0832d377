/*
 * Feeds FCM data messages through FirebaseMessagingService.deliver, then runs
 * MyFirebaseMessagingService from the intent that delivery queued. Each test checks the
 * notification, EventBus events, scheduled work or navigation that results. The deepLink action
 * selects the kind of message. Stored notification flags, the open record and whether the process
 * looks backgrounded decide between a notification and an event. The last test signs in through
 * the UI and checks the token, device type and IP address the server records, including after a
 * token refresh.
 */
package com.fenlaro.aa12steptoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PushTest extends AppTestBase {
    /**
     * Filled by onMessageEvent, which only runs in tests that register this object on EventBus.
     */
    private final List<MessageEvent> events = new ArrayList<>();

    /**
     * Android creates the manifest's providers when the app's process starts, and androidx.startup's
     * starts WorkManager; Robolectric creates none, so it is done here for each test's application.
     */
    @Before
    public void startProviders() throws Exception {
        // WorkManager and AppInitializer keep process-wide singletons. Clearing them by reflection
        // lets each test's new application initialize them again instead of reusing the previous
        // test's instances.
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field initializer = AppInitializer.class.getDeclaredField("sInstance");
        initializer.setAccessible(true);
        initializer.set(null, null);
        // Creating the startup provider under the package name plus .androidx-startup runs its
        // initializers, WorkManager's among them.
        Robolectric.setupContentProvider(InitializationProvider.class, context.getPackageName() + ".androidx-startup");
    }

    /** Keeps each event with its bundle as it is when posted, which is when a main-thread subscriber reads it. */
    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        // A new MessageEvent is stored, so later changes to the posted event's fields do not reach
        // the kept copy.
        events.add(new MessageEvent(event.message, event.action, new Bundle(event.bundle)));
    }

    /** Sends the data message as FCM would, then runs the service the app's manifest names for it. */
    private void deliver(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("device");
        // Arguments are read as key and value pairs, so their count must be even.
        for (int i = 0; i < keysAndValues.length; i += 2) message.addData(keysAndValues[i], keysAndValues[i + 1]);
        // deliver only queues a service intent; startService then runs the service with it.
        FirebaseMessagingService.deliver(context, message.build());
        startService();
    }

    private void startService() {
        // The package manager must resolve the queued intent to MyFirebaseMessagingService before
        // that service is created and started with it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyFirebaseMessagingService.class.getName(),
                context.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private void inBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), 1, null);
        // The app's process is reported at cached importance, so the service handles the message
        // as if the app were in the background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    private Notification shown() {
        // Every push in these tests is expected under notification id 0; this returns null when
        // nothing was posted.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(0);
    }

    private void clearShown() {
        // Cancelling everything between kinds means each loop pass sees only its own notification.
        context.getSystemService(NotificationManager.class).cancelAll();
    }

    @Test
    public void commentInBackgroundNotifiesAndRefreshesComments() throws Exception {
        _Functions.setFlag(context, "notification4", true);
        EventBus.getDefault().register(this);
        inBackground();

        deliver("title", "New comment", "body", "Your sponsor commented on step 4", "icon", "3",
                "deepLink", "https://app.example/?action=comment&step=4&recordid=7&silent=0");

        // In the background, a comment shows a notification, posts a COMMENT event with action
        // REFRESH, and enqueues one job tagged with MyWorker's class name.
        assertEquals("New comment", shown().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("COMMENT", events.get(0).message);
        assertEquals("REFRESH", events.get(0).action);
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosByTag(MyWorker.class.getName()).get().size());
    }

    @Test
    public void commentOnTheOpenRecordOnlyRefreshesIt() {
        _Functions.setFlag(context, "notification4", true);
        // Step 4 and record 7 are marked as the open record, matching the deep link.
        _Functions.setCurrentRecord(context, 4, 7);
        EventBus.getDefault().register(this);

        deliver("title", "New comment", "deepLink", "https://app.example/?action=comment&step=4&recordid=7&silent=1");

        // The deep-link query arrives in the bundle as ints. Exactly one event is posted, and no
        // notification is shown.
        assertEquals("comment", events.get(0).action);
        assertEquals(4, events.get(0).bundle.getInt("step"));
        assertEquals(7, events.get(0).bundle.getInt("recordid"));
        assertEquals(1, events.get(0).bundle.getInt("silent"));
        assertEquals(1, events.size());
        assertNull(shown());
    }

    @Test
    public void plainTextPushWithoutDeepLinkNotifies() {
        inBackground();

        deliver("title", "Keep going", "body", "One day at a time");

        assertEquals("Keep going", shown().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void eachKindNotifiesWhenItsFlagIsOn() {
        // Both flags are on, so every kind in the loop is allowed to notify.
        _Functions.setFlag(context, "notification6", true);
        _Functions.setFlag(context, "notification7", true);
        inBackground();
        for (String action : new String[]{"info", "urltoopen", "appupdate", "rateapp"}) {
            deliver("title", "Kind " + action, "deepLink", "https://app.example/?action=" + action);
            assertEquals("Kind " + action, shown().extras.getString(Notification.EXTRA_TITLE));
            clearShown();
        }
    }

    @Test
    public void messageWithItsFlagOffMakesNone() {
        // With notification7 off, an info message makes no notification, so info falls under that
        // flag.
        _Functions.setFlag(context, "notification7", false);
        inBackground();

        deliver("title", "News", "deepLink", "https://app.example/?action=info");

        assertNull(shown());
    }

    @Test
    public void rateAppStopsOnceRated() {
        _Functions.setFlag(context, "notification7", true);
        // The ratedapp flag suppresses rateapp messages even while notification7 is on.
        _Functions.setFlag(context, "ratedapp", true);
        inBackground();

        deliver("title", "Rate us", "deepLink", "https://app.example/?action=rateapp");

        assertNull(shown());
    }

    @Test
    public void sponsorshipInForegroundReachesTheScreens() {
        // With MainActivity running, the sponsorship message reaches the screens as an event and a
        // dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        EventBus.getDefault().register(this);

        deliver("title", "Sponsorship request", "body", "Sam asked you to be their sponsor",
                "deepLink", "https://app.example/?action=request&userhashid=abc");
        // The event is waited for, not read straight after deliver.
        waitFor(() -> !events.isEmpty());

        assertEquals("SPONSORSHIP", events.get(0).message);
        assertEquals("request", events.get(0).action);
        assertEquals("abc", events.get(0).bundle.getString("userhashid"));
        // The message body appears in the dialog shown over the activity.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Sam asked you to be their sponsor"));
    }

    /** The screen MainActivity shows once started with the intent. */
    private int screenOpenedBy(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling after setup lets MainActivity act on the intent's navigation before the
        // destination is read.
        shadowOf(Looper.getMainLooper()).idle();
        return Navigation.findNavController(main, R.id.nav_host_container).getCurrentDestination().getId();
    }

    @Test
    public void sponsorshipInBackgroundOpensItsScreens() throws Exception {
        _Functions.setFlag(context, "onboarding", true);
        // A deepLink extra on First's intent that carries no action still leads to the sponsorship
        // screen.
        First first = Robolectric.buildActivity(First.class, new Intent().putExtra("deepLink", "https://app.example/app")).setup().get();
        assertEquals(R.id.sponsorship, screenOpenedBy(shadowOf(first).getNextStartedActivity()));

        inBackground();
        // The new account's id, encoded by encodeID, becomes the userhashid in the link.
        String code = _Functions.encodeID(context, signUpOnServer("sam@example.com", "secret1"));
        deliver("title", "Sponsorship request", "deepLink", "https://app.example/?action=sponsor&userhashid=" + code);

        // The notification's content intent is unwrapped to its saved Intent. Opening MainActivity
        // with it lands on addUser.
        assertEquals(R.id.addUser, screenOpenedBy(shadowOf(shown().contentIntent).getSavedIntent()));
    }

    @Test
    public void urlToOpenInForegroundOpensIt() {
        _Functions.setFlag(context, "notification7", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The url parameter is percent-encoded in the link and decoded before an ACTION_VIEW
        // intent opens it.
        deliver("title", "Read this", "deepLink", "https://app.example/?action=urltoopen&url=https%3A%2F%2Fnews.example%2Fa");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://news.example/a", opened.getDataString());
    }

    @Test
    public void signedInAccountsTokenAndDeviceReachTheServer() throws Exception {
        int me = signUpOnServer("pia@example.com", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.settingsFragment);
        // Two seconds of looper time run any delayed work on the settings screen before the
        // sign-in button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.findViewById(R.id.buttonSignIn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sign-in page's tab is switched to Sign In before the email and password are filled
        // in.
        clickText(main.findViewById(R.id.viewpagertab), "Sign In");
        ((TextView) main.findViewById(R.id.textViewEmailAddress)).setText("pia@example.com");
        ((TextView) main.findViewById(R.id.textViewPassword2)).setText("secret1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.findViewById(R.id.buttonAction).performClick();

        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // After sign-in, the current token, device type 2 and an IP address must all reach the
        // account on the server; the test polls until all three are there.
        waitFor(() -> token.equals(server.account(me).get("fcm")) && "2".equals(server.account(me).get("devicetype"))
                && server.account(me).containsKey("ipaddress"));
        InetAddress address = InetAddress.getByName(server.account(me).get("ipaddress"));
        // The recorded address must be a non-loopback IPv4 address that belongs to one of this
        // machine's network interfaces.
        assertTrue(address instanceof Inet4Address && !address.isLoopbackAddress());
        assertNotNull(NetworkInterface.getByInetAddress(address));

        // Clearing Firebase Messaging's preferences makes getToken return a new token. Running the
        // service again must send that token to the server in place of the first one.
        context.getSharedPreferences("com.google.firebase.messaging", 0).edit().clear().commit();
        String newToken = FirebaseMessaging.getInstance().getToken().getResult();
        startService();
        waitFor(() -> newToken.equals(server.account(me).get("fcm")));

        int sam = signUpOnServer("sam.p@example.com", "secret1");
        // A second account sends a sponsorship request to this one. The last outbox message must
        // go to the refreshed token, not the old one.
        post("sponsorship.php", "accountid", sam, "action", 0, "sponsorid", sam, "sponseeid", me, "relationship_direction", 1);
        List<Map<String, String>> outbox = server.outbox();
        assertEquals(newToken, outbox.get(outbox.size() - 1).get("fcm"));
    }
}
