package com.fenlaro.aa12steptoolkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Not part of the test run: the README's command to start the app in its host. It launches First
 * against the backend stand-in, follows each screen the app starts, and prints what it shows.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        Activity screen = Robolectric.buildActivity(First.class).setup().get();
        print(screen);
        for (int i = 0; i < 3; i++) {
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) break;
            Activity started = Robolectric.buildActivity(classOf(next), next).setup().get();
            print(started);
            if (started instanceof OnBoardingActivity) {
                // Leaving onboarding returns to First, which goes on to the next screen.
                shadowOf(screen).receiveResult(next, Activity.RESULT_CANCELED, null);
            } else {
                screen = started;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void print(Activity activity) {
        waitFor(() -> true);
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String text : texts(activity)) {
            if (!text.isEmpty()) System.out.println("   " + text.replace('\n', ' '));
        }
    }
}
